// Stand-in for the streaming SDK's coordinate helpers (com.ksyun.media.streamer.util.gles), which cannot be had.
package com.ksyun.media.streamer.util.gles;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Coordinates of a full-screen triangle strip (bottom left, bottom right, top left, top right).
 */
public class TexTransformUtil {
    private static final float[] VERTEX_COORDS = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    private static final float[] TEX_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};
    private static final float[] VFLIP_TEX_COORDS = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};

    public static FloatBuffer getVertexCoordsBuf() {
        return toBuffer(VERTEX_COORDS);
    }

    public static FloatBuffer getTexCoordsBuf() {
        return toBuffer(TEX_COORDS);
    }

    public static FloatBuffer getVFlipTexCoordsBuf() {
        return toBuffer(VFLIP_TEX_COORDS);
    }

    private static FloatBuffer toBuffer(float[] coords) {
        FloatBuffer buf = ByteBuffer.allocateDirect(coords.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buf.put(coords).position(0);
        return buf;
    }
}
