/*
 * Builds and drives a one-direction Gaussian blur pass that blurs the first input outside a
 * rectangle given in plain texture coordinates and, inside it, draws the second input (a regular
 * 2D texture) stretched over the rectangle. create sizes the kernel from a radius, and
 * buildFragmentShader bakes normalized weights and paired linear-filter offsets into GLSL. The
 * instance then feeds per-axis texel steps, rectangle and rotation flag as uniforms. Rectangle and
 * rotation live in fields so onInitialized can resend them once onInit has looked up locations,
 * and the steps are refreshed when spread, rectangle or output size change.
 */
package app.filter.blur;

import android.opengl.GLES20;

import org.photoart.lib.filter.gpu.base.TwoInputFilter;
import org.photoart.lib.filter.gpu.util.Rotation;

import java.nio.FloatBuffer;
import java.util.Locale;

/**
 * GaussianBlurSeparateFilter<br>
 * Gaussian blur fragment shader.
 *
 */
public class GaussianBlurSeparateFilter extends TwoInputFilter {

    /**
     * Uniform handles set in onInit; 0 until then.
     */
    int texelWidthOffsetLocation,texelHeightOffsetLocation,imgRectLocation,rotateLocation;
    /**
     * Sigma given to create; the weights are fixed in the shader text once built.
     */
    protected int radius = 1;
    /**
     * Rectangle in texture coordinates with no aspect scaling, kept so onInitialized can resend
     * it.
     */
    private float[] rectMin = new float[]{0,0};
    private float[] rectMax = new float[]{1,1};
    private int imageWidth = 0;
    private int imageHeight = 0;
    /**
     * 1 when the texture turns 90 or 270 degrees; the shader then takes the x margin from the
     * rectangle's y values and the y margin from its x values.
     */
    float rotation = 0;
    /**
     * Scales the per-texel step in updateOffset.
     */
    private float spread = 1;

    int direction = 0;  //0 = horizontal, 1 = vertical

    public GaussianBlurSeparateFilter(String fragmentShader, int radius) {

        super(fragmentShader);

        this.radius = radius;
    }

    // Build the fragment shader by embedding Gaussian kernel weights and offsets directly into the GLSL code.

    private static String buildFragmentShader(int samples, int sigma)
    {
        // Below 1 sample a copy-only shader is returned; it declares none of the uniforms onInit
        // looks up.
        if(samples < 1){
            return "varying highp vec2 textureCoordinate;\n" +
                    " \n" +
                    "uniform sampler2D inputImageTexture;\n" +
                    " \n" +
                    "void main()\n" +
                    "{\n" +
                    "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                    "}";
        }
        // Pair count, capped at 7 for the precomputed offsets; samples 8 gives 4 pairs.
        int numberOfOptimizedOffsets = Math.min(samples / 2 + (samples % 2), 7);
        float[] mWeights = new float[samples + 1];
        float sumOfWeights = 0.0f;
        for (int i = 0; i < mWeights.length; ++i)
        {
            // Both sides of the center share each weight, hence the doubling for i above 0.
            mWeights[i] = (float) ((1.0 / Math.sqrt(2.0 * Math.PI * Math.pow(sigma, 2.0))) * Math.exp(-Math.pow(i, 2.0) / (2.0 * Math.pow(sigma, 2.0))));

            if (i == 0) {
                sumOfWeights += mWeights[i];
            }
            else {
                sumOfWeights += 2 * mWeights[i];
            }
        }

        // Normalize weights
        for (int i = 0; i < mWeights.length; ++i)
        {
            // Center plus both mirrored sides now add to 1.
            mWeights[i] = mWeights[i] / sumOfWeights;
        }


        // From these weights we calculate the offsets to read interpolated values from
        int numberOfOptimizedSteps = samples / 2 + (samples % 2);

