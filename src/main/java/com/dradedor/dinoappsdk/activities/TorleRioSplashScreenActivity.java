/*
 * Launch screen flow. onCreate reads torlerio.properties into AppInfos, marks the process as
 * started, picks a menu file for the device language and styles the window. onResume then runs the
 * subclass's customPrelaunch and starts the sync. On devices from one manufacturer, the sync first
 * shows a dialog offering a system protection screen. After that, a worker thread downloads the
 * remote configuration, calls customApp and hands off to SyncUtils with the launch intent's
 * extras. The "protected" preference records that the dialog has been dealt with.
 */
package com.dradedor.dinoappsdk.activities;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dradedor.dinoappsdk.R;
import com.dradedor.dinoappsdk.domains.Configuration;
import com.dradedor.dinoappsdk.utils.AppInfos;
import com.dradedor.dinoappsdk.utils.PropertyReader;
import com.dradedor.dinoappsdk.utils.SyncUtils;
import com.dradedor.dinoappsdk.utils.WebServicesUtils;
import com.dradedor.dinoappsdk.xml.DinoXmlParser;

import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

/**
 * Launcher screen for apps built on this SDK. It loads torlerio.properties into AppInfos, picks the
 * menu file for the device language, then updates the configuration and starts the sync.
 */
public abstract class TorleRioSplashScreenActivity extends TorleRioBaseActivity {

    /**
     * Request code for the system protection screen, which onActivityResult matches on.
     */
    protected static final int REQUEST_HUAWEI = 2;
    protected boolean isAllOk = true;
    /**
     * Set once the protection screen returns, so the onResume that follows does not rerun
     * customPrelaunch or the sync that onActivityResult already started.
     */
    protected boolean fromHuawei = false;
    protected AlertDialog huaweiDialog;
    protected SharedPreferences sharedPreferences;

    /**
     * Subclass hooks. The main activity class is stored in AppInfos and passed to the sync.
     * customPrelaunch runs on the main thread at each qualifying onResume, before the sync.
     * customApp runs on the sync's worker thread after the configuration update.
     */
    protected abstract Class getMainActivityClass();
    protected abstract void customPrelaunch();
    protected abstract void customApp();

    protected int getLayoutId(){
        return R.layout.activity_splash;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, whose null check would otherwise restart the app.
        AppInfos.applicationKilled = false;
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(19898);

        super.onCreate(savedInstanceState);

        Properties props = new PropertyReader(getApplicationContext()).getMyProperties("torlerio.properties");
        // Without the properties file, the method returns before any layout is set.
        if(props == null){
            Toast.makeText(this.getApplicationContext(), "Fichier torlerio.properties introuvable", Toast.LENGTH_SHORT).show();
            // onResume must not start the sync either
            isAllOk = false;
            return;
        }

        AppInfos.webSiteUrl = props.getProperty("WebSiteUrl");
        AppInfos.siteManagerMobileApiKey = props.getProperty("MobileKey");
        AppInfos.dataPathKey = props.getProperty("DataKey");
        AppInfos.packageName = getPackageName();
        AppInfos.mainClass = getMainActivityClass();
        sharedPreferences = getSharedPreferences("TORLERIO",MODE_PRIVATE);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(getLayoutId());

        // Each menu language that matches the device language, ignoring case, sets the menu file.
        // With lang fr on a device reporting fr, it becomes /menus_FR.xml. A later match
        // overwrites an earlier one, and with no match the previous value stays.
        for(String lang : Configuration.getInstance(getApplicationContext()).menuLangs){
            Log.d("DINOAPPSDK", "onCreate: localeLanguage="+Locale.getDefault().getLanguage());
            if(lang.toUpperCase().equals(Locale.getDefault().getLanguage().toUpperCase())){
                WebServicesUtils.MENU_FILE = "/menus_"+lang.toUpperCase()+".xml";
                Log.d("DINOAPPSDK", "onCreate: menuFile="+WebServicesUtils.MENU_FILE);
            }
        }

        // From Lollipop on, the layout is drawn under transparent status and navigation bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window w = this.getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

            w.setStatusBarColor(Color.TRANSPARENT);
            w.setNavigationBarColor(Color.TRANSPARENT);
        }

        boolean hasMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        // When the device reports neither a permanent menu key nor a back key, the progress bar
        // gets 2 pixels of bottom padding.
        if (!hasMenuKey && !hasBackKey) {
            findViewById(R.id.progress_splash).setPadding(0, 0, 0, 2);
        }

        try {
            ((ProgressBar) findViewById(R.id.progress_splash)).getIndeterminateDrawable().setColorFilter(Configuration.getInstance(getApplicationContext()).getSecondaryColor(), PorterDuff.Mode.SRC_IN);
        }
        catch (Exception e){}

