package com.dradedor.dinoappsdk.domains;

import java.util.ArrayList;

/**
 * Plain holder; images stays null until assigned.
 */
public class Gallery {
    public int id;
    public int postWpId;
    public ArrayList<GalleryImage> images;
    public int index;
}
