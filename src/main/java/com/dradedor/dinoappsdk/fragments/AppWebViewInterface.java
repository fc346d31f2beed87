/*
 * Bridges JavaScript running in a WebView to the hosting TorleRioActivity: once an instance is
 * registered on the WebView, page scripts can call each method marked @JavascriptInterface. Each
 * call becomes a toast or an activity launch. Gallery and image-zoom calls start in-app
 * activities, passing the ids or URL as extras. The video calls first check the network, then try
 * an external app, and fall back to a web page or the in-app video player. All methods share the
 * one activity given to the constructor.
 */
package com.dradedor.dinoappsdk.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.dradedor.dinoappsdk.activities.TorleRioActivity;
import com.dradedor.dinoappsdk.activities.TorleRioGalleryActivity;
import com.dradedor.dinoappsdk.activities.TorleRioVideoActivity;
import com.dradedor.dinoappsdk.activities.TorleRioZoomOnImageActivity;
import com.dradedor.dinoappsdk.utils.DinoOptions;

public class AppWebViewInterface {

    /**
     * Serves as the Context for toasts and intents, and supplies networkUtils to the video
     * methods.
     */
    private final TorleRioActivity activity;

    public AppWebViewInterface(TorleRioActivity activity)
    {
        this.activity = activity;
    }

    @JavascriptInterface
    public void reload() {

    }

    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(activity, toast, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public void startGalleryActivity(String postId, int galleryIndex, int galleryPosition) {
        Log.v("app", "startGalleryActivity");
        Intent intent = new Intent(activity, TorleRioGalleryActivity.class);
        // postId plus the two ints pick the gallery and the image within it; the values are passed
        // through unchecked.
        intent.putExtra("post_id", postId);
        intent.putExtra("gallery_index", galleryIndex);
        intent.putExtra("gallery_position", galleryPosition);
        activity.startActivity(intent);
    }

    @JavascriptInterface
    public void startZoomOnImageActivity(String url) {
        Log.v("app", "startZoomOnImageActivity");
        // When the zoom option is off the call does nothing and returns no signal to the page.
        if(DinoOptions.zoomOnImageEnabled) {
            Intent intent = new Intent(activity, TorleRioZoomOnImageActivity.class);
            intent.putExtra("imageUrl", url);
            activity.startActivity(intent);
        }

    }

    @JavascriptInterface
    public void launchYoutube(String videoId) {
        // Bridge methods are invoked on a WebView background thread, not the UI thread, which is
        // why the no-network branch posts the snackbar through runOnUiThread.
        if(activity.networkUtils.isNetworkAvailable(activity)) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
                intent.putExtra("force_fullscreen", true);
                activity.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                Intent intent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("http://www.youtube.com/watch?v=" + videoId));
                activity.startActivity(intent);
            }
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.networkUtils.showSnackbarNoNetwork(activity);
                }
            });
        }
    }

    @JavascriptInterface
    public void launchVimeo(String url) {
        if(activity.networkUtils.isNetworkAvailable(activity)) {
            try {
                // setPackage restricts the intent to the Vimeo app. If that app is not installed,
                // the URL is played in TorleRioVideoActivity instead.
                final Intent intent = new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse(url))
                        .setPackage("com.vimeo.android.videoapp");
                activity.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                Intent intent = new Intent(activity, TorleRioVideoActivity.class);
                intent.putExtra("url", url);
                activity.startActivity(intent);
            }
        } else {
            // Posted to the UI thread for the same reason as in launchYoutube.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.networkUtils.showSnackbarNoNetwork(activity);
                }
            });
        }
    }

    @JavascriptInterface
    public String getJQuery() {
        return "alert('test')";
    }

}
