/*
 * Checks the article screen against the sample site. The first test opens a post made unread again
 * and checks its filled HTML, its header image and its read state both locally and in the calls
 * the site records. It then checks its share link. The second feeds URLs straight to the article
 * WebView's client and checks the fragment, intent or dialog each kind of link produces. The third
 * checks that parsed posts go through Java serialization. setUp gives each test a fresh process;
 * DinoOptions is set through static calls, so tearDown turns social share off to keep it from
 * carrying into the next test.
 */
package com.torlerio.douane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.dradedor.dinoappsdk.R;
import com.dradedor.dinoappsdk.activities.TorleRioActivity;
import com.dradedor.dinoappsdk.activities.TorleRioVideoActivity;
import com.dradedor.dinoappsdk.activities.TorleRioZoomOnImageActivity;
import com.dradedor.dinoappsdk.domains.MenuElement;
import com.dradedor.dinoappsdk.domains.Post;
import com.dradedor.dinoappsdk.fragments.ArticleFragment;
import com.dradedor.dinoappsdk.fragments.ContactPageFragment;
import com.dradedor.dinoappsdk.fragments.PDFFragment;
import com.dradedor.dinoappsdk.fragments.WebViewFragment;
import com.dradedor.dinoappsdk.utils.DinoDatabaseUtils;
import com.dradedor.dinoappsdk.utils.DinoOptions;
import com.dradedor.dinoappsdk.xml.DinoXmlParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.Callable;

/** The article, its content, read status, share, and the links in it. */
@RunWith(RobolectricTestRunner.class)
public class ArticleTest {

    /**
     * A URL string, unlike AppRunner.SITE, which is resolved as a file path; the paths appended to
     * it must be ones the site serves.
     */
    private static final String SITE = "https://www.douane-site.example/";

    @Before
    public void setUp() throws Exception {
        AppRunner.startStandIn();
        AppRunner.newProcess();
    }

    @After
    public void tearDown() {
        DinoOptions.setIsSocialShareEnabled(false);
    }

