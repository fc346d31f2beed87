/*
 * Keeps one shared display configuration per process, loaded through DinoDatabaseUtils.getConfig
 * and kept in a static field. It holds script and style text, menu languages, colour strings and
 * three bitmaps (splash, nav header, placeholder) decoded from the app's files directory. The
 * colour getters read and write the static instance rather than this, fill a null colour with
 * black or white, and return a packed int from Color.parseColor. They therefore require
 * getInstance to have run first; before that the static field is null.
 */
package com.dradedor.dinoappsdk.domains;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.dradedor.dinoappsdk.enums.ReadStatusMode;
import com.dradedor.dinoappsdk.utils.DinoDatabaseUtils;

import java.io.File;
import java.util.ArrayList;

public class Configuration {
    /**
     * Shared singleton; replaced whenever getInstance reloads from the database.
     */
    private static Configuration instance;

    public long id;
    public String jquery;
    public String galleryjs;
    public String youtubejs;
    public String customjs;
    public String customcss;
    public ArrayList<String> menuLangs = new ArrayList<>();
    public String workonimagejs;
    public ReadStatusMode readStatusMode;
    public Bitmap splash;
    public Bitmap navheader ;
    public Bitmap placeholder;
    public String mainColor;
    public String splashColor;
    public String textColor;
    public String secondaryColor;
    public String backgroundColor;
    public String recyclerViewBackgroundColor;
    public String textMenuColor;
    public boolean topicsEnabled;
    public boolean colorHasChange = false;
    /**
     * A version of -1 or 0 means no stored image; getInstance decodes a bitmap only when its
     * version is above zero.
     */
    public int splashVersion = -1;
    public int navheaderVersion = -1;
    public int placeholderVersion = -1;

    public static Configuration getInstance(Context context) {
        return getInstance(context, false);
    }

    /**
     * Reloads from the database when forced, when nothing is loaded yet, or when mainColor is
     * still null. Bitmaps are decoded only when such a reload happened, so a cached instance keeps
     * its bitmaps.
     */
    public static Configuration getInstance(Context context, boolean forceReload) {
        boolean reloadImages = forceReload;
        if (forceReload || instance == null || instance.mainColor == null) {
            instance = DinoDatabaseUtils.getInstance(context).getConfig();
            reloadImages = true;
        }
        // If the database returns no configuration, an empty one is used: its versions stay -1, so
        // no image is decoded and every colour getter falls back to its default.
        if (instance == null) instance = new Configuration();
        if (reloadImages && instance.splashVersion > 0) {
            File imgFile = new File(context.getFilesDir(), "splashscreen");
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // BitmapFactory.decodeFile returns null when the file is missing or can't be decoded,
            // so splash may be null even when splashVersion is positive.
            instance.splash =   BitmapFactory.decodeFile(imgFile.getPath(), options);
        }
        if (reloadImages && instance.navheaderVersion > 0) {
            File imgFile = new File(context.getFilesDir(), "navheader");
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            instance.navheader =   BitmapFactory.decodeFile(imgFile.getPath(), options);
        }
        if (reloadImages && instance.placeholderVersion > 0) {
            File imgFile = new File(context.getFilesDir(), "placeholder");
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            instance.placeholder =   BitmapFactory.decodeFile(imgFile.getPath(), options);
        }
        return instance;
    }

    /**
     * Defaults to black. The default is written back into the shared instance, so later reads see
     * it too.
     */
    public int getTextMenuColor(){
        if (instance.textMenuColor == null
        ) {
            instance.textMenuColor = "#000000";
        }
        return Color.parseColor(instance.textMenuColor);
    }

    public int getSecondaryColor() {
        if (instance.secondaryColor == null) {
            instance.secondaryColor = "#FFFFFF";
        }
        return  Color.parseColor(instance.secondaryColor);
    }

    public int getBackgroundColor() {
        if (instance.backgroundColor == null) {
            instance.backgroundColor = "#FFFFFF";
        }
        return  Color.parseColor(instance.backgroundColor);
    }

    public int getMainColor() {
        if (instance.mainColor == null) {
            instance.mainColor = "#000000";
        }
        return  Color.parseColor(instance.mainColor);
    }

    public int getSplashColor() {
        if (instance.splashColor == null) {
            instance.splashColor = "#FFFFFF";
        }
        return  Color.parseColor(instance.splashColor);
    }

    /**
     * Replaces the leading '#' with "#CC" to add alpha 0xCC (204/255, about 80% opacity). For
     * example, "#1A2B3C" becomes "#CC1A2B3C". It expects a six-digit #RRGGBB value.
     */
    public int getMainColorAlpha() {
        if (instance.mainColor == null) {
            instance.mainColor = "#000000";
        }
        return  Color.parseColor("#CC" + instance.mainColor.substring(1));
    }

    public int getTextColor() {
        if (instance.textColor == null) {
            instance.textColor = "#000000";
        }
        return  Color.parseColor(instance.textColor);
    }
    public int getRecyclerViewBackgroundColor() {
        if (instance.recyclerViewBackgroundColor == null) {
            instance.recyclerViewBackgroundColor = "#FFFFFF";
        }
        return  Color.parseColor(instance.recyclerViewBackgroundColor);
    }
}
