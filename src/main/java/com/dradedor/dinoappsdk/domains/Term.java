/*
 * Serializable category term read from a database row by column names, with a parent id and
 * notification, send and notifiable flags. The post list, child terms and nbParent are not set by
 * the cursor factory. getTopicUrl derives a per-term topic string from the base topic url stored
 * in preferences.
 */
package com.dradedor.dinoappsdk.domains;

import android.content.SharedPreferences;
import android.database.Cursor;

import com.dradedor.dinoappsdk.utils.AppInfos;

import java.io.Serializable;
import java.util.ArrayList;

public class Term  implements Serializable {
    public long id = -1;
    public long wpId = 0;
    public String name;
    public String type;
    public boolean isNotification;
    public long parentId = 0;
    public boolean isSend;
    public boolean isNotifiable;
    public ArrayList<Integer> posts;
    public ArrayList<Term> termSons;
    public int nbParent;

    public static Term constructTermFromDbCursor(Cursor cursor) {
        Term term = new Term();
        term.id = cursor.getLong(cursor.getColumnIndex("_id"));
        term.wpId = cursor.getLong(cursor.getColumnIndex("wp_id"));
        term.name = cursor.getString(cursor.getColumnIndex("name"));
        term.type = cursor.getString(cursor.getColumnIndex("type"));
        // Integer flags: only 1 is true.
        term.isNotification = cursor.getInt(cursor.getColumnIndex("isNotification")) == 1;
        term.parentId = cursor.getLong(cursor.getColumnIndex("parent"));
        term.isSend = (cursor.getInt(cursor.getColumnIndex("send")) == 1);
        term.isNotifiable = cursor.getInt(cursor.getColumnIndex("notifiable")) == 1;
        return term;
    }

    public String getTopicUrl(SharedPreferences prefs) {
        // Appends "-cat" and wpId to the base url from AppInfos. For example, base "t" and wpId 12
        // give "t-cat12". An empty base is returned as it is.
        String topicUrl = AppInfos.getTopicUrl(prefs);
        if (!topicUrl.equals("")) {
            topicUrl += "-cat" + this.wpId;
        }
        return topicUrl;
    }

}
