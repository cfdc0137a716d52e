/*
 * Pulls decoded audio and video out of the file passed to setDataSource and paces video output
 * against audio, either forward or in reverse. AVExtrator feeds one branch through
 * MediaCodecVideoDecoder and another through AVCodecAudioDecoder and AudioSpeedFilter, and both
 * end in PtsPinAdapter. PtsPinAdapter runs a HandlerThread that repeatedly asks the decoder for a
 * frame, timed by the gap between the last video and audio pts. Without looping, the audio path
 * also blocks on frameReady while audio is ahead of video. Playback starts only after the
 * extractor's category-1 callback, which waits for the key-frame list parsed in setDataSource;
 * seek, eos and pts state is shared across these threads through volatile fields and
 * ConditionVariables.
 */
package com.ksyun.media.shortvideo.capture;

import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.ksyun.media.shortvideo.kit.PlayableRange;
import com.ksyun.media.streamer.avsync.StcMgt;
import com.ksyun.media.streamer.decoder.AVCodecAudioDecoder;
import com.ksyun.media.streamer.decoder.MediaCodecVideoDecoder;
import com.ksyun.media.streamer.demuxer.AVDemuxParser;
import com.ksyun.media.streamer.filter.audio.AudioSpeedFilter;
import com.ksyun.media.streamer.framework.AudioBufFrame;
import com.ksyun.media.streamer.framework.ImgTexFrame;
import com.ksyun.media.streamer.framework.SinkPin;
import com.ksyun.media.streamer.framework.SrcPin;
import com.ksyun.media.streamer.util.MediaInfo;
import com.ksyun.media.streamer.util.gles.GLRender;

import java.util.ArrayList;

/**
 * MediaCapture 用于以合适的play mode拉取音视频
 * mediaCapture目前实现两种拉取音视频的模式，分别是play前向播放和recode反向播放.
 * play前向播放按照正常顺序拉取音视频
 * recode反向播放按照倒序拉取音视频
 * 两种模式只能同时一种在工作
 * 切换模式需要显示调用setWorkMode进行切换
 *
 * 可以直接调用setDataSource, seekTo等方法
 */
public class MediaCapture {
    private static final String TAG = "MediaCapture";
    private static final boolean DEBUG = false;

    public static final int FORWARD_PLAY_MODE = 1; //前向播放
    public static final int REVERSE_PLAY_MODE = 2; //后向播放

    public static final int INFO_MEDIA_PREPARED = 1; //解析文件成功
    public static final int INFO_MEDIA_STARTED = 2;  //开始播放
    public static final int INFO_MEDIA_STOPPED = 3;  //停止播放

    public static final int ERROR_DEMUXER_FAILED = -100;         //解析文件失败
    public static final int ERROR_CACHE_FAILED = -101;           //缓存失败
    public static final int ERROR_FEATURE_NOT_SUPPORT = -102;    //当前模式下不支持该功能

    private static final int DEFAULT_TIMEOUT = 60;
    /**
     * Compared with stcMgt.getCurrentStc() minus the frame pts: with a clock of 1000, a frame at
     * 870 (gap 130) is dropped and a frame at 890 (gap 110) is kept.
     */
    private static final int DROP_THRESHOLD = 120; //如果当前Stc比视频pts大于该值则drop

    /**
     * Chooses the decoder cache mode, which streams may send eos, how output pts is derived and
     * which features are refused; it changes only through setWorkMode after validation.
     */
    private int workMode = MediaCapture.FORWARD_PLAY_MODE;  //capture工作模式
    private AVExtrator avExtrator;
    private AudioSpeedFilter audioSpeedFilter;

    private MediaInfo mediaInfo;
    private MediaCodecVideoDecoder videoDecoder;
    private AVCodecAudioDecoder audioDecoder;

    private String dataSource;
    private GLRender glRender;
    private PtsPinAdapter ptsAdapter;
    /**
     * When true, eos from both streams restarts playback instead of ending it, and frameReady
     * gating of audio is skipped.
     */
    private boolean looping = false;
    /**
     * Set by stop() and cleared by setDataSource; the refresh task ends itself once it sees true.
     */
    private boolean stopped = false;

    //关键帧列表
    private volatile ArrayList<Long> keyList;
    /**
     * Optional; while null, no video frame is dropped for lagging the clock.
     */
    private StcMgt stcMgt;

    //>1加速播放
    //<1减速播放
    private float speed = 1.0f;

    //视频调速相关
    private float videoSpeed = 1.0f;
    /**
     * Always 1 / videoSpeed, so speed 2 gives 0.5 and halves pts gaps after the rebase point.
     */
    private float videoSpeedInverse = 1.0f;
    /**
     * Forward speed rebase maps a raw pts to (pts - videoPtsBase) * videoSpeedInverse +
     * videoPtsOffset; a zero in either field means "not seeded yet".
     */
    private volatile long videoPtsOffset;
    private volatile long videoPtsBase;
    /**
     * Last forward output pts after speed rebasing; read by the audio gate, the refresh delay and
     * the seek-refresh completion check.
     */
    private long lastVideoPts;

