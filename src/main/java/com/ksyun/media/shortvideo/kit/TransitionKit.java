/*
 * Joins a list of clips into one output file, with transition effects between them, using two
 * decoders that take turns. start checks authorization, opens the output and feeds the first clip;
 * from then on decoder callbacks drive the work: the prepared event sets up filter timing, the
 * per-frame video pts listener adds the transition filter, keeps overlapping clips in step and
 * fades audio, and the stopped event runs doComplete to move on. currentIndex selects the
 * TransitionInfoControl that governs the current junction, and activeDecoderIndex, always 0 or 1,
 * selects which decoder feeds the filter manager and audio mixer. setTransitionInfo must run
 * before start, because those callbacks read transitionInfos.
 */
package com.ksyun.media.shortvideo.kit;

import android.content.Context;
import android.os.ConditionVariable;
import android.os.Handler;
import android.util.Log;

import com.ksyun.media.shortvideo.capture.AVDecoderCapture;
import com.ksyun.media.shortvideo.filter.ImgEffectFilterBase;
import com.ksyun.media.shortvideo.transition.TransitionInfoControl;
import com.ksyun.media.shortvideo.utils.AuthInfoManager;
import com.ksyun.media.shortvideo.utils.ShortVideoConstants;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TransitionKit extends MultiComposeBase {

    private static final String TAG = "KSYTransitionKit";
    private static final boolean DEBUG = true;

    private static final int ERROR_UNKNOWN = -1;
    /**
     * Largest lead, in pts units named as milliseconds, that one overlapping clip may gain over
     * the other before its demuxer is paused.
     */
    private static final int SYNC_THRESHOLD_MS = 100;
    /**
     * Two decoders let the next clip start while the current one is still playing; roles swap with
     * 1 - activeDecoderIndex.
     */
    private static final int DECODER_COUNT = 2;

    private List<String> inputPaths;
    /**
     * Keyed by clip index from 0 to the number of supplied entries, including one empty entry
     * after the last; filled by initTransitionInfos.
     */
    private Map<Integer, TransitionInfoControl> transitionInfos;

    /**
     * Index into transitionInfos, moved only by advanceIndex and reset to 0 in start.
     */
    private int currentIndex;
    /**
     * Decoder in inputSources whose output goes to imgTexFilterMgt and mixer sink 0; the other one
     * is idle or feeds the transition filter.
     */
    private int activeDecoderIndex;
    private String outputPath;

    /**
     * Used only as a monitor object for synchronized blocks; its open and block methods are never
     * called.
     */
    private final ConditionVariable ptsLock = new ConditionVariable();
    /**
     * Pts of the active clip relative to firstVideoStartPts during an overlap, so it can be
     * compared with the second clip's pts that start near zero.
     */
    private volatile long firstVideoPts;
    /**
     * Latest video pts of the second decoder during an overlap, written by its own listener in
     * startSecondVideo.
     */
    private volatile long secondVideoPts;
    /**
     * Latest audio pts of the active decoder; used as the audio offset step when audio moves to
     * the second clip.
     */
    private volatile long audioPts;
    /**
     * Latest video pts of the active decoder; doComplete uses it to line up the second clip's
     * timestamps.
     */
    private volatile long videoPts;
    /**
     * Written by the second decoder's audio listener and only logged in doComplete.
     */
    private volatile long secondAudioPts;

    /**
     * First active-clip pts seen inside the filter window; 0 means it has not been captured yet.
     */
    private volatile long firstVideoStartPts;

    public interface TransitionInfoListener {
        void onInfo(int what, String info);
    }

    public interface TransitionErrorListener {
        void onError(int what, long arg);
    }

    private TransitionInfoListener infoListener;
    private TransitionErrorListener errorListener;

    /**
     * Routes errors and info from the base class into notifyError and notifyInfo, so every report
     * reaches the listeners through the same handler.
     */
    public TransitionKit(Context context) {
        super(context);
        super.setOnBaseErrorListener(mComposeErrorListener);
        super.setOnBaseInfoListener(mComposeInfoListener);
    }

    @Override
    public void release() {
        super.release();
    }

    /**
     * On failed authorization an error is posted and nothing else happens. Otherwise both indexes
     * restart at 0, the output is opened, the pipeline is wired and the first clip is opened on
     * the active decoder; the rest continues in decoder callbacks.
     */
    public void start(List<String> srcPaths, String desPath) {
        inputPaths = srcPaths;
        outputPath = desPath;
        if (!AuthInfoManager.getInstance().checkAuthFeature(AuthInfoManager.FEA_TRANSITION)) {
            Log.e(TAG, "auth failed");
            notifyError(ERROR_UNKNOWN, 0);
            return;
        }
        Log.d(TAG, "auth success start compose to des:" + outputPath);

        this.currentIndex = 0;
        this.activeDecoderIndex = 0;
        startOutput(outputPath, AuthInfoManager.FEA_TRANSITION);
        initPipeline();
        inputSources.get(activeDecoderIndex).decoder.setDataSource(inputPaths.get(currentIndex));
    }

    /**
     * Copies the entries and builds their filters; call this before start, since callbacks after
     * start read transitionInfos without a null check.
     */
    public void setTransitionInfo(Map<Integer, TransitionInfoControl> infos) {
        initTransitionInfos(infos);
    }

    public void stop() {
        stopComposing();
    }

    public void setOnInfoListener(TransitionInfoListener listener) {
        infoListener = listener;
    }

    public void setOnErrorListener(TransitionErrorListener listener) {
        errorListener = listener;
    }

    /**
     * Returns currentIndex as it stands in both branches; advanceIndex moves it forward as
     * transitions finish.
     */
    public int getCurrentTransFileId() {
        if (currentIndex == inputPaths.size()) {
            return currentIndex;
        } else {
            return currentIndex;
        }
    }

    /**
     * Reports the progress of the active decoder only, not of the whole job.
     */
    public float getProgress() {
        if (inputSources.get(activeDecoderIndex) != null) {
            return inputSources.get(activeDecoderIndex).decoder.getProgress();
        }
        return 0.0f;
    }

    /**
     * paths[0] of the current entry, or null when there is no entry for currentIndex.
     */
    public String getCurrentTransFilePath() {
        TransitionInfoControl info = transitionInfos.get(currentIndex);
        if (info != null) {
            return info.paths[0];
        }
        return null;
    }

    /**
     * The first call creates the two sources, with addSource(true) only for the active slot; later
     * calls reuse them and reapply the current decode methods. Only the active decoder gets the
     * shared listeners and is connected to the filter manager and mixer sink 0.
     */
    private void initPipeline() {

        if (inputSources == null) {
            inputSources = new LinkedList<InputSource>();
            for (int i = 0; i < DECODER_COUNT; i++) {
                if (i == activeDecoderIndex) {
                    addSource(true);
                } else {
                    addSource(false);
                }
                // EOS starts off on both decoders, and startNextVideo or startSecondVideo
                // turn it on for the last clip only.
                inputSources.get(i).decoder.setNeedSendEos(false);
            }
        } else {

            for (int i = 0; i < DECODER_COUNT; i++) {
                inputSources.get(i).decoder.setNeedSendEos(false);
                inputSources.get(i).decoder.setVideoDecodeMethod(videoDecodeMethod);
                inputSources.get(i).decoder.setAudioDecodeMethod(audioDecodeMethod);
            }

        }

        InputSource source = inputSources.get(activeDecoderIndex);
        source.decoder.setAVDecoderListener(decoderListener);
        source.decoder.setOnVideoPtsChangedListener(videoPtsListener);
        source.decoder.setOnAudioPtsChangedListener(audioPtsListener);
        // A demuxer can be left paused by the overlap sync, so it is resumed here to let a new run
        // play.
        if(source.decoder.getAVDemuxerCapture().isPause()) {
            source.decoder.getAVDemuxerCapture().resume();
        }

        source.getVideoSrcPin().connect(imgTexFilterMgt.getSinkPin());
        source.getAudioSrcPin().connect(audioMixer.getSinkPin(0));
    }

    public BaseInfoListener mComposeInfoListener = new BaseInfoListener() {
        @Override
        public void onInfo(int what,String info) {
            notifyInfo(what,info);
        }
    };

    public BaseErrorListener mComposeErrorListener = new BaseErrorListener() {
        @Override
        public void onError(int what, long arg) {
            notifyError(what,arg);
        }
    };

    /**
     * Returns false, doing nothing, when composing has stopped or currentIndex has reached the
     * number of input paths. Otherwise it resets the finished decoder, flips to the other one,
     * wires it like initPipeline and opens paths[1] of the current entry.
     */
    private boolean startNextVideo() {
        if (idle) {
            return false;
        }
        if (currentIndex == inputPaths.size()) {
            return false;
        }

        if (DEBUG) Log.d(TAG, "startNextVideo");

        advanceDecoderReset();
        activeDecoderIndex = 1 - activeDecoderIndex;
        String path = transitionInfos.get(currentIndex).paths[1];

        InputSource source = inputSources.get(activeDecoderIndex);

        source.getVideoSrcPin().connect(imgTexFilterMgt.getSinkPin());
        source.getAudioSrcPin().connect(audioMixer.getSinkPin(0));
        source.decoder.setAVDecoderListener(decoderListener);
        source.decoder.setOnVideoPtsChangedListener(videoPtsListener);
        source.decoder.setOnAudioPtsChangedListener(audioPtsListener);
        if(source.decoder.getAVDemuxerCapture().isPause()) {
            source.decoder.getAVDemuxerCapture().resume();
        }
        // Shifts both pts filters by first_media_duration so the next clip's timestamps follow on
        // from the previous clip; for example an offset of 0 and a duration of 5000 make the next
        // clip's pts 0 come out at 5000.
        long ptsOffset = videoPtsFilter.getPtsOffset() + transitionInfos.get(currentIndex).first_media_duration;
        videoPtsFilter.setPtsOffSet(ptsOffset);
        audioPtsFilter.setPtsOffSet(ptsOffset);

        // Only the clip opened for the last index sends end of stream, so the output is closed
        // once, after the final clip.
        if (currentIndex >= inputPaths.size() - 1) {
            source.decoder.setNeedSendEos(true);
        }
        source.decoder.setDataSource(path);
        return true;
    }

    /**
     * Listeners are detached before reset so late callbacks from this decoder cannot update the
     * shared pts fields or run doComplete again.
     */
    private void advanceDecoderReset() {
        InputSource source = inputSources.get(activeDecoderIndex);
        source.decoder.setAVDecoderListener(null);
        source.decoder.setOnVideoPtsChangedListener(null);
        source.decoder.setOnAudioPtsChangedListener(null);
        source.decoder.reset();
    }

    /**
     * Opens paths[1] of the current entry on the idle decoder while the active clip still plays,
     * for an overlapping transition. Returns that decoder's index, or -1 if composing has stopped.
     */
    private int startSecondVideo() {

        if (DEBUG) Log.d(TAG, "start second video");
        if (idle) {
            if (DEBUG) Log.d(TAG, "have been stopped");
            return -1;
        }

        TransitionInfoControl info = transitionInfos.get(currentIndex);
        String path = info.paths[1];

        int index = 1 - activeDecoderIndex;
        final InputSource secondSource = inputSources.get(index);

        if (currentIndex >= inputPaths.size() - 1) {
            secondSource.decoder.setNeedSendEos(true);
        }
        if(secondSource.decoder.getAVDemuxerCapture().isPause()) {
            secondSource.decoder.getAVDemuxerCapture().resume();
        }

        // The second clip's video goes straight into the transition filter's first video sink
        // instead of the filter manager, so the filter can blend both clips.
        secondSource.getVideoSrcPin().disconnect(false);
        secondSource.getVideoSrcPin().connect(info.filter.getVSinkPin(0));
        // This decoder gets its own listeners rather than the shared ones, so its pts do not
        // overwrite videoPts or audioPts and its stop event never reaches doComplete.
        secondSource.decoder.setOnAudioPtsChangedListener(new AVDecoderCapture.OnAudioPtsChangedListener() {
            @Override
            public void onAudioPtsChanged(long pts) {
                secondAudioPts = pts;
            }
        });

        secondSource.decoder.setOnVideoPtsChangedListener(new AVDecoderCapture.OnVideoPtsChangedListener() {
            @Override
            public void onVideoPtsChanged(long pts) {
                secondVideoPts = pts;
                synchronized (ptsLock) {
                    if (secondVideoPts > 0) {
                        // Mirror of the check in videoPtsListener: if the second clip leads by
                        // more than the threshold, its demuxer pauses; once it is no longer ahead
                        // of the first, a paused first demuxer is resumed.
                        long delta = (secondVideoPts - firstVideoPts);
                        if (delta > SYNC_THRESHOLD_MS) {
                            if (DEBUG) Log.d(TAG, "second video consumes too fast, wait for first video, diff=" + delta);
                            int secondIndex = 1 - activeDecoderIndex;
                            inputSources.get(secondIndex).decoder.getAVDemuxerCapture().pause();
                        }
                    }
                    if (firstVideoPts - secondVideoPts <= 0) {
                        if (inputSources.get(activeDecoderIndex).decoder.getAVDemuxerCapture().isPause()) {
                            inputSources.get(activeDecoderIndex).decoder.getAVDemuxerCapture().resume();
                            long delta = (secondVideoPts - firstVideoPts);
                            if (DEBUG) Log.d(TAG, "first unlocked, diff=" + delta);
                        }
                    }
                }
            }
        });
        secondSource.decoder.setAVDecoderListener(new AVDecoderCapture.AVDecoderListener() {
            @Override
            public void onInfo(int what, long arg) {
                switch (what) {
                    // audio decoder of the second video started: move the mixer input over to it
                    case AVDecoderCapture.INFO_DECODER_AUDIO_STARTED:
                        // The first demuxer is paused while pins are moved so no audio frames
                        // arrive mid-switch, and resumed afterwards only if it was running before.
                        boolean resume = false;
                        if (!inputSources.get(activeDecoderIndex).decoder.getAVDemuxerCapture().isPause()) {
                            if (DEBUG) Log.d(TAG, "pause first for switch audio");
                            resume = true;
                            inputSources.get(activeDecoderIndex).decoder.getAVDemuxerCapture().pause();
                        }
                        int secondIndex = 1 - activeDecoderIndex;
                        inputSources.get(activeDecoderIndex).getAudioSrcPin().disconnect(audioMixer.getSinkPin(0), false);
                        inputSources.get(secondIndex).getAudioSrcPin().disconnect(false);
                        inputSources.get(secondIndex).getAudioSrcPin().connect(audioMixer.getSinkPin(0));
                        if (DEBUG) Log.d(TAG, "audio decoder started, switch audio:" + audioPts);
                        // Adds the first clip's current audio pts to the audio offset so the
                        // second clip's audio, starting near 0, continues from that point; with
                        // audioPts 9000 the offset grows by 9000.
                        long ptsOffset = audioPtsFilter.getPtsOffset() + audioPts;
                        audioPtsFilter.setPtsOffSet(ptsOffset);
                        if (resume) {
                            if (DEBUG) Log.d(TAG, "resume first for switch audio");
                            inputSources.get(activeDecoderIndex).decoder.getAVDemuxerCapture().resume();
                        }
                        break;
                }
            }

            @Override
            public void onError(int what, long arg) {
                Log.e(TAG, "second av decoder error:" + what);
                // A zero code is reported but does not abort the job.
                if (what != 0) {
                    abort();
                }
                notifyError(ShortVideoConstants.SHORTVIDEO_ERROR_DECODER_ERROR, what);
            }
        });
        secondSource.decoder.setDataSource(path);

        return index;
    }

    /**
     * Runs when the active source stops. Without a transition it simply starts the next clip. A
     * non-overlapping transition keeps the same entry and retimes the filter to run for the first
     * half of its time on the next clip. An overlapping one either falls back to the plain switch,
     * if the second decoder never started, or promotes the second decoder to active.
     */
    private void doComplete() {
        if (DEBUG) Log.d(TAG, "doComplete");

        TransitionInfoControl info = transitionInfos.get(currentIndex);
        if (!info.isTransferEnable()) {
            if (startNextVideo()) {
                advanceIndex();
                resetPtsState();
            }
        } else {
            if (!info.isOverlap()) {
                info.start_filter_time = 0;
                // currentIndex is not advanced here; removeTransitionFilter advances it once pts
                // pass this new stop time in the next clip.
                info.stop_filter_time = info.time / 2;
                startNextVideo();
                resetPtsState();
            } else {
                int otherIndex = 1 - activeDecoderIndex;
                if (!inputSources.get(otherIndex).decoder.isStarted()) {
                    if (startNextVideo()) {
                        advanceIndex();
                        resetPtsState();
                    }
                } else {
                    // otherIndex is the second clip's decoder: it is paused and its private
                    // listeners removed, the finished active decoder is reset, and the second
                    // decoder's video is detached from the transition filter before the roles
                    // swap.
                    InputSource oldSource = inputSources.get(otherIndex);
                    oldSource.decoder.getAVDemuxerCapture().pause();
                    oldSource.decoder.setOnVideoPtsChangedListener(null);
                    oldSource.decoder.setOnAudioPtsChangedListener(null);
                    oldSource.decoder.setAVDecoderListener(null);
                    advanceDecoderReset();
                    oldSource.getVideoSrcPin().disconnect(false);
                    activeDecoderIndex = 1 - activeDecoderIndex;

                    if (DEBUG) Log.d(TAG, "video pts offset" + videoPts + "-" + secondVideoPts);
                    if (DEBUG) Log.d(TAG, "audio pts offset" + audioPts + "-" + secondAudioPts);
                    // Maps the second clip's next frame to where the first clip ended: with
                    // videoPts 10000 and secondVideoPts 1500 the offset grows by 8500, so pts 1500
                    // comes out at the old end time.
                    long ptsOffset = videoPtsFilter.getPtsOffset() + (videoPts - secondVideoPts);
                    videoPtsFilter.setPtsOffSet(ptsOffset);

                    resetPtsState();

                    InputSource newSource = inputSources.get(activeDecoderIndex);
                    newSource.getVideoSrcPin().connect(imgTexFilterMgt.getSinkPin());
                    audioMixer.setInputVolume(0, 1.0f);
                    newSource.decoder.setAVDecoderListener(decoderListener);
                    newSource.decoder.setOnVideoPtsChangedListener(videoPtsListener);
                    newSource.decoder.setOnAudioPtsChangedListener(audioPtsListener);
                    // Removes the filter and advances currentIndex before the resume, so frames
                    // from the resumed decoder are judged against the next entry.
                    removeTransitionFilter(info);
                    newSource.decoder.getAVDemuxerCapture().resume();
                }
            }
        }
    }

    /**
     * Clears every pts field so the next transition window starts with no captured start pts and
     * no stale sync state.
     */
    private void resetPtsState() {
        videoPts = 0;
        audioPts = 0;
        secondVideoPts = 0;
        secondAudioPts = 0;
        firstVideoPts = 0;
        firstVideoStartPts = 0;
    }

    private void advanceIndex() {
        currentIndex++;
        if (DEBUG) Log.d(TAG, "change current index to" + currentIndex);
    }

    /**
     * Passes the active decoder's url and media duration to the current entry so it can work out
     * its filter times.
     */
    private void configCurrentFilterTime() {
        AVDecoderCapture currentDecoder = inputSources.get(activeDecoderIndex).decoder;
        transitionInfos.get(currentIndex).configFilterTime(currentDecoder.getDecoderUrl(),
                currentDecoder.getMediaInfo().duration);
    }

    private AVDecoderCapture.AVDecoderListener decoderListener = new AVDecoderCapture.AVDecoderListener() {

        @Override
        public void onInfo(int what, long arg) {
            if (DEBUG) Log.d(TAG, "av decoder info:" + what);
            switch (what) {
                // source started: set up the output once and the filter timing
                case AVDecoderCapture.INFO_DEMUXER_PREPARED:
                    // The output is configured from the first prepared source only, while nothing
                    // is running yet.
                    if (!running) {
                        configureSource(inputSources.get(activeDecoderIndex));
                    }

                    TransitionInfoControl info = transitionInfos.get(currentIndex);
                    if (!info.isTransferEnable()) {
                        // When the first entry has no transition, the index moves on at once so
                        // the next entry governs the first clip's end.
                        if (currentIndex == 0) {
                            advanceIndex();
                        }
                    }
                    configCurrentFilterTime();
                    break;
                // current source finished
                case AVDecoderCapture.INFO_MEDIA_STOPPED:
                    doComplete();
                    break;
            }
        }

        @Override
        public void onError(int what, long arg) {
            Log.e(TAG, "av decoder error:" + what);
            if (what != 0) {
                abort();
            }
            notifyError(ShortVideoConstants.SHORTVIDEO_ERROR_DECODER_ERROR, what);
        }
    };

    /**
     * Called on every frame past start_filter_time, so the contains check makes the add and the
     * start of the second decoder happen once per transition.
     */
    private void addTransitionFilter(TransitionInfoControl info) {

        if (!imgTexFilterMgt.getFilter().contains(info.filter)) {
            imgTexFilterMgt.addFilter(info.filter);
            info.is_trans_switching = true;
            if (info.isOverlap()) {
                startSecondVideo();
            }
        }

    }

    /**
     * Does nothing if the filter is not in the chain. Otherwise it drops the filter, restores full
     * volume on mixer input 0, advances to the next entry and reconfigures its filter times from
     * the active decoder.
     */
    private void removeTransitionFilter(TransitionInfoControl info) {
        if (imgTexFilterMgt.getFilter().contains(info.filter)) {
            imgTexFilterMgt.replaceFilter(info.filter, null, false);
            info.is_trans_switching = false;
            audioMixer.setInputVolume(0, 1.0f);
            advanceIndex();
            configCurrentFilterTime();
        }
    }

    /**
     * Sets mixer volumes from the gradient value for pts; a negative value leaves volumes
     * unchanged. Each volume is clamped to the range 0 to 1.
     */
    private void updateFilterVolume(TransitionInfoControl info, long pts) {
        float mix = info.updateFilterGradientValue(pts);
        if (mix >= 0) {
            ImgEffectFilterBase filter = info.filter;
            if (filter.getGradientFactorType() == ImgEffectFilterBase.GRADIENT_FACTOR_SYMMETRIC) {
                if (info.start_filter_time != 0) {
                    // With a non-zero start time the volume is 1 - mix floored at 0; with start
                    // time 0 it is 1 - mix capped at 1.
                    float vol = 1 - mix >= 0 ? 1 - mix : 0;
                    if (DEBUG) Log.d(TAG, "up ========= first volume:" + vol);
                    audioMixer.setInputVolume(0, vol);
                } else {
                    float vol = 1 - mix <= 1 ? 1 - mix : 1;
                    if (DEBUG) Log.d(TAG, "up ========= first volume:" + vol);
                    audioMixer.setInputVolume(0, vol);
                }
            } else if (filter.getGradientFactorType() == ImgEffectFilterBase.GRADIENT_FACTOR_FALL) {
                // volume falls with the gradient
                if (info.isOverlap()) {
                    // Doubling mix makes the crossfade finish halfway through the gradient: at mix
                    // 0.3 input 1 gets 0.4 and input 0 gets 0.6, and from mix 0.5 they stay at 0
                    // and 1.
                    float vol = 1 - mix * 2 >= 0 ? 1 - mix * 2 : 0;
                    if (DEBUG) Log.d(TAG, "up ========= first volume:" + vol);
                    audioMixer.setInputVolume(1, vol);
                    vol = mix * 2 <= 1 ? mix * 2 : 1;
                    if (DEBUG) Log.d(TAG, "up ========= second volume:" + vol);
                    audioMixer.setInputVolume(0, vol);
                } else {
                    float vol = 1 - mix * 2 >= 0 ? 1 - mix * 2 : 0;
                    if (DEBUG) Log.d(TAG, "up ========= first volume:" + vol);
                    audioMixer.setInputVolume(0, vol);
                }
            } else if (filter.getGradientFactorType() == ImgEffectFilterBase.GRADIENT_FACTOR_RISE) {
                // volume rises with the gradient
                if (info.time == info.time_overlap) {
                    float vol = mix * 2 <= 1 ? mix * 2 : 1;
                    if (DEBUG) Log.d(TAG, "up ========= first volume:" + vol);
                    audioMixer.setInputVolume(0, vol);
                    vol = 1 - mix * 2 >= 0 ? 1 - mix * 2 : 0;
                    if (DEBUG) Log.d(TAG, "up ========= second volume:" + vol);
                    audioMixer.setInputVolume(1, vol);
                } else {
                    float vol = mix * 2 <= 1 ? mix * 2 : 1;
                    if (DEBUG) Log.d(TAG, "up ========= first volume:" + vol);
                    audioMixer.setInputVolume(0, vol);
                }
            }
        }
    }

    private AVDecoderCapture.OnAudioPtsChangedListener audioPtsListener = new AVDecoderCapture.OnAudioPtsChangedListener() {
        @Override
        public void onAudioPtsChanged(long pts) {
            audioPts = pts;
        }
    };

    /**
     * Drives every transition from the active clip's video pts: adds the filter at
     * start_filter_time, keeps an overlapping second clip in step and sets volumes inside the
     * window, and removes a non-overlapping filter at stop_filter_time.
     */
    private AVDecoderCapture.OnVideoPtsChangedListener videoPtsListener = new AVDecoderCapture.OnVideoPtsChangedListener() {
        @Override
        public void onVideoPtsChanged(long pts) {
            videoPts = pts;
            TransitionInfoControl info = transitionInfos.get(currentIndex);
            if (info.isTransferEnable()) {
                if (pts >= info.start_filter_time) {
                    addTransitionFilter(info);
                }
                if (pts >= info.start_filter_time && pts < info.stop_filter_time) {
                    if (info.isOverlap()) {
                        // The first frame in the window only records the start pts; later frames
                        // compare relative pts. With first 350 and second 200 the lead is 150,
                        // above 100, so the first demuxer pauses; once the second is at or past
                        // the first, a paused second demuxer is resumed.
                        synchronized (ptsLock) {
                            if (firstVideoStartPts == 0) {
                                firstVideoStartPts = pts;
                            } else {
                                firstVideoPts = pts - firstVideoStartPts;
                            }
                            if (firstVideoPts > 0) {
                                long delta = (firstVideoPts - secondVideoPts);
                                if (delta > SYNC_THRESHOLD_MS) {
                                    if (DEBUG) Log.d(TAG, "first video consumes too fast, wait for second, diff=" + delta);
                                    inputSources.get(activeDecoderIndex).decoder.getAVDemuxerCapture().pause();
                                }
                            }
                            if (secondVideoPts - firstVideoPts <= 0) {
                                int secondIndex = 1 - activeDecoderIndex;
                                if (inputSources.get(secondIndex).decoder.getAVDemuxerCapture().isPause()) {
                                    inputSources.get(secondIndex).decoder.getAVDemuxerCapture().resume();
                                    long delta = (firstVideoPts - secondVideoPts);
                                    if (DEBUG) Log.d(TAG, "second video unlocked, diff=" + delta);
                                }
                            }
                        }
                    }
                    updateFilterVolume(info, pts);
                }

                // Overlapping transitions are not removed here; doComplete removes them when the
                // first clip stops.
                if (pts >= info.stop_filter_time && info.time_overlap == 0) {
                    if (DEBUG) Log.d(TAG, "stop ========= pts:" + pts + "~" + info.stop_filter_time);
                    removeTransitionFilter(info);
                }
            }
        }
    };

    /**
     * Expects keys 0 to size minus 1 in the given map; each entry is copied and its filter built
     * on glRender, so later changes to the caller's objects have no effect.
     */
    private void initTransitionInfos (Map<Integer, TransitionInfoControl> infos) {
        transitionInfos = new LinkedHashMap<Integer, TransitionInfoControl>();

        for (int i = 0; i < infos.size(); i++) {
            TransitionInfoControl info = new TransitionInfoControl();
            info.copy(infos.get(i));
            info.configFilter(glRender);
            transitionInfos.put(i, info);
        }
        // The last clip reads the entry after its own: no transition there.
        transitionInfos.put(infos.size(), new TransitionInfoControl());
    }

    /**
     * Posts to the base class handler so listeners run on that handler's thread; with no handler
     * the report is dropped, and the listener is read when the task runs.
     */
    private void notifyInfo(final int what, final String info) {

        Handler handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (infoListener != null) {
                        infoListener.onInfo(what, info);
                    }
                }
            });
        }
    }

    /**
     * Same delivery rules as notifyInfo, for errors.
     */
    private void notifyError(final int what, final long arg) {

        Handler handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (errorListener != null) {
                        errorListener.onError(what, arg);
                    }
                }
            });
        }
    }
}
