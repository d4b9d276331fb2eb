package org.cynefen.slideshow.theme;

import android.content.Context;

/** The themes a slideshow can have, by id: 0, the plain one without intro or outro. */
public class ThemeManager {

    public ThemeManager(Context context) {
    }

    /** null for an unknown id. */
    public SlideTheme getTheme(int id) {
        return id == 0 ? new SlideTheme("None", 0, 0, 0, 0) : null;
    }
}
