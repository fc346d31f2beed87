/*
 * Loads images into ImageViews through three layers: an in-memory cache, files on disk, and an
 * HTTP download that is written to disk before it is decoded. displayImage shows a memory hit at
 * once; otherwise it queues a PhotosLoader on a five-thread pool and shows a placeholder in the
 * meantime. The worker fetches and decodes the bitmap, keeps it in memory when a cache file
 * exists, and posts it back on the activity's UI thread. The imageViews map records the last URL
 * requested for each view, and the worker checks it before and after loading so that a view reused
 * for another URL never receives a stale image. Bitmaps are downsampled by powers of two against
 * the screen width given at construction.
 */
package com.dradedor.dinoappsdk.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.dradedor.dinoappsdk.activities.TorleRioZoomOnImageActivity;
import com.dradedor.dinoappsdk.domains.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * <p>Class that loads and stores the Images in a local cache on the smartphone</p>
 */
public class ImageLoader {
    protected MemoryCache memoryCache = new MemoryCache();
    protected FileCache fileCache;
    /**
     * Weak keys let views that no longer exist drop out of the map. The synchronized wrapper is
     * there because worker threads read the map while the UI thread writes to it.
     */
    protected Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    protected ExecutorService executorService;
    private Context context;

    /**
     * Target width that decodeFile uses to choose a sample size.
     */
    private int screenWidth;

    public ImageLoader(Context context, int screenWidth){
        fileCache = new FileCache(context);
        this.context = context;
        executorService = Executors.newFixedThreadPool(5);
        this.screenWidth = screenWidth;
    }

    // Decode image's file into a Bitmap
    private Bitmap decodeFile(File file){
        try {
            // BitmapFactory.Options to resize the Bitmap
            // Decode image size
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // The first pass reads only the dimensions, not the pixels, so the sample size can be
            // chosen before any bitmap is allocated.
            opt.inJustDecodeBounds = true;
            FileInputStream boundsStream = new FileInputStream(file);
            BitmapFactory.decodeStream(boundsStream, null, opt);
            boundsStream.close();
            // Find the correct scale value. It should be the power of 2.
            int decodedWidth = opt.outWidth;
            int decodedHeight = opt.outHeight;
            int scale = 1;
            // Halving goes on while both halves stay at or above screenWidth; the height is also
            // compared with screenWidth. For a 2000x1500 image and screenWidth 480: 1000 and 750
            // pass, so scale becomes 2; then 750/2 = 375 is below 480 and the loop stops, so the
            // image decodes at 1000x750.
            while (true) {
                if ((decodedWidth / 2) < screenWidth || (decodedHeight / 2) < screenWidth)
                    break;
                decodedWidth = decodedWidth / 2;
                decodedHeight = decodedHeight / 2;
                scale *= 2;
            }
            Log.v("app"," decode scale : "+scale);
            // Decode with inSampleSize
            BitmapFactory.Options sampleOpt = new BitmapFactory.Options();
            sampleOpt.inSampleSize = scale;
            FileInputStream stream = new FileInputStream(file);
            Bitmap bitmap = BitmapFactory.decodeStream(stream, null, sampleOpt);
            stream.close();
            return bitmap;
        } catch (IOException e) {

        }
        // A missing cache file throws FileNotFoundException, which is an IOException, so a first
        // load ends here with null and the caller goes on to download.
        return null;
    }

    /**
     * Every overload ends in the six-argument version. postWpId 0 turns off the thumbnail size
     * fallback, which needs postWpId > 0.
     */
    public void displayImage(Activity activity, String url, ImageView imageView, boolean isThumbnail){ displayImage(activity, url, imageView, 0, isThumbnail, true); }

    public void displayImage(Activity activity, String url, ImageView imageView, long postWpId, boolean isThumbnail){ displayImage(activity, url, imageView, postWpId, isThumbnail, true); }

    public void displayImageNoPlaceholder(Activity activity, String url, ImageView imageView, boolean isThumbnail){ displayImage(activity, url, imageView,0, isThumbnail, false); }

