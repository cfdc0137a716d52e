package com.ksyun.media.kmcfilter.base;

/**
 * 各模块共用的常量
 */
public class BaseConstants {
    //onAuthSettings result that lets the module be authorized
    public final static int AUTH_SETTINGS_OK = 0;
}
