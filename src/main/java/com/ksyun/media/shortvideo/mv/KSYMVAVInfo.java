package com.ksyun.media.shortvideo.mv;

public class KSYMVAVInfo {
    // The path of audio/video
    String path;
    // Whether or not to setLooping
    boolean loop;
    // The total duration
    long duration;
    // The start time
    long startTime;
    /**
     * Only path and loop are set here; duration and startTime stay at zero.
     */
    public KSYMVAVInfo(String path, boolean loop) {
        this.path = path;
        this.loop = loop;
    }
}
