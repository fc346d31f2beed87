/*
 * Shows a scrollable list of post previews for one term, or for all posts when no term is set, and
 * keeps the scroll position for back navigation. One static instance is reused: createFragment
 * repoints it at a new target and snapshots the old target first. onCreateView builds the views,
 * and onResumeFragment rebuilds the adapter and toolbar, then reloads, sorts and scrolls the
 * posts. The two add…ToNavigation methods push snapshots onto the activity's
 * articlePreviewFragmentNavigations list and stamp the first visible row on the newest entry, so a
 * later restore can scroll back to it.
 */
package com.dradedor.dinoappsdk.fragments;

import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dradedor.dinoappsdk.R;
import com.dradedor.dinoappsdk.activities.TorleRioActivity;
import com.dradedor.dinoappsdk.adapters.PostsAdapter;
import com.dradedor.dinoappsdk.domains.Configuration;
import com.dradedor.dinoappsdk.domains.Post;
import com.dradedor.dinoappsdk.domains.Term;
import com.dradedor.dinoappsdk.enums.MenuTargetTypeEnum;
import com.dradedor.dinoappsdk.utils.DinoCustomUtils;
import com.dradedor.dinoappsdk.utils.DinoDatabaseUtils;

import java.util.ArrayList;

public class ArticlePreviewFragment extends TorleRioFragment {
    public View rootView ;
    public RecyclerView postsRecyclerView ;
    public PostsAdapter postsAdapter ;
    public ArrayList<Post> posts ;
    public DinoDatabaseUtils dinoDatabaseUtils ;
    public Term term ;

    public int lastIndex ;
    public String title ;
    /**
     * Shared by every createFragment call; it holds the one fragment reused for each term or page
     * target.
     */
    public static ArticlePreviewFragment instance ;

    public static ArticlePreviewFragment getInstance() { return instance; }

    public static TorleRioFragment createFragment(Term term, DinoDatabaseUtils dinoDatabaseUtils, long targetId, boolean currentFragmentPostFromMenu, String title) {
        // The first call obtains the fragment from DinoCustomUtils. Every later call instead saves
        // the outgoing term, target and title into previousArticlePreviewFragmentNavigation before
        // they are overwritten below, with lastIndex left at 0 until
        // addPreviousFragmentToNavigation sets it.
        if(instance==null) {
            instance = DinoCustomUtils.getCategoriesFragment();
        } else {
            previousArticlePreviewFragmentNavigation = new ArticlePreviewFragmentNavigation(instance.term, instance.currentFragmentTargetId, instance.currentFragmentTargetType, instance.currentFragmentPostFromMenu,instance.title) ;
        }

        instance.term = term ;
        instance.title = title ;
        instance.dinoDatabaseUtils = dinoDatabaseUtils ;
        // A null term means the list shows all posts, so the target is recorded as PAGE; otherwise
        // it is TERM.
        if(term != null) {
            instance.currentFragmentTargetType = MenuTargetTypeEnum.TERM ;
        } else {
            instance.currentFragmentTargetType = MenuTargetTypeEnum.PAGE ;
        }
        instance.currentFragmentTargetId = targetId ;
        instance.currentFragmentPostFromMenu = currentFragmentPostFromMenu ;
        instance.currentFragmentTitle = title ;
        instance.lastIndex = 0 ;
        return instance ;
    }

