/*
 * Plays a source video for editing: a MediaCapture decodes it, its video and audio pass through
 * the inherited input and output filters, and an AVSyncRenderer that shares the capture's clock
 * shows the result in a GLSurfaceView or TextureView. Preview controls such as pause, seek, speed,
 * looping and playable ranges are forwarded to the capture and the renderer, and the background
 * music player is paused and resumed alongside them. setTimeEffectType picks the time effect. It
 * either switches the capture to reverse mode or builds an ordered list of timed segments. The
 * capture's pts callback then walks that list through segmentIndex and applies each segment's
 * speed or repeat range once playback reaches its start time.
 */
package com.ksyun.media.shortvideo.kit;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.TextureView;

import com.ksyun.media.shortvideo.capture.MediaCapture;
import com.ksyun.media.shortvideo.timereffect.RepeatEffect;
import com.ksyun.media.shortvideo.timereffect.SpeedEffect;
import com.ksyun.media.shortvideo.timereffect.TimeEffectSegment;
import com.ksyun.media.shortvideo.utils.AuthInfoManager;
import com.ksyun.media.shortvideo.utils.ShortVideoConstants;
import com.ksyun.media.streamer.avsync.AVSyncRenderer;

import java.util.LinkedList;

public class KSYEditKit extends EditBase {

    private static final String TAG = "KSYEditKit";
    private MediaCapture mediaCapture;
    private AVSyncRenderer avSyncRenderer;
    /**
     * Parameters of the last time effect accepted by setTimeEffectType; a later call with the same
     * type and equal params is ignored.
     */
    private TimeEffectParams currentParams;

    public KSYEditKit(Context context) {
        super(context);
        // Instance field initializers, including ptsChangedListener, have already run at this
        // point, so init() hands the capture a non-null listener.
        init();
    }

    @Override
    protected void init() {
        super.init();
        mediaCapture = new MediaCapture(glRender);
        avSyncRenderer = new AVSyncRenderer(glRender);
        // Capture video enters videoInputFilter, and the renderer takes what leaves
        // videoOutputFilter; audio is wired the same way through the audio filters below.
        mediaCapture.getVideoSrcPin().connect(videoInputFilter.getSinkPin());
        videoOutputFilter.getSrcPin().connect(avSyncRenderer.getVideoSinkPin());
        mediaCapture.setOnVideoPtsChangedListener(ptsChangedListener);
        mediaCapture.getAudioSrcPin().connect(audioInputFilter.getSinkPin());
        audioOutputFilter.getSrcPin().connect(avSyncRenderer.getAudioSinkPin());
        // The capture and the renderer share one clock manager, so decoded frames are timed
        // against the renderer's playback clock.
        mediaCapture.setStcMgt(avSyncRenderer.getStcMgt());
        mediaCapture.setMediaCaptureListener(new MediaCapture.MediaCaptureListener() {
            @Override
            public synchronized void onInfo(int what, long extra) {
                switch (what) {
                    case MediaCapture.INFO_MEDIA_PREPARED:
                        onMediaPrepared(mediaCapture.getDuration(), mediaCapture.getMediaInfo().width,
                                mediaCapture.getMediaInfo().height, mediaCapture.getMediaInfo().degree);
                        break;
                    case MediaCapture.INFO_MEDIA_STOPPED:
                        // Resetting to the first segment lets a slow-motion or repeat effect apply
                        // again from its start when playback loops.
                        segmentIndex = 0;
                        onLoopCompleted();
                        break;
                }
            }

            @Override
            public void onError(int what, long extra) {
                if (what == MediaCapture.ERROR_FEATURE_NOT_SUPPORT) {
                    postError(ShortVideoConstants.SHORTVIDEO_ERROR_EDIT_FEATURE_NOT_SUPPORTED, what);
                } else {
                    postError(ShortVideoConstants.SHORTVIDEO_EDIT_PREVIEW_PLAYER_ERROR, what);
                }
            }
        });
        // Starts empty; the build methods fill it and type 0 clears it.
        timeEffectSegments = new LinkedList<TimeEffectSegment>();
    }

    @Override
    protected int getCaptureWorkMode(){
      return mediaCapture.getWorkMode();
    };

    @Override
    public MediaCapture getMediaCapture() {
        return mediaCapture;
    }

    @Override
    protected void restartCapture() {
        mediaCapture.restart();
    }


    @Override
    public void setPlayableRanges(long start, long end) {
        mediaCapture.setPlayableRanges(start, end);
    }

    @Override
    public PlayableRange getPlayableRanges() {
        return mediaCapture.getPlayableRanges();
    }

