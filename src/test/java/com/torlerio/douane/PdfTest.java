package com.torlerio.douane;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.dradedor.dinoappsdk.R;
import com.dradedor.dinoappsdk.activities.TorleRioActivity;
import com.dradedor.dinoappsdk.activities.TorleRioDownloadActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/** Job 10: a PDF linked in an article, downloaded, shown page by page and shared; a broken link. */
@RunWith(RobolectricTestRunner.class)
public class PdfTest {

    private static final String UPLOADS = "https://www.douane-site.example/uploads/";

    @Before
    public void setUp() throws Exception {
        AppRunner.startStandIn();
        AppRunner.newProcess();
    }

    @Test
    public void aLinkedPdfIsDownloadedShownPageByPageAndShared() throws Exception {
        TorleRioActivity main = openLinkInArticle("Le guide du voyageur 2024 est paru", UPLOADS + "guide-voyageur.pdf");
        byte[] pdf = Files.readAllBytes(AppRunner.SITE.resolve("uploads/guide-voyageur.pdf"));
        assertArrayEquals(pdf, Files.readAllBytes(new File(main.getFilesDir(), "guide-voyageur.pdf").toPath()));

        View previous = main.findViewById(R.id.btn_previous);
        View next = main.findViewById(R.id.btn_next);
        assertEquals(View.VISIBLE, main.findViewById(R.id.lyt_btn_navigation).getVisibility());
        assertTrue(((BitmapDrawable) ((ImageView) main.findViewById(R.id.img_pdf)).getDrawable()).getBitmap().getWidth() > 0);
        assertFalse(previous.isEnabled());
        next.performClick();
        assertTrue(previous.isEnabled());
        assertFalse(next.isEnabled());
        previous.performClick();
        assertFalse(previous.isEnabled());
        assertTrue(next.isEnabled());

        Toolbar toolbar = main.findViewById(R.id.toolbar_pdf);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_share, 0));
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", share.getType());
        Uri file = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.torlerio.douane.provider/files/guide-voyageur.pdf", file.toString());
        try (InputStream shared = main.getContentResolver().openInputStream(file)) {
            assertArrayEquals(pdf, shared.readAllBytes());
        }
    }

    @Test
    public void aBrokenPdfLinkShowsTheRelaunchLayout() throws Exception {
        TorleRioActivity main = openLinkInArticle("Franchises : ce que vous pouvez rapporter", UPLOADS + "franchises-2023.pdf");
        assertFalse(new File(main.getFilesDir(), "franchises-2023.pdf").exists());
        assertEquals(View.VISIBLE, main.findViewById(R.id.lyt_relauch_pdf).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.lyt_btn_navigation).getVisibility());
    }

    /** Opens the article from the "Voyageurs" list, follows its link, and runs the download screen it starts. */
    private static TorleRioActivity openLinkInArticle(String article, String link) throws Exception {
        TorleRioActivity main = (TorleRioActivity) AppRunner.launch(null);
        AppRunner.openMenu(main, "Voyageurs");
        ((RecyclerView) main.findViewById(R.id.recyclerview_previews)).scrollToPosition(2);
        AppRunner.runFor(300);
        AppRunner.tap(main.getWindow().getDecorView(), article);
        WebView content = main.findViewById(R.id.webpost);
        shadowOf(content).getWebViewClient().shouldOverrideUrlLoading(content, link);
        Intent download = AppRunner.nextStartedIntent(5000);
        assertEquals(TorleRioDownloadActivity.class.getName(), download.getComponent().getClassName());
        Activity downloading = AppRunner.start(download);
        long end = System.currentTimeMillis() + 15000;
        while (!downloading.isFinishing() && System.currentTimeMillis() < end) {
            AppRunner.runFor(100);
        }
        assertTrue(downloading.isFinishing());
        // Android hands the screen's result back to the one that asked for it
        shadowOf(main).receiveResult(download, shadowOf(downloading).getResultCode(), shadowOf(downloading).getResultIntent());
        AppRunner.runFor(300);
        return main;
    }
}
