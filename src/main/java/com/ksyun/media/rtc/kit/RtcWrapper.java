/*
 * Bridges a Java media pipeline to a native real-time call engine through a handle that the
 * constructor creates and release() invalidates. Control calls (init, register, startCall,
 * answerCall and others) check the handle and forward to native methods, which return int result
 * codes. Event callbacks set or clear a shared connected flag, and it is the one gate for sending
 * local frames and for forwarding received frames to the video and audio source pins. A caller
 * usually constructs, initializes, registers, starts or answers a call, and calls release() last.
 */
package com.ksyun.media.rtc.kit;

import android.util.Log;

import com.ksyun.media.streamer.framework.AudioBufFormat;
import com.ksyun.media.streamer.framework.AudioBufFrame;
import com.ksyun.media.streamer.framework.ImgBufFormat;
import com.ksyun.media.streamer.framework.ImgBufFrame;
import com.ksyun.media.streamer.framework.SrcPin;
import com.ksyun.media.streamer.util.LibraryLoader;

import java.nio.ByteBuffer;

public class RtcWrapper {

    private static String LOG_TAG = "KSYRtcWrapper";
    /**
     * Being a compile-time true constant, every debug log below is always emitted.
     */
    private static final boolean ENABLE_DEBUG = true;

    private RTCEngineEventListener eventListener;

    //Event codes of onEvent
    public static final int RTC_EVENT_REGISTER = 1;
    public static final int RTC_EVENT_UNREGISTER = 2;
    public static final int RTC_EVENT_ON_CALL_START = 3;
    public static final int RTC_EVENT_ON_CALL_STOP = 4;
    public static final int RTC_EVENT_ON_CALL_INCOMING = 5;
    //底层服务不可用
    public static final int RTC_EVENT_SERVICE_ERROR = -1;
    //底层媒体连接失败
    public static final int RTC_EVENT_MEDIA_CONNECTION_FAIL = -2;
    //底层媒体通道断开
    public static final int RTC_EVENT_REMOTE_LINE_DROP = -3;

    /**
     * Set true only by a call-start event with status 200, and cleared by unregister, call stop,
     * service errors and media failures; volatile so a write on one thread is seen by reads on
     * another.
     */
    private volatile boolean connected = false;
    /**
     * Set once, on the first received audio frame, and never reset here, so a later
     * onRecvAudioFormatChanged changes the format attached to frames but sends no new format
     * notification to the pin.
     */
    private volatile boolean audioFormatSent = false;
    /**
     * Direct buffer reused for every received video frame; allocated on the first frame and
     * reallocated when the frame size changes.
     */
    private ByteBuffer videoBuffer;

    private AudioBufFormat recvAudioFormat;
    private ImgBufFormat videoFormat;

    private SrcPin<ImgBufFrame> videoSrcPin;
    private SrcPin<AudioBufFrame> audioSrcPin;

    /**
     * Holds the native instance from construction until release(), after which it is
     * INVALID_HANDLE.
     */
    private long nativeHandle = -1;
    private static final int INVALID_HANDLE = -1;
    private static final int INVALID_ID = -1;

    static {
        // The shared loader runs first, then the call library; a missing library is only logged,
        // so the class still loads and the first native call fails with UnsatisfiedLinkError
        // instead.
        LibraryLoader.load();

        try {
            System.loadLibrary("ksyrtc");
        } catch (UnsatisfiedLinkError e) {
            Log.e(LOG_TAG, "No libksyrtc.so! Please check");
        }
    }

    /**
     * Both pins exist for the object's whole lifetime, and the native instance is created at once,
     * so every other method can use nativeHandle.
     */
    public RtcWrapper() {
        videoSrcPin = new SrcPin<>();
        audioSrcPin = new SrcPin<>();
        nativeHandle = createWrapper();
    }

    /**
     * 发送视频数据
     */
    public void sendVideo(ImgBufFrame img) {
        // release() sets the handle to INVALID_HANDLE, so any send after release throws here.
        if (nativeHandle == INVALID_HANDLE) {
            throw new IllegalStateException("do not create WrapperInstance");
        }
        // Frames are dropped silently until a call has started; x is 0 and the output size equals
        // the input size with no mirroring, so the frame is passed at its own size.
        if(connected) {
            sendVideo1(nativeHandle, img.buf, img.format.width, img.format.height,
                    0, img.format.width, img.format.height, false);
        }
    }

