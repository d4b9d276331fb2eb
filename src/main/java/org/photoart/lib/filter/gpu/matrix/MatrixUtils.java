/*
 * Resets a 16-float array to the identity matrix, in place.
 */
package org.photoart.lib.filter.gpu.matrix;

import android.opengl.Matrix;

/**
 * 4x4 matrix helpers.
 */
public class MatrixUtils {

    public static void setIdentity(float[] m) {
        Matrix.setIdentityM(m, 0);
    }
}
