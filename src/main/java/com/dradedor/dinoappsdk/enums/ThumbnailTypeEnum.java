/*
 * Two thumbnail type constants: HTML and THUMBNAIL.
 */
package com.dradedor.dinoappsdk.enums;

public enum ThumbnailTypeEnum {
    HTML,
    THUMBNAIL
}
