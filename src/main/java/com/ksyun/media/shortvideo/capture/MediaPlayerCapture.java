/*
 * Drives a KSYMediaPlayer and republishes what it decodes on source pins: PCM audio on audioPin,
 * and video either as an external OES texture on texturePin (texture mode) or as raw YUV uploaded
 * through videoTexPin (raw mode, chosen by setUseTexture(false) before play). play(),
 * changeDataSource() and restart() each reset and reconfigure the player and then prepare it
 * asynchronously. Playback starts only in the prepared callback, once formats and the raw buffer
 * are set up. The GLRender listener owns the texture and Surface on the GL thread, and texture
 * frames are handed back to that thread with queueEvent. The audio and video callbacks share
 * videoPts, audioPts and a ConditionVariable, so whichever stream runs ahead by more than
 * maxAvDiff waits briefly for the other.
 */
package com.ksyun.media.shortvideo.capture;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.os.ConditionVariable;
import android.util.Log;
import android.view.Surface;

import com.ksyun.media.player.IMediaPlayer;
import com.ksyun.media.player.KSYMediaMeta;
import com.ksyun.media.player.KSYMediaPlayer;
import com.ksyun.media.player.PlayerErrorConstants;
import com.ksyun.media.streamer.capture.ImgTexSrcPin;
import com.ksyun.media.streamer.framework.AVConst;
import com.ksyun.media.streamer.framework.AudioBufFormat;
import com.ksyun.media.streamer.framework.AudioBufFrame;
import com.ksyun.media.streamer.framework.ImgBufFormat;
import com.ksyun.media.streamer.framework.ImgBufFrame;
import com.ksyun.media.streamer.framework.ImgTexFormat;
import com.ksyun.media.streamer.framework.ImgTexFrame;
import com.ksyun.media.streamer.framework.SrcPin;
import com.ksyun.media.streamer.util.gles.GLRender;
import com.ksyun.media.streamer.util.gles.GlUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Use {@link KSYMediaPlayer} as a material capture
 * Notice that:
 * 1. This class will add a listener to the given {@code glRender} by calling
 * {@link GLRender#addListener(GLRender.GLRenderListener)}
 *
 */
public class MediaPlayerCapture implements SurfaceTexture.OnFrameAvailableListener {
    private static String TAG = "MediaPlayerCapture";
    private static final boolean DEBUG = false;
    /**
     * Used both as the longest single wait, in milliseconds, of a stream that runs ahead, and as
     * the base that maxAvDiff adds one frame duration to.
     */
    private static final int DEFAULT_WAIT_MS = 500;
    /**
     * Sources that start with this prefix are opened from the app's assets by prepareSource
     * instead of being passed to the player as a path.
     */
    private static final String ASSETS_PREFIX = "assets://";

    private Context context;
    /**
     * Created lazily by ensurePlayer on the first play(). It is null before that and again after
     * release(), so every method that touches it checks for null first.
     */
    private KSYMediaPlayer player;
    public SrcPin<AudioBufFrame> audioPin;
    public SrcPin<ImgBufFrame> bufferPin;
    public ImgTexSrcPin videoTexPin;
    public SrcPin<ImgTexFrame> texturePin;
    private IMediaPlayer.OnPreparedListener preparedListener;
    private IMediaPlayer.OnCompletionListener completionListener;
    private IMediaPlayer.OnInfoListener infoListener;
    private IMediaPlayer.OnErrorListener errorListener;
    private OnVideoPtsChangedListener ptsListener;
    private GLRender glRender;
    private AudioBufFormat audioFormat;
    private ImgBufFormat bufferFormat;
    private ImgTexFormat texFormat;
    /**
     * Reusable native-order buffer for raw video. It is grown only when a frame is larger than its
     * capacity, and changeDataSource drops it so the next source allocates a fresh one.
     */
    private ByteBuffer directBuffer;
    /**
     * Native-order copy target for PCM that arrives in a heap buffer. It is reused and grown the
     * same way as directBuffer.
     */
    private ByteBuffer audioBuffer;
    /**
     * Set from player info events, reset to zero for each new source, and read when the texture
     * format and raw frames are built.
     */
    private int rotation;
    /**
     * When true, the three frame callbacks neither record pts nor wait on syncCondition.
     */
    private boolean syncSuspended = false;
    /**
     * Largest lead, in milliseconds, that one stream may have over the other before its callback
     * blocks. It is recomputed in onPrepared from the frame rate.
     */
    private long maxAvDiff = DEFAULT_WAIT_MS;
    /**
     * Latest pts of each stream, written under the syncCondition lock. Zero means no pts yet,
     * which keeps the wait switched off.
     */
    private long videoPts;
    private long audioPts;
    /**
     * Opened by whichever stream is not ahead, and by stop() and sendEndOfStream(), so a blocked
     * callback can wake before DEFAULT_WAIT_MS has passed.
     */
    private final ConditionVariable syncCondition = new ConditionVariable();

    private int textureId;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private ImgBufFormat videoBufFormat;
    /**
     * Last texture frame sent, which redrawFrame replays. sendEndOfStream also stores its
     * end-of-stream frame here.
     */
    private ImgTexFrame lastFrame;
    /**
     * Set by createSurface so that onDrawFrame creates the surface only when onReady has not
     * already done so.
     */
    private volatile boolean initialized = false;
    /**
     * Volatile because player callback threads read it. It is true until play() and becomes true
     * again after stop() or a finishing completion; while it is true, every frame callback drops
     * its frame.
     */
    private volatile boolean stopped = true;
    private boolean fastPlayMode = false;
    /**
     * Passed to player.setPlayerMute each time the player is configured. It is separate from
     * muted, which works through the volume.
     */
    private int mute = 0;
    private boolean looping = false;
    private boolean muted = false;
    private boolean restartOnComplete = true;
    private float volume = 1.0f;
    /**
     * Pts of the first frame of the current source, taken by whichever callback sees a frame
     * first; Long.MIN_VALUE means unset. play() and changeDataSource() clear it, and restart()
     * keeps it.
     */
    private long ptsBase = Long.MIN_VALUE;
    /**
     * Starts at Long.MIN_VALUE, so the player gets no range until setPlayableRange supplies a
     * start >= 0 and an end > start.
     */
    private long playableStart = ptsBase;
    private long playableEnd = 0;
    private PlayableRange playableRange;
    private String dataSource;
    /**
     * The open asset behind the current source. The player reads it while it plays, so it is
     * closed only at the next prepare, after the player was reset, and at release.
     */
    private AssetFileDescriptor assetFd;
    private float playbackSpeed = 1.0f;
    /**
     * Pts of the latest raw video frame relative to ptsBase. Only the raw-mode callback updates
     * it.
     */
    private long currentPts = 0;
    private boolean finishOnComplete = true;
    /**
     * Read when the player is configured and when the surface is created, so it must be set before
     * play() and before the GL render is ready.
     */
    private boolean useTexture = true;

    /**
     * A listener invoked when video pts changed
     */
    public interface OnVideoPtsChangedListener {
        void onVideoPtsChanged(long currentTimeMS);
    }

    /**
     * The playable time range of media
     */
    public class PlayableRange {
        /**
         * start time
         */
        public long startTime;
        /**
         * end time
         */
        public long endTime;
    }

    /**
     * constructor, you must call {@link #play(String)} method to set the media source
     */
    public MediaPlayerCapture(Context context, GLRender glRender) {
        this.context = context;
        this.glRender = glRender;
        audioPin = new SrcPin<>();
        bufferPin = new SrcPin<>();
        videoTexPin = new ImgTexSrcPin(glRender);
        // use synchronous mode
        videoTexPin.setUseSyncMode(true);
        texturePin = new SrcPin<>();

        // no texture created yet
        textureId = -1;
        if (this.glRender != null) {
            this.glRender.addListener(glRenderListener);
        }
    }

    /**
     * Returns the existing player, or builds one the first time. play() is the only caller, so
     * setters reach a player only after the first play().
     */
    private KSYMediaPlayer ensurePlayer() {
        if (player == null) {
            player = new KSYMediaPlayer.Builder(context).build();
        }
        return player;
    }

    public KSYMediaPlayer getPlayer() {
        return player;
    }

    /**
     * Set video pts changed listener
     *
     * @param listener A {@link OnVideoPtsChangedListener} listener instance
     */
    public void setPtsListener(OnVideoPtsChangedListener listener) {
        ptsListener = listener;
    }

    /**
     * suspend internal sync
     *
     * @param suspended if true, internal sync will be suspended
     */
    public void setSyncSuspended(boolean suspended) {
        this.syncSuspended = suspended;
    }

    /**
     * set OnPreparedListener for the internal media player
     *
     * @param listener a {@link IMediaPlayer.OnPreparedListener} instance
     */
    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        preparedListener = listener;
    }

    /**
     * set OnCompletionListener for the internal media player
     *
     * @param listener a {@link IMediaPlayer.OnCompletionListener} instance
     */
    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        completionListener = listener;
    }

    /**
     * set OnInfoListener for the internal media player
     *
     * @param listener a {@link IMediaPlayer.OnInfoListener} instance
     */
    public void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
        infoListener = listener;
    }

    /**
     * set OnErrorListener for the internal media player
     *
     * @param listener a {@link IMediaPlayer.OnErrorListener} instance
     */
    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        errorListener = listener;
    }

    /**
     * Set playback speed
     *
     * @param speed the speed of playback
     */
    public void setSpeed(float speed) {
        // Only stored here. It is applied when the player is next configured and again in
        // onPrepared, not to a player that is already playing.
        this.playbackSpeed = speed;
    }

    /**
     * Get playback speed
     *
     * @return speed the speed of playback
     */
    public float getPlaybackSpeed() {
        return playbackSpeed;
    }

    /**
     * Set fast play mode
     *
     * @param fastPlay if true, fast play mode is enabled
     */
    public void setFastPlayMode(boolean fastPlay) {
        // Only stored; it takes effect at the next play(), changeDataSource() or restart().
        this.fastPlayMode = fastPlay;
    }

    /**
     * Set use texture for video or not, if you do not want to draw
     * video frame, you can call {@code setUseTexture(false) } method,
     * and {@link #texturePin} will be useless;
     * by default, it uses texture
     *
     * @param use if true, use texture for video
     */
    public void setUseTexture(boolean use) {
        this.useTexture = use;
    }

    /**
     * set internal media player mute
     */
    public void setMute(int val) {
        // Only stored; it is applied when the player is next configured.
        this.mute = val;
    }

    /**
     * @param start The first playable time of the media file, unit is milliseconds.
     * @param end   The last playable time of the media file, unit is milliseconds.
     */
    public void setPlayableRange(long start, long end) {
        // Stores the range and, if a player exists, applies it at once. This path skips the start
        // >= 0 and end > start check that each later configuration uses.
        playableStart = start;
        playableEnd = end;
        if (playableRange == null) {
            playableRange = new PlayableRange();
        }
        playableRange.startTime = playableStart;
        playableRange.endTime = playableEnd;
        if (player != null) {
            player.setPlayableRanges(playableStart, playableEnd);
        }
    }

    /**
     * Get playable time range
     *
     * @return playable time range
     */
    public PlayableRange getPlayableRange() {
        return playableRange;
    }

    /**
     * Set whether the player plays in loop mode or not.
     *
     * @param looping If true, player will start over again when it reaches end of media file.
     */
    public void setLooping(boolean looping) {
        // Read only in the completion callback. The player itself is always set non-looping, so
        // looping is carried out here through restart().
        this.looping = looping;
    }

    /**
     * Set mute or not
     *
     * @param muted If true, the player will not generate sound.
     */
    public void setMuted(boolean muted) {
        // With a player present, muting sets both channels to zero and unmuting restores the
        // stored volume. Before the first play() it only records the flag, which play() applies by
        // calling this same method.
        this.muted = muted;
        if (player != null) {
            if (this.muted) {
                player.setVolume(0, 0);
            } else {
                player.setVolume(volume, volume);
            }
        }
    }

    /**
     * Set volume
     *
     * @param volume volume value
     */
    public void setVolume(float volume) {
        // Applied to the player as given, whatever muted is set to; the stored value is also what
        // unmuting restores.
        this.volume = volume;
        if (player != null) {
            player.setVolume(this.volume, this.volume);
        }
    }

    /**
     * If set to true, the capture is marked stopped and end of stream is sent
     * after media play completely, only when not looping. By default, set to true.
     *
     * @param finishOnComplete finish on complete or not
     */
    public void setFinishOnComplete(boolean finishOnComplete) {
        this.finishOnComplete = finishOnComplete;
    }

    /**
     * If set to true, the player will be restart after media play completely,
     * only take effect when {@link #looping} is true.
     *
     * @param restart restart on complete or not
     */
    public void setRestartOnComplete(boolean restart) {
        this.restartOnComplete = restart;
    }

    /**
     * @return true if the player is going to restart after media play complete.
     */
    public boolean isRestartOnComplete() {
        return restartOnComplete;
    }

    /**
     * In raw mode, milliseconds since the first frame of the current source; in texture mode it
     * keeps its last value.
     */
    public long getCurrentPts() {
        return currentPts;
    }

    /**
     * Start the player
     *
     * @param path the path or uri
     */
    public void play(String path) {
        // Clears the formats and ptsBase so the first callbacks of the new media rebuild them.
        Log.d(TAG, "start " + path);
        dataSource = path;
        audioFormat = null;
        bufferFormat = null;
        ptsBase = Long.MIN_VALUE;
        ensurePlayer();
        // reset drops the previous source and its settings, so every setting and listener below is
        // applied again before prepareSource.
        player.reset();
        player.setDecodeMode(KSYMediaPlayer.KSYDecodeMode.KSY_DECODE_MODE_SOFTWARE);
        setMuted(muted);
        player.setSpeed(playbackSpeed);
        player.shouldAutoPlay(false);   // we can only auto play after we set surface
        player.setLooping(false);
        player.enableFastPlayMode(fastPlayMode);
        player.setPlayerMute(mute);
        player.setBufferTimeMax(1.f);
        // The range is passed only when it is valid; with the default start of Long.MIN_VALUE,
        // nothing is set.
        if (playableStart >= 0 && playableEnd > playableStart) {
            player.setPlayableRanges(playableStart, playableEnd);
        }
        player.setOnAudioPCMAvailableListener(internalAudioListener);
        // In raw mode, decoded frames arrive through this listener; in texture mode they go to the
        // Surface bound in createSurface or onPrepared.
        if (!useTexture) {
            player.setVideoRawDataListener(internalVideoRawListener);
        }
        player.setOnPreparedListener(internalPreparedListener);
        player.setOnCompletionListener(internalCompletionListener);
        player.setOnInfoListener(internalInfoListener);
        player.setOnErrorListener(internalErrorListener);

        // Starts an asynchronous prepare; on failure it reports through the error listener instead
        // of throwing.
        prepareSource(path);
        stopped = false;
        rotation = 0;
    }

    /**
     * Get data source path or uri
     *
     * @return a path or uri
     */
    public String getDataSource() {
        return dataSource;
    }

    /**
     * Change data source
     *
     * @param path the path or uri
     */
    public void changeDataSource(String path) {
        // Does nothing until play() has created the player. It drops the raw buffer and the buffer
        // format so they are rebuilt at the new video size, and it clears audioFormat and ptsBase
        // after the prepare request.
        if (player != null) {
            dataSource = path;
            player.stop();
            player.reset();
            if (directBuffer != null) {
                directBuffer.clear();
                directBuffer = null;
            }
            bufferFormat = null;
            videoTexPin.reset();
            player.setDecodeMode(KSYMediaPlayer.KSYDecodeMode.KSY_DECODE_MODE_SOFTWARE);
            setMuted(muted);
            player.setSpeed(playbackSpeed);
            player.shouldAutoPlay(false);   // we can only auto play after we set surface
            player.setLooping(false);
            player.enableFastPlayMode(fastPlayMode);
            player.setPlayerMute(mute);
            player.setBufferTimeMax(1.f);
            if (playableStart >= 0 && playableEnd > playableStart) {
                player.setPlayableRanges(playableStart, playableEnd);
            }
            player.setOnAudioPCMAvailableListener(internalAudioListener);
            if (!useTexture) {
                player.setVideoRawDataListener(internalVideoRawListener);
            }
            player.setOnPreparedListener(internalPreparedListener);
            player.setOnCompletionListener(internalCompletionListener);
            player.setOnInfoListener(internalInfoListener);
            player.setOnErrorListener(internalErrorListener);

            prepareSource(dataSource);
            ptsBase = Long.MIN_VALUE;
            rotation = 0;
            audioFormat = null;
        }
    }

    /**
     * Opens syncCondition first so a callback blocked in the sync wait returns. It then detaches
     * the surface and every frame listener before stopping the player and sending end-of-stream.
     * The player, its source and its formats are kept, so play() or restart() can follow.
     */
    public void stop() {
        if (player != null) {
            Log.d(TAG, "stop called");
            syncCondition.open();
            if (surface != null) {
                player.setSurface(null);
            }
            player.setVideoRawDataListener(null);
            player.setOnVideoTextureListener(null);
            player.setOnAudioPCMAvailableListener(null);
            player.stop();
            sendEndOfStream();
            stopped = true;
        }
    }

    /**
     * Reconfigures the player and prepares the current dataSource again. Unlike play(), it keeps
     * ptsBase, audioFormat and bufferFormat and does not clear stopped. It does nothing before
     * play(), and the completion callback calls it when looping.
     */
    public void restart() {
        if (player != null) {
            player.stop();
            player.reset();
            player.setDecodeMode(KSYMediaPlayer.KSYDecodeMode.KSY_DECODE_MODE_SOFTWARE);
            setMuted(muted);
            player.setSpeed(playbackSpeed);
            player.shouldAutoPlay(false);   // we can only auto play after we set surface
            player.setLooping(false);
            player.enableFastPlayMode(fastPlayMode);
            player.setPlayerMute(mute);
            player.setBufferTimeMax(1.f);
            if (playableStart >= 0 && playableEnd > playableStart) {
                player.setPlayableRanges(playableStart, playableEnd);
            }
            player.setOnAudioPCMAvailableListener(internalAudioListener);
            if (!useTexture) {
                player.setVideoRawDataListener(internalVideoRawListener);
            }
            player.setOnPreparedListener(internalPreparedListener);
            player.setOnCompletionListener(internalCompletionListener);
            player.setOnInfoListener(internalInfoListener);
            player.setOnErrorListener(internalErrorListener);

            prepareSource(dataSource);
        }
    }

    /**
     * Disconnects every pin, releases videoTexPin and the player, closes the open asset and
     * unregisters from GLRender. The player becomes null, so a later play() would build a new one.
     * onReleased, not this method, frees the GL texture and the Surface.
     */
    public void release() {
        audioPin.disconnect(true);
        texturePin.disconnect(true);
        videoTexPin.disconnect(true);
        bufferPin.disconnect(true);
        if (videoTexPin != null) {
            videoTexPin.release();
        }
        if (player != null) {
            player.release();
            player = null;
        }
        closeAssetFd();
        if (glRender != null) {
            glRender.removeListener(glRenderListener);
        }
    }

    public int getRotation() {
        return rotation;
    }

    /**
     * Sends one end-of-stream frame on each pin whose format exists. bufferPin gets one only after
     * a raw frame has built videoBufFormat; texturePin and videoTexPin only after onPrepared has
     * built texFormat with a GLRender; audioPin only after the first PCM buffer.
     */
    private void sendEndOfStream() {
        syncCondition.open();
        // send end of stream (flag 4)
        if (videoBufFormat != null) {
            ImgBufFrame frame = new ImgBufFrame(videoBufFormat, null, 0);
            frame.flags |= 4;
            bufferPin.onFrameAvailable(frame);
        }
        if (texFormat != null) {
            ImgTexFrame frame = new ImgTexFrame(texFormat, -1, null, 0);
            frame.flags |= 4;
            texturePin.onFrameAvailable(frame);
            videoTexPin.onFrameAvailable(frame);
            lastFrame = frame;
        }
        if (audioFormat != null) {
            AudioBufFrame frame = new AudioBufFrame(audioFormat, null, 0);
            frame.flags |= 4;
            audioPin.onFrameAvailable(frame);
        }
    }

    /**
     * Forwards to the user listener and returns false whatever that listener returns.
     * prepareSource also calls this directly when a source fails to open.
     */
    private IMediaPlayer.OnErrorListener internalErrorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            if (MediaPlayerCapture.this.errorListener != null) {
                MediaPlayerCapture.this.errorListener.onError(mp, what, extra);
            }
            return false;
        }
    };

    /**
     * Records the rotation before forwarding, so the user listener already sees the new value
     * through getRotation(). Returns false whatever the user listener returns.
     */
    private IMediaPlayer.OnInfoListener internalInfoListener = new IMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            switch (what) {
                case 10001: {   // video rotation info
                    rotation = extra;
                    break;
                }
            }

            if (MediaPlayerCapture.this.infoListener != null) {
                MediaPlayerCapture.this.infoListener.onInfo(mp, what, extra);
            }
            return false;
        }
    };

    private IMediaPlayer.OnPreparedListener internalPreparedListener =
            new IMediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(IMediaPlayer iMediaPlayer) {
                    // The surface may have been created before the player existed, or replaced
                    // since; setting it again binds the current one.
                    if (surface != null) {
                        player.setSurface(surface); // call again
                    }
                    // Becomes one frame duration plus DEFAULT_WAIT_MS. For example, fps_num 30000
                    // and fps_den 1001 give 29.97 fps; 1000 / 29.97 = 33.37, cast to 33, so
                    // maxAvDiff is 533. Without a usable frame rate it stays at 500.
                    maxAvDiff = DEFAULT_WAIT_MS;

                    // update av max diff
                    KSYMediaMeta meta = player.getMediaInfo().mMeta;
                    if (meta.mVideoStream != null) {
                        float fps = 0;
                        int den = meta.mVideoStream.getInt("fps_den", 0);
                        int num = meta.mVideoStream.getInt("fps_num", 0);
                        if (den != 0 && num != 0) {
                            fps = (float) num / (float) den;
                        }
                        if (fps > 0) {
                            maxAvDiff = (long) (1000 / fps) + DEFAULT_WAIT_MS;
                        }
                    }
                    Log.d(TAG, "AVMaxDiff=" + maxAvDiff);

                    int width = player.getVideoWidth();
                    int height = player.getVideoHeight();
                    Log.d(TAG, "video prepared, " + width + "x" + height + " rotation: " + rotation);
                    // In texture mode, the SurfaceTexture buffer size is set to the decoded video
                    // size before frames arrive.
                    if (surfaceTexture != null && useTexture) {
                        surfaceTexture.setDefaultBufferSize(width, height);
                        surfaceTexture.setOnFrameAvailableListener(MediaPlayerCapture.this);
                    }
                    // Built once and kept across restart(); play() and changeDataSource() clear
                    // it for the new source.
                    if (bufferFormat == null) {
                        // The stride is four bytes per pixel of width, so a width of 1080 gives a
                        // stride of 4320.
                        int strides[] = {4 * width};
                        bufferFormat = new ImgBufFormat(
                                5, width, height, 0, strides);
                    }
                    if (glRender != null) {
                        /** check if orientation is changed */
                        boolean changed = ((rotation % 180) != 0);
                        int newWidth = (changed) ? height : width;
                        int newHeight = (changed) ? width : height;
                        texFormat = new ImgTexFormat(
                                3,
                                newWidth, newHeight);
                        texturePin.onFormatChanged(texFormat);
                    }
                    // Both pts values go back to zero, so the sync wait stays off until each
                    // stream reports again. videoBufFormat is rebuilt on the first raw frame,
                    // using the rotation known by then.
                    videoPts = 0;
                    audioPts = 0;
                    videoBufFormat = null;

                    // Width is rounded up to a multiple of 16 for the first plane, and half of it
                    // is rounded up again, both times height. For 1080x1920: 1088 * 1920 + 544 *
                    // 1920 = 3,133,440 bytes. This one array circulates between the player and the
                    // raw callback.
                    int alignedWidth = (width + 15) / 16 * 16;
                    int yuvSize = alignedWidth * height +
                            (((alignedWidth / 2 + 15) / 16 * 16) * height);
                    byte[] buffer = new byte[yuvSize];
                    Log.d(TAG, "array size: " + buffer.length);
                    player.addVideoRawBuffer(buffer);
                    // Applied again after prepare so the prepared stream plays at the stored
                    // speed.
                    player.setSpeed(playbackSpeed);
                    if (preparedListener != null) {
                        preparedListener.onPrepared(iMediaPlayer);
                    }
                    // Auto play is off, so playback starts only here: after the surface, the
                    // formats and the raw buffer exist, and after the user prepared listener has
                    // run.
                    player.start(); // start play here
                }
            };

    private KSYMediaPlayer.OnVideoRawDataListener internalVideoRawListener = new KSYMediaPlayer.OnVideoRawDataListener() {
        @Override
        public void onVideoRawDataAvailable(IMediaPlayer mp, byte[] data, int size,
                                            int width, int height, int format, long pts) {
            // Also drops frames after stop; the returned array is not given back to the player
            // here.
            if (null == data || data.length == 0 || stopped) {
                return;     // empty frame or stopped
            }

            // The first callback with a pts fixes ptsBase, which the audio and texture callbacks
            // share.
            if (ptsBase == Long.MIN_VALUE) {
                ptsBase = pts;
            }

            if (videoBufFormat == null) {
                videoBufFormat = new ImgBufFormat(5, width, height, rotation);
            }
            // check audio current audio position
            synchronized (syncCondition) {
                if (!syncSuspended) {
                    videoPts = pts;
                    if (audioPts > 0 &&
                            videoPts > 0 &&
                            (videoPts - audioPts) > maxAvDiff &&
                            !stopped) {
                        syncCondition.close();
                        syncCondition.block(DEFAULT_WAIT_MS);
                    }
                    if (audioPts - videoPts <= 0) {
                        syncCondition.open();
                    }
                }
            }
            // A stop during the wait lands here, and the array goes back to the player so decoding
            // still has a buffer.
            if (stopped) {
                player.addVideoRawBuffer(data);
                return;
            }

            if (directBuffer == null || directBuffer.capacity() < size) {
                directBuffer = ByteBuffer.allocateDirect(size);
                directBuffer.order(ByteOrder.nativeOrder());
            }
            directBuffer.clear();
            directBuffer.put(data, 0, size);
            directBuffer.flip();
            // For example, with ptsBase 1000 and pts 1040, currentPts is 40.
            currentPts = pts - ptsBase;

            // The size comes from bufferFormat, built in onPrepared from the player's video size.
            // The rotation passed is 360 minus the stream rotation: 90 gives 270, and 0 gives 360.
            videoTexPin.updateYUVFrame(directBuffer, null, bufferFormat.width, bufferFormat.height,
                    360 - rotation % 360, pts);

            player.addVideoRawBuffer(data); // reuse buffer

            // The listener receives the player's pts, not currentPts.
            if (ptsListener != null) {
                ptsListener.onVideoPtsChanged(pts);
            }
        }
    };

    private KSYMediaPlayer.OnAudioPCMListener internalAudioListener =
            new KSYMediaPlayer.OnAudioPCMListener() {
                @Override
                public void onAudioPCMAvailable(IMediaPlayer iMediaPlayer,
                                                ByteBuffer byteBuffer, long pts,
                                                int channelCount, int sampleRate,
                                                int sampleFormat) {
                    if (byteBuffer == null || stopped) {
                        return; // empty frame skip
                    }
                    // With the default playableStart of Long.MIN_VALUE, buffers whose pts is zero
                    // are skipped too.
                    if (playableStart != 0 && pts == 0) {   // skip zero pts unless playable start is zero
                        return;
                    }
                    if (ptsBase == Long.MIN_VALUE) {
                        ptsBase = pts;
                    }

                    // Built once per source from the first buffer and announced on audioPin before
                    // any audio frame is sent.
                    if (audioFormat == null) {
                        audioFormat = new AudioBufFormat(sampleFormat, sampleRate, channelCount);
                        audioPin.onFormatChanged(audioFormat);
                    }

                    // Moves pts back by the buffer's duration, using integer math from left to
                    // right. For example, 4096 bytes at 2 bytes per sample, 2 channels and 44100
                    // Hz gives 1024 samples; 1,024,000 / 44100 = 23, so a pts of 1000 becomes 977.
                    long ptsMs = pts - byteBuffer.limit() /
                            AVConst.getBytesPerSample(sampleFormat) /
                            channelCount * 1000L / sampleRate;
                    if (ptsMs < 0) {
                        ptsMs = 0;
                    }

                    // update audio current pts
                    synchronized (syncCondition) {
                        if (!syncSuspended) {
                            audioPts = ptsMs;
                            if (videoPts > 0 &&
                                    audioPts > 0 &&
                                    (audioPts - videoPts) > maxAvDiff &&
                                    !stopped) {
                                syncCondition.close();
                                syncCondition.block(DEFAULT_WAIT_MS);
                            }
                            if (videoPts - audioPts <= 0) {
                                syncCondition.open();
                            }
                        }
                    }
                    // Checked again because stop() may have opened the condition while this thread
                    // was waiting.
                    if (stopped) {
                        return;
                    }
                    // direct buffer
                    ByteBuffer directPcm = byteBuffer;
                    // Heap-backed PCM is copied into audioBuffer so audioPin always receives a
                    // direct buffer; a direct buffer from the player is passed on as it is.
                    if (!byteBuffer.isDirect()) {
                        int size = byteBuffer.limit();
                        if (audioBuffer == null || audioBuffer.capacity() < size) {
                            audioBuffer = ByteBuffer.allocateDirect(size);
                            audioBuffer.order(ByteOrder.nativeOrder());
                        }
                        audioBuffer.clear();
                        audioBuffer.put(byteBuffer);
                        audioBuffer.flip();
                        directPcm = audioBuffer;
                    }
                    if (audioFormat != null) {
                        AudioBufFrame frame = new AudioBufFrame(
                                audioFormat, directPcm, ptsMs);
                        audioPin.onFrameAvailable(frame);
                    }
                }
            };

    private IMediaPlayer.OnCompletionListener internalCompletionListener =
            new IMediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(IMediaPlayer iMediaPlayer) {
                    Log.d(TAG, "onCompletion");
                    if (completionListener != null) {
                        completionListener.onCompletion(iMediaPlayer);
                    }
                    // When not looping and finishing, stopped is set before end-of-stream so later
                    // callbacks drop their frames. When looping with restartOnComplete false,
                    // nothing further happens.
                    if (!looping) {
                        if (finishOnComplete) {
                            stopped = true;
                            sendEndOfStream();
                        }
                    } else if (restartOnComplete) {
                        restart();
                    }
                }
            };

    /**
     * The internal {@link GLRender.GLRenderListener} instance,
     * added to the glRender instance in the constructor
     */
    public GLRender.GLRenderListener glRenderListener = new GLRender.GLRenderListener() {
        @Override
        public void onReady() {
            // Runs on the GL thread once the context exists; this is where the texture and Surface
            // are made.
            createSurface();
        }

        @Override
        public void onSizeChanged(int width, int height) {

        }

        @Override
        public void onDrawFrame() {
            // Creates the surface on the first drawn frame if onReady has not already done so.
            if (!initialized) {
                createSurface();
            }
        }

        @Override
        public void onReleased() {
            // Unbinds the player first, so it stops drawing into a surface that is about to be
            // released. It then frees the SurfaceTexture, the Surface and the texture. initialized
            // stays true, so only a later onReady recreates them.
            if (player != null) {
                player.setSurface(null);    // unbind old surface
            }
            if (surfaceTexture != null) {
                surfaceTexture.release();
                surfaceTexture = null;
            }
            if (surface != null) {
                surface.release();
                surface = null;
            }
            if (textureId != -1) {
                GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            }
            textureId = -1;
        }
    };

    /**
     * Runs on the GL thread and makes a new OES texture on each call, replacing any previous
     * SurfaceTexture and Surface. In raw mode only the texture is created.
     */
    private void createSurface() {
        initialized = true;
        /**
         * create media texture and surface
         */
        textureId = GlUtil.createOESTextureObject();
        if (surfaceTexture != null) {
            surfaceTexture.release();
        }
        if (surface != null) {
            surface.release();
        }
        if (useTexture) {
            surfaceTexture = new SurfaceTexture(textureId);
            surfaceTexture.setOnFrameAvailableListener(this);
            surface = new Surface(surfaceTexture);
            // An existing player is bound at once. If it is already playing, onPrepared has
            // passed, so the buffer size is set here instead.
            if (player != null) {
                player.setSurface(surface); // call again
                if (player.isPlaying()) {
                    int width = player.getVideoWidth();
                    int height = player.getVideoHeight();
                    Log.d(TAG, "onReady " + width + "x" + height);
                    surfaceTexture.setDefaultBufferSize(width, height);
                }
            }
        }
    }

    @Override
    public void onFrameAvailable(final SurfaceTexture texture) {
        // SurfaceTexture timestamps are in nanoseconds, so dividing by 10^6 gives milliseconds.
        // For example, ptsBase 5000 and a timestamp of 5,040,000,000 ns give a pts of 40.
        if (ptsBase == Long.MIN_VALUE) {
            ptsBase = texture.getTimestamp() / 1000 / 1000;
        }
        final long pts = texture.getTimestamp() / 1000 / 1000 - ptsBase;
        // Same wait-and-release rule as the raw video callback, applied to texture pts.
        synchronized (syncCondition) {
            if (!syncSuspended) {
                videoPts = pts;
                if (audioPts > 0 &&
                        videoPts > 0 &&
                        (videoPts - audioPts) > maxAvDiff &&
                        !stopped) {
                    syncCondition.close();
                    syncCondition.block(DEFAULT_WAIT_MS);
                }
                if (audioPts - videoPts <= 0) {
                    syncCondition.open();
                }
            }
        }
        if (stopped) {
            return;
        }
        // updateTexImage must run on the GL thread that owns the texture, so the rest of the frame
        // work is queued there, with pts captured as final.
        glRender.queueEvent(new Runnable() {
            @Override
            public void run() {
                if (glRender != null) {
                    glRender.requestRender();
                }
                /** note, the external texture must be updated on the GL thread
                 */
                try {
                    // A failed update drops only this frame.
                    surfaceTexture.updateTexImage();
                } catch (Exception e) {
                    Log.e(TAG, "updateTexImage failed, ignore");
                    return;
                }
                float[] transform = new float[16];
                surfaceTexture.getTransformMatrix(transform);
                ImgTexFrame frame = new ImgTexFrame(
                        texFormat,
                        textureId,
                        transform,
                        pts);    // pts in ms
                // Downstream exceptions are caught and logged, and lastFrame changes only when the
                // send succeeds.
                try {
                    texturePin.onFrameAvailable(frame);
                    lastFrame = frame;
                    if (ptsListener != null) {
                        ptsListener.onVideoPtsChanged(pts);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "Draw player frame failed, ignore");
                }
            }
        });
    }

    /**
     * redraw frame from last frame on the GL thread.
     */
    public void redrawFrame() {
        // On the GL thread, resends lastFrame when a texture frame exists. Otherwise it asks
        // videoTexPin to repeat its own last frame, which is the raw-mode path.
        glRender.queueEvent(new Runnable() {
            @Override
            public void run() {
                try {
                    if (lastFrame != null) {
                        texturePin.onFrameAvailable(lastFrame);
                    } else {
                        videoTexPin.repeatFrame();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "Draw player frame failed, ignore");
                }
            }
        });
    }

    /**
     * A close error is only printed; the field is cleared either way, so a second call does
     * nothing.
     */
    private void closeAssetFd() {
        if (assetFd != null) {
            try {
                assetFd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            assetFd = null;
        }
    }

    private void prepareSource(String path) {
        try {
            closeAssetFd();
            if (path.startsWith(ASSETS_PREFIX) && context != null) {
                String fileName = path.substring(ASSETS_PREFIX.length());
                assetFd = context.getAssets().openFd(fileName);
                player.setDataSource(assetFd.getFileDescriptor(),
                        assetFd.getStartOffset(),
                        assetFd.getLength());
            } else {
                player.setDataSource(path);
            }
            // Returns at once; setup continues in internalPreparedListener.
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            // The source did not open, so the player will never prepare: report it as the player
            // reports a failed prepare.
            internalErrorListener.onError(player, PlayerErrorConstants.MEDIA_ERROR_UNKNOWN,
                    PlayerErrorConstants.MEDIA_ERROR_IO);
        }
    }
}
