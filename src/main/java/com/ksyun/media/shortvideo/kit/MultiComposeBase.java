/*
 * Decodes one or more input files, mixes their audio and video, encodes the result and writes it
 * to a single output file. Each InputSource's decoder feeds its own resampler and scaler. Video
 * then runs through the filter manager, the texture mixer and a pts filter, and from there either
 * through texture-to-buffer conversion into a software encoder or straight into a surface encoder.
 * Audio runs through the mixer and a pts filter into its encoder, and both encoders feed one
 * FilePublisher. Subclasses call addSource, then startOutput, then configureOutput or
 * configureSource, and the publisher's info events start the video encoder and report the end.
 * abort stops everything, and stopComposing marks the stop so the end event reports an abort and
 * deletes the file.
 */
package com.ksyun.media.shortvideo.kit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ksyun.media.shortvideo.capture.AVDecoderCapture;
import com.ksyun.media.shortvideo.utils.AuthInfoManager;
import com.ksyun.media.shortvideo.utils.FileUtils;
import com.ksyun.media.shortvideo.utils.ShortVideoConstants;
import com.ksyun.media.streamer.encoder.AVCodecAudioEncoder;
import com.ksyun.media.streamer.encoder.AVCodecVideoEncoder;
import com.ksyun.media.streamer.encoder.Encoder;
import com.ksyun.media.streamer.encoder.ImgTexToBuf;
import com.ksyun.media.streamer.encoder.MediaCodecAudioEncoder;
import com.ksyun.media.streamer.encoder.MediaCodecSurfaceEncoder;
import com.ksyun.media.streamer.filter.AVPtsFilter;
import com.ksyun.media.streamer.filter.audio.AudioMixer;
import com.ksyun.media.streamer.filter.audio.AudioResampleFilter;
import com.ksyun.media.streamer.filter.imgtex.ImgTexFilterMgt;
import com.ksyun.media.streamer.filter.imgtex.ImgTexMixer;
import com.ksyun.media.streamer.filter.imgtex.ImgTexScaleFilter;
import com.ksyun.media.streamer.framework.AudioBufFormat;
import com.ksyun.media.streamer.framework.AudioBufFrame;
import com.ksyun.media.streamer.framework.AudioCodecFormat;
import com.ksyun.media.streamer.framework.ImgTexFormat;
import com.ksyun.media.streamer.framework.ImgTexFrame;
import com.ksyun.media.streamer.framework.SrcPin;
import com.ksyun.media.streamer.framework.VideoCodecFormat;
import com.ksyun.media.streamer.publisher.FilePublisher;
import com.ksyun.media.streamer.publisher.Publisher;
import com.ksyun.media.streamer.util.MediaInfo;
import com.ksyun.media.streamer.util.gles.GLRender;

import java.util.LinkedList;
import java.util.List;

public class MultiComposeBase {
    private static final String TAG = "MultiComposeBase";
    private static final boolean DEBUG = true;

    /**
     * Key frame interval passed to VideoCodecFormat.iFrameInterval in configureOutput unless
     * setIFrameInterval replaces it.
     */
    public final static float DEFAULT_IFRAME_INTERVAL = 1.0f;
    /**
     * Used only when the hardware video encoder is selected and no bitrate was set, since that
     * path cannot run on crf alone.
     */
    public static final int DEFAULT_VIDEO_BIRATERATE = 4000000;

    protected Context context;

    private float iFrameInterval = DEFAULT_IFRAME_INTERVAL;
    /**
     * setVideoCodecId accepts only 1, 2 or 3; the value goes straight into the VideoCodecFormat
     * built in configureOutput.
     */
    private int videoCodecId = 1;
    private int videoEncodeProfile = 2;
    private int audioEncodeProfile = 1;
    // 3: software (AVCodec) encoder, 2: hardware (MediaCodec) encoder
    private int videoEncodeMethod = 3;
    /**
     * Uses the same codes as videoEncodeMethod and must match the concrete class of audioEncoder,
     * because the private getters cast on that assumption.
     */
    private int audioEncodeMethod = 3;

    /**
     * A positive value overrides the source frame rate and is truncated to an int, so 29.97
     * becomes 29; zero or below falls back to the source rate.
     */
    private float videoFps = 15.0f;
    /**
     * Zero in this and the following size and rate fields means "take it from the source";
     * configureOutput writes the source value back into the size, channel and sample-rate fields,
     * so later sources follow the first configured one.
     */
    private int videoBitrate = 0;
    private int audioBitrate = 0;
    private int targetWidth = 0;
    private int targetHeight = 0;
    protected int scaleMode = 2;
    private int audioSampleRate = 0;
    protected int audioChannels = 0;
    private int videoCrf = 23;
    /**
     * Both decode methods are copied into every source's decoder in addSource and pushed to
     * existing sources by their setters.
     */
    protected int videoDecodeMethod = 2;
    protected int audioDecodeMethod = 1;

