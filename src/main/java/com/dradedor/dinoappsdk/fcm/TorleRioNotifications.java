/*
 * Turns incoming push data into one system notification and registers the device's FCM token with
 * a manager web service. The public sendNotification drops messages that come in bursts, records
 * each message as an HTML line in shared preferences, and picks an inbox, picture or big-text
 * layout. It then hands the built notification to the private sendNotification, which posts it
 * under a fixed id and updates the stored count and timestamp. The static fields carry state
 * between these two calls and the image download thread, so successive calls depend on each other.
 * callFirebase and sendRegistrationToServer track whether the current token has reached the
 * server, and subscribe to the app topic once it has.
 */
package com.dradedor.dinoappsdk.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.text.Html;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.dradedor.dinoappsdk.R;
import com.dradedor.dinoappsdk.activities.TorleRioSplashScreenActivity;
import com.dradedor.dinoappsdk.domains.Configuration;
import com.dradedor.dinoappsdk.domains.Post;
import com.dradedor.dinoappsdk.enums.ReadStatusMode;
import com.dradedor.dinoappsdk.receivers.NotificationBroadcastReceiver;
import com.dradedor.dinoappsdk.utils.AndroidUtils;
import com.dradedor.dinoappsdk.utils.AppInfos;
import com.dradedor.dinoappsdk.utils.BitmapUtils;
import com.dradedor.dinoappsdk.utils.DinoDatabaseUtils;
import com.dradedor.dinoappsdk.utils.SyncUtils;
import com.dradedor.dinoappsdk.utils.TermsUtils;
import com.dradedor.dinoappsdk.utils.WebServicesUtils;
import com.google.firebase.messaging.FirebaseMessaging;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class TorleRioNotifications {

    /**
     * Post matched from actionId, or null; it is set at the start of each message and reused by
     * the read-status update at the end.
     */
    private static Post post;

    /**
     * Last built notification; each layout branch (the image thread included) writes it just
     * before calling the private sendNotification, which reads it.
     */
    private static Notification notification;

    /**
     * Computed once when the class loads, so a later AppInfos.setDataPath does not change it; it
     * also serves as the channel's visible name.
     */
    private static String CHANNEL_ID = "dino-app-"+ AppInfos.getDataPath();

    /**
     * Assigned by the public sendNotification before any private sendNotification call, because
     * that method writes the count and timestamp through it.
     */
    private static SharedPreferences sharedPreferences;

    /**
     * Count stored under TORLERIO_COUNT_NOTIF and incremented once per posted notification; any
     * value above zero selects the grouped inbox layout.
     */
    private static int countOldNotifications;

    /**
     * Entry point for each received message. The read-status update at the end runs even when the
     * message is dropped by the 20-second check.
     */
    static void sendNotification(final Context context, final String message, String actionId, final String imageUrl, final String dataPath) {

        sharedPreferences = context.getSharedPreferences("TORLERIO", Context.MODE_PRIVATE);

        // Defaults to 0 when nothing was ever posted. Example: with a last post at 100000 ms and
        // now at 115000 ms, 100000 < 95000 is false, so the message is dropped; at 125000 ms it
        // passes.
        long lastNotification = sharedPreferences.getLong("TORLERIO_LAST_NOTIF", 0);

        // actionId must be numeric when non-empty, or Integer.valueOf throws. An empty actionId
        // names no post.
        if (actionId != null && !actionId.equals("")) {
            // Looks up the stored post by the numeric id; the result is null when no row matches.
            post = DinoDatabaseUtils.getInstance(context).getPostByWpId(Integer.valueOf(actionId));
        } else {
            post = null;
        }

        // Ignore notifications arriving less than 20 seconds after the previous one
        if (lastNotification == 0 || lastNotification < Calendar.getInstance().getTimeInMillis() - 20*1000) {

            // When the app is not running, the data path from the push is stored and a sync is
            // launched before the notification is built.
            if (!AndroidUtils.isRunning(context)) {
                AppInfos.setDataPath(dataPath);
                SyncUtils.getInstance().launchSync(context);
            }

            countOldNotifications = sharedPreferences.getInt("TORLERIO_COUNT_NOTIF", 0);
            // This is null on first use. The entries are copied into a list because the set that
            // getStringSet returns must not be modified.
            Set<String> oldNotificationsSet = sharedPreferences.getStringSet("TORLERIO_OLD_NOTIFS", null);
            ArrayList<String> oldNotifications = new ArrayList<>();

            if (oldNotificationsSet != null)
                oldNotifications.addAll(oldNotificationsSet);

            // Each line is a bold title followed by the message: the post title when actionId
            // matched a stored post, otherwise the app name.
            if (post == null)
                oldNotifications.add(
                        "<b>" + context.getString(R.string.app_name) + "</b> " + message
                );
            else
                oldNotifications.add(
                        "<b>" + post.title + "</b> "+ message
                );

            // Saved as a Set, so an identical line already stored is kept only once, and the order
            // across calls is not preserved.
            Set<String> newOldNotificationsSet = new HashSet<>();
            newOldNotificationsSet.addAll(oldNotifications);
            sharedPreferences.edit().putStringSet("TORLERIO_OLD_NOTIFS", newOldNotificationsSet).apply();

            Intent intent = null;
            // Prefers the host app's own activities.SplashScreenActivity, found by reflection, and
            // falls back to the SDK splash screen when that class does not exist.
            try {
                intent = new Intent(context, Class.forName(context.getPackageName()+".activities.SplashScreenActivity"));
            } catch (ClassNotFoundException e) {
                intent = new Intent(context, TorleRioSplashScreenActivity.class);
                e.printStackTrace();
            }

            intent.putExtra("notification", true);
            // When earlier notifications are pending, the tap carries an empty actionId because
            // the inbox covers several messages; a lone notification carries its own actionId.
            if (countOldNotifications > 0)
                intent.putExtra("actionId", "");
            else
                intent.putExtra("actionId", actionId);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // SINGLE_TOP with CLEAR_TOP reuses an existing instance of the activity instead of
            // stacking another one.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT makes each new notification overwrite the
            // extras of the same pending intent.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Delete intent: NotificationBroadcastReceiver gets the "notification_cancelled"
            // action when the user dismisses the notification.
            Intent receiverIntent = new Intent(context, NotificationBroadcastReceiver.class);
            receiverIntent.setAction("notification_cancelled");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, receiverIntent, 0);

            // Looks up the icon by name in the host package; the result is 0 when no icon_notif
            // drawable exists.
            int iconnotifID = context.getResources().getIdentifier("icon_notif", "drawable",
                    context.getPackageName());

            // Inbox layout whenever a count is stored, listing every saved line including the
            // current one.
            if (countOldNotifications > 0) {
                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                inboxStyle.setBigContentTitle(context.getString(R.string.app_name));
                for (String notif : oldNotifications)
                    inboxStyle.addLine(Html.fromHtml(notif));

                notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setContentTitle(context.getString(R.string.app_name)).setSmallIcon(iconnotifID)
                        .setContentIntent(resultPendingIntent)
                        .setDeleteIntent(pendingIntent)
                        .setStyle(inboxStyle)
                        .setGroup("TORLERIO_NOTIFICATION")
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .build();

                sendNotification(context);
            } else if (imageUrl != null && !imageUrl.equals("")) {

                final String newImageUrl;

                // When the site URL is https, http image links are rewritten to https before the
                // download.
                if (AppInfos.webSiteUrl.startsWith("https"))
                    newImageUrl = imageUrl.replace("http://","https://");
                else
                    newImageUrl = imageUrl;

                // The method returns without waiting for this thread; the notification is built
                // and posted only after the bitmap download finishes.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap bitmap = BitmapUtils.getBitmapFromURL(newImageUrl);

                        notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                                .setContentTitle(context.getString(R.string.app_name))
                                .setContentText(Html.fromHtml(message))
                                .setSmallIcon(iconnotifID)
                                .setStyle(new NotificationCompat.BigPictureStyle()
                                        .bigPicture(bitmap)
                                        .setBigContentTitle(context.getString(R.string.app_name))
                                        .setSummaryText(Html.fromHtml(message)))
                                .setPriority(NotificationCompat.PRIORITY_HIGH)
                                .setContentIntent(resultPendingIntent)
                                .setDeleteIntent(pendingIntent)
                                .setGroup("TORLERIO_NOTIFICATION")
                                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                                .build();

                        sendNotification(context);
                    }
                }).start();
            } else {
                // Plain text layout. This branch sets no content intent, so the app is opened
                // through the added action button, which uses the same pending intent.
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);

                notificationBuilder.setContentTitle(context.getString(R.string.app_name));
                notificationBuilder.setContentText(Html.fromHtml(message));
                notificationBuilder.setStyle(new NotificationCompat.BigTextStyle()
                        .setBigContentTitle(context.getString(R.string.app_name))
                        .bigText(Html.fromHtml(message)));
                notificationBuilder.setSmallIcon(iconnotifID);
                notificationBuilder.setDeleteIntent(pendingIntent);
                notificationBuilder.setGroup("TORLERIO_NOTIFICATION");
                notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
                notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                notificationBuilder.addAction(iconnotifID, "Lancer l'application", resultPendingIntent);

                notification = notificationBuilder.build();

                sendNotification(context);
            }
        }

        // Runs for every message, including dropped ones, and marks the matched post unread only
        // in NOTIF_MODE.
        if (Configuration.getInstance(context).readStatusMode == ReadStatusMode.NOTIF_MODE) {
            try {
                if (post != null) {
                    // Fetches the stored row again as the old version for updatePost, while the
                    // field post carries isRead = false. Any exception here is swallowed, so the
                    // notification already posted is unaffected.
                    Post oldPost =
                            DinoDatabaseUtils.getInstance(context).getPostByWpId(Integer.valueOf(actionId));
                    post.isRead = false;
                    DinoDatabaseUtils.getInstance(context).updatePost(oldPost, post);
                }
            } catch (Exception e) {}
        }

    }

    /**
     * Posts the current notification. Creating the channel on each call on Android O and later
     * does not duplicate an existing channel. The fixed id 19898 makes each post replace the
     * previous one, which is why earlier messages are kept as inbox lines.
     */
    private static void sendNotification (final Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, importance);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Count and timestamp are written together: the timestamp drives the 20-second check and
        // the count selects the inbox layout on the next message.
        countOldNotifications++;
        SharedPreferences.Editor sEdit = sharedPreferences.edit();

        sEdit.putInt("TORLERIO_COUNT_NOTIF", countOldNotifications);
        sEdit.putLong("TORLERIO_LAST_NOTIF", Calendar.getInstance().getTimeInMillis());
        sEdit.apply();

        notificationManager.notify(19898 /* ID of notification */, notification);
    }

    /**
     * A changed token clears the sent flag, is stored and is sent. An unchanged token is resent
     * only while FCM_TOKEN_SENT is false. Example: stored "abc" with the flag false and incoming
     * "abc" leads to a resend; with the flag true, nothing is sent.
     */
    public static void callFirebase(SharedPreferences sharedPreferences, Context context, String token) {
        Log.v("TORLERIO", "FCM Token received");

        String oldToken = sharedPreferences.getString("FCM_TOKEN", "");
        boolean tokenSent = sharedPreferences.getBoolean("FCM_TOKEN_SENT", false);

        // Only the stored value is trimmed before the comparison.
        if (!token.equals(oldToken.trim())) {
            // The flag is cleared before the request, so a failed send leaves the token marked
            // unsent for the next callback.
            sharedPreferences.edit().putBoolean("FCM_TOKEN_SENT", false).apply();
            sharedPreferences.edit().putString("FCM_TOKEN", token).apply();
            sendRegistrationToServer(token, sharedPreferences,
                    context);
        } else {
            // tokenSent holds FCM_TOKEN_SENT; true means the server already has the token, so
            // nothing is resent.
            if (!tokenSent) {
                // A blank stored token is never sent.
                if (oldToken != null && !oldToken.trim().equals("")) {
                    sendRegistrationToServer(oldToken, sharedPreferences, context);
                }
            }
        }
    }


    /**
     * Posts the token, the mobile API key and the OS name to the createToken endpoint. results[0]
     * holds the status code and results[1] the body.
     */
    public static void sendRegistrationToServer(String token, SharedPreferences sharedPreferences,
                                                Context context) {

        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("token", token);
        paramsMap.put("mobileKey", AppInfos.siteManagerMobileApiKey);
        paramsMap.put("os", "Android");
        String webServiceUrl = "https://manager.vendor.example/mobileApi/createToken";
        String[] results = WebServicesUtils.post(webServiceUrl, paramsMap);

        SharedPreferences.Editor editor = sharedPreferences.edit();

        // Success means status 200 with a body other than "" or "done". A 200 with either of those
        // bodies writes nothing and leaves FCM_TOKEN_SENT unchanged; any other status, or a null
        // result, clears the stored key.
        if (results != null && results[0].equals(String.valueOf(HttpURLConnection.HTTP_OK))) {
            if (results[1].equals("") || results[1].equals("done")) {
            } else {
                // The response body is kept as the token key, and the token is marked sent.
                editor.putString("TORLERIO_FCM_TOKEN_KEY", results[1]);
                editor.putBoolean("FCM_TOKEN_SENT", true);
                editor.apply();

                // The topic name is read from preferences; subscribeTopic skips it when it is
                // empty.
                String topicUrl = AppInfos.getTopicUrl(sharedPreferences);

                subscribeTopic(topicUrl);

                // Passes every stored term to TermsUtils.configureAllTerms after a successful
                // registration.
                TermsUtils.configureAllTerms(context, DinoDatabaseUtils.getInstance(context).getAllTerms());
            }
        } else {
            editor.putString("TORLERIO_FCM_TOKEN_KEY", "");
            editor.apply();
        }
    }

    //region SUBSCRIPTIONS
    public static void subscribeTopic(String topicUrl) {
        Log.d("TORLERIO", "subscribeTopic : url = "+ topicUrl);

        // An empty topic name is skipped; the subscription runs asynchronously and its result is
        // not checked.
        if (!topicUrl.equals(""))
            FirebaseMessaging.getInstance().subscribeToTopic(topicUrl);
    }

    public static void unsubscribeTopic(String topicUrl) {
        Log.d("TORLERIO", "unsubscribeTopic : url = "+ topicUrl);

        // Passes the name straight through, without the empty check that subscribeTopic applies.
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topicUrl);
    }
    //endregion
}
