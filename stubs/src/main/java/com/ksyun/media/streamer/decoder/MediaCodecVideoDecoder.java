// Stand-in for the streaming SDK's device (MediaCodec) video decoder
// (com.ksyun.media.streamer.decoder), which cannot be had. Like a device decoder it puts each
// picture in one external OES texture; the renderer stand-in draws nothing into it.
package com.ksyun.media.streamer.decoder;

import com.ksyun.media.streamer.framework.AVFrameBase;
import com.ksyun.media.streamer.framework.ImgBufFormat;
import com.ksyun.media.streamer.framework.ImgBufFrame;
import com.ksyun.media.streamer.framework.ImgTexFormat;
import com.ksyun.media.streamer.framework.ImgTexFrame;
import com.ksyun.media.streamer.util.gles.GLRender;
import com.ksyun.media.streamer.util.gles.GlUtil;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * Sends a texture frame (ImgTexFormat 3, external OES) per packet, keeping pts and flags; frames
 * without data (end of stream, range end) go on with texture id -1, a flush frame (flag 0x10)
 * drops the held pictures. With multi-threading off, pictures wait in a small queue until drain
 * asks for them; otherwise (and by default) they are sent at once.
 */
public class MediaCodecVideoDecoder extends Decoder {
    private static final int QUEUE_SIZE = 4;
    private static final float[] IDENTITY = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

    private final int mTexture = GlUtil.createOESTextureObject();
    private ImgTexFormat mOutFormat;
    private volatile boolean mPullMode;
    private volatile int mFlushCount;
    private final LinkedBlockingDeque<ImgTexFrame> mQueue = new LinkedBlockingDeque<>(QUEUE_SIZE);

    public MediaCodecVideoDecoder(GLRender glRender) {
    }

    /** Off: pictures are held until drain; on: they are sent as soon as they are decoded. */
    public void enableMultiThread(boolean enable) {
        mPullMode = !enable;
    }

    /** Sends the oldest held picture, waiting for one when asked to. */
    public void drain(boolean wait) {
        ImgTexFrame frame;
        try {
            frame = wait ? mQueue.take() : mQueue.poll();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        if (frame != null) {
            mSrcPin.onFrameAvailable(frame);
        }
    }

    /** Drops the held pictures. */
    public void flushDequeue() {
        mFlushCount++;
        mQueue.clear();
    }

    @Override
    protected void configure(Object options) {
        ImgBufFormat format = (ImgBufFormat) options;
        mOutFormat = new ImgTexFormat(3, format.width, format.height);
        mSrcPin.onFormatChanged(mOutFormat);
    }

    @Override
    protected int getPendingCount() {
        return mCodecOpaque != -1 ? 0 : -1;
    }

    @Override
    protected int decode(Object object) {
        ImgBufFrame frame = (ImgBufFrame) object;
        if ((frame.flags & 0x10) != 0) {
            flushDequeue();
            return 0;
        }
        output(texFrame(frame, frame.buf != null ? mTexture : -1));
        return 0;
    }

    @Override
    protected Object eosFrame(AVFrameBase frame) {
        return texFrame(frame, -1);
    }

    private ImgTexFrame texFrame(AVFrameBase frame, int texture) {
        ImgTexFrame out = new ImgTexFrame(mOutFormat, texture, IDENTITY.clone(), frame.pts);
        out.flags = frame.flags;
        return out;
    }

    private void output(ImgTexFrame frame) {
        if (!mPullMode) {
            mSrcPin.onFrameAvailable(frame);
            return;
        }
        int flushCount = mFlushCount;
        try {
            // a flush while waiting for room drops the picture
            while (!mQueue.offer(frame, 10, TimeUnit.MILLISECONDS)) {
                if (flushCount != mFlushCount || !mPullMode) {
                    return;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    protected void flush() {
    }

    @Override
    public void release() {
        flushDequeue();
    }
}
