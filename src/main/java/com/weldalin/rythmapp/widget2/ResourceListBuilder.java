package com.weldalin.rythmapp.widget2;

import video.editor.core.operator.InputOperator;

import com.cynefen.videoeditor.resouce.InputRes;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the operator's input resources into flat items for the seek bar segments. The result is
 * never null: a null operator or list gives an empty list.
 */
public class ResourceListBuilder {

    private ResourceListBuilder() {
    }

    public static ResourceListBuilder create() {
        return new ResourceListBuilder();
    }

    public List<ResourceItem> buildItems(InputOperator inputOperator) {
        List<ResourceItem> resourceItems = new ArrayList<>();
        if (inputOperator != null) {
            List<InputRes> inputResList = inputOperator.getInputResList();
            if (inputResList != null) {
                for (InputRes res : inputResList) {
                    // Null entries are skipped. A resType other than 0 or 1 still adds an item
                    // with default fields: id 0, type 0, name null.
                    if (res != null) {
                        ResourceItem item = new ResourceItem();
                        if (res.resType == 0) {
                            item.type = res.resType;
                            item.id = res.resId;
                            item.name = res.resName;
                        } else if (res.resType == 1) {
                            item.type = res.resType;
                            item.id = res.mediaId;
                            item.name = res.getMediaInfo().getName();
                        }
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
