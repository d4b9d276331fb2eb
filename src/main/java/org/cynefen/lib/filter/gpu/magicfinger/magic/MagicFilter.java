/*
 * Draws one magic sprite as a textured quad with OpenGL ES 2.0, with its color scaled by
 * mixturePercent. The constructor compiles the program and queues uniform uploads. setTransform
 * stores the anchor, onSizeChanged rebuilds the quad from it and the resource's scale and radio,
 * and loadTexture runs the queued uploads and binds the current frame bitmap to texture unit 4.
 * Per frame, prepare makes the program current and feeds the coordinates, draw issues a
 * four-vertex triangle strip and finish disables the attributes; destroy releases the program and
 * texture.
 */
package org.cynefen.lib.filter.gpu.magicfinger.magic;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import app.filter.particle.system.GpuFilter;
import app.audio.convert.ShaderLoader;

import org.photoart.lib.filter.gpu.matrix.MatrixUtils;
import org.photoart.lib.filter.gpu.texture.TextureUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedList;

public class MagicFilter implements GpuFilter {
    /**
     * Program id from ShaderLoader; useProgram and isReady treat -1 as not usable.
     */
    int program;
    protected int textureHandle;

    protected int transformHandle;
    protected int positionHandle;
    protected int textureCoordHandle;
    protected int mixtureHandle;

    /**
     * Uploaded untransposed by glUniformMatrix4fv, so it is read column-major; it starts as
     * identity, so positions pass through unchanged.
     */
    protected float[] transformMatrix;

    //规定图片的绘制位置
    // FIXME: 后面需要加上旋转和镜像的参数，动态修改顶点坐标和纹理坐标
    private float centerX;
    private float centerY;
    /**
     * Four x,y pairs in triangle-strip order: top-left, top-right, bottom-left, bottom-right, with
     * y growing upward; computeVertices replaces it.
     */
    private float[] vertexCoords;


    /**
     * GL texture name of the uploaded frame, -1 when none exists; loadTexture and destroy delete
     * it before replacing it or on release.
     */
    private int textureId = -1;
    private final boolean disabled = false;


    private MagicRes magicRes;

    /**
     * Uniform uploads waiting for runPendingTasks, which runs them first in, first out.
     */
    private final LinkedList<Runnable> pendingTasks = new LinkedList<>();
    private float mixturePercent;
    private Context context;

    public MagicFilter(Context context, MagicRes magicRes) {

        // initDefaults must come before initProgram, because setUniforms queues uploads of
        // mixturePercent and transformMatrix and would otherwise queue a null matrix.
        initVertexCoord();
        initDefaults();
        initProgram();

        // A null resource is replaced by MagicRes.defaultMagicRes, since computeVertices and
        // loadTexture read magicRes without a null check.
        if (magicRes == null) {
            magicRes = MagicRes.defaultMagicRes(context);
        }

        this.magicRes = magicRes
        ;
        this.context = context;
    }

    private void initVertexCoord() {
        // The default quad spans 0 to 1 on both axes until onSizeChanged recomputes it.
        vertexCoords = new float[]{
                0.0f, 1.0f,
                1.0f, 1.0f,
                0.0f, 0.0f,
                1.0f, 0.0f
        };
    }


    private void initDefaults() {
        mixturePercent = 1f;
        transformMatrix = new float[16];
        MatrixUtils.setIdentity(transformMatrix);
    }

    private void initProgram() {
        program = createProgram();
        fetchLocations();
        setUniforms();
    }

    private void setUniforms() {
        setMixturePercent(mixturePercent);
        setTransformMatrix(transformMatrix);
    }

    private void fetchLocations() {
        // These names must match the shader sources in createProgram; a uniform name the linked
        // program lacks yields location -1, which GL ignores on upload.
        positionHandle = GLES20.glGetAttribLocation(program, "position1");
        textureHandle = GLES20.glGetUniformLocation(program, "inputImageTexture1");
        textureCoordHandle = GLES20.glGetAttribLocation(program, "inputTextureCoordinate1");
        mixtureHandle = GLES20.glGetUniformLocation(program, "mixturePercent");
        transformHandle = GLES20.glGetUniformLocation(program, "transformMatrix1");
    }


    @Override
    public void setTransform(float centerX, float centerY, float rotation, float widthScale, float heightScale) {
        // Only the center is kept; rotation and both scale arguments are ignored. The quad is not
        // rebuilt here, so onSizeChanged must follow for the new center to take effect.
        this.centerX = centerX;
        this.centerY = centerY;
        // TODO: 需要进一步支持旋转、图片翻转和精度缩放
    }


    @Override
    public boolean useProgram() {
        if (program == -1) return false;
        GLES20.glUseProgram(program);
        return true;
    }

    @Override
    public void draw() {
        // Four vertices, since vertexCoords holds eight floats.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCoords.length / 2);
    }

