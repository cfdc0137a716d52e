/*
 * Extends the base streamer with an RTC call: it hooks an RTCClient into the audio and video
 * graphs that the base class builds, and it rewires the mixers when the call connects or drops,
 * when the remote format changes, and on rotation, pause and resume during a call. Local filtered
 * camera frames pass through a scale filter and a texture-to-buffer converter into the client for
 * sending. Remote frames come back as textures into mixer sink mIdxCamera or mIdxVideoRTC,
 * depending on which side is the main screen. Filtered microphone audio feeds both the client and
 * the local preview, and remote audio enters the audio mixer at mIdxAudioRTC. The mRTCChating
 * flag, set by startRTC and cleared by stopRTC, tells updateRTCConnect and updateRemoteSize
 * whether remote video is shown, and the stored sub-screen preset tells them where it is drawn.
 */
package com.ksyun.media.rtc.kit;

import android.content.Context;
import android.graphics.RectF;
import android.hardware.Camera;
import android.util.Log;

import com.ksyun.media.rtc.sdk.RtcSdkManager;
import com.ksyun.media.streamer.encoder.ImgTexToBuf;
import com.ksyun.media.streamer.filter.imgtex.ImgTexScaleFilter;
import com.ksyun.media.streamer.framework.AudioBufFormat;
import com.ksyun.media.streamer.kit.KSYStreamer;

public class KSYRtcStreamer extends KSYStreamer {
    private static final String    TAG              = "KSYRtcStreamer";
    /**
     * Mixer sink index (3) for the RTC video layer in both mImgTexMixer and mImgTexPreviewMixer;
     * the other layer used here is the base class's mIdxCamera, and updateRTCConnect decides which
     * of the two is main.
     */
    private static final int       mIdxVideoRTC      = 2 + 1;
    /**
     * Audio mixer sink index (2) that receives remote audio from the RTC client while a call is
     * active.
     */
    private static final int       mIdxAudioRTC     = 1 + 1;
    /**
     * Sample rate in Hz used both for microphone capture and for the audio format handed to the
     * RTC client, so the two stay equal.
     */
    private static final int       RTC_AUDIO_SAMPLE_RATE = 16000;

    private RTCClient               mRTCClient;
    private ImgTexToBuf             mRTCImgTexToBuf;
    private ImgTexScaleFilter       mRTCImgTexScaleFilter;
    private ImgTexScaleFilter       mRTCRemoteImgTexScaleFilter;
    /**
     * Which side fills the full frame; setRTCMainScreen accepts only RTC_MAIN_SCREEN_CAMERA or
     * RTC_MAIN_SCREEN_REMOTE. It survives a disconnect, so the next connect restores the same
     * layout.
     */
    private int                     mRTCMainScreen = RTCConstants.RTC_MAIN_SCREEN_CAMERA;
    /**
     * True between startRTC and stopRTC; onPause leaves it set so onResume can restore the call's
     * audio and video links.
     */
    private boolean                 mRTCChating = false;
    /**
     * Last sub-screen rectangle and scaling mode given to setRTCSubScreenRect, as fractions of the
     * output frame; updateRemoteSize and setRotateDegrees read them back.
     */
    private float                   mPresetSubLeft;
    private float                   mPresetSubTop;
    private float                   mPresetSubWidth;
    private float                   mPresetSubHeight;
    private int                     mPresetSubMode;

    private RTCClient.RTCStatusChangedListener
            mRTCStatusChangedListener;
    private RTCClient.RTCRemoteFormatChanged
            mRTCRemoteFormatChangedListener;

    public KSYRtcStreamer(Context context) {
        super(context);
    }

