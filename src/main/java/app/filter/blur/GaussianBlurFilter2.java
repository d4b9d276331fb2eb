/*
 * Generates a fragment shader that works in two regions. Outside a rectangle of texture
 * coordinates it blurs the first input along one axis. Inside that rectangle it shows a second
 * input, read from an external OES texture, with its coordinates stretched to fill the rectangle.
 * create turns the radius (used as sigma) into an even tap count, and createFragmentShader bakes
 * normalized Gaussian weights and paired-tap offsets into GLSL literals. onInit looks up the
 * uniform locations, onInitialized re-sends the cached rectangle and rotation flag, setTexture
 * supplies the second texture, and onBeforeDraw binds it before each draw.
 */
package app.filter.blur;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.FloatBuffer;
import java.util.Locale;

import org.photoart.lib.filter.gpu.base.TwoInputFilter;
import org.photoart.lib.filter.gpu.util.Rotation;

public class GaussianBlurFilter2 extends TwoInputFilter {
    /**
     * Sigma of the Gaussian; the shader is already built from it, so changing this field later
     * does not change the blur.
     */
    protected int radius = 1;

    /**
     * The defaults span the whole 0..1 range, so until setImgRect is called every fragment counts
     * as inside the rectangle and shows the second texture.
     */
    private float[] rectMin = new float[]{0, 0};
    private float[] rectMax = new float[]{1, 1};
    private int sourceWidth = 0;
    private int sourceHeight = 0;
    /**
     * 1 when the second texture is turned 90 or 270 degrees, otherwise 0; sent as the rotate
     * uniform.
     */
    float rotation = 0;
    /**
     * Multiplier on the per-tap step; 1 means one output pixel per unit offset.
     */
    private float mScaleFactor = 1.0f;
    /**
     * These uniform locations are filled in onInit and stay 0 until then.
     */
    int texelWidthLocation;
    int texelHeightLocation;
    int imgRectLocation;
    int rotateLocation;
    /**
     * Only one axis is blurred per pass; updateTexelOffsets sets the other step to zero.
     */
    int direction = 0; //0:水平,1:垂直


