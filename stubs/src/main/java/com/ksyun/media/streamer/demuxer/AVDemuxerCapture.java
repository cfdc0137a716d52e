// Stand-in for the streaming SDK's file demuxer (com.ksyun.media.streamer.demuxer), whose native
// code cannot be had. It reads MP4 files for real, handing the work on to jcodec's MP4 demuxer.
package com.ksyun.media.streamer.demuxer;

import com.ksyun.media.streamer.framework.AudioBufFormat;
import com.ksyun.media.streamer.framework.AudioCodecFormat;
import com.ksyun.media.streamer.framework.AudioPacket;
import com.ksyun.media.streamer.framework.ImgBufFormat;
import com.ksyun.media.streamer.framework.ImgPacket;
import com.ksyun.media.streamer.framework.SrcPin;
import com.ksyun.media.streamer.framework.VideoCodecFormat;
import com.ksyun.media.streamer.util.MediaInfo;

import org.jcodec.codecs.aac.AACUtils;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.TrackType;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Packet;
import org.jcodec.containers.mp4.boxes.Box;
import org.jcodec.containers.mp4.boxes.NodeBox;
import org.jcodec.containers.mp4.boxes.SampleEntry;
import org.jcodec.containers.mp4.boxes.SampleSizesBox;
import org.jcodec.containers.mp4.demuxer.AbstractMP4DemuxerTrack;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Reads an MP4 file on its own thread and sends its packets, in pts order, to the video pin
 * (H.264, Annex B) and the audio pin (AAC with ADTS headers). Times are in ms.
 * Info codes: 0 started, 1 stopped, 2 prepared, 3 a range asked by readFrame(start, end) is read.
 * Frame flags: 1 key frame, 4 end of stream, 0x10 flush, 0x20 end of a range (or of the file
 * while preview looping). Codec ids: 1 H.264, 256 AAC.
 */
public class AVDemuxerCapture {
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_STARTED = 3;
    public static final int STATE_STOPPED = 4;

    public static final int ERROR_OPEN_FAILED = -1;
    public static final int ERROR_READ_FAILED = -2;

    public static final int FLAG_KEY_FRAME = 1;
    public static final int FLAG_EOS = 4;
    public static final int FLAG_FLUSH = 0x10;
    public static final int FLAG_RANGE_END = 0x20;

    public interface OnInfoListener {
        void onInfo(AVDemuxerCapture capture, int what, String msg);
    }

    public interface OnErrorListener {
        void onError(AVDemuxerCapture capture, int what, long extra);
    }

    public interface OnVideoPtsChangedListener {
        void onVideoPtsChanged(long pts);
    }

    public interface OnAudioPtsChangedListener {
        void onAudioPtsChanged(long pts);
    }

    public class TimeRanges {
        public long startTime;
        public long endTime;
    }

    // codec parameter "pointers": handles of the formats of the open streams
    private static final AtomicLong sNextHandle = new AtomicLong(1);
    private static final Map<Long, Object> sCodecPars = new ConcurrentHashMap<>();
    private static final Object PREPARED_LOCK = new Object();

    /** The stream format (VideoCodecFormat or AudioCodecFormat) behind a codec parameter handle. */
    public static Object getCodecPar(long ptr) {
        return sCodecPars.get(ptr);
    }

    /** The handle of a stream format sent on a pin, or -1 for a format no open file has. */
    public static long getCodecParPtr(Object format) {
        for (Map.Entry<Long, Object> e : sCodecPars.entrySet()) {
            if (e.getValue() == format) {
                return e.getKey();
            }
        }
        return -1;
    }

    private static class Track {
        AbstractMP4DemuxerTrack track;
        boolean video;
        Object format;
        long codecPar;
        Packet next;
        boolean done;

        long ptsMs(Packet p) {
            return p.getPts() * 1000 / p.getTimescale();
        }
    }

    private final SrcPin<ImgPacket> mVideoSrcPin = new SrcPin<>();
    private final SrcPin<AudioPacket> mAudioSrcPin = new SrcPin<>();
    private OnInfoListener mInfoListener;
    private OnErrorListener mErrorListener;
    private OnVideoPtsChangedListener mVideoPtsListener;
    private OnAudioPtsChangedListener mAudioPtsListener;

