/*
 * Checks the PDF path end to end. Following a PDF link from an article's WebView starts the
 * download activity, and its result is fed back to the main activity. The main activity then
 * renders the saved file page by page and offers it for sharing through a content provider, or
 * shows a relaunch layout when the file is missing or empty. followLinkInArticle, download and
 * runDownload form the shared sequence: open the article, trigger the link, run the started
 * download activity until it finishes, then pass its result to the requester with receiveResult,
 * since Robolectric does not route activity results itself. The last test serves the file from a
 * local socket so that a connection cut mid-body happens the same way every run.
 */
package com.torlerio.douane;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.dradedor.dinoappsdk.R;
import com.dradedor.dinoappsdk.activities.TorleRioActivity;
import com.dradedor.dinoappsdk.activities.TorleRioDownloadActivity;
import com.dradedor.dinoappsdk.fragments.PDFFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** A PDF linked in an article, downloaded, shown page by page and shared; a broken link. */
@RunWith(RobolectricTestRunner.class)
public class PdfTest {

    /**
     * Base of the site's uploads folder; the tests append a file name, and the same name is
     * expected in the app's files directory.
     */
    private static final String UPLOADS = "https://www.douane-site.example/uploads/";

    @Before
    public void setUp() throws Exception {
        AppRunner.startStandIn();
        AppRunner.newProcess();
    }