                StringBuilder fragmentShader = new StringBuilder();
                // t is nonzero when the fragment is left of, above, right of or below the
                // rectangle, and the 0.0001 keeps fragments on an edge inside. Example with rect
                // (0.2, 0.2, 0.8, 0.8): x = 0.1 gives t = 1 and is blurred, while (0.5, 0.5) gives
                // t = 0.
                fragmentShader.append("" +
                        "#ifdef GL_FRAGMENT_PRECISION_HIGH \n" +
                        "   precision highp float;\n" +
                        "#else \n" +
                        "   precision mediump float;\n" +
                        "#endif \n" +
                        "uniform sampler2D inputImageTexture;\n" +
                        "uniform sampler2D inputImageTexture2;\n" +
                        "uniform float texelWidthOffset;\n" +
                        "uniform float texelHeightOffset;\n" +
                        "uniform vec4 imgRect;\n" +
                        "uniform float rotate;\n" +
                        "varying vec2 textureCoordinate;\n" +
                        "varying vec2 textureCoordinate2;\n" +
                        "void main()\n" +
                        "{\n" +
                        "   float t = step(textureCoordinate.x,imgRect.r-0.0001) + step(textureCoordinate.y,imgRect.g-0.0001)  + step(imgRect.b+0.0001,textureCoordinate.x) + step(imgRect.a+0.0001,textureCoordinate.y);\n" +
                        "   if(t > 0.5){"+
                        "       lowp vec4 sum = vec4(0.0);\n");

        // updateOffset leaves one of the two offsets at 0, which makes this pass horizontal or
        // vertical.
        fragmentShader.append("       vec2 singleStepOffset = vec2(texelWidthOffset, texelHeightOffset);\n");

                fragmentShader.append(String.format(Locale.ENGLISH,"     sum += texture2D(inputImageTexture, textureCoordinate.xy) * %.5f;\n", mWeights[0]));


        float[] mOffsets = new float[numberOfOptimizedOffsets];

        for (int i = 0; i < numberOfOptimizedOffsets; ++i)
        {
            float first = mWeights[i * 2 + 1];
            float second = mWeights[i * 2 + 2];
            // Weighted mean position of texels 2i+1 and 2i+2; equal weights of 0.2 give (0.2 +
            // 0.4)/0.4 = 1.5, halfway between them.
            mOffsets[i] = (first * (i * 2 + 1) + second * (i * 2 + 2)) / (first + second);
        }

        for (int i = 0; i < numberOfOptimizedOffsets; ++i)
        {
            float weight = mWeights[i * 2 + 1] + mWeights[i * 2 + 2];
            fragmentShader.append(String.format(Locale.ENGLISH, "     sum += texture2D(inputImageTexture, textureCoordinate.xy + singleStepOffset * %.5f) * %.5f;\n", mOffsets[i], weight));
            fragmentShader.append(String.format(Locale.ENGLISH, "     sum += texture2D(inputImageTexture, textureCoordinate.xy - singleStepOffset * %.5f) * %.5f;\n", mOffsets[i], weight));
        }

        // Sample pairs beyond the first seven are appended with offsets computed inline
        if (numberOfOptimizedSteps > numberOfOptimizedOffsets)
        {
            // Pairs past the seventh (samples above 14) get the same arithmetic inline.
            for (int i = numberOfOptimizedOffsets; i < numberOfOptimizedSteps; ++i)
            {
                float updatedWeight = mWeights[i * 2 + 1] + mWeights[i * 2 + 2];
                float offset = (mWeights[i * 2 + 1] * (i * 2 + 1) + mWeights[i * 2 + 2] * (i * 2 + 2)) / (mWeights[i * 2 + 1] + mWeights[i * 2 + 2]);
                fragmentShader.append(String.format(Locale.ENGLISH, "     sum += texture2D(inputImageTexture, textureCoordinate.xy + singleStepOffset * %.5f) * %.5f;\n", offset, updatedWeight));
                fragmentShader.append(String.format(Locale.ENGLISH, "     sum += texture2D(inputImageTexture, textureCoordinate.xy - singleStepOffset * %.5f) * %.5f;\n", offset, updatedWeight));
            }
        }

        // Inside, textureCoordinate2 is remapped so [m, 1-m] covers the second texture. m is the
        // rectangle's smaller x coordinate for x and its smaller y coordinate for y, swapped when
        // rotate is set. With m = 0.25, coordinate 0.5 reads 0.5 and 0.75 reads 1.0.
        fragmentShader.append("" +
                "       gl_FragColor = sum;"+
                "   }else{"+
                "       float nx = 0.0;"+
                "       float ny = 0.0;"+
                "       if(rotate<0.5){"+
                "           nx = min(imgRect.r ,imgRect.b);\n"+
                "           ny = min(imgRect.g ,imgRect.a);\n"+
                "           nx = (textureCoordinate2.x - nx) / (1.0 - nx - nx);"+
                "           ny = (textureCoordinate2.y - ny) / (1.0 - ny - ny);"+
                "       }else{"+
                "           nx = min(imgRect.g ,imgRect.a);\n"+
                "           ny = min(imgRect.r ,imgRect.b);\n"+
                "           nx = (textureCoordinate2.x - nx) / (1.0 - nx - nx);"+
                "           ny = (textureCoordinate2.y - ny) / (1.0 - ny - ny);"+
                "       }"+
                "       gl_FragColor = texture2D(inputImageTexture2,vec2(nx,ny));"+
                "   }"+
                "}\n");


