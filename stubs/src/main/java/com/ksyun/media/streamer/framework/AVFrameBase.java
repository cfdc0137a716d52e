// Stand-in for the streaming SDK's frame base class (com.ksyun.media.streamer.framework), which cannot be had.
package com.ksyun.media.streamer.framework;

/**
 * Timing and flags shared by all frames. Flag 1 marks a key frame, 4 the end of the stream.
 */
public class AVFrameBase {
    public long pts;
    public long dts;
    public int flags;
}
