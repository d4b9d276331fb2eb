/*
 * Runs one axis of a Gaussian blur over a centred, aspect-corrected crop of the input.
 * createForRadius turns the radius into an even per-side tap count, and buildShader bakes the
 * normalized weights into GLSL that merges neighbouring weights into shared texture reads. The
 * instance then keeps the uniforms current. setRegion, setScale and onOutputSizeChanged all end in
 * updateOffsets, which sends a one-pixel step times scale along the axis chosen by direction.
 * Uniform locations are looked up in onInit, and the stored region is sent again in onInitialized.
 */
package app.filter.blur;

import android.opengl.GLES20;

import org.photoart.lib.filter.gpu.core.MatrixUtils;

import java.util.Locale;

/**
 * 基于原图短边的长度，模糊出一个新的图像区域
 */

public class AspectBlurFilter extends MatrixUtils {

    /**
     * The weights derived from this radius are fixed in the shader text when createForRadius runs,
     * and this class does not rebuild them.
     */
    protected int radius = 1;


    /**
     * Holds the last setRegion arguments, defaulting to (0,0) and (1,1). Only the origin reaches
     * the crop maths in this shader.
     */
    private float[] origin = new float[]{0.0f, 0.0f};
    private float[] extent = new float[]{1.0f, 1.0f};
    private int width = 0;
    private int height = 0;
    /**
     * Multiplies the one-pixel step, so 2 spreads every tap twice as far from the centre.
     */
    private float scale = 1.0f;
    /**
     * Any value other than 0 takes the horizontal branch in updateOffsets.
     */
    int direction = 0;//0:纵向，1：横向

    /**
     * These stay 0 until onInit fills them. For the passthrough shader the names are absent,
     * glGetUniformLocation returns -1, and GL ignores uploads to -1.
     */
    int widthOffsetLocation;
    int heightOffsetLocation;
    int rectLocation;
    int aspectLocation;


    public AspectBlurFilter(String vertexShader, String shader, int radius){
        super(vertexShader, shader);
        this.radius = radius;
    }

