/*
 * Drives AVDecoderCapture end to end on sample files under Robolectric. decode() connects
 * recording sinks to the video and audio source pins and a listener that logs every info and error
 * code, starts the file, and blocks until the media and demuxer stop codes arrive, and also an
 * audio end-of-stream frame when asked. Pin callbacks run off the test thread, so the shared lists
 * are synchronized and the two counters are volatile. Each test configures the capture before
 * calling decode() and then asserts on what was collected.
 */
package com.ksyun.media.shortvideo.capture;

import com.ksyun.media.shortvideo.kit.MediaFiles;
import com.ksyun.media.streamer.framework.AVFrameBase;
import com.ksyun.media.streamer.framework.AudioBufFrame;
import com.ksyun.media.streamer.framework.ImgTexFrame;
import com.ksyun.media.streamer.framework.SinkPin;
import com.ksyun.media.streamer.util.gles.GLRender;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AVDecoderCaptureTest {
    private final GLRender glRender = new GLRender();
    private final AVDecoderCapture capture = new AVDecoderCapture(glRender);
    /**
     * Info and error codes share this list, widened to long, so checks must cast the constant to
     * long for contains, indexOf and frequency to match.
     */
    private final List<Long> infos = Collections.synchronizedList(new ArrayList<Long>());
    private final List<AVFrameBase> video = Collections.synchronizedList(new ArrayList<AVFrameBase>());
    private final List<AVFrameBase> audio = Collections.synchronizedList(new ArrayList<AVFrameBase>());
    /**
     * Written only from the audio pin callback and read after decode() returns; volatile makes the
     * final value visible to the test thread.
     */
    private volatile long audioBytes;
    /**
     * Counts audio frames holding at least one non-zero byte, not individual samples.
     */
    private volatile long loudFrames;

    /** Decodes a file, collecting what leaves both pins, until INFO_MEDIA_STOPPED. */
    private void decode(String name, final boolean audioEos) throws Exception {
        glRender.init(16, 16);
        capture.getVideoSrcPin().connect(new SinkPin<ImgTexFrame>() {
            @Override
            public void onFormatChanged(Object format) {
            }

            @Override
            public void onFrameAvailable(ImgTexFrame frame) {
                video.add(frame);
            }
        });
        capture.getAudioSrcPin().connect(new SinkPin<AudioBufFrame>() {
            @Override
            public void onFormatChanged(Object format) {
            }

            @Override
            public void onFrameAvailable(AudioBufFrame frame) {
                if (frame.buf != null) {
                    // Counted before the scan; the scan uses absolute get(i), which leaves
                    // position and limit untouched for any later reader of the buffer.
                    audioBytes += frame.buf.remaining();
                    for (int i = frame.buf.position(); i < frame.buf.limit(); i++) {
                        if (frame.buf.get(i) != 0) {
                            loudFrames++;
                            // One non-zero byte marks the whole frame as loud, and the break keeps
                            // each frame counted at most once.
                            break;
                        }
                    }
                }
                audio.add(frame);
            }
        });
        capture.setAVDecoderListener(new AVDecoderCapture.AVDecoderListener() {
            @Override
            public void onInfo(int what, long arg1) {
                infos.add((long) what);
            }

            @Override
            public void onError(int what, long arg1) {
                infos.add((long) what);
            }
        });
        capture.setDataSource(MediaFiles.path(name));
        MediaFiles.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for both stop codes; with audioEos it also waits for an audio frame with
                // flag bit 4, which a test that holds back end of stream could never get, so it
                // passes false.
                return infos.contains((long) AVDecoderCapture.INFO_MEDIA_STOPPED)
                        && infos.contains((long) AVDecoderCapture.INFO_DEMUXER_STOPPED)
                        && (!audioEos || eosCount(audio) > 0);
            }
        });
    }

    @After
    public void release() {
        // The capture is released first, then the render it was built with.
        capture.release();
        glRender.release();
    }

    private static long eosCount(List<AVFrameBase> frames) {
        long n = 0;
        // The copy goes through the synchronized list's toArray under its lock, so the loop can't
        // race with pin callbacks still adding frames.
        for (AVFrameBase f : new ArrayList<>(frames)) {
            n += (f.flags & 4) != 0 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void decodesAFileToTexturesAndPcm() throws Exception {
        decode("av.mp4", true);
        assertEquals(160, capture.getMediaInfo().width);
        assertEquals(44100, capture.getMediaInfo().sampleRate);
        // 1533 ms is the whole file, and progress is a percentage, so a finished run reads 100.
        assertEquals(1533, capture.getDuration());
        assertEquals(100f, capture.getProgress(), 0.01f);
        assertFalse(capture.isStarted());
        // 23 pictures in pts order, then the end of stream
        assertEquals(24, video.size());
        // Only indices 0 to 22 are compared, so the end-of-stream frame at 23 is left out of the
        // ordering check.
        for (int i = 1; i < 23; i++) {
            assertTrue(video.get(i).pts > video.get(i - 1).pts);
        }
        assertEquals(4, video.get(23).flags & 4);
        // 66 AAC frames of 1024 stereo 16-bit samples
        assertEquals(66 * 1024 * 4, audioBytes);
        assertEquals(66, loudFrames);
        assertEquals(1, eosCount(audio));
        // The demuxer must report prepared before started, and media stopped must come exactly
        // once.
        assertTrue(infos.indexOf((long) AVDecoderCapture.INFO_DEMUXER_PREPARED)
                < infos.indexOf((long) AVDecoderCapture.INFO_DEMUXER_STARTED));
        assertTrue(infos.contains((long) AVDecoderCapture.INFO_DECODER_STOPPED));
        assertEquals(1, Collections.frequency(infos, (long) AVDecoderCapture.INFO_MEDIA_STOPPED));
    }

    @Test
    public void rangesSpeedAndHeldBackEndOfStream() throws Exception {
        capture.setAvDemuxerCaptureRanges(1100, 1300);
        capture.setSpeed(2.0f);
        // With end of stream held back, decode() gets audioEos false, and no frame on either pin
        // may carry flag bit 4.
        capture.setNeedSendEos(false);
        decode("av.mp4", false);
        // reading starts at the key frame before the range start; pts are retimed from there
        assertEquals(1000, video.get(0).pts);
        // Video from the key frame at 1000 to about 1267 ms is halved past 1000 by speed 2, so the
        // last pts is 1000 + 133 = 1133, within 1 ms.
        assertEquals(1000 + (1267 - 1000) / 2, video.get(video.size() - 1).pts, 1);
        // Audio isn't pulled back to the key frame: it starts within 50 ms of 1100 and ends within
        // 25 ms of 1300.
        assertEquals(1100, audio.get(0).pts, 50);
        assertEquals(1300, audio.get(audio.size() - 1).pts, 25);
        assertEquals(0, eosCount(video) + eosCount(audio));
        // 766 is 1533 / 2 truncated, so the duration follows the speed but not the range; the
        // second read checks that the value stays the same.
        assertEquals(766, capture.getDuration());
        assertEquals(766, capture.getDuration());
    }

    @Test
    public void aFileWithoutAudioGetsSilenceThatFollowsTheVideo() throws Exception {
        // The dummy capture is created before decode() so that the video-only file gets generated
        // audio.
        capture.createDummyCapture();
        decode("video.mp4", true);
        assertTrue(capture.getMediaInfo().isOnlyVideo);
        assertEquals(16, video.size());
        // The second-to-last audio frame is the last one with samples; its pts must fall between
        // pictures 13 and 14, so the silence stops where the video does.
        AVFrameBase last = audio.get(audio.size() - 2);
        assertEquals(4, audio.get(audio.size() - 1).flags & 4);
        assertTrue(last.pts <= video.get(14).pts && last.pts > video.get(13).pts);
        // Every audio frame except the end-of-stream one carries 1024 stereo 16-bit samples.
        assertEquals((audio.size() - 1) * 1024 * 4, audioBytes);
    }

    @Test
    public void switchingToSoftDecodingAndBackBeforeDecoding() throws Exception {
        // Method 1 and then 2 are set before any data source; the file must still yield all 16
        // video frames.
        capture.setVideoDecodeMethod(1);
        capture.setVideoDecodeMethod(2);
        decode("video.mp4", true);
        assertEquals(16, video.size());
    }
}
