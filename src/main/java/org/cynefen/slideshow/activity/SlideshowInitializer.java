package org.cynefen.slideshow.activity;

import android.app.Application;

import java.io.File;

import video.common.AppContextHolder;

/** Prepares the editors' settings; the application calls it in every process. */
public class SlideshowInitializer {
    public static void init(Application application) {
        File dir = new File(application.getCacheDir(), "slideshow_tmp");
        dir.mkdirs();
        SlideshowConfig.tempDir = dir.getPath();
        AppContextHolder.context = application;
    }
}
