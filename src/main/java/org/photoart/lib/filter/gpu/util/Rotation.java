package org.photoart.lib.filter.gpu.util;

/**
 * Rotation of an input texture.
 */
public enum Rotation {
    NORMAL, ROTATION_90, ROTATION_180, ROTATION_270
}
