/*
 * Stand-in for the host's PDF renderer, android.graphics.pdf.PdfRenderer (and its Page), which
 * does not run under Robolectric (its native PDFium side is missing: NoSuchMethodError from
 * libcore.io.IoUtils.acquireRawFd). It reads the file it is given, counts its pages (the
 * "/Type /Page" objects, else the page tree's "/Count"), takes each page's size from its
 * "/MediaBox", and renders a blank (white) page. As the real one: it owns and closes the file,
 * rejects a file that is not a PDF (IOException), opens one page at a time and checks the index.
 * Registered for the tests and the start only, in src/test/resources/robolectric.properties.
 */
package com.torlerio.douane.standin;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern COUNT = Pattern.compile("/Type\\s*/Pages[^>]*?/Count\\s+(\\d+)|/Count\\s+(\\d+)[^>]*?/Type\\s*/Pages");
    private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]");

    @RealObject
    private PdfRenderer realRenderer;
    private ParcelFileDescriptor input;
    private final List<int[]> sizes = new ArrayList<>();
    private PdfRenderer.Page openPage;
    private boolean closed;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        this.input = input;
        String pdf = new String(new FileInputStream(input.getFileDescriptor()).readAllBytes(), StandardCharsets.ISO_8859_1);
        if (!pdf.startsWith("%PDF-")) {
            input.close();
            throw new IOException("file not in PDF format or corrupted");
        }
        int pages = 0;
        for (Matcher m = PAGE.matcher(pdf); m.find(); ) {
            pages++;
        }
        Matcher count = COUNT.matcher(pdf);
        if (pages == 0 && count.find()) {
            pages = Integer.parseInt(count.group(1) != null ? count.group(1) : count.group(2));
        }
        List<int[]> boxes = new ArrayList<>();
        for (Matcher m = MEDIA_BOX.matcher(pdf); m.find(); ) {
            boxes.add(new int[]{
                    (int) (Double.parseDouble(m.group(3)) - Double.parseDouble(m.group(1))),
                    (int) (Double.parseDouble(m.group(4)) - Double.parseDouble(m.group(2)))});
        }
        for (int i = 0; i < pages; i++) {
            // one box per page, else the document's first (inherited) box, else US Letter
            sizes.add(boxes.size() == pages ? boxes.get(i) : !boxes.isEmpty() ? boxes.get(0) : new int[]{612, 792});
        }
    }

    @Implementation
    protected int getPageCount() {
        throwIfClosed();
        return sizes.size();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        throwIfClosed();
        if (openPage != null) {
            throw new IllegalStateException("Current page not closed");
        }
        if (index < 0 || index >= sizes.size()) {
            throw new IllegalArgumentException("Invalid page index");
        }
        openPage = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
        return openPage;
    }

    @Implementation
    protected void close() throws IOException {
        throwIfClosed();
        if (openPage != null) {
            openPage.close();
        }
        closed = true;
        input.close();
    }

    private void throwIfClosed() {
        if (closed) {
            throw new IllegalStateException("Already closed");
        }
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {

        private ShadowPdfRenderer renderer;
        private int index;
        private boolean closed;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            this.renderer = Shadow.extract(renderer);
            this.index = index;
        }

        @Implementation
        protected int getIndex() {
            return index;
        }

        @Implementation
        protected int getWidth() {
            return renderer.sizes.get(index)[0];
        }

        @Implementation
        protected int getHeight() {
            return renderer.sizes.get(index)[1];
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            throwIfClosed();
            if (destination.getConfig() != Bitmap.Config.ARGB_8888) {
                throw new IllegalArgumentException("Unsupported pixel format");
            }
            destination.eraseColor(Color.WHITE);
        }

        @Implementation
        protected void close() {
            throwIfClosed();
            closed = true;
            renderer.openPage = null;
        }

        private void throwIfClosed() {
            if (closed) {
                throw new IllegalStateException("Already closed");
            }
        }
    }
}
