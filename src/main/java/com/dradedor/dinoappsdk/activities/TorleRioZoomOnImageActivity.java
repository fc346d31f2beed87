package com.dradedor.dinoappsdk.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dradedor.dinoappsdk.R;
import com.dradedor.dinoappsdk.utils.AppInfos;
import com.dradedor.dinoappsdk.utils.ImageLoader;

/**
 * Full-screen image given by the "imageUrl" extra. The image is
 * downloaded off the UI thread by the ImageLoader, which hides progressLoadImg once it is shown.
 */
public class TorleRioZoomOnImageActivity extends TorleRioBaseActivity {

    private final static String IMAGEURL_EXTRA = "imageUrl";

    /**
     * One loader for every opening of this screen, so its cache and threads are shared.
     */
    private static ImageLoader imageLoader;

    public ProgressBar progressLoadImg;
    private ImageView imgZoom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_zoom_on_image);

        progressLoadImg = findViewById(R.id.progress_load_img);
        imgZoom = findViewById(R.id.img_zoom);

        String imageUrl = getIntent().getStringExtra(IMAGEURL_EXTRA);
        if (imageUrl != null && !imageUrl.equals("")) {
            getImageLoader(this).displayImageNoPlaceholder(this, imageUrl, imgZoom, false);
        } else {
            progressLoadImg.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppInfos.setCurrentActivity(this);
    }

    private static synchronized ImageLoader getImageLoader(Context context) {
        if (imageLoader == null) {
            imageLoader = new ImageLoader(context.getApplicationContext(), context.getResources().getDisplayMetrics().widthPixels);
        }
        return imageLoader;
    }
}
