/*
 * Runs on a worker thread. run calls update, which pulls the menu, taxonomies and posts, plus
 * configuration when not started from the splash screen, and stores them through the XML parser
 * and the database helpers while stepping the splash progress bar. run then reconfigures terms if
 * topicsEnabled changed, prepares custom adapters and sleeps out the rest of the splash minimum.
 * It clears the shared refreshing flag and, on the UI thread, opens the next screen or login, or
 * recreates the TorleRioActivity. A failure outside the splash path also clears the flag and
 * recreates the activity.
 */
package com.dradedor.dinoappsdk.threads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.ProgressBar;

import com.dradedor.dinoappsdk.R;
import com.dradedor.dinoappsdk.activities.TorleRioActivity;
import com.dradedor.dinoappsdk.activities.TorleRioLoginActivity;
import com.dradedor.dinoappsdk.domains.Configuration;
import com.dradedor.dinoappsdk.domains.MySetting;
import com.dradedor.dinoappsdk.utils.AppInfos;
import com.dradedor.dinoappsdk.utils.DinoCustomUtils;
import com.dradedor.dinoappsdk.utils.DinoDatabaseUtils;
import com.dradedor.dinoappsdk.utils.DinoOptions;
import com.dradedor.dinoappsdk.utils.ExternalPostUtils;
import com.dradedor.dinoappsdk.utils.SyncUtils;
import com.dradedor.dinoappsdk.utils.TermsUtils;
import com.dradedor.dinoappsdk.utils.WebServicesUtils;
import com.dradedor.dinoappsdk.xml.DinoXmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Background refresh of configuration, menu, taxonomies and posts into the local database; it then
 * waits out the minimum splash duration and either leaves the splash screen or recreates the
 * current TorleRioActivity.
 */
public class UpdateDataThread extends Thread {

    /**
     * Read once when the class loads, so every run uses that value; it is in milliseconds, since
     * it is added to currentTimeMillis and passed to sleep.
     */
    private static final long TIME_TO_WAIT = DinoOptions.splashDuration;
    private final Context context;
    private WebServicesUtils webServicesUtils;
    private Activity activity;
    private ProgressBar progressBar;
    private Class<?> nextActivityClass;
    private boolean isFirstTime;
    private boolean isFromSplashScreen;
    private static final String TAG = "DINOAPPSDK";

    /**
     * nextActivityClass stays null and isFirstTime false. context serves preferences, parsers and
     * most database access, while activity serves the progress bar, the UI thread and a few helper
     * calls.
     */
    public UpdateDataThread(final Activity activity, final Context context, final boolean _isFromSplashScreen) {
        this.context = context;
        this.activity = activity;
        this.isFirstTime = false;
        this.isFromSplashScreen = _isFromSplashScreen;
        webServicesUtils = new WebServicesUtils();
    }

    /**
     * The activity also serves as context; nextActivityClass is the screen opened when
     * isFromSplashScreen is true, and isFirstTime true sends posts through the zip download.
     */
    public UpdateDataThread(final Activity activity, final Class<?> nextActivityClass, final boolean isFirstTime, final boolean _isFromSplashScreen) {
        super();
        this.activity = activity;
        this.context = activity;
        this.nextActivityClass = nextActivityClass;
        this.isFirstTime = isFirstTime;
        this.isFromSplashScreen = _isFromSplashScreen;
        webServicesUtils = new WebServicesUtils();
    }

