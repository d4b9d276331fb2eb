/*
 * Runs one axis of a Gaussian blur over a centred crop of the input. createForRadius derives an
 * even per-side tap count from the radius, and buildShader bakes the normalized weights into GLSL
 * that shares one read between each pair of neighbouring weights. The crop inset is the larger of
 * the region's origin x and origin y, applied to both axes without aspect correction. setRegion,
 * setScale and onOutputSizeChanged end in updateOffsets, which sends a one-pixel step times scale
 * along the axis set by direction. Uniform locations come from onInit, and the stored region is
 * resent in onInitialized.
 */
package app.filter.blur;

import android.opengl.GLES20;

import org.photoart.lib.filter.gpu.core.MatrixUtils;

import java.util.Locale;

/**
 * A simple Gaussian blur filter
 */

public class GaussianBlurFilter extends MatrixUtils {

    /**
     * The weights built from this radius are fixed in the shader text at creation.
     */
    protected int radius = 1;


    /**
     * Holds the last setRegion arguments; this shader reads only the origin.
     */
    private float[] origin = new float[]{0.0f, 0.0f};
    private float[] extent = new float[]{1.0f, 1.0f};
    private int width = 0;
    private int height = 0;
    /**
     * Multiplies the one-pixel step, widening the blur without a new shader.
     */
    private float scale = 1.0f;
    /**
     * Any value other than 0 takes the horizontal branch of updateOffsets.
     */
    int direction = 0;//0:纵向，1：横向

    /**
     * These stay 0 until onInit. For the passthrough shader they resolve to -1, where GL ignores
     * uploads.
     */
    int widthOffsetLocation;
    int heightOffsetLocation;
    int rectLocation;


    public GaussianBlurFilter(String vertexShader, String shader, int radius){
        super(vertexShader, shader);
        this.radius = radius;
    }

    /**
     * For an even size, this produces 1+size reads covering 2·size+1 symmetric weights. Example:
     * radius 1 gives size 4, 9 weights and 5 reads.
     */
    private static String buildShader(int size, int radius){
        if (size < 1) {
            // This copies the input at the unmodified coordinate, with no crop and no blur.
            return "varying highp vec2 textureCoordinate;\n \nuniform sampler2D inputImageTexture;\n \nvoid main()\n{\n     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n}";
        }

        float[] standardGaussianWeights = new float[size + 1];
        float sumOfWeights = 0.0f;
        for (int i = 0; i < (size + 1); i++){
            // This is the Gaussian density at offset i; its constant factor cancels below.
            standardGaussianWeights[i] = (float) ((1.0 / Math.sqrt(2.0 * Math.PI * Math.pow(radius, 2.0))) * Math.exp(-Math.pow(i, 2.0) / (2.0 * Math.pow(radius, 2.0))));
            if (i == 0){
                sumOfWeights += standardGaussianWeights[i];
            }else{
                // Side weights apply on both sides of the centre, so they count twice.
                sumOfWeights += 2.0 * standardGaussianWeights[i];
            }
        }

        for (int i = 0; i < (size + 1); i++){
            // After normalizing, the centre weight for radius 1 is about 0.399.
            standardGaussianWeights[i] = standardGaussianWeights[i] / sumOfWeights;
        }

        // Pairs (1,2), (3,4), … each share one read per side, with at most seven stored in the
        // array.
        int numberOfOptimizedOffsets = Math.min(size / 2 + (size % 2), 7);
        StringBuilder fragmentShaderString = new StringBuilder();
        fragmentShaderString.append("#ifdef GL_FRAGMENT_PRECISION_HIGH \n");
        fragmentShaderString.append("   precision highp float;\n");
        fragmentShaderString.append("#else \n");
        fragmentShaderString.append("   precision mediump float;\n");
        fragmentShaderString.append("#endif \n");

        // newCoor maps 0..1 onto minx..1−minx on both axes. Example: origin (0.1, 0.05) gives minx
        // 0.1, so the output spans 0.1..0.9 of the input.
        fragmentShaderString.append("uniform sampler2D inputImageTexture;\n" +
                "uniform float texelWidthOffset;\n" +
                "uniform float texelHeightOffset;\n" +
                "varying vec2 textureCoordinate;\n"+
                "uniform vec4 imgRect;\n" +
                "void main()\n" +
                "{\n" +
                "       lowp vec4 sum = vec4(0.0);\n" +
                "       float minx = max(imgRect.r,imgRect.g);\n" +
                "       vec2 newCoor = vec2(textureCoordinate.x*(1.0 - 2.0*minx)+minx, textureCoordinate.y*(1.0 - 2.0*minx)+minx);\n");

        fragmentShaderString.append("       vec2 singleStepOffset = vec2(texelWidthOffset, texelHeightOffset);\n");


        // Locale.ENGLISH keeps a dot as the decimal separator, which GLSL requires.
        fragmentShaderString.append(String.format(Locale.ENGLISH, "       sum += texture2D(inputImageTexture, newCoor.xy) * %.5f;\n", standardGaussianWeights[0]));//取中心的权重

        float[] optimizedGaussianOffsets = new float[numberOfOptimizedOffsets];

        for (int i = 0; i < numberOfOptimizedOffsets; i++) {
            float firstWeight = standardGaussianWeights[i * 2 + 1];//取高斯模糊权重
            float secondWeight = standardGaussianWeights[i * 2 + 2];//取高斯模糊权重
            float optimizedWeight = firstWeight + secondWeight;//取和
            // This is the weight-averaged position of the pair, about 1.18 steps for the pair
            // (1,2) at radius 1.
            optimizedGaussianOffsets[i] = (firstWeight * (i * 2 + 1) + secondWeight * (i * 2 + 2)) / optimizedWeight;
        }

        for (int i = 0; i < numberOfOptimizedOffsets; i++){
            float totalWeight = standardGaussianWeights[i * 2 + 1] + standardGaussianWeights[i * 2 + 2];
            // These are mirrored reads around newCoor, each with the pair's combined weight.
            fragmentShaderString.append(String.format(Locale.ENGLISH,
                    "       sum += texture2D(inputImageTexture, newCoor.xy + singleStepOffset * %.5f) * %.5f;\n",
                    optimizedGaussianOffsets[i], totalWeight));
            fragmentShaderString.append(String.format(Locale.ENGLISH,
                    "       sum += texture2D(inputImageTexture, newCoor.xy - singleStepOffset * %.5f) * %.5f;\n",
                    optimizedGaussianOffsets[i], totalWeight));
        }

        // This branch is reached only for a size of 16 or more; these pairs are emitted the same
        // way without being stored.
        if (size / 2 + (size % 2) > numberOfOptimizedOffsets){
            for (int i = numberOfOptimizedOffsets; i < size/2 + (size % 2); i++){
                float firstWeight = standardGaussianWeights[i * 2 + 1];
                float secondWeight = standardGaussianWeights[i * 2 + 2];

                float totalWeight = firstWeight + secondWeight;
                float optimizedOffset =(firstWeight * (i * 2 + 1) + secondWeight * (i * 2 + 2)) / totalWeight;

                fragmentShaderString.append(String.format(Locale.ENGLISH,
                        "       sum += texture2D(inputImageTexture, newCoor.xy + singleStepOffset * %.5f) * %.5f;\n",
                        optimizedOffset, totalWeight));
                fragmentShaderString.append(String.format(Locale.ENGLISH,
                        "       sum += texture2D(inputImageTexture, newCoor.xy - singleStepOffset * %.5f) * %.5f;\n",
                        optimizedOffset, totalWeight));
            }
        }

        // The sum is written unchanged, so alpha is blurred too.
        fragmentShaderString.append("       gl_FragColor = sum;\n");
        fragmentShaderString.append("}\n");

        return fragmentShaderString.toString();
    }