    /**
     * Builds one blur pass. For an even size, the weights for offsets 0..size (2·size+1 symmetric
     * weights) collapse into 1+size reads: the centre plus one read on each side per pair of
     * neighbouring offsets. Each read sits at a point where linear texture filtering yields the
     * pair's weighted mix. Example: radius 2 gives size 6, 13 weights and 7 reads.
     */
    private static String buildShader(int size, int radius){
        if (size < 1) {
            // This copies the input at the unmodified coordinate with no crop and no blur.
            return "varying highp vec2 textureCoordinate;\n \nuniform sampler2D inputImageTexture;\n \nvoid main()\n{\n     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n}";
        }

        float[] standardGaussianWeights = new float[size + 1];
        float sumOfWeights = 0.0f;
        for (int i = 0; i < (size + 1); i++){
            // This is the Gaussian density exp(-i²/2r²)/sqrt(2πr²) at offset i; its constant
            // factor cancels in the normalization below.
            standardGaussianWeights[i] = (float) ((1.0 / Math.sqrt(2.0 * Math.PI * Math.pow(radius, 2.0))) * Math.exp(-Math.pow(i, 2.0) / (2.0 * Math.pow(radius, 2.0))));
            if (i == 0){
                sumOfWeights += standardGaussianWeights[i];
            }else{
                // Non-zero offsets are sampled on both sides of the centre, so they count twice
                // toward the total.
                sumOfWeights += 2.0 * standardGaussianWeights[i];
            }
        }

        // After this, the centre weight plus twice every side weight equals 1, which keeps
        // brightness. For radius 2 the centre becomes about 0.1997.
        for (int i = 0; i < (size + 1); i++){
            standardGaussianWeights[i] = standardGaussianWeights[i] / sumOfWeights;
        }

        // Pairs (1,2), (3,4), … each become one read per side. The first seven pairs use the
        // offsets array, and later pairs are emitted by the loop further down in the same form.
        int numberOfOptimizedOffsets = Math.min(size / 2 + (size % 2), 7);
        String fragmentShaderString = "#ifdef GL_FRAGMENT_PRECISION_HIGH \n" +
                "   precision highp float;\n" +
                "#else \n" +
                "   precision mediump float;\n" +
                "#endif \n";

        // newCoor maps texture coordinates 0..1 onto maxScale..1−maxScale on both axes. maxScale
        // is the larger of origin x divided by the output aspect and origin y. Example: origin
        // (0.2, 0.1) at aspect 0.5 gives 0.4, so the output shows only 0.4..0.6. Locale.ENGLISH
        // keeps a dot as the decimal separator, which GLSL requires.
        fragmentShaderString += "uniform sampler2D inputImageTexture;\n" +
                "uniform float texelWidthOffset;\n" +
                "uniform float texelHeightOffset;\n" +
                "uniform float aspect;\n"+
                "varying vec2 textureCoordinate;\n"+
                "uniform vec4 imgRect;\n" +
                "void main()\n" +
                "{\n" +
                "       lowp vec4 sum = vec4(0.0);\n" +
                "       float maxScale = max(imgRect.r / aspect,imgRect.g);\n" +
                "       vec2 newCoor = vec2(textureCoordinate.x*(1.0 - 2.0*maxScale)+maxScale, textureCoordinate.y*(1.0 - 2.0*maxScale)+maxScale);\n" +
                "       vec2 singleStepOffset = vec2(texelWidthOffset, texelHeightOffset);\n"+
                String.format(Locale.ENGLISH, "       sum += texture2D(inputImageTexture, newCoor.xy) * %.5f;\n", standardGaussianWeights[0]);//取中心的权重


        float[] optimizedGaussianOffsets = new float[numberOfOptimizedOffsets];

        for (int i = 0; i < numberOfOptimizedOffsets; i++) {
            float firstWeight = standardGaussianWeights[i * 2 + 1];//取高斯模糊权重
            float secondWeight = standardGaussianWeights[i * 2 + 2];//取高斯模糊权重
            float optimizedWeight = firstWeight + secondWeight;//取和
            // The merged read sits at the weight-averaged position of the pair. For radius 2 the
            // pair (1,2) lands about 1.407 steps out.
            optimizedGaussianOffsets[i] = (firstWeight * (i * 2 + 1) + secondWeight * (i * 2 + 2)) / optimizedWeight;
        }

        for (int i = 0; i < numberOfOptimizedOffsets; i++){
            float totalWeight = standardGaussianWeights[i * 2 + 1] + standardGaussianWeights[i * 2 + 2];
            // The two lines mirror each other around newCoor, and each carries the pair's combined
            // weight.
            fragmentShaderString += String.format(Locale.ENGLISH,
                    "       sum += texture2D(inputImageTexture, newCoor.xy + singleStepOffset * %.5f) * %.5f;\n",
                    optimizedGaussianOffsets[i], totalWeight);
            fragmentShaderString += String.format(Locale.ENGLISH,
                    "       sum += texture2D(inputImageTexture, newCoor.xy - singleStepOffset * %.5f) * %.5f;\n",
                    optimizedGaussianOffsets[i], totalWeight);
        }

        // This branch is reached only when there are more than seven pairs, that is, a size of 16
        // or more.
        if (size / 2 + (size % 2) > numberOfOptimizedOffsets){
            for (int i = numberOfOptimizedOffsets; i < size/2 + (size % 2); i++){
                float firstWeight = standardGaussianWeights[i * 2 + 1];
                float secondWeight = standardGaussianWeights[i * 2 + 2];

                float totalWeight = firstWeight + secondWeight;
                float optimizedOffset =(firstWeight * (i * 2 + 1) + secondWeight * (i * 2 + 2)) / totalWeight;

                fragmentShaderString += String.format(Locale.ENGLISH,
                        "       sum += texture2D(inputImageTexture, newCoor.xy + singleStepOffset * %.5f) * %.5f;\n",
                        optimizedOffset, totalWeight);
                fragmentShaderString += String.format(Locale.ENGLISH,
                        "       sum += texture2D(inputImageTexture, newCoor.xy - singleStepOffset * %.5f) * %.5f;\n",
                        optimizedOffset, totalWeight);
            }
        }

        // The sum is written unchanged, so alpha is blurred together with the colour.
        fragmentShaderString += "       gl_FragColor = sum;\n";
        fragmentShaderString += "}\n";

        return fragmentShaderString.toString();
    }

