/*
 * Downloads a PDF once into the app files directory and shows it page by page, or hands it to a
 * web or external viewer. onCreateView accepts only a web URL ending in ".pdf" and names the local
 * file after the URL's last path segment. loadPdfFile either finds that file or starts the
 * download activity, whose result comes back through onActivityResult and leads to the same
 * load-then-show sequence. pdffile, pdfRenderer and currentPage are shared by showPdfFile,
 * showPage, updateUi and the share action. Every failure hides the page navigation and shows the
 * relaunch layout, and clicking that layout runs the load sequence again.
 */
package com.dradedor.dinoappsdk.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.Html;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.dradedor.dinoappsdk.R;
import com.dradedor.dinoappsdk.activities.TorleRioActivity;
import com.dradedor.dinoappsdk.activities.TorleRioDownloadActivity;
import com.dradedor.dinoappsdk.domains.Configuration;
import com.dradedor.dinoappsdk.enums.MenuTargetTypeEnum;
import com.dradedor.dinoappsdk.utils.DinoOptions;
import com.dradedor.dinoappsdk.utils.NetworkUtils;
import com.dradedor.dinoappsdk.utils.SyncUtils;

import java.io.File;
import java.io.IOException;

/**
 * Shows a remote PDF. The file is downloaded into the app files directory by
 * TorleRioDownloadActivity. On Lollipop and later it is rendered one page at a time with
 * PdfRenderer. Below that it goes through the Google Docs viewer in a WebView, or to an external
 * viewer when offline.
 */
public class PDFFragment extends TorleRioFragment {

    /**
     * Root of the inflated layout. Every view lookup in this class goes through it.
     */
    protected View view;

    protected String title;
    //Android API
    private PdfRenderer pdfRenderer;
    /**
     * Only one page is held open at a time. It is closed before another is opened and before the
     * renderer is replaced.
     */
    private PdfRenderer.Page currentPage;
    private final PorterDuff.Mode mMode = PorterDuff.Mode.SRC_ATOP;
    private WebView webView;
    //On each page change
    private Button btnNext, btnPrevious;
    //Download file
    private File pdffile;
    /**
     * Matched in onActivityResult to recognise the result of the download activity.
     */
    private static final int REQUEST_DOWNLOAD_PDF = 1; //Download PDF code
    /**
     * The last segment of the URL. Two URLs that end in the same segment map to the same cached
     * file.
     */
    private String pdfFileName;

    public static TorleRioFragment createFragment(Long targetId, Boolean postFromMenu, String title, String currentFragmentURL) {
        PDFFragment fragment = new PDFFragment();
        fragment.title = title;
        // This fragment is tagged EXTERNAL_WEB, while the gallery uses PAGE.
        fragment.currentFragmentTargetType = MenuTargetTypeEnum.EXTERNAL_WEB;
        fragment.currentFragmentTargetId = targetId;
        fragment.currentFragmentPostFromMenu = postFromMenu;
        fragment.currentFragmentTitle = title;
        fragment.currentFragmentURL = currentFragmentURL;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_pdf_viewer, container, false);
        torleRioActivity = (TorleRioActivity) getActivity();

        btnPrevious = view.findViewById(R.id.btn_previous);
        btnNext     = view.findViewById(R.id.btn_next);

