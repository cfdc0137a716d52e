/*
 * Stand-in: part of a plain replacement for the com.meicam.sdk editing engine, which cannot be had.
 * Written from the callers in KMCShortVideo: only the members they use, working on a plain model.
 */
package com.meicam.sdk;

import android.graphics.Bitmap;

/** Hands out a frame-sized bitmap for a time inside the file; no pixels are decoded. */
public class NvsVideoFrameRetriever {
    private NvsAVFileInfo info;

    NvsVideoFrameRetriever(String path) {
        info = NvsAVFileInfo.read(path);
    }

    /** Null when the file has no video, the time lies outside it or the retriever is released. */
    public Bitmap getFrameAtTime(long time, int videoFrameHeightGrade) {
        if (info == null || info.getVideoStreamCount() == 0 || time < 0 || time > info.getDuration()) {
            return null;
        }
        NvsSize size = info.getVideoStreamDimension(0);
        return Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
    }

    public void release() {
        info = null;
    }
}
