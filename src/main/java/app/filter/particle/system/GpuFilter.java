package app.filter.particle.system;

/**
 * A GL overlay drawn over the frame: a particle system or a magic effect quad. Points are fractions
 * of the frame (0..1, y down), drawn in clip space (-1..1, y up); times in ms.
 * Per frame: addPoint..., update, prepare, draw, finish.
 */
public interface GpuFilter {

    void setTransform(float centerX, float centerY, float rotation, float widthScale, float heightScale);

    /** Binds the program; false when it was not built. */
    boolean useProgram();

    void draw();

    void disableAttributes();

    void enableAttributes();

    void setAlpha(float alpha);

    /** True once the program is built. */
    boolean isReady();

    /** A stroke point at (x, y) going to (toX, toY), made at time; a quad is centred on it. */
    default void addPoint(float x, float y, float toX, float toY, float time) {
        setTransform(2f * x - 1f, 1f - 2f * y, 0f, 1f, 1f);
    }

    /** Moves what is drawn to timestamp; a single quad does not change with time. */
    default void update(float timestamp) {
    }

    /** Binds the program and the attributes for draw. */
    void prepare();

    void finish();

    /** Deletes the program and texture; needs the GL context they were made in. */
    void destroy();
}