        return fragmentShader.toString();
    }

    public static GaussianBlurSeparateFilter create(int r) {

        int samples = 0;

        if( r >= 1){
            double sigma = ((double) r);
            // Distance where the normalized Gaussian drops to 1/256. Example r = 1: sqrt(2π)/256 ≈
            // 0.0098, ln ≈ -4.63, sqrt(9.25) ≈ 3.04, floor 3, rounded up to samples 4.
            int kernelRadius = (int) Math.floor(Math.sqrt(-2.0 * Math.pow(sigma, 2.0) * Math.log( Math.sqrt(2.0 * Math.PI * Math.pow(sigma, 2.0) ) * (1.0/256.0) ) ));  // radius needed to give 8-bit precision needed for convolution
            samples = kernelRadius+(kernelRadius % 2);
        }
        String fragmentShader = buildFragmentShader(samples,r);
        return new GaussianBlurSeparateFilter(fragmentShader,r);
    }

    /**
     * Deletes the old second texture when asked and it is not -1. For -1 the rotation resets to
     * NORMAL; otherwise the rotate flag follows 90/270 turns and the current rotation and flips
     * are reapplied.
     */
    @Override
    public void setTexture(int texture, FloatBuffer textureVertices,
                           FloatBuffer textureCubeVertices, boolean isDeleteTexture) {
        if(isDeleteTexture && texture2Id !=-1){
            GLES20.glDeleteTextures(1, new int[]{
                    texture2Id
            }, 0);
        }
        texture2Id = texture;
        if(texture == -1){
            setTextureRotation(Rotation.NORMAL, false, false);
        }else{
            setRotation(( textureRotation == Rotation.ROTATION_90 ||  textureRotation == Rotation.ROTATION_270)?1:0);
            setTextureRotation(textureRotation, flipHorizontal, flipVertical);
        }
    }

    /**
     * Writes both uniforms so one axis always gets 0. Example: spread 2 at height 1280 gives a
     * vertical step of 2/1280 ≈ 0.00156.
     */
    protected void updateOffset() {
        if(direction == 0){
            setFloat(texelWidthOffsetLocation, spread / outputWidth);
            setFloat(texelHeightOffsetLocation, 0);
        }else {
            setFloat(texelWidthOffsetLocation, 0);
            setFloat(texelHeightOffsetLocation, spread / outputHeight);
        }
    }

    /**
     * Kept in fields as well as uploaded, so onInitialized can send the same values again.
     */
    public void setRect(float x, float y, float r, float a) {
        rectMin = new float[]{x,y};
        rectMax = new float[]{r,a};
        setFloatVec4(imgRectLocation, new float[]{x,y,r,a});
        updateOffset();
    }

    public void setRotation(float r){
        rotation = r;
        setFloat(rotateLocation, r);

    }

    public void setSpread(float f){
        spread = f;
        updateOffset();
    }

    /**
     * Base setup runs first so getProgram can be queried; the step is sent again by setRect in
     * onInitialized and by onOutputSizeChanged.
     */
    @Override
    public void onInit() {

        super.onInit();
        updateOffset();
        texelWidthOffsetLocation = GLES20.glGetUniformLocation(getProgram(), "texelWidthOffset");
        texelHeightOffsetLocation = GLES20.glGetUniformLocation(getProgram(), "texelHeightOffset");
        imgRectLocation = GLES20.glGetUniformLocation(getProgram(), "imgRect");
        rotateLocation = GLES20.glGetUniformLocation(getProgram(), "rotate");
    }

    /**
     * Resends stored rectangle and rotation once the program is ready.
     */
    @Override
    public void onInitialized() {
        super.onInitialized();

        setRect(rectMin[0],rectMin[1],rectMax[0],rectMax[1]);
        setRotation(rotation);
    }

    /**
     * The first size seen is kept in imageWidth and imageHeight; the texel step follows every
     * change.
     */
    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        if(imageWidth == 0){
            imageWidth = width;
        }
        if(imageHeight == 0){
            imageHeight = height;
        }
        updateOffset();
    }

}
