/*
 * Builds the fixed list of selectable effects, here a single free Transparency entry, and serves
 * it by index.
 */
package com.cynefen.videoeditor.theme.view;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class EffectRepository {
    private List<EffectItem> effects = new ArrayList<EffectItem>();

    public EffectRepository(Context context) {
        effects.add(createEffect("Transparency", "VITheme/Transparency/Transparen.png", "VITheme/Transparency", true));
        init(context);
    }

    private void init(Context context) {
    }

    public int size() {
        return effects.size();
    }

    /**
     * An out-of-range position throws from List.get rather than returning null.
     */
    public EffectItem get(int position) {
        return effects.get(position);
    }

    /**
     * Maps the free flag to the locked field: free gives 0 and otherwise 1, so Transparency,
     * passed true, gets locked = 0.
     */
    protected EffectItem createEffect(String name, String thumbPath, String folder, boolean freeEffect) {
        EffectItem effectItem = new EffectItem();
        effectItem.name = name;
        effectItem.thumbPath = thumbPath;
        effectItem.folder = folder;
        effectItem.locked = !freeEffect ? 1 : 0;
        return effectItem;
    }
}
