/*
 * Tests the topics screen and the optional welcome screen, sharing helpers with MessagingTest.
 * open launches the main screen, token registers a fresh messaging token through the host, and
 * calls and sent read the subscribe and unsubscribe requests recorded for that token. Switching a
 * term off or on must send a request for each term in its subtree and set isNotification and
 * isSend in the database. A choice made offline stays unsent until the next launch. The welcome
 * screen is enabled through DinoOptions, and welcomeOff resets its static fields after every test.
 */
package com.torlerio.douane;

import static com.torlerio.douane.MessagingTest.await;
import static com.torlerio.douane.MessagingTest.calls;
import static com.torlerio.douane.MessagingTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dradedor.dinoappsdk.R;
import com.dradedor.dinoappsdk.activities.TorleRioWelcomeActivity;
import com.dradedor.dinoappsdk.domains.Term;
import com.dradedor.dinoappsdk.fragments.TopicsFragment;
import com.dradedor.dinoappsdk.utils.DinoDatabaseUtils;
import com.dradedor.dinoappsdk.utils.DinoOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;

/** Topics and the welcome screen, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class TopicsTest {

    @Before
    public void setUp() throws Exception {
        AppRunner.startStandIn();
        AppRunner.newProcess();
    }

    @After
    public void welcomeOff() throws Exception { // DinoOptions lives as long as the JVM
        // Private static fields are set directly by reflection, back to disabled with an empty
        // message.
        for (Object[] field : new Object[][]{{"isWelcomeScreenEnabled", false}, {"welcomeMessage", ""}}) {
            Field f = DinoOptions.class.getDeclaredField((String) field[0]);
            f.setAccessible(true);
            f.set(null, field[1]);
        }
    }

    private static String token() {
        // nanoTime makes each token distinct, so requests recorded by earlier tests in the same
        // JVM never match this test's token.
        String token = "token-" + System.nanoTime();
        MessagingTest.host(service -> service.onNewToken(token));
        return token;
    }

    private static void openTopics(Activity main) {
        main.invalidateOptionsMenu(); // as the next navigation does: the menu now knows the token
        // The topics action exists only once the toolbar's menu knows the token, so await polls
        // until it is found and visible.
        await(() -> {
            MenuItem action = topicsAction(main.getWindow().getDecorView());
            return action != null && action.isVisible();
        });
        shadowOf(main).clickMenuItem(R.id.action_topics);
        AppRunner.runFor(200);
    }

    /** The topics action of the menu the toolbar shows. */
    private static MenuItem topicsAction(View view) {
        // Depth-first search of the view tree that stops at the first Toolbar whose menu holds the
        // action; null if there is none.
        MenuItem item = view instanceof Toolbar ? ((Toolbar) view).getMenu().findItem(R.id.action_topics) : null;
        for (int i = 0; item == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            item = topicsAction(((ViewGroup) view).getChildAt(i));
        }
        return item;
    }

    private static boolean shows(FragmentActivity activity, Class<?> fragment) {
        return fragment.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame));
    }

    private static CheckBox box(View view, String term) {
        // Matches the topic's label by exact text and returns the checkbox in the same row, the
        // label's parent.
        if (view instanceof TextView && view.getId() == R.id.textview_topic && term.equals(((TextView) view).getText().toString())) {
            return ((View) view.getParent()).findViewById(R.id.checkbox_topic);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            CheckBox box = box(((ViewGroup) view).getChildAt(i), term);
            if (box != null) {
                return box;
            }
        }
        return null;
    }

    /** A tap is undone while the previous choice is being sent: the user taps again. */
    private static void tap(Activity main, String term, boolean checked) {
        // Each round reads the box afresh and clicks only when its state differs, so a reverted
        // box is clicked again and a box already right is left alone.
        await(() -> {
            CheckBox box = box(main.getWindow().getDecorView(), term);
            if (box.isChecked() != checked) {
                box.performClick();
            }
            return box.isChecked() == checked;
        });
    }

    private static Term term(long wpId) {
        return DinoDatabaseUtils.getInstance(RuntimeEnvironment.getApplication()).getTermByWpId(wpId);
    }

    private static long sent(String endpoint, String token, long wpId) {
        // The trailing & keeps categoryWpId=1 from also matching 10, 11 and so on.
        return calls(endpoint, token).stream().filter(c -> c.contains("categoryWpId=" + wpId + "&")).count();
    }

    @Test
    public void topicsScreenSubscribesATermWithItsSons() throws Exception {
        Activity main = open();
        String token = token(); // every term is on once the token is registered
        openTopics(main);
        assertEquals(Arrays.asList("Actualités", "Contrôles", "Voyageurs", "Aéroports", "Publications"),
                AppRunner.texts(main.findViewById(R.id.recyclerview_topics))); // notifiable terms, sons under their parent

        tap(main, "Actualités", false);
        // Switching off reaches ids 10 to 13: each must be sent and stored as not notified with
        // isSend set.
        for (long wpId : new long[]{10, 11, 12, 13}) {
            await(() -> sent("unsubscribeCategory", token, wpId) > 0 && !term(wpId).isNotification && term(wpId).isSend);
        }
        assertFalse(box(main.getWindow().getDecorView(), "Aéroports").isChecked());
        String key = MessagingTest.prefs().getString("TORLERIO_FCM_TOKEN_KEY", "");
        // The messaging topic list must show term 13's removal, built from the server key stored
        // for the token.
        await(() -> MessagingTest.topics().contains("U!" + key + "-android-cat13,"));

        tap(main, "Actualités", true);
        for (long wpId : new long[]{10, 11, 12, 13}) {
            // Each subscribe count must exceed one, because registering the token already sent one
            // for every term.
            await(() -> sent("subscribeCategory", token, wpId) > 1 && term(wpId).isNotification && term(wpId).isSend);
        }
        // Publications, id 20, lies outside that subtree and must get no request.
        assertEquals(0, sent("unsubscribeCategory", token, 20));
    }

    @Test
    public void aRowBoundAgainShowsItsNewTermAndSendsNothing() throws Exception {
        Activity main = open();
        String token = token();
        openTopics(main);
        tap(main, "Publications", false);
        await(() -> sent("unsubscribeCategory", token, 20) > 0 && term(20).isSend);
        AppRunner.runFor(300);
        RecyclerView topics = main.findViewById(R.id.recyclerview_topics);
        RecyclerView.ViewHolder row = topics.findViewHolderForAdapterPosition(0); // "Actualités", on, with its sons
        topics.getAdapter().bindViewHolder(row, 1); // the list recycles it for "Publications", off
        // Rebinding must only redraw the row: Actualités stays on, no unsubscribe goes out for it,
        // and the sons list is hidden for Publications.
        AppRunner.runFor(500);
        assertTrue(term(10).isNotification);
        assertEquals(0, sent("unsubscribeCategory", token, 10));
        assertEquals(View.GONE, row.itemView.findViewById(R.id.recyclerview_sons).getVisibility());
    }

    @Test
    public void choiceMadeOfflineIsSentOnTheNextLaunch() throws Exception {
        Activity main = open();
        String token = token();
        openTopics(main);
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Offline, the choice is stored with isSend false and no request goes out.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tap(main, "Publications", false);
        await(() -> !term(20).isSend);
        assertEquals(0, sent("unsubscribeCategory", token, 20));
        shadowOf(connectivity).setActiveNetworkInfo(network);

        // A new process and launch send the pending term; exactly one unsubscribe shows it was
        // sent once.
        AppRunner.newProcess();
        open(); // sends the pending terms 5 s after the main screen opens
        await(() -> sent("unsubscribeCategory", token, 20) == 1 && term(20).isSend);
        assertFalse(term(20).isNotification);
    }

    @Test
    public void welcomeScreenShowsItsMessageAndOpensTheTopics() {
        // The message's HTML tags are not shown, so the screen reads the plain words.
        DinoOptions.enableWelcomeScreen("Bienvenue <b>voyageur</b>");
        FragmentActivity main = (FragmentActivity) open();
        // The main screen requests the welcome screen; the test starts it and passes its result
        // back with receiveResult.
        Intent request = AppRunner.nextStartedIntent(5000);
        Activity welcome = AppRunner.start(request);
        assertEquals(TorleRioWelcomeActivity.class, welcome.getClass());
        assertEquals(Arrays.asList("Bienvenue voyageur", "Choisir mes alertes"), AppRunner.texts(welcome.getWindow().getDecorView()));

        // The launch-topics button finishes the welcome screen, and its result makes the main
        // screen show the topics fragment.
        welcome.findViewById(R.id.btn_launch_topics).performClick();
        assertTrue(welcome.isFinishing());
        shadowOf(main).receiveResult(request, shadowOf(welcome).getResultCode(), shadowOf(welcome).getResultIntent());
        AppRunner.runFor(200);
        assertTrue(shows(main, TopicsFragment.class));
        assertTrue(AppRunner.texts(main.findViewById(R.id.recyclerview_topics)).contains("Aéroports"));
    }

    @Test
    public void welcomeScreenClosesAndShowsOnlyOnce() throws Exception {
        DinoOptions.enableWelcomeScreen("Bienvenue");
        FragmentActivity main = (FragmentActivity) open();
        Intent request = AppRunner.nextStartedIntent(5000);
        Activity welcome = AppRunner.start(request);
        // Closing instead must leave the main screen off the topics.
        welcome.findViewById(R.id.img_welcome_close).performClick();
        assertTrue(welcome.isFinishing());
        shadowOf(main).receiveResult(request, shadowOf(welcome).getResultCode(), shadowOf(welcome).getResultIntent());
        AppRunner.runFor(200);
        assertFalse(shows(main, TopicsFragment.class));

        // After a new process the welcome screen is not requested again within 3 s.
        AppRunner.newProcess();
        open();
        assertNull(AppRunner.nextStartedIntent(3000));
    }
}
