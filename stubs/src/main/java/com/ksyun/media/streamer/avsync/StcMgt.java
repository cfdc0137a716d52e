// Stand-in for the streaming SDK's system time clock (com.ksyun.media.streamer.avsync), which cannot be had.
package com.ksyun.media.streamer.avsync;

/**
 * A clock in ms that starts at 0 when made.
 */
public class StcMgt {
    private final long mStartNs = System.nanoTime();

    public long getCurrentStc() {
        return (System.nanoTime() - mStartNs) / 1000000L;
    }
}
