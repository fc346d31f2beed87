/*
 * Splash screen that opens MainActivity and turns on PDF sharing. Before the base splash logic
 * starts, it clears stored posts and menus if the build's version code is newer than the one saved
 * in private shared preferences.
 */
package com.torlerio.douane.activities

import android.app.Activity
import android.os.Bundle
import com.dradedor.dinoappsdk.activities.TorleRioSplashScreenActivity
import com.dradedor.dinoappsdk.utils.DinoDatabaseUtils
import com.dradedor.dinoappsdk.utils.DinoOptions
import com.torlerio.douane.BuildConfig
import com.torlerio.douane.utils.Constants

class SplashScreenActivity : TorleRioSplashScreenActivity() {
    override fun getMainActivityClass(): Class<*> {
        return MainActivity::class.java
    }

    override fun customApp() {
        DinoOptions.setIsPdfShareEnabled(true)
    }

    override fun customPrelaunch() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val sharedPreferences = this.getSharedPreferences(Constants.SHAREDPREF_KEY, Activity.MODE_PRIVATE)
        // A missing value reads as -1, which is below any valid Android version code, so a first
        // launch always resets.
        val sharedPrefAppVersion = sharedPreferences.getInt(Constants.SHAREDPREF_VERSION, -1)
        // Reset the database once when the stored version is older than the current one
        if (BuildConfig.VERSION_CODE > sharedPrefAppVersion) {
            DinoDatabaseUtils.getInstance(applicationContext).clearPostsAndMenus()
            // Storing the current version keeps later launches from resetting again.
            sharedPreferences.edit().putInt(Constants.SHAREDPREF_VERSION, BuildConfig.VERSION_CODE).apply()
        }
        // The reset happens before this call, so the base splash logic already sees the cleared
        // data.
        super.onCreate(savedInstanceState)
    }
}
