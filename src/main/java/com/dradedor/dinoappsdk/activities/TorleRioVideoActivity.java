/*
 * Shows the page given by the url intent extra in a full-screen WebView with JavaScript and
 * built-in zoom enabled.
 */
package com.dradedor.dinoappsdk.activities;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dradedor.dinoappsdk.R;
import com.dradedor.dinoappsdk.utils.AppInfos;

public class TorleRioVideoActivity extends TorleRioBaseActivity {

    private WebView webViewVideo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to come before setContentView, which fixes this order.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_video);

        webViewVideo = findViewById(R.id.web_video);

        WebSettings webSettings = webViewVideo.getSettings();
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webViewVideo.setWebChromeClient(new WebChromeClient());

        String url = getIntent().getStringExtra("url");

        // A missing or empty url leaves the WebView blank.
        if(url != null && !url.equals(""))
            webViewVideo.loadUrl(url);
    }

    @Override
    protected void onResume() {
        super.onResume();

        AppInfos.setCurrentActivity(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        webViewVideo.loadUrl("");
        finish();
    }
}
