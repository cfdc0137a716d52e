/*
 * Plays one media file as a stream of GL texture frames and audio buffers, either forward or
 * reversed, and exposes them on two output pins. The constructor builds two chains. Video goes
 * from the AVExtrator demuxer through a MediaCodec decoder and a VideoFrameCache into PinBridge,
 * and audio goes through an audio decoder, plus an optional speed filter, into the same bridge. In
 * reverse mode the extractor and cache listeners request GOP-sized windows walking backward from
 * the file tail. PinBridge rewrites timestamps for reversal and speed, drops frames during seeks
 * or behind the STC, and uses audio arrival to pull each next video frame on its handler thread.
 * setWorkMode must run before setDataSource, because the cache mode is chosen from the current
 * mode.
 */
package com.ksyun.media.shortvideo.capture;

import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.ksyun.media.shortvideo.utils.VideoFrameCache;
import com.ksyun.media.streamer.avsync.StcMgt;
import com.ksyun.media.streamer.decoder.AVCodecAudioDecoder;
import com.ksyun.media.streamer.decoder.MediaCodecVideoDecoder;
import com.ksyun.media.streamer.demuxer.AVDemuxerCapture;
import com.ksyun.media.streamer.filter.audio.AudioSpeedFilter;
import com.ksyun.media.streamer.framework.AudioBufFrame;
import com.ksyun.media.streamer.framework.ImgTexFrame;
import com.ksyun.media.streamer.framework.SinkPin;
import com.ksyun.media.streamer.framework.SrcPin;
import com.ksyun.media.streamer.util.MediaInfo;
import com.ksyun.media.streamer.util.gles.GLRender;

/**
 * 媒体文件采集，支持正序及逆序播放
 *
 * 在逆序模式下，由VideoFrameCache完成缓存及逆序读帧控制
 */
public class MediaCapture {
    private static final String TAG = "MediaCapture";
    private static final boolean DEBUG = false;

    /**
     * Only these two values are accepted by setWorkMode; any other value throws.
     */
    public static final int FORWARD_PLAY_MODE = 1;

    public static final int REVERSE_PLAY_MODE = 2;

    /**
     * Info codes passed to MediaCaptureListener.onInfo: PREPARED is posted when the demuxer has
     * prepared, STOPPED just before a looping restart.
     */
    public static final int INFO_MEDIA_PREPARED = 1;

    public static final int INFO_MEDIA_STARTED = 2;

    public static final int INFO_MEDIA_STOPPED = 3;

    /**
     * Error codes passed to onError; extra carries the underlying extractor or cache error type,
     * and FEATURE_NOT_SUPPORT is posted when reverse mode rejects speed or crop settings.
     */
    public static final int ERROR_DEMUXER_FAILED = -100;

    public static final int ERROR_CACHE_FAILED = -101;

    public static final int ERROR_FEATURE_NOT_SUPPORT = -102;

    /*
     * 在逆序模式下，从文件尾读取视频帧的区间
     */
    private static final int TAIL_READ_WINDOW = 60;

    /*
     * 向前读取视频帧的区间
     */
    private static final int PRELOAD_WINDOW = 400;

    /*
     * 视频帧落后STC的最大允许值
     */
    private static final int STC_DRIFT_LIMIT = 120;
    private MediaCaptureListener captureListener;
    private OnVideoPtsChangedListener videoPtsListener;
    private OnAudioPtsChangedListener audioPtsListener;

    private int workMode = FORWARD_PLAY_MODE;
    private GLRender glRender;
    private AVExtrator extractor;
    private PinBridge pinBridge;
    private MediaInfo mediaInfo;
    private String dataSource;

    private MediaCodecVideoDecoder videoDecoder;
    private VideoFrameCache videoFrameCache;

    private AVCodecAudioDecoder audioDecoder;
    private AudioSpeedFilter speedFilter;

