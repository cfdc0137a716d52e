// Stand-in for the streaming SDK's encoded video packet (com.ksyun.media.streamer.framework), which cannot be had.
package com.ksyun.media.streamer.framework;

import java.nio.ByteBuffer;

/**
 * An encoded video packet; it is an ImgBufFrame so that decoders can take it as one.
 */
public class ImgPacket extends ImgBufFrame {
    public ImgPacket(ImgBufFormat format, ByteBuffer buf, long pts, long dts) {
        super(format, buf, pts);
        this.dts = dts;
    }
}
