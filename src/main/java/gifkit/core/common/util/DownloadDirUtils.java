package gifkit.core.common.util;

import android.content.Context;

import java.io.File;

/**
 * Folders for downloads, below the app's external files folder.
 */
public class DownloadDirUtils {

    /** The folder sub, created if needed; null when external storage is unavailable. */
    public static String getDownloadDir(Context context, String sub) {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            return null;
        }
        File dir = new File(base, sub);
        return dir.isDirectory() || dir.mkdirs() ? dir.getAbsolutePath() : null;
    }
}
