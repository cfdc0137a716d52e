/*
 * Re-encodes a media file. AVDecoderCapture decodes it, and audio passes through
 * AudioResampleFilter into an AVCodecAudioEncoder. Video textures pass through ImgTexScaleFilter
 * and then either through ImgTexToBuf into a buffer encoder or straight into a
 * MediaCodecSurfaceEncoder, and both encoders feed one FilePublisher. Values from the setters are
 * kept in fields and applied only when the decoder reports the source as prepared, where each zero
 * field falls back to the source's own value. start validates the paths and the base-feature
 * authorization and then sets the data source, which begins the run; stop marks the run so that
 * completion reports ABORTED and deletes the output.
 */
package com.ksyun.media.shortvideo.kit;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.ksyun.media.shortvideo.capture.AVDecoderCapture;
import com.ksyun.media.shortvideo.utils.AuthInfoManager;
import com.ksyun.media.shortvideo.utils.FileUtils;
import com.ksyun.media.shortvideo.utils.ShortVideoConstants;
import com.ksyun.media.streamer.encoder.AVCodecAudioEncoder;
import com.ksyun.media.streamer.encoder.AVCodecVideoEncoder;
import com.ksyun.media.streamer.encoder.Encoder;
import com.ksyun.media.streamer.encoder.ImgTexToBuf;
import com.ksyun.media.streamer.encoder.MediaCodecSurfaceEncoder;
import com.ksyun.media.streamer.filter.audio.AudioResampleFilter;
import com.ksyun.media.streamer.filter.imgtex.ImgTexScaleFilter;
import com.ksyun.media.streamer.framework.AudioBufFormat;
import com.ksyun.media.streamer.framework.AudioCodecFormat;
import com.ksyun.media.streamer.framework.VideoCodecFormat;
import com.ksyun.media.streamer.publisher.FilePublisher;
import com.ksyun.media.streamer.publisher.Publisher;
import com.ksyun.media.streamer.util.MediaInfo;
import com.ksyun.media.streamer.util.gles.GLRender;

/**
 * Kit for transcode
 */

public class KSYTranscodeKit {
    private static final String TAG = "KSYTranscodeKit";

    /**
     * Callback for processing information
     */
    public interface OnInfoListener {
        /**
         * called when getting info
         *
         * @param kit    the KSYTranscodeKit instance
         * @param what   info code
         * @param extra  extra parameter
         */
        void onInfo(KSYTranscodeKit kit, int what, String extra);
    }

    /**
     * Callback for error
     */
    public interface OnErrorListener {
        /**
         * called when getting error
         *
         * @param kit    the KSYTranscodeKit instance
         * @param what   error code
         * @param extra  extra parameter
         */
        void onError(KSYTranscodeKit kit, int what, long extra);
    }
    /** the demuxer is started.[KSYTranscodeKit]*/
    public static final int INFO_DEMUXER_STARTED = 101;
    /** the demuxer is stopped.[KSYTranscodeKit]*/
    public static final int INFO_DEMUXER_STOPPED = 102;
    /** the demuxer is failed.[KSYTranscodeKit]*/
    public static final int ERROR_DEMUXER_FAILED = -100;

    /** the decoder is started.[KSYTranscodeKit]*/
    public static final int INFO_DECODER_STARTED = 1000;
    /** the decoder is stopped.[KSYTranscodeKit]*/
    public static final int INFO_DECODER_STOPPED = 1004;
    /** the decoder is failed.[KSYTranscodeKit]*/
    public static final int ERROR_DECODER_FAILED = -1000;

    /** publisher start.[KSYTranscodeKit]*/
    public static final int INFO_PUBLISHER_STARTED    = 2000;
    /** publisher complete.[KSYTranscodeKit]*/
    public static final int INFO_PUBLISHER_COMPLETED  = 2001;
    /** publisher cancel.[KSYTranscodeKit]*/
    public static final int INFO_PUBLISHER_ABORTED    = 2002;
    /** publisher fail.[KSYTranscodeKit]*/
    public static final int ERROR_PUBLISHER_FAILED    = -2000;

