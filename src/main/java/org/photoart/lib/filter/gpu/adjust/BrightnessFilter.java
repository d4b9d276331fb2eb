package org.photoart.lib.filter.gpu.adjust;

/**
 * Adds brightness (-1..1) to each channel.
 */
public class BrightnessFilter extends AdjustFilter {

    public BrightnessFilter(float brightness) {
        super("c.rgb + vec3(value)", brightness);
    }
}
