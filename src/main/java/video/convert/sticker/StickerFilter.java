/*
 * Draws the incoming frame through the base class's onDraw, then turns blending on and draws each
 * sticker bitmap as another textured quad through the same call. Textures are cached per Bitmap in
 * a map, so each bitmap is uploaded once and reused on later frames. setImages swaps the list and
 * schedules deletion of textures whose bitmaps are gone, and destroy deletes them all. GL calls
 * need a current context, so texture deletion goes through runOnDraw instead of happening at once.
 */
package video.convert.sticker;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import org.cynefen.slideshow.save.VideoImage;
import org.photoart.lib.filter.gpu.core.MatrixUtils;
import org.photoart.lib.filter.gpu.texture.TextureUtils;
import org.photoart.lib.filter.gpu.util.TextureRotationUtil;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Passes the frame through and draws the visible stickers over it, each bitmap at its posX, posY,
 * width and height in output pixels, blended by its alpha.
 */
public class StickerFilter extends MatrixUtils {
    /**
     * Texture coordinates shared by every sticker quad; only the position buffer changes per
     * sticker.
     */
    private static final FloatBuffer TEXTURE = TextureRotationUtil.toBuffer(TextureRotationUtil.TEXTURE_NO_ROTATION);
    private List<VideoImage> images = new ArrayList<>();
    private final Map<Bitmap, Integer> textures = new HashMap<>();

    public void setImages(List<VideoImage> images) {
        // A copy, so later changes to the caller's list do not change what is drawn.
        this.images = new ArrayList<>(images);
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                releaseUnusedTextures();
            }
        });
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        super.onDraw(textureId, cubeBuffer, textureBuffer);
        GLES20.glEnable(GLES20.GL_BLEND);
        // The source is added unscaled over the frame, which is scaled by one minus the source
        // alpha. This fits colours premultiplied by alpha, which is how Android bitmaps are
        // stored.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        drawOverlays();
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    protected void drawOverlays() {
        for (VideoImage image : images) {
            // Recycled bitmaps are skipped. Drawing is also skipped until the output size is
            // known, since the mapping below divides by it.
            if (image.bitmap == null || image.bitmap.isRecycled() || outputWidth <= 0 || outputHeight <= 0) {
                continue;
            }
            // Converts pixels to clip space, flipping y because pixel rows grow downward. In a
            // 1000x1000 output, a sticker at 250,0 sized 500x500 spans x from -0.5 to 0.5 and y
            // from 1 down to 0.
            float left = 2f * image.posX / outputWidth - 1;
            float right = 2f * (image.posX + image.width) / outputWidth - 1;
            float top = 1 - 2f * image.posY / outputHeight;
            float bottom = 1 - 2f * (image.posY + image.height) / outputHeight;
            drawBitmap(image.bitmap, new float[]{left, bottom, right, bottom, left, top, right, top});
        }
    }

    private void releaseUnusedTextures() {
        List<VideoImage> current = images;
        Iterator<Map.Entry<Bitmap, Integer>> it = textures.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Bitmap, Integer> entry = it.next();
            boolean used = false;
            for (VideoImage image : current) {
                // Matched by identity, so a texture is kept only while that same Bitmap object is
                // in the list.
                if (image.bitmap == entry.getKey()) {
                    used = true;
                    break;
                }
            }
            if (!used) {
                GLES20.glDeleteTextures(1, new int[]{entry.getValue()}, 0);
                it.remove();
            }
        }
    }

    /** Draws bitmap on the quad cube (bottom left, bottom right, top left, top right). */
    protected void drawBitmap(Bitmap bitmap, float[] cube) {
        Integer texture = textures.get(bitmap);
        if (texture == null) {
            // Uploaded with recycle false, because the bitmap belongs to its VideoImage and is
            // drawn again every frame.
            texture = TextureUtils.createTexture(bitmap, -1, false);
            textures.put(bitmap, texture);
        }
        super.onDraw(texture, TextureRotationUtil.toBuffer(cube), TEXTURE);
    }

    /** Forgets the texture of bitmap, e.g. after new content was drawn into it. */
    protected void updateBitmap(Bitmap bitmap) {
        Integer texture = textures.get(bitmap);
        if (texture != null) {
            // Re-uploads the bitmap's current pixels into its existing texture. A bitmap with no
            // texture yet is left alone, since it will be uploaded on its next draw.
            TextureUtils.createTexture(bitmap, texture, false);
        }
    }

    @Override
    public void destroy() {
        // Deletes every cached texture before the base class tears down.
        for (Integer texture : textures.values()) {
            GLES20.glDeleteTextures(1, new int[]{texture}, 0);
        }
        textures.clear();
        super.destroy();
    }
}
