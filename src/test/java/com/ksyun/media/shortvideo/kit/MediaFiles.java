/*
 * Shared helpers for the kit tests. They resolve bundled media from the test classpath and force
 * the licence state. They also wait for callbacks from worker threads while pumping the
 * Robolectric main looper, and read an MP4 back into per-track numbers with jcodec. The wait
 * helpers poll lists that other threads fill, so callers pass synchronized lists.
 */
package com.ksyun.media.shortvideo.kit;

import android.os.Looper;

import com.ksyun.media.shortvideo.utils.AuthInfoManager;

import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test media and checks shared by the media tests. */
public class MediaFiles {
    public static String path(String name) {
        // The name is looked up from the classpath root. A missing resource makes getResource
        // return null, and the getPath call then throws a NullPointerException.
        return new File(MediaFiles.class.getResource("/" + name).getPath()).getAbsolutePath();
    }

    /** The test, not the library, sets the authorized state behind the licence check (null: none). */
    public static void setAuthorized(Integer feature) throws Exception {
        AuthInfoManager manager = AuthInfoManager.getInstance();
        Field field = AuthInfoManager.class.getDeclaredField("authResult");
        field.setAccessible(true);
        // With a feature, stores an AuthResult holding AUTH_SUCCESS, an empty string and the
        // feature number as text. With null, it clears the stored result.
        field.set(manager, feature != null ? manager.new AuthResult(AuthInfoManager.AUTH_SUCCESS, "",
                String.valueOf(feature)) : null);
    }

    /** Runs the main looper until the condition holds (at most 20 s). */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // The condition is checked before each pump, so one that already holds skips the loop and
        // goes straight to the final idle.
        while (!condition.call()) {
            // Fails the test once the 20 s deadline passes, instead of hanging.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Work posted to the main looper runs only when the looper is idled. Without this, any
            // callback delivered on the main thread would never arrive.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // One more idle after success runs main-looper work posted up to that moment.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the list, filled from other threads, holds the item. */
    public static void awaitContains(final List<?> list, final Object item) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.contains(item);
            }
        });
    }

    /** Waits until the list, filled from other threads, holds anything. */
    public static void awaitNotEmpty(final List<?> list) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !list.isEmpty();
            }
        });
    }

    /** One track of a file as read back: [frame count, duration in ms, sample rate, channels, width, height]. */
    public static List<long[]> tracks(File file) throws Exception {
        List<long[]> out = new ArrayList<>();
        SeekableByteChannel ch = NIOUtils.readableChannel(file);
        try {
            MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(ch);
            // All video tracks are added before any audio track, whatever their order in the file.
            // Slots that do not apply to a track hold 0.
            for (DemuxerTrack t : demuxer.getVideoTracks()) {
                // jcodec gives the duration in seconds, which is turned into rounded milliseconds;
                // for example 1.5333 s becomes 1533.
                out.add(new long[]{t.getMeta().getTotalFrames(), Math.round(t.getMeta().getTotalDuration() * 1000),
                        0, 0, t.getMeta().getVideoCodecMeta().getSize().getWidth(),
                        t.getMeta().getVideoCodecMeta().getSize().getHeight()});
            }
            for (DemuxerTrack t : demuxer.getAudioTracks()) {
                out.add(new long[]{t.getMeta().getTotalFrames(), Math.round(t.getMeta().getTotalDuration() * 1000),
                        t.getMeta().getAudioCodecMeta().getSampleRate(),
                        t.getMeta().getAudioCodecMeta().getChannelCount(), 0, 0});
            }
        } finally {
            // The channel is closed even when parsing throws.
            ch.close();
        }
        return out;
    }
}
