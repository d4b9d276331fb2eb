package org.photoart.lib.filter.gpu.adjust;

/**
 * Mixes between the grey luminance (0) and the colour (1); above 1 oversaturates.
 */
public class SaturationFilter extends AdjustFilter {

    public SaturationFilter(float saturation) {
        super("mix(vec3(dot(c.rgb, vec3(0.2125, 0.7154, 0.0721))), c.rgb, value)", saturation);
    }
}
