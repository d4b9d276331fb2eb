/*
 * Builds and drives a one-direction Gaussian blur pass that blurs the first input outside a
 * rectangle and, inside it, draws the second input (an external OES texture) stretched over the
 * rectangle. Along a 0.03-wide band inside the rectangle's edge, a 0.2 gray fades into the blur.
 * create turns a radius into a sample count, and buildFragmentShader bakes normalized weights and
 * paired offsets into GLSL. The instance then feeds uniforms: texel step, rectangle, aspect and
 * rotation flag. Rectangle and rotation are kept in fields so onInitialized can resend them after
 * onInit has looked up locations, and the texel step is recomputed whenever spread, rectangle or
 * output size changes.
 */
package app.filter.blur;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import org.photoart.lib.filter.gpu.base.TwoInputFilter;
import org.photoart.lib.filter.gpu.util.Rotation;

import java.nio.FloatBuffer;
import java.util.Locale;

/**
 * GaussianBlurOffsetFilter<br>
 * Gaussian blur fragment shader.
 *
 */
public class GaussianBlurOffsetFilter extends TwoInputFilter {

    /**
     * Uniform handles read in onInit; as int fields they hold 0 until then.
     */
    int texelOffsetLocation,imgRectLocation,aspectLocation,rotateLocation;

    /**
     * Sigma passed to create; the weights are fixed in the shader text, so assigning this later
     * changes no weights.
     */
    protected int radius = 1;
    /**
     * Stored copy of the imgRect corners for onInitialized. The x values share the aspect-scaled
     * space of the shader's x0 (0 to width/height), and the y values run 0 to 1.
     */
    private float[] rectMin = new float[]{0,0};
    private float[] rectMax = new float[]{1,1};
    private int imageWidth = 0;
    private int imageHeight = 0;
    /**
     * 0 or 1. It is 1 when the texture is turned 90 or 270 degrees, and then the shader swaps
     * which rectangle margins map to x and y.
     */
    float rotation = 0;

    /**
     * Multiplier on the one-texel step; 2 doubles the distance between taps.
     */
    private float spread = 1;


    int direction = 0;  //0 = horizontal, 1 = vertical

    /**
     * Takes finished shader text; create builds it from a radius.
     */
    public GaussianBlurOffsetFilter(String fragmentShader, int radius) {
        super(fragmentShader);
        this.radius = radius;
    }

    // Build the fragment shader by embedding Gaussian kernel weights and offsets directly into the GLSL code.
    private static String buildFragmentShader(int samples, int sigma)
    {
        // Fewer than 1 sample (create passes 0 for r below 1) returns a copy-only shader that
        // declares none of the uniforms looked up in onInit.
        if(samples < 1){
            return "" +
                    "varying highp vec2 textureCoordinate;\n" +
                    " \n" +
                    "uniform sampler2D inputImageTexture;\n" +
                    " \n" +
                    "void main()\n" +
                    "{\n" +
                    "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                    "}";
        }
        // Taps are paired so one linear-filtered fetch covers two neighbouring texels: samples 6
        // gives 3 pairs, and at most 7 pairs are precomputed in mOffsets.
        int numberOfOptimizedOffsets = Math.min(samples / 2 + (samples % 2), 7);
        float[] mWeights = new float[samples + 1];
        float sumOfWeights = 0.0f;
        for (int i = 0; i < mWeights.length; ++i)
        {
            // Gaussian density at distance i. Indexes above 0 are counted twice in the sum because
            // the kernel is mirrored on both sides of the center.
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
            // After this, w[0] + 2·(w[1]+…+w[samples]) equals 1, so the blur keeps overall
            // brightness.
            mWeights[i] = mWeights[i] / sumOfWeights;
        }


        // From these weights we calculate the offsets to read interpolated values from
        int numberOfOptimizedSteps = samples / 2 + (samples % 2);

