package com.dradedor.dinoappsdk.enums;

public enum ImageTypeEnum {
    /**
     * ReadStatusMode.NOTIF_MODE is the value that makes an incoming notification mark its post
     * unread.
     */
    CLASSIC,
    THUMBNAIL,
    GALLERY

}
