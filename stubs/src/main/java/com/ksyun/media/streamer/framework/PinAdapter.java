// Stand-in for the streaming SDK's pin adapter (com.ksyun.media.streamer.framework), which cannot be had.
package com.ksyun.media.streamer.framework;

/**
 * A fixed sink pin joined to a fixed source pin: whatever reaches mSinkPin leaves through mSrcPin.
 */
public class PinAdapter<T> {
    public SinkPin<T> mSinkPin;
    public SrcPin<T> mSrcPin;

    public PinAdapter() {
        mSrcPin = new SrcPin<>();
        mSinkPin = new SinkPin<T>() {
            @Override
            public void onFormatChanged(Object format) {
                mSrcPin.onFormatChanged(format);
            }

            @Override
            public void onFrameAvailable(T frame) {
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
}
