/*
 * Stand-in: part of a plain replacement for the com.meicam.sdk editing engine, which cannot be had.
 * Written from the callers in KMCShortVideo: only the members they use, working on a plain model.
 */
package com.meicam.sdk;

import java.util.ArrayList;
import java.util.List;

/** Clips laid end to end from time 0; the track's length is the sum of its clips' lengths. */
public abstract class NvsTrack<C extends NvsClip> {
    final List<C> clips = new ArrayList<>();

    /** A clip for a readable media file, or null. */
    abstract C createClip(String filePath);

    public C appendClip(String filePath) {
        return insertClip(filePath, clips.size());
    }

    /** Inserts a clip before the one at clipIndex (index = clip count appends); null for a bad index or file. */
    public C insertClip(String filePath, int clipIndex) {
        if (clipIndex < 0 || clipIndex > clips.size()) {
            return null;
        }
        C clip = createClip(filePath);
        if (clip != null) {
            clips.add(clipIndex, clip);
        }
        return clip;
    }

    /** Removes a clip; the clips after it close the gap (keepSpace is not modelled). */
    public boolean removeClip(int clipIndex, boolean keepSpace) {
        if (clipIndex < 0 || clipIndex >= clips.size()) {
            return false;
        }
        clips.remove(clipIndex);
        return true;
    }

    public boolean removeAllClips() {
        clips.clear();
        return true;
    }

    public int getClipCount() {
        return clips.size();
    }

    public C getClipByIndex(int clipIndex) {
        return clipIndex < 0 || clipIndex >= clips.size() ? null : clips.get(clipIndex);
    }

    public long getDuration() {
        long duration = 0;
        for (C clip : clips) {
            duration += clip.getDuration();
        }
        return duration;
    }
}
