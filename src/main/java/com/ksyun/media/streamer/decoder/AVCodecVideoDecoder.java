/*
 * Adapts AVDecoderWrapper to the Decoder pipeline. configure sets the output image format, creates
 * the wrapper with this object as its listener, and announces the format downstream. Frames with a
 * buffer and packet handle go to the wrapper, and decoded buffers come back through onDecoded to
 * the source pin. decode and flush use the wrapper unchecked, so configure must run first.
 */
package com.ksyun.media.streamer.decoder;

import com.ksyun.media.streamer.framework.ImgBufFormat;
import com.ksyun.media.streamer.framework.ImgBufFrame;

import java.nio.ByteBuffer;

public class AVCodecVideoDecoder extends Decoder implements AVDecoderWrapper.DecodeListener {
    private static final String TAG = "AVCodecVideoDecoder";

    private ImgBufFormat outFormat;
    private AVDecoderWrapper wrapper;

    @Override
    protected void configure(Object options) {
        outFormat = (ImgBufFormat) options;
        outFormat.format = 3;
        wrapper = new AVDecoderWrapper();
        wrapper.setDecodeListener(this);
        mSrcPin.onFormatChanged(outFormat);

    }

    @Override
    protected int getPendingCount() {
        // When mCodecOpaque is -1 this returns -1 without touching the wrapper; otherwise it
        // returns the wrapper's init result.
        if (mCodecOpaque != -1) {
            return wrapper.init(mCodecOpaque);
        } else {
            return -1;
        }
    }

    @Override
    public void release() {
        // No wrapper yet when the decoder is released before its first frame.
        if (wrapper != null) {
            wrapper.stop();
            wrapper.release();
        }
        wrapper = null;
    }

    protected int decodeFrame(ImgBufFrame frame) {
        // Other frames without the end flag are ignored, still returning 0.
        if (frame.buf != null && frame.avPacketOpaque != 0) {
            return wrapper.decode(frame.buf, frame.pts, frame.flags, frame.avPacketOpaque);
        } else if ((frame.flags & 4) != 0) {
            // empty frame with flag 4: drain the decoder, then pass the frame on
            flush();
            mSrcPin.onFrameAvailable(frame);
        }
        return 0;
    }

    @Override
    protected int decode(Object frame) {
        return decodeFrame((ImgBufFrame) frame);
    }

    @Override
    protected void flush() {
        wrapper.decode(null, 0, 0, 0);
    }

    @Override
    public void onDecoded(ByteBuffer buf, long dts, long pts, int flags) {
        // Every output frame shares the one outFormat object and keeps the decoded pts; dts is not
        // used.
        ImgBufFrame frame = new ImgBufFrame(outFormat, buf, pts);
        mSrcPin.onFrameAvailable(frame);
    }
}
