// Stand-in for the streaming SDK's audio codec format (com.ksyun.media.streamer.framework), which cannot be had.
package com.ksyun.media.streamer.framework;

/**
 * Audio encoder settings: codec id (256 is AAC), PCM layout, bitrate in bits per second.
 */
public class AudioCodecFormat {
    public int codecId;
    public int sampleFormat;
    public int sampleRate;
    public int channels;
    public int bitrate;
    public int profile;

    public AudioCodecFormat(int codecId, int sampleFormat, int sampleRate, int channels,
                            int bitrate) {
        this.codecId = codecId;
        this.sampleFormat = sampleFormat;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.bitrate = bitrate;
    }
}
