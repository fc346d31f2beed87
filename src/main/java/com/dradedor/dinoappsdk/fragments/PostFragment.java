/*
 * Base for fragments that show a post's HTML in a WebView; each subclass supplies its layout
 * through getFragmentID. onCreateView inflates that layout, marks the post read and builds the
 * WebView through makeWebView. It then either opens the gallery screen for a post that is only a
 * gallery, or installs the link handler and the featured image. makeWebView fills content by
 * replacing placeholder markers in the post HTML with configured scripts, styles and colours,
 * except for posts with custom JavaScript. onResume then loads either that content or the post's
 * site URL. The post field must be set before the view is created: a null post leaves the layout
 * empty.
 */
package com.dradedor.dinoappsdk.fragments;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dradedor.dinoappsdk.R;
import com.dradedor.dinoappsdk.activities.TorleRioActivity;
import com.dradedor.dinoappsdk.activities.TorleRioGalleryActivity;
import com.dradedor.dinoappsdk.activities.TorleRioZoomOnImageActivity;
import com.dradedor.dinoappsdk.domains.Configuration;
import com.dradedor.dinoappsdk.domains.Post;
import com.dradedor.dinoappsdk.enums.MenuTargetTypeEnum;
import com.dradedor.dinoappsdk.enums.ThumbnailTypeEnum;
import com.dradedor.dinoappsdk.factories.IntentFactory;
import com.dradedor.dinoappsdk.utils.AppInfos;
import com.dradedor.dinoappsdk.utils.DinoCustomUtils;
import com.dradedor.dinoappsdk.utils.DinoDatabaseUtils;
import com.dradedor.dinoappsdk.utils.DinoNavigationUtils;
import com.dradedor.dinoappsdk.utils.DinoOptions;
import com.dradedor.dinoappsdk.utils.SyncUtils;

public abstract class PostFragment extends TorleRioFragment {
	/**
	 * When this is null, onCreateView returns the bare layout and webView stays null, so onResume
	 * loads nothing.
	 */
	public Post post;
	/**
	 * The post HTML after placeholder replacement. It is filled only for posts without custom
	 * JavaScript.
	 */
	protected String content;
	protected View rootView;
    protected DinoDatabaseUtils dinoDatabaseUtils;
	protected WebView webView;
	protected FrameLayout waiting;

