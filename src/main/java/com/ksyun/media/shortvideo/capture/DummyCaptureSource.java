/*
 * start announces the PCM format on audioSrcPin. Each setVideoPts call then catches the audio up
 * to that video time, and stop closes the stream. All three are synchronized; calls before start
 * or after stop do nothing.
 */
package com.ksyun.media.shortvideo.capture;

import com.ksyun.media.streamer.framework.AudioBufFormat;
import com.ksyun.media.streamer.framework.AudioBufFrame;
import com.ksyun.media.streamer.framework.SrcPin;

import java.nio.ByteBuffer;

/**
 * 虚拟音频源: stands in for the audio of a source that has none. Once started it sends silent
 * 16-bit PCM frames, 1024 samples each, whose pts follow the video pts given to setVideoPts;
 * stop sends an end-of-stream frame (flag 4).
 */
public class DummyCaptureSource {
    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNELS = 2;
    private static final int SAMPLES_PER_FRAME = 1024;

    public SrcPin<AudioBufFrame> audioSrcPin = new SrcPin<>();

    private final AudioBufFormat format = new AudioBufFormat(1, SAMPLE_RATE, CHANNELS);
    private boolean started = false;
    private long sentSamples;
    private long firstPts = -1;

    public synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        sentSamples = 0;
        // Reset so that the first video pts after this start becomes the audio start time.
        firstPts = -1;
        audioSrcPin.onFormatChanged(format);
    }

    /**
     * Sends the silent frames whose pts lie at or before the video pts.
     */
    public synchronized void setVideoPts(long pts) {
        if (!started) {
            return;
        }
        if (firstPts < 0) {
            firstPts = pts;
        }
        // Example: with a first pts of 0, setVideoPts(100) sends frames at 0, 23, 46, 69 and 92
        // ms, since 1024 samples at 44100 Hz is about 23.2 ms. The next frame, at 116, waits.
        while (nextPts() <= pts) {
            AudioBufFrame frame = new AudioBufFrame(format,
                    ByteBuffer.allocate(SAMPLES_PER_FRAME * CHANNELS * 2), nextPts());
            sentSamples += SAMPLES_PER_FRAME;
            audioSrcPin.onFrameAvailable(frame);
        }
    }

    public synchronized void stop() {
        if (!started) {
            return;
        }
        started = false;
        // The end frame's pts is where the next frame would have started. If no video pts was
        // seen, firstPts is still -1 and the max makes it start at 0.
        AudioBufFrame frame = new AudioBufFrame(format, null, Math.max(firstPts, 0)
                + sentSamples * 1000 / SAMPLE_RATE);
        frame.flags |= 4;
        audioSrcPin.onFrameAvailable(frame);
    }

    private long nextPts() {
        return firstPts + sentSamples * 1000 / SAMPLE_RATE;
    }
}
