/*
 * Holds the SDK version string and the integer codes sent with edit and compose events. Positive
 * values mark progress events and negative values mark errors.
 */
package com.ksyun.media.shortvideo.utils;

public class ShortVideoConstants {
    public static final String SHORTVIDEO_VERSION = "1.4.7";

    /**
     * Event codes run from 1 to 8, so none of them clash with the negative error codes below.
     */
    public static final int SHORTVIDEO_EDIT_PREPARED = 0x00000001;  //触发准备
    public static final int SHORTVIDEO_COMPOSE_START = 0x00000002;  //合成开始回调
    public static final int SHORTVIDEO_COMPOSE_FINISHED = 0x00000003;  //触发成功回调
    public static final int SHORTVIDEO_COMPOSE_ABORTED = 0x00000004;  //触发取消合成回调
    public static final int SHORTVIDEO_GET_KS3AUTH = 0x00000005;  //触发KS3授权信息获取
    public static final int SHORTVIDEO_EDIT_PREVIEW_PLAYER_INFO = 0x00000006;  //预览播放器信息事件回调
    public static final int SHORTVIDEO_COMPOSE_TITLE_STARTED = 0x00000007;  //开始添加片头回调
    public static final int SHORTVIDEO_COMPOSE_TAIL_STARTED = 0x00000008;  //开始添加片尾回调


    /**
     * This is negative like the error codes, but no SDK error code below uses -4, so a listener
     * can still tell it apart.
     */
    public static final int SHORTVIDEO_EDIT_PREVIEW_PLAYER_ERROR = -0x00000004;  //预览播放器错误事件回调

    public static final int SHORTVIDEO_ERROR_SDK_AUTHFAILED = -0x00000001;  //sdk授权失败
    public static final int SHORTVIDEO_ERROR_UPLOAD_PARAMS_ERROR = -0x00000002;  //上传参数错误
    public static final int SHORTVIDEO_ERROR_UPLOAD_KS3_TOKEN_ERROR = -0x00000003;  //ks3上传授权信息错误
    /**
     * Compose failures form their own block, starting at -0xFA0 (-4000). File open failure is
     * -4001 and title or tail failure is -4005.
     */
    public static final int SHORTVIDEO_ERROR_COMPOSE_FAILED_UNKNOWN = -0x00000FA0;  //合成失败, 未知错误
    public static final int SHORTVIDEO_ERROR_COMPOSE_FILE_OPEN_FAILED = -0x00000FA1;  //合成失败, 文件打开失败
    public static final int SHORTVIDEO_ERROR_COMPOSE_FILE_WRITE_FAILED = -0x00000FA2;  //合成失败, 文件写入失败
    public static final int SHORTVIDEO_ERROR_COMPOSE_FILE_CLOSE_FAILED = -0x00000FA3;  //合成失败, 文件关闭失败
    public static final int SHORTVIDEO_ERROR_COMPOSE_FILE_FORMAT_NOT_SUPPORTED = -0x00000FA4;  //合成失败, 文件格式不支持
    public static final int SHORTVIDEO_ERROR_COMPOSE_FILE_TITLE_OR_TAIL_FAILED = -0x00000FA5;  //合成失败, 片头或片尾添加失败
}
