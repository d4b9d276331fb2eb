package com.cynefen.slideshow.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The GIF library database. Gif_ResourceInfo holds one row per GIF: downloaded or local files
 * (_data, download_state 0) and the online catalogue (url, icon_url, _group, valid, group_sort,
 * add_time). Gif_HistoryInfo holds the paths of picked GIFs with the time of their last pick.
 */
public class GifSQLiteDBHelper extends SQLiteOpenHelper {
    /** Notified when the online catalogue or the downloads change; the list loaders watch it. */
    public static final Uri SYNC_ONLINE_GIF_SIGNAL_URI = Uri.parse("content://com.cynefen.slideshow.gif/sync_online_gif");

    private static GifSQLiteDBHelper instance;

    private GifSQLiteDBHelper(Context context) {
        super(context, "gif_library.db", null, 1);
    }

    public static synchronized GifSQLiteDBHelper getInstance(Context context) {
        if (instance == null) {
            instance = new GifSQLiteDBHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Values reach SQLite as bound arguments (ContentValues, selection arguments), which need no
     * escaping, so the text is kept as it is: a stored _data stays equal to the file path that the
     * readers match with "_data=?".
     */
    public static String sqliteEscape(String value) {
        return value;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // file_type 1 is a GIF, the type the Giphy screen gives its picks; rows written by the
        // download receiver get it by default.
        db.execSQL("CREATE TABLE Gif_ResourceInfo (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, _data TEXT,"
                + " url TEXT, icon_url TEXT, download_state INTEGER DEFAULT 2, file_type INTEGER DEFAULT 1,"
                + " _group TEXT, valid INTEGER DEFAULT 1, group_sort INTEGER DEFAULT 0, add_time INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE Gif_HistoryInfo (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
