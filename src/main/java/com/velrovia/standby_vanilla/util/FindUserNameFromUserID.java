/*
 * Maps a user ID to a first name, using a JSON list of user objects stored under "all_users_names"
 * in the default shared preferences. The ID itself is returned when no list is stored, when
 * parsing fails or when no entry matches.
 */
package com.velrovia.standby_vanilla.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

public class FindUserNameFromUserID {

    public static String getUserNameFromUserID(String userID, Context context){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String userMapResponse = prefs.getString("all_users_names", null);
        Gson gson = new Gson();
        if(userMapResponse != null) {
            // The ID is the fallback, so an unmatched or failed lookup still returns something
            // displayable.
            String foundName = userID;
            try {
                //Ask GSON to convert it to a list of users
                List<Object> userList = gson.fromJson(userMapResponse, new TypeToken<List<Object>>() {
                }.getType());
                // The loop does not stop at a match, so if the ID appears more than once, the last
                // matching entry's first name wins.
                for (Object listitem : userList) {
                    if (listitem instanceof Map) {
                        Map<String, Object> userListItem = (Map<String, Object>) listitem;
                        String userIDValue = (String) userListItem.get("id");
                        String firstName = (String) userListItem.get("firstName");
                        // Entries without an id or firstName are ignored rather than treated as
                        // errors.
                        if (userIDValue != null && firstName != null && userIDValue.equals(userID)) {
                            foundName = firstName;
                        }
                    } else {
                        FirebaseCrashlytics.getInstance().log(listitem.toString() + "is not an instance of Map");
                    }
                }
            } catch (Exception e) {
                // Any parse or cast failure is recorded, and the ID or the last name already found
                // is returned.
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return foundName;
        }
        return userID; //if nothing is found, the given user ID is returned
    }
}
