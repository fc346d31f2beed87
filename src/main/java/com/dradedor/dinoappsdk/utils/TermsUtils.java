/*
 * Builds trees of categories (Term) from the local database and manages notification subscriptions
 * for them. A subscription change sets a term's isNotification flag and posts a subscribe or
 * unsubscribe request to the remote API. An HTTP 200 reply then subscribes or unsubscribes the
 * matching notification topic. Whether this succeeded is kept in isSend and saved to the database,
 * so sendAllTerms can retry only the terms still unsent. Two tree builders exist: one for all
 * children and one for notifiable children only.
 */
package com.dradedor.dinoappsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dradedor.dinoappsdk.domains.Configuration;
import com.dradedor.dinoappsdk.domains.Term;
import com.dradedor.dinoappsdk.fcm.TorleRioNotifications;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

public class TermsUtils {

    /**
     * Changes the given term in place and returns that same object as a root at depth 0.
     */
    public static Term constructTermHierarchy(Context context, Term term) {
        term.nbParent = 0;
        term.termSons = getSons(0, term, context);
        return term;
    }

    public static ArrayList<Term> constructTermsHierarchy(Context context, ArrayList<Term> terms) {
        ArrayList<Term> converts = new ArrayList<>();
        for (Term term : terms) {
            term.nbParent = 0;
            term.termSons = getSons(0, term, context);
            converts.add(term);
        }
        return converts;
    }

    /**
     * nbParent is the depth of the given term, so its children get nbParent + 1: root 0, child 1,
     * grandchild 2. Each term in the tree costs one database query.
     */
    private static ArrayList<Term> getSons(int nbParent, Term term, Context context){
        ArrayList<Term> sons = new ArrayList<>();

        ArrayList<Term> termSons = DinoDatabaseUtils.getInstance(context).getAllTermsByParentId(term.wpId);
        for (int i = 0; i < termSons.size() ; i++) {
            Term son = termSons.get(i);
            son.nbParent = nbParent+1;
            son.termSons = getSons(nbParent+1, son, context);
            sons.add(son);
        }
        return sons;
    }

    /**
     * Sends an unsubscribe for each term, but does not write the changed flags to the database.
     */
    public static void unsubcribeAllTerms(Context context, ArrayList<Term> terms) {
        for (Term term : terms) {
            term.isNotification = false;
            TermsUtils.sendTermSubscription(term, context.getSharedPreferences("TORLERIO", Context.MODE_PRIVATE));
        }
    }

    public static void configureAllTerms(Context context, ArrayList<Term> terms) {

        String lastConfigModuleVisited = context.getSharedPreferences("TORLERIO", Context.MODE_PRIVATE)
                .getString("TORLERIO_LAST_TOPIC_CONFIG", "");

        // An empty stored value means the topic setting has never been chosen, and nothing is
        // changed.
        if (lastConfigModuleVisited.equals(""))
            return;

        // The two branches are complements, so exactly one runs. Every term's notify flag is set
        // to match the setting, and isSend is cleared so all terms are sent again.
        if (Configuration.getInstance(context).topicsEnabled) {
            Log.d("DINOAPPSDK", "configureAllTerms: topicsEnabled");
            for (Term term : terms) {
                term.isNotification = true;
                term.isSend = false;
                DinoDatabaseUtils.getInstance(context).updateTerm(term);
            }
        }
        else if (!Configuration.getInstance(context).topicsEnabled) {
            Log.d("DINOAPPSDK", "configureAllTerms: topicsDisable");
            for (Term term : terms) {
                term.isNotification = false;
                term.isSend = false;
                DinoDatabaseUtils.getInstance(context).updateTerm(term);
            }

        }

        NetworkUtils networkUtils = new NetworkUtils();

        // Offline, the terms stay saved with isSend false until a later sendAllTerms call.
        if (networkUtils.isNetworkAvailable(context))
            sendAllTerms(context, terms);
    }

