// Stand-in for the streaming SDK's media description (com.ksyun.media.streamer.util), which cannot be had.
package com.ksyun.media.streamer.util;

/**
 * What a demuxer found in a file. Times are in ms; a codec parameter pointer of 0 means the
 * stream is missing.
 */
public class MediaInfo {
    public int duration;
    public long startTimeStamp;
    public boolean isOnlyAudio;
    public boolean isOnlyVideo;

    public int videoCodecId;
    public long videoCodecParPtr;
    public int width;
    public int height;
    public int degree;
    public int frameRate;
    public int videoBitrate;

    public int auidoCodecId;
    public long audioCodecParPtr;
    public int sampleFormat;
    public int sampleRate;
    public int channels;
    public int audioBitrate;
}
