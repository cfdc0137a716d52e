/*
 * Checks that the KSYTextureViewManager singleton forwards decode-mode settings and listener
 * registrations to a view's media player. Each test plays either a bundled 160x120 clip or a path
 * that does not exist, and it records the callbacks that reach the registered listener. Callbacks
 * can arrive off the test thread, so results are kept in a thread-safe list and the tests block on
 * latches with five-second limits.
 */
package com.ksyun.media.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class KSYTextureViewManagerTest {
    /**
     * The same manager object serves every test, so a test must give it a fresh view to keep
     * earlier listeners out.
     */
    private final KSYTextureViewManager manager = KSYTextureViewManager.GetInstance();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final CountDownLatch completed = new CountDownLatch(1);
    private KSYTextureView view;

    @Before
    public void setUp() {
        view = new KSYTextureView(RuntimeEnvironment.getApplication());
    }

    private void play(String resource) throws Exception {
        // A null resource selects a path that does not exist, which makes the player fail and
        // report an error.
        String path = resource == null ? "/no/such/file.mp4"
                : new File(getClass().getResource(resource).toURI()).getPath();
        view.getMediaPlayer().setDataSource(path);
        // Playing at four times speed shortens the time the clip needs to reach completion within
        // the five-second waits.
        view.getMediaPlayer().setSpeed(4);
        view.getMediaPlayer().prepareAsync();
    }

    @Test
    public void decodeModeCallsSetTheViewsMode() {
        manager.setHardWareDecodeMode(view);
        assertEquals(KSYMediaPlayer.KSYDecodeMode.KSY_DECODE_MODE_HARDWARE,
                view.getMediaPlayer().getDecodeMode());
        manager.setSoftWareDecodeMode(view);
        assertEquals(KSYMediaPlayer.KSYDecodeMode.KSY_DECODE_MODE_SOFTWARE,
                view.getMediaPlayer().getDecodeMode());
        manager.setAutoDecodeMode(view);
        assertEquals(KSYMediaPlayer.KSYDecodeMode.KSY_DECODE_MODE_AUTO,
                view.getMediaPlayer().getDecodeMode());
    }

    @Test
    public void azListenerReceivesEveryPlayerEvent() throws Exception {
        manager.setAzEventListener(view, new IAzErrorEventListener() {
            public void onVideoSizeChanged(int w, int h, int sarNum, int sarDen) {
                events.add("size " + w + "x" + h + " " + sarNum + ":" + sarDen);
            }

            public void onPrepared() {
                events.add("prepared");
                // Seeking to 1000 from inside onPrepared is what puts "seek" between "prepared"
                // and "completion" in the asserted order.
                view.getMediaPlayer().seekTo(1000);
            }

            public void onCompletion() {
                events.add("completion");
                completed.countDown();
            }

            public void onSeekComplete() {
                events.add("seek");
            }

            public void onBufferingUpdate(int percent) {
                events.add("buffering " + percent);
            }

            public boolean onInfo(int what, int extra) {
                events.add("info " + what + " " + extra);
                return true;
            }

            public boolean onError(int what, int extra) {
                events.add("error");
                return true;
            }
        });
        play("/av.mp4");
        assertTrue(completed.await(5, TimeUnit.SECONDS));
        // The exact list fixes both the arguments and the order: size, info and buffering come
        // before prepared, and no error appears.
        assertEquals("[size 160x120 1:1, info 10001 0, buffering 100, prepared, seek, completion]",
                events.toString());
    }

    /** The player reports completion after an error only when the error listener returns false. */
    @Test
    public void errorResultGoesBackToThePlayer() throws Exception {
        for (final boolean handled : new boolean[]{false, true}) {
            // Each round needs a new view so the first round's listener and player state do not
            // leak into the second round.
            setUp();
            events.clear();
            final CountDownLatch errored = new CountDownLatch(1);
            manager.setKSYHandleListener(view, new IKSYHandleListener() {
                public void onCompletion() {
                    events.add("completion");
                }

                public boolean onError(int what, int extra) {
                    events.add("error " + what + " " + extra);
                    errored.countDown();
                    return handled;
                }
            });
            play(null);
            assertTrue(errored.await(5, TimeUnit.SECONDS));
            // Gives the player time to post a completion that may follow the error before the list
            // is compared.
            Thread.sleep(100);
            assertEquals(handled ? "[error 1 -1004]" : "[error 1 -1004, completion]",
                    events.toString());
        }
    }

    @Test
    public void errorOnlyListenersReceiveErrors() throws Exception {
        // events is never cleared here, so the final assert sees one error from each registration
        // method in turn.
        for (int i = 0; i < 2; i++) {
            setUp();
            final CountDownLatch errored = new CountDownLatch(1);
            IKSYErrorListener listener = new IKSYErrorListener() {
                public boolean onError(int what, int extra) {
                    events.add("error " + what + " " + extra);
                    errored.countDown();
                    return true;
                }
            };
            if (i == 0) {
                manager.setOnErrorListener(view, listener);
            } else {
                manager.setOnPlayAndErrorListener(view, listener);
            }
            play(null);
            assertTrue(errored.await(5, TimeUnit.SECONDS));
        }
        assertEquals("[error 1 -1004, error 1 -1004]", events.toString());
    }
}
