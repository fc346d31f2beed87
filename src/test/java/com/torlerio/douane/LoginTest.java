/*
 * Drives the login flow under Robolectric with authentication switched on through DinoOptions
 * before the app is launched, so that launch opens TorleRioLoginActivity instead of the main
 * screen. signIn types the sample login and a password, clicks connect and returns whatever
 * activity the app opens next. The FULL and PARTIAL tests differ in what logout keeps: FULL wipes
 * the stored terms and reopens login, while PARTIAL keeps the terms and starts nothing. The last
 * test calls TorleRioUser.isUserActive directly on seeded preferences and counts the server's
 * login calls. tearDown writes the DinoOptions statics back by reflection so later tests in the
 * JVM start with authentication off.
 */
package com.torlerio.douane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import com.dradedor.dinoappsdk.R;
import com.dradedor.dinoappsdk.activities.TorleRioActivity;
import com.dradedor.dinoappsdk.activities.TorleRioLoginActivity;
import com.dradedor.dinoappsdk.authentication.AuthenticationMode;
import com.dradedor.dinoappsdk.utils.AppInfos;
import com.dradedor.dinoappsdk.utils.DinoDatabaseUtils;
import com.dradedor.dinoappsdk.utils.DinoOptions;
import com.dradedor.dinoappsdk.utils.TorleRioUser;
import com.torlerio.douane.activities.MainActivity;
import com.torlerio.douane.activities.SplashScreenActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

