/*
 * Stores the signed-in user as a JSON string under one key in the SDK's private preferences file,
 * and keeps the push token in a field. One save overload writes an already-built string and the
 * other serializes any object with Gson, and both getCurrentUser overloads parse that string back.
 * disconnect blanks the stored user and credentials and, in FULL authentication mode, also
 * unsubscribes topics and resets the local database. isUserActive checks the stored credentials
 * against the login endpoint and calls disconnect when the check fails.
 */
package com.dradedor.dinoappsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.dradedor.dinoappsdk.authentication.AuthenticationMode;
import com.dradedor.dinoappsdk.domains.Configuration;
import com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

public class TorleRioUser {
    public String token;

    public TorleRioUser(){
    }

    /**
     * Stores the string unchanged, so it must already be JSON for getCurrentUser to parse it.
     */
    public static void save(final Context context, String user){
        SharedPreferences.Editor editor = context.getSharedPreferences(DinoConstants.SHAREPREF_KEY, Context.MODE_PRIVATE).edit();
        editor.putString(DinoConstants.SHAREPREF_DINO_USER, user);
        editor.apply();
    }

    /**
     * When nothing has been saved, or after disconnect, the stored value is "" and Gson returns
     * null for it, so callers get null.
     */
    public TorleRioUser getCurrentUser(final Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(DinoConstants.SHAREPREF_KEY, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String userJson = sharedPreferences.getString(DinoConstants.SHAREPREF_DINO_USER, "");
        return gson.fromJson(userJson,TorleRioUser.class);
    }

    /**
     * Lets callers read back a type of their own that was stored with save(Context, Object).
     */
    public Object getCurrentUser(final Context context,Class typeClass){
        SharedPreferences sharedPreferences = context.getSharedPreferences(DinoConstants.SHAREPREF_KEY, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String userJson = sharedPreferences.getString(DinoConstants.SHAREPREF_DINO_USER, "");
        return gson.fromJson(userJson,typeClass);
    }

    /**
     * Fills the field only when it is null or empty, so a token already set is kept; it becomes ""
     * when no token is stored.
     */
    public void getFirebaseToken(final Context context){
        if(this.token==null || this.token.equals("")){
            this.token = context.getSharedPreferences(DinoConstants.SHAREPREF_KEY, Context.MODE_PRIVATE).getString(DinoConstants.SHAREPREF_FCM_TOKEN,"");
        }
    }


    /**
     * Serializes the runtime object, so any fields it has beyond token are also persisted.
     */
    public void save(final Context context, Object userSave){
        SharedPreferences.Editor editor = context.getSharedPreferences(DinoConstants.SHAREPREF_KEY, Context.MODE_PRIVATE).edit();
        Gson gson = new Gson();
        String userJson = gson.toJson(userSave);
        editor.putString(DinoConstants.SHAREPREF_DINO_USER, userJson);
        editor.apply();
    }


    /**
     * Writes empty strings rather than removing the keys; getCurrentUser then returns null, as it
     * does for "".
     */
    public void disconnect(final Context context){
        SharedPreferences.Editor editor = context.getSharedPreferences(DinoConstants.SHAREPREF_KEY,Context.MODE_PRIVATE).edit();
        editor.putString(DinoConstants.SHAREPREF_DINO_USER,"");
        editor.putString(DinoConstants.SHAREPREF_USER_LOGIN,"");
        editor.putString(DinoConstants.SHAREPREF_USER_PASSWORD,"");
        editor.apply();
        if(DinoOptions.getAuthenticationMode()!=null && DinoOptions.getAuthenticationMode().equals(AuthenticationMode.FULL)){
            editor = context.getSharedPreferences("ACTUSRH", Context.MODE_PRIVATE).edit();
            editor.putBoolean("userissend",false);
            editor.apply();
            // The terms are read before resetDatabase runs below, so the background thread still
            // has the list even though the reset can happen before it runs.
            final ArrayList terms = DinoDatabaseUtils.getInstance(context).getAllTerms();
            // Unsubscribing does network work, so it runs off the calling thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Configuration.getInstance(context).topicsEnabled = false;
                    SharedPreferences.Editor editor = context.getSharedPreferences(DinoConstants.SHAREPREF_KEY,Context.MODE_PRIVATE).edit();
                    editor.putString(DinoConstants.SHAREPREF_LAST_TOPIC_CONFIG,"false");
                    editor.apply();
                    TermsUtils.unsubcribeAllTerms(context,terms);
                }
            }).start();
            DinoDatabaseUtils.getInstance(context).resetDatabase();
        }
    }


    /**
     * Without a network the user counts as active and stays signed in; otherwise the stored login,
     * password and API key are posted.
     */
    public boolean isUserActive(final Context context){
        if(!new NetworkUtils().isNetworkAvailable(context)){
            return  true;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(DinoConstants.SHAREPREF_KEY,Context.MODE_PRIVATE);

        HashMap<String,String> params = new HashMap<>();
        params.put("user", sharedPreferences.getString(DinoConstants.SHAREPREF_USER_LOGIN,""));
        params.put("password",sharedPreferences.getString(DinoConstants.SHAREPREF_USER_PASSWORD,""));
        params.put("mobileKey",AppInfos.siteManagerMobileApiKey);
        String[] result =  WebServicesUtils.post(DinoConstants.DINO_APP_MANAGER_API_URL+"login",params);
        // Active only when the result has exactly two entries, the first is "200" and the second
        // is neither empty nor "ok"; for example {"200","ok"} leads to disconnect.
        if(result!=null && result.length==2 && !result[1].equals("") && !result[1].equals("ok") && result[0].equals(String.valueOf(HttpURLConnection.HTTP_OK))){
            return  true;
        }
        // Any other outcome, including a null result, clears the session.
        disconnect(context);
        return false;
    }

    /**
     * Returns the token, which is null until it is set or loaded.
     */
    @Override
    public String toString() {
        return this.token;
    }
}
