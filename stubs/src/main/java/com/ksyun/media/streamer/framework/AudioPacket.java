// Stand-in for the streaming SDK's encoded audio packet (com.ksyun.media.streamer.framework), which cannot be had.
package com.ksyun.media.streamer.framework;

import java.nio.ByteBuffer;

/**
 * An encoded audio packet; it is an AudioBufFrame so that decoders can take it as one.
 */
public class AudioPacket extends AudioBufFrame {
    public AudioPacket(AudioBufFormat format, ByteBuffer buf, long pts) {
        super(format, buf, pts);
    }
}