    @Override
    public void setLooping(boolean looping) {
        if (mediaCapture != null){
            mediaCapture.setLooping(looping);
        }
    }

    @Override
    public long getCurrentPosition() {
        if (mediaCapture != null) {
            return mediaCapture.getCurrentPosition();
        }
        return 0;
    }

    @Override
    public boolean isPaused() {
       return mediaCapture.isPaused();
    }

    @Override
    public String getVideoCodecMeta() {
        // Returns null until the capture has media info; a codec id of 2 maps to "hevc" and every
        // other id to "avc".
        if (mediaCapture.getMediaInfo() != null) {
            if (mediaCapture.getMediaInfo().videoCodecId == 2) {
                return "hevc";
            } else {
                return "avc";
            }
        }
        return null;
    }

    @Override
    public void setDisplayPreview(GLSurfaceView glSurfaceView) {
        // The listener is added to the renderer preview's GL render before the view is attached;
        // both overloads do the same.
        avSyncRenderer.getImgTexPreview().getGLRender().addListener(mGLRenderListener);
        avSyncRenderer.setDisplayPreview(glSurfaceView);
    }

    @Override
    public void setDisplayPreview(TextureView textureView) {
        avSyncRenderer.getImgTexPreview().getGLRender().addListener(mGLRenderListener);
        avSyncRenderer.setDisplayPreview(textureView);
    }

    @Override
    public void startPreview() {
        // Preparation finishes later through INFO_MEDIA_PREPARED, which passes duration, width,
        // height and rotation to onMediaPrepared.
        mediaCapture.setDataSource(srcUrl);
        avSyncRenderer.start();
    }


    @Override
    public void onResume() {
        Log.d(TAG,"onResume");
        super.onResume();
        avSyncRenderer.getImgTexPreview().onResume();
        // Resumes only when onPause did the pausing, so a preview the user paused stays paused
        // after the lifecycle resumes.
        if (mediaCapture != null && mediaCapture.isPaused() && pausedOnLifecycle) {
            pausedOnLifecycle = false;
            mediaCapture.resume();
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG,"onPause");
        super.onPause();
        avSyncRenderer.getImgTexPreview().onPause();
        if (mediaCapture != null && !mediaCapture.isPaused()) {
            // Set only if playback was running, which marks this pause as coming from the
            // lifecycle rather than from pausePlay or pauseEditPreview.
            pausedOnLifecycle = true;
            mediaCapture.pause();
        }
    }

    @Override
    public void resumeEditPreview() {
        super.resumeEditPreview();
        avSyncRenderer.resume();
        mediaCapture.resume();
        avSyncRenderer.getImgTexPreview().onResume();
        bgmPlayer.resume();
    }

    @Override
    public void pauseEditPreview() {
        Log.e(TAG,"pauseEditPreview");
        super.pauseEditPreview();
        mediaCapture.pause();
        avSyncRenderer.pause();
        avSyncRenderer.getImgTexPreview().onPause();
        bgmPlayer.pause();
    }

    @Override
    public void pausePlay(boolean pause) {
        Log.e(TAG,"pausePlay:"+pause);
        if(pause){
            mediaCapture.pause();
            avSyncRenderer.pause();
            // Here the background music's MediaPlayer is paused and started directly, unlike
            // pauseEditPreview and resumeEditPreview, which call bgmPlayer.pause and resume.
            bgmPlayer.getMediaPlayer().pause();
        }else{
            avSyncRenderer.resume();
            mediaCapture.resume();
            bgmPlayer.getMediaPlayer().start();
        }
    }

    @Override
    public void stopPreview() {
        bgmPlayer.stop();
        avSyncRenderer.stop();
        mediaCapture.stop();
    }

    @Override
    public void seekTo(final long position) {
        long adjustedPosition = adjustSeekPosition(position);
        // work mode 2 plays the video reversed
        if (mediaCapture.getWorkMode() == MediaCapture.REVERSE_PLAY_MODE) {
            // In reverse mode the renderer and the capture get different positions: with a
            // duration of 10000 and an adjusted position of 3000, the renderer seeks to 7000 while
            // the capture still gets 3000.
            avSyncRenderer.seekTo(mediaCapture.getDuration() - adjustedPosition);
        }else{
            avSyncRenderer.seekTo(adjustedPosition);
        }
        mediaCapture.seekTo(adjustedPosition);
    }

    @Override
    public float getSpeed() {
        return mediaCapture.getSpeed();
    }

    @Override
    public void queueLastFrame() {
        mediaCapture.queueLastFrame();
    }

