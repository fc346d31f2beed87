/*
 * Serializable post record built from a database cursor by column name, either in full or in a
 * light form with only listing fields. Galleries and advanced custom fields are fetched lazily
 * through DinoDatabaseUtils on first request and then cached on the object. Equality and hashing
 * both use the pair of local id and wpId, so they stay consistent with each other.
 */
package com.dradedor.dinoappsdk.domains;

import android.content.Context;
import android.database.Cursor;

import com.dradedor.dinoappsdk.enums.MenuTargetTypeEnum;
import com.dradedor.dinoappsdk.utils.DinoDatabaseUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class Post implements Serializable{
    public int id;
    public long wpId;
    public String title;
    public String content;
    public String version;
    public String createTime;
    public String excerpt;
    public ArrayList<Thumbnail> thumbnails;
    public boolean isRead = false;
    public boolean hasContent;
    public String thumbnailType;
    public String websiteUrl;
    public MenuTargetTypeEnum type;
    public Boolean isBlogPage;
    public boolean isContact;
    public String contactTexte;
    public String contactEmail;
    public String contactTelephone;
    public String contactLatitude;
    public String contactLongitude;
    /**
     * Lazy caches; neither cursor factory fills them, so they start null.
     */
    private ArrayList<Gallery> galleries;
    private HashMap<String, String> advancedCustomFields;
    public boolean isPoll;
    public String pollQuestion;
    public String pollAnswer;

    /**
     * Looks up each column by name, so column order doesn't matter, but every named column must be
     * in the query's projection; getColumnIndex returns -1 for a missing name.
     */
    public static Post constructPostFromDBCursor(Cursor cursor) {
        Post post = new Post();
        post.id = cursor.getInt(cursor.getColumnIndex("_id"));
        post.wpId = cursor.getLong(cursor.getColumnIndex("wp_id"));
        post.content = cursor.getString(cursor.getColumnIndex("content"));
        post.excerpt = cursor.getString(cursor.getColumnIndex("excerpt"));
        post.isRead = cursor.getInt(cursor.getColumnIndex("read")) == 1;
        post.thumbnailType = cursor.getString(cursor.getColumnIndex("thumbnailType"));
        post.title = cursor.getString(cursor.getColumnIndex("title"));
        // A null title becomes "" so display code can use it directly.
        if (post.title == null) post.title = "";
        // The stored text is upper-cased and must name a MenuTargetTypeEnum constant (e.g. "abc"
        // is looked up as "ABC"). Unknown text throws IllegalArgumentException, and a null column
        // throws NullPointerException.
        post.type = MenuTargetTypeEnum.valueOf(cursor.getString(cursor.getColumnIndex("type")).toUpperCase());
        post.version = cursor.getString(cursor.getColumnIndex("version"));
        post.websiteUrl= cursor.getString(cursor.getColumnIndex("websiteUrl"));
        // Integer flags: only 1 is true. isBlogPage is therefore never null when built here.
        post.isBlogPage= cursor.getInt(cursor.getColumnIndex("isBlogPage")) == 1;
        post.hasContent = cursor.getInt(cursor.getColumnIndex("hascontent")) == 1;
        post.isContact = cursor.getInt(cursor.getColumnIndex("isContact")) == 1;
        post.contactTexte = cursor.getString(cursor.getColumnIndex("contacttexte"));
        post.contactLatitude = cursor.getString(cursor.getColumnIndex("contactlatitude"));
        post.contactLongitude = cursor.getString(cursor.getColumnIndex("contactlongitude"));
        post.contactTelephone = cursor.getString(cursor.getColumnIndex("contacttelephone"));
        post.contactEmail = cursor.getString(cursor.getColumnIndex("contactemail"));
        post.isPoll = cursor.getInt(cursor.getColumnIndex("isPoll")) == 1;
        post.pollQuestion = cursor.getString(cursor.getColumnIndex("pollQuestion"));
        post.pollAnswer = cursor.getString(cursor.getColumnIndex("pollAnswer"));

        return post;
    }

    /**
     * Light form for lists: content, type, website, contact and poll fields are left null or
     * false.
     */
    public static Post constructPostFromDBCursorLight(Cursor cursor) {
        Post post = new Post();
        post.id = cursor.getInt(cursor.getColumnIndex("_id"));
        post.wpId = cursor.getLong(cursor.getColumnIndex("wp_id"));
        post.isRead = cursor.getInt(cursor.getColumnIndex("read")) == 1;
        post.thumbnailType = cursor.getString(cursor.getColumnIndex("thumbnailType"));
        post.title = cursor.getString(cursor.getColumnIndex("title"));
        if (post.title == null) post.title = "";
        post.version = cursor.getString(cursor.getColumnIndex("version"));
        post.excerpt = cursor.getString(cursor.getColumnIndex("excerpt"));
        return post;
    }

    /**
     * Queries once, only while the cache is null and a context is given. With a null context it
     * returns whatever is cached, possibly null. setGalleries replaces the cache.
     */
    public ArrayList<Gallery> getGalleries(Context context) {
        if (galleries == null && context != null) {
            galleries = DinoDatabaseUtils.getInstance(context).getPostGalleries(wpId);
        }
        return galleries;
    }

    public void setGalleries(ArrayList<Gallery> galleries) {
        this.galleries = galleries;
    }

    public HashMap<String, String> getAdvancedCustomFields(Context context) {
        // Same lazy pattern as getGalleries: one getACF query keyed by wpId, then cached until
        // setAdvancedCustomFields replaces it.
        if (advancedCustomFields == null && context != null) {
            advancedCustomFields = DinoDatabaseUtils.getInstance(context).getACF(wpId);
        }
        return advancedCustomFields;
    }

    public void setAdvancedCustomFields(HashMap<String, String> advancedCustomFields) {
        this.advancedCustomFields = advancedCustomFields;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Post)) {
            return false;
        }
        Post post = (Post) obj;
        return this.id == post.id && this.wpId == post.wpId;
    }

    @Override
    public int hashCode() {
        // Folds the long wpId into an int the way Long.hashCode does (high half XOR low half). For
        // example, id 2 and wpId 5 give 31*2 + 5 = 67.
        int result = 31 * id;
        result = (int) (result + (this.wpId ^ (this.wpId >>> 32)));
        return result;
    }
}