    @Test
    public void aLinkedPdfIsDownloadedShownPageByPageAndShared() throws Exception {
        TorleRioActivity main = followLinkInArticle("Le guide du voyageur 2024 est paru", UPLOADS + "guide-voyageur.pdf");
        // A click on previous before any page is shown must be harmless; an exception here fails
        // the test.
        main.findViewById(R.id.btn_previous).performClick(); // while the file downloads
        download(main);
        byte[] pdf = Files.readAllBytes(AppRunner.SITE.resolve("uploads/guide-voyageur.pdf"));
        // The saved copy must match the site's file byte for byte, so a truncated download is
        // caught.
        assertArrayEquals(pdf, Files.readAllBytes(new File(main.getFilesDir(), "guide-voyageur.pdf").toPath()));

        View previous = main.findViewById(R.id.btn_previous);
        View next = main.findViewById(R.id.btn_next);
        assertEquals(View.VISIBLE, main.findViewById(R.id.lyt_btn_navigation).getVisibility());
        // A positive bitmap width proves the first page was rendered into the ImageView.
        assertTrue(((BitmapDrawable) ((ImageView) main.findViewById(R.id.img_pdf)).getDrawable()).getBitmap().getWidth() > 0);
        // The file has two pages, as the third test reads. On page one previous is disabled, and
        // one click of next reaches the last page, which disables next.
        assertFalse(previous.isEnabled());
        next.performClick();
        assertTrue(previous.isEnabled());
        assertFalse(next.isEnabled());
        previous.performClick();
        assertFalse(previous.isEnabled());
        assertTrue(next.isEnabled());

        Toolbar toolbar = main.findViewById(R.id.toolbar_pdf);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_share, 0));
        // Share starts a chooser, so the actual send intent is the chooser's EXTRA_INTENT, taken
        // from the application shadow's record of started activities.
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", share.getType());
        Uri file = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is exposed through the app's content provider under files/, and reading that
        // URI back must give the same bytes as the site copy.
        assertEquals("content://com.torlerio.douane.provider/files/guide-voyageur.pdf", file.toString());
        try (InputStream shared = main.getContentResolver().openInputStream(file)) {
            assertArrayEquals(pdf, shared.readAllBytes());
        }
    }

    @Test
    public void aBrokenPdfLinkShowsTheRelaunchLayout() throws Exception {
        // The download of this link fails, so nothing may be saved and the relaunch layout
        // replaces the page navigation.
        TorleRioActivity main = followLinkInArticle("Franchises : ce que vous pouvez rapporter", UPLOADS + "franchises-2023.pdf");
        download(main);
        assertFalse(new File(main.getFilesDir(), "franchises-2023.pdf").exists());
        assertEquals(View.VISIBLE, main.findViewById(R.id.lyt_relauch_pdf).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.lyt_btn_navigation).getVisibility());
    }

    @Test
    public void anEmptyCachedPdfIsFetchedAgainAndARotationReleasesTheShownOne() throws Exception {
        File cached = new File(RuntimeEnvironment.getApplication().getFilesDir(), "guide-voyageur.pdf");
        assertTrue(cached.createNewFile()); // a download that stopped before its first byte
        TorleRioActivity main = followLinkInArticle("Le guide du voyageur 2024 est paru", UPLOADS + "guide-voyageur.pdf");
        // A zero-length cached file is not opened: the relaunch layout shows and the file is
        // deleted.
        assertEquals(View.VISIBLE, main.findViewById(R.id.lyt_relauch_pdf).getVisibility());
        assertFalse(cached.exists());

        // Tapping the relaunch layout starts the download again, which download runs and returns
        // to the main activity.
        main.findViewById(R.id.lyt_relauch_pdf).performClick();
        download(main);
        assertEquals(Files.size(AppRunner.SITE.resolve("uploads/guide-voyageur.pdf")), cached.length());
        // The renderer field is private, so reflection reads it to check the page count and, after
        // rotation, that the old instance was closed.
        Field renderer = PDFFragment.class.getDeclaredField("pdfRenderer");
        renderer.setAccessible(true);
        PdfRenderer shown = (PdfRenderer) renderer.get(AppRunner.content(main));
        assertEquals(2, shown.getPageCount());

        main = (TorleRioActivity) AppRunner.rotate(main);
        // PdfRenderer throws IllegalStateException once closed, so this proves the old fragment
        // released it; the new activity then renders its own first page.
        assertThrows(IllegalStateException.class, shown::getPageCount); // closed
        assertTrue(((BitmapDrawable) ((ImageView) main.findViewById(R.id.img_pdf)).getDrawable()).getBitmap().getWidth() > 0);
    }

    @Test
    public void aDownloadCutShortLeavesNoFileAndTheNextOneSucceeds() throws Exception {
        AppRunner.launch(null);
        byte[] pdf = Files.readAllBytes(AppRunner.SITE.resolve("uploads/guide-voyageur.pdf"));
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "guide-voyageur.pdf");
        // Port 0 picks a free port on loopback; a backlog of one is enough because the server
        // thread accepts the two connections in turn.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> { // the connection drops halfway, then a whole answer
                // The first answer sends half the body and no final chunk; the second sends the
                // whole body and the zero-length last chunk. For a 10000-byte file, the chunk
                // header announces 2710 hex bytes but only 5000 arrive the first time.
                for (int sent : new int[]{pdf.length / 2, pdf.length}) {
                    try (Socket s = server.accept()) {
                        InputStream in = s.getInputStream();
                        // last keeps the last four bytes read, shifting one in per byte; the loop
                        // ends at CR LF CR LF or at end of stream.
                        for (int last = 0, b; (b = in.read()) != -1 && (last = last << 8 | b) != 0x0d0a0d0a; ) {
                            // the request, up to its blank line
                        }
                        OutputStream out = s.getOutputStream();
                        // A single chunk sized to the whole file, with Connection: close, so the
                        // client sees end of stream when the socket closes.
                        out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/pdf\r\nTransfer-Encoding: chunked\r\n"
                                + "Connection: close\r\n\r\n" + Integer.toHexString(pdf.length) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                        out.write(pdf, 0, sent);
                        out.write((sent == pdf.length ? "\r\n0\r\n\r\n" : "").getBytes(StandardCharsets.ISO_8859_1));
                    } catch (IOException e) {
                        // A socket error ends the server thread; the assertions on the test thread
                        // then report the failure.
                        return;
                    }
                }
            }).start();
            Intent download = new Intent(RuntimeEnvironment.getApplication(), TorleRioDownloadActivity.class)
                    .putExtra(TorleRioDownloadActivity.EXTRA_PDFFILEURL, "http://localhost:" + server.getLocalPort() + "/guide-voyageur.pdf");
            // A cut-short download must end with RESULT_CANCELED and leave no partial file; the
            // same intent run again meets the whole answer and must succeed.
            assertEquals(Activity.RESULT_CANCELED, shadowOf(runDownload(download)).getResultCode());
            assertFalse(file.exists());
            assertEquals(Activity.RESULT_OK, shadowOf(runDownload(download)).getResultCode());
            assertArrayEquals(pdf, Files.readAllBytes(file.toPath()));
        }
    }

    /** Opens the article from the "Voyageurs" list and follows its link. */
    private static TorleRioActivity followLinkInArticle(String article, String link) {
        TorleRioActivity main = (TorleRioActivity) AppRunner.launch(null);
        AppRunner.openMenu(main, "Voyageurs");
        ((RecyclerView) main.findViewById(R.id.recyclerview_previews)).scrollToPosition(2);
        AppRunner.runFor(300);
        AppRunner.tap(main.getWindow().getDecorView(), article);
        WebView content = main.findViewById(R.id.webpost);
        shadowOf(content).getWebViewClient().shouldOverrideUrlLoading(content, link);
        AppRunner.runFor(300);
        return main;
    }

    /** Runs the download screen the PDF screen starts, and hands its result back. */
    private static void download(TorleRioActivity main) {
        // Waits up to 5000 ms for the PDF screen to start an intent, and checks that it targets
        // the download activity.
        Intent download = AppRunner.nextStartedIntent(5000);
        assertEquals(TorleRioDownloadActivity.class.getName(), download.getComponent().getClassName());
        Activity downloading = runDownload(download);
        // Android hands the screen's result back to the one that asked for it
        shadowOf(main).receiveResult(download, shadowOf(downloading).getResultCode(), shadowOf(downloading).getResultIntent());
        AppRunner.runFor(300);
    }

    private static Activity runDownload(Intent download) {
        Activity downloading = AppRunner.start(download);
        // Pumps the looper in 100 ms steps for up to 15 s, because the download completes
        // asynchronously and finishes the activity when it ends.
        long end = System.currentTimeMillis() + 15000;
        while (!downloading.isFinishing() && System.currentTimeMillis() < end) {
            AppRunner.runFor(100);
        }
        // Fails if the activity has not finished within those 15 s.
        assertTrue(downloading.isFinishing());
        return downloading;
    }
}
