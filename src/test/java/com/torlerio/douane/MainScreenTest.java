/*
 * Checks the main screen after a plain launch with no authentication. The tests cover the drawer
 * list built from the synced menu and the expanding of a parent row, the header image taken from
 * the site, and the home fragment. They also cover the fixed side panel on a landscape tablet
 * configuration and the order of back-button steps. Each test starts the server and a new process,
 * then launchTo waits for MainActivity; titles reads the first text of every adapter row.
 */
package com.torlerio.douane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.dradedor.dinoappsdk.R;
import com.dradedor.dinoappsdk.fragments.ArticlePreviewFragment;
import com.dradedor.dinoappsdk.fragments.ContactPageFragment;
import com.google.android.material.navigation.NavigationView;
import com.torlerio.douane.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The main screen, its drawer menu, header and home item; back and exit. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void setUp() throws Exception {
        AppRunner.startStandIn();
        AppRunner.newProcess();
    }

    @Test
    public void theDrawerShowsTheStoredMenuUnderTheSiteHeaderAndTheHomeItemIsOpen() {
        MainActivity main = AppRunner.launchTo(MainActivity.class);
        // The expected order holds only top-level items; children such as "À propos" appear only
        // when their parent row is expanded below.
        assertEquals(Arrays.asList("Actualités", "Nouveaux horaires", "Le blog", "Nous contacter", "Sondage", "Informations",
                "Guide du voyageur (PDF)", "Affiche de la campagne", "Horaires des bureaux", "Site du ministère",
                "Écrire au service", "Revue de presse"), titles(main.findViewById(R.id.menuList)));
        View informations = AppRunner.menuRow(main, "Informations");
        // The first click expands "Informations" so the row shows its children after its own
        // title; a second click collapses it back to the title alone.
        informations.performClick();
        assertEquals(Arrays.asList("Informations", "À propos", "Contrôles", "Voyageurs", "Galerie", "Espace voyageurs"),
                AppRunner.texts(informations));
        informations.performClick();
        assertEquals(Arrays.asList("Informations"), AppRunner.texts(informations));

        // the header image is the site's navheader-1.png (160 x 90), not the packaged one
        ImageView header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.navigation_header_background);
        // Both sizes are read from the decoded bitmap, so the drawable must be a BitmapDrawable or
        // the cast fails.
        assertEquals(160, ((BitmapDrawable) header.getDrawable()).getBitmap().getWidth());
        assertEquals(90, ((BitmapDrawable) header.getDrawable()).getBitmap().getHeight());

        ArticlePreviewFragment home = (ArticlePreviewFragment) AppRunner.content(main);
        // The home item is the term with wpId 10, shown in an ArticlePreviewFragment whose first
        // text is its title.
        assertEquals(10, home.term.wpId);
        assertEquals("Actualités", AppRunner.texts(home.getView()).get(0));
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land")
    public void onALandscapeTabletTheMenuIsAFixedSidePanel() {
        MainActivity main = AppRunner.launchTo(MainActivity.class);
        assertEquals(View.GONE, main.findViewById(R.id.nav_view).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.lyt_nav_view_land).getVisibility());
        assertEquals("Actualités", titles(main.findViewById(R.id.menuList_land)).get(0));
        // The content frame is pushed right by the panel width: 300 dp converted to pixels with
        // the configured display density.
        int panelWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, main.getResources().getDisplayMetrics());
        assertEquals(panelWidth, ((ViewGroup.MarginLayoutParams) main.findViewById(R.id.content_frame).getLayoutParams()).leftMargin);
    }

    @Test
    public void backClosesTheDrawerThenGoesBackThenExitsOnASecondPressWithin2s() {
        MainActivity main = AppRunner.launchTo(MainActivity.class);
        // Opening without animation makes the drawer open at once; the close started by
        // onBackPressed is animated, hence the loop below.
        main.mDrawerLayout.openDrawer(Gravity.START, false);
        assertTrue(main.mDrawerLayout.isDrawerOpen(Gravity.START));
        main.onBackPressed();
        // 50 frames of 20 ms give one second of looper time, with computeScroll called each frame
        // so the drawer's scroller advances; isDrawerOpen turns false only once the slide ends.
        for (int frame = 0; frame < 50; frame++) { // the frames of the closing slide
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            main.mDrawerLayout.computeScroll();
        }
        assertFalse(main.mDrawerLayout.isDrawerOpen(Gravity.START));
        assertFalse(main.isFinishing());

        // Opening another item and pressing back returns to the home fragment instead of leaving.
        AppRunner.menuRow(main, "Nous contacter").performClick();
        AppRunner.idle();
        assertTrue(AppRunner.content(main) instanceof ContactPageFragment);
        main.onBackPressed();
        AppRunner.idle();
        assertTrue(AppRunner.content(main) instanceof ArticlePreviewFragment);

        // On home the first press shows the click-again toast; after 2.1 s that window has passed,
        // so the next press only opens a new window and the press right after it finishes the
        // activity.
        main.onBackPressed();
        assertEquals(main.getString(R.string.click_again_to_exit), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /**
     * Gets each row from the adapter with no convertView and keeps its first text, so every row
     * counts, not only the visible ones.
     */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(AppRunner.texts(list.getAdapter().getView(i, null, list)).get(0));
        }
        return titles;
    }
}
