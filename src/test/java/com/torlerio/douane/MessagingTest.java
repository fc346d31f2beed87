/*
 * Exercises the app's Firebase messaging service without Google Play services: host builds the
 * service with Robolectric and runs one callback on a new thread, running the app until that
 * thread ends. Tests then look at the server calls AppRunner records, filtered by endpoint and
 * token. They also read the "TORLERIO" preferences the service writes (token, key, sent flag,
 * notification count and time), the topic queue firebase-messaging keeps in its own preferences,
 * and the notification posted with id 19898. lastNotificationWas moves the stored time of the last
 * notification back, so the throttle is tested without waiting.
 */
package com.torlerio.douane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dradedor.dinoappsdk.R;
import com.dradedor.dinoappsdk.domains.Configuration;
import com.dradedor.dinoappsdk.domains.Term;
import com.dradedor.dinoappsdk.enums.ReadStatusMode;
import com.dradedor.dinoappsdk.fcm.TorleRioFirebaseMessagingService;
import com.dradedor.dinoappsdk.fragments.ArticleFragment;
import com.dradedor.dinoappsdk.fragments.TorleRioFragment;
import com.dradedor.dinoappsdk.utils.DinoDatabaseUtils;
import com.google.firebase.messaging.RemoteMessage;
import com.torlerio.douane.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/** The FCM token and push notifications, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    @Before
    public void setUp() throws Exception {
        AppRunner.startStandIn();
        AppRunner.newProcess();
    }

    /** The launcher's start, up to the main screen. */
    static Activity open() {
        return AppRunner.launchTo(MainActivity.class);
    }

    /** What Google Play services does: a call into the app's messaging service, on a worker thread. */
    static void host(Consumer<TorleRioFirebaseMessagingService> call) {
        // A new service instance per call, created through its lifecycle; await keeps the app
        // running until the worker thread ends, failing after 20 s.
        TorleRioFirebaseMessagingService service = Robolectric.buildService(TorleRioFirebaseMessagingService.class).create().get();
        Thread thread = new Thread(() -> call.accept(service));
        thread.start();
        await(() -> !thread.isAlive());
    }

    /**
     * Checks the condition, then runs the app 50 ms at a time until it holds; the 20 s limit is
     * wall time, not looper time.
     */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            AppRunner.runFor(50);
        }
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("TORLERIO", Context.MODE_PRIVATE);
    }

    /** The topic operations firebase-messaging has queued (Google's side is not reached). */
    static String topics() {
        // A pending subscribe shows in the queue as "S!" followed by the topic and a comma, which
        // the tests match by substring.
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
                .getString("topic_operation_queue", "");
    }

    /** The manager calls of this endpoint made with this token. */
    static List<String> calls(String endpoint, String token) {
        // Filters by the endpoint name between spaces and by the token parameter, so calls made
        // for other tokens earlier in the process are left out; checked exceptions are rethrown
        // unchecked so callers need no throws clause.
        try {
            return AppRunner.calls(" " + endpoint + " ").stream().filter(c -> c.contains("token=" + token))
                    .collect(Collectors.toList());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Fields come as key, value pairs, for example ("message", "Un", "action_id", "102") gives a
     * bundle of two entries; an odd count throws ArrayIndexOutOfBoundsException on the last key.
     */
    private static void message(String... fields) {
        Bundle data = new Bundle();
        for (int i = 0; i < fields.length; i += 2) {
            data.putString(fields[i], fields[i + 1]);
        }
        host(service -> service.onMessageReceived(new RemoteMessage(data)));
    }

    private static Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted with id 19898; the stacked form replaces the single one
        // under that id, as the throttle test shows.
        return shadowOf(manager).getNotification(19898);
    }

    private static String text(Notification notification) {
        // String.valueOf turns a missing text into "null" instead of throwing, so the comparison
        // fails plainly.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** The notification throttle reads the wall clock: the last notification is moved back by ms instead. */
    private static void lastNotificationWas(long ms) {
        // With ms 10000 the stored time is ten seconds ago, inside the 20 s window, so the next
        // message is dropped; 21000 puts it outside; apply writes in the background but getLong
        // sees the new value at once in this process.
        prefs().edit().putLong("TORLERIO_LAST_NOTIF", System.currentTimeMillis() - ms).apply();
    }

    @Test
    public void newTokenIsRegisteredAndSubscribesTheTopicAndTheTerms() throws Exception {
        Activity main = open();
        // nanoTime gives a token no earlier call used, since calls are matched by token.
        String token = "token-" + System.nanoTime();
        host(service -> service.onNewToken(token));

        assertEquals(1, calls("createToken", token).size());
        // The empty default makes the prefix check fail rather than throw if no key was stored.
        String key = prefs().getString("TORLERIO_FCM_TOKEN_KEY", "");
        assertTrue(key, key.startsWith("standin-key-"));
        List<String> subscribed = calls("subscribeCategory", token);
        // Every stored term must be marked for notification and sent, have a subscribeCategory
        // call whose wpId is followed by "&" (so 10 does not match 101), and have a queued topic
        // ending in its wpId and a comma.
        for (Term term : DinoDatabaseUtils.getInstance(main).getAllTerms()) {
            assertTrue(term.name, term.isNotification && term.isSend);
            assertTrue(term.name, subscribed.stream().anyMatch(c -> c.contains("categoryWpId=" + term.wpId + "&")));
            await(() -> topics().contains("S!" + key + "-android-cat" + term.wpId + ","));
        }
        // The general topic, with no category suffix, is queued too.
        assertTrue(topics().contains("S!" + key + "-android,"));
    }

    @Test
    public void tokenIsSentAgainUntilTheServerHasIt() throws Exception {
        open();
        String token = "token-" + System.nanoTime();
        // The first send goes through an HTTPS proxy port that was bound and then closed, so the
        // connection is refused; finally restores the old port even if host fails.
        String proxyPort = System.getProperty("https.proxyPort");
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        try { // the manager cannot be reached
            host(service -> service.onNewToken(token));
        } finally {
            System.setProperty("https.proxyPort", proxyPort);
        }
        // The defaults are the opposite of the expected values, so a missing entry fails too:
        // after the failed send the flag is false and the key is empty.
        assertFalse(prefs().getBoolean("FCM_TOKEN_SENT", true));
        assertEquals("", prefs().getString("TORLERIO_FCM_TOKEN_KEY", null));

        // The same token with the flag still false is sent again: one createToken call, flag true
        // and a key stored.
        host(service -> service.onNewToken(token)); // still pending: sent
        assertEquals(1, calls("createToken", token).size());
        assertTrue(prefs().getBoolean("FCM_TOKEN_SENT", false));
        assertFalse(prefs().getString("TORLERIO_FCM_TOKEN_KEY", "").isEmpty());

        // Once the server has a token, the same one causes no second call, while a different one
        // is sent and kept as FCM_TOKEN.
        host(service -> service.onNewToken(token)); // the server has it: not sent again
        assertEquals(1, calls("createToken", token).size());
        host(service -> service.onNewToken(token + "b")); // a new token is
        assertEquals(1, calls("createToken", token + "b").size());
        assertEquals(token + "b", prefs().getString("FCM_TOKEN", ""));
    }

    @Test
    public void pushMessageGivesANotificationThatOpensItsPost() throws Exception {
        open();
        // A message with text and action_id 101 posts a notification whose text is that message.
        message("message", "Horaires d'été", "action_id", "101");
        Notification notification = notification();
        assertEquals("Horaires d'été", text(notification));

        // Sending the action's PendingIntent starts an intent with actionId "101"; starting it
        // leads within 20 s to an activity showing post 101 in an ArticleFragment.
        notification.actions[0].actionIntent.send(); // this notification opens the app through its action
        Intent tap = AppRunner.nextStartedIntent(5000);
        assertEquals("101", tap.getStringExtra("actionId"));
        AppRunner.start(tap);
        FragmentActivity shown = (FragmentActivity) AppRunner.next(20000);
        Fragment post = shown.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(post instanceof ArticleFragment);
        assertEquals(101, ((TorleRioFragment) post).currentFragmentTargetId);
    }

    @Test
    public void notificationsAreThrottledStackedAndResetWhenDismissed() throws Exception {
        open();
        // The first message is shown and sets the count to 1; the second, ten seconds later,
        // leaves both the text and the count unchanged.
        message("message", "Un", "action_id", "102");
        lastNotificationWas(10000);
        message("message", "Deux", "action_id", "103"); // within 20 s: dropped
        assertEquals("Un", text(notification()));
        assertEquals(1, prefs().getInt("TORLERIO_COUNT_NOTIF", 0));

        // Outside the window the third message stacks with the first: each line is the post title
        // followed by its message, for example post 102's title plus " Un". The lines are compared
        // as a set, so their order is not checked, and the stacked content intent has an empty
        // actionId.
        lastNotificationWas(21000);
        message("message", "Trois", "action_id", "103");
        Notification stacked = notification();
        assertEquals(new HashSet<>(Arrays.asList("En images : la brigade cynophile Un", "Le guide du voyageur 2024 est paru Trois")),
                Arrays.stream(stacked.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES))
                        .map(String::valueOf).collect(Collectors.toSet()));
        assertEquals("", shadowOf(stacked.contentIntent).getSavedIntent().getStringExtra("actionId"));

        // Firing the delete intent resets the count to 0 and removes the stored old notifications;
        // await lets the reset run on its own time.
        stacked.deleteIntent.send(); // dismissed
        await(() -> prefs().getInt("TORLERIO_COUNT_NOTIF", -1) == 0 && !prefs().contains("TORLERIO_OLD_NOTIFS"));

        lastNotificationWas(21000);
        // The count going back to 1 after the reset marks this notification as posted; its picture
        // extra is then the decoded file.
        message("message", "Affiche", "action_id", "104", "image_url", "http://www.douane-site.example/uploads/affiche.png");
        await(() -> prefs().getInt("TORLERIO_COUNT_NOTIF", 0) == 1); // once the image is downloaded
        Bitmap picture = (Bitmap) notification().extras.get(Notification.EXTRA_PICTURE);
        assertNotNull(picture);
        assertEquals(80, picture.getWidth()); // uploads/affiche.png is 80 x 120
        assertEquals(120, picture.getHeight());
        assertEquals("Affiche", text(notification()));
    }

    @Test
    public void inNotifModeTheNotifiedPostBecomesUnreadEvenWhenThrottled() throws Exception {
        Activity main = open();
        // The mode is set in place on the shared Configuration instance, and both posts start as
        // read.
        Configuration.getInstance(main).readStatusMode = ReadStatusMode.NOTIF_MODE; // a site with lus_mode "notifs"
        DinoDatabaseUtils database = DinoDatabaseUtils.getInstance(main);
        assertTrue(database.getPostByWpId(102).isRead && database.getPostByWpId(103).isRead);

        message("message", "Un", "action_id", "102");
        // In NOTIF_MODE a received message marks its post unread; the throttle drops only the
        // notification, not this change, and the synced titles stay as they were.
        assertFalse(database.getPostByWpId(102).isRead);
        lastNotificationWas(10000);
        message("message", "Deux", "action_id", "103"); // dropped, yet its post is unread
        assertFalse(database.getPostByWpId(103).isRead);
        assertEquals("Le guide du voyageur 2024 est paru", database.getPostByWpId(103).title);
        assertEquals("En images : la brigade cynophile", database.getPostByWpId(102).title);
    }
}
