/*
 * Wraps one shared video-editing streaming context, one timeline, one video track and one audio
 * track into a short-video editor. init creates the engine once for all instances when the license
 * check passes, and attachWindow builds the timeline and tracks and binds them to a preview
 * window. Only after both steps do the clip, playback, material, adjustment and compile methods
 * act. Each appended or inserted clip gets a color fx at index 0 and a 2D transform fx at index 1;
 * the adjustment getters and setters look these up by index and check them by name, and packaged
 * fx materials occupy index 2. Most public methods begin with a guard on attached and the engine
 * and return a neutral value (false, 0, 1, null or nothing) when the editor is not ready, while
 * engine playback and compile events reach callers through small adapters.
 */
package com.ksyun.media.kmcshortvideo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;

import com.meicam.sdk.NvsAVFileInfo;
import com.meicam.sdk.NvsAssetPackageManager;
import com.meicam.sdk.NvsAudioResolution;
import com.meicam.sdk.NvsAudioTrack;
import com.meicam.sdk.NvsLiveWindow;
import com.meicam.sdk.NvsRational;
import com.meicam.sdk.NvsSize;
import com.meicam.sdk.NvsStreamingContext;
import com.meicam.sdk.NvsTimeline;
import com.meicam.sdk.NvsVideoClip;
import com.meicam.sdk.NvsVideoFrameRetriever;
import com.meicam.sdk.NvsVideoFx;
import com.meicam.sdk.NvsVideoResolution;
import com.meicam.sdk.NvsVideoTrack;

import java.io.File;

public class KMCShortVideo {
    private static final String TAG = "KMCShortVideo";

    /**
     * Set only by a fully successful attachWindow and cleared by release; most public methods do
     * nothing while it is false.
     */
    private boolean attached = false; // 是否已绑定窗口
    /**
     * Static, so one engine is shared by every instance of this class; init creates it and release
     * closes it for all of them, after which each instance's guards see no engine.
     */
    private static NvsStreamingContext streamingContext = null;
    /**
     * The timeline and both tracks are created by attachWindow and nulled by release; the video
     * track holds the user's clips, and the audio track holds the music placed by replaceMusic.
     */
    private NvsTimeline timeline;
    private NvsVideoTrack videoTrack;
    private NvsAudioTrack audioTrack;

    // 主题标题字幕
    private String themeTitleCaption = null;

    /**
     * 引擎状态
     */
    public static final int STATE_STOPPED = 0;
    /**
     * getState returns the engine's state value unchanged; STATE_STOPPED is also returned directly
     * when there is no attach or no engine.
     */
    public static final int STATE_PLAYBACK = 3;
    public static final int STATE_SEEKING = 4;
    public static final int STATE_COMPILE = 5;
    /**
     * Cache of the last engine state read by getState; release resets it to STATE_STOPPED.
     */
    private int streamingState = STATE_STOPPED;

    /**
     * 视频转码画质等级
     */
    public static final int COMPILE_VIDEO_RESOLUTION_GRADE_360 = 0;
    /**
     * Grade values are passed unchanged to compileTimeline as its resolution grade argument; no
     * mapping happens in this class.
     */
    public static final int COMPILE_VIDEO_RESOLUTION_GRADE_480 = 1;
    public static final int COMPILE_VIDEO_RESOLUTION_GRADE_720 = 2;
    public static final int COMPILE_VIDEO_RESOLUTION_GRADE_1080 = 3;

    /**
     * 视频转码码率等级
     */
    public static final int COMPILE_BITRATE_GRADE_LOW = 0;
    /**
     * Passed unchanged to compileTimeline as its bitrate grade argument.
     */
    public static final int COMPILE_BITRATE_GRADE_MEDIUM = 1;
    public static final int COMPILE_BITRATE_GRADE_HIGH = 2;

    /**
     * 转码控制标志：是否启用硬编码
     */
    public static final int COMPILE_FLAG_ENABLE_HARDWARE_ENCODER  = 0;
    /**
     * Passed unchanged to compileTimeline as its flags argument.
     */
    public static final int COMPILE_FLAG_DISABLE_HARDWARE_ENCODER = 1;

    // builtin video fx
    private static final String FX_TRANSFORM_2D = "Transform 2D";
    /**
     * Parameter names of the built-in 2D transform fx, which sits at fx index 1 of every clip
     * added through appendVideoClip or insertVideoClip.
     */
    private static final String PARAM_ROTATION = "Rotation";
    private static final String PARAM_SCALE_X = "Scale X";
    private static final String PARAM_SCALE_Y = "Scale Y";
    /**
     * Built-in color fx, appended first so it sits at fx index 0; the contrast, brightness and
     * saturation parameters below belong to it.
     */
    private static final String FX_COLOR_PROPERTY = "Color Property";

