/*
 * Turns an input operator's resource list into a new list of small ResourceItem records, copying
 * each entry's type, duration and path. EffectOpBar2 passes the result to its seek bar as
 * segments. A null operator or a null list gives an empty list, never null.
 */
package com.weldalin.rythmapp.widget2;

import video.editor.core.operator.InputOperator;

import com.cynefen.videoeditor.resouce.InputRes;

import java.util.ArrayList;
import java.util.List;

public class ResourceListBuilder {

    private ResourceListBuilder() {
    }

    public static ResourceListBuilder create() {
        return new ResourceListBuilder();
    }

    /**
     * Builds a new list on every call, in the same order as the operator's list, so callers may
     * keep or change it freely.
     */
    public List<ResourceItem> buildItems(InputOperator inputOperator) {
        List<ResourceItem> resourceItems = new ArrayList<>();
        if (inputOperator != null) {
            List<InputRes> inputResList = inputOperator.getInputResList();
            if (inputResList != null) {
                for (InputRes res : inputResList) {
                    // Null entries are skipped. The seek bar reads each segment's file from name and
                    // its length in ms from id.
                    if (res != null) {
                        ResourceItem item = new ResourceItem();
                        item.type = res.type;
                        item.id = res.durationMs;
                        item.name = res.path;
                        resourceItems.add(item);
                    }
                }
            }
        }
        return resourceItems;
    }

    static class ResourceItem {
        long id;
        int type;
        String name;
    }
}