    private final Object mLock = new Object();
    private final ArrayDeque<Runnable> mCommands = new ArrayDeque<>();
    private Thread mThread;
    private boolean mQuit;
    private volatile boolean mReading;
    private volatile boolean mPaused;
    private volatile int mState = STATE_IDLE;

    private volatile boolean mAutoStart = true;
    private volatile boolean mNeedSendEos = true;
    private volatile boolean mPreviewLoop;
    private volatile int mMediaType = 3;
    private volatile long mRangeStart;
    private volatile long mRangeEnd;

    private SeekableByteChannel mChannel;
    private MediaInfo mMediaInfo;
    private final List<Track> mTracks = new ArrayList<>();
    private ImgBufFormat mPacketFormat;
    private AudioBufFormat mAudioPacketFormat;
    private long mReadEnd = Long.MAX_VALUE;
    private final TimeRanges mCurrentRange = new TimeRanges();
    private volatile long mLastPts;
    private volatile boolean mEnded;
    private long mPacketCount;

    public SrcPin<ImgPacket> getVideoSrcPin() {
        return mVideoSrcPin;
    }

    public SrcPin<AudioPacket> getAudioSrcPin() {
        return mAudioSrcPin;
    }

    public void setOnInfoListener(OnInfoListener l) {
        mInfoListener = l;
    }

    public void setOnErrorListener(OnErrorListener l) {
        mErrorListener = l;
    }

    public void setOnVideoPtsChangedListener(OnVideoPtsChangedListener l) {
        mVideoPtsListener = l;
    }

    public void setOnAudioPtsChangedListener(OnAudioPtsChangedListener l) {
        mAudioPtsListener = l;
    }

    /** When on (the default), reading starts as soon as the file is prepared. */
    public void setAutoStart(boolean autoStart) {
        mAutoStart = autoStart;
    }

    /** 1 audio only, 2 video only, 3 both (the default). */
    public void setDemuxMediaType(int type) {
        mMediaType = type;
    }

    public void setNeedSendEos(boolean needSendEos) {
        mNeedSendEos = needSendEos;
    }

    public void setPreviewLoop(boolean loop) {
        mPreviewLoop = loop;
    }

    /** Reads only from start to end (ms); an end of 0 or less reads to the end of the file. */
    public void setAvDemuxerCaptureRanges(long start, long end) {
        mRangeStart = Math.max(start, 0);
        mRangeEnd = end;
    }

    public MediaInfo getMediaInfo() {
        return mMediaInfo;
    }

    public int getState() {
        return mState;
    }

    public TimeRanges getCurrentTimeRange() {
        return mCurrentRange;
    }

    /** Share of the range read so far, 0 to 1. */
    public float getProgress() {
        MediaInfo info = mMediaInfo;
        if (info == null) {
            return 0;
        }
        if (mEnded) {
            return 1;
        }
        long end = mRangeEnd > 0 ? Math.min(mRangeEnd, info.duration) : info.duration;
        long len = end - mRangeStart;
        if (len <= 0) {
            return 0;
        }
        return Math.max(0, Math.min(1, (float) (mLastPts - mRangeStart) / len));
    }

    public void setDataSource(final String url) {
        post(new Runnable() {
            @Override
            public void run() {
                prepare(url);
            }
        });
    }

    public void start() {
        post(new Runnable() {
            @Override
            public void run() {
                doStart();
            }
        });
    }

    /** Reads on from the current position, starting first if only prepared. */
    public void readFrame() {
        post(new Runnable() {
            @Override
            public void run() {
                if (mState == STATE_PREPARED) {
                    doStart();
                } else if (mState == STATE_STARTED) {
                    mReadEnd = Long.MAX_VALUE;
                    mReading = true;
                }
            }
        });
    }

    /**
     * Reads the video frames from the key frame at or before start up to end (ms), then sends a
     * range-end frame (flag 0x20) and info 3, and waits for the next request.
     */
    public void readFrame(final long start, final long end) {
        post(new Runnable() {
            @Override
            public void run() {
                if (mState == STATE_PREPARED) {
                    doStart();
                }
                if (mState != STATE_STARTED) {
                    return;
                }
                seekTracks(Math.max(start, 0));
                mReadEnd = end;
                mCurrentRange.startTime = -1;
                mCurrentRange.endTime = -1;
                mReading = true;
            }
        });
    }

