// Stand-in for the streaming SDK's scale filter (com.ksyun.media.streamer.filter.imgtex), which cannot be had.
// Renderer stand-in: the output has the target size; no pixels are drawn.
package com.ksyun.media.streamer.filter.imgtex;

import com.ksyun.media.streamer.framework.ImgTexFormat;
import com.ksyun.media.streamer.util.gles.GLRender;

/**
 * Scales the input to a target size (the input size while none is set).
 */
public class ImgTexScaleFilter extends ImgTexFilter {
    private int mTargetWidth;
    private int mTargetHeight;
    private int mScalingMode;
    private boolean mMirror;

    public ImgTexScaleFilter(GLRender glRender) {
        super(glRender);
    }

    public void setTargetSize(int width, int height) {
        mTargetWidth = width;
        mTargetHeight = height;
        updateSrcFormat();
    }

    public void setScalingMode(int mode) {
        mScalingMode = mode;
    }

    public void setMirror(boolean mirror) {
        mMirror = mirror;
    }

    @Override
    public ImgTexFormat getSrcPinFormat() {
        ImgTexFormat in = getInputFormat(mMainSinkPinIndex);
        if (mTargetWidth > 0 && mTargetHeight > 0) {
            return new ImgTexFormat(1, mTargetWidth, mTargetHeight);
        }
        return in == null ? null : new ImgTexFormat(1, in.width, in.height);
    }
}