    /**
     * blurSize is the one-sided tap count and radius the sigma. The pair loops read index i*2+2 up
     * to blurSize, so blurSize is expected to be even, which create ensures.
     */
    private static String createFragmentShader(int blurSize,int radius) {
        if (blurSize < 1) {
            // With no taps the shader only copies the first input and declares none of the other
            // uniforms. Their location lookups then return -1, and the GL ignores uploads to -1.
            return "varying highp vec2 textureCoordinate;\n \nuniform sampler2D inputImageTexture;\n \nvoid main()\n{\n     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n}";
        }

        // First, generate the normal Gaussian weights for a given sigma
        float[] standardGaussWeights = new float[blurSize + 1];
        float sumOfWeights = 0.0f;
        for (int i = 0; i < standardGaussWeights.length; i++) {
            // Gaussian density at distance i; for example, radius 2 gives about 0.1995 at i = 0
            // and 0.1760 at i = 1.
            standardGaussWeights[i] = (float) ((1.0 / Math.sqrt(2.0 * Math.PI * Math.pow(
                    radius, 2.0))) * Math.exp(-Math.pow(i, 2.0) / (2.0 * Math.pow(
                    radius, 2.0))));

            // Every weight except the centre one is applied on both sides of the pixel, so it
            // counts twice toward the total.
            if (i == 0)
                sumOfWeights += standardGaussWeights[i];
            else
                sumOfWeights += 2.0 * standardGaussWeights[i];
        }

        // Next, normalize these weights to prevent the clipping of the Gaussian curve
        // at the end of the discrete samples from reducing luminance
        for (int i = 0; i < standardGaussWeights.length; i++) {
            // After this, the centre weight plus twice each side weight sums to 1.
            standardGaussWeights[i] = standardGaussWeights[i] / sumOfWeights;
        }

        // From these weights we calculate the offsets to read interpolated values from
        int numberOfOptimizedOffsets = Math.min(blurSize / 2 + (blurSize % 2), 7);
        float[] optimizedGaussianOffsets = new float[numberOfOptimizedOffsets];

        for (int i = 0; i < numberOfOptimizedOffsets; i++) {
            // Pair i covers taps 2i+1 and 2i+2.
            float firstWeight = standardGaussWeights[i * 2 + 1];
            float secondWeight = standardGaussWeights[i * 2 + 2];

            float optimizedWeight = firstWeight + secondWeight;

            // With linear filtering, one fetch at the weight-averaged position stands in for both
            // taps; for example, weights 0.3 and 0.1 at taps 1 and 2 give (0.3 + 0.2) / 0.4 =
            // 1.25.
            optimizedGaussianOffsets[i] = (firstWeight * (i * 2 + 1) + secondWeight
                    * (i * 2 + 2)) / optimizedWeight;
        }

        StringBuilder shaderString = new StringBuilder();
        // The extension directive is needed for the samplerExternalOES uniform declared below.
        shaderString.append("#extension GL_OES_EGL_image_external : require\n").append(
                "#ifdef GL_FRAGMENT_PRECISION_HIGH \n" +
                        "   precision highp float;\n" +
                        "#else \n" +
                        "   precision mediump float;\n" +
                        "#endif \n");

        shaderString.append("uniform sampler2D inputImageTexture;\n");
        shaderString.append("uniform samplerExternalOES inputImageTexture2;\n");
        shaderString.append("uniform float " + "texelWidthOffset;\n");
        shaderString.append("uniform float " + "texelHeightOffset;\n");
        shaderString.append("uniform vec4 " + "imgRect;\n");
        shaderString.append("uniform float " + "rotate;\n");

        shaderString.append("varying ").append("vec2 textureCoordinate;\n");
        shaderString.append("varying ").append("vec2 textureCoordinate2;\n");
        shaderString.append("void main()\n{\n");
        // t counts how many rectangle edges the fragment lies beyond; the 0.0001 margin makes
        // fragments exactly on an edge count as inside.
        shaderString.append("   float t = step(textureCoordinate.x,imgRect.r-0.0001) + step(textureCoordinate.y,imgRect.g-0.0001) " +
                " + step(imgRect.b+0.0001,textureCoordinate.x) + step(imgRect.a+0.0001,textureCoordinate.y);\n");

        // Outside the rectangle the first input is blurred.
        shaderString.append("   if(t > 0.5){");
        // Inner texture loop
        shaderString.append("  " + "     lowp vec4 " + "sum" + " = vec4(0.0);\n");

        shaderString.append("  " + "     vec2 " + "singleStepOffset" + " = vec2("+"texelWidthOffset"+", "+"texelHeightOffset"+");\n");

        // Locale.ENGLISH keeps a dot as the decimal separator, so the literal stays valid GLSL
        // under any device locale.
        shaderString.append(String.format(Locale.ENGLISH, "     sum += texture2D(inputImageTexture, textureCoordinate.xy) * %.5f;\n", standardGaussWeights[0]));

        for (int i = 0; i < numberOfOptimizedOffsets; i++) {
            float firstWeight = standardGaussWeights[i * 2 + 1];
            float secondWeight = standardGaussWeights[i * 2 + 2];

            float optimizedWeight = firstWeight + secondWeight;

            // Each merged pair is sampled on both sides of the centre with the same weight.
            shaderString.append(String.format(Locale.ENGLISH, "     sum += texture2D(inputImageTexture, textureCoordinate.xy + singleStepOffset * %.5f) * %.5f;\n", optimizedGaussianOffsets[i], optimizedWeight));
            shaderString.append(String.format(Locale.ENGLISH, "     sum += texture2D(inputImageTexture, textureCoordinate.xy - singleStepOffset * %.5f) * %.5f;\n", optimizedGaussianOffsets[i], optimizedWeight));
        }

        // Remaining offsets beyond the cap of seven are sampled here
        if (blurSize / 2 + (blurSize % 2) > numberOfOptimizedOffsets) {
            // Same pair math as above for pairs past the seventh, computed inline because the
            // offsets array holds only seven.
            for (int i = numberOfOptimizedOffsets; i < blurSize / 2 + (blurSize % 2); i++) {
                float firstWeight = standardGaussWeights[i * 2 + 1];
                float secondWeight = standardGaussWeights[i * 2 + 2];

                float optimizedWeight = firstWeight + secondWeight;
                float optimizedOffset = (firstWeight * (i * 2 + 1) + secondWeight
                        * (i * 2 + 2)) / optimizedWeight;

                shaderString.append(String.format(Locale.ENGLISH, "     sum += texture2D(inputImageTexture, textureCoordinate.xy + singleStepOffset * %.5f) * %.5f;\n", optimizedOffset, optimizedWeight));
                shaderString.append(String.format(Locale.ENGLISH, "     sum += texture2D(inputImageTexture, textureCoordinate.xy - singleStepOffset * %.5f) * %.5f;\n", optimizedOffset, optimizedWeight));
            }
        }

        shaderString.append("       gl_FragColor = sum;");
        // Inside the rectangle the second input is shown, with coordinates rescaled so the
        // rectangle's span maps to 0..1.
        shaderString.append("   }else{");

        shaderString.append("       float nx = 0.0;");
        shaderString.append("       float ny = 0.0;");

        shaderString.append("       if(rotate<0.5){");
        // The smaller bound is used as the margin on both sides: with r = 0.1 and b = 0.9, x = 0.1
        // maps to 0 and x = 0.9 maps to 0.8 / 0.8 = 1.
        shaderString.append("           nx = min(imgRect.r ,imgRect.b);\n");
        shaderString.append("           ny = min(imgRect.g ,imgRect.a);\n");
        shaderString.append("           nx = (textureCoordinate2.x - nx) / (1.0 - nx - nx);");
        shaderString.append("           ny = (textureCoordinate2.y - ny) / (1.0 - ny - ny);");
        shaderString.append("       }else{");
        // When rotate is set, the y bounds give the x margin and the x bounds give the y margin,
        // to match a second texture turned a quarter turn.
        shaderString.append("           nx = min(imgRect.g ,imgRect.a);\n");
        shaderString.append("           ny = min(imgRect.r ,imgRect.b);\n");
        shaderString.append("           nx = (textureCoordinate2.x - nx) / (1.0 - nx - nx);");
        shaderString.append("           ny = (textureCoordinate2.y - ny) / (1.0 - ny - ny);");
        shaderString.append("       }");

        // The rescale reads textureCoordinate2, while the rectangle test uses textureCoordinate.
        shaderString.append("       gl_FragColor = texture2D(inputImageTexture2,vec2(nx,ny));");
        shaderString.append("   }");

        shaderString.append("}\n");

        return shaderString.toString();
    }

