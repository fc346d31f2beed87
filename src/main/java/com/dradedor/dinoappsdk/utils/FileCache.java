package com.dradedor.dinoappsdk.utils;

import android.content.Context;

import java.io.File;

/**
 * Downloaded images on disk, one file per url, in the "images" folder of the app cache dir.
 */
public class FileCache {

    private final File cacheDir;

    public FileCache(Context context) {
        cacheDir = new File(context.getCacheDir(), "images");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    /**
     * The cache file of the url, named after the url's hash. It exists only once something was
     * written to it.
     */
    public File getFile(String url) {
        return new File(cacheDir, String.valueOf(String.valueOf(url).hashCode()));
    }
}
