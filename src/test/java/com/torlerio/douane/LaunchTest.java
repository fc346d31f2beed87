/*
 * Drives the app through the first sync, later launches after the site's files change, a
 * German-locale launch, a build whose assets lack torlerio.properties, and a run without network.
 * Inside a test, AppRunner.newProcess between two launches lets the second one run over the data
 * the first one stored. launcher builds the package's launch intent, so those tests start at the
 * splash as a device launch does. tearDown turns the network back on and calls restoreSite after
 * edits made with changePosts or changeSite.
 */
package com.torlerio.douane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.widget.ListView;

import com.dradedor.dinoappsdk.App;
import com.dradedor.dinoappsdk.R;
import com.dradedor.dinoappsdk.utils.DinoDatabaseUtils;
import com.torlerio.douane.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Launch and first sync, a later launch, and the launch without properties or network. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() throws Exception {
        AppRunner.startStandIn();
        AppRunner.newProcess();
    }

    @After
    public void tearDown() throws Exception {
        AppRunner.network(true);
        AppRunner.restoreSite();
    }

    @Test
    public void firstLaunchSyncsTheSiteAndOpensTheMainScreen() {
        Activity shown = AppRunner.launch(null);
        assertEquals(MainActivity.class, shown.getClass());
        assertTrue(DinoDatabaseUtils.getInstance(shown).getAllTerms().size() > 0);
    }

    @Test
    public void aLaterLaunchUpdatesChangedPostsAndDeletesRemovedOnes() throws Exception {
        AppRunner.launchTo(MainActivity.class);
        AppRunner.changePosts();
        AppRunner.newProcess();
        Activity shown = AppRunner.launchTo(MainActivity.class);
        DinoDatabaseUtils db = DinoDatabaseUtils.getInstance(shown);
        // Post 103 is updated, 105 is deleted and 106 is added unread, while 101 keeps the read
        // flag it had before the update.
        assertEquals("Le guide du voyageur 2024 est paru : mise à jour", db.getPostByWpId(103).title);
        assertNull(db.getPostByWpId(105));
        assertEquals("Nouvelles franchises : ce que vous pouvez rapporter", db.getPostByWpId(106).title);
        assertFalse(db.getPostByWpId(106).isRead);
        assertTrue(db.getPostByWpId(101).isRead);
    }

    @Test
    public void aLaterLaunchWhoseUpdateFailsOpensOnStoredData() throws Exception {
        AppRunner.launchTo(MainActivity.class);
        // Dropping the closing tag leaves posts.xml unparseable, so the update fails, yet the main
        // screen still shows a stored title.
        AppRunner.changeSite("posts.xml", "posts.xml", "</posts>", "");
        AppRunner.newProcess();
        Activity shown = AppRunner.launchTo(MainActivity.class);
        assertTrue(AppRunner.texts(AppRunner.content(shown).getView()).contains("Nouveaux horaires d'ouverture des bureaux"));
    }

    @Test
    public void aChangedPostOfAnUnknownTypeIsSkippedAndTheNextOneUpdated() throws Exception {
        AppRunner.launchTo(MainActivity.class);
        // Raises the version stamps in the posts list and in the files for posts 102 and 103, so
        // both count as changed.
        AppRunner.changeSite("posts.xml", "posts.xml", "\"1714982400\">", "\"1715000000\">",
                "<id>102</id><version>1714723200", "<id>102</id><version>1714800000", "<id>103</id><version>1714377600", "<id>103</id><version>1714400000");
        // Post 102's type becomes annonce, which is not known, and the assertion below checks that
        // 103, which comes after it, is still updated.
        AppRunner.changeSite("post_102.xml", "post_102.xml", "<version>1714723200", "<version>1714800000", "<type>post<", "<type>annonce<");
        AppRunner.changeSite("post_103.xml", "post_103.xml", "<version>1714377600", "<version>1714400000", "est paru<", "est paru : mise à jour<");
        AppRunner.newProcess();
        Activity shown = AppRunner.launchTo(MainActivity.class);
        assertEquals("Le guide du voyageur 2024 est paru : mise à jour", DinoDatabaseUtils.getInstance(shown).getPostByWpId(103).title);
    }

    @Test
    @Config(qualifiers = "de")
    public void onADeviceInAMenuLanguageTheMenuComesFromItsOwnFile() {
        Activity shown = AppRunner.launchTo(MainActivity.class);
        ListView menu = shown.findViewById(R.id.menuList);
        // The German qualifier makes the first menu row show Aktuelles, the title from the German
        // menu file.
        assertEquals("Aktuelles", AppRunner.texts(menu.getAdapter().getView(0, null, menu)).get(0));
    }

    /** The app as built without assets/torlerio.properties. */
    public static class AppWithoutProperties extends App {
        @Override
        public AssetManager getAssets() {
            // The system resources' assets do not contain the app's torlerio.properties, so the
            // splash cannot find it.
            return Resources.getSystem().getAssets();
        }
    }

    @Test
    @Config(application = AppWithoutProperties.class)
    public void withoutThePropertiesFileTheSplashToastsAndGoesNoFurther() {
        AppRunner.start(launcher());
        assertEquals("Fichier torlerio.properties introuvable", ShadowToast.getTextOfLatestToast());
        // Nothing is started within 5 seconds after the toast, so the launch stops at the splash.
        assertNull(AppRunner.nextStartedIntent(5000));
    }

    @Test
    public void withoutNetworkAFirstRunAsksForItAndALaterRunOpensOnStoredData() throws Exception {
        AppRunner.network(false);
        Activity splash = AppRunner.start(launcher());
        AlertDialog dialog = null;
        // Polls every 100 ms for up to 20 seconds until the splash shows its alert dialog.
        for (long end = System.currentTimeMillis() + 20000; dialog == null && System.currentTimeMillis() < end; ) {
            AppRunner.runFor(100);
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }
        // its OK button ends the process (System.exit), so it is not pressed here
        assertEquals(splash.getString(R.string.no_internet_first_time), shadowOf(dialog).getMessage().toString());
        assertNull(AppRunner.nextStartedIntent(0));

        // A networked launch first stores the site's data, so the offline launch that follows
        // opens on it.
        AppRunner.network(true);
        AppRunner.newProcess();
        AppRunner.launchTo(MainActivity.class);
        AppRunner.network(false);
        AppRunner.newProcess();
        Activity shown = AppRunner.launchTo(MainActivity.class);
        assertTrue(AppRunner.texts(AppRunner.content(shown).getView()).contains("Nouveaux horaires d'ouverture des bureaux"));
    }

    private static Intent launcher() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }
}
