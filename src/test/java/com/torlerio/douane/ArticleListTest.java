/*
 * Checks a menu term's article list against the sample site that AppRunner.startStandIn serves, in
 * a fresh app process per test. The test launches to MainActivity and reads whatever fragment
 * AppRunner.content returns. The list, title and scroll helpers cast that fragment to
 * ArticlePreviewFragment, so they only work while a list is the shown content, not while an
 * article is open.
 */
package com.torlerio.douane;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dradedor.dinoappsdk.R;
import com.dradedor.dinoappsdk.domains.Post;
import com.dradedor.dinoappsdk.fragments.ArticleFragment;
import com.dradedor.dinoappsdk.fragments.ArticlePreviewFragment;
import com.dradedor.dinoappsdk.utils.FileCache;
import com.torlerio.douane.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A term's article list, its thumbnails, a tap to the article and back to the same place. */
@RunWith(RobolectricTestRunner.class)
public class ArticleListTest {

    /**
     * Runs before each test, so every test starts with the site serving and a new process.
     */
    @Before
    public void setUp() throws Exception {
        AppRunner.startStandIn();
        AppRunner.newProcess();
    }

    @Test
    public void aTermListsItsPostsWithTheirThumbnailsAndBackReturnsToTheListWhereItWas() throws Exception {
        MainActivity main = AppRunner.launchTo(MainActivity.class);
        assertEquals(5, titles(main).size()); // Actualités, the home item

        // the first post's thumbnail, downloaded from the site into the cache and shown
        File cached = new FileCache(main).getFile("https://www.douane-site.example/uploads/bureau.png");
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so only a
        // row on screen after launch, here position 0, can be read this way.
        ImageView image = list(main).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageview_post_image);
        // The thumbnail arrives asynchronously, so this polls in 100 ms steps for up to 10 seconds
        // until shows reports a BitmapDrawable 120 pixels wide; the assert after it fails if the
        // deadline passed first.
        for (long end = System.currentTimeMillis() + 10000; !shows(image, 120) && System.currentTimeMillis() < end; ) {
            AppRunner.runFor(100);
        }
        assertTrue(shows(image, 120));
        // The cached file must be byte for byte the file the site serves.
        assertArrayEquals(Files.readAllBytes(AppRunner.SITE.resolve("uploads/bureau.png")), Files.readAllBytes(cached.toPath()));

        // Scrolling to the fifth and last post moves the list, which first > 0 checks, so the
        // later equality proves the position was restored and not just left at the top.
        list(main).scrollToPosition(4);
        AppRunner.idle();
        int first = firstShown(main);
        assertTrue(first > 0);
        list(main).findViewHolderForAdapterPosition(4).itemView.performClick();
        AppRunner.idle();
        assertEquals(105, ((ArticleFragment) AppRunner.content(main)).post.wpId);
        main.onBackPressed();
        AppRunner.idle();
        assertEquals(first, firstShown(main));

        // Contrôles starts at the top with its own two posts; going back must bring both the five
        // Actualités posts and the earlier scroll position.
        AppRunner.menuRow(main, "Contrôles").performClick();
        AppRunner.idle();
        assertEquals(Arrays.asList("En images : la brigade cynophile", "Campagne contre les contrefaçons"), titles(main));
        assertEquals(0, firstShown(main));
        main.onBackPressed();
        AppRunner.idle();
        assertEquals(5, titles(main).size());
        assertEquals(first, firstShown(main));
    }

    /**
     * Returns RecyclerView.NO_POSITION, which is -1, when no row is laid out.
     */
    private static int firstShown(MainActivity main) {
        return ((LinearLayoutManager) list(main).getLayoutManager()).findFirstVisibleItemPosition();
    }

    private static boolean shows(ImageView image, int width) {
        return image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == width;
    }

    private static RecyclerView list(MainActivity main) {
        return ((ArticlePreviewFragment) AppRunner.content(main)).postsRecyclerView;
    }

    private static List<String> titles(MainActivity main) {
        List<String> titles = new ArrayList<>();
        for (Post post : ((ArticlePreviewFragment) AppRunner.content(main)).posts) {
            titles.add(post.title);
        }
        return titles;
    }
}
