/*
 * Builds a playback pipeline that demuxes one media source, decodes its audio and video, passes
 * both through an AVSync stage and exposes the synced frames on two output pins. Audio flows
 * demuxer → audio decoder → AVSync → audio PinAdapter. Video flows demuxer → MediaCodec decoder →
 * AVSync, or demuxer → AVCodec decoder → ImgBufToTex → AVSync, and then to the video PinAdapter.
 * The setters for the decode methods tear down one wiring and build the other, and they refuse to
 * do so while the current decoder is decoding. Events from the demuxer, the decoders and the
 * output adapters are turned into this class's INFO/ERROR codes and sent to a single
 * AVDecoderListener, which also updates the shared started flag.
 */
package com.ksyun.media.shortvideo.capture;

import android.util.Log;

import com.ksyun.media.shortvideo.utils.AVSync;
import com.ksyun.media.shortvideo.utils.ImgBufToTex;
import com.ksyun.media.streamer.decoder.AVCodecAudioDecoder;
import com.ksyun.media.streamer.decoder.AVCodecVideoDecoder;
import com.ksyun.media.streamer.decoder.Decoder;
import com.ksyun.media.streamer.decoder.MediaCodecAudioDecoder;
import com.ksyun.media.streamer.decoder.MediaCodecVideoDecoder;
import com.ksyun.media.streamer.demuxer.AVDemuxerCapture;
import com.ksyun.media.streamer.framework.AVFrameBase;
import com.ksyun.media.streamer.framework.AudioBufFrame;
import com.ksyun.media.streamer.framework.ImgTexFrame;
import com.ksyun.media.streamer.framework.SinkPin;
import com.ksyun.media.streamer.framework.SrcPin;
import com.ksyun.media.streamer.util.MediaInfo;
import com.ksyun.media.streamer.util.gles.GLRender;

/**
 * 音视频解码器
 */
public class AVDecoderCapture {
    private static final String TAG = "AVDecoderCapture";

    /**
     * @const 成功
     */
    public static final int INFO_DEMUXER_STARTED = 101;
    /**
     * @const 成功
     */
    public static final int INFO_DEMUXER_STOPPED = 102;

    /**
     * @const 成功
     */
    public static final int INFO_DEMUXER_PREPARED = 100;
    /**
     * @const 出错
     */
    public static final int ERROR_DEMUXER_FAILED = -100;
    /**
     * @const 成功
     */
    public static final int INFO_DECODER_VIDEO_STARTED = 1000;
    /**
     * @const 成功
     */
    public static final int INFO_DECODER_AUDIO_STARTED = 1001;
    /**
     * @const 成功
     */
    public static final int INFO_DECODER_VIDEO_STOPPED = 1002;
    /**
     * @const 成功
     */
    public static final int INFO_DECODER_AUDIO_STOPPED = 1003;
    /**
     * @const 成功
     */
    public static final int INFO_DECODER_STOPPED = 1004;
    /**
     * @const 出错
     */
    public static final int ERROR_DECODER_FAILED = -1000;
    /**
     * @const 成功
     */
    public static final int INFO_MEDIA_PREPARED = 100;
    /**
     * @const 成功
     */
    public static final int INFO_MEDIA_STOPPED = 1005;


    /**
     * Null until createDummyCapture runs; once it is set, a demuxer stop event also stops it.
     */
    private DummyCaptureSource dummyCapture;

    private AVDemuxerCapture demuxerCapture;
    /**
     * Held as the base Decoder type because the decode-method setters replace these objects, so
     * the typed getters below cast to whichever concrete class is currently installed.
     */
    private Decoder audioDecoder;
    private Decoder videoDecoder;
    private AVSync avSync;
    private ImgBufToTex imgBufToTex;
    /**
     * These adapters are the last stage of each chain, and their source pins are what callers
     * connect to, so downstream links survive decoder swaps.
     */
    private PinAdapter<ImgTexFrame> videoPinAdapter;
    private PinAdapter<AudioBufFrame> audioPinAdapter;

