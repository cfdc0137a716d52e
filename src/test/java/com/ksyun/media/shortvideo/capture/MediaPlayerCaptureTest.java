/*
 * Runs MediaPlayerCapture on sample files under Robolectric, at speed 2 in every test, and records
 * pts from its pins with PtsSink, which MediaCaptureTest also uses. The audio pin is connected in
 * setUp. Each test connects either the raw video pin, after turning textures off, or the texture
 * pin. Completion callbacks are counted, and waitForCompletions is how each test waits for the end
 * of a file or of a loop pass.
 */
package com.ksyun.media.shortvideo.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ksyun.media.player.IMediaPlayer;
import com.ksyun.media.streamer.framework.AVFrameBase;
import com.ksyun.media.streamer.framework.ImgTexFrame;
import com.ksyun.media.streamer.framework.SinkPin;
import com.ksyun.media.streamer.util.gles.GLRender;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerCaptureTest {
    private final GLRender glRender = new GLRender();
    private final AtomicInteger completions = new AtomicInteger();
    private final PtsSink video = new PtsSink();
    private final PtsSink audio = new PtsSink();
    private MediaPlayerCapture capture;
    private String path;

    /** Keeps the pts of each frame; end-of-stream frames are counted apart. */
    static class PtsSink extends SinkPin<AVFrameBase> {
        /**
         * Copy-on-write, so the test can read while capture threads append.
         */
        final List<Long> pts = new CopyOnWriteArrayList<>();
        final AtomicInteger eos = new AtomicInteger();

        public void onFormatChanged(Object format) {
        }

        public void onFrameAvailable(AVFrameBase frame) {
            // Bit 4 marks end of stream; such frames are only counted, and their pts stay out of
            // the list.
            if ((frame.flags & 4) != 0) {
                eos.incrementAndGet();
            } else {
                pts.add(frame.pts);
            }
        }

        /**
         * The check is non-strict: equal neighbours still count as rising, and an empty or
         * one-entry list is rising.
         */
        boolean rising() {
            for (int i = 1; i < pts.size(); i++) {
                if (pts.get(i) < pts.get(i - 1)) {
                    return false;
                }
            }
            return true;
        }
    }

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        path = new File(getClass().getResource("/av.mp4").toURI()).getPath();
        capture = new MediaPlayerCapture(RuntimeEnvironment.getApplication(), glRender);
        glRender.init(640, 480);
        // Speed 2 applies to every test in this class.
        capture.setSpeed(2);
        // The raw cast lets the AVFrameBase recorder take the pin's typed frames.
        capture.audioPin.connect((SinkPin) audio);
        capture.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            public void onCompletion(IMediaPlayer mp) {
                completions.incrementAndGet();
            }
        });
    }

    /** Waits for the completions, running the main looper that takes the surface's frames. */
    private void waitForCompletions(int count) throws InterruptedException {
        // At most 500 passes of about 10 ms each; the assert then fails on either too few or too
        // many completions.
        for (int i = 0; i < 500 && completions.get() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(count, completions.get());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void rawVideoAndPcmPlayWithRisingPts() throws Exception {
        // With textures off, video arrives on videoTexPin as raw frames.
        capture.setUseTexture(false);
        capture.videoTexPin.connect((SinkPin) video);
        capture.play(path);
        waitForCompletions(1);
        // 23 frames at 15 fps, 1.5 s of 44.1 kHz audio in 1024-sample buffers
        assertEquals(23, video.pts.size());
        assertTrue(video.rising() && audio.rising());
        assertTrue(audio.pts.size() >= 60);
        // Exactly one audio end-of-stream frame per run.
        assertEquals(1, audio.eos.get());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void texturePinTakesTheSurfaceFrames() throws Exception {
        capture.texturePin.connect((SinkPin) video);
        capture.play(path);
        waitForCompletions(1);
        // The texture path only has to deliver more than 10 frames, not all 23.
        assertTrue(video.pts.size() > 10);
        assertEquals(1, video.eos.get());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void loopsUntilStopped() throws Exception {
        capture.setUseTexture(false);
        capture.videoTexPin.connect((SinkPin) video);
        capture.setLooping(true);
        capture.play(path);
        waitForCompletions(2);
        capture.stop();
        // Two completions and a stop still give a single audio end-of-stream frame, so going round
        // the loop sends none.
        assertEquals(1, audio.eos.get());
        // Pts drop when a pass starts over, so the list can't be rising.
        assertTrue(!video.rising());
        int frames = video.pts.size();
        // After stop, 200 ms more must bring no new frames.
        Thread.sleep(200);
        assertEquals(frames, video.pts.size());
        // At least two passes of 23 frames each.
        assertTrue(frames >= 46);
    }

    @Test
    public void rawVideoTakesEachFilesSize() throws Exception {
        final List<Integer> widths = new CopyOnWriteArrayList<>();
        capture.setUseTexture(false);
        capture.videoTexPin.connect(new SinkPin<ImgTexFrame>() {
            public void onFormatChanged(Object format) {
            }

            public void onFrameAvailable(ImgTexFrame frame) {
                if ((frame.flags & 4) == 0) {
                    widths.add(frame.format.width);
                }
            }
        });
        // an audio-only file first (no picture, size 0 x 0), then the 160 x 120 one
        capture.play(path.replace("av.mp4", "mono.mp4"));
        waitForCompletions(1);
        capture.play(path);
        waitForCompletions(2);
        // Only the first recorded width is checked: nothing of another width may reach the pin
        // from the audio-only pass, and the second file's frames must come through at 160.
        assertEquals(160, (int) widths.get(0));
    }
}