    /**
     * just receive audio format,don't support send audio format.
     */
    public void onSendAudioFormatChanged(AudioBufFormat format) {
    }

    /**
     * Must be set before the first received audio frame, because onAudioFrame announces the format
     * to the pin only once and attaches it to every frame.
     */
    public void onRecvAudioFormatChanged(AudioBufFormat format) {
        this.recvAudioFormat = format;
    }

    /**
     * 发送音频数据
     */
    public void sendAudio(AudioBufFrame aud) {
        if (nativeHandle == INVALID_HANDLE) {
            throw new IllegalStateException("do not create WrapperInstance");
        }

        // The byte count is halved into 16-bit samples, so a limit of 1920 bytes gives 960 samples
        // and an odd trailing byte is ignored.
        if(connected && aud.buf != null) {
            int audioLen = aud.buf.limit() / 2;
            short[] buf = byteToShortArray(aud.buf, audioLen);
            sendAudio(nativeHandle, buf, audioLen);
        }
    }

    /**
     * Decodes little-endian 16-bit samples by absolute index from 0, ignoring the buffer's
     * position; reading past the limit throws IndexOutOfBoundsException.
     */
    public static short[] byteToShortArray(ByteBuffer buff, int audioLen) {
        short[] shortArray = new short[audioLen];

        for(int index = 0; index < shortArray.length; index ++) {
            // Masking with 0xFF stops sign extension: bytes 0xFF then 0x7F give 255 | (127 << 8) =
            // 32767, whereas an unmasked 0xFF would become -1 and set every high bit.
            int first = buff.get(index * 2) & 0x00FF;
            int second = buff.get((index * 2) + 1) & 0x00FF;
            shortArray[index] = (short) (first | (second << 8));
        }
        return shortArray;
    }

    /**
     * Received video leaves through this pin; frames reach it only while it has a downstream
     * connection.
     */
    public SrcPin<ImgBufFrame> getVideoSrcPin() {
        return this.videoSrcPin;
    }

    public SrcPin<AudioBufFrame> getAudioSrcPin() {
        return this.audioSrcPin;
    }

    /**
     * 这里用于注册RTCEngineEventListener
     */
    public void registerEventListener(RTCEngineEventListener l) {
        // Only one listener is kept, and a new one replaces the old; with null, onEvent returns
        // early and no longer changes the connected flag either.
        this.eventListener = l;
    }

    /**
     * Forwarded straight to the listener, so onEvent's status filter does not apply here.
     */
    public void onAuthFailed() {
        if (this.eventListener != null) {
            this.eventListener.onAuthFailed();
        }
    }

    public int init(String serverHost, boolean serverIsIp, boolean useUDP, int width,
                     int height, int fps, int bitrate, int sampleRate,
                     String turnUri, String turnUser, String turnPassword, int encodeMode) {
        if (this.nativeHandle == INVALID_HANDLE) {
            throw new IllegalStateException("do not create WrapperInstance");
        }

        // Returns the native engine's result code as is; the Java side does not read it.
        return this.init1(this.nativeHandle, serverHost, serverIsIp, useUDP, width, height,
                fps, bitrate, sampleRate, turnUri, turnUser, turnPassword, encodeMode);
    }

    public int uninit() {
        if (nativeHandle == INVALID_HANDLE) {
            throw new IllegalStateException("do not create WrapperInstance");
        }
        return uninit1(nativeHandle);
    }

    public int register(String userid, String domain, String token) {
        if (this.nativeHandle == INVALID_HANDLE) {
            throw new IllegalStateException("do not create WrapperInstance");
        }

        return this.register1(this.nativeHandle, userid, domain, token);
    }

    public int unregister() {
        if (nativeHandle == INVALID_HANDLE) {
            throw new IllegalStateException("do not create WrapperInstance");
        }

        // Cleared before the native call so sending stops at once instead of waiting for the
        // unregister event.
        connected = false;
        return this.unregister1(this.nativeHandle);
    }

