package org.cynefen.slideshow.filter.effect;

import java.util.ArrayList;
import java.util.List;

/** The catalogue of special effects offered by the effect pickers. */
public class SpecialEffectList {
    private static final String[] NAMES = {"Shake", "Soul", "Flash", "Glitch", "Mirror", "Zoom", "Blur", "Gray"};
    private final List<SpecialEffectRes> effects = new ArrayList<>();

    public SpecialEffectList() {
        for (String name : NAMES) {
            effects.add(new SpecialEffectRes(name, "effect/" + name.toLowerCase() + ".png"));
        }
    }

    public int getCount() {
        return effects.size();
    }

    /**
     * Null for an index outside the list, such as the -1 of a row no longer bound.
     */
    public SpecialEffectRes getRes(int index) {
        return index >= 0 && index < effects.size() ? effects.get(index) : null;
    }
}
