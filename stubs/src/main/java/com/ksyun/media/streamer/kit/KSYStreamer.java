// Stand-in: replaces the streaming SDK's KSYStreamer, a whole streaming kit (camera, preview,
// encoders, publisher). Plain stand-in with the members that KSYRtcStreamer uses: the camera is a
// texture source pin and the microphone an audio source that callers hand frames to; both run
// through the filter chains into the stream mixers and the preview mixer, whose outputs stand
// for the encoders and the preview view. No device is opened and nothing is encoded or sent.
package com.ksyun.media.streamer.kit;

import android.content.Context;
import android.hardware.Camera;

import com.ksyun.media.streamer.capture.ImgTexSrcPin;
import com.ksyun.media.streamer.filter.audio.AudioMixer;
import com.ksyun.media.streamer.filter.imgtex.ImgTexFilterMgt;
import com.ksyun.media.streamer.filter.imgtex.ImgTexMixer;
import com.ksyun.media.streamer.framework.AudioBufFrame;
import com.ksyun.media.streamer.framework.PinAdapter;
import com.ksyun.media.streamer.framework.SinkPin;
import com.ksyun.media.streamer.framework.SrcPin;
import com.ksyun.media.streamer.util.gles.GLRender;

public class KSYStreamer {
    protected Context mContext;
    protected GLRender mGLRender;
    protected int mIdxCamera = 0;
    protected int mIdxAudioMic = 0;

    protected ImgTexSrcPin mCameraCapture;
    protected AudioCapture mAudioCapture;
    protected ImgTexFilterMgt mImgTexFilterMgt;
    protected AudioFilterMgt mAudioFilterMgt;
    protected ImgTexMixer mImgTexMixer;
    protected ImgTexMixer mImgTexPreviewMixer;
    protected AudioMixer mAudioMixer;
    protected AudioPreview mAudioPreview;

    protected int mRotateDegrees = 0;
    protected int mPreviewWidth = 720;
    protected int mPreviewHeight = 1280;
    protected int mTargetWidth = 720;
    protected int mTargetHeight = 1280;
    protected int mAudioChannels = 1;
    protected int mCameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    protected boolean mFrontCameraMirror = false;
    protected boolean mIsAudioPreviewing = false;
    private boolean mAudioMuted = false;
    private boolean mPreviewStarted = false;

    public KSYStreamer(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        initModules();
    }

    protected void initModules() {
        mGLRender = new GLRender();
        mCameraCapture = new ImgTexSrcPin(mGLRender);
        mImgTexFilterMgt = new ImgTexFilterMgt(mContext);
        mImgTexMixer = new ImgTexMixer(mGLRender);
        mImgTexPreviewMixer = new ImgTexMixer(mGLRender);
        mCameraCapture.connect(mImgTexFilterMgt.getSinkPin());
        mImgTexFilterMgt.getSrcPin().connect(mImgTexMixer.getSinkPin(mIdxCamera));
        mImgTexFilterMgt.getSrcPin().connect(mImgTexPreviewMixer.getSinkPin(mIdxCamera));

        mAudioCapture = new AudioCapture();
        mAudioFilterMgt = new AudioFilterMgt();
        mAudioMixer = new AudioMixer();
        mAudioPreview = new AudioPreview();
        mAudioCapture.getSrcPin().connect(mAudioFilterMgt.getSinkPin());
        mAudioFilterMgt.getSrcPin().connect(mAudioMixer.getSinkPin(mIdxAudioMic));
        mAudioFilterMgt.getSrcPin().connect(mAudioPreview.getSinkPin());
    }

    /** The camera: frames handed to this pin are the captured video. */
    public ImgTexSrcPin getCameraCapture() {
        return mCameraCapture;
    }

    /** The microphone: frames handed to it are the captured audio while capture runs. */
    public AudioCapture getAudioCapture() {
        return mAudioCapture;
    }

    /** The preview size as shown at the current rotation. */
    public void setPreviewResolution(int width, int height) {
        mPreviewWidth = width;
        mPreviewHeight = height;
    }

