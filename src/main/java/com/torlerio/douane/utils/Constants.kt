/*
 * Keys for the private preferences file and its saved version code.
 */
package com.torlerio.douane.utils

object Constants {
    const val SHAREDPREF_KEY = "DGDA_SHAREDPREF_KEY"
    const val SHAREDPREF_VERSION = "SHAREDPREF_VERSION"
}
