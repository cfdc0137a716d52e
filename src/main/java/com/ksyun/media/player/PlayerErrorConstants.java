package com.ksyun.media.player;

/**
 * Holds constants only. The common codes mix positive and negative values, so the sign of a code
 * does not separate them from the self-defined codes.
 */
public class PlayerErrorConstants {
    /**
     * 常见错误码
     */
    public static final int MEDIA_ERROR_UNKNOWN = 1;
    public static final int MEDIA_ERROR_SERVER_DIED = 100;
    public static final int MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK = 200;
    public static final int MEDIA_ERROR_IO = -1004;
    public static final int MEDIA_ERROR_MALFORMED  = -1007;
    public static final int MEDIA_ERROR_UNSUPPORTED = -1010;
    /**
     * The self-defined codes below run from -10001 to -10019 but skip -10014 and -10015. A range
     * check would therefore also accept those two unlisted values, so compare against the named
     * constants instead.
     */
    public static final int MEDIA_ERROR_TIMED_OUT = -110;
    /**
     * KSY SelfDefine Errors
     */
    //unsupported protocol error
    public static final int MEDIA_ERROR_UNSUPPORT_PROTOCOL = -10001;
    //host parse failed error
    public static final int MEDIA_ERROR_DNS_PARSE_FAILED = -10002;
    //create socket failed error
    public static final int MEDIA_ERROR_CREATE_SOCKET_FAILED = -10003;
    //connect server failed error
    public static final int MEDIA_ERROR_CONNECT_SERVER_FAILED = -10004;
    //server bad request error, the error code 400 in HTTP protocol.
    public static final int MEDIA_ERROR_BAD_REQUEST = -10005;
    //server unauthorized client error, the error code 401 in HTTP protocol.
    public static final int MEDIA_ERROR_UNAUTHORIZED_CLIENT = -10006;
    //access forbidden error, the error code 403 in HTTP protocol.
    public static final int MEDIA_ERROR_ACCESSS_FORBIDDEN = -10007;
    //can not find target file error, the error code 404 in HTTP protocol.
    public static final int MEDIA_ERROR_TARGET_NOT_FOUND = -10008;
    //other error code when download file, other HTTP protocol error code.
    public static final int MEDIA_ERROR_OTHER_ERROR_CODE = -10009;
    //server exception error, the error code 5xx in HTTP protocol.
    public static final int MEDIA_ERROR_SERVER_EXCEPTION = -10010;
    //invalid data error, has no media stream data, or all of the streams encoder param is invalid.
    public static final int MEDIA_ERROR_INVALID_DATA = -10011;
    //unsupported video encoder error, mainly for HLS protocol.
    public static final int MEDIA_ERROR_UNSUPPORT_VIDEO_CODEC = -10012;
    //unsupported audio encoder error, mainly for HLS protocol.
    public static final int MEDIA_ERROR_UNSUPPORT_AUDIO_CODEC = -10013;
    //media video decode error.
    public static final int MEDIA_ERROR_VIDEO_DECODE_FAILED = -10016;
    //media audio decode error.
    public static final int MEDIA_ERROR_AUDIO_DECODE_FAILED = -10017;
    //too many 3xx redirect error, mainly for HLS protocol.
    public static final int MEDIA_ERROR_3XX_OVERFLOW = -10018;
    //invalid url error, could not find any valid url for play, mainly for HLS protocol.
    public static final int MEDIA_ERROR_INVALID_URL = -10019;

}