    /** default I frame interval (1.0f) */
	public static final float DEFAULT_IFRAME_INTERVAL = 1.0f;
	private float     iFrameInterval = DEFAULT_IFRAME_INTERVAL; // seconds between I-frames
	/**
	 * Only 1, 2 or 3 are accepted by setVideoCodecId; the value is passed as the codec id of the
	 * VideoCodecFormat built at prepare time.
	 */
	private int videoCodecId = 1;
	/**
	 * Both profiles are copied into the codec formats at prepare time, and no range is checked on
	 * them.
	 */
	private int videoEncodeProfile = 2;
	private int audioEncodeProfile = 1;
	/**
	 * 3 is the buffer-based AVCodecVideoEncoder built in the constructor. setVideoEncodeMethod
	 * rewires the chain when this changes to or from 2.
	 */
	private int videoEncodeMethod = 3;
	/**
	 * Any value above zero overrides the source frame rate after truncation to a whole number;
	 * with the default of 15, the source rate is never used.
	 */
	private float videoFps = 15.0f;
	/**
	 * Zero is passed through unchanged for encode methods 1 and 3; with method 2, the prepare step
	 * replaces zero with 600000.
	 */
	private int videoBitrate = 0;
	private int audioBitrate = 0;
	/**
	 * A zero side keeps the source dimension at prepare time; setTargetResolution pushes a size to
	 * the scaler only when both sides are nonzero.
	 */
	private int targetWidth = 0;
	private int targetHeight = 0;
	/**
	 * Zero means the source value is used, and the prepare step writes that source value back into
	 * the field.
	 */
	private int audioSampleRate = 0;
	protected int audioChannels = 0;
	/**
	 * Copied into VideoCodecFormat.crf at prepare time.
	 */
	private int videoCrf = 24;

    private OnInfoListener infoListener;
    private OnErrorListener errorListener;

    private ImgTexToBuf textureToBuffer;
    private AVCodecAudioEncoder audioEncoder;
    /**
     * Holds an AVCodecVideoEncoder while videoEncodeMethod is 1 or 3 and a
     * MediaCodecSurfaceEncoder while it is 2.
     */
    private Encoder videoEncoder;
    private ImgTexScaleFilter scaleFilter;
    private AudioResampleFilter audioResampler;
    private AVDecoderCapture decoder;
    private FilePublisher publisher;
    /**
     * Shared GL context given to the scaler, the texture reader, the decoder and any surface
     * encoder.
     */
    private GLRender glRender;

    private int frameCounter = 0;
    private String srcPath;
    private String desPath;
    /**
     * Set by stop(), cleared by start() and consumed by publisher completion. It decides between
     * COMPLETED and ABORTED.
     */
    private boolean stopRequested;
    /**
     * Main-looper handler for all callbacks; release sets it to null, after which dispatches are
     * dropped.
     */
    private Handler handler;

    /**
     * Constructor
     */
    public KSYTranscodeKit() {
        handler = new Handler(Looper.getMainLooper());
        glRender = new GLRender();
        // A 1x1 size is used until the prepare step re-initializes the render with the real output
        // size.
        glRender.init(1, 1);
        textureToBuffer = new ImgTexToBuf(glRender);
        textureToBuffer.setOutputColorFormat(3);
        scaleFilter = new ImgTexScaleFilter(glRender);
        scaleFilter.setScalingMode(2);
        audioResampler = new AudioResampleFilter();
        decoder = new AVDecoderCapture(glRender);
        decoder.setAVDecoderListener(decoderListener);
        audioEncoder = new AVCodecAudioEncoder();
        audioEncoder.setAutoWork(true);
        audioEncoder.setUseSyncMode(true);
        // The buffer-based encoder matches the default videoEncodeMethod of 3, and
        // setVideoEncodeMethod swaps it out when method 2 is chosen.
        videoEncoder = new AVCodecVideoEncoder();
        videoEncoder.setAutoWork(true);
        videoEncoder.setUseSyncMode(true);
        publisher = new FilePublisher();
        // The publisher's blocking mode, auto-work and frame rate are set later, in the prepare
        // step.
        publisher.setPubListener(mFilePublisherListener);

        // Audio path: decoder, resampler, audio encoder, publisher. Video path: decoder, scaler,
        // texture-to-buffer, video encoder, publisher; the surface-encoder wiring skips the
        // texture-to-buffer step.
        decoder.getAudioSrcPin().connect(audioResampler.getSinkPin());
        audioResampler.getSrcPin().connect(audioEncoder.mSinkPin);
        decoder.getVideoSrcPin().connect(scaleFilter.getSinkPin());
        scaleFilter.getSrcPin().connect(textureToBuffer.getSinkPin());
        textureToBuffer.getSrcPin().connect(videoEncoder.mSinkPin);
        audioEncoder.mSrcPin.connect(publisher.getAudioSink());
        videoEncoder.mSrcPin.connect(publisher.getVideoSink());
    }

