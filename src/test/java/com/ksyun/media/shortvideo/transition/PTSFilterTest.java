/*
 * Checks that PTSFilter passes formats and frames straight from its input pin to its output pin.
 * It shifts the pts of texture and audio frames by the sum of every offset added, and a recursive
 * disconnect reaches past it. The shared sink records formats and frames in one list, in order of
 * arrival.
 */
package com.ksyun.media.shortvideo.transition;

import com.ksyun.media.streamer.framework.AudioBufFormat;
import com.ksyun.media.streamer.framework.AudioBufFrame;
import com.ksyun.media.streamer.framework.ImgBufFormat;
import com.ksyun.media.streamer.framework.ImgBufFrame;
import com.ksyun.media.streamer.framework.ImgTexFormat;
import com.ksyun.media.streamer.framework.ImgTexFrame;
import com.ksyun.media.streamer.framework.SinkPin;
import com.ksyun.media.streamer.framework.SrcPin;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

public class PTSFilterTest {
    private final List<Object> out = new ArrayList<>();
    private final SinkPin<Object> sink = new SinkPin<Object>() {
        @Override
        public void onFormatChanged(Object format) {
            out.add(format);
        }

        @Override
        public void onFrameAvailable(Object frame) {
            out.add(frame);
        }
    };

    @Test
    public void offsetsAddUpOnVideoAndAudioFrames() {
        PTSFilter<Object> filter = new PTSFilter<>();
        SrcPin<Object> in = new SrcPin<>();
        in.connect(filter.input);
        filter.output.connect(sink);

        ImgTexFormat format = new ImgTexFormat(1, 8, 8);
        in.onFormatChanged(format);
        // Offsets add up to 100 + 50 = 150, so video pts 10 becomes 160 and audio pts 20 becomes
        // 170, changed on the same frame objects.
        filter.addPtsOffset(100);
        filter.addPtsOffset(50);
        ImgTexFrame video = new ImgTexFrame(format, 1, null, 10);
        AudioBufFrame audio = new AudioBufFrame(new AudioBufFormat(1, 44100, 2), null, 20);
        // An ImgBufFrame is passed on but not shifted, so its pts stays 30.
        ImgBufFrame other = new ImgBufFrame(new ImgBufFormat(3, 8, 8, 0), null, 30);
        in.onFrameAvailable(video);
        in.onFrameAvailable(audio);
        in.onFrameAvailable(other);

        assertEquals(4, out.size());
        assertSame(format, out.get(0));
        assertSame(video, out.get(1));
        assertEquals(160, video.pts);
        assertEquals(170, audio.pts);
        assertSame(other, out.get(3));
        assertEquals(30, other.pts);
    }

    @Test
    public void recursiveDisconnectReachesTheOutput() {
        PTSFilter<Object> filter = new PTSFilter<>();
        SrcPin<Object> in = new SrcPin<>();
        in.connect(filter.input);
        filter.output.connect(sink);

        // A non-recursive disconnect cuts only the link into the filter; the output link stays.
        in.disconnect(false);
        assertTrue(filter.output.isConnected());
        in.connect(filter.input);
        // A recursive disconnect follows the chain through the filter, leaving both the filter's
        // output and the sink unconnected.
        in.disconnect(true);
        assertFalse(filter.output.isConnected());
        assertFalse(sink.isConnected());
    }
}
