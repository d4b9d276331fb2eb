/*
 * A single-uniform colour filter: the subclass's GLSL vec3 expression over the sampled colour c
 * and value is spliced into the fragment shader, and alpha passes through.
 */
package org.photoart.lib.filter.gpu.adjust;

import android.opengl.GLES20;

import org.photoart.lib.filter.gpu.core.MatrixUtils;

/**
 * One-value colour adjustment: the shader reads the value from the uniform {@code value}.
 */
public class AdjustFilter extends MatrixUtils {

    private final float value;
    private int valueLocation;

    protected AdjustFilter(String formula, float value) {
        super(NO_FILTER_VERTEX_SHADER, "varying highp vec2 textureCoordinate;\n"
                + "uniform sampler2D inputImageTexture;\n"
                + "uniform lowp float value;\n"
                + "void main()\n"
                + "{\n"
                + "    lowp vec4 c = texture2D(inputImageTexture, textureCoordinate);\n"
                + "    gl_FragColor = vec4(" + formula + ", c.a);\n"
                + "}");
        this.value = value;
    }

    @Override
    public void onInit() {
        super.onInit();
        valueLocation = GLES20.glGetUniformLocation(getProgram(), "value");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // The value is fixed at construction and set here; BrightnessFilter(0.2) turns a red
        // channel of 0.5 into 0.7.
        setFloat(valueLocation, value);
    }
}
