/*
 * Tests the transition kit joining three copies of av.mp4. Without a licence it must report -1 and
 * write nothing. With the transition feature it joins the clips: a fade with no overlap keeps the
 * full length, and a dissolve shortens the output by about the overlap at each of the two cuts. A
 * stop mid-run must delete the output, and the audio crossfade must follow each effect's gradient.
 * To observe the audio, each kit's mixer is replaced by a subclass that records every input volume
 * before passing it on.
 */
package com.ksyun.media.shortvideo.kit;

import com.ksyun.media.shortvideo.transition.TransitionInfoControl;
import com.ksyun.media.shortvideo.utils.AuthInfoManager;
import com.ksyun.media.streamer.filter.audio.AudioMixer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TransitionKitTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each info is stored as "what:info" text, so a null info reads as "2:null" and the output
     * path is compared as part of the string.
     */
    private final List<String> infos = Collections.synchronizedList(new ArrayList<String>());
    private final List<Integer> errors = Collections.synchronizedList(new ArrayList<Integer>());
    /** Volumes set on the kit's audio mixer, as "input=volume". */
    private final List<String> volumes = Collections.synchronizedList(new ArrayList<String>());
    /**
     * The three clips are identical, so the expected joined length is three times one clip's
     * duration.
     */
    private final List<String> clips = Arrays.asList(MediaFiles.path("av.mp4"),
            MediaFiles.path("av.mp4"), MediaFiles.path("av.mp4"));

    @After
    public void clearAuth() throws Exception {
        MediaFiles.setAuthorized(null);
    }

    /** A kit whose audio mixer, wired in the same place, records the volumes it is given. */
    private TransitionKit kit() {
        TransitionKit kit = new TransitionKit(RuntimeEnvironment.getApplication());
        // The kit's own mixer output is disconnected first. The recording mixer is then connected
        // to the same audioPtsFilter sink pin, so everything after the mixer stays as the kit
        // wired it.
        kit.audioMixer.getSrcPin().disconnect(false);
        kit.audioMixer = new AudioMixer() {
            @Override
            public void setInputVolume(int index, float volume) {
                volumes.add(index + "=" + volume);
                // Records the volume, then delegates so the real mixer still receives it.
                super.setInputVolume(index, volume);
            }
        };
        kit.audioMixer.getSrcPin().connect(kit.audioPtsFilter.mSinkPin);
        kit.setOnInfoListener(new TransitionKit.TransitionInfoListener() {
            @Override
            public void onInfo(int what, String info) {
                infos.add(what + ":" + info);
            }
        });
        kit.setOnErrorListener(new TransitionKit.TransitionErrorListener() {
            @Override
            public void onError(int what, long arg) {
                errors.add(what);
            }
        });
        return kit;
    }

    /** Entry j is the cut into clip j; entry 0 has none. */
    private Map<Integer, TransitionInfoControl> cuts(int type, long time, long overlap) {
        // With three clips, entry 0 is {null, clip0} with no effect. Entries 1 and 2 pair the
        // previous clip with the current one and carry the given type, duration and overlap.
        Map<Integer, TransitionInfoControl> map = new HashMap<>();
        for (int j = 0; j < clips.size(); j++) {
            TransitionInfoControl info = new TransitionInfoControl();
            info.paths = new String[]{j == 0 ? null : clips.get(j - 1), clips.get(j)};
            if (j > 0) {
                info.type = type;
                info.time = time;
                info.time_overlap = overlap;
            }
            map.put(j, info);
        }
        return map;
    }

    private Callable<Boolean> got(final String info) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait also ends on any error, so a failing run reaches the assertions instead
                // of the 20 s timeout.
                return infos.contains(info) || !errors.isEmpty();
            }
        };
    }

    @Test
    public void withoutLicenceStartReportsMinusOneAndWritesNothing() throws Exception {
        File out = new File(tmp.getRoot(), "out.mp4");
        TransitionKit kit = kit();
        kit.setTransitionInfo(cuts(TransitionInfoControl.TYPE_FADE, 400, 0));
        kit.start(clips, out.getPath());
        MediaFiles.awaitNotEmpty(errors);
        kit.release();
        // Exactly one error, and it is -1.
        assertEquals(Collections.singletonList(-1), errors);
        assertTrue(infos.isEmpty());
        assertFalse(out.exists());
    }

    @Test
    public void joinsClipsWithoutThenWithOverlap() throws Exception {
        MediaFiles.setAuthorized(AuthInfoManager.FEA_TRANSITION);
        // Duration in ms of one clip's video track, which is index 0 because video comes first.
        long clip = MediaFiles.tracks(new File(clips.get(0))).get(0)[1];
        TransitionKit kit = kit();

        File out = new File(tmp.getRoot(), "fade.mp4");
        kit.setTransitionInfo(cuts(TransitionInfoControl.TYPE_FADE, 400, 0));
        kit.start(clips, out.getPath());
        MediaFiles.await(got("3:" + out.getPath()));
        // Exactly two infos in this order: 2 with null, then 3 with the output path.
        assertEquals(Arrays.asList("2:null", "3:" + out.getPath()), infos);
        assertEquals(100f, kit.getProgress(), 0.01f);
        // With no overlap, every clip stays whole, so the output must last 3 * clip ms, within
        // 150.
        assertEquals(3 * clip, MediaFiles.tracks(out).get(0)[1], 150);
        // the sound fades out and in at each cut and is whole again after it
        assertTrue(volumes.contains("0=0.0"));
        // The last volume set must restore input 0 to full.
        assertEquals("0=1.0", volumes.get(volumes.size() - 1));

        // the same kit again, after a stop that finds nothing running: each overlap takes its
        // length off the output
        kit.stop();
        infos.clear();
        out = new File(tmp.getRoot(), "dissolve.mp4");
        // The same 400 ms effect length, but now with 400 ms of overlap at each cut.
        kit.setTransitionInfo(cuts(TransitionInfoControl.TYPE_DISSOLVE, 400, 400));
        kit.start(clips, out.getPath());
        MediaFiles.await(got("3:" + out.getPath()));
        kit.release();
        assertEquals(Arrays.asList("2:null", "3:" + out.getPath()), infos);
        List<long[]> tracks = MediaFiles.tracks(out);
        // each cut takes off the overlap, plus what the clip after it may run ahead by: the
        // kit's sync threshold (100 ms) and a frame or two in flight
        long cut = (3 * clip - tracks.get(0)[1]) / 2;
        // The allowed range is 330 to 650 ms: 70 below the overlap and 250 above it.
        assertTrue("cut " + cut, cut >= 400 - 70 && cut <= 400 + 250);
        assertEquals(2, tracks.size());
        assertTrue(errors.isEmpty());
    }

    @Test
    public void stopAbortsAndDeletesTheOutput() throws Exception {
        MediaFiles.setAuthorized(AuthInfoManager.FEA_TRANSITION);
        File out = new File(tmp.getRoot(), "stopped.mp4");
        final TransitionKit kit = kit();
        kit.setTransitionInfo(cuts(TransitionInfoControl.TYPE_FADE, 400, 0));
        kit.start(clips, out.getPath());
        // Stops only once progress passes 20, so the run is under way when stop is called.
        MediaFiles.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return kit.getProgress() > 20;
            }
        });
        kit.stop();
        // Waits for info 4, or any error, before releasing.
        MediaFiles.await(got("4:null"));
        kit.release();
        // Info 3 with the output path marks completion in the join test, and here it must not
        // appear.
        assertFalse(infos.contains("3:" + out.getPath()));
        assertFalse(out.exists());
    }

    /** The sound of each input as a transition's gradient runs, by the effect's factor type. */
    @Test
    public void audioCrossfadeFollowsTheFactorType() throws Exception {
        TransitionKit kit = kit();
        // updateFilterVolume is private, so it is called by reflection with an info and a pts.
        Method update = TransitionKit.class.getDeclaredMethod("updateFilterVolume",
                TransitionInfoControl.class, long.class);
        update.setAccessible(true);
        // {type, overlap, window start, pts} -> volumes set
        Object[][] cases = {
                // fade (symmetric): out before the cut, back in after it
                {TransitionInfoControl.TYPE_FADE, 0L, 1000L, 1250L, "[0=0.75]"},
                {TransitionInfoControl.TYPE_FADE, 0L, 0L, 250L, "[0=0.25]"},
                // dissolve (falls): with overlap the outgoing input falls twice as fast while
                // input 0 rises; without, input 0 falls and stays at 0
                {TransitionInfoControl.TYPE_DISSOLVE, 1000L, 1000L, 1250L, "[1=0.5, 0=0.5]"},
                {TransitionInfoControl.TYPE_DISSOLVE, 1000L, 1000L, 1750L, "[1=0.0, 0=1.0]"},
                {TransitionInfoControl.TYPE_DISSOLVE, 0L, 1000L, 1750L, "[0=0.0]"},
                // wipe (rises): input 0 rises, and with a whole overlap input 1 falls
                {TransitionInfoControl.TYPE_WIPE, 1000L, 1000L, 1250L, "[0=0.5, 1=0.5]"},
                {TransitionInfoControl.TYPE_WIPE, 0L, 1000L, 1750L, "[0=1.0]"},
                // outside the window nothing changes
                {TransitionInfoControl.TYPE_FADE, 0L, 1000L, 2000L, "[]"},
        };
        for (Object[] c : cases) {
            TransitionInfoControl info = new TransitionInfoControl();
            info.type = (Integer) c[0];
            info.time = 1000;
            info.time_overlap = (Long) c[1];
            info.configFilter(kit.getGLRender());
            // The window is set after configFilter, and each case spans 1000 ms from its start.
            info.start_filter_time = (Long) c[2];
            info.stop_filter_time = info.start_filter_time + 1000;
            // Cleared for each case, so the list holds only this call's volumes in call order,
            // matching the expected strings.
            volumes.clear();
            update.invoke(kit, info, c[3]);
            // The case array is the failure message, so a mismatch names its case.
            assertEquals(Arrays.toString(c), c[4], volumes.toString());
        }
        kit.release();
    }
}
