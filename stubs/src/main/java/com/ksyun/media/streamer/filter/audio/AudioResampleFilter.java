// Stand-in for the streaming SDK's resampler (com.ksyun.media.streamer.filter.audio), which cannot be had.
package com.ksyun.media.streamer.filter.audio;

import com.ksyun.media.streamer.framework.AudioBufFormat;
import com.ksyun.media.streamer.framework.AudioBufFrame;
import com.ksyun.media.streamer.framework.SinkPin;
import com.ksyun.media.streamer.framework.SrcPin;

/**
 * Converts 16 bit PCM to the output rate (linear interpolation, continuous across frames) and
 * channel count (mono is the mean of the input channels; more channels repeat the last input
 * one). Without an output format, or when it matches the input, frames pass unchanged.
 */
public class AudioResampleFilter {
    private final SrcPin<AudioBufFrame> mSrcPin = new SrcPin<>();
    private final SinkPin<AudioBufFrame> mSinkPin = new ResampleSinkPin();
    private AudioBufFormat mInFormat;
    private AudioBufFormat mOutFormat;
    private short[] mLast;
    private double mPos;

    public SinkPin<AudioBufFrame> getSinkPin() {
        return mSinkPin;
    }

    public SrcPin<AudioBufFrame> getSrcPin() {
        return mSrcPin;
    }

    public void setOutFormat(AudioBufFormat format) {
        synchronized (this) {
            mOutFormat = format;
            mLast = null;
            mPos = 0;
        }
        if (mInFormat != null) {
            mSrcPin.onFormatChanged(format);
        }
    }

    public void release() {
        mSrcPin.disconnect(true);
    }

    private synchronized boolean passThrough() {
        return mOutFormat == null || mInFormat == null
                || (mOutFormat.sampleRate == mInFormat.sampleRate
                && mOutFormat.channels == mInFormat.channels);
    }

    private synchronized AudioBufFrame convert(AudioBufFrame frame) {
        int inCh = Math.max(1, mInFormat.channels);
        int outCh = Math.max(1, mOutFormat.channels);
        short[] in = Pcm.read(frame.buf);
        int n = in.length / inCh;
        // channel mapping first, as frames of outCh samples
        float[] mapped = new float[n * outCh];
        for (int i = 0; i < n; i++) {
            for (int c = 0; c < outCh; c++) {
                float v;
                if (outCh == 1) {
                    v = 0;
                    for (int k = 0; k < inCh; k++) {
                        v += in[i * inCh + k];
                    }
                    v /= inCh;
                } else {
                    v = in[i * inCh + Math.min(c, inCh - 1)];
                }
                mapped[i * outCh + c] = v;
            }
        }
        double step = (double) mInFormat.sampleRate / mOutFormat.sampleRate;
        short[] out = new short[(int) ((n - mPos) / step + 2) * outCh];
        int count = 0;
        double pos = mPos;
        while (pos <= n - 1 && n > 0) {
            int i0 = (int) Math.floor(pos);
            double frac = pos - i0;
            for (int c = 0; c < outCh; c++) {
                float s0 = i0 < 0 ? (mLast != null ? mLast[c] : mapped[c]) : mapped[i0 * outCh + c];
                float s1 = i0 + 1 < n ? mapped[(i0 + 1) * outCh + c] : s0;
                out[count++] = Pcm.clip((float) (s0 + (s1 - s0) * frac));
            }
            pos += step;
        }
        if (n > 0) {
            mPos = pos - n;
            mLast = new short[outCh];
            for (int c = 0; c < outCh; c++) {
                mLast[c] = Pcm.clip(mapped[(n - 1) * outCh + c]);
            }
        }
        AudioBufFrame outFrame = new AudioBufFrame(mOutFormat, Pcm.write(out, count), frame.pts);
        outFrame.dts = frame.dts;
        outFrame.flags = frame.flags;
        return outFrame;
    }

    private class ResampleSinkPin extends SinkPin<AudioBufFrame> {
        @Override
        public void onFormatChanged(Object format) {
            synchronized (AudioResampleFilter.this) {
                mInFormat = (AudioBufFormat) format;
                mLast = null;
                mPos = 0;
            }
            mSrcPin.onFormatChanged(mOutFormat != null ? mOutFormat : format);
        }

        @Override
        public void onFrameAvailable(AudioBufFrame frame) {
            if (frame.buf == null || passThrough()) {
                mSrcPin.onFrameAvailable(frame);
            } else {
                mSrcPin.onFrameAvailable(convert(frame));
            }
        }

        @Override
        public void onDisconnect(boolean recursive) {
            super.onDisconnect(recursive);
            if (recursive) {
                release();
            }
        }
    }
}
