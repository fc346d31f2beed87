/*
 * Menu entry record with local id, wpId, parent id, page, post and term ids, term type, external
 * flag, title and url, filled from one database row.
 */
package com.dradedor.dinoappsdk.domains;

import android.database.Cursor;

public class DinoMenuItem {
    public long id = -1;
    public long wpId = -1;
    public String title;
    public String url;
    public long pageId = 0;
    public long parentId = 0;
    public long postId = 0;
    public long termId = 0;
    public String termType;
    public boolean isExternalWeb = false;

    /**
     * Reads columns by position 0 to 9, so the query must select them in exactly this order: id,
     * wpId, pageId, postId, termId, termType, external flag, parentId, title, url.
     */
    public static DinoMenuItem constructWPMenuFromDBCursor(Cursor cursor) {
        DinoMenuItem wpMenuItem = new DinoMenuItem();
        wpMenuItem.id = cursor.getLong(0);
        wpMenuItem.wpId = cursor.getLong(1);
        wpMenuItem.pageId = cursor.getLong(2);
        wpMenuItem.postId = cursor.getLong(3);
        wpMenuItem.termId = cursor.getLong(4);
        wpMenuItem.termType = cursor.getString(5);
        // Stored as an integer; only 1 means true.
        wpMenuItem.isExternalWeb = cursor.getInt(6) == 1;
        wpMenuItem.parentId = cursor.getLong(7);
        wpMenuItem.title = cursor.getString(8);
        wpMenuItem.url = cursor.getString(9);
        return wpMenuItem;
    }

    @Override
    public String toString() {
        return "DinoMenuItem [wpId=" + wpId + ", title=" + title + "]";
    }
}