    @Test
    public void anUnreadArticleTappedInTheListIsFilledInMarkedReadAndShared() throws Exception {
        // The first run stores every post read; post 101 then comes again as new on a later run.
        AppRunner.launch(null);
        // The instance is kept and queried again after the relaunch, so the read flag checks see
        // the new run's data.
        DinoDatabaseUtils db = DinoDatabaseUtils.getInstance(RuntimeEnvironment.getApplication());
        // With 101 deleted, the sync on the next process brings it back as a new, unread post.
        db.deletePosts(new HashSet<>(Collections.singletonList("101")));
        AppRunner.newProcess();
        // Set before the launch whose toolbar share action is checked at the end.
        DinoOptions.setIsSocialShareEnabled(true);
        TorleRioActivity main = (TorleRioActivity) AppRunner.launch(null);
        assertFalse(db.getPostByWpId(101).isRead);
        assertEquals(1, badge(main, "Actualités"));
        // Counts the calls already logged for post 101, so that get(reports) below is the first
        // call made after the tap.
        int reports = AppRunner.calls("postId=101").size();

        AppRunner.tap(main.getWindow().getDecorView(), "Nouveaux horaires d'ouverture");
        AppRunner.runFor(1000);

        // The Robolectric shadow keeps the HTML last passed to loadDataWithBaseURL, which is what
        // is searched here.
        String html = shadowOf((WebView) main.findViewById(R.id.webpost)).getLastLoadDataWithBaseURL().data;
        // Passing each expected piece as the assert message names the one that is missing when a
        // check fails.
        for (String filled : new String[]{"jQuery v3.7.1", "body{color:#222222;background:#FFFFFF", "h1{color:#1F3A5F",
                "a{color:#E07A1F", "dino-post-101", "line-height: 1.5", "dino-external", "startZoomOnImageActivity", "launchYoutube"}) {
            assertTrue(filled, html.contains(filled));
        }
        // The check is case sensitive, so the lowercase dino-post-101 found above does not trip
        // it.
        assertFalse(html.contains("DINO"));
        // the thumbnail is not in the content: the header-image layout shows it
        assertEquals(View.VISIBLE, main.findViewById(R.id.alaune).getVisibility());
        assertEquals(120, ((BitmapDrawable) ((ImageView) main.findViewById(R.id.alauneimg)).getDrawable()).getBitmap().getWidth());

        assertTrue(db.getPostByWpId(101).isRead);
        assertEquals(0, badge(main, "Actualités"));
        // The read report is sent asynchronously, so this waits up to 10 seconds for a new call
        // before reading it.
        waitFor(() -> AppRunner.calls("postId=101").size() > reports);
        assertTrue(AppRunner.calls("postId=101").get(reports).contains("markPostAsRead"));

        Toolbar toolbar = main.findViewById(R.id.toolbar_post_alaune);
        // performIdentifierAction returns true only when the share item was found and handled.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_share, 0));
        // The started intent is a chooser; the ACTION_SEND intent it offers is carried in its
        // EXTRA_INTENT extra.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(SITE + "actualites/nouveaux-horaires/", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void linksInAnArticleGoWhereTheirKindSays() throws Exception {
        TorleRioActivity main = (TorleRioActivity) AppRunner.launch(null);
        AppRunner.openMenu(main, "Nouveaux horaires");
        WebView page = main.findViewById(R.id.webpost);
        // Calling shouldOverrideUrlLoading directly stands for a tap on each link without
        // rendering the page.
        WebViewClient links = shadowOf(page).getWebViewClient();

        links.shouldOverrideUrlLoading(page, SITE + "horaires.html");
        AppRunner.runFor(300);
        assertEquals(SITE + "horaires.html", shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl());
        assertTrue(shown(main) instanceof WebViewFragment);

        links.shouldOverrideUrlLoading(page, SITE + "contact/");
        AppRunner.runFor(300);
        assertTrue(shown(main) instanceof ContactPageFragment);

        // Post 105 has no thumbnail, so its article uses the layout with toolbar_post rather than
        // the header-image one.
        links.shouldOverrideUrlLoading(page, SITE + "actualites/franchises/");
        AppRunner.runFor(300);
        assertEquals(105, ((ArticleFragment) shown(main)).post.wpId);
        assertNotNull(main.findViewById(R.id.toolbar_post)); // no thumbnail: the plain layout

        links.shouldOverrideUrlLoading(page, SITE + "uploads/guide-voyageur.pdf");
        AppRunner.runFor(300);
        assertTrue(shown(main) instanceof PDFFragment);
        // The PDF's download intent is read here so that the next read returns the image's intent.
        AppRunner.nextStartedIntent(1000); // its download screen

        links.shouldOverrideUrlLoading(page, SITE + "uploads/affiche.png");
        Intent zoom = AppRunner.nextStartedIntent(1000);
        assertEquals(TorleRioZoomOnImageActivity.class.getName(), zoom.getComponent().getClassName());
        assertEquals(SITE + "uploads/affiche.png", zoom.getStringExtra("imageUrl"));

        links.shouldOverrideUrlLoading(page, "https://vimeo.com/76979871");
        Intent video = AppRunner.nextStartedIntent(1000);
        assertEquals(TorleRioVideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("https://vimeo.com/76979871", video.getStringExtra("url"));

        links.shouldOverrideUrlLoading(page, "https://www.youtube.com/watch?v=dQw4w9WgXcQ");
        Intent youtube = AppRunner.nextStartedIntent(1000);
        assertEquals(Intent.ACTION_VIEW, youtube.getAction());
        assertTrue(youtube.getBooleanExtra("force_fullscreen", false));

        // another site: nothing opens before the confirm dialog's yes
        links.shouldOverrideUrlLoading(page, "https://www.example.org/franchises");
        // The most recent dialog must show the outside URL, and no activity may start until its
        // positive button is clicked.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(confirm);
        assertTrue(AppRunner.texts(confirm.getWindow().getDecorView()).contains("https://www.example.org/franchises"));
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent tab = AppRunner.nextStartedIntent(1000);
        assertEquals("https://www.example.org/franchises", tab.getDataString());
    }

    /**
     * Passes when writeObject throws nothing; a field of Post that cannot be serialized would
     * raise NotSerializableException here.
     */
    @Test
    public void aSyncedPostWithAThumbnailOrAGalleryCanBePassedAsASerializableExtra() throws Exception {
        TorleRioActivity main = (TorleRioActivity) AppRunner.launch(null);
        for (String file : new String[] {"post_101.xml", "post_102.xml"}) { // a thumbnail, a gallery
            Post post = new DinoXmlParser().createPostFromInputStream(main, Files.newInputStream(AppRunner.SITE.resolve(file)), false);
            new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(post);
        }
    }

    private static Fragment shown(TorleRioActivity main) {
        // Null when no fragment is in the content frame.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The unread count the drawer shows on this menu item. */
    private static int badge(TorleRioActivity main, String title) {
        // Scans the menu adapter in order and returns the count of the first item whose title
        // matches exactly; a title not found fails the test.
        ListAdapter menu = ((ListView) main.findViewById(R.id.menuList)).getAdapter();
        for (int i = 0; i < menu.getCount(); i++) {
            MenuElement item = (MenuElement) menu.getItem(i);
            if (item.getDinoMenuItem().title.equals(title)) {
                return item.getNbPastille();
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /**
     * Polls every 100 ms for up to 10 seconds, then asserts once more, so a condition that turns
     * true at the deadline still passes.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            AppRunner.runFor(100);
        }
        assertTrue(condition.call());
    }
}
