/*
 * Shared event and error codes for the short video editing and composing flow, plus the SDK
 * version string. Positive values report progress or info, and negative values report errors.
 * Compose and edit failures sit in a separate block counting down from -4000. No two codes in the
 * class share a value.
 */
package com.ksyun.media.shortvideo.utils;

public class ShortVideoConstants {

    public static final String SHORTVIDEO_VERSION          = "2.2.2.5";
    public static final int SHORTVIDEO_EDIT_PREPARED       =  1;
    public static final int SHORTVIDEO_EDIT_PREVIEW_ONE_LOOP_END  = 9;

    //video compose
    public static final int SHORTVIDEO_COMPOSE_START       =  2;
    public static final int SHORTVIDEO_COMPOSE_FINISHED    =  3;
    public static final int SHORTVIDEO_COMPOSE_ABORTED     =  4;

    //editor preview
    public static final int SHORTVIDEO_EDIT_PREVIEW_PLAYER_INFO       =  6;

    //info
    public static final int SHORTVIDEO_COMPOSE_TITLE_STARTED        =  7;
    public static final int SHORTVIDEO_COMPOSE_TAIL_STARTED        =  8;

    //error
    public static final int SHORTVIDEO_EDIT_PREVIEW_PLAYER_ERROR      = -4;
    public static final int SHORTVIDEO_ERROR_SDK_AUTHFAILED                = -1;
    public static final int SHORTVIDEO_ERROR_PUBLISHER_FAILED              = -5;
    public static final int SHORTVIDEO_ERROR_DECODER_ERROR                 = -6;


    /**
     * The compose and edit failure codes run one after another from -4000 to -4006, apart from the
     * small negative general errors above.
     */
    public static final int SHORTVIDEO_ERROR_COMPOSE_FAILED_UNKNOWN        = -4000;
    public static final int SHORTVIDEO_ERROR_COMPOSE_FILE_OPEN_FAILED      = -4001;
    public static final int SHORTVIDEO_ERROR_COMPOSE_FILE_WRITE_FAILED     = -4002;
    public static final int SHORTVIDEO_ERROR_COMPOSE_FILE_CLOSE_FAILED     = -4003;
    public static final int SHORTVIDEO_ERROR_COMPOSE_FILE_FORMAT_NOT_SUPPORTED = -4004;
    public static final int SHORTVIDEO_ERROR_COMPOSE_FILE_TITLE_OR_TAIL_FAILED = -4005;
    public static final int SHORTVIDEO_ERROR_EDIT_FEATURE_NOT_SUPPORTED        = -4006;
}
