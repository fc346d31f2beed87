/*
 * Checks the contact page in a Robolectric run. The test opens the contact entry from the menu,
 * reads the map marker's position, and clicks the route, phone and email buttons, taking each
 * intent they start from the application's shadow. It then follows a link from the about page's
 * WebView to a second contact page. There it checks that the marker has moved and that the phone
 * button is hidden. The two helpers turn the map's first itemized overlay into a point and a
 * button click into the intent it started.
 */
package com.torlerio.douane;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.dradedor.dinoappsdk.R;
import com.dradedor.dinoappsdk.activities.TorleRioActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The contact page's map marker and its route, phone and email buttons. */
@RunWith(RobolectricTestRunner.class)
public class ContactTest {

    @Before
    public void setUp() throws Exception {
        AppRunner.startStandIn();
        AppRunner.newProcess();
    }

    @Test
    public void theContactPageMarksItsPlaceAndItsButtonsStartTheirApps() {
        TorleRioActivity main = (TorleRioActivity) AppRunner.launch(null);
        AppRunner.openMenu(main, "Nous contacter");
        assertTrue(AppRunner.texts(main.findViewById(R.id.contact_texte)).get(0).startsWith("Bureau principal des douanes"));
        GeoPoint marker = marker(main);
        assertEquals(43.2965, marker.getLatitude(), 1e-9);
        assertEquals(5.3698, marker.getLongitude(), 1e-9);

        // The route intent uses the marker's coordinates as its destination, so this URL must
        // agree with the latitude and longitude asserted just above.
        assertEquals("http://maps.google.com/maps?daddr=43.2965,5.3698", click(main, R.id.itineraire).getDataString());
        Intent call = click(main, R.id.telephone);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // The leading plus sign of the number appears percent-encoded as %2B in the tel: URI's
        // data string.
        assertEquals("tel:%2B33491000000", call.getDataString());
        // The intent started by the email button carries the actual ACTION_SEND intent in
        // EXTRA_INTENT, and the address list is read from that inner intent.
        Intent email = click(main, R.id.email).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[]{"contact@douane-site.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // the airport office, linked from "À propos", has no phone number
        AppRunner.openMenu(main, "À propos");
        WebView about = main.findViewById(R.id.webpost);
        // Calling the WebView client's shouldOverrideUrlLoading directly plays the part of a tap
        // on the link inside the page, and AppRunner.runFor(300) follows before the map is read
        // again.
        shadowOf(about).getWebViewClient().shouldOverrideUrlLoading(about, "https://www.douane-site.example/contact-aeroport/");
        AppRunner.runFor(300);
        assertEquals(43.4393, marker(main).getLatitude(), 1e-9);
        assertEquals(View.GONE, main.findViewById(R.id.telephone).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.email).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.itineraire).getVisibility());
    }

    /**
     * Returns the point of item 0 of the first ItemizedIconOverlay in the map's overlay list,
     * skipping overlays of other kinds, and fails the test when there is none.
     */
    private static GeoPoint marker(TorleRioActivity main) {
        for (Overlay overlay : ((MapView) main.findViewById(R.id.map)).getOverlays()) {
            if (overlay instanceof ItemizedIconOverlay) {
                return (GeoPoint) ((ItemizedIconOverlay<?>) overlay).getItem(0).getPoint();
            }
        }
        throw new AssertionError("no marker on the map");
    }

    private static Intent click(TorleRioActivity main, int button) {
        main.findViewById(button).performClick();
        // getNextStartedActivity takes the intent off the shadow's queue, so each click's intent
        // is read once and in click order; if the click started nothing, it returns null and the
        // caller's getters throw.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
