/*
 * Replaces CursorLoader's content-provider query with a direct SQLiteDatabase query built from the
 * fields the constructor keeps. loadInBackground runs the query and registers the loader's
 * observer on the cursor. When a notify URI is given, it also ties the cursor to that URI, so a
 * notifyChange on it (such as GifLibrary's after a sync) makes the loader load again.
 */
package com.cynefen.slideshow.gif;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import androidx.loader.content.CursorLoader;

/**
 * Queries a table of a SQLiteOpenHelper's database in the background, and loads again when
 * notifyUri is notified.
 */
public class GifCursorLoader extends CursorLoader {
    private final ForceLoadContentObserver observer = new ForceLoadContentObserver();
    private final String table;
    private final String[] projection;
    private final String selection;
    private final String[] selectionArgs;
    private final String groupBy;
    private final String orderBy;
    private final Uri notifyUri;
    private final SQLiteOpenHelper helper;

    public GifCursorLoader(Context context, String table, String[] projection, String selection, String[] selectionArgs,
                           String groupBy, String orderBy, Uri notifyUri, SQLiteOpenHelper helper) {
        super(context);
        this.table = table;
        this.projection = projection;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.groupBy = groupBy;
        this.orderBy = orderBy;
        this.notifyUri = notifyUri;
        this.helper = helper;
    }

    @Override
    public Cursor loadInBackground() {
        // No HAVING clause is passed. groupBy and orderBy go through as given, and null means
        // none.
        Cursor cursor = helper.getReadableDatabase().query(table, projection, selection, selectionArgs, groupBy, null, orderBy);
        // Fills the window here, off the main thread.
        cursor.getCount();
        // ForceLoadContentObserver calls onContentChanged when the cursor reports a change, and
        // that starts a new load.
        cursor.registerContentObserver(observer);
        if (notifyUri != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), notifyUri);
        }
        return cursor;
    }
}