    protected ImgTexFilterMgt imgTexFilterMgt;
    protected ImgTexMixer imgTexMixer;
    protected AudioMixer audioMixer;
    private ImgTexToBuf imgTexToBuf;
    protected AVPtsFilter videoPtsFilter;
    protected AVPtsFilter audioPtsFilter;

    private Encoder videoEncoder;
    private Encoder audioEncoder;
    private FilePublisher filePublisher;

    /**
     * Created on the first addSource; sourceCount is both the insertion index and the number of
     * sources, and nothing here ever decrements it.
     */
    protected List<InputSource> inputSources;
    protected int sourceCount;

    protected GLRender glRender;
    protected Handler handler;

    private BaseInfoListener baseInfoListener;
    private BaseErrorListener baseErrorListener;

    /**
     * running becomes true only at the end of configureOutput and false in abort; idle is false
     * from startOutput until finish, abort or release. Both are volatile because encoder and
     * publisher callbacks can run on other threads.
     */
    protected volatile boolean running = false;
    protected volatile boolean idle = true;

    /**
     * Set by stopComposing and consumed by the publisher's finish event to tell a requested stop
     * from a natural end.
     */
    private boolean pendingStop;
    private String outputUrl;

    /**
     * Wraps one decoder whose audio goes through a resampler and whose video goes through a
     * scaler; the pins it exposes are the outputs of those filters, not of the decoder.
     */
    public class InputSource {
        protected AVDecoderCapture decoder;
        protected AudioResampleFilter audioResampler;
        protected ImgTexScaleFilter videoScaler;
        private String srcUrl;

        public InputSource(GLRender glRender) {
            // The decoder takes the outer instance's glRender while the scaler takes the
            // constructor argument; addSource passes the same object, so both use one GLRender.
            decoder = new AVDecoderCapture(MultiComposeBase.this.glRender);
            audioResampler = new AudioResampleFilter();
            videoScaler = new ImgTexScaleFilter(glRender);
            decoder.getAudioSrcPin().connect(audioResampler.getSinkPin());
            decoder.getVideoSrcPin().connect(videoScaler.getSinkPin());
        }

        public SrcPin<ImgTexFrame> getVideoSrcPin() {
            return videoScaler.getSrcPin();
        }

        public ImgTexFormat getVideoFormat() {
            return videoScaler.getSrcPinFormat();
        }

        public SrcPin<AudioBufFrame> getAudioSrcPin() {
            return audioResampler.getSrcPin();
        }

        public void setSrcUrl(String url) {
            srcUrl = url;
        }

        public String getSrcUrl() {
            return srcUrl;
        }
    }

    public interface BaseInfoListener {
        void onInfo(int what, String url);
    }

    public interface BaseErrorListener {
        void onError(int what, long extra);
    }

    /**
     * Callbacks posted through this handler run on the main thread.
     */
    public MultiComposeBase(Context context) {
        handler = new Handler(Looper.getMainLooper());
        this.context = context;
        initPipeline();
    }

    private void initPipeline() {
        glRender = new GLRender();
        // Initialised at 1x1 here and re-initialised with the real output size in configureOutput.
        glRender.init(1, 1);

        imgTexToBuf = new ImgTexToBuf(glRender);
        imgTexToBuf.setOutputColorFormat(3);
        videoPtsFilter = new AVPtsFilter();
        audioPtsFilter = new AVPtsFilter();

        imgTexFilterMgt = new ImgTexFilterMgt(context);
        imgTexMixer = new ImgTexMixer(glRender);
        audioMixer = new AudioMixer();

        // The encoders start as the software types, matching the default method value 3; if those
        // defaults change, these constructions must change with them or the getter casts will
        // fail.
        audioEncoder = new AVCodecAudioEncoder();
        audioEncoder.setAutoWork(true);
        audioEncoder.setUseSyncMode(true);
        videoEncoder = new AVCodecVideoEncoder();
        videoEncoder.setAutoWork(true);
        videoEncoder.setUseSyncMode(true);
        audioEncoder.setEncoderListener(encoderListener);
        videoEncoder.setEncoderListener(encoderListener);

        filePublisher = new FilePublisher();
        filePublisher.setPubListener(mFilePublisherListener);

        // Audio path: mixer output, then pts filter, then encoder.
        audioMixer.getSrcPin().connect(audioPtsFilter.mSinkPin);
        audioPtsFilter.mSrcPin.connect(audioEncoder.mSinkPin);

        // Video path: filter manager, mixer, pts filter, texture-to-buffer conversion, encoder.
        // Sources enter at the filter manager only when addSource is called with connectToMixer.
        imgTexFilterMgt.getSrcPin().connect(imgTexMixer.getSinkPin());
        imgTexMixer.getSrcPin().connect(videoPtsFilter.mSinkPin);

        videoPtsFilter.mSrcPin.connect(imgTexToBuf.getSinkPin());
        imgTexToBuf.getSrcPin().connect(videoEncoder.mSinkPin);

        // Both encoders write into the same publisher, which muxes them into the output file.
        audioEncoder.mSrcPin.connect(filePublisher.getAudioSink());
        videoEncoder.mSrcPin.connect(filePublisher.getVideoSink());
    }

