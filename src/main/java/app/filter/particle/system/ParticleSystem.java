package app.filter.particle.system;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import app.audio.convert.ShaderLoader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import org.cynefen.lib.filter.gpu.magicfinger.model.MagicBean;
import org.nordavia.lib.bitmap.BitmapLoader;
import org.photoart.lib.filter.gpu.texture.TextureUtils;

/**
 * Point-sprite particles emitted from stroke points. The state is a function of time: each point
 * emits perPoint particles, emitGapMs apart, from its time on; a particle of age a moves by
 * speed in direction angle +- spread, falls by gravity, sways sideways and lives lifeMs. The
 * subclasses set these values and may change how size and alpha run over a life. The texture is
 * particle.png in the magic's folder. The GL program is built by the constructor, so it needs a
 * current GL context.
 */
public abstract class ParticleSystem implements GpuFilter {

    private static final String VERTEX_SHADER = "attribute vec2 position;\n"
            + "attribute vec2 sizeAlpha;\n"
            + "uniform float alpha;\n"
            + "varying float particleAlpha;\n"
            + "void main()\n"
            + "{\n"
            + "    gl_Position = vec4(position, 0.0, 1.0);\n"
            + "    gl_PointSize = sizeAlpha.x;\n"
            + "    particleAlpha = sizeAlpha.y * alpha;\n"
            + "}";
    private static final String FRAGMENT_SHADER = "precision mediump float;\n"
            + "uniform sampler2D particleTexture;\n"
            + "varying float particleAlpha;\n"
            + "void main()\n"
            + "{\n"
            + "    gl_FragColor = texture2D(particleTexture, gl_PointCoord) * particleAlpha;\n"
            + "}";

    protected float lifeMs = 1500f;
    protected int perPoint = 2;
    protected float emitGapMs = 80f;
    /** Clip units per second. */
    protected float speed = 0.3f;
    /** Degrees, 90 = up. */
    protected float angle = 90f;
    protected float spread = 30f;
    /** Clip units per second squared, downwards. */
    protected float gravity;
    /** Clip units of sideways wobble, once a second. */
    protected float sway;
    /** Pixels at birth and at death. */
    protected float startSize = 48f;
    protected float endSize = 48f;

    private final int maxParticles;
    private final Bitmap bitmap;
    private final List<float[]> points = new ArrayList<>();
    private final FloatBuffer vertices;
    protected int aliveCount;
    private boolean loop;
    private int loopCount;
    private float alpha = 1f;
    private final int program;
    private final int positionHandle;
    private final int sizeAlphaHandle;
    private final int textureHandle;
    private final int alphaHandle;
    private int textureId = -1;

    protected ParticleSystem(Context context, int maxParticles, MagicBean magicBean) {
        this.maxParticles = maxParticles;
        bitmap = BitmapLoader.loadFromAssets(context.getResources(), magicBean.path + "particle.png");
        vertices = ByteBuffer.allocateDirect(maxParticles * 16).order(ByteOrder.nativeOrder()).asFloatBuffer();
        program = ShaderLoader.loadProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        positionHandle = GLES20.glGetAttribLocation(program, "position");
        sizeAlphaHandle = GLES20.glGetAttribLocation(program, "sizeAlpha");
        textureHandle = GLES20.glGetUniformLocation(program, "particleTexture");
        alphaHandle = GLES20.glGetUniformLocation(program, "alpha");
    }

    public void resetPoints() {
        points.clear();
    }

    public int getMaxParticleCount() {
        return maxParticles;
    }

    /** With loop set, each particle is born again after its life, count times (0: always). */
    public void setLoop(boolean loop, int count) {
        this.loop = loop;
        this.loopCount = count;
    }

    /** (x, y) is a fraction of the frame (0..1, y down); it is kept in clip space (-1..1, y up). */
    @Override
    public void addPoint(float x, float y, float toX, float toY, float time) {
        points.add(new float[]{2f * x - 1f, 1f - 2f * y, time});
    }

    @Override
    public void update(float timestamp) {
        aliveCount = 0;
        vertices.clear();
        for (int i = 0; i < points.size(); i++) {
            float[] p = points.get(i);
            for (int k = 0; k < perPoint && aliveCount < maxParticles; k++) {
                float age = timestamp - p[2] - k * emitGapMs;
                if (age < 0) {
                    continue;
                }
                int cycle = (int) (age / lifeMs);
                if (loop && (loopCount <= 0 || cycle < loopCount)) {
                    age -= cycle * lifeMs;
                }
                if (age >= lifeMs) {
                    continue;
                }
                float r1 = random(i, k, 1);
                float r2 = random(i, k, 2);
                float r3 = random(i, k, 3);
                float f = age / lifeMs;
                float t = age / 1000f;
                double direction = Math.toRadians(angle + (r1 * 2f - 1f) * spread);
                float v = speed * (0.5f + r2);
                float x = p[0] + (float) Math.cos(direction) * v * t + sway * (float) Math.sin((t + r3) * 2 * Math.PI);
                float y = p[1] + (float) Math.sin(direction) * v * t - 0.5f * gravity * t * t;
                vertices.put(x).put(y).put(sizeAt(f, r3)).put(alphaAt(f, r3));
                aliveCount++;
            }
        }
        vertices.position(0);
    }

    /** Size in pixels at the fraction f of the life; r is the particle's own random value. */
    protected float sizeAt(float f, float r) {
        return (startSize + (endSize - startSize) * f) * (0.7f + 0.6f * r);
    }

    /** Fades in over the first tenth of the life and out over the last two fifths. */
    protected float alphaAt(float f, float r) {
        if (f < 0.1f) {
            return f / 0.1f;
        }
        return f > 0.6f ? (1f - f) / 0.4f : 1f;
    }

    /** Stable pseudo-random value in [0, 1) for particle k of point i. */
    static float random(int i, int k, int salt) {
        int h = i * 73856093 ^ k * 19349663 ^ salt * 83492791;
        h ^= h >>> 13;
        h *= 0x5bd1e995;
        h ^= h >>> 15;
        return (h & 0xffffff) / (float) 0x1000000;
    }

    @Override
    public void setTransform(float centerX, float centerY, float rotation, float widthScale, float heightScale) {
        // Particles are placed by their points.
    }

    @Override
    public boolean useProgram() {
        if (program == -1) {
            return false;
        }
        GLES20.glUseProgram(program);
        return true;
    }

    @Override
    public void prepare() {
        if (!useProgram()) {
            return;
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE5);
        if (textureId == -1 && bitmap != null) {
            textureId = TextureUtils.createTexture(bitmap, -1, false);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(textureHandle, 5);
        GLES20.glUniform1f(alphaHandle, alpha);
        enableAttributes();
    }

    @Override
    public void enableAttributes() {
        vertices.position(0);
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 16, vertices);
        GLES20.glEnableVertexAttribArray(positionHandle);
        vertices.position(2);
        GLES20.glVertexAttribPointer(sizeAlphaHandle, 2, GLES20.GL_FLOAT, false, 16, vertices);
        GLES20.glEnableVertexAttribArray(sizeAlphaHandle);
        vertices.position(0);
    }

    @Override
    public void draw() {
        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, aliveCount);
    }

    @Override
    public void disableAttributes() {
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(sizeAlphaHandle);
    }

    @Override
    public void finish() {
        disableAttributes();
    }

    @Override
    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    @Override
    public boolean isReady() {
        return program != -1;
    }

    @Override
    public void destroy() {
        GLES20.glDeleteProgram(program);
        if (textureId != -1) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = -1;
        }
    }
}
