/*
 * Serializable record of one gallery image: url, size strings, index, and owning gallery and post
 * ids.
 */
package com.dradedor.dinoappsdk.domains;

import java.io.Serializable;

public class GalleryImage implements Serializable {
    public long id;
    public long postWpId;
    public String url;
    public String height;
    public String width;
    public String size;
    public int index;
    public long galleryId;
}