    public int startCall(String number, String callId) {
        if (this.nativeHandle == INVALID_HANDLE) {
            throw new IllegalStateException("do not create WrapperInstance");
        }
        return this.startCall1(this.nativeHandle, number, callId);
    }

    public int stopCall() {
        if (nativeHandle == INVALID_HANDLE) {
            throw new IllegalStateException("do not create WrapperInstance");
        }
        // Does not clear connected; that happens when the call-stop event arrives in onEvent.
        return this.stopCall1(this.nativeHandle);
    }

    public int answerCall() {
        if (nativeHandle == INVALID_HANDLE) {
            throw new IllegalStateException("do not create WrapperInstance");
        }

        return this.answerCall1(this.nativeHandle);
    }

    public int rejectCall() {
        if (nativeHandle == INVALID_HANDLE) {
            throw new IllegalStateException("do not create WrapperInstance");
        }
        return this.rejectCall1(this.nativeHandle);
    }

    public void release() {
        // A second release only logs and returns, so calling it twice is harmless.
        if (nativeHandle == INVALID_HANDLE) {
            if(ENABLE_DEBUG) {
                Log.d(LOG_TAG, "have been released");
            }
            return;
        }

        release(nativeHandle);
        // After this, the forwarding methods throw and the property getters return their defaults.
        nativeHandle = INVALID_HANDLE;
    }

    public int initializeAndroidGlobals(Object appContext, boolean encoderVP8, boolean decoderVP8,
                                        boolean enableCamera) {
        // Unlike the other forwarding methods, this one passes the handle without checking it
        // first.
        return initializeAndroidGlobals1(nativeHandle, appContext, encoderVP8, decoderVP8, enableCamera);
    }

    /////////////////////////////////////////////////////////////////////
    //EventCallback Methods
    ////////////////////////////////////////////////////////////////////

    public void onEvent(int eventCode, int status, String reason) {
        if(ENABLE_DEBUG) {
            // Every event is logged, even those the checks below drop.
            Log.d(LOG_TAG, "onEvent: " + eventCode + " " + status + " " + reason);
        }

        // Without a listener, events are dropped before the switch, so connected never becomes
        // true and no media is sent or forwarded.
        if(eventListener == null) {
            return;
        }

        // Statuses from 1 to 199 are dropped: 100 is ignored, while 0, negative values and 200 or
        // more go on to the switch.
        if(status > 0 && status < 200) {
            //Inner Error Code,Ignore
            return;
        }

        switch (eventCode) {
            case RTC_EVENT_REGISTER:
                eventListener.onRegister(status);
                break;
            case RTC_EVENT_UNREGISTER:
                connected = false;
                eventListener.onUnregister(status);
                break;
            case RTC_EVENT_ON_CALL_START:
                // Only status 200 turns media on; any other status is still reported, but frames
                // stay gated.
                if(status == 200) {
                    connected = true;
                }
                eventListener.onCallStart(status);
                break;
            case RTC_EVENT_ON_CALL_STOP:
                connected = false;
                eventListener.onCallStop(status);
                break;
            case RTC_EVENT_ON_CALL_INCOMING:
                // For incoming calls, the reason string carries the caller passed to the listener.
                eventListener.onIncomingCall(reason);
                break;
            // Both a remote line drop and a service error stop media and are reported through the
            // same listener method.
            case RTC_EVENT_REMOTE_LINE_DROP:
            case RTC_EVENT_SERVICE_ERROR:
                connected = false;
                eventListener.onServiceError();
                break;
            case RTC_EVENT_MEDIA_CONNECTION_FAIL:
                // Media failure is reported with its status; event codes not listed here are
                // ignored.
                connected = false;
                eventListener.onDataChannelConnectChange(status);
                break;
        }
    }

    /**
     * Affects only received audio forwarding; received video is still delivered while paused.
     */
    private boolean paused = false;

    public void onPause() {
        paused = true;
    }

    public void onResume() {
        paused = false;
    }

