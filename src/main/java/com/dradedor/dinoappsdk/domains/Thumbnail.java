/*
 * Serializable thumbnail record: url, id, and size, height and width stored as strings.
 */
package com.dradedor.dinoappsdk.domains;

import java.io.Serializable;

public class Thumbnail implements Serializable {
    public String url;
    public long id;
    public String size;
    public String height;
    public String width;
}
