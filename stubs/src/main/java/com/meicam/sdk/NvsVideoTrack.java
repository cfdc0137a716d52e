/*
 * Stand-in: part of a plain replacement for the com.meicam.sdk editing engine, which cannot be had.
 * Written from the callers in KMCShortVideo: only the members they use, working on a plain model.
 */
package com.meicam.sdk;

public class NvsVideoTrack extends NvsTrack<NvsVideoClip> {
    private final NvsAssetPackageManager assets;

    NvsVideoTrack(NvsAssetPackageManager assets) {
        this.assets = assets;
    }

    /** Only files with a video stream make video clips. */
    @Override
    NvsVideoClip createClip(String filePath) {
        NvsAVFileInfo info = NvsAVFileInfo.read(filePath);
        if (info == null || info.getVideoStreamCount() == 0) {
            return null;
        }
        return new NvsVideoClip(filePath, info.getDuration(), assets);
    }
}
