package com.torlerio.douane;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;

import com.dradedor.dinoappsdk.activities.TorleRioActivity;
import com.dradedor.dinoappsdk.authentication.AuthenticationMode;
import com.dradedor.dinoappsdk.utils.DinoOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the stand-in serves the sample site, and the app runs as the Android launcher starts
 * it, each screen it opens printed and drawn to target/screens/. Options, as an embedding app sets
 * them through DinoOptions: -Dstart.authentication=FULL|PARTIAL, -Dstart.welcome="message".
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppRunner.startStandIn();
        AppRunner.newProcess();
        String authentication = System.getProperty("start.authentication", "");
        if (!authentication.isEmpty()) {
            DinoOptions.enableAuthentication(AuthenticationMode.valueOf(authentication),
                    "https://www.douane-site.example/inscription", "https://www.douane-site.example/mot-de-passe");
        }
        String welcome = System.getProperty("start.welcome", "");
        if (!welcome.isEmpty()) {
            DinoOptions.enableWelcomeScreen(welcome);
        }
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = AppRunner.start(launcher);
        int screen = 1;
        while (activity != null) {
            AppRunner.runFor(1000);
            show(activity, screen + "-" + activity.getClass().getSimpleName());
            if (activity instanceof TorleRioActivity) {
                // the menu, as a tap on the toolbar's menu icon opens it
                ((TorleRioActivity) activity).mDrawerLayout.openDrawer(Gravity.START, false);
                AppRunner.runFor(500);
                show(activity, screen + "-" + activity.getClass().getSimpleName() + "-menu");
            }
            activity = AppRunner.next(20000);
            screen++;
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        System.out.println("== screen " + name + ": " + AppRunner.screenshot(activity, name));
        for (String text : AppRunner.texts(activity.getWindow().getDecorView())) {
            System.out.println("   " + text.replace('\n', ' '));
        }
    }
}
