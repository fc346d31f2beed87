/*
 * Resets notification tracking on any received broadcast: in the TORLERIO preferences the count
 * goes to zero and the stored set of earlier notifications is dropped.
 */
package com.dradedor.dinoappsdk.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class NotificationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("TORLERIO", android.content.Context.MODE_PRIVATE);

        // Enregistrement du compteur à zéro
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("TORLERIO_COUNT_NOTIF", 0);
        // Passing null to putStringSet removes the key, so later reads get their default.
        editor.putStringSet("TORLERIO_OLD_NOTIFS", null);
        editor.apply();
    }
}
