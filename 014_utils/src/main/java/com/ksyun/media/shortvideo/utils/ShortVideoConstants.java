/*
 * Defines the version string and the integer codes for short-video events and errors as
 * compile-time constants.
 */
package com.ksyun.media.shortvideo.utils;

public class ShortVideoConstants {
    public static final String SHORTVIDEO_VERSION = "1.0.2";

    public static final int SHORTVIDEO_EDIT_PREPARED = 1;
    /**
     * Event codes chain by +1 from SHORTVIDEO_EDIT_PREPARED, so they run 1 to 5; changing the
     * first value shifts every later one.
     */
    public static final int SHORTVIDEO_COMPOSE_START = SHORTVIDEO_EDIT_PREPARED + 1;
    public static final int SHORTVIDEO_COMPOSE_FINISHED = SHORTVIDEO_COMPOSE_START + 1;
    public static final int SHORTVIDEO_COMPOSE_ABORTED = SHORTVIDEO_COMPOSE_FINISHED+1;
    public static final int SHORTVIDEO_GET_KS3AUTH = SHORTVIDEO_COMPOSE_ABORTED+1;

    /**
     * Error codes are negative, keeping them apart from the positive event codes.
     */
    public static final int SHORTVIDEO_ERROR_SDK_AUTHFAILED = -1;
    public static final int SHORTVIDEO_ERROR_UPLOAD_PARAMS_ERROR = -2;
    public static final int SHORTVIDEO_ERROR_UPLOAD_KS3_TOKEN_ERROR = -3;

    /**
     * Compose errors form their own block, counting down from -4000 to -4004.
     */
    public static final int SHORTVIDEO_ERROR_COMPOSE_FAILED_UNKNOWN = -4000;
    public static final int SHORTVIDEO_ERROR_COMPOSE_FILE_OPEN_FAILED = -4001;
    public static final int SHORTVIDEO_ERROR_COMPOSE_FILE_WRITE_FAILED = -4002;
    public static final int SHORTVIDEO_ERROR_COMPOSE_FILE_CLOSE_FAILED = -4003;
    public static final int SHORTVIDEO_ERROR_COMPOSE_FILE_FORMAT_NOT_SUPPORTED = -4004;
}