    //不同模式下的当前视频pts戳
    private long reversePts;
    /**
     * Raw pts of the last accepted video frame, before reverse conversion or speed rebasing; also
     * the seek target restart() uses.
     */
    private long currentPts;

    // audio相关
    private float audioSpeed = 1.0f;
    //裁剪信息
    private long playableStart = 0;
    private long playableEnd = 0;
    /**
     * Non-null once setPlayableRanges has run; switching to reverse mode resets it.
     */
    private PlayableRange playableRanges;

    /**
     * While true, the decoder cache callback does not start the audio demuxer.
     */
    private boolean paused = false;
    /**
     * Frame that queueLastFrame re-sends on the render thread.
     */
    private ImgTexFrame lastFrame;

    /**
     * 标识seek行为，seek的目标pts
     */
    private volatile long seekPts = Long.MIN_VALUE;

    /**
     * Builds and connects the whole pipeline immediately; the render is used both by the video
     * decoder and for delivering frames on its thread.
     */
    public MediaCapture(GLRender render){
        glRender = render;
        setupPipeline();
    }

    /**
     * Video path: extractor video pin to decoder to adapter video sink. Audio path: extractor
     * audio pin to audio decoder to speed filter to adapter audio sink. The decoder also gets the
     * video demuxer directly so it can pull data itself.
     */
    private void setupPipeline(){

        avExtrator = new AVExtrator();
        avExtrator.setAVExtratorListener(extratorListener);

        videoDecoder = new MediaCodecVideoDecoder(glRender);
        videoDecoder.setAutoWork(true);
        videoDecoder.setMediaExtractor(avExtrator.mVideoDemuxCapture);
        videoDecoder.setCacheListener(cacheListener);

        //设置解码模式
        videoDecoder.enableMultiThread(false);

        //ptsPinAdapter用于对齐视频输出与音频输出，维持音视频同步
        ptsAdapter = new PtsPinAdapter();
        avExtrator.getVideoSrcPin().connect(videoDecoder.mSinkPin);
        videoDecoder.mSrcPin.connect(ptsAdapter.mVideoSinkPin);

        audioDecoder = new AVCodecAudioDecoder();
        audioSpeedFilter = new AudioSpeedFilter();
        audioDecoder.setAutoWork(true);
        avExtrator.getAudioSrcPin().connect(audioDecoder.mSinkPin);
        audioDecoder.mSrcPin.connect(audioSpeedFilter.getSinkPin());
        audioSpeedFilter.getSrcPin().connect(ptsAdapter.mAudioSinkPin);
        // Cache mode off matches the default forward mode.
        videoDecoder.setCacheMode(false);
    }

    public SrcPin<ImgTexFrame> getVideoSrcPin() {
        return  ptsAdapter.mVideoSrcPin;
    }

    /**
     * Returns the speed filter's output pin, the same pin that feeds the adapter's audio sink.
     */
    public SrcPin<AudioBufFrame> getAudioSrcPin() {
        return audioSpeedFilter.getSrcPin();
    }

    /**
     * 初始化mediaCapture各部件状态
     * 解析当前文件的关键帧列表
     * @param dataSource 视频的本地路径
     */
    public void setDataSource(String dataSource){

        // Reverse mode enables decoder caching. Looping stops both streams from sending eos;
        // reverse without looping stops only video eos, because the video sink ends reverse play
        // itself on reaching the first frame.
        this.dataSource = dataSource;
        stopped = false;

        if(workMode == REVERSE_PLAY_MODE){
            videoDecoder.setCacheMode(true);
        }
        else{
            videoDecoder.setCacheMode(false);
        }
        avExtrator.setDataSource(dataSource);
        if(looping){
            //循环播放不需要发送eos帧
            avExtrator.setNeedSendEos(false);
        }
        else if(workMode == REVERSE_PLAY_MODE){
            //反向播放时视频不发送eos帧
            avExtrator.mVideoDemuxCapture.setNeedSendEos(false);
        }

        // Closing before clearing keyList and starting the parse makes the prepared callback block
        // until this parse delivers its list.
        keyListReady.close();
        keyList = null;
        AVDemuxParser.parseAV(dataSource, new AVDemuxParser.AVDemuxerParserListener() {
            @Override
            public void parseKeyListFinished(ArrayList<Long> ptsList) {
                // keyList is assigned before open() so a thread released from block() reads the
                // new list.
                keyList = ptsList;
                keyListReady.open();
            }
        });
    }

