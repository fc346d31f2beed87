/*
 * Checks the zoom screen opened from an image menu item and the video screen opened from a link
 * inside a post. A second test checks that an image that failed to load is fetched again on the
 * next visit. That test moves a served file aside to make one load fail, and tearDown calls
 * restoreSite so the site is put back for later tests even if the move back never ran. Each test
 * starts the server and a new process before launching.
 */
package com.torlerio.douane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.dradedor.dinoappsdk.R;
import com.dradedor.dinoappsdk.activities.TorleRioActivity;
import com.dradedor.dinoappsdk.activities.TorleRioVideoActivity;
import com.dradedor.dinoappsdk.activities.TorleRioZoomOnImageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;

/** The zoom-on-image screen and the video screen. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    @Before
    public void setUp() throws Exception {
        AppRunner.startStandIn();
        AppRunner.newProcess();
    }

    @Test
    public void theZoomScreenShowsTheImageAndTheVideoScreenLoadsTheVimeoLink() {
        // With authentication off, launch returns the main screen directly, so the cast to
        // TorleRioActivity holds.
        TorleRioActivity main = (TorleRioActivity) AppRunner.launch(null);
        AppRunner.openMenu(main, "Affiche de la campagne");
        TorleRioZoomOnImageActivity zoom = (TorleRioZoomOnImageActivity) AppRunner.next(5000);
        // Polls until the loading indicator hides or 10 s pass; the assertion after the loop tells
        // a finished load from a timeout.
        long end = System.currentTimeMillis() + 10000;
        while (zoom.progressLoadImg.getVisibility() == View.VISIBLE && System.currentTimeMillis() < end) {
            AppRunner.runFor(100);
        }
        assertEquals(View.GONE, zoom.progressLoadImg.getVisibility());
        Bitmap shown = ((BitmapDrawable) ((ImageView) zoom.findViewById(R.id.img_zoom)).getDrawable()).getBitmap();
        assertEquals(80, shown.getWidth()); // affiche.png is 80 x 120
        assertEquals(120, shown.getHeight());

        AppRunner.openMenu(main, "Contrôles");
        // Opens a post from the "Contrôles" list by tapping its title; the link is then handed to
        // the post's web client directly, as a tap on a link in the page would.
        AppRunner.tap(main.getWindow().getDecorView(), "Campagne contre les contrefaçons");
        WebView content = main.findViewById(R.id.webpost);
        // The override must start TorleRioVideoActivity, whose web view then loads the same
        // address.
        shadowOf(content).getWebViewClient().shouldOverrideUrlLoading(content, "https://vimeo.com/76979871");
        Activity video = AppRunner.next(5000);
        assertEquals(TorleRioVideoActivity.class, video.getClass());
        assertEquals("https://vimeo.com/76979871", shadowOf((WebView) video.findViewById(R.id.web_video)).getLastLoadedUrl());
    }

    @After
    public void tearDown() throws Exception {
        AppRunner.restoreSite();
    }

    @Test
    public void anImageThatFailedToLoadIsLoadedAgainOnTheNextVisit() throws Exception {
        TorleRioActivity main = (TorleRioActivity) AppRunner.launch(null);
        // SERVED is the root of the files the server gives out; moving the image to a sibling name
        // makes its request fail until it is moved back.
        Path image = AppRunner.SERVED.resolve("uploads/affiche.png");
        Files.move(image, image.resolveSibling("affiche.tmp")); // the server fails to give it once
        // With the file gone the width is not 80; once it is back, a new visit shows 80, so a
        // failed load is not kept.
        assertNotEquals(80, zoomedWidth(main));
        Files.move(image.resolveSibling("affiche.tmp"), image);
        assertEquals(80, zoomedWidth(main));
    }

    /**
     * Opens the zoom screen, waits up to 10 s for the indicator to hide, then finishes it so the
     * next call opens a new one; the width is read from the view's drawable after finish.
     */
    private static int zoomedWidth(TorleRioActivity main) {
        AppRunner.openMenu(main, "Affiche de la campagne");
        TorleRioZoomOnImageActivity zoom = (TorleRioZoomOnImageActivity) AppRunner.next(5000);
        for (long end = System.currentTimeMillis() + 10000; zoom.progressLoadImg.getVisibility() == View.VISIBLE
                && System.currentTimeMillis() < end; ) {
            AppRunner.runFor(100);
        }
        zoom.finish();
        return ((BitmapDrawable) ((ImageView) zoom.findViewById(R.id.img_zoom)).getDrawable()).getBitmap().getWidth();
    }
}
