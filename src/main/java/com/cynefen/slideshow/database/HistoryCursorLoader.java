/*
 * Builds a join of the resource and history tables for GifCursorLoader and also maintains the
 * history table itself. updateHistory writes a pick and deleteHistory drops one, both through the
 * shared GifSQLiteDBHelper.
 */
package com.cynefen.slideshow.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.cynefen.slideshow.gif.GifCursorLoader;

/**
 * Loads the resource rows whose _data is in the history table, most recently picked first.
 */
public class HistoryCursorLoader extends GifCursorLoader {

    public HistoryCursorLoader(Context context, String[] projection, String resourceTable, String historyTable,
                               String selection, String[] selectionArgs, String groupBy, String orderBy, Uri notifyUri) {
        // Only resource rows whose _data matches a history row appear. The default order puts the
        // newest pick first and breaks ties between equal times by the later insert.
        super(context, resourceTable + " JOIN " + historyTable + " ON " + resourceTable + "._data=" + historyTable + "._data",
                projection != null ? projection : new String[]{resourceTable + ".*"}, selection, selectionArgs, groupBy,
                orderBy != null ? orderBy : historyTable + ".time DESC, " + historyTable + "._id DESC",
                notifyUri, GifSQLiteDBHelper.getInstance(context));
    }

    /** Records a pick of path now; a path picked before moves to the front. */
    public static void updateHistory(Context context, String path) {
        ContentValues values = new ContentValues();
        values.put("_data", path);
        values.put("time", System.currentTimeMillis());
        // Because _data is UNIQUE, CONFLICT_REPLACE deletes the old row for the path and inserts a
        // new one, so a repeated pick also gets a new _id.
        GifSQLiteDBHelper.getInstance(context).getWritableDatabase()
                .insertWithOnConflict("Gif_HistoryInfo", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static void deleteHistory(Context context, String path) {
        // Only the history row is removed; the resource row with the same _data stays.
        GifSQLiteDBHelper.getInstance(context).getWritableDatabase().delete("Gif_HistoryInfo", "_data=?", new String[]{path});
    }
}
