// Stand-in for the streaming SDK's file publisher (com.ksyun.media.streamer.publisher), whose native
// muxer cannot be had. It writes MP4 files for real, handing the work on to jcodec's MP4 muxer.
package com.ksyun.media.streamer.publisher;

import com.ksyun.media.streamer.framework.AVFrameBase;
import com.ksyun.media.streamer.framework.AudioBufFormat;
import com.ksyun.media.streamer.framework.AudioBufFrame;
import com.ksyun.media.streamer.framework.AudioCodecFormat;
import com.ksyun.media.streamer.framework.ImgBufFrame;
import com.ksyun.media.streamer.framework.VideoCodecFormat;

import org.jcodec.common.AudioCodecMeta;
import org.jcodec.common.AudioFormat;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.MP4Util;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.movtool.Flatten;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes H.264 video (Annex B packets, pts in ms) and AAC audio (codec id 256, ADTS packets) or
 * 16-bit PCM audio (any other audio format) to an MP4 file. The file is finished once every
 * expected stream (audio unless video only, video unless audio only) has sent an end-of-stream
 * frame (flag 4); with fast start on, it is then rewritten with the index first. Errors: -4001 the file can't be opened, -4002 a write failed, -4003 finishing
 * failed.
 */
public class FilePublisher extends Publisher {
    private static final int AAC_SAMPLES_PER_FRAME = 1024;

    private String mUrl;
    private boolean mFastStart;
    private Object mVideoFormat;
    private Object mAudioFormat;
    private SeekableByteChannel mChannel;
    private MP4Muxer mMuxer;
    private MuxerTrack mVideoTrack;
    private MuxerTrack mAudioTrack;
    private boolean mStarted;
    private boolean mOpenFailed;
    private boolean mVideoEnded;
    private boolean mAudioEnded;
    private long mFirstVideoPts;
    private Packet mPendingVideo;
    private long mLastVideoDuration;
    private long mVideoCount;
    private long mAudioSamples;
    private long mAudioCount;

    public synchronized void setUrl(String url) {
        mUrl = url;
        mOpenFailed = false;
    }

    /** When on, a finished file is rewritten with its index (moov) before the media data. */
    public void setEnableMp4FastStart(boolean enable) {
        mFastStart = enable;
    }

    @Override
    protected synchronized void onFormat(boolean video, Object format) {
        if (video) {
            mVideoFormat = format;
        } else {
            mAudioFormat = format;
        }
    }

    @Override
    protected synchronized void onPacket(boolean video, AVFrameBase packet) {
        if ((packet.flags & 4) != 0) {
            if (video) {
                mVideoEnded = true;
            } else {
                mAudioEnded = true;
            }
            if ((mVideoEnded || mAudioOnly) && (mAudioEnded || mVideoOnly)) {
                finish();
            }
            return;
        }
        ByteBuffer buf = video ? ((ImgBufFrame) packet).buf : ((AudioBufFrame) packet).buf;
        if (buf == null || !mStarted && (!mAutoWork || mOpenFailed || !open())) {
            return;
        }
        try {
            if (video) {
                writeVideo(packet.pts, buf.duplicate(), (packet.flags & 1) != 0);
            } else {
                writeAudio(buf.duplicate());
            }
        } catch (Exception e) {
            postError(-4002, 0);
        }
    }

    private boolean open() {
        try {
            mChannel = NIOUtils.writableChannel(new File(mUrl));
            mMuxer = MP4Muxer.createMP4MuxerToChannel(mChannel);
        } catch (Exception e) {
            NIOUtils.closeQuietly(mChannel);
            mChannel = null;
            mOpenFailed = true;
            postError(-4001, 0);
            return false;
        }
        mStarted = true;
        mVideoTrack = null;
        mAudioTrack = null;
        mPendingVideo = null;
        mVideoCount = 0;
        mAudioSamples = 0;
        mAudioCount = 0;
        postInfo(1, 0);
        postInfo(2, 0);
        return true;
    }