    /**
     * These casts are only valid for the encoder type that matches the current encode method; the
     * wrong getter throws ClassCastException.
     */
    private AVCodecVideoEncoder getAVCodecVideoEncoder() {
        return (AVCodecVideoEncoder) videoEncoder;
    }

    private MediaCodecSurfaceEncoder getMediaCodecSurfaceEncoder() {
        return (MediaCodecSurfaceEncoder) videoEncoder;
    }

    private AVCodecAudioEncoder getAVCodecAudioEncoder() {
        return (AVCodecAudioEncoder) audioEncoder;
    }

    private MediaCodecAudioEncoder getMediaCodecAudioEncoder() {
        return (MediaCodecAudioEncoder) audioEncoder;
    }

    /**
     * Shared by both encoders; which one failed is told from its class, since only audio encoders
     * are checked for explicitly.
     */
    private Encoder.EncoderListener encoderListener = new Encoder.EncoderListener() {
        @Override
        public void onError(Encoder encoder, int error) {
            // Any nonzero error aborts the whole compose before it is reported.
            if (error != 0) {
                abort();
            }

            boolean isVideoEncoder = true;
            if (encoder instanceof MediaCodecAudioEncoder || encoder instanceof AVCodecAudioEncoder) {
                isVideoEncoder = false;
            }
            int errorCode;
            // -1002 maps to -1004 for video and -1008 for audio; every other value, including 0,
            // maps to -1003 for video or -1011 for audio.
            switch (error) {
                case -1002:
                    errorCode = isVideoEncoder ? -1004 : -1008;
                    break;
                default:
                    errorCode = isVideoEncoder ? -1003 : -1011;
                    break;
            }
            // Called directly on the encoder's thread, unlike notifyError, which posts to the main
            // thread.
            if (baseErrorListener != null) {
                baseErrorListener.onError(errorCode, 0);
            }
        }
    };

