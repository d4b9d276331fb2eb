package com.weldalin.rythmapp.util;

/** Time labels of the editor bars. */
public class TimeUtil {
    /** "mm:ss" of a time in ms. */
    public static String formatTime(int ms) {
        return FrameExtractor.formatTime(ms);
    }
}
