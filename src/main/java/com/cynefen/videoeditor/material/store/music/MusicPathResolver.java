/*
 * Maps a MusicEntity to a local file and brings that file into place. getMusicPath gives type 35
 * its own url and every other type the music folder plus the last segment of its url. isDownloaded
 * and download both go through it, so a track counts as present exactly when that file exists.
 * download binds the listener to the url first, then either copies a bundled asset in the same
 * call or hands the url to the shared DownloadManager, which reports to the listener bound to that
 * url.
 */
package com.cynefen.videoeditor.material.store.music;

import android.content.Context;
import android.os.Environment;

import base.material.common.net.resource.download.DownloadCallback;
import core.lib.material.res.download.listener.DownloadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import lib.media.common.core.base.download.DownloadManager;

/**
 * Where tracks are kept (basePath + package + "/music/") and their download: a bundled track
 * (type 34) is copied from the assets, a track of the store (type 35) is already a file, and any
 * other url is fetched over the network. Listeners are kept per url.
 */
public class MusicPathResolver {

    /**
     * Public and static, and read on each getMusicDir call, so changing it moves every path
     * resolved afterwards.
     */
    public static String basePath = Environment.getExternalStorageDirectory().getPath() + "/";
    private final Context context;

    public MusicPathResolver(Context context) {
        // Only the application context is kept, so a resolver made from an activity does not hold
        // that activity.
        this.context = context.getApplicationContext();
    }

    public String getMusicDir() {
        return basePath + context.getPackageName() + "/music/";
    }

    public String getMusicPath(MusicEntity entity) {
        if (entity.getType() == 35) {
            return entity.getUrl();
        }
        String url = entity.getUrl();
        // Example: url "music/rain.mp3" gives getMusicDir() + "rain.mp3"; a url without '/' gives
        // lastIndexOf -1, so the whole url is kept.
        return getMusicDir() + url.substring(url.lastIndexOf('/') + 1);
    }

    public boolean isDownloaded(MusicEntity entity) {
        // The null check must come first, because getMusicPath calls substring on the url for
        // every type except 35.
        return entity.getUrl() != null && new File(getMusicPath(entity)).exists();
    }

    public boolean isDownloading(MusicEntity entity) {
        return DownloadManager.getInstance().isDownloading(entity.getUrl());
    }

    public void registerListener(DownloadListener listener, String url) {
        DownloadManager.getInstance().bindListener(listener, url);
    }

    public void download(MusicEntity entity, DownloadListener listener, Context context) {
        final String url = entity.getUrl();
        registerListener(listener, url);
        String path = getMusicPath(entity);
        if (entity.getType() == 34) {
            try (InputStream in = this.context.getAssets().open(url)) {
                copy(in, new File(path));
                // The asset copy finishes inside this call, so the listener gets one report with
                // progress equal to max and no onStart; the DownloadCallback adapter reads that
                // report as success.
                listener.onProgress(1, 1);
            } catch (IOException e) {
                e.printStackTrace();
                listener.onFailed();
            }
            return;
        }
        // The network download is written to path + ".tmp" and then ends at path.
        DownloadManager.getInstance().download(url, path + ".tmp", path, url, null);
    }

    /** The same download, told to a DownloadCallback: the end of the progress is its success. */
    public void download(MusicEntity entity, final DownloadCallback callback, Context context) {
        download(entity, new DownloadListener() {
            @Override
            public void onStart() {
                callback.onDownloadStart();
            }

            @Override
            public void onFailed() {
                callback.onDownloadFailed();
            }

            @Override
            public void onProgress(int progress, int max) {
                callback.onProgress(progress, max);
                // No separate success event exists in DownloadListener, so full progress is taken
                // as success.
                if (progress == max) {
                    callback.onDownloadSuccess();
                }
            }

            @Override
            public void onCancel() {
                callback.onDownloadFailed();
            }
        }, context);
    }

    private static void copy(InputStream in, File target) throws IOException {
        // Creates the music folder on first use, when it does not exist yet.
        target.getParentFile().mkdirs();
        File tmp = new File(target.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        // Renaming at the end means a partly copied file is never at the final path, where
        // isDownloaded would count it.
        if (!tmp.renameTo(target)) {
            throw new IOException("can't move " + tmp + " to " + target);
        }
    }
}
