package org.photoart.lib.filter.gpu.blend;

import org.photoart.lib.filter.gpu.base.TwoInputFilter;

/**
 * Blends the second input over the image in screen mode.
 */
public class ScreenBlendFilter extends TwoInputFilter {

    public ScreenBlendFilter() {
        super(BlendShader.of("1.0 - (1.0 - b) * (1.0 - o)"));
    }
}
