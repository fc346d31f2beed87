/*
 * Lists the notifiable topic terms in a vertical list, or shows a no-topic message when there are
 * none. createFragment passes in the database helper, which onCreateView uses to load notifiable
 * terms with parent id 0. TermsUtils builds those terms into a hierarchy that TopicsAdapter
 * displays. onResumeFragment themes the toolbar with a back-arrow icon and installs it as the
 * action bar, and onCreateOptionsMenu clears the options menu for this screen.
 */
package com.dradedor.dinoappsdk.fragments;

import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dradedor.dinoappsdk.R;
import com.dradedor.dinoappsdk.activities.TorleRioActivity;
import com.dradedor.dinoappsdk.adapters.TopicsAdapter;
import com.dradedor.dinoappsdk.domains.Configuration;
import com.dradedor.dinoappsdk.domains.Term;
import com.dradedor.dinoappsdk.utils.DinoDatabaseUtils;
import com.dradedor.dinoappsdk.utils.TermsUtils;

import java.util.ArrayList;

public class TopicsFragment extends TorleRioFragment {


    /**
     * Set only by createFragment and never recreated here, so this fragment must be built through
     * createFragment.
     */
    private DinoDatabaseUtils dinoDatabaseUtils;
    private View rootView;


    /**
     * Unlike the poll screen, this sets no target type or title; the toolbar title comes from a
     * string resource instead.
     */
    public static TorleRioFragment createFragment(DinoDatabaseUtils dinoDatabaseUtils,
                                                 long currentFragmentTargetId, boolean currentFragmentPostFromMenu) {
        TopicsFragment myFragment = new TopicsFragment();
        myFragment.dinoDatabaseUtils = dinoDatabaseUtils;
        myFragment.currentFragmentTargetId = currentFragmentTargetId;
        myFragment.currentFragmentPostFromMenu = currentFragmentPostFromMenu;
        return myFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_topics, container, false);
        torleRioActivity = (TorleRioActivity) getActivity();

        rootView.findViewById(R.id.topics_layout).setBackgroundColor(Configuration.getInstance(torleRioActivity).getBackgroundColor());
        TextView msgAlertes = rootView.findViewById(R.id.txt_message_alertes);
        msgAlertes.setTextColor(Configuration.getInstance(torleRioActivity).getTextColor());
        // The size of this list decides the view: one or more terms shows the list, an empty list
        // shows the no-topic text.
        ArrayList<Term> termsNotifiable = dinoDatabaseUtils.getAllTermsNotifiableByParentId(0L);
        if (termsNotifiable.size() > 0) {
            RecyclerView myRecyclerView = rootView.findViewById(R.id.recyclerview_topics);
            myRecyclerView.setVisibility(View.VISIBLE);
            // Turns the flat list of terms into the nested form the adapter expects.
            ArrayList<Term> termsHierarchy = TermsUtils.constructTermsNotifiableHierarchy(getContext(), termsNotifiable);
            // Declares that the RecyclerView's own size does not depend on the adapter's contents,
            // which saves layout passes.
            myRecyclerView.setHasFixedSize(true);
            myRecyclerView.setLayoutManager(new LinearLayoutManager(torleRioActivity, LinearLayoutManager.VERTICAL, false));
            myRecyclerView.setAdapter(new TopicsAdapter(termsHierarchy, torleRioActivity, dinoDatabaseUtils));
        } else {
            TextView textView = rootView.findViewById(R.id.txt_no_topic);
            textView.setVisibility(View.VISIBLE);
            textView.setTextColor(Configuration.getInstance(getContext()).getTextColor());
        }
        // Retaining the instance keeps dinoDatabaseUtils, which is not saved anywhere else, across
        // activity recreation.
        setRetainInstance(true);
        // onResumeFragment reads rootView and torleRioActivity, so both must be set before this
        // call.
        onResumeFragment();
        return rootView;
    }


    @Override
    public void onResumeFragment() {
        Toolbar toolbar = rootView.findViewById(R.id.toolbar_topics);
        toolbar.setBackgroundColor(Configuration
                .getInstance(torleRioActivity).getMainColor());
        toolbar.setTitleTextColor(Configuration.getInstance(torleRioActivity).getTextMenuColor());
        toolbar.setTitle(R.string.mes_alertes);


        PorterDuff.Mode mode = PorterDuff.Mode.SRC_ATOP;
        // A back arrow is used here instead of the menu icon; it is tinted with the menu text
        // colour and serves as both the navigation icon and the home-as-up indicator.
        menuIcon = ContextCompat.getDrawable(torleRioActivity, R.drawable.ic_arrow_back_white);
        menuIcon.setColorFilter(Configuration.getInstance(torleRioActivity).getTextMenuColor(), mode);

        menuIcon.setColorFilter(Configuration.getInstance(torleRioActivity).getTextMenuColor(), mode);
        toolbar.setNavigationIcon(menuIcon);
        torleRioActivity.setSupportActionBar(toolbar);

        torleRioActivity.getSupportActionBar().setHomeAsUpIndicator(menuIcon);
        torleRioActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        torleRioActivity.getSupportActionBar().setBackgroundDrawable(
                new ColorDrawable(Configuration.getInstance(torleRioActivity).getMainColor()));
        torleRioActivity.getSupportActionBar().setDisplayShowTitleEnabled(false);
        torleRioActivity.getSupportActionBar().setDisplayShowTitleEnabled(true);
        super.onResumeFragment();
    }

    @Override
    public void onPauseFragment() {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes every item already in the menu, so this screen shows no options.
        menu.clear();
    }

    /**
     * Only logs the given id at debug level under the tag DINO.
     */
    public void check(int id) {
        Log.d("DINO", "" + id);
    }

}