    /**
     *
     * @param pts 目标位置
     */
    public void seekTo(long pts) {
        // Ignored until the extractor has started. seekPts stays set until the video sink accepts
        // its first frame after the seek, and getCurrentPosition reports it meanwhile.
        if (!avExtrator.isStarted()) {
            Log.e(TAG, "seek in invalid state!");
            return;
        }
        Log.d(TAG, "seekTo: " + pts);
        seekPts = pts;

        long targetPos = pts;
        if (workMode == REVERSE_PLAY_MODE) {
            videoDecoder.seekTo(targetPos);
            // Audio always runs in forward time, so a reverse position maps to duration minus
            // target: duration 10000 and target 3000 seek audio to 7000; a target past the
            // duration clamps to 0.
            long targetOffsetWithRawAudio = mediaInfo.duration - targetPos;

            if(targetOffsetWithRawAudio <= 0){
                targetOffsetWithRawAudio = 0;
            }
            ptsAdapter.setSeekStatus(targetOffsetWithRawAudio);
            avExtrator.mAudioDemuxCapture.seekTo(targetOffsetWithRawAudio);
        }
        else{
            videoDecoder.setSeekStatus(targetPos);

            avExtrator.seekTo(targetPos);
            // Forward order: decoder told the target, extractor seeks, decoder flushed, video
            // demux resumed, adapter told the target (which starts the seek refresh), then
            // periodic refresh paused until the next audio frame restarts it.
            avExtrator.mVideoDemuxCapture.sendFlushDecoder();

            //发送flushDecoder之后，resume恢复送帧
            avExtrator.mVideoDemuxCapture.resume();

            ptsAdapter.setSeekStatus(targetPos);

            //暂停视频刷新，收到新的音频帧后重新开始
            ptsAdapter.pause();
        }
    }

    public void stop(){
        Log.d(TAG, "stop end");

        // The stopped flag makes the refresh task end on its next run.
        stopped = true;
        if(audioSpeedFilter != null){
            audioSpeedFilter.stop();
        }
        // Without looping, the audio thread may be blocked in frameReady.block(); opening it lets
        // that thread return during shutdown.
        if(!looping) {
            //停止流程中，open避免阻塞等待视频帧的音频线程
            frameReady.open();
        }
        avExtrator.pause();
        avExtrator.stop();

        videoDecoder.flushDecoder();
        videoDecoder.reset();
        videoDecoder.stopCache();
    }

    public void release(){
        // Only the extractor is released here; the adapter's handler thread is stopped through a
        // recursive disconnect of its sink pins.
        avExtrator.release();
    }

    public void setWorkMode(int workMode) {
        // Throws on any value other than the two mode constants; setting the current mode is a
        // no-op.
        if (workMode != MediaCapture.FORWARD_PLAY_MODE
                && workMode != MediaCapture.REVERSE_PLAY_MODE) {
            throw new IllegalArgumentException("Invalid work mode");
        }

        // early return
        if (this.workMode == workMode) {
            return;
        }

        videoDecoder.setCacheMode(false);

        // Pausing the extractor and flushing decoder and demuxers before reconfiguring keeps
        // frames from the old mode out of the new one.
        avExtrator.pause();
        videoDecoder.flushDecoder();
        avExtrator.sendFlushDecoder();
        ptsAdapter.pause();

        switch (workMode) {
            case MediaCapture.FORWARD_PLAY_MODE:
                avExtrator.mAudioDemuxCapture.setAutoStart(true);
                avExtrator.mVideoDemuxCapture.setAutoStart(true);

                videoDecoder.enableMultiThread(false);
                videoDecoder.setCacheMode(false);
                break;

            case MediaCapture.REVERSE_PLAY_MODE:
                avExtrator.mAudioDemuxCapture.setAutoStart(true);
                avExtrator.mVideoDemuxCapture.setAutoStart(false);

                videoDecoder.enableMultiThread(true);
                videoDecoder.setCacheMode(true);

                //反向播放时禁用裁剪和倍速
                setSpeed(1.0f);
                // An existing crop is widened to the whole duration when media info is known,
                // otherwise cleared.
                if(playableRanges != null){
                    if (mediaInfo != null){
                        setPlayableRanges(0, mediaInfo.duration);
                    }
                    else{
                        playableRanges = null;
                        setCropRanges(0, 0);
                    }
                }
                break;
            default:
                break;
        }

        this.workMode = workMode;

        //reset pipeline
        if (this.looping) {
            //only restart
            restart();
        }
    }

    /**
     * Returns 0 until the file has been prepared.
     */
    public int getDuration() {
        if (mediaInfo != null) {
            return mediaInfo.duration;
        }
        return 0;
    }

    /**
     * 当前进度
     * @return 获取各个播放模式下当前播放进度
     */
    public float getProgress(){
        // Reverse progress is reversePts / duration * 100, for example 2500 of 10000 gives 25;
        // forward scales the extractor's progress by 100.
        if(workMode == REVERSE_PLAY_MODE){
            if(mediaInfo == null || mediaInfo.duration == 0){
                return 0f;
            }
            return ( (float)reversePts / (float)mediaInfo.duration *100);
        }
        return avExtrator.getProgress()*100;
    }

