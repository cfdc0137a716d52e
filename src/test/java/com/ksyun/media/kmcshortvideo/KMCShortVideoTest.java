/*
 * Tests KMCShortVideo editing, colour and transform values, playback, export and material use on a
 * Robolectric activity. attach authorizes, inits the engine, reads the configs of a generated
 * two-second mp4 and attaches a live window. Most tests must run it first, because without a
 * licence every engine call is refused. Playback time follows the main looper's clock, so tests
 * advance that looper. Export and material downloads run on other threads and are polled with
 * waitFor. Recorder logs playback and compile callbacks into events, and setUp and tearDown reset
 * the shared singletons.
 */
package com.ksyun.media.kmcshortvideo;

import static com.ksyun.media.kmcshortvideo.KmcTestSupport.get;
import static com.ksyun.media.kmcshortvideo.KmcTestSupport.mp4;
import static com.ksyun.media.kmcshortvideo.KmcTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;

import com.meicam.sdk.NvsAudioTrack;
import com.meicam.sdk.NvsLiveWindow;
import com.meicam.sdk.NvsTimeline;
import com.meicam.sdk.NvsVideoTrack;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KMCShortVideoTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final KMCShortVideo video = new KMCShortVideo();
    private final List<String> events = new ArrayList<>();
    private String twoSeconds; // 64x48 at 25 fps, 8 kHz mono
    private String oneSecond;

    @Before
    public void setUp() throws Exception {
        KmcTestSupport.reset();
        // 50 frames at 25 fps make two seconds, and 25 frames make one. Both files share size and
        // audio format, so clips mix on one timeline.
        twoSeconds = mp4(tmp.newFile("a.mp4"), 64, 48, 25, 50, 8000).getPath();
        oneSecond = mp4(tmp.newFile("b.mp4"), 64, 48, 25, 25, 8000).getPath();
    }

    @After
    public void tearDown() throws Exception {
        video.release();
        KmcTestSupport.reset();
    }

    /**
     * The configs are read before any timeline exists; at that point the playback time is 0. The
     * window is attached with the same configs that were read from the file.
     */
    private void attach() throws Exception {
        KmcTestSupport.authorizeForTest();
        video.init(activity);
        KMCVideoConfig vc = video.getVideoConfig(twoSeconds);
        KMCAudioConfig ac = video.getAudioConfig(twoSeconds);
        assertEquals(64, vc.width);
        assertEquals(48, vc.height);
        // fps is a rational, so integer division of 25/1 gives 25. The equal parts of imagePAR
        // mean square pixels.
        assertEquals(25, vc.fps.num / vc.fps.den);
        assertEquals(vc.imagePAR.num, vc.imagePAR.den);
        assertEquals(8000, ac.sampleRate);
        assertEquals(1, ac.channelCount);
        assertEquals(0, video.getCurrentPlaybackTime()); // no timeline yet
        assertTrue(video.attachWindow(new NvsLiveWindow(activity), vc, ac));
    }

    /** Hears the playback and compile callbacks. */
    private class Recorder implements KMCShortVideo.PlaybackCallback, KMCShortVideo.CompileCallback {
        public void onPlaybackPreloadingCompletion() {
            events.add("preloaded");
        }

        public void onPlaybackStopped() {
            events.add("stopped");
        }

        public void onPlaybackEOF() {
            events.add("eof");
        }

        public void onCompileProgress(int progress) {
            events.add("" + progress);
        }

        public void onCompileFinished() {
            events.add("finished");
        }

        public void onCompileFailed() {
            events.add("failed");
        }
    }

    @Test
    public void engineStaysBehindLicence() {
        // No authorizeForTest here: attaching and appending fail, and the config comes back with
        // width 0.
        video.init(activity);
        KMCVideoConfig config = new KMCVideoConfig();
        config.imagePAR = new KMCRational(1, 1);
        config.fps = new KMCRational(25, 1);
        assertFalse(video.attachWindow(new NvsLiveWindow(activity), config, new KMCAudioConfig()));
        assertFalse(video.appendVideoClip(twoSeconds));
        assertEquals(0, video.getVideoConfig(twoSeconds).width);
    }

    @Test
    public void editsClips() throws Exception {
        attach();
        assertTrue(video.appendVideoClip(twoSeconds));
        assertTrue(video.appendVideoClip(oneSecond));
        // Inserting at index 0 gives clips of 1 s, 2 s and 1 s, which is 4000000 microseconds in
        // all. An empty file is refused.
        assertTrue(video.insertVideoClip(oneSecond, 0)); // 1 s, 2 s, 1 s
        assertFalse(video.appendVideoClip(tmp.newFile("empty.mp4").getPath()));
        assertEquals(4000000, video.getDuration());
        // Removing index 1 leaves two one-second clips, so index 2 no longer exists and its
        // removal fails.
        assertTrue(video.removeVideoClip(1)); // 1 s, 1 s
        assertFalse(video.removeVideoClip(2));
        assertEquals(2000000, video.getDuration());
        assertEquals(1000000, video.getTrimOut(1));

        video.changeTrimInPoint(0, 200000);
        video.changeTrimOutPoint(0, 800000);
        assertEquals(200000, video.getTrimIn(0));
        assertEquals(800000, video.getTrimOut(0));
        video.changeSpeed(0, 2.0);
        assertEquals(2.0, video.getSpeed(0), 0);
        // Trimming to 200000..800000 keeps 600000 microseconds. At speed 2 that plays in 300000,
        // plus the untouched second clip's 1000000.
        assertEquals(300000 + 1000000, video.getDuration());
        // An index with no clip reads a neutral speed of 1.0.
        assertEquals(1.0, video.getSpeed(5), 0);

        Bitmap thumb = video.getThumbAtTime(twoSeconds, 1500000);
        assertEquals(64, thumb.getWidth());
        assertEquals(48, thumb.getHeight());
        // 3 s lies past the end of the two-second file, so no thumbnail is made.
        assertNull(video.getThumbAtTime(twoSeconds, 3000000));
    }

    @Test
    public void colourAndTransformValues() throws Exception {
        attach();
        video.appendVideoClip(twoSeconds);
        // Defaults before any change are saturation 1 and rotation 0.
        assertEquals(1.0, video.getSaturation(0), 0);
        assertEquals(0.0, video.getRotation(0), 0);
        video.changeSaturation(0, 0.5);
        video.changeContrast(0, 1.5);
        video.changeBrightness(0, 0.8);
        video.changeRotation(0, 90);
        video.changeScale(0, 1.5);
        assertEquals(0.5, video.getSaturation(0), 0);
        assertEquals(1.5, video.getContrast(0), 0);
        assertEquals(0.8, video.getBrightness(0), 0);
        assertEquals(90, video.getRotation(0), 0);
        assertEquals(1.5, video.getScale(0), 0);
        // No clip at an index: neutral values.
        assertEquals(1.0, video.getBrightness(1), 0);
        assertEquals(1.0, video.getScale(1), 0);
    }

    @Test
    public void playsAndStops() throws Exception {
        attach();
        video.appendVideoClip(twoSeconds);
        video.setPlaybackCallback(new Recorder());
        video.play();
        assertEquals(KMCShortVideo.STATE_PLAYBACK, video.getState());
        // Idling the main looper for 700 ms advances playback to 700000 microseconds. Stopping
        // keeps that position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(700000, video.getCurrentPlaybackTime());
        video.stop();
        assertEquals(KMCShortVideo.STATE_STOPPED, video.getState());
        assertEquals(700000, video.getCurrentPlaybackTime());

        // The 0.5–1 s range ends within the 600 ms idled. The events so far show the first play's
        // preload and stop, then this play's preload and end of file. Playback is left stopped at
        // the range end.
        video.play(500000, 1000000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("[preloaded, stopped, preloaded, eof]", events.toString());
        assertEquals(1000000, video.getCurrentPlaybackTime());
        assertEquals(KMCShortVideo.STATE_STOPPED, video.getState());

        // An end of 2.5 s exceeds the two-second timeline, so the call changes nothing. seekTo
        // still moves the position while stopped.
        video.play(0, 2500000); // past the end: dropped
        assertEquals(KMCShortVideo.STATE_STOPPED, video.getState());
        video.seekTo(1200000);
        assertEquals(1200000, video.getCurrentPlaybackTime());

        // Another instance's release closes the shared engine; this one then stops quietly.
        KMCShortVideo other = new KMCShortVideo();
        // other attaches without its own init, because the engine is shared. After other releases
        // it, the stop call must return without error.
        assertTrue(other.attachWindow(new NvsLiveWindow(activity), video.getVideoConfig(twoSeconds),
                video.getAudioConfig(twoSeconds)));
        other.release();
        video.stop();
    }

    @Test
    public void exportsToFile() throws Exception {
        attach();
        video.appendVideoClip(twoSeconds);
        video.appendVideoClip(oneSecond);
        video.setCompileCallback(new Recorder());
        File out = new File(tmp.getRoot(), "out.mp4");
        // The timeline lasts 3 s, so a 0–4 s range is refused. 1–3 s is accepted.
        assertFalse(video.compile(0, 4000000, out.getPath(), KMCShortVideo.COMPILE_VIDEO_RESOLUTION_GRADE_360,
                KMCShortVideo.COMPILE_BITRATE_GRADE_HIGH, KMCShortVideo.COMPILE_FLAG_DISABLE_HARDWARE_ENCODER));
        assertTrue(video.compile(1000000, 3000000, out.getPath(), KMCShortVideo.COMPILE_VIDEO_RESOLUTION_GRADE_360,
                KMCShortVideo.COMPILE_BITRATE_GRADE_HIGH, KMCShortVideo.COMPILE_FLAG_DISABLE_HARDWARE_ENCODER));
        // The export runs off the test thread. Completion is the finished event with 100 just
        // before it, and the state returns to stopped.
        waitFor(() -> events.contains("finished"));
        assertEquals("finished", events.get(events.size() - 1));
        assertEquals("100", events.get(events.size() - 2));
        assertEquals(KMCShortVideo.STATE_STOPPED, video.getState());

        // As large and as long as the range.
        assertEquals(64, video.getVideoConfig(out.getPath()).width);
        video.removeAllVideoClips();
        video.appendVideoClip(out.getPath());
        // Re-reading the output as the only clip shows it lasts the 2 s of the exported range.
        assertEquals(2000000, video.getDuration());
    }

    @Test
    public void appliesAndRemovesMaterials() throws Exception {
        KmcTestSupport.LocalServer cdn = new KmcTestSupport.LocalServer("cdn.example");
        try {
            attach();
            video.appendVideoClip(twoSeconds);
            video.appendVideoClip(oneSecond);
            String[] names = {"warm.theme", "beat.mp4", "mono.videofx"};
            // The music material gets real mp4 bytes because it is added as an audio clip. The
            // theme and fx packages are served as plain text.
            cdn.files.put("/m/beat.mp4", Files.readAllBytes(new File(oneSecond).toPath()));
            cdn.put("/m/warm.theme", "theme package");
            cdn.put("/m/mono.videofx", "fx package");
            final List<KMCMaterial> materials = new ArrayList<>();
            for (int type = 0; type < 3; type++) {
                cdn.put(KMCMaterialManagerTest.LISTS[type], "{\"SE_LIST\":["
                        + KMCMaterialManagerTest.item("id" + type, names[type], type, null) + "]}");
                KMCMaterialManager.getInstance().fetchMaterials(activity, type, new KMCMaterialManager.FetchMaterialListener() {
                    public void onSuccess(List<KMCMaterial> list) {
                        materials.add(list.get(0));
                        // The download is started from inside the fetch success. Each round waits
                        // until its material is listed and on disk before the next type.
                        KMCMaterialManager.getInstance().downloadMaterial(activity, list.get(0), null);
                    }

                    public void onFailure(int code, String message) {
                    }
                });
                final int n = type + 1;
                waitFor(() -> materials.size() == n && KMCMaterialManager.getInstance().isMaterialDownloaded(materials.get(n - 1)));
            }
            // The timeline and tracks are private fields, read by name so the engine's own view
            // can be checked.
            NvsTimeline timeline = (NvsTimeline) get(video, "timeline");
            NvsAudioTrack audioTrack = (NvsAudioTrack) get(video, "audioTrack");
            NvsVideoTrack videoTrack = (NvsVideoTrack) get(video, "videoTrack");

            video.applyMaterial(materials.get(0));
            assertEquals("warm", timeline.getCurrentThemeId());
            // The caption must match the literal text shown before any title is set, which
            // confirms the theme was applied before the setter is tried.
            assertEquals("示例标题", timeline.getThemeTitleCaptionText());
            video.setThemeTitleCaptionText("Title");
            assertEquals("Title", timeline.getThemeTitleCaptionText());
            video.removeMaterial(materials.get(0));
            assertNull(timeline.getCurrentThemeId());

            video.applyMaterial(materials.get(1));
            // Applying the same music twice leaves one audio clip, and removing it leaves none.
            video.applyMaterial(materials.get(1));
            assertEquals(1, audioTrack.getClipCount());
            video.removeMaterial(materials.get(1));
            assertEquals(0, audioTrack.getClipCount());

            video.applyMaterial(materials.get(2));
            // Applied twice, the fx sits once at index 2 on every clip, with nothing at index 3,
            // so it does not stack.
            video.applyMaterial(materials.get(2));
            for (int i = 0; i < 2; i++) {
                assertEquals("mono", videoTrack.getClipByIndex(i).getFxByIndex(2).getDescription().getName());
                assertNull(videoTrack.getClipByIndex(i).getFxByIndex(3));
            }
            video.removeMaterial(materials.get(2));
            for (int i = 0; i < 2; i++) {
                // Removal clears index 2 on every clip while the clips' colour values stay at
                // their defaults.
                assertNull(videoTrack.getClipByIndex(i).getFxByIndex(2));
                assertEquals(1.0, video.getSaturation(i), 0); // the clip's own effects stay
            }
        } finally {
            cdn.stop();
        }
    }
}
