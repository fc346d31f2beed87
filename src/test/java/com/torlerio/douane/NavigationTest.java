/*
 * Clicks drawer items of the synced menu and checks, for each, the fragment type and its
 * currentFragmentTargetId, or the intent it starts when the item leaves the content frame. opens
 * and started share the main field each test sets, and opens idles after the click so the fragment
 * transaction has run before the content is read. The second test checks that a site page shown in
 * a WebViewFragment loads its address again after rotate returns the recreated activity.
 */
package com.torlerio.douane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.dradedor.dinoappsdk.R;
import com.dradedor.dinoappsdk.activities.TorleRioDownloadActivity;
import com.dradedor.dinoappsdk.activities.TorleRioZoomOnImageActivity;
import com.dradedor.dinoappsdk.fragments.ArticleFragment;
import com.dradedor.dinoappsdk.fragments.ArticlePreviewFragment;
import com.dradedor.dinoappsdk.fragments.ContactPageFragment;
import com.dradedor.dinoappsdk.fragments.GalleryFragment;
import com.dradedor.dinoappsdk.fragments.PDFFragment;
import com.dradedor.dinoappsdk.fragments.PageFragment;
import com.dradedor.dinoappsdk.fragments.PollFragment;
import com.dradedor.dinoappsdk.fragments.TorleRioFragment;
import com.dradedor.dinoappsdk.fragments.WebViewFragment;
import com.dradedor.dinoappsdk.utils.DinoCustomUtils;
import com.torlerio.douane.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each menu target type opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /**
     * Set by each test before opens is called; rotate replaces it with the new instance.
     */
    private Activity main;

    @Before
    public void setUp() throws Exception {
        AppRunner.startStandIn();
        AppRunner.newProcess();
    }

    @Test
    public void eachMenuTargetOpensItsScreen() {
        main = AppRunner.launchTo(MainActivity.class);
        // A post opens by its wpId, 101, while the blog page reports the constant
        // TARGET_BLOG_PAGE_ID instead of a wpId.
        opens("Nouveaux horaires", ArticleFragment.class, 101); // POST
        opens("Le blog", ArticlePreviewFragment.class, DinoCustomUtils.TARGET_BLOG_PAGE_ID); // PAGE: the blog
        opens("Nous contacter", ContactPageFragment.class, 203);
        opens("Sondage", PollFragment.class, 204);
        opens("Galerie", GalleryFragment.class, 205);
        opens("À propos", PageFragment.class, 202);
        opens("Contrôles", ArticlePreviewFragment.class, 11); // TERM
        // EXTERNAL_WEB: the URL of another menu item, a site page, a PDF, an image, another site, mail
        opens("Espace voyageurs", ArticlePreviewFragment.class, 12);
        // The site page shows in a WebViewFragment, and the web view's last loaded address is the
        // one checked.
        opens("Horaires des bureaux", WebViewFragment.class, -1);
        assertEquals("https://www.douane-site.example/horaires.html",
                shadowOf((WebView) AppRunner.content(main).getView().findViewById(R.id.webview)).getLastLoadedUrl());
        // Opening the PDF item also starts TorleRioDownloadActivity, checked from the started
        // intents.
        opens("Guide du voyageur (PDF)", PDFFragment.class, -10);
        assertEquals(TorleRioDownloadActivity.class.getName(), started().getComponent().getClassName());

        // These items are checked by intent instead of fragment: the image opens the zoom activity
        // with its address in "imageUrl", another site opens as a Custom Tab, and mail opens a
        // mailto view intent.
        AppRunner.menuRow(main, "Affiche de la campagne").performClick();
        Intent zoom = started();
        assertEquals(TorleRioZoomOnImageActivity.class.getName(), zoom.getComponent().getClassName());
        assertEquals("https://www.douane-site.example/uploads/affiche.png", zoom.getStringExtra("imageUrl"));
        AppRunner.menuRow(main, "Site du ministère").performClick();
        Intent tab = started();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("https://www.example.org/", tab.getDataString());
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION")); // a Custom Tab
        AppRunner.menuRow(main, "Écrire au service").performClick();
        Intent mail = started();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:contact@douane-site.example", mail.getDataString());
    }

    @Test
    public void aSitePageComesBackAfterARotation() {
        main = AppRunner.launchTo(MainActivity.class);
        opens("Horaires des bureaux", WebViewFragment.class, -1);
        // rotate returns a new activity, so the web view is read from the recreated fragment.
        main = AppRunner.rotate(main);
        assertEquals("https://www.douane-site.example/horaires.html",
                shadowOf((WebView) AppRunner.content(main).getView().findViewById(R.id.webview)).getLastLoadedUrl());
    }

    /**
     * The menu title is the assertion message, so a failure names the item.
     */
    private void opens(String menu, Class<? extends TorleRioFragment> screen, long targetId) {
        AppRunner.menuRow(main, menu).performClick();
        AppRunner.idle();
        TorleRioFragment shown = (TorleRioFragment) AppRunner.content(main);
        assertEquals(menu, screen, shown.getClass());
        assertEquals(menu, targetId, shown.currentFragmentTargetId);
    }

    /**
     * Waits up to 5 s and fails here if no intent was started, before callers read its component
     * or data.
     */
    private static Intent started() {
        Intent intent = AppRunner.nextStartedIntent(5000);
        assertNotNull(intent);
        return intent;
    }
}