    public MediaInfo getMediaInfo(){
        return mediaInfo;
    }

    /**
     * Refused in reverse mode. Unlike setPlayableRanges it leaves playableStart untouched, so
     * restart() still seeks to the previous start.
     */
    public void setCropRanges(long start, long end){
        if(workMode == REVERSE_PLAY_MODE){
            postError(ERROR_FEATURE_NOT_SUPPORT, 0);
            return;
        }
        avExtrator.setCropRanges(start, end);
    }

    //AVExtrator事件回调
    private AVExtrator.AVExtratorListener extratorListener = new AVExtrator.AVExtratorListener() {
        // Category 1: waits for the key list, passes it to the decoder, reads media info and posts
        // INFO_MEDIA_PREPARED, then starts the extractor for the current mode. Reverse starts only
        // the video demuxer; audio waits for the decoder cache callback. Category 3 starts the
        // decoder cache in reverse mode; categories 5 and 4 send a flush frame on the audio or
        // video demuxer when looping.
        @Override
        public void onInfo(int category, long value) {

            //文件解析完成
            if(category == 1){
                // block() has no timeout, so preparation waits for the key-list parse to finish.
                if(keyList == null){
                    keyListReady.block();
                }
                videoDecoder.setKeyList(keyList);

                mediaInfo = avExtrator.getAVMediaInfo();

                postInfo(INFO_MEDIA_PREPARED, 0);

                if(workMode == REVERSE_PLAY_MODE){
                    // Reverse play starts at the end of the file: reported position 0, raw pts at
                    // the full duration.
                    reversePts = 0;
                    currentPts = mediaInfo.duration;

                    avExtrator.mAudioDemuxCapture.setAutoStart(false);
                    avExtrator.mVideoDemuxCapture.setAutoStart(false);
                    avExtrator.mVideoDemuxCapture.start();
                }
                else{
                    currentPts = 0;

                    //videoSpeed
                    lastVideoPts = 0;
                    videoPtsOffset = 0;

                    avExtrator.mAudioDemuxCapture.setAutoStart(true);
                    avExtrator.mVideoDemuxCapture.setAutoStart(true);
                    avExtrator.start();
                }
            }
            else if(category == 3){
                if(workMode == REVERSE_PLAY_MODE){
                    videoDecoder.startCache();
                }
            }
            else if(category == 5){
                if(looping){
                    avExtrator.mAudioDemuxCapture.sendFlushFrame();
                }
            }
            else if(category == 4){
                if(looping){
                    avExtrator.mVideoDemuxCapture.sendFlushFrame();
                }
            }
        }

        @Override
        public void onError(int type, long value) {
            // The extractor's error type is passed on as the value.
            postError(ERROR_DEMUXER_FAILED, type);
        }
    };

    //MediaCodecVideoDecoder缓存事件回调
    private MediaCodecVideoDecoder.CacheListener cacheListener = new MediaCodecVideoDecoder.CacheListener()
    {
        @Override
        public void onInfo(int category, long value)
        {
            // Category 1 starts the audio demuxer unless paused; after a pause, resume() restarts
            // the extractor instead.
            if(category == 1){
                if(!paused) {
                    avExtrator.mAudioDemuxCapture.setAutoStart(true);
                    avExtrator.mAudioDemuxCapture.resume();
                }
            }
        }

        @Override
        public void onError(int type, long value) {
            // Cache failures are reported with the decoder's error type as the value.
            postError(ERROR_CACHE_FAILED, type);
        }
    };

    //Listener模块 向应用端抛事件
    private MediaCaptureListener captureListener;

    /**
     * mediaCapture信息接口抛出
     */
    public interface MediaCaptureListener{
        /**
         * Categories are the INFO_ constants and errors the ERROR_ constants; value carries the
         * extra data passed to postInfo or postError.
         */
        void onInfo(int category, long value);
        void onError(int errorCategory, long value);
    }

    public void setMediaCaptureListener(MediaCaptureListener listener){
        captureListener = listener;
    }

    /**
     * 抛解析成功和播放完成事件
     * @param category 事件类型
     * @param value 附加值
     */
    public void postInfo(int category, long value){
        // Runs on the calling thread; INFO_MEDIA_STOPPED, for example, comes from the adapter's
        // handler thread.
        if(captureListener != null){
            captureListener.onInfo(category, value);
        }
    }

    /**
     * 抛解析失败和图片缓存失败失败事件
     * @param category 错误类型
     * @param value 附加值
     */
    public void postError(int category, long value) {
        // ERROR_FEATURE_NOT_SUPPORT comes from the caller's thread; demuxer and cache errors come
        // from the callback threads.
        if(captureListener != null){
            captureListener.onError(category, value);
        }
    }