    // 1: AVCodec 解码, 2: MediaCodec 解码
    private int videoDecodeMethod = 2;
    /**
     * These defaults must match the decoders built in initPipeline (video 2 with
     * MediaCodecVideoDecoder, audio 1 with AVCodecAudioDecoder), because the setters read them to
     * decide which links to tear down.
     */
    private int audioDecodeMethod = 1;

    private GLRender glRender;
    private MediaInfo mediaInfo;

    private String dataSource;

    //统计有没有结束
    private volatile boolean needSendEos = true;
    /**
     * Each output adapter sets its own flag when it sees an end-of-stream frame;
     * INFO_MEDIA_STOPPED is posted only after both are set, and then both are cleared.
     */
    private volatile boolean videoEosReceived = false;
    private volatile boolean audioEosReceived = false;

    /**
     * Set and cleared by the decoder info listeners; INFO_DECODER_STOPPED needs both to be true.
     */
    private boolean videoDecoderFinished = false;
    private boolean audioDecoderFinished = false;

    /**
     * Written by start, stop and reset, and also by the demuxer start/stop events, by any error,
     * and when both decoders finish.
     */
    private volatile boolean started = false;

    /**
     * speed drives getDuration; ptsScale is its reciprocal and ptsBase is the first video pts, and
     * the video adapter uses both to rescale timestamps.
     */
    private float speed = 1.0f;
    private float ptsScale = 1.0f;
    private long ptsBase = 0;

    /**
     * 解码需要的两个环境glReder和dataSource
     * @param glRender
     */
    public AVDecoderCapture(GLRender glRender) {
        // glRender must be set before initPipeline, since ImgBufToTex and MediaCodecVideoDecoder
        // are both built with it.
        this.glRender = glRender;
        initPipeline();
    }

    /**
     * 初始化
     */
    private void initPipeline() {
        // Puts the pts rescaling back at identity, so video timestamps pass unchanged until
        // setSpeed is called.
        speed = 1.0f;
        ptsScale = 1.0f;
        ptsBase = 0;
        imgBufToTex = new ImgBufToTex(glRender);
        videoPinAdapter = new PinAdapter<>();
        audioPinAdapter = new PinAdapter<>();

        demuxerCapture = new AVDemuxerCapture();
        demuxerCapture.setOnInfoListener(demuxerInfoListener);
        demuxerCapture.setOnErrorListener(demuxerErrorListener);

        // The starting audio decoder is AVCodec-based, which is why audioDecodeMethod starts at 1
        // and getAVCodecAudioDecoder is used below.
        audioDecoder = new AVCodecAudioDecoder();
        audioDecoder.setAutoWork(true);
        audioDecoder.setDecoderInfoListener(audioDecoderInfoListener);
        audioDecoder.setDecoderErrorListener(audioDecoderErrorListener);

        // The starting video decoder is MediaCodec-based, matching videoDecodeMethod 2, and it
        // outputs straight into AVSync without ImgBufToTex.
        videoDecoder = new MediaCodecVideoDecoder(glRender);
        videoDecoder.setAutoWork(true);
        videoDecoder.setDecoderInfoListener(videoDecoderInfoListener);
        videoDecoder.setDecoderErrorListener(videoDecoderErrorListener);

        avSync = new AVSync();

        // Audio chain: the demuxer audio pin feeds the decoder, the decoder feeds AVSync, and
        // AVSync feeds the audio adapter.
        demuxerCapture.getAudioSrcPin().connect(getAVCodecAudioDecoder().mSinkPin);
        getAVCodecAudioDecoder().mSrcPin.connect(avSync.getAudioSinkPin());
        avSync.getAudioSrcPin().connect(audioPinAdapter.mSinkPin);

        // Video chain for MediaCodec mode: the demuxer video pin feeds the decoder, and the
        // decoder feeds the AVSync video input.
        demuxerCapture.getVideoSrcPin().connect(getMediaCodecVideoDecoder().mSinkPin);
        getMediaCodecVideoDecoder().mSrcPin.connect(avSync.getVideoSinkPin());

        //连接视频流
        imgBufToTex.mSrcPin.connect(avSync.getVideoSinkPin());
        // The AVSync video output goes to the adapter whose source pin getVideoSrcPin returns.
        avSync.getVideoSrcPin().connect(videoPinAdapter.mSinkPin);
    }