    // Called to get and load the Image
    public void displayImage(Activity activity, String url, ImageView imageView, long postWpId, boolean isThumbnail, boolean shouldAddPlaceholder){
        // Recorded first, so any load still pending for an older URL on this view is dropped by
        // PhotosLoader.
        imageViews.put(imageView, url);
        //Check if the image loaded is already in the memoryCache
        Bitmap bitmap=memoryCache.get(url);
        // A recycled bitmap cannot be drawn, so it counts as a cache miss and the image is loaded
        // again.
        if(bitmap!=null && !bitmap.isRecycled()) {
            imageView.setImageBitmap(bitmap);
            // The zoom screen shows a spinner until an image arrives; it is hidden both here and
            // in PhotosLoader.
            if(activity instanceof TorleRioZoomOnImageActivity){
                ((TorleRioZoomOnImageActivity)activity).progressLoadImg.setVisibility(View.GONE);
            }
        }else {
            launchImageGetter(activity, url, imageView, postWpId, isThumbnail);
            if(shouldAddPlaceholder) {
                try {
                    Drawable placeholder = null;
                    // A placeholder bitmap from Configuration takes priority; otherwise the
                    // drawable named "placeholder" is looked up in AppInfos.packageName. Any
                    // failure here only leaves the placeholder out.
                    if(Configuration.getInstance(context).placeholder != null ) {
                        placeholder = new BitmapDrawable(context.getResources(), Configuration.getInstance(context).placeholder);
                    } else {
                        placeholder = ContextCompat.getDrawable(activity.getApplicationContext(), activity.getResources().getIdentifier("placeholder", "drawable", AppInfos.packageName));
                    }
                    imageView.setImageDrawable(placeholder);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Get the image from local storage file first, if it doesn't exist then load from server
    protected Bitmap getBitmapOnDiskOrWeb(String url, long postWpId, boolean isThumbnail) {
        Bitmap b = null;

        if(AppInfos.webSiteUrl.startsWith("https")) {
            url = url.replace("http://", "https://");
        }
        File f = fileCache.getFile(url);

        //If the thumbnail has the wrong size, check if there is one on the device that has the right one
        if(isThumbnail && !BitmapUtils.canBitmapFitInMemory(f.getPath()) && postWpId > 0){

            f = fileCache.getFile(DinoDatabaseUtils.getInstance(context).getPostThumbnailsUrl("large", postWpId));

            if(!BitmapUtils.canBitmapFitInMemory(f.getPath())){
                f = fileCache.getFile(DinoDatabaseUtils.getInstance(context).getPostThumbnailsUrl("medium", postWpId));
                if(!BitmapUtils.canBitmapFitInMemory(f.getPath())){
                    f = fileCache.getFile(DinoDatabaseUtils.getInstance(context).getPostThumbnailsUrl("small", postWpId));
                    if(!BitmapUtils.canBitmapFitInMemory(f.getPath())){
                        return BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier("placeholder", "drawable", AppInfos.packageName));
                    }
                }
            }
        }

        //from SD cache
        b = decodeFile(f);
        if(b != null)
            return b;
        //from web
        try {
            if(url != null){
                if(!url.equals("")){

                    // Encode the query string so that URLs with non-ASCII characters are valid
                    int queryStart = url.lastIndexOf('?') + 1;
                    if (queryStart > 1) {
                        // Substring before and after
                        String urlBefore = url.substring(0, queryStart);
                        String queryString = url.substring(queryStart);

                        queryString = Uri.encode(queryString);
                        // Recompose URL
                        url = urlBefore + queryString;
                    }

                    URL imageUrl = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection)imageUrl.openConnection();
                    // Ten-second connect and read limits stop a stalled server from holding one of
                    // the five worker threads indefinitely.
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.setInstanceFollowRedirects(true);
                    InputStream is = conn.getInputStream();
                    // The body goes into the cache file first and is decoded from there, so the
                    // same downsampling applies and the file serves later loads.
                    OutputStream os = new FileOutputStream(f);
                    CopyStream(is, os);
                    os.close();
                    is.close();
                    conn.disconnect();
                    b = decodeFile(f);
                }
            }
        }
        catch (MalformedURLException e){
            Log.v("app","MalformedURLException, url "+url);
        }
        catch (Throwable ex){
            ex.printStackTrace();
            // Running out of memory empties the memory cache to free bitmaps; the method still
            // falls through to the placeholder.
            if(ex instanceof OutOfMemoryError)
                memoryCache.clear();
        }

        // Every path that produced no bitmap ends here, so callers get the placeholder rather than
        // null as long as that resource decodes.
        if(b == null){
            b = BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier("placeholder", "drawable", AppInfos.packageName));
        }

        return b;
    }

    protected void launchImageGetter(Activity activity, String url, ImageView imageView, long postWpId, boolean isThumbnail){
        // Each request is a separate task, so several requests for one view can be queued; only
        // the one whose URL still matches imageViews shows its result.
        executorService.submit(new PhotosLoader(new ImageToLoad(activity, url, imageView), postWpId, isThumbnail));
    }

    // Executes the getImageTask (download and local storage)
    private class PhotosLoader implements Runnable {
        ImageToLoad imageToLoad;
        long postWpId;
        boolean isThumbnail;

        PhotosLoader(ImageToLoad photoToLoad, long postWpId, boolean isThumbnail){
            this.imageToLoad=photoToLoad;
            this.postWpId = postWpId;
            this.isThumbnail = isThumbnail;
        }

        /**
         * True when the view has since been bound to another URL or has dropped out of the map.
         */
        boolean imageViewReused(ImageToLoad photoToLoad){
            String tag=imageViews.get(photoToLoad.imageView);
            return (tag == null || !tag.equals(photoToLoad.url));
        }

        @Override
        public void run() {
            // Checked before the load to skip work for a view that has already been reused.
            if(imageViewReused(imageToLoad))
                return;
            final Bitmap bmp=getBitmapOnDiskOrWeb(imageToLoad.url, postWpId, isThumbnail);

            if(bmp.isRecycled()){
                memoryCache.put(imageToLoad.url, bmp);
            }
            // The placeholder of a failed download has no cache file: it is not kept, so the next
            // display loads the image again.
            if(fileCache.getFile(imageToLoad.url).exists())
                memoryCache.put(imageToLoad.url, bmp);

            // Checked again after the slow load, because the view may have been reused in the
            // meantime.
            if(imageViewReused(imageToLoad))
                return;
            // Views may only be changed on the UI thread, so the update goes through runOnUiThread
            // on the activity kept in ImageToLoad.
            imageToLoad.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    imageToLoad.imageView.setImageBitmap(bmp);
                    if(imageToLoad.activity instanceof TorleRioZoomOnImageActivity){
                        ((TorleRioZoomOnImageActivity)imageToLoad.activity).progressLoadImg.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    private void CopyStream(InputStream is, OutputStream os){
        try
        {
            // Copies 1024 bytes at a time until read returns -1. Errors are printed, not rethrown,
            // so the caller still closes the streams and decodes whatever reached the file.
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = is.read(buffer, 0, 1024)) != -1)
            {
                os.write(buffer, 0, len);
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Carries one request's activity, URL and view from displayImage to the worker thread.
     */
    protected class ImageToLoad
    {
        public String url;
        public ImageView imageView;
        public Activity activity;

        public ImageToLoad(Activity activity,String u, ImageView i){
            url=u;
            imageView=i;
            this.activity=activity;
        }
    }
}