    public void seekTo(final long ms) {
        post(new Runnable() {
            @Override
            public void run() {
                if (mState == STATE_STARTED || mState == STATE_PREPARED) {
                    seekTracks(ms);
                    mEnded = false;
                    if (mState == STATE_STARTED && !mReading && mReadEnd == Long.MAX_VALUE) {
                        mReading = true;
                    }
                }
            }
        });
    }

    public void pause() {
        mPaused = true;
    }

    public boolean isPause() {
        return mPaused;
    }

    public void resume() {
        synchronized (mLock) {
            mPaused = false;
            mLock.notifyAll();
        }
    }

    /**
     * Stops reading and posts info 1. Unless the stream has ended, it sends end-of-stream frames,
     * also with the end-of-file EOS off, but not while preview looping.
     */
    public void stop() {
        post(new Runnable() {
            @Override
            public void run() {
                if (mState == STATE_STARTED) {
                    mReading = false;
                    if (!mEnded && (mNeedSendEos || !mPreviewLoop)) {
                        sendFlagFrames(FLAG_EOS, mLastPts);
                    }
                    mState = STATE_STOPPED;
                    postInfo(1);
                } else if (mState == STATE_PREPARED || mState == STATE_PREPARING) {
                    mState = STATE_STOPPED;
                }
            }
        });
    }

    /** Stops reading and closes the file, sending nothing. */
    public void reset() {
        post(new Runnable() {
            @Override
            public void run() {
                mReading = false;
                close();
                mState = STATE_IDLE;
            }
        });
    }

