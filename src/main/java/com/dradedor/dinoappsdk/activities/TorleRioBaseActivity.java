/*
 * Restarts the app when an activity is created in a process that skipped the splash screen. The
 * splash sets AppInfos.applicationKilled to false, so a null value here means the static state was
 * lost.
 */
package com.dradedor.dinoappsdk.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.dradedor.dinoappsdk.utils.AppInfos;

public class TorleRioBaseActivity extends AppCompatActivity {

    public String TAG = "DINOAPPSDK";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The app's launch activity is started with CLEAR_TOP and SINGLE_TOP, and then the whole
        // process exits.
        if(AppInfos.applicationKilled == null){
            Log.d(TAG, "onCreate: Application Killed");
            Intent launchIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(launchIntent);
            Runtime.getRuntime().exit(0);
        }
    }
}
