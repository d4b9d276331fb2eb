package common.res.gif.online.manager.download;

import android.content.Context;

import com.editor.base.lib.task.TaskExecutor;

import common.res.gif.online.listener.download.DownloadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.cynefen.lib.filter.gpu.gifsticker.PlusGifRes;

/**
 * Downloads an online GIF group: the zip at the header's zipUrl is unpacked into its dataPath
 * folder. Listeners are kept per key (the zip URL), so the one bound last hears the download.
 */
public class GifResDownloadManager {

    private static final Map<String, DownloadListener> LISTENERS = new ConcurrentHashMap<>();
    private static final Set<String> DOWNLOADING = ConcurrentHashMap.newKeySet();

    public GifResDownloadManager(Context context) {
    }

    public void bindListener(DownloadListener listener, String key) {
        if (listener != null && key != null) {
            LISTENERS.put(key, listener);
        }
    }

    public boolean isDownloading(PlusGifRes res) {
        return res.getZipUrl() != null && DOWNLOADING.contains(res.getZipUrl());
    }

    /** True once the group's folder holds its files. */
    public boolean isDownloaded(PlusGifRes res) {
        String[] files = res.getDataPath() == null ? null : new File(res.getDataPath()).list();
        return files != null && files.length > 0;
    }

    public void download(final PlusGifRes res, DownloadListener listener, Context context) {
        final String url = res.getZipUrl();
        bindListener(listener, url);
        if (url == null || res.getDataPath() == null || !DOWNLOADING.add(url)) {
            return;
        }
        report(url, -1, 0);
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    unpack(url, new File(res.getDataPath()));
                    report(url, -3, 0);
                } catch (IOException e) {
                    e.printStackTrace();
                    report(url, -2, 0);
                } finally {
                    DOWNLOADING.remove(url);
                }
            }
        });
    }

    private static void unpack(String url, File dir) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        int total = Math.max(1, connection.getContentLength());
        File temp = new File(dir.getPath() + ".part");
        deleteAll(temp);
        temp.mkdirs();
        try (InputStream raw = connection.getInputStream();
             ZipInputStream zip = new ZipInputStream(raw)) {
            byte[] buffer = new byte[8192];
            int read = 0;
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File file = new File(temp, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    for (int n; (n = zip.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        read += n;
                    }
                }
                report(url, Math.min(read, total), total);
            }
        } finally {
            connection.disconnect();
        }
        deleteAll(dir);
        if (!temp.renameTo(dir)) {
            throw new IOException("can't move " + temp + " to " + dir);
        }
    }

    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }

    /** current -1: started, -2: failed, -3: done, else progress of total. */
    private static void report(final String url, final int current, final int total) {
        TaskExecutor.MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                DownloadListener listener = LISTENERS.get(url);
                if (listener == null) {
                    return;
                }
                if (current == -1) {
                    listener.onDownloadStart();
                } else if (current == -2) {
                    listener.onDownloadFailure();
                } else if (current == -3) {
                    listener.onDownloadSuccess();
                } else {
                    listener.onProgress(current, total);
                }
            }
        });
    }
}
