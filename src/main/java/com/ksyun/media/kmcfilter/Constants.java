/*
 * Integer codes for authorization results and for material-list and download failures, plus a
 * version string, added to the inherited base constants.
 */
package com.ksyun.media.kmcfilter;

import com.ksyun.media.kmcfilter.base.BaseConstants;

/**
 * ar sdk支持的各种常量
 */

public class Constants extends BaseConstants {
    public final static String VERION = "1.0.7";
    //auth result
    public final static int AUTH_SUCCESS = 1;
    public final static int AUTH_FAILED = -1;
    public final static int AUTH_EXPIRED = 0;

    //fetch material error
    public final static int MATERIAL_LIST_NOT_AVAILABLE = 2001;
    public final static int MATERIAL_LIST_PARSE_ERROR = 2002;

    //download material error
    public final static int DOWNLOAD_MATERIAL_ERROR = 3001;
    public final static int MATERIAL_NOT_IN_LIST = 3002;

}
