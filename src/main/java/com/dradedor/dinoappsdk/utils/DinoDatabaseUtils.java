/*
 * Caches app content in one SQLite database: posts with their galleries, custom fields and
 * thumbnails, terms and their links to posts, menu items, one configuration row and key/value
 * settings. Callers reach a single shared helper through getInstance, and every method goes
 * through getDatabaseInstance, which opens the writable connection once and reuses it. Bulk writes
 * in savePosts and saveMenus sit between openTransaction and closeTransaction. Post child rows and
 * term links are matched on wp_id values, so deleting or rewriting by that id is how related rows
 * are found. Creating or resetting the schema seeds four version settings with "0", and onUpgrade
 * patches older schemas in cumulative steps.
 */
package com.dradedor.dinoappsdk.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dradedor.dinoappsdk.domains.Configuration;
import com.dradedor.dinoappsdk.domains.DinoMenuItem;
import com.dradedor.dinoappsdk.domains.Gallery;
import com.dradedor.dinoappsdk.domains.GalleryImage;
import com.dradedor.dinoappsdk.domains.MenuElement;
import com.dradedor.dinoappsdk.domains.MySetting;
import com.dradedor.dinoappsdk.domains.Post;
import com.dradedor.dinoappsdk.domains.Term;
import com.dradedor.dinoappsdk.domains.Thumbnail;
import com.dradedor.dinoappsdk.enums.MenuTargetTypeEnum;
import com.dradedor.dinoappsdk.enums.ReadStatusMode;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single SQLiteOpenHelper for TORLERIO_DB. Rows that belong to a post point to it by the post's
 * wp_id and not by POST._id; this covers POST_GALLERY, POST_GALLERY_IMAGE, POST_ACF,
 * POST_THUMBNAIL and TERM_POST.
 */
public class DinoDatabaseUtils extends SQLiteOpenHelper {

    /**
     * Log tag for most calls here; the timing logs use "PERF" and saveTerm logs under "App".
     */
    private static final String TAG = "TORLERIO";

    /**
     * Shared helper created lazily by getInstance. updatePost writes galleries and custom fields
     * through this field rather than through this, so it relies on getInstance having been called
     * first.
     */
    protected static DinoDatabaseUtils instance;
    /**
     * Writable connection cached by getDatabaseInstance and reused by every method. Because all
     * writes go through this one object, writes made between openTransaction and closeTransaction
     * fall inside that transaction.
     */
    protected SQLiteDatabase databaseInstance;

    /**
     * Every CREATE uses IF NOT EXISTS, so running it where the table already exists leaves the
     * table and its rows unchanged. Code that needs an empty table must drop it first, as onCreate
     * and resetDatabase do.
     */
    private static final String POST_GALLERY_CREATE = "CREATE TABLE IF NOT EXISTS POST_GALLERY(_id INTEGER PRIMARY KEY, gallery_index INTEGER, post_wpid INTEGER)";
    private static final String POST_GALLERY_IMAGE_CREATE = "CREATE TABLE IF NOT EXISTS POST_GALLERY_IMAGE(_id INTEGER PRIMARY KEY, post_wpid INTEGER, gallery_id INTEGER, image_index INTEGER, url TEXT, size TEXT, width TEXT, height TEXT)";
    private static final String POST_ACF_CREATE = "CREATE TABLE IF NOT EXISTS POST_ACF(_id INTEGER PRIMARY KEY, post_wpid INTEGER, key TEXT, value TEXT)";
    /**
     * read and hascontent hold 0 or 1. Every list query sorts on createtime and then version, both
     * newest first.
     */
    private static final String POST_CREATE = "CREATE TABLE IF NOT EXISTS POST(_id INTEGER PRIMARY KEY, wp_id INTEGER, content TEXT, excerpt TEXT, read INTEGER, thumbnailType TEXT, title TEXT, type TEXT, version TEXT, createtime TEXT, websiteUrl TEXT, isBlogPage TEXT, isContact TEXT, contacttexte TEXT, contactlatitude TEXT, contactlongitude TEXT, contacttelephone TEXT, contactemail TEXT, isPoll INTEGER, pollQuestion TEXT, pollAnswer TEXT, hascontent INTEGER)";
    /**
     * A post can have several rows here, one per size string. getPostThumbnailsUrl picks a row by
     * that size.
     */
    private static final String POST_THUMBNAIL_CREATE = "CREATE TABLE IF NOT EXISTS POST_THUMBNAIL(_id INTEGER PRIMARY KEY, post_id INTEGER, url TEXT, size TEXT, width TEXT, height TEXT)";
    private static final String POST_TAG_CREATE = "CREATE TABLE IF NOT EXISTS POST_TAG(_id INTEGER PRIMARY KEY, post_wpid BIGINT, name TEXT)";
    /**
     * The joins in this class treat id_post as a post wp_id and id_term as a term wp_id. No unique
     * constraint exists, so the same pair can be stored more than once.
     */
    private static final String POST_TERM_CREATE = "CREATE TABLE IF NOT EXISTS TERM_POST(_id INTEGER PRIMARY KEY, id_post INTEGER, id_term INTEGER, order_for_term INTEGER)";
    /**
     * The column order must stay as it is, because getAllTerms and its two siblings read columns 0
     * to 6 by position. notifiable is read by name because the version 3 upgrade appends it to
     * older tables.
     */
    private static final String TERM_CREATE = "CREATE TABLE IF NOT EXISTS TERM(_id INTEGER PRIMARY KEY, wp_id INTEGER, name TEXT, type TEXT, isNotification INTEGER, parent INTEGER, send INTEGER, notifiable INTEGER)";
    /**
     * saveConfig deletes before it inserts, so the table holds at most one row. menulangs stores a
     * JSON object whose "menulangs" key holds an array of strings.
     */
    private static final String CONFIGURATION_CREATE = "CREATE TABLE IF NOT EXISTS CONFIGURATION(_id INTEGER PRIMARY KEY, maincolor TEXT, secondarycolor TEXT, textcolor TEXT, splashcolor TEXT, backgroundcolor TEXT, textmenucolor TEXT, recyclerviewbackgroundcolor TEXT, jquery TEXT, youtubejs TEXT, workonimagejs TEXT, galleryjs TEXT, customjs TEXT, customcss TEXT, topicsenabled INTEGER, readstatusmode TEXT, splashversion INTEGER, navheaderversion INTEGER, placeholderversion INTEGER, menulangs TEXT)";
    /**
     * An id_parent of 0 marks a top-level item. getTermMenuItems reads id_term at position 4, so
     * the column order must not change.
     */
    private static final String MENUITEM_CREATE = "CREATE TABLE IF NOT EXISTS MENUITEM(_id INTEGER PRIMARY KEY, wp_id INTEGER, id_page INTEGER, id_post INTEGER, id_term INTEGER, term_type TEXT, is_external_web INTEGER, id_parent INTEGER, title TEXT, url TEXT) ";
    /**
     * The key column is not unique. createSetting always inserts, updateSetting changes every row
     * with the key, and getSetting returns the first match.
     */
    private static final String SETTING_CREATE = "CREATE TABLE IF NOT EXISTS SETTING(_id INTEGER PRIMARY KEY, key TEXT, value TEXT)";

    private static final String DATABASE_NAME = "TORLERIO_DB";
    /**
     * When this number is raised, SQLiteOpenHelper calls onUpgrade on the next open with the
     * stored version. Each step added there must match the schema this number stands for.
     */
    private static final int DATABASE_VERSION = 8;