    /**
     * Called once for each video frame the adapter forwards, with the output pts (already
     * reverse-converted or speed-rebased), on the thread that delivered the frame to the video
     * sink.
     */
    private OnVideoPtsChangedListener ptsListener;

    public interface OnVideoPtsChangedListener {
        /**
         * @param pts 当前视频帧pts
         */
        void onVideoPtsChanged(long pts);
    }

    public void setOnVideoPtsChangedListener(OnVideoPtsChangedListener listener) {
        ptsListener = listener;
    }

    /**
     * PtsPinAdapter用于对齐音视频输出Pin
     */
    public class PtsPinAdapter {
        /**
         * Both source pins are fed by the sinks below; video is forwarded on the render thread,
         * audio on the thread that delivered it.
         */
        public SrcPin<ImgTexFrame> mVideoSrcPin;
        public SinkPin<ImgTexFrame> mVideoSinkPin;

        public SrcPin<AudioBufFrame> mAudioSrcPin;
        public SinkPin<AudioBufFrame> mAudioSinkPin;

        /**
         * Looping restarts only when both flags are true at an end check.
         */
        private volatile boolean videoEos = false;
        private volatile boolean audioEos = false;

        /**
         * Filters, retimes and forwards decoded frames; each dropped frame must have its texture
         * unlocked here, because only the render task below unlocks otherwise.
         */
        public class VideoSinkPin extends SinkPin<ImgTexFrame>{

            public void onFormatChanged(Object obj) {
                mVideoSrcPin.onFormatChanged(obj);
            }

            @Override
            public void onFrameAvailable(final ImgTexFrame frame) {
                // Flag 0x20 only marks video eos and asks for an end check; the frame is neither
                // forwarded nor reported. Flag 4 marks eos but the frame still goes downstream.
                if((frame.flags & 0x20) != 0){
                    videoEos = true;
                    handler.sendEmptyMessage(MSG_CHECK_END);
                    return;
                } else if((frame.flags & 4) != 0){
                    videoEos = true;
                }
                else {
                    // In forward mode, frames before the seek target are discarded. The first kept
                    // frame, or any frame in reverse mode, ends the seek by clearing seekPts and
                    // videoEos.
                    if(seekPts != Long.MIN_VALUE){
                        //前向播放时丢弃seek目标之前的帧
                        if (workMode == MediaCapture.FORWARD_PLAY_MODE &&
                                frame.pts < seekPts) {
                            glRender.getFboManager().unlock(frame.textureId);
                            return;
                        }

                        //收到seek后的第一帧，清除seek标记
                        videoEos = false;
                        Log.e(TAG, "receive seek frame:" + frame.pts);
                        seekPts = Long.MIN_VALUE;
                    }

                    currentPts = frame.pts;

                    // Reverse play ends when the frame at the media start timestamp arrives.
                    if(workMode == REVERSE_PLAY_MODE){
                        //到达首帧时结束反向播放
                        if(frame.pts == mediaInfo.startTimeStamp){
                            if(looping){
                                //循环播放时标记视频结束并检查是否重新开始
                                videoEos = true;
                                handler.sendEmptyMessage(MSG_CHECK_END);
                            }
                            else{
                                //非循环播放时异步发送eos帧
                                new Thread(new Runnable() {
                                    // Sending eos on its own thread lets this callback return
                                    // without waiting for sendEosFrame.
                                    @Override
                                    public void run() {
                                        avExtrator.mVideoDemuxCapture.sendEosFrame();
                                    }
                                }).start();
                            }
                        }
                        //反向播放时将pts转换为正向时间
                        frame.pts = mediaInfo.duration - frame.pts;
                        reversePts = frame.pts;
                    }
                    else{
                        //forward视频调速
                        if(videoSpeed != 1.0){
                            // Speed 2 with base and offset 1000 maps raw 3000 to (2000 * 0.5) +
                            // 1000 = 2000. The first frame after reseeding sets base and offset to
                            // its own pts and passes unchanged.
                            if(videoPtsOffset != 0 && videoPtsBase != 0){
                                frame.pts = (long)((frame.pts - videoPtsBase) * videoSpeedInverse) + videoPtsOffset;
                            }
                            else{
                                videoPtsOffset = frame.pts;
                                videoPtsBase = frame.pts;
                            }
                        }
                        // Updated only in forward mode; reverse mode tracks progress in reversePts
                        // instead.
                        lastVideoPts = frame.pts;
                    }
                    //stc超前视频pts过多时丢弃该帧
                    if (stcMgt != null && stcMgt.getCurrentStc() - frame.pts > DROP_THRESHOLD) {
                        Log.d(TAG, "drop video:" + stcMgt.getCurrentStc() + "~" + frame.pts);
                        // A frame too far behind the clock is dropped before the pts callback and
                        // before frameReady opens.
                        glRender.getFboManager().unlock(frame.textureId);
                        return;
                    }
                }

                //callback video pts
                if (ptsListener != null) {
                    ptsListener.onVideoPtsChanged(frame.pts);
                }

                // Wakes an audio thread blocked because audio got ahead of video.
                if (!looping) {
                    // 非循环模式下，唤醒可能在等待视频帧的音频线程
                    frameReady.open();
                }

                //渲染线程处理完后unlock该帧
                glRender.queueEvent(new Runnable() {
                    // Downstream consumers run on the render thread, and the texture is unlocked
                    // only after they return.
                    @Override
                    public void run() {
                        mVideoSrcPin.onFrameAvailable(frame);
                        glRender.getFboManager().unlock(frame.textureId);
                    }
                });

                // Kept for queueLastFrame; it is the same frame object just queued to the render
                // thread.
                lastFrame = frame;
            }

