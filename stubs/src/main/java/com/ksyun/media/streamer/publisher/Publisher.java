// Stand-in for the streaming SDK's publisher base class (com.ksyun.media.streamer.publisher), which
// cannot be had. It takes encoded packets on an audio and a video sink pin; FilePublisher writes them.
package com.ksyun.media.streamer.publisher;

import com.ksyun.media.streamer.framework.AVFrameBase;
import com.ksyun.media.streamer.framework.AudioPacket;
import com.ksyun.media.streamer.framework.ImgPacket;
import com.ksyun.media.streamer.framework.SinkPin;

/**
 * Info codes: 1 started, 2 ready for video (sent right after 1), 4 finished (every expected
 * stream has ended). Error codes are negative.
 */
public abstract class Publisher {
    public interface PubListener {
        void onInfo(int what, long msg);

        void onError(int what, long msg);
    }

    private final SinkPin<AudioPacket> mAudioSink = new PacketSink<>(false);
    private final SinkPin<ImgPacket> mVideoSink = new PacketSink<>(true);
    private PubListener mListener;
    protected boolean mAutoWork;
    protected boolean mBlockingMode;
    protected boolean mAudioOnly;
    protected boolean mVideoOnly;
    protected int mAudioBitrate;
    protected int mVideoBitrate;
    protected float mFramerate;

    public SinkPin<AudioPacket> getAudioSink() {
        return mAudioSink;
    }

    public SinkPin<ImgPacket> getVideoSink() {
        return mVideoSink;
    }

    public void setPubListener(PubListener listener) {
        mListener = listener;
    }

    /** With auto work on, the first packet starts the publisher. */
    public void setAutoWork(boolean autoWork) {
        mAutoWork = autoWork;
    }

    /** Packets are always written on the sender's thread, so senders wait for each write. */
    public void setBlockingMode(boolean blockingMode) {
        mBlockingMode = blockingMode;
    }

    public void setAudioOnly(boolean audioOnly) {
        mAudioOnly = audioOnly;
    }

    public void setVideoOnly(boolean videoOnly) {
        mVideoOnly = videoOnly;
    }

    public void setAudioBitrate(int bitrate) {
        mAudioBitrate = bitrate;
    }

    public void setVideoBitrate(int bitrate) {
        mVideoBitrate = bitrate;
    }

    public void setFramerate(float framerate) {
        mFramerate = framerate;
    }

    protected abstract void onFormat(boolean video, Object format);

    protected abstract void onPacket(boolean video, AVFrameBase packet);

    public abstract void release();

    protected void postInfo(int what, long msg) {
        PubListener l = mListener;
        if (l != null) {
            l.onInfo(what, msg);
        }
    }

    protected void postError(int what, long msg) {
        PubListener l = mListener;
        if (l != null) {
            l.onError(what, msg);
        }
    }

    private class PacketSink<T extends AVFrameBase> extends SinkPin<T> {
        private final boolean mVideo;

        PacketSink(boolean video) {
            mVideo = video;
        }

        @Override
        public void onFormatChanged(Object format) {
            if (mVideo ? !mAudioOnly : !mVideoOnly) {
                onFormat(mVideo, format);
            }
        }

        @Override
        public void onFrameAvailable(T frame) {
            if (mVideo ? !mAudioOnly : !mVideoOnly) {
                onPacket(mVideo, frame);
            }
        }
    }
}
