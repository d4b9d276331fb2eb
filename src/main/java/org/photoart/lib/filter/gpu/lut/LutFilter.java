package org.photoart.lib.filter.gpu.lut;

import android.graphics.BitmapFactory;

import java.io.InputStream;

import org.photoart.lib.filter.gpu.base.TwoInputFilter;

/**
 * Colour lookup table from an image stream: 512x512, 8x8 tiles of 64x64, blue selecting the tile,
 * red and green the pixel in it.
 */
public class LutFilter extends TwoInputFilter {

    public LutFilter() {
        super("varying highp vec2 textureCoordinate;\n"
                + "uniform sampler2D inputImageTexture;\n"
                + "uniform sampler2D inputImageTexture2;\n"
                + "uniform lowp float mixturePercent;\n"
                + "void main()\n"
                + "{\n"
                + "    highp vec4 c = texture2D(inputImageTexture, textureCoordinate);\n"
                + "    highp float blue = c.b * 63.0;\n"
                + "    highp vec2 q1 = vec2(mod(floor(blue), 8.0), floor(floor(blue) / 8.0));\n"
                + "    highp vec2 q2 = vec2(mod(ceil(blue), 8.0), floor(ceil(blue) / 8.0));\n"
                + "    highp vec2 rg = 0.5 / 512.0 + (0.125 - 1.0 / 512.0) * c.rg;\n"
                + "    lowp vec4 n = mix(texture2D(inputImageTexture2, q1 * 0.125 + rg),\n"
                + "            texture2D(inputImageTexture2, q2 * 0.125 + rg), fract(blue));\n"
                + "    gl_FragColor = vec4(mix(c.rgb, n.rgb, mixturePercent), c.a);\n"
                + "}");
    }

    /** Reads the table image from in (closed afterwards). */
    public void setLutStream(InputStream in) {
        setBitmap(BitmapFactory.decodeStream(in));
        try {
            in.close();
        } catch (java.io.IOException ignored) {
        }
    }
}