            @Override
            public void onDisconnect(boolean recursive) {
                // A recursive disconnect propagates downstream and stops the adapter's handler
                // thread.
                super.onDisconnect(recursive);
                if (recursive) {
                    mVideoSrcPin.disconnect(true);
                    stopHandler();
                }
            }
        }


        /**
         * Pts of the last audio frame seen, including frames dropped during a seek, so the refresh
         * delay follows audio even while frames are being discarded.
         */
        private long lastAudioPts = Long.MIN_VALUE;
        /**
         * Long.MIN_VALUE means no seek is pending.
         */
        private volatile long pendingSeekPts;
        public class AudioSinkPin extends SinkPin<AudioBufFrame> {

            @Override
            public void onFormatChanged(Object obj) {
                mAudioSrcPin.onFormatChanged(obj);
            }

            @Override
            public void onFrameAvailable(AudioBufFrame frame) {

                //标记音频结束并检查是否重新开始
                if ((frame.flags & 0x20) != 0){
                    // Flag 0x20 marks audio eos and asks for an end check without forwarding the
                    // frame.
                    audioEos = true;
                    handler.sendEmptyMessage(MSG_CHECK_END);
                    return;
                }
                else if((frame.flags & 4) != 0){
                    // Flag 4 marks eos and asks for an end check; the frame goes downstream only
                    // when not looping.
                    audioEos = true;
                    //为了eosCheck，此处sendMessage到handler中
                    handler.sendEmptyMessage(MSG_CHECK_END);

                    //循环模式下，该帧不向下发送
                    if(looping){
                        return;
                    }
                }
                else if (pendingSeekPts != Long.MIN_VALUE){
                    //丢弃seek目标之前的音频帧
                    if (frame.pts < pendingSeekPts){
                        // Audio before the seek target is dropped, but its pts is recorded.
                        lastAudioPts = frame.pts;
                        return;
                    }
                }

                lastAudioPts = frame.pts;
                // Only creates a task when none exists, so this restarts video pacing after
                // seekTo, pause or reset cancelled it.
                startVideoRefresh();

                //非循环播放时，音频超前视频则等待视频帧
                if(!looping){
                    // Closing before the comparison means a video frame arriving between the check
                    // and block() has already reopened the variable, so block() returns at once.
                    frameReady.close();

                    // Reverse mode compares against reversePts, already in forward time. Audio at
                    // 5000 with video at 4960 blocks until the next video frame or stop() opens
                    // frameReady.
                    long currentVideoPts = (workMode == REVERSE_PLAY_MODE) ? reversePts : lastVideoPts;
                    if(!videoEos && lastAudioPts > currentVideoPts){
                        frameReady.block();
                    }
                }
                mAudioSrcPin.onFrameAvailable(frame);
            }

            @Override
            public void onDisconnect(boolean recursive) {
                super.onDisconnect(recursive);
                if (recursive) {
                    mAudioSrcPin.disconnect(true);
                    stopHandler();
                }
            }
        }

        /**
         * The handler thread starts here, so each MediaCapture owns one from construction.
         */
        public PtsPinAdapter(){
            mVideoSrcPin = new SrcPin<>();
            mVideoSinkPin = new VideoSinkPin();
            mAudioSrcPin = new SrcPin<>();
            mAudioSinkPin = new AudioSinkPin();
            pendingSeekPts = Long.MIN_VALUE;
            startHandler();
        }

        /**
         * 对seek逻辑进行衔接，以保证音视频同步
         * @param seekTargetPts seek音频目标pts
         */
        public void setSeekStatus(long seekTargetPts){
            // Forward mode sets lastVideoPts just below the target (target 5000 gives 4999) so the
            // seek refresh sees the target as not yet reached, then posts it. Reverse mode only
            // records the target and clears videoEos.
            pendingSeekPts = seekTargetPts;
            videoEos = false;
            if(workMode == FORWARD_PLAY_MODE){
                //需要重置lastVideoPts, 避免seek完成判定错误
                lastVideoPts = pendingSeekPts - 1;
                //拉取视频帧直到追上seek位置
                Message msg = handler.obtainMessage(MSG_SEEK_REFRESH, seekTargetPts);
                handler.sendMessage(msg);
            }

        }

