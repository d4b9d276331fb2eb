package org.cynefen.slideshow.theme;

import android.content.Context;

/** The themes a slideshow can have, by id. */
public class ThemeManager {
    private final SlideTheme[] themes = {
            new SlideTheme("None", 0, 0, 0, 0),
            new SlideTheme("Fade", 0, 500, 500, 0),
            new SlideTheme("Curtain", 500, 1000, 1000, 500),
    };

    public ThemeManager(Context context) {
    }

    /** null for an unknown id. */
    public SlideTheme getTheme(int id) {
        return id >= 0 && id < themes.length ? themes[id] : null;
    }
}
