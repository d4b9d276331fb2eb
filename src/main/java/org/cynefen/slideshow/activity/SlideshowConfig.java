package org.cynefen.slideshow.activity;

/** Settings of the editors; SlideshowInitializer sets the folder before a screen opens. */
public class SlideshowConfig {
    /** Folder for the editors' temporary files; its plain files are deleted when an editor closes. */
    public static String tempDir;
}
