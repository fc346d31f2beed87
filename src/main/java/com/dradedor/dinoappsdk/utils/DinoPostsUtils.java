/*
 * Downloads post XML files by id, parses them into Post objects and writes them to the local
 * database, either as new posts or as updates to stored ones. Both methods build each URL from
 * AppInfos.getPostDataPath() plus "/post_<id>.xml". Both return at once when NetworkUtils reports
 * no network.
 */
package com.dradedor.dinoappsdk.utils;

import android.content.Context;
import android.util.Log;

import com.dradedor.dinoappsdk.domains.Post;
import com.dradedor.dinoappsdk.xml.DinoXmlParser;

import java.io.InputStream;
import java.util.ArrayList;

public class DinoPostsUtils {

    /**
     * Does nothing without network. Posts whose stream or parse comes back null are skipped. Every
     * parsed post is saved in one savePosts call after the loop, so nothing is stored until all
     * downloads are done.
     */
    public static void createPosts(Context context, ArrayList<String> idPostsToUpdate){

        if(!new NetworkUtils().isNetworkAvailable(context)) {
            return;
        }
        long start = System.currentTimeMillis();
        WebServicesUtils webServicesUtils = new WebServicesUtils();
        DinoXmlParser dinoXmlParser = new DinoXmlParser();


        InputStream postInputStream;
        ArrayList<Post> posts = new ArrayList<>();
        for(String postWpId : idPostsToUpdate){
            Log.d("postWpId : ",postWpId);
            // The id replaces XXX in the file name, so id 42 gives "<data path>/post_42.xml".
            postInputStream = webServicesUtils.getInputStreamFromUrl(AppInfos.getPostDataPath()+"/post_XXX.xml".replace("XXX",postWpId));
            if(postInputStream != null) {
                Post post = dinoXmlParser.createPostFromInputStream(context, postInputStream, false);
                if(post != null) {
                    posts.add(post);
                }
            }
        }
        // These timings are only logged: the first covers download plus parse, the second covers
        // the save.
        long parsedAt = System.currentTimeMillis();
        Log.d("DINOAPPSDK","DinoPostsUtils / createPostFromInputStream, duration :"+(parsedAt - start));
        Log.d("DINOAPPSDK","DinoPostsUtils / createPostFromInputStream, nbPosts :"+posts.size());
        DinoDatabaseUtils.getInstance(context).savePosts(posts);
        long savedAt = System.currentTimeMillis();
        Log.d("DINOAPPSDK","DinoPostsUtils / createPost - savePosts, duration :"+(savedAt - parsedAt));
    }

    /**
     * Update one or many Posts
     * @param context
     * @param idPostsToUpdate a list of post Id that we need to update
     */
    public static void updatePosts(Context context, ArrayList<String> idPostsToUpdate){

        if(!new NetworkUtils().isNetworkAvailable(context)) {
            return;
        }
        WebServicesUtils webServicesUtils = new WebServicesUtils();
        DinoXmlParser dinoXmlParser = new DinoXmlParser();


        Post postUpdated;
        InputStream postInputStream;
        Post postInDb;
        // A null stream or a failed parse skips that id without touching the database. Unlike
        // createPosts, each post is written as soon as it is parsed, so ids handled earlier stay
        // updated even if a later one fails.
        for(String postWpId : idPostsToUpdate){
            postInputStream = webServicesUtils.getInputStreamFromUrl(AppInfos.getPostDataPath()+"/post_XXX.xml".replace("XXX",postWpId));
            if(postInputStream != null) {
                postUpdated = dinoXmlParser.createPostFromInputStream(context, postInputStream, false);
                if(postUpdated == null) {
                    continue;
                }
                // Ids must parse as long values here. The stored row and the freshly parsed post
                // are passed to updatePost together.
                postInDb = DinoDatabaseUtils.getInstance(context).getPostByWpId(Long.valueOf(postWpId));
                DinoDatabaseUtils.getInstance(context).updatePost(postInDb, postUpdated);
            }
        }
    }

}
