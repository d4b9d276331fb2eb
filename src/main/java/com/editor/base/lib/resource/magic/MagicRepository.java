package com.editor.base.lib.resource.magic;

import android.content.Context;

import com.editor.base.lib.task.TaskExecutor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lib.media.common.core.base.download.DownloadManager;

import org.cynefen.lib.filter.gpu.magicfinger.magic.MagicRes;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The online magic catalogue: GET {base}/list/magic gives a JSON array of {name, icon, zip}. The
 * base address is the system property {@code online.base.url} (default http://127.0.0.1:8080).
 */
public class MagicRepository {

    private static final MagicRepository INSTANCE = new MagicRepository();
    private volatile List<MagicRes> magics;

    public static MagicRepository getInstance() {
        return INSTANCE;
    }

    /** Fetches the list in the background at the app's start. */
    public void init(Context context) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                getMagicResList();
            }
        });
    }

    /** The server's base address, without a trailing '/'. */
    public static String getBaseUrl() {
        return System.getProperty("online.base.url", "http://127.0.0.1:8080");
    }

    /**
     * The list, fetched once it can be read (blocking, so off the main thread); empty while the
     * server can't be read.
     */
    public List<MagicRes> getMagicResList() {
        if (magics != null) {
            return magics;
        }
        List<MagicRes> list = new ArrayList<>();
        try {
            ByteArrayOutputStream json = new ByteArrayOutputStream();
            DownloadManager.getInstance().fetch(getBaseUrl() + "/list/magic", json, null);
            JSONArray items = new JSONArray(json.toString("UTF-8"));
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                MagicRes res = new MagicRes();
                res.setMagicName(item.getString("name"));
                res.setIconPath(item.optString("icon"));
                res.zipPath = item.getString("zip");
                res.resType = 1;
                list.add(res);
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return list;
        }
        magics = list;
        return list;
    }
}