        /**
         * seek结束后, 各标识位恢复原状
         */
        public void reset(){
            // Clears seek and eos state and cancels the refresh loop; the next audio frame starts
            // a new one.
            pendingSeekPts = Long.MIN_VALUE;
            audioEos = false;
            videoEos = false;
            if (handler != null) {
                handler.removeCallbacks(refreshTask);
                refreshTask = null;
            }
        }

        /**
         * Nulling refreshTask both stops the loop from reposting and lets startVideoRefresh create
         * a fresh task.
         */
        public void pause() {
            if (handler != null) {
                handler.removeCallbacks(refreshTask);
                refreshTask = null;
            }
        }

        /**
         * Each run pulls one frame from the decoder and reposts itself after videoPts -
         * lastAudioPts, used as a millisecond delay: video at 2040 and audio at 2000 wait 40. A
         * negative gap runs it again as soon as possible, and audio eos makes the delay 0.
         */
        public void startVideoRefresh() {
            if (refreshTask == null)
            {
                Log.e(TAG, " start video refresh");
                refreshTask = new Runnable() {
                    @Override
                    public void run() {

                        //已停止则结束刷新
                        if(stopped){
                            refreshTask = null;
                            return;
                        }

                        fetchVideoFrame();
                        long playVideoPts = workMode == REVERSE_PLAY_MODE ? reversePts : lastVideoPts;
                        long nextTimeDelta = audioEos ? 0 : playVideoPts - lastAudioPts;
                        // pause() or reset() may null refreshTask from another thread; this check
                        // keeps a cancelled loop from reposting.
                        if (refreshTask != null) {
                            handler.postDelayed(refreshTask, nextTimeDelta);
                        }
                    }
                };
                handler.post(refreshTask);
            }
        }

        private HandlerThread handlerThread;
        private Handler handler;

        private static final int MSG_NONE = 1;
        private static final int MSG_QUIT = 2;
        private static final int MSG_CHECK_END = 3;
        private static final int MSG_SEEK_REFRESH = 4;

        /**
         * Volatile because it is replaced from caller and audio threads and read inside the
         * running task.
         */
        private volatile Runnable refreshTask;

