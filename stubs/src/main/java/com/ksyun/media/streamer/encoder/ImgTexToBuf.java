// Stand-in for the streaming SDK's texture reader (com.ksyun.media.streamer.encoder), which cannot
// be had. A renderer stand-in draws no pixels, so each texture frame becomes a blank buffer of its
// size, keeping pts and flags.
package com.ksyun.media.streamer.encoder;

import com.ksyun.media.streamer.framework.ImgBufFormat;
import com.ksyun.media.streamer.framework.ImgBufFrame;
import com.ksyun.media.streamer.framework.ImgTexFormat;
import com.ksyun.media.streamer.framework.ImgTexFrame;
import com.ksyun.media.streamer.framework.SinkPin;
import com.ksyun.media.streamer.framework.SrcPin;
import com.ksyun.media.streamer.util.gles.GLRender;

import java.nio.ByteBuffer;

/**
 * Output colour formats: 3 I420 (the default), 5 RGBA. Frames pass until stop and again after
 * start; end-of-stream frames (flag 4) always pass, without a buffer.
 */
public class ImgTexToBuf {
    private final SinkPin<ImgTexFrame> mSinkPin = new TexSinkPin();
    private final SrcPin<ImgBufFrame> mSrcPin = new SrcPin<>();
    private volatile int mColorFormat = 3;
    private volatile boolean mStopped;
    private ImgBufFormat mOutFormat;

    /**
     * The GLRender is ignored here, unlike the SDK's texture reader, which reads each texture's
     * pixels back through it.
     */
    public ImgTexToBuf(GLRender glRender) {
    }

    public SinkPin<ImgTexFrame> getSinkPin() {
        return mSinkPin;
    }

    public SrcPin<ImgBufFrame> getSrcPin() {
        return mSrcPin;
    }

    public void setOutputColorFormat(int format) {
        mColorFormat = format;
    }

    public void start() {
        mStopped = false;
    }

    public void stop() {
        mStopped = true;
    }

    private class TexSinkPin extends SinkPin<ImgTexFrame> {
        @Override
        public void onFormatChanged(Object format) {
            ImgTexFormat texFormat = (ImgTexFormat) format;
            mOutFormat = new ImgBufFormat(mColorFormat, texFormat.width, texFormat.height, 0);
            mSrcPin.onFormatChanged(mOutFormat);
        }

        @Override
        public void onFrameAvailable(ImgTexFrame frame) {
            boolean eos = (frame.flags & 4) != 0;
            if ((mStopped || mOutFormat == null) && !eos) {
                return;
            }
            ByteBuffer buf = null;
            if (!eos) {
                int w = mOutFormat.width;
                int h = mOutFormat.height;
                int luma = w * h;
                buf = ByteBuffer.allocate(mOutFormat.format == 5 ? luma * 4
                        : luma + 2 * ((w + 1) / 2) * ((h + 1) / 2));
                if (mOutFormat.format != 5) {
                    for (int i = luma; i < buf.capacity(); i++) {
                        buf.put(i, (byte) 128);
                    }
                }
            }
            ImgBufFrame out = new ImgBufFrame(mOutFormat, buf, frame.pts);
            out.flags = frame.flags;
            mSrcPin.onFrameAvailable(out);
        }
    }
}