    /**
     * Snapshot of the target the shared instance showed before its latest createFragment call; it
     * stays null until a second call.
     */
    public static ArticlePreviewFragmentNavigation previousArticlePreviewFragmentNavigation ;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState) ;

        rootView = inflater.inflate(R.layout.fragment_wp_post_preview, container, false);

        torleRioActivity = (TorleRioActivity) getActivity();
        rootView.findViewById(R.id.wp_post_preview_layout).setBackgroundColor(Configuration.getInstance(torleRioActivity).getBackgroundColor());

        postsRecyclerView = rootView.findViewById(R.id.recyclerview_previews);
        postsRecyclerView.setHasFixedSize(true);
        postsRecyclerView.setLayoutManager(new LinearLayoutManager(torleRioActivity, LinearLayoutManager.VERTICAL, false));

        posts = new ArrayList<>();
        postsAdapter = new PostsAdapter(posts,torleRioActivity);

        postsRecyclerView.setBackgroundColor(Configuration.getInstance(torleRioActivity).getRecyclerViewBackgroundColor());

        // retain this fragment
        setRetainInstance(true);
        // Runs here, after rootView, torleRioActivity and posts are set, because onResumeFragment
        // reads all three.
        onResumeFragment();

        return rootView;
    }

    @Override
    public void onResumeFragment() {
        // Rebuilt on every resume because DinoCustomUtils chooses the adapter from the current
        // target id and type, which createFragment may have changed.
        postsAdapter = DinoCustomUtils.getPostsAdapter(currentFragmentTargetId, currentFragmentTargetType, posts, torleRioActivity) ;
        postsRecyclerView.setAdapter(postsAdapter);

        Toolbar toolbar = rootView.findViewById(R.id.toolbar_post_preview);
        toolbar.setBackgroundColor(Configuration.getInstance(torleRioActivity).getMainColor());

        // getLogoInToolbar gives a drawable resource id. A positive id shows that logo and blanks
        // the title; 0 or less shows the HTML title text instead.
        if(DinoCustomUtils.getLogoInToolbar() > 0) {
            toolbar.findViewById(R.id.toolbar_logo).setVisibility(View.VISIBLE);
            ((ImageView)toolbar.findViewById(R.id.toolbar_logo)).setImageResource(DinoCustomUtils.getLogoInToolbar());
            toolbar.setTitle("");
        } else {
            toolbar.setTitleTextColor(Configuration.getInstance(torleRioActivity).getTextMenuColor());
            toolbar.setTitle(Html.fromHtml(title));
        }
        Drawable collapseIcon = ContextCompat.getDrawable(torleRioActivity, R.drawable.ic_arrow_back_white);
        collapseIcon.setColorFilter(Configuration.getInstance(torleRioActivity).getTextMenuColor(), PorterDuff.Mode.SRC_IN);
        toolbar.setCollapseIcon(collapseIcon);
        menuIcon = ContextCompat.getDrawable(torleRioActivity, R.drawable.ic_menu);
        menuIcon.setColorFilter(Configuration.getInstance(torleRioActivity).getTextMenuColor(), PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(menuIcon);

        torleRioActivity.setSupportActionBar(toolbar);
        torleRioActivity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Configuration.getInstance(torleRioActivity).getMainColor()));
        torleRioActivity.getSupportActionBar().setDisplayShowTitleEnabled(false);
        torleRioActivity.getSupportActionBar().setDisplayShowTitleEnabled(true);

        Drawable overflowIcon = ContextCompat.getDrawable(torleRioActivity, R.drawable.ic_more_vert_white);
        overflowIcon.setColorFilter(Configuration.getInstance(torleRioActivity).getTextMenuColor(), PorterDuff.Mode.SRC_ATOP);
        toolbar.setOverflowIcon(overflowIcon);

        ArrayList<Post> postsForTerm = null ;

        // Falls back to the shared database helper when createFragment passed null or was never
        // called for this object.
        if(dinoDatabaseUtils==null)
            dinoDatabaseUtils=DinoDatabaseUtils.getInstance(getContext()) ;

        if(term != null) {
            postsForTerm = dinoDatabaseUtils.getAllPostForTerm(term);
        } else {
            postsForTerm = dinoDatabaseUtils.getAllPost() ;
        }

        // The display order comes from the adapter's sortPosts, not from the database query.
        postsForTerm = postsAdapter.sortPosts(postsForTerm) ;
        postsAdapter.updateData(postsForTerm);
        Log.d("TORLERIO","onResumeFragment : lastIndex = "+lastIndex) ;
        // Restores the row recorded in lastIndex; createFragment sets it to 0, so a fresh target
        // starts at the top.
        postsRecyclerView.scrollToPosition(lastIndex);

        super.onResumeFragment();
    }

    @Override
    public void onPauseFragment() {
        // postsRecyclerView is null until onCreateView has run, so the list is cleared only once
        // the views exist. Passing a new empty list empties the shown rows while the fragment is
        // off screen, and the next onResumeFragment reloads them.
        if(postsRecyclerView!=null) {
            posts = new ArrayList<>() ;
            postsAdapter.updateData(posts) ;
        }
    }

    public void addPreviousFragmentToNavigation() {
        Log.d("TORLERIO","addPreviousFragmentToNavigation : lastIndex = "+lastIndex);
        RecyclerView.LayoutManager layoutManager = postsRecyclerView.getLayoutManager();
        // The previous snapshot is pushed only when its target id differs from the current one, so
        // reopening the same target adds no duplicate entry.
        if(previousArticlePreviewFragmentNavigation!=null && previousArticlePreviewFragmentNavigation.targetId != currentFragmentTargetId)
            torleRioActivity.articlePreviewFragmentNavigations.add(previousArticlePreviewFragmentNavigation);

        if (layoutManager!=null && layoutManager instanceof  LinearLayoutManager) {
            // findFirstVisibleItemPosition returns the adapter position of the top visible row, or
            // RecyclerView.NO_POSITION (-1) when none is shown. The value goes to the newest list
            // entry: the snapshot just pushed if there was one, otherwise whatever entry was
            // already last.
            lastIndex = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
            int index = torleRioActivity.articlePreviewFragmentNavigations.size() - 1;
            if (index >= 0) {
                Log.d("TORLERIO", "setlastIndex(" + lastIndex + ")");
                torleRioActivity.articlePreviewFragmentNavigations.get(index).lastIndex = lastIndex;
            }
        }
    }

    public void addCurrentFragmentToNavigation() {
        RecyclerView.LayoutManager layoutManager = postsRecyclerView.getLayoutManager();
        // Pushes the current target unconditionally, even when an equal entry is already in the
        // list.
        torleRioActivity.articlePreviewFragmentNavigations.add(new ArticlePreviewFragmentNavigation(term, currentFragmentTargetId, currentFragmentTargetType, currentFragmentPostFromMenu, title));

        if (layoutManager!=null && layoutManager instanceof  LinearLayoutManager) {
            lastIndex = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
            // The add above makes the size at least 1, so index is never negative here; for
            // example, a list of 2 entries grows to 3 and entry 2 receives the scroll position.
            int index = torleRioActivity.articlePreviewFragmentNavigations.size() - 1;
            if (index >= 0) {
                torleRioActivity.articlePreviewFragmentNavigations.get(index).lastIndex = lastIndex;
            }
        }
    }

    public String getTitle() {return title;}
}