        StringBuilder fragmentShader = new StringBuilder();
        // t counts the sides the fragment lies beyond, measured against the rectangle shrunk by
        // 0.03; the 0.0001 keeps the shrunk edge itself inside. t > 0.5 means outside that inner
        // area, so the blur runs. x is multiplied by aspect so it shares the rectangle's x units;
        // with 1920x1080 output, aspect is about 1.778.
        fragmentShader.append("" +
                "#extension GL_OES_EGL_image_external : require\n" +
                "#ifdef GL_FRAGMENT_PRECISION_HIGH \n" +
                "   precision highp float;\n" +
                "#else \n" +
                "   precision mediump float;\n" +
                "#endif \n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform samplerExternalOES inputImageTexture2;\n" +
                "uniform vec2 texelOffset;\n" +
                "uniform vec4 imgRect;\n" +
                "uniform float aspect;\n" +
                "uniform float rotate;\n" +
                "varying vec2 textureCoordinate;\n" +
                "varying vec2 textureCoordinate2;\n" +
                "void main()\n" +
                "{\n" +
                "   float x0 = textureCoordinate.x * aspect;\n" +
                "   float t = step(x0,imgRect.r-0.0001 + 0.03) + step(textureCoordinate.y,imgRect.g-0.0001 + 0.03)  + step(imgRect.b+0.0001 - 0.03,x0) + step(imgRect.a+0.0001 - 0.03,textureCoordinate.y);\n" +
                "   if(t > 0.5){" +
                "       lowp vec4 sum = vec4(0.0);\n");

        // Center tap, weighted once.
        fragmentShader.append(String.format(Locale.ENGLISH, "     sum += texture2D(inputImageTexture, textureCoordinate.xy) * %.5f;\n", mWeights[0]));


        float[] mOffsets = new float[numberOfOptimizedOffsets];

        for (int i = 0; i < numberOfOptimizedOffsets; ++i)
        {
            float first = mWeights[i * 2 + 1];
            float second = mWeights[i * 2 + 2];
            // Weighted mean position of texels 2i+1 and 2i+2, so one filtered read returns both in
            // the right ratio. Example: weights 0.3 and 0.1 give (0.3·1 + 0.1·2)/0.4 = 1.25. The
            // last pair reads index samples, which stays inside the samples+1 weights because
            // create passes an even count.
            mOffsets[i] = (first * (i * 2 + 1) + second * (i * 2 + 2)) / (first + second);
        }

        for (int i = 0; i < numberOfOptimizedOffsets; ++i)
        {
            float weight = mWeights[i * 2 + 1] + mWeights[i * 2 + 2];
            // Each pair is read on both sides of the center with the combined weight; texelOffset
            // sets both axis and step length.
            fragmentShader.append(String.format(Locale.ENGLISH, "     sum += texture2D(inputImageTexture, textureCoordinate.xy + texelOffset * %.5f) * %.5f;\n", mOffsets[i], weight));
            fragmentShader.append(String.format(Locale.ENGLISH, "     sum += texture2D(inputImageTexture, textureCoordinate.xy - texelOffset * %.5f) * %.5f;\n", mOffsets[i], weight));
        }

        // Sample pairs beyond the first seven are appended with offsets computed inline
        if (numberOfOptimizedSteps > numberOfOptimizedOffsets)
        {
            // Same arithmetic for pairs past the seventh, reached when samples exceeds 14.
            for (int i = numberOfOptimizedOffsets; i < numberOfOptimizedSteps; ++i)
            {
                float updatedWeight = mWeights[i * 2 + 1] + mWeights[i * 2 + 2];
                float offset = (mWeights[i * 2 + 1] * (i * 2 + 1) + mWeights[i * 2 + 2] * (i * 2 + 2)) / (mWeights[i * 2 + 1] + mWeights[i * 2 + 2]);
                fragmentShader.append(String.format(Locale.ENGLISH, "     sum += texture2D(inputImageTexture, textureCoordinate.xy + texelOffset * %.5f) * %.5f;\n", offset, updatedWeight));
                fragmentShader.append(String.format(Locale.ENGLISH, "     sum += texture2D(inputImageTexture, textureCoordinate.xy - texelOffset * %.5f) * %.5f;\n", offset, updatedWeight));
            }
        }

