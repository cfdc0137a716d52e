// Stand-in for the streaming SDK's audio speed filter (com.ksyun.media.streamer.filter.audio), which cannot be had.
// Plain stand-in: no time stretching, the samples are picked at the speed, which changes pitch.
package com.ksyun.media.streamer.filter.audio;

import com.ksyun.media.streamer.framework.AudioBufFrame;
import com.ksyun.media.streamer.framework.SinkPin;
import com.ksyun.media.streamer.framework.SrcPin;

/**
 * While started, each frame lasts 1 / speed as long and its pts is moved towards the first pts
 * seen since start by the same factor. While stopped, frames pass unchanged.
 */
public class AudioSpeedFilter {
    private final SrcPin<AudioBufFrame> mSrcPin = new SrcPin<>();
    private final SinkPin<AudioBufFrame> mSinkPin = new SpeedSinkPin();
    private float mSpeed = 1.0f;
    private boolean mStarted;
    private long mAnchorPts = Long.MIN_VALUE;

    public SinkPin<AudioBufFrame> getSinkPin() {
        return mSinkPin;
    }

    public SrcPin<AudioBufFrame> getSrcPin() {
        return mSrcPin;
    }

    public synchronized void setSpeed(float speed) {
        mSpeed = speed;
    }

    public synchronized void start() {
        mStarted = true;
        mAnchorPts = Long.MIN_VALUE;
    }

    public synchronized void stop() {
        mStarted = false;
    }

    private synchronized AudioBufFrame apply(AudioBufFrame frame) {
        if (!mStarted || mSpeed == 1.0f || mSpeed <= 0 || frame.buf == null) {
            return frame;
        }
        if (mAnchorPts == Long.MIN_VALUE) {
            mAnchorPts = frame.pts;
        }
        int channels = Math.max(1, frame.format.channels);
        short[] in = Pcm.read(frame.buf);
        int n = in.length / channels;
        int outN = (int) (n / mSpeed);
        short[] out = new short[outN * channels];
        for (int i = 0; i < outN; i++) {
            int src = Math.min(n - 1, (int) (i * mSpeed));
            System.arraycopy(in, src * channels, out, i * channels, channels);
        }
        long pts = mAnchorPts + (long) ((frame.pts - mAnchorPts) / mSpeed);
        AudioBufFrame outFrame = new AudioBufFrame(frame.format, Pcm.write(out, out.length), pts);
        outFrame.dts = pts;
        outFrame.flags = frame.flags;
        return outFrame;
    }

    private class SpeedSinkPin extends SinkPin<AudioBufFrame> {
        @Override
        public void onFormatChanged(Object format) {
            mSrcPin.onFormatChanged(format);
        }

        @Override
        public void onFrameAvailable(AudioBufFrame frame) {
            mSrcPin.onFrameAvailable(apply(frame));
        }

        @Override
        public void onDisconnect(boolean recursive) {
            super.onDisconnect(recursive);
            if (recursive) {
                mSrcPin.disconnect(true);
            }
        }
    }
}
