package org.cynefen.slideshow.filter.effect;

import org.photoart.lib.filter.gpu.core.FilterGroup;

import java.util.ArrayList;
import java.util.List;

/** The special effects laid on the timeline; a later effect wins where ranges overlap. */
public class SpecialEffectShowManager {
    private final List<SpecialEffectRes> effects = new ArrayList<>();

    public void addEffect(SpecialEffectRes effect) {
        effects.add(effect);
    }

    public void setEffects(List<SpecialEffectRes> list) {
        effects.clear();
        effects.addAll(list);
    }

    public int getCount() {
        return effects.size();
    }

    public SpecialEffectRes getEffect(int index) {
        return effects.get(index);
    }

    /** Removes and returns the effect at index, or null when there is none. */
    public SpecialEffectRes removeEffect(int index) {
        return index >= 0 && index < effects.size() ? effects.remove(index) : null;
    }

    /** The effect to draw at a fraction of the timeline, or null. */
    public SpecialEffectRes getEffectAt(float position) {
        for (int i = effects.size() - 1; i >= 0; i--) {
            if (effects.get(i).isShownAt(position)) {
                return effects.get(i);
            }
        }
        return null;
    }

    /** Swaps the effect shown at ms of duration (none without a manager) into slot for current; returns it. */
    public static SpecialEffectRes show(SpecialEffectShowManager manager, int ms, int duration, SpecialEffectRes current, FilterGroup slot) {
        SpecialEffectRes effect = manager != null && duration > 0 ? manager.getEffectAt((float) ms / duration) : null;
        if (effect != current) {
            slot.clearFilters();
            if (effect != null) {
                slot.addFilter(effect.getFilter());
            }
        }
        return effect;
    }

    public void release() {
        effects.clear();
    }
}
