// Stand-in for the streaming SDK's image filter base (com.ksyun.media.streamer.filter.imgtex), which cannot be had.
package com.ksyun.media.streamer.filter.imgtex;

import com.ksyun.media.streamer.framework.ImgTexFrame;
import com.ksyun.media.streamer.framework.SinkPin;
import com.ksyun.media.streamer.framework.SrcPin;

/**
 * A filter with one or more texture inputs and one output; the main input drives the output.
 */
public abstract class ImgFilterBase {
    protected int mMainSinkPinIndex = 0;

    public abstract int getSinkPinNum();

    public abstract SinkPin<ImgTexFrame> getSinkPin(int index);

    public abstract SrcPin<ImgTexFrame> getSrcPin();

    public abstract void release();

    public SinkPin<ImgTexFrame> getSinkPin() {
        return getSinkPin(mMainSinkPinIndex);
    }

    public void setMainSinkPinIndex(int index) {
        mMainSinkPinIndex = index;
    }
}
