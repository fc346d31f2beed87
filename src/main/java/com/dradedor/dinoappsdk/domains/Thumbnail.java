package com.dradedor.dinoappsdk.domains;

/**
 * Size, height and width are stored as unparsed strings.
 */
public class Thumbnail {
    public String url;
    public long id;
    public String size;
    public String height;
    public String width;
}
