// Stand-in for the streaming SDK's image buffer frame (com.ksyun.media.streamer.framework), which cannot be had.
package com.ksyun.media.streamer.framework;

import java.nio.ByteBuffer;

/**
 * A raw video frame; avPacketOpaque is a handle to the packet it came from (0 when none).
 */
public class ImgBufFrame extends AVFrameBase {
    public ImgBufFormat format;
    public ByteBuffer buf;
    public long avPacketOpaque;

    public ImgBufFrame(ImgBufFormat format, ByteBuffer buf, long pts) {
        this.format = format;
        this.buf = buf;
        this.pts = pts;
        this.dts = pts;
    }
}
