/*
 * Runs movie templates through MVMgt under Robolectric and checks, by timed sampling, which filter
 * sits on the movie-filter chain and which sits on the caller's own filter chain. Each test builds
 * a template, calls start, then reads both chains every 10 ms while idling the main looper. holds
 * then checks that a whole time window reads one state. setUp wires the render, the outside filter
 * manager and the target size before any start. The restart test shows that a new start must
 * cancel the media and the timers of the one before it.
 */
package com.ksyun.media.shortvideo.mv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ksyun.media.kmcfilter.ImgYFlipFilter;
import com.ksyun.media.streamer.filter.imgtex.ImgFilterBase;
import com.ksyun.media.streamer.filter.imgtex.ImgTexFilterMgt;
import com.ksyun.media.streamer.framework.SinkPin;
import com.ksyun.media.streamer.util.gles.GLRender;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class MVMgtTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * One render is shared by the preloaded filters and by MVMgt, and setUp initialises it at 640
     * by 480 once MVMgt has been built.
     */
    private final GLRender glRender = new GLRender();
    /**
     * The caller-side chain: in these tests the template filter on track "a" appears here, while
     * filters on track "b" appear on mv.movieFilterMgt.
     */
    private final ImgTexFilterMgt originFilters =
            new ImgTexFilterMgt(RuntimeEnvironment.getApplication());
    private MVMgt mv;

    /**
     * A sink that only counts frames. The counter is atomic because it is written by whichever
     * thread delivers frames and read by the test thread.
     */
    static class CountingSink extends SinkPin<Object> {
        final AtomicInteger frames = new AtomicInteger();

        public void onFormatChanged(Object format) {
        }

        public void onFrameAvailable(Object frame) {
            frames.incrementAndGet();
        }
    }

    @Before
    public void setUp() {
        // load the filter classes ahead, so that loading them does not delay the key frames
        new ImgYFlipFilter(glRender);
        new MVImgTexFilterBase(glRender);
        mv = new MVMgt(RuntimeEnvironment.getApplication(), glRender);
        glRender.init(640, 480);
        // The outside chain must be handed over before start, since the sampled template switches
        // a filter on it.
        mv.setFilterMgt(originFilters);
        mv.setTargetSize(320, 240);
    }

    /** Samples both chains every 10 ms for the given time: "<ms> movie-filter origin-filter". */
    private List<String> sample(long ms) throws InterruptedException {
        List<String> samples = new ArrayList<>();
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < ms) {
            // Idling the main looper runs any work posted there, so changes scheduled on it show
            // up in the next reading.
            shadowOf(Looper.getMainLooper()).idle();
            List<ImgFilterBase> movie = mv.movieFilterMgt.getFilter();
            List<ImgFilterBase> origin = originFilters.getFilter();
            // Each sample reads like "120 true false": elapsed ms, then whether the movie chain
            // holds exactly one MVImgTexFilterBase, then whether the outside chain holds exactly
            // one ImgYFlipFilter.
            samples.add((System.currentTimeMillis() - start) + " "
                    + (movie.size() == 1 && movie.get(0) instanceof MVImgTexFilterBase) + " "
                    + (origin.size() == 1 && origin.get(0) instanceof ImgYFlipFilter));
            Thread.sleep(10);
        }
        return samples;
    }

    /** True when every sample between from and to ms reads state. */
    private static boolean holds(List<String> samples, long from, long to, String state) {
        int seen = 0;
        for (String s : samples) {
            // The elapsed time is everything before the first space, as sample writes it.
            long t = Long.parseLong(s.substring(0, s.indexOf(' ')));
            if (t >= from && t <= to) {
                seen++;
                if (!s.endsWith(state)) {
                    return false;
                }
            }
        }
        // Requiring at least one sample stops an empty window, such as one past the sampling time,
        // from passing.
        return seen > 0;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void templateFolderPlays() throws Exception {
        // The template folder holds the movie, the music and the config file, and the config names
        // the media by file name within the folder.
        File dir = folder.newFolder();
        Files.copy(new File(getClass().getResource("/video.mp4").toURI()).toPath(),
                new File(dir, "movie.mp4").toPath());
        Files.copy(new File(getClass().getResource("/av.mp4").toURI()).toPath(),
                new File(dir, "music.mp4").toPath());
        FileOutputStream out = new FileOutputStream(new File(dir, KSYMVInfo.CONFIG_FILE_NAME));
        // Filter 1 goes on track b at 0 ms and off at 600 ms. Filter 2, named by the
        // ImgYFlipFilter class, goes on track a at 300 ms and off at 900 ms. The asserted windows
        // keep clear of those times: only the first holds at 100–250, both at 400–500, only the
        // second at 700–800.
        out.write(("{\"ver\":\"1\",\"loop\":false,\"plat\":\"android\",\"duration\":1000,"
                + "\"movie\":\"movie.mp4\",\"music\":\"music.mp4\",\"filters\":["
                + "{\"vertex\":\"\",\"fragment\":\"uniform float timeInfo;\",\"name\":\"s\",\"fid\":1},"
                + "{\"vertex\":\"\",\"fragment\":\"\",\"name\":\""
                + ImgYFlipFilter.class.getName() + "\",\"fid\":2}],"
                + "\"animations\":{\"frames\":["
                + "{\"eid\":1,\"fid\":1,\"t\":0,\"vtrack\":\"b\",\"fs\":true,\"fdur\":500},"
                + "{\"eid\":2,\"fid\":2,\"t\":300,\"vtrack\":\"a\",\"fs\":true},"
                + "{\"eid\":1,\"fid\":1,\"t\":600,\"vtrack\":\"b\",\"fs\":false},"
                + "{\"eid\":2,\"fid\":2,\"t\":900,\"vtrack\":\"a\",\"fs\":false}]}}")
                .getBytes("UTF-8"));
        out.close();
        KSYMVInfo info = new KSYMVInfo(dir.getPath());
        // The parsed duration and fdur confirm the config was read as written before anything
        // plays.
        assertEquals(1000, info.duration);
        assertEquals(500, info.frames.get(0).fdur);
        CountingSink video = new CountingSink();
        CountingSink audio = new CountingSink();
        // The raw casts connect the Object-typed counting sinks to the typed source pins, which is
        // why the unchecked warning is suppressed.
        mv.getVideoSrcPin().connect((SinkPin) video);
        mv.getAudioSrcPin().connect((SinkPin) audio);

        mv.start(info);
        // 1250 ms covers the 1000 ms template plus a margin for it to stop.
        List<String> samples = sample(1250);
        assertTrue(samples.toString(), holds(samples, 100, 250, "true false"));
        assertTrue(samples.toString(), holds(samples, 400, 500, "true true"));
        assertTrue(samples.toString(), holds(samples, 700, 800, "false true"));
        assertTrue(video.frames.get() > 5);
        // the 1 s movie has ended and, with no loop, the template has stopped before the music's
        // end at 1.5 s
        int frames = audio.frames.get();
        assertTrue(frames > 20);
        // The count is read, then read again after 200 ms; an unchanged value means no audio frame
        // was delivered in between.
        Thread.sleep(200);
        assertEquals(frames, audio.frames.get());
    }

    /** A template without media: a movie-chain filter from its start, for the given duration. */
    private static KSYMVInfo filterOnly(long duration) {
        ArrayList<KSYMVFilterInfo> filters = new ArrayList<>();
        filters.add(new KSYMVFilterInfo("", "uniform float timeInfo;", "s", 1));
        ArrayList<KSYMVFrameInfo> frames = new ArrayList<>();
        frames.add(new KSYMVFrameInfo(1, 1, 0, KSYMVInfo.FILTER_VTRACK_VALUE_MOVIE, true));
        // Movie and music are null, which leaves only the filter, so the template can end only by
        // its duration.
        KSYMVInfo info = new KSYMVInfo("1", false, "android", null, null, filters, frames);
        info.duration = duration;
        return info;
    }

    @Test
    public void withoutMediaItStopsAtTheTemplatesDuration() throws Exception {
        // With duration 400 the filter must hold from 100 to 330 ms and be gone from 500 ms, which
        // leaves 70 ms and 100 ms of slack around the 400 ms end.
        mv.start(filterOnly(400));
        List<String> samples = sample(700);
        assertTrue(samples.toString(), holds(samples, 100, 330, "true false"));
        assertTrue(samples.toString(), holds(samples, 500, 700, "false false"));
    }

    /** A restart ends the movie and the duration timer of the template before it. */
    @Test
    @SuppressWarnings("unchecked")
    public void aRestartKeepsNothingOfTheTemplateBefore() throws Exception {
        CountingSink video = new CountingSink();
        mv.getVideoSrcPin().connect((SinkPin) video);
        // Duration 0, loop set and a real movie: this first template keeps producing video frames
        // until something stops it.
        KSYMVInfo movie = filterOnly(0);
        movie.loop = true;
        movie.movieInfo = new KSYMVAVInfo(new File(getClass().getResource("/video.mp4").toURI()).getPath(), true);
        mv.start(movie);
        // Waits up to 200 rounds of 50 ms, about 10 s, for three video frames, so a slow start
        // does not fail the test.
        for (int i = 0; i < 200 && video.frames.get() < 3; i++) {
            sample(50);
        }
        assertTrue(video.frames.get() >= 3);
        // Restarting with a media-free template must stop the looping movie: after 100 ms to
        // settle, the frame count must not change over the next 100 ms.
        mv.start(filterOnly(400));
        sample(100);
        int frames = video.frames.get();
        sample(100);
        assertEquals(frames, video.frames.get());
        // This third start comes about 200 ms after the second. Had the restart not cancelled the
        // second's 400 ms timer, it would fire about 200 ms into this run and empty the chain
        // inside the 100–330 ms window.
        mv.start(filterOnly(400));
        List<String> samples = sample(700);
        assertTrue(samples.toString(), holds(samples, 100, 330, "true false"));
        assertTrue(samples.toString(), holds(samples, 500, 700, "false false"));
    }
}
