package org.cynefen.slideshow.filter.effect;

import android.graphics.PointF;

import org.photoart.lib.filter.gpu.adjust.BrightnessFilter;
import org.photoart.lib.filter.gpu.adjust.ContrastFilter;
import org.photoart.lib.filter.gpu.adjust.SaturationFilter;
import org.photoart.lib.filter.gpu.core.MatrixUtils;
import org.photoart.lib.filter.gpu.vignette.VignetteFilter;

import java.util.ArrayList;
import java.util.List;

import app.filter.blur.GaussianBlurFilter;
import app.filter.blur.PulseZoomFilter;

/** The catalogue of special effects offered by the effect pickers. */
public class SpecialEffectList {
    private static final String[] NAMES = {"Shake", "Soul", "Flash", "Glitch", "Mirror", "Zoom", "Blur", "Gray"};
    private final List<SpecialEffectRes> effects = new ArrayList<>();

    public SpecialEffectList() {
        for (String name : NAMES) {
            effects.add(new SpecialEffectRes(name, "effect/" + name.toLowerCase() + ".png"));
        }
    }

    /** The GPU filter that draws the effect of that name; a plain pass for an unknown name. */
    public static MatrixUtils createFilter(String name) {
        switch (String.valueOf(name)) {
            case "Shake":
            case "Soul":
                PulseZoomFilter pulse = new PulseZoomFilter();
                pulse.setAnimating(true);
                pulse.setHalfSpeed("Soul".equals(name));
                return pulse;
            case "Zoom":
                PulseZoomFilter zoom = new PulseZoomFilter();
                zoom.setScale(1.3f);
                return zoom;
            case "Flash":
                return new BrightnessFilter(0.35f);
            case "Glitch":
                return new ContrastFilter(1.8f);
            case "Mirror":
                return new VignetteFilter(new PointF(0.5f, 0.5f), 0.1f, -0.4f, 0.3f, 0.75f);
            case "Blur":
                return GaussianBlurFilter.createForRadius(6);
            case "Gray":
                return new SaturationFilter(0);
            default:
                return new MatrixUtils();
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