        // Blocks the main thread for one second before onCreate returns, which delays onResume and
        // the sync.
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Whatever the user did on the protection screen, the dialog is marked as handled and the
        // sync starts here.
        if(requestCode == REQUEST_HUAWEI){
            sharedPreferences.edit().putBoolean("protected",true).apply();
            launchSync();
            fromHuawei = true;
        }
    }

    /**
     * Runs on the sync's worker thread. It fetches configuration.xml from the data path and passes
     * it to the parser with the first-run flag, which is true while TORLERIO_FIRSTTIME is unset. A
     * null stream skips parsing, and any exception is only logged, so the splash views are still
     * updated.
     */
    protected void updateConfiguration(){

        try {

            String configUrl;
            DinoXmlParser xmlParser = new DinoXmlParser();

            configUrl = AppInfos.getDataPath() + "/configuration.xml";
            Log.v("DINO", "configUrl : " + configUrl);

            InputStream is = new WebServicesUtils().getInputStreamFromUrl(configUrl);

            if(is != null) {
                boolean first = sharedPreferences.getBoolean("TORLERIO_FIRSTTIME", true);
                xmlParser.createConfigFromInputStream(getApplicationContext(), is, first);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Views may only be changed on the main thread, hence runOnUiThread from this worker.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // A configured splash bitmap takes priority. Otherwise the drawable named
                // splashscreen in the app package is shown.
                if (Configuration.getInstance(getApplicationContext(), true).splash != null) {
                    ((ImageView) findViewById(R.id.img_splash)).setImageDrawable(new BitmapDrawable(getResources(),Configuration.getInstance(getApplicationContext()).splash));
                } else {
                    ((ImageView)findViewById(R.id.img_splash)).setImageResource(getResources().getIdentifier("splashscreen", "drawable", AppInfos.packageName));
                }

                if(Configuration.getInstance(getApplicationContext(), true).splashColor != null)
                {
                    // A color that cannot be applied is logged, and the window keeps its
                    // background.
                    try{
                        getWindow().setBackgroundDrawable(new ColorDrawable(Configuration.getInstance(getApplicationContext()).getSplashColor()));
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
                }

            }
        });
    }

    @Override
    protected void onResume() {

        // Both the prelaunch hook and the sync are skipped after returning from the protection
        // screen.
        if(!fromHuawei){
            customPrelaunch();

            if(isAllOk) {
                launchSync();
            }
        }

        super.onResume();
        AppInfos.setCurrentActivity(this);
    }

    protected void launchSync(){

        Log.d(TAG, "launchSync: ");

        // The dialog appears only on that manufacturer's devices until the protected preference is
        // set. An earlier dialog still showing is dismissed first, so two never stack.
        if("huawei".equalsIgnoreCase(Build.MANUFACTURER) && !sharedPreferences.getBoolean("protected",false)) {
            if(huaweiDialog != null && huaweiDialog.isShowing()){
                huaweiDialog.dismiss();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder
                    .setTitle("EMUI")
                    .setMessage("Vous pouvez déclarer cette application comme \"protégée\" pour profiter de la meilleure expérience possible")
                    .setCancelable(false)
                    .setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel marks the dialog as handled and recreates the activity, so
                            // the next launchSync takes the sync branch.
                            sharedPreferences.edit().putBoolean("protected",true).apply();
                            recreate();
                        }
                    })
                    .setPositiveButton("Paramètres", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // If the system screen cannot be started, the outcome is the same as
                            // pressing cancel.
                            try {
                                Intent intent = new Intent();
                                intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
                                startActivityForResult(intent, REQUEST_HUAWEI);
                            } catch (Exception e) {
                                sharedPreferences.edit().putBoolean("protected",true).apply();
                                recreate();
                            }
                        }
                    });
            huaweiDialog = builder.create();
            huaweiDialog.show();
        } else {
            // Setting the flag here makes the manufacturer check pass from then on.
            sharedPreferences.edit().putBoolean("protected",true).apply();

            new Thread(new Runnable() {
                public void run() {
                    // Looper.prepare gives this worker thread a message queue, which code that
                    // needs a Looper on it, such as showing a Toast, requires.
                    Looper.prepare();

                    Bundle extras = getIntent().getExtras();

                    // customApp and the sync start only after the configuration update has
                    // finished or failed.
                    updateConfiguration();
                    customApp();

                    SyncUtils.getInstance().launchSyncFromSplashScreen(TorleRioSplashScreenActivity.this, getMainActivityClass(), extras);
                }
            }).start();
        }
    }
}