    @Override
    public void setSpeed(float speed) {
        // Speed changes are refused during reverse play; otherwise the value is clamped into
        // [minSpeed, maxSpeed] before it reaches the capture.
        if (getReversePlay()) {
            Log.w(TAG,"reverse play not support set speed");
            return;
        }
        if (speed > maxSpeed) {
            speed = maxSpeed;
        }
        if (speed < minSpeed) {
            speed = minSpeed;
        }
        mediaCapture.setSpeed(speed);
    }

    @Override
    public void release() {
        super.release();
        mediaCapture.release();
        avSyncRenderer.release();
        // The GL render goes last, after the capture and renderer that were built on it.
        glRender.release();
    }

    // type 0: none, 1: reverse, 2: repeat, 3: slow motion
    @Override
    public boolean setTimeEffectType(int type,TimeEffectParams params){
        // Returns false with nothing changed when the time-effect feature is not authorized, when
        // type and params match the current effect, or when buildSpeedSegments rejects the params;
        // otherwise true.
        if (!AuthInfoManager.getInstance().checkAuthFeature(AuthInfoManager.FEA_TIME_EFFECT)) {
            Log.w(TAG, " you do not have permission for time effect");
            return false;
        }
        if(timeEffectType == type && (params == null || params.same(currentParams))){
            return false;
        }
        boolean result = true;
        if(type == 1){
            prepareReversePlay();
            // Reverse play needs no segments; prepareReversePlay runs before the work mode
            // switches.
            mediaCapture.setWorkMode(MediaCapture.REVERSE_PLAY_MODE);
        }else{
            // Every non-reverse type first switches the capture back to forward mode.
            mediaCapture.setWorkMode(MediaCapture.FORWARD_PLAY_MODE);
            if(type == 3){
                if(params == null){
                    params = new TimeEffectParams();
                    // With no params given, the effect starts halfway through the video, and the
                    // other fields keep their TimeEffectParams defaults.
                    params.startTime = videoDuration / 2;
                }
                if(params.startTime + params.duration > videoDuration){
                    // The slowed span is trimmed so it ends at the video's end: videoDuration
                    // 10000, startTime 9000 and duration 2000 give a duration of 1000.
                    params.duration = videoDuration - params.startTime;
                }
                result = buildSpeedSegments(params);
            }else if(type == 2){
                if(params == null){
                    params = new TimeEffectParams();
                    params.startTime = videoDuration / 2;
                }
                if(params.repeatCount > 2){//只支持显示两次
                    params.repeatCount = 2;
                }
                if(params.startTime + params.duration > videoDuration){
                    // Unlike slow motion, the repeat span keeps its length and is moved earlier:
                    // videoDuration 10000, duration 2000 and startTime 9000 give a startTime of
                    // 8000.
                    params.startTime = videoDuration - params.duration;
                }
                result = buildRepeatSegments(params);
            }else if(type == 0){
                Log.d(TAG,"setTimeEffectType: ");
                timeEffectSegments.clear();
                // Undoes the previous effect: the speed goes back to 1.0 after slow motion, and
                // otherwise the repeat range is switched off.
                if(timeEffectType == 3){
                    mediaCapture.setVideoSpeed(1.0f);
                }else{
                    mediaCapture.setRepeateRange(false , 0 , 0 ,0);
                }
            }
        }
        timeEffectType = type;
        // Stores the params after the defaults and clamping above, so the next call compares
        // against the adjusted values.
        currentParams = params;
        if(audioPlayer != null){//重新根据是否倒播初始化player
            // Runs for every accepted type, so the audio player's reverse setting follows whether
            // the new effect is reverse play.
            audioPlayer.enableReversePlay(getReversePlay(),videoDuration);
        }
        return result;
    }

    private MediaCapture.OnVideoPtsChangedListener ptsChangedListener = new MediaCapture.OnVideoPtsChangedListener() {
        @Override
        public void onVideoPtsChanged(long pts) {
            // Runs for each new video pts: preview and effect positions update first, and the
            // segment list is consulted only for repeat (2) and slow motion (3).
            updatePreviewPts(pts);
            updateEffectPts(pts);
            if(timeEffectType == 2){
                updateRepeatPreview(pts);
            }else if(timeEffectType == 3){
                updateSlowFilterPreview(pts);
            }
        }
    };