    /**
     * The cast holds only while videoEncodeMethod is 1 or 3; under method 2 it throws
     * ClassCastException.
     */
    private AVCodecVideoEncoder getAvcVideoEncoder(){
        return (AVCodecVideoEncoder)videoEncoder;
    }

    /**
     * The cast holds only while videoEncodeMethod is 2, after setVideoEncodeMethod has swapped the
     * encoder.
     */
    private MediaCodecSurfaceEncoder getSurfaceEncoder(){
        return (MediaCodecSurfaceEncoder)videoEncoder;
    }

    /**
     * Publisher listener: code 1 reports STARTED; code 4 ends the run as COMPLETED with the output
     * path, or as ABORTED after stop(); code 2 starts the video encoder.
     */
    public Publisher.PubListener mFilePublisherListener = new Publisher.PubListener() {
        @Override
        public void onInfo(int what, long msg) {
            switch (what){
                case 1:
                    dispatchInfo(INFO_PUBLISHER_STARTED, null);
                    break;
                case 4:
                {
                    if( !stopRequested )// finished without a stop request
                        dispatchInfo(INFO_PUBLISHER_COMPLETED, desPath);
                    else {
                        // The flag is cleared before reporting so that the next run starts
                        // unmarked, and then the partial file at desPath is deleted.
                        stopRequested = false;
                        dispatchInfo(INFO_PUBLISHER_ABORTED, null);
                        FileUtils.deleteFile(desPath);
                    }
                    break;
                }
                case 2:
                    // Code 2 is the cue to start the video encoder.
                    videoEncoder.start();
                    break;
            }
        }

        @Override
        public void onError(int what, long msg) {
            // Any nonzero error calls stop(), which sets stopRequested, so a later code 4 from the
            // publisher is treated as aborted and the file is deleted.
            if( what != 0 ){
                stop();
            }
            // The four known compose-file errors keep their code and any other code becomes
            // SHORTVIDEO_ERROR_COMPOSE_FAILED_UNKNOWN, which is sent as the extra of
            // ERROR_PUBLISHER_FAILED; nothing is dispatched if no error listener is set at this
            // moment.
            if( errorListener != null) {
                switch (what) {
                    case ShortVideoConstants.SHORTVIDEO_ERROR_COMPOSE_FILE_FORMAT_NOT_SUPPORTED:
                        what = ShortVideoConstants.SHORTVIDEO_ERROR_COMPOSE_FILE_FORMAT_NOT_SUPPORTED;
                        break;
                    case ShortVideoConstants.SHORTVIDEO_ERROR_COMPOSE_FILE_CLOSE_FAILED:
                        what = ShortVideoConstants.SHORTVIDEO_ERROR_COMPOSE_FILE_CLOSE_FAILED;
                        break;
                    case ShortVideoConstants.SHORTVIDEO_ERROR_COMPOSE_FILE_WRITE_FAILED:
                        what = ShortVideoConstants.SHORTVIDEO_ERROR_COMPOSE_FILE_WRITE_FAILED;
                        break;
                    case ShortVideoConstants.SHORTVIDEO_ERROR_COMPOSE_FILE_OPEN_FAILED:
                        what = ShortVideoConstants.SHORTVIDEO_ERROR_COMPOSE_FILE_OPEN_FAILED;
                        break;
                    default:
                        what = ShortVideoConstants.SHORTVIDEO_ERROR_COMPOSE_FAILED_UNKNOWN;
                }
                dispatchError(ERROR_PUBLISHER_FAILED, what);
            }
        }
    };