    private boolean looping = false;
    //播放速率
    private float speed = 1.0f;
    //播放速率的反比，方便计算
    private float inverseSpeed = 1.0f;
    //应用速度变换后首帧的时间戳，后续帧的时间戳修正时需要用到
    private volatile long speedAnchorPts;
    //媒体起始时间戳
    private long startPts = Long.MIN_VALUE;
    //裁剪开始时间
    private long cropStart = 0;
    //裁剪结束时间
    private long cropEnd = 0;
    //最后一帧视频帧的时间戳，审视视频帧状态时用到
    private long lastVideoPts;
    //当前的倒放进度
    private long reversePos;
    //当前播放到的时间戳位置
    private long currentPts;
    /**
     * Stays null until setPlayableRanges is called; setWorkMode uses that null check to decide
     * whether a range must be reset.
     */
    private PlayableRange playableRange;
    /**
     * When true, the audio sink waits up to 20 ms for each video frame, and stop does not block on
     * seekDone.
     */
    private boolean compose = false;
    private boolean paused = false;
    //最后一个视频帧
    private ImgTexFrame lastFrame;
    //指示当前是否正在进行seek
    private volatile long seekTargetPts = Long.MIN_VALUE;
    //当前帧率对应的时间间隔
    private volatile long frameIntervalMs = 0;
    /**
     * Closed at the start of stop and opened either by MSG_FLUSH or by a video frame carrying flag
     * bit 4; stop blocks on it when not composing.
     */
    private ConditionVariable seekDone = new ConditionVariable();
    private StcMgt stcMgt;

    /**
     * The same GLRender is shared by the decoder, the cache and the bridge, which queues output
     * frames on its thread.
     */
    public MediaCapture(GLRender glRender) {
        this.glRender = glRender;
        buildPipeline();
    }

    /*
     * 构建解码链路：
     * 视频由AVExtrator经视频解码器、视频帧缓存连接到PinBridge
     * 音频由AVExtrator经音频解码器连接到PinBridge
     */
    private void buildPipeline() {
        // Speed state starts at 1 so the bridge leaves timestamps unscaled until setSpeed is
        // called.
        speed = 1.0f;
        inverseSpeed = 1.0f;
        speedAnchorPts = 0;
        extractor = new AVExtrator();
        // Starts in forward extraction to match the default workMode.
        extractor.enableReverse(false);
        extractor.setAVExtratorListener(extractorListener);

        videoDecoder = new MediaCodecVideoDecoder(glRender);
        videoDecoder.setAutoWork(true);

        videoFrameCache = new VideoFrameCache(glRender);
        videoFrameCache.setCacheListener(cacheListener);

        pinBridge = new PinBridge();

        // Connection order defines the data path: extractor video pin, decoder, cache, bridge.
        extractor.getVideoSrcPin().connect(videoDecoder.mSinkPin);
        videoDecoder.mSrcPin.connect(videoFrameCache.mSinkPin);
        videoFrameCache.mSrcPin.connect(pinBridge.mVideoSinkPin);

        audioDecoder = new AVCodecAudioDecoder();
        audioDecoder.setAutoWork(true);
        extractor.getAudioSrcPin().connect(audioDecoder.mSinkPin);
        audioDecoder.mSrcPin.connect(pinBridge.mAudioSinkPin);
        // Forward mode decodes single-threaded; setWorkMode enables multi-threading for reverse.
        videoDecoder.enableMultiThread(false);
    }

    /**
     * Frames on this pin have already gone through the bridge's seek, reversal, speed and STC
     * handling.
     */
    public SrcPin<ImgTexFrame> getVideoSrcPin() {
        return pinBridge.mVideoSrcPin;
    }

    public SrcPin<AudioBufFrame> getAudioSrcPin() {
        return pinBridge.mAudioSrcPin;
    }

    /**
     * Preparation is asynchronous: the extractor later reports INFO_DEMUXER_ON_PREPARED, and the
     * listener then starts it automatically.
     */
    public void setDataSource(String path) {
        dataSource = path;
        if (workMode == REVERSE_PLAY_MODE) {
            videoFrameCache.setCacheMode(true);
        } else {
            videoFrameCache.setCacheMode(false);
        }
        extractor.setDataSource(path);
    }

