package org.photoart.lib.filter.gpu.blend;

import org.photoart.lib.filter.gpu.base.TwoInputFilter;

/**
 * Blends the second input over the image in normal (alpha) mode.
 */
public class TextureBlendFilter extends TwoInputFilter {

    public TextureBlendFilter() {
        super(BlendShader.of("o"));
    }
}
