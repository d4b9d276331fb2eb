/*
 * Adds a brightness offset that depends on each pixel's distance from a center point. smoothstep
 * over that distance, from start to end, blends centerShift toward edgeShift, and the result is
 * added equally to red, green and blue. The constructor stores the parameters, onInit looks up the
 * uniform locations once the program is built, and onInitialized queues the values for the next
 * draw. For example, with center (0.5,0.5), start 0.3 and end 0.8, a pixel at distance 0.55 gets
 * halfway between the two shifts.
 */
package org.photoart.lib.filter.gpu.vignette;

import android.graphics.PointF;
import android.opengl.GLES20;

import org.photoart.lib.filter.gpu.core.MatrixUtils;

/**
 * Lightens or darkens by distance from center: centerShift is added to each channel inside start,
 * edgeShift outside end, blended smoothly between (distances in texture units).
 */
public class VignetteFilter extends MatrixUtils {

    /**
     * Layout: center x, center y, centerShift, edgeShift, start, end. Fixed once constructed.
     */
    private final float[] values;
    private int centerLocation;
    private int shiftLocation;
    private int rangeLocation;

    public VignetteFilter(PointF center, float centerShift, float edgeShift, float start, float end) {
        super(NO_FILTER_VERTEX_SHADER, "varying highp vec2 textureCoordinate;\n"
                + "uniform sampler2D inputImageTexture;\n"
                + "uniform highp vec2 vignetteCenter;\n"
                + "uniform lowp vec2 vignetteShift;\n"
                + "uniform highp vec2 vignetteRange;\n"
                + "void main()\n"
                + "{\n"
                + "    lowp vec4 c = texture2D(inputImageTexture, textureCoordinate);\n"
                + "    highp float p = smoothstep(vignetteRange.x, vignetteRange.y, distance(textureCoordinate, vignetteCenter));\n"
                + "    gl_FragColor = vec4(c.rgb + vec3(mix(vignetteShift.x, vignetteShift.y, p)), c.a);\n"
                + "}");
        // The coordinates of center are copied, so later changes to that PointF have no effect.
        values = new float[]{center.x, center.y, centerShift, edgeShift, start, end};
    }

    @Override
    public void onInit() {
        // super first, because getProgram needs the program that super builds.
        super.onInit();
        centerLocation = GLES20.glGetUniformLocation(getProgram(), "vignetteCenter");
        shiftLocation = GLES20.glGetUniformLocation(getProgram(), "vignetteShift");
        rangeLocation = GLES20.glGetUniformLocation(getProgram(), "vignetteRange");
    }

    @Override
    public void onInitialized() {
        // Runs after every init, so a rebuilt program gets the same values again. The base class
        // queues the identity matrix and the mix before these.
        super.onInitialized();
        setFloatVec2(centerLocation, new float[]{values[0], values[1]});
        setFloatVec2(shiftLocation, new float[]{values[2], values[3]});
        setFloatVec2(rangeLocation, new float[]{values[4], values[5]});
    }
}
