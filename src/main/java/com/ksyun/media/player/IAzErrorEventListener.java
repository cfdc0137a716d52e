package com.ksyun.media.player;

/**
 * One listener for every player event. KSYTextureViewManager.setAzEventListener forwards each
 * callback here without the player argument. Values returned by onInfo and by the inherited
 * onError go back to the player as they are.
 */
public interface IAzErrorEventListener extends IKSYErrorListener{
    /**
     * Size of the video changed.<br/>
     *
     * 视频分辨率数据可用时回调<br/>
     *
     * @param width          int, the width of video<br/> 分辨率宽度 <br/>
     * @param height         int, the height of video<br/> 分辨率高度 <br/>
     * @param sarNum         int, sample aspect ratio numerator <br/>
     * @param sarDen         int, sample aspect ratio denominator <br/>
     */
    void onVideoSizeChanged(int width, int height, int sarNum, int sarDen);

    /**
     * it will be called once the player is ready to start.<br/>
     *
     * 播放器准备完毕时回调<br/>
     *
     */
    void onPrepared();

    /**
     * it will be called once the player completed play.<br/>
     *
     * 播放完成时回调<br/>
     *
     */
    void onCompletion();

    /**
     * it will be called once the player completed seek.<br/>
     *
     * seek完成后回调<br/>
     *
     */
    void onSeekComplete();

    /**
     * it will be called with user-defined buffer update percent.<br/>
     *
     * 更新用户自定义的缓冲比率<br/>
     *
     * @param percent int , buffer percent[0-100]. <br/>缓冲进度百分比
     */
    void onBufferingUpdate(int percent);

    /**
     * it will be called with user-defined extra info.<br/>
     *
     * 用于一些自定义信息<br/>
     *
     * @param what  int.<br/>
     * @param extro int.<br/>
     */
    boolean onInfo(int what, int extro);
}
