package com.velrovia.standby_vanilla.rest;

import android.os.Build;

import com.velrovia.standby_vanilla.events.RequestInformationGetEvent;
import com.velrovia.standby_vanilla.jackson.JOM;
import com.velrovia.standby_vanilla.util.BusProvider;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Profiler;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.UrlConnectionClient;
import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

/**
 * Singleton facade over the backend: the Retrofit StandByRestService for the current endpoint,
 * the session token (header X-SESSION_ID on every request) and the credentials to log in again.
 */
public class RestApi {

    private static final String PLATFORM = "android";

    private static RestApi instance;

    private StandByRestService api;
    private String endpoint;
    private String username;
    private String password;
    private String sessionToken;
    private String locationLogin = "";

    public static synchronized RestApi getInstance() {
        if (instance == null) {
            instance = new RestApi();
        }
        return instance;
    }

    /** Null until the first login sets an endpoint. */
    public StandByRestService getStandByApi() {
        return api;
    }

    /**
     * Logs in on server (a base URL; https is assumed without a scheme), keeps the session token
     * and returns the user id. Any failure throws.
     */
    public synchronized String login(String username, String password, String server) {
        String url = server.contains("://") ? server : "https://" + server;
        url = url.replaceAll("/+$", "");
        if (api == null || !url.equals(endpoint)) {
            endpoint = url;
            api = new RestAdapter.Builder()
                    .setEndpoint(endpoint)
                    .setClient(new UrlConnectionClient())
                    .setConverter(new JomConverter())
                    .setRequestInterceptor(request -> {
                        if (sessionToken != null) {
                            request.addHeader("X-SESSION_ID", sessionToken);
                        }
                    })
                    .setProfiler(new Profiler<Object>() {
                        public Object beforeCall() {
                            return null;
                        }

                        public void afterCall(RequestInformation info, long elapsedTime, int statusCode, Object data) {
                            BusProvider.getBus().post(new RequestInformationGetEvent(info, elapsedTime, statusCode));
                        }
                    })
                    .build()
                    .create(StandByRestService.class);
        }
        // The credentials go in the request body, so the PIN stays out of URLs and their logs.
        HashMap<String, String> credentials = new HashMap<>();
        credentials.put("uuid", username);
        credentials.put("pass", password);
        credentials.put("location", locationLogin);
        credentials.put("platform", PLATFORM);
        credentials.put("os", "Android " + Build.VERSION.RELEASE);
        Map<String, String> session = api.loginExtended(credentials);
        if (session == null || session.get("X-SESSION_ID") == null || session.get("uuid") == null) {
            throw new IllegalStateException("Login gave no session");
        }
        this.username = username;
        this.password = password;
        sessionToken = session.get("X-SESSION_ID");
        return session.get("uuid");
    }

    /** Renews the session with the stored credentials, after a 403. Does nothing once logged out. */
    public synchronized void reconnect() {
        if (username != null) {
            login(username, password, endpoint);
        }
    }

    public synchronized void logout() {
        try {
            if (api != null && sessionToken != null) {
                api.logout(PLATFORM, "Android " + Build.VERSION.RELEASE);
            }
        } catch (RetrofitError e) {
            e.printStackTrace();
        }
        sessionToken = null;
        username = null;
        password = null;
        locationLogin = "";
    }

    /** Base URL with scheme and without a trailing slash. */
    public String getEndpoint() {
        return endpoint;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    /** URL of a user's photo; key only changes the URL when the photo changes. */
    public String getPhotoUrl(String userId, String key, int width, int height) {
        return endpoint + "/user/avatar/" + userId + "/photo?width=" + width + "&height=" + height + "&v=" + key;
    }

    public List<Boolean> setLoginLocation(String location) {
        List<Boolean> result = api.setLocation(location);
        locationLogin = location;
        return result;
    }

    /** The last login location set, without a network call. */
    public String getLocationLogin() {
        return locationLogin;
    }

    /** Reads and writes bodies as JSON with the app's shared ObjectMapper. */
    private static class JomConverter implements Converter {

        @Override
        public Object fromBody(TypedInput body, Type type) throws ConversionException {
            try {
                return JOM.getInstance().readValue(body.in(), JOM.getInstance().getTypeFactory().constructType(type));
            } catch (IOException e) {
                throw new ConversionException(e);
            }
        }

        @Override
        public TypedOutput toBody(Object object) {
            try {
                return new TypedByteArray("application/json; charset=UTF-8", JOM.getInstance().writeValueAsBytes(object));
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }
}
