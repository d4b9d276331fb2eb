/*
 * Builds a path for a new timestamped photo or video inside an app-named folder under the shared
 * public Pictures directory, without creating the file itself. It makes that folder first if
 * needed.
 */
package com.weldalin.rythmapp.util;

import android.content.Context;
import android.os.Environment;
import android.provider.MediaStore;

import com.weldalin.rythmapp.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageFileUtils {
    public static File createMediaFile(Context context, int mediaType) {
        File pictureFile = null;
        try {
            // Spaces in the app name become underscores in the folder name.
            String packageName = context.getString(R.string.app_name).replaceAll(" ","_");
            String root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
            File myDir = new File(root + File.separator + packageName);
            // Returns null when the folder is missing and cannot be created.
            if (!myDir.exists() && !myDir.mkdirs()) {
                return null;
            }
            // The trailing S adds unpadded milliseconds, so two calls in the same second usually
            // get distinct names.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssS").format(new Date());
            if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                pictureFile = new File(myDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
            } else if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                pictureFile = new File(myDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
            } else {
                // Any media type other than video or image yields null.
                return null;
            }
            return pictureFile;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pictureFile;
    }
}
