package com.dradedor.dinoappsdk.utils;

import android.content.Context;
import android.util.Log;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * The launcher icon badge shows the number of unread posts.
 */
public class BadgeUtils {

    /**
     * Shows the unread count on the icon, or removes the badge when everything is read. Launchers
     * without badge support are left as they are.
     */
    public static void updateBadgeNumber(Context context) {
        int nbPostNotRead = DinoDatabaseUtils.getInstance(context).getNbPostNotRead();
        boolean done;
        if (nbPostNotRead > 0) {
            done = ShortcutBadger.applyCount(context, nbPostNotRead);
        } else {
            done = ShortcutBadger.removeCount(context);
        }
        Log.d("DINOAPPSDK", "updateBadgeNumber: " + nbPostNotRead + " unread, badge updated: " + done);
    }
}
