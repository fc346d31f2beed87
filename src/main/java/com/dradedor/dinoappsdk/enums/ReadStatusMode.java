package com.dradedor.dinoappsdk.enums;

public enum ReadStatusMode {
    ALL_MODE,
    /**
     * The value that makes an incoming notification mark its post unread.
     */
    NOTIF_MODE,
    DISABLED
}
