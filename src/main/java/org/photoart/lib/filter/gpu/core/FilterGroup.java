/*
 * Chains GPU filters so each one's output feeds the next. onOutputSizeChanged gives every filter
 * but the last an offscreen framebuffer with an RGBA texture at the output size. onDraw renders
 * filter i into framebuffer i and passes that texture to filter i+1, and the last filter draws
 * into whatever framebuffer was bound when onDraw began. The framebuffers are rebuilt on the next
 * draw when the filter count no longer matches, and a filter that is not yet built is built and
 * sized before it draws. Every call needs the GL context current.
 */
package org.photoart.lib.filter.gpu.core;

import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.List;

import org.photoart.lib.filter.gpu.util.TextureRotationUtil;

/**
 * Runs its filters one after another: each but the last draws into its own framebuffer, whose
 * texture is the next filter's input; the last draws into the framebuffer bound by the caller.
 * Without filters the image passes through.
 */
public class FilterGroup extends MatrixUtils {

    /**
     * Full-screen quad used for every filter after the first, because each intermediate texture
     * fills its framebuffer.
     */
    private static final FloatBuffer CUBE = TextureRotationUtil.toBuffer(TextureRotationUtil.CUBE);
    /**
     * Unflipped coordinates with (0,0) at the bottom-left vertex, since a texture rendered through
     * a framebuffer is already in GL orientation.
     */
    private static final FloatBuffer FRAMEBUFFER_TEXTURE = TextureRotationUtil.toBuffer(new float[]{0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f});

    /**
     * Kept as passed, not copied, so addFilter and clearFilters change the caller's list, and
     * changes the caller makes are seen here.
     */
    private final List<MatrixUtils> filters;
    /**
     * One framebuffer per filter except the last, with its texture at the same index in
     * frameBufferTextures; null before the first size and after destroy.
     */
    private int[] frameBuffers;
    private int[] frameBufferTextures;
    private boolean finalOutput = true;

    public FilterGroup(List<MatrixUtils> filters) {
        this.filters = filters;
    }

    /**
     * Whether the last filter draws to the surface that is bound when the group draws (the
     * export's encoder surface) rather than being read back; this group always does.
     */
    public void setFinalOutput(boolean finalOutput) {
        this.finalOutput = finalOutput;
    }

    public void addFilter(MatrixUtils filter) {
        filters.add(filter);
    }

    public void clearFilters() {
        filters.clear();
    }

    @Override
    public void onInit() {
        super.onInit();
        for (MatrixUtils filter : filters) {
            filter.ensureSystem();
        }
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        destroyFrameBuffers();
        for (MatrixUtils filter : filters) {
            filter.onOutputSizeChanged(width, height);
        }
        // Three filters give two framebuffers; with one filter or none there are none, and
        // Math.max keeps an empty list from giving -1.
        int count = Math.max(0, filters.size() - 1);
        frameBuffers = new int[count];
        frameBufferTextures = new int[count];
        int[] bound = new int[1];
        // The caller's binding is saved and restored after each attachment, so the caller's target
        // is still bound when this method returns.
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, bound, 0);
        for (int i = 0; i < count; i++) {
            GLES20.glGenFramebuffers(1, frameBuffers, i);
            GLES20.glGenTextures(1, frameBufferTextures, i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameBufferTextures[i]);
            // Null data allocates the texture storage without uploading pixels.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[i]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, frameBufferTextures[i], 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, bound[0]);
        }
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        // With no filters, the base class draws the input straight through.
        if (filters.isEmpty()) {
            super.onDraw(textureId, cubeBuffer, textureBuffer);
            return;
        }
        runPendingOnDrawTasks();
        if (!initialized) {
            return;
        }
        // A list grown or shrunk since the last size no longer matches the framebuffer count, for
        // example two filters but only zero framebuffers.
        if (frameBuffers == null || frameBuffers.length != filters.size() - 1) {
            // Filters were added since the last size: build them first, as onInit does.
            for (MatrixUtils filter : filters) {
                filter.ensureSystem();
            }
            onOutputSizeChanged(outputWidth, outputHeight);
        }
        int[] bound = new int[1];
        // The framebuffer bound on entry is where the last filter's output goes.
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, bound, 0);
        int input = textureId;
        int last = filters.size() - 1;
        for (int i = 0; i <= last; i++) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, i < last ? frameBuffers[i] : bound[0]);
            if (i < last) {
                // Each intermediate target is cleared to transparent black first, so nothing from
                // the previous frame stays in pixels the filter leaves untouched.
                GLES20.glClearColor(0f, 0f, 0f, 0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            }
            MatrixUtils filter = filters.get(i);
            if (!filter.initialized) {
                // Put in place of another since the last size, as a timeline's current effect is.
                filter.ensureSystem();
                filter.onOutputSizeChanged(outputWidth, outputHeight);
            }
            // Only the first filter gets the caller's coordinates, which may rotate or flip the
            // input. Later filters read framebuffer textures through the plain quad; with two
            // filters, filter 0 draws textureId into framebuffer 0 and filter 1 draws that texture
            // to the caller's target.
            filter.onDraw(input, i == 0 ? cubeBuffer : CUBE, i == 0 ? textureBuffer : FRAMEBUFFER_TEXTURE);
            if (i < last) {
                input = frameBufferTextures[i];
            }
        }
        // Leaves the caller's framebuffer bound, as it was on entry.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, bound[0]);
    }

    @Override
    public void destroy() {
        // Framebuffers are freed first, then each filter, then this group's own program.
        destroyFrameBuffers();
        for (MatrixUtils filter : filters) {
            filter.destroy();
        }
        super.destroy();
    }

    private void destroyFrameBuffers() {
        // The null check lets destroy and a resize both call this without deleting names twice.
        if (frameBuffers != null) {
            GLES20.glDeleteTextures(frameBufferTextures.length, frameBufferTextures, 0);
            GLES20.glDeleteFramebuffers(frameBuffers.length, frameBuffers, 0);
            frameBuffers = null;
            frameBufferTextures = null;
        }
    }
}