    /**
     * Picks the tap count at which the Gaussian weight falls to 1/256; radii below 1 give the
     * copy-only shader.
     */
    public static GaussianBlurFilter2 create(int radius0) {
        int optimizedSize;
        if (radius0 >= 1) {
            float minimumWeight = 1.0f / 256.0f;
            // For example, radius0 = 2 gives floor(5.61) = 5, which is rounded up to 6, so the
            // shader makes 1 + 3 * 2 = 7 fetches.
            int calculatedSampleRadius = (int) Math.floor(Math.sqrt(-2.0 * Math.pow(radius0, 2.0) * Math.log(minimumWeight * Math.sqrt(2.0 * Math.PI * Math.pow(radius0, 2.0)))));
            // Round up to an even size
            optimizedSize = calculatedSampleRadius + (calculatedSampleRadius % 2);
        } else {
            optimizedSize = 0;
        }
        String fragShader = createFragmentShader(optimizedSize,radius0);
        return new GaussianBlurFilter2(fragShader, radius0);
    }

    public GaussianBlurFilter2(final String fragmentShader,int radius) {
        super( fragmentShader);
        this.radius = radius;
    }

    @Override
    public void setTexture(int sourceTexture2, FloatBuffer textureBuffer,FloatBuffer tx,boolean isTarget) {
        // With isTarget set, the previously held second texture is deleted before the new one is
        // taken.
        if (isTarget){
            if (texture2Id != -1){
                GLES20.glDeleteTextures(1, new int[]{texture2Id}, 0);
            }
        }
        texture2Id = sourceTexture2;
        // -1 means no second texture: rotation resets to normal without flips, and the rotate
        // uniform keeps its last value.
        if(sourceTexture2 == -1) {
            setTextureRotation(Rotation.NORMAL, false, false);
            return;
        }

        //方向
        if(textureRotation == Rotation.ROTATION_90 ||
                textureRotation == Rotation.ROTATION_270) {
            // Quarter turns swap width and height, so the shader swaps which bounds give the x and
            // y margins.
            this.setRotation(1.0f);
        }else{
            this.setRotation(0.0f);
        }
        setTextureRotation(textureRotation, flipHorizontal, flipVertical);
    }

