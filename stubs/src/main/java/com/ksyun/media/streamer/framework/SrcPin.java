// Stand-in for the streaming SDK's source pin (com.ksyun.media.streamer.framework), which cannot be had.
package com.ksyun.media.streamer.framework;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Output end of a link: hands every format and frame to all connected sink pins, in the order
 * they were connected. The last format is kept and handed to a sink when it connects.
 */
public class SrcPin<T> {
    private final List<SinkPin<T>> mSinkPins = new CopyOnWriteArrayList<>();
    private volatile Object mFormat;

    public void connect(SinkPin<T> sinkPin) {
        if (sinkPin == null || mSinkPins.contains(sinkPin)) {
            return;
        }
        mSinkPins.add(sinkPin);
        sinkPin.onConnected();
        Object format = mFormat;
        if (format != null) {
            sinkPin.onFormatChanged(format);
        }
    }

    public boolean isConnected() {
        return !mSinkPins.isEmpty();
    }

    public void onFormatChanged(Object format) {
        mFormat = format;
        for (SinkPin<T> sinkPin : mSinkPins) {
            sinkPin.onFormatChanged(format);
        }
    }

    public void onFrameAvailable(T frame) {
        for (SinkPin<T> sinkPin : mSinkPins) {
            sinkPin.onFrameAvailable(frame);
        }
    }

    /**
     * Drops one sink pin; with recursive set, the sink passes the disconnect downstream.
     */
    public void disconnect(SinkPin<T> sinkPin, boolean recursive) {
        if (sinkPin != null && mSinkPins.remove(sinkPin)) {
            sinkPin.onDisconnect(recursive);
        }
    }

    /**
     * Drops every sink pin.
     */
    public void disconnect(boolean recursive) {
        for (SinkPin<T> sinkPin : mSinkPins) {
            disconnect(sinkPin, recursive);
        }
    }
}
