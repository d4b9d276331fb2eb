/*
 * Runs each download on IntentService's worker thread, one intent at a time. onHandleIntent
 * resolves the file name and, when an offset is given, asks for the rest of the file with a Range
 * header. It then streams the body to fileDir/fileName and calls sendProgress whenever the whole
 * percentage changes. It ends with either a done broadcast or a failure broadcast.
 */
package com.cynefen.slideshow.gif;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import gifkit.core.common.util.FileNameUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads one file per picsjoin.intent.action.DOWNLOAD intent (extras url, fileDir, fileName,
 * offset to resume a partial file) and reports it with local picsjoin.intent.action.UPDATE_PROGRESS
 * broadcasts: progress 0..100 with state false while loading, state true when done, progress -1 on
 * failure.
 */
public class GifDownloadService extends IntentService {
    /**
     * One client is shared by all intents, so its connection pool is reused between downloads.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public GifDownloadService() {
        super("GifDownloadService");
    }

    private void sendProgress(String url, int progress, boolean done, String fileDir, String fileName) {
        Intent intent = new Intent("picsjoin.intent.action.UPDATE_PROGRESS");
        intent.putExtra("url", url);
        intent.putExtra("progress", progress);
        intent.putExtra("state", done);
        intent.putExtra("fileDir", fileDir);
        intent.putExtra("fileName", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("url");
        String fileDir = intent.getStringExtra("fileDir");
        String fileName = intent.getStringExtra("fileName");
        if (TextUtils.isEmpty(fileName)) {
            // Without a fileName extra, the name is taken from the URL.
            fileName = FileNameUtils.getFileName(url);
        }
        long offset = intent.getLongExtra("offset", 0);
        Request.Builder request = new Request.Builder().url(url);
        if (offset > 0) {
            request.header("Range", "bytes=" + offset + "-");
        }
        try (Response response = client.newCall(request.build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            // Only a partial answer continues the file; a whole one replaces it.
            long done = response.code() == 206 ? offset : 0;
            // When the length is unknown, contentLength is -1, so total stays below done and every
            // step reports 100.
            long total = done + response.body().contentLength();
            int last = -1;
            try (InputStream in = response.body().byteStream();
                 OutputStream out = new FileOutputStream(new File(fileDir, fileName), done > 0)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    int progress = total > done ? (int) (done * 100 / total) : 100;
                    // Sending only on a change limits the loading broadcasts to at most 101 per
                    // file.
                    if (progress != last) {
                        sendProgress(url, progress, false, fileDir, fileName);
                        last = progress;
                    }
                }
            }
            sendProgress(url, 100, true, fileDir, fileName);
        } catch (IOException | IllegalArgumentException e) {
            sendProgress(url, -1, false, fileDir, fileName);
        }
    }
}
