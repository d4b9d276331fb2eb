/*
 * Reports whether a package is installed by asking the package manager for its info; the
 * NameNotFoundException thrown for an unknown package becomes false.
 */
package org.nordavia.lib.app;

import android.content.Context;
import android.content.pm.PackageManager;

/** Facts about other apps on the device. */
public class AppUtils {
    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
