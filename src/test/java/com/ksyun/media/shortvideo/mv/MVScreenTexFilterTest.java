/*
 * Checks that MVScreenTexFilter takes a screen layer on a second sink pin of its own, and that
 * only frames on the main pin trigger a draw and an output. The overridden onDraw records each
 * sample array before drawing. Slot 0 holds the main frame, and slot 1 holds the screen layer, or
 * null when none has arrived since the last draw.
 */
package com.ksyun.media.shortvideo.mv;

import com.ksyun.media.streamer.framework.ImgTexFormat;
import com.ksyun.media.streamer.framework.ImgTexFrame;
import com.ksyun.media.streamer.framework.SinkPin;
import com.ksyun.media.streamer.framework.SrcPin;
import com.ksyun.media.streamer.util.gles.GLRender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class MVScreenTexFilterTest {
    @Test
    public void screenLayerComesOnItsOwnPin() {
        final List<ImgTexFrame[]> draws = new ArrayList<>();
        MVScreenTexFilter filter = new MVScreenTexFilter(new GLRender()) {
            @Override
            public void onDraw(ImgTexFrame[] samples) {
                // The clone keeps each draw's contents as they were at that call, whatever the
                // filter later does with the array.
                draws.add(samples.clone());
                super.onDraw(samples);
            }
        };
        final List<ImgTexFrame> out = new ArrayList<>();
        filter.getSrcPin().connect(new SinkPin<ImgTexFrame>() {
            @Override
            public void onFormatChanged(Object format) {
            }

            @Override
            public void onFrameAvailable(ImgTexFrame frame) {
                out.add(frame);
            }
        });
        SrcPin<ImgTexFrame> video = new SrcPin<>();
        SrcPin<ImgTexFrame> screen = new SrcPin<>();
        video.connect(filter.getSinkPin());
        screen.connect(filter.getVSinkPin());
        ImgTexFormat format = new ImgTexFormat(1, 32, 32);
        video.onFormatChanged(format);
        screen.onFormatChanged(format);

        ImgTexFrame layer = new ImgTexFrame(format, 7, null, 0);
        // A screen frame alone produces no output; it waits for the next main frame.
        screen.onFrameAvailable(layer);
        assertTrue(out.isEmpty());

        // Two main frames give two draws. The first pairs texture 5 with the held layer, and the
        // second finds no new layer. Output pts 33 shows that the output takes its time from the
        // main frame.
        video.onFrameAvailable(new ImgTexFrame(format, 5, null, 33));
        video.onFrameAvailable(new ImgTexFrame(format, 5, null, 66));
        assertEquals(2, out.size());
        assertEquals(33, out.get(0).pts);
        assertEquals(5, draws.get(0)[0].textureId);
        assertSame(layer, draws.get(0)[1]);
        // no new screen frame since the last draw: pin 1 reports none
        assertNull(draws.get(1)[1]);
        assertEquals(2, filter.getSinkPinNum());
    }
}
