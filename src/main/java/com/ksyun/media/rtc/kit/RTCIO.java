/*
 * Adapts the RTC engine wrapper to the streamer's pin graph: audio and image buffers arriving on
 * the two sink pins are handed to the wrapper for sending. Received images leave through a GL
 * texture source pin, and received audio comes from the wrapper's own source pin. The paused flag,
 * set by onPause and cleared by onResume, gates outgoing audio only; video frames keep flowing to
 * the wrapper while paused.
 */
package com.ksyun.media.rtc.kit;

import com.ksyun.media.streamer.capture.ImgTexSrcPin;
import com.ksyun.media.streamer.framework.AudioBufFormat;
import com.ksyun.media.streamer.framework.AudioBufFrame;
import com.ksyun.media.streamer.framework.ImgBufFrame;
import com.ksyun.media.streamer.framework.ImgTexFrame;
import com.ksyun.media.streamer.framework.SinkPin;
import com.ksyun.media.streamer.framework.SrcPin;
import com.ksyun.media.streamer.util.gles.GLRender;

/**
 * Connects the streamer's audio and video pins to the RTC engine wrapper.
 */

public class RTCIO {
    private static String TAG = "RTCIO";
    private RtcWrapper           rtcWrapper;
    private ImgTexSrcPin         imgSrcPin;
    private SinkPin<ImgBufFrame> imgSinkPin;
    private GLRender             glRender;
    private SinkPin<AudioBufFrame>audioSinkPin;

    /**
     * Read only by the audio sink; the image sink ignores it.
     */
    private boolean              paused = false;

    public RTCIO(GLRender glRender, RtcWrapper rtcWrapper){
        this.rtcWrapper = rtcWrapper;
        this.glRender = glRender;
        imgSrcPin        = new ImgTexSrcPin(this.glRender);
        imgSinkPin       = new RTCImgSinkPin();
        audioSinkPin     = new RTCAudioSinkPin();
    }

    /**
     * stops sending audio and pauses the rtc engine
     */
    public void onPause() {
        paused = true;
        rtcWrapper.onPause();
    }

    /**
     * resumes sending audio and the rtc engine
     */
    public void onResume() {
        paused = false;
        rtcWrapper.onResume();
    }

    public SrcPin<ImgTexFrame> getImgSrcPin() {
        return imgSrcPin;
    }

    public SrcPin<AudioBufFrame> getAudioSrcPin() {
        // Not held here: each call returns the wrapper's pin.
        return rtcWrapper.getAudioSrcPin();
    }

    public SinkPin<AudioBufFrame> getAudioSinkPin() {
        return audioSinkPin;
    }

    public SinkPin<ImgBufFrame> getImgSinkPin(){
        return imgSinkPin;
    }

    public class RTCAudioSinkPin extends SinkPin<AudioBufFrame>{
        public void onFormatChanged(Object format) {
            // Only AudioBufFormat changes reach the wrapper; other format objects are ignored.
            if (format instanceof AudioBufFormat) {
                rtcWrapper.onSendAudioFormatChanged((AudioBufFormat) format);
            }
        }

        @Override
        public void onFrameAvailable(AudioBufFrame frame) {
            // While paused, each frame is dropped, not queued.
            if (paused) {
                return;
            }
            rtcWrapper.sendAudio(frame);
        }

        public void onDisconnect(boolean recursive) {
        }
    }

    public class RTCImgSinkPin extends SinkPin<ImgBufFrame>{
        public void onFormatChanged(Object format) {

        }

        @Override
        public void onFrameAvailable(ImgBufFrame frame) {
            // Every frame is forwarded, with no paused check and no format tracking.
            rtcWrapper.sendVideo(frame);
        }

        public void onDisconnect(boolean recursive) {

        }
    }
}
