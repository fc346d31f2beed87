package com.dradedor.dinoappsdk.enums;

public enum ReadStatusMode {
    ALL_MODE,
    NOTIF_MODE,
    DISABLED
}
