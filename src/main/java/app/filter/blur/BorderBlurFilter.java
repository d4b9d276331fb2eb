/*
 * Draws a frame around an inner rectangle. Fragments in a band around the rectangle show the first
 * input blurred along one axis, with a grey 0.2 rim that fades into the blur over 0.03 units and
 * is rounded at the corners. Fragments inside the rectangle show the second input stretched to
 * fill it. Weights and tap layout are built as in the other blur filters, wrapped in a band test.
 * The uniforms come from setRegion (imgRect), updateTexelOffset (texelOffset), setRotation
 * (rotate) and onOutputSizeChanged (aspect); their locations are resolved in onInit, and
 * setTexture derives rotate from the second texture's rotation.
 */
package app.filter.blur;

import android.opengl.GLES20;

import org.photoart.lib.filter.gpu.base.TwoInputFilter;
import org.photoart.lib.filter.gpu.util.Rotation;

import java.nio.FloatBuffer;
import java.util.Locale;

public class BorderBlurFilter extends TwoInputFilter {

    protected int mode = 1;


    /**
     * Holds the last setRegion arguments. The shader compares x and width against the
     * aspect-scaled x0 (0..aspect) and compares y and height against the raw y (0..1). So width
     * and height act as the far x and y bounds rather than sizes.
     */
    private float[] origin = new float[]{0.0f, 0.0f};
    private float[] extent = new float[]{1.0f, 1.0f};
    private int width = 0;
    private int height = 0;
    /**
     * setTexture sets this to 1 or 0, and the shader treats 0.5 or more as swapped axes. It is
     * stored so onInitialized can resend it.
     */
    float rotation = 0.0f;
    /**
     * Multiplies the one-pixel step sent as texelOffset.
     */
    private float scale = 1.0f;
    /**
     * Any value other than 0 takes the vertical branch of updateTexelOffset.
     */
    int direction = 0;//0:横向，1：纵向

    /**
     * These stay 0 until onInit. With the passthrough shader none of these names exist, so they
     * become -1 and uploads to them are ignored by GL.
     */
    int texelOffsetLocation;
    int rectLocation;
    int aspectLocation;
    int rotateLocation;


    /**
     * Only the fragment source is passed up, and the radius argument is stored in mode.
     */
    public BorderBlurFilter(String shader, int radius){
        super(shader);
        this.mode = radius;
    }

