/*
 * Static, process-wide settings that the rest of the SDK reads and writes directly: API key, site
 * URL, user, current activity and base URLs. The data, post and taxonomies paths are each built by
 * appending dataPathKey to a base URL, so setDataPath changes all three at once. Only the post and
 * taxonomies bases can be replaced at runtime. The data base comes from DinoConstants and cannot
 * be changed here.
 */
package com.dradedor.dinoappsdk.utils;

import android.app.Activity;
import android.content.SharedPreferences;

/**
 * Primary infos of the app
 */

public class AppInfos {

    //SiteManager api key
    public static String siteManagerMobileApiKey = "";
    public static String webSiteUrl = "";
    public static int webviewHeightInPx = -1;
    public static String dataPathKey = "";
    static String DINO_APP_POST_DATA_URL = "https://data.mobile-sdk.example/";
    static String DINO_APP_TAXONOMIES_DATA_URL = "https://data.mobile-sdk.example/";
    public static Class mainClass;
    public static boolean isPushNotification;
    public static Boolean applicationKilled;
    public static String actionId;
    public static int sizeX;
    public static String packageName="";
    public static TorleRioUser torleRioUser = null;
    private static Activity currentActivity = null;


    /**
     * Built from the fixed DinoConstants base, so setCustomPostDataUrl and
     * setCustomTaxonomiesDataUrl do not affect it; with dataPathKey "abc" the result is that base
     * followed by "abc".
     */
    public static String getDataPath(){
        return  DinoConstants.DINO_APP_DATA_URL+dataPathKey;
    }

    public static void setDataPath(String path){
        dataPathKey = path;
    }

    public static String getPostDataPath(){
        return DINO_APP_POST_DATA_URL+dataPathKey;
    }

    /**
     * Replaces only the base; getPostDataPath still appends dataPathKey, so url should not already
     * contain it.
     */
    public static void setCustomPostDataUrl(String url){
        DINO_APP_POST_DATA_URL=url;
    }

    public static String getTaxonomiesDataPath(){
        return DINO_APP_TAXONOMIES_DATA_URL+dataPathKey;
    }

    public static void setCustomTaxonomiesDataUrl(String url){
        DINO_APP_TAXONOMIES_DATA_URL=url;
    }


    /**
     * Reads the token stored under SHAREPREF_DINO_FCM_KEY, not SHAREPREF_FCM_TOKEN; a missing or
     * empty token gives "", otherwise "xyz" becomes "xyz-android".
     */
    public static String getTopicUrl(SharedPreferences sharedPreferences) {
        String dinoToken = sharedPreferences.getString(DinoConstants.SHAREPREF_DINO_FCM_KEY, "");
        if(dinoToken.equals("")){
            return "";
        }
        else{
            return dinoToken+"-"+"android";
        }
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Nothing here clears this reference, so it stays until a caller sets another value or null.
     */
    public static void setCurrentActivity(Activity currentActivity) {
        AppInfos.currentActivity = currentActivity;
    }
}
