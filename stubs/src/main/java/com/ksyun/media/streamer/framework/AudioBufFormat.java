// Stand-in for the streaming SDK's PCM format (com.ksyun.media.streamer.framework), which cannot be had.
package com.ksyun.media.streamer.framework;

/**
 * PCM format: sampleFormat uses the AVConst codes (1 is signed 16 bit), interleaved channels.
 */
public class AudioBufFormat {
    public int sampleFormat;
    public int sampleRate;
    public int channels;

    public AudioBufFormat(int sampleFormat, int sampleRate, int channels) {
        this.sampleFormat = sampleFormat;
        this.sampleRate = sampleRate;
        this.channels = channels;
    }
}