    /**
     * 将videoDecoder作为软解码器返回
     * @return
     */
    private AVCodecVideoDecoder getAVCodecVideoDecoder() {
        // Each typed getter casts the current decoder, so calling the one that does not match the
        // active method throws ClassCastException.
        return (AVCodecVideoDecoder) videoDecoder;
    }

    private MediaCodecVideoDecoder getMediaCodecVideoDecoder() {
        return (MediaCodecVideoDecoder) videoDecoder;
    }

    private AVCodecAudioDecoder getAVCodecAudioDecoder() {
        return (AVCodecAudioDecoder) audioDecoder;
    }

    private MediaCodecAudioDecoder getMediaCodecAudioDecoder() {
        return (MediaCodecAudioDecoder) audioDecoder;
    }

    /**
     * 得到audio的输出pin
     * @return
     */
    public SrcPin<AudioBufFrame> getAudioSrcPin() {
        // Returns the adapter's pin rather than AVSync's, so a consumer stays connected when
        // decoders are swapped.
        return audioPinAdapter.mSrcPin;
    }

    /**
     * 得到video的输出pin
     * @return
     */

    public SrcPin<ImgTexFrame> getVideoSrcPin() {
        return videoPinAdapter.mSrcPin;
    }

    /**
     * 得到音视频数据源的结构体
     * @return
     */
    public MediaInfo getMediaInfo(){
        // Null until the demuxer reports prepared (what == 2), when it is also flagged as
        // audio-only or video-only.
        return mediaInfo;
    }

    /**
     * 得到音视频分离器
     * @return
     */
    public AVDemuxerCapture getAVDemuxerCapture() {
        return demuxerCapture;
    }

    /**
     * 设置视频解码软硬解
     * @param method
     */
    public void setVideoDecodeMethod(int method) {
        // Only 1 (AVCodec) and 2 (MediaCodec) are accepted; any other value throws before anything
        // is rewired.
        switch (method) {
            case 1:
            case 2:
                break;
            default:
                throw new IllegalArgumentException("Invalid decode method");
        }
        if (videoDecodeMethod == method) {
            return;
        }
        // Rewiring while frames are in flight would leave the demuxer feeding a released decoder,
        // so the switch is refused while the current one is decoding.
        if (videoDecoder.isDecoding()) {
            throw new IllegalStateException("Cannot set decode method while composing!");
        }

        //连接视频流的软硬解
        if (videoDecodeMethod == 1) {
            // Leaving AVCodec mode: unlink the demuxer, the ImgBufToTex stage and AVSync, release
            // the old decoder, and wire a new MediaCodec decoder directly to AVSync with the same
            // listeners, so callbacks keep working.
            demuxerCapture.getVideoSrcPin().disconnect(getAVCodecVideoDecoder().mSinkPin, false);
            getAVCodecVideoDecoder().mSrcPin.disconnect(imgBufToTex.getSinkPin(), false);
            imgBufToTex.mSrcPin.disconnect(avSync.getVideoSinkPin(), false);
            getAVCodecVideoDecoder().release();
            videoDecoder = new MediaCodecVideoDecoder(glRender);
            videoDecoder.setAutoWork(true);
            videoDecoder.setDecoderInfoListener(videoDecoderInfoListener);
            videoDecoder.setDecoderErrorListener(videoDecoderErrorListener);

            demuxerCapture.getVideoSrcPin().connect(getMediaCodecVideoDecoder().mSinkPin);
            getMediaCodecVideoDecoder().mSrcPin.connect(avSync.getVideoSinkPin());
        } else if (videoDecodeMethod == 2) {
            // Leaving MediaCodec mode: the new AVCodec decoder's output is routed through
            // imgBufToTex before it reaches AVSync, unlike the MediaCodec path.
            demuxerCapture.getVideoSrcPin().disconnect(getMediaCodecVideoDecoder().mSinkPin, false);
            getMediaCodecVideoDecoder().mSrcPin.disconnect(avSync.getVideoSinkPin(), false);
            getMediaCodecVideoDecoder().release();
            videoDecoder = new AVCodecVideoDecoder();
            videoDecoder.setAutoWork(true);
            videoDecoder.setDecoderInfoListener(videoDecoderInfoListener);
            videoDecoder.setDecoderErrorListener(videoDecoderErrorListener);

            demuxerCapture.getVideoSrcPin().connect(videoDecoder.mSinkPin);
            videoDecoder.mSrcPin.connect(imgBufToTex.getSinkPin());
            imgBufToTex.mSrcPin.connect(avSync.getVideoSinkPin());
        }
        // Recorded only after rewiring, so the next call knows which links currently exist and
        // must be removed.
        videoDecodeMethod = method;
    }

