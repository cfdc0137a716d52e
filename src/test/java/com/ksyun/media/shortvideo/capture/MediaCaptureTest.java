/*
 * Plays one sample file through MediaCapture in forward, sped-up, seeking, looping and reverse
 * modes and checks the pts that reach the video and audio pins. setUp builds the capture on a GL
 * render, connects two PtsSink recorders taken from MediaPlayerCaptureTest, and logs info and
 * error callbacks as text, in order. waitForEnd polls a sink until its end-of-stream frame
 * arrives. The pts listeners are used to pause or to end looping at a chosen point, and the last
 * test drives VideoFrameCache by hand, the way reverse play runs it.
 */
package com.ksyun.media.shortvideo.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ksyun.media.shortvideo.utils.VideoFrameCache;
import com.ksyun.media.streamer.framework.ImgTexFormat;
import com.ksyun.media.streamer.framework.ImgTexFrame;
import com.ksyun.media.streamer.framework.SinkPin;
import com.ksyun.media.streamer.util.gles.FboManager;
import com.ksyun.media.streamer.util.gles.GLRender;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MediaCaptureTest {
    private final GLRender glRender = new GLRender();
    private final MediaPlayerCaptureTest.PtsSink video = new MediaPlayerCaptureTest.PtsSink();
    private final MediaPlayerCaptureTest.PtsSink audio = new MediaPlayerCaptureTest.PtsSink();
    /**
     * Copy-on-write, so callbacks can append from capture threads while the test reads toString.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private MediaCapture capture;
    private String path;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        // av.mp4: 23 frames at 15 fps (a key frame at 0 and at 1000 ms), 1.5 s of AAC
        path = new File(getClass().getResource("/av.mp4").toURI()).getPath();
        capture = new MediaCapture(glRender);
        glRender.init(640, 480);
        // The raw cast lets a SinkPin<AVFrameBase> recorder take the pin's typed frames.
        capture.getVideoSrcPin().connect((com.ksyun.media.streamer.framework.SinkPin) video);
        capture.getAudioSrcPin().connect((com.ksyun.media.streamer.framework.SinkPin) audio);
        capture.setMediaCaptureListener(new MediaCapture.MediaCaptureListener() {
            public void onInfo(int what, long extra) {
                events.add("info " + what);
            }

            public void onError(int what, long extra) {
                events.add("error " + what);
            }
        });
    }

    @After
    public void tearDown() {
        capture.release();
    }

    private static void waitForEnd(MediaPlayerCaptureTest.PtsSink sink) throws InterruptedException {
        // Polls up to 1000 times at 10 ms, about 10 s, then asserts exactly one end-of-stream
        // frame, so a second one fails the test too.
        for (int i = 0; i < 1000 && sink.eos.get() == 0; i++) {
            Thread.sleep(10);
        }
        assertEquals(1, sink.eos.get());
    }

    @Test
    public void forwardPlayGivesTheFilesPts() throws Exception {
        capture.setDataSource(path);
        waitForEnd(video);
        // audio may trail video: wait for its end too
        waitForEnd(audio);
        assertEquals(23, video.pts.size());
        assertEquals(0, (long) video.pts.get(0));
        assertEquals(1466, (long) video.pts.get(22));
        assertTrue(video.rising() && audio.rising());
        assertTrue(audio.pts.size() >= 60);
        // Exactly one info event, with code 1, and no error over the whole run.
        assertEquals("[info 1]", events.toString());
    }

    @Test
    public void speedScalesPtsPastTheAnchor() throws Exception {
        capture.setSpeed(2.0f);
        capture.setDataSource(path);
        waitForEnd(video);
        waitForEnd(audio);
        // the anchor is the first non-zero pts (66); later frames come half as far from it
        assertEquals(23, video.pts.size());
        assertEquals(66, (long) video.pts.get(1));
        // 66 + (1466 - 66) / 2 = 766 for the last frame.
        assertEquals(66 + (1466 - 66) / 2, (long) video.pts.get(22));
        long lastAudio = audio.pts.get(audio.pts.size() - 1);
        // About 1.5 s of audio, halved, lands between 700 and 800.
        assertTrue(lastAudio > 700 && lastAudio < 800);
    }

    @Test
    public void seekSkipsToTheTarget() throws Exception {
        final CountDownLatch paused = new CountDownLatch(1);
        capture.setOnAudioPtsChangedListener(new MediaCapture.OnAudioPtsChangedListener() {
            public void onAudioPtsChanged(long pts) {
                // Pauses once, at the first audio pts of 300 or more; the count check keeps later
                // callbacks from pausing again.
                if (pts >= 300 && paused.getCount() > 0) {
                    capture.pause();
                    paused.countDown();
                }
            }
        });
        capture.setDataSource(path);
        assertTrue(paused.await(5, TimeUnit.SECONDS));
        // Lets frames already on their way land before counting, so before marks only output from
        // before the seek.
        Thread.sleep(100);
        int before = video.pts.size();
        capture.seekTo(1000);
        // The position reads the target right after seekTo, before playback resumes.
        assertEquals(1000, capture.getCurrentPosition());
        capture.resume();
        waitForEnd(video);
        List<Long> after = video.pts.subList(before, video.pts.size());
        assertEquals(1000, (long) after.get(0));
        assertEquals(1466, (long) after.get(after.size() - 1));
        // These are the file's frames 15 to 22: 1000, 1066, ..., 1466.
        assertEquals(8, after.size());
    }

    @Test
    public void loopingStartsOverAtTheEnd() throws Exception {
        // looping ends from the video pts listener, on the capture's handler thread, where restarts
        // run, so it never lands inside one
        capture.setOnVideoPtsChangedListener(new MediaCapture.OnVideoPtsChangedListener() {
            private int frames;

            public void onVideoPtsChanged(long pts) {
                // The 30th frame falls in the second pass, so at least two full passes of 23 come
                // out.
                if (++frames == 30) {
                    capture.setLooping(false);
                }
            }
        });
        capture.setLooping(true);
        capture.setDataSource(path);
        waitForEnd(video);
        assertTrue(events.contains("info " + MediaCapture.INFO_MEDIA_STOPPED));
        // each pass gives the file's 23 frames again from pts 0
        assertTrue(video.pts.size() >= 46 && video.pts.size() % 23 == 0);
        assertEquals(1466, (long) video.pts.get(22));
        // Index 23 is the first frame of the second pass, and it starts again at 0.
        assertEquals(0, (long) video.pts.get(23));
    }

    @Test
    public void reversePlayMirrorsPtsAgainstTheDuration() throws Exception {
        capture.setWorkMode(MediaCapture.REVERSE_PLAY_MODE);
        capture.setDataSource(path);
        waitForEnd(video);
        // the cache hands out each GOP newest first; 1533 ms - 1466 = 67 ... 1533 - 0 = 1533
        assertEquals(23, video.pts.size());
        assertEquals(67, (long) video.pts.get(0));
        assertEquals(1533, (long) video.pts.get(22));
        assertTrue(video.rising());
        // Progress reaches 100 percent after the reverse run; stop() runs here, before tearDown's
        // release.
        assertEquals(100.0f, capture.getProgress(), 0.01f);
        capture.stop();
    }

    @Test
    public void reverseModeRefusesSpeedAndRanges() {
        capture.setWorkMode(MediaCapture.REVERSE_PLAY_MODE);
        capture.setSpeed(2.0f);
        // Speed, playable ranges and crop ranges are each rejected with error -102 in reverse
        // mode, one event per call, and speed stays at 1.
        capture.setPlayableRanges(100, 500);
        capture.setCropRanges(100, 500);
        assertEquals(1.0f, capture.getSpeed(), 0);
        assertEquals("[error -102, error -102, error -102]", events.toString());
        // Mode 3 must throw IllegalArgumentException; if it doesn't, the AssertionError is not
        // caught by this catch and fails the test.
        try {
            capture.setWorkMode(3);
            throw new AssertionError("mode 3 taken");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void frameCacheSeeksBeforeAnyOutputAndLetsGoOnStop() {
        // the cache as reverse play runs it: a seek before any cached frame went out, then stop
        VideoFrameCache cache = new VideoFrameCache(glRender);
        final List<ImgTexFrame> out = new CopyOnWriteArrayList<>();
        cache.mSrcPin.connect(new SinkPin<ImgTexFrame>() {
            public void onFormatChanged(Object format) {
            }

            public void onFrameAvailable(ImgTexFrame frame) {
                out.add(frame);
            }
        });
        // Cache mode is switched on and the format is set before any frame arrives.
        cache.setCacheMode(true);
        cache.mSinkPin.onFormatChanged(new ImgTexFormat(3, 16, 16));
        // The seek to 500 comes before any output, so the key frame (flags 1) at exactly that pts
        // is sent out at once.
        cache.setSeekStatus(500);
        // Texture 7, in colorFormat 3, at pts 500.
        ImgTexFrame key = new ImgTexFrame(new ImgTexFormat(3, 16, 16), 7, null, 500);
        key.flags = 1;
        cache.mSinkPin.onFrameAvailable(key);
        assertEquals(1, out.size());
        // the cached copy is a 2D texture, not the decoder's external one
        assertEquals(1, out.get(0).format.colorFormat);
        FboManager fbo = glRender.getFboManager();
        // The test unlocks the output texture and then stop() runs; a new lock must then return 1,
        // which is how the test sees the cache letting go of the texture.
        fbo.unlock(out.get(0).textureId);
        cache.stop();
        assertEquals(1, fbo.lock(out.get(0).textureId));
    }
}
