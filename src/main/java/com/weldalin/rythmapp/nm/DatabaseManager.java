/*
 * Lazily creates one MusicDatabase on the application context, so the singleton holds no activity.
 * The helper opens music.db at schema version 1 and creates the music table on first open. It
 * hands out one MusicDao that writes rows through the helper's writable database.
 */
package com.weldalin.rythmapp.nm;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.weldalin.rythmapp.nm.bean.MusicEntity;

/**
 * The app's database: the tracks downloaded from the music store.
 */
public class DatabaseManager {

    private static DatabaseManager instance;
    private final MusicDatabase database;

    private DatabaseManager(Context context) {
        database = new MusicDatabase(context);
    }

    public static synchronized DatabaseManager getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseManager(context.getApplicationContext());
        }
        return instance;
    }

    public MusicDatabase getDatabase() {
        return database;
    }

    public static class MusicDatabase extends SQLiteOpenHelper {

        /**
         * Built together with the helper, so every call to musicDao() returns this same instance.
         */
        private final MusicDao musicDao = new MusicDao(this);

        MusicDatabase(Context context) {
            super(context, "music.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // uid is the primary key, so insertAll's replace on conflict keeps one row per uid.
            db.execSQL("CREATE TABLE music (uid TEXT PRIMARY KEY, icon TEXT, path TEXT, name TEXT, net_path TEXT)");
        }

        /**
         * Empty; version 1 is the only schema the helper declares.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        public MusicDao musicDao() {
            return musicDao;
        }
    }

    public static class MusicDao {

        private final SQLiteOpenHelper helper;

        MusicDao(SQLiteOpenHelper helper) {
            this.helper = helper;
        }

        /** A row with the same uid is replaced. */
        public void insertAll(MusicEntity... entities) {
            // Opens the file on first use, running onCreate if the table is new, so this call may
            // block on disk.
            SQLiteDatabase db = helper.getWritableDatabase();
            for (MusicEntity entity : entities) {
                ContentValues values = new ContentValues();
                values.put("uid", entity.uid);
                values.put("icon", entity.icon);
                values.put("path", entity.path);
                values.put("name", entity.name);
                values.put("net_path", entity.netPath);
                db.insertWithOnConflict("music", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
        }
    }
}
