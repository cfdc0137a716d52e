/*
 * Runs the transcode kit end to end on av.mp4. Without a licence it must report error -1 and write
 * nothing. With the base feature authorized it must produce 128x96 video at 10 fps and 22050 Hz
 * mono audio under both decode methods. It must also reject a non-mp4 input path. A stop during a
 * run must abort and delete the output, while a stop with nothing running must leave the next run
 * whole. The licence state is forced through MediaFiles by reflection and cleared after every
 * test.
 */
package com.ksyun.media.shortvideo.kit;

import com.ksyun.media.shortvideo.capture.AVDecoderCapture;
import com.ksyun.media.shortvideo.utils.AuthInfoManager;
import com.ksyun.media.streamer.demuxer.AVDemuxerCapture;
import com.ksyun.media.streamer.encoder.AVCodecVideoEncoder;

import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.containers.mp4.MP4Util;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class KSYTranscodeKitTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<Integer> infos = Collections.synchronizedList(new ArrayList<Integer>());
    private final List<Integer> errors = Collections.synchronizedList(new ArrayList<Integer>());

    @After
    public void clearAuth() throws Exception {
        // The authorized state lives in the AuthInfoManager singleton. Without this reset it would
        // carry into later tests, including the no-licence one.
        MediaFiles.setAuthorized(null);
    }

    /**
     * Builds a kit whose listeners record only the info and error codes and drop the extra
     * arguments.
     */
    private KSYTranscodeKit kit() {
        KSYTranscodeKit kit = new KSYTranscodeKit();
        kit.setOnInfoListener(new KSYTranscodeKit.OnInfoListener() {
            @Override
            public void onInfo(KSYTranscodeKit k, int what, String extra) {
                infos.add(what);
            }
        });
        kit.setOnErrorListener(new KSYTranscodeKit.OnErrorListener() {
            @Override
            public void onError(KSYTranscodeKit k, int what, long extra) {
                errors.add(what);
            }
        });
        return kit;
    }

    @Test
    public void withoutLicenceNothingIsWritten() throws Exception {
        File out = new File(tmp.getRoot(), "out.mp4");
        KSYTranscodeKit kit = kit();
        // setAuthorized is never called in this test, so the licence check runs with no result
        // set.
        kit.start(MediaFiles.path("av.mp4"), out.getPath());
        MediaFiles.awaitNotEmpty(errors);
        kit.release();
        // Exactly one error, and it is -1.
        assertEquals(Collections.singletonList(-1), errors);
        assertTrue(infos.isEmpty());
        assertFalse(out.exists());
    }

    @Test
    public void transcodesToTheTargetFormatWithSoftAndHardDecoding() throws Exception {
        MediaFiles.setAuthorized(AuthInfoManager.FEA_BASE);
        // The same checks run for decode method 2 and then 1. Fast start is on only for method 1,
        // so the expected atom order below flips with it.
        for (int decodeMethod : new int[]{2, 1}) {
            // Both iterations share infos. Without clearing it, the second run's wait would return
            // at once on the first run's completed info.
            infos.clear();
            File out = new File(tmp.getRoot(), "out" + decodeMethod + ".mp4");
            KSYTranscodeKit kit = kit();
            kit.setVideoDecodeMethod(decodeMethod);
            kit.setTargetResolution(128, 96);
            kit.setVideoFps(10);
            kit.setAudioSampleRate(22050);
            kit.setAudioChannels(1);
            kit.setEnableMp4FastStart(decodeMethod == 1);
            kit.start(MediaFiles.path("av.mp4"), out.getPath());
            MediaFiles.awaitContains(infos, KSYTranscodeKit.INFO_PUBLISHER_COMPLETED);
            assertEquals(100f, kit.getProgress(), 0.01f);
            kit.release();

            // with fast start, the index comes before the media data
            SeekableByteChannel ch = NIOUtils.readableChannel(out);
            List<String> atoms = new ArrayList<>();
            // getRootAtoms returns the top-level boxes in file order, so indexOf compares their
            // positions.
            for (MP4Util.Atom atom : MP4Util.getRootAtoms(ch)) {
                atoms.add(atom.getHeader().getFourcc());
            }
            // moov must precede mdat only in the fast-start run and follow it otherwise.
            assertEquals(decodeMethod == 1, atoms.indexOf("moov") < atoms.indexOf("mdat"));
            ch.close();
            List<long[]> tracks = MediaFiles.tracks(out);
            assertEquals(2, tracks.size());
            long[] video = tracks.get(0);
            long[] audio = tracks.get(1);
            assertEquals(128, video[4]);
            assertEquals(96, video[5]);
            // Video duration must be about 1533 ms (plus or minus 150). Frames per second is then
            // frames * 1000 / ms; for example 15 frames over 1533 ms gives 9.78, within 1.0 of 10.
            assertEquals(1533, video[1], 150);
            assertEquals(10.0, video[0] * 1000.0 / video[1], 1.0);
            // Indices 2 and 3 are the sample rate and channel count, which must match the settings
            // made above.
            assertEquals(22050, audio[2]);
            assertEquals(1, audio[3]);
            assertEquals(1500, audio[1], 150);
            assertTrue(errors.isEmpty());
        }
    }

    @Test
    public void refusesAnUnsupportedInput() throws Exception {
        try {
            // Only the extension changes, to .avi. start must throw at once on the calling thread.
            kit().start(MediaFiles.path("av.mp4").replace(".mp4", ".avi"), tmp.getRoot() + "/o.mp4");
            // Reached only if start accepted the path.
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void aStopOutsideARunAndAMethodRoundTripLeaveTheNextRunWhole() throws Exception {
        MediaFiles.setAuthorized(AuthInfoManager.FEA_BASE);
        File out = new File(tmp.getRoot(), "whole.mp4");
        KSYTranscodeKit kit = kit();
        // 1 and 3 are both the buffer encoder
        kit.setVideoEncodeMethod(1);
        kit.setVideoEncodeMethod(3);
        // Reads the private videoEncoder field to confirm that, after the round trip, the kit
        // holds an AVCodecVideoEncoder.
        Field encoder = KSYTranscodeKit.class.getDeclaredField("videoEncoder");
        encoder.setAccessible(true);
        assertEquals(AVCodecVideoEncoder.class, encoder.get(kit).getClass());
        // This stop finds no run active, and the run started next must still complete.
        kit.stop();
        kit.start(MediaFiles.path("av.mp4"), out.getPath());
        // The wait ends on either outcome, so an abort fails on the assertions below rather than
        // timing out.
        MediaFiles.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return infos.contains(KSYTranscodeKit.INFO_PUBLISHER_COMPLETED)
                        || infos.contains(KSYTranscodeKit.INFO_PUBLISHER_ABORTED);
            }
        });
        kit.release();
        assertTrue(infos.contains(KSYTranscodeKit.INFO_PUBLISHER_COMPLETED));
        assertTrue(out.exists());
    }

    @Test
    public void stopAbortsAndDeletesTheOutput() throws Exception {
        MediaFiles.setAuthorized(AuthInfoManager.FEA_BASE);
        File out = new File(tmp.getRoot(), "stopped.mp4");
        final KSYTranscodeKit kit = kit();
        // stop while the file is being read: once the third video packet is out
        Field decoder = KSYTranscodeKit.class.getDeclaredField("decoder");
        decoder.setAccessible(true);
        ((AVDecoderCapture) decoder.get(kit)).getAVDemuxerCapture().setOnVideoPtsChangedListener(
                new AVDemuxerCapture.OnVideoPtsChangedListener() {
                    @Override
                    public void onVideoPtsChanged(long pts) {
                        // The stop fires for a pts strictly between 100 and 200. If several
                        // packets fall in that window, stop is called more than once.
                        if (pts > 100 && pts < 200) {
                            kit.stop();
                        }
                    }
                });
        kit.start(MediaFiles.path("av.mp4"), out.getPath());
        // The output's removal is awaited separately instead of being checked right after the
        // abort info.
        MediaFiles.awaitContains(infos, KSYTranscodeKit.INFO_PUBLISHER_ABORTED);
        final File output = out;
        MediaFiles.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !output.exists();
            }
        });
        kit.release();
        // The run must have started before the stop and must not have completed.
        assertTrue(infos.contains(KSYTranscodeKit.INFO_PUBLISHER_STARTED));
        assertFalse(infos.contains(KSYTranscodeKit.INFO_PUBLISHER_COMPLETED));
    }
}
