/*
 * Shows one menu page in a WebView under its own toolbar. createFragment sets url, title and the
 * inherited target fields directly on a new instance. onCreateView inflates the layout, configures
 * the WebView, and either restores saved history or loads url. It then calls onResumeFragment,
 * which needs the view field assigned in onCreateView to find the toolbar and tints it and the
 * activity's action bar from the shared Configuration.
 */
package com.dradedor.dinoappsdk.fragments;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.dradedor.dinoappsdk.R;
import com.dradedor.dinoappsdk.activities.TorleRioActivity;
import com.dradedor.dinoappsdk.domains.Configuration;
import com.dradedor.dinoappsdk.enums.MenuTargetTypeEnum;

public class WebViewFragment extends TorleRioFragment {

    private String url;
    private String title;
    private View view;

    /**
     * Values go into fields, not into an arguments Bundle, so they exist only on this instance.
     * The target type is always PAGE, and title also becomes the inherited current title.
     */
    public static TorleRioFragment createFragment(String url, long targetId, boolean postFromMenu, String title) {
        final WebViewFragment webViewFragment = new WebViewFragment();

        webViewFragment.title = title;
        webViewFragment.url = url;

        webViewFragment.currentFragmentTargetType = MenuTargetTypeEnum.PAGE;
        webViewFragment.currentFragmentTargetId = targetId;
        webViewFragment.currentFragmentPostFromMenu = postFromMenu;
        webViewFragment.currentFragmentTitle = title;

        return webViewFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        view = inflater.inflate(R.layout.fragment_webview, container, false);
        torleRioActivity = (TorleRioActivity) getActivity();

        final WebView webView = view.findViewById(R.id.webview);

        webView.setBackgroundColor(Configuration.getInstance(getContext()).getBackgroundColor());
        webView.setVerticalScrollBarEnabled(true);
        final WebSettings webSettings = webView.getSettings();

        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        webView.setWebChromeClient(new WebChromeClient());

        // A saved state that holds the page history restores it; otherwise url is loaded.
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
            webView.loadUrl(url);
        }

        // Keeps this instance, and with it url and title, when the activity is recreated, since
        // those fields are not saved anywhere else.
        setRetainInstance(true);

        // Runs the toolbar setup only after view is assigned; onResumeFragment reads view and
        // cannot run before onCreateView has set it.
        onResumeFragment();

        return view;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResumeFragment() {
        final Toolbar toolbar = view.findViewById(R.id.toolbar_fragment_webview);

        // The menu text color tints the title, the overflow icon and, below, the navigation menu
        // icon, each with SRC_ATOP so the drawable keeps its shape but takes that color.
        toolbar.setTitleTextColor(Configuration.getInstance(getContext()).getTextMenuColor());
        PorterDuff.Mode mode = PorterDuff.Mode.SRC_ATOP;
        Drawable overflowIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_more_vert_white);
        overflowIcon.setColorFilter(Configuration.getInstance(getContext()).getTextMenuColor(), mode);
        toolbar.setOverflowIcon(overflowIcon);
        // title is parsed as HTML, so entities or tags in it are rendered rather than shown
        // literally.
        toolbar.setTitle(Html.fromHtml(title));
        // The toolbar must become the support action bar before getSupportActionBar returns the
        // ActionBar configured below.
        torleRioActivity.setSupportActionBar(toolbar);

        final ActionBar actionBar = torleRioActivity.getSupportActionBar();
        menuIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_menu);
        menuIcon.setColorFilter(Configuration.getInstance(getContext()).getTextMenuColor(), mode);
        actionBar.setHomeAsUpIndicator(menuIcon);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(Configuration.getInstance(getActivity()).mainColor)));
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);

        super.onResumeFragment();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPauseFragment() {

    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
