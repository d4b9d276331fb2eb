/*
 * Checks that ResourceListBuilder turns an InputOperator's clips into ResourceItems, using one
 * 3000 ms image.
 */
package com.weldalin.rythmapp.widget2;

import static org.junit.Assert.assertEquals;

import com.cynefen.videoeditor.resouce.InputRes;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import video.editor.core.operator.InputOperator;

public class ResourceListBuilderTest {

    @Test
    public void segmentsCarryEachClipsFileAndLength() {
        InputRes image = new InputRes();
        image.type = 1;
        image.path = "/sdcard/a.jpg";
        image.baseDuration = 3000;
        List<InputRes> clips = new ArrayList<>();
        clips.add(image);

        // As the assertions show, the item's type, id and name hold the clip's type, base duration
        // and path, so id carries a length, not an index.
        List<ResourceListBuilder.ResourceItem> items = ResourceListBuilder.create().buildItems(new InputOperator(clips));

        assertEquals(1, items.get(0).type);
        assertEquals(3000, items.get(0).id);
        assertEquals("/sdcard/a.jpg", items.get(0).name);
    }
}
