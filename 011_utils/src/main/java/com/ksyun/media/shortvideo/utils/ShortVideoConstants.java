/*
 * Shared integer codes for the short-video SDK: positive values report progress events such as
 * edit preparation and composition start, finish or abort, while negative values report failures,
 * with authorization and upload errors at -1 to -3 and composition errors in a separate block from
 * -4000 down.
 */
package com.ksyun.media.shortvideo.utils;

public class ShortVideoConstants {
    public static final String SHORTVIDEO_VERSION = "1.2.2";

    public static final int SHORTVIDEO_EDIT_PREPARED = 1; //SDK初始化完毕
    public static final int SHORTVIDEO_COMPOSE_START = 2; //开始合成
    public static final int SHORTVIDEO_COMPOSE_FINISHED = 3; //合成成功
    public static final int SHORTVIDEO_COMPOSE_ABORTED = 4; //合成失败
    public static final int SHORTVIDEO_GET_KS3AUTH = 5;//获取ks3上传鉴权

    public static final int SHORTVIDEO_ERROR_SDK_AUTHFAILED = -1; //SDK鉴权失败
    public static final int SHORTVIDEO_ERROR_UPLOAD_PARAMS_ERROR = -2; //ks3上传参数错误
    public static final int SHORTVIDEO_ERROR_UPLOAD_KS3_TOKEN_ERROR = -3; //ks3上传token失败

    /**
     * Composition failures start at -4000, far from the small upload and auth codes, so a caller
     * can tell the two failure groups apart by range alone.
     */
    public static final int SHORTVIDEO_ERROR_COMPOSE_FAILED_UNKNOWN = -4000; // 合成失败
    public static final int SHORTVIDEO_ERROR_COMPOSE_FILE_OPEN_FAILED = -4001; // 输出文件打开失败
    public static final int SHORTVIDEO_ERROR_COMPOSE_FILE_WRITE_FAILED = -4002; // 输出文件写存储设备错误
    public static final int SHORTVIDEO_ERROR_COMPOSE_FILE_CLOSE_FAILED = -4003; // 输出文件关闭错误
    public static final int SHORTVIDEO_ERROR_COMPOSE_FILE_FORMAT_NOT_SUPPORTED = -4004; // 合成格式不支持

}
