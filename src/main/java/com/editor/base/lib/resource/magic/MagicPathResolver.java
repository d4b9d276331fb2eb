package com.editor.base.lib.resource.magic;

import android.content.Context;

import core.lib.material.res.download.listener.DownloadListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lib.media.common.core.base.download.DownloadManager;

import org.cynefen.lib.filter.gpu.magicfinger.magic.MagicRes;

/**
 * Where online magics are kept (files/magic/&lt;name&gt;/) and their download through the
 * DownloadManager: the zip at zipPath is unpacked there. The listener registered last for a
 * zipPath hears the progress.
 */
public class MagicPathResolver {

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
        return DownloadManager.getInstance().isDownloading(res.zipPath);
    }

    public void registerListener(DownloadListener listener, String zipPath) {
        DownloadManager.getInstance().bindListener(listener, zipPath);
    }

    public void download(final MagicRes res, DownloadListener listener, Context context) {
        registerListener(listener, res.zipPath);
        final File dir = new File(getMagicDir(res));
        DownloadManager.getInstance().download(res.zipPath, dir + ".zip.tmp", dir + ".zip", res.zipPath,
                zip -> unpack(zip, dir));
    }

    /**
     * Unpacks the downloaded zip into dir, replacing what dir held, and deletes the zip; the files
     * go to a ".part" folder first, so a broken zip leaves dir as it was.
     */
    public static void unpack(File zipFile, File dir) throws IOException {
        File temp = new File(dir.getPath() + ".part");
        deleteAll(temp);
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile))) {
            byte[] buffer = new byte[8192];
            String base = temp.getCanonicalPath();
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File file = new File(temp, entry.getName());
                String path = file.getCanonicalPath();
                if (!path.equals(base) && !path.startsWith(base + File.separator)) {
                    throw new IOException("entry outside target folder: " + entry.getName());
                }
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
            }
        } finally {
            zipFile.delete();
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
}
