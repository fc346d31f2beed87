/*
 * Walks one poll answer through its whole life on the main activity. The answer is first refused
 * without a server key and refused again without a network, then sent, changed, and finally left
 * unchanged when the request to the manager cannot connect. The server key comes from the
 * messaging service's onNewToken, run on its own thread while the main looper is pumped. Each
 * answer is checked three ways: through the iVoteThis calls AppRunner records, through the answer
 * stored for post 204 in the app database, and through the text shown in the poll view. vote and
 * waitForText poll the screen for up to 15 s because sending is asynchronous.
 */
package com.torlerio.douane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.dradedor.dinoappsdk.R;
import com.dradedor.dinoappsdk.activities.TorleRioActivity;
import com.dradedor.dinoappsdk.fcm.TorleRioFirebaseMessagingService;
import com.dradedor.dinoappsdk.utils.DinoDatabaseUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.List;

/** The poll's answer, sent to the manager, stored, shown and changed; its error paths. */
@RunWith(RobolectricTestRunner.class)
public class PollTest {

    /**
     * Expected text for a tap that cannot be sent.
     */
    private static final String NEEDS_NETWORK = "Une connexion internet est nécessaire pour répondre au sondage";

    @Before
    public void setUp() throws Exception {
        AppRunner.startStandIn();
        AppRunner.newProcess();
    }

    @Test
    public void anAnswerIsSentStoredShownAndChanged() throws Exception {
        TorleRioActivity main = (TorleRioActivity) AppRunner.launch(null);
        AppRunner.openMenu(main, "Sondage");
        View poll = main.findViewById(R.id.poll_background);
        assertTrue(AppRunner.texts(poll).contains("Avez-vous déjà fait une démarche douanière en ligne ?"));
        // Counts the calls already recorded, so later checks measure only the calls this test
        // makes.
        int votes = AppRunner.calls("iVoteThis").size();
        // no server key yet: the manager has not given one for a messaging token
        AppRunner.tap(poll, "Oui");
        assertTrue(AppRunner.texts(main.getWindow().getDecorView()).contains(NEEDS_NETWORK));

        // the host hands the app its messaging token; the manager gives the server key for it
        TorleRioFirebaseMessagingService messaging = Robolectric.setupService(TorleRioFirebaseMessagingService.class);
        // onNewToken runs on its own thread while the looper is pumped until that thread ends, so
        // any work it posts to the main thread can still run.
        Thread host = new Thread(() -> messaging.onNewToken("poll-device-token"));
        host.start();
        while (host.isAlive()) {
            AppRunner.runFor(100);
        }

        ConnectivityManager network = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network the tap sends nothing, so the call count stays where it was.
        shadowOf(network).setActiveNetworkInfo(null);
        AppRunner.tap(poll, "Non");
        assertEquals(votes, AppRunner.calls("iVoteThis").size());
        shadowOf(network).setActiveNetworkInfo(online);

        vote(poll, "Oui", votes + 1);
        // Calls are recorded in order, so the entry at index votes is this test's first sent
        // answer.
        assertTrue(AppRunner.calls("iVoteThis").get(votes).contains("isYes=true"));
        assertEquals("true", DinoDatabaseUtils.getInstance(main).getPostByWpId(204).pollAnswer);
        assertEquals(View.GONE, main.findViewById(R.id.lyt_poll_buttons).getVisibility());

        main.findViewById(R.id.btn_edit_answer).performClick();
        vote(poll, "Non", votes + 2);
        String second = AppRunner.calls("iVoteThis").get(votes + 1);
        // The request carries the answer, the poll's post id and the token passed to onNewToken.
        assertTrue(second.contains("isYes=false") && second.contains("postId=204") && second.contains("identity=poll-device-token"));
        assertEquals("false", DinoDatabaseUtils.getInstance(main).getPostByWpId(204).pollAnswer);

        // the manager does not answer: the answer is kept as it was
        main.findViewById(R.id.btn_edit_answer).performClick();
        // The proxy port is swapped for a port that was bound and then closed, so the HTTPS
        // request cannot connect and the vote fails.
        String proxyPort = System.getProperty("https.proxyPort");
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        try {
            AppRunner.tap(poll, "Oui");
            waitForText(main.getWindow().getDecorView(), "Erreur du serveur : votre réponse n'a pas été enregistrée");
        } finally {
            // Restores the proxy port even if the wait fails, so later tests still reach the
            // manager.
            System.setProperty("https.proxyPort", proxyPort);
        }
        assertEquals("false", DinoDatabaseUtils.getInstance(main).getPostByWpId(204).pollAnswer);
    }

    /** Taps the answer and waits for the manager to have it and the screen to show it. */
    private static void vote(View poll, String answer, int votes) throws Exception {
        AppRunner.tap(poll, answer);
        // Waits on the answer text view alone, so the same word elsewhere in the poll cannot
        // satisfy the check.
        waitForText(poll.findViewById(R.id.txt_poll_answer), answer);
        assertEquals(votes, AppRunner.calls("iVoteThis").size());
    }

    private static void waitForText(View view, String text) {
        long end = System.currentTimeMillis() + 15000;
        List<String> shown;
        // Re-reads all texts each round; on timeout the assertion message lists what was shown.
        while (!(shown = AppRunner.texts(view)).contains(text) && System.currentTimeMillis() < end) {
            AppRunner.runFor(100);
        }
        assertTrue(text + " not in " + shown, shown.contains(text));
    }
}
