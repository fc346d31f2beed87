package com.dradedor.dinoappsdk.utils;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads a properties file from the app's assets.
 */
public class PropertyReader {

    private final Context context;

    public PropertyReader(Context context) {
        this.context = context;
    }

    /**
     * The properties of the asset with this name, or null when the asset is absent or unreadable.
     */
    public Properties getMyProperties(String name) {
        Properties properties = new Properties();
        try {
            InputStream inputStream = context.getAssets().open(name);
            try {
                properties.load(inputStream);
            } finally {
                inputStream.close();
            }
        } catch (IOException e) {
            Log.d("DINOAPPSDK", "getMyProperties: " + name + " not read: " + e);
            return null;
        }
        return properties;
    }
}
