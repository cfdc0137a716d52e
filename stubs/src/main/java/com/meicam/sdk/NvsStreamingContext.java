/*
 * Stand-in: part of a plain replacement for the com.meicam.sdk editing engine, which cannot be had.
 * Written from the callers in KMCShortVideo: only the members they use, working on a plain model.
 */
package com.meicam.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.jcodec.api.transcode.PixelStore;
import org.jcodec.api.transcode.SinkImpl;
import org.jcodec.api.transcode.VideoFrameWithPacket;
import org.jcodec.common.AudioCodecMeta;
import org.jcodec.common.AudioFormat;
import org.jcodec.common.Codec;
import org.jcodec.common.Format;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * The engine: one shared context that makes timelines, plays them and compiles them to files.
 * Playback runs on the main looper's clock (times in microseconds); callbacks come on the main
 * looper. Compile writes an MP4 of blank H.264 frames at the timeline's frame rate and silent PCM,
 * as long as the compiled range; no pixels are rendered and no sound is mixed.
 */
public class NvsStreamingContext {
    public static final int STREAMING_ENGINE_STATE_STOPPED = 0;
    public static final int STREAMING_ENGINE_STATE_PLAYBACK = 3;
    public static final int STREAMING_ENGINE_STATE_SEEKING = 4;
    public static final int STREAMING_ENGINE_STATE_COMPILE = 5;

    public static final int COMPILE_VIDEO_RESOLUTION_GRADE_360 = 0;
    public static final int COMPILE_VIDEO_RESOLUTION_GRADE_480 = 1;
    public static final int COMPILE_VIDEO_RESOLUTION_GRADE_720 = 2;
    public static final int COMPILE_VIDEO_RESOLUTION_GRADE_1080 = 3;
    private static final int[] GRADE_HEIGHTS = {360, 480, 720, 1080};

    private static NvsStreamingContext instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final NvsAssetPackageManager assetPackageManager = new NvsAssetPackageManager();
    private int state = STREAMING_ENGINE_STATE_STOPPED;
    private PlaybackCallback playbackCallback;
    private CompileCallback compileCallback;
    private NvsTimeline busyTimeline; // the timeline being played or compiled
    private long playStart;
    private long playEnd;
    private long playStartUptime;

    public interface PlaybackCallback {
        void onPlaybackPreloadingCompletion(NvsTimeline timeline);

        void onPlaybackStopped(NvsTimeline timeline);

        void onPlaybackEOF(NvsTimeline timeline);
    }

    public interface CompileCallback {
        void onCompileProgress(NvsTimeline timeline, int progress);

        void onCompileFinished(NvsTimeline timeline);

        void onCompileFailed(NvsTimeline timeline);
    }

    /** Makes the shared context, or returns the one that exists. The licence file is not read. */
    public static synchronized NvsStreamingContext init(Activity mainActivity, String licenseFilePath) {
        if (instance == null) {
            instance = new NvsStreamingContext();
        }
        return instance;
    }

    public static synchronized void close() {
        if (instance != null) {
            instance.stop();
            instance = null;
        }
    }

    public NvsAssetPackageManager getAssetPackageManager() {
        return assetPackageManager;
    }

    /** Null when a size or rate is not positive. */
    public NvsTimeline createTimeline(NvsVideoResolution videoEditRes, NvsRational videoFps, NvsAudioResolution audioEditRes) {
        if (videoEditRes.imageWidth <= 0 || videoEditRes.imageHeight <= 0 || videoFps.num <= 0 || videoFps.den <= 0
                || audioEditRes.sampleRate <= 0 || audioEditRes.channelCount <= 0) {
            return null;
        }
        return new NvsTimeline(videoEditRes, videoFps, audioEditRes, assetPackageManager);
    }

    /**
     * Only checks that both are non-null and binds nothing, whereas the engine's class attaches
     * the timeline so that its frames show in the window.
     */
    public boolean connectTimelineWithLiveWindow(NvsTimeline timeline, NvsLiveWindow liveWindow) {
        return timeline != null && liveWindow != null;
    }

    public void setPlaybackCallback(PlaybackCallback callback) {
        playbackCallback = callback;
    }

    public void setCompileCallback(CompileCallback callback) {
        compileCallback = callback;
    }

    public NvsAVFileInfo getAVFileInfo(String avFilePath) {
        return NvsAVFileInfo.read(avFilePath);
    }

    public NvsVideoFrameRetriever createVideoFrameRetriever(String videoFilePath) {
        return new NvsVideoFrameRetriever(videoFilePath);
    }

    public int getStreamingEngineState() {
        return state;
    }