    /**
     * Uses the same weight maths as the plain Gaussian builder. The differences are that taps step
     * along the vec2 texelOffset from the raw textureCoordinate, and the blur is computed only for
     * band fragments. Example: radius 3 gives size 8, so 17 weights collapse into 9 reads.
     */
    private static String buildShader(int size, int radius){
        if (size < 1) {
            // When size is below 1, this copies the first input only, so no band, rim or second
            // image appears.
            return "varying highp vec2 textureCoordinate;\n \nuniform sampler2D inputImageTexture;\n \nvoid main()\n{\n     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n}";
        }

        float[] standardGaussianWeights = new float[size + 1];
        float sumOfWeights = 0.0f;
        for (int i = 0; i < (size + 1); i++){
            // This is the Gaussian density at offset i; the common factor cancels when the weights
            // are normalized.
            standardGaussianWeights[i] = (float) ((1.0 / Math.sqrt(2.0 * Math.PI * Math.pow(radius, 2.0))) * Math.exp(-Math.pow(i, 2.0) / (2.0 * Math.pow(radius, 2.0))));
            if (i == 0){
                sumOfWeights += standardGaussianWeights[i];
            }else{
                // Side weights are applied on both sides of the centre, so they count twice toward
                // the total.
                sumOfWeights += 2.0 * standardGaussianWeights[i];
            }
        }

        // Afterwards the centre plus twice each side weight sums to 1.
        for (int i = 0; i < (size + 1); i++){
            standardGaussianWeights[i] = standardGaussianWeights[i] / sumOfWeights;
        }

        // For an even size this gives size/2 pairs, of which at most seven go through the offsets
        // array.
        int numberOfOptimizedOffsets = Math.min(size / 2 + (size % 2), 7);
        String fragmentShaderString = "#ifdef GL_FRAGMENT_PRECISION_HIGH \n" +
                "   precision highp float;\n" +
                "#else \n" +
                "   precision mediump float;\n" +
                "#endif \n";

        // x0 scales x by the output aspect so horizontal distances share units with y. t counts
        // the band tests that pass: x0 at or left of imgRect.r+0.0299, y at or above
        // imgRect.g+0.0299, x0 at or right of imgRect.b−0.0299, and y at or below
        // imgRect.a−0.0299. Any pass blurs the fragment. Example: r = 0.05 at aspect 0.5625 puts
        // the left band at x up to about 0.142.
        fragmentShaderString += "uniform sampler2D inputImageTexture;\n" +
                "uniform sampler2D inputImageTexture2;\n" +
                "uniform vec2 texelOffset;\n" +
                "uniform vec4 imgRect;\n"+
                "uniform float aspect;\n"+
                "uniform float rotate;\n"+
                "varying vec2 textureCoordinate;\n"+
                "varying vec2 textureCoordinate2;\n"+
                "void main()\n" +
                "{\n"+
                "   float x0 = textureCoordinate.x * aspect;\n" +
                "   float t = step(x0,imgRect.r-0.0001 + 0.03) + step(textureCoordinate.y,imgRect.g-0.0001 + 0.03)  + step(imgRect.b+0.0001 - 0.03,x0) + step(imgRect.a+0.0001 - 0.03,textureCoordinate.y);\n" +
                "   if(t > 0.5){" +
                "       lowp vec4 sum = vec4(0.0);\n" +
                String.format(Locale.ENGLISH,"     sum += texture2D(inputImageTexture, textureCoordinate.xy) * %.5f;\n", standardGaussianWeights[0]);//取中心的权重


        float[] optimizedGaussianOffsets = new float[numberOfOptimizedOffsets];

        for (int i = 0; i < numberOfOptimizedOffsets; i++) {
            float firstWeight = standardGaussianWeights[i * 2 + 1];//取高斯模糊权重
            float secondWeight = standardGaussianWeights[i * 2 + 2];//取高斯模糊权重
            float optimizedWeight = firstWeight + secondWeight;//取和
            // The merged read sits at the pair's weight-averaged position, for instance about 1.63
            // steps for the pair (1,2) at radius 3.
            optimizedGaussianOffsets[i] = (firstWeight * (i * 2 + 1) + secondWeight * (i * 2 + 2)) / optimizedWeight;
        }

        for (int i = 0; i < numberOfOptimizedOffsets; i++){
            float totalWeight = standardGaussianWeights[i * 2 + 1] + standardGaussianWeights[i * 2 + 2];
            // These are mirrored reads along texelOffset, each with the pair's combined weight.
            fragmentShaderString += String.format(Locale.ENGLISH,
                    "     sum += texture2D(inputImageTexture, textureCoordinate.xy + texelOffset * %.5f) * %.5f;\n",
                    optimizedGaussianOffsets[i], totalWeight);
            fragmentShaderString += String.format(Locale.ENGLISH,
                    "     sum += texture2D(inputImageTexture, textureCoordinate.xy - texelOffset * %.5f) * %.5f;\n",
                    optimizedGaussianOffsets[i], totalWeight);
        }

        // This branch is reached only when there are more than seven pairs.
        if (size / 2 + (size % 2) > numberOfOptimizedOffsets){
            for (int i = numberOfOptimizedOffsets; i < size/2 + (size % 2); i++){
                float firstWeight = standardGaussianWeights[i * 2 + 1];
                float secondWeight = standardGaussianWeights[i * 2 + 2];

                float totalWeight = firstWeight + secondWeight;
                float optimizedOffset =(firstWeight * (i * 2 + 1) + secondWeight * (i * 2 + 2)) / totalWeight;

                fragmentShaderString += String.format(Locale.ENGLISH,
                        "     sum += texture2D(inputImageTexture, textureCoordinate.xy + texelOffset * %.5f) * %.5f;\n",
                        optimizedOffset, totalWeight);
                fragmentShaderString += String.format(Locale.ENGLISH,
                        "     sum += texture2D(inputImageTexture, textureCoordinate.xy - texelOffset * %.5f) * %.5f;\n",
                        optimizedOffset, totalWeight);
            }
        }

        fragmentShaderString += "" +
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
                "        }" +
                "   }else{" +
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
                "}\n";


        return fragmentShaderString;
    }

