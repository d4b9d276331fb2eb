package video.common;

import android.content.Context;

/** The application context, set by the application before anything else runs. */
public class AppContextHolder {
    public static Context context;
}
