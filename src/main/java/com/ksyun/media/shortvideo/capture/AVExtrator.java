/*
 * Pulls undecoded packets from one media path using two demuxers: one reads only video and one
 * reads only audio, each feeding its own pin adapter whose source pin is exposed to callers. Each
 * demuxer reports prepared separately. Whichever reports second merges the two MediaInfo records
 * and posts INFO_DEMUXER_ON_PREPARED to one AVExtratorListener. In normal mode both demuxers then
 * start automatically. In reverse mode the video demuxer stays manual: it is driven by
 * readVideoFrame, sends no end-of-stream, and is skipped by pause, resume and getProgress.
 */
package com.ksyun.media.shortvideo.capture;

import com.ksyun.media.streamer.demuxer.AVDemuxerCapture;
import com.ksyun.media.streamer.framework.AudioPacket;
import com.ksyun.media.streamer.framework.ImgPacket;
import com.ksyun.media.streamer.framework.PinAdapter;
import com.ksyun.media.streamer.framework.SrcPin;
import com.ksyun.media.streamer.util.MediaInfo;

/**
 * 录像和录音的抽取类
 */
public class AVExtrator {
    private static final String TAG = AVExtrator.class.getSimpleName();
    private static final boolean DEBUG = true;

    /**
     * @const 当前视频分离完毕
     */
    public static final int INFO_DEMUXER_ON_PREPARED = 1;
    /**
     * @const 当前GOP结束
     */
    public static final int INFO_DEMUXER_GOP_FINISHED = 2;
    /**
     * @const 分离开始
     */
    public static final int INFO_DEMUXER_STARTED = 3;
    /**
     * @const 分离结束
     */
    public static final int INFO_DEMUXER_STOPPED = 4;
    /**
     * @const 分离异常
     */
    public static final int ERROR_DEMUXER_FAILED = -1;

    /**
     * Both open the same path, which setDataSource passes to each, but they are configured for
     * different media types, so each side can be seeked, paused and resumed on its own.
     */
    private AVDemuxerCapture audioDemuxer;
    private AVDemuxerCapture videoDemuxer;

    private PinAdapter<AudioPacket> audioPinAdapter;
    private PinAdapter<ImgPacket> videoPinAdapter;

    /**
     * Must be set before setDataSource, which reads it to choose video EOS, and before prepare,
     * which reads it to decide auto start.
     */
    private boolean reverse = false;

    private MediaInfo audioMediaInfo;
    private MediaInfo videoMediaInfo;
    /**
     * Built by mergeMediaInfo once both sides are prepared; stop and reset do not clear it.
     */
    private MediaInfo mergedInfo;

    public AVExtrator() {
        initDemuxers();
    }

    /**
     * 分别为音频和视频创建了部分对象
     */
    private void initDemuxers() {
        videoDemuxer = new AVDemuxerCapture();
        // Auto start stays off until the prepared event, so neither side runs before the merged
        // info is posted.
        videoDemuxer.setAutoStart(false);
        // 2: 视频
        videoDemuxer.setDemuxMediaType(2);
        videoDemuxer.setOnInfoListener(videoInfoListener);
        videoDemuxer.setOnErrorListener(demuxerErrorListener);
        audioDemuxer = new AVDemuxerCapture();
        audioDemuxer.setAutoStart(false);
        // 1: 音频
        audioDemuxer.setDemuxMediaType(1);
        audioDemuxer.setOnInfoListener(audioInfoListener);
        audioDemuxer.setOnErrorListener(demuxerErrorListener);
        audioPinAdapter = new PinAdapter<>();
        videoPinAdapter = new PinAdapter<>();
        // Each demuxer feeds only its own adapter's sink pin.
        videoDemuxer.getVideoSrcPin().connect(videoPinAdapter.mSinkPin);
        audioDemuxer.getAudioSrcPin().connect(audioPinAdapter.mSinkPin);
    }

    /**
     * 获取视频得到源头
     * @return
     */
    public SrcPin<ImgPacket> getVideoSrcPin() {
        return videoPinAdapter.mSrcPin;
    }

    /**
     * 获取音频得到源头
     * @return
     */
    public SrcPin<AudioPacket> getAudioSrcPin() {
        return audioPinAdapter.mSrcPin;
    }

    /**
     * 反向播放吗,true为反向播放
     * @param enable true为反向播放
     */
    public void enableReverse(boolean enable) {
        reverse = enable;
    }

    /**
     * 通过改变视频衍生器和音频衍生器的播放位置
     * @param timeStamp
     */
    public void seekTo(long timeStamp) {
        videoDemuxer.seekTo(timeStamp);
        audioDemuxer.seekTo(timeStamp);
    }


    public void seekTo(long timeStamp, int mediaType) {
        // 1 selects audio; any other value seeks the video demuxer.
        if (mediaType == 1) {
            audioDemuxer.seekTo(timeStamp);
        } else {
            videoDemuxer.seekTo(timeStamp);
        }
    }

