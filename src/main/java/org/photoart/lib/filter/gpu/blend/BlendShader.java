package org.photoart.lib.filter.gpu.blend;

/**
 * Fragment shaders that blend the second input (o) over the image (b) by a formula r, weighted by
 * the second input's alpha and by mixturePercent.
 */
public class BlendShader {

    public static String of(String formula) {
        return "varying highp vec2 textureCoordinate;\n"
                + "varying highp vec2 textureCoordinate2;\n"
                + "uniform sampler2D inputImageTexture;\n"
                + "uniform sampler2D inputImageTexture2;\n"
                + "uniform lowp float mixturePercent;\n"
                + "void main()\n"
                + "{\n"
                + "    lowp vec4 base = texture2D(inputImageTexture, textureCoordinate);\n"
                + "    lowp vec4 over = texture2D(inputImageTexture2, textureCoordinate2);\n"
                + "    lowp vec3 b = base.rgb;\n"
                + "    lowp vec3 o = over.rgb;\n"
                + "    lowp vec3 r = " + formula + ";\n"
                + "    gl_FragColor = vec4(mix(b, r, over.a * mixturePercent), base.a);\n"
                + "}";
    }
}
