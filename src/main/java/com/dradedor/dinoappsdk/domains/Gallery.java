/*
 * Serializable list of GalleryImage entries with an id, post id and index.
 */
package com.dradedor.dinoappsdk.domains;

import java.io.Serializable;
import java.util.ArrayList;

public class Gallery implements Serializable {
    public int id;
    public int postWpId;
    public ArrayList<GalleryImage> images;
    public int index;
}
