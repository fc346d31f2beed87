/*
 * Shows every image from a post's galleries in a two-column staggered grid under a toolbar
 * coloured from Configuration. createFragment sets the title, the post and the inherited target
 * fields directly on the instance. onCreateView builds the grid with an empty adapter and then
 * calls onResumeFragment, which styles the toolbar and fills the adapter with the flattened
 * gallery images. onPauseFragment empties the adapter, so each resume rebuilds the list from the
 * post. The home button opens the drawer when the fragment was opened from the menu, and goes back
 * otherwise.
 */
package com.dradedor.dinoappsdk.fragments;

import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.dradedor.dinoappsdk.R;
import com.dradedor.dinoappsdk.activities.TorleRioActivity;
import com.dradedor.dinoappsdk.adapters.GalleryAdapter;
import com.dradedor.dinoappsdk.domains.Configuration;
import com.dradedor.dinoappsdk.domains.Gallery;
import com.dradedor.dinoappsdk.domains.GalleryImage;
import com.dradedor.dinoappsdk.domains.Post;
import com.dradedor.dinoappsdk.enums.MenuTargetTypeEnum;
import com.dradedor.dinoappsdk.utils.DinoCustomUtils;
import com.dradedor.dinoappsdk.utils.SyncUtils;

import java.util.ArrayList;

public class GalleryFragment extends TorleRioFragment {

    private String title;
    private Post post;
    private View rootView;
    private RecyclerView imagesGridView;
    private GalleryAdapter galleryAdapter;

    /**
     * The values are stored in plain fields rather than an arguments Bundle. They live only in
     * this instance, which onCreateView retains across configuration changes.
     */
    public static TorleRioFragment createFragment(Post post, long targetId, boolean postFromMenu, String title ) {
        GalleryFragment fragment = DinoCustomUtils.getGalleryFragment();
        fragment.title = title;
        fragment.currentFragmentTargetType = MenuTargetTypeEnum.PAGE;
        fragment.currentFragmentTargetId = targetId;
        fragment.currentFragmentPostFromMenu = postFromMenu;
        fragment.currentFragmentTitle = title;
        fragment.post = post;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_wp_gallery, container, false);
        // The host must be a TorleRioActivity, or this cast throws.
        torleRioActivity = (TorleRioActivity) getActivity();
        rootView.findViewById(R.id.wp_gallery_layout).setBackgroundColor(Configuration.getInstance(torleRioActivity).getBackgroundColor());
        imagesGridView = rootView.findViewById(R.id.recyclerview_gallery);
        // Two columns that scroll vertically. Each cell keeps its own height, so images of
        // different sizes stagger.
        imagesGridView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));

        // The adapter starts empty and is filled in onResumeFragment
        galleryAdapter = new GalleryAdapter(new ArrayList<GalleryImage>(), post, torleRioActivity);
        imagesGridView.setBackgroundColor(Configuration.getInstance(torleRioActivity).getRecyclerViewBackgroundColor());
        imagesGridView.setAdapter(galleryAdapter);

        setRetainInstance(true);
        // This must run after rootView, torleRioActivity and galleryAdapter are set above, because
        // onResumeFragment uses all three.
        onResumeFragment();
        return rootView;
    }

    @Override
    public void onResumeFragment() {

        // This needs rootView, so it can only run after onCreateView has inflated the layout.
        Toolbar toolbar = rootView.findViewById(R.id.toolbar_gallery);
        toolbar.setTitleTextColor(Configuration.getInstance(getContext()).getTextMenuColor());
        final PorterDuff.Mode mode = PorterDuff.Mode.SRC_ATOP;
        Drawable moreIcon = ContextCompat.getDrawable(torleRioActivity, R.drawable.ic_more_vert_white);
        moreIcon.setColorFilter(Configuration.getInstance(torleRioActivity).getTextMenuColor(), mode);
        toolbar.setOverflowIcon(moreIcon);

        toolbar.setTitle(Html.fromHtml(title));
        // The toolbar has to become the support action bar first, or getSupportActionBar below
        // would not return the bar for this toolbar.
        torleRioActivity.setSupportActionBar(toolbar);
        ActionBar actionBar = torleRioActivity.getSupportActionBar();

        // The icon matches what onOptionsItemSelected does with home: a menu icon opens the
        // drawer, and an arrow goes back.
        if (currentFragmentPostFromMenu)
            menuIcon = ContextCompat.getDrawable(torleRioActivity, R.drawable.ic_menu);
        else
            menuIcon = ContextCompat.getDrawable(torleRioActivity, R.drawable.ic_arrow_back_white);
        menuIcon.setColorFilter(Configuration.getInstance(torleRioActivity).getTextMenuColor(), mode);
        actionBar.setHomeAsUpIndicator(menuIcon);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setBackgroundDrawable(new ColorDrawable(Configuration.getInstance(torleRioActivity).getMainColor()));
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);


        // Images are appended gallery by gallery in their stored order, and duplicates are kept.
        // For example, galleries with 3 and 2 images give a list of 5: the first gallery's three,
        // then the second's two.
        ArrayList<GalleryImage> readyImages = new ArrayList<>();
        for (Gallery gallery : post.getGalleries(torleRioActivity)) {
            for (GalleryImage image : gallery.images) {
                readyImages.add(image);
            }
        }
        galleryAdapter.updateData(readyImages);
        super.onResumeFragment();
    }

    @Override
    public void onPauseFragment () {
        // The null check means nothing happens before onCreateView has built the grid. After that,
        // the list is emptied until the next resume refills it.
        if (imagesGridView != null)
            galleryAdapter.updateData(new ArrayList<GalleryImage>());



    }

    public final String getTitle() {
        return this.title;
    }

    public final Post getPost() {
        return this.post;
    }

    public final View getRootView() {
        return this.rootView;
    }

    public final RecyclerView getImagesGridView() {
        return this.imagesGridView;
    }

    public final GalleryAdapter getGalleryAdapter() {
        return this.galleryAdapter;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Items left by other fragments are cleared. Only a fragment opened from the menu shows
        // the main menu.
        menu.clear();
        if(currentFragmentPostFromMenu)
            inflater.inflate(R.menu.menu_main, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While a sync is running, every item click is consumed and ignored.
        if (SyncUtils.getInstance().isRefreshing()) return true;
        int id = item.getItemId();

        if(currentFragmentPostFromMenu) {
            if (id == android.R.id.home) {
                torleRioActivity.mDrawerLayout.openDrawer(GravityCompat.START);
                return true;
            }
        }
        else {
            if (id == android.R.id.home) {
                torleRioActivity.onBackPressed();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
