/*
 * Integer codes shared by the RTC kit: main-screen choices, transport modes, call states, result
 * and error codes, mixer scaling modes and encode types.
 */
package com.ksyun.media.rtc.kit;

public class RTCConstants {
    /**
     * setRTCMainScreen accepts the whole range from CAMERA to REMOTE, so these two must stay
     * adjacent, with CAMERA the lower.
     */
    public static final int RTC_MAIN_SCREEN_CAMERA = 1;
    public static final int RTC_MAIN_SCREEN_REMOTE = 2;

    public static final int RTC_MODE_TCP = 0;
    public static final int RTC_MODE_TLS = 1;
    public static final int RTC_MODE_UDP = 2;

    public static final int RTCCALL_UNINIT = 0;
    public static final int RTCCALL_INITED = 1;
    public static final int RTCCALL_REGISTERED = 2;
    public static final int RTCCALL_UNREGISTERING = 3;
    public static final int RTCCALL_STARTCALLING = 4;
    public static final int RTCCALL_INCOMINGCALL = 5;
    public static final int RTCCALL_CONNECTED = 6;
    public static final int RTCCALL_STOPCALLING = 7;


    /**
     * These share values with RTC_ERROR_FATAL and RTC_ERROR_UNKOWN, so a comparison by value
     * cannot tell them apart.
     */
    public static final int RTC_ILLEGAL_STATE = -1;
    public static final int RTC_MISSING_CONFIG = -2;


    // Other.
    public static final int STATE_OK = 200;
    /**
     * Success is 200 for STATE_OK but 0 for RTC_STATE_OK; every RTC_ERROR code is negative.
     */
    public static final int RTC_STATE_OK = 0;
    public static final int RTC_ERROR_FATAL = -1;
    public static final int RTC_ERROR_UNKOWN = -2;
    public static final int RTC_ERROR_INVALIDPARAM = -3;
    public static final int RTC_ERROR_SDKFAIL = -4;
    public static final int RTC_ERROR_NOTSUPPORTED = -5;
    public static final int RTC_ERROR_INVALID_STATE = -6;
    public static final int RTC_ERROR_LACK_OF_RESOURCE = -7;

    // scaling mode for mixer
    public static final int SCALING_MODE_FULL_FILL = 0;
    public static final int SCALING_MODE_BEST_FIT = 1;
    /**
     * Value 2, the mode KSYRtcStreamer passes for its default sub-screen.
     */
    public static final int SCALING_MODE_CENTER_CROP = 2;
    // encode type
    public static final int ENCODE_MODE_VP8 = 0;
    public static final int ENCODE_MODE_VP9 = 1;
    public static final int ENCODE_MODE_H264 = 2;
    public static final int ENCODE_MODE_H265 = 3;

}