    public static GaussianBlurFilter createForRadius(int radius) {
        int size;
        if (radius>= 1) {
            // With radius 1 the expression gives about 3.04, which floors to 3 and rounds up to 4.
            // From radius 103 upward the sqrt argument is not positive, so the cast yields 0 and
            // the passthrough shader is used.
            size = (int) Math.floor(Math.sqrt(-2.0 * Math.pow(radius, 2.0) * Math.log(0.00390625f * Math.sqrt(2 * Math.PI * Math.pow(radius, 2.0)))));//参考高斯滤镜的半径和核大小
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
        return new GaussianBlurFilter(vs, fragmentShader, radius);
    }

    /**
     * Direction 0 steps vertically by scale/outputHeight, and any other value steps horizontally
     * by scale/outputWidth.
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
        // Stores the region so onInitialized can resend it. All four values go to imgRect, but
        // only .r and .g affect the crop.
        origin = new float[]{x, y};
        extent = new float[]{width, height};
        setFloatVec4(rectLocation, new float[]{origin[0], origin[1], extent[0], extent[1]});
        updateOffsets();
    }

    /**
     * Changes tap spacing via updateOffsets.
     */
    public void setScale(float scale){
        this.scale = scale;
        updateOffsets();
    }

    @Override
    public void onInit() {
        super.onInit();
        updateOffsets();
        // The lookups need the program linked by super.onInit.
        widthOffsetLocation = GLES20.glGetUniformLocation(this.getProgram(), "texelWidthOffset");
        heightOffsetLocation = GLES20.glGetUniformLocation(this.getProgram(), "texelHeightOffset");
        rectLocation = GLES20.glGetUniformLocation(this.getProgram(), "imgRect");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Resends the stored region, and with it the step offsets.
        setRegion(origin[0], origin[1], extent[0], extent[1]);
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        // The fields keep only the first non-zero size, while the offsets follow every new size.
        if (this.width == 0){
            this.width = width;
        }
        if (this.height == 0){
            this.height = height;
        }
        updateOffsets();
    }

}
