// Stand-in for the streaming SDK's PCM frame (com.ksyun.media.streamer.framework), which cannot be had.
package com.ksyun.media.streamer.framework;

import java.nio.ByteBuffer;

/**
 * A PCM audio frame; buf is null for a frame that only carries flags.
 */
public class AudioBufFrame extends AVFrameBase {
    public AudioBufFormat format;
    public ByteBuffer buf;
    public long avPacketOpaque;

    public AudioBufFrame(AudioBufFormat format, ByteBuffer buf, long pts) {
        this.format = format;
        this.buf = buf;
        this.pts = pts;
        this.dts = pts;
    }
}