    // video fx param
    private static final String PARAM_CONTRAST = "Contrast";
    private static final String PARAM_BRIGHTNESS = "Brightness";
    private static final String PARAM_SATURATION = "Saturation";

    // material type
    private static final int MATERIAL_TYPE_THEME = 0;
    /**
     * Compared with KMCMaterial.type in applyMaterial and removeMaterial; any other value is
     * ignored by both.
     */
    private static final int MATERIAL_TYPE_MUSIC = 1;
    private static final int MATERIAL_TYPE_FX = 2;

    /**
     * The engine adapters read these fields when an event fires, so nulling or replacing a
     * callback takes effect for later events.
     */
    private PlaybackCallback playbackCallback;
    private CompileCallback compileCallback;

    /**
     * 播放回调
     */
    public interface PlaybackCallback {
        /**
         * 预加载结束回调
         */
        void onPlaybackPreloadingCompletion();

        /**
         * 播放停止回调
         */
        void onPlaybackStopped();

        /**
         * 播放结束回调
         */
        void onPlaybackEOF();
    }

    /**
     * 转码回调
     */
    public interface CompileCallback {
        /**
         * 转码进度回调
         * @param progress
         */
        void onCompileProgress(int progress);

        /**
         * 转码结束回调
         */
        void onCompileFinished();

        /**
         * 转码失败回调
         */
        void onCompileFailed();
    }

    /**
     * 初始化视频编辑引擎
     * @param activity
     */
    public void init(Activity activity) {
        // Double-checked creation: the outer test skips the lock once the engine exists, and the
        // inner test stops two threads that both passed the outer test from creating it twice.
        if (streamingContext == null) {
            synchronized(KMCShortVideo.class) {
                String licensePath = KMCAuthManager.getInstance().getLicenseFilePath();
                // Without authorization the engine stays null, so attachWindow and every guarded
                // method act as no-ops; a later init call tries again.
                if (streamingContext == null && KMCAuthManager.getInstance().isAuthorized()) {
                    streamingContext = NvsStreamingContext.init(activity, licensePath);
                }
            }
        }
    }

    /**
     * 释放视频编辑引擎
     */
    public void release() {
        // Nothing is released unless this instance completed attachWindow.
        if (!attached)
            return;

        if (streamingContext != null) {
            // The engine is stopped before the shared context is closed; nulling the static field
            // lets a later init create a new engine.
            streamingContext.stop();
            NvsStreamingContext.close();
            streamingContext = null;
        }

        // Local state is reset so the guards treat this instance as unattached until attachWindow
        // runs again.
        streamingState = STATE_STOPPED;
        attached = false;
        timeline = null;
        videoTrack = null;
        audioTrack = null;
    }

    /**
     * 绑定视频显示窗口
     * @param liveWindow	视频显示窗口
     * @param videoConfig	视频配置
     * @param audioConfig	音频配置
     * @return
     */
    public boolean attachWindow(NvsLiveWindow liveWindow, KMCVideoConfig videoConfig, KMCAudioConfig audioConfig) {
        // Needs a successful init; videoConfig.imagePAR and fps are dereferenced below, so they
        // must be set, and getVideoConfig leaves them null for a file without a video stream.
        if (streamingContext == null)
            return false;

        NvsVideoResolution videoResolution = new NvsVideoResolution();
        videoResolution.imageWidth = videoConfig.width;
        videoResolution.imageHeight = videoConfig.height;
        videoResolution.imagePAR = new NvsRational(videoConfig.imagePAR.num, videoConfig.imagePAR.den);
        NvsRational fps = new NvsRational(videoConfig.fps.num, videoConfig.fps.den);

        NvsAudioResolution audioResolution = new NvsAudioResolution();
        audioResolution.sampleRate = audioConfig.sampleRate;
        audioResolution.channelCount = audioConfig.channelCount;

        // 创建时间线
        timeline = streamingContext.createTimeline(videoResolution, fps, audioResolution);
        // Each call builds a new timeline and replaces the previous reference; on any failure here
        // or below the method returns false without setting attached, even if timeline or tracks
        // were already assigned.
        if (timeline == null) {
            Log.d(TAG, "创建timeline失败");
            return false;
        }

        // The window is connected to this timeline before tracks are added, so the preview shows
        // whatever the tracks created next contain.
        streamingContext.connectTimelineWithLiveWindow(timeline, liveWindow);

        // 添加视频轨
        videoTrack = timeline.appendVideoTrack();
        if (videoTrack == null) {
            Log.d(TAG, "添加videoTrack失败");
            return false;
        }

        // 添加音频轨
        audioTrack = timeline.appendAudioTrack();
        if (audioTrack == null) {
            Log.d(TAG, "添加audiotrack失败");
            return false;
        }

        attached = true;
        return true;
    }