    /**
     * 设置数据源
     * @param path 视频地址
     */
    public void setDataSource(String path) {
        videoDemuxer.setDataSource(path);
        audioDemuxer.setDataSource(path);
        // In reverse mode the video demuxer does not send its end-of-stream frame; sendEosFrame
        // can send one on demand.
        if (reverse) {
            videoDemuxer.setNeedSendEos(false);
        } else {
            videoDemuxer.setNeedSendEos(true);
        }
    }

    /**
     * 开始视频和音频的抽取
     */
    public void start() {
        audioDemuxer.start();
        videoDemuxer.start();
    }

    /**
     * 停止视频和音频的抽取器
     */
    public void stop() {
        // Clearing both infos means the next prepare must again come from both sides before
        // ON_PREPARED is posted.
        audioMediaInfo = null;
        audioDemuxer.stop();
        audioDemuxer.setAutoStart(false);
        videoMediaInfo = null;
        videoDemuxer.stop();
        videoDemuxer.setAutoStart(false);
    }

    /**
     * 释放视频和音频的抽取器
     */
    public void release() {
        audioDemuxer.release();
        videoDemuxer.release();
    }

    /**
     * 音频和视频的抽取器参数
     * @return
     */
    public MediaInfo getAVMediaInfo() {
        return mergedInfo;
    }

    /**
     * 读取起始地址的视频参数
     * @param startPlace 开始地址
     * @param endPlace   结束地址
     */
    public void readVideoFrame(long startPlace, long endPlace) {
        // Reads video packets between the two positions, using the demuxer's own units.
        videoDemuxer.readFrame(startPlace, endPlace);
    }

    /**
     * 开启自动开始并读取音频帧
     */
    public void readAudioFrame() {
        // Turns on audio auto start before reading, matching what the prepared handler does in
        // normal mode.
        audioDemuxer.setAutoStart(true);
        audioDemuxer.readFrame();
    }

    /**
     * 得到抽取进度
     * @return
     */
    public float getProgress() {
        // Reverse mode reports 0, because video is read in explicit ranges there.
        if(!reverse){
            return videoDemuxer.getProgress();
        }else{
            return 0.0f;
        }
    }

    /**
     * 设置裁剪的时间范围
     * @param cropStart  开始
     * @param cropEnd    结束
     */
    public void setCropRanges(long cropStart, long cropEnd) {
        videoDemuxer.setAvDemuxerCaptureRanges(cropStart, cropEnd);
        audioDemuxer.setAvDemuxerCaptureRanges(cropStart, cropEnd);
    }

    /**
     * 得到当前视频的时间范围
     * @return
     */
    public AVDemuxerCapture.TimeRanges getCurrentTimeRange() {
        return videoDemuxer.getCurrentTimeRange();
    }

    private AVDemuxerCapture.OnErrorListener demuxerErrorListener = new AVDemuxerCapture.OnErrorListener() {
        @Override
        public void onError(AVDemuxerCapture capture, int what, long extra) {
            // Errors from both demuxers are posted as ERROR_DEMUXER_FAILED, with the demuxer's
            // code as arg1.
            postError(ERROR_DEMUXER_FAILED, what);
        }
    };

    /**
     * 音频抽取返回值：分离完毕，获取当前视频的声音信息
     */
    private AVDemuxerCapture.OnInfoListener audioInfoListener = new AVDemuxerCapture.OnInfoListener() {
        @Override
        public void onInfo(AVDemuxerCapture capture, int what, String msg) {
            switch (what) {
                case 2: {
                    //音频数据已经分离了
                    // Each demuxer prepares on its own thread: the lock makes exactly one of the
                    // two see the other's info and post ON_PREPARED.
                    synchronized (AVExtrator.this) {
                        audioMediaInfo = capture.getMediaInfo();
                        if (videoMediaInfo != null) {
                            mergeMediaInfo(videoMediaInfo, audioMediaInfo);
                            postInfo(INFO_DEMUXER_ON_PREPARED, 0);
                        }
                    }
                    // Set outside the lock, unlike the video side; in reverse mode audio still
                    // starts only through readAudioFrame.
                    if (!reverse) {
                        audioDemuxer.setAutoStart(true);
                    }
                }
            }
        }
        };

