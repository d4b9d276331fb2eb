/*
 * Renders each preview or export frame in two passes. The first pass clears an offscreen
 * framebuffer to the background colour. It then draws into it, on a quad sized by placeContent,
 * either the video frame or the background image; the video frame is read from an external OES
 * texture that is filled through the SurfaceTexture handed to the listener. The second pass runs
 * the filter group, or a plain copy when there is none, from that framebuffer's texture onto the
 * current EGL surface, after which the listener drains the encoders. Setters only store state, and
 * GL work happens only in the constructor and requestRender, so both need the same thread and
 * current context.
 */
package org.cynefen.lib.filter.gpu.video;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import org.photoart.lib.filter.gpu.core.FilterGroup;
import org.photoart.lib.filter.gpu.core.MatrixUtils;
import org.photoart.lib.filter.gpu.display.ImageDisplay;
import org.photoart.lib.filter.gpu.texture.TextureUtils;
import org.photoart.lib.filter.gpu.util.Rotation;
import org.photoart.lib.filter.gpu.util.TextureRotationUtil;

import java.nio.FloatBuffer;

/**
 * Draws the decoded video frame (an external OES texture fed through the SurfaceTexture it hands
 * to its listener) or a background image, placed by scale type, rotation and mirroring, through
 * the filter group onto the current EGL surface. After each draw the listener drains the
 * encoders. It must be created and used on the thread whose EGL surface is current.
 */
public class VideoRenderer implements SurfaceTexture.OnFrameAvailableListener {
    /**
     * Implemented by the owner of the decoder and encoders: it receives the SurfaceTexture to
     * decode into, is told when a new frame is available, and drains the encoders after each draw.
     */
    public interface Listener {
        void drainEncoders();

        void setSurfaceTexture(SurfaceTexture surfaceTexture);

        void onTextureUpdated();
    }

    /**
     * An external OES texture can only be sampled through samplerExternalOES with this extension
     * enabled, so the video needs its own shader instead of the default one.
     */
    private static final String OES_FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n"
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform samplerExternalOES inputImageTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "}";
    /**
     * Samples the whole offscreen texture unrotated in the second pass; rotation and mirroring
     * were already applied when the video was drawn into it.
     */
    private static final FloatBuffer FRAMEBUFFER_TEXTURE = TextureRotationUtil.toBuffer(new float[]{0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f});
    private static final FloatBuffer CUBE = TextureRotationUtil.toBuffer(TextureRotationUtil.CUBE);