    /**
     * Uses the same even-size rule as the other factories, so radius 1 gives size 4, and a radius
     * below 1 or of 103 and above gives the passthrough shader.
     */
    public static BorderBlurFilter createForRadius(int radius) {
        int size;
        if (radius>= 1) {
            size = (int) Math.floor(Math.sqrt(-2.0 * Math.pow(radius, 2.0) * Math.log(0.00390625f * Math.sqrt(2 * Math.PI * Math.pow(radius, 2.0)))));
            size += size % 2;
        }else{
            size = 0;
        }


        String fragmentShader = buildShader(size, radius);
        return new BorderBlurFilter(fragmentShader, radius);
    }

    /**
     * Treats the passed id as the second input. When reverseVbos is true, a previous second
     * texture is deleted first. An id of -1 resets rotation to NORMAL without flips. Otherwise
     * rotate becomes 1 for a 90 or 270 degree texture rotation, so the shader swaps which bounds
     * inset x and y, and the current rotation and flips are applied again.
     */
    @Override
    public void setTexture(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer, boolean reverseVbos) {
        if(reverseVbos && this.texture2Id != -1) {
            GLES20.glDeleteTextures(1, new int[]{this.texture2Id}, 0);
        }

        this.texture2Id = textureId;
        if(textureId == -1) {
            this.setTextureRotation(Rotation.NORMAL, false, false);
        } else {
            // 旋转90/270度时交换宽高方向
            setRotation(this.textureRotation == Rotation.ROTATION_90 || this.textureRotation == Rotation.ROTATION_270 ?1.f:.0f);
            this.setTextureRotation(this.textureRotation, this.flipHorizontal, this.flipVertical);
        }
    }

    /**
     * Direction 0 steps horizontally by scale/outputWidth, for example 1/1080 ≈ 0.00093 at scale
     * 1. Any other value steps vertically by scale/outputHeight.
     */
    protected void updateTexelOffset(){
        if (direction == 0){
            setTexelOffset(scale / outputWidth,0.0f);
        }else{
            setTexelOffset(0.0f, scale / outputHeight);
        }
    }

    /**
     * 设置渲染区域
     */
    public void setRegion(float x, float y, float width, float height){
        // Stores the bounds for onInitialized and sends all four as imgRect. The texel offset is
        // recomputed afterwards.
        origin = new float[]{x, y};
        extent = new float[]{width, height};
        setFloatVec4(rectLocation, new float[]{origin[0], origin[1], extent[0], extent[1]});
        updateTexelOffset();
    }

    /**
     * Keeps the value so onInitialized can send it again.
     */
    public void setRotation(float rotate){
        rotation = rotate;
        setFloat(rotateLocation, rotation);
    }


    /**
     * A value set here is replaced on the next call to updateTexelOffset, which setRegion,
     * setScale, onInit and onOutputSizeChanged all make.
     */
    public void setTexelOffset(float sx, float sy){
        setFloatVec2(texelOffsetLocation, new float[]{sx, sy});
    }

    /**
     * Changes tap spacing without rebuilding the shader.
     */
    public void setScale(float scale){
        this.scale = scale;
        updateTexelOffset();
    }

    @Override
    public void onInit() {
        super.onInit();
        updateTexelOffset();
        // The lookups need the program linked by super.onInit.
        texelOffsetLocation = GLES20.glGetUniformLocation(this.getProgram(), "texelOffset");
        rectLocation = GLES20.glGetUniformLocation(this.getProgram(), "imgRect");
        aspectLocation = GLES20.glGetUniformLocation(this.getProgram(), "aspect");
        rotateLocation =GLES20.glGetUniformLocation(this.getProgram(), "rotate");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Resends the stored region and rotation.
        setRegion(origin[0], origin[1], extent[0], extent[1]);
        setRotation(rotation);
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        // The fields keep only the first non-zero size, while the offset and aspect follow each
        // new size.
        if (this.width == 0){
            this.width = width;
        }
        if (this.height == 0){
            this.height = height;
        }
        updateTexelOffset();
        // Width over height, which makes x0 run from 0 to this value across the output, for
        // example 0.5625 for 1080×1920.
        setFloat(aspectLocation, (float)width/(float)height);
    }

}
