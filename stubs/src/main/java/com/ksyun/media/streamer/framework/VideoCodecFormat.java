// Stand-in for the streaming SDK's video codec format (com.ksyun.media.streamer.framework), which cannot be had.
package com.ksyun.media.streamer.framework;

/**
 * Video encoder settings: codec id, size, bitrate in bits per second (0 means crf mode).
 */
public class VideoCodecFormat {
    public int codecId;
    public int width;
    public int height;
    public int bitrate;
    public int crf;
    public float frameRate;
    public float iFrameInterval;
    public boolean liveStreaming;
    public int scene;
    public int profile;

    public VideoCodecFormat(int codecId, int width, int height, int bitrate) {
        this.codecId = codecId;
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
    }
}
