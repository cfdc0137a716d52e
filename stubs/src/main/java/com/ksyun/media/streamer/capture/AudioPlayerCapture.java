// Stand-in for the streaming SDK's AudioPlayerCapture (com.ksyun.media.streamer.capture), which cannot be had.
package com.ksyun.media.streamer.capture;

import android.content.Context;

import com.ksyun.media.player.IMediaPlayer;
import com.ksyun.media.player.KSYMediaPlayer;
import com.ksyun.media.streamer.framework.AVConst;
import com.ksyun.media.streamer.framework.AudioBufFormat;
import com.ksyun.media.streamer.framework.AudioBufFrame;
import com.ksyun.media.streamer.framework.SrcPin;

import java.nio.ByteBuffer;

/**
 * Plays a music file through the player stand-in and sends its PCM into mSrcPin, each frame
 * stamped with the time of its first sample.
 */
public class AudioPlayerCapture {
    public SrcPin<AudioBufFrame> mSrcPin = new SrcPin<>();
    private final KSYMediaPlayer mPlayer;
    private AudioBufFormat mFormat;
    private String mPath;
    private boolean mLoop;

    public AudioPlayerCapture(Context context) {
        mPlayer = new KSYMediaPlayer.Builder(context).build();
        mPlayer.setOnAudioPCMAvailableListener(new KSYMediaPlayer.OnAudioPCMListener() {
            @Override
            public void onAudioPCMAvailable(IMediaPlayer mp, ByteBuffer buffer, long pts,
                                            int channels, int sampleRate, int sampleFormat) {
                if (mFormat == null || mFormat.sampleRate != sampleRate
                        || mFormat.channels != channels || mFormat.sampleFormat != sampleFormat) {
                    mFormat = new AudioBufFormat(sampleFormat, sampleRate, channels);
                    mSrcPin.onFormatChanged(mFormat);
                }
                long start = pts - buffer.remaining() / AVConst.getBytesPerSample(sampleFormat)
                        / channels * 1000L / sampleRate;
                mSrcPin.onFrameAvailable(new AudioBufFrame(mFormat, buffer, Math.max(start, 0)));
            }
        });
    }

    public KSYMediaPlayer getMediaPlayer() {
        return mPlayer;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        mPlayer.setOnCompletionListener(listener);
    }

    /** Plays the file from its start; with loop it starts over at each end. */
    public void start(String path, boolean loop) {
        mPath = path;
        mLoop = loop;
        mPlayer.reset();
        mPlayer.setLooping(loop);
        try {
            mPlayer.setDataSource(path);
        } catch (Exception e) {
            return;
        }
        mPlayer.prepareAsync();
    }

    public void restart() {
        if (mPath != null) {
            start(mPath, mLoop);
        }
    }

    public void stop() {
        mPlayer.stop();
    }

    public void release() {
        mPlayer.release();
        mSrcPin.disconnect(true);
    }
}
