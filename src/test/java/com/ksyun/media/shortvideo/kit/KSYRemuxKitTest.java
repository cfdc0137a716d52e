/*
 * Tests the remux kit on the bundled av.mp4 in three cases. A single-output run must copy both
 * tracks with the same frame counts and close durations. The two-file constructor must split video
 * and audio into separate files. A missing input must report only the demuxer error. Listener
 * callbacks arrive on other threads, so they append to synchronized lists that MediaFiles' wait
 * helpers poll while pumping the main looper.
 */
package com.ksyun.media.shortvideo.kit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class KSYRemuxKitTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Info codes in the order they arrive. JUnit builds a new test instance for each test method,
     * so every test starts with empty lists.
     */
    private final List<Integer> infos = Collections.synchronizedList(new ArrayList<Integer>());
    /**
     * Each error appends two entries, the code and then its argument. Index 0 is therefore the
     * first error's code, and the size is twice the number of errors.
     */
    private final List<Long> errors = Collections.synchronizedList(new ArrayList<Long>());

    private void listen(KSYRemuxKit kit) {
        kit.setOnInfoListener(new KSYRemuxKit.OnInfoListener() {
            @Override
            public void onInfo(KSYRemuxKit k, int what, String msg) {
                infos.add(what);
            }
        });
        kit.setOnErrorListener(new KSYRemuxKit.OnErrorListener() {
            @Override
            public void onError(KSYRemuxKit k, int what, long msg) {
                errors.add((long) what);
                errors.add(msg);
            }
        });
    }

    @Test
    public void remuxCopiesEveryTrack() throws Exception {
        File out = tmp.newFile("remux.mp4");
        KSYRemuxKit kit = new KSYRemuxKit();
        listen(kit);
        kit.start(MediaFiles.path("av.mp4"), out.getPath());
        // The progress and output checks below need the run finished, so the test waits for both
        // stopped infos, not just one.
        MediaFiles.awaitContains(infos, KSYRemuxKit.INFO_DEMUXER_STOPPED);
        MediaFiles.awaitContains(infos, KSYRemuxKit.INFO_PUBLISHER_STOPPED);
        assertEquals(100f, kit.getProgress(), 0.01f);
        kit.release();

        // tracks lists video before audio, so index i pairs tracks of the same kind in the input
        // and the copy.
        List<long[]> in = MediaFiles.tracks(new File(MediaFiles.path("av.mp4")));
        List<long[]> copy = MediaFiles.tracks(out);
        assertEquals(2, copy.size());
        for (int i = 0; i < 2; i++) {
            assertEquals(in.get(i)[0], copy.get(i)[0]);
            // Frame counts must match exactly, while durations may drift by up to 30 ms.
            assertEquals(in.get(i)[1], copy.get(i)[1], 30);
        }
        // The whole sequence is checked: the demuxer starts before the publisher, and the
        // publisher stops before the demuxer.
        assertEquals(java.util.Arrays.asList(KSYRemuxKit.INFO_DEMUXER_STARTED, KSYRemuxKit.INFO_PUBLISHER_STARTED,
                KSYRemuxKit.INFO_PUBLISHER_STOPPED, KSYRemuxKit.INFO_DEMUXER_STOPPED), infos);
        assertEquals(0, errors.size());
    }

    @Test
    public void splitWritesAVideoFileAndAnAudioFile() throws Exception {
        File video = tmp.newFile("v.mp4");
        File audio = tmp.newFile("a.mp4");
        KSYRemuxKit kit = new KSYRemuxKit(video.getPath(), audio.getPath());
        listen(kit);
        // the two-file kit has no single output; a destination given to it is left alone
        File unused = new File(tmp.getRoot(), "unused.mp4");
        kit.start(MediaFiles.path("av.mp4"), unused.getPath());
        MediaFiles.awaitContains(infos, KSYRemuxKit.INFO_PUBLISHER_STOPPED);
        kit.release();

        List<long[]> in = MediaFiles.tracks(new File(MediaFiles.path("av.mp4")));
        List<long[]> v = MediaFiles.tracks(video);
        List<long[]> a = MediaFiles.tracks(audio);
        assertEquals(1, v.size());
        assertEquals(1, a.size());
        // From the video file only frame count, width and height (indices 0, 4, 5) are compared:
        // 23 frames at 160x120.
        assertArrayEquals(new long[]{23, 160, 120}, new long[]{v.get(0)[0], v.get(0)[4], v.get(0)[5]});
        // The input's audio track is index 1 because video comes first, and the split audio file
        // must match it.
        assertEquals(in.get(1)[0], a.get(0)[0]);
        assertEquals(in.get(1)[1], a.get(0)[1], 30);
        // Index 3 is the channel count, so the audio file must keep two channels.
        assertEquals(2, a.get(0)[3]);
        // There is one publisher start per output file, but exactly one publisher-stopped info is
        // expected.
        assertEquals(2, Collections.frequency(infos, KSYRemuxKit.INFO_PUBLISHER_STARTED));
        assertEquals(1, Collections.frequency(infos, KSYRemuxKit.INFO_PUBLISHER_STOPPED));
        assertFalse(unused.exists());
    }

    @Test
    public void missingInputReportsTheDemuxerError() throws Exception {
        File out = new File(tmp.getRoot(), "none.mp4");
        KSYRemuxKit kit = new KSYRemuxKit();
        listen(kit);
        kit.start(new File(tmp.getRoot(), "missing.mp4").getPath(), out.getPath());
        MediaFiles.awaitNotEmpty(errors);
        kit.release();
        // Index 0 holds the error code, following the code-then-argument layout the listener
        // writes.
        assertEquals(KSYRemuxKit.ERROR_DEMUXER_FAILED, (long) errors.get(0));
        assertFalse(out.exists());
        // No info at all, not even a started one, may come when the input cannot be opened.
        assertEquals(0, infos.size());
    }
}