    private Listener listener;
    private FilterGroup filter;
    private final int outputWidth;
    private final int outputHeight;
    private int contentWidth;
    private int contentHeight;
    /**
     * The call site passes -1 as the texture to this program's onDraw, so the video texture is
     * bound here instead, to the external target on texture unit 0.
     */
    private final MatrixUtils oesInput = new MatrixUtils(MatrixUtils.NO_FILTER_VERTEX_SHADER, OES_FRAGMENT_SHADER) {
        @Override
        protected void onBeforeDraw() {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTexture);
        }
    };
    private final MatrixUtils imageInput = new MatrixUtils();
    private final float[] backgroundColor = {0, 0, 0, 1};
    private ImageDisplay.ScaleType scaleType = ImageDisplay.ScaleType.CENTER_INSIDE;
    private Rotation rotation = Rotation.NORMAL;
    private boolean mirrorVertical;
    private boolean mirrorHorizontal;
    private RectF cropRect;
    private boolean drawBackgroundImage;
    private Bitmap backgroundImage;
    private boolean backgroundChanged;
    private int backgroundTexture = -1;
    private int oesTexture;
    private SurfaceTexture surfaceTexture;
    /**
     * Offscreen target of the first pass; its output-sized texture is the input of the filter
     * group.
     */
    private final int[] frameBuffer = new int[1];
    private final int[] frameBufferTexture = new int[1];
    private boolean filterReady;
    private boolean forceRefresh;
    /**
     * Set by the first onFrameAvailable and never cleared; until then requestRender draws nothing
     * unless a background image is on.
     */
    private boolean hasFrame;

    public VideoRenderer(Listener listener, FilterGroup filter, int sourceWidth, int sourceHeight, int outputWidth, int outputHeight) {
        this.listener = listener;
        this.filter = filter;
        this.contentWidth = sourceWidth;
        this.contentHeight = sourceHeight;
        this.outputWidth = outputWidth;
        this.outputHeight = outputHeight;
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        oesTexture = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTexture);
        // Linear min and mag filtering, as external textures have no mipmap levels.
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // The SurfaceTexture is built on the OES texture, so frames that the decoder renders to it
        // appear in that texture once they are latched.
        surfaceTexture = new SurfaceTexture(oesTexture);
        surfaceTexture.setOnFrameAvailableListener(this);
        oesInput.init();
        imageInput.init();
        GLES20.glGenFramebuffers(1, frameBuffer, 0);
        GLES20.glGenTextures(1, frameBufferTexture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameBufferTexture[0]);
        // Null data only allocates an output-sized RGBA texture; the first pass renders into it
        // through the framebuffer.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, outputWidth, outputHeight, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, frameBufferTexture[0], 0);
        // Unbinds again, so that drawing outside requestRender's first pass goes to the EGL
        // surface.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        oesInput.onOutputSizeChanged(outputWidth, outputHeight);
        imageInput.onOutputSizeChanged(outputWidth, outputHeight);
        // The SurfaceTexture is handed out last, once the textures, programs and framebuffer
        // exist.
        listener.setSurfaceTexture(surfaceTexture);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
        // A new listener gets the same SurfaceTexture; no new one is made.
        listener.setSurfaceTexture(surfaceTexture);
    }

    public void setFilter(FilterGroup filter) {
        this.filter = filter;
        // The new group is set up on the next requestRender, where the context is current.
        filterReady = false;
    }

    public void setBackgroundColor(float red, float green, float blue, float alpha) {
        backgroundColor[0] = red;
        backgroundColor[1] = green;
        backgroundColor[2] = blue;
        backgroundColor[3] = alpha;
    }

    public void setScaleType(ImageDisplay.ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public void setRotation(Rotation rotation) {
        this.rotation = rotation;
    }

    public void setMirrorVertical(boolean mirror) {
        mirrorVertical = mirror;
    }

    public void setMirrorHorizontal(boolean mirror) {
        mirrorHorizontal = mirror;
    }

    /** The part of the output (fractions, top down) where the video shows; null for all of it. */
    public void setCropRect(RectF rect) {
        cropRect = rect;
    }

    public void setContentSize(int width, int height) {
        contentWidth = width;
        contentHeight = height;
    }

    public void setDrawBackgroundImage(boolean draw) {
        drawBackgroundImage = draw;
    }

    /** The image drawn instead of the video while drawing of the background image is on. */
    public void setBackgroundImage(Bitmap bitmap, boolean recycle) {
        if (backgroundImage != null && backgroundImage != bitmap && recycle) {
            backgroundImage.recycle();
        }
        backgroundImage = bitmap;
        backgroundChanged = true;
        // A null or recycled bitmap leaves the content size as it was; with a usable bitmap,
        // placeContent fits the image's own size.
        if (bitmap != null && !bitmap.isRecycled()) {
            contentWidth = bitmap.getWidth();
            contentHeight = bitmap.getHeight();
        }
    }

    /** The filter group is set up again before the next draw. */
    public void setForceRefresh(boolean force) {
        forceRefresh = force;
    }

    /** Back to the first frame's state: the filter group is set up again. */
    public void reset() {
        filterReady = false;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture texture) {
        // Only marks that a frame exists and tells the listener; updateTexImage, which latches the
        // frame into the OES texture, is not called in this class.
        hasFrame = true;
        if (listener != null) {
            listener.onTextureUpdated();
        }
    }

    /**
     * Draws one frame on the current EGL surface, then lets the listener drain the encoders.
     * Nothing is drawn before there is a video frame or a background image to draw.
     */
    public void requestRender() {
        // The background image replaces the video only while its drawing is on and the bitmap is
        // usable; otherwise the video is drawn.
        boolean drawImage = drawBackgroundImage && backgroundImage != null && !backgroundImage.isRecycled();
        if (!drawImage && !hasFrame) {
            return;
        }
        // A new, reset or force-refreshed group is initialised and sized here, where the context
        // is current, and the force flag is consumed by this setup.
        if (filter != null && (!filterReady || forceRefresh)) {
            filter.ensureSystem();
            filter.onOutputSizeChanged(outputWidth, outputHeight);
            filterReady = true;
            forceRefresh = false;
        }
        // First pass: everything goes into the offscreen framebuffer, which is cleared to the
        // background colour that shows around the placed quad.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
        GLES20.glViewport(0, 0, outputWidth, outputHeight);
        GLES20.glClearColor(backgroundColor[0], backgroundColor[1], backgroundColor[2], backgroundColor[3]);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // A fresh vertex buffer is made for each draw, so changes of scale type, rotation or
        // content size take effect on the next frame.
        FloatBuffer cube = TextureRotationUtil.toBuffer(placeContent());
        if (drawImage) {
            // The old texture is deleted before the new bitmap is uploaded, so a replaced
            // background does not leave its texture behind.
            if (backgroundChanged) {
                if (backgroundTexture != -1) {
                    GLES20.glDeleteTextures(1, new int[]{backgroundTexture}, 0);
                }
                backgroundTexture = TextureUtils.createTexture(backgroundImage, -1, false);
                backgroundChanged = false;
            }
            imageInput.onDraw(backgroundTexture, cube, TextureRotationUtil.toBuffer(TextureRotationUtil.TEXTURE_NO_ROTATION));
        } else {
            if (cropRect != null) {
                // Outside the crop the background colour stays.
                GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
                // GL window coordinates start at the bottom, so the scissor's y comes from the
                // top-down rect's bottom edge. Example: for an output of 1080 x 1920 and a rect
                // with left 0, top 0.25, right 1 and bottom 0.75, the scissor gets x 0, y
                // round(0.25 * 1920) = 480, width 1080 and height 960.
                GLES20.glScissor(Math.round(cropRect.left * outputWidth), Math.round((1 - cropRect.bottom) * outputHeight),
                        Math.round(cropRect.width() * outputWidth), Math.round(cropRect.height() * outputHeight));
            }
            // Rotation and mirroring are applied through the texture coordinates, the placement
            // through the quad.
            oesInput.onDraw(-1, cube, TextureRotationUtil.toBuffer(
                    TextureRotationUtil.getRotation(rotation, mirrorHorizontal, mirrorVertical)));
            // Scissoring is turned off again, so the second pass and later clears cover the whole
            // surface.
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        }
        // Second pass: framebuffer 0 is the current EGL surface, and the offscreen texture is
        // drawn over the full quad.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, outputWidth, outputHeight);
        if (filter != null) {
            filter.onDraw(frameBufferTexture[0], CUBE, FRAMEBUFFER_TEXTURE);
        } else {
            // Without a filter group, the offscreen result is copied unchanged.
            imageInput.onDraw(frameBufferTexture[0], CUBE, FRAMEBUFFER_TEXTURE);
        }
        if (listener != null) {
            // Called after every drawn frame, and never when requestRender returned early.
            listener.drainEncoders();
        }
    }

    /**
     * The quad of the content in the output: the whole output for CENTER_CROP is widened past the
     * edges to keep the aspect, CENTER_INSIDE is narrowed to fit.
     */
    float[] placeContent() {
        // Cloned so that the shared CUBE constant is not scaled in place.
        float[] cube = TextureRotationUtil.CUBE.clone();
        int width = contentWidth;
        int height = contentHeight;
        // A video turned by 90 or 270 degrees shows its height as its width; the background image
        // is drawn without rotation, so its size is not swapped.
        if (!drawBackgroundImage && (rotation == Rotation.ROTATION_90 || rotation == Rotation.ROTATION_270)) {
            width = contentHeight;
            height = contentWidth;
        }
        // Unknown sizes leave the quad covering the full output.
        if (width <= 0 || height <= 0 || outputWidth <= 0 || outputHeight <= 0) {
            return cube;
        }
        float ratioX = (float) outputWidth / width;
        float ratioY = (float) outputHeight / height;
        // Any scale type other than CENTER_CROP is fitted like CENTER_INSIDE. Example: for an
        // output of 1080 x 1920 and content of 1920 x 1080, ratioX is 0.5625 and ratioY is 1.778.
        // CENTER_INSIDE takes 0.5625, giving scaleX 1.0 and scaleY 0.316, a full-width band.
        // CENTER_CROP takes 1.778, giving scaleX 3.16 and scaleY 1.0, cut off at the sides.
        float scale = scaleType == ImageDisplay.ScaleType.CENTER_CROP ? Math.max(ratioX, ratioY) : Math.min(ratioX, ratioY);
        float scaleX = width * scale / outputWidth;
        float scaleY = height * scale / outputHeight;
        // The quad is read as x, y pairs, each scaled by its own axis factor.
        for (int i = 0; i < cube.length; i += 2) {
            cube[i] *= scaleX;
            cube[i + 1] *= scaleY;
        }
        return cube;
    }
}
