/*
 * A filter that draws the image with a second texture bound on unit 3. The second input comes from
 * a bitmap, uploaded through a task queued with runOnDraw, or from a texture id set directly; its
 * coordinates come from the buffer built by setTextureRotation. onBeforeDraw binds the texture and
 * coordinates, onDraw disables the attribute after the base draw, and destroy deletes whichever
 * second texture is held.
 */
package org.photoart.lib.filter.gpu.base;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

import org.photoart.lib.filter.gpu.core.MatrixUtils;
import org.photoart.lib.filter.gpu.texture.TextureUtils;
import org.photoart.lib.filter.gpu.util.Rotation;
import org.photoart.lib.filter.gpu.util.TextureRotationUtil;

/**
 * Filter with a second input texture ({@code inputImageTexture2} on unit 3, coordinates in
 * {@code textureCoordinate2}), given as a bitmap or as a texture id.
 */
public class TwoInputFilter extends MatrixUtils {

    public static final String VERTEX_SHADER = "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "attribute vec4 inputTextureCoordinate2;\n"
            + "uniform mat4 transformMatrix;\n"
            + "varying vec2 textureCoordinate;\n"
            + "varying vec2 textureCoordinate2;\n"
            + "void main()\n"
            + "{\n"
            + "    gl_Position = transformMatrix * vec4(position.xyz, 1.0);\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "    textureCoordinate2 = inputTextureCoordinate2.xy;\n"
            + "}";

    protected int texture2CoordinateAttribute;
    protected int texture2Uniform;
    /**
     * -1 means no second input is held yet.
     */
    protected int texture2Id = -1;
    protected FloatBuffer texture2CoordinatesBuffer;
    protected Rotation textureRotation = Rotation.NORMAL;
    protected boolean flipHorizontal;
    protected boolean flipVertical;
    /**
     * Kept so onInitialized can queue the upload again when the filter is initialised.
     */
    private Bitmap bitmap;

    public TwoInputFilter(String fragmentShader) {
        super(VERTEX_SHADER, fragmentShader);
        // Makes sure the coordinates buffer exists before the first bind.
        setTextureRotation(Rotation.NORMAL, false, false);
    }

    @Override
    public void onInit() {
        super.onInit();
        texture2CoordinateAttribute = GLES20.glGetAttribLocation(getProgram(), "inputTextureCoordinate2");
        texture2Uniform = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture2");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        if (bitmap != null) {
            setBitmap(bitmap);
        }
    }

    /** The second input; uploaded at the next draw. */
    public void setBitmap(final Bitmap bitmap) {
        // Null or recycled bitmaps are ignored and the previous input stays.
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        this.bitmap = bitmap;
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                // Checked again because the bitmap may be recycled between this call and the
                // queued upload running.
                if (!bitmap.isRecycled()) {
                    if (texture2Id != -1) {
                        GLES20.glDeleteTextures(1, new int[]{texture2Id}, 0);
                    }
                    // Selects unit 3, the unit bindInputTexture samples from, before the upload.
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
                    texture2Id = TextureUtils.createTexture(bitmap, -1, false);
                }
            }
        });
    }

    /** Takes texture as the second input; the held one is deleted first when deleteTexture is set. */
    public void setTexture(int texture, FloatBuffer cubeBuffer, FloatBuffer textureBuffer, boolean deleteTexture) {
        // With deleteTexture false the old id is left for its owner to free; destroy still deletes
        // the id passed in here.
        if (deleteTexture && texture2Id != -1) {
            GLES20.glDeleteTextures(1, new int[]{texture2Id}, 0);
        }
        texture2Id = texture;
    }

    public void setTextureRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        texture2CoordinatesBuffer = TextureRotationUtil.toBuffer(
                TextureRotationUtil.getRotation(rotation, flipHorizontal, flipVertical));
    }

    @Override
    protected void onBeforeDraw() {
        bindInputTexture();
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        super.onDraw(textureId, cubeBuffer, textureBuffer);
        // Disabled after the draw so the attribute doesn't stay enabled for the next program
        // drawn.
        GLES20.glDisableVertexAttribArray(texture2CoordinateAttribute);
    }

    protected void bindInputTexture() {
        GLES20.glEnableVertexAttribArray(texture2CoordinateAttribute);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture2Id);
        // Points the sampler at unit 3, matching the glActiveTexture call above.
        GLES20.glUniform1i(texture2Uniform, 3);
        // Rewinds the buffer because glVertexAttribPointer reads from its current position.
        texture2CoordinatesBuffer.position(0);
        GLES20.glVertexAttribPointer(texture2CoordinateAttribute, 2, GLES20.GL_FLOAT, false, 0, texture2CoordinatesBuffer);
    }

    @Override
    public void destroy() {
        super.destroy();
        if (texture2Id != -1) {
            GLES20.glDeleteTextures(1, new int[]{texture2Id}, 0);
            // Reset so a later destroy or setBitmap doesn't delete a freed id.
            texture2Id = -1;
        }
    }
}