    /**
     * 设置数据源
     * @param url 路径
     */
    public void setDataSource(String url) {
        dataSource = url;
        // Only the demuxer uses the url; the field copy exists for getDecoderUrl.
        demuxerCapture.setDataSource(dataSource);
    }

    /**
     * 开启音视频解码
     */
    public void start() {

        // started is set at once here and again when the demuxer reports its start event.
        demuxerCapture.start();
        started = true;
    }

    /**
     * 停止音视频解码
     */
    public void stop() {
        demuxerCapture.stop();
        started = false;
    }

    /**
     * 重置音视频解码器
     */
    public void reset() {
        // Clears started without waiting for a stop event from the demuxer.
        demuxerCapture.reset();
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * 设置自动开启音视频解码器
     * @param autoStart true开启
     */
    public void setAutoStart(boolean autoStart) {
        demuxerCapture.setAutoStart(autoStart);
    }

    /**
     * 设置需要发送文件结尾标志
     * @param needSendEos true发送
     */
    public void setNeedSendEos(boolean needSendEos) {
        // When false, the output adapters still count end-of-stream frames toward
        // INFO_MEDIA_STOPPED but do not forward them downstream.
        this.needSendEos = needSendEos;
    }

    /**
     * 得到音视频数据源的路径
     * @return
     */
    public String getDecoderUrl() {
        return this.dataSource;
    }

    /**
     * 释放音视频解码器
     */
    public void release() {
        // Only the demuxer is released here; the decoders, AVSync and ImgBufToTex are not touched.
        demuxerCapture.release();
    }

    /**
     * 拿到百分比进度条
     * @return
     */
    public float getProgress() {
        // Scales the demuxer's fraction to a percentage, for example 0.25 becomes 25.0.
        return demuxerCapture.getProgress() * 100;
    }


    /**
     * 音视频分离的回调
     */
    private AVDemuxerCapture.OnInfoListener demuxerInfoListener = new AVDemuxerCapture.OnInfoListener() {
        @Override
        public void onInfo(AVDemuxerCapture capture, int what, String url) {
            // Demuxer event codes: 0 started, 1 stopped, 2 prepared.
            if (what == 0) {
                //开始播放了
                started = true;
                postInfo(INFO_DEMUXER_STARTED, 0);
            } else if (what == 1) {
                //播放结束了
                started = false;
                if (dummyCapture != null) {
                    dummyCapture.stop();
                }
                postInfo(INFO_DEMUXER_STOPPED, 0);
            } else if (what == 2) {
                //已准备好
                mediaInfo = capture.getMediaInfo();
                // A zero codec-parameter pointer means that stream is absent; if both are zero,
                // only isOnlyAudio is set, because the first branch wins.
                if (0 == mediaInfo.videoCodecParPtr) {
                    mediaInfo.isOnlyAudio = true;
                    // Unhooks the video decoder so an audio-only source sends nothing down the
                    // video chain.
                    demuxerCapture.getVideoSrcPin().disconnect(videoDecoder.mSinkPin, false);
                } else if (0 == mediaInfo.audioCodecParPtr) {
                    mediaInfo.isOnlyVideo = true;
                }
                postInfo(INFO_DEMUXER_PREPARED, 0);
            }
        }
    };

    /**
     * 创建虚拟音频源代替音频解码器
     */
    public void createDummyCapture(){
        // Swaps the audio decoder out of the chain: it is unlinked from both the demuxer and
        // AVSync, and a DummyCaptureSource is connected to the same AVSync audio input.
        demuxerCapture.getAudioSrcPin().disconnect(audioDecoder.mSinkPin, false);
        audioDecoder.mSrcPin.disconnect(avSync.getAudioSinkPin(), false);
        dummyCapture = new DummyCaptureSource();
        dummyCapture.audioSrcPin.connect(avSync.getAudioSinkPin());

        // The dummy source is fed the demuxer's video pts on each change, and it is started only
        // after this listener is attached.
        demuxerCapture.setOnVideoPtsChangedListener(new AVDemuxerCapture.OnVideoPtsChangedListener() {
            @Override
            public void onVideoPtsChanged(long pts) {
                dummyCapture.setVideoPts(pts);
            }
        });
        dummyCapture.start();
    }

    /**
     * 音视频分离出现问题的回调
     */
    private AVDemuxerCapture.OnErrorListener demuxerErrorListener = new AVDemuxerCapture.OnErrorListener() {
        @Override
        public void onError(AVDemuxerCapture capture, int what, long extra) {
            // The demuxer's own error code is passed as arg1 under ERROR_DEMUXER_FAILED.
            postError(ERROR_DEMUXER_FAILED, what);
            started = false;
        }
    };

    /**
     * 音频解码的回调
     */
    private Decoder.DecoderInfoListener audioDecoderInfoListener = new Decoder.DecoderInfoListener() {
        @Override
        public void onInfo(Decoder decoder, int what, int extra) {
            // Decoder event codes: 1 started, which clears the finished flag, and 2 finished.
            if (what == 1) {
                //开始解码
                audioDecoderFinished = false;
                postInfo(INFO_DECODER_AUDIO_STARTED, 0);
            } else if (what == 2) {
                //解码结束了
                audioDecoderFinished = true;
                postInfo(INFO_DECODER_AUDIO_STOPPED, 0);
                //判断是否音视频都播放结束了
                if(audioDecoderFinished && videoDecoderFinished)
                {
                    // Whichever decoder finishes second posts INFO_DECODER_STOPPED and clears
                    // started; a restart clears only that decoder's flag.
                    postInfo(INFO_DECODER_STOPPED, 0);
                    started = false;
                }
            }
        }
    };

    /**
     * 音频解码问题的回调
     */
    private Decoder.DecoderErrorListener audioDecoderErrorListener = new Decoder.DecoderErrorListener() {
        @Override
        public void onError(Decoder decoder, int what) {
            // Audio and video decoder errors both post ERROR_DECODER_FAILED, so the listener can
            // only tell them apart by the decoder's error code in arg1.
            postError(ERROR_DECODER_FAILED, what);
            started = false;
        }
    };

    /**
     * 视频解码的回调
     */
    private Decoder.DecoderInfoListener videoDecoderInfoListener = new Decoder.DecoderInfoListener() {
        @Override
        public void onInfo(Decoder decoder, int what, int extra) {
            // Same handling as the audio listener, but for the video finished flag.
            if (what == 1) {
                //开始解码
                videoDecoderFinished = false;
                postInfo(INFO_DECODER_VIDEO_STARTED, 0);
            } else if (what == 2) {
                //解码结束了
                videoDecoderFinished = true;
                postInfo(INFO_DECODER_VIDEO_STOPPED, 0);
                //判断是否音视频都播放结束了
                if(audioDecoderFinished && videoDecoderFinished)
                {
                    postInfo(INFO_DECODER_STOPPED, 0);
                    //已经全部停止了
                    started = false;
                }
            }
        }
    };

    /**
     * 视频解码问题的回调
     */
    private Decoder.DecoderErrorListener videoDecoderErrorListener = new Decoder.DecoderErrorListener() {
        @Override
        public void onError(Decoder decoder, int what) {
            postError(ERROR_DECODER_FAILED, what);
            started = false;
        }
    };

    /**
     * With no listener set, events are dropped.
     */
    private void postInfo(int what, long arg1) {
        if (null != avDecoderListener) {
            avDecoderListener.onInfo(what, arg1);
        }
    }

    /**
     * Protected so a subclass can raise errors through the same listener.
     */
    protected void postError(int what, long arg1) {
        if (null != avDecoderListener) {
            avDecoderListener.onError(what, arg1);
        }
    }

    /**
     * Only one listener is held, so a second call to the setter replaces the first.
     */
    private AVDecoderListener avDecoderListener;

    /**
     * 设置音视频解码的监听器
     * @param listener 解码中发送的信息
     */
    public void setAVDecoderListener(AVDecoderListener listener) {
        this.avDecoderListener = listener;
    }

    /**
     * Called by the output adapters for each frame that is not end-of-stream; the video pts given
     * is the rescaled value.
     */
    private OnVideoPtsChangedListener onVideoPtsChangedListener;
    private OnAudioPtsChangedListener onAudioPtsChangedListener;

    public void setOnVideoPtsChangedListener(OnVideoPtsChangedListener listener) {
        this.onVideoPtsChangedListener = listener;
    }

    public void setOnAudioPtsChangedListener(OnAudioPtsChangedListener listener) {
        this.onAudioPtsChangedListener = listener;
    }

    /**
     * 音视频解码的监听器接口
     */
    public interface AVDecoderListener {
        /**
         * Receives the INFO_* codes in onInfo and the ERROR_* codes in onError; arg1 is 0, a
         * component's error code, or an end-of-stream pts.
         */
        void onInfo(int what, long arg1);

        void onError(int what, long arg1);
    }

    public interface OnVideoPtsChangedListener {
        void onVideoPtsChanged(long pts);
    }

    public interface OnAudioPtsChangedListener {
        void onAudioPtsChanged(long pts);
    }


    //连接适配器
    public class PinAdapter<T extends AVFrameBase> {
        /**
         * A non-static inner class, so its sink pin reads the outer speed, pts and EOS state and
         * calls postInfo directly.
         */
        public SrcPin<T> mSrcPin;
        public SinkPin<T> mSinkPin;

        public PinAdapter() {
            mSrcPin = createSrcPin();
            mSinkPin = new PinAdapterSinkPin();
        }

        /**
         * Protected so a subclass can supply a different source pin type.
         */
        protected SrcPin<T> createSrcPin() {
            return new SrcPin<T>();
        }

        public class PinAdapterSinkPin extends SinkPin<T> {
            @Override
            public void onFormatChanged(Object format) {
                // Format changes pass straight through to the downstream pin.
                mSrcPin.onFormatChanged(format);
            }

            @Override
            public void onFrameAvailable(T frame) {
                // instanceof is false for null, so a null frame is dropped here.
                if (frame instanceof AVFrameBase) {
                    // 4: 流结束标志
                    if ((frame.flags & 4) == 0) {
                        if (frame instanceof ImgTexFrame) {
                            //如果速度不是1.0还需要修改时间戳
                            if (speed != 1.0) {
                                // While speed is not 1, the first video frame fixes ptsBase (a
                                // first pts of 0 leaves it at 0). With speed 2 (ptsScale 0.5),
                                // base 1000 and pts 3000, the new pts is 2000*0.5+1000 = 2000.
                                if (ptsBase == 0) {
                                    ptsBase = frame.pts;
                                } else {
                                    frame.pts = (long) ((frame.pts - ptsBase) * ptsScale) + ptsBase;
                                }
                            }
                            if (onVideoPtsChangedListener != null) {
                                onVideoPtsChangedListener.onVideoPtsChanged(frame.pts);
                            }
                        }
                        if (frame instanceof AudioBufFrame) {
                            if (onAudioPtsChangedListener != null) {
                                onAudioPtsChangedListener.onAudioPtsChanged(frame.pts);
                            }
                        }
                        // Frames are forwarded only after the pts listeners have run.
                        mSrcPin.onFrameAvailable(frame);
                    } else {
                        if (frame instanceof ImgTexFrame) {
                            // The video adapter only ever sees ImgTexFrame and the audio one only
                            // AudioBufFrame, so each sets its own flag in the shared fields.
                            videoEosReceived = true;
                        }
                        if (frame instanceof AudioBufFrame) {
                            audioEosReceived = true;
                        }
                        // Posts once per pair of EOS frames and then clears both flags, so a later
                        // run can report again.
                        if (audioEosReceived && videoEosReceived) {
                            postInfo(INFO_MEDIA_STOPPED, frame.pts);
                            audioEosReceived = false;
                            videoEosReceived = false;
                        }
                        if (!needSendEos) {
                            Log.d(TAG, "do not send eos frame");
                        } else {
                            mSrcPin.onFrameAvailable(frame);
                        }
                    }
                }
            }

            @Override
            public void onDisconnect(boolean recursive) {
                // A recursive disconnect also detaches everything downstream of this adapter.
                super.onDisconnect(recursive);
                PinAdapter.this.onDisconnect(recursive);
                if (recursive) {
                    mSrcPin.disconnect(true);
                }
            }
        }

        /**
         * Empty hook; subclasses can override it to react to disconnects.
         */
        public void onDisconnect(boolean recursive) {
        }
    }

    /**
     * 设置音频解码软硬解
     * @param method
     */

    public void setAudioDecodeMethod(int method) {
        // Mirrors setVideoDecodeMethod for audio; both methods wire their decoder straight to
        // AVSync, since no conversion stage is used.
        switch (method) {
            case 1:
            case 2:
                break;
            default:
                throw new IllegalArgumentException("Invalid decode method");
        }
        if (audioDecodeMethod == method) {
            return;
        }
        if (audioDecoder.isDecoding()) {
            throw new IllegalStateException("Cannot set decode method while composing!");
        }
        //连接音频流的软硬解
        if (audioDecodeMethod == 1) {
            // From AVCodec to MediaCodec: unlink, release, and create the replacement with the
            // same listeners before reconnecting.
            demuxerCapture.getAudioSrcPin().disconnect(getAVCodecAudioDecoder().mSinkPin, false);
            getAVCodecAudioDecoder().mSrcPin.disconnect(avSync.getAudioSinkPin(), false);
            getAVCodecAudioDecoder().release();
            audioDecoder = new MediaCodecAudioDecoder();
            audioDecoder.setAutoWork(true);
            audioDecoder.setDecoderInfoListener(audioDecoderInfoListener);
            audioDecoder.setDecoderErrorListener(audioDecoderErrorListener);

            demuxerCapture.getAudioSrcPin().connect(getMediaCodecAudioDecoder().mSinkPin);
            getMediaCodecAudioDecoder().mSrcPin.connect(avSync.getAudioSinkPin());
        } else if (audioDecodeMethod == 2) {
            // From MediaCodec back to AVCodec, using the same teardown and rebuild order.
            demuxerCapture.getAudioSrcPin().disconnect(getMediaCodecAudioDecoder().mSinkPin, false);
            getMediaCodecAudioDecoder().mSrcPin.disconnect(avSync.getAudioSinkPin(), false);
            getMediaCodecAudioDecoder().release();
            audioDecoder = new AVCodecAudioDecoder();
            audioDecoder.setAutoWork(true);
            audioDecoder.setDecoderInfoListener(audioDecoderInfoListener);
            audioDecoder.setDecoderErrorListener(audioDecoderErrorListener);

            demuxerCapture.getAudioSrcPin().connect(getAVCodecAudioDecoder().mSinkPin);
            getAVCodecAudioDecoder().mSrcPin.connect(avSync.getAudioSinkPin());
        }
        // Stored after rewiring so the next call removes the right links.
        audioDecodeMethod = method;
    }

    /**
     * 视频解码的时长
     * @return
     */
    public int getDuration() {
        // Returns 0 before prepare. With a duration of 10000 and speed 2 the result is 10000*0.5 =
        // 5000, truncated to int.
        if (mediaInfo != null) {
            if (speed != 1.0f) {
                return (int) (mediaInfo.duration * (1.0f / speed));
            }
            return mediaInfo.duration;
        } else {
            return 0;
        }
    }

    /**
     * 设置时间范围的裁剪
     * @param start 开始
     * @param end 结束
     */
    public void setAvDemuxerCaptureRanges(long start, long end) {
        // Passed straight to the demuxer, which applies the range.
        demuxerCapture.setAvDemuxerCaptureRanges(start, end);
    }

    /**
     * 设置速度
     * @param speed
     */
    public void setSpeed(float speed) {
        // Stores the reciprocal that the video adapter multiplies pts offsets by, for example
        // speed 0.5 gives ptsScale 2.0.
        this.speed = speed;
        ptsScale = 1.0f / this.speed;
    }
}