    /**
     * 视频抽取的返回值：视频分离完毕，正在分离，分离完毕
     */
    private  AVDemuxerCapture.OnInfoListener videoInfoListener  = new AVDemuxerCapture.OnInfoListener() {
        @Override
        public void onInfo(AVDemuxerCapture capture, int what, String msg) {
            switch (what) {
                case 2:
                    // the audio listener says why this takes the lock
                    synchronized (AVExtrator.this) {
                        videoMediaInfo = capture.getMediaInfo();
                        // In reverse mode the video demuxer stays manual, driven by
                        // readVideoFrame.
                        if (!reverse) {
                            //不是反向播放时自动开启
                            videoDemuxer.setAutoStart(true);
                        }
                        if (audioMediaInfo != null) {
                            mergeMediaInfo(videoMediaInfo, audioMediaInfo);
                            postInfo(INFO_DEMUXER_ON_PREPARED, 0);
                        }
                    }
                    break;
                // Demuxer code 0 becomes INFO_DEMUXER_STARTED and 3 becomes
                // INFO_DEMUXER_GOP_FINISHED; other codes are ignored.
                case 0:
                    postInfo(INFO_DEMUXER_STARTED, 0);
                    break;
                case 3:
                    postInfo(INFO_DEMUXER_GOP_FINISHED, 0);
                    break;
                default:
            }
        }
    };

    /**
     * 视频和音频信息的整合
     * @param videoMediaInfo    视频信息
     * @param audioMediaInfo    音频信息
     */
    private void mergeMediaInfo(MediaInfo videoMediaInfo, MediaInfo audioMediaInfo) {
        // Audio fields come from the audio side. Size, rate, codec, rotation, duration and start
        // timestamp come from the video side, so an audio-only duration is not used.
        mergedInfo = new MediaInfo();
        mergedInfo.audioBitrate = audioMediaInfo.audioBitrate;
        mergedInfo.audioCodecParPtr = audioMediaInfo.audioCodecParPtr;
        mergedInfo.auidoCodecId = audioMediaInfo.auidoCodecId;
        mergedInfo.channels = audioMediaInfo.channels;
        mergedInfo.sampleFormat = audioMediaInfo.sampleFormat;
        mergedInfo.sampleRate = audioMediaInfo.sampleRate;
        mergedInfo.width = videoMediaInfo.width;
        mergedInfo.height = videoMediaInfo.height;
        mergedInfo.videoBitrate = videoMediaInfo.videoBitrate;
        mergedInfo.frameRate = videoMediaInfo.frameRate;
        mergedInfo.videoCodecId = videoMediaInfo.videoCodecId;
        mergedInfo.videoCodecParPtr = videoMediaInfo.videoCodecParPtr;
        mergedInfo.degree = videoMediaInfo.degree;
        mergedInfo.duration = videoMediaInfo.duration;
        mergedInfo.startTimeStamp = videoMediaInfo.startTimeStamp;
    }

    private AVExtratorListener extratorListener;

    /**
     * 设置抽取器的监听器
     * @param listener
     */
    public void setAVExtratorListener(AVExtratorListener listener) {
        this.extratorListener = listener;
    }

    /**
     * With no listener set, events are dropped.
     */
    public void postInfo(int what, long arg1) {
        if (null != extratorListener) {
            extratorListener.onInfo(what, arg1);
        }
    }

    public void postError(int what, long arg1) {
        if (null != extratorListener) {
            extratorListener.onError(what, arg1);
        }
    }

    /**
     * 清空音频信息和视频信息，关闭抽取器的自动开始
     */
    public void reset() {
        // Same clearing as stop, but the demuxers are not stopped.
        videoMediaInfo = null;
        audioMediaInfo = null;
        audioDemuxer.setAutoStart(false);
        videoDemuxer.setAutoStart(false);
    }

    /**
     * 暂停抽取器
     */
    public void pause() {
        audioDemuxer.pause();
        // In reverse mode only audio is paused.
        if (!reverse) {
            videoDemuxer.pause();
        }
    }

    /**
     * 恢复抽取器
     */
    public void resume() {
        audioDemuxer.resume();
        if (!reverse) {
            videoDemuxer.resume();
        }
    }

    /**
     * 根据type类型抽取器
     * @param type 1.录音 2.录像
     */
    public void resume(int type) {
        // 2 resumes video and 1 resumes audio; any other value does nothing.
        if (type == 2) {
            videoDemuxer.resume();
        } else if (type == 1) {
            audioDemuxer.resume();
        }
    }


    public void sendEosFrame() {
        // Only the video demuxer is asked to emit end-of-stream or flush frames.
        videoDemuxer.sendEosFrame();
    }

    public void sendFlushFrame(){
        videoDemuxer.sendFlushFrame();
    }


    public void setPreviewLoop(boolean loop) {
        // The loop setting is applied to both demuxers together.
        videoDemuxer.setPreviewLoop(loop);
        audioDemuxer.setPreviewLoop(loop);
    }

    /**
     * 音频抽取器和视频抽取器是否开始
     * @return
     */
    public boolean isStarted() {
        // 3: 已开始状态
        return (videoDemuxer.getState() == 3) &&
                (audioDemuxer.getState() == 3);
    }

    /**
     * onInfo receives the INFO_DEMUXER_* codes with arg1 set to 0, and onError receives
     * ERROR_DEMUXER_FAILED with the demuxer's code.
     */
    public interface AVExtratorListener {
        void onInfo(int what, long arg1);

        void onError(int what, long arg1);
    }
}
