// Stand-in for the streaming SDK's software H.264 encoder (com.ksyun.media.streamer.encoder), whose
// native code cannot be had. It encodes for real with jcodec's H.264 encoder, so the file it
// feeds is valid.
package com.ksyun.media.streamer.encoder;

import com.ksyun.media.streamer.framework.AVFrameBase;
import com.ksyun.media.streamer.framework.ImgBufFormat;
import com.ksyun.media.streamer.framework.ImgBufFrame;
import com.ksyun.media.streamer.framework.ImgPacket;
import com.ksyun.media.streamer.framework.VideoCodecFormat;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.nio.ByteBuffer;

/**
 * Takes VideoCodecFormat settings and I420 frames (ImgBufFrame; other frames are encoded as
 * blank pictures) and sends H.264 packets (codec id 1) at the configured size. Frames that come
 * sooner than the configured frame rate allows are dropped.
 */
public class AVCodecVideoEncoder extends Encoder {
    private H264Encoder mEncoder;
    private VideoCodecFormat mOutFormat;
    private ImgBufFormat mPacketFormat;
    private Picture mPicture;
    private ByteBuffer mOut;
    private float mInterval;
    private float mNextPts;

    @Override
    protected int doStart(Object config) {
        VideoCodecFormat format = (VideoCodecFormat) config;
        if (format.width <= 0 || format.height <= 0) {
            return -1002;
        }
        float frameRate = format.frameRate > 0 ? format.frameRate : 15;
        mEncoder = H264Encoder.createH264Encoder();
        mEncoder.setKeyInterval(Math.max(1, Math.round(frameRate * format.iFrameInterval)));
        mPicture = Picture.create(format.width, format.height, ColorSpace.YUV420J);
        mOut = ByteBuffer.allocate(mEncoder.estimateBufferSize(mPicture));
        mInterval = 1000 / frameRate;
        mNextPts = Float.NaN;
        mOutFormat = new VideoCodecFormat(1, format.width, format.height, format.bitrate);
        mOutFormat.frameRate = frameRate;
        mPacketFormat = new ImgBufFormat(0, format.width, format.height, 0);
        mSrcPin.onFormatChanged(mOutFormat);
        return 0;
    }

    @Override
    protected int doEncode(AVFrameBase frame) {
        if (!Float.isNaN(mNextPts) && frame.pts < mNextPts - 1) {
            return 0;
        }
        mNextPts = Float.isNaN(mNextPts) || frame.pts > mNextPts + mInterval
                ? frame.pts + mInterval : mNextPts + mInterval;
        fillPicture(frame);
        try {
            mOut.clear();
            VideoEncoder.EncodedFrame encoded = mEncoder.encodeFrame(mPicture, mOut);
            ByteBuffer data = encoded.getData();
            ByteBuffer buf = ByteBuffer.allocate(data.remaining());
            buf.put(data);
            buf.flip();
            ImgPacket packet = new ImgPacket(mPacketFormat, buf, frame.pts, frame.pts);
            packet.flags = encoded.isKeyFrame() ? 1 : 0;
            mSrcPin.onFrameAvailable(packet);
        } catch (Exception e) {
            return -1001;
        }
        return 0;
    }

    /** Copies an I420 frame of the picture's size into the picture; anything else stays blank. */
    private void fillPicture(AVFrameBase frame) {
        ByteBuffer buf = frame instanceof ImgBufFrame ? ((ImgBufFrame) frame).buf : null;
        int width = mPicture.getWidth();
        int height = mPicture.getHeight();
        if (buf == null || buf.remaining() != width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2)) {
            return;
        }
        int pos = buf.position();
        for (int plane = 0; plane < 3; plane++) {
            byte[] data = mPicture.getPlaneData(plane);
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) ((buf.get(pos++) & 0xff) - 128);
            }
        }
    }

    @Override
    protected Object eosPacket(AVFrameBase frame) {
        ImgPacket packet = new ImgPacket(mPacketFormat, null, frame.pts, frame.pts);
        packet.flags = frame.flags;
        return packet;
    }
}
