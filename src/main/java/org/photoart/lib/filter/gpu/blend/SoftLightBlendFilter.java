package org.photoart.lib.filter.gpu.blend;

import org.photoart.lib.filter.gpu.base.TwoInputFilter;

/**
 * Blends the second input over the image in soft light mode.
 */
public class SoftLightBlendFilter extends TwoInputFilter {

    public SoftLightBlendFilter() {
        super(BlendShader.of("(1.0 - 2.0 * o) * b * b + 2.0 * o * b"));
    }
}
