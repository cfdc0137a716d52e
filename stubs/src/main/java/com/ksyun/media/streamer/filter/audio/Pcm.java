// Part of the streaming SDK stand-in (com.ksyun.media.streamer.filter.audio): 16 bit PCM helpers.
package com.ksyun.media.streamer.filter.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class Pcm {
    private Pcm() {
    }

    /**
     * The samples between position and limit, read in native order; the buffer is left as it was.
     */
    static short[] read(ByteBuffer buf) {
        ByteBuffer b = buf.duplicate().order(ByteOrder.nativeOrder());
        short[] samples = new short[b.remaining() / 2];
        b.asShortBuffer().get(samples);
        return samples;
    }

    static ByteBuffer write(short[] samples, int count) {
        ByteBuffer b = ByteBuffer.allocateDirect(count * 2).order(ByteOrder.nativeOrder());
        b.asShortBuffer().put(samples, 0, count);
        return b;
    }

    static short clip(float value) {
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(value)));
    }
}
