package com.weldalin.rythmapp.nm;

import android.media.MediaScannerConnection;

import androidx.fragment.app.Fragment;

import java.io.File;

/**
 * A store page listing materials of type T that are downloaded to a local path before use.
 */
public abstract class BaseListFragment<T> extends Fragment {

    public abstract String getLocalPath(T material);

    public abstract boolean isDownloaded(T material);

    protected abstract void showList();

    protected abstract void showEmpty();

    /** Hands the files of dirPath to the media scanner so the MediaStore lists them. */
    protected void scanDirectory(String dirPath) {
        File[] files = new File(dirPath).listFiles(File::isFile);
        if (files == null || files.length == 0 || getContext() == null) {
            return;
        }
        String[] paths = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            paths[i] = files[i].getAbsolutePath();
        }
        MediaScannerConnection.scanFile(getContext().getApplicationContext(), paths, null, null);
    }
}