        // Both buttons do nothing below Lollipop, where pages are not rendered one at a time.
        btnPrevious.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // updateUi disables Previous on the first page, so index - 1 normally stays at 0
                // or above. currentPage stays null until showPage has opened a first page.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && currentPage !=null) {
                    showPage(currentPage.getIndex() - 1);
                }
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && currentPage !=null) {
                    showPage(currentPage.getIndex() + 1);
                }
            }
        });

        // Customization relaunch file button
        Drawable downloadIcon = ContextCompat.getDrawable(torleRioActivity, R.drawable.ic_refresh_black);
        downloadIcon.setColorFilter(Configuration.getInstance(torleRioActivity).getTextColor(), mMode);
        ((ImageView) view.findViewById(R.id.img_relauch)).setImageDrawable(downloadIcon);
        ((TextView) view.findViewById(R.id.txt_relauch)).setTextColor(Configuration.getInstance(torleRioActivity).getTextColor());

        // A retry hides this layout first. A failing retry shows it again through the error paths
        // of loadPdfFile or showPdfFile. It reuses the Bundle that onCreateView received.
        view.findViewById(R.id.lyt_relauch_pdf).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                view.findViewById(R.id.lyt_relauch_pdf).setVisibility(View.GONE);
                if(loadPdfFile())
                    showPdfFile(savedInstanceState);
            }
        });

        //web view
        webView = view.findViewById(R.id.pdfview);
        // A null or empty URL skips straight to the error path below.
        if(currentFragmentURL != null && !currentFragmentURL.equals("")){

            // The suffix check is case sensitive and must be at the very end. A path ending in
            // "/docs/guide.pdf" passes and gives pdfFileName "guide.pdf", but ".PDF" or a trailing
            // query string fails.
            if (Patterns.WEB_URL.matcher(currentFragmentURL).matches() && currentFragmentURL.endsWith(".pdf")) {
                pdfFileName = currentFragmentURL.substring(currentFragmentURL.lastIndexOf("/") + 1);

                // Customization progress bar
                try{
                    ProgressBar progressBar = view.findViewById(R.id.progressbar_change_page);
                    progressBar.getIndeterminateDrawable().setColorFilter(Configuration.getInstance(torleRioActivity).getSecondaryColor(), android.graphics.PorterDuff.Mode.SRC_IN);
                }catch(Exception e){ }

                //load pdf file
                if(loadPdfFile())
                    showPdfFile(savedInstanceState);

                setRetainInstance(true);
                setHasOptionsMenu(true);
                // Called directly so the toolbar is styled as soon as the view exists.
                onResumeFragment();
                return view;
            }
        }

        //if the link is empty, not a web url or not a pdf
        Toast.makeText(torleRioActivity, "Impossible d'ouvrir le fichier", Toast.LENGTH_SHORT).show();
        view.findViewById(R.id.lyt_btn_navigation).setVisibility(View.GONE);
        view.findViewById(R.id.lyt_relauch_pdf).setVisibility(View.VISIBLE);
        return null;
    }

    @Override
    public void onResumeFragment() {

        // get the Toolbar from the layout

        Toolbar toolbar = view.findViewById(R.id.toolbar_pdf);
        toolbar.setBackgroundColor(Configuration.getInstance(getContext()).getMainColor());

        toolbar.setTitle(Html.fromHtml(title));
        toolbar.setTitleTextColor(Configuration.getInstance(getContext()).getTextMenuColor());

        if(currentFragmentPostFromMenu)
           menuIcon = ContextCompat.getDrawable(torleRioActivity, R.drawable.ic_menu);
        else
            menuIcon = ContextCompat.getDrawable(torleRioActivity, R.drawable.ic_arrow_back_white);

        // The same drawable is also given to the action bar below, so the colour filter applied
        // afterwards covers both.
        toolbar.setNavigationIcon(menuIcon);

        torleRioActivity.setSupportActionBar(toolbar);
        torleRioActivity.getSupportActionBar().setHomeAsUpIndicator(menuIcon);
        torleRioActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        torleRioActivity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Configuration.getInstance(torleRioActivity).getMainColor()));
        menuIcon.setColorFilter(Configuration.getInstance(torleRioActivity).getTextMenuColor(), mMode);
        torleRioActivity.getSupportActionBar().setDisplayShowTitleEnabled(false);
        torleRioActivity.getSupportActionBar().setDisplayShowTitleEnabled(true);

        //apply menu color to the overflow icon
        Drawable moreIcon = ContextCompat.getDrawable(torleRioActivity, R.drawable.ic_more_vert_white);
        moreIcon.setColorFilter(Configuration.getInstance(torleRioActivity).getTextMenuColor(), mMode);
        toolbar.setOverflowIcon(moreIcon);

        // keep the drawer closed when the fragment is not opened from the menu
        if(!currentFragmentPostFromMenu)
            torleRioActivity.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items from other fragments. Menu fragments get the main menu, and the others get
        // a share item only when DinoOptions enables PDF sharing.
        menu.clear();
        if(currentFragmentPostFromMenu)
            inflater.inflate(R.menu.menu_main, menu);
        else if(DinoOptions.isPdfShareEnabled()){
            inflater.inflate(R.menu.menu_share, menu);
            menu.findItem(R.id.action_share).setIcon(R.drawable.ic_share_white);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // During a sync, every item click is consumed and ignored.
        if (SyncUtils.getInstance().isRefreshing()) return true;
        int id = item.getItemId();

        if(currentFragmentPostFromMenu) {
            if (id == android.R.id.home) {
                torleRioActivity.mDrawerLayout.openDrawer(GravityCompat.START);
                return true;
            }
        }
        else {
            if (id == android.R.id.home) {
                torleRioActivity.onBackPressed();
                return true;
            }

            // Shares the cached local file through a FileProvider with authority packageName +
            // ".provider". A provider with that authority must be declared; before the file is
            // downloaded there is nothing to share.
            if (id == R.id.action_share && pdffile != null && pdffile.exists()) {
                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                sharingIntent.setType("application/pdf");
                sharingIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                        requireContext(),
                        torleRioActivity.getPackageName()+".provider",
                        pdffile
                    )
                );
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Partage de fichier...");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, "Partage de fichier...");
                startActivity(Intent.createChooser(sharingIntent, "Partage de fichier"));
                return true;
            }

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Nothing is released here, so the renderer and the open page stay open while paused.
     */
    @Override
    public void onPauseFragment() {
    }

    /**
     * Reapplies the toolbar styling before passing the change on.
     */
    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        onResumeFragment();
        super.onConfigurationChanged(newConfig);
    }

    public String getTitle(){
        return this.title;
    }


    //utils
    private void showPdfFile(Bundle savedInstanceState){

        // The PdfRenderer path: the WebView stays hidden and pages are drawn as bitmaps into the
        // image view.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            webView.setVisibility(View.GONE);
            try {
                // A renderer opened before (rotation, retry) is released first.
                if (currentPage != null) {
                    currentPage.close();
                    currentPage = null;
                }
                if (pdfRenderer != null) {
                    pdfRenderer.close();
                    pdfRenderer = null;
                }
                // pdffile exists here, because every caller checks loadPdfFile first. The
                // descriptor is read-only and is handed to the renderer.
                ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.open(pdffile, ParcelFileDescriptor.MODE_READ_ONLY);
                pdfRenderer = new PdfRenderer(fileDescriptor);
                // Always starts on the first page, including after a retry or a configuration
                // change.
                showPage(0);
            } catch (IOException e) {
                // A corrupt or incomplete file is dropped, so a retry downloads it again.
                e.printStackTrace();
                view.findViewById(R.id.lyt_btn_navigation).setVisibility(View.GONE);
                view.findViewById(R.id.lyt_relauch_pdf).setVisibility(View.VISIBLE);
                pdffile.delete();
            }
        }
        else {
            // Page buttons are hidden because there is no per-page rendering on this path.
            view.findViewById(R.id.lyt_btn_navigation).setVisibility(View.GONE);
            if(new NetworkUtils().isNetworkAvailable(torleRioActivity)) {
                webView.setVisibility(View.VISIBLE);
                webView.setVerticalScrollBarEnabled(true);
                WebSettings webSettings = webView.getSettings();
                webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
                webSettings.setDefaultTextEncodingName("utf-8");
                webSettings.setBuiltInZoomControls(true);
                webSettings.setDisplayZoomControls(false);
                webSettings.setSupportZoom(true);
                webSettings.setJavaScriptEnabled(true);
                webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

                webView.setWebChromeClient(new WebChromeClient());
                // A saved state that holds the WebView's page restores it instead of loading the
                // viewer again.
                if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null)
                    webView.loadUrl("https://docs.google.com/gview?embedded=true&url=" + Uri.encode(currentFragmentURL));
            }
            else {
                // Offline, the cached file is passed to another app as a content URI from the
                // FileProvider, with read permission granted.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(FileProvider.getUriForFile(torleRioActivity, torleRioActivity.getPackageName()+".provider", pdffile), "application/pdf");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(torleRioActivity, "Impossible d'ouvrir le fichier", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


    //if true, the file is ready to show
    private boolean loadPdfFile(){
        // Returns true only when the file is already on disk. Otherwise it starts the download or
        // shows the retry layout, and returns false in both cases.
        try{
            pdffile = new File(torleRioActivity.getFilesDir(), pdfFileName);
            if(!pdffile.exists()) {
                if(new NetworkUtils().isNetworkAvailable(torleRioActivity)){
                    Intent download = new Intent (torleRioActivity.getApplicationContext(), TorleRioDownloadActivity.class);
                    download.putExtra("PDFFILEURL", currentFragmentURL );
                    startActivityForResult(download, REQUEST_DOWNLOAD_PDF);
                }
                else {
                    view.findViewById(R.id.lyt_btn_navigation).setVisibility(View.GONE);
                    view.findViewById(R.id.lyt_relauch_pdf).setVisibility(View.VISIBLE);
                    new NetworkUtils().showSnackbarNoNetwork(torleRioActivity);
                }
                return false;
            }
            else
                return true;
        }
        catch (Exception e){
            e.printStackTrace();
            Toast.makeText(torleRioActivity, "Erreur lors de l'ouverture du fichier", Toast.LENGTH_SHORT).show();
            view.findViewById(R.id.lyt_btn_navigation).setVisibility(View.GONE);
            view.findViewById(R.id.lyt_relauch_pdf).setVisibility(View.VISIBLE);
            if(pdffile.exists())
                pdffile.delete();
        }
        return false;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("DINOAPPSDK", "onActivityResult: requestCode="+requestCode);
        if(requestCode == REQUEST_DOWNLOAD_PDF){
            if (resultCode == Activity.RESULT_OK){
                Log.d("DINOAPPSDK", "onActivityResult: RESULT_OK");
                // The download can report success and still leave no file. That case shows the
                // retry layout.
                if(loadPdfFile())
                    showPdfFile(null);
                else{
                    view.findViewById(R.id.lyt_btn_navigation).setVisibility(View.GONE);
                    view.findViewById(R.id.lyt_relauch_pdf).setVisibility(View.VISIBLE);
                }
            }
            else{
                view.findViewById(R.id.lyt_btn_navigation).setVisibility(View.GONE);
                view.findViewById(R.id.lyt_relauch_pdf).setVisibility(View.VISIBLE);
            }
        }
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * An index equal to or above the page count is ignored. A negative index makes openPage throw,
     * and the catch below turns that into the error layout.
     */
    private void showPage(int index) {

        try{
            if (pdfRenderer.getPageCount() <= index)
                return;

            // The previous page is closed first, because PdfRenderer allows only one open page.
            if (this.currentPage != null)
                this.currentPage.close();

            // Use `openPage` to open a specific page in PDF.
            this.currentPage = pdfRenderer.openPage(index);

            // Resize bitmap to prevent memory overflow
            float width_Ratio = getResources().getDisplayMetrics().widthPixels / (float) currentPage.getWidth();
            float height_Ratio = getResources().getDisplayMetrics().heightPixels / (float) currentPage.getHeight();

            // A non-positive ratio on one side falls back to the other. Otherwise the smaller
            // ratio fits the whole page on screen. For example, a 1080x1920 screen and a 612x792
            // page give ratios 1.7647 and 2.4242. The ratio 1.7647 is used, so the bitmap is
            // 1080x1397.
            float ratio = 0;
            if (width_Ratio <= 0) {
                ratio = height_Ratio;
            } else if (height_Ratio <= 0) {
                ratio = width_Ratio;
            } else {
                ratio = Math.min(width_Ratio, height_Ratio);
            }

            // Important: the destination bitmap must be ARGB (not RGB).
            Bitmap bitmap = Bitmap.createBitmap((int) (this.currentPage.getWidth() * ratio), (int) (currentPage.getHeight() * ratio), Bitmap.Config.ARGB_8888);


            // Here, we render the page onto the Bitmap.
            // To render a portion of the page, use the second and third parameter. Pass nulls to get the default result.
            // Pass either RENDER_MODE_FOR_DISPLAY or RENDER_MODE_FOR_PRINT for the last parameter.
            currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

            // Display the page
            ((ImageView) view.findViewById(R.id.img_pdf)).setImageBitmap(bitmap);
            // Runs only after a successful render, so currentPage is set when updateUi reads it.
            updateUi();
        }
        catch (Exception e){
            e.printStackTrace();
            Toast.makeText(torleRioActivity, "Impossible d'ouvrir le fichier, veuillez réessayer ultérieurement", Toast.LENGTH_SHORT).show();
            view.findViewById(R.id.lyt_btn_navigation).setVisibility(View.GONE);
            view.findViewById(R.id.lyt_relauch_pdf).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Requires an open page and renderer. For a 5-page file, index 0 disables Previous, and index
     * 4 disables Next because 4+1 < 5 is false. A single page hides both buttons.
     */
    private void updateUi() {
        int index = currentPage.getIndex();
        int pageCount = pdfRenderer.getPageCount();

        if(pageCount <=1)
            view.findViewById(R.id.lyt_btn_navigation).setVisibility(View.GONE);
        else {
            view.findViewById(R.id.lyt_btn_navigation).setVisibility(View.VISIBLE);
            btnPrevious.setEnabled(0 != index);
            btnNext.setEnabled(index+1 < pageCount);
        }

        // Requests a redraw of the whole layout after the image and button states change.
        view.postInvalidate();
    }
}
