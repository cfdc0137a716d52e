package com.ksyun.media.shortvideo.utils;

/**
 * Ksy short video constants
 */
public class ShortVideoConstants {

    // KSYShortVideoEditor version
    public static final String SHORTVIDEO_VERSION = "2.0.0.4";

    // KSYShort-video editor state code
    public static final int SHORTVIDEO_EDIT_PREPARED = 1;
    // compose state code
    public static final int SHORTVIDEO_COMPOSE_START = 2;
    public static final int SHORTVIDEO_COMPOSE_FINISHED = 3;
    public static final int SHORTVIDEO_COMPOSE_ABORTED = 4;
    // preview player
    public static final int SHORTVIDEO_EDIT_PREVIEW_PLAYER_INFO = 6;
    // open title and tail state code
    public static final int SHORTVIDEO_COMPOSE_TITLE_STARTED = 7;
    public static final int SHORTVIDEO_COMPOSE_TAIL_STARTED = 8;
    // error type
    public static final int SHORTVIDEO_EDIT_PREVIEW_PLAYER_ERROR = -4;
    // authentication
    public static final int SHORTVIDEO_ERROR_SDK_AUTHFAILED = -1;
    public static final int SHORTVIDEO_ERROR_PUBLISHER_FAILED = -5;
    public static final int SHORTVIDEO_ERROR_DECODER_ERROR = -6;


    // Compose error code
    public static final int SHORTVIDEO_ERROR_COMPOSE_FAILED_UNKNOWN = -4000;
    public static final int SHORTVIDEO_ERROR_COMPOSE_FILE_OPEN_FAILED = -4001;
    public static final int SHORTVIDEO_ERROR_COMPOSE_FILE_WRITE_FAILED = -4002;
    public static final int SHORTVIDEO_ERROR_COMPOSE_FILE_CLOSE_FAILED = -4003;
    public static final int SHORTVIDEO_ERROR_COMPOSE_FILE_FORMAT_NOT_SUPPORTED = -4004;
    public static final int SHORTVIDEO_ERROR_COMPOSE_FILE_TITLE_OR_TAIL_FAILED = -4005;

}