    /**
     * 删除所有视频帧
     */
    public void removeAllVideoClips() {
        // Guard shared by the clip-list methods: each needs a completed attach, an engine and the
        // video track.
        if (!attached || streamingContext == null || videoTrack == null) {
            return;
        }
        videoTrack.removeAllClips();
    }

    /**
     * 添加单个视频文件
     * @param videoPath 视频文件路径
     * @return
     */
    public boolean appendVideoClip(String videoPath) {
        if (!attached || streamingContext == null || videoTrack == null) {
            return false;
        }

        NvsVideoClip clip = videoTrack.appendClip(videoPath);
        // The order of the two appends fixes the fx layout that the adjustment methods rely on:
        // color property at index 0, transform 2D at index 1.
        if (clip != null) {
            // 添加内置颜色特效
            clip.appendBuiltinFx(FX_COLOR_PROPERTY);
            // 添加内置音视频变换特效
            clip.appendBuiltinFx(FX_TRANSFORM_2D);
            return true;
        }
        return false;
    }

    /**
     * 插入单个视频文件
     * @param videoPath 视频文件路径
     * @param clipIndex 插入位置
     * @return
     */
    public boolean insertVideoClip(String videoPath, int clipIndex) {
        if (!attached || streamingContext == null || videoTrack == null) {
            return false;
        }

        // Same fx setup as appendVideoClip so inserted clips keep the index 0 and 1 layout;
        // clipIndex goes straight to the track without a range check in this method.
        NvsVideoClip clip = videoTrack.insertClip(videoPath, clipIndex);
        if (clip != null) {
            // 添加内置颜色特效
            clip.appendBuiltinFx(FX_COLOR_PROPERTY);
            // 添加内置音视频变换特效
            clip.appendBuiltinFx(FX_TRANSFORM_2D);
            return true;
        }
        return false;
    }

    /**
     * 删除单个视频文件
     * @param clipIndex
     * @return
     */
    public boolean removeVideoClip(int clipIndex) {
        if (!attached || streamingContext == null || videoTrack == null) {
            return false; // 未授权或未attach
        }
        // Returns the track's own result; no index check is done in this method.
        return videoTrack.removeClip(clipIndex, false);
    }

    /**
     * 获取引擎状态
     * @return
     */
    public int getState() {
        if (!attached || streamingContext == null) {
            return STATE_STOPPED;
        }
        // Reads the live engine state on each call instead of tracking it locally.
        streamingState = streamingContext.getStreamingEngineState();
        return streamingState;
    }

    /**
     * 跳转到某一时间位置
     * @param timestamp
     */
    public void seekTo(long timestamp) {
        if (!attached || streamingContext == null) {
            return;
        }
        // Seeks the attached timeline; the trailing 1 and 6 are fixed seekTimeline arguments used
        // for every seek.
        streamingContext.seekTimeline(timeline, timestamp, 1, 6);
    }

    /**
     * 获取当前时间线播放时间
     * @return
     */
    public long getCurrentPlaybackTime() {
        if (!attached || streamingContext == null) {
            return 0;
        }
        // 0 is returned both before attach and at the very start of the timeline.
        return streamingContext.getTimelineCurrentPosition(timeline);
    }

    /**
     * 获取当前时间线时长
     * @return
     */
    public long getDuration() {
        if (!attached || streamingContext == null || timeline == null) {
            return 0;
        }
        return timeline.getDuration();
    }

    /**
     * 播放时间线
     */
    public void play() {
        // Plays from 0 to the timeline's duration as read at call time.
        if (!attached || streamingContext == null || timeline == null) {
            return;
        }
        // 播放时间线所有内容
        streamingContext.playbackTimeline(timeline, 0, timeline.getDuration(), 1, true, 0);
    }

    /**
     * 播放时间线指定时间段
     */
    public void play(long startTimeStamp, long endTimeStamp) {
        if (!attached || streamingContext == null || timeline == null) {
            return;
        }

        // Duration is read once and used for every bound, and either end may equal it.
        long duration = timeline.getDuration();

        // Invalid ranges are dropped silently. Example with a duration of 10000: (2000, 8000)
        // plays, (2000, 12000) and (8000, 2000) do nothing, and (5000, 5000) passes the check.
        if (startTimeStamp < 0 || startTimeStamp > duration ||
                endTimeStamp < 0 || endTimeStamp > duration ||
                startTimeStamp > endTimeStamp) {
            return;
        }

        // 播放时间线指定时间段内容
        streamingContext.playbackTimeline(timeline, startTimeStamp, endTimeStamp, 1, true, 0);
    }

