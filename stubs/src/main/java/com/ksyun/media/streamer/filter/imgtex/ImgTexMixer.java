// Stand-in for the streaming SDK's texture mixer (com.ksyun.media.streamer.filter.imgtex), which cannot be had.
// Renderer stand-in: inputs are laid out by their render rects on paper only; no pixels are drawn.
package com.ksyun.media.streamer.filter.imgtex;

import android.graphics.RectF;

import com.ksyun.media.streamer.framework.ImgTexFormat;
import com.ksyun.media.streamer.framework.ImgTexFrame;
import com.ksyun.media.streamer.util.gles.GLRender;

/**
 * Mixes up to eight inputs into one output of the target size; a frame on the main input
 * makes an output frame. Each input has a render rect (fractions of the output) and a scaling
 * mode.
 */
public class ImgTexMixer extends ImgTexFilterBase {
    private static final int SINK_PIN_NUM = 8;

    private final RectF[] mRenderRects = new RectF[SINK_PIN_NUM];
    private final float[] mAlphas = new float[SINK_PIN_NUM];
    private final int[] mScalingModes = new int[SINK_PIN_NUM];
    private int mTargetWidth;
    private int mTargetHeight;

    public ImgTexMixer(GLRender glRender) {
        super(glRender);
        for (int i = 0; i < SINK_PIN_NUM; i++) {
            mRenderRects[i] = new RectF(0, 0, 1, 1);
            mAlphas[i] = 1.0f;
        }
    }

    @Override
    public int getSinkPinNum() {
        return SINK_PIN_NUM;
    }

    public void setTargetSize(int width, int height) {
        mTargetWidth = width;
        mTargetHeight = height;
        updateSrcFormat();
    }

    public void setRenderRect(int index, float left, float top, float width, float height,
                              float alpha) {
        mRenderRects[index] = new RectF(left, top, left + width, top + height);
        mAlphas[index] = alpha;
    }

    public RectF getRenderRect(int index) {
        return mRenderRects[index];
    }

    public void setScalingMode(int index, int mode) {
        mScalingModes[index] = mode;
    }

    @Override
    public ImgTexFormat getSrcPinFormat() {
        if (mTargetWidth > 0 && mTargetHeight > 0) {
            return new ImgTexFormat(1, mTargetWidth, mTargetHeight);
        }
        return super.getSrcPinFormat();
    }

    @Override
    protected void onDraw(ImgTexFrame[] frames) {
    }
}
