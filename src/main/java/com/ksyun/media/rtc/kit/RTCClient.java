/*
 * Manages a real-time call session through a state machine held in an atomic integer. registerRTC
 * fetches credentials over HTTPS, then RegisterResponseListener initializes and registers the
 * wrapped engine on a single-thread executor, and engine callbacks such as onRegister, onCallStart
 * and onCallStop move the state and post results. startCall first queries a call domain over
 * HTTPS, and StartCallResponseListener then asks the engine to dial. Each outcome goes through
 * sendMessage to a main-looper handler that routes negative codes to the error listener, positive
 * ones to the event listener, and some to the status listener. Network changes tear the session
 * down and re-register it, and remote video and audio arrive through two sink pins that feed the
 * preview source pin and periodic media stats.
 */
package com.ksyun.media.rtc.kit;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.ksyun.media.rtc.network.RtcSdkManager;
import com.ksyun.media.rtc.stats.StatsReporter;
import com.ksyun.media.streamer.capture.ImgTexSrcPin;
import com.ksyun.media.streamer.framework.AudioBufFormat;
import com.ksyun.media.streamer.framework.AudioBufFrame;
import com.ksyun.media.streamer.framework.ImgBufFormat;
import com.ksyun.media.streamer.framework.ImgBufFrame;
import com.ksyun.media.streamer.framework.ImgTexFormat;
import com.ksyun.media.streamer.framework.SinkPin;
import com.ksyun.media.streamer.util.gles.GLRender;
import com.ksyun.media.streamer.util.https.HttpResponseListener;
import com.ksyun.media.streamer.util.https.KsyHttpConnection;
import com.ksyun.media.streamer.util.https.KsyHttpResponse;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * RTC连麦客户端管理类
 */
public class RTCClient implements RtcWrapper.RTCEngineEventListener {
    private static String TAG = "RTCClient";
    private static final String CALL_QUERY_URL_PREFIX = "https://rtc.example:6001/querydomain?sipuid=";
    private static final boolean ENABLED = true;
    /**
     * The states are ordered: startCall, stopCall, onNetworkChanged and the retry runnable compare
     * them with < and >=, so a new state must be placed by its value, not just added.
     */
    private static final int STATE_IDLE = 0;            //idle
    private static final int STATE_REGISTERING = 1;     //register
    /**
     * Shares the value 1 with STATE_REGISTERING, so the registerRTC check for a registration
     * already under way matches it; the state becomes 1 once register() succeeds on the executor.
     */
    private static final int STATE_REGISTER_READY = 1;  //register ready
    private static final int STATE_REGISTERED = 2;      //register finish
    private static final int STATE_UNREGISTERING = 3;   //unRegister
    private static final int STATE_CALLING = 4;         //call on
    private static final int STATE_INCOMING = 5;        //call incoming
    private static final int STATE_IN_CALL = 6;         //call chatting
    private static final int STATE_ENDING = 7;

    /**
     * Events are positive and the RTC_ERROR codes are negative; EventHandler picks the listener by
     * the sign of the message code, so the two sets must keep opposite signs.
     */
    public static final int RTC_EVENT_REGISTED = 1;         //被注册事件
    public static final int RTC_EVENT_UNREGISTED = 2;       //取消注册事件
    public static final int RTC_EVENT_STARTED = 3;          //开关互动事件
    public static final int RTC_EVENT_STOPPED = 4;          //停止互动事件
    public static final int RTC_EVENT_CALL_COMMING = 5;     //呼叫来临事件

    public static final int RTC_ERROR_AUTH_FAILED = -1;              //rtc 信息认证失败  errorCode为错误码
    public static final int RTC_ERROR_REGISTED_FAILED = -2;          //rtc 注册失败 errorCode为错误码 参考rtc native错误码
    public static final int RTC_ERROR_STARTED_FAILED = -3;           //rtc 互动开启失败 errorCode为错误码 参考rtc native错误码
    public static final int RTC_ERROR_SERVER_ERROR = -4;             //rtc 服务器错误 断开连接
    public static final int RTC_ERROR_CONNECT_FAIL = -5;             //rtc 互动中途网络断开

    //接口返回码
    public static final int RTC_RESPOSE_SUCCESS = 200;                         //成功
    //rtc客户端错误码
    public static final int RTC_RESPOSE_ERROR_REGISTER_AUTH_FAILED = -1001;         //rtc认证失败
    public static final int RTC_RESPOSE_ERROR_REGISTER_AUTH_PARSE_FAILED = -1002;   //rtc认证失败，返回json解析失败 或者返回数据为空
    public static final int RTC_RESPOSE_ERROR_STARTED_FAILED_PARSE_FAILED = -1003;  //rtc开启互动失败，返回json解析失败 或者返回数据为空
    public static final int RTC_RESPOSE_ERROR_CALL_BREAK = -1004;                   //rtc断开连接
    public static final int RTC_RESPOSE_ERROR_CALL_TIME_OUT = -1005;                //rtc中途网络异常断开

    //rtc服务器错误码
    public static final int RTC_RESPOSE_ERROR_NO_USER_ = 404;                   //服务器没有对应用户
    /**
     * onCallStart redials once, at once, on this code while the call is still wanted.
     */
    public static final int RTC_RESPOSE_ERROR_TIMER_OUT_ = 408;                 //服务器互动响应超时
    public static final int RTC_RESPOSE_ERROR_USER_NO_ONLINE = 420;             //对端用户不在线
    public static final int RTC_RESPOSE_ERROR_NETWORK_DISCONNECT = 477;         //服务器网络中断
    /**
     * onCallStart redials on this code every 2000 ms, up to MAX_RETRY_COUNT times, before it
     * reports failure.
     */
    public static final int RTC_RESPOSE_ERROR_CAN_NOT_CONNECT_CALLEE = 486;     //对端推流失败,无法建立互动,请稍后重试
    public static final int RTC_RESPOSE_ERROR_SERVER_ERROR = 500;               //sip服务器内部错误
    public static final int RTC_RESPOSE_ERROR_SERVER_TIMEOUT = 504;             //服务端互动超时错误