    /////////////////////////////////////////////////////////////////////
    //ReceiveAVCallBack
    ////////////////////////////////////////////////////////////////////
    public void onVideoFrame(ByteBuffer byteBuf, int bufLen, int width, int height) {
        if(connected) {
            // The first frame after construction allocates the buffer and announces the format
            // before any frame is pushed.
            if (videoBuffer == null) {
                videoBuffer = ByteBuffer.allocateDirect(bufLen);
                videoFormat = new ImgBufFormat(3, width, height, 0);
                videoSrcPin.onFormatChanged(videoFormat);
            } else if (videoFormat.width != width || videoFormat.height != height) {
                // The shared format object is changed in place and announced again, so downstream
                // sees the new size before the next frame.
                videoFormat.width = width;
                videoFormat.height = height;
                videoSrcPin.onFormatChanged(videoFormat);
                videoBuffer.clear();
                videoBuffer = ByteBuffer.allocateDirect(bufLen);
            }

            // clear resets the position, put copies the source's remaining bytes and advances both
            // buffers, and rewind returns to 0 so the consumer reads from the start.
            videoBuffer.clear();
            videoBuffer.put(byteBuf);
            videoBuffer.rewind();
            // Every frame wraps the same videoBuffer, so its contents are overwritten by the next
            // received frame.
            ImgBufFrame img = new ImgBufFrame(videoFormat, videoBuffer, 0);
            // A frame is built even with no downstream connection, but it is dropped unless the
            // pin is connected.
            if (videoSrcPin.isConnected()) {
                videoSrcPin.onFrameAvailable(img);
            }
        }
    }

    public void onAudioFrame(ByteBuffer byteBuffer, int len, long timestamp) {
        if (connected) {
            // The format is announced once, just before the first forwarded audio frame.
            if (!audioFormatSent) {
                audioSrcPin.onFormatChanged(recvAudioFormat);
                audioFormatSent = true;
            }

            // The caller's buffer is wrapped directly, without a copy into a local buffer.
            AudioBufFrame audioBufFrame = new AudioBufFrame(recvAudioFormat, byteBuffer, timestamp);
            // Frames are dropped while paused or while the pin has no downstream connection.
            if (audioSrcPin.isConnected() && !paused) {
                audioSrcPin.onFrameAvailable(audioBufFrame);
            }
        }
    }

    /////////////////////////////////////////////////////////////////////
    //RTC Property Method
    ////////////////////////////////////////////////////////////////////

    /**
     * 获取RTC版本
     */
    public String getRTCVersion() {
        // Each property method returns a default after release: "None" here, null for stats, 0 for
        // counters, and nothing happens for mute and volume.
        if(nativeHandle == INVALID_HANDLE) {
            return "None";
        }
        return getRTCVersion(nativeHandle);
    }

    /**
     * 获取所有采集数据
     */
    public MediaStatsInfo getMediaStatsInfo() {
        if(nativeHandle == INVALID_HANDLE) {
            return null;
        }
        return getMediaStatsInfo(nativeHandle);
    }

    /**
     * 静音
     */
    public void setRecMute(boolean isMuted) {
        if(nativeHandle == INVALID_HANDLE) {
            return;
        }
        setRecMute(nativeHandle, isMuted);
    }

    /**
     * 设置音量的大小
     */
    public void setRecVoiceVolume(float rate) {
        if(nativeHandle == INVALID_HANDLE) {
            return;
        }
        setRecVoiceVolume(nativeHandle, rate);
    }

    // Property Type
    private static final int PROP_VIDEO_SEND_BYTE = 1;
    /**
     * Each getter below passes exactly one of these ids to getConnectPropertyLongValue.
     */
    private static final int PROP_AUDIO_SEND_BYTE = 2;
    private static final int PROP_VIDEO_RECV_BYTE = 3;
    private static final int PROP_AUDIO_RECV_BYTE = 4;
    private static final int PROP_VIDEO_SEND_LOST = 5;
    private static final int PROP_AUDIO_SEND_LOST = 6;
    private static final int PROP_VIDEO_RECV_LOST = 7;
    private static final int PROP_AUDIO_RECV_LOST = 8;

    /**
     * 发送视频总字节数
     */
    public long getVideoSendByte() {
        if(nativeHandle == INVALID_HANDLE) {
            return 0;
        }
        return getConnectPropertyLongValue(nativeHandle, PROP_VIDEO_SEND_BYTE);
    }

    /**
     * 发送音频总字节数
     */
    public long getAudioSendByte() {
        if(nativeHandle == INVALID_HANDLE) {
            return 0;
        }
        return getConnectPropertyLongValue(nativeHandle, PROP_AUDIO_SEND_BYTE);
    }

