// Stand-in for the streaming SDK's encoder base class (com.ksyun.media.streamer.encoder), which
// cannot be had. It drives a subclass's codec from the frames that reach its sink pin.
package com.ksyun.media.streamer.encoder;

import com.ksyun.media.streamer.framework.AVFrameBase;
import com.ksyun.media.streamer.framework.SinkPin;
import com.ksyun.media.streamer.framework.SrcPin;

/**
 * configure keeps the settings; start opens the codec with them (auto work starts it on the
 * first frame). Frames are encoded on the sender's thread. An end-of-stream frame (flag 4) is
 * passed on even while stopped. Errors: -1002 the codec can't be opened, -1001 a frame failed.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class Encoder {
    public interface EncoderListener {
        void onError(Encoder encoder, int err);
    }

    public SinkPin mSinkPin = new EncoderSinkPin();
    public SrcPin mSrcPin = new SrcPin();

    private Object mConfig;
    private volatile boolean mAutoWork;
    private volatile boolean mUseSyncMode;
    private volatile boolean mEncoding;
    private EncoderListener mListener;

    /** Opens the codec for the settings and sends the output format; negative on failure. */
    protected abstract int doStart(Object config);

    protected abstract int doEncode(AVFrameBase frame);

    /** The end-of-stream packet to send for an end-of-stream input frame. */
    protected abstract Object eosPacket(AVFrameBase frame);

    public void configure(Object config) {
        mConfig = config;
    }

    public void setAutoWork(boolean autoWork) {
        mAutoWork = autoWork;
    }

    /** Frames are always encoded on the sender's thread; the wish is kept. */
    public void setUseSyncMode(boolean useSyncMode) {
        mUseSyncMode = useSyncMode;
    }

    public void setEncoderListener(EncoderListener listener) {
        mListener = listener;
    }

    public boolean isEncoding() {
        return mEncoding;
    }

    public synchronized void start() {
        if (mEncoding || mConfig == null) {
            return;
        }
        int err = doStart(mConfig);
        if (err < 0) {
            postError(err);
            return;
        }
        mEncoding = true;
    }

    public synchronized void stop() {
        mEncoding = false;
    }

    public void release() {
        stop();
    }

    private void postError(int err) {
        EncoderListener l = mListener;
        if (l != null) {
            l.onError(this, err);
        }
    }

    private class EncoderSinkPin extends SinkPin {
        @Override
        public void onFormatChanged(Object format) {
        }

        @Override
        public void onFrameAvailable(Object frame) {
            AVFrameBase f = (AVFrameBase) frame;
            int err = 0;
            synchronized (Encoder.this) {
                if ((f.flags & 4) != 0) {
                    mEncoding = false;
                    mSrcPin.onFrameAvailable(eosPacket(f));
                    return;
                }
                if (!mEncoding && mAutoWork) {
                    start();
                }
                if (mEncoding) {
                    err = doEncode(f);
                }
            }
            if (err < 0) {
                postError(err);
            }
        }
    }
}
