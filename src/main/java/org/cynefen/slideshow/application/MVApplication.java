package org.cynefen.slideshow.application;

/** Process-wide state of the slideshow screens. */
public class MVApplication {
    /** Whether the last save finished, kept across the share screen being re-created. */
    public static boolean videoSaved;
}