    /**
     * 停止时间线播放
     */
    public void stop() {
        if (!attached || streamingContext == null || timeline == null) {
            return;
        }
        // Calls stop on the shared engine rather than on this timeline.
        streamingContext.stop();
    }

    // 应用主题包
    private boolean applyThemePackage(String packagePath, String licensePath) {
        // Reached only through applyMaterial, which discards the boolean result.
        if (!attached || streamingContext == null || timeline == null) {
            return false;
        }

        if (packagePath == null) {
            return false;
        }

        File file = new File(packagePath);
        // A missing file ends the call before the package manager is touched.
        if (!file.exists()) {
            return false;
        }

        // installAssetPackage writes the package id into this builder, and that id is what
        // applyTheme takes.
        StringBuilder themeId = new StringBuilder();
        int result = streamingContext.getAssetPackageManager().installAssetPackage(packagePath, licensePath, NvsAssetPackageManager.ASSET_PACKAGE_TYPE_THEME, true, themeId);
        // ALREADY_INSTALLED counts as success, so applying the same theme package a second time
        // still reapplies it.
        if (result != NvsAssetPackageManager.ASSET_PACKAGE_MANAGER_ERROR_NO_ERROR && result != NvsAssetPackageManager.ASSET_PACKAGE_MANAGER_ERROR_ALREADY_INSTALLED) {
            Log.d(TAG, "Failed to install theme package!");
            return false;
        }
        // An empty id after install leaves nothing to apply.
        if (themeId.length() == 0) {
            return false;
        }

        // Apply the theme specified by the asset id.
        boolean applyThemeRet = timeline.applyTheme(themeId.toString());
        if (applyThemeRet) {
            // A caption stored earlier through setThemeTitleCaptionText is reapplied on each new
            // theme; otherwise a fixed default caption is written.
            if (themeTitleCaption != null) {
                timeline.setThemeTitleCaptionText(themeTitleCaption);
            } else {
                timeline.setThemeTitleCaptionText("示例标题");
            }
            return true;
        }
        return false;
    }

    // 移除主题包
    private void removeTheme() {
        if (!attached || streamingContext == null || timeline == null) {
            return;
        }
        // themeTitleCaption is kept, so the next applied theme gets the same caption again.
        timeline.removeCurrentTheme();
    }

    // 应用曲目
    private void replaceMusic(String musicPath) {
        if (!attached || streamingContext == null || timeline == null) {
            return;
        }

        if (musicPath == null) {
            return;
        }

        File file = new File(musicPath);
        if (!file.exists()) {
            return;
        }

        // Existing audio clips are removed first so the track holds only the new music.
        if (audioTrack != null) {
            audioTrack.removeAllClips();
            audioTrack.appendClip(musicPath);
        }
    }

    // 移除曲目
    private void removeMusic() {
        if (!attached || streamingContext == null || timeline == null) {
            return;
        }
        if (audioTrack != null) {
            audioTrack.removeAllClips();
        }
    }

    // 应用特效
    private void applyFxPackage(String packagePath, String licensePath) {
        if (!attached || streamingContext == null || timeline == null) {
            return;
        }

        if (packagePath == null) {
            return;
        }

        File file = new File(packagePath);
        if (!file.exists()) {
            return;
        }

        // Same install flow as applyThemePackage, using the video fx package type and also
        // accepting ALREADY_INSTALLED.
        StringBuilder fxId = new StringBuilder();
        int result = streamingContext.getAssetPackageManager().installAssetPackage(packagePath, licensePath, NvsAssetPackageManager.ASSET_PACKAGE_TYPE_VIDEOFX, true, fxId);
        if (result != NvsAssetPackageManager.ASSET_PACKAGE_MANAGER_ERROR_NO_ERROR && result != NvsAssetPackageManager.ASSET_PACKAGE_MANAGER_ERROR_ALREADY_INSTALLED) {
            Log.d(TAG, "Failed to install fx package!");
            return;
        }

        if (fxId.length() == 0) {
            return;
        }

        // With no clips there is nothing to attach the fx to, though the package remains
        // installed.
        if (videoTrack.getClipCount() <= 0) {
            return;
        }

        // Each clip gets the package fx at index 2, right after the color and transform fx;
        // removeFx(2) first drops whatever is at that index, so reapplying replaces rather than
        // stacks. Example: [color, transform, fxA] becomes [color, transform, fxB]. Clips added
        // after this call do not get the fx.
        for (int i = 0; i < videoTrack.getClipCount(); i++) {
            NvsVideoClip clip = videoTrack.getClipByIndex(i);
            clip.removeFx(2);
            clip.insertPackagedFx(fxId.toString(), 2);
        }
    }

