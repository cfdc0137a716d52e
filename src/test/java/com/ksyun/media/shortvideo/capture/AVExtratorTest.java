/*
 * Checks AVExtrator, which demuxes a file into compressed video and audio packets on two packet
 * pins. connect() wires recording sinks to both pins, plus a listener that logs every info and
 * error code, before each test sets a data source. Tests then wait with MediaFiles.await until the
 * last recorded packet carries a given flag or a code shows up. In reverse mode nothing is read
 * until readVideoFrame or readAudioFrame asks for it.
 */
package com.ksyun.media.shortvideo.capture;

import com.ksyun.media.shortvideo.kit.MediaFiles;
import com.ksyun.media.streamer.framework.AVFrameBase;
import com.ksyun.media.streamer.framework.AudioPacket;
import com.ksyun.media.streamer.framework.ImgPacket;
import com.ksyun.media.streamer.framework.SinkPin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AVExtratorTest {
    private final AVExtrator extrator = new AVExtrator();
    /**
     * Info and error codes share one list, stored as longs.
     */
    private final List<Long> infos = Collections.synchronizedList(new ArrayList<Long>());
    private final List<AVFrameBase> video = Collections.synchronizedList(new ArrayList<AVFrameBase>());
    private final List<AVFrameBase> audio = Collections.synchronizedList(new ArrayList<AVFrameBase>());

    @Before
    public void connect() {
        extrator.getVideoSrcPin().connect(new SinkPin<ImgPacket>() {
            @Override
            public void onFormatChanged(Object format) {
            }

            @Override
            public void onFrameAvailable(ImgPacket frame) {
                video.add(frame);
            }
        });
        extrator.getAudioSrcPin().connect(new SinkPin<AudioPacket>() {
            @Override
            public void onFormatChanged(Object format) {
            }

            @Override
            public void onFrameAvailable(AudioPacket frame) {
                audio.add(frame);
            }
        });
        extrator.setAVExtratorListener(new AVExtrator.AVExtratorListener() {
            @Override
            public void onInfo(int what, long arg1) {
                infos.add((long) what);
            }

            @Override
            public void onError(int what, long arg1) {
                infos.add((long) what);
            }
        });
    }

    @After
    public void release() {
        extrator.release();
    }

    private static Callable<Boolean> ended(final List<AVFrameBase> frames, final int flag) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A synchronized list locks on itself, so holding that lock makes isEmpty and get
                // a single step against pin callbacks that are appending.
                synchronized (frames) {
                    // Only the newest packet is checked, so the wait ends once the flagged packet
                    // is the last one recorded.
                    return !frames.isEmpty() && (frames.get(frames.size() - 1).flags & flag) != 0;
                }
            }
        };
    }

    @Test
    public void demuxesIntoPacketPins() throws Exception {
        extrator.setDataSource(MediaFiles.path("av.mp4"));
        // Waits for end of stream (bit 4) on each pin in turn; the order doesn't matter because
        // each list keeps its packets.
        MediaFiles.await(ended(video, 4));
        MediaFiles.await(ended(audio, 4));
        assertTrue(infos.contains((long) AVExtrator.INFO_DEMUXER_ON_PREPARED));
        assertTrue(infos.contains((long) AVExtrator.INFO_DEMUXER_STARTED));
        assertEquals(160, extrator.getAVMediaInfo().width);
        assertEquals(2, extrator.getAVMediaInfo().channels);
        // Duration is in ms; progress here is a fraction that reaches 1, unlike the decoder
        // capture's percentage.
        assertEquals(1533, extrator.getAVMediaInfo().duration);
        assertEquals(1f, extrator.getProgress(), 0.001f);
        // 23 H.264 packets, key frames at 0 and 1000 ms, and 66 AAC packets
        assertEquals(24, video.size());
        // Bit 1 marks a key frame: packet 0 and packet 15 (pts 1000) have it, and packet 14 does
        // not.
        assertEquals(1, video.get(0).flags & 1);
        assertEquals(1000, video.get(15).pts);
        assertEquals(1, video.get(15).flags & 1);
        assertEquals(0, video.get(14).flags & 1);
        // 66 AAC packets plus the end-of-stream one.
        assertEquals(67, audio.size());
    }

    @Test
    public void monoAudioReadsAsOneChannel() throws Exception {
        // the file's sample entry says 2 channels, its AAC configuration 1
        extrator.setDataSource(MediaFiles.path("mono.mp4"));
        // Only preparation is awaited, since the checks need nothing but the media info.
        MediaFiles.awaitContains(infos, (long) AVExtrator.INFO_DEMUXER_ON_PREPARED);
        // The AAC configuration wins over the sample entry, so one channel is reported, at 22050
        // Hz.
        assertEquals(1, extrator.getAVMediaInfo().channels);
        assertEquals(22050, extrator.getAVMediaInfo().sampleRate);
    }

    @Test
    public void reverseModeReadsRangesOnRequest() throws Exception {
        extrator.enableReverse(true);
        extrator.setDataSource(MediaFiles.path("av.mp4"));
        MediaFiles.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return infos.contains((long) AVExtrator.INFO_DEMUXER_ON_PREPARED);
            }
        });
        // A short pause after prepared shows that reverse mode sends nothing on its own.
        Thread.sleep(100);
        assertTrue(video.isEmpty() && audio.isEmpty());

        // Asks for the video covering 1100 to 1300 ms, and reading starts at the key frame at
        // 1000.
        extrator.readVideoFrame(1100, 1300);
        MediaFiles.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return infos.contains((long) AVExtrator.INFO_DEMUXER_GOP_FINISHED);
            }
        });
        // The last of the six packets has flags exactly 0x20 and no end-of-stream bit; packets 0
        // to 4 run from 1000 to 1266.
        assertEquals(0x20, video.get(video.size() - 1).flags);
        assertEquals(6, video.size());
        assertEquals(1000, video.get(0).pts);
        assertEquals(1266, video.get(4).pts);
        // The reported range starts at the key frame, not at the requested 1100, and progress
        // still reads 0.
        assertEquals(1000, extrator.getCurrentTimeRange().startTime);
        assertEquals(0f, extrator.getProgress(), 0f);
        assertTrue(audio.isEmpty());

        // Audio comes only on this separate request: all 67 packets arrive while video stays at 6.
        extrator.readAudioFrame();
        MediaFiles.await(ended(audio, 4));
        assertEquals(67, audio.size());
        assertEquals(6, video.size());
    }
}