    public static final int RTCErrorWarn = 100;
    public static final int RTCErrorBusy = 101;
    public static final int RTCErrorNone = 0;
    public static final int RTCErrorFatal = -1;
    public static final int RTCErrorUnknown = -2;
    public static final int RTCErrorInvalidParam = -3;
    public static final int RTCErrorSDKFail = -4;
    public static final int RTCErrorNotSupport = -5;
    public static final int RTCErrorInvalidState = -6;
    public static final int RTCErrorLackOfResource = -7;

    /**
     * Called on the main looper with an RTC_EVENT code; arg is null, an Integer engine result, or
     * the caller name for RTC_EVENT_CALL_COMMING.
     */
    public interface RTCEventChangedListener {
        void onEventChanged(int event, Object arg);
    }

    /**
     * errorCode is 0 when the error was posted without a code, as after a service failure or a
     * lost connection.
     */
    public interface RTCErrorListener {
        void onError(int errorType, int errorCode);
    }

    /**
     * Derived from the same messages: connected only on RTC_EVENT_STARTED; disconnected on
     * register failure, unregister, stop, server error and connection loss.
     */
    public interface RTCStatusChangedListener {
        void onRTCConnected();
        void onRTCDisConnected();
    }

    public interface RTCRemoteFormatChanged {
        void onFormatChanged();
    }

    /**
     * @param context    The Android Context
     * @param previewGLRender Your preview GLRender
     */
    public RTCClient(Context context, GLRender previewGLRender) {
        // The engine's audio and video source pins are connected to this client's sink pins here;
        // the video link is cut on stop or unregister and restored by a successful onCallStart.
        this.context = context;
        rtcWrapper = new RtcWrapper();
        rtcIO = new RTCIO(previewGLRender, rtcWrapper);
        // Bound to the main looper, so every listener callback runs on the main thread whatever
        // thread posted it.
        handler = new EventHandler(this, Looper.getMainLooper());
        rtcWrapper.registerEventListener(this);
        registerListener = new RegisterResponseListener();
        startCallListener = new StartCallResponseListener();
        videoSinkPin = new VideoSinkPin();
        rtcVersion = rtcWrapper.getRTCVersion();
        audioSinkPin = new AudioSinkPin();
        rtcWrapper.getAudioSrcPin().connect(audioSinkPin);
        rtcWrapper.getVideoSrcPin().connect(videoSinkPin);
    }

    public RTCIO getRTCIO() {
        return rtcIO;
    }

    public boolean getRTCChating() {
        // True only between a successful onCallStart and the next stop, unregister or network
        // teardown; ENDING already counts as not chatting.
        return state.get() == STATE_IN_CALL;

    }

    /**
     * 当前RTC分辨率
     */
    public int getRTCTargetWidth() {
        // Zero until a preview size and scale have been applied; see setRTCResolutionScale.
        return targetWidth;
    }

    public int getRTCTargetHeight() {
        return targetHeight;
    }

    /**
     * 是否开启聊天室
     */
    public void openChattingRoom(boolean open) {
        this.chattingRoomOpen = open;
    }

    public boolean getChattingRoomOpen() {
        return this.chattingRoomOpen;
    }

    /**
     * rtc事件状态
     */
    public void setRTCEventListener(RTCClient.RTCEventChangedListener listener) {
        this.eventListener = listener;
    }

    /**
     * rtc错误回调
     */
    public void setRTCErrorListener(RTCClient.RTCErrorListener listener) {
        this.errorListener = listener;
    }

    /**
     * RTC状态监听
     */
    public void setRTCStatusChangedListener(RTCClient.RTCStatusChangedListener listener) {
        statusListener = listener;
    }

    /**
     * rtc返回分辨率变化
     */
    public void setRTCRemoteFormatChanged(RTCClient.RTCRemoteFormatChanged listener) {
        remoteFormatListener = listener;
    }


    /**
     * All three are required, and registerRTC checks them again; uri and authString build the auth
     * URL, and uid is sent with every stats report.
     */
    public void setRTCAuthInfo(String uri, String authString, String uid) {
        if (TextUtils.isEmpty(uri)) {
            throw new IllegalArgumentException("uri is empty");
        }
        if (TextUtils.isEmpty(authString)) {
            throw new IllegalArgumentException("authString is empty");
        }
        if (TextUtils.isEmpty(uid)) {
            throw new IllegalArgumentException("uid is empty");
        }
        this.authUri = uri;
        this.authString = authString;
        this.uid = uid;
    }

    /**
     * 设置唯一名字后缀
     */
    public void setRTCUniqueName(String uniqueName) {
        if (TextUtils.isEmpty(uniqueName)) {
            throw new IllegalArgumentException("name is empty");
        }
        // Appended to the call name in the domain query and in the dial target, and stripped from
        // incoming caller names by parseCallerName.
        this.uniqueName = uniqueName;
    }

    /**
     * 设置RtcMode
     */
    public void setRTCMode(int mode) {
        // The accepted range is 0 to 2; mode 1 also turns on the third flag passed to the engine
        // init, and the value is sent with register stats.
        if (mode < 0 || mode > 2) {
            throw new IllegalArgumentException("rtc mode is invalied");
        }
        this.rtcMode = mode;
    }

    public void setRTCVideoEncodeMode(int mode) {
        // The accepted range is 0 to 3; the value is passed last to the engine init.
        if (mode < 0 || mode > 3) {
            throw new IllegalArgumentException("rtc encode mode is invalied");
        }
        this.videoEncodeMode = mode;
    }

