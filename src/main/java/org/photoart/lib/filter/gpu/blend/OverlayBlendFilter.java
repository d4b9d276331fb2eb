package org.photoart.lib.filter.gpu.blend;

import org.photoart.lib.filter.gpu.base.TwoInputFilter;

/**
 * Blends the second input over the image in overlay mode.
 */
public class OverlayBlendFilter extends TwoInputFilter {

    public OverlayBlendFilter() {
        super(BlendShader.of("mix(2.0 * b * o, 1.0 - 2.0 * (1.0 - b) * (1.0 - o), step(0.5, b))"));
    }
}
