package com.dradedor.dinoappsdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.browser.customtabs.CustomTabsIntent;

import com.google.android.material.snackbar.Snackbar;

/**
 * Device and screen checks, and small UI helpers.
 */
public class AndroidUtils {

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * A tablet is a screen whose smallest side is at least 600dp.
     */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * True when the app is up in this process: the splash screen has set it up (data path,
     * keys) and the last activity shown is not closing. A process started for a notification
     * alone gives false.
     */
    public static boolean isRunning(Context context) {
        Activity currentActivity = AppInfos.getCurrentActivity();
        return AppInfos.applicationKilled != null && currentActivity != null && !currentActivity.isFinishing();
    }

    /**
     * Opens the url in a Custom Tab (or the browser). An empty url is ignored.
     */
    public static void launchChromeCustomTab(Context context, String url) {
        if (url == null || url.equals("")) {
            return;
        }
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        if (!(context instanceof Activity)) {
            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        customTabsIntent.launchUrl(context, Uri.parse(url));
    }

    /**
     * Offers the url to the apps that share text.
     */
    public static void share(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, url);
        Intent chooser = Intent.createChooser(intent, null);
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    /**
     * Shows the message in a snackbar under the view. Callable from any thread: the snackbar is
     * made on the view's UI thread. Nothing happens without a view.
     */
    public static void showSnackbar(final View view, final String message) {
        if (view == null) {
            return;
        }
        view.post(new Runnable() {
            @Override
            public void run() {
                Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Hides the soft keyboard opened for the focused view, if any.
     */
    public static void hideKeyboard(View focusedView, Context context) {
        if (focusedView == null) {
            return;
        }
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
    }
}