        private void startHandler() {
            // Guarded so a second call does not start another thread.
            if (handler == null) {
                handlerThread = new HandlerThread("PtsPinAdapter");
                handlerThread.start();
                handler = new Handler(handlerThread.getLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            case MSG_NONE:
                                break;
                            case MSG_QUIT:
                                // The thread travels in the message so the loop quits from inside,
                                // letting stopHandler join it.
                                HandlerThread handlerThread = (HandlerThread) msg.obj;
                                handlerThread.quit();
                                break;
                            case MSG_CHECK_END:
                                // Only looping playback restarts; both eos flags must be set, and
                                // the restart runs on this handler thread.
                                if (!looping) {
                                    break;
                                }

                                if (audioEos && videoEos) {
                                    //视频抛完成事件
                                    postInfo(INFO_MEDIA_STOPPED, 0);
                                    restart();
                                }
                                break;
                            case MSG_SEEK_REFRESH:
                                long seekTargetPts = (long) msg.obj;

                                //视频已到达seek点
                                if (lastVideoPts >= seekTargetPts) {
                                    return;
                                }

                                //仅处理最新的seek请求
                                if (seekTargetPts == pendingSeekPts) {
                                    fetchVideoFrame();

                                    //video Pts未达到最新seek点(pendingSeekPts), 继续拉视频帧并继续校验
                                    if (lastVideoPts < seekTargetPts) {
                                        Message msgRetry = handler.obtainMessage(MSG_SEEK_REFRESH,
                                                seekTargetPts);
                                        handler.sendMessage(msgRetry);
                                    }
                                }

                                break;
                        }
                    }
                };
            }
        }

        private void stopHandler() {
            // Cancels refresh, asks the thread to quit, then joins it, so it blocks the caller
            // until the loop ends.
            if (handlerThread != null) {
                handler.removeCallbacks(refreshTask);
                refreshTask = null;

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
    }

    /**
     * Closed by setDataSource and opened by the key-list parse callback.
     */
    private ConditionVariable keyListReady = new ConditionVariable();
    /**
     * Closed by the audio sink before its comparison; opened by the video sink when not looping,
     * and by stop().
     */
    private ConditionVariable frameReady = new ConditionVariable();


    private void fetchVideoFrame(){
        // The decoded frame arrives later through the adapter's video sink.
        videoDecoder.getVideoFrame();
    }

    /**
     * Reverse restarts by seeking to the full duration, which puts audio at offset 0; forward
     * restarts at playableStart. Called from the handler thread at loop end and from setWorkMode.
     */
    public void restart(){

        if(workMode == REVERSE_PLAY_MODE){
            reversePts = 0;
            currentPts = mediaInfo.duration;
        }
        else{
            currentPts = playableStart;
        }

        ptsAdapter.reset();
        videoDecoder.reset();

        // With the offset at zero, the next forward frame at a non-1 speed reseeds the speed
        // mapping.
        videoPtsOffset = 0;
        audioSpeedFilter.config();
        seekTo(currentPts);
        if(workMode == FORWARD_PLAY_MODE) {
            // Forward mode resumes the audio demuxer explicitly; reverse audio is started by the
            // decoder cache callback.
            avExtrator.mAudioDemuxCapture.resume();
        }
    }

    /**
     * 在渲染线程中重新发送最后一帧
     */
    public void queueLastFrame(){
        // Exceptions thrown while drawing are logged and swallowed on the render thread.
        glRender.queueEvent(new Runnable() {
            @Override
            public void run() {
                try{
                    if (lastFrame != null) {
                        Log.d(TAG, "run: render the last frame");
                        ptsAdapter.mVideoSrcPin.onFrameAvailable(lastFrame);
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                    Log.e(TAG, "Draw player frame failed, ignore");
                }
            }
        });
    }

    public void setLooping(boolean looping){
        // setDataSource reads this to decide eos handling, so it must be set before that call to
        // take effect there.
        this.looping = looping;
    }

    public void pause() {
        Log.e(TAG, "pause");
        // The paused flag stops the cache callback from starting audio; the refresh loop restarts
        // on the first audio frame after resume.
        paused = true;
        ptsAdapter.pause();
        avExtrator.pause();

    }

    public void resume(){
        paused = false;
        // Only the extractor resumes; video pacing restarts when audio frames flow again.
        avExtrator.resume();
    }

    public long getCurrentPosition(){
        // While a seek is pending this reports the target, otherwise the raw pts of the last
        // accepted frame.
        if(seekPts != Long.MIN_VALUE){
            return seekPts;
        }
        return currentPts;
    }

    public void setSpeed(float speed){

        // Refused in reverse mode unless the speed is 1; an unchanged speed is a no-op; otherwise
        // it applies to both video and audio.
        if(workMode == REVERSE_PLAY_MODE && speed != 1.0f){
            postError(ERROR_FEATURE_NOT_SUPPORT, 0);
            return;
        }
        if(speed == this.speed){
            return;
        }

        this.speed = speed;

        setVideoSpeed(speed);
        setAudioSpeed(speed);
    }

    public void setAudioSpeed(float audioSpeed){

        // Refused in reverse mode unless 1; an unchanged value is a no-op.
        if(workMode == REVERSE_PLAY_MODE && audioSpeed != 1.0f){
            postError(ERROR_FEATURE_NOT_SUPPORT, 0);
            return;
        }

        if(audioSpeed == this.audioSpeed){
            return;
        }
        this.audioSpeed = audioSpeed;
        audioSpeedFilter.setSpeed(audioSpeed);
        audioSpeedFilter.start();
    }

    public void setVideoSpeed(float videoSpeed) {

        if(workMode == REVERSE_PLAY_MODE && videoSpeed != 1.0f){
            postError(ERROR_FEATURE_NOT_SUPPORT, 0);
            return;
        }

        if(videoSpeed == this.videoSpeed){
            return;
        }

        //调整前记录参考信息
        videoPtsBase = currentPts;
        videoPtsOffset = lastVideoPts;
        videoSpeedInverse = 1.0f / videoSpeed;
        this.videoSpeed = videoSpeed;
        Log.e(TAG, "video speed:" + this.videoSpeed + "*" + videoPtsOffset + "*" + videoPtsBase + "*" + videoSpeedInverse);
    }

    public float getSpeed() {
        return speed;
    }

    public void setPlayableRanges(long start, long end){
        // Refused in reverse mode. The stored start is where restart() seeks in forward mode.
        if(workMode == REVERSE_PLAY_MODE){
            postError(ERROR_FEATURE_NOT_SUPPORT, 0);
            return;
        }

        playableStart = start;
        playableEnd = end;
        if(playableRanges == null){
            playableRanges = new PlayableRange();
        }

        playableRanges.start = playableStart;
        playableRanges.end = playableEnd;

        avExtrator.setCropRanges(start, end);
    }

    /**
     * Null until setPlayableRanges runs; switching to reverse mode widens it to the full duration.
     */
    public PlayableRange getPlayableRanges(){
        return playableRanges;
    }

    public int getWorkMode() {
        return workMode;
    }

    public boolean isPaused()
    {
        return paused;
    }

    public void setStcMgt(StcMgt stcMgt)
    {
        this.stcMgt = stcMgt;
    }

    public void setRepeateRange(boolean switcher, long startMs, long endMs, int count){
        // Passes the switch and range on to the video decoder.
        videoDecoder.setRepeateRange(switcher, startMs, endMs);
    }
}
