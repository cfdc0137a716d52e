// Stand-in for the player SDK's KSYTextureView, which cannot be had (see the class comment below).
package com.ksyun.media.player;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

/**
 * Stand-in for the player SDK's KSYTextureView: a TextureView that owns a KSYMediaPlayer
 * stand-in, hands it the view's surface and passes its settings and listeners on to it, so the
 * player's events reach the listeners with the player as their first argument.
 */
public class KSYTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    private final KSYMediaPlayer player;

    public KSYTextureView(Context context) {
        super(context);
        player = new KSYMediaPlayer.Builder(context).build();
        setSurfaceTextureListener(this);
    }

    public KSYMediaPlayer getMediaPlayer() {
        return player;
    }

    public void setDecodeMode(KSYMediaPlayer.KSYDecodeMode mode) {
        player.setDecodeMode(mode);
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
        player.setOnPreparedListener(l);
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener l) {
        player.setOnCompletionListener(l);
    }

    public void setOnBufferingUpdateListener(IMediaPlayer.OnBufferingUpdateListener l) {
        player.setOnBufferingUpdateListener(l);
    }

    public void setOnSeekCompleteListener(IMediaPlayer.OnSeekCompleteListener l) {
        player.setOnSeekCompleteListener(l);
    }

    public void setOnVideoSizeChangedListener(IMediaPlayer.OnVideoSizeChangedListener l) {
        player.setOnVideoSizeChangedListener(l);
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener l) {
        player.setOnErrorListener(l);
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener l) {
        player.setOnInfoListener(l);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        player.setSurface(new Surface(texture));
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        player.setSurface(null);
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
