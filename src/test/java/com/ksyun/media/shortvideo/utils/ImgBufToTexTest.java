/*
 * Feeds ImgBufFrames into ImgBufToTex and collects the texture frames from its source pin,
 * checking size, pts, end of stream and the texture matrix. Delivery is synchronous, so send can
 * read the newest frame right after pushing one. Each orientation is checked by mapping one point
 * through the matrix.
 */
package com.ksyun.media.shortvideo.utils;

import android.opengl.Matrix;

import com.ksyun.media.streamer.framework.ImgBufFormat;
import com.ksyun.media.streamer.framework.ImgBufFrame;
import com.ksyun.media.streamer.framework.ImgTexFormat;
import com.ksyun.media.streamer.framework.ImgTexFrame;
import com.ksyun.media.streamer.framework.SinkPin;
import com.ksyun.media.streamer.framework.SrcPin;
import com.ksyun.media.streamer.util.gles.GLRender;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ImgBufToTexTest {
    private final List<ImgTexFrame> frames = new ArrayList<>();
    private final SrcPin<ImgBufFrame> in = new SrcPin<>();
    private ImgBufToTex toTex;

    @Before
    public void setUp() {
        toTex = new ImgBufToTex(new GLRender());
        toTex.mSrcPin.connect(new SinkPin<ImgTexFrame>() {
            @Override
            public void onFormatChanged(Object format) {
            }

            @Override
            public void onFrameAvailable(ImgTexFrame frame) {
                frames.add(frame);
            }
        });
        in.connect(toTex.getSinkPin());
    }

    @Test
    public void yuvFrameBecomesTextureTurnedByItsRule() {
        // orientation 90 is drawn turned by 270 degrees: the texture is 48 wide, 64 high
        ImgTexFrame turned = send(90, 40);
        // Orientation 90 swaps width and height: 64 by 48 in, 48 by 64 out.
        assertEquals(48, turned.format.width);
        assertEquals(64, turned.format.height);
        assertEquals(40, turned.pts);
        assertTrue(turned.textureId > 0);
        // The midpoint of the right edge, (1, 0.5), lands at (0.5, 0).
        assertPoint(turned, 1f, 0.5f, 0.5f, 0f);

        // orientation 0 is drawn turned by 360 degrees, that is not turned
        ImgTexFrame upright = send(0, 80);
        assertEquals(64, upright.format.width);
        assertEquals(48, upright.format.height);
        assertPoint(upright, 1f, 0.5f, 1f, 0.5f);

        // orientation 270 is drawn turned by 450, that is 90 degrees
        assertPoint(send(270, 120), 1f, 0.5f, 0.5f, 1f);

        // orientation 180 is drawn turned by 180 degrees
        assertPoint(send(180, 160), 1f, 0.5f, 0f, 0.5f);
    }

    @Test
    public void endOfStreamPassesAsTextureFrame() {
        // An end-of-stream frame with no buffer still yields a texture frame, with texture id -1
        // and the input's pts, color format and size.
        ImgBufFrame eos = new ImgBufFrame(new ImgBufFormat(3, 64, 48, 90), null, 200);
        eos.flags = 4;
        in.onFrameAvailable(eos);
        assertEquals(1, frames.size());
        ImgTexFrame out = frames.get(0);
        assertEquals(4, out.flags & 4);
        assertEquals(-1, out.textureId);
        assertEquals(200, out.pts);
        assertEquals(3, out.format.colorFormat);
        assertEquals(64, out.format.width);
        assertEquals(48, out.format.height);
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesNonBufferFormat() {
        // A texture format sent to the buffer input is refused with IllegalArgumentException.
        in.onFormatChanged(new ImgTexFormat(1, 64, 48));
    }

    private ImgTexFrame send(int orientation, long pts) {
        // The buffer of 64 * 48 * 3 / 2 = 4608 bytes fits one full-size plane plus two
        // quarter-size planes.
        ImgBufFormat format = new ImgBufFormat(3, 64, 48, orientation);
        in.onFormatChanged(format);
        // The format goes in before each frame, so every orientation change reaches the converter
        // before the frame that uses it.
        in.onFrameAvailable(new ImgBufFrame(format, ByteBuffer.allocateDirect(64 * 48 * 3 / 2), pts));
        return frames.get(frames.size() - 1);
    }

    private static void assertPoint(ImgTexFrame frame, float x, float y, float ex, float ey) {
        float[] p = new float[4];
        // w is 1, so any translation in the matrix applies to the point; x and y are compared
        // within 1e-5.
        Matrix.multiplyMV(p, 0, frame.texMatrix, 0, new float[]{x, y, 0f, 1f}, 0);
        assertEquals(ex, p[0], 1e-5f);
        assertEquals(ey, p[1], 1e-5f);
    }
}