    private void writeVideo(long pts, ByteBuffer data, boolean key) throws Exception {
        if (mVideoTrack == null) {
            VideoCodecFormat format = (VideoCodecFormat) mVideoFormat;
            mVideoTrack = mMuxer.addVideoTrack(Codec.H264, VideoCodecMeta.createSimpleVideoCodecMeta(
                    new Size(format.width, format.height), ColorSpace.YUV420J));
            mFirstVideoPts = pts;
        }
        writePendingVideo(pts - mFirstVideoPts);
        mPendingVideo = Packet.createPacket(copy(data), pts - mFirstVideoPts, 1000, 0,
                mVideoCount++, key ? Packet.FrameType.KEY : Packet.FrameType.INTER, null);
    }

    /** Writes the held packet, now that the next pts gives its duration. */
    private void writePendingVideo(long nextPts) throws Exception {
        if (mPendingVideo == null) {
            return;
        }
        long duration = nextPts - mPendingVideo.getPts();
        if (duration <= 0) {
            duration = mLastVideoDuration > 0 ? mLastVideoDuration
                    : (long) (1000 / (mFramerate > 0 ? mFramerate : 15));
        }
        mLastVideoDuration = duration;
        mPendingVideo.setDuration(duration);
        mVideoTrack.addFrame(mPendingVideo);
        mPendingVideo = null;
    }

    private void writeAudio(ByteBuffer data) throws Exception {
        int sampleRate;
        int channels;
        boolean aac = false;
        if (mAudioFormat instanceof AudioCodecFormat) {
            AudioCodecFormat format = (AudioCodecFormat) mAudioFormat;
            sampleRate = format.sampleRate;
            channels = format.channels;
            aac = format.codecId == 256;
        } else {
            AudioBufFormat format = (AudioBufFormat) mAudioFormat;
            sampleRate = format.sampleRate;
            channels = format.channels;
        }
        AudioFormat audioFormat = new AudioFormat(sampleRate, 16, channels, true, false);
        if (mAudioTrack == null) {
            mAudioTrack = aac ? mMuxer.addAudioTrack(Codec.AAC, AudioCodecMeta.fromAudioFormat(audioFormat))
                    : mMuxer.addPCMAudioTrack(audioFormat);
        }
        int samples = aac ? AAC_SAMPLES_PER_FRAME : data.remaining() / (2 * channels);
        mAudioTrack.addFrame(Packet.createPacket(copy(data), mAudioSamples, sampleRate, samples,
                mAudioCount++, Packet.FrameType.KEY, null));
        mAudioSamples += samples;
    }

    private static ByteBuffer copy(ByteBuffer src) {
        ByteBuffer copy = ByteBuffer.allocate(src.remaining());
        copy.put(src);
        copy.flip();
        return copy;
    }

    private void finish() {
        mVideoEnded = false;
        mAudioEnded = false;
        if (mStarted) {
            mStarted = false;
            try {
                if (mPendingVideo != null) {
                    writePendingVideo(mPendingVideo.getPts());
                }
                mMuxer.finish();
                mChannel.close();
                if (mFastStart) {
                    moveIndexToFront();
                }
            } catch (Exception e) {
                postError(-4003, 0);
            } finally {
                NIOUtils.closeQuietly(mChannel);
                mChannel = null;
                mMuxer = null;
            }
        }
        postInfo(4, 0);
    }

    private void moveIndexToFront() throws IOException {
        File file = new File(mUrl);
        File flat = new File(mUrl + ".tmp");
        SeekableByteChannel in = NIOUtils.readableChannel(file);
        try {
            new Flatten().flatten(MP4Util.createRefFullMovie(in, "file://" + file.getAbsolutePath()), flat);
        } finally {
            in.close();
        }
        if (!flat.renameTo(file)) {
            throw new IOException("can't replace " + mUrl);
        }
    }

    @Override
    public synchronized void release() {
        if (mStarted) {
            mStarted = false;
            NIOUtils.closeQuietly(mChannel);
            mChannel = null;
            mMuxer = null;
        }
    }
}
