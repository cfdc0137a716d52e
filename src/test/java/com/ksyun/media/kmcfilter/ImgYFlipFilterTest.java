/*
 * Checks that ImgYFlipFilter's texture coordinates are the standard coordinates from
 * TexTransformUtil mirrored vertically: every x is kept and every y becomes 1 - y.
 */
package com.ksyun.media.kmcfilter;

import com.ksyun.media.streamer.util.gles.GLRender;
import com.ksyun.media.streamer.util.gles.TexTransformUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.FloatBuffer;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ImgYFlipFilterTest {
    @Test
    public void texCoordsAreTheVerticalFlip() {
        FloatBuffer flipped = new ImgYFlipFilter(new GLRender()).getTexCoords();
        FloatBuffer plain = TexTransformUtil.getTexCoordsBuf();
        assertEquals(plain.remaining(), flipped.remaining());
        // Coordinates come in x,y pairs, so a step of two reads x at i and y at i + 1. For
        // example, a plain y of 0 must read 1 in the flipped buffer. Absolute get leaves the
        // position alone, so remaining() stays the same across the loop.
        for (int i = 0; i < plain.remaining(); i += 2) {
            assertEquals(plain.get(i), flipped.get(i), 0f);
            assertEquals(1f - plain.get(i + 1), flipped.get(i + 1), 0f);
        }
    }
}
