package org.photoart.lib.filter.gpu.core;

import android.opengl.GLES20;
import android.opengl.Matrix;

import app.audio.convert.ShaderLoader;

import java.nio.FloatBuffer;
import java.util.LinkedList;

/**
 * Base GPU filter: a GLES20 program that draws the input texture on a quad. Without shaders it
 * passes the image through. Uniform setters are queued and run on the GL thread at the next draw,
 * after the program is bound. A shader may declare {@code transformMatrix} (identity unless set)
 * and {@code mixturePercent} (see {@link #setMix}).
 */
public class MatrixUtils {

    public static final String NO_FILTER_VERTEX_SHADER = "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "uniform mat4 transformMatrix;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main()\n"
            + "{\n"
            + "    gl_Position = transformMatrix * vec4(position.xyz, 1.0);\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "}";
    public static final String NO_FILTER_FRAGMENT_SHADER = "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "void main()\n"
            + "{\n"
            + "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "}";

    private final LinkedList<Runnable> runOnDraw = new LinkedList<>();
    private final String vertexShader;
    private final String fragmentShader;
    protected int programId;
    protected int attribPosition;
    protected int uniformTexture;
    protected int attribTextureCoordinate;
    protected int outputWidth;
    protected int outputHeight;
    protected boolean initialized;
    private int transformLocation;
    private int mixLocation;
    private float mix = 1f;

    public MatrixUtils() {
        this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }

    public MatrixUtils(String vertexShader, String fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }

    /** Builds the program; needs a current GL context. */
    public final void init() {
        onInit();
        initialized = true;
        onInitialized();
    }

    /** Builds the program once, on the first call. */
    public void ensureSystem() {
        if (!initialized) {
            init();
        }
    }

    public void onInit() {
        programId = ShaderLoader.loadProgram(vertexShader, fragmentShader);
        attribPosition = GLES20.glGetAttribLocation(programId, "position");
        uniformTexture = GLES20.glGetUniformLocation(programId, "inputImageTexture");
        attribTextureCoordinate = GLES20.glGetAttribLocation(programId, "inputTextureCoordinate");
        transformLocation = GLES20.glGetUniformLocation(programId, "transformMatrix");
        mixLocation = GLES20.glGetUniformLocation(programId, "mixturePercent");
    }

    /** Sends the stored values to the new program. */
    public void onInitialized() {
        final float[] identity = new float[16];
        Matrix.setIdentityM(identity, 0);
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniformMatrix4fv(transformLocation, 1, false, identity, 0);
            }
        });
        setMix(mix);
    }

    public void destroy() {
        initialized = false;
        GLES20.glDeleteProgram(programId);
    }

    public void onOutputSizeChanged(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    /** Draws textureId (-1: whatever is bound on unit 0) through this filter's program. */
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        GLES20.glUseProgram(programId);
        runPendingOnDrawTasks();
        if (!initialized) {
            return;
        }
        cubeBuffer.position(0);
        GLES20.glVertexAttribPointer(attribPosition, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
        GLES20.glEnableVertexAttribArray(attribPosition);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(attribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(attribTextureCoordinate);
        if (textureId != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glUniform1i(uniformTexture, 0);
        }
        onBeforeDraw();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(attribPosition);
        GLES20.glDisableVertexAttribArray(attribTextureCoordinate);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /** Runs after the attributes and input texture are set, right before the quad is drawn. */
    protected void onBeforeDraw() {
    }

    protected void runPendingOnDrawTasks() {
        synchronized (runOnDraw) {
            while (!runOnDraw.isEmpty()) {
                runOnDraw.removeFirst().run();
            }
        }
    }

    protected void runOnDraw(Runnable runnable) {
        synchronized (runOnDraw) {
            runOnDraw.addLast(runnable);
        }
    }

    public int getProgram() {
        return programId;
    }

    /** Strength of the filter, 0..1, for shaders with a mixturePercent uniform. */
    public void setMix(float mix) {
        this.mix = mix;
        setFloat(mixLocation, mix);
    }

    protected void setFloat(final int location, final float value) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform1f(location, value);
            }
        });
    }

    protected void setFloatVec2(final int location, final float[] value) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform2fv(location, 1, value, 0);
            }
        });
    }

    protected void setFloatVec4(final int location, final float[] value) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform4fv(location, 1, value, 0);
            }
        });
    }
}
