/*
 * Defines integer status codes and a version string as compile-time constants; positive codes mark
 * progress events and negative codes mark errors.
 */
package com.ksyun.media.shortvideo.utils;

public class ShortVideoConstants {

   /**
    * Event codes run from 1 to 8 with no gaps.
    */
   public static final int SHORTVIDEO_EDIT_PREPARED = 1;
   public static final int SHORTVIDEO_COMPOSE_START = 2;
   public static final int SHORTVIDEO_COMPOSE_FINISHED = 3;
   public static final int SHORTVIDEO_COMPOSE_ABORTED = 4;
   public static final int SHORTVIDEO_GET_KS3AUTH = 5;
   public static final int SHORTVIDEO_EDIT_PREVIEW_PLAYER_INFO = 6;
   public static final int SHORTVIDEO_COMPOSE_TITLE_STARTED = 7;
   public static final int SHORTVIDEO_COMPOSE_TAIL_STARTED = 8;


   public static final int SHORTVIDEO_EDIT_PREVIEW_PLAYER_ERROR = -4;

   /**
    * A literal-initialized static final String is inlined into callers, so they see a changed
    * value only after recompiling.
    */
   public static final String SHORTVIDEO_VERSION = "1.5.3";

   public static final int SHORTVIDEO_ERROR_SDK_AUTHFAILED = -1;
   public static final int SHORTVIDEO_ERROR_UPLOAD_PARAMS_ERROR = -2;
   public static final int SHORTVIDEO_ERROR_UPLOAD_KS3_TOKEN_ERROR = -3;

   /**
    * Compose failures use their own block: -4000 for unknown causes, -4001 to -4005 for specific
    * file and title or tail failures.
    */
   public static final int SHORTVIDEO_ERROR_COMPOSE_FAILED_UNKNOWN = -4000;
   public static final int SHORTVIDEO_ERROR_COMPOSE_FILE_OPEN_FAILED = -4001;
   public static final int SHORTVIDEO_ERROR_COMPOSE_FILE_WRITE_FAILED  = -4002;
   public static final int SHORTVIDEO_ERROR_COMPOSE_FILE_CLOSE_FAILED  = -4003;
   public static final int SHORTVIDEO_ERROR_COMPOSE_FILE_FORMAT_NOT_SUPPORTED = -4004;
   public static final int SHORTVIDEO_ERROR_COMPOSE_FILE_TITLE_OR_TAIL_FAILED = -4005;

}
