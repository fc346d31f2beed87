package com.dradedor.dinoappsdk.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.collection.LongSparseArray;
import androidx.core.widget.CompoundButtonCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dradedor.dinoappsdk.R;
import com.dradedor.dinoappsdk.activities.TorleRioActivity;
import com.dradedor.dinoappsdk.domains.Configuration;
import com.dradedor.dinoappsdk.domains.Term;
import com.dradedor.dinoappsdk.utils.DinoDatabaseUtils;
import com.dradedor.dinoappsdk.utils.NetworkUtils;
import com.dradedor.dinoappsdk.utils.TermsUtils;

import java.util.ArrayList;

/**
 * Adapter d'affichage des thèmes actuellement dans base de données
 */
public class TopicsAdapter
        extends RecyclerView.Adapter<TopicsAdapter.TopicViewHolder> {

    /**
     * La liste des thèmes à afficher
     * Cette liste ne sera pas rafraichie dynamiquement, il sera necessaires de réinitialisée l'adapter pour la mise à jour
     */
    private final ArrayList<Term> terms;

    /**
     * Le contexte d'activité qui contient cet adapter
     */
    private final TorleRioActivity torleRioActivity;

    /**
     * L'utilitaire de base de données
     */
    private final DinoDatabaseUtils dinoDatabaseUtils;

    /**
     * Store pour la préférence de topic activé la première fois
     */
    private final SharedPreferences sharedPreferences;

    /**
     * Flag d'activation des topics la première fois
     */
    private final boolean topicsEnabledFirstTime;

    /**
     * Utilitaire de vérification de la disponibilité du réseau
     */
    public NetworkUtils networkUtils = new NetworkUtils();

    /**
     * Flag de block pour l'envoie simultané de demandes de subscriptions aux terms
     */
    private boolean alreadyClicked;

    /**
     * Lié les checkBoxes au terms associés
     */
    private LongSparseArray<CheckBox> mapTermBoxes;


    /**
     * Instaciation du Adapter
     * @param terms
     * @param torleRioActivity
     * @param dinoDatabaseUtils
     */
    public TopicsAdapter(ArrayList<Term> terms, TorleRioActivity torleRioActivity, DinoDatabaseUtils dinoDatabaseUtils) {
        // Stored by reference. terms must not be null, as getItemCount has no null check.
        this.terms = terms;
        this.torleRioActivity = torleRioActivity;
        this.dinoDatabaseUtils = dinoDatabaseUtils;
        this.sharedPreferences = torleRioActivity.getSharedPreferences("TORLERIO", Context.MODE_PRIVATE);
        // The flag is stored as a string. Only "true", in any case, reads as true, and a missing
        // key reads as false.
        this.topicsEnabledFirstTime = Boolean.valueOf(sharedPreferences.getString("TORLERIO_LAST_TOPIC_CONFIG","false"));
        this.alreadyClicked = false;
        this.mapTermBoxes = new LongSparseArray<CheckBox>();
    }

    /**
     * Used for nested sons lists. Sharing mapTermBoxes lets checkTermAndSons reach the checkboxes
     * at every level, while alreadyClicked stays separate for each adapter instance.
     */
    private TopicsAdapter(ArrayList<Term> terms, TorleRioActivity torleRioActivity, DinoDatabaseUtils dinoDatabaseUtils, LongSparseArray<CheckBox> mapTermBoxes) {
        this.terms = terms;
        this.torleRioActivity = torleRioActivity;
        this.dinoDatabaseUtils = dinoDatabaseUtils;
        this.sharedPreferences = torleRioActivity.getSharedPreferences("TORLERIO", Context.MODE_PRIVATE);
        this.topicsEnabledFirstTime = Boolean.valueOf(sharedPreferences.getString("TORLERIO_LAST_TOPIC_CONFIG","false"));
        this.alreadyClicked = false;
        this.mapTermBoxes = mapTermBoxes;
    }

    @Override
    public TopicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_topic, parent, false);
        view.findViewById(R.id.row_topic_layout).setBackgroundColor(Configuration.getInstance(torleRioActivity).getBackgroundColor());
        return new TopicViewHolder(view);
    }

    /**
     * Remplissage d'une ligne d'item topic contenu dans la liste avec les données associées
     * On vérifie si le parent est déjà coché
     * On vient coché chacun de ses enfants, ou non en fonciton de l'état actuel de la checkbox parent
     * @param topicViewHolder
     * @param position
     */
    @Override
    public void onBindViewHolder(final TopicViewHolder topicViewHolder, int position) {
        final Term term = terms.get(position);
        topicViewHolder.switchColor();
        topicViewHolder.titleTextView.setText(term.name);
        // A recycled row still holds the listener of the term it showed before.
        topicViewHolder.topicCheckbox.setOnCheckedChangeListener(null);
        topicViewHolder.topicCheckbox.setChecked(term.isNotification);
        // Indents the sons list one step deeper than this term, e.g. nbParent 0 gives 48 px and
        // nbParent 1 gives 96 px.
        topicViewHolder.sonsRecyclerView.setPadding((term.nbParent+1)*48,0,0,0);
        if (term.termSons.size() > 0) {
            RecyclerView sonsRecyclerView = topicViewHolder.sonsRecyclerView;
            sonsRecyclerView.setVisibility(View.VISIBLE);
            sonsRecyclerView.setHasFixedSize(true);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(torleRioActivity);
            linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
            sonsRecyclerView.setLayoutManager(linearLayoutManager);
            // A new child adapter is built on each bind, so rebinding picks up the sons' current
            // isNotification.
            sonsRecyclerView.setAdapter(new TopicsAdapter(term.termSons, torleRioActivity,dinoDatabaseUtils, mapTermBoxes));
        } else {
            topicViewHolder.sonsRecyclerView.setVisibility(View.GONE);
        }
        // Keyed by wpId, so the last checkbox bound for a term replaces earlier ones.
        mapTermBoxes.put(term.wpId, topicViewHolder.topicCheckbox);
        topicViewHolder.topicCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton topicCb, final boolean isChecked) {
                final SharedPreferences.Editor spEditor = sharedPreferences.edit();

                // While a send is in flight, any further toggle in this list is undone.
                if(alreadyClicked){
                    // revert without triggering this listener again
                    topicViewHolder.topicCheckbox.setOnCheckedChangeListener(null);
                    topicViewHolder.topicCheckbox.setChecked(!isChecked);
                    topicViewHolder.topicCheckbox.setOnCheckedChangeListener(this);
                }else{
                    alreadyClicked=true;
                    // Writes "true" only when the flag read at construction was false; adapters
                    // built afterwards skip this write.
                    if(!topicsEnabledFirstTime){
                        spEditor.putString("TORLERIO_LAST_TOPIC_CONFIG", "true");
                        spEditor.apply();
                    }
                    // Updates this term and every descendant, in the database and on their
                    // checkboxes, before the send starts.
                    checkTermAndSons(term, isChecked);
                    if(term.termSons.size()>0) {
                        notifyDataSetChanged();
                    }
                    //on fait un rafraichissement pour que la modification des sons prenne effet
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            //send topic data
                            if(networkUtils.isNetworkAvailable(torleRioActivity.getApplicationContext())) {
                                // Runs off the UI thread. It sends only when the network is
                                // available; otherwise the term is stored with isSend false.
                                TermsUtils.sendTermAndSonsSubscription(term, sharedPreferences, dinoDatabaseUtils);
                            }else{
                                term.isSend = false;
                                dinoDatabaseUtils.updateTerm(term);
                            }
                            // Further toggles stay blocked until this point, after the send or the
                            // local save has finished.
                            alreadyClicked=false;

                        }
                    }).start();
                }

            }
        });
    }

    /**
     * Modification de l'état des checkBoxes en fonction de la navigation
     * @param term
     * @param isChecked
     */
    private void checkTermAndSons(Term term, final boolean isChecked)
    {
        // Recursive over termSons. The checkbox update goes through runOnUiThread, which runs at
        // once when already on the UI thread.
        term.isNotification = isChecked;
        //synchronise user preferences in local db
        dinoDatabaseUtils.updateTerm(term);
        // Terms whose rows were never bound have no checkbox and only get the database update.
        if(mapTermBoxes.get(term.wpId)!=null){
            torleRioActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mapTermBoxes.get(term.wpId).setChecked(isChecked);
                }
            });
        }
        if (term.termSons.size() > 0) {
            //set data in items below
            for (Term child: term.termSons)
            {
                checkTermAndSons(child, isChecked);
            }
        }
    }




    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        return terms.size();
    }

    /**
     * Element qui contient le composant view de la checkBox associé au term
     * On gérera l'affichage associé au actions de la checkBox
     * On propage l'action de la checkBox sur son enfants
     */
    class TopicViewHolder extends RecyclerView.ViewHolder {
        private RecyclerView sonsRecyclerView;
        private TextView titleTextView;
        private AppCompatCheckBox topicCheckbox;

        private TopicViewHolder(View itemView) {
            super(itemView);
            topicCheckbox = itemView.findViewById(R.id.checkbox_topic);
            sonsRecyclerView = itemView.findViewById(R.id.recyclerview_sons);
            titleTextView = itemView.findViewById(R.id.textview_topic);
            titleTextView.setTextColor(Configuration.getInstance(torleRioActivity).getTextColor());
        }
        /**
         * Change checkbox color
         */
        private void switchColor(){
            // Both states get the text colour, so the box tint is the same whether checked or
            // unchecked.
            int textColor = Configuration.getInstance(torleRioActivity).getTextColor();
            int[][] states = new int[][] {
                    new int[] { -android.R.attr.state_checked}, // unchecked
                    new int[] {  android.R.attr.state_checked}  // checked
            };
            int[] colors = new int[] {
                    textColor,
                    textColor
            };
            CompoundButtonCompat.setButtonTintList(topicCheckbox,new ColorStateList(states, colors));
        }
    }
}