    // 移除特效
    private void removeFxPackage() {
        if (!attached || streamingContext == null || timeline == null) {
            return;
        }

        if (videoTrack != null) {
            // Removes index 2 on every clip, the slot applyFxPackage fills; the call is made even
            // on clips that only carry the two built-in fx.
            for (int i = 0; i < videoTrack.getClipCount(); i++) {
                NvsVideoClip clip = videoTrack.getClipByIndex(i);
                clip.removeFx(2);
            }
        }
    }

    // 获取素材路径
    private String getMaterialPath(KMCMaterial material) {
        // Lookup is delegated to the material manager singleton; a null result is rejected by the
        // apply methods.
        return KMCMaterialManager.getInstance().getMaterialPath(material);
    }

    // 获取素材license路径
    private String getLicensePath(KMCMaterial material) {
        return KMCMaterialManager.getInstance().getLicensePath(material);
    }

    /**
     * 应用素材
     * @param material
     */
    public void applyMaterial(KMCMaterial material) {
        // material must be non-null since its type is read directly; unknown types fall through
        // and do nothing, and the delegates' results are not reported.
        if (material.type == MATERIAL_TYPE_THEME) { // theme
            applyThemePackage(getMaterialPath(material), getLicensePath(material));
        } else if (material.type == MATERIAL_TYPE_MUSIC) { // music
            replaceMusic(getMaterialPath(material));
        } else if (material.type == MATERIAL_TYPE_FX) { // fx
            applyFxPackage(getMaterialPath(material), getLicensePath(material));
        }
    }

    /**
     * 移除素材
     * @param material
     */
    public void removeMaterial(KMCMaterial material) {
        // Only the material's type is used; no path or license is needed to remove.
        if (material.type == MATERIAL_TYPE_THEME) { // theme
            removeTheme();
        } else if (material.type == MATERIAL_TYPE_MUSIC) { // music
            removeMusic();
        } else if (material.type == MATERIAL_TYPE_FX) { // fx
            removeFxPackage();
        }
    }

    /**
     * 设置主题标题字幕
     * @param caption
     */
    public void setThemeTitleCaptionText(String caption) {
        if (!attached || streamingContext == null || timeline == null) {
            return;
        }
        // The caption is stored only when attached, so one set before attachWindow is lost; once
        // stored it is reused by later theme applications.
        themeTitleCaption = caption;
        timeline.setThemeTitleCaptionText(caption);
    }

    /**
     * 获取指定帧入点时间
     * @param clipIndex
     * @return
     */
    public long getTrimIn(int clipIndex) {
        if (!attached || streamingContext == null || timeline == null || videoTrack == null) {
            return 0;
        }

        // The index goes to the track unchecked; a missing clip yields 0, the same value as a real
        // trim in point of 0.
        NvsVideoClip clip = videoTrack.getClipByIndex(clipIndex);
        if (clip == null)
            return 0;

        return clip.getTrimIn();
    }

    /**
     * 获取指定帧出点时间
     * @param clipIndex
     * @return
     */
    public long getTrimOut(int clipIndex) {
        if (!attached || streamingContext == null || timeline == null || videoTrack == null) {
            return 0;
        }

        // Same lookup and fallback as getTrimIn, reading the out point instead.
        NvsVideoClip clip = videoTrack.getClipByIndex(clipIndex);
        if (clip == null)
            return 0;

        return clip.getTrimOut();
    }

    /**
     * 获取指定时间指定文件的视频帧
     * @param filePath      文件路径
     * @param timestamp     时间戳
     * @return
     */
    public Bitmap getThumbAtTime(String filePath, long timestamp) {
        if (!attached || streamingContext == null || timeline == null || videoTrack == null) {
            return null;
        }

        // A new frame retriever is created for each call and released after it, and the file does
        // not have to be on the timeline.
        NvsVideoFrameRetriever frameRetriever = streamingContext.createVideoFrameRetriever(filePath);
        if (frameRetriever == null) {
            return null;
        }
        // The frame is read before the retriever is released, so only the bitmap outlives the
        // call; the 2 is a fixed getFrameAtTime argument.
        Bitmap bitmap = frameRetriever.getFrameAtTime(timestamp, 2);
        frameRetriever.release();
        return bitmap;
    }

    /**
     * 修改指定帧入点时间
     * @param clipIndex
     * @param trimIn
     */
    public void changeTrimInPoint(int clipIndex, long trimIn) {
        if (!attached || streamingContext == null || timeline == null || videoTrack == null) {
            return;
        }

        NvsVideoClip clip = videoTrack.getClipByIndex(clipIndex);
        if (clip == null) {
            return;
        }

        // The new in point is passed with a true flag; it is not checked against the out point or
        // the file length in this method.
        clip.changeTrimInPoint(trimIn, true);
    }