    public static void sendAllTerms(Context context, ArrayList<Term> terms) {

        // Terms already marked sent are skipped; each attempt's result is saved, so a failed term
        // stays unsent.
        for (Term term : terms) {
            if (!term.isSend)
            {
                if (sendTermSubscription(term, context.getSharedPreferences("TORLERIO", Context.MODE_PRIVATE)))
                    term.isSend = true;
                else
                    term.isSend = false;
                DinoDatabaseUtils.getInstance(context).updateTerm(term);
            }
        }
    }

    /**
     * Covers only the term and its direct children, not grandchildren, and sends each one
     * regardless of its current isSend.
     */
    public static void sendTermAndSonsSubscription(Term term, SharedPreferences preferences, DinoDatabaseUtils database) {
        if (sendTermSubscription(term, preferences))
            term.isSend = true;
        else
            term.isSend = false;
        database.updateTerm(term);
        for (Term son : term.termSons) {
            if (sendTermSubscription(son, preferences))
                son.isSend = true;
            else
                son.isSend = false;
            database.updateTerm(son);
        }
    }

    /**
     * Returns true only when an FCM token is stored, the reply's first element equals "200", and
     * the term has a non-empty topic URL. With no token, no request is made and false is returned.
     */
    private static boolean sendTermSubscription(Term term, SharedPreferences preferences) {
        String token = preferences.getString("FCM_TOKEN", "");
        if (!token.equals(""))
        {
            Log.d("TORLERIO", "sendTermSubscription : term = "+term.name);

            HashMap<String, String> params = new HashMap<>();
            params.put("token", token);
            params.put("mobileKey", AppInfos.siteManagerMobileApiKey);
            params.put("categoryWpId", term.wpId+"");

            String[] topicsResponse;

            // The isNotification flag chooses between the subscribe and unsubscribe endpoints;
            // both take the same parameters.
            if (term.isNotification)
                topicsResponse =  WebServicesUtils.post("https://manager.sdk-vendor.example/mobileApi/subscribeCategory", params);
            else
                topicsResponse =  WebServicesUtils.post("https://manager.sdk-vendor.example/mobileApi/unsubscribeCategory", params);

            if (topicsResponse != null)
                Log.d("TORLERIO", "sendTermSubscription : topicsResponse[0] = "+ topicsResponse[0]);
            else
                Log.d("TORLERIO", "sendTermSubscription : topicsResponse[0] = "+ null);

            // The status code is compared as a string, so the reply's first element must be
            // exactly "200".
            if (topicsResponse != null && topicsResponse[0].equals(String.valueOf(HttpURLConnection.HTTP_OK)))
            {
                String topicUrl = term.getTopicUrl(preferences);
                Log.d("TORLERIO", "sendTermSubscription : topicUrl = "+ topicUrl);
                // A successful server call with an empty topic URL still returns false, so the
                // term stays unsent.
                if (!topicUrl.equals(""))
                {
                    if (term.isNotification)
                    {
                        Log.d("TORLERIO", "sendTermSubscription : subscribeTopic");
                        TorleRioNotifications.subscribeTopic(topicUrl);
                    }
                    else
                    {
                        Log.d("TORLERIO", "sendTermSubscription : unsubscribeTopic");
                        TorleRioNotifications.unsubscribeTopic(topicUrl);
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Root terms are taken as given; only their descendants are filtered by the notifiable query.
     */
    public static ArrayList<Term> constructTermsNotifiableHierarchy(Context context, ArrayList<Term> terms) {
        ArrayList<Term> converts = new ArrayList<>();
        for (Term term : terms) {
            term.nbParent = 0;
            term.termSons = getSonsNotifiable(0, term, context);
            converts.add(term);
        }
        return converts;
    }

    private static ArrayList<Term> getSonsNotifiable(int nbParent, Term term, Context context){
        ArrayList<Term> sons = new ArrayList<>();

        ArrayList<Term> termSons = DinoDatabaseUtils.getInstance(context).getAllTermsNotifiableByParentId(term.wpId);
        for (int i = 0; i < termSons.size() ; i++) {
            Term son = termSons.get(i);
            son.nbParent = nbParent+1;
            son.termSons = getSonsNotifiable(nbParent+1, son, context);
            sons.add(son);
        }
        return sons;
    }
}
