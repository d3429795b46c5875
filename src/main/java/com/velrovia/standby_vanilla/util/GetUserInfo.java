/*
 * Wraps the user profile stored as JSON under "user_data" in the default shared preferences. The
 * constructor parses it once into a map, and each getter reads one field from that map, giving an
 * empty string when the data or the field is missing.
 */
package com.velrovia.standby_vanilla.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velrovia.standby_vanilla.jackson.JOM;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;
import java.util.Map;

public class GetUserInfo {
    SharedPreferences prefs;
    /**
     * Stays null when parsing fails; every getter checks for this.
     */
    Map<String, Object> userData;

    public GetUserInfo(Context context){
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        //Parse the stored user data
        try {
            // The empty default cannot be parsed, so with no stored data the read fails, userData
            // stays null and every getter returns "".
            String userDataString = prefs.getString("user_data", "");
            userData = JOM.getInstance().readValue(userDataString, new TypeReference<HashMap<String, Object>>() {});
        }catch (Exception e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public String getUsername(){
        String username = "";
        // toString turns a non-string value, such as a number, into text; a key that is present
        // but null gives "".
        if(userData != null && userData.containsKey("username") && userData.get("username") != null){
            username = userData.get("username").toString();
        }

        return username;
    }

    public String getFullName(){
        String fullName = "";
        if(userData != null && userData.containsKey("fullname") && userData.get("fullname") != null){
            fullName = userData.get("fullname").toString();
        }

        return fullName;
    }

    public String getId(){
        String id = "";
        if(userData != null && userData.containsKey("id") && userData.get("id") != null){
            id = userData.get("id").toString();
        }

        return id;
    }

    public String getCity(){
        String city = "";
        if(userData != null && userData.containsKey("city") && userData.get("city") != null){
            city = userData.get("city").toString();
        }

        return city;
    }

    public String getPhoneNumber(){
        String phoneNumber = "";
        if(userData != null && userData.containsKey("phonenumber") && userData.get("phonenumber") != null){
            phoneNumber = userData.get("phonenumber").toString();
        }

        return phoneNumber;
    }

    public String getEmail(){
        String email = "";
        if(userData != null && userData.containsKey("email") && userData.get("email") != null){
            email = userData.get("email").toString();
        }

        return email;
    }

    public String getDomain(){
        String domain = "";
        if(userData != null && userData.containsKey("domain") && userData.get("domain") != null){
            domain = userData.get("domain").toString();
        }

        return domain;
    }

}
