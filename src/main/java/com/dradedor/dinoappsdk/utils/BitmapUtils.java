package com.dradedor.dinoappsdk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloading, storing and sizing bitmaps.
 */
public class BitmapUtils {

    private static final String TAG = "DINOAPPSDK";

    /**
     * The image at the url, or null when it cannot be downloaded or decoded.
     */
    public static Bitmap getBitmapFromURL(String src) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(src).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setInstanceFollowRedirects(true);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "getBitmapFromURL: " + src + " answered " + connection.getResponseCode());
                return null;
            }
            InputStream input = connection.getInputStream();
            return BitmapFactory.decodeStream(input);
        } catch (IOException e) {
            Log.d(TAG, "getBitmapFromURL: " + src + " failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Writes the bitmap as PNG to the file of this name in the app files dir, where Configuration
     * reads it. False for a null bitmap or a failed write.
     */
    public static boolean storeBitmap(Context context, Bitmap bitmap, String name) {
        if (bitmap == null) {
            return false;
        }
        File file = new File(context.getFilesDir(), name);
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.d(TAG, "storeBitmap: " + name + " failed: " + e);
            return false;
        }
    }

    /**
     * False only when the file exists and its decoded bitmap (4 bytes a pixel) would not fit in
     * the heap still free. A file that is not there yet, or not an image, gives true.
     */
    public static boolean canBitmapFitInMemory(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return true;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return true;
        }
        long needed = (long) options.outWidth * options.outHeight * 4;
        Runtime runtime = Runtime.getRuntime();
        long free = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
        return needed < free;
    }
}