    @Override
    public void run() {
        try {
            if (activity != null) {
                // With a null activity or no progress_splash view, progressBar stays null and
                // setProgress does nothing.
                progressBar = activity.findViewById(R.id.progress_splash);
            }

            // Start of the minimum splash window; everything until the wait below counts against
            // TIME_TO_WAIT.
            final long updateStartTime = System.currentTimeMillis();
            Log.d(TAG, "run: updateStartTime=" + updateStartTime);
            try {
                update();
            } catch (final Exception e) {
                // From the splash screen a failed update still opens the app, on the stored data.
                if (!isFromSplashScreen) {
                    // Outside the splash screen the error reaches the outer catch, which clears
                    // the refreshing flag and recreates the activity, skipping the steps below.
                    throw e;
                }
                e.printStackTrace();
            }

            // On stocke le topicsEnabled de la config dans les préférences utilisateurs
            final SharedPreferences sharedPreferences = context.getSharedPreferences("TORLERIO", android.content.Context.MODE_PRIVATE);
            // An empty stored value means no earlier run saved the flag. Either that or a changed
            // flag reconfigures every term from the database; for example, stored "true" and
            // current false differ, so terms are reconfigured and "false" is stored.
            if (sharedPreferences.getString("TORLERIO_LAST_TOPIC_CONFIG", "").equals("") || !sharedPreferences.getString("TORLERIO_LAST_TOPIC_CONFIG", "").equals(String.valueOf(Configuration.getInstance(context).topicsEnabled))) {
                sharedPreferences.edit().putString("TORLERIO_LAST_TOPIC_CONFIG", String.valueOf(Configuration.getInstance(context).topicsEnabled)).apply();
                TermsUtils.configureAllTerms(context, DinoDatabaseUtils.getInstance(context).getAllTerms());
            }
            // The value is written again whether or not it changed, so the stored flag always
            // matches the current configuration.
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("TORLERIO_LAST_TOPIC_CONFIG", String.valueOf(Configuration.getInstance(context).topicsEnabled));
            editor.apply();

            DinoCustomUtils.prepareAppForCustomAdaptersAndFragmentsByCategories(activity);

            final long updateEndTime = System.currentTimeMillis();
            // Counts from the start time, not from updateEndTime, so the preference and adapter
            // steps also count. For example, with TIME_TO_WAIT 3000 and 1200 ms spent, 1800 ms
            // remain and the thread sleeps that long; zero or less skips the sleep.
            final long timeToWaitLeft = (updateStartTime + TIME_TO_WAIT) - System.currentTimeMillis();

            Log.d(TAG, "run: updateStartTime=" + updateStartTime);
            Log.d(TAG, "run: TIME_TO_WAIT=" + TIME_TO_WAIT);
            Log.d(TAG, "run: updateStartTime + TIME_TO_WAIT=" + (updateStartTime + TIME_TO_WAIT));
            Log.d(TAG, "run: endTime=" + updateEndTime);
            Log.d(TAG, "run: remainingTimeToWait=" + timeToWaitLeft);
            Log.d(TAG, "run: beforeWait=" + System.currentTimeMillis());
            // On attend le reste de la durée minimale du splash
            if (timeToWaitLeft > 0) {
                Thread.sleep(timeToWaitLeft);
            }
            Log.d(TAG, "run: afterWait=" + System.currentTimeMillis());
            // The flag is cleared before handing over to the UI thread, on both the normal and the
            // failure path.
            SyncUtils.getInstance().setIsRefreshing(false);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (isFromSplashScreen) {
                        Intent intent = new Intent(activity, nextActivityClass);
                        // With authentication on and no logged-in user, the login screen opens
                        // instead and gets nextActivityClass as the extra named nextActivityClass.
                        if (DinoOptions.isAuthenticationEnabled() && AppInfos.torleRioUser == null) {
                            intent = new Intent(activity, TorleRioLoginActivity.class);
                            intent.putExtra("nextActivityClass", nextActivityClass);
                        }
                        // finish closes the current screen once the next one has been started.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(intent);
                        activity.finish();
                    } else {
                        // This path expects the activity to be a TorleRioActivity for the cast.
                        if (activity != null) {
                            ((TorleRioActivity) activity).recreateFast();
                        }
                    }
                }
            });

        } catch (final Exception e) {
            e.printStackTrace();
            SyncUtils.getInstance().setIsRefreshing(false);
            // The instanceof check makes a failure with any other activity end without a UI
            // action.
            if (activity != null && activity instanceof TorleRioActivity) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((TorleRioActivity) activity).recreateFast();
                    }
                });
            }
        }
    }

    private void update() throws InterruptedException, SAXException, IOException, ParserConfigurationException {

        // Progress goes 1, 3, 5 and 10 after configuration, menu and taxonomies, then 100 once
        // posts are stored; the zip download also receives the bar.
        setProgress(1);

        Log.d("PERFS", "-----------------------------------------------");
        Log.d("PERFS", "updateConfiguration");
        Log.d("PERFS", "-----------------------------------------------");

        final long startTime = System.currentTimeMillis();
        // Configuration is fetched only off the splash path; the splash path runs on the
        // configuration already stored.
        if (!isFromSplashScreen) {
            updateConfiguration();
        }
        final long afterConfiguration = System.currentTimeMillis();

        Log.d("PERFS", "-----------------------------------------------");
        Log.d("PERFS", "updateConfiguration, duration :" + (afterConfiguration - startTime));
        Log.d("PERFS", "-----------------------------------------------");
        setProgress(3);

        Log.d("PERFS", "updateMenu");
        Log.d("PERFS", "-----------------------------------------------");

        updateMenu();
        setProgress(5);

        final long afterMenu = System.currentTimeMillis();

        Log.d("PERFS", "-----------------------------------------------");
        Log.d("PERFS", "updateMenu, duration :" + (afterMenu - afterConfiguration));
        Log.d("PERFS", "updateTaxonomies");
        Log.d("PERFS", "-----------------------------------------------");

        updateTaxonomies();
        final long afterTaxonomie = System.currentTimeMillis();

        Log.d("PERFS", "-----------------------------------------------");
        Log.d("PERFS", "updateTaxonomies, duration :" + (afterTaxonomie - afterMenu));
        Log.d("PERFS", "-----------------------------------------------");
        setProgress(10);

        final MySetting oldDbSetting = DinoDatabaseUtils.getInstance(context).getSetting("oldDbVersion");
        Log.d("DINOAPPDSK", "UpdateDataThread : oldDbVersion=" + oldDbSetting);

        // Posts come from posts.xml unless this is a first run or the stored oldDbVersion is 6 or
        // lower; then the zip is used. For example, stored "5" gives 5 > 6 false, so the zip
        // branch runs and stores "7", and the next run takes the web branch. A missing setting
        // counts as current, and a non-numeric value makes Integer.valueOf throw
        // NumberFormatException. The setting is written before the download, so "7" is stored even
        // if the zip step fails.
        if (isFirstTime == false && (oldDbSetting == null || Integer.valueOf(oldDbSetting.getValue()) > 6)) {
            Log.d("PERFS", "-----------------------------------------------");
            Log.d("PERFS", "updatePostsFromWeb");
            Log.d("PERFS", "-----------------------------------------------");

            updatePostsFromWeb();

            final long postsDuration = System.currentTimeMillis() - afterTaxonomie;

            Log.d("PERFS", "-----------------------------------------------");
            Log.d("PERFS", "updatePostsFromWeb, duration :" + postsDuration);
            Log.d("PERFS", "-----------------------------------------------");
        } else {
            DinoDatabaseUtils.getInstance(context).updateSetting("oldDbVersion", "7");
            Log.d("PERFS", "-----------------------------------------------");
            Log.d("PERFS", "updatePostsFromZip");
            Log.d("PERFS", "-----------------------------------------------");

            updatePostsFromZip();

            final long postsDuration = System.currentTimeMillis() - afterTaxonomie;

            Log.d("PERFS", "-----------------------------------------------");
            Log.d("PERFS", "updatePostsFromZip, duration :" + (postsDuration));
            Log.d("PERFS", "-----------------------------------------------");
        }

        final long totalDuration = System.currentTimeMillis() - startTime;
        // Integer division truncates; for example 2750 ms logs as 2 seconds.
        final long seconds = totalDuration / 1000;

        Log.d("PERFS", "-----------------------------------------------");
        Log.d("PERFS", "TOTAL DURATION, durationTotal :" + totalDuration + " | soit " + seconds + " secondes.");
        Log.d("PERFS", "-----------------------------------------------");
        setProgress(100);

        Log.v("CRAFT", "TorleRioSplashScreenActivity, DinoCustomUtils.getExternalJsonSource = " + DinoCustomUtils.getExternalJsonSource());
        // External posts are fetched only when an external JSON source is set and non-empty;
        // linking external posts to terms runs in every case.
        if (DinoCustomUtils.getExternalJsonSource() != null && !DinoCustomUtils.getExternalJsonSource().equals("")) {
            final ExternalPostUtils externalPostUtils = new ExternalPostUtils();
            externalPostUtils.getAllExternalPosts(activity, DinoCustomUtils.getExternalJsonObjectName());
        }

        final ExternalPostUtils externalPostUtils = new ExternalPostUtils();
        externalPostUtils.linkExternalPostsToTerm(DinoDatabaseUtils.getInstance(activity));
    }

    /**
     * Null-safe, so update works without a progress bar.
     */
    private void setProgress(int value) {
        if (progressBar != null) {
            progressBar.setProgress(value);
        }
    }

    private void updateConfiguration() throws ParserConfigurationException, SAXException, IOException {
        DinoXmlParser xmlParser = new DinoXmlParser();
        String configUrl = AppInfos.getDataPath() + "/configuration.xml";
        Log.v("DINO", "configUrl : " + configUrl);
        InputStream is = webServicesUtils.getInputStreamFromUrl(configUrl);
        // When no stream is returned, parsing is skipped without an error; the menu, taxonomy and
        // web post loaders below do the same.
        if (is != null) {
            xmlParser.createConfigFromInputStream(context, is, isFirstTime);
        }
    }

    private void updateMenu() throws ParserConfigurationException, SAXException, IOException {
        DinoXmlParser xmlParser = new DinoXmlParser();
        InputStream is = webServicesUtils.getInputStreamFromUrl(AppInfos.getDataPath() + WebServicesUtils.MENU_FILE);
        if (is != null) {
            xmlParser.createMenuFromInputStream(context, is);
        }
    }

    private void updateTaxonomies() throws ParserConfigurationException, SAXException, IOException {
        DinoXmlParser xmlParser = new DinoXmlParser();
        InputStream is = webServicesUtils.getInputStreamFromUrl(AppInfos.getTaxonomiesDataPath() + "/taxonomies.xml");
        if (is != null) {
            xmlParser.createTaxonomieFromInputStream(context, is);
        }
    }

    private void updatePostsFromWeb() throws ParserConfigurationException, SAXException, IOException {
        DinoXmlParser xmlParser = new DinoXmlParser();
        InputStream is = webServicesUtils.getInputStreamFromUrl(AppInfos.getPostDataPath() + "/posts.xml");
        if (is != null) {
            xmlParser.createPostsInputStream(context, is);
        }
    }

    private void updatePostsFromZip() {
        Long start = System.currentTimeMillis();
        // The download gets activity and progressBar and returns a raw list that savePosts stores
        // in one call; its size is logged as the post count.
        final ArrayList contentValuesList = webServicesUtils.getZipFromUrl(AppInfos.getPostDataPath() + "/posts.zip", activity, progressBar);

        Long end = System.currentTimeMillis();
        Long duration = end - start;

        Log.d("PERFS", "updatePostsFromZip / webServicesUtils.getZipFromUrl, duration : " + (duration) + " pour " + contentValuesList.size() + " posts.");

        DinoDatabaseUtils.getInstance(context).savePosts(contentValuesList);

        // start is reused as the end of the save, so the duration logged below is the savePosts
        // time.
        start = System.currentTimeMillis();
        duration = start - end;

        Log.d("PERFS", "updatePostsFromZip / savePosts DB, duration : " + (duration));
    }
}
