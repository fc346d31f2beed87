/*
 * Application subclass that adds nothing to the framework's default start-up.
 */
package com.dradedor.dinoappsdk;

import android.app.Application;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
