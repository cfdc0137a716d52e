package com.ksyun.media.shortvideo.mv;

import com.ksyun.media.streamer.filter.imgtex.ImgFilterBase;

/**
 * Use for configuring the frame info.
 */

public class KSYMVFrameInfo {
    // The unique id for filter
    public int fid;
    // The unique id for the same filter but different object.
    public int eid;
    // The start time for filter working
    public long t;
    // The source for filter wants to add
    public String vtrack;
    // Add or remove a filter
    public boolean fs;
    // The length of one round of the filter's time effect in ms, 0 for the filter's default
    public int fdur;
    // The current filter for configuring the frame
    public ImgFilterBase filter;

    /**
     * Initialization the class
     * @param eid To identify the same filter
     * @param fid A unique filter id
     * @param t The start time for applying the filter
     * @param vtrack The source for the filter to apply acting on
     * @param fs To decide add/remove the filter
     */
    public KSYMVFrameInfo(int eid, int fid, long t, String vtrack, boolean fs) {
        // filter starts null and is set when the frame is first added. Frames sharing an eid can
        // end up holding the same filter object. t is compared against milliseconds since playback
        // started.
        this.eid = eid;
        this.fid = fid;
        this.t = t;
        this.vtrack = vtrack;
        this.fs = fs;
    }
}
