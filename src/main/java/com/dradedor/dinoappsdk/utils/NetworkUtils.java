package com.dradedor.dinoappsdk.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dradedor.dinoappsdk.R;

/**
 * Network state, and the snackbar shown when an action needs a network that is not there.
 */
public class NetworkUtils {

    /**
     * True when there is an active network that is connected.
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Shows the "no connection" message at the bottom of the activity's content.
     */
    public void showSnackbarNoNetwork(Activity activity) {
        AndroidUtils.showSnackbar(activity.findViewById(android.R.id.content), activity.getString(R.string.aucune_connexion));
    }
}
