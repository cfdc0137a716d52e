/*
 * Tests the filter's timer through a subclass that records every setTimeInfo value. Time must
 * advance in steps of 1/50 and wrap to 0 after 50 steps, and stopping must reset it to 0. Starting
 * twice must leave no timer running after a single stop. timeInfo must take effect only when the
 * fragment shader declares that uniform. The timer thread writes the recorded list while the test
 * thread reads it, hence the CopyOnWriteArrayList.
 */
package com.ksyun.media.shortvideo.mv;

import com.ksyun.media.streamer.framework.ImgTexFormat;
import com.ksyun.media.streamer.framework.ImgTexFrame;
import com.ksyun.media.streamer.framework.SrcPin;
import com.ksyun.media.streamer.util.gles.GLRender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class MVImgTexFilterBaseTest {
    static class Recording extends MVImgTexFilterBase {
        final List<Float> times = new CopyOnWriteArrayList<>();

        Recording() {
            super(new GLRender());
        }

        @Override
        public void setTimeInfo(float t) {
            // Records first, then delegates, so the base behaviour is unchanged.
            times.add(t);
            super.setTimeInfo(t);
        }
    }

    @Test
    public void timeStepsBy50thsAndWrapsEachSecond() throws Exception {
        Recording filter = new Recording();
        filter.startFilterTime();
        long end = System.currentTimeMillis() + 10000;
        // 52 values cover one full wrap: indices 0 to 49 and then 50 and 51, which read 0 and 0.02
        // again.
        while (filter.times.size() < 52 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        filter.stopFilterTime();
        // Gives the timer time to deliver the reset after stop.
        Thread.sleep(60);
        List<Float> times = filter.times;
        assertTrue(times.size() >= 52);
        for (int i = 0; i < 52; i++) {
            // Value i must be (i % 50) / 50; for example 49 gives 0.98 and 50 gives 0.
            assertEquals((i % 50) / 50f, times.get(i), 1e-5f);
        }
        // stopping resets the time to 0
        assertTrue(times.subList(52, times.size()).contains(0f));

        int before = times.size();
        // A restart must begin again from 0 rather than continue where it stopped.
        filter.startFilterTime();
        while (times.size() == before && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        filter.stopFilterTime();
        assertEquals(0f, times.get(before), 0f);
    }

    @Test
    public void startingAgainLeavesNoTimerRunningAfterStop() throws Exception {
        Recording filter = new Recording();
        filter.startFilterTime();
        // A second start with no stop in between, yet the single stop below must silence every
        // timer.
        filter.startFilterTime();
        filter.stopFilterTime();
        Thread.sleep(60);
        int stopped = filter.times.size();
        // No new values over a further 100 ms means nothing is still ticking.
        Thread.sleep(100);
        assertEquals(stopped, filter.times.size());
    }

    @Test
    public void timeInfoTakesEffectOnlyWhenTheShaderHasIt() {
        assertTrue(drawOnce("uniform float timeInfo;\nvoid main() {}\n").effectTimeInfo());
        assertFalse(drawOnce("void main() {}\n").effectTimeInfo());
    }

    /**
     * Gives the filter the fragment, then pushes a 16x16 format and one frame through a connected
     * source pin into its sink pin.
     */
    private static MVImgTexFilterBase drawOnce(String fragment) {
        MVImgTexFilterBase filter = new MVImgTexFilterBase(new GLRender());
        filter.setFragment(fragment);
        SrcPin<ImgTexFrame> in = new SrcPin<>();
        in.connect(filter.getSinkPin());
        ImgTexFormat format = new ImgTexFormat(1, 16, 16);
        in.onFormatChanged(format);
        in.onFrameAvailable(new ImgTexFrame(format, 1, null, 0));
        return filter;
    }
}