    @Override
    public void disableAttributes() {
        GLES20.glDisableVertexAttribArray(textureCoordHandle);
        GLES20.glDisableVertexAttribArray(positionHandle);
    }

    @Override
    public void enableAttributes() {
        // Texture rows run opposite to vertexCoords: vertex (0,1) takes t=0 and vertex (0,0) takes
        // t=1, so the texture's t=0 row lands on the quad's upper edge.
        float textureCoords[] = {
                0.0f, 0.0f,
                1.0f, 0.0f,
                0.0f, 1.0f,
                1.0f, 1.0f
        };


        // Eight floats of four bytes each, in direct, native-order memory as glVertexAttribPointer
        // needs for a client-side array; position(0) rewinds after put so GL reads from the first
        // float.
        FloatBuffer textureCoordBuffer = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()
        ).asFloatBuffer();
        textureCoordBuffer.put(textureCoords).position(0);
        GLES20.glVertexAttribPointer(textureCoordHandle, 2,
                GLES20.GL_FLOAT, false, 0, textureCoordBuffer);
        GLES20.glEnableVertexAttribArray(textureCoordHandle);

        FloatBuffer vertexCoordBuffer = ByteBuffer
                .allocateDirect(vertexCoords.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexCoordBuffer.put(vertexCoords).position(0);
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, vertexCoordBuffer);
        GLES20.glEnableVertexAttribArray(positionHandle);
    }

    @Override
    public void setAlpha(float alpha) {

    }

    @Override
    public boolean isReady() {
        return program != -1;
    }

    @Override
    public void prepare() {
        // Attributes are bound only when the program exists and has just been made current.
        if (useProgram()) {
            enableAttributes();
        }
    }

    @Override
    public void finish() {
        disableAttributes();
    }

    @Override
    public void destroy() {
        GLES20.glDeleteProgram(program);
        if (textureId != -1) {
            // Reset to -1 so a second destroy or a later loadTexture does not delete the same name
            // again.
            GLES20.glDeleteTextures(1, new int[]{
                    textureId
            }, 0);
            textureId = -1;
        }
    }

    protected int createProgram() {
        // position1 is multiplied by transformMatrix1 with w forced to 1. The fragment color,
        // alpha included, is scaled by mixturePercent, so 0.5 halves every channel.
        final String vertexShaderCode = "attribute vec4 position1;\n" +
                "attribute vec4 inputTextureCoordinate1;\n" +
                " \n" +
                "uniform mat4 transformMatrix1;\n" +
                "\n" +
                "varying vec2 textureCoordinate1;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = transformMatrix1 * vec4(position1.xyz, 1.0);\n" +
                "    textureCoordinate1 = inputTextureCoordinate1.xy;\n" +
                "}";

        final String fragmentShaderCode = "varying highp vec2 textureCoordinate1;\n" +
                " \n" +
                "uniform sampler2D inputImageTexture1;\n" +
                "uniform lowp float mixturePercent;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "     gl_FragColor = texture2D(inputImageTexture1, textureCoordinate1) * mixturePercent;\n" +
                "}";
        return ShaderLoader.loadProgram(vertexShaderCode, fragmentShaderCode);
    }

    public void onSizeChanged(int width, int height, float scale) {
        computeVertices(width, height, scale);
    }


    /**
     * 根据中心点和对齐方式，计算顶点坐标
     */
    private void computeVertices(int width, int height, float scale) {
        // Example: a 1080x1920 surface gives abg 0.5625. With radio 0.5 and scale 0.5, the first
        // branch gives height 1.0 and width 0.5, then the else branch below cuts height to 0.5625,
        // leaving a 0.5 by 0.5625 quad.
        float abg = width / (float) height;
        float radio = magicRes.radio;
        float vertexWidth, vertexHeight;
        // radio acts as width over height: the longer side of the resource spans scale*2 and the
        // shorter side follows from radio.
        if (radio < 1.0f) {
            vertexHeight = scale * 2.0f;
            vertexWidth = radio * vertexHeight;
        } else {
            vertexWidth = scale * 2.0f;
            vertexHeight = vertexWidth / radio;
        }
        // A wide surface narrows the quad and a tall one shortens it, each by the surface's
        // width-to-height ratio.
        if (abg > 1) {
            vertexWidth /= abg;
        } else {
            vertexHeight *= abg;
        }
        // Each case puts the anchor (centerX, centerY) at the named corner or edge midpoint of the
        // quad and keeps strip order. Because y grows upward, the TOP cases extend downward from
        // centerY.
        switch (magicRes.gravity) {
            case "LEFT_TOP": {
                vertexCoords = new float[]{
                        centerX, centerY,
                        centerX + vertexWidth, centerY,
                        centerX, centerY - vertexHeight,
                        centerX + vertexWidth, centerY - vertexHeight
                };
                break;
            }
            case "TOP_CENTER": {
                vertexCoords = new float[]{
                        centerX - vertexWidth / 2, centerY,
                        centerX + vertexWidth / 2, centerY,
                        centerX - vertexWidth / 2, centerY - vertexHeight,
                        centerX + vertexWidth / 2, centerY - vertexHeight
                };
                break;
            }
            case "LEFT_CENTER": {
                vertexCoords = new float[]{
                        centerX, centerY + vertexHeight / 2,
                        centerX + vertexWidth, centerY + vertexHeight / 2,
                        centerX, centerY - vertexHeight / 2,
                        centerX + vertexWidth, centerY - vertexHeight / 2
                };
                break;
            }
            case "CENTER": {
                vertexCoords = new float[]{
                        centerX - vertexWidth / 2, centerY + vertexHeight / 2,
                        centerX + vertexWidth / 2, centerY + vertexHeight / 2,
                        centerX - vertexWidth / 2, centerY - vertexHeight / 2,
                        centerX + vertexWidth / 2, centerY - vertexHeight / 2
                };
                break;
            }
            case "LEFT_BOTTOM": {
                vertexCoords = new float[]{
                        centerX, centerY + vertexHeight,
                        centerX + vertexWidth, centerY + vertexHeight,
                        centerX, centerY,
                        centerX + vertexWidth, centerY
                };
                break;
            }
            case "BOTTOM_CENTER": {
                vertexCoords = new float[]{
                        centerX - vertexWidth / 2, centerY + vertexHeight,
                        centerX + vertexWidth / 2, centerY + vertexHeight,
                        centerX - vertexWidth / 2, centerY,
                        centerX + vertexWidth / 2, centerY
                };
                break;
            }
            case "RIGHT_BOTTOM": {
                vertexCoords = new float[]{
                        centerX - vertexWidth, centerY + vertexHeight,
                        centerX, centerY + vertexHeight,
                        centerX - vertexWidth, centerY,
                        centerX, centerY
                };
                break;
            }
            case "RIGHT_CENTER": {
                vertexCoords = new float[]{
                        centerX - vertexWidth, centerY + vertexHeight / 2,
                        centerX, centerY + vertexHeight / 2,
                        centerX - vertexWidth, centerY - vertexHeight / 2,
                        centerX, centerY - vertexHeight / 2
                };
                break;
            }
            case "RIGHT_TOP": {
                vertexCoords = new float[]{
                        centerX - vertexWidth, centerY,
                        centerX, centerY,
                        centerX - vertexWidth, centerY - vertexHeight,
                        centerX, centerY - vertexHeight
                };
                break;
            }
            // Gravity values not listed above get the same quad as CENTER.
            default: {
                vertexCoords = new float[]{
                        centerX - vertexWidth / 2, centerY + vertexHeight / 2,
                        centerX + vertexWidth / 2, centerY + vertexHeight / 2,
                        centerX - vertexWidth / 2, centerY - vertexHeight / 2,
                        centerX + vertexWidth / 2, centerY - vertexHeight / 2
                };
                break;
            }
        }
    }


    protected void runPendingTasks() {
        // Locked on the queue itself. Each task is removed before it runs, so a task that throws
        // is dropped and later tasks stay queued.
        synchronized (pendingTasks) {
            while (!pendingTasks.isEmpty()) {
                pendingTasks.removeFirst().run();
            }
        }
    }


    public void setMixturePercent(float mixturePercent) {
        this.mixturePercent = mixturePercent;
        // Queued rather than issued, so that the glUniform1f call affects the program current when
        // runPendingTasks runs. The runnable reads the field only then, so several calls before a
        // drain all upload the latest value.
        pendingTasks.add(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform1f(mixtureHandle, MagicFilter.this.mixturePercent);
            }
        });
    }

    public void setTransformMatrix(float[] matrix) {
        this.transformMatrix = matrix;
        // The array is not copied; the task uploads its contents as they are at drain time.
        final float[] buffer = matrix;
        pendingTasks.add(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniformMatrix4fv(transformHandle, 1, false, buffer, 0);
            }
        });
    }

    public void loadTexture(float imgWidth, float imgHeight) {
        // The drained uploads and the sampler binding below target the current program, so
        // useProgram should come before this call.
        runPendingTasks();
        Bitmap bitmap = magicRes.getCurrentBitmap(context, imgWidth, imgHeight);
        // When no usable bitmap comes back, the previous texture stays bound and nothing else
        // changes.
        if (bitmap != null && !bitmap.isRecycled()) {
            if (textureId != -1) {
                GLES20.glDeleteTextures(1, new int[]{
                        textureId
                }, 0);
            }

            // The old texture is deleted first, so each call leaves at most one GL texture held.
            textureId = TextureUtils.createTexture(bitmap, -1, false);

            GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            // Sampler unit 4 matches the GL_TEXTURE4 activated above.
            GLES20.glUniform1i(textureHandle, 4);
            // This blend function expects premultiplied alpha: the sprite's color is added to the
            // destination scaled by one minus the sprite's alpha.
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }
    }
}