    /**
     * 接收视频总字节数
     */
    public long getVideoRecvByte() {
        if(nativeHandle == INVALID_HANDLE) {
            return 0;
        }
        return getConnectPropertyLongValue(nativeHandle, PROP_VIDEO_RECV_BYTE);
    }

    /**
     * 接收音频总字节数
     */
    public long getAudioRecvByte() {
        if(nativeHandle == INVALID_HANDLE) {
            return 0;
        }
        return getConnectPropertyLongValue(nativeHandle, PROP_AUDIO_RECV_BYTE);
    }

    public long getVideoSendLost() {
        if(nativeHandle == INVALID_HANDLE) {
            return 0;
        }
        return getConnectPropertyLongValue(nativeHandle, PROP_VIDEO_SEND_LOST);
    }

    public long getAudioSendLost() {
        if(nativeHandle == INVALID_HANDLE) {
            return 0;
        }
        return getConnectPropertyLongValue(nativeHandle, PROP_AUDIO_SEND_LOST);
    }

    public long getVideoRecvLost() {
        if(nativeHandle == INVALID_HANDLE) {
            return 0;
        }
        return getConnectPropertyLongValue(nativeHandle, PROP_VIDEO_RECV_LOST);
    }

    public long getAudioRecvLost() {
        if(nativeHandle == INVALID_HANDLE) {
            return 0;
        }
        return getConnectPropertyLongValue(nativeHandle, PROP_AUDIO_RECV_LOST);
    }

    //////////////////////////////////////////////////////////////////////////
    //Native Methods
    ////////////////////////////////////////////////////////////////////////////
    private native long createWrapper();
    private native void release(long instance);

    private native int init1(long instance,
                          String serverHost, boolean serverIsIp, boolean useUDP, int width,
                          int height, int fps, int bitrate, int sampleRate,
                          String turnUri, String turnUser, String turnPassword, int encodeMode);

    private native int uninit1(long instance);

    private native int register1(long instance, String userid, String domain, String token);

    private native int unregister1(long instance);

    private native int startCall1(long instance, String number, String callId);

    private native int stopCall1(long instance);

    private native int answerCall1(long instance);

    private native int rejectCall1(long instance);

    private native int sendAudio1(long instance, ByteBuffer audioData, int audioSize);

    private native int sendAudio(long instance, short[] audioData, int audioSize);

    private native int sendVideo1(long instance,
                                 ByteBuffer frame,
                                 int width,
                                 int height,
                                 int x,
                                 int outWidth,
                                 int outHeight,
                                 boolean needMirror);

    public native int initializeAndroidGlobals1(long instance,
                                               Object appContext,
                                               boolean encoderVP8,
                                               boolean decoderVP8,
                                               boolean enableCamera);

    ///////////////////////////////////////////////////////////////////////
    //Property Methods
    /////////////////////////////////////////////////////////////////////////
    private native MediaStatsInfo getMediaStatsInfo(long instance);

    private native long getConnectPropertyLongValue(long instance, int prop);

    private native String getRTCVersion(long instance);

    private native void setRecVoiceVolume(long instance, float volume);

    private native void setRecMute(long instance, boolean isMute);

    /**
     * Called from onEvent and onAuthFailed; status arguments are the native codes that passed
     * onEvent's filter, and onIncomingCall gets the event's reason string.
     */
    public interface RTCEngineEventListener {
        void onRegister(int status);
        void onUnregister(int status);
        void onCallStart(int status);
        void onCallStop(int status);
        void onIncomingCall(String caller);
        void onServiceError();
        void onDataChannelConnectChange(int status);
        void onAuthFailed();
    }

    /////////////////////////////////////////////////////////////////////////
    //Model
    ///////////////////////////////////////////////////////////////////////////
    public static class MediaStatsInfo {
        /**
         * Instances come back from the native getMediaStatsInfo; byte totals are long, and loss
         * counts are int.
         */
        public long videoSendBytes;
        public long videoRecvBytes;
        public long audioSendBytes;
        public long audioRecvBytes;
        public int videoSendLost;
        public int videoRecvLost;
        public int audioSendLost;
        public int audioRecvLost;
    }
}