    @Override
    protected void initModules() {
        RtcSdkManager.getInstance().init(mContext);
        mRTCMainScreen = RTCConstants.RTC_MAIN_SCREEN_CAMERA;
        mRTCChating = false;
        // The listeners are built before super.initModules() but are attached only once the client
        // exists below.
        mRTCStatusChangedListener = new RTCClient.RTCStatusChangedListener() {
            @Override
            public void onRTCConnected() {
                // A repeated connect event while already chatting is ignored, so audio capture and
                // image conversion are not started twice.
                if (!mRTCChating) {
                    startRTC();
                    updateRTCConnect(mRTCMainScreen);
                }
            }

            @Override
            public void onRTCDisConnected() {
                // Only a live call is torn down; the layout returns to camera-main while
                // mRTCMainScreen keeps the chosen side for the next connect.
                if (mRTCChating) {
                    stopRTC();
                    updateRTCConnect(RTCConstants.RTC_MAIN_SCREEN_CAMERA);
                }
            }
        };
        mRTCRemoteFormatChangedListener = new RTCClient.RTCRemoteFormatChanged() {
            @Override
            public void onFormatChanged() {
                // Re-routes with the new remote size so that updateRemoteSize can refit the remote
                // layer.
                updateRTCConnect(mRTCMainScreen);
            }
        };

        super.initModules();

        // Runs after super.initModules() and depends on the base-class members it touches
        // (mAudioCapture, mGLRender, mAudioFilterMgt and the mixers) being set up by then.
        mAudioCapture.setSampleRate(RTC_AUDIO_SAMPLE_RATE);
        mAudioCapture.setAudioCaptureType(2);
        mRTCClient = new RTCClient(mContext, mGLRender);
        mRTCClient.setRTCStatusChangedListener(mRTCStatusChangedListener);
        mRTCClient.setRTCRemoteFormatChanged(mRTCRemoteFormatChangedListener);
        mRTCImgTexToBuf = new ImgTexToBuf(mGLRender);
        // Outgoing video path: a texture scale filter to the RTC target size, then
        // texture-to-buffer conversion, then the client's image sink.
        mRTCImgTexScaleFilter = new ImgTexScaleFilter(mGLRender);
        mRTCImgTexScaleFilter.getSrcPin().connect(mRTCImgTexToBuf.getSinkPin());
        mRTCImgTexToBuf.getSrcPin().connect(mRTCClient.getRTCIO().getImgSinkPin());
        mRTCRemoteImgTexScaleFilter = new ImgTexScaleFilter(mGLRender);
        mRTCRemoteImgTexScaleFilter.setReuseFbo(false);
        // The preview link is removed and added again after the RTC audio sink, so the filtered
        // microphone audio fans out to both, with the RTC sink connected first.
        mAudioFilterMgt.getSrcPin().disconnect(mAudioPreview.getSinkPin(), false);
        mAudioFilterMgt.getSrcPin().connect(mRTCClient.getRTCIO().getAudioSinkPin());
        mAudioFilterMgt.getSrcPin().connect(mAudioPreview.getSinkPin());
        //default sub screen
        setRTCSubScreenRect(0.65f, 0, 0.35f, 0.3f, 2);
    }

    @Override
    public void setRotateDegrees(int degrees) {
        // True when the rotation crosses between a multiple of 180 and an odd multiple of 90, e.g.
        // 0 to 90 or 270 to 180, but not 90 to 270. It must be computed before super updates
        // mRotateDegrees.
        boolean changeSize = (mRotateDegrees%180 != 0) != (degrees%180 != 0);
        if (changeSize && mRTCChating) {
            // Passes the stored height as width and the stored width as height, so the preset is
            // transposed, e.g. 0.35 by 0.3 becomes 0.3 by 0.35; a second crossing transposes it
            // back.
            setRTCSubScreenRect(mPresetSubLeft, mPresetSubTop, mPresetSubHeight, mPresetSubWidth, mPresetSubMode);
        }
        super.setRotateDegrees(degrees);
        // Re-routes after super so that updateRTCConnect and updateRemoteSize see the new
        // rotation.
        if (mRTCChating) {
            updateRTCConnect(mRTCMainScreen);
        }
    }

    @Override
    protected void setPreviewParams() {
        super.setPreviewParams();
        // Order matters: the preview resolution reaches the client before its target size is read
        // for the outgoing scale filter.
        mRTCClient.setPreviewResolution(mPreviewWidth, mPreviewHeight);
        mRTCClient.setAudioOutForamt(new AudioBufFormat(1,
                RTC_AUDIO_SAMPLE_RATE, mAudioChannels));
        mRTCImgTexScaleFilter.setTargetSize(mRTCClient.getRTCTargetWidth(),
                mRTCClient.getRTCTargetHeight());
    }