    public void setRTCFps(int fps) {
        if (fps <= 0) {
            throw new IllegalArgumentException("the fps must > 0");
        }
        this.fps = fps;
    }

    public void setRTCVideoBitrate(int Bs) {
        if (Bs <= 0) {
            throw new IllegalArgumentException("the VideoBitrate must > 0");
        }
        videoBitrate = Bs;
    }

    public void setRTCKVideoBitrate(int Kbs) {
        // Converts at 1024 per unit, so 600 becomes 614400; 0 or a negative value fails in
        // setRTCVideoBitrate.
        setRTCVideoBitrate(Kbs * 1024);
    }

    public void setAudioSampleRate(int rate) {
        // Used only for the default mono output format built by startCall and for stats; the
        // engine init uses initSampleRate instead.
        this.audioSampleRate = rate;
    }

    public void setAudioOutForamt(AudioBufFormat audioOutFormat) {
        // Also pushed to the engine at once so that received audio matches it; startCall then
        // skips building its default format.
        this.audioOutFormat = audioOutFormat;
        rtcWrapper.onRecvAudioFormatChanged(audioOutFormat);
    }

    public void setRTCResolutionScale(float scale) {
        // Targets are the scaled preview size rounded up to a multiple of 8. A 1280x720 preview at
        // 0.5 gives 640x360, and a 540-high preview at 0.5 gives 270, which rounds up to 272.
        if (scale <= 0 || scale > 1) {
            throw new IllegalArgumentException("the scale must > 0 & <= 1");
        }
        this.resolutionScale = scale;
        targetWidth = roundUp((int) (previewWidth * resolutionScale), 8);
        targetHeight = roundUp((int) (previewHeight * resolutionScale), 8);
    }

    public void setPreviewResolution(int width, int height) {
        previewWidth = width;
        previewHeight = height;
        // Targets are computed here only the first time; once they are non-zero, a later preview
        // change keeps the old targets until setRTCResolutionScale is called again.
        if (targetHeight == 0 || targetWidth == 0) {
            setRTCResolutionScale(resolutionScale);
        }
    }

    public void setRecMute(boolean isMute) {
        rtcWrapper.setRecMute(isMute);
    }

    public void setRecVoiceVolume(float volume) {
        rtcWrapper.setRecVoiceVolume(volume);
    }

    public ImgTexFormat getRemoteImgFormat() {
        return remoteImgFormat;
    }

    public void registerRTC() {
        // Only IDLE proceeds: a registered or registering client returns quietly, and any other
        // state throws.
        if (TextUtils.isEmpty(authUri) || TextUtils.isEmpty(authString) || TextUtils.isEmpty(uid)) {
            throw new IllegalArgumentException("you must set AuthUri AuthString and uid before registerRTC");
        }

        if (state.get() == STATE_REGISTERED || state.get() == STATE_REGISTER_READY) {

            if (state.get() == STATE_REGISTERED) Log.d(TAG, "have registed");
            else Log.d(TAG, "now is registing please wait");
            return;
        }

        if (state.get() != STATE_IDLE) {
            throw new IllegalStateException("Call registerRtc on invalid state:" + state.get());
        }

        // From here on, network changes trigger onNetworkChanged, which tears the session down and
        // re-registers.
        RtcSdkManager.getInstance().addNetworkListener(networkListener);

        // Covers a preview size set after the targets were computed, or targets never computed;
        // with no preview size the targets stay 0.
        if (targetWidth == 0 || targetHeight == 0) {
            setRTCResolutionScale(resolutionScale);
        }
        String url = authUri + "/auth?" + authString;
        url = appendClientInfo(url);
        Log.d(TAG, "registerRTC url:" + url);
        // A previous auth request is detached from its listener before it is cancelled, so its
        // reply can no longer reach RegisterResponseListener.
        if (registerConnection != null) {
            registerConnection.setListener(null);
            registerConnection.cancelHttpRequest();
            registerConnection = null;
        }
        registerConnection = new KsyHttpConnection();
        registerConnection.setListener(registerListener);
        // The read and connect timeouts are both 5000 ms.
        registerConnection.setTimeout(5000);
        registerConnection.setConnectTimeout(5000);
        registerConnection.performHttpsRequest(url);
    }