    /**
     * Info and error listener for the file publisher.
     */
    public Publisher.PubListener mFilePublisherListener = new Publisher.PubListener() {
        @Override
        public void onInfo(int what, long extra) {
            if (DEBUG)
                Log.d(TAG, "file publisher info:" + what);
            // Publisher code 1 reports the start, code 2 starts the video encoder, and code 4
            // marks the end of output; all other codes are only logged.
            switch (what) {
                case 1:
                    notifyInfo(ShortVideoConstants.SHORTVIDEO_COMPOSE_START, null);
                    break;
                case 2:
                    videoEncoder.start();
                    break;
                case 4:
                    idle = true;
                    // On a natural end the finished event carries the output path; after
                    // stopComposing the partial file is removed instead.
                    if (!pendingStop) {
                        notifyInfo(ShortVideoConstants.SHORTVIDEO_COMPOSE_FINISHED, outputUrl);
                    } else {
                        pendingStop = false;
                        // stopped on request, drop the unfinished output file
                        notifyInfo(ShortVideoConstants.SHORTVIDEO_COMPOSE_ABORTED, null);
                        FileUtils.deleteFile(outputUrl);
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onError(int what, long extra) {
            Log.e(TAG, "file publisher error:" + what);
            // A nonzero code aborts the pipeline; the raw publisher code is then passed on as
            // extra. The listener is checked here and again when the posted runnable runs.
            if (what != 0) {
                abort();
            }
            if (baseErrorListener != null) {
                notifyError(ShortVideoConstants.SHORTVIDEO_ERROR_PUBLISHER_FAILED, what);
            }
        }
    };

    /**
     * Builds a new source, applies any preset output size, audio format, decode methods and
     * scaling mode, and optionally wires it into the mixers. With connectToMixer, audio goes to
     * mixer sink 0 and video to the filter manager.
     */
    protected InputSource addSource(boolean connectToMixer) {
        if (inputSources == null) {
            inputSources = new LinkedList<>();
        }
        InputSource source = new InputSource(glRender);
        // Because only this method adds sources, sourceCount equals the list size here, so the
        // source is appended.
        inputSources.add(sourceCount, source);
        sourceCount++;
        if (connectToMixer) {
            source.getAudioSrcPin().connect(audioMixer.getSinkPin(0));
            source.getVideoSrcPin().connect(imgTexFilterMgt.getSinkPin());
        }

        // Applied only when both dimensions are set; otherwise configureOutput sizes the scalers
        // later.
        if (targetWidth != 0 && targetHeight != 0) {
            source.videoScaler.setTargetSize(targetWidth, targetHeight);
        }
        // Applied only when both sample rate and channels are set, matching the rule in
        // applyAudioOutFormat.
        if (audioSampleRate != 0 && audioChannels != 0) {
            source.audioResampler.setOutFormat(new AudioBufFormat(
                    1, audioSampleRate, audioChannels));
        }
        source.decoder.setVideoDecodeMethod(videoDecodeMethod);
        source.decoder.setAudioDecodeMethod(audioDecodeMethod);
        source.videoScaler.setScalingMode(scaleMode);

        return source;
    }

    /**
     * Fails, posting error -1 and leaving idle untouched, when the licence check rejects
     * authFeature; otherwise it marks the run busy and points the publisher at outputUrl.
     */
    protected boolean startOutput(String outputUrl, int authFeature) {
        AuthInfoManager authInfoManager = AuthInfoManager.getInstance();
        if (!authInfoManager.checkAuthFeature(authFeature)) {
            Log.e(TAG, "auth failed");
            notifyError(-1, 0);
            return false;
        }
        idle = false;
        // a stop that found no run to end leaves no request behind for this one
        pendingStop = false;
        this.outputUrl = outputUrl;
        filePublisher.setUrl(this.outputUrl);
        return true;
    }

    /**
     * Uses mixer input 0 for the source.
     */
    protected void configureSource(InputSource source) {
        configureOutput(source, 0);
    }

    /**
     * Derives output formats from the source's media info, letting nonzero settings win and
     * writing source values back into unset fields. Example: a 1280x720 source with targets 0 and
     * videoFps 15 sets targetWidth 1280 and targetHeight 720, and the encoder gets 1280x720 at 15
     * fps.
     */
    protected void configureOutput(InputSource source, int filterIndex) {
        MediaInfo mediaInfo = source.decoder.getMediaInfo();

        // configure audio pin
        int outBitrate = mediaInfo.audioBitrate;
        int outChannels = mediaInfo.channels;
        int outSampleRate = mediaInfo.sampleRate;
        int outSampleFormat = 1; // what the resamplers put out, not the source's format
        // An audioBitrate of 0 keeps the source's audio bitrate.
        if (audioBitrate != 0) {
            outBitrate = audioBitrate;
        }
        // Writing the source value back lets applyAudioOutFormat below, and later sources, use it.
        // A 44100 Hz stereo source with both fields 0 leaves them at 44100 and 2, and every
        // resampler then outputs that format.
        if (audioChannels != 0) {
            outChannels = audioChannels;
        } else {
            audioChannels = outChannels;
        }
        if (audioSampleRate != 0) {
            outSampleRate = audioSampleRate;
        } else {
            audioSampleRate = outSampleRate;
        }
        applyAudioOutFormat();

        AudioCodecFormat audioCodecFormat = new AudioCodecFormat(
                256, outSampleFormat, outSampleRate,
                outChannels, outBitrate);
        audioCodecFormat.profile = audioEncodeProfile;
        audioEncoder.setAutoWork(true);
        audioEncoder.setUseSyncMode(true);
        audioEncoder.configure(audioCodecFormat);

        // configure video pin
        int outWidth = mediaInfo.width;
        int outHeight = mediaInfo.height;
        // The mixer input is described with the source's native size, before the target overrides
        // below.
        imgTexMixer.onFormatChanged(filterIndex, new ImgTexFormat(
                1, outWidth, outHeight));
        float outFramerate = mediaInfo.frameRate;

        if (targetWidth != 0) {
            outWidth = targetWidth;
        } else {
            targetWidth = outWidth;
        }
        if (targetHeight != 0) {
            outHeight = targetHeight;
        } else {
            targetHeight = outHeight;
        }
        // videoFps defaults to 15, so the source rate is used only when videoFps is set to 0 or
        // below.
        if (videoFps > 0) {
            outFramerate = (int) (videoFps);
        }
        // Last fallback when the source itself reports no usable frame rate.
        if (outFramerate <= 0) {
            outFramerate = 15f;
        }
        int inputSourcesCount = inputSources.size();
        // Every source is scaled to the same output size whatever its own size.
        for (int i = 0; i < inputSourcesCount; i++) {
            // configure ImgTexScaleFilter
            inputSources.get(i).videoScaler.setTargetSize(outWidth, outHeight);
        }
        imgTexMixer.setTargetSize(targetWidth, targetHeight);

        // software encoding works in crf mode, hardware encoding needs a bitrate
        if (videoBitrate == 0 && videoEncodeMethod == 2) {
            // Stored in the field, so later runs keep 4000000 unless it is reset.
            setVideoBitrate(DEFAULT_VIDEO_BIRATERATE);
        }

        // With software encoding videoBitrate may still be 0 here, and crf then controls quality.
        VideoCodecFormat videoCodecFormat = new VideoCodecFormat(
                videoCodecId, outWidth, outHeight, videoBitrate);
        videoCodecFormat.crf = videoCrf;
        videoCodecFormat.frameRate = outFramerate;
        videoCodecFormat.iFrameInterval = iFrameInterval;
        videoCodecFormat.liveStreaming = false;
        videoCodecFormat.scene = 0;
        videoCodecFormat.profile = videoEncodeProfile;
        videoEncoder.setAutoWork(true);
        videoEncoder.setUseSyncMode(true);
        videoEncoder.configure(videoCodecFormat);

        // The publisher receives the videoFps field itself, not outFramerate, so the two differ
        // when videoFps is fractional or not positive.
        filePublisher.setFramerate(videoFps);
        filePublisher.setBlockingMode(true);
        filePublisher.setAutoWork(true);
        // Resizes the GL render target to the final output size.
        glRender.init(outWidth, outHeight);

        running = true;
    }

    /**
     * Drops the handler first so that pending and later notifications are discarded, then frees
     * sources, the publisher and the GL render.
     */
    public void release() {
        idle = true;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (inputSources != null) {
            for (InputSource inputSource : inputSources) {
                // A source's resampler and scaler are released here only when the decoder pin
                // feeding them reports no connection.
                if (!inputSource.decoder.getAudioSrcPin().isConnected()) {
                    inputSource.audioResampler.release();
                }
                if (!inputSource.decoder.getVideoSrcPin().isConnected()) {
                    inputSource.videoScaler.release();
                }
                inputSource.decoder.release();
            }
        }
        filePublisher.release();
        if (glRender != null) {
            glRender.release();
        }
    }

    private void notifyInfo(final int infoCode, final String url) {
        // Copied to a local so a concurrent release that nulls the field cannot slip in between
        // the check and the post.
        Handler handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked when the runnable runs, so a listener cleared before then receives
                    // nothing.
                    if (baseInfoListener != null) {
                        baseInfoListener.onInfo(infoCode, url);
                    }
                }
            });
        }
    }

    private void notifyError(final int errorCode, final long extra) {
        Handler handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (baseErrorListener != null) {
                        baseErrorListener.onError(errorCode, extra);
                    }
                }
            });
        }
    }

    /**
     * The abort itself is reported later, when the publisher's finish event (code 4) sees
     * pendingStop.
     */
    protected void stopComposing() {
        pendingStop = true;
        abort();
    }

    /**
     * Stops decoders and encoders and clears per-run state so a later compose can start again.
     * Only audioEncoder is null-checked.
     */
    protected void abort() {
        Log.d(TAG, "abort");
        idle = true;

        if (inputSources != null) {
            for (InputSource inputSource : inputSources) {
                // Set before stop so the flag is in effect when the decoder stops.
                inputSource.decoder.setNeedSendEos(true);
                inputSource.decoder.stop();
                // Listeners are detached before reset so no further pts or decoder events reach
                // this object.
                inputSource.decoder.setAVDecoderListener(null);
                inputSource.decoder.setOnAudioPtsChangedListener(null);
                inputSource.decoder.setOnVideoPtsChangedListener(null);
                inputSource.decoder.reset();
            }
        }
        if (audioEncoder != null) {
            audioEncoder.stop();
        }
        videoEncoder.stop();
        // configureOutput turns auto work back on for the next run.
        videoEncoder.setAutoWork(false);
        // Zeroing both pts offsets lets the next compose start its timestamps from zero.
        videoPtsFilter.setPtsOffSet(0);
        audioPtsFilter.setPtsOffSet(0);
        running = false;
    }

    /**
     * Set the frame rate in frames per second
     * @param videoFps
     */
    public void setVideoFps(float videoFps) {
        // Any value is accepted; zero or below means the source frame rate is used.
        this.videoFps = videoFps;
    }
    /**return the videoFps*/
    public float getVideoFps(){
        return videoFps;
    }

    /**
     * Set the average bit rate in bits per second
     * @param videoBitrate
     */
    public void setVideoBitrate(int videoBitrate) {
        this.videoBitrate = videoBitrate;
    }

    /**return the videoBitrate*/
    public int getVideoBitrate() {
        return videoBitrate;
    }

    /**
     * Set the VideoKBitrate, Note that we count 1K as 1000
     * @param kiloBitrate  要设置的码率
     */
    public void setVideoKBitrate(int kiloBitrate) {

        // The multiplication is not range-checked, so values above 2147483 overflow int.
        setVideoBitrate(kiloBitrate * 1000);
    }

    /**
     * Set the average bit rate in bits per second. Set bitrate to 0 to use
     * the source's audio bitrate.
     *
     * @param audioBitrate must >=0
     */
    public void setAudioBitrate(int audioBitrate) {
        if (audioBitrate < 0) {
            throw new IllegalArgumentException("the AudioBitrate must >=0");
        }

        this.audioBitrate = audioBitrate;
    }

    /**return the audioBitrate*/
    public int getAudioBitrate() {
        return audioBitrate;
    }

    /**
     * Set the AudioKBitrate, Note that we count 1K as 1000
     * @param kiloBitrate  要设置的码率，不能小于0
     */
    public void setAudioKBitrate(int kiloBitrate) {

        // A negative kiloBitrate still reaches the check in setAudioBitrate and throws.
        setAudioBitrate(kiloBitrate * 1000);
    }

    /**
     * Set the video codec id
     * @param videoCodecId one of 1, 2 or 3
     */
    public void setVideoCodecId(int videoCodecId) {
        if (videoCodecId != 1 &&
                videoCodecId != 2 &&
                videoCodecId != 3) {
            throw new IllegalArgumentException("input video codecid error");
        }
        this.videoCodecId = videoCodecId;
    }

    /**return the videoCodecId*/
    public int getVideoCodecId() {
        return videoCodecId;
    }

    /**
     * Set the scaleMode
     * @param scaleMode
     */
    public void setScaleMode(int scaleMode) {
        // Stored for sources added later and pushed to every existing scaler.
        this.scaleMode = scaleMode;
        if (inputSources != null) {
            int inputSourcesCount = inputSources.size();
            for (int i = 0; i < inputSourcesCount; i++) {
                inputSources.get(i).videoScaler.setScalingMode(scaleMode);
            }
        }
    }

    /**
     * Set the source input volume
     * @param volumeL Left channel volume, within 0.0~1.0
     * @param volumeR Right channel volume, within 0.0~1.0
     * @param index input source index
     */
    public void setAudioVolume(int index, float volumeL, float volumeR) {
        // index is the mixer sink index, which is not necessarily the position in inputSources.
        audioMixer.setInputVolume(index, volumeL, volumeR);
    }

    /**
     * get ImgTexFilterMgt
     *
     * @return
     */
    public ImgTexFilterMgt getImgTexFilterMgt() {
        return imgTexFilterMgt;
    }

    /**
     * get glRender in streamer
     * @return glRender
     */
    public GLRender getGLRender() {
        return glRender;
    }

    /**
     * Set a listener to be invoked when a info event occurs.
     *
     * @param listener
     */
    public void setOnBaseInfoListener(BaseInfoListener listener) {
        baseInfoListener = listener;
    }

    /**
     * Set a listener to be invoked when a error event occurs.
     *
     * @param listener
     */
    public void setOnBaseErrorListener(BaseErrorListener listener) {
        baseErrorListener = listener;
    }

    /**
     * Set audio|video encode method
     *
     * @param encodeMethod Encode Method.
     *                     3 for software, 2 for hardware
     */
    public void setEncodeMethod(int encodeMethod) {
        // Video is switched first; if it throws IllegalStateException, the audio encoder stays
        // unchanged.
        if (!isValidEncodeMethod(encodeMethod)) {
            throw new IllegalArgumentException();
        }
        setVideoEncodeMethod(encodeMethod);
        applyAudioEncodeMethod(encodeMethod);
    }

    /**
     * Set audio encode method
     *
     * @param encodeMethod Encode Method.
     *                     3 for software, 2 for hardware
     */
    private void applyAudioEncodeMethod(int encodeMethod) {
        if (!isValidEncodeMethod(encodeMethod)) {
            throw new IllegalArgumentException();
        }
        // Same method: nothing is rebuilt.
        if (this.audioEncodeMethod == encodeMethod) {
            return;
        }
        if (audioEncoder.isEncoding()) {
            throw new IllegalStateException("Cannot set encode method while recording");
        }
        // Swaps the encoder: disconnect the old one from the pts filter and the publisher, release
        // it, create the other type and reconnect. Auto work and sync mode are not set on the new
        // encoder here; configureOutput sets them.
        if (this.audioEncodeMethod == 3) {
            audioPtsFilter.mSrcPin.disconnect(getAVCodecAudioEncoder().mSinkPin, false);
            getAVCodecAudioEncoder().mSrcPin.disconnect(filePublisher.getAudioSink(), false);
            getAVCodecAudioEncoder().release();
            audioEncoder = new MediaCodecAudioEncoder();
            audioPtsFilter.mSrcPin.connect(getMediaCodecAudioEncoder().mSinkPin);
            getMediaCodecAudioEncoder().mSrcPin.connect(filePublisher.getAudioSink());
        } else if (this.audioEncodeMethod == 2) {
            audioPtsFilter.mSrcPin.disconnect(getMediaCodecAudioEncoder().mSinkPin, false);
            getMediaCodecAudioEncoder().mSrcPin.disconnect(filePublisher.getAudioSink(), false);
            getMediaCodecAudioEncoder().release();
            audioEncoder = new AVCodecAudioEncoder();
            audioPtsFilter.mSrcPin.connect(getAVCodecAudioEncoder().mSinkPin);
            getAVCodecAudioEncoder().mSrcPin.connect(filePublisher.getAudioSink());
        }
        // The new instance needs the shared listener again.
        audioEncoder.setEncoderListener(encoderListener);

        // Updated last so the getter casts above still match the old encoder during the swap.
        this.audioEncodeMethod = encodeMethod;
    }

    /**
     * Set video encode method
     *
     * @param encodeMethod Encode Method.
     *                     3 for software, 2 for hardware
     */
    public void setVideoEncodeMethod(int encodeMethod) {
        if (!isValidEncodeMethod(encodeMethod)) {
            throw new IllegalArgumentException();
        }
        if (this.videoEncodeMethod == encodeMethod) {
            return;
        }
        if (videoEncoder.isEncoding()) {
            throw new IllegalStateException("Cannot set encode method while composing!");
        }
        // The software path includes imgTexToBuf, while the surface encoder takes textures
        // directly from the pts filter, so the conversion stage is cut out.
        if (this.videoEncodeMethod == 3) {
            videoPtsFilter.mSrcPin.disconnect(imgTexToBuf.getSinkPin(), false);
            imgTexToBuf.getSrcPin().disconnect(getAVCodecVideoEncoder().mSinkPin, false);
            getAVCodecVideoEncoder().mSrcPin.disconnect(filePublisher.getVideoSink(), false);

            videoEncoder.release();
            // The surface encoder renders through the shared GLRender.
            videoEncoder = new MediaCodecSurfaceEncoder(glRender);
            videoPtsFilter.mSrcPin.connect(getMediaCodecSurfaceEncoder().mSinkPin);
            getMediaCodecSurfaceEncoder().mSrcPin.connect(filePublisher.getVideoSink());
        } else if (this.videoEncodeMethod == 2) {

            videoPtsFilter.mSrcPin.disconnect(getMediaCodecSurfaceEncoder().mSinkPin, false);
            getMediaCodecSurfaceEncoder().mSrcPin.disconnect(filePublisher.getVideoSink(), false);
            videoEncoder.release();
            videoEncoder = new AVCodecVideoEncoder();
            // Puts the texture-to-buffer stage back in front of the software encoder.
            videoPtsFilter.mSrcPin.connect(imgTexToBuf.getSinkPin());
            imgTexToBuf.getSrcPin().connect(getAVCodecVideoEncoder().mSinkPin);
            getAVCodecVideoEncoder().mSrcPin.connect(filePublisher.getVideoSink());
        }
        videoEncoder.setEncoderListener(encoderListener);

        this.videoEncodeMethod = encodeMethod;
    }

    private boolean isValidEncodeMethod(int encodeMethod) {
        if (encodeMethod != 3 &&
                encodeMethod != 2) {
            return false;
        }
        return true;
    }

    public int getVideoEncodeMethod() {
        return videoEncodeMethod;
    }

    /**
     * Set media decode method
     *
     * @param decodeMethod decode method for video and audio, 1 or 2
     */
    public void setDecodeMethod(int decodeMethod) {
        // Both setters check the same values, so an invalid method throws before either field
        // changes.
        setVideoDecodeMethod(decodeMethod);
        setAudioDecodeMethod(decodeMethod);
    }

    /**
     * Set video decode method
     *
     * @param decodeMethod Video decode method, 1 or 2
     */
    public void setVideoDecodeMethod(int decodeMethod) {
        if (decodeMethod != 1 &&
                decodeMethod != 2) {
            throw new IllegalArgumentException("Invalid decode method");
        }

        // Stored for future sources and applied to current decoders at once.
        videoDecodeMethod = decodeMethod;
        if (inputSources != null) {
            for (InputSource inputSource : inputSources) {
                inputSource.decoder.setVideoDecodeMethod(videoDecodeMethod);
            }
        }
    }

    /**
     * Set audio decode method
     *
     * @param decodeMethod Audio decode method, 1 or 2
     */
    public void setAudioDecodeMethod(int decodeMethod) {
        if (decodeMethod != 1 &&
                decodeMethod != 2) {
            throw new IllegalArgumentException("Invalid decode method");
        }

        audioDecodeMethod = decodeMethod;
        if (inputSources != null) {
            for (InputSource inputSource : inputSources) {
                inputSource.decoder.setAudioDecodeMethod(audioDecodeMethod);
            }
        }
    }

    /**
     * Set the video profile
     *
     * @param videoEncodeProfile
     */
    public void setVideoEncodeProfile(int videoEncodeProfile) {
        this.videoEncodeProfile = videoEncodeProfile;
    }

    public int getVideoEncodeProfile() {
        return this.videoEncodeProfile;
    }

    /**
     * Set the audio profile
     *
     * @param audioEncodeProfile
     */
    public void setAudioEncodeProfile(int audioEncodeProfile) {
        this.audioEncodeProfile = audioEncodeProfile;
    }

    public int getAudioEncodeProfile() {
        return this.audioEncodeProfile;
    }

    /**
     * Set the audio sample rate, 0 keeps the source's sample rate
     * @param audioSampleRate 要设置的采样率
     */
    public void setAudioSampleRate(int audioSampleRate) {
        // 0 is accepted and means the source sample rate, resolved in configureOutput.
        if (audioSampleRate < 0) {
            throw new IllegalArgumentException("the AudioSampleRate must > 0");
        }
        this.audioSampleRate = audioSampleRate;
        applyAudioOutFormat();
    }

    /**
     * Sets the audio channel number of the output
     *
     * @param audioChannels mono | stereo, or 0 for the same as the source
     */
    public void setAudioChannels(int audioChannels) {
        // 0 means the source channel count, resolved in configureOutput.
        if (audioChannels != 0 && audioChannels != 1 && audioChannels != 2) {
            throw new IllegalArgumentException("the AudioChannels must be mono or stereo");
        }
        this.audioChannels = audioChannels;
        applyAudioOutFormat();
    }

    /**
     * Set the output video resolution
     *
     * @param width  0 for the same as the source stream
     * @param height 0 for the same as the source stream
     */
    public void setTargetResolution(int width, int height) {
        // Both values are stored even when one is 0, but the scalers are updated only when both
        // are nonzero. configureOutput then fills each zero dimension separately, so 720 by 0
        // takes the height from the source.
        targetWidth = width;
        targetHeight = height;
        if (targetWidth != 0 && targetHeight != 0) {
            if (inputSources == null) {
                return;
            }
            for (InputSource inputSource : inputSources) {
                inputSource.videoScaler.setTargetSize(targetWidth, targetHeight);
            }
        }
    }

    /**
     * Sets the video i frame interval
     *
     * @param iFrameInterval default parameter is DEFAULT_IFRAME_INTERVAL(1.0f)
     */
    public void setIFrameInterval(float iFrameInterval) {
        this.iFrameInterval = iFrameInterval;
    }

    /**
     * Sets the video crf
     *
     * @param crf default parameter is 23
     */
    public void setVideoCrf(int crf) {
        videoCrf = crf;
    }

    public void setEnableMp4FastStart(boolean enable) {
        filePublisher.setEnableMp4FastStart(enable);
    }

    /**
     * Does nothing until both rate and channels are nonzero and sources exist; sample format 1
     * matches outSampleFormat in configureOutput.
     */
    protected void applyAudioOutFormat() {
        if (audioSampleRate != 0 && audioChannels != 0) {
            if (inputSources == null) {
                return;
            }
            for (InputSource inputSource : inputSources) {
                inputSource.audioResampler.setOutFormat(new AudioBufFormat(
                        1, audioSampleRate, audioChannels));
            }
        }
    }
}
