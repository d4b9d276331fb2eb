package org.photoart.lib.filter.gpu.vignette;

/**
 * Overlays the second input by the vignette amount: none inside start, fully outside end.
 */
public class VignetteOverlayFilter extends VignetteMapFilter {

    public VignetteOverlayFilter() {
        super("    lowp vec4 o = texture2D(inputImageTexture2, textureCoordinate2);\n"
                + "    lowp vec3 r = mix(c.rgb, mix(2.0 * c.rgb * o.rgb, 1.0 - 2.0 * (1.0 - c.rgb) * (1.0 - o.rgb), step(0.5, c.rgb)), p * o.a);\n");
    }
}
