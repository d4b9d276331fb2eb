package org.photoart.lib.filter.gpu.tone;

import org.photoart.lib.filter.gpu.base.TwoInputFilter;

/**
 * Tone curves from a map image: pixel x of the map's middle row holds the new red, green and blue
 * for the channel value x / width.
 */
public class ToneMapFilter extends TwoInputFilter {

    public ToneMapFilter() {
        super("varying highp vec2 textureCoordinate;\n"
                + "uniform sampler2D inputImageTexture;\n"
                + "uniform sampler2D inputImageTexture2;\n"
                + "uniform lowp float mixturePercent;\n"
                + "void main()\n"
                + "{\n"
                + "    lowp vec4 c = texture2D(inputImageTexture, textureCoordinate);\n"
                + "    lowp vec3 t = vec3(texture2D(inputImageTexture2, vec2(c.r, 0.5)).r,\n"
                + "            texture2D(inputImageTexture2, vec2(c.g, 0.5)).g,\n"
                + "            texture2D(inputImageTexture2, vec2(c.b, 0.5)).b);\n"
                + "    gl_FragColor = vec4(mix(c.rgb, t, mixturePercent), c.a);\n"
                + "}");
    }
}
