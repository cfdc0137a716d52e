/*
 * Holds shared constants: a version string, positive message codes from 1 to 8, and negative error
 * codes, so a code's sign separates events from errors.
 */
package com.ksyun.media.shortvideo.utils;

public class ShortVideoConstants {
    public final static String SHORTVIDEO_VERSION = "1.4.6";

    // message
    public final static int SHORTVIDEO_EDIT_PREPARED        = 1;
    public final static int SHORTVIDEO_COMPOSE_START        = 2;
    public final static int SHORTVIDEO_COMPOSE_FINISHED     = 3;
    public final static int SHORTVIDEO_COMPOSE_ABORTED      = 4;
    public final static int SHORTVIDEO_GET_KS3AUTH          = 5;
    public final static int SHORTVIDEO_EDIT_PREVIEW_PLAYER_INFO = 6;
    public final static int SHORTVIDEO_COMPOSE_TITLE_STARTED= 7;
    public final static int SHORTVIDEO_COMPOSE_TAIL_STARTED = 8;

    // error
    public final static int SHORTVIDEO_EDIT_PREVIEW_PLAYER_ERROR  = -4;
    public final static int SHORTVIDEO_ERROR_SDK_AUTHFAILED       = -1;
    public final static int SHORTVIDEO_ERROR_UPLOAD_PARAMS_ERROR  = -2;
    public final static int SHORTVIDEO_ERROR_UPLOAD_KS3_TOKEN_ERROR = -3;
    /**
     * Compose failures start at -4000 for the unknown case and count down by one for each specific
     * cause.
     */
    public final static int SHORTVIDEO_ERROR_COMPOSE_FAILED_UNKNOWN       = -4000;
    public final static int SHORTVIDEO_ERROR_COMPOSE_FILE_OPEN_FAILED     = -4001;
    public final static int SHORTVIDEO_ERROR_COMPOSE_FILE_WRITE_FAILED    = -4002;
    public final static int SHORTVIDEO_ERROR_COMPOSE_FILE_CLOSE_FAILED    = -4003;
    public final static int SHORTVIDEO_ERROR_COMPOSE_FILE_FORMAT_NOT_SUPPORTED = -4004;
    public final static int SHORTVIDEO_ERROR_COMPOSE_FILE_TITLE_OR_TAIL_FAILED = -4005;
}