    /**
     * Protected so that callers use getInstance. No database file is opened until
     * getWritableDatabase is first called.
     */
    protected DinoDatabaseUtils(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so that two threads cannot build two helpers. Only the Context from the first
     * call is kept, and contexts passed later are ignored.
     */
    public synchronized static DinoDatabaseUtils getInstance(Context context){
        if (instance == null) {
            instance = new DinoDatabaseUtils(context);
        }
        return instance;
    }

    /**
     * The first call runs getWritableDatabase, which is where SQLiteOpenHelper runs onCreate or
     * onUpgrade. So schema work happens on the first database use, not at construction.
     * Synchronized so the connection is opened once.
     */
    public synchronized SQLiteDatabase getDatabaseInstance(){
        if(databaseInstance == null){
            databaseInstance = getWritableDatabase();
        }
        return databaseInstance;
    }

    /**
     * SQLiteOpenHelper calls this inside its own transaction when the file has no stored version.
     * The drops make it start from empty tables in every case, and then it creates all eleven
     * tables. The settings are written through the db argument because calling getDatabaseInstance
     * here would call back into the helper while it is still opening.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "DB onCreate");
        db.execSQL("DROP TABLE IF EXISTS CONFIGURATION");
        db.execSQL("DROP TABLE IF EXISTS MENUITEM");
        db.execSQL("DROP TABLE IF EXISTS TERM");
        db.execSQL("DROP TABLE IF EXISTS SETTING");
        db.execSQL("DROP TABLE IF EXISTS POST");
        db.execSQL("DROP TABLE IF EXISTS POST_THUMBNAIL");
        db.execSQL("DROP TABLE IF EXISTS TERM_POST");
        db.execSQL("DROP TABLE IF EXISTS POST_ACF");
        db.execSQL("DROP TABLE IF EXISTS POST_TAG");
        db.execSQL("DROP TABLE IF EXISTS POST_GALLERY");
        db.execSQL("DROP TABLE IF EXISTS POST_GALLERY_IMAGE");

        db.execSQL(POST_CREATE);
        db.execSQL(POST_GALLERY_CREATE);
        db.execSQL(POST_GALLERY_IMAGE_CREATE);
        db.execSQL(POST_THUMBNAIL_CREATE);
        db.execSQL(POST_TAG_CREATE);
        db.execSQL(POST_ACF_CREATE);
        db.execSQL(POST_TERM_CREATE);

        db.execSQL(CONFIGURATION_CREATE);
        db.execSQL(MENUITEM_CREATE);
        db.execSQL(TERM_CREATE);
        db.execSQL(SETTING_CREATE);

        // These rows have to exist here because updateSetting only updates and never inserts. A
        // later updateSetting("postsVersion", ...) needs this row to change anything.
        this.createSetting(db, new MySetting("confVersion","0"));
        this.createSetting(db, new MySetting("menuVersion","0"));
        this.createSetting(db, new MySetting("taxoVersion","0"));
        this.createSetting(db, new MySetting("postsVersion","0"));
    }

    /**
     * The steps are cumulative: an old version runs every block whose test it meets. For example,
     * oldVersion 3 runs the <=3, <=4 and <=6 blocks and skips the ==7 step, while oldVersion 7
     * runs only the excerpt step. Each upgrade also inserts a fresh oldDbVersion row, because
     * createSetting never replaces an existing one.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade: oldVersion=" +oldVersion + " newVersion=" + newVersion);
        this.createSetting(db, new MySetting("oldDbVersion", "" + oldVersion));
        // ALTER TABLE ADD COLUMN fails if the column already exists, so each block must add only
        // columns missing at that version.
        if(oldVersion<=3) {
            db.execSQL("ALTER TABLE TERM ADD COLUMN notifiable INTEGER;");
        }
        if(oldVersion<=4) {
            db.execSQL("ALTER TABLE POST ADD COLUMN createtime INTEGER;");
            db.execSQL("ALTER TABLE CONFIGURATION ADD COLUMN readstatusmode TEXT;");
            db.execSQL("ALTER TABLE CONFIGURATION ADD COLUMN splashversion INTEGER;");
            db.execSQL("ALTER TABLE CONFIGURATION ADD COLUMN navheaderversion INTEGER;");
            db.execSQL("ALTER TABLE CONFIGURATION ADD COLUMN placeholderversion INTEGER;");
        }
        // Rebuilds the post tables empty, which discards every cached post and its thumbnails,
        // custom fields and tags. The gallery tables are not dropped, so their CREATE statements
        // only add them where they are missing. TERM_POST and its rows are kept.
        if(oldVersion<=6) {
            db.execSQL("ALTER TABLE CONFIGURATION ADD COLUMN menulangs TEXT;");
            db.execSQL("DELETE FROM POST");
            db.execSQL("DROP TABLE IF EXISTS POST");
            db.execSQL("DROP TABLE IF EXISTS POST_THUMBNAIL");
            db.execSQL("DROP TABLE IF EXISTS POST_ACF");
            db.execSQL("DROP TABLE IF EXISTS POST_TAG");
            db.execSQL(POST_CREATE);
            db.execSQL(POST_GALLERY_CREATE);
            db.execSQL(POST_GALLERY_IMAGE_CREATE);
            db.execSQL(POST_THUMBNAIL_CREATE);
            db.execSQL(POST_ACF_CREATE);
            db.execSQL(POST_TAG_CREATE);
        }
        // a POST table recreated above already has the excerpt column
        if(oldVersion==7) {
            db.execSQL("ALTER TABLE POST ADD COLUMN excerpt TEXT;");
        }
    }

    /**
     * Empties every post-related table and the menu items but keeps the schema, TERM,
     * CONFIGURATION and SETTING, including the version counters. It runs no transaction of its
     * own, so a failure partway leaves the tables before the failing statement already emptied.
     */
    public void clearPostsAndMenus() {
        SQLiteDatabase db = getDatabaseInstance();
        db.execSQL("DELETE FROM TERM_POST");
        db.execSQL("DELETE FROM POST_THUMBNAIL");
        db.execSQL("DELETE FROM POST_ACF");
        db.execSQL("DELETE FROM POST_TAG");
        db.execSQL("DELETE FROM POST_GALLERY");
        db.execSQL("DELETE FROM POST_GALLERY_IMAGE");
        db.execSQL("DELETE FROM POST");
        db.execSQL("DELETE FROM MENUITEM");
    }

    /**
     * Must be paired with closeTransaction on the same thread. If another transaction is already
     * open on this connection, this one nests inside it.
     */
    public void openTransaction(){
        Log.d(TAG, "openTransaction: ");
        getDatabaseInstance().beginTransaction();
    }

    /**
     * Marks the transaction successful without any check, so whatever ran since openTransaction is
     * committed. setTransactionSuccessful throws if no transaction is open. If an exception
     * escapes before this call, endTransaction never runs and the transaction stays open.
     */
    public void closeTransaction(){
        Log.d(TAG, "closeTransaction: ");
        getDatabaseInstance().setTransactionSuccessful();
        getDatabaseInstance().endTransaction();
    }


    /**
     * Rebuilds the whole schema on the open connection, unlike onCreate, which gets its database
     * from SQLiteOpenHelper. All cached data and settings are lost, and the four version keys
     * restart at "0". Nothing here runs in a transaction.
     */
    void resetDatabase() {
        SQLiteDatabase db = getDatabaseInstance();
        Log.d(TAG, "resetDatabase");
        db.execSQL("DROP TABLE IF EXISTS POST");
        db.execSQL("DROP TABLE IF EXISTS POST_THUMBNAIL");
        db.execSQL("DROP TABLE IF EXISTS TERM_POST");
        db.execSQL("DROP TABLE IF EXISTS POST_ACF");
        db.execSQL("DROP TABLE IF EXISTS POST_TAG");
        db.execSQL("DROP TABLE IF EXISTS CONFIGURATION");
        db.execSQL("DROP TABLE IF EXISTS MENUITEM");
        db.execSQL("DROP TABLE IF EXISTS TERM");
        db.execSQL("DROP TABLE IF EXISTS SETTING");
        db.execSQL("DROP TABLE IF EXISTS POST_GALLERY");
        db.execSQL("DROP TABLE IF EXISTS POST_GALLERY_IMAGE");
        db.execSQL(POST_CREATE);
        db.execSQL(POST_THUMBNAIL_CREATE);
        db.execSQL(POST_TAG_CREATE);
        db.execSQL(POST_ACF_CREATE);
        db.execSQL(POST_TERM_CREATE);
        db.execSQL(POST_GALLERY_CREATE);
        db.execSQL(POST_GALLERY_IMAGE_CREATE);
        db.execSQL(CONFIGURATION_CREATE);
        db.execSQL(MENUITEM_CREATE);
        db.execSQL(TERM_CREATE);
        db.execSQL(SETTING_CREATE);

        this.createSetting(db, new MySetting("confVersion","0"));
        this.createSetting(db, new MySetting("menuVersion","0"));
        this.createSetting(db, new MySetting("taxoVersion","0"));
        this.createSetting(db, new MySetting("postsVersion","0"));

    }

    /**
     * Inserts only posts whose wp_id is not already stored among non-external posts; existing rows
     * are left alone even if their version differs, and updatePost handles that case. The id set
     * is not updated inside the loop, so two entries with the same wpId in one list are both
     * inserted. Because savePost catches its own exceptions, the transaction still commits the
     * rows that succeeded.
     */
    public void savePosts(ArrayList<Post> posts) {
        Log.d(TAG, "savePosts: ");
        // get saved post ids
        HashSet<String> postIds = this.getExistingPostIds();
        // save new post
        openTransaction();

        for(Post post : posts){
            // The set holds cursor strings, so wpId is turned into text before the test: a wpId of
            // 42 becomes "42" and matches the stored "42".
            if(!postIds.contains(String.valueOf(post.wpId))){
                // new post
                savePost(post);
            }
        }

        closeTransaction();
        Log.d(TAG, "savePosts: closedb");
    }


    /**
     * Rewrites the child rows under newPost.wpId, then overwrites the POST row whose _id is
     * existingPost.id. Child rows still filed under a different old wp_id are not touched. Nothing
     * here opens a transaction, so a failure partway keeps the deletes already done.
     */
    public void updatePost(Post existingPost,Post newPost ) {
        Log.d(TAG, "updatePost: ");
        ContentValues values = new ContentValues();
        values.put("wp_id", newPost.wpId);
        values.put("content", newPost.content);
        values.put("excerpt", newPost.excerpt);
        values.put("read", newPost.isRead);
        values.put("thumbnailType", newPost.thumbnailType);
        values.put("title", newPost.title);
        values.put("type", newPost.type.toString());
        values.put("version", newPost.version);
        values.put("createtime", newPost.createTime);
        values.put("websiteUrl", newPost.websiteUrl);
        values.put("isBlogPage", newPost.isBlogPage);
        values.put("hascontent", newPost.hasContent);
        values.put("isContact",newPost.isContact);
        values.put("contacttexte",newPost.contactTexte);
        values.put("contactlatitude",newPost.contactLatitude);
        values.put("contactlongitude",newPost.contactLongitude);
        values.put("contacttelephone",newPost.contactTelephone);
        values.put("contactemail",newPost.contactEmail);
        values.put("isPoll", newPost.isPoll);
        values.put("pollQuestion", newPost.pollQuestion);
        values.put("pollAnswer", newPost.pollAnswer);

        SQLiteDatabase db = getDatabaseInstance();

        // Images are removed by post_wpid rather than by gallery, so the images of every gallery
        // of this post go, together with the gallery rows.
        db.execSQL("DELETE FROM POST_GALLERY where post_wpid = " + newPost.wpId);
        db.execSQL("DELETE FROM POST_GALLERY_IMAGE where post_wpid = " + newPost.wpId);

        // A null gallery list leaves the post with no gallery rows at all, because the deletes
        // above have already run. The custom fields below behave the same way.
        ArrayList<Gallery> galleries = newPost.getGalleries(null);
        if(galleries!=null) {
            for (Gallery gallery : galleries) {
                long galleryId = instance.saveGallery(newPost.wpId, gallery);
                for (GalleryImage image : gallery.images) {
                    instance.saveGalleryImage(galleryId, newPost.wpId, image);
                }
            }
        }

        db.execSQL("DELETE FROM POST_ACF where post_wpid = " + newPost.wpId);
        HashMap<String,String> ACFs = newPost.getAdvancedCustomFields(null);
        if(ACFs!=null){
            for(String key : ACFs.keySet()){
                instance.saveACF(newPost.wpId, key, ACFs.get(key));
            }
        }

        // Unlike galleries and custom fields, the old thumbnails are kept when the new post has no
        // thumbnail list. They are replaced only when a list is present, even an empty one.
        if (newPost.thumbnails!=null){
            db.execSQL("DELETE FROM POST_THUMBNAIL where post_id = " + newPost.wpId);
            for(Thumbnail thumbnail : newPost.thumbnails){
                savePostThumbnail(newPost.wpId,thumbnail);
            }
        }
        // The row is found by its local _id, so existingPost must have been read from this table,
        // for example through getPostByWpId.
        db.update("POST", values, "_id = " + existingPost.id,null);
        Log.d(TAG, "updatePost: closedb");
    }


    /**
     * Child rows are written before the POST row. A null thumbnails list stores no thumbnail. Any
     * exception returns 0, and rows already written stay. db.insert itself returns -1 on failure.
     */
    private long savePost(Post post) {
        Log.d(TAG, "savePost: ");
        try {
            ContentValues values = new ContentValues();
            values.put("wp_id", post.wpId);
            values.put("content", post.content);
            values.put("excerpt", post.excerpt);
            values.put("read", post.isRead);
            values.put("thumbnailType", post.thumbnailType);
            values.put("title", post.title);
            values.put("type", post.type.toString());
            values.put("version", post.version);
            values.put("createtime", post.createTime);
            values.put("websiteUrl", post.websiteUrl);
            values.put("contacttexte",post.contactTexte);
            values.put("contactlatitude",post.contactLatitude);
            values.put("contactlongitude",post.contactLongitude);
            values.put("contacttelephone",post.contactTelephone);
            values.put("contactemail",post.contactEmail);
            values.put("isBlogPage", post.isBlogPage);
            values.put("hascontent", post.hasContent);
            values.put("isContact",post.isContact);
            values.put("contacttexte",post.contactTexte);
            values.put("contactlatitude",post.contactLatitude);
            values.put("contactlongitude",post.contactLongitude);
            values.put("contacttelephone",post.contactTelephone);
            values.put("contactemail",post.contactEmail);
            values.put("isPoll", post.isPoll);
            values.put("pollQuestion", post.pollQuestion);
            values.put("pollAnswer", post.pollAnswer);
            SQLiteDatabase db = getDatabaseInstance();
            // Each image stores the row id returned by saveGallery as its gallery_id, which is how
            // getPostGalleries groups images under their gallery.
            ArrayList<Gallery> galleries = post.getGalleries(null);
            if(galleries!=null) {
                for (Gallery gallery : galleries) {
                    long galleryId = saveGallery(post.wpId, gallery);
                    for (GalleryImage image : gallery.images) {
                        saveGalleryImage(galleryId, post.wpId, image);
                    }
                }
            }
            HashMap<String,String> ACFs = post.getAdvancedCustomFields(null);
            if(ACFs!=null){
                for(String key : ACFs.keySet()){
                    saveACF(post.wpId, key, ACFs.get(key));
                }
            }
            if (post.thumbnails!=null){
                for(Thumbnail thumbnail : post.thumbnails){
                    savePostThumbnail(post.wpId,thumbnail);
                }
            }
            return db.insert("POST", null, values);
        }catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Returns only rows typed as the POST target, newest createtime first, with version breaking
     * ties. Only the listed columns reach constructPostFromDBCursorLight, so fields such as
     * content stay unset on these objects.
     */
    public ArrayList<Post> getAllPost() {
        Log.d(TAG, "getAllPost: ");
        ArrayList<Post> posts = new ArrayList<>();
        String query = "SELECT _id, wp_id, title, version, thumbnailType, read, excerpt FROM POST WHERE type = '" + MenuTargetTypeEnum.POST + "' order by createtime desc, version desc";
        Cursor c = getDatabaseInstance().rawQuery(query, null);
        long start = System.currentTimeMillis();
        Log.d("PERF", "Start" + Calendar.getInstance().getTimeInMillis());
        // The cursor runs its query when first used, here at getCount, which is after start. So
        // the logged duration includes running the query.
        Log.d("PERF", "Size" + c.getCount());
        while (c.moveToNext()) {
            posts.add(Post.constructPostFromDBCursorLight(c));
        }

        Log.d("PERF", "duration " + (System.currentTimeMillis() - start));
        c.close();
        return posts;
    }

    /**
     * The match text is bound between % signs: "dino" becomes "%dino%" and matches any title
     * containing it. SQLite's LIKE ignores case for ASCII letters, and a % or _ inside toMatch
     * also acts as a wildcard. A null toMatch becomes the text "%null%".
     */
    public ArrayList<Post> getAllPostWithTitleMatching(String toMatch) {
        Log.d(TAG, "getAllPostMatching, toMatch : " + toMatch);
        ArrayList<Post> posts = new ArrayList<>();
        String query = "SELECT _id, wp_id, title, version, thumbnailType, read, excerpt FROM POST WHERE type = '" + MenuTargetTypeEnum.POST + "' and title like ? order by createtime desc, version desc";
        Cursor c = getDatabaseInstance().rawQuery(query, new String[]{"%" + toMatch + "%"});

        while (c.moveToNext()) {
            posts.add(Post.constructPostFromDBCursorLight(c));
        }
        c.close();
        return posts;
    }

    /**
     * Returns the full row, built by constructPostFromDBCursor, or null when no row has that
     * wp_id. If several rows share the wp_id, for example an external and a regular post, the
     * first one the query returns wins.
     */
    public Post getPostByWpId(long wpId){
        Log.d(TAG, "getPostByWpId: ");
        Post post = null;
        String query = "SELECT * FROM POST WHERE wp_id =  " + wpId;
        SQLiteDatabase db = getDatabaseInstance();
        Cursor c = db.rawQuery(query, null);
        if (c.moveToFirst()) {
            post = Post.constructPostFromDBCursor(c);
        }
        c.close();
        return post;
    }

    /**
     * Reading the integer column with getString gives its decimal text, for example "42", which is
     * the form savePosts compares against. External posts are left out.
     */
    public HashSet<String> getExistingPostIds() {
        Log.d(TAG, "getExistingPostIds: ");
        HashSet<String> ids = new HashSet<>();
        Cursor c = getDatabaseInstance().rawQuery("SELECT wp_id FROM POST where type != 'EXTERNAL_POST'", null);
        while (c.moveToNext()) {
            ids.add(c.getString(0));
        }
        c.close();
        return ids;
    }

    /**
     * Maps each wp_id to its version text. If the same wp_id appears twice, the row read last
     * decides the value.
     */
    public HashMap<String, String> getExistingPostIdsWithVersions() {
        Log.d(TAG, "getExistingPostIdsWithVersions: ");
        HashMap<String,String> ids = new HashMap<>();
        Cursor c = getDatabaseInstance().rawQuery("SELECT wp_id, version FROM POST where type != 'EXTERNAL_POST'", null);
        while (c.moveToNext()) {
            ids.put(c.getString(0),c.getString(1));
        }
        c.close();
        return ids;
    }


    /**
     * Builds one placeholder per id and binds the ids: {"5","9"} gives "(?, ?, )", and the replace
     * turns it into "(?, ?)". An empty set leaves "()", which SQLite accepts and which deletes
     * nothing. Only POST rows are removed; thumbnails, galleries, custom fields and term links
     * filed under those wp_ids remain.
     */
    public void deletePosts(HashSet<String> postsToDelete) {
        Log.d(TAG, "deletePosts: ");
        String ids = "(";
        ArrayList<Object> idArgs = new ArrayList<>();
        Iterator<String> iterator = postsToDelete.iterator();
        while(iterator.hasNext()){
            idArgs.add(iterator.next());
            ids += "?, ";
        }
        ids += ")";
        ids = ids.replace(", )",")");
        SQLiteDatabase db = getDatabaseInstance();
        db.execSQL("DELETE FROM POST where wp_id in " + ids, idArgs.toArray());
    }

    public Post getPostByUrl(String url) {
        Log.d(TAG, "getPostByUrl: ");
        Post post = null;
        String httpsUrl = url;
        if(url!=null){
            if(url.startsWith("http://")){
                httpsUrl = url.replace("http:","https:");
            }
        }
        String otherSchemeUrl = httpsUrl;
        if(url!=null){
            if(url.startsWith("https://")){
                otherSchemeUrl = url.replace("https:","http:");
            }
        }
        // Sorting by content descending puts rows with content ahead of rows whose content is
        // NULL, so the first row taken prefers a post that has a body.
        Cursor c = getDatabaseInstance().rawQuery("SELECT * FROM POST WHERE websiteUrl =  ? or websiteUrl =  ? order by content desc", new String[]{String.valueOf(url), String.valueOf(otherSchemeUrl)});
        if (c.moveToFirst()) {
            post = Post.constructPostFromDBCursor(c);
        }
        c.close();
        return post;
    }

    /**
     * Each image row keeps both the gallery row id and the post wp_id. The size string lets
     * several size variants of the same image_index sit in the same gallery.
     */
    private void saveGalleryImage(long galleryId,long postWpId,GalleryImage image){
        Log.d(TAG, "saveGalleryImage: ");
        ContentValues values = new ContentValues();
        values.put("post_wpid",postWpId);
        values.put("gallery_id",galleryId);
        values.put("image_index",image.index);
        values.put("url",image.url);
        values.put("size",image.size);
        values.put("width",image.width);
        values.put("height",image.height);
        getDatabaseInstance().insert("POST_GALLERY_IMAGE",null,values);
    }

    /**
     * Returns the new row id, which saveGalleryImage stores as gallery_id, or -1 when the insert
     * fails.
     */
    private long saveGallery(long postWpId, Gallery gallery) {
        Log.d(TAG, "saveGallery: ");
        ContentValues values = new ContentValues();
        values.put("post_wpid",postWpId);
        values.put("gallery_index",gallery.index);
        return getDatabaseInstance().insert("POST_GALLERY",null,values);
    }

    /**
     * The argument is matched against post_wpid, so it must be a post wp_id. Each gallery runs its
     * own image query, and only images whose size is 'large' are loaded. Ids are read with getInt.
     */
    public ArrayList<Gallery> getPostGalleries(long postId) {
        Log.d(TAG, "getPostGalleries: ");
        ArrayList<Gallery> galleries = new ArrayList<>();
        SQLiteDatabase db = getDatabaseInstance();
        Cursor cGallery = db.rawQuery("SELECT * FROM POST_GALLERY WHERE post_wpid =  " + postId, null);
        while (cGallery.moveToNext()) {
            Gallery gallery = new Gallery();
            gallery.id = cGallery.getInt(cGallery.getColumnIndex("_id"));
            gallery.index = cGallery.getInt(cGallery.getColumnIndex("gallery_index"));
            gallery.postWpId = cGallery.getInt(cGallery.getColumnIndex("post_wpid"));
            gallery.images = new ArrayList<>();
            Cursor cImage = db.rawQuery("SELECT * FROM POST_GALLERY_IMAGE WHERE size='large' AND gallery_id=" + gallery.id, null);
            while (cImage.moveToNext()) {
                GalleryImage image = new GalleryImage();
                image.id = cImage.getInt(cImage.getColumnIndex("_id"));
                image.postWpId = cImage.getInt(cImage.getColumnIndex("post_wpid"));
                image.galleryId = cImage.getInt(cImage.getColumnIndex("gallery_id"));
                image.index = cImage.getInt(cImage.getColumnIndex("image_index"));
                image.url = cImage.getString(cImage.getColumnIndex("url"));
                // The pattern drops a "-WIDTHxHEIGHT" suffix before the extension:
                // "photo-300x200.jpg" becomes "photo.jpg". replaceAll applies it anywhere in the
                // URL.
                image.url = image.url.replaceAll("-[0-9]+x[0-9]+\\.jpg", ".jpg");//fix de l'url
                image.url = image.url.replaceAll("-[0-9]+x[0-9]+\\.png", ".png");//fix de l'url
                image.width = cImage.getString(cImage.getColumnIndex("width"));
                image.height = cImage.getString(cImage.getColumnIndex("height"));
                gallery.images.add(image);
            }
            cImage.close();
            galleries.add(gallery);
        }
        cGallery.close();
        return galleries;
    }

    /**
     * Finds another size variant of an image already loaded by getPostGalleries, using its index,
     * post wp_id and gallery id. The loop keeps the last matching row, and the result is null when
     * none matches.
     */
    public String getPostGalleryImageUrl(String size, GalleryImage galleryImage) {
        Log.d(TAG, "getPostGalleryImageUrl: ");
        SQLiteDatabase db = getDatabaseInstance();
        String query = "SELECT url FROM POST_GALLERY_IMAGE WHERE size = ? AND image_index = " + galleryImage.index + " AND post_wpid = " + galleryImage.postWpId + " AND gallery_id = " + galleryImage.galleryId;
        Cursor c = db.rawQuery(query, new String[]{String.valueOf(size)});
        String url = null;
        while (c.moveToNext()) {
            url = c.getString(c.getColumnIndex("url"));
        }
        c.close();
        return url;
    }

    private long saveACF(long postWpId, String key, String value) {
        Log.d(TAG, "saveACF: ");
        ContentValues values = new ContentValues();
        values.put("post_wpid",postWpId);
        values.put("key",key);
        values.put("value",value);
        return getDatabaseInstance().insert("POST_ACF",null,values);
    }

    /**
     * Builds a key-to-value map from the post's custom fields, matched on post wp_id. If a key
     * occurs twice, the row read last wins. The map is empty when the post has none.
     */
    public HashMap<String,String> getACF(long postId) {
        Log.d(TAG, "getACF: ");
        HashMap<String,String> keyValues = new HashMap<>();
        SQLiteDatabase db = getDatabaseInstance();
        Cursor cACF = db.rawQuery("SELECT key, value FROM POST_ACF WHERE post_wpid =  " + postId, null);
        while (cACF.moveToNext()) {
            keyValues.put(cACF.getString(cACF.getColumnIndex("key")),cACF.getString(cACF.getColumnIndex("value")));
        }
        cACF.close();
        return keyValues;
    }

    /**
     * Callers in this class pass the post's wp_id as postId, which is what getPostThumbnailsUrl
     * later matches post_id against.
     */
    private long savePostThumbnail(long postId, Thumbnail thumbnail) {
        Log.d(TAG, "savePostThumbnail: ");
        ContentValues values = new ContentValues();
        values.put("size", thumbnail.size);
        values.put("width", thumbnail.width);
        values.put("height", thumbnail.height);
        values.put("url", thumbnail.url);
        values.put("post_id", postId);
        return getDatabaseInstance().insert("POST_THUMBNAIL", null, values);

    }

    /**
     * Returns the URL of the first thumbnail row with that exact size text for the post wp_id, or
     * null when none exists.
     */
    public String getPostThumbnailsUrl(String size, long postId) {
        Log.d(TAG, "getPostThumbnailsUrl: " + "size:"+size);
        Log.d(TAG, "getPostThumbnailsUrl: " + "postWpId:"+postId);
        SQLiteDatabase db = getDatabaseInstance();
        String query = "SELECT url FROM POST_THUMBNAIL WHERE size = ? AND post_id=" + postId;
        Cursor c = db.rawQuery(query, new String[]{String.valueOf(size)});
        String url = null;
        if (c.moveToFirst()) {
            int urlIndex = c.getColumnIndex("url");
            url = c.getString(urlIndex);
        }
        c.close();
        Log.d(TAG, "getPostThumbnailsUrl: " + "url:"+url);
        return url;
    }

    /**
     * Only two cases give a count. A PAGE whose termType is "blogpage" counts every unread
     * POST-typed post. A TERM counts unread posts linked through TERM_POST to termId, which is
     * compared with id_term. Every other menu element gets 0.
     */
    int getNbNoRead(MenuElement menuItem) {
        Log.d(TAG, "getNbNoRead: ");
        int nbNoRead = 0;
        SQLiteDatabase db = getDatabaseInstance();
        if (menuItem.getTargetType().equals(MenuTargetTypeEnum.PAGE)) {
            if (menuItem.getDinoMenuItem().termType.equals("blogpage")) {
                Cursor cPost = db.rawQuery("SELECT DISTINCT count(*) FROM POST WHERE type = '" + MenuTargetTypeEnum.POST.toString() + "' AND read = 0", null);
                if (cPost.moveToFirst()) {
                    nbNoRead = cPost.getInt(0);
                }
                cPost.close();
            }
        }
        if (menuItem.getTargetType().equals(MenuTargetTypeEnum.TERM)) {
            // count(*) counts joined rows, so each stored link of an unread post to this term adds
            // one.
            Cursor cTerm = db.rawQuery("SELECT DISTINCT count(*) FROM POST p, TERM_POST tp where tp.id_post = p.wp_id and tp.id_term = " + menuItem.getDinoMenuItem().termId + " and p.read = 0", null);
            if (cTerm.moveToFirst()) {
                nbNoRead = cTerm.getInt(0);
            }
            cTerm.close();
        }
        return nbNoRead;
    }

    /**
     * Counts unread rows of every type, including external posts and pages, unlike the POST-only
     * counts in getNbNoRead.
     */
    int getNbPostNotRead() {
        Log.d(TAG, "getNbPostNotRead: ");
        int nbPostNotRead = 0;
        String query = "SELECT count(*) FROM POST p where read = 0";
        Cursor cPost = getDatabaseInstance().rawQuery(query, null);
        if (cPost.moveToFirst()) {
            nbPostNotRead = cPost.getInt(0);
        }
        cPost.close();
        return nbPostNotRead;
    }

    /**
     * Every row with this wp_id is marked read, then the badge is refreshed. A null wpId builds
     * "wp_id = null", which matches no row.
     */
    public void markPostAsRead(Long wpId, Context context) {
        Log.d(TAG, "markPostAsRead: ");
        SQLiteDatabase db = getDatabaseInstance();
        ContentValues values = new ContentValues();
        values.put("read", 1);
        db.update("POST",values,"wp_id = "+ wpId,null);
        BadgeUtils.updateBadgeNumber(context);
    }

    /**
     * Marks every POST row read regardless of type, then refreshes the badge.
     */
    public void markAllPostAsRead(Context context) {
        Log.d(TAG, "markAllPostAsRead: ");
        SQLiteDatabase db = getDatabaseInstance();
        ContentValues values = new ContentValues();
        values.put("read", 1);
        db.update("POST",values,null,null);
        BadgeUtils.updateBadgeNumber(context);
    }

    /**
     * Appends every item inside one transaction without removing earlier rows, so existing
     * MENUITEM rows remain unless deleteExistingMenus or clearPostsAndMenus ran first. The order
     * of the list becomes the _id order that the child and top-level queries sort by.
     */
    public void saveMenus(ArrayList<DinoMenuItem> menus) {
        Log.d(TAG, "saveMenus: ");
        SQLiteDatabase db = getDatabaseInstance();
        openTransaction();
        for (DinoMenuItem menu : menus) {
            saveMenu(menu);
        }
        closeTransaction();
    }

    private long saveMenu(DinoMenuItem menu) {
        Log.d(TAG, "saveMenu: ");
        ContentValues values = new ContentValues();
        values.put("wp_id", menu.wpId);
        values.put("id_page", menu.pageId);
        values.put("id_post", menu.postId);
        values.put("id_term", menu.termId);
        values.put("term_type", menu.termType);
        values.put("is_external_web", menu.isExternalWeb);
        values.put("id_parent", menu.parentId);
        values.put("title", menu.title);
        values.put("url", menu.url);
        return getDatabaseInstance().insert("MENUITEM", null, values);
    }

    /**
     * Matches the URL exactly, without the http/https variant that getPostByUrl tries. Returns the
     * first match or null.
     */
    public DinoMenuItem getMenuByUrl(String url) {
        Log.d(TAG, "getMenuByUrl: ");
        DinoMenuItem menuItem = null;
        String query = "SELECT *  FROM MENUITEM WHERE url = ?";
        Cursor c = getDatabaseInstance().rawQuery(query, new String[]{String.valueOf(url)});
        if (c.moveToFirst()) {
            menuItem = DinoMenuItem.constructWPMenuFromDBCursor(c);
        }
        c.close();
        return menuItem;
    }

    /**
     * Returns the items whose id_parent equals this item's wp_id, in the order they were saved.
     */
    public ArrayList<DinoMenuItem> getMenuFistonsOf(DinoMenuItem menuElement) {
        Log.d(TAG, "getMenuFistonsOf: ");
        ArrayList<DinoMenuItem> menuItems = new ArrayList<>();
        String query = "SELECT *  FROM MENUITEM where id_parent =" + menuElement.wpId + " order by _id asc";
        Cursor c = getDatabaseInstance().rawQuery(query, null);
        while (c.moveToNext()) {
            menuItems.add(DinoMenuItem.constructWPMenuFromDBCursor(c));
        }
        c.close();
        return menuItems;
    }

    /**
     * Top-level items are those stored with id_parent 0, returned in the order they were saved.
     */
    public ArrayList<DinoMenuItem> getMenuItemWithoutParent() {
        Log.d(TAG, "getMenuItemWithoutParent: ");
        ArrayList<DinoMenuItem> menuItems = new ArrayList<>();
        Cursor c = getDatabaseInstance().rawQuery("SELECT *  FROM MENUITEM where id_parent = 0 order by _id asc", null);
        while (c.moveToNext()) {
            menuItems.add(DinoMenuItem.constructWPMenuFromDBCursor(c));
        }
        c.close();
        return menuItems;
    }

    public ArrayList<Long> getTermMenuItems() {
        Log.d(TAG, "getTermMenuItems: ");
        ArrayList<Long> menuItems = new ArrayList<>();
        Cursor c = getDatabaseInstance().rawQuery("SELECT * FROM MENUITEM where id_term > 0 order by _id asc", null);
        while (c.moveToNext()) {
            // Position 4 is id_term in MENUITEM_CREATE's order (_id, wp_id, id_page, id_post,
            // id_term), so this returns the term ids of term menu items.
            menuItems.add(c.getLong(4));
        }
        c.close();
        return menuItems;
    }

    public void deleteExistingMenus() {
        Log.d(TAG, "deleteExistingMenus: ");
        getDatabaseInstance().execSQL("DELETE FROM MENUITEM");
    }

    /**
     * Reads only the first row and returns null when the table is empty. topicsenabled maps 1 to
     * true; a NULL column reads as 0 and gives false.
     */
    public Configuration getConfig() {
        Log.d(TAG, "getConfig: ");
        Configuration config = null;
        SQLiteDatabase db = getDatabaseInstance();
        Cursor c = db.rawQuery("SELECT * FROM CONFIGURATION", null);
        if (c.moveToFirst()) {
            config = new Configuration();
            config.id = c.getLong(c.getColumnIndex("_id"));
            config.mainColor = c.getString(c.getColumnIndex("maincolor"));
            config.secondaryColor = c.getString(c.getColumnIndex("secondarycolor"));
            config.textColor = c.getString(c.getColumnIndex("textcolor"));
            config.splashColor = c.getString(c.getColumnIndex("splashcolor"));
            config.backgroundColor = c.getString(c.getColumnIndex("backgroundcolor"));
            config.textMenuColor = c.getString(c.getColumnIndex("textmenucolor"));
            config.recyclerViewBackgroundColor = c.getString(c.getColumnIndex("recyclerviewbackgroundcolor"));
            config.jquery = c.getString(c.getColumnIndex("jquery"));
            config.youtubejs = c.getString(c.getColumnIndex("youtubejs"));
            config.workonimagejs = c.getString(c.getColumnIndex("workonimagejs"));
            config.galleryjs = c.getString(c.getColumnIndex("galleryjs"));
            config.customjs = c.getString(c.getColumnIndex("customjs"));
            config.customcss = c.getString(c.getColumnIndex("customcss"));
            config.topicsEnabled = c.getInt(c.getColumnIndex("topicsenabled")) == 1;
            try {
                // valueOf throws on a NULL or unknown text, and the catch turns both into
                // DISABLED.
                config.readStatusMode = ReadStatusMode.valueOf(c.getString(c.getColumnIndex("readstatusmode")));
            } catch (Exception ex) {
                config.readStatusMode = ReadStatusMode.DISABLED;
            }
            config.splashVersion =  c.getInt(c.getColumnIndex("splashversion"));
            config.navheaderVersion =  c.getInt(c.getColumnIndex("navheaderversion"));
            config.placeholderVersion =  c.getInt(c.getColumnIndex("placeholderversion"));
            config.menuLangs = new ArrayList<>();
            try {
                // Expects the form written by saveConfig, such as {"menulangs":["fr","en"]}, which
                // yields the list [fr, en]. A NULL, empty or malformed value is caught and leaves
                // an empty list.
                JSONArray menulangsJsonArray = new JSONObject(c.getString(c.getColumnIndex("menulangs"))).getJSONArray("menulangs");
                if(menulangsJsonArray!=null) {
                    for (int i = 0; i < menulangsJsonArray.length(); i++) {
                        config.menuLangs.add(menulangsJsonArray.getString(i));
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
                config.menuLangs = new ArrayList<>();
            }
        }
        c.close();
        return config;
    }

    /**
     * Replaces the whole configuration row. Text fields that are null or "" are left out of the
     * insert, so those columns end up NULL rather than keeping earlier values, because the old row
     * is deleted first. readStatusMode must not be null, since toString is called on it.
     */
    public long saveConfig(Configuration config) {
        Log.d(TAG, "saveConfig: ");
        SQLiteDatabase db = getDatabaseInstance();
        ContentValues values = new ContentValues();
        if(config.mainColor!=null){
            if(!config.mainColor.equals("")){
                values.put("maincolor", config.mainColor);
            }
        }
        if(config.secondaryColor!=null){
            if(!config.secondaryColor.equals("")){
                values.put("secondarycolor", config.secondaryColor);
            }
        }
        if(config.textColor!=null){
            if(!config.textColor.equals("")){
                values.put("textcolor", config.textColor);
            }
        }
        if(config.splashColor!=null){
            if(!config.splashColor.equals("")){
                values.put("splashcolor", config.splashColor);
            }
        }
        if(config.backgroundColor!=null){
            if(!config.backgroundColor.equals("")){
                values.put("backgroundcolor", config.backgroundColor);
            }
        }
        if(config.textMenuColor!=null){
            if(!config.textMenuColor.equals("")){
                values.put("textmenucolor", config.textMenuColor);
            }
        }
        if(config.recyclerViewBackgroundColor!=null){
            if(!config.recyclerViewBackgroundColor.equals("")){
                values.put("recyclerviewbackgroundcolor", config.recyclerViewBackgroundColor);
            }
        }
        if(config.jquery!=null){
            if(!config.jquery.equals("")){
                values.put("jquery", config.jquery);
            }
        }
        if(config.youtubejs!=null){
            if(!config.youtubejs.equals("")){
                values.put("youtubejs", config.youtubejs);
            }
        }
        if(config.workonimagejs!=null){
            if(!config.workonimagejs.equals("")){
                values.put("workonimagejs", config.workonimagejs);
            }
        }
        if(config.galleryjs!=null){
            if(!config.galleryjs.equals("")){
                values.put("galleryjs", config.galleryjs);
            }
        }
        if(config.customjs!=null){
            if(!config.customjs.equals("")){
                values.put("customjs", config.customjs);
            }
        }
        if(config.customcss!=null){
            if(!config.customcss.equals("")){
                values.put("customcss", config.customcss);
            }
        }
        values.put("topicsenabled", config.topicsEnabled);
        values.put("readstatusmode", config.readStatusMode.toString());
        values.put("splashversion", config.splashVersion);
        values.put("navheaderversion", config.navheaderVersion);
        values.put("placeholderversion", config.placeholderVersion);
        try {
            JSONObject menuLangsJsonObject = new JSONObject();
            menuLangsJsonObject.put("menulangs",new JSONArray(config.menuLangs));
            values.put("menulangs", menuLangsJsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            // An empty string here reads back in getConfig as an empty language list.
            values.put("menulangs", "");
        }
        // The delete and the insert are separate statements with no transaction, which together
        // keep the table at a single row. Returns the new row id, or -1 on failure.
        db.execSQL("DELETE FROM CONFIGURATION");
        return db.insert("CONFIGURATION", null, values);
    }

    /**
     * After this, getConfig returns null until saveConfig runs again.
     */
    public void deleteExistingConfig() {
        Log.d(TAG, "deleteExistingConfig: ");
        getDatabaseInstance().execSQL("DELETE FROM CONFIGURATION");
    }

    /**
     * Columns 0 to 6 are read by position in TERM_CREATE's order, and notifiable by name. The next
     * two methods use the same mapping and must change with it.
     */
    public ArrayList<Term> getAllTerms() {
        Log.d(TAG, "getAllTerms: ");
        SQLiteDatabase db = getDatabaseInstance();
        ArrayList<Term> terms = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT * FROM TERM", null);
        while (c.moveToNext()) {
            Term term = new Term();
            term.id = c.getLong(0);
            term.wpId = c.getLong(1);
            term.name = c.getString(2);
            term.type = c.getString(3);
            term.isNotification = c.getInt(4) == 1;
            term.parentId = c.getInt(5);
            term.isSend = c.getInt(6) == 1;
            term.isNotifiable = c.getInt(c.getColumnIndex("notifiable")) == 1;
            terms.add(term);
        }
        c.close();
        return terms;
    }


    /**
     * Returns the terms stored with notifiable 1 whose parent column equals parentId.
     */
    public ArrayList<Term> getAllTermsNotifiableByParentId(long parentId) {
        Log.d(TAG, "getAllTermsNotifiableByParentId: ");
        SQLiteDatabase db = getDatabaseInstance();
        String query = "SELECT * FROM TERM WHERE notifiable = 1 AND parent = "+parentId;
        ArrayList<Term> terms = new ArrayList<>();
        Cursor c = db.rawQuery(query,null);
        while (c.moveToNext()) {
            Term term = new Term();
            term.id = c.getLong(0);
            term.wpId = c.getLong(1);
            term.name = c.getString(2);
            term.type = c.getString(3);
            term.isNotification = c.getInt(4) == 1;
            term.parentId = c.getInt(5);
            term.isSend = c.getInt(6) == 1;
            term.isNotifiable = c.getInt(c.getColumnIndex("notifiable")) == 1;
            terms.add(term);
        }
        c.close();
        return terms;
    }

    public ArrayList<Term> getAllTermsByParentId(long parentId) {
        Log.d(TAG, "getAllTermsByParentId: ");
        SQLiteDatabase db = getDatabaseInstance();
        String query = "SELECT * FROM TERM WHERE parent = "+parentId;
        ArrayList<Term> terms = new ArrayList<>();
        Cursor c = db.rawQuery(query,null);
        while (c.moveToNext()) {
            Term term = new Term();
            term.id = c.getLong(0);
            term.wpId = c.getLong(1);
            term.name = c.getString(2);
            term.type = c.getString(3);
            term.isNotification = c.getInt(4) == 1;
            term.parentId = c.getInt(5);
            term.isSend = c.getInt(6) == 1;
            term.isNotifiable = c.getInt(c.getColumnIndex("notifiable")) == 1;
            terms.add(term);
        }
        c.close();
        return terms;
    }

    /**
     * Returns the first term with this wp_id or null, built by constructTermFromDbCursor.
     */
    public Term getTermByWpId(long wpId) {
        Log.d(TAG, "getTermByWpId: " + "wpId:"+wpId);
        Term term = null;
        SQLiteDatabase db = getDatabaseInstance();
        Cursor c = db.rawQuery("SELECT *  FROM TERM WHERE wp_id =  " + wpId, null);
        if (c.moveToFirst()) {
            term = Term.constructTermFromDbCursor(c);
        }
        c.close();
        Log.d(TAG, "getTermByWpId: " + "term : " + term);
        return term;
    }

    /**
     * Always inserts without looking for an existing row with this wp_id, so saving the same term
     * twice stores two rows. Booleans are stored as 1 or 0. Returns the row id, or -1 when the
     * insert fails.
     */
    public long saveTerm(Term term) {
        Log.d(TAG, "saveTerm: ");
        ContentValues values = new ContentValues();
        values.put("wp_id", term.wpId);
        values.put("name", term.name);
        values.put("type", term.type);
        values.put("isNotification", term.isNotification);
        values.put("parent", term.parentId);
        values.put("send", term.isSend);
        values.put("notifiable", term.isNotifiable);
        long id = getDatabaseInstance().insert("TERM", null, values);
        Log.v("App", "TERM saved, id = " + id);
        return id;
    }

    /**
     * Finds the row by its local _id, so the term must come from a read in this class, not only
     * carry a wp_id.
     */
    public void updateTerm(Term term) {
        Log.d(TAG, "updateTerm: ");
        SQLiteDatabase db = getDatabaseInstance();
        ContentValues values = new ContentValues();
        values.put("wp_id", term.wpId);
        values.put("name", term.name);
        values.put("type", term.type);
        values.put("isNotification", term.isNotification);
        values.put("parent", term.parentId);
        values.put("send", term.isSend);
        values.put("notifiable", term.isNotifiable);
        db.update("TERM",values,"_id = "+ term.id,null);
    }

    /**
     * The joins elsewhere compare id_term with TERM.wp_id and id_post with POST.wp_id, so both ids
     * passed in need to be wp_ids for the link to be found.
     */
    public long saveTermPost(int termId, int postId, int orderForTerm) {
        Log.d(TAG, "saveTermPost: ");
        ContentValues values = new ContentValues();
        values.put("id_term", termId);
        values.put("id_post", postId);
        values.put("order_for_term", orderForTerm);
        return getDatabaseInstance().insert("TERM_POST", null, values);
    }

    /**
     * Same light column set and ordering as getAllPost, but for rows typed EXTERNAL_POST.
     */
    public ArrayList<Post> getAllExternalPosts() {
        Log.d(TAG, "getAllExternalPosts: ");
        ArrayList<Post> posts = new ArrayList<>();
        String query = "SELECT _id, wp_id, title, version, thumbnailType, read, excerpt FROM POST WHERE type='EXTERNAL_POST' order by createtime desc, version desc";
        Cursor c = getDatabaseInstance().rawQuery(query, null);

        long start = System.currentTimeMillis();
        Log.d("PERF", "Start" + Calendar.getInstance().getTimeInMillis());
        Log.d("PERF", "Size" + c.getCount());
        while (c.moveToNext()) {
            posts.add(Post.constructPostFromDBCursorLight(c));
        }

        Log.d("PERF", "duration " + (System.currentTimeMillis() - start));
        c.close();
        return posts;
    }

    /**
     * Clears the links together with the terms, since links to removed terms would no longer join
     * to anything.
     */
    public void deleteExistingTerms() {
        Log.d(TAG, "deleteExistingTerms: ");
        SQLiteDatabase db = getDatabaseInstance();
        db.execSQL("DELETE FROM TERM");
        db.execSQL("DELETE FROM TERM_POST");
    }

    /**
     * Removes the links by the term's wp_id, matching what saveTermPost stores in id_term.
     */
    public void deleteTermPost(Term term) {
        Log.d(TAG, "deleteTermPost: ");
        SQLiteDatabase db = getDatabaseInstance();
        String query = "DELETE FROM TERM_POST WHERE id_term="+term.wpId;
        db.execSQL(query);
    }

    /**
     * The thumbnail and link deletes pick their rows through a subquery on POST, so they have to
     * run before the POST rows are deleted. Gallery and custom-field rows of external posts are
     * not removed here.
     */
    public void deleteExternalPost() {
        Log.d(TAG, "deleteExternalPost.. ");
        SQLiteDatabase db = getDatabaseInstance();
        db.execSQL("DELETE FROM POST_THUMBNAIL WHERE post_id in (select wp_id from POST where type='EXTERNAL_POST')");
        db.execSQL("DELETE FROM TERM_POST WHERE id_post in (select wp_id from POST where type='EXTERNAL_POST')");
        db.execSQL("DELETE FROM POST WHERE type='EXTERNAL_POST'");
    }

    /**
     * A max of 0 means no limit.
     */
    public ArrayList<Post> getAllPostForTerm(Term term) {
        return getAllPostForTerm(term, 0);
    }

    /**
     * When max is positive, a LIMIT keeps only the newest max posts of the term; for example, max
     * 5 returns five. Zero or a negative max returns them all.
     */
    public ArrayList<Post> getAllPostForTerm(Term term, int max) {
        Log.d(TAG, "getAllPostForTerm: ");
        ArrayList<Post> posts = new ArrayList<>();
        Cursor c = null;
        String query;
        if(max>0){
            query = "SELECT p._id, p.wp_id, p.version, p.title, p.thumbnailType, p.read, p.excerpt FROM POST p, TERM_POST tp where p.wp_id = tp.id_post and tp.id_term = " + term.wpId + "  order by p.createtime desc, p.version desc LIMIT "+max;
        }else{
            query = "SELECT p._id, p.wp_id, p.version, p.title, p.thumbnailType, p.read, p.excerpt FROM POST p, TERM_POST tp where p.wp_id = tp.id_post and tp.id_term = " + term.wpId + "  order by p.createtime desc, p.version desc";
        }
        c = getDatabaseInstance().rawQuery(query, null);
        while (c.moveToNext()) {
            posts.add(Post.constructPostFromDBCursorLight(c));
        }
        c.close();
        return posts;
    }

    public ArrayList<Term> getAllTermsByPostWpId(long postId) {
        Log.d(TAG, "getAllTermsByPostWpId: ");
        ArrayList<Term> terms = new ArrayList<>();
        // The column list follows TERM_CREATE's order, so constructTermFromDbCursor gets the same
        // layout as with the SELECT * in getTermByWpId.
        Cursor c = getDatabaseInstance().rawQuery("SELECT t._id, t.wp_id, t.name, t.type, t.isNotification, t.parent, t.send, t.notifiable FROM TERM t, TERM_POST tp where tp.id_term = t.wp_id and tp.id_post = " + postId, null);
        while (c.moveToNext()) {
            terms.add(Term.constructTermFromDbCursor(c));
        }
        c.close();
        return terms;
    }

    /**
     * True only when both the link and the POST row exist; a link whose post has been deleted
     * gives false.
     */
    public boolean postBelongsToTerm(long termWpId, long postWpId) {
        Log.d(TAG, "postBelongsToTerm: ");
        String query = "SELECT * FROM POST p, TERM_POST tp WHERE p.wp_id = tp.id_post AND tp.id_term = " + termWpId + " AND p.wp_id = " + postWpId;
        Cursor c = getDatabaseInstance().rawQuery(query, null);
        if (c.moveToNext()) {
            c.close();
            return true;
        }
        c.close();
        return false;
    }

    /**
     * Exact match on name, where SQLite's = is case-sensitive. Returns the first match's wp_id, or
     * -1 when no term has that name.
     */
    public long getTermWpIdByName(String termName) {
        Log.d(TAG, "getTermWpIdByName: ");
        long termWpId = -1;
        String query = "SELECT wp_id FROM TERM t WHERE name = ?";
        Cursor c = getDatabaseInstance().rawQuery(query, new String[]{String.valueOf(termName)});
        if (c.moveToFirst()) {
            termWpId = c.getLong(0);
        }
        c.close();
        return termWpId;
    }

    /**
     * onCreate and onUpgrade pass the database being opened, while null means the shared
     * connection. Always inserts, even when the key already has a row.
     */
    private MySetting createSetting(SQLiteDatabase db, MySetting setting) {
        Log.d(TAG, "createSetting: ");
        SQLiteDatabase targetDb;
        if(db==null){
            targetDb = getDatabaseInstance();
        }else{
            targetDb = db;
        }
        ContentValues values = new ContentValues();
        values.put("key",setting.getKey());
        values.put("value",setting.getValue());
        targetDb.insert("SETTING",null,values);
        return setting;
    }

    /**
     * Changes every row with this key and never inserts, so a key that has no row is ignored. The
     * rows created by this class are the four version keys and oldDbVersion.
     */
    public void updateSetting(String key, String value) {
        Log.d(TAG, "updateSetting: ");
        SQLiteDatabase db = getDatabaseInstance();
        ContentValues values = new ContentValues();
        values.put("value", value);
        db.update("SETTING",values,"key = ?",new String[]{String.valueOf(key)});
    }

    /**
     * Reads columns 0 to 2 by position (_id, key, value), in SETTING_CREATE's order. Returns the
     * first row for the key, or null when none exists.
     */
    public MySetting getSetting(String key){
        Log.d(TAG, "getSetting: ");
        MySetting setting = null;
        SQLiteDatabase db = getDatabaseInstance();
        String query = "SELECT * FROM SETTING where key = ?";
        Cursor c = db.rawQuery(query, new String[]{String.valueOf(key)});
        if(c.moveToFirst()){
            setting = new MySetting();
            setting.setId(c.getLong(0));
            setting.setKey(c.getString(1));
            setting.setValue(c.getString(2));
        }
        c.close();
        return setting;
    }

}
