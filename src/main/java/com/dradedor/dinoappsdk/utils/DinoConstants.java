/*
 * Names of the SharedPreferences file and of the keys stored in it, plus base URLs for the SDK's
 * servers. SHAREPREF_KEY is the preferences file name that TorleRioUser opens, and the other
 * SHAREPREF_ values are entry keys inside such files. The two package-private URLs are read only
 * by classes in this package, such as AppInfos and TorleRioUser.
 */
package com.dradedor.dinoappsdk.utils;

/**
 * Base urls and the keys to save/get the app objects
 */

public class DinoConstants {

    public static final String SHAREPREF_COUNT_NOTIF = "TORLERIO_COUNT_NOTIF";
    public static final String NOTIFICATION_GROUP_KEY = "TORLERIO_NOTIFICATION";
    public static final String SHAREPREF_LAST_NOTIF = "TORLERIO_LAST_NOTIF";
    public static final String SHAREPREF_FIRSTTIME = "TORLERIO_FIRSTTIME";

    /**
     * A different key from SHAREPREF_FCM_TOKEN: AppInfos.getTopicUrl reads this one, while
     * TorleRioUser.getFirebaseToken reads the other.
     */
    public static final String SHAREPREF_DINO_FCM_KEY = "TORLERIO_FCM_TOKEN_KEY";
    public static final String SHAREPREF_KEY = "TORLERIO";
    public static final String SHAREPREF_DINO_USER_ID = "SHAREPREF_DINO_USER_ID";
    public static final String SHAREPREF_DINO_USER = "SHAREPREF_DINO_USER";
    public static final String SHAREPREF_LAST_TOPIC_CONFIG = "TORLERIO_LAST_TOPIC_CONFIG";
    public static final String SHAREPREF_FCM_TOKEN = "FCM_TOKEN";
    public static final String SHAREPREF_FCM_TOKEN_SENT = "FCM_TOKEN_SENT";
    /**
     * Together with SHAREPREF_USER_PASSWORD, read by TorleRioUser.isUserActive and set to "" by
     * disconnect.
     */
    public static final String SHAREPREF_USER_LOGIN = "SHAREPREF_USER_LOGIN";
    public static final String SHAREPREF_USER_PASSWORD = "SHAREPREF_USER_PASSWORD";

    static final String DINO_APP_DATA_URL = "https://data.mobile-sdk.example/";
    /**
     * TorleRioUser.isUserActive appends "login" to this base to check credentials.
     */
    static final String DINO_APP_MANAGER_API_URL = "https://manager.mobile-sdk.example/mobileApi/";
    public static final String SHAREPREF_OLD_NOTIFS = "TORLERIO_OLD_NOTIFS";

}