        // Within the band, smoothstep goes from 0 at the inner line (gray 0.2) to 1 at the
        // rectangle edge (pure blur), and corners blend by distance from the inner corner point,
        // which rounds them. Inside, textureCoordinate2 is remapped so [m, 1-m] spans the whole
        // second texture, where m is the smaller edge plus 0.03 (divided by aspect on the x side).
        // With m = 0.1, coordinate 0.1 reads 0.0 and 0.9 reads 1.0.
        fragmentShader.append("" +
                "       if(x0 > imgRect.z - 0.03) {\n" +
                "            if (textureCoordinate.y > imgRect.w - 0.03) {\n" +
                "                float ds = distance(vec2(imgRect.z - 0.03,imgRect.w - 0.03), vec2(x0,textureCoordinate.y));\n" +
                "                float mixtmp = smoothstep(0.0, 0.03, ds);\n" +
                "                gl_FragColor = vec4(mix(vec3(0.2), sum.rgb, mixtmp), 1.0);\n" +
                "            } else if (textureCoordinate.y < imgRect.y + 0.03) {\n" +
                "                float ds = distance(vec2(imgRect.z - 0.03, imgRect.y + 0.03), vec2(x0,textureCoordinate.y));\n" +
                "                float mixtmp = smoothstep(0.0, 0.03, ds);\n" +
                "                gl_FragColor = vec4(mix(vec3(0.2), sum.rgb, mixtmp), 1.0);\n" +
                "            } else {\n" +
                "                float mixtmp = smoothstep(0.0, 0.03,x0 - (imgRect.z - 0.03));\n" +
                "                gl_FragColor = vec4(mix(vec3(0.2, 0.2, 0.2),sum.rgb, mixtmp), 1.0);\n" +
                "            }\n" +
                "        }else if(x0 < imgRect.x + 0.03){\n" +
                "            if (textureCoordinate.y > imgRect.w - 0.03) {\n" +
                "                float ds = distance(vec2(imgRect.x + 0.03,imgRect.w - 0.03), vec2(x0,textureCoordinate.y));\n" +
                "                float mixtmp = smoothstep(0.0, 0.03, ds);\n" +
                "                gl_FragColor = vec4(mix(vec3(0.2), sum.rgb, mixtmp), 1.0);\n" +
                "            } else if (textureCoordinate.y < imgRect.y+0.03) {\n" +
                "                float ds = distance(vec2(imgRect.x + 0.03,imgRect.y+0.03), vec2(x0,textureCoordinate.y));\n" +
                "                float mixtmp = smoothstep(0.0, 0.03, ds);\n" +
                "                gl_FragColor = vec4(mix(vec3(0.2), sum.rgb, mixtmp), 1.0);\n" +
                "            } else {\n" +
                "                float mixtmp = smoothstep(0.0, 0.03,imgRect.x + 0.03 - x0);\n" +
                "                gl_FragColor = vec4(mix(vec3(0.2, 0.2, 0.2),sum.rgb, mixtmp), 1.0);\n" +
                "            }\n" +
                "        }else if(textureCoordinate.y < imgRect.y + 0.03){\n" +
                "            float mixtmp = smoothstep(0.0, 0.03,imgRect.y + 0.03 - textureCoordinate.y);\n" +
                "            gl_FragColor = vec4(mix(vec3(0.2, 0.2, 0.2),sum.rgb, mixtmp), 1.0);\n" +
                "        }else if(textureCoordinate.y > imgRect.w - 0.03){\n" +
                "            float mixtmp = smoothstep(0.0, 0.03,textureCoordinate.y - (imgRect.w - 0.03));\n" +
                "            gl_FragColor = vec4(mix(vec3(0.2, 0.2, 0.2),sum.rgb, mixtmp), 1.0);\n" +
                "        }   " +
                "}else{" +
                "       float nx = 0.0;" +
                "       float ny = 0.0;" +
                "       if(rotate<0.5){" +
                "           nx = min(imgRect.r ,imgRect.b);\n" +
                "           ny = min(imgRect.g ,imgRect.a);\n" +
                "           nx = (nx + 0.03)/aspect;" +
                "           ny = ny + 0.03;" +
                "           nx = (textureCoordinate2.x - nx) / (1.0 - nx - nx);" +
                "           ny = (textureCoordinate2.y - ny) / (1.0 - ny - ny);" +
                "       }else{" +
                "           nx = min(imgRect.g ,imgRect.a);\n" +
                "           ny = min(imgRect.r ,imgRect.b);\n" +
                "           nx = nx + 0.03;" +
                "           nx = (textureCoordinate2.x - nx) / (1.0 - nx - nx);" +
                "           ny = (ny + 0.03)/aspect;" +
                "           ny = (textureCoordinate2.y - ny) / (1.0 - ny - ny);" +
                "       }" +
                "       gl_FragColor = texture2D(inputImageTexture2,vec2(nx,ny));" +
                "   }" +
                "}\n");