/** Login and logout, with authentication switched on as an embedding app does. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * The sign-up and forgot-password addresses given to enableAuthentication; the PARTIAL test
     * checks that the two login-screen buttons open exactly these as intent data.
     */
    private static final String SIGN_UP = "https://www.douane-site.example/inscription";
    private static final String FORGOT = "https://www.douane-site.example/mot-de-passe";

    /**
     * Every test begins with these two calls, server first and then newProcess; tests that need
     * authentication enable it after this and before launch.
     */
    @Before
    public void setUp() throws Exception {
        AppRunner.startStandIn();
        AppRunner.newProcess();
    }

    /** DinoOptions can only switch authentication on; its statics outlive the test in this JVM. */
    @After
    public void tearDown() throws Exception {
        set("isAuthenticationEnabled", false);
        set("authenticationMode", null);
        set("signUpUrl", "");
        set("forgotPasswordUrl", "");
    }

    /**
     * Sets a static DinoOptions field by name; the null target works only because the fields are
     * static, and a renamed field makes getDeclaredField throw NoSuchFieldException, failing
     * tearDown.
     */
    private static void set(String name, Object value) throws Exception {
        Field f = DinoOptions.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    @Test
    public void fullModeLogsInAndLogoutEmptiesTheDataAndReturnsToLogin() {
        // In FULL mode the login screen gates the app, and logout later empties the database and
        // reopens login.
        DinoOptions.enableAuthentication(AuthenticationMode.FULL, SIGN_UP, FORGOT);
        Activity login = AppRunner.launch(null);
        assertEquals(TorleRioLoginActivity.class, login.getClass());

        // The right password on this first launch leads straight to MainActivity, and the stored
        // user then holds the token the server sent back.
        TorleRioActivity main = (TorleRioActivity) signIn(login, "frontiere2024");
        assertEquals(MainActivity.class, main.getClass());
        assertEquals("user-7f3a2c", new TorleRioUser().getCurrentUser(main).token);

        // logout asks for confirmation; only after confirm presses the positive button is the
        // login intent started, which nextStartedIntent waits up to 5 s for.
        main.logout();
        confirm();
        Intent next = AppRunner.nextStartedIntent(5000);
        assertEquals(TorleRioLoginActivity.class.getName(), next.getComponent().getClassName());
        // After a FULL logout no user is stored and the database holds zero terms.
        assertNull(new TorleRioUser().getCurrentUser(main));
        assertEquals(0, DinoDatabaseUtils.getInstance(main).getAllTerms().size());

        // signing in again goes through the splash, which syncs the site anew
        Activity splash = signIn(AppRunner.start(next), "frontiere2024");
        // With the terms wiped, the second sign-in lands on SplashScreenActivity; MainActivity
        // then follows within 20 s and the term count is above zero again.
        assertEquals(SplashScreenActivity.class, splash.getClass());
        assertEquals(MainActivity.class, AppRunner.next(20000).getClass());
        assertTrue(DinoDatabaseUtils.getInstance(main).getAllTerms().size() > 0);
    }

    @Test
    public void loginScreenRefusesBadInputAndPartialLogoutKeepsTheData() {
        // PARTIAL mode; its logout at the end clears the user but keeps the synced terms and
        // starts no activity.
        DinoOptions.enableAuthentication(AuthenticationMode.PARTIAL, SIGN_UP, FORGOT);
        Activity login = AppRunner.launch(null);
        assertEquals(TorleRioLoginActivity.class, login.getClass());

        // Each click starts a view intent whose data string must equal the configured address;
        // each wait is up to 2 s.
        login.findViewById(R.id.btn_sign_up).performClick();
        assertEquals(SIGN_UP, AppRunner.nextStartedIntent(2000).getDataString());
        login.findViewById(R.id.btn_forgot_password).performClick();
        assertEquals(FORGOT, AppRunner.nextStartedIntent(2000).getDataString());

        EditText user = login.findViewById(R.id.input_login);
        EditText password = login.findViewById(R.id.input_password);
        // With both fields empty the login field gets the required-field error; once it is filled,
        // the next click puts the error on the password field.
        login.findViewById(R.id.button_connexion).performClick();
        assertEquals("Champ obligatoire", String.valueOf(user.getError()));
        user.setText("agent");
        login.findViewById(R.id.button_connexion).performClick();
        assertEquals("Champ obligatoire", String.valueOf(password.getError()));

        // The current network info is kept so it can be put back; with it set to null the app sees
        // no connection and must show its offline message.
        ConnectivityManager cm = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        password.setText("frontiere2024");
        login.findViewById(R.id.button_connexion).performClick();
        waitForText(login, "Aucune connexion internet");
        // Restoring the network first matters: otherwise the wrong-password case below would stop
        // at the offline message again.
        shadowOf(cm).setActiveNetworkInfo(network);

        // the stand-in answers 401 with an error body to a wrong password
        password.setText("douane");
        login.findViewById(R.id.button_connexion).performClick();
        waitForText(login, "Erreur du serveur, veuillez réessayer plus tard");
        // A refused login starts no activity and stores no user.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertNull(new TorleRioUser().getCurrentUser(login));

        TorleRioActivity main = (TorleRioActivity) signIn(login, "frontiere2024");
        assertEquals(MainActivity.class, main.getClass());
        main.logout();
        confirm();
        // Half a second of running lets any delayed start appear before the check that none came.
        AppRunner.runFor(500);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertNull(new TorleRioUser().getCurrentUser(main));
        // Unlike the FULL test, where the count drops to 0, PARTIAL logout keeps the terms.
        assertTrue(DinoDatabaseUtils.getInstance(main).getAllTerms().size() > 0);
    }

    @Test
    public void isUserActiveAsksTheServerWithTheStoredCredentials() throws Exception {
        // isUserActive reads the login and password from the "TORLERIO" preferences and the user
        // saved by TorleRioUser.save, so both are seeded here instead of going through the login
        // screen.
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("TORLERIO", Context.MODE_PRIVATE);
        prefs.edit().putString("SHAREPREF_USER_LOGIN", "agent").putString("SHAREPREF_USER_PASSWORD", "frontiere2024").commit();
        TorleRioUser.save(context, "{\"token\":\"user-7f3a2c\"}");
        // Counting the recorded login calls before and after shows that one online check makes
        // exactly one call.
        int asked = AppRunner.calls(" login ").size();
        assertTrue(new TorleRioUser().isUserActive(context));
        assertEquals(asked + 1, AppRunner.calls(" login ").size());

        // offline, the user stays without asking
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // The password is changed while offline; the count staying at asked + 1 shows that the
        // check made no call and kept the user.
        prefs.edit().putString("SHAREPREF_USER_PASSWORD", "changed").commit();
        assertTrue(new TorleRioUser().isUserActive(context));
        assertEquals(asked + 1, AppRunner.calls(" login ").size());

        // a password the server refuses logs the user out
        shadowOf(cm).setActiveNetworkInfo(network);
        // Back online, the changed password is refused: isUserActive returns false, the stored
        // user is cleared, and the saved login is left as an empty string rather than removed.
        assertFalse(new TorleRioUser().isUserActive(context));
        assertNull(new TorleRioUser().getCurrentUser(context));
        assertEquals("", prefs.getString("SHAREPREF_USER_LOGIN", null));
    }

    /** Fills in the sample user with this password and signs in; the activity the app opens next. */
    private static Activity signIn(Activity login, String password) {
        ((EditText) login.findViewById(R.id.input_login)).setText("agent");
        ((EditText) login.findViewById(R.id.input_password)).setText(password);
        // Waits up to 20 s for the next activity and returns it; callers check or cast its class.
        login.findViewById(R.id.button_connexion).performClick();
        return AppRunner.next(20000);
    }

    /**
     * Idling first lets the logout dialog exist for getLatestAlertDialog; idling after lets the
     * click's work run before the caller asserts.
     */
    private static void confirm() {
        AppRunner.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.idle();
    }

    /**
     * Polls the decor view's texts every 100 ms for up to 20 s of wall time and fails with the
     * missing text once that time passes.
     */
    private static void waitForText(Activity activity, String text) {
        long end = System.currentTimeMillis() + 20000;
        while (!AppRunner.texts(activity.getWindow().getDecorView()).contains(text)) {
            assertTrue("no \"" + text + "\" shown", System.currentTimeMillis() < end);
            AppRunner.runFor(100);
        }
    }
}
