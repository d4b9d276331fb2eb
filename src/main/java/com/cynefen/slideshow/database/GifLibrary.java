/*
 * Fetches the GIF catalogue over HTTP and merges it into Gif_ResourceInfo. init opens the database
 * helper, then queues a GET. A body that parses as a JSON array goes to sync, and a parse error is
 * logged the same way as a network failure. sync runs in one transaction: it marks every catalogue
 * row invalid, then revalidates or inserts one row per listed .gif URL, and finally notifies
 * SYNC_ONLINE_GIF_SIGNAL_URI so the loaders watching it load again.
 */
package com.cynefen.slideshow.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.editor.base.lib.resource.magic.MagicRepository;

import common.gif.core.http.HttpClient;
import gifkit.core.common.util.FileNameUtils;

import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.nordavia.lib.log.DebugLog;

/**
 * Opens the GIF library database and syncs the online GIF catalogue into it: GET {base}/list/gif
 * gives the groups in order, each with the URLs of its files. The GIFs of the listed groups become
 * valid rows (downloaded ones keep their file); rows of groups no longer listed become invalid.
 */
public class GifLibrary {

    public static void init(Context context) {
        // The callback holds the application context rather than the caller's, so a short-lived
        // caller such as an activity is not kept alive by the pending request.
        final Context appContext = context.getApplicationContext();
        GifSQLiteDBHelper.getInstance(appContext);
        Request request = new Request.Builder().url(MagicRepository.getBaseUrl() + "/list/gif").build();
        HttpClient.enqueue(request, new HttpClient.Callback() {
            @Override
            public void onResponse(String body) {
                try {
                    sync(appContext, new JSONArray(body));
                } catch (JSONException e) {
                    onFailure(null, e);
                }
            }

            @Override
            public void onFailure(Request request, Exception e) {
                DebugLog.error("GifLibrary", "sync failed: " + e.getMessage());
            }
        });
    }

    private static void sync(Context context, JSONArray groups) throws JSONException {
        SQLiteDatabase db = GifSQLiteDBHelper.getInstance(context).getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues invalid = new ContentValues();
            invalid.put("valid", 0);
            // Only catalogue rows have a _group, so rows without one keep their valid flag. Listed
            // rows are set back to 1 below, which leaves 0 on exactly the rows of groups no longer
            // listed.
            db.update("Gif_ResourceInfo", invalid, "_group IS NOT NULL", null);
            long now = System.currentTimeMillis();
            for (int i = 0; i < groups.length(); i++) {
                JSONObject group = groups.getJSONObject(i);
                JSONArray files = group.getJSONArray("files");
                for (int j = 0; j < files.length(); j++) {
                    String url = files.getString(j);
                    // Non-GIF entries are skipped. The check is case-sensitive, so a URL ending in
                    // .GIF is skipped too.
                    if (!url.endsWith(".gif")) {
                        continue;
                    }
                    String title = FileNameUtils.getFileName(url);
                    ContentValues values = new ContentValues();
                    values.put("url", url);
                    values.put("icon_url", url);
                    values.put("_group", group.getString("name"));
                    values.put("valid", 1);
                    // group_sort is the group's index in the response, so groups keep the server's
                    // order: the third group gets 2.
                    values.put("group_sort", i);
                    // A URL already stored is updated in place and keeps its title, _data,
                    // download_state and add_time. A URL listed twice ends with the group of its
                    // last listing.
                    try (Cursor known = db.query("Gif_ResourceInfo", new String[]{"_id"}, "url=?", new String[]{url}, null, null, null)) {
                        if (known.moveToFirst()) {
                            db.update("Gif_ResourceInfo", values, "_id=?", new String[]{known.getString(0)});
                            continue;
                        }
                    }
                    // Only new rows get these: a title from the URL's file name, state 2 (not
                    // downloaded) and the sync time.
                    values.put("title", title);
                    values.put("download_state", 2);
                    values.put("add_time", now);
                    db.insert("Gif_ResourceInfo", null, values);
                }
            }
            // A JSONException thrown before this skips it, so endTransaction also rolls back the
            // invalidation and the catalogue stays as it was; the notify below is then not
            // reached.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        context.getContentResolver().notifyChange(GifSQLiteDBHelper.SYNC_ONLINE_GIF_SIGNAL_URI, null);
    }
}