    /** A turn between portrait and landscape swaps the preview and stream sizes. */
    public void setRotateDegrees(int degrees) {
        boolean swap = (mRotateDegrees % 180 != 0) != (degrees % 180 != 0);
        mRotateDegrees = degrees;
        if (swap) {
            int width = mPreviewWidth;
            mPreviewWidth = mPreviewHeight;
            mPreviewHeight = width;
            width = mTargetWidth;
            mTargetWidth = mTargetHeight;
            mTargetHeight = width;
            if (mPreviewStarted) {
                setPreviewParams();
            }
        }
    }

    public void startCameraPreview() {
        mPreviewStarted = true;
        mGLRender.init(mPreviewWidth, mPreviewHeight);
        setPreviewParams();
    }

    /** Sizes the preview mixer and the stream mixer. */
    protected void setPreviewParams() {
        mImgTexPreviewMixer.setTargetSize(mPreviewWidth, mPreviewHeight);
        mImgTexMixer.setTargetSize(mTargetWidth, mTargetHeight);
        updateFrontMirror();
    }

    /** The preview has no mirroring of its own to set here. */
    protected void updateFrontMirror() {
    }

    /** Would configure the audio encoder; the stand-in has none. */
    protected void setAudioParams() {
    }

    public void startAudioCapture() {
        mAudioCapture.start();
    }

    public void stopAudioCapture() {
        mAudioCapture.stop();
    }

    public void setMuteAudio(boolean isMute) {
        mAudioMuted = isMute;
        mAudioMixer.setInputVolume(mIdxAudioMic, isMute ? 0.0f : 1.0f);
    }

    public boolean isAudioMuted() {
        return mAudioMuted;
    }

    /** No camera or preview surface to resume. */
    public void onResume() {
    }

    /** No camera or preview surface to pause. */
    public void onPause() {
    }

    public void release() {
        stopAudioCapture();
        mCameraCapture.release();
        mImgTexMixer.release();
        mImgTexPreviewMixer.release();
        mGLRender.release();
    }

    /** Microphone stand-in: passes the frames it is given on while started. */
    public static class AudioCapture {
        private final SrcPin<AudioBufFrame> mSrcPin = new SrcPin<>();
        private volatile boolean mStarted;
        private int mSampleRate = 44100;
        private int mAudioCaptureType;
        private Object mFormat;

        public SrcPin<AudioBufFrame> getSrcPin() {
            return mSrcPin;
        }

        public void setSampleRate(int sampleRate) {
            mSampleRate = sampleRate;
        }

        public void setAudioCaptureType(int type) {
            mAudioCaptureType = type;
        }

        public void start() {
            mStarted = true;
        }

        public void stop() {
            mStarted = false;
        }

        /** A frame of 16 bit PCM at the set sample rate; a new format is announced first. */
        public void putFrame(AudioBufFrame frame) {
            if (mStarted) {
                if (frame.format != mFormat) {
                    mFormat = frame.format;
                    mSrcPin.onFormatChanged(frame.format);
                }
                mSrcPin.onFrameAvailable(frame);
            }
        }
    }

    /** Audio filter chain with no filters: frames pass straight through. */
    public static class AudioFilterMgt {
        private final PinAdapter<AudioBufFrame> mAdapter = new PinAdapter<>();

        public SinkPin<AudioBufFrame> getSinkPin() {
            return mAdapter.mSinkPin;
        }

        public SrcPin<AudioBufFrame> getSrcPin() {
            return mAdapter.mSrcPin;
        }
    }

    /** Ear-monitor stand-in: there is no speaker, so frames end here. */
    public static class AudioPreview {
        private final SinkPin<AudioBufFrame> mSinkPin = new SinkPin<AudioBufFrame>() {
            @Override
            public void onFormatChanged(Object format) {
            }

            @Override
            public void onFrameAvailable(AudioBufFrame frame) {
            }
        };

        public SinkPin<AudioBufFrame> getSinkPin() {
            return mSinkPin;
        }
    }
}
