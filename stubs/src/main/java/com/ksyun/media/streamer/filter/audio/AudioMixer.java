// Stand-in for the streaming SDK's audio mixer (com.ksyun.media.streamer.filter.audio), which cannot be had.
package com.ksyun.media.streamer.filter.audio;

import com.ksyun.media.streamer.framework.AudioBufFormat;
import com.ksyun.media.streamer.framework.AudioBufFrame;
import com.ksyun.media.streamer.framework.SinkPin;
import com.ksyun.media.streamer.framework.SrcPin;

import java.util.ArrayDeque;

/**
 * Mixes 16 bit PCM inputs. Input 0 is the main one: each of its frames leaves with its pts and
 * format, carrying the sum of its samples and the samples queued from the other inputs, each
 * scaled by its input's left and right volume and clipped. At most one second is queued per input.
 */
public class AudioMixer {
    private static final int SINK_PIN_NUM = 8;

    private final SrcPin<AudioBufFrame> mSrcPin = new SrcPin<>();
    private final MixerSinkPin[] mSinkPins = new MixerSinkPin[SINK_PIN_NUM];
    private final float[][] mVolumes = new float[SINK_PIN_NUM][];
    private final int mMainSinkPinIndex = 0;

    public AudioMixer() {
        for (int i = 0; i < SINK_PIN_NUM; i++) {
            mSinkPins[i] = new MixerSinkPin(i);
            mVolumes[i] = new float[]{1.0f, 1.0f};
        }
    }

    public SinkPin<AudioBufFrame> getSinkPin(int index) {
        return mSinkPins[index];
    }

    public SrcPin<AudioBufFrame> getSrcPin() {
        return mSrcPin;
    }

    public void setInputVolume(int index, float volume) {
        setInputVolume(index, volume, volume);
    }

    public synchronized void setInputVolume(int index, float leftVolume, float rightVolume) {
        mVolumes[index] = new float[]{leftVolume, rightVolume};
    }

    private synchronized AudioBufFrame mix(AudioBufFrame frame) {
        AudioBufFormat format = frame.format;
        short[] samples = Pcm.read(frame.buf);
        int channels = Math.max(1, format.channels);
        float[] mixed = new float[samples.length];
        for (int i = 0; i < samples.length; i++) {
            mixed[i] = samples[i] * mVolumes[mMainSinkPinIndex][i % channels == 1 ? 1 : 0];
        }
        for (int in = 0; in < SINK_PIN_NUM; in++) {
            if (in == mMainSinkPinIndex) {
                continue;
            }
            ArrayDeque<Short> queue = mSinkPins[in].mQueue;
            for (int i = 0; i < mixed.length && !queue.isEmpty(); i++) {
                mixed[i] += queue.poll() * mVolumes[in][i % channels == 1 ? 1 : 0];
            }
        }
        short[] out = new short[mixed.length];
        for (int i = 0; i < mixed.length; i++) {
            out[i] = Pcm.clip(mixed[i]);
        }
        AudioBufFrame outFrame = new AudioBufFrame(format, Pcm.write(out, out.length), frame.pts);
        outFrame.dts = frame.dts;
        outFrame.flags = frame.flags;
        return outFrame;
    }

    private synchronized void queue(MixerSinkPin pin, AudioBufFrame frame) {
        AudioBufFormat format = frame.format;
        int max = format == null ? 48000 * 2 : format.sampleRate * Math.max(1, format.channels);
        for (short s : Pcm.read(frame.buf)) {
            pin.mQueue.add(s);
        }
        while (pin.mQueue.size() > max) {
            pin.mQueue.poll();
        }
    }

    private class MixerSinkPin extends SinkPin<AudioBufFrame> {
        private final int mIndex;
        private final ArrayDeque<Short> mQueue = new ArrayDeque<>();

        MixerSinkPin(int index) {
            mIndex = index;
        }

        @Override
        public void onFormatChanged(Object format) {
            if (mIndex == mMainSinkPinIndex) {
                mSrcPin.onFormatChanged(format);
            }
        }

        @Override
        public void onFrameAvailable(AudioBufFrame frame) {
            if (mIndex != mMainSinkPinIndex) {
                if (frame.buf != null) {
                    queue(this, frame);
                }
            } else if (frame.buf == null) {
                mSrcPin.onFrameAvailable(frame);
            } else {
                mSrcPin.onFrameAvailable(mix(frame));
            }
        }

        @Override
        public void onDisconnect(boolean recursive) {
            super.onDisconnect(recursive);
            synchronized (AudioMixer.this) {
                mQueue.clear();
            }
            if (recursive && mIndex == mMainSinkPinIndex) {
                mSrcPin.disconnect(true);
            }
        }
    }
}
