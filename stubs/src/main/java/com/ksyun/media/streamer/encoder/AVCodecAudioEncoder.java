// Stand-in for the streaming SDK's software AAC encoder (com.ksyun.media.streamer.encoder), whose
// native code cannot be had. No served package encodes AAC, so it passes the PCM on unchanged.
package com.ksyun.media.streamer.encoder;

import com.ksyun.media.streamer.framework.AVFrameBase;
import com.ksyun.media.streamer.framework.AudioBufFormat;
import com.ksyun.media.streamer.framework.AudioBufFrame;
import com.ksyun.media.streamer.framework.AudioCodecFormat;
import com.ksyun.media.streamer.framework.AudioPacket;

import java.nio.ByteBuffer;

/**
 * Takes AudioCodecFormat settings and 16-bit PCM frames; sends PCM packets with the frames' pts
 * and an output format whose codec id is 0 (PCM) at the configured rate and channel count.
 */
public class AVCodecAudioEncoder extends Encoder {
    private AudioBufFormat mPacketFormat;

    @Override
    protected int doStart(Object config) {
        AudioCodecFormat format = (AudioCodecFormat) config;
        if (format.sampleRate <= 0 || format.channels <= 0) {
            return -1002;
        }
        mPacketFormat = new AudioBufFormat(1, format.sampleRate, format.channels);
        mSrcPin.onFormatChanged(new AudioCodecFormat(0, 1, format.sampleRate, format.channels,
                format.bitrate));
        return 0;
    }

    @Override
    protected int doEncode(AVFrameBase frame) {
        ByteBuffer in = ((AudioBufFrame) frame).buf;
        if (in == null) {
            return 0;
        }
        ByteBuffer buf = ByteBuffer.allocate(in.remaining());
        buf.put(in.duplicate());
        buf.flip();
        AudioPacket packet = new AudioPacket(mPacketFormat, buf, frame.pts);
        packet.flags = frame.flags;
        mSrcPin.onFrameAvailable(packet);
        return 0;
    }

    @Override
    protected Object eosPacket(AVFrameBase frame) {
        AudioPacket packet = new AudioPacket(mPacketFormat, null, frame.pts);
        packet.flags = frame.flags;
        return packet;
    }
}