    @Override
    protected void updateFrontMirror() {
        super.updateFrontMirror();
        // Outgoing RTC video uses the opposite of the front-camera mirror setting, e.g.
        // mFrontCameraMirror true gives an unmirrored send; the rear camera is never mirrored.
        if (mCameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            mRTCImgTexScaleFilter.setMirror(!mFrontCameraMirror);
        } else {
            mRTCImgTexScaleFilter.setMirror(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores what onPause removed: remote audio into the mixer, audio capture, image
        // conversion and the video layout.
        if (mRTCChating) {
            mRTCClient.getRTCIO().getAudioSrcPin().connect(mAudioMixer.getSinkPin(mIdxAudioRTC));
            startRTC();
            updateRTCConnect(mRTCMainScreen);
        }
        // Always resumed, even with no call, so that the RTCIO audio sink stops dropping frames.
        mRTCClient.getRTCIO().onResume();
        // The client's record mute is lifted only when audio preview is off and the streamer is
        // not muted; otherwise it keeps its state.
        if(!(mIsAudioPreviewing)){
            if(!(isAudioMuted()))
            mRTCClient.setRecMute(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Nothing is torn down without a call; mRTCChating stays true so that onResume knows to
        // rebuild.
        if (mRTCChating) {
            stopAudioCapture();
            // Pausing RTCIO makes its audio sink drop frames until onResume.
            mRTCClient.getRTCIO().onPause();
            mRTCClient.getRTCIO().getAudioSrcPin().disconnect(mAudioMixer.getSinkPin(mIdxAudioRTC), false);
            mRTCClient.setRecMute(true);
            mRTCImgTexToBuf.stop();
        }
    }

    @Override
    public void setMuteAudio(boolean isMute){
        super.setMuteAudio(isMute);

        // While audio preview is on, the client's record mute is left as it is.
        if(!(mIsAudioPreviewing)){
            mRTCClient.setRecMute(isMute);
        }

    }


    @Override
    public void release() {
        super.release();
        mRTCClient.setRTCStatusChangedListener(null);
        mRTCClient.setRTCRemoteFormatChanged(null);
        mRTCClient.release();
    }

    public void setUseDummyAudioCapture(boolean enable) {
        //do nothing
    }

    public static String getKSYRTClibVersion(){
        return "1.6.1.0";
    }

    public void updateRTCResolutionScale(float scale) {
        // Accepts 0 < scale <= 1, e.g. 0.5; zero, negative values and values above 1 throw.
        if(scale <= 0 || scale > 1) {
            throw new IllegalArgumentException("the scale must > 0 & <= 1");
        }
        mRTCClient.setRTCResolutionScale(scale);
        // The outgoing scale filter is retargeted right away from the client's new target size.
        mRTCImgTexScaleFilter.setTargetSize(mRTCClient.getRTCTargetWidth(),
                mRTCClient.getRTCTargetHeight());
    }

    public void setNoVideoMode(boolean enable) {
        if (enable) {
            // Cuts both video directions: converted local frames no longer reach the client, and
            // remote frames no longer reach the mixers. A later updateRTCConnect, e.g. from
            // rotation or a format change, reconnects the remote image source but not the outgoing
            // link.
            mRTCImgTexToBuf.getSrcPin().disconnect(false);
            mRTCClient.getRTCIO().getImgSrcPin().disconnect(false);
        } else {
            // Restores the outgoing link, then re-routes remote video for the current main screen.
            mRTCImgTexToBuf.getSrcPin().connect(mRTCClient.getRTCIO().getImgSinkPin());
            updateRTCConnect(mRTCMainScreen);
        }
    }

    private void startRTC(){
        // Set first because both callers call updateRTCConnect right after startRTC, and that
        // method reads this flag to decide whether to link remote video.
        mRTCChating = true;
        setAudioParams();
        // The audio output format is refreshed with the current channel count after
        // setAudioParams.
        mRTCClient.setAudioOutForamt(new AudioBufFormat(1,
                RTC_AUDIO_SAMPLE_RATE, mAudioChannels));
        mRTCClient.getRTCIO().getAudioSrcPin().connect(mAudioMixer.getSinkPin(mIdxAudioRTC));
        startAudioCapture();
        mRTCImgTexToBuf.start();
        mRTCImgTexScaleFilter.setTargetSize(mRTCClient.getRTCTargetWidth(),
                mRTCClient.getRTCTargetHeight());
    }

    private void stopRTC(){
        // Cleared first; the disconnect listener then re-routes to camera-main, where remote video
        // stays unlinked and the camera fills the frame.
        mRTCChating = false;
        stopAudioCapture();
        mRTCClient.getRTCIO().getAudioSrcPin().disconnect(mAudioMixer.getSinkPin(mIdxAudioRTC), false);
        mRTCImgTexToBuf.stop();
    }

    public RTCClient getRtcClient(){
        return mRTCClient;
    }

    /**
     * 设置语音连麦远端音量
     * @param volume 音量
     */
    public void setRTCRemoteVoiceVolume(float volume){
        mRTCClient.setRecVoiceVolume(volume);
    }


    public void setRTCMainScreen(int type){
        // The check treats CAMERA and REMOTE as the bounds of a range. This method only stores the
        // value and does not re-route, so call updateRTCConnect or switchRTCMainScreen to apply
        // it.
        if (type < RTCConstants.RTC_MAIN_SCREEN_CAMERA ||
                type > RTCConstants.RTC_MAIN_SCREEN_REMOTE) {
            throw new IllegalArgumentException("Invalid rtc main screen type");
        }
        mRTCMainScreen = type;
    }

    public void switchRTCMainScreen(){
        // Toggles between the two valid values, then re-routes at once.
        if (mRTCMainScreen == RTCConstants.RTC_MAIN_SCREEN_REMOTE) {
            mRTCMainScreen = RTCConstants.RTC_MAIN_SCREEN_CAMERA;
        } else if (mRTCMainScreen == RTCConstants.RTC_MAIN_SCREEN_CAMERA) {
            mRTCMainScreen = RTCConstants.RTC_MAIN_SCREEN_REMOTE;
        }
        setRTCMainScreen(mRTCMainScreen);
        updateRTCConnect(mRTCMainScreen);
    }

    public int getRTCMainScreen(){
        return mRTCMainScreen;
    }


    /**
     * Stores the preset and applies it to both the encode mixer and the preview mixer, with the
     * camera layer at full frame. The default 0.65, 0, 0.35, 0.3 from initModules puts a window
     * 35% wide and 30% tall at the top right; its mode 2 equals
     * RTCConstants.SCALING_MODE_CENTER_CROP.
     */
    public void setRTCSubScreenRect(float left, float top, float width, float height, int mode) {
        mPresetSubLeft = left;
        mPresetSubTop  = top;
        mPresetSubWidth = width;
        mPresetSubHeight = height;
        mPresetSubMode   = mode;

        mImgTexMixer.setRenderRect(mIdxVideoRTC, left, top, width, height, 1.0f);
        mImgTexMixer.setRenderRect(mIdxCamera, 0, 0, 1, 1, 1.0f);
        mImgTexMixer.setScalingMode(mIdxVideoRTC, mode);

        mImgTexPreviewMixer.setRenderRect(mIdxVideoRTC, left, top, width, height, 1.0f);
        mImgTexPreviewMixer.setRenderRect(mIdxCamera, 0, 0, 1, 1, 1.0f);
        mImgTexPreviewMixer.setScalingMode(mIdxVideoRTC, mode);
    }

    public RectF getRTCSubScreenRect() {
        // Read from the preview mixer, so after updateRemoteSize this can differ from the stored
        // preset.
        return mImgTexPreviewMixer.getRenderRect(mIdxVideoRTC);
    }

    /**
     * Rebuilds the video routing for main. It first cuts every link from the filter manager to
     * both mixers at mIdxCamera and mIdxVideoRTC, and every remote-frame link, then re-makes them.
     * Under REMOTE, local frames fill mIdxVideoRTC, remote frames fill mIdxCamera, and
     * mIdxVideoRTC becomes the mixers' main index; under CAMERA the roles are reversed. In both
     * cases local frames also feed the outgoing scale filter. Any other value leaves the mixers
     * unlinked and only resizes the layers.
     */
    public void updateRTCConnect(int main){
        mImgTexFilterMgt.getSrcPin().disconnect(mImgTexMixer.getSinkPin(mIdxCamera), false);
        mImgTexFilterMgt.getSrcPin().disconnect(mImgTexPreviewMixer.getSinkPin(mIdxCamera), false);
        mImgTexFilterMgt.getSrcPin().disconnect(mImgTexMixer.getSinkPin(mIdxVideoRTC), false);
        mImgTexFilterMgt.getSrcPin().disconnect(mImgTexPreviewMixer.getSinkPin(mIdxVideoRTC), false);
        mRTCRemoteImgTexScaleFilter.getSrcPin().disconnect(false);
        mRTCClient.getRTCIO().getImgSrcPin().disconnect(false);
        boolean needScale = false;
        if(mRTCClient.getRemoteImgFormat() != null){
            boolean rotate = (mRotateDegrees%180 != 0);
            if( (rotate && mRTCClient.getRemoteImgFormat().width<mRTCClient.getRemoteImgFormat().height) ||
                    (!rotate && mRTCClient.getRemoteImgFormat().width>mRTCClient.getRemoteImgFormat().height)) {
                needScale = false;
            }
        }

        Log.d(TAG,"remote data scale:"+needScale);
        if(main == RTCConstants.RTC_MAIN_SCREEN_REMOTE) {
            //link rtc remote screen to main screen
            mImgTexFilterMgt.getSrcPin().connect(mImgTexMixer.getSinkPin(mIdxVideoRTC));
            mImgTexFilterMgt.getSrcPin().connect(mImgTexPreviewMixer.getSinkPin(mIdxVideoRTC));
            //interface to rtc
            mImgTexFilterMgt.getSrcPin().connect(mRTCImgTexScaleFilter.getSinkPin());
            if(needScale){
                mRTCRemoteImgTexScaleFilter.setTargetSize(mRTCClient.getRemoteImgFormat().height,mRTCClient.getRemoteImgFormat().width);
                mRTCClient.getRTCIO().getImgSrcPin().connect(mRTCRemoteImgTexScaleFilter.getSinkPin());
                mRTCRemoteImgTexScaleFilter.getSrcPin().connect(mImgTexPreviewMixer.getSinkPin(mIdxCamera));
                mRTCRemoteImgTexScaleFilter.getSrcPin().connect(mImgTexMixer.getSinkPin(mIdxCamera));
            }else{
                mRTCClient.getRTCIO().getImgSrcPin().connect(mImgTexPreviewMixer.getSinkPin(mIdxCamera));
                mRTCClient.getRTCIO().getImgSrcPin().connect(mImgTexMixer.getSinkPin(mIdxCamera));
            }
            //switch main screen
            mImgTexPreviewMixer.setMainSinkPinIndex(mIdxVideoRTC);
            mImgTexMixer.setMainSinkPinIndex(mIdxVideoRTC);
        }else if(main == RTCConstants.RTC_MAIN_SCREEN_CAMERA) {
            mImgTexFilterMgt.getSrcPin().connect(mImgTexPreviewMixer.getSinkPin(mIdxCamera));
            mImgTexFilterMgt.getSrcPin().connect(mImgTexMixer.getSinkPin(mIdxCamera));
            //interface to rtc
            mImgTexFilterMgt.getSrcPin().connect(mRTCImgTexScaleFilter.getSinkPin());

            // Remote video is linked only during a call, so between calls the sub-window gets no
            // remote frames.
            if(mRTCChating){
                if(needScale){
                    mRTCRemoteImgTexScaleFilter.setTargetSize(mRTCClient.getRemoteImgFormat().height,mRTCClient.getRemoteImgFormat().width);
                    mRTCClient.getRTCIO().getImgSrcPin().connect(mRTCRemoteImgTexScaleFilter.getSinkPin());
                    mRTCRemoteImgTexScaleFilter.getSrcPin().connect(mImgTexPreviewMixer.getSinkPin(mIdxVideoRTC));
                    mRTCRemoteImgTexScaleFilter.getSrcPin().connect(mImgTexMixer.getSinkPin(mIdxVideoRTC));
                }else{
                    mRTCClient.getRTCIO().getImgSrcPin().connect(mImgTexPreviewMixer.getSinkPin(mIdxVideoRTC));
                    mRTCClient.getRTCIO().getImgSrcPin().connect(mImgTexMixer.getSinkPin(mIdxVideoRTC));
                }
            }
            //switch main screen
            mImgTexPreviewMixer.setMainSinkPinIndex(mIdxCamera);
            mImgTexMixer.setMainSinkPinIndex(mIdxCamera);
        }
        //set remote position
        updateRemoteSize(main);
    }

    /**
     * Places the two layers in both mixers. Without a call the camera fills the frame. With no
     * remote format yet, or with a remote orientation that agrees with the rotation flag, the
     * stored preset is used; otherwise the main or sub layer is refitted to the remote aspect.
     */
    private void updateRemoteSize(int main) {
        if (!mRTCChating) {
            mImgTexPreviewMixer.setRenderRect(mIdxCamera, 0, 0, 1, 1, 1.0f);
            mImgTexMixer.setRenderRect(mIdxCamera, 0, 0, 1, 1, 1.0f);
            return;
        }
        boolean sizeChanged = false;

        boolean rotate = (mRotateDegrees%180 != 0);
        int remote_width  = 0;
        int remote_height = 0;
        boolean remoteLandscape = false;
        if(mRTCClient.getRemoteImgFormat() != null){
            remote_width  = mRTCClient.getRemoteImgFormat().width;
            remote_height = mRTCClient.getRemoteImgFormat().height;
            remoteLandscape = remote_width>remote_height;
            // sizeChanged is true only when rotate and remoteLandscape differ, so the two fitted
            // cases below are the only ones it admits.
            if(rotate != remoteLandscape) {
                sizeChanged = true;
            }
        }
        if (sizeChanged) {
            if (main == RTCConstants.RTC_MAIN_SCREEN_REMOTE) {
                float left   = mPresetSubLeft;
                float top    = mPresetSubTop;
                float width  = mPresetSubWidth;
                float height = mPresetSubHeight;
                // The remote fills the width and is centred vertically at its own aspect: preview
                // 720x1280 with remote 640x360 gives height 360*720/(1280*640) ≈ 0.316 and top ≈
                // 0.342. The products are int before the float cast.
                if (!rotate && remoteLandscape) {
                    left = 0; width = 1.0f;
                    height = ((float) (remote_height * mPreviewWidth)) / (mPreviewHeight * remote_width);
                    top = (float) (1.0 - height) / 2;
                } else if (rotate && !remoteLandscape) {
                    top = 0; height = 1.0f;
                    width = ((float) (remote_width * mPreviewHeight)) / (mPreviewWidth * remote_height);
                    left = (float) (1.0 - width) / 2f;
                }

                mImgTexMixer.setRenderRect(mIdxCamera, left, top, width, height, 1.0f);
                mImgTexMixer.setRenderRect(mIdxVideoRTC, mPresetSubLeft, mPresetSubTop,
                        mPresetSubWidth, mPresetSubHeight, 1.0f);

                mImgTexPreviewMixer.setRenderRect(mIdxCamera, left, top, width, height, 1.0f);
                mImgTexPreviewMixer.setRenderRect(mIdxVideoRTC, mPresetSubLeft, mPresetSubTop,
                        mPresetSubWidth, mPresetSubHeight, 1.0f);
            } else if (main == RTCConstants.RTC_MAIN_SCREEN_CAMERA) {

                getRTCSubScreenRect();
                // swap the preset sub screen size for the rotated remote image
                float width = mPreviewHeight * mPresetSubHeight / mPreviewWidth;
                float height = mPreviewWidth * mPresetSubWidth / mPreviewHeight;

                // With preview 720x1280 and preset 0.35 by 0.3, width = 1280*0.3/720 ≈ 0.533 and
                // height = 720*0.35/1280 ≈ 0.197. The window sits 0.05 from the top with a 0.1
                // right margin, so left ≈ 0.367, and a left below 0 is clamped to 0.
                double margin = 0.1;
                float left = (float) (1.0 - width - margin);
                float top = 0.05f;
                if(left < 0.0){
                    left = 0;
                }
                mImgTexMixer.setRenderRect(mIdxCamera, 0, 0, 1, 1, 1.0f);
                mImgTexMixer.setRenderRect(mIdxVideoRTC, left, top, width, height, 1.0f);

                mImgTexPreviewMixer.setRenderRect(mIdxCamera, 0, 0, 1, 1, 1.0f);
                mImgTexPreviewMixer.setRenderRect(mIdxVideoRTC, left, top, width, height, 1.0f);
            }
        } else {
            // No remote format yet, or its orientation already agrees: the camera gets the full
            // frame and the remote gets the stored preset.
            mImgTexMixer.setRenderRect(mIdxCamera, 0, 0, 1, 1, 1.0f);
            mImgTexMixer.setRenderRect(mIdxVideoRTC, mPresetSubLeft, mPresetSubTop,
                    mPresetSubWidth, mPresetSubHeight, 1.0f);

            mImgTexPreviewMixer.setRenderRect(mIdxCamera, 0, 0, 1, 1, 1.0f);
            mImgTexPreviewMixer.setRenderRect(mIdxVideoRTC, mPresetSubLeft, mPresetSubTop,
                    mPresetSubWidth, mPresetSubHeight, 1.0f);
        }
    }
}
