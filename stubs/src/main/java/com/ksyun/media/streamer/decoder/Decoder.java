// Stand-in for the streaming SDK's decoder base class (com.ksyun.media.streamer.decoder), which
// cannot be had. It drives a subclass's codec from the frames that reach its sink pin.
package com.ksyun.media.streamer.decoder;

import com.ksyun.media.streamer.demuxer.AVDemuxerCapture;
import com.ksyun.media.streamer.framework.AVFrameBase;
import com.ksyun.media.streamer.framework.AudioBufFormat;
import com.ksyun.media.streamer.framework.AudioCodecFormat;
import com.ksyun.media.streamer.framework.ImgBufFormat;
import com.ksyun.media.streamer.framework.SinkPin;
import com.ksyun.media.streamer.framework.SrcPin;
import com.ksyun.media.streamer.framework.VideoCodecFormat;

/**
 * With auto work on, the first frame after a stream format opens the codec: configure gets the
 * output format (ImgBufFormat or AudioBufFormat), getPendingCount opens the codec (negative on
 * failure). Each frame then goes to decode; an end-of-stream frame (flag 4) ends decoding.
 * Info codes: 1 started, 2 finished. Error codes are negative.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class Decoder {
    public interface DecoderInfoListener {
        void onInfo(Decoder decoder, int what, int extra);
    }

    public interface DecoderErrorListener {
        void onError(Decoder decoder, int what);
    }

    public SinkPin mSinkPin = new DecoderSinkPin();
    public SrcPin mSrcPin = new SrcPin();
    /** Codec parameter handle of the input stream, -1 while none is known. */
    protected long mCodecOpaque = -1;

    private Object mInFormat;
    private volatile boolean mAutoWork;
    private volatile boolean mDecoding;
    private DecoderInfoListener mInfoListener;
    private DecoderErrorListener mErrorListener;

    protected abstract void configure(Object options);

    protected abstract int getPendingCount();

    protected abstract int decode(Object frame);

    protected abstract void flush();

    public abstract void release();

    public void setAutoWork(boolean autoWork) {
        mAutoWork = autoWork;
    }

    public boolean isDecoding() {
        return mDecoding;
    }

    public void setDecoderInfoListener(DecoderInfoListener listener) {
        mInfoListener = listener;
    }

    public void setDecoderErrorListener(DecoderErrorListener listener) {
        mErrorListener = listener;
    }

    /** The frame sent on for an end of stream that reaches a decoder that never started. */
    protected Object eosFrame(AVFrameBase frame) {
        return frame;
    }

    private boolean open() {
        Object out;
        if (mInFormat instanceof VideoCodecFormat) {
            VideoCodecFormat format = (VideoCodecFormat) mInFormat;
            out = new ImgBufFormat(3, format.width, format.height, 0);
        } else if (mInFormat instanceof AudioCodecFormat) {
            AudioCodecFormat format = (AudioCodecFormat) mInFormat;
            out = new AudioBufFormat(1, format.sampleRate, format.channels);
        } else {
            return false;
        }
        configure(out);
        int err = getPendingCount();
        if (err < 0) {
            postError(err);
            return false;
        }
        mDecoding = true;
        postInfo(1);
        return true;
    }

    private void postInfo(int what) {
        DecoderInfoListener l = mInfoListener;
        if (l != null) {
            l.onInfo(this, what, 0);
        }
    }

    private void postError(int what) {
        DecoderErrorListener l = mErrorListener;
        if (l != null) {
            l.onError(this, what);
        }
    }

    private class DecoderSinkPin extends SinkPin {
        @Override
        public void onFormatChanged(Object format) {
            synchronized (Decoder.this) {
                mInFormat = format;
                mCodecOpaque = AVDemuxerCapture.getCodecParPtr(format);
                mDecoding = false;
            }
        }

        @Override
        public void onFrameAvailable(Object frame) {
            AVFrameBase f = (AVFrameBase) frame;
            boolean eos = (f.flags & 4) != 0;
            synchronized (Decoder.this) {
                if (!mDecoding && !(mAutoWork && open())) {
                    if (eos) {
                        mSrcPin.onFrameAvailable(eosFrame(f));
                        postInfo(2);
                    }
                    return;
                }
                int err = decode(frame);
                if (err < 0) {
                    postError(err);
                }
                if (eos) {
                    mDecoding = false;
                }
            }
            if (eos) {
                postInfo(2);
            }
        }
    }
}
