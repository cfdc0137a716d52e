// Stand-in for the streaming SDK's texture filter base (com.ksyun.media.streamer.filter.imgtex), which cannot be had.
// Renderer stand-in: output textures come from the GLRender's FBO manager; no pixels are drawn.
package com.ksyun.media.streamer.filter.imgtex;

import android.opengl.Matrix;

import com.ksyun.media.streamer.framework.ImgTexFormat;
import com.ksyun.media.streamer.framework.ImgTexFrame;
import com.ksyun.media.streamer.framework.SinkPin;
import com.ksyun.media.streamer.framework.SrcPin;
import com.ksyun.media.streamer.util.gles.GLRender;

/**
 * Keeps the latest frame of each input. A frame on the main input is drawn (onDraw gets the
 * frames that arrived since the last draw, null for the others) into an output texture, which
 * leaves with the main frame's pts and flags. Frames without a texture pass on unchanged in
 * timing.
 */
public abstract class ImgTexFilterBase extends ImgFilterBase {
    protected GLRender mGLRender;
    private final SrcPin<ImgTexFrame> mSrcPin = new SrcPin<>();
    private SinkPin<ImgTexFrame>[] mSinkPins;
    private ImgTexFormat[] mInputFormats;
    private ImgTexFrame[] mInputFrames;
    private ImgTexFormat mOutFormat;
    private boolean mReuseFbo = true;
    private int mOutTexture = -1;

    public ImgTexFilterBase(GLRender glRender) {
        mGLRender = glRender;
    }

    @Override
    public int getSinkPinNum() {
        return 1;
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized SinkPin<ImgTexFrame> getSinkPin(int index) {
        if (mSinkPins == null) {
            int num = getSinkPinNum();
            mSinkPins = new SinkPin[num];
            mInputFormats = new ImgTexFormat[num];
            mInputFrames = new ImgTexFrame[num];
            for (int i = 0; i < num; i++) {
                mSinkPins[i] = new FilterSinkPin(i);
            }
        }
        return mSinkPins[index];
    }

    @Override
    public SrcPin<ImgTexFrame> getSrcPin() {
        return mSrcPin;
    }

    public void setReuseFbo(boolean reuseFbo) {
        mReuseFbo = reuseFbo;
    }

    /**
     * The output format: a 2D texture at the main input's size (null before it is known).
     */
    public ImgTexFormat getSrcPinFormat() {
        ImgTexFormat in = getInputFormat(mMainSinkPinIndex);
        return in == null ? null : new ImgTexFormat(1, in.width, in.height);
    }

    protected synchronized ImgTexFormat getInputFormat(int index) {
        return mInputFormats == null ? null : mInputFormats[index];
    }

    /**
     * Hook: an input's format changed.
     */
    public void onFormatChanged(int sinkIndex, ImgTexFormat format) {
    }

    /**
     * Hook: draw the inputs into the bound output texture.
     */
    protected abstract void onDraw(ImgTexFrame[] frames);

    /**
     * Hook: the filter is being released.
     */
    protected void onRelease() {
    }

    /**
     * Sends the output format again, for example after a change of the target size.
     */
    protected void updateSrcFormat() {
        ImgTexFormat out = getSrcPinFormat();
        if (out == null) {
            return;
        }
        synchronized (this) {
            if (mOutFormat != null && mOutFormat.width == out.width
                    && mOutFormat.height == out.height) {
                return;
            }
            mOutFormat = out;
            dropOutTexture();
        }
        mSrcPin.onFormatChanged(out);
    }

    @Override
    public void release() {
        mSrcPin.disconnect(true);
        synchronized (this) {
            dropOutTexture();
        }
        onRelease();
    }

    private void dropOutTexture() {
        if (mOutTexture != -1 && mGLRender != null) {
            mGLRender.getFboManager().unlock(mOutTexture);
        }
        mOutTexture = -1;
    }

    private void handleFormat(int index, ImgTexFormat format) {
        synchronized (this) {
            mInputFormats[index] = format;
        }
        onFormatChanged(index, format);
        if (index == mMainSinkPinIndex) {
            updateSrcFormat();
        }
    }

    private void handleFrame(int index, ImgTexFrame frame) {
        ImgTexFrame[] frames;
        ImgTexFormat outFormat;
        synchronized (this) {
            mInputFrames[index] = frame;
            if (index != mMainSinkPinIndex) {
                return;
            }
            frames = mInputFrames.clone();
            for (int i = 0; i < mInputFrames.length; i++) {
                mInputFrames[i] = null;
            }
            outFormat = mOutFormat;
        }
        if (frame.textureId < 0 || outFormat == null) {
            ImgTexFrame out = new ImgTexFrame(outFormat != null ? outFormat : frame.format, -1,
                    frame.texMatrix, frame.pts);
            out.dts = frame.dts;
            out.flags = frame.flags;
            mSrcPin.onFrameAvailable(out);
            return;
        }
        int texture;
        synchronized (this) {
            if (!mReuseFbo || mOutTexture == -1) {
                dropOutTexture();
                mOutTexture = mGLRender.getFboManager().getTextureAndLock(outFormat.width,
                        outFormat.height);
            }
            texture = mOutTexture;
            if (!mReuseFbo) {
                mOutTexture = -1;
            }
        }
        onDraw(frames);
        float[] matrix = new float[16];
        Matrix.setIdentityM(matrix, 0);
        ImgTexFrame out = new ImgTexFrame(outFormat, texture, matrix, frame.pts);
        out.dts = frame.dts;
        out.flags = frame.flags;
        mSrcPin.onFrameAvailable(out);
        if (!mReuseFbo) {
            mGLRender.getFboManager().unlock(texture);
        }
    }

    private class FilterSinkPin extends SinkPin<ImgTexFrame> {
        private final int mIndex;

        FilterSinkPin(int index) {
            mIndex = index;
        }

        @Override
        public void onFormatChanged(Object format) {
            handleFormat(mIndex, (ImgTexFormat) format);
        }

        @Override
        public void onFrameAvailable(ImgTexFrame frame) {
            handleFrame(mIndex, frame);
        }

        @Override
        public void onDisconnect(boolean recursive) {
            super.onDisconnect(recursive);
            if (recursive && mIndex == mMainSinkPinIndex) {
                release();
            }
        }
    }
}