    /**
     * Does nothing but log unless the extractor has started, which happens only after prepare.
     */
    public void seekTo(long pts) {
        if (!extractor.isStarted()) {
            Log.e(TAG, "seek in invalid state!");
            return;
        }

        Log.d(TAG, "seekTo: " + pts);
        // Set first so the video sink drops forward frames earlier than the target and
        // getCurrentPosition reports the target while seeking.
        seekTargetPts = pts;

        VideoFrameCache.CacheRanges cacheRanges = videoFrameCache.getCacheRanges();
        if (workMode == REVERSE_PLAY_MODE) {
            // Bounds are exclusive: only a pts strictly inside the cached range is served by the
            // cache alone.
            if (pts < cacheRanges.endPts && pts > cacheRanges.startPts) { //在缓存内
                videoFrameCache.seekTo(pts);
            } else { //正常seek流程
                videoFrameCache.setSeekStatus(pts);
                // Reads up to two frame intervals past the target, clamped to the duration; with
                // pts 4000 and an interval of 33 this reads 4000 to 4066.
                long end = (pts + frameIntervalMs * 2 <= mediaInfo.duration) ?
                        pts + frameIntervalMs * 2 : mediaInfo.duration;
                extractor.readVideoFrame(pts, end);
            }
            // Audio in reverse mode runs on mirrored time: duration 10000 and pts 3000 give 7000,
            // clamped at 0, and the bridge drops audio earlier than that.
            long seekTime = (mediaInfo.duration - pts > 0) ? mediaInfo.duration - pts : 0;
            pinBridge.setSeekStatus(seekTime);
            extractor.seekTo(seekTime, 1);
        } else {
            // After the cache and extractor seek, setSeekStatus queues MSG_SEEK, which keeps
            // draining the decoder until the target frame arrives.
            videoFrameCache.setSeekStatus(pts);
            videoFrameCache.seekTo(pts);
            extractor.seekTo(pts);
            extractor.sendFlushFrame();
            extractor.resume(2);
            pinBridge.setSeekStatus(pts);
        }
    }

    public void stop() {
        // Closed first so the later block waits for a fresh signal rather than an old one.
        seekDone.close();
        looping = false;
        if (speedFilter != null) {
            speedFilter.stop();
        }
        extractor.setPreviewLoop(looping);
        extractor.stop();
        // In forward mode the handler thread flushes the decoder's dequeue and then opens
        // seekDone, so stop returns only after that flush.
        if (!compose && workMode == FORWARD_PLAY_MODE) {
            pinBridge.flushVideoDecoder();
            seekDone.block();
        }
        videoFrameCache.reset();
        videoFrameCache.stop();
        pinBridge.reset();
        // In reverse mode the wait ends when a video frame with flag bit 4 reaches the bridge.
        if (!compose && workMode == REVERSE_PLAY_MODE) {
            seekDone.block();
        }
    }

    public void release() {
        extractor.release();
    }

    /**
     * Throws IllegalArgumentException for unknown modes and returns early if the mode is
     * unchanged.
     */
    public void setWorkMode(int mode) {
        if (mode != FORWARD_PLAY_MODE && mode != REVERSE_PLAY_MODE) {
            throw new IllegalArgumentException("Invalid work mode");
        }

        if (workMode == mode) {
            return;
        }

        if (mode == FORWARD_PLAY_MODE) {
            videoDecoder.enableMultiThread(false);
            extractor.enableReverse(false);
        } else if (mode == REVERSE_PLAY_MODE) {
            // workMode is assigned only at the end, so the setSpeed, setPlayableRanges and
            // setCropRanges calls below still pass their reverse-mode checks.
            videoDecoder.enableMultiThread(true);
            extractor.enableReverse(true);
            setSpeed(1.0f);
            if (playableRange != null) {
                if (mediaInfo != null) {
                    // A previously set range is widened to the whole file, or cleared if the media
                    // is not yet prepared.
                    setPlayableRanges(0, mediaInfo.duration);
                } else {
                    playableRange = null;
                    setCropRanges(0, 0);
                }
            }
        }
        videoFrameCache.reset();
        pinBridge.reset();
        workMode = mode;
    }

    /**
     * Returns 0 until prepare has filled mediaInfo.
     */
    public int getDuration() {
        if (mediaInfo != null) {
            return mediaInfo.duration;
        }
        return 0;
    }

