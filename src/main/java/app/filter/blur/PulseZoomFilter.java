/*
 * Zooms the input about its centre by the mscale uniform. It overlays red, green and blue copies
 * shifted by 0.02 using a screen blend whose strength grows with the zoom. While animating, each
 * draw first moves scale one step through a pulse between 1 and 2. onInit looks up the mscale
 * location and sends the scale held so far.
 */
package app.filter.blur;

import android.opengl.GLES20;

import org.photoart.lib.filter.gpu.core.MatrixUtils;

public class PulseZoomFilter extends MatrixUtils {
    int scaleLocation = 0;
    float scale = 1.0f;
    int scaleTypeLocation = 0;
    int scaleType = 0;
    /**
     * When true, onBeforeDraw advances the scale once per draw.
     */
    boolean animating = false;
    /**
     * Direction of the pulse; true while scale is increasing.
     */
    boolean growing = true;
    /**
     * Halves the step per draw from 0.10 to 0.05.
     */
    boolean halfSpeed = false;

    public PulseZoomFilter() {
        // The shader maps u to ((s - 1) / 2 + u) / s, so mscale 2 reads 0.25..0.75 and enlarges
        // the centre half. Each channel copy is screen-blended as 1 - (1 - a)(1 - b) with weight
        // 0.6 * (s - 1), so mscale 1 shows the plain zoomed image and 2 blends at 0.6.
        super(
                "" +
                        "attribute vec4 position;\n" +
                        "attribute vec4 inputTextureCoordinate;\n" +
                        " \n" +
                        "uniform mat4 transformMatrix;\n" +
                        "\n" +
                        "varying vec2 textureCoordinate;\n" +
                        " \n" +
                        "void main()\n" +
                        "{\n" +
                        "    gl_Position = transformMatrix * vec4(position.xyz, 1.0);\n" +
                        "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                        "}",
                "" +
                        "#ifdef GL_FRAGMENT_PRECISION_HIGH \n" +
                        "   precision highp float;\n" +
                        "#else \n" +
                        "   precision mediump float;\n" +
                        "#endif \n" +
                        "varying vec2 textureCoordinate;" +
                        "uniform sampler2D inputImageTexture;" +
                        "uniform float scaleType;" +
                        "uniform float mscale;" +
                        "const vec4 whiteColor = vec4(1.0,1.0,1.0,1.0);" +
                        "void main()" +
                        "{" +
                        "        float x = ((mscale - 1.0)*0.5 + textureCoordinate.x)/mscale;\n" +
                        "        float y = ((mscale - 1.0)*0.5 + textureCoordinate.y)/mscale;\n" +
                        "           vec4 textureColor = texture2D(inputImageTexture, vec2(x,y));\n" +
                        "           vec4 textureColorR = texture2D(inputImageTexture, vec2(x*0.98+0.02,y*0.98));\n" +
                        "           vec4 textureColorG = texture2D(inputImageTexture, vec2(x*0.98,y*0.98+0.02));\n" +
                        "           vec4 textureColorB = texture2D(inputImageTexture, vec2(x*0.98+0.02,y*0.98+0.02));\n" +

                        "           vec4 textureColor1 = whiteColor - ((whiteColor - vec4(textureColorR.r, 0.0, 0.0, 1.0)) * (whiteColor - textureColor));\n" +
                        "           vec4 fragColor1 = vec4(mix(textureColor.rgb, textureColor1.rgb, textureColor1.a* 0.6 * (mscale - 1.0)), textureColor.a);\n" +

                        "           textureColor1 = whiteColor - ((whiteColor - vec4(0.0, textureColorG.g, 0.0, 1.0)) * (whiteColor - fragColor1));\n" +
                        "           fragColor1 = vec4(mix(fragColor1.rgb, textureColor1.rgb, textureColor1.a* 0.6 * (mscale - 1.0)), fragColor1.a);\n" +

                        "           textureColor1 = whiteColor - ((whiteColor - vec4(0.0, 0.0, textureColorB.b, 1.0)) * (whiteColor - fragColor1));\n" +
                        "           gl_FragColor = vec4(mix(fragColor1.rgb, textureColor1.rgb, textureColor1.a* 0.6 * (mscale - 1.0)), fragColor1.a);" +
                        " }"
        );
    }

    /**
     * Scale climbs by 0.1 per call; passing 2.05 clamps it to 2 and turns it downward. Once it
     * drops below 1 it jumps to 1.15 and climbs again.
     */
    public void animateScale() {
        float speed = 1;
        if (halfSpeed){
            speed = 0.5f;
        }
        // Values below 1 set through setScale are raised to 1 before stepping.
        if (scale < 1){
            scale = 1;
        }
        if (!growing){
            scale = (float) (scale - speed * 0.10);
            if (scale < 1) {
                scale = 1.15f;
                growing = true;
            }
        }else{
            scale = (float) (scale + speed * 0.10);
            if (scale > 2.05) {
                scale = 2.0f;
                growing = false;
            }
        }
        GLES20.glUniform1f(scaleLocation, scale);
    }

    public void setAnimating(boolean animating) {
        this.animating = animating;
    }

    public void setHalfSpeed(boolean halfSpeed) {
        this.halfSpeed = halfSpeed;
    }

    public void setScale(float scale) {
        this.scale = scale;
        setFloat(scaleLocation, scale);
    }

    public void setScaleType(int type) {
    }

    @Override
    protected void onBeforeDraw() {
        super.onBeforeDraw();
        // The step runs after the base class's pre-draw work, once per drawn frame.
        if (animating){
            animateScale();
        }
    }

    @Override
    public void onInit() {
        super.onInit();
        // Sends the scale that was set before the program existed.
        scaleLocation = GLES20.glGetUniformLocation(getProgram(), "mscale");
        setScale(scale);

        scaleTypeLocation = GLES20.glGetUniformLocation(getProgram(), "scaleType");
        setScaleType(scaleType);
    }
}