    protected void updateTexelOffsets() {
        if(direction == 0) {
            // Step equals the scale factor over the output size; a width of 1080 with factor 1
            // gives about 0.000926 per unit offset.
            setFloat(texelWidthLocation, mScaleFactor / outputWidth);
            setFloat(texelHeightLocation, 0);
        }else{
            setFloat(texelWidthLocation, 0);
            setFloat(texelHeightLocation, mScaleFactor / outputHeight);
        }
    }

    /**
     * Bounds are texture coordinates. They are kept so that onInitialized can upload them again.
     */
    public void setImgRect(float x, float y, float x1, float y1) {
        rectMin = new float[]{x, y};
        rectMax = new float[]{x1, y1};
        float[] imgRectValue = new float[4];
        imgRectValue[0] = rectMin[0];
        imgRectValue[1] = rectMin[1];
        imgRectValue[2] = rectMax[0];
        imgRectValue[3] = rectMax[1];
        setFloatVec4(imgRectLocation,imgRectValue);
        updateTexelOffsets();
    }

    public void setRotation(float rotation0) {
        this.rotation = rotation0;
        setFloat(rotateLocation, rotation0);
    }

    public void setScaleFactor(float scaleFactor) {
        // For example, factor 2 doubles the distance between taps and widens the blur without
        // adding fetches.
        mScaleFactor = scaleFactor;
        updateTexelOffsets();
    }

    @Override
    protected void onBeforeDraw() {
        // A missing second texture is only logged; the binding below still runs.
        if (texture2Id == -1){
            Log.i("GLES", GaussianBlurFilter2.class.getName() + " filterSourceTexture2:" + texture2Id);
        }
        GLES20.glEnableVertexAttribArray(texture2CoordinateAttribute);
        // Unit 3 holds the second input, and the sampler uniform set below must name the same
        // unit.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture2Id);

        GLES20.glUniform1i(texture2Uniform, 3);

        // The buffer is rewound because the GL reads from its current position.
        texture2CoordinatesBuffer.position(0);
        GLES20.glVertexAttribPointer(texture2CoordinateAttribute, 2, GLES20.GL_FLOAT, false, 0, texture2CoordinatesBuffer);
    }

    @Override
    public void onInit() {
        super.onInit();
        updateTexelOffsets();
        texelWidthLocation = GLES20.glGetUniformLocation(getProgram(), "texelWidthOffset");
        texelHeightLocation = GLES20.glGetUniformLocation(getProgram(), "texelHeightOffset");
        imgRectLocation = GLES20.glGetUniformLocation(getProgram(), "imgRect");
        rotateLocation = GLES20.glGetUniformLocation(getProgram(), "rotate");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Pushes the cached rectangle and rotation into the new program; setImgRect also
        // recomputes the texel offsets.
        setImgRect(rectMin[0], rectMin[1], rectMax[0], rectMax[1]);
        setRotation(rotation);
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        // Only the first non-zero size seen is kept; later resizes leave it unchanged.
        if (sourceWidth == 0){
            sourceWidth = width;
        }
        if (sourceHeight == 0){
            sourceHeight = height;
        }
        // Steps depend on the output size, so they are refreshed on every resize.
        updateTexelOffsets();
    }
}
