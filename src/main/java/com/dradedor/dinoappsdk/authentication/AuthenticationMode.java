/*
 * Enum with two authentication modes, full and partial.
 */
package com.dradedor.dinoappsdk.authentication;

public enum AuthenticationMode {
    FULL,
    PARTIAL
}
