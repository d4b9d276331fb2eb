package app.filter.render.gl.util;

import android.opengl.Matrix;

/**
 * Projection matrix helpers.
 */
public class ProjectionUtils {

    /** Perspective projection into m (column-major 4x4), fovy in degrees. */
    public static void perspectiveM(float[] m, float fovy, float aspect, float near, float far) {
        Matrix.perspectiveM(m, 0, fovy, aspect, near, far);
    }
}
