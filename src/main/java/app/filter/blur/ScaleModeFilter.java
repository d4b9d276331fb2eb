/*
 * Applies one of three effects driven by mscale, chosen by scaleType. Mode 0 blends a
 * centre-zoomed copy halfway over the image. Mode 1 averages the image with copies shifted left
 * and right in proportion to mscale. Any higher mode replaces the image with the zoomed copy.
 * While animating, each draw moves scale in a pattern that depends on the same scaleType, and
 * onInit looks up both uniforms and re-sends the stored values.
 */
package app.filter.blur;

import android.opengl.GLES20;

import org.photoart.lib.filter.gpu.core.MatrixUtils;

public class ScaleModeFilter extends MatrixUtils {
    int scaleLocation = 0;
    float scale = 1.0f;
    int scaleTypeLocation = 0;
    /**
     * Selects both the shader branch and the animation pattern.
     */
    int scaleType = 0;
    boolean animating = false;
    boolean growing = true;
    /**
     * Halves every animation step.
     */
    boolean halfSpeed = false;

    public ScaleModeFilter() {
        // scaleType arrives as a float, so the shader compares it with 0.5 and 1.5. The zoom ((s -
        // 1) / 2 + u) / s stays within 0..1 whenever mscale is at least 1, so the fallback to the
        // unzoomed pixel only applies below 1; for example, s = 0.5 maps u = 0 to -0.5. In mode 1
        // the left sample is 0.05 * mscale away and the right one 0.1 * mscale, and a sample past
        // an edge is replaced by the unshifted pixel.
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
                        "void main()" +
                        "{" +
                        "     if(scaleType<0.5){" +
                        "         float x = ((mscale - 1.0)*0.5 + textureCoordinate.x)/mscale; " +

                        "         float y = ((mscale - 1.0)*0.5 + textureCoordinate.y)/mscale; " +

                        "         vec4 base = texture2D(inputImageTexture, textureCoordinate.xy);" +
                        "         if(x>1.0 || y>1.0 || x<0.0 || y<0.0){" +
                        "             gl_FragColor = base;" +
                        "         }else{" +
                        "             vec4 overlay = texture2D(inputImageTexture, vec2(x,y));" +
                        "             gl_FragColor = vec4(mix(base.rgb,overlay.rgb,base.a*0.5),base.a);\n" +
                        "         }" +
                        "     }else if(scaleType<1.5){" +
                        "         vec4 base = texture2D(inputImageTexture, textureCoordinate.xy);" +
                        "         vec2 newCoor = textureCoordinate.xy;" +
                        "         newCoor.x = textureCoordinate.x - 0.05*mscale;" +
                        "         vec4 base2 = base;" +
                        "         if(newCoor.x>=0.0)base2 = texture2D(inputImageTexture, newCoor.xy);" +
                        "         newCoor.x = textureCoordinate.x + 0.1*mscale;" +
                        "         vec4 base3 = base;" +
                        "         if(newCoor.x<=1.0)base3 = texture2D(inputImageTexture, newCoor.xy);" +
                        "         base2 = vec4(mix(base2.rgb,base3.rgb,0.5),base.a);" +
                        "         gl_FragColor = vec4(mix(base.rgb,base2.rgb,0.5),base.a);" +
                        "     }else{" +
                        "        float x = ((mscale - 1.0)*0.5 + textureCoordinate.x)/mscale;\n" +
                        "        float y = ((mscale - 1.0)*0.5 + textureCoordinate.y)/mscale;\n" +
                        "        if(x>1.0 || y>1.0 || x<0.0 || y<0.0){\n" +
                        "            gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                        "        }else{\n" +
                        "            gl_FragColor = texture2D(inputImageTexture, vec2(x,y));\n" +
                        "        }" +
                        "     }" +
                        " }"
        );
    }

    /**
     * Each call moves scale by one step of 0.10, 0.075 or 0.12 depending on the mode, halved when
     * halfSpeed is set.
     */
    public void animateScale() {
        float speed = 1;
        if (halfSpeed){
            speed = 0.5f;
        }
        if (scaleType == 0){
            // Mode 0 is a sawtooth: scale climbs by 0.1 and snaps back to 1 once it reaches 2,
            // with no descent.
            scale = (float) (scale + speed * 0.10);
            if (scale>=2.0){
                scale = 1;
            }
        }else if (scaleType == 1) {
            // Mode 1 bounces between 0 and 1, clamping at each end, so the shader's shift swings
            // from none up to 0.05 left and 0.1 right.
            if (!growing) {
                scale = (float) (scale - speed * 0.075);
                if (scale <= 0) {
                    scale = 0;
                    growing = true;
                }
            } else {
                scale = (float) (scale + speed * 0.075);
                if (scale >= 1) {
                    scale = 1;
                    growing = false;
                }
            }
        }else{
            // Other modes pulse between 1 and 2: above 2.05 the scale clamps to 2 and turns down,
            // and below 1 it jumps to 1.15 and turns up.
            if (scale < 1){
                scale = 1;
            }
            if (!growing){
                scale = (float) (scale - speed * 0.12);
                if (scale < 1) {
                    scale = 1.15f;
                    growing = true;
                }
            }else{
                scale = (float) (scale + speed * 0.12);
                if (scale > 2.05) {
                    scale = 2.0f;
                    growing = false;
                }
            }
        }
        setScale(scale);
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
        scaleType = type;
        // Sent as a float so the shader's 0.5 and 1.5 thresholds select the branch.
        setFloat(scaleTypeLocation ,scaleType * 1.0f);
    }

    @Override
    protected void onBeforeDraw() {
        super.onBeforeDraw();
        // The step runs after the base class's pre-draw work, once per draw.
        if (animating){
            animateScale();
        }
    }

    @Override
    public void onInit() {
        super.onInit();
        scaleLocation = GLES20.glGetUniformLocation(getProgram(), "mscale");
        // Re-sends values assigned before the program existed; setScaleType below does the same
        // for the mode.
        setScale(scale);

        scaleTypeLocation = GLES20.glGetUniformLocation(getProgram(), "scaleType");
        setScaleType(scaleType);
    }
}