    public void release() {
        Thread thread;
        synchronized (mLock) {
            thread = mThread;
            mQuit = true;
            mLock.notifyAll();
        }
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void sendEosFrame() {
        post(new Runnable() {
            @Override
            public void run() {
                sendFlagFrames(FLAG_EOS, mLastPts);
            }
        });
    }

    public void sendFlushFrame() {
        post(new Runnable() {
            @Override
            public void run() {
                sendFlagFrames(FLAG_FLUSH, mLastPts);
            }
        });
    }

    private void post(Runnable command) {
        synchronized (mLock) {
            if (mQuit) {
                return;
            }
            mCommands.add(command);
            if (mThread == null) {
                mThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        loop();
                    }
                }, "AVDemuxerCapture");
                mThread.setDaemon(true);
                mThread.start();
            }
            mLock.notifyAll();
        }
    }

    private void loop() {
        while (true) {
            Runnable command;
            synchronized (mLock) {
                while (!mQuit && mCommands.isEmpty() && !(mReading && !mPaused)) {
                    try {
                        mLock.wait();
                    } catch (InterruptedException e) {
                        mQuit = true;
                    }
                }
                if (mQuit) {
                    break;
                }
                command = mCommands.poll();
            }
            if (command != null) {
                command.run();
            } else {
                readStep();
            }
        }
        close();
        mState = STATE_IDLE;
    }

    private void prepare(String url) {
        close();
        mState = STATE_PREPARING;
        mEnded = false;
        try {
            mChannel = NIOUtils.readableChannel(new File(url));
            MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(mChannel);
            MediaInfo info = new MediaInfo();
            long start = Long.MAX_VALUE;
            for (AbstractMP4DemuxerTrack t : demuxer.getTracks()) {
                DemuxerTrackMeta meta = t.getMeta();
                boolean video = meta.getType() == TrackType.VIDEO && meta.getVideoCodecMeta() != null;
                boolean audio = meta.getType() == TrackType.AUDIO && meta.getAudioCodecMeta() != null;
                if ((!video || info.videoCodecParPtr != 0) && (!audio || info.audioCodecParPtr != 0)) {
                    continue;
                }
                Track track = new Track();
                track.track = t;
                track.video = video;
                long durationMs = (long) (meta.getTotalDuration() * 1000);
                int bitrate = durationMs > 0 ? (int) (sampleBytes(t) * 8000 / durationMs) : 0;
                track.codecPar = sNextHandle.getAndIncrement();
                if (video) {
                    info.videoCodecId = 1;
                    info.width = meta.getVideoCodecMeta().getSize().getWidth();
                    info.height = meta.getVideoCodecMeta().getSize().getHeight();
                    info.degree = degree(meta.getOrientation());
                    info.frameRate = Math.round(meta.getTotalFrames() * 1000f / Math.max(durationMs, 1));
                    info.videoBitrate = bitrate;
                    info.videoCodecParPtr = track.codecPar;
                    VideoCodecFormat format = new VideoCodecFormat(1, info.width, info.height, bitrate);
                    format.frameRate = info.frameRate;
                    track.format = format;
                } else {
                    info.auidoCodecId = 256;
                    info.sampleFormat = 1;
                    info.sampleRate = meta.getAudioCodecMeta().getSampleRate();
                    // the AAC configuration holds the real count; the sample entry often says 2
                    SampleEntry entry = t.getSampleEntries()[0];
                    AACUtils.AACMetadata aac = "mp4a".equals(entry.getFourcc()) ? AACUtils.getMetadata(entry) : null;
                    info.channels = aac != null ? aac.getFormat().getChannels()
                            : meta.getAudioCodecMeta().getChannelCount();
                    info.audioBitrate = bitrate;
                    info.audioCodecParPtr = track.codecPar;
                    track.format = new AudioCodecFormat(256, 1, info.sampleRate, info.channels, bitrate);
                }
                sCodecPars.put(track.codecPar, track.format);
                info.duration = (int) Math.max(info.duration, durationMs);
                Packet first = t.nextFrame();
                if (first != null) {
                    start = Math.min(start, track.ptsMs(first));
                }
                t.gotoFrame(0);
                mTracks.add(track);
            }
            if (mTracks.isEmpty()) {
                throw new java.io.IOException("no audio or video stream in " + url);
            }
            info.startTimeStamp = start == Long.MAX_VALUE ? 0 : start;
            mPacketFormat = new ImgBufFormat(0, info.width, info.height, info.degree);
            mAudioPacketFormat = new AudioBufFormat(1, info.sampleRate, info.channels);
            mMediaInfo = info;
        } catch (Exception e) {
            close();
            mState = STATE_IDLE;
            postError(ERROR_OPEN_FAILED, 0);
            return;
        }
        mState = STATE_PREPARED;
        // one prepared report at a time across demuxers, so that callers pairing two demuxers
        // (one for audio, one for video) see each other's report
        synchronized (PREPARED_LOCK) {
            postInfo(2);
        }
        if (mAutoStart && mState == STATE_PREPARED) {
            doStart();
        }
    }

    private static long sampleBytes(AbstractMP4DemuxerTrack t) {
        SampleSizesBox stsz = NodeBox.findFirstPath(t.getBox(), SampleSizesBox.class,
                Box.path("mdia.minf.stbl.stsz"));
        if (stsz == null) {
            return 0;
        }
        int[] sizes = stsz.getSizes();
        if (sizes == null || stsz.getDefaultSize() != 0) {
            return (long) stsz.getDefaultSize() * stsz.getCount();
        }
        long sum = 0;
        for (int size : sizes) {
            sum += size;
        }
        return sum;
    }

    private static int degree(DemuxerTrackMeta.Orientation orientation) {
        if (orientation == DemuxerTrackMeta.Orientation.D_90) {
            return 90;
        } else if (orientation == DemuxerTrackMeta.Orientation.D_180) {
            return 180;
        } else if (orientation == DemuxerTrackMeta.Orientation.D_270) {
            return 270;
        }
        return 0;
    }

    private boolean enabled(Track track) {
        return (mMediaType & (track.video ? 2 : 1)) != 0;
    }

    private void doStart() {
        if (mState != STATE_PREPARED) {
            return;
        }
        mState = STATE_STARTED;
        postInfo(0);
        for (Track track : mTracks) {
            if (enabled(track)) {
                if (track.video) {
                    mVideoSrcPin.onFormatChanged(track.format);
                } else {
                    mAudioSrcPin.onFormatChanged(track.format);
                }
            }
        }
        seekTracks(mRangeStart);
        mReadEnd = Long.MAX_VALUE;
        mReading = true;
    }

    private void seekTracks(long ms) {
        try {
            for (Track track : mTracks) {
                AbstractMP4DemuxerTrack t = track.track;
                track.next = null;
                track.done = false;
                if (ms <= 0) {
                    t.gotoFrame(0);
                } else if (!t.seekPts(ms * t.getTimescale() / 1000)) {
                    track.done = true;
                } else if (track.video && t.getMeta().getSeekFrames() != null) {
                    // back to the key frame at or before the position
                    long sync = 0;
                    for (int frame : t.getMeta().getSeekFrames()) {
                        if (frame <= t.getCurFrame()) {
                            sync = Math.max(sync, frame);
                        }
                    }
                    t.gotoFrame(sync);
                }
            }
        } catch (Exception e) {
            postError(ERROR_READ_FAILED, 0);
        }
        mLastPts = ms;
    }

    private Track nextTrack() throws java.io.IOException {
        Track best = null;
        for (Track track : mTracks) {
            if (!enabled(track) || track.done) {
                continue;
            }
            if (track.next == null) {
                track.next = track.track.nextFrame();
                if (track.next == null) {
                    track.done = true;
                    continue;
                }
            }
            if (best == null || track.ptsMs(track.next) < best.ptsMs(best.next)) {
                best = track;
            }
        }
        return best;
    }

    private void readStep() {
        Track track;
        try {
            track = nextTrack();
        } catch (Exception e) {
            mReading = false;
            postError(ERROR_READ_FAILED, 0);
            return;
        }
        long pts = track == null ? 0 : track.ptsMs(track.next);
        boolean pastRange = track != null && mRangeEnd > 0 && pts > mRangeEnd;
        if (mReadEnd != Long.MAX_VALUE) {
            // a range asked by readFrame(start, end): video only
            if (track == null || pastRange || !track.video || pts >= mReadEnd) {
                if (track != null && !track.video && !pastRange) {
                    track.next = null;
                    return;
                }
                mReading = false;
                mReadEnd = Long.MAX_VALUE;
                sendFlagFrames(FLAG_RANGE_END, mCurrentRange.endTime);
                postInfo(3);
                return;
            }
        } else if (track == null || pastRange) {
            mReading = false;
            mEnded = true;
            if (mPreviewLoop) {
                sendFlagFrames(FLAG_RANGE_END, mLastPts);
            } else {
                if (mNeedSendEos) {
                    sendFlagFrames(FLAG_EOS, mLastPts);
                }
                mState = STATE_STOPPED;
                postInfo(1);
            }
            return;
        }
        Packet packet = track.next;
        track.next = null;
        int flags = packet.isKeyFrame() ? FLAG_KEY_FRAME : 0;
        ByteBuffer data = packet.getData();
        if (track.video) {
            ImgPacket frame = new ImgPacket(mPacketFormat, data, pts, pts);
            frame.flags = flags;
            frame.avPacketOpaque = ++mPacketCount;
            if (mCurrentRange.startTime < 0 || mReadEnd == Long.MAX_VALUE && flags != 0) {
                mCurrentRange.startTime = pts;
            }
            mCurrentRange.endTime = pts;
            mLastPts = pts;
            mVideoSrcPin.onFrameAvailable(frame);
            OnVideoPtsChangedListener l = mVideoPtsListener;
            if (l != null) {
                l.onVideoPtsChanged(pts);
            }
        } else {
            AudioPacket frame = new AudioPacket(mAudioPacketFormat, data, pts);
            frame.flags = flags;
            frame.avPacketOpaque = ++mPacketCount;
            if ((mMediaType & 2) == 0 || mMediaInfo.videoCodecParPtr == 0) {
                mLastPts = pts;
            }
            mAudioSrcPin.onFrameAvailable(frame);
            OnAudioPtsChangedListener l = mAudioPtsListener;
            if (l != null) {
                l.onAudioPtsChanged(pts);
            }
        }
    }

    /** Sends a frame with no data and the given flags on each enabled pin. */
    private void sendFlagFrames(int flags, long pts) {
        if ((mMediaType & 2) != 0) {
            ImgPacket frame = new ImgPacket(mPacketFormat, null, pts, pts);
            frame.flags = flags;
            mVideoSrcPin.onFrameAvailable(frame);
        }
        if ((mMediaType & 1) != 0) {
            AudioPacket frame = new AudioPacket(mAudioPacketFormat, null, pts);
            frame.flags = flags;
            mAudioSrcPin.onFrameAvailable(frame);
        }
    }

    private void close() {
        for (Track track : mTracks) {
            sCodecPars.remove(track.codecPar);
        }
        mTracks.clear();
        NIOUtils.closeQuietly(mChannel);
        mChannel = null;
    }

    private void postInfo(int what) {
        OnInfoListener l = mInfoListener;
        if (l != null) {
            l.onInfo(this, what, null);
        }
    }

    private void postError(int what, long extra) {
        OnErrorListener l = mErrorListener;
        if (l != null) {
            l.onError(this, what, extra);
        }
    }
}
