/*
 * Checks how TransitionInfoControl turns a type, a length and an overlap into a filter and a
 * per-clip time window, and which gradient it reports inside that window. The info helper sets the
 * public fields and then calls configFilter, which builds the filter the assertions read.
 * updateFilterGradientValue returns -1 outside the window.
 */
package com.ksyun.media.shortvideo.transition;

import com.ksyun.media.shortvideo.filter.ImgEffectFilterBase;
import com.ksyun.media.streamer.util.gles.GLRender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TransitionInfoControlTest {
    private static TransitionInfoControl info(int type, long time, long overlap) {
        TransitionInfoControl info = new TransitionInfoControl();
        info.type = type;
        info.time = time;
        info.time_overlap = overlap;
        info.configFilter(new GLRender());
        return info;
    }

    @Test
    public void withoutOverlapTheWindowSplitsAroundTheCut() {
        // With no overlap, a 400 ms transition is split into 200 ms at the end of the first clip
        // and 200 ms at the start of the next.
        TransitionInfoControl info = info(TransitionInfoControl.TYPE_FADE, 400, 0);
        assertTrue(info.isTransferEnable());
        assertFalse(info.isOverlap());
        assertEquals(ImgEffectFilterBase.GRADIENT_FACTOR_SYMMETRIC,
                info.filter.getGradientFactorType());

        // the clip before the cut: its last 200 ms, gradient rising to 1
        info.configFilterTime("a.mp4", 1500);
        assertEquals(1500, info.first_media_duration);
        assertEquals(1300, info.start_filter_time);
        assertEquals(1500, info.stop_filter_time);
        // The window is half-open: 1299 and 1500 fall outside it, and 1300 is its first point. At
        // 1400 the window is 100 of its 200 ms in, which gives 0.5, and the same value is set on
        // the filter.
        assertEquals(-1, info.updateFilterGradientValue(1299), 0);
        assertEquals(0, info.updateFilterGradientValue(1300), 0);
        assertEquals(0.5f, info.updateFilterGradientValue(1400), 0.001f);
        assertEquals(0.5f, info.filter.getGradient(), 0.001f);
        assertEquals(-1, info.updateFilterGradientValue(1500), 0);

        // once the cut has passed, the clip after it: its first 200 ms, gradient falling back
        info.is_trans_switching = true;
        // With is_trans_switching set, this call treats the clip as the one after the cut, while
        // first_media_duration keeps the first clip's 1500.
        info.configFilterTime("b.mp4", 3000);
        assertEquals(1500, info.first_media_duration);
        assertEquals(0, info.start_filter_time);
        assertEquals(200, info.stop_filter_time);
        assertEquals(1, info.updateFilterGradientValue(0), 0);
        // At 50 of 200 ms the gradient has fallen by a quarter: 1 - 50/200 = 0.75.
        assertEquals(0.75f, info.updateFilterGradientValue(50), 0.001f);
        assertEquals(-1, info.updateFilterGradientValue(200), 0);
    }

    @Test
    public void withOverlapTheWindowIsTheSharedPart() {
        TransitionInfoControl info = info(TransitionInfoControl.TYPE_DISSOLVE, 400, 300);
        assertTrue(info.isOverlap());
        assertEquals(ImgEffectFilterBase.GRADIENT_FACTOR_FALL, info.filter.getGradientFactorType());
        info.configFilterTime("a.mp4", 1500);
        // With a 300 ms overlap the window is the last 300 ms of the first clip, 1200 to 1500, so
        // 1350, halfway, gives 0.5.
        assertEquals(1200, info.start_filter_time);
        assertEquals(1500, info.stop_filter_time);
        assertEquals(0.5f, info.updateFilterGradientValue(1350), 0.001f);
        // The gradient direction follows the type: fade is symmetric, dissolve falls and wipe
        // rises.
        assertEquals(ImgEffectFilterBase.GRADIENT_FACTOR_RISE,
                info(TransitionInfoControl.TYPE_WIPE, 400, 400).filter.getGradientFactorType());
    }

    @Test
    public void noTypeOrNoTimeMeansNoTransition() {
        TransitionInfoControl none = info(TransitionInfoControl.TYPE_NONE, 400, 0);
        assertFalse(none.isTransferEnable());
        assertNull(none.filter);
        none.configFilterTime("a.mp4", 1500);
        assertEquals(-1, none.updateFilterGradientValue(1400), 0);
        // A zero time disables the transition even with a real type.
        assertFalse(info(TransitionInfoControl.TYPE_FADE, 0, 0).isTransferEnable());
    }
}