    /**
     * 修改指定帧出点时间
     * @param clipIndex
     * @param trimOut
     */
    public void changeTrimOutPoint(int clipIndex, long trimOut) {
        if (!attached || streamingContext == null || timeline == null || videoTrack == null) {
            return;
        }

        NvsVideoClip clip = videoTrack.getClipByIndex(clipIndex);
        if (clip == null) {
            return;
        }

        // Same lookup as changeTrimInPoint; the out point is not checked against the in point.
        clip.changeTrimOutPoint(trimOut, true);
    }

    /**
     * 获取指定帧播放倍速
     * @param clipIndex
     * @return
     */
    public double getSpeed(int clipIndex) {
        if (!attached || streamingContext == null || timeline == null || videoTrack == null) {
            // 1.0, normal speed, is returned whenever no clip can be read.
            return 1.0;
        }

        NvsVideoClip clip = videoTrack.getClipByIndex(clipIndex);
        if (clip == null)
            return 1.0;

        return clip.getSpeed();
    }

    /**
     * 修改指定帧播放倍速
     * @param clipIndex
     * @param speed
     */
    public void changeSpeed(int clipIndex, double speed) {
        if (!attached || streamingContext == null || timeline == null || videoTrack == null) {
            return;
        }

        NvsVideoClip clip = videoTrack.getClipByIndex(clipIndex);
        if (clip == null) {
            return;
        }

        // Speed is passed to the clip without a range check.
        clip.changeSpeed(speed);
    }

    /**
     * 获取指定帧饱和度
     * @param clipIndex
     * @return
     */
    public double getSaturation(int clipIndex) {
        if (!attached || streamingContext == null || timeline == null || videoTrack == null) {
            return 1.0;
        }

        NvsVideoClip clip = videoTrack.getClipByIndex(clipIndex);
        if (clip == null)
            return 1.0;

        NvsVideoFx videoFx = clip.getFxByIndex(0); // 颜色特效
        // Index 0 is used only if its name is the color fx, so a clip without the built-in setup
        // reports the default 1.0 instead of another fx's value.
        if (videoFx == null || !videoFx.getDescription().getName().equals(FX_COLOR_PROPERTY))
            return 1.0;

        return videoFx.getFloatVal(PARAM_SATURATION); // 饱和度
    }

    /**
     * 修改指定帧饱和度
     * @param clipIndex
     * @param saturation
     */
    public void changeSaturation(int clipIndex, double saturation) {
        if (!attached || streamingContext == null || timeline == null || videoTrack == null) {
            return;
        }

        NvsVideoClip clip = videoTrack.getClipByIndex(clipIndex);
        if (clip == null) {
            return;
        }

        NvsVideoFx videoFx = clip.getFxByIndex(0);
        // The write is skipped silently when index 0 is not the color fx.
        if (videoFx != null && videoFx.getDescription().getName().equals(FX_COLOR_PROPERTY)) {
            videoFx.setFloatVal(PARAM_SATURATION, saturation);
        }
    }

    /**
     * 获取指定帧对比度
     * @param clipIndex
     * @return
     */
    public double getContrast(int clipIndex) {
        if (!attached || streamingContext == null || timeline == null || videoTrack == null) {
            // Contrast, like saturation and brightness, falls back to 1 on every failure path.
            return 1;
        }

        NvsVideoClip clip = videoTrack.getClipByIndex(clipIndex);
        if (clip == null)
            return 1;

        NvsVideoFx videoFx = clip.getFxByIndex(0); // 颜色特效
        if (videoFx == null || !videoFx.getDescription().getName().equals(FX_COLOR_PROPERTY))
            return 1;

        return videoFx.getFloatVal(PARAM_CONTRAST); // 对比度
    }

    /**
     * 修改指定帧对比度
     * @param clipIndex
     * @param contrast
     */
    public void changeContrast(int clipIndex, double contrast) {
        if (!attached || streamingContext == null || timeline == null || videoTrack == null) {
            return;
        }

        NvsVideoClip clip = videoTrack.getClipByIndex(clipIndex);
        if (clip == null) {
            return;
        }

        NvsVideoFx videoFx = clip.getFxByIndex(0);
        if (videoFx != null && videoFx.getDescription().getName().equals(FX_COLOR_PROPERTY)) {
            videoFx.setFloatVal(PARAM_CONTRAST, contrast);
        }
    }

