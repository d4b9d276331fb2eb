/*
 * Recolours pixels through a map image whose row depends on vignette distance: p is 0 inside start
 * and 1 beyond end. The default body looks up each channel in the map row at height p; subclasses
 * pass their own body that computes r from c and p. The result is blended with the original by
 * mixturePercent. The center and range are kept in a field, so onInitialized can send them again
 * after each init, and setVignette updates both the field and the program.
 */
package org.photoart.lib.filter.gpu.vignette;

import android.graphics.PointF;
import android.opengl.GLES20;

import org.photoart.lib.filter.gpu.base.TwoInputFilter;

/**
 * Tone curves that change with the distance from center: the map's row at height p (0 inside
 * start, 1 outside end) holds the curves, laid out as in ToneMapFilter.
 */
public class VignetteMapFilter extends TwoInputFilter {

    /**
     * Center x, center y, start, end; by default the range runs from the center out to distance 1.
     */
    private float[] vignette = {0.5f, 0.5f, 0f, 1f};
    private int centerLocation;
    private int rangeLocation;

    public VignetteMapFilter() {
        // Each channel reads its own channel from the map at (value, p), so the curve changes
        // gradually from the center outward.
        this("    lowp vec3 r = vec3(texture2D(inputImageTexture2, vec2(c.r, p)).r,\n"
                + "            texture2D(inputImageTexture2, vec2(c.g, p)).g,\n"
                + "            texture2D(inputImageTexture2, vec2(c.b, p)).b);\n");
    }

    /** body turns the colour c and the vignette amount p into r. */
    protected VignetteMapFilter(String body) {
        // body goes between the computation of p and gl_FragColor. It may use c, p and the
        // declared inputs, and it must declare lowp vec3 r.
        super("varying highp vec2 textureCoordinate;\n"
                + "varying highp vec2 textureCoordinate2;\n"
                + "uniform sampler2D inputImageTexture;\n"
                + "uniform sampler2D inputImageTexture2;\n"
                + "uniform highp vec2 vignetteCenter;\n"
                + "uniform highp vec2 vignetteRange;\n"
                + "uniform lowp float mixturePercent;\n"
                + "void main()\n"
                + "{\n"
                + "    lowp vec4 c = texture2D(inputImageTexture, textureCoordinate);\n"
                + "    highp float p = smoothstep(vignetteRange.x, vignetteRange.y, distance(textureCoordinate, vignetteCenter));\n"
                + body
                + "    gl_FragColor = vec4(mix(c.rgb, r, mixturePercent), c.a);\n"
                + "}");
    }

    public void setVignette(PointF center, float start, float end) {
        // The stored array is what onInitialized sends again, so values set before init still
        // reach the program once it is built.
        vignette = new float[]{center.x, center.y, start, end};
        setFloatVec2(centerLocation, new float[]{center.x, center.y});
        setFloatVec2(rangeLocation, new float[]{start, end});
    }

    @Override
    public void onInit() {
        // super first, because the lookups need the program built there.
        super.onInit();
        centerLocation = GLES20.glGetUniformLocation(getProgram(), "vignetteCenter");
        rangeLocation = GLES20.glGetUniformLocation(getProgram(), "vignetteRange");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Sends the stored vignette again after the base class has queued its own uniforms.
        setVignette(new PointF(vignette[0], vignette[1]), vignette[2], vignette[3]);
    }
}
