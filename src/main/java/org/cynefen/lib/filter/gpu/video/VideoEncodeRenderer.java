/*
 * Renders a still image through a filter onto the input surface of a MediaEncoder. setImage and
 * setFilter only record the change. The upload of the image texture and the filter's GL setup wait
 * for the next requestRender, which first makes the encoder surface current so that every GL call
 * lands in its context. Only in record mode is the drawn frame stamped, swapped to the encoder and
 * drained.
 */
package org.cynefen.lib.filter.gpu.video;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import common.core.media.codec.encode.recorder.MediaEncoder;

import org.photoart.lib.filter.gpu.core.MatrixUtils;
import org.photoart.lib.filter.gpu.texture.TextureUtils;
import org.photoart.lib.filter.gpu.util.TextureRotationUtil;

import java.nio.FloatBuffer;

import video.convert.export.CodecInputSurface;

/**
 * Draws the current image through the filter onto the encoder's input surface; in record mode
 * each render becomes the next frame of the recording. Used on one thread, whose EGL context it
 * makes current.
 */
public class VideoEncodeRenderer {
    private static final FloatBuffer CUBE = TextureRotationUtil.toBuffer(TextureRotationUtil.CUBE);
    private static final FloatBuffer TEXTURE = TextureRotationUtil.toBuffer(TextureRotationUtil.TEXTURE_NO_ROTATION);

    private MediaEncoder encoder;
    private MatrixUtils filter;
    private final int outputWidth;
    private final int outputHeight;
    private final CodecInputSurface surface;
    private boolean recordMode;
    private boolean filterReady;
    private Bitmap image;
    private boolean imageChanged;
    private int imageTexture = -1;

    public VideoEncodeRenderer(MediaEncoder encoder, MatrixUtils filter, int width, int height, int outputWidth, int outputHeight) {
        this.encoder = encoder;
        this.filter = filter;
        this.outputWidth = outputWidth;
        this.outputHeight = outputHeight;
        // Making the surface current here ties construction to the thread that renders; the
        // encoder must already provide its input surface.
        surface = new CodecInputSurface(encoder.getInputSurface());
        surface.makeCurrent();
    }

    public void setRecordMode(boolean recordMode) {
        this.recordMode = recordMode;
    }

    public void setImage(Bitmap bitmap, boolean recycle) {
        // The old bitmap is recycled only when asked and when it is not the new one, so passing
        // the same bitmap again keeps it usable.
        if (image != null && image != bitmap && recycle) {
            image.recycle();
        }
        image = bitmap;
        imageChanged = true;
    }

    public void setFilter(MatrixUtils filter) {
        this.filter = filter;
        filterReady = false;
    }

    /** null stops the hand-over of frames, e.g. before the recording is finished. */
    public void setEncoder(MediaEncoder encoder) {
        this.encoder = encoder;
    }

    public void requestRender() {
        if (image == null || image.isRecycled()) {
            return;
        }
        surface.makeCurrent();
        if (imageChanged) {
            // Uploads on the GL thread; the previous texture name, -1 before the first upload, is
            // passed along.
            imageTexture = TextureUtils.createTexture(image, imageTexture, false);
            imageChanged = false;
        }
        if (filter == null) {
            filter = new MatrixUtils();
        }
        // A new filter is set up once, here, where the encoder's context is current.
        if (!filterReady) {
            filter.ensureSystem();
            filter.onOutputSizeChanged(outputWidth, outputHeight);
            filterReady = true;
        }
        GLES20.glViewport(0, 0, outputWidth, outputHeight);
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        filter.onDraw(imageTexture, CUBE, TEXTURE);
        // The timestamp must be set before swapBuffers submits the frame; drainVideo(false) then
        // pulls encoded output without ending the stream. Outside record mode the frame is drawn
        // but never swapped, so the encoder gets nothing.
        if (recordMode && encoder != null) {
            surface.setPresentationTime(encoder.nextFrameTimeNs());
            surface.swapBuffers();
            encoder.drainVideo(false);
        }
    }

    public void release() {
        // The texture is deleted before the surface and its context are released.
        if (imageTexture != -1) {
            GLES20.glDeleteTextures(1, new int[]{imageTexture}, 0);
            imageTexture = -1;
        }
        surface.release();
    }
}
