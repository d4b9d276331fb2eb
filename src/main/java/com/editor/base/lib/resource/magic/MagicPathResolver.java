package com.editor.base.lib.resource.magic;

import android.content.Context;

import com.editor.base.lib.task.TaskExecutor;

import core.lib.material.res.download.listener.DownloadListener;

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

import org.cynefen.lib.filter.gpu.magicfinger.magic.MagicRes;

/**
 * Where online magics are kept (files/magic/&lt;name&gt;/) and their download: the zip at zipPath
 * is unpacked there. Listeners are kept per zipPath, so the one registered last hears the progress.
 */
public class MagicPathResolver {

    private static final Map<String, DownloadListener> LISTENERS = new ConcurrentHashMap<>();
    private static final Set<String> DOWNLOADING = ConcurrentHashMap.newKeySet();
    private final Context context;

    public MagicPathResolver(Context context) {
        this.context = context.getApplicationContext();
    }

    public String getMagicDir(MagicRes res) {
        return new File(context.getFilesDir(), "magic/" + res.getMagicName()).getAbsolutePath() + "/";
    }

    /** True once the magic is unpacked. */
    public boolean isAvailable(MagicRes res) {
        return new File(getMagicDir(res), "config.json").exists();
    }

    public boolean isDownloading(MagicRes res) {
        return res.zipPath != null && DOWNLOADING.contains(res.zipPath);
    }

    public void registerListener(DownloadListener listener, String zipPath) {
        if (listener != null && zipPath != null) {
            LISTENERS.put(zipPath, listener);
        }
    }

    public void download(final MagicRes res, DownloadListener listener, Context context) {
        final String zipPath = res.zipPath;
        registerListener(listener, zipPath);
        if (zipPath == null || !DOWNLOADING.add(zipPath)) {
            return;
        }
        report(zipPath, -1, 0);
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final int[] total = new int[1];
                    unpack(zipPath, new File(getMagicDir(res)), new Progress() {
                        @Override
                        public void onProgress(int done, int max) {
                            total[0] = max;
                            report(zipPath, done, max);
                        }
                    });
                    report(zipPath, total[0], total[0]);
                } catch (IOException e) {
                    e.printStackTrace();
                    report(zipPath, -2, 0);
                } finally {
                    DOWNLOADING.remove(zipPath);
                }
            }
        });
    }

    /** Progress of a download, in bytes of the zip. */
    public interface Progress {
        void onProgress(int done, int max);
    }

    /**
     * Downloads the zip at zipPath and unpacks it into dir, replacing what dir held; the files go
     * to a ".part" folder first, so a failed download leaves dir as it was.
     */
    public static void unpack(String zipPath, File dir, Progress progress) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(zipPath).openConnection();
        int total = Math.max(1, connection.getContentLength());
        File temp = new File(dir.getPath() + ".part");
        deleteAll(temp);
        try (InputStream raw = connection.getInputStream();
             CountingStream counted = new CountingStream(raw);
             ZipInputStream zip = new ZipInputStream(counted)) {
            byte[] buffer = new byte[8192];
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
                    }
                }
                progress.onProgress(counted.count, total);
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

    /** progress -1: started, -2: failed, else bytes of max. */
    private static void report(final String zipPath, final int progress, final int max) {
        TaskExecutor.MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                DownloadListener listener = LISTENERS.get(zipPath);
                if (listener == null) {
                    return;
                }
                if (progress == -1) {
                    listener.onStart();
                } else if (progress == -2) {
                    listener.onFailed();
                } else {
                    listener.onProgress(progress, max);
                }
            }
        });
    }

    private static class CountingStream extends java.io.FilterInputStream {
        int count;

        CountingStream(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            count += b < 0 ? 0 : 1;
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            count += Math.max(0, n);
            return n;
        }
    }
}