    private void updateSlowFilterPreview(long pts){
        if(timeEffectSegments.size() > 0){
            // A segmentIndex of -1 means the list is used up or being rebuilt; it returns to 0
            // after a rebuild or when playback stops.
            if(segmentIndex != -1) {
                Log.d(TAG, "updateSlowFilterPreview: mTimeEffectPreviewKey:" + segmentIndex);
                TimeEffectSegment segment = timeEffectSegments.get(segmentIndex);
                // Advances at most one segment per callback. With segments at 0, 5000 and 7000,
                // the first pts applies the first speed, a pts of 5000 or later applies the
                // second, and a pts of 7000 or later applies the third and sets the index to -1.
                if(segment.startTime <= pts){//到达时间点了
                    SpeedEffect speedParam = ((SpeedEffect)segment.effect);
                    getMediaCapture().setVideoSpeed(speedParam.speed);
                    segmentIndex++;
                    if(segmentIndex >= timeEffectSegments.size()){//结束
                        segmentIndex = -1;
                    }
                }
            }
        }
    }

    private boolean buildSpeedSegments(TimeEffectParams params){
        // Held at -1 while the list is cleared and refilled, so pts callbacks skip the list until
        // the final assignment of 0.
        segmentIndex = -1;
        if(timeEffectSegments.size() > 0){
            timeEffectSegments.clear();
        }
        // Rejects params whose stretched span, duration divided by ratio, would on its own be
        // longer than the whole video.
        if((long)(params.duration / params.ratio) > videoDuration){//判断是不是合法数据
            Log.w(TAG, " wrong params");
            return false;
        }
        //真实视频时长缩减时长/总时长-真实视频时长 = 视频真实缩减/视频实际拉伸
        float firstRatio = ((float)(videoDuration - params.duration)) / (float) (videoDuration - params.duration / params.ratio);
        // A span starting at 0 needs two segments: the effect ratio from 0, then firstRatio from
        // the span's end.
        if(params.startTime == 0){
            SpeedEffect speedFilterFirst = new SpeedEffect(params.ratio);
            TimeEffectSegment firstSegment = new TimeEffectSegment(params.startTime,true,speedFilterFirst);
            timeEffectSegments.add(firstSegment);
            SpeedEffect speedFilterSecond = new SpeedEffect(firstRatio);
            TimeEffectSegment secondSegment = new TimeEffectSegment(params.duration,true,speedFilterSecond);
            timeEffectSegments.add(secondSegment);
        }else{
            // Otherwise playback starts at firstRatio, switches to the ratio at startTime, and
            // returns to firstRatio after the span unless the span reaches the video's end.
            SpeedEffect speedFilterFirst = new SpeedEffect(firstRatio);
            TimeEffectSegment firstSegment = new TimeEffectSegment(0,true,speedFilterFirst);
            timeEffectSegments.add(firstSegment);
            SpeedEffect speedFilterSecond = new SpeedEffect(params.ratio);
            TimeEffectSegment secondSegment = new TimeEffectSegment(params.startTime,true,speedFilterSecond);
            timeEffectSegments.add(secondSegment);
            if(params.startTime + params.duration < videoDuration){
                SpeedEffect speedFilterThird = new SpeedEffect(firstRatio);
                TimeEffectSegment thirdSegment = new TimeEffectSegment(params.startTime+params.duration,true,speedFilterThird);
                timeEffectSegments.add(thirdSegment);
            }
        }
        segmentIndex = 0;
        return true;
    }

    //实际是只有一个片段
    private boolean buildRepeatSegments(TimeEffectParams params){
        segmentIndex = -1;
        if(timeEffectSegments.size() > 0){
            timeEffectSegments.clear();
        }
        // A single segment whose effect carries the repeat length and count; updateRepeatPreview
        // hands them to the capture once pts reaches startTime.
        RepeatEffect repeatEffect = new RepeatEffect(params.duration,params.repeatCount);
        TimeEffectSegment segment = new TimeEffectSegment(params.startTime,true,repeatEffect);
        timeEffectSegments.add(segment);
        segmentIndex = 0;
        return true;
    }

    private void updateRepeatPreview(long pts){
        if(timeEffectSegments.size() > 0){
            if(segmentIndex != -1) {
                TimeEffectSegment segment = timeEffectSegments.get(segmentIndex);
                RepeatEffect repeatEffect = (RepeatEffect) segment.effect;
                if(segment.startTime <= pts){//到达时间点了
                    // Start, length and count go to the capture in one call; with a single
                    // segment, segmentIndex then becomes -1.
                    getMediaCapture().setRepeateRange(true , segment.startTime , repeatEffect.duration , repeatEffect.repeatCount);
                    segmentIndex++;
                    if(segmentIndex >= timeEffectSegments.size()){//结束
                        segmentIndex = -1;
                    }
                }
            }
        }
    }
}
