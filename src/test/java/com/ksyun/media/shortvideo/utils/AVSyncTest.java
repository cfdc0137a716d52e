/*
 * Feeds AVSync through source pins and collects what leaves its two output pins. The tests check
 * that audio is held until video has caught up and then leaves in pts order. Frames are handled on
 * the sync thread, so each step is followed by drain before the outputs are read. The lists are
 * copy-on-write because that thread writes them while the test thread reads them.
 */
package com.ksyun.media.shortvideo.utils;

import com.ksyun.media.streamer.framework.AudioBufFormat;
import com.ksyun.media.streamer.framework.AudioBufFrame;
import com.ksyun.media.streamer.framework.ImgTexFormat;
import com.ksyun.media.streamer.framework.ImgTexFrame;
import com.ksyun.media.streamer.framework.SinkPin;
import com.ksyun.media.streamer.framework.SrcPin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AVSyncTest {
    private final AudioBufFormat audioFormat = new AudioBufFormat(1, 44100, 1);
    private final ImgTexFormat videoFormat = new ImgTexFormat(1, 16, 16);
    private final SrcPin<AudioBufFrame> audioIn = new SrcPin<>();
    private final SrcPin<ImgTexFrame> videoIn = new SrcPin<>();
    private final List<AudioBufFrame> audioOut = new CopyOnWriteArrayList<>();
    private final List<ImgTexFrame> videoOut = new CopyOnWriteArrayList<>();
    private final List<Byte> audioSamples = new CopyOnWriteArrayList<>();
    private AVSync sync;

    @Before
    public void setUp() {
        sync = new AVSync();
        audioIn.connect(sync.getAudioSinkPin());
        videoIn.connect(sync.getVideoSinkPin());
        // Besides the pts, the audio collector saves the first byte of each buffer, so frames can
        // also be told apart by content.
        sync.getAudioSrcPin().connect(new Collector<AudioBufFrame>(audioOut) {
            @Override
            public void onFrameAvailable(AudioBufFrame frame) {
                // the buffer goes back to the pool once delivered: read it now
                if (frame.buf != null) {
                    audioSamples.add(frame.buf.get(0));
                }
                super.onFrameAvailable(frame);
            }
        });
        sync.getVideoSrcPin().connect(new Collector<>(videoOut));
        audioIn.onFormatChanged(audioFormat);
        videoIn.onFormatChanged(videoFormat);
    }

    @After
    public void tearDown() {
        // The disconnect is recursive, so it reaches through AVSync rather than cutting only the
        // input link.
        audioIn.disconnect(true);
    }

    @Test
    public void audioWaitsForVideoThenLeavesInPtsOrder() throws Exception {
        // Before any video arrives, the first audio frame, pts 0, leaves at once, while 150 and
        // 200 are held.
        sendAudio(0, 7);
        sendAudio(150, 8);
        sendAudio(200, 9);
        drain();
        assertEquals(1, audioOut.size());
        assertEquals(0, audioOut.get(0).pts);
        assertEquals(7, (byte) audioSamples.get(0));

        // Video at 40 passes through but frees no audio. Video at 100 frees 150, and video at 120
        // frees 200, each leaving in pts order.
        sendVideo(40);
        drain();
        assertEquals(1, audioOut.size());
        assertEquals(1, videoOut.size());

        sendVideo(100);
        drain();
        assertEquals(2, audioOut.size());
        assertEquals(150, audioOut.get(1).pts);

        sendVideo(120);
        drain();
        assertEquals(3, audioOut.size());
        assertEquals(200, audioOut.get(2).pts);
        // Sample 9 on the third frame shows that the held buffer kept its content until it was
        // released.
        assertEquals(9, (byte) audioSamples.get(2));
        assertEquals(3, videoOut.size());
    }

    @Test
    public void endOfStreamFlushesHeldAudio() throws Exception {
        // With no video at all, both audio frames stay held.
        sendAudio(500, 1);
        sendAudio(520, 2);
        drain();
        assertTrue(audioOut.isEmpty());

        AudioBufFrame eos = new AudioBufFrame(audioFormat, null, 540);
        eos.flags = 4;
        // The end-of-stream frame, flag 4, has no buffer. It releases the held frames in pts order
        // and is then passed on itself, last.
        audioIn.onFrameAvailable(eos);
        drain();
        assertEquals(3, audioOut.size());
        assertEquals(500, audioOut.get(0).pts);
        assertEquals(520, audioOut.get(1).pts);
        assertSame(eos, audioOut.get(2));
    }

    @Test
    public void audioAfterVideoDisconnectIsDropped() throws Exception {
        // The thread is read before the disconnect, which is expected to end it, and the join
        // waits up to 5 s.
        Thread thread = sync.syncThread;
        videoIn.disconnect(true);
        thread.join(5000); // the release has run
        // There is no drain here because the sync thread has ended; the check right after the send
        // expects nothing to be delivered at all.
        sendAudio(0, 1);
        assertTrue(audioOut.isEmpty());
    }

    private void sendAudio(long pts, int sample) {
        ByteBuffer buf = ByteBuffer.allocate(8);
        buf.put(0, (byte) sample);
        audioIn.onFrameAvailable(new AudioBufFrame(audioFormat, buf, pts));
    }

    private void sendVideo(long pts) {
        videoIn.onFrameAvailable(new ImgTexFrame(videoFormat, 1, null, pts));
    }

    /** Waits until the sync thread has handled everything sent so far. */
    private void drain() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // The handler runs posted work in order, so once this runnable runs, every frame sent
        // before it has been handled. The 5 s limit turns a stalled thread into a failure instead
        // of a hang.
        sync.handler.post(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    /**
     * A sink that appends every frame to the list it was given and ignores format changes.
     */
    static class Collector<T> extends SinkPin<T> {
        private final List<T> frames;

        Collector(List<T> frames) {
            this.frames = frames;
        }

        @Override
        public void onFormatChanged(Object format) {
        }

        @Override
        public void onFrameAvailable(T frame) {
            frames.add(frame);
        }
    }
}
