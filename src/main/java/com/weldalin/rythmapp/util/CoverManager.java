package com.weldalin.rythmapp.util;

import com.weldalin.rythmapp.widget.ColorCoverView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The coloured timeline bands of each tool, kept while its bar is closed. */
public class CoverManager {
    private final Map<Object, List<ColorCoverView.CoverRegion>> covers = new HashMap<>();
    private int progress;

    /** Stores a copy of the bands under the tool; replace drops the ones stored before. */
    public void saveCovers(List<ColorCoverView.CoverRegion> regions, Object tool, boolean replace) {
        List<ColorCoverView.CoverRegion> list = covers.get(tool);
        if (list == null || replace) {
            list = new ArrayList<>();
            covers.put(tool, list);
        }
        list.addAll(regions);
    }

    public List<ColorCoverView.CoverRegion> getCovers(Object tool) {
        return covers.get(tool);
    }

    public void addCover(Object key, ColorCoverView.CoverRegion region) {
        List<ColorCoverView.CoverRegion> list = covers.get(key);
        if (list == null) {
            list = new ArrayList<>();
            covers.put(key, list);
        }
        list.add(region);
    }

    /** The frame time in ms that the preview shows. */
    public void setProgress(int ms) {
        progress = ms;
    }

    public void clear() {
        covers.clear();
    }
}
