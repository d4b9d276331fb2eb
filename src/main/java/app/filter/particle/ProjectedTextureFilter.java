/*
 * Base class for filters that draw the incoming frame with a pass-through shader and then hand off
 * to applyIntensity for a subclass overlay. onDraw binds the program, runs queued tasks, draws the
 * input as a four-vertex strip, wraps applyIntensity in blending and finally unbinds the texture.
 * onOutputSizeChanged computes mvpMatrix and stores the view size, which subclasses read when they
 * draw.
 */
package app.filter.particle;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import app.filter.render.gl.util.ProjectionUtils;

import java.nio.FloatBuffer;

import org.photoart.lib.filter.gpu.core.MatrixUtils;

/**
 * Draws the input texture and then lets the subclass draw an additively
 * blended overlay on top of it.
 */
public abstract class ProjectedTextureFilter extends MatrixUtils {

    protected final Context appContext;
    private final float[] projectionMatrix = new float[16];
    private final float[] viewMatrix = new float[16];
    /**
     * Product of a 45-degree perspective projection and a view shifted 5 units back along z; it is
     * recomputed on every output size change.
     */
    protected final float[] mvpMatrix = new float[16];
    /**
     * Last output size in pixels; zero until onOutputSizeChanged runs.
     */
    protected int viewWidth, viewHeight;

    protected int textureLocation = -1;

    /**
     * Passed to applyIntensity on every draw, where subclasses receive it as a float.
     */
    protected int intensity = 0;

    protected int frameCount = 0;
    protected boolean ready = true;
    protected long lastTimestamp = -1;

    public ProjectedTextureFilter(Context context) {
        // The vertex shader multiplies each position by the transformMatrix uniform and passes the
        // texture coordinates through; the fragment shader samples inputImageTexture unchanged.
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n \nuniform mat4 transformMatrix;\n\nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = transformMatrix * vec4(position.xyz, 1.0);\n    textureCoordinate = inputTextureCoordinate.xy;\n}",
                "varying highp vec2 textureCoordinate;\n \nuniform sampler2D inputImageTexture;\n \nvoid main()\n{\n     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n}");
        appContext = context;
    }

    /**
     * Called by onDraw after the input quad is drawn, with blending already set to GL_ONE, GL_ONE.
     */
    protected abstract void applyIntensity(float intensity);

    public void setIntensity(int magicFilterType) {
        intensity = magicFilterType;
    }

    @Override
    public void onDraw(int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        // The program is bound before pending tasks run, so tasks that set uniforms apply to this
        // program.
        GLES20.glUseProgram(programId);
        runPendingOnDrawTasks();
        int errGlError = GLES20.glGetError();
        if (errGlError != 0) {
            Log.e("GLES", "1 glGetError: 0x" + Integer.toHexString(errGlError) + " " + getClass().getName());
        }
        if (initialized) {
            // A textureId of -1 skips binding and leaves whatever texture unit 0 already holds.
            if (textureId != -1) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
                GLES20.glUniform1i(uniformTexture, 0);
            }

            errGlError = GLES20.glGetError();
            if (errGlError != 0) {
                Log.e("GLES", "2 glGetError: 0x" + Integer.toHexString(errGlError) + " " + getClass().getName());
            }

            vertexBuffer.position(0);
            // Each vertex and each texture coordinate has two floats, and the strip draws four
            // vertices, so both buffers need at least eight floats from position 0.
            GLES20.glVertexAttribPointer(attribPosition, 2, GLES20.GL_FLOAT,
                    false, 0, vertexBuffer);
            GLES20.glEnableVertexAttribArray(attribPosition);
            textureBuffer.position(0);
            GLES20.glVertexAttribPointer(attribTextureCoordinate, 2, GLES20.GL_FLOAT, false,
                    0, textureBuffer);
            GLES20.glEnableVertexAttribArray(attribTextureCoordinate);

            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisableVertexAttribArray(attribPosition);
            GLES20.glDisableVertexAttribArray(attribTextureCoordinate);

            // Additive blending for the overlay drawn by the subclass
            GLES20.glEnable(GLES20.GL_BLEND);
            // GL_ONE, GL_ONE adds the overlay colour to the frame instead of replacing it.
            // Blending is switched off again afterwards so later draws are unaffected.
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
            applyIntensity(intensity);
            GLES20.glDisable(GLES20.GL_BLEND);

            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
    }

    @Override
    protected void onBeforeDraw() {
    }


    @Override
    public void onOutputSizeChanged(final int w, final int h) {
        super.onOutputSizeChanged(w, h);

        // Set up the projection matrix
        ProjectionUtils.perspectiveM(projectionMatrix, 45.0f, (float) w / h, 1.0f, 10.0f);

        // Set the camera position (View matrix)
        Matrix.setIdentityM(viewMatrix, 0);

        Matrix.translateM(viewMatrix, 0, 0.0f, 0.0f, -5);

        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
        viewWidth = w;
        viewHeight = h;
    }
}
