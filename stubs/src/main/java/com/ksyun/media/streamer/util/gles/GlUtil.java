// Stand-in for the streaming SDK's GL helpers (com.ksyun.media.streamer.util.gles), which cannot be had.
// Renderer stand-in: programs and textures are ids, nothing is compiled or drawn.
package com.ksyun.media.streamer.util.gles;

import android.opengl.GLES20;

import java.util.concurrent.atomic.AtomicInteger;

public class GlUtil {
    private static final AtomicInteger sNextProgram = new AtomicInteger(1);
    private static final AtomicInteger sNextTexture = new AtomicInteger(1);

    /**
     * Returns a program id, or 0 when a shader source is missing.
     */
    public static int createProgram(String vertexSource, String fragmentSource) {
        if (vertexSource == null || vertexSource.isEmpty()
                || fragmentSource == null || fragmentSource.isEmpty()) {
            return 0;
        }
        return sNextProgram.getAndIncrement();
    }

    public static int createOESTextureObject() {
        return newTextureId();
    }

    static int newTextureId() {
        return sNextTexture.getAndIncrement();
    }

    public static void checkLocation(int location, String label) {
        if (location < 0) {
            throw new RuntimeException("Unable to locate '" + label + "' in program");
        }
    }

    public static void checkGlError(String op) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            throw new RuntimeException(op + ": glError 0x" + Integer.toHexString(error));
        }
    }
}
