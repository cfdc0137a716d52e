// Stand-in for the streaming SDK's timestamp filter (com.ksyun.media.streamer.filter), which cannot be had.
package com.ksyun.media.streamer.filter;

import com.ksyun.media.streamer.framework.AVFrameBase;
import com.ksyun.media.streamer.framework.SinkPin;
import com.ksyun.media.streamer.framework.SrcPin;

/**
 * Adds a pts offset (ms) to every frame passing through; used for audio and video alike.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class AVPtsFilter {
    public SinkPin mSinkPin;
    public SrcPin mSrcPin;
    private volatile long mPtsOffset;

    public AVPtsFilter() {
        mSrcPin = new SrcPin();
        mSinkPin = new SinkPin() {
            @Override
            public void onFormatChanged(Object format) {
                mSrcPin.onFormatChanged(format);
            }

            @Override
            public void onFrameAvailable(Object frame) {
                if (frame instanceof AVFrameBase) {
                    long offset = mPtsOffset;
                    ((AVFrameBase) frame).pts += offset;
                    ((AVFrameBase) frame).dts += offset;
                }
                mSrcPin.onFrameAvailable(frame);
            }

            @Override
            public void onDisconnect(boolean recursive) {
                super.onDisconnect(recursive);
                if (recursive) {
                    mSrcPin.disconnect(true);
                }
            }
        };
    }

    public void setPtsOffSet(long offset) {
        mPtsOffset = offset;
    }

    public long getPtsOffset() {
        return mPtsOffset;
    }
}
