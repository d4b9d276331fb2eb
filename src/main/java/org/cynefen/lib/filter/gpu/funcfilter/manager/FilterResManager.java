package org.cynefen.lib.filter.gpu.funcfilter.manager;

import android.content.Context;

import org.cynefen.lib.filter.gpu.funcfilter.entity.PlusFilterRes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The filter groups, read once from the assets: each folder filter/&lt;group&gt;/&lt;filter&gt;/ holds
 * img_main_icon.data, the image that is blended over the video and shown as the icon. Folders
 * without it (the presets' maps under filter/Classic and filter/BW) are not in the catalogue.
 */
public class FilterResManager {
    private static final String ROOT = "filter";
    private static final String IMAGE = "img_main_icon.data";
    private static FilterResManager instance;
    private List<ArrayList<PlusFilterRes>> groups;

    public static synchronized FilterResManager getInstance() {
        if (instance == null) {
            instance = new FilterResManager();
        }
        return instance;
    }

    public synchronized List<ArrayList<PlusFilterRes>> getFilterResList(Context context) {
        if (groups == null) {
            groups = new ArrayList<>();
            try {
                for (String group : context.getAssets().list(ROOT)) {
                    ArrayList<PlusFilterRes> items = new ArrayList<>();
                    for (String filter : context.getAssets().list(ROOT + "/" + group)) {
                        String image = ROOT + "/" + group + "/" + filter + "/" + IMAGE;
                        if (Arrays.asList(context.getAssets().list(ROOT + "/" + group + "/" + filter)).contains(IMAGE)) {
                            items.add(new PlusFilterRes(filter, image, 2, image, 100));
                        }
                    }
                    if (!items.isEmpty()) {
                        groups.add(items);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return groups;
    }
}
