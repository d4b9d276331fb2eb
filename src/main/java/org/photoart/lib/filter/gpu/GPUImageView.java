/*
 * Renders a bitmap through a swappable filter on the GL thread, only when a render is requested.
 * Setters on the UI thread write volatile fields; onDrawFrame reads them, uploads the bitmap as a
 * texture when it changed, gives the filter the surface size once per filter or size change, and
 * draws. The texture id, sized filter and size are used only in renderer callbacks.
 */
package org.photoart.lib.filter.gpu;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.photoart.lib.filter.gpu.core.MatrixUtils;
import org.photoart.lib.filter.gpu.texture.TextureUtils;
import org.photoart.lib.filter.gpu.util.TextureRotationUtil;

/**
 * Shows a bitmap through a GPU filter, drawn when a render is requested.
 */
public class GPUImageView extends GLSurfaceView implements GLSurfaceView.Renderer {

    /**
     * Built once and shared by every view; both go unchanged to each filter draw.
     */
    private static final FloatBuffer CUBE = TextureRotationUtil.toBuffer(TextureRotationUtil.CUBE);
    private static final FloatBuffer TEXTURE = TextureRotationUtil.toBuffer(TextureRotationUtil.TEXTURE_NO_ROTATION);

    private volatile MatrixUtils filter = new MatrixUtils();
    private volatile Bitmap image;
    private volatile boolean imageChanged;
    private volatile boolean cleanBeforeDraw = true;
    private int textureId = -1;
    private MatrixUtils sizedFilter;
    private int width;
    private int height;

    public GPUImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLContextClientVersion(2);
        setRenderer(this);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    /** Whether each frame starts from a cleared surface. */
    public void setCleanBeforeDraw(boolean cleanBeforeDraw) {
        this.cleanBeforeDraw = cleanBeforeDraw;
    }

    /** The image for the next frame; no frame is requested. */
    public void setImageWithOutRender(Bitmap image) {
        // Nothing is drawn until something requests a render, since the view redraws only when
        // dirty.
        this.image = image;
        imageChanged = true;
    }

    /** Draws through filter from the next frame; the previous filter is left to its owner. */
    public void setFilterNotRecycle(MatrixUtils filter) {
        this.filter = filter;
        requestRender();
    }

    public Bitmap getImage() {
        return image;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A new surface comes with a new GL context, so the old texture id is dropped and the
        // bitmap is uploaded again on the next frame.
        textureId = -1;
        imageChanged = true;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.width = width;
        this.height = height;
        // Makes the current filter get the new size at the next frame.
        sizedFilter = null;
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (cleanBeforeDraw) {
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
        // Read into a local once so the checks and the upload use the same bitmap even if another
        // thread swaps it.
        Bitmap bitmap = image;
        if (imageChanged && bitmap != null && !bitmap.isRecycled()) {
            imageChanged = false;
            if (textureId != -1) {
                GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            }
            textureId = TextureUtils.createTexture(bitmap, -1, false);
        }
        MatrixUtils current = filter;
        current.ensureSystem();
        if (current != sizedFilter) {
            current.onOutputSizeChanged(width, height);
            sizedFilter = current;
        }
        current.onDraw(textureId, CUBE, TEXTURE);
    }
}
