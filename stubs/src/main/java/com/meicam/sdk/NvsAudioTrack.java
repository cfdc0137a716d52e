/*
 * Stand-in: part of a plain replacement for the com.meicam.sdk editing engine, which cannot be had.
 * Written from the callers in KMCShortVideo: only the members they use, working on a plain model.
 */
package com.meicam.sdk;

public class NvsAudioTrack extends NvsTrack<NvsAudioClip> {
    /** Only files with an audio stream make audio clips. */
    @Override
    NvsAudioClip createClip(String filePath) {
        NvsAVFileInfo info = NvsAVFileInfo.read(filePath);
        if (info == null || info.getAudioStreamCount() == 0) {
            return null;
        }
        return new NvsAudioClip(filePath, info.getDuration());
    }
}
