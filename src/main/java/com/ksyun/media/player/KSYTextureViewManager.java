/*
 * Singleton helper that configures a KSYTextureView by setting its decode mode and by wrapping the
 * small listener interfaces into the view's IMediaPlayer callbacks. Each adapter drops the
 * IMediaPlayer argument and forwards the remaining values. For error and info events, it hands the
 * listener's boolean back to the player. Several registration methods install adapters for the
 * same callback kinds: error, completion and prepared. So when more than one is called on a view,
 * the order of calls decides which adapter the view was given last.
 */
package com.ksyun.media.player;

public class KSYTextureViewManager {
    /**
     * Holds the only instance; stays null until the first GetInstance call.
     */
    private static KSYTextureViewManager instance = null;

    /**
     * Private so that instances come only from GetInstance.
     */
    private KSYTextureViewManager() {
    }

    public static KSYTextureViewManager GetInstance() {
        // Creates the instance on the first call; every later call returns that same object.
        if (instance == null) {
            instance = new KSYTextureViewManager();
        }
        return instance;
    }

    /**
     * Set hard decode
     *
     * @param videoView
     */
    public void setHardWareDecodeMode(KSYTextureView videoView) {
        // Passes the hardware mode straight to the view; this class checks no player state first.
        videoView.setDecodeMode(KSYMediaPlayer.KSYDecodeMode.KSY_DECODE_MODE_HARDWARE);
    }

    /**
     * Set soft decode
     *
     * @param videoView
     */
    public void setSoftWareDecodeMode(KSYTextureView videoView) {
        videoView.setDecodeMode(KSYMediaPlayer.KSYDecodeMode.KSY_DECODE_MODE_SOFTWARE);
    }

    /**
     * Set auto decode
     *
     * @param videoView
     */
    public void setAutoDecodeMode(KSYTextureView videoView) {
        videoView.setDecodeMode(KSYMediaPlayer.KSYDecodeMode.KSY_DECODE_MODE_AUTO);
    }

    /**
     * set PlayError and onCompletion Listener at one time
     *
     * @param videoView VideoView
     * @param listener  IKSYHandleListener
     */
    public void setKSYHandleListener(KSYTextureView videoView, final IKSYHandleListener listener) {
        // Both anonymous adapters capture the listener, so a null listener fails only when the
        // first event fires, not at registration.
        videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extro) {
                // The listener's return value goes back to the player unchanged as the error
                // callback's result.
                return listener.onError(what, extro);
            }
        });

        videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                listener.onCompletion();
            }
        });
    }

    /**
     * set PlayError Listener(set Once)
     *
     * @param videoView VideoView
     * @param listener  IKSYErrorListener
     */
    public void setOnErrorListener(KSYTextureView videoView, final IKSYErrorListener listener) {
        videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extro) {
                return listener.onError(what, extro);
            }
        });
    }


    /**
     * set PlayError and onPrepared Listener at one time
     *
     * @param videoView VideoView
     * @param listener  IKSYErrorListener
     */
    public void setOnPlayAndErrorListener(KSYTextureView videoView, final IKSYErrorListener listener) {
        // The listener here receives only error events, because the prepared adapter below
        // forwards nothing.
        videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extro) {
                return listener.onError(what, extro);
            }
        });

        // Installs an empty prepared handler, so prepared events delivered to this adapter reach
        // no caller code.
        videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                // nothing to do
            }
        });
    }

    /**
     * Wires seven callbacks of the event interface in one call, overlapping the error and
     * completion adapters set by the other methods.
     */
    public void setAzEventListener(KSYTextureView videoView, final IAzErrorEventListener listener) {
        videoView.setOnBufferingUpdateListener(new IMediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(IMediaPlayer mp, int percent) {
                // Per the interface contract, percent runs from 0 to 100.
                listener.onBufferingUpdate(percent);
            }
        });

        videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                listener.onPrepared();
            }
        });

        videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                listener.onCompletion();
            }
        });

        videoView.setOnSeekCompleteListener(new IMediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(IMediaPlayer mp) {
                listener.onSeekComplete();
            }
        });

        videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extro) {
                return listener.onError(what, extro);
            }
        });

        videoView.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer mp, int what, int extro) {
                // As with errors, the listener's boolean is returned to the player as the info
                // result.
                return listener.onInfo(what, extro);
            }
        });

        videoView.setOnVideoSizeChangedListener(new IMediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen) {
                // Forwards the size and the sample aspect ratio as numerator and denominator, for
                // example 1 and 1 for square pixels.
                listener.onVideoSizeChanged(width, height, sarNum, sarDen);
            }
        });

    }
}
