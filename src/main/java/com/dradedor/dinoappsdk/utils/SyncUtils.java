/*
 * Lazily created singleton that starts a data sync in an UpdateDataThread when the network is up,
 * and sets an in-progress flag when it does. launchSyncFromSplashScreen drives app start-up. It
 * reads push-notification extras and loads the current user. A first launch with no network gets a
 * blocking dialog, a later offline launch goes straight to the next activity, and an online launch
 * is handed to UpdateDataThread.
 */
package com.dradedor.dinoappsdk.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.dradedor.dinoappsdk.R;
import com.dradedor.dinoappsdk.activities.TorleRioLoginActivity;
import com.dradedor.dinoappsdk.threads.UpdateDataThread;

public class SyncUtils {

    private static SyncUtils instance;

    public NetworkUtils networkUtils;
    /**
     * Set to true when a sync is started here; this class never sets it back to false, which is
     * left to setIsRefreshing.
     */
    private boolean isRefreshing;

    private SyncUtils(){
        networkUtils = new NetworkUtils();
    }

    /**
     * Creation is not synchronised, so the single instance relies on calls made from one thread.
     */
    public static SyncUtils getInstance(){

        if (instance == null)
            instance = new SyncUtils();

        return instance;
    }

    public boolean isRefreshing() {
        return isRefreshing;
    }

    public void setIsRefreshing(boolean refreshing) {
        isRefreshing = refreshing;
    }

    /**
     * Without network this does nothing and leaves the refresh flag unchanged.
     */
    public void launchSync(Context context){
        if (networkUtils.isNetworkAvailable(context))
        {
            getInstance().setIsRefreshing(true);
            new UpdateDataThread(null, context, false).start();
        }
    }

    public void launchSync(final Context context, final Activity activity){
        if (networkUtils.isNetworkAvailable(context))
        {
            getInstance().setIsRefreshing(true);
            // The activity is passed as both the first and second argument, where the context-only
            // variant passes null and the context.
            new UpdateDataThread(activity, activity, false).start();
        }
    }

    public void launchSyncFromSplashScreen(final Activity activity, Class<?> activityToOpen, Bundle bundle){
        // A notification launch shortens the splash wait to 500 ms for the offline path below.
        if(bundle != null){
            AppInfos.isPushNotification = bundle.getBoolean("notification");
            AppInfos.actionId = bundle.getString("actionId");

            if (bundle.getBoolean("notification"))
                DinoOptions.splashDuration = 500;
        }

        // An empty site URL stops start-up with only a log entry, so no activity is opened.
        if (AppInfos.webSiteUrl.equals(""))
        {
            Log.e("DINOAPPSDK", activity.getString(R.string.set_websiturl));
            return;
        }

        // récupérer l'utilisateur loggé
        AppInfos.torleRioUser = new TorleRioUser().getCurrentUser(activity);

        // Vérification si première connexion ou non
        SharedPreferences preferences = activity.getSharedPreferences("TORLERIO", Context.MODE_PRIVATE);
        // A missing key counts as the first launch.
        boolean firstTime = preferences.getBoolean("TORLERIO_FIRSTTIME", true);

        // Vérification de la connexion au réseau
        boolean networkStatus = networkUtils.isNetworkAvailable(activity);

        // Affichage AlertDialog demandant d'être connecté si nécessaire
        if (firstTime && !networkStatus)
        {
            activity.runOnUiThread(new Runnable(){

                @Override
                public void run() {
                    // Skips the dialog if the activity is already closing.
                    if (!activity.isFinishing())
                    {
                        // Création du builder pour l'alertDialog
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(activity.getResources().getString(R.string.app_name));
                        builder.setMessage(R.string.no_internet_first_time)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
                                    @Override
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        // Confirming the dialog finishes the activity and then
                                        // ends the whole process.
                                        activity.finish();
                                        dialog.cancel();
                                        System.exit(0);
                                    }
                                });
                        builder.create().show();
                    }
                }
            });
        }
        else
        {
            if (!networkStatus)
            {
                try
                {
                    // Sleeps on the calling thread for the splash duration before navigating.
                    java.lang.Thread.sleep(DinoOptions.splashDuration);
                    DinoCustomUtils.prepareAppForCustomAdaptersAndFragmentsByCategories(activity);
                    // Lancement de l'activité
                    Intent intent = new Intent(activity, activityToOpen);
                    // With authentication enabled and no stored user, the login screen opens
                    // instead and receives the current activity's class as nextActivityClass.
                    if (((DinoOptions.isAuthenticationEnabled() && AppInfos.torleRioUser == null)))
                    {
                        intent = new Intent(activity, TorleRioLoginActivity.class);
                        intent.putExtra("nextActivityClass", activity.getClass());
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);
                    activity.finish();
                }
                catch (InterruptedException e)
                {
                    // If the sleep is interrupted, the error is printed and no activity is opened.
                    e.printStackTrace();
                }
            }
            else
            {
                // Création et lancement du thread
                // When online, startup continues in UpdateDataThread, which receives the target
                // activity and the first-run flag.
                new UpdateDataThread(activity, activityToOpen, firstTime, true).start();
            }
        }
    }
}
