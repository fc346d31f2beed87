/*
 * Holds SDK-wide settings in static fields, so every caller in the app reads and writes the same
 * values without creating an instance. Most options are a flag with a getter and either a setter
 * or an enable method. The welcome screen and authentication options set their flag together with
 * related strings in one call. Stats URL and parameters are read back only through package-private
 * getters, so only code in this package sees them. Values are not persisted; they start from the
 * field defaults each time the process starts.
 */
package com.dradedor.dinoappsdk.utils;

import android.util.Patterns;

import com.dradedor.dinoappsdk.authentication.AuthenticationMode;

import java.util.HashMap;

/**
 * Static class for Options
 */
public class DinoOptions {


    /*
    Google Analytics
     */
    private static boolean googleAnalyticsEnabled = false;

    /*
        Custom Stats
    */
    private static boolean statsEnabled = true;
    /**
     * Empty until setCustomStatsUrl is called; the string is stored as given, with no URL check.
     */
    private static String customStatsUrl = "";
    private static HashMap<String,String> customStatsParams = new HashMap<>();

    /*
        Zoom On Image
     */
    public static boolean zoomOnImageEnabled = true;


    /*
        Click on Header
     */
    private static boolean clickOnHeaderEnable;

    /*
        Splashscreen
     */
    public static int splashDuration = 3000;


    private static boolean isSocialShareEnabled = false;
    private static boolean isPdfShareEnabled = false;

    private static boolean isWelcomeScreenEnabled = false;
    /**
     * Written only together with the flag in enableWelcomeScreen, so it stays empty while the
     * screen is off.
     */
    private static String welcomeMessage = "";
    private static boolean isAuthenticationEnabled = false;

    /**
     * Null until enableAuthentication runs.
     */
    private static AuthenticationMode authenticationMode;
    /**
     * Keeps its empty default unless enableAuthentication receives a value that matches
     * Patterns.WEB_URL; the same holds for forgotPasswordUrl.
     */
    private static String signUpUrl = "";

    private static String forgotPasswordUrl = "";


    public static boolean isSocialShareEnabled() { return isSocialShareEnabled; }

    public static void setIsSocialShareEnabled(boolean socialShareEnabled) {
        isSocialShareEnabled = socialShareEnabled;
    }

    public static boolean isWelcomeScreenEnabled() {
        return isWelcomeScreenEnabled;
    }

    public static void enableWelcomeScreen(String message) {
        isWelcomeScreenEnabled = true;
        welcomeMessage = message;
    }

    public static String getWelcomeMessage() {
        return welcomeMessage;
    }


    /**
     * Flag and mode are set before the URL checks, so authentication is on even when both URLs are
     * rejected.
     */
    public static void enableAuthentication(AuthenticationMode mode, String signUpUrl, String forgotPasswordUrl) {
        setIsAuthenticationEnabled(true);
        setAuthenticationMode(mode);
        // A URL that fails Patterns.WEB_URL leaves the stored value as it was: passing "" keeps
        // the "" default, or keeps a URL accepted by an earlier call.
        if(Patterns.WEB_URL.matcher(signUpUrl).matches()) {
            setSignUpUrl(signUpUrl);
        }
        if(Patterns.WEB_URL.matcher(forgotPasswordUrl).matches()) {
            setForgotPasswordUrl(forgotPasswordUrl);
        }
    }

    public static boolean isAuthenticationEnabled() {
        return isAuthenticationEnabled;
    }

    private static void setIsAuthenticationEnabled(boolean isAuthenticationEnabled) {
        DinoOptions.isAuthenticationEnabled = isAuthenticationEnabled;
    }

    public static AuthenticationMode getAuthenticationMode() {
        return authenticationMode;
    }

    private static void setAuthenticationMode(AuthenticationMode authenticationMode) {
        DinoOptions.authenticationMode = authenticationMode;
    }

    public static String getSignUpUrl() {
        return signUpUrl;
    }

    private static void setSignUpUrl(String signUpUrl) {
        DinoOptions.signUpUrl = signUpUrl;
    }

    public static String getForgotPasswordUrl() {
        return forgotPasswordUrl;
    }

    private static void setForgotPasswordUrl(String forgotPasswordUrl) {
        DinoOptions.forgotPasswordUrl = forgotPasswordUrl;
    }


    /*
        Stats
    */
     static boolean isStatsEnabled() {
        return statsEnabled;
    }

    /**
     * Sets the statsEnabled.
     *
     * <p>Allows to disable the stats.
     * Default value is enabled.</p>
     */
    public static void setStatsEnabled(boolean statsEnabled) {
        DinoOptions.statsEnabled = statsEnabled;
    }

    /**
     * Sets the Custom Stats.
     *
     * <p>Allows to use a custom url and custom parameters for stats.
     * Default url is an empty string.</p>
     */
    public static void setCustomStatsUrl(String customStats, HashMap<String,String> customStatsParams) {
        DinoOptions.customStatsUrl = customStats;
        // The caller's map instance itself is stored, so changes the caller later makes to that
        // map are seen by getCustomStatsParams.
        DinoOptions.customStatsParams = customStatsParams;
    }

    static String getCustomStatsUrl() { return customStatsUrl; }

    static HashMap<String,String> getCustomStatsParams() { return customStatsParams; }


    /*
        Click on Header
     */

    public static void enableClickOnHeader (){
        // No public method turns this back off; the private setter is the only other writer.
        clickOnHeaderEnable = true;
    }

    public static boolean clickOnHeaderEnable (){ return clickOnHeaderEnable; }

    private static void setClickOnHeaderEnable(boolean clickOnHeaderEnable) {
        DinoOptions.clickOnHeaderEnable = clickOnHeaderEnable;
    }


    /*
        Analytics
     */

    public static boolean isGoogleAnalyticsEnabled() {
        return googleAnalyticsEnabled;
    }

    /** Enable or disable Google Analytics
     */
    public static void setGoogleAnalyticsEnabled(boolean googleAnalytics) {
        DinoOptions.googleAnalyticsEnabled = googleAnalytics;
    }

    /*
        Share PDF
     */

    public static boolean isPdfShareEnabled() {
        return isPdfShareEnabled;
    }

    public static void setIsPdfShareEnabled(boolean pdfShareEnabled) {
        DinoOptions.isPdfShareEnabled = pdfShareEnabled;
    }

}