    /**
     * 获取指定帧亮度
     * @param clipIndex
     * @return
     */
    public double getBrightness(int clipIndex) {
        if (!attached || streamingContext == null || timeline == null || videoTrack == null) {
            return 1.0;
        }

        NvsVideoClip clip = videoTrack.getClipByIndex(clipIndex);
        if (clip == null)
            return 1.0;

        NvsVideoFx videoFx = clip.getFxByIndex(0);
        if (videoFx == null || !videoFx.getDescription().getName().equals(FX_COLOR_PROPERTY))
            return 1.0;

        return videoFx.getFloatVal(PARAM_BRIGHTNESS); // 亮度
    }

    /**
     * 修改指定帧亮度
     * @param clipIndex
     * @param brightness
     */
    public void changeBrightness(int clipIndex, double brightness) {
        if (!attached || streamingContext == null || timeline == null || videoTrack == null) {
            return;
        }

        NvsVideoClip clip = videoTrack.getClipByIndex(clipIndex);
        if (clip == null) {
            return;
        }

        NvsVideoFx videoFx = clip.getFxByIndex(0);
        if (videoFx != null && videoFx.getDescription().getName().equals(FX_COLOR_PROPERTY)) {
            videoFx.setFloatVal(PARAM_BRIGHTNESS, brightness);
        }
    }

    /**
     * 获取指定帧角度
     * @param clipIndex
     * @return
     */
    public double getRotation(int clipIndex) {
        if (!attached || streamingContext == null || timeline == null || videoTrack == null) {
            return 0;
        }

        NvsVideoClip clip = videoTrack.getClipByIndex(clipIndex);
        if (clip == null)
            return 0;

        NvsVideoFx videoFx = clip.getFxByIndex(1); // 音视频变换特效
        // Index 1 must be the transform fx; otherwise rotation reads as 0.
        if (videoFx == null || !videoFx.getDescription().getName().equals(FX_TRANSFORM_2D))
            return 0;

        return videoFx.getFloatVal(PARAM_ROTATION);
    }

    /**
     * 修改指定帧角度
     * @param clipIndex
     * @param rotation
     */
    public void changeRotation(int clipIndex, double rotation) {
        if (!attached || streamingContext == null || timeline == null || videoTrack == null) {
            return;
        }

        NvsVideoClip clip = videoTrack.getClipByIndex(clipIndex);
        if (clip == null) {
            return;
        }

        NvsVideoFx videoFx = clip.getFxByIndex(1);
        if (videoFx != null && videoFx.getDescription().getName().equals(FX_TRANSFORM_2D)) {
            videoFx.setFloatVal(PARAM_ROTATION, rotation);
        }
    }

    /**
     * 修改指定帧的缩放比例
     * @param clipIndex
     * @param scale
     */
    public void changeScale(int clipIndex, double scale) {
        if (!attached || streamingContext == null || timeline == null || videoTrack == null) {
            return;
        }

        NvsVideoClip clip = videoTrack.getClipByIndex(clipIndex);
        if (clip == null) {
            return;
        }

        NvsVideoFx videoFx = clip.getFxByIndex(1);
        if (videoFx != null && videoFx.getDescription().getName().equals(FX_TRANSFORM_2D)) {
            // X and Y always get the same value, so getScale can read X alone. Example:
            // changeScale(i, 1.5) sets both to 1.5, and getScale(i) then returns 1.5.
            videoFx.setFloatVal(PARAM_SCALE_Y, scale);
            videoFx.setFloatVal(PARAM_SCALE_X, scale);
        }
    }

    /**
     * 获取指定帧的缩放比例
     * @param clipIndex
     * @return
     */
    public double getScale(int clipIndex) {
        if (!attached || streamingContext == null || timeline == null || videoTrack == null) {
            return 1;
        }

        NvsVideoClip clip = videoTrack.getClipByIndex(clipIndex);
        if (clip == null) {
            return 1;
        }

        NvsVideoFx videoFx = clip.getFxByIndex(1);
        if (videoFx == null || !videoFx.getDescription().getName().equals(FX_TRANSFORM_2D)) {
            return 1;
        }

        return videoFx.getFloatVal(PARAM_SCALE_X);
    }

    /**
     * 转码
     * @param startTimestamp	开始时间
     * @param endTimestamp		结束时间
     * @param outputPath		导出路径
     * @param videoResGrade		视频分辨率等级
     * @param videoBitrateGrade	视频比特率等级
     * @param compileFlag		flags：是否启用硬编码标志
     * @return
     */
    public boolean compile(long startTimestamp, long endTimestamp,
                           String outputPath,
                           int videoResGrade, int videoBitrateGrade, int compileFlag) {
        if (!attached || streamingContext == null || timeline == null) {
            return false;
        }

        // Range, path, grades and flag are passed through unchecked; progress, finish and failure
        // arrive through the CompileCallback registered by setCompileCallback.
        return streamingContext.compileTimeline(timeline, startTimestamp, endTimestamp, outputPath, videoResGrade, videoBitrateGrade, compileFlag);
    }

