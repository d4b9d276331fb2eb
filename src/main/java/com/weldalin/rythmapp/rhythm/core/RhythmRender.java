/*
 * Renders the preview on the GL thread by painting each frame in software onto one bitmap with
 * drawFrame, then uploading that bitmap as a texture drawn on a full-view quad. State set from
 * other threads (data, baseBitmap, filter, frameListener) is volatile, and baseBitmap is also
 * guarded by the instance lock. onSurfaceChanged must make the bitmap before onDrawFrame can draw
 * anything.
 */
package com.weldalin.rythmapp.rhythm.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import com.weldalin.rythmapp.rhythm.scene.RhythmData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the app's GL renderer (a renderer is not rebuilt): a plain GLSurfaceView.Renderer.
 * Each frame is painted with a Canvas onto one bitmap (drawFrame: the photo through the colour
 * filter, then the emitters and the effect) and that bitmap is uploaded as one texture and drawn
 * over the whole view. The export paints the same drawFrame onto the encoder's surface.
 */
public class RhythmRender implements GLSurfaceView.Renderer {

    /**
     * A pass-through shader pair: the vertex shader copies position p and texture coordinate t,
     * and the fragment shader samples texture s at that coordinate.
     */
    private static final String VERTEX = "attribute vec4 p;attribute vec2 t;varying vec2 v;"
            + "void main(){gl_Position=p;v=t;}";
    private static final String FRAGMENT = "precision mediump float;varying vec2 v;uniform sampler2D s;"
            + "void main(){gl_FragColor=texture2D(s,v);}";
    /**
     * Four vertices for a triangle strip, each given as x, y then u, v; the v values run opposite
     * to y, so the bitmap's top row appears at the top of the view.
     */
    private static final float[] QUAD = {-1, -1, 0, 1, 1, -1, 1, 1, -1, 1, 0, 0, 1, 1, 1, 0};

    private volatile RhythmData data;
    private volatile Bitmap baseBitmap;
    private volatile int filter;
    private volatile Runnable frameListener;
    /**
     * Reused offscreen bitmap, sized to the view in onSurfaceChanged and touched only on the GL
     * thread.
     */
    private Bitmap frame;
    private int width, height, program, texture;
    private FloatBuffer quad;
    private final Paint photoPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public RhythmRender(RhythmSurfaceView view) {
        view.setEGLContextClientVersion(2);
        view.setRenderer(this);
    }

    public void setRhythm(RhythmData data, boolean reset) {
        this.data = data;
    }

    /** @param recycleOld whether the bitmap shown so far is recycled */
    public synchronized void setBaseBitmap(Bitmap bitmap, boolean recycleOld) {
        Bitmap old = baseBitmap;
        baseBitmap = bitmap;
        // The old bitmap is recycled inside the lock that drawFrame holds while drawing it, so it
        // is not freed mid-draw; passing the same bitmap again keeps it alive.
        if (recycleOld && old != null && old != bitmap) {
            old.recycle();
        }
    }

    public void setFilter(int filter) {
        this.filter = filter;
        photoPaint.setColorFilter(filter == 0 ? null : new ColorMatrixColorFilter(filterMatrix(filter)));
    }

    public int getFilter() {
        return filter;
    }

    /** Run on the drawing thread before each frame is painted. */
    public void setFrameListener(Runnable listener) {
        this.frameListener = listener;
    }

    /** 0 none, 1 grey, 2 sepia, 3 warm, 4 cool, 5 vivid. */
    static ColorMatrix filterMatrix(int filter) {
        ColorMatrix m = new ColorMatrix();
        switch (filter) {
            case 1:
                m.setSaturation(0f);
                break;
            case 2:
                m.setSaturation(0f);
                // After greying, adds 40 to red and 20 to green, and subtracts 20 from blue.
                m.postConcat(new ColorMatrix(new float[]{1, 0, 0, 0, 40, 0, 1, 0, 0, 20, 0, 0, 1, 0, -20, 0, 0, 0, 1, 0}));
                break;
            case 3:
                // Scales red up by 1.1 and blue down by 0.85, and case 4 does the reverse; unknown
                // values fall through to the identity matrix.
                m.setScale(1.1f, 1f, 0.85f, 1f);
                break;
            case 4:
                m.setScale(0.85f, 1f, 1.1f, 1f);
                break;
            case 5:
                m.setSaturation(1.6f);
                break;
        }
        return m;
    }

    /** Paints one frame: the photo, centre-cropped to the frame, then the rhythm over it. */
    public void drawFrame(Canvas canvas, int w, int h) {
        canvas.drawColor(Color.BLACK);
        synchronized (this) {
            Bitmap photo = baseBitmap;
            if (photo != null && !photo.isRecycled()) {
                // Centre crop: the larger of the two scales fills the frame, then the matching
                // source rectangle is cut from the middle. For example, a 720x1280 frame from a
                // 1000x1000 photo gives scale 1.28 and a 562x1000 source at left 219, top 0.
                float scale = Math.max((float) w / photo.getWidth(), (float) h / photo.getHeight());
                int sw = (int) (w / scale), sh = (int) (h / scale);
                int left = (photo.getWidth() - sw) / 2, top = (photo.getHeight() - sh) / 2;
                canvas.drawBitmap(photo, new Rect(left, top, left + sw, top + sh), new Rect(0, 0, w, h), photoPaint);
            }
        }
        // Read once so a concurrent setRhythm cannot change it between the null check and the
        // draw.
        RhythmData d = data;
        if (d != null) {
            d.draw(canvas, w, h);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX));
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT));
        GLES20.glLinkProgram(program);
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        texture = ids[0];
        // A direct buffer in native order, as glVertexAttribPointer needs, with 4 bytes per float.
        quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        quad.put(QUAD).position(0);
    }

    private static int shader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.width = width;
        this.height = height;
        GLES20.glViewport(0, 0, width, height);
        // Math.max(1, ...) keeps createBitmap from failing on a zero-sized surface.
        frame = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Runs before painting so the listener can move the rhythm on before it is drawn.
        Runnable listener = frameListener;
        if (listener != null) {
            listener.run();
        }
        if (frame == null) {
            return;
        }
        drawFrame(new Canvas(frame), width, height);
        GLES20.glUseProgram(program);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // Uploads the whole bitmap each frame, redefining the texture at the bitmap's current
        // size.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, frame, 0);
        int p = GLES20.glGetAttribLocation(program, "p"), t = GLES20.glGetAttribLocation(program, "t");
        quad.position(0);
        // A stride of 16 bytes is four floats per vertex: p reads the first two, and t starts at
        // float 2.
        GLES20.glVertexAttribPointer(p, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(p);
        quad.position(2);
        GLES20.glVertexAttribPointer(t, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(t);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }
}