    /*
    This method creates the fragment view and concerns all common elements of all the post fragments
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        dinoDatabaseUtils = DinoDatabaseUtils.getInstance(getContext());
        torleRioActivity = (TorleRioActivity) getActivity();

        // The subclass layout must hold the webpost WebView and the waiting view. If alauneimg is
        // absent, the featured image is skipped.
        this.rootView = inflater.inflate(getFragmentID(), container, false);

        if(post==null) return rootView;

        updateReadStatus(post);
		makeWebView();

        // A post whose galleries are non-empty and that has no content counts as a gallery post.
        // With exactly one gallery, the gallery screen opens with the post id as a string and
        // gallery_index 1. With more than one, no WebViewClient or featured image is set up here.
        if (post.getGalleries(torleRioActivity) != null && !post.getGalleries(torleRioActivity).isEmpty() && !post.hasContent ) {
            //case where the whole post is a gallery
            if (post.getGalleries(torleRioActivity).size()==1){
                //if only one, go directly into it
                Intent gallery = new Intent(torleRioActivity,TorleRioGalleryActivity.class);
                gallery.putExtra("post_id",""+post.wpId);
                gallery.putExtra("gallery_index",1);
                torleRioActivity.startActivity(gallery);
            }
        } else {
            //default case
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Every link tap goes to navigateFromUrl. Its boolean tells the WebView
                    // whether the app handled the URL (true) or whether the WebView should load it
                    // itself (false).
                    return DinoNavigationUtils.navigateFromUrl(torleRioActivity, url, currentFragmentTitle, currentFragmentTargetId, new IntentFactory());
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Only custom-JavaScript posts act when the page finishes. Their script runs
                    // and its result is logged, then the WebView and spinner that makeWebView
                    // swapped are switched back.
                    if(DinoCustomUtils.isCustomJavaScriptForThisPost(post.wpId)){
                        webView.evaluateJavascript(DinoCustomUtils.getCustomPagesJavascript(post.wpId), new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                                Log.d("LogName", s);
                            }
                        });
                        webView.setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.progress_load_webview).setVisibility(View.GONE);
                    }
                }
            });
            final ImageView imgALaUne = rootView.findViewById(R.id.alauneimg);
            Log.v("CRAFT"," aLaUne : "+ imgALaUne);
            if (imgALaUne != null
                    && (post.type.equals(MenuTargetTypeEnum.POST)|| post.type.equals(MenuTargetTypeEnum.EXTERNAL_POST)) ) {
                if(post.thumbnailType!=null && post.thumbnailType.equals(ThumbnailTypeEnum.THUMBNAIL.toString())){
                    // Strips the size suffix from the full thumbnail URL. For example,
                    // ".../photo-300x200.jpg" becomes ".../photo".
                    final String imgALaUneUrl = dinoDatabaseUtils.getPostThumbnailsUrl("full", post.wpId).replaceAll("-[0-9]+x[0-9]+\\.jpg", "").replaceAll("[0-9]+x[0-9]+\\.png", "");
                    // The image is shown only when the post HTML does not already contain that
                    // URL.
                    if (!post.content.contains(imgALaUneUrl)) {
                        rootView.findViewById(R.id.alaune).setVisibility(View.VISIBLE);
                        torleRioActivity.imageLoader.displayImage(torleRioActivity, imgALaUneUrl, imgALaUne, true);
                    }
                    Log.v("CRAFT"," imgALaUneUrl : "+ imgALaUneUrl);
                }

            }

            // Same condition and URL as the block above. When the image is shown, this block also
            // makes it open the zoom screen on tap if zoomOnImageEnabled is set.
            if (((post.type.equals(MenuTargetTypeEnum.POST)
                    || post.type.equals(MenuTargetTypeEnum.EXTERNAL_POST))
                    && post.thumbnailType != null)
                    && post.thumbnailType.equals(ThumbnailTypeEnum.THUMBNAIL.toString())) {

                final String imgALaUneUrl = dinoDatabaseUtils.getPostThumbnailsUrl("full", post.wpId).replaceAll("-[0-9]+x[0-9]+\\.jpg", "").replaceAll("[0-9]+x[0-9]+\\.png", "");

                if (imgALaUne != null) {
                    if (!post.content.contains(imgALaUneUrl)) {

                        rootView.findViewById(R.id.alaune).setVisibility(View.VISIBLE);
                        torleRioActivity.imageLoader.displayImage(torleRioActivity, imgALaUneUrl, imgALaUne, true);


                        if (DinoOptions.zoomOnImageEnabled) {
                            imgALaUne.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Taps are ignored while a sync refresh is running.
                                    if (!SyncUtils.getInstance().isRefreshing()) {
                                        Intent i = new Intent(torleRioActivity,
                                                TorleRioZoomOnImageActivity.class);
                                        i.putExtra("imageUrl", imgALaUneUrl);
                                        torleRioActivity.startActivity(i);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading here means the page reloads each time the fragment resumes. webView is non-null
        // only after makeWebView ran, which requires a non-null post.
        if(webView!=null) {
			if(!DinoCustomUtils.isCustomJavaScriptForThisPost(post.wpId)) {
				// The android_res base URL lets relative references in the HTML resolve to the
				// app's drawable resources.
				webView.loadDataWithBaseURL("file:///android_res/drawable/",
						content, "text/html", "UTF-8", null);
			}else{
				// Custom-JavaScript posts load the live page instead; their script is injected
				// later in onPageFinished.
				webView.loadUrl(post.websiteUrl);
			}
		}
    }

	private void makeWebView(){
		waiting = rootView.findViewById(R.id.waiting);
		this.webView = rootView.findViewById(R.id.webpost);
		// Custom-JavaScript posts start with the WebView hidden and a spinner tinted with the
		// secondary colour, until onPageFinished shows the page.
		if(DinoCustomUtils.isCustomJavaScriptForThisPost(post.wpId)){
			webView.setVisibility(View.GONE);
			rootView.findViewById(R.id.progress_load_webview).setVisibility(View.VISIBLE);
			ProgressBar pb=rootView.findViewById(R.id.progress_load_webview);
			pb.getIndeterminateDrawable().setColorFilter(Configuration.getInstance(torleRioActivity).getSecondaryColor(), android.graphics.PorterDuff.Mode.SRC_IN);
		}
		webView.setVerticalScrollBarEnabled(true);
		WebSettings webSettings = webView.getSettings();
		webSettings.setDefaultTextEncodingName("utf-8");
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setDisplayZoomControls(false);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setSupportZoom(false);

		// JavaScript is enabled and an AppWebViewInterface is exposed to page scripts under the
		// name Android.
		webSettings.setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new AppWebViewInterface(torleRioActivity), "Android");

		webView.setWebChromeClient(new WebChromeClient());

		// fully transparent white
		webView.setBackgroundColor(0x00FFFFFF);

		// The scripts and custom CSS are inserted before the PAGE_WP_ID, colour and height markers
		// are replaced. Markers of that kind inside the inserted text are therefore filled in too.
		// Each replace changes every occurrence, and the gallery marker is simply removed.
		if(!DinoCustomUtils.isCustomJavaScriptForThisPost(post.wpId)) {
			content = post.content;
			content = content.replace("DINO-JQUERY-HERE-DINO",
					Configuration.getInstance(getContext()).jquery);

			content = content.replace("DINO-YOUTUBE-JS-HERE-DINO",
					Configuration.getInstance(getContext()).youtubejs);
			content = content.replace("DINO-WORK-IMAGES-JS-HERE-DINO",
					Configuration.getInstance(getContext()).workonimagejs);

			content = content.replace("DINO-GALLERY-JS-HERE-DINO", "");
			content = content.replace("PAGE_WP_ID", String.valueOf(post.wpId));
			content = content.replace("DINO-CUSTOM-JS-HERE-DINO",
					Configuration.getInstance(getContext()).customjs);
			content = content.replace("DINO-CUSTOM-CSS-HERE-DINO",
					Configuration.getInstance(getContext()).customcss);

			content = content.replace("MAIN_COLOR",
					Configuration.getInstance(getContext()).mainColor);
			content = content.replace("DINO_textColor",
					Configuration.getInstance(getContext()).textColor);
			content = content.replace("DINO_backgroundColor",
					Configuration.getInstance(getContext()).backgroundColor);
			content = content.replace("DINO_secondaryColor",
					Configuration.getInstance(getContext()).secondaryColor);
			// The height is written as a plain decimal number of pixels.
			content = content.replace("DINO_DEVICE_HEIGHT", "" + AppInfos.webviewHeightInPx);
		}
	}

	/**
	 * Layout resource id that onCreateView inflates for the subclass.
	 */
	protected abstract int getFragmentID();

    /**
     * Marks the post read in the database only if it is still unread, then refreshes the activity
     * menu so it reflects the change.
     */
    protected void updateReadStatus(Post post) {
        if (post.isRead == false) {
            dinoDatabaseUtils.markPostAsRead(post.wpId, getContext());
            torleRioActivity.invalidateMenu();
        }
    }

	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityCreated (Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
	}
}
