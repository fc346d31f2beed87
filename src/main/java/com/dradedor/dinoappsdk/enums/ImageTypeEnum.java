/*
 * Three image type constants: CLASSIC, THUMBNAIL and GALLERY.
 */
package com.dradedor.dinoappsdk.enums;

public enum ImageTypeEnum {
    CLASSIC,
    THUMBNAIL,
    GALLERY

}