        return fragmentShader.toString();
    }

    public static GaussianBlurOffsetFilter create(int r) {

        // r below 1 leaves samples at 0, which builds the copy-only shader.
        int samples = 0;

        if( r >= 1){
            double sigma = ((double) r);
            // This is the distance where the normalized Gaussian drops to 1/256, one 8-bit step.
            // Example r = 2: sqrt(8π)/256 ≈ 0.0196, ln ≈ -3.93, sqrt(31.5) ≈ 5.61, floor 5. For r
            // of 103 or more the log turns positive, the root is NaN and the int cast gives 0.
            int kernelRadius = (int) Math.floor(Math.sqrt(-2.0 * Math.pow(sigma, 2.0) * Math.log( Math.sqrt(2.0 * Math.PI * Math.pow(sigma, 2.0) ) * (1.0/256.0) ) ));  // radius needed to give 8-bit precision needed for convolution
            // Rounds up to even, so 5 becomes 6; buildFragmentShader's pairing needs an even
            // count.
            samples = kernelRadius+(kernelRadius % 2);
        }
        String fragmentShader = buildFragmentShader(samples,r);
        return new GaussianBlurOffsetFilter(fragmentShader,r);
    }

    /**
     * Replaces the second input. With isDeleteTexture, the previous GL texture is deleted first
     * unless its id is -1. A new id of -1 resets rotation to NORMAL without flips; otherwise the
     * rotate uniform becomes 1 for 90/270 turns and the current textureRotation and flip fields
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
     * Step of spread texels along one axis in texture space, with the other component 0. Example:
     * spread 1 at width 720 gives about 0.00139 in x.
     */
    protected void updateOffset() {
        if(direction == 0){
            this.setTexelOffset(spread / outputWidth, 0);
        }else {
            this.setTexelOffset(0, spread / outputHeight);
        }
    }

    /**
     * Values are stored before upload so onInitialized can send them again.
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

    public void setTexelOffset(float x, float y){
        setFloatVec2(texelOffsetLocation, new float[]{x,y});
    }

    public void setSpread(float f){
        spread = f;
        updateOffset();
    }

    /**
     * Binds the second input as an external OES texture on unit 3 and sets the sampler to that
     * unit. A -1 id is only logged, not skipped.
     */
    @Override
    protected void bindInputTexture()
    {
        if(texture2Id == -1){
            Log.i("GLES", GaussianBlurOffsetFilter.class.getName() + " filterSourceTexture2:" + texture2Id);
        }
        GLES20.glEnableVertexAttribArray(texture2CoordinateAttribute);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture2Id);
        GLES20.glUniform1i(texture2Uniform, 3);
        // glVertexAttribPointer reads from the buffer's current position, so it is rewound first.
        texture2CoordinatesBuffer.position(0);
        GLES20.glVertexAttribPointer(texture2CoordinateAttribute, 2, GLES20.GL_FLOAT, false, 0, texture2CoordinatesBuffer);

    }

    /**
     * Runs the base setup first, then reads locations from getProgram; each name matches a uniform
     * in the built shader. updateOffset runs before texelOffsetLocation is read, and the step
     * reaches the shader again through setRect in onInitialized and through onOutputSizeChanged.
     */
    @Override
    public void onInit() {

        super.onInit();

        updateOffset();
        texelOffsetLocation = GLES20.glGetUniformLocation(getProgram(), "texelOffset");
        imgRectLocation = GLES20.glGetUniformLocation(getProgram(), "imgRect");
        aspectLocation = GLES20.glGetUniformLocation(getProgram(), "aspect");
        rotateLocation = GLES20.glGetUniformLocation(getProgram(), "rotate");


    }

    /**
     * Resends stored rectangle and rotation so values set before initialization reach the program.
     */
    @Override
    public void onInitialized() {
        super.onInitialized();
        setRect(rectMin[0],rectMin[1],rectMax[0],rectMax[1]);
        setRotation(rotation);
    }

    /**
     * imageWidth and imageHeight keep only the first size seen, while the texel step and aspect
     * follow every change.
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
        setFloat(aspectLocation, (float)width/(float)height);
    }

}