    /**
     * Returns a percentage from 0 to 100; in reverse mode reversePos 2500 of a 10000 duration
     * gives 25.
     */
    public float getProgress() {
        if (workMode == REVERSE_PLAY_MODE) {
            if ((mediaInfo != null) && (mediaInfo.duration != 0)) {
                return (float) reversePos / mediaInfo.duration * 100.0f;
            } else {
                return 0.0f;
            }
        } else {
            return extractor.getProgress() * 100.0f;
        }
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    /**
     * Unlike setPlayableRanges, this updates neither cropStart nor playableRange, so restart will
     * not see it.
     */
    public void setCropRanges(long startMs, long endMs) {
        if (workMode == REVERSE_PLAY_MODE) {
            postError(ERROR_FEATURE_NOT_SUPPORT, 0);
            return;
        }
        extractor.setCropRanges(startMs, endMs);
    }

    private AVExtrator.AVExtratorListener extractorListener = new AVExtrator.AVExtratorListener() {
        @Override
        public void onInfo(int what, long extra) {
            // Runs before the extractor starts, so mediaInfo, frameIntervalMs and the start
            // positions are ready before any frame arrives.
            if (what == AVExtrator.INFO_DEMUXER_ON_PREPARED) {
                mediaInfo = extractor.getAVMediaInfo();
                startPts = mediaInfo.startTimeStamp;
                extractor.setPreviewLoop(looping);
                //计算帧间隔时间
                frameIntervalMs = 1000 / mediaInfo.frameRate;
                if (workMode == REVERSE_PLAY_MODE) {
                    // Reverse playback begins at the file end, with reversed progress at 0.
                    reversePos = 0;
                    currentPts = mediaInfo.duration;
                } else {
                    currentPts = 0;
                    lastVideoPts = 0;
                    speedAnchorPts = 0;
                }
                postInfo(INFO_MEDIA_PREPARED, 0);
                extractor.start();
            } else if (what == AVExtrator.INFO_DEMUXER_STARTED) {
                if (workMode == REVERSE_PLAY_MODE) {
                    extractor.readVideoFrame(mediaInfo.duration - TAIL_READ_WINDOW, mediaInfo.duration);
                }
            } else if (what == AVExtrator.INFO_DEMUXER_GOP_FINISHED) {
                // While the cache is neither full nor prepared, each finished GOP triggers a read
                // of the PRELOAD_WINDOW just before the current range's start.
                if (!videoFrameCache.isCacheFull() && !videoFrameCache.isCachePrepared()) {
                    AVDemuxerCapture.TimeRanges timeRanges = extractor.getCurrentTimeRange();
                    extractor.readVideoFrame(timeRanges.startTime - PRELOAD_WINDOW, timeRanges.startTime);
                }
            }
        }

        @Override
        public void onError(int errType, long extra) {
            postError(ERROR_DEMUXER_FAILED, errType);
        }
    };

    private VideoFrameCache.CacheListener cacheListener = new VideoFrameCache.CacheListener() {
        @Override
        public void onInfo(int what, long extra) {
            // The cache passes the end of the range it needs in extra; the read covers the
            // PRELOAD_WINDOW before it.
            if (what == VideoFrameCache.INFO_CACHE_REQUEST_GOP) {
                extractor.readVideoFrame(extra - PRELOAD_WINDOW, extra);
            } else if (what == VideoFrameCache.INFO_CACHE_PREPARED) {
                extractor.readAudioFrame();
            } else if (what == VideoFrameCache.INFO_SEEK_FRAME_GOT) {
                extractor.pause();
            }
        }

        @Override
        public void onError(int errType, long extra) {
            postError(ERROR_CACHE_FAILED, errType);
        }
    };

    public void setMediaCaptureListener(MediaCaptureListener listener) {
        captureListener = listener;
    }

    /**
     * Listener calls run synchronously on the thread that raised the event, for example the bridge
     * handler thread for STOPPED; without a listener the event is dropped.
     */
    public void postInfo(int infoType, long extra) {
        if (captureListener != null) {
            captureListener.onInfo(infoType, extra);
        }
    }

    public void postError(int errType, long extra) {
        if (captureListener != null) {
            captureListener.onError(errType, extra);
        }
    }

    public void setOnVideoPtsChangedListener(OnVideoPtsChangedListener listener) {
        videoPtsListener = listener;
    }

    public void setOnAudioPtsChangedListener(OnAudioPtsChangedListener listener) {
        audioPtsListener = listener;
    }

    /*
     * 桥接解码输出与下游，负责时间戳修正及音视频同步
     */
    public class PinBridge {

        private static final int MSG_DRAIN = 1; //拉取视频帧
        private static final int MSG_QUIT = 2;
        private static final int MSG_EOS = 3;   //处理EOS
        private static final int MSG_SEEK = 4;  //拉取视频帧直到seek位置
        private static final int MSG_FLUSH = 5; //丢弃当前所有视频帧

        public SinkPin<ImgTexFrame> mVideoSinkPin;
        public SrcPin<ImgTexFrame> mVideoSrcPin;
        public SinkPin<AudioBufFrame> mAudioSinkPin;
        public SrcPin<AudioBufFrame> mAudioSrcPin;

        private HandlerThread handlerThread;
        private Handler handler;
        /**
         * While true, MSG_DRAIN stops pulling video frames.
         */
        private boolean videoEos = false;
        private boolean audioEos = false;
        /**
         * Long.MIN_VALUE means no seek; otherwise audio earlier than this value is dropped.
         */
        private long seekPts;
        /**
         * The video sink notifies on this lock and the audio sink waits on it in compose mode.
         */
        private final Object lock = new Object();

        public PinBridge() {
            mVideoSrcPin = new SrcPin<>();
            mVideoSinkPin = new VideoSinkPin();
            mAudioSrcPin = new SrcPin<>();
            mAudioSinkPin = new AudioSinkPin();
            seekPts = Long.MIN_VALUE;
            startHandlerThread();
        }

        /**
         * Quitting through a message lets messages already queued run first; join then waits for
         * the thread to end.
         */
        private void stopHandlerThread() {
            if (handlerThread != null) {
                Message msg = handler.obtainMessage(MSG_QUIT, handlerThread);
                handler.sendMessage(msg);
                try {
                    handlerThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    handlerThread = null;
                }
            }
        }

        /**
         * In forward mode lastVideoPts becomes seekTime - 1, so MSG_SEEK's condition holds at
         * first; seeking to 5000 sets it to 4999.
         */
        public void setSeekStatus(long seekTime) {
            seekPts = seekTime;
            videoEos = false;
            if (workMode == FORWARD_PLAY_MODE) {
                lastVideoPts = seekPts - 1;
                Message msg = handler.obtainMessage(MSG_SEEK, seekTime);
                handler.sendMessage(msg);
            }
        }

        public void reset() {
            seekPts = Long.MIN_VALUE;
            audioEos = false;
            videoEos = false;
        }

        /**
         * Asynchronous; completion is signalled through seekDone.
         */
        public void flushVideoDecoder() {
            if (handler != null) {
                Message msg = handler.obtainMessage(MSG_FLUSH);
                handler.sendMessage(msg);
            }
        }

        /**
         * Only pending drain requests are removed; queued EOS or SEEK messages still run.
         */
        public void pause() {
            if (handler != null) {
                handler.removeMessages(MSG_DRAIN);
            }
        }

        public class VideoSinkPin extends SinkPin<ImgTexFrame> {

            @Override
            public void onFormatChanged(Object format) {
                mVideoSrcPin.onFormatChanged(format);
            }

            @Override
            public void onFrameAvailable(final ImgTexFrame frame) {
                // Bit 0x20 marks the end of video here: it schedules MSG_EOS and the frame is not
                // forwarded.
                if ((frame.flags & 0x20) != 0) {
                    videoEos = true;
                    handler.sendEmptyMessage(MSG_EOS);
                    return;
                } else if ((frame.flags & 4) != 0) {
                    videoEos = true;
                    seekDone.open();
                } else {
                    // During a forward seek, frames before the target are released and dropped;
                    // the first frame at or after it ends the seek, and in reverse mode the first
                    // frame ends it.
                    if (seekTargetPts != Long.MIN_VALUE) {
                        if (workMode == FORWARD_PLAY_MODE &&
                                frame.pts < seekTargetPts) {
                            glRender.getFboManager().unlock(frame.textureId);
                            return;
                        } else {
                            videoEos = false;
                            seekTargetPts = Long.MIN_VALUE;
                        }
                    }
                    // Recorded before reversal, so getCurrentPosition reports file time in both
                    // modes.
                    currentPts = frame.pts;

                    if (workMode == REVERSE_PLAY_MODE) {
                        // Reaching the file's first frame ends a reverse pass: looping schedules
                        // MSG_EOS, otherwise an end frame is sent from a separate thread.
                        if (frame.pts == startPts) {
                            if (looping) {
                                videoEos = true;
                                handler.sendEmptyMessage(MSG_EOS);
                            } else {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        extractor.sendEosFrame();
                                    }
                                }).start();
                            }
                        }
                        // Mirrors time so reversed output rises from 0; with duration 10000, a
                        // frame at 7000 becomes 3000.
                        reversePos = mediaInfo.duration - frame.pts;
                        frame.pts = reversePos;
                    }

                    //修正变速变换后的时间戳
                    if (speed != 1.0) {
                        // An anchor of 0 counts as unset and is replaced by this frame's pts.
                        // Later frames are scaled from it, so anchor 2000, speed 2 and frame 3000
                        // give 2000 + 1000 * 0.5 = 2500.
                        if (speedAnchorPts == 0) {
                            speedAnchorPts = frame.pts;
                        } else {
                            frame.pts = speedAnchorPts + (long) ((frame.pts - speedAnchorPts) * inverseSpeed);
                        }
                    }

                    // Stored after rewriting; the audio sink compares audio pts against this value
                    // to decide when to pull the next frame.
                    lastVideoPts = frame.pts;
                    //视频帧要与STC同步
                    if (stcMgt != null && stcMgt.getCurrentStc() - frame.pts > STC_DRIFT_LIMIT) {
                        glRender.getFboManager().unlock(frame.textureId);
                        return;
                    }
                }

                if (videoPtsListener != null) {
                    videoPtsListener.onVideoPtsChanged(frame.pts);
                }

                if (compose) {
                    // Wakes an audio sink waiting in compose mode.
                    synchronized (PinBridge.this.lock) {
                        PinBridge.this.lock.notifyAll();
                    }
                }

                // Delivered on the GL thread, and the texture is unlocked only after downstream
                // has consumed it.
                glRender.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        mVideoSrcPin.onFrameAvailable(frame);
                        glRender.getFboManager().unlock(frame.textureId);
                    }
                });
                // Kept so queueLastFrame can render it again.
                lastFrame = frame;
            }

            @Override
            public void onDisconnect(boolean recursive) {
                super.onDisconnect(recursive);
                // A recursive disconnect propagates downstream and stops the handler thread.
                if (recursive) {
                    mVideoSrcPin.disconnect(true);
                    stopHandlerThread();
                }
            }
        }

        public class AudioSinkPin extends SinkPin<AudioBufFrame> {
            @Override
            public void onFormatChanged(Object format) {
                mAudioSrcPin.onFormatChanged(format);
            }

            @Override
            public void onFrameAvailable(final AudioBufFrame frame) {
                // As with video, bit 0x20 ends audio and the buffer is not forwarded.
                if ((frame.flags & 0x20) != 0) {
                    audioEos = true;
                    handler.sendEmptyMessage(MSG_EOS);
                    return;
                } else if ((frame.flags & 4) != 0) {
                    audioEos = true;
                    handler.sendEmptyMessage(MSG_EOS);
                    if (looping) {
                        return;
                    }
                } else if (seekPts != Long.MIN_VALUE && frame.pts < seekPts) {
                    return;
                }

                // Audio drives video: once audio reaches the current video position (reversePos in
                // reverse, lastVideoPts forward), or audio has ended, one video frame is
                // requested.
                if ((workMode == REVERSE_PLAY_MODE && frame.pts >= reversePos) ||
                        (workMode == FORWARD_PLAY_MODE && frame.pts >= lastVideoPts) ||
                        audioEos) {
                    Message message = handler.obtainMessage(MSG_DRAIN);
                    handler.sendMessage(message);
                }

                // In compose mode audio waits up to 20 ms for the video sink's notify, keeping
                // audio from running ahead of video.
                if (compose &&
                        ((workMode == REVERSE_PLAY_MODE && frame.pts >= reversePos) ||
                        (workMode == FORWARD_PLAY_MODE && frame.pts >= lastVideoPts))) {
                    synchronized (PinBridge.this.lock) {
                        try {
                            PinBridge.this.lock.wait(20);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (audioPtsListener != null) {
                    audioPtsListener.onAudioPtsChanged(frame.pts);
                }

                // Audio is forwarded on the delivering thread, unlike video, which goes through
                // the GL thread.
                mAudioSrcPin.onFrameAvailable(frame);
            }

            @Override
            public void onDisconnect(boolean recursive) {
                super.onDisconnect(recursive);
                if (recursive) {
                    mAudioSrcPin.disconnect(true);
                    stopHandlerThread();
                }
            }
        }

        private void startHandlerThread() {
            if (handler == null) {
                //启动消息队列线程
                handlerThread = new HandlerThread("PtsPinAdapter");
                handlerThread.start();
                handler = new Handler(handlerThread.getLooper()) {
                    public void handleMessage(final Message msg) {
                        switch (msg.what) {
                            case MSG_DRAIN:
                                // After audio has ended the drain reposts itself, so video keeps
                                // flowing without audio pacing until video ends too.
                                if (!videoEos) {
                                    drainDecoder();
                                    if (audioEos) {
                                        handler.sendEmptyMessage(MSG_DRAIN);
                                    }
                                }
                                break;
                            case MSG_QUIT:
                                ((HandlerThread) msg.obj).quit();
                                break;
                            case MSG_EOS:
                                // A looping restart happens only once both streams have ended;
                                // otherwise an ended audio stream starts the self-sustaining
                                // drain.
                                if (looping && audioEos && videoEos) {
                                    postInfo(INFO_MEDIA_STOPPED, 0);
                                    restart(true);
                                    break;
                                }
                                if (audioEos) {
                                    handler.sendEmptyMessage(MSG_DRAIN);
                                }
                                break;
                            case MSG_SEEK:
                                long pts = (Long) msg.obj;
                                // A message whose pts no longer equals seekPts belongs to an older
                                // seek and is ignored; otherwise one frame is pulled per message
                                // until lastVideoPts reaches the target.
                                if (lastVideoPts < pts && pts == seekPts) {
                                    drainDecoder();
                                    if (lastVideoPts < pts) {
                                        Message newMsg = handler.obtainMessage(MSG_SEEK, pts);
                                        handler.sendMessage(newMsg);
                                    }
                                }
                                break;
                            case MSG_FLUSH:
                                // Opening seekDone here lets a forward-mode stop return.
                                videoDecoder.flushDequeue();
                                seekDone.open();
                                break;
                            default:
                                break;
                        }
                    }
                };
            }
        }
    }

    /**
     * Reverse mode takes frames from the cache's reversed order, while forward mode drains the
     * decoder directly.
     */
    private void drainDecoder() {
        if (workMode == REVERSE_PLAY_MODE) {
            videoFrameCache.getVideoFrame();
        } else {
            videoDecoder.drain(false);
        }
    }

    /**
     * looping is inverted during the teardown and restored at the end; setDataSource then triggers
     * prepare, which starts the extractor again.
     */
    public void restart(boolean loop) {
        looping = !looping;
        if (workMode == REVERSE_PLAY_MODE) {
            reversePos = 0;
            currentPts = mediaInfo.duration;
        } else {
            // A forward restart begins at the crop start set by setPlayableRanges.
            currentPts = cropStart;
        }
        extractor.setPreviewLoop(loop);
        extractor.stop();
        videoFrameCache.stop();
        pinBridge.reset();
        extractor.reset();
        videoFrameCache.reset();
        extractor.setDataSource(dataSource);
        looping = !looping;
    }

    /**
     * The filter is created once and reused: a speed other than 1 inserts it between the audio
     * decoder and the bridge, while 1 reconnects the decoder directly.
     */
    private void applySpeedFilter(float speed) {
        if (speedFilter == null) {
            speedFilter = new AudioSpeedFilter();
        }

        if (speed != 1.0f) {
            audioDecoder.mSrcPin.disconnect(pinBridge.mAudioSinkPin, false);
            audioDecoder.mSrcPin.connect(speedFilter.getSinkPin());
            speedFilter.getSrcPin().connect(pinBridge.mAudioSinkPin);
        } else {
            audioDecoder.mSrcPin.disconnect(speedFilter.getSinkPin(), false);
            audioDecoder.mSrcPin.connect(pinBridge.mAudioSinkPin);
        }
        speedFilter.start();
    }

    /**
     * Re-sends the retained frame on the GL thread; any exception is logged and ignored.
     */
    public void queueLastFrame() {
        glRender.queueEvent(new Runnable() {
            @Override
            public void run() {
                try {
                    if (lastFrame != null) {
                        Log.d(TAG, "run: render the last frame");
                        pinBridge.mVideoSrcPin.onFrameAvailable(lastFrame);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "Draw player frame failed, ignore");
                }
            }
        });
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
        extractor.setPreviewLoop(looping);
    }

    /**
     * Removes pending drains first so no more video is pulled while the extractor pauses.
     */
    public void pause() {
        paused = true;
        pinBridge.pause();
        extractor.pause();
    }

    /**
     * Only the extractor resumes; video drains restart as audio frames arrive again.
     */
    public void resume() {
        paused = false;
        extractor.resume();
    }

    public long getCurrentPosition() {
        if (seekTargetPts != Long.MIN_VALUE) {
            return seekTargetPts;
        }
        return currentPts;
    }

    /**
     * With speed 2 the inverse is 0.5, halving timestamp gaps after the anchor.
     */
    public void setSpeed(float speed) {
        // Reverse mode plays at speed 1 only.
        if (workMode == REVERSE_PLAY_MODE && speed != 1.0f) {
            postError(ERROR_FEATURE_NOT_SUPPORT, 0);
            return;
        }
        // Outside compose, the anchor moves to the last output timestamp so scaling continues from
        // the current position.
        if (!compose && this.speed != speed) {
            speedAnchorPts = lastVideoPts;
        }
        this.speed = speed;
        inverseSpeed = 1.0f / this.speed;
        applySpeedFilter(speed);
        speedFilter.setSpeed(speed);
    }

    public float getSpeed() {
        return speed;
    }

    /**
     * Rejected in reverse mode; the stored start is reused by restart as the forward starting
     * position.
     */
    public void setPlayableRanges(long startMs, long endMs) {
        if (workMode == REVERSE_PLAY_MODE) {
            postError(ERROR_FEATURE_NOT_SUPPORT, 0);
            return;
        }

        cropStart = startMs;
        cropEnd = endMs;

        if (playableRange == null) {
            playableRange = new PlayableRange();
        }
        playableRange.startTime = cropStart;
        playableRange.endTime = cropEnd;

        extractor.setCropRanges(startMs, endMs);
    }

    public PlayableRange getPlayableRanges() {
        return playableRange;
    }

    public class PlayableRange {
        public long startTime;
        public long endTime;
    }

    public int getWorkMode() {
        return workMode;
    }

    public void setCompose(boolean compose) {
        this.compose = compose;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Passing null turns off dropping video frames that lag the STC.
     */
    public void setStcMgt(StcMgt stc) {
        stcMgt = stc;
    }

    /**
     * Receives each forwarded video frame's pts after reversal and speed scaling.
     */
    public interface OnVideoPtsChangedListener {
        void onVideoPtsChanged(long pts);
    }

    /**
     * Receives the decoder's audio pts unchanged, after seek filtering.
     */
    public interface OnAudioPtsChangedListener {
        void onAudioPtsChanged(long pts);
    }

    public interface MediaCaptureListener {

        void onInfo(int infoType, long extra);

        void onError(int errType, long extra);
    }
}
