/*
 * Checks a gallery post. Tapping its title shows a grid of three images, and tapping the second
 * opens TorleRioGalleryActivity with a ViewPager at that index. The resumed page must then hold
 * the image's URL and receive a drawable. A second test edits post_205.xml so the large image URL
 * carries a size suffix, then checks that the grid shows the full image. restoreSite in tearDown
 * undoes that edit.
 */
package com.torlerio.douane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dradedor.dinoappsdk.R;
import com.dradedor.dinoappsdk.activities.TorleRioActivity;
import com.dradedor.dinoappsdk.activities.TorleRioGalleryActivity;
import com.dradedor.dinoappsdk.fragments.ImageGalleryFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A gallery post's grid, and the full-screen pager opened on the image tapped. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    @Before
    public void setUp() throws Exception {
        AppRunner.startStandIn();
        AppRunner.newProcess();
    }

    @Test
    public void aTapInTheGridOpensThePagerOnThatImage() {
        TorleRioActivity main = (TorleRioActivity) AppRunner.launch(null);
        AppRunner.tap(main.getWindow().getDecorView(), "En images : la brigade cynophile");
        RecyclerView grid = main.findViewById(R.id.recyclerview_gallery);
        assertEquals(3, grid.getAdapter().getItemCount());
        // The grid gets time to bind its rows before its second child is clicked.
        AppRunner.runFor(500);
        grid.getChildAt(1).performClick();

        // Waits up to 5 seconds for the activity started by the tap.
        Activity pager = AppRunner.next(5000);
        assertEquals(TorleRioGalleryActivity.class, pager.getClass());
        ViewPager images = pager.findViewById(R.id.magallerie);
        assertEquals(3, images.getAdapter().getCount());
        // Index 1 matches the grid child clicked, so the pager must open on the tapped image
        // rather than the first.
        assertEquals(1, images.getCurrentItem());
        ImageGalleryFragment shown = null;
        for (Fragment page : ((FragmentActivity) pager).getSupportFragmentManager().getFragments()) {
            // The loop keeps the last resumed fragment; the neighbouring pages the pager holds are
            // not resumed.
            shown = page.isResumed() ? (ImageGalleryFragment) page : shown; // the pager resumes the page shown
        }
        assertEquals("https://www.douane-site.example/uploads/gallery-2.png", shown.image.url);
        AppRunner.runFor(1000);
        assertNotNull(((ImageView) shown.getView().findViewById(R.id.img_gallery_full)).getDrawable());
    }

    @After
    public void tearDown() throws Exception {
        AppRunner.restoreSite();
    }

    @Test
    public void theGalleryPageShowsTheFullImageOfASizedImageName() throws Exception {
        AppRunner.changeSite("post_205.xml", "post_205.xml", "<large>https://www.douane-site.example/uploads/gallery-2.png",
                "<large>https://www.douane-site.example/uploads/gallery-2-768x768.png");
        TorleRioActivity main = (TorleRioActivity) AppRunner.launch(null);
        AppRunner.openMenu(main, "Galerie");
        AppRunner.runFor(1000);
        RecyclerView grid = main.findViewById(R.id.recyclerview_gallery);
        ImageView first = grid.getChildAt(0).findViewById(R.id.img_gallery_image);
        // The large URL now names gallery-2-768x768.png, so a width of 96 shows that the
        // unsuffixed gallery-2.png was loaded instead.
        assertEquals(96, ((BitmapDrawable) first.getDrawable()).getBitmap().getWidth()); // gallery-2.png is 96 x 96
    }
}