    /** Plays [startTime, endTime) of the timeline in real time; false for a range outside it. */
    public boolean playbackTimeline(NvsTimeline timeline, long startTime, long endTime, int videoSizeMode,
                                    boolean preload, int flags) {
        if (timeline == null || startTime < 0 || endTime > timeline.getDuration() || startTime > endTime) {
            return false;
        }
        stop();
        state = STREAMING_ENGINE_STATE_PLAYBACK;
        busyTimeline = timeline;
        playStart = startTime;
        playEnd = endTime;
        playStartUptime = SystemClock.uptimeMillis();
        final NvsTimeline played = timeline;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (playbackCallback != null) {
                    playbackCallback.onPlaybackPreloadingCompletion(played);
                }
            }
        });
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                played.position = playEnd;
                state = STREAMING_ENGINE_STATE_STOPPED;
                busyTimeline = null;
                if (playbackCallback != null) {
                    playbackCallback.onPlaybackEOF(played);
                }
            }
        }, (endTime - startTime) / 1000);
        return true;
    }

    public long getTimelineCurrentPosition(NvsTimeline timeline) {
        if (state == STREAMING_ENGINE_STATE_PLAYBACK && timeline == busyTimeline) {
            return Math.min(playEnd, playStart + (SystemClock.uptimeMillis() - playStartUptime) * 1000);
        }
        return timeline.position;
    }

    /** Moves the timeline's position; playback stops first. False for a time outside the timeline. */
    public boolean seekTimeline(NvsTimeline timeline, long timestamp, int videoSizeMode, int flags) {
        if (timeline == null || timestamp < 0 || timestamp > timeline.getDuration()) {
            return false;
        }
        stop();
        timeline.position = timestamp;
        return true;
    }

    /** Stops playback (onPlaybackStopped) or a pending compile (onCompileFailed). */
    public void stop() {
        handler.removeCallbacksAndMessages(null);
        NvsTimeline timeline = busyTimeline;
        int oldState = state;
        state = STREAMING_ENGINE_STATE_STOPPED;
        busyTimeline = null;
        if (oldState == STREAMING_ENGINE_STATE_PLAYBACK) {
            timeline.position = Math.min(playEnd, playStart + (SystemClock.uptimeMillis() - playStartUptime) * 1000);
            if (playbackCallback != null) {
                playbackCallback.onPlaybackStopped(timeline);
            }
        } else if (oldState == STREAMING_ENGINE_STATE_COMPILE && compileCallback != null) {
            compileCallback.onCompileFailed(timeline);
        }
    }

    /**
     * Compiles [startTime, endTime) of the timeline to an MP4 file at the grade's height (never
     * above the timeline's own). Progress, then finished or failed, come through the compile
     * callback. False for a range outside the timeline or no path.
     */
    public boolean compileTimeline(final NvsTimeline timeline, final long startTime, final long endTime,
                                   final String outputFilePath, int videoResolutionGrade, int videoBitrateGrade, int flags) {
        // videoBitrateGrade and flags are never read here, so the output's bitrate does not follow
        // the grade as it does in the engine's class.
        if (timeline == null || outputFilePath == null || startTime < 0 || endTime > timeline.getDuration()
                || startTime >= endTime || videoResolutionGrade < 0 || videoResolutionGrade >= GRADE_HEIGHTS.length) {
            return false;
        }
        stop();
        state = STREAMING_ENGINE_STATE_COMPILE;
        busyTimeline = timeline;
        final int height = Math.min(timeline.videoRes.imageHeight, GRADE_HEIGHTS[videoResolutionGrade]) & ~1;
        final int width = (int) ((long) timeline.videoRes.imageWidth * height / timeline.videoRes.imageHeight) & ~1;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // writeFile runs inside this main-looper task, so the main thread stays busy until
                // the file is done, and a stop() called from the main thread cannot break into the
                // write. The engine's class compiles in the background instead.
                boolean ok = writeFile(timeline, endTime - startTime, new File(outputFilePath), width, height);
                state = STREAMING_ENGINE_STATE_STOPPED;
                busyTimeline = null;
                if (compileCallback != null) {
                    if (ok) {
                        compileCallback.onCompileFinished(timeline);
                    } else {
                        compileCallback.onCompileFailed(timeline);
                    }
                }
            }
        });
        return true;
    }

    private boolean writeFile(NvsTimeline timeline, long duration, File out, int width, int height) {
        NvsRational fps = timeline.fps;
        int frames = (int) Math.max(1, Math.round(duration / 1e6 * fps.num / fps.den));
        AudioFormat audio = new AudioFormat(timeline.audioRes.sampleRate, 16, timeline.audioRes.channelCount, true, false);
        int samples = (int) (duration * timeline.audioRes.sampleRate / 1000000);
        try (SeekableByteChannel ch = NIOUtils.writableChannel(out)) {
            SinkImpl sink = SinkImpl.createWithStream(ch, Format.MOV, Codec.H264, Codec.PCM);
            sink.init();
            Picture picture = Picture.create(width, height, sink.getInputColor());
            int progress = 0;
            for (int i = 0; i < frames; i++) {
                Packet packet = Packet.createPacket(null, (long) i * fps.den, fps.num, fps.den, i, Packet.FrameType.KEY, null);
                sink.outputVideoFrame(new VideoFrameWithPacket(packet, new PixelStore.LoanerPicture(picture, 0)));
                if ((i + 1) * 100 / frames > progress && compileCallback != null) {
                    progress = (i + 1) * 100 / frames;
                    compileCallback.onCompileProgress(timeline, progress);
                }
            }
            ByteBuffer pcm = ByteBuffer.allocate(audio.framesToBytes(samples));
            sink.outputAudioPacket(Packet.createPacket(pcm, 0, audio.getSampleRate(), samples, 0, Packet.FrameType.KEY, null),
                    AudioCodecMeta.fromAudioFormat(audio));
            sink.finish();
            return true;
        } catch (Exception e) {
            out.delete();
            return false;
        }
    }
}