    /**
     * Decoder listener: only INFO_DEMUXER_PREPARED triggers configuration, and every info code,
     * including that one, is then forwarded unchanged.
     */
    private AVDecoderCapture.AVDecoderListener decoderListener = new AVDecoderCapture.AVDecoderListener() {
        @Override
        public void onInfo(int what, long msg) {
            switch (what) {
                case AVDecoderCapture.INFO_DEMUXER_PREPARED: // media info is available
                    {
                        // Each output value resolves to the kit's field if it is nonzero and to
                        // the source's value otherwise.
                        MediaInfo mediaInfo = decoder.getMediaInfo();
                        int audioBitrate = mediaInfo.audioBitrate;
                        int channels = mediaInfo.channels;
                        int sampleRate = mediaInfo.sampleRate;
                        int sampleFmt = 1; // what the resampler puts out, not the source's format
                        if (KSYTranscodeKit.this.audioBitrate != 0)
                            audioBitrate = KSYTranscodeKit.this.audioBitrate;
                        // When channels or sample rate are unset, the source value is written back
                        // into the field, so updateAudioFormat below sees both values. For
                        // example, a 44100 Hz stereo source with nothing set leaves the resampler
                        // producing 44100 Hz, 2-channel audio.
                        if (KSYTranscodeKit.this.audioChannels != 0)
                            channels = KSYTranscodeKit.this.audioChannels;
                        else
                            KSYTranscodeKit.this.audioChannels = channels;
                        if (KSYTranscodeKit.this.audioSampleRate != 0)
                            sampleRate = KSYTranscodeKit.this.audioSampleRate;
                        else
                            KSYTranscodeKit.this.audioSampleRate = sampleRate;

                        updateAudioFormat();
                        // The encoder is configured with the same rate and channels as the
                        // resampler output, and the profile is set on the format before configure.
                        AudioCodecFormat audioCodecFormat = new AudioCodecFormat(256, sampleFmt, sampleRate, channels, audioBitrate);
                        audioCodecFormat.profile = audioEncodeProfile;
                        audioEncoder.configure(audioCodecFormat);
                        int width = mediaInfo.width;
                        int height = mediaInfo.height;
                        float frameRate = mediaInfo.frameRate;

                        if (KSYTranscodeKit.this.targetWidth != 0)
                            width = KSYTranscodeKit.this.targetWidth;
                        if (KSYTranscodeKit.this.targetHeight != 0)
                            height = KSYTranscodeKit.this.targetHeight;
                        // The fps is truncated by the int cast, so 29.97 becomes 29.0. The
                        // fallback to 15 below applies only when videoFps is zero or less and the
                        // source rate is unknown.
                        if (KSYTranscodeKit.this.videoFps > 0)
                            frameRate = (int) KSYTranscodeKit.this.videoFps;
                            // if unknown, set 15
                        if (frameRate <= 0)
                            frameRate = 15.0f;

                        // With no target size set, the scaler is given the source size. If only
                        // one side is set, the scaler keeps whatever target it had before.
                        if (KSYTranscodeKit.this.targetWidth == 0 && KSYTranscodeKit.this.targetHeight == 0)
                            scaleFilter.setTargetSize(width, height);

                        // A run with the surface encoder and no bitrate gets 600000 bps; this
                        // writes the field, so the value stays set for later runs.
                        if (KSYTranscodeKit.this.videoBitrate == 0 && KSYTranscodeKit.this.videoEncodeMethod == 2)
                            setVideoBitrate(600000);

                        // The encoder size is the resolved width and height, including any
                        // one-sided target override.
                        VideoCodecFormat videoCodecFormat = new VideoCodecFormat( KSYTranscodeKit.this.videoCodecId, width,
                                height, KSYTranscodeKit.this.videoBitrate);
                        videoCodecFormat.crf = KSYTranscodeKit.this.videoCrf;
                        videoCodecFormat.frameRate = frameRate;
                        videoCodecFormat.iFrameInterval = KSYTranscodeKit.this.iFrameInterval;
                        videoCodecFormat.liveStreaming = false;
                        videoCodecFormat.scene = 0;
                        videoCodecFormat.profile = videoEncodeProfile;
                        videoEncoder.configure(videoCodecFormat);
                        publisher.setFramerate(videoFps);
                        // The publisher's blocking mode and auto-work are set here, before any
                        // encoded data reaches it.
                        publisher.setBlockingMode(true);
                        publisher.setAutoWork(true);
                        // The render is re-initialized with the output size, replacing the 1x1
                        // size set by the constructor.
                        glRender.init(width, height);
                    }
                    break;
                default:
                    break;
            }
            // Runs for every code, so the user also sees INFO_DEMUXER_PREPARED after
            // configuration.
            dispatchInfo(what, null);
        }

        @Override
        public void onError(int what, long msg) {
            // decoder error codes are forwarded unchanged
            dispatchError(what, msg);
        }
    };
    
