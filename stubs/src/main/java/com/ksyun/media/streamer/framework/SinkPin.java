// Stand-in for the streaming SDK's sink pin (com.ksyun.media.streamer.framework), which cannot be had.
package com.ksyun.media.streamer.framework;

/**
 * Input end of a link: receives formats and frames from the source pin it is connected to.
 */
public abstract class SinkPin<T> {
    private volatile boolean mConnected;

    public abstract void onFormatChanged(Object format);

    public abstract void onFrameAvailable(T frame);

    public synchronized boolean isConnected() {
        return mConnected;
    }

    synchronized void onConnected() {
        mConnected = true;
    }

    /**
     * Called when the source pin drops this pin; subclasses pass a recursive disconnect on.
     */
    public synchronized void onDisconnect(boolean recursive) {
        mConnected = false;
    }
}
