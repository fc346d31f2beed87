package com.dradedor.dinoappsdk.activities;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.dradedor.dinoappsdk.R;
import com.dradedor.dinoappsdk.adapters.GalleryViewPagerAdapter;
import com.dradedor.dinoappsdk.domains.Gallery;
import com.dradedor.dinoappsdk.domains.GalleryImage;
import com.dradedor.dinoappsdk.domains.Post;
import com.dradedor.dinoappsdk.fragments.ImageGalleryFragment;
import com.dradedor.dinoappsdk.utils.AppInfos;
import com.dradedor.dinoappsdk.utils.DinoDatabaseUtils;
import com.dradedor.dinoappsdk.views.ExtendedViewPager;

/**
 * Full-screen pager of one post's gallery images, chosen by the post_id, gallery_index and
 * gallery_position extras.
 */
public class TorleRioGalleryActivity extends TorleRioBaseActivity {

    public final static String POSTID_EXTRA = "post_id";
    public final static String GALLERYINDEX_EXTRA = "gallery_index";
    public final static String GALLERYPOSITION_EXTRA = "gallery_position";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_gallery);

        // post_id must parse as a long; Long.valueOf throws NumberFormatException otherwise.
        String postId = getIntent().getExtras().getString(POSTID_EXTRA);

        int galleryIndex = getIntent().getExtras().getInt(GALLERYINDEX_EXTRA);
        int galleryPosition = getIntent().getExtras().getInt(GALLERYPOSITION_EXTRA);

        Post post = DinoDatabaseUtils.getInstance(getApplicationContext()).getPostByWpId(Long.valueOf(postId));

        ExtendedViewPager viewPager = findViewById(R.id.magallerie);
        GalleryViewPagerAdapter viewPagerAdapter = new GalleryViewPagerAdapter(getSupportFragmentManager());

        // i numbers the fragments and becomes each fragment's title.
        int i = 0;

        // An index of 0 or less (the grid sends -1) shows every gallery's images in one pager, so
        // galleryPosition counts across galleries. With galleries of 3 and 2 images, position 4
        // is the second image of the second gallery.
        if(galleryIndex <= 0) {

            for (Gallery gallery : post.getGalleries(getApplicationContext())) {

                for (GalleryImage image : gallery.images) {
                    ImageGalleryFragment frag = new ImageGalleryFragment();
                    frag.image = image;
                    viewPagerAdapter.addFragment(frag, i + "");
                    i++;
                }
            }

            viewPager.setAdapter(viewPagerAdapter);

            viewPager.setCurrentItem(galleryPosition);
        }else{

            // Any other index shows only that gallery, counted from 1 (a post that is one gallery
            // sends 1). get throws if the index is past the end of the list.
            for (GalleryImage image : post.getGalleries(getApplicationContext()).get(galleryIndex - 1).images) {
                ImageGalleryFragment frag = new ImageGalleryFragment();
                frag.image = image;
                viewPagerAdapter.addFragment(frag, i + "");
                i++;
            }

            viewPager.setAdapter(viewPagerAdapter);

            viewPager.setCurrentItem(galleryPosition);
        }


    }

    @Override
    protected void onResume() {
        super.onResume();
        AppInfos.setCurrentActivity(this);
    }
}
