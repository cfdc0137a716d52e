/*
 * Stand-in: part of a plain replacement for the com.meicam.sdk editing engine, which cannot be had.
 * Written from the callers in KMCShortVideo: only the members they use, working on a plain model.
 */
package com.meicam.sdk;

public class NvsAudioClip extends NvsClip {
    NvsAudioClip(String filePath, long fileDuration) {
        super(filePath, fileDuration);
    }
}
