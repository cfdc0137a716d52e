/*
 * Checks KSYVideoSurface against a prepared 160x120 clip in a view laid out at 1080x1920. The
 * scaling-mode and rotation tests read the resulting placement back through the view's transform
 * matrix. The other tests cover how the view keeps its SurfaceTexture and Surface across detach,
 * reattach and release, and the size of a captured frame. setUp blocks until the player is
 * prepared, so the video size is known before any transform is computed.
 */
package com.ksyun.media.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class KSYVideoSurfaceTest {
    private KSYVideoSurface view;
    private KSYMediaPlayer player;

    @Before
    public void setUp() throws Exception {
        view = new KSYVideoSurface(RuntimeEnvironment.getApplication());
        // The transform is worked out against the view's size, so a layout is needed before any
        // scaling call.
        view.layout(0, 0, 1080, 1920);
        // a 160x120 video
        player = new KSYMediaPlayer.Builder(RuntimeEnvironment.getApplication()).build();
        player.setDataSource(new File(getClass().getResource("/av.mp4").toURI()).getPath());
        // Preparing without autoplay keeps the player still; the tests only need the video size
        // and one frame.
        player.shouldAutoPlay(false);
        final CountDownLatch prepared = new CountDownLatch(1);
        player.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            public void onPrepared(IMediaPlayer mp) {
                prepared.countDown();
            }
        });
        player.prepareAsync();
        assertTrue(prepared.await(5, TimeUnit.SECONDS));
    }

    /** Where the view's picture lands on screen. */
    private String shown() {
        RectF rect = new RectF(0, 0, 1080, 1920);
        // Mapping the whole view rectangle through the matrix gives the on-screen rectangle the
        // picture fills.
        view.getTransform(new Matrix()).mapRect(rect);
        return Math.round(rect.left) + "," + Math.round(rect.top) + " " + Math.round(rect.right)
                + "," + Math.round(rect.bottom);
    }

    @Test
    public void scalingModeAndRotationSetTheTransform() {
        view.setVideoScalingMode(player, 1);
        // 160x120 scaled by 1080 / 160 = 6.75 becomes 1080x810, centred vertically at (1920 - 810)
        // / 2 = 555.
        assertEquals("0,555 1080,1365", shown());
        view.setVideoScalingMode(player, 2);
        // Scaled by 1920 / 120 = 16 to 2560x1920 and centred horizontally, so (1080 - 2560) / 2 =
        // -740 overhangs each side.
        assertEquals("-740,0 1820,1920", shown());
        view.setVideoScalingMode(player, 0);
        // Unscaled and centred: (1080 - 160) / 2 = 460 and (1920 - 120) / 2 = 900.
        assertEquals("460,900 620,1020", shown());
        view.setVideoScalingMode(player, 1);
        assertTrue(view.setRotateDegree(player, 90));
        // Turned 90 degrees the picture is 120x160; scaled by 1080 / 120 = 9 it is 1080x1440, with
        // top at (1920 - 1440) / 2 = 240.
        assertEquals("0,240 1080,1680", shown());
    }

    @Test
    public void disabledVideoKeepsItsTransform() {
        view.setVideoScalingMode(player, 1);
        view.setVideoEnabled(false);
        // With video disabled, rotation reports false and later scaling calls leave the mode-1
        // transform in place.
        assertFalse(view.setRotateDegree(player, 90));
        view.setVideoScalingMode(player, 2);
        assertEquals("0,555 1080,1365", shown());
    }

    @Test
    public void textureIsKeptAcrossDetachAndReattachUntilRelease() {
        final List<String> calls = new ArrayList<>();
        view.getSurfaceHolder().addCallback(new SurfaceHolder.Callback() {
            public void surfaceCreated(SurfaceHolder holder) {
                calls.add("created");
            }

            public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
                calls.add("changed");
            }

            public void surfaceDestroyed(SurfaceHolder holder) {
                calls.add("destroyed");
            }
        });
        view.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int w, int h) {
                calls.add("app available");
            }

            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int w, int h) {
            }

            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                calls.add("app destroyed");
                return true;
            }

            public void onSurfaceTextureUpdated(SurfaceTexture texture) {
            }
        });
        SurfaceTexture first = new SurfaceTexture(1);
        view.onSurfaceTextureAvailable(first, 1080, 1920);
        Surface surface = view.getSurfaceHolder().getSurface();
        // Returning false keeps the view's texture alive while the holder and app listeners are
        // still told it is gone.
        assertFalse(view.onSurfaceTextureDestroyed(first));
        view.onSurfaceTextureAvailable(new SurfaceTexture(2), 1080, 1920);
        // The view keeps the first texture and surface over the one offered on reattach, but the
        // callbacks run again.
        assertSame(first, view.getSurfaceTexture());
        assertSame(surface, view.getSurfaceHolder().getSurface());
        assertEquals("[created, app available, destroyed, app destroyed, created, app available]", calls.toString());
        assertSame(view, view.getSurfaceHolder().getView());
        view.release();
        // release detaches the holder from the view.
        assertEquals(null, view.getSurfaceHolder().getView());
        // a texture given after the release is kept, with a new surface
        SurfaceTexture third = new SurfaceTexture(3);
        view.onSurfaceTextureAvailable(third, 1080, 1920);
        // The package-private field is read directly, because after release the view keeps the new
        // texture and builds a new surface for it.
        assertSame(third, view.surfaceTexture);
        assertNotSame(surface, view.getSurfaceHolder().getSurface());
    }

    @Test
    public void captureFrameHasTheVideoSize() {
        view.setSurfaceTexture(new SurfaceTexture(1));
        // The bitmap takes the video's 160x120 size rather than the view's size.
        Bitmap bitmap = view.captureFrame(player);
        assertEquals(160, bitmap.getWidth());
        assertEquals(120, bitmap.getHeight());
    }
}
