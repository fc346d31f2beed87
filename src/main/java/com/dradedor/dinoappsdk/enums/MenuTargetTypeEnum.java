/*
 * Six menu target type constants, running from PAGE to SUBMENUS_ONLY.
 */
package com.dradedor.dinoappsdk.enums;

public enum MenuTargetTypeEnum {
    PAGE,
    TERM,
    POST,
    EXTERNAL_WEB,
    EXTERNAL_POST,
    SUBMENUS_ONLY
}
