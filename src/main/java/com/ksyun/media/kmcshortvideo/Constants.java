/*
 * Integer codes shared across the module: authorization status values, numbered error codes
 * grouped by range (1001–1008 authorization, 2001–2002 material list, 3001–3002 download), and
 * material type tags.
 */
package com.ksyun.media.kmcshortvideo;

public class Constants {
    //鉴权状态常量
    public static final int AUTH_SUCCESS = 1;
    public static final int AUTH_FAILED = -1;
    /**
     * Expired sits at 0, between success (1) and failure (-1), so a status check must compare
     * exact values, not just the sign.
     */
    public static final int AUTH_EXPIRED = 0;

    /**
     * Error codes start at 1001 so they never collide with the status values above.
     */
    public static final int AUTH_ERROR_WRONG_PARAMETER = 1001;
    public static final int AUTH_ERROR_TOKEN_NOT_MATCHED = 1002;
    public static final int AUTH_ERROR_TOKEN_NOT_VALID = 1003;
    public static final int AUTH_ERROR_KMCS_ERROR_UNKONWN = 1004;
    public static final int AUTHORIZE_ERROR_FACTORY_ERROR = 1005;
    public static final int AUTH_ERROR_UNKNOWN = 1006;
    public static final int AUTH_ERROR_TOKEN_EXPIRED = 1007;
    public static final int AUTH_ERROR_SERVICE_EXCEPTION = 1008;

    public static final int MATERIAL_LIST_NOT_AVAILABLE = 2001;
    public static final int MATERIAL_LIST_PARSE_ERROR = 2002;

    public static final int DOWNLOAD_MATERIAL_ERROR = 3001;
    public static final int MATERIAL_NOT_IN_LIST = 3002;

    /**
     * Type tags reuse 0–2, which overlap numerically with the status values; keep the two kinds
     * apart.
     */
    public static final int MATERIAL_TYPE_THEME = 0;
    public static final int MATERIAL_TYPE_MUSIC = 1;
    public static final int MATERIAL_TYPE_FILTER = 2;

}
