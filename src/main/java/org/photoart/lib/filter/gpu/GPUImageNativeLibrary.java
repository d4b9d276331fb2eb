package org.photoart.lib.filter.gpu;

import android.content.Context;

/**
 * Start-up of the GPU filter library. Its filters run on GLES20 alone and it has no native part,
 * so there is nothing to load; start-up code calls this before the first filter is made.
 */
public class GPUImageNativeLibrary {
    public static void initGpuNativeLibrary(Context context) {
    }
}
