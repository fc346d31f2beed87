/*
 * Fetches a JSON list of external posts from a configured endpoint, turns the entries under one
 * term key into Post objects and replaces the stored external posts with them. It can then link
 * the stored posts to a configured term. getAllExternalPosts sends the username and token, then
 * compares the response's "version" with the one kept in the EXTERNAL_POSTS shared preferences. It
 * rebuilds the posts only when the two versions differ. fromJson maps one JSON object to a Post of
 * type EXTERNAL_POST. linkExternalPostsToTerm reads back what the database holds, so it finds
 * posts only after getAllExternalPosts has saved some.
 */
package com.dradedor.dinoappsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dradedor.dinoappsdk.domains.Post;
import com.dradedor.dinoappsdk.domains.Term;
import com.dradedor.dinoappsdk.domains.Thumbnail;
import com.dradedor.dinoappsdk.enums.MenuTargetTypeEnum;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExternalPostUtils {
    /**
     * Raw list, reset on every getAllExternalPosts call; it holds the Posts built from the latest
     * response and is the list that gets saved.
     */
    ArrayList externalPosts;

    public void getAllExternalPosts(Context context, String term) {

        Log.v("CRAFT", "getAllExternalPosts, name = "+term);

        SharedPreferences settings = context.getSharedPreferences("EXTERNAL_POSTS", Context.MODE_PRIVATE);
        externalPosts = new ArrayList();

        if(new NetworkUtils().isNetworkAvailable(context)) {

            HashMap<String, String> datas = new HashMap<>();

            datas.put("username", DinoCustomUtils.getExternalJsonUser());
            datas.put("token", DinoCustomUtils.getExternalJsonToken());

            // "1" is used when no version was ever saved, so a first response whose version is "1"
            // counts as unchanged and stores nothing.
            String oldVersion = settings.getString("version", "1");
            Log.v("CRAFT", "oldVersion = "+oldVersion);

            // The check below expects a two-element array: the HTTP status as text, then the body.
            String[] response = WebServicesUtils.postUrl(DinoCustomUtils.getExternalJsonSource(), datas);
            Log.v("CRAFT", "response : "+response);
            if(response != null) {
                Log.v("CRAFT", "response.length : "+response.length);
                Log.v("CRAFT", "response[0] : "+response[0]);
                if(response.length > 1) {
                    Log.v("CRAFT", "response[1] : "+response[1]);
                }
            }
            // All four conditions must hold: a non-null array, exactly two elements, a non-empty
            // body and status "200". Any other response leaves the stored posts and the saved
            // version unchanged.
            if(response != null && response.length == 2 && !response[1].equals("") && response[0].equals(String.valueOf(HttpURLConnection.HTTP_OK))){
                String objectsJson = response[1];
                Log.v("CRAFT", "objectsJson = "+objectsJson);
                if(!objectsJson.equals("")) {
                    try {
                        JSONObject mainJsonObject = new JSONObject(objectsJson);
                        Log.v("CRAFT", "mainJsonObject = "+mainJsonObject.toString());

                        // A body without a "version" key is ignored entirely.
                        if(mainJsonObject.has("version")){

                            String version = mainJsonObject.getString("version");

                            if(!oldVersion.equals(version)) {
                                Log.v("CRAFT", "External Posts, updating.. ");

                                DinoDatabaseUtils dinoDatabaseUtils = DinoDatabaseUtils.getInstance(context);
                                // Old external posts are deleted only once the new ones are parsed.
                                // If an exception comes first, the old ones stay and the version is
                                // not saved, so the next call tries again.

                                JSONArray objects = null;
                                // The posts for this call sit under a key equal to the term
                                // argument. The value is read as a string and parsed again, which
                                // works whether it is a JSON array or a string holding one.
                                if (mainJsonObject.has(term)) {
                                    objects = new JSONArray(mainJsonObject.getString(term));
                                }

                                for(int j = 0; j < objects.length(); j++) {
                                    // Each element must be a JSON object; otherwise the cast
                                    // throws and the catch below ends the whole update.
                                    final JSONObject jsonObject = (JSONObject) objects.get(j);

                                    Log.v("CRAFT", "jsonObject = "+jsonObject.toString());

                                    // Post from JSON
                                    externalPosts.add(fromJson(jsonObject, j));
                                }

                                dinoDatabaseUtils.deleteExternalPost();
                                dinoDatabaseUtils.savePosts(externalPosts);
                                Log.v("CRAFT", "External Posts, externalPosts size : "+externalPosts.size());

                                // Save version
                                SharedPreferences.Editor editor = settings.edit();
                                // The version is saved only after the posts are saved; apply()
                                // writes it to disk in the background.
                                editor.putString("version", version);
                                editor.apply();
                            }else{
                                Log.v("CRAFT", "External Posts, same version, nothing done ");
                            }
                        }
                    }catch(Exception e) {
                        // Any exception, JSON errors included, ends the update here with a log
                        // entry and is not rethrown.
                        e.printStackTrace();

                        Log.v("CRAFT", "ERREUR ");
                    }

                }

            }

        }

        Log.v("CRAFT", "externalPosts size = "+externalPosts.size());

    }


    private Post fromJson(JSONObject originalJson, int index) {

        // Every external post starts out marked as read and with an empty thumbnail list, so the
        // image branch below can add to it directly.
        Post post = new Post();
        post.thumbnails = new ArrayList<>();
        post.isRead = true;

        try {

            if (originalJson.has("wpId")) {
                post.wpId = originalJson.getLong("wpId");
            }else{
                // Fallback id from the array index, e.g. index = 3 gives 100003, so posts without
                // ids stay distinct within one response.
                post.wpId = index+100000;
            }
            if(originalJson.has("content")) {
                post.content = originalJson.getString("content");
                // hasContent becomes true only for a non-empty content string; otherwise it keeps
                // the default from Post.
                if (post.content != null && !post.content.equals("")) {
                    post.hasContent = true;
                }
            }

            if(originalJson.has("excerpt")) {
                post.excerpt = originalJson.getString("excerpt");
            }

            if(originalJson.has("thumbnailType")) {
                post.thumbnailType = originalJson.getString("thumbnailType");
            }

            if(originalJson.has("title")) {
                post.title = originalJson.getString("title");
            }

            // The type is always EXTERNAL_POST, whatever the JSON holds.
            post.type = MenuTargetTypeEnum.EXTERNAL_POST;

            if(originalJson.has("version")) {
                post.version = originalJson.getString("version");
            }

            if(originalJson.has("createTime")) {
                post.createTime = originalJson.getString("createTime");
            }

            if(originalJson.has("websiteUrl")) {
                post.websiteUrl = originalJson.getString("websiteUrl");
            }

            // An "image" key adds one thumbnail of size "full" and forces thumbnailType to
            // THUMBNAIL, overriding any thumbnailType read above.
            if(originalJson.has("image")) {
                Thumbnail thumbnail = new Thumbnail();
                thumbnail.url = originalJson.getString("image");
                thumbnail.size="full";
                post.thumbnails.add(thumbnail);

                post.thumbnailType = "THUMBNAIL";

            }

            return post;

        }catch(JSONException e) {
            e.printStackTrace();
            return null;
        }

    }



    public void linkExternalPostsToTerm(DinoDatabaseUtils dinoDatabaseUtils) {

        ArrayList<Post> externals = dinoDatabaseUtils.getAllExternalPosts();
        Log.v("CRAFT", "externals :"+externals);

        // Nothing changes when no external posts are stored.
        if(!externals.isEmpty()) {

            // The target term id comes from DinoCustomUtils; if that term is not stored locally,
            // no links are written.
            Term termExternal = dinoDatabaseUtils.getTermByWpId(DinoCustomUtils.getExternalJsonTermId());
            Log.v("CRAFT", "termExternal :"+termExternal);
            if(termExternal != null ) {
                // The term's post list is rebuilt from scratch, so afterwards it holds only the
                // external posts, in the order the database returned them.
                termExternal.posts = new ArrayList<>();

                for (Post post : externals) {
                    termExternal.posts.add((int) post.wpId);
                    Log.v("CRAFT", " termExternal.posts.add done ");
                }

                for (int i = 0; i < termExternal.posts.size(); i++) {
                    // The loop index becomes the position argument, so the third external post is
                    // saved at position 2.
                    dinoDatabaseUtils.saveTermPost((int) termExternal.wpId, termExternal.posts.get(i), i);
                    Log.v("CRAFT", " saveTermPost done ");
                }

            }
        }

    }

}