    /**
     * size counts offsets on one side and is rounded up to even. For radius 2, the formula gives
     * 5.609, which floors to 5 and becomes 6. A radius below 1 gives 0. From radius 103 upward the
     * logarithm is non-negative, so Math.sqrt yields NaN or 0 and the int cast gives 0. Either way
     * a size of 0 selects the passthrough shader.
     */
    public static AspectBlurFilter createForRadius(int radius) {
        int size;
        if (radius>= 1) {
            size = (int) Math.floor(Math.sqrt(-2.0 * Math.pow(radius, 2.0) * Math.log(0.00390625f * Math.sqrt(2 * Math.PI * Math.pow(radius, 2.0)))));
            size += size % 2;
        }else{
            size = 0;
        }
        // Positions are multiplied by transformMatrix, and texture coordinates pass through
        // unchanged.
        String vs = "attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                " \n" +
                "uniform mat4 transformMatrix;\n"+
                "\n" +
                "varying vec2 textureCoordinate;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = transformMatrix * vec4(position.xyz, 1.0);\n" +
                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "}";

        String fragmentShader = buildShader(size, radius);
        return new AspectBlurFilter(vs, fragmentShader, radius);
    }

    /**
     * The step is in texture units. Direction 0 steps vertically by scale/outputHeight, and any
     * other value steps horizontally by scale/outputWidth. Example: scale 1 on a 1920-pixel-high
     * output gives about 0.00052.
     */
    protected void updateOffsets(){
        if (direction == 0){
            setFloat(widthOffsetLocation, .0f);
            setFloat(heightOffsetLocation, scale / outputHeight);
        }else{
            setFloat(widthOffsetLocation, scale / outputWidth);
            setFloat(heightOffsetLocation, 0.0f);
        }
    }

    /**
     * 设置渲染区域
     */
    public void setRegion(float x, float y, float width, float height){
        // Stores the region so onInitialized can resend it. imgRect receives x, y, width and
        // height, of which this shader reads .r and .g.
        origin = new float[]{x, y};
        extent = new float[]{width, height};
        setFloatVec4(rectLocation, new float[]{origin[0], origin[1], extent[0], extent[1]});
        updateOffsets();
    }


    /**
     * Changes tap spacing without rebuilding the shader, through updateOffsets.
     */
    public void setScale(float scale){
        this.scale = scale;
        updateOffsets();
    }

    @Override
    public void onInit() {
        super.onInit();
        updateOffsets();
        // All four lookups need the linked program from super.onInit.
        widthOffsetLocation = GLES20.glGetUniformLocation(this.getProgram(), "texelWidthOffset");
        heightOffsetLocation = GLES20.glGetUniformLocation(this.getProgram(), "texelHeightOffset");
        rectLocation = GLES20.glGetUniformLocation(this.getProgram(), "imgRect");
        aspectLocation = GLES20.glGetUniformLocation(this.getProgram(), "aspect");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Sends the stored region again, and through setRegion also the step offsets.
        setRegion(origin[0], origin[1], extent[0], extent[1]);
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        // The fields keep only the first non-zero size. The offsets and aspect below use each new
        // size.
        if (this.width == 0){
            this.width = width;
        }
        if (this.height == 0){
            this.height = height;
        }
        updateOffsets();
        // Width over height, for example 1080×1920 gives 0.5625. The shader divides origin x by
        // this value.
        setFloat(aspectLocation, (float)width/(float)height);
    }

}
