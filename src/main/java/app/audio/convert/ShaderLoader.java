/*
 * Builds a GLES20 program from vertex and fragment source. Each shader is compiled and checked,
 * then both are attached, linked and checked again, and any failure is logged and its GL objects
 * freed.
 */
package app.audio.convert;

import android.opengl.GLES20;
import android.util.Log;

/**
 * Compiles and links GLES20 shader programs.
 */
public class ShaderLoader {

    /** Returns the linked program, or -1 when a shader does not compile or the program does not link. */
    public static int loadProgram(String vertexShader, String fragmentShader) {
        int vs = loadShader(GLES20.GL_VERTEX_SHADER, vertexShader);
        int fs = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
        // glDeleteShader ignores 0, so both can be deleted whichever one failed.
        if (vs == 0 || fs == 0) {
            GLES20.glDeleteShader(vs);
            GLES20.glDeleteShader(fs);
            return -1;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vs);
        GLES20.glAttachShader(program, fs);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // Deleting after attaching only flags the shaders, and GL frees them with the program, so
        // the caller owns just the program.
        GLES20.glDeleteShader(vs);
        GLES20.glDeleteShader(fs);
        if (status[0] == 0) {
            Log.e("ShaderLoader", "link failed: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return -1;
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e("ShaderLoader", "compile failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            // 0 marks the failure; loadProgram turns it into -1.
            return 0;
        }
        return shader;
    }
}
