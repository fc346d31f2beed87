/*
 * Checks a menu page under Robolectric in two ways: shown from HTML the app builds and loads into
 * its WebView, and, once custom JavaScript is registered for page 202, loaded from the site's own
 * URL and run only when a network is active. Each test starts from AppRunner.startStandIn and a
 * new process. tearDown clears the script, because the second test sets it through a static call
 * that outlives the test instance. The offline half clears the shadow ConnectivityManager's active
 * network and later puts the saved one back. The page-finished callback is fired by hand because
 * Robolectric's WebView loads nothing.
 */
package com.torlerio.douane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;

import com.dradedor.dinoappsdk.R;
import com.dradedor.dinoappsdk.activities.TorleRioActivity;
import com.dradedor.dinoappsdk.fragments.ArticlePreviewFragment;
import com.dradedor.dinoappsdk.utils.DinoCustomUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A page, and a page with custom JavaScript, which needs the network. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {

    /**
     * The script registered for page 202; the second test checks that exactly this string reaches
     * evaluateJavascript once the page has finished.
     */
    private static final String SCRIPT = "document.body.className += ' dino-app';";

    @Before
    public void setUp() throws Exception {
        AppRunner.startStandIn();
        AppRunner.newProcess();
    }

    @After
    public void tearDown() {
        // Sets the script for page 202 back to null after every test, so the static registration
        // does not carry into later tests.
        DinoCustomUtils.setCustomJavascriptForThisPage(202, null);
    }

    @Test
    public void aPageFromTheMenuShowsItsFilledInContent() {
        TorleRioActivity main = (TorleRioActivity) AppRunner.launch(null);
        AppRunner.openMenu(main, "À propos");
        assertTrue(AppRunner.texts(main.findViewById(R.id.toolbar_page)).contains("À propos"));
        // The shadow records the last loadDataWithBaseURL call; its data is the HTML the app
        // built, checked for the post marker, the bundled jQuery and the configured heading
        // colour.
        String html = shadowOf((WebView) main.findViewById(R.id.webpost)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("dino-post-202") && html.contains("jQuery v3.7.1") && html.contains("h1{color:#1F3A5F"));
        assertFalse(html.contains("DINO"));
    }

    @Test
    public void aPageWithCustomJavaScriptLoadsTheSitePageAndRunsItOnlyOnline() {
        DinoCustomUtils.setCustomJavascriptForThisPage(202, SCRIPT);
        TorleRioActivity main = (TorleRioActivity) AppRunner.launch(null);
        // The active network is kept before it is cleared, so the same NetworkInfo can be restored
        // for the online half.
        ConnectivityManager network = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        AppRunner.openMenu(main, "À propos");
        // Offline, a page with custom JavaScript shows the no-connection message, and the content
        // frame keeps the article preview list instead of switching to the page.
        assertTrue(AppRunner.texts(main.getWindow().getDecorView()).contains("Aucune connexion internet"));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ArticlePreviewFragment);

        shadowOf(network).setActiveNetworkInfo(online);
        AppRunner.openMenu(main, "À propos");
        WebView page = main.findViewById(R.id.webpost);
        // With a script registered, the page is loaded from its site URL instead of from built
        // HTML, and the WebView stays hidden until loading ends.
        assertEquals("https://www.douane-site.example/a-propos/", shadowOf(page).getLastLoadedUrl());
        assertEquals(View.GONE, page.getVisibility());
        // the host's WebView has loaded the page
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://www.douane-site.example/a-propos/");
        // onPageFinished is where the script is evaluated, the WebView revealed and the progress
        // indicator hidden.
        assertEquals(SCRIPT, shadowOf(page).getLastEvaluatedJavascript());
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.progress_load_webview).getVisibility());
    }
}