    /**
     * release the internal publisher and decoder
     */
    public void release(){
        if (handler != null) {
            // Pending callbacks are removed and the field is nulled first, so events raised during
            // teardown are not posted.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        decoder.release();
        publisher.release();
        if( glRender != null ){
            glRender.release();
        }
    }

    /**
     * start transcode
     * @param src src url
     * @param des des url
     */
    public void start(String src, String des){
        // Both paths must be non-empty and the source must pass FileUtils.isSupportedFile;
        // otherwise IllegalArgumentException is thrown before any state changes.
        if(TextUtils.isEmpty(src) || TextUtils.isEmpty(des)){
            throw new IllegalArgumentException("srcUrl or desUrl can not be null");
        }
        else if(!FileUtils.isSupportedFile(src)){
            throw new IllegalArgumentException("the file must be mp4 or 3gpp or mov");
        }
        srcPath = src;
        desPath = des;
        // A stop() that found no run leaves no request behind for this one.
        stopRequested = false;
        // The run begins only with FEA_BASE authorized, and the publisher URL is set before the
        // data source, which goes last. Without authorization, error -1 with extra 0 is posted and
        // nothing starts.
        if( AuthInfoManager.getInstance().checkAuthFeature(AuthInfoManager.FEA_BASE)) {
            Log.d(TAG, "auth success start transcode:" + srcPath);
            publisher.setUrl(desPath);
            decoder.setDataSource(srcPath);
        }else{
            Log.e(TAG, "auth failed");
            dispatchError(-1, 0);
        }
    }

    /**
     * The handler is copied to a local so that a concurrent release cannot null it between the
     * check and the post; infoListener is read when the runnable runs on the main thread.
     */
    private void dispatchInfo(final int what, final String msg){
        Handler handler = this.handler;
        if( handler != null ) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (infoListener != null)
                        infoListener.onInfo(KSYTranscodeKit.this, what, msg);
                }
            });
        }
    }

    private void dispatchError(final int what, final long msg){
        Handler handler = this.handler;
        if( handler != null ) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (errorListener != null)
                        errorListener.onError(KSYTranscodeKit.this, what, msg);
                }
            });
        }
    }

    /**
     * stop transcode
     */
    public void stop() {
        // The flag is set before the decoder stops so that the publisher's following code 4 is
        // reported as ABORTED and the file is deleted.
        stopRequested = true;
        decoder.stop();
    }

    /**
     * set the fps of video
     * @param fps video fps
     */
    public void setVideoFps(float fps){
        // Applied only at the next prepare step; any value above zero overrides the source rate.
        videoFps = fps;
    }

    /**
     * get the fps of video
     */
    public float getVideoFps(){
        return videoFps;
    }

    /**
     * set the bitrate of video
     * @param bps video bitrate
     */
    public void setVideoBitrate(int bps) {
        videoBitrate = bps;
    }

    /**
     * get the bitrate of video
     */
    public int getVideoBitrate(){
        return videoBitrate;
    }

    /**
     * set the bitrate of video
     * @param bps video bitrate
     */
    public void setVideoKBitrate(int bps) {
        // Takes kilobits, so 800 becomes 800000; inputs above 2147483 overflow int during the
        // multiplication.
        setVideoBitrate(bps * 1000);
    }

    /**
     * set the bitrate of audio
     * @param bps audio bitrate
     */
    public void setAudioBitrate(int bps) {
        // Negative values are rejected; zero means the source bitrate is used.
        if (bps < 0) {
            throw new IllegalArgumentException("the AudioBitrate must >=0");
        }
        audioBitrate = bps;
    }

    /**
     * get the bitrate of audio
     */
    public int getAudioBitrate(){
        return audioBitrate;
    }

    /**
     * set the bitrate of audio
     * @param bps audio bitrate
     */
    public void setAudioKBitrate(int bps) {
        // Takes kilobits, and a product that comes out negative is rejected by setAudioBitrate.
        setAudioBitrate(bps * 1000);
    }

    /**
     * set the codec of video
     * @param id video codecid
     */
    public void setVideoCodecId(int id) {
        if (id != 1 &&
                id != 2 &&
                id != 3) {
            throw new IllegalArgumentException("input video codecid error");
        }
        videoCodecId = id;
    }

    /**
     * get the codec of video
     */
    public int getVideoCodecId() {
        return videoCodecId;
    }

    /**
     * set the scale-mode of video
     * @param mode video scale mode
     */
    public void setScaleMode(int mode) {
        // Passed to the scaler immediately, not deferred to the prepare step.
        scaleFilter.setScalingMode(mode);
    }

    /**
     * set listener of OnInfoListener
     * @param l A class implements the OnInfoListener interface
     */
    public void setOnInfoListener(OnInfoListener l) {
        infoListener = l;
    }

    /**
     * set listener of OnErrorListener
     * @param l A class implements the OnErrorListener interface
     */
    public void setOnErrorListener(OnErrorListener l) {
        errorListener = l;
    }

    /**
     * Set the encoding method.
     *
     * @param method  encode method (1, 2 or 3)
     */
    public void setEncodeMethod(int method) {
        // The method is checked, and then the encoder swap is delegated to setVideoEncodeMethod.
        if (!isValidEncodeMethod(method))
            throw new IllegalArgumentException();
        setVideoEncodeMethod(method);
        validateEncodeMethod(method);
    }

    private void validateEncodeMethod(int method){
        if (!isValidEncodeMethod(method))
            throw new IllegalArgumentException();
    }

    /**
     * Set encoding method for video encoder. Call this method before calling
     * {@link #start(String, String)}.
     *
     * @param method  encode method (1, 2 or 3)
     */
    public void setVideoEncodeMethod(int method) {
        if (!isValidEncodeMethod(method))
            throw new IllegalArgumentException();
        // A repeated method returns early. Switching between 1 and 3 skips both branches below and
        // only records the number, keeping the existing buffer encoder.
        if (this.videoEncodeMethod == method)
            return;
        // The swap is refused while the current encoder reports that it is encoding.
        if(videoEncoder.isEncoding()) // Prevent changing encode method while composing
            throw new IllegalStateException("Cannot set encode method while composing!");
        // switch between the buffer based encoder (1 and 3) and the surface encoder (2)
        if( method == 2 ){
            // The buffer chain is fully unhooked before the old encoder is released, and then the
            // scaler connects straight to a surface encoder built on the shared glRender.
            scaleFilter.getSrcPin().disconnect(textureToBuffer.getSinkPin(), false);
            textureToBuffer.getSrcPin().disconnect(getAvcVideoEncoder().mSinkPin, false);
            getAvcVideoEncoder().mSrcPin.disconnect(publisher.getVideoSink(), false);
            videoEncoder.release();
            videoEncoder = new MediaCodecSurfaceEncoder(glRender);
            videoEncoder.setAutoWork(true);
            videoEncoder.setUseSyncMode(true);
            scaleFilter.getSrcPin().connect(getSurfaceEncoder().mSinkPin);
            getSurfaceEncoder().mSrcPin.connect(publisher.getVideoSink());
        }
        else if( this.videoEncodeMethod == 2) {
            // The reverse swap tears down the surface wiring and rebuilds the scaler,
            // texture-to-buffer and AVC encoder chain into the publisher.
            scaleFilter.getSrcPin().disconnect(getSurfaceEncoder().mSinkPin, false);
            getSurfaceEncoder().mSrcPin.disconnect(publisher.getVideoSink(), false);
            videoEncoder.release();
            videoEncoder = new AVCodecVideoEncoder();
            videoEncoder.setAutoWork(true);
            videoEncoder.setUseSyncMode(true);
            scaleFilter.getSrcPin().connect(textureToBuffer.getSinkPin());
            textureToBuffer.getSrcPin().connect(getAvcVideoEncoder().mSinkPin);
            getAvcVideoEncoder().mSrcPin.connect(publisher.getVideoSink());
        }
        // The method is recorded only after rewiring, so the getAvcVideoEncoder and
        // getSurfaceEncoder casts match the current encoder.
        this.videoEncodeMethod = method;
    }

    /**
     * get the encoder method
     */
    public int getVideoEncodeMethod(){
        return this.videoEncodeMethod;
    }

    /**
     * set decode method
     */
    public void setVideoDecodeMethod(int method){
        // Forwarded to the decoder immediately.
        this.decoder.setVideoDecodeMethod(method);
    }

    /**
     * set Video Encode Profile
     */
    public void setVideoEncodeProfile(int profile) {
        this.videoEncodeProfile = profile;
    }

    /**
     * get the Encode Profile
     */
    public int getVideoEncodeProfile() {
        return videoEncodeProfile;
    }

    public void setAudioSampleRate(int sampleRate){
        // Zero is accepted and means the source rate is used; the resampler changes only once the
        // channels are also nonzero.
        if (sampleRate < 0) {
            throw new IllegalArgumentException("the AudioSampleRate must > 0");
        }
        this.audioSampleRate = sampleRate;
        updateAudioFormat();
    }

    public void setAudioChannels(int channels){
        // 0 means the source channel count is used; otherwise only 1 or 2 are accepted.
        if (channels != 0 && channels != 1 && channels != 2) {
            throw new IllegalArgumentException("the AudioChannels must be mono or stereo");
        }
        this.audioChannels = channels;
        updateAudioFormat();
    }

    public void setTargetResolution(int width, int height) {
        this.targetWidth = width;
        this.targetHeight = height;
        // Only a size with both sides nonzero reaches the scaler now; otherwise the prepare step
        // resolves each side separately.
        if( this.targetWidth != 0 && this.targetHeight != 0 )
            this.scaleFilter.setTargetSize(this.targetWidth, this.targetHeight);
    }


    // set moov box to head of mp4 for fast start
    public void setEnableMp4FastStart(boolean start) {
        // Forwarded to the publisher immediately.
        this.publisher.setEnableMp4FastStart(start);
    }

    /**
     * seconds between I-frames
     * @param frameInterval[float]
     */
    public void setIFrameInterval(float frameInterval) {
        iFrameInterval = frameInterval;
    }

    /**
     * set video quality (crf)
     */
    public void setVideoCrf(int crf){
        videoCrf = crf;
    }

    /**
     * get transcode progress
     * @return  progress
     */
    public float getProgress(){
        // Returned exactly as the decoder reports it, with no scaling.
        return decoder.getProgress();
    }

    private int alignTo(int val, int align) {
        return (val + align - 1) / align * align;
    }

    private boolean isValidEncodeMethod(int method) {
        // Accepts exactly 1, 2 and 3.
        if (method == 3 ||
                method == 1 ||
            method == 2) {
            return true;
        }
        return false;
    }

    protected void updateAudioFormat() {
        // The resampler output stays unchanged until both values are nonzero; for example, setting
        // 48000 while channels is still 0 waits until the prepare step fills in the channels.
        if (audioSampleRate != 0 && audioChannels != 0)
            audioResampler.setOutFormat(new AudioBufFormat(1, audioSampleRate, audioChannels));
    }

    /**
     * set Audio Encode Profile
     */
    public void setAudioEncodeProfile(int profile) {
        this.audioEncodeProfile = profile;
    }

}
