package org.photoart.lib.filter.gpu.adjust;

/**
 * Scales each channel's distance from mid grey by contrast (1 = unchanged).
 */
public class ContrastFilter extends AdjustFilter {

    public ContrastFilter(float contrast) {
        super("(c.rgb - vec3(0.5)) * value + vec3(0.5)", contrast);
    }
}
