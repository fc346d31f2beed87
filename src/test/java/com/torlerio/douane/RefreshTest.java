/*
 * Exercises the menu's refresh and mark-all-read actions against site data the test edits through
 * AppRunner. A refresh that brings changed posts but the same configuration updates the open list
 * in place. A refresh that brings a new configuration version restarts the main activity with the
 * new colours. Marking all read then hides the badges and row markers, and an offline refresh
 * shows the no-connection text and restarts nothing. Other tests cover a configuration that failed
 * to load and the unread count of a nested submenu. tearDown puts the network and the site files
 * back, since the tests change both.
 */
package com.torlerio.douane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dradedor.dinoappsdk.R;
import com.dradedor.dinoappsdk.domains.Configuration;
import com.dradedor.dinoappsdk.fragments.ArticlePreviewFragment;
import com.torlerio.douane.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Refresh and mark all read, from the menu; the unread badges and markers they change. */
@RunWith(RobolectricTestRunner.class)
public class RefreshTest {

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
    public void refreshTakesNewPostsInPlaceAndNewColoursByARestartThenMarkAllReadClearsTheBadges() throws Exception {
        MainActivity main = AppRunner.launchTo(MainActivity.class);
        AppRunner.menuRow(main, "Le blog").performClick();
        AppRunner.idle();
        // Posts change on the site while the blog list is open, so its in-place update can be
        // checked.
        AppRunner.changePosts();
        AppRunner.refresh(main);
        assertNull(AppRunner.nextStartedIntent(0)); // same colours: updated in place
        // 103 changed and 106 new are unread: in Actualités, Le blog, and Informations (through Voyageurs)
        assertEquals("2", badge(main, "Actualités"));
        assertEquals("2", badge(main, "Le blog"));
        assertEquals("2", badge(main, "Informations"));
        // Row 0 is the new post and carries the unread marker; row 1's marker is hidden.
        RecyclerView list = ((ArticlePreviewFragment) AppRunner.content(main)).postsRecyclerView;
        assertEquals("Nouvelles franchises : ce que vous pouvez rapporter", row(list, 0, R.id.textview_post_title));
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.img_no_read).getVisibility());
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.img_no_read).getVisibility());

        // Raising the configuration version and the main colour makes the next refresh take the
        // restart path.
        AppRunner.changeSite("configuration.xml", "configuration.xml", "version=\"1\"", "version=\"2\"",
                "#1F3A5F</appely_maincolor>", "#7A1F1F</appely_maincolor>");
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        // Waits up to 20 s for the restarted activity, and the old one must be finishing.
        MainActivity restarted = (MainActivity) AppRunner.next(20000);
        assertTrue(main.isFinishing());
        assertEquals(Color.parseColor("#7A1F1F"),
                ((ColorDrawable) restarted.findViewById(R.id.toolbar_post_preview).getBackground()).getColor());

        // Marking all read must hide the badges that read 2 before, and the new post's marker in
        // the restarted list.
        shadowOf(restarted).clickMenuItem(R.id.action_all_read);
        AppRunner.idle();
        assertNull(badge(restarted, "Actualités"));
        assertNull(badge(restarted, "Informations"));
        list = ((ArticlePreviewFragment) AppRunner.content(restarted)).postsRecyclerView;
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.img_no_read).getVisibility());

        // Offline refresh only shows the no-connection text; a null nextStartedIntent(0) shows
        // that no restart was requested.
        AppRunner.network(false);
        shadowOf(restarted).clickMenuItem(R.id.action_refresh);
        AppRunner.idle();
        assertTrue(AppRunner.texts(restarted.getWindow().getDecorView()).contains(restarted.getString(R.string.aucune_connexion)));
        assertNull(AppRunner.nextStartedIntent(0));
    }

    @Test
    public void aConfigurationThatFailedToLoadIsLoadedAgainOnTheNextRefresh() throws Exception {
        MainActivity main = AppRunner.launchTo(MainActivity.class);
        // This change also removes the 1 after splash_version, giving a configuration that fails
        // to load. The second refresh brings the same version 2 intact and must still be applied,
        // so the failed load cannot count as the current version.
        AppRunner.changeSite("configuration.xml", "configuration.xml", "version=\"1\"", "version=\"2\"",
                "#1F3A5F</appely_maincolor>", "#7A1F1F</appely_maincolor>", "<splash_version>1", "<splash_version>");
        AppRunner.refresh(main);
        MainActivity restarted = (MainActivity) AppRunner.next(20000);
        AppRunner.changeSite("configuration.xml", "configuration.xml", "version=\"1\"", "version=\"2\"",
                "#1F3A5F</appely_maincolor>", "#7A1F1F</appely_maincolor>");
        AppRunner.refresh(restarted);
        assertEquals("#7A1F1F", Configuration.getInstance(restarted, true).mainColor);
    }

    @Test
    public void aSubMenuTwoLevelsDownCountsTheUnreadPostsBelowItOnce() throws Exception {
        // Rewires menus.xml so the submenu sits two levels down, with custom '#' links. After
        // changePosts gives two unread posts, both badges must read 2, not a count raised by the
        // nesting.
        AppRunner.changeSite("menus.xml", "menus.xml", "<parent>6</parent><pageid>205</pageid>", "<parent>17</parent><pageid>0</pageid>",
                "page</termtype><url>https://www.douane-site.example/galerie/", "custom</termtype><url>#",
                "<url>https://www.douane-site.example/category/actualites/voyageurs/</url><title>Espace", "<url>#</url><title>Espace",
                "<id>9</id><parent>6", "<id>9</id><parent>16");
        MainActivity main = AppRunner.launchTo(MainActivity.class);
        AppRunner.changePosts();
        AppRunner.refresh(main);
        assertEquals("2", badge(main, "Informations"));
        assertEquals("2", badge(main, "Galerie"));
    }

    private static String badge(Activity main, String menu) {
        TextView badge = AppRunner.menuRow(main, menu).findViewById(R.id.menu_nbread);
        // Returns the badge text, or null when the badge view is not visible.
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : null;
    }

    private static String row(RecyclerView list, int position, int id) {
        // Needs the row to be laid out, because findViewHolderForAdapterPosition returns null for
        // rows not on screen.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }
}