    /**
     * 设置视频播放回调
     * @param callback	PlaybackCallback callback
     */
    public void setPlaybackCallback(final PlaybackCallback callback) {
    	// The field is set before the guard, but the engine adapter is registered only when
    	// attached, so a callback set before attachWindow needs this method called again after
    	// attach to receive events.
    	playbackCallback = callback;
        if (!attached || streamingContext == null) {
            return;
        }
        // Each adapter drops the timeline argument and forwards to whatever callback the field
        // holds when the event fires; a null field swallows the event.
        streamingContext.setPlaybackCallback(new NvsStreamingContext.PlaybackCallback() {
			@Override
			public void onPlaybackPreloadingCompletion(NvsTimeline nvsTimeline) {
				if (playbackCallback != null) {
					playbackCallback.onPlaybackPreloadingCompletion();
				}
			}

			@Override
			public void onPlaybackStopped(NvsTimeline nvsTimeline) {
				if (playbackCallback != null) {
					playbackCallback.onPlaybackStopped();
				}
			}

			@Override
			public void onPlaybackEOF(NvsTimeline nvsTimeline) {
				if (playbackCallback != null) {
					playbackCallback.onPlaybackEOF();
				}
			}
		});
    }

    /**
     * 设置视频转码回调
     * @param callback CompileCallback callback
     */
    public void setCompileCallback(final CompileCallback callback) {
    	// Same registration rule as setPlaybackCallback: the field is always updated, the engine
    	// adapter only when attached.
    	compileCallback = callback;
        if (!attached || streamingContext == null) {
            return;
        }
        // Progress is forwarded as the engine's integer value, unchanged.
        streamingContext.setCompileCallback(new NvsStreamingContext.CompileCallback() {
			@Override
			public void onCompileProgress(NvsTimeline nvsTimeline, int progress) {
				if (compileCallback != null) {
					compileCallback.onCompileProgress(progress);
				}
			}

			@Override
			public void onCompileFinished(NvsTimeline nvsTimeline) {
				if (compileCallback != null) {
					compileCallback.onCompileFinished();
				}
			}

			@Override
			public void onCompileFailed(NvsTimeline nvsTimeline) {
				if (compileCallback != null) {
					compileCallback.onCompileFailed();
				}
			}
		});
    }

    /**
     * 获取视频文件的视频配置
     * @param 	filePath 	视频文件路径
	 * @return	videoConfig 视频配置
     */
    public KMCVideoConfig getVideoConfig(String filePath) {
    	// Works without attach and needs only an engine; every early return gives a fresh config
    	// with width and height 0 and null fps and imagePAR.
    	KMCVideoConfig videoConfig = new KMCVideoConfig();

        if (streamingContext == null) {
            return videoConfig;
        }

        NvsAVFileInfo avFileInfo = streamingContext.getAVFileInfo(filePath);
        if (avFileInfo == null) {
        	return videoConfig;
        }

        // Only the first video stream is read; a file with no video stream leaves the defaults.
        if (avFileInfo.getVideoStreamCount() > 0) {
        	NvsSize imageDimension = avFileInfo.getVideoStreamDimension(0);
        	videoConfig.width = imageDimension.width;
        	videoConfig.height = imageDimension.height;

        	NvsRational frameRate = avFileInfo.getVideoStreamFrameRate(0);
        	videoConfig.fps = new KMCRational(frameRate.num, frameRate.den);

        	NvsRational imagePAR = avFileInfo.getVideoStreamPixelAspectRatio(0);
        	videoConfig.imagePAR = new KMCRational(imagePAR.num, imagePAR.den);
        }

    	return videoConfig;
    }

    /**
     * 获取视频文件的音频配置
     * @param filePath 音频文件路径
     * @return	audioConfig 音频配置
     */
    public KMCAudioConfig getAudioConfig(String filePath) {
    	// Same pattern as getVideoConfig: a new object is returned each time, filled only from the
    	// first audio stream when one exists.
    	KMCAudioConfig audioConfig = new KMCAudioConfig();

        if (streamingContext == null) {
            return audioConfig;
        }

        NvsAVFileInfo avFileInfo = streamingContext.getAVFileInfo(filePath);
        if (avFileInfo == null) {
        	return audioConfig;
        }

        if (avFileInfo.getAudioStreamCount() > 0) {
        	audioConfig.sampleRate = avFileInfo.getAudioStreamSampleRate(0);
        	audioConfig.channelCount = avFileInfo.getAudioStreamChannelCount(0);
        }
        return audioConfig;
    }
}