    public void unRegisterRTC() {
        // Allowed from REGISTERED and from any call state; IDLE, REGISTERING and UNREGISTERING
        // throw.
        if (state.get() == STATE_REGISTERED || state.get() == STATE_INCOMING ||
                state.get() == STATE_CALLING || state.get() == STATE_IN_CALL || state.get() == STATE_ENDING) {
        } else {
            throw new IllegalStateException("Call unRegisterRtc on invalid state:" + state.get());
        }
        // Pending redials and the retry budget are cleared first, so nothing dials again after the
        // engine is torn down.
        handler.removeCallbacks(retryCallRunnable);
        retryCount = 0;
        RtcSdkManager.getInstance().removeNetworkListener(networkListener);
        callActive = false;
        // A domain query still in flight would otherwise start a call after unregistering.
        if (callConnection != null) {
            callConnection.setListener(null);
            callConnection.cancelHttpRequest();
            callConnection = null;
        }
        // Engine teardown runs on the executor behind any queued engine work; the state passes
        // through UNREGISTERING to IDLE before RTC_EVENT_UNREGISTED is posted with the uninit
        // result.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "unRegisterRTC");
                rtcWrapper.unregister();
                state.set(STATE_UNREGISTERING);
                int errorCode = rtcWrapper.uninit();
                state.set(STATE_IDLE);
                rtcWrapper.getVideoSrcPin().disconnect(videoSinkPin, false);
                sendMessage(RTC_EVENT_UNREGISTED, errorCode);
                StatsReporter.getInstance().reportUnregister(uid, errorCode);
            }
        });
    }

    public void startCall(String callName) {
        // An empty name throws IllegalStateException rather than IllegalArgumentException.
        if (TextUtils.isEmpty(callName)) {
            throw new IllegalStateException("the call name must not be null");
        }
        // Any state from REGISTERED upward is accepted, so a redial can be issued while a call is
        // still being set up.
        if (state.get() < STATE_REGISTERED) {
            throw new IllegalStateException("Call startCall on invalid state:" + state.get());
        }
        // Marks the call as wanted; onCallStart, onRegister and the response listener read this
        // flag to decide whether to redial.
        callActive = true;
        handler.removeCallbacks(retryCallRunnable);
        // When setAudioOutForamt has not set a format, a mono format at audioSampleRate is built
        // and given to the engine, for example 1 channel at 16000 Hz.
        if (audioOutFormat == null) {
            audioOutFormat = new AudioBufFormat(1, audioSampleRate, 1);
            rtcWrapper.onRecvAudioFormatChanged(audioOutFormat);
        }
        this.callName = callName;
        //开启互动前先要查询域名
        if (callConnection != null) {
            callConnection.setListener(null);
            callConnection.cancelHttpRequest();
            callConnection = null;
        }
        // The query key is the call name followed by the unique suffix, the same string
        // StartCallResponseListener later dials.
        String url = CALL_QUERY_URL_PREFIX + this.callName + uniqueName;
        url = appendClientInfo(url);
        Log.d(TAG, "startCall url:" + url);
        callConnection = new KsyHttpConnection();
        callConnection.setListener(startCallListener);
        callConnection.setTimeout(5000);
        callConnection.setConnectTimeout(5000);
        callConnection.performHttpsRequest(url);
    }

    public void stopCall() {
        // Allowed only in IN_CALL or ENDING.
        if (state.get() < STATE_IN_CALL) {
            throw new IllegalStateException("Call stopCall on invalid state:" + state.get());
        }
        callActive = false;
        // A negative engine result ends the call at once and posts RTC_EVENT_STOPPED; otherwise
        // the state waits in ENDING for onCallStop.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "stop call");
                int errorCode = rtcWrapper.stopCall();
                if (errorCode < 0) {
                    state.set(STATE_REGISTERED);
                    rtcWrapper.getVideoSrcPin().disconnect(videoSinkPin, false);
                    sendMessage(RTC_EVENT_STOPPED, errorCode);
                    StatsReporter.getInstance().reportStopCall(uid, callName, errorCode);
                } else {
                    state.set(STATE_ENDING);
                }
            }
        });
    }

    /**
     * 接听接口
     */
    public void answerCall() {
        // Allowed while a call is incoming, calling or in progress; the engine result goes only to
        // stats, and state changes come through engine callbacks.
        if (state.get() != STATE_INCOMING && state.get() != STATE_IN_CALL && state.get() != STATE_CALLING) {
            throw new IllegalStateException("Call answerCall on invalid state:" + state.get());
        }
        executor.submit(new Runnable() {
            @Override
            public void run() {
                int errorCode = rtcWrapper.answerCall();
                StatsReporter.getInstance().reportAnswerCall(uid, callName, errorCode);
            }
        });
    }

    /**
     * 拒绝接口
     */
    public void rejectCall() {
        // Only an incoming call can be rejected; as with answerCall, the outcome goes only to
        // stats.
        if (state.get() != STATE_INCOMING) {
            throw new IllegalStateException("Call rejectCall on invalid state:" + state.get());
        }
        executor.submit(new Runnable() {
            @Override
            public void run() {
                int errorCode = rtcWrapper.rejectCall();
                StatsReporter.getInstance().reportRejectCall(uid, callName, errorCode);
            }
        });
    }

    public void release() {
        // Nulling the handler makes sendMessage drop every later message, including those posted
        // by tasks still on the executor.
        callActive = false;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        RtcSdkManager.getInstance().removeNetworkListener(networkListener);

        // The listener is detached before the engine is released, so no callback reaches this
        // client during teardown; shutdown lets this queued task run, but later submit calls throw
        // RejectedExecutionException.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                rtcWrapper.registerEventListener(null);
                rtcWrapper.release();
            }
        });
        // Both HTTP requests lose their listeners before they are cancelled, so neither reply runs
        // after release.
        if (registerConnection != null) {
            registerConnection.setListener(null);
            registerConnection.cancelHttpRequest();
        }

        if (callConnection != null) {
            callConnection.setListener(null);
            callConnection.cancelHttpRequest();
        }
        executor.shutdown();
    }


    @Override
    public void onRegister(int resCode) {
        Log.d(TAG, "onRegister status:" + resCode);
        // A successful register that arrives during a call is handled like a failure: the engine
        // is uninitialized on the executor and the state returns to IDLE.
        if (resCode != RTC_RESPOSE_SUCCESS || state.get() == STATE_IN_CALL) {
            Log.d(TAG, "onRegister failed " + resCode + " or duplicate");
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    rtcWrapper.uninit();
                    state.set(STATE_IDLE);
                    sendMessage(RTC_ERROR_REGISTED_FAILED, resCode);
                }
            });
        } else {
            state.set(STATE_REGISTERED);
            sendMessage(RTC_EVENT_REGISTED, null);
            // When this register came from a network change and a call is still wanted, the call
            // is redialed with the saved name; the pending flag is cleared either way.
            if (reRegisterPending && callActive) {
                reRegisterPending = false;
                startCall(callName);
            } else {
                reRegisterPending = false;
            }
        }
        StatsReporter.getInstance().reportRegister(uid, authString, rtcMode, audioSampleRate, fps, targetWidth, targetHeight, videoBitrate, videoBitrate,rtcVersion, resCode);
    }

    @Override
    public void onUnregister(int resCode) {
        Log.d(TAG, "onUnregister status:" + resCode);
        // Only posts and reports; the state is not changed here.
        sendMessage(RTC_EVENT_UNREGISTED, resCode);
        StatsReporter.getInstance().reportUnregister(uid,resCode);
    }

    @Override
    public void onCallStart(int resCode) {
        Log.d(TAG, "onCallStart status:" + resCode);

        // Success cancels pending retries and resets the retry budget. callActive is cleared
        // because the call no longer needs retrying.
        if (resCode == RTC_RESPOSE_SUCCESS) {
            // The handler is null after release, so each use of it here is guarded.
            if (handler != null) {
                handler.removeCallbacks(retryCallRunnable);
            }
            retryCount = 0;
            callActive = false;
            state.set(STATE_IN_CALL);
            // Reconnecting the video pin lets remote frames reach VideoSinkPin and the preview
            // source.
            rtcWrapper.getVideoSrcPin().connect(videoSinkPin);
            sendMessage(RTC_EVENT_STARTED, null);
        } else {
            boolean notify = true;
            // A 408 while the call is wanted redials once, at once: startCall sets callActive, and
            // clearing it right after makes a second 408 fall through to the failure report.
            if (resCode == RTC_RESPOSE_ERROR_TIMER_OUT_ && callActive) {
                notify = false;
                startCall(callName);
                callActive = false;
            } else if (resCode == RTC_RESPOSE_ERROR_CAN_NOT_CONNECT_CALLEE && callActive) {
                if (retryCount < MAX_RETRY_COUNT) {
                    retryCount++;
                    if (handler != null) {
                        notify = false;
                        handler.postDelayed(retryCallRunnable, 2000);
                    }
                }
            } else if (resCode == 503 && callActive) {
                notify = false;
            }

            // Reporting a failure resets the retry budget, drops the wanted flag and returns to
            // REGISTERED before RTC_ERROR_STARTED_FAILED is posted.
            if (notify) {
                retryCount = 0;
                callActive = false;
                state.set(STATE_REGISTERED);
                sendMessage(RTC_ERROR_STARTED_FAILED, resCode);
            }
        }
        StatsReporter.getInstance().reportStartCall(uid,callName,resCode);
    }

    @Override
    public void onCallStop(int resCode) {
        Log.d(TAG, "onCallStop status:" + resCode);
        // Any stop, local or remote, ends the call and returns to REGISTERED; this also completes
        // a stopCall that left the state in ENDING.
        callActive = false;
        state.set(STATE_REGISTERED);
        rtcWrapper.getVideoSrcPin().disconnect(videoSinkPin, false);
        sendMessage(RTC_EVENT_STOPPED, resCode);
        StatsReporter.getInstance().reportStopCall(uid,callName,resCode);
    }

    @Override
    public void onIncomingCall(String caller) {
        // The posted name keeps the unique suffix, while parseCallerName stores the stripped name
        // in callName for stats.
        String name = parseCallerName(caller);
        state.set(STATE_INCOMING);
        sendMessage(RTC_EVENT_CALL_COMMING, name);
    }

    @Override
    public void onServiceError() {
        // While in a call, stopCall queues an engine stop; the video link is cut and the error is
        // posted without a code, so the error listener gets 0.
        if (state.get() == STATE_IN_CALL) {
            stopCall();
        }
        rtcWrapper.getVideoSrcPin().disconnect(videoSinkPin, false);
        sendMessage(RTC_ERROR_SERVER_ERROR, null);
        StatsReporter.getInstance().reportCallError(uid, callName, RTC_RESPOSE_ERROR_CALL_BREAK);
    }

    @Override
    public void onDataChannelConnectChange(int status) {
        // Handled like onServiceError, but posted as RTC_ERROR_CONNECT_FAIL and reported with the
        // client code -1005; the status argument is not used.
        if (state.get() == STATE_IN_CALL) {
            stopCall();
        }
        rtcWrapper.getVideoSrcPin().disconnect(videoSinkPin, false);
        sendMessage(RTC_ERROR_CONNECT_FAIL, null);
        StatsReporter.getInstance().reportCallError(uid, callName, RTC_RESPOSE_ERROR_CALL_TIME_OUT);
    }

    @Override
    public void onAuthFailed() {
        sendMessage(RTC_ERROR_AUTH_FAILED, RTC_RESPOSE_ERROR_REGISTER_AUTH_FAILED);
        StatsReporter.getInstance().reportRegister(uid, authString, rtcMode, audioSampleRate, fps, targetWidth, targetHeight, videoBitrate, videoBitrate,rtcVersion,RTC_RESPOSE_ERROR_REGISTER_AUTH_FAILED);
    }

    private int roundUp(int value, int alignment) {
        // Integer ceiling to a multiple: a value of 270 with alignment 8 gives (277/8)*8 = 272,
        // and a multiple such as 360 stays unchanged.
        return ((value + alignment - 1) / alignment) * alignment;
    }

    private void onAuthParseFailed() {
        Log.e(TAG, "RTC auth parse failed ");
        sendMessage(RTC_ERROR_AUTH_FAILED, RTC_RESPOSE_ERROR_REGISTER_AUTH_PARSE_FAILED);
        StatsReporter.getInstance().reportRegister(uid, authString, rtcMode, audioSampleRate, fps, targetWidth, targetHeight, videoBitrate, videoBitrate,rtcVersion,RTC_RESPOSE_ERROR_REGISTER_AUTH_PARSE_FAILED);
    }

    /**
     * needUninit is false when the globals setup failed, since the engine init had not run; the
     * state returns to IDLE either way.
     */
    private void onRegisterInitFailed(int errorCode, boolean needUninit) {
        Log.d(TAG, "regist init failed " + errorCode + " needUnit:" + needUninit);
        if (needUninit) {
            rtcWrapper.uninit();
        }
        state.set(STATE_IDLE);
        sendMessage(RTC_ERROR_REGISTED_FAILED, errorCode);
        StatsReporter.getInstance().reportRegister(uid, authString, rtcMode, audioSampleRate, fps, targetWidth, targetHeight, videoBitrate, videoBitrate,rtcVersion, errorCode);
    }

    private static class EventHandler extends Handler {
        /**
         * Held weakly so messages still queued do not keep a discarded client alive; once the
         * reference is cleared, messages are dropped.
         */
        private final WeakReference<RTCClient> weakRtcMgt;

        public EventHandler(RTCClient client, Looper looper) {
            super(looper);
            weakRtcMgt = new WeakReference<RTCClient>(client);
        }

        @Override
        public void handleMessage(Message msg) {
            RTCClient rtcMgt = weakRtcMgt.get();
            if (rtcMgt == null) {
                return;
            }

            // Negative codes go to the error listener with their Integer payload, or 0 when none
            // was sent; positive codes go to the event listener; code 0 reaches neither.
            if (msg.what < 0) {
                if (rtcMgt.errorListener != null) {
                    if (msg.obj != null) {
                        rtcMgt.errorListener.onError(msg.what, (Integer) msg.obj);
                    } else {
                        rtcMgt.errorListener.onError(msg.what, 0);
                    }
                }
            } else if (msg.what > 0) {
                if (rtcMgt.eventListener != null) {
                    rtcMgt.eventListener.onEventChanged(msg.what, msg.obj);
                }
            }
            // Start failures and auth failures have no case here, so they do not call
            // onRTCDisConnected.
            if (rtcMgt.statusListener != null) {
                switch (msg.what) {
                    case RTC_EVENT_REGISTED:
                        break;
                    case RTC_ERROR_REGISTED_FAILED:
                    case RTC_EVENT_UNREGISTED:
                    case RTC_EVENT_STOPPED:
                    case RTC_ERROR_SERVER_ERROR:
                    case RTC_ERROR_CONNECT_FAIL:
                        rtcMgt.statusListener.onRTCDisConnected();
                        break;
                    case RTC_EVENT_STARTED:
                        rtcMgt.statusListener.onRTCConnected();
                }
            }
        }
    }

    private class StartCallResponseListener implements HttpResponseListener {

        @Override
        public void onHttpResponse(KsyHttpResponse httpResponse) {
            String domain = null;
            // A non-200 reply passes its HTTP status to the error listener as the code.
            if (httpResponse.getResponseCode() == RTC_RESPOSE_SUCCESS) {
                try {
                    JSONObject json = new JSONObject(httpResponse.getData());
                    // A missing domain key throws JSONException and is reported as a parse
                    // failure.
                    domain = (String) json.get("domain");
                    // An empty domain is reported like an unreadable reply.
                    if (!TextUtils.isEmpty(domain)) {
                        final String finalDomain = domain;
                        // The outer task only queues the inner one, so the dial runs on the
                        // executor after any work queued in between; a negative result is posted
                        // and the state is left unchanged.
                        executor.submit(new Runnable() {
                            @Override
                            public void run() {
                                executor.submit(new Runnable() {
                                    @Override
                                    public void run() {
                                        int resCode = rtcWrapper.startCall(callName + uniqueName, finalDomain);
                                        if (resCode < 0) {
                                            sendMessage(RTC_ERROR_STARTED_FAILED, resCode);
                                            StatsReporter.getInstance().reportStartCall(uid,callName,resCode);
                                        } else {
                                            // CALLING lasts until onCallStart reports the outcome.
                                            state.set(STATE_CALLING);
                                        }
                                    }
                                });
                            }
                        });
                    } else {
                        // Each failure path clears callActive, so a later engine callback cannot
                        // redial this call.
                        callActive = false;
                        sendMessage(RTC_ERROR_STARTED_FAILED, RTC_RESPOSE_ERROR_STARTED_FAILED_PARSE_FAILED);
                        StatsReporter.getInstance().reportStartCall(uid,callName,RTC_RESPOSE_ERROR_STARTED_FAILED_PARSE_FAILED);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "RTC start call failed ");
                    e.printStackTrace();
                    callActive = false;
                    sendMessage(RTC_ERROR_STARTED_FAILED, RTC_RESPOSE_ERROR_STARTED_FAILED_PARSE_FAILED);
                    StatsReporter.getInstance().reportStartCall(uid,callName,RTC_RESPOSE_ERROR_STARTED_FAILED_PARSE_FAILED);
                }
            } else {
                Log.e(TAG, "RTC start call failed:" + httpResponse.getResponseCode());
                callActive = false;
                sendMessage(RTC_ERROR_STARTED_FAILED, httpResponse.getResponseCode());
                StatsReporter.getInstance().reportStartCall(uid,callName,httpResponse.getResponseCode());
            }
        }
    }

    /**
     * 注册返回监听
     */
    private class RegisterResponseListener implements HttpResponseListener {
        @Override
        public void onHttpResponse(KsyHttpResponse httpResponse) {
            // On a failed auth during a network re-register, registration is retried once at once.
            // The auth error is still reported.
            if (httpResponse.getResponseCode() != RTC_RESPOSE_SUCCESS) {
                // A failed auth during a network re-register calls registerRTC once more;
                // reRegisterRetried blocks a second try until onNetworkChanged clears it.
                if (reRegisterPending && !reRegisterRetried) {
                    reRegisterRetried = true;
                    registerRTC();
                }
                sendMessage(RTC_ERROR_AUTH_FAILED, httpResponse.getResponseCode());
                StatsReporter.getInstance().reportRegister(uid, authString, rtcMode, audioSampleRate, fps, targetWidth, targetHeight, videoBitrate, videoBitrate,rtcVersion, RTC_RESPOSE_ERROR_REGISTER_AUTH_FAILED);
            } else {
                try {
                    // All seven keys must be present or JSONException is raised; only token,
                    // sip_uid and domain are also checked for being empty.
                    JSONObject json = new JSONObject(httpResponse.getData());
                    String pswd = (String) json.get("token");
                    String myID = (String) json.get("sip_uid");
                    String domain = (String) json.get("domain");
                    String turnServer = (String) json.get("turn_server");
                    String turnPort = (String) json.get("turn_port");
                    String turnUser = (String)json.get("turn_user");
                    String turnPassword = (String)json.get("turn_password");
                    // The TURN URI is built as turn:<server>:<port> from the reply fields.
                    final String turn = "turn:" + turnServer + ":" + turnPort;
                    if (TextUtils.isEmpty(pswd) || TextUtils.isEmpty(myID) || TextUtils.isEmpty(domain)) {
                        onAuthParseFailed();
                    } else {
                        // Engine setup runs on the executor in three steps, globals, init and
                        // register, and each stops on a negative result; success leaves the state
                        // at REGISTERING until onRegister.
                        executor.submit(new Runnable() {
                            @Override
                            public void run() {
                                int errorCode = rtcWrapper.initializeAndroidGlobals(context, true, true, false);
                                if (errorCode < 0) {
                                    onRegisterInitFailed(errorCode, false);
                                } else {
                                    // Init takes the computed target size, fps, bitrate and
                                    // initSampleRate; the third flag is true for one device-maker
                                    // string or when rtcMode is 1.
                                    errorCode = rtcWrapper.init("sip:" + domain, true, Build.MANUFACTURER.contains("Xiaomi") || rtcMode == 1, targetWidth, targetHeight, fps, videoBitrate, initSampleRate, turn, turnUser, turnPassword, videoEncodeMode);
                                    if (errorCode < 0) {
                                        onRegisterInitFailed(errorCode, true);
                                    } else {
                                        errorCode = rtcWrapper.register(myID, domain, pswd);
                                        if (errorCode < 0) {
                                            onRegisterInitFailed(errorCode, true);
                                        } else {
                                            state.set(STATE_REGISTERING);
                                        }
                                    }

                                }
                            }
                        });
                    }
                } catch (JSONException e) {
                    onAuthParseFailed();
                }
            }
        }
    }

    private class VideoSinkPin extends SinkPin<ImgBufFrame> {

        @Override
        public void onFormatChanged(Object format) {
            // The remote buffer size becomes a texture format of the same width and height, kept
            // for getRemoteImgFormat and pushed downstream only when the preview source pin is
            // connected.
            ImgBufFormat imgFormat = (ImgBufFormat) format;
            ImgTexSrcPin srcPin = (ImgTexSrcPin) rtcIO.getImgSrcPin();
            remoteImgFormat = new ImgTexFormat(1, imgFormat.width, imgFormat.height);
            if (srcPin.isConnected()) {
                srcPin.onFormatChanged(remoteImgFormat);
            }
            if (remoteFormatListener != null) {
                remoteFormatListener.onFormatChanged();
            }
        }

        @Override
        public void onFrameAvailable(ImgBufFrame frame) {
            ImgTexSrcPin srcPin = (ImgTexSrcPin) rtcIO.getImgSrcPin();
            if (srcPin.isConnected()) {
                // Frames are uploaded with a row stride of width times 4 bytes, four bytes per
                // pixel, so a 640-wide frame uses a 2560-byte stride.
                srcPin.updateFrame(frame.buf, frame.format.width * 4, frame.format.width, frame.format.height);
            }
        }

        @Override
        public void onDisconnect(boolean recursive) {

        }
    }

    /**
     * The defaults hold until set: mode 1, encode mode 0, 15 fps, a bitrate of 600000 and 16000 Hz
     * audio.
     */
    private int rtcMode = 1;
    private int videoEncodeMode = 0;
    private int fps = 15;
    private int videoBitrate = 600000;
    private int audioSampleRate = 16000;
    private AudioBufFormat audioOutFormat;
    /**
     * Zero means not yet computed; registerRTC and setPreviewResolution then derive the targets
     * from the preview size and resolutionScale.
     */
    private int targetWidth = 0;
    private int targetHeight = 0;
    private float resolutionScale = 0.5f;
    private int previewWidth = 0;
    private int previewHeight = 0;
    /**
     * The sample rate passed to the engine init; no method in this class changes it.
     */
    private int initSampleRate = 16000;

    private boolean chattingRoomOpen = false;

    private RTCEventChangedListener eventListener;
    private RTCErrorListener errorListener;
    private RTCStatusChangedListener statusListener;
    private RTCRemoteFormatChanged remoteFormatListener;

    private ImgTexFormat remoteImgFormat;

    private Context context;
    private RtcWrapper rtcWrapper;
    private RTCIO rtcIO;
    private HttpResponseListener registerListener;
    private HttpResponseListener startCallListener;
    private KsyHttpConnection registerConnection;
    private KsyHttpConnection callConnection;
    private String authUri;
    private String authString;
    private String uid;
    private String callName;
    private String uniqueName = "";
    /**
     * Static, so the version read by the most recently constructed client is shared by every
     * instance.
     */
    private static String rtcVersion;

    /**
     * A single thread, so engine calls run one at a time in submit order; release shuts it down.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    private VideoSinkPin videoSinkPin;
    private AudioSinkPin audioSinkPin;

    /**
     * Atomic because it is written by executor tasks, by engine callbacks and by calls from the
     * app.
     */
    private AtomicInteger state = new AtomicInteger(STATE_IDLE);
    private Handler handler;

    private Runnable retryCallRunnable = new Runnable() {
        @Override
        public void run() {
            // Redials only if still registered or further along; after an unregister the state is
            // below REGISTERED and the runnable does nothing.
            if (state.get() >= STATE_REGISTERED) {
                startCall(callName);
            }
        }
    };

    /**
     * callActive means a call is wanted and may be redialed; reRegisterPending means the current
     * registration came from a network change; reRegisterRetried means that registration's one
     * auth retry has been used.
     */
    private boolean callActive = false;
    private boolean reRegisterPending = false;
    private boolean reRegisterRetried = false;
    private final int MAX_RETRY_COUNT = 10;
    /**
     * Counts consecutive 486 redials; it is reset on success, on a reported failure, on unregister
     * and on re-register.
     */
    private int retryCount = 0;

    private RtcSdkManager.NetworkListener networkListener = new RtcSdkManager.NetworkListener() {

        @Override
        public void onNetworkConnected() {
            Log.d(TAG, "onNetworkConnected:" + RtcSdkManager.getInstance().getNetworkType());
            Log.d(TAG, "rtc status:" + state.get() );
            onNetworkChanged();
        }

        @Override
        public void onNetworkTypeChanged() {
            Log.d(TAG, "onNetworkTypeChanged" + RtcSdkManager.getInstance().getNetworkType());
            Log.d(TAG, "rtc status:" + state.get() );
            onNetworkChanged();
        }

        @Override
        public void onNetworkDisconnected() {
            // A lost network only logs; teardown and re-registration wait for the next connect or
            // type change.
            Log.d(TAG, "onNetworkDisconnected");
        }
    };
    /**
     * The presentation time of the last stats report; 0 means no frame has been seen since the
     * last format change or disconnect.
     */
    private long lastAudioPts = 0;


    private void onNetworkChanged() {
        // Skipped only while ENDING, the one state above IN_CALL, so a call that is stopping is
        // not torn down.
        if (state.get() > STATE_IN_CALL)
            return;

        executor.submit(new Runnable() {
            @Override
            public void run() {
                // A live session is torn down the same way as in unRegisterRTC, and registration
                // then starts again from IDLE.
                if (state.get() != STATE_IDLE) {
                    rtcWrapper.unregister();
                    state.set(STATE_UNREGISTERING);
                    int errorCode = rtcWrapper.uninit();
                    state.set(STATE_IDLE);
                    rtcWrapper.getVideoSrcPin().disconnect(videoSinkPin, false);
                    sendMessage(RTC_EVENT_UNREGISTED, errorCode);
                }
                registerRTC();
                // These flags are set after registerRTC starts the auth request; they mark it as a
                // network re-register for RegisterResponseListener and onRegister.
                reRegisterPending = true;
                reRegisterRetried = false;
                retryCount = 0;
            }
        });
    }

    private String parseCallerName(String name) {
        if (name == null) {
            return null;
        }

        int start = 0;
        int end = 0;
        // Takes the text after the last ':' before the first '@': for sip:abc_u@host with suffix
        // _u, fullName is abc_u and callName becomes abc.
        for (int i = 0; i < name.length(); i++) {
            if (name.charAt(i) == ':') {
                start = i + 1;
            }
            if (name.charAt(i) == '@') {
                end = i;
                break;
            }
        }

        // Without an '@', or with nothing between ':' and '@', end is not past start, and the
        // whole input is used as both the name and the return value.
        if (start >= 0 && end < name.length() && start < end) {
            String fullName = name.substring(start, end);
            if (fullName != null) {
                // An empty suffix is skipped because every string contains it, which would give an
                // empty callName.
                if (!uniqueName.isEmpty() && fullName.contains(uniqueName)) {
                    callName = fullName.substring(0, fullName.indexOf(uniqueName));
                } else {
                    callName = fullName;
                }
                return fullName;
            }
        }
        callName = name;
        return name;
    }

    private class AudioSinkPin extends SinkPin<AudioBufFrame> {

        @Override
        public void onFormatChanged(Object object) {
            lastAudioPts = 0;
        }

        @Override
        public void onFrameAvailable(AudioBufFrame frame) {
            // The first frame only seeds the timestamp; a frame with pts 0 leaves it at 0, so the
            // next frame seeds it instead.
            if (lastAudioPts == 0) {
                lastAudioPts = frame.pts;
            } else {
                // report media stats every 5 seconds of audio
                if (frame.pts - lastAudioPts >= 5 * 1000) {
                    // Once 5000 pts units have passed since the last report, the engine's byte and
                    // loss counters are sent to stats and the window restarts at this frame.
                    RtcWrapper.MediaStatsInfo mediaStatsInfo = rtcWrapper.getMediaStatsInfo();
                    if (mediaStatsInfo != null) {
                        StatsReporter.getInstance().reportMediaStats(mediaStatsInfo.videoSendBytes, mediaStatsInfo.audioSendBytes, mediaStatsInfo.videoRecvBytes, mediaStatsInfo.audioRecvBytes, mediaStatsInfo.videoSendLost, mediaStatsInfo.audioSendLost, mediaStatsInfo.videoRecvLost, mediaStatsInfo.audioRecvLost);
                    }
                    lastAudioPts = frame.pts;
                }
            }

        }

        @Override
        public void onDisconnect(boolean recursive) {
            lastAudioPts = 0;
        }
    }

    private String appendClientInfo(String uri) {
        // The parameters are joined with '&', so uri must already carry a query string; both the
        // auth URL and the domain URL contain '?'.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(uri);
        stringBuilder.append("&appversion=");
        stringBuilder.append(KSYRtcStreamer.getKSYRTClibVersion());
        stringBuilder.append("&package=");
        stringBuilder.append(context.getPackageName());
        return stringBuilder.toString();
    }

    private void sendMessage(int type, Object obj) {
        // A null handler, as after release, drops the message; a null obj leaves Message.obj
        // unset, so EventHandler reports code 0 for errors.
        if (handler != null) {
            if (obj != null) {
                handler.obtainMessage(type, obj).sendToTarget();
            } else {
                handler.obtainMessage(type).sendToTarget();
            }
        }
    }
}
