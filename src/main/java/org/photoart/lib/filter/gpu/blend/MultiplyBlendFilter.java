package org.photoart.lib.filter.gpu.blend;

import org.photoart.lib.filter.gpu.base.TwoInputFilter;

/**
 * Blends the second input over the image in multiply mode.
 */
public class MultiplyBlendFilter extends TwoInputFilter {

    public MultiplyBlendFilter() {
        super(BlendShader.of("b * o"));
    }
}
