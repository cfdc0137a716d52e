/*
 * Plays an MV template: a muted, looping movie whose frames are scaled to the output size and then
 * passed through their own filter manager, a music track sent out on an audio pin, and a list of
 * timed key frames. Each key frame adds or removes a filter on either the movie chain or a
 * caller-supplied origin chain. start groups the key frames by time, starts both players and
 * schedules a 30 ms tick. Each tick compares elapsed wall-clock milliseconds with the next key
 * time and applies every frame at that time. When the movie ends a loop the clock resets so the
 * key frames replay from the first; stop and release undo the setup.
 */
package com.ksyun.media.shortvideo.mv;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ksyun.media.player.IMediaPlayer;
import com.ksyun.media.shortvideo.kit.MoviePlayerCapture;
import com.ksyun.media.streamer.capture.AudioPlayerCapture;
import com.ksyun.media.streamer.filter.imgtex.ImgFilterBase;
import com.ksyun.media.streamer.filter.imgtex.ImgTexFilterMgt;
import com.ksyun.media.streamer.filter.imgtex.ImgTexScaleFilter;
import com.ksyun.media.streamer.framework.AudioBufFrame;
import com.ksyun.media.streamer.framework.ImgTexFrame;
import com.ksyun.media.streamer.framework.SrcPin;
import com.ksyun.media.streamer.util.gles.GLRender;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Use for managing MV instance.
 */

public class MVManager {

    private final static String TAG = "KSYMVMgt";

    // Invalid Time
    private final static long INVALID_TIME = -1;

    // Movie player
    protected MoviePlayerCapture mediaPlayer;
    // Music player
    protected AudioPlayerCapture musicCapture;

    private Context context;
    private GLRender render;

    // Filter manager of the origin video track
    private ImgTexFilterMgt originFilterMgt;
    // Scale image fit with stream size
    protected ImgTexScaleFilter scaleFilter;
    // Filter manager of the movie video track
    protected ImgTexFilterMgt movieFilterMgt;

    // Timer for play
    private Timer timer;
    private TimerTask timerTask;

    // Resource
    private KSYMVInfo info;

    // KeyFrame info
    private TreeMap<Long, List<KSYMVFrameInfo>> frameMap;

    // Whether the MV is playing
    private volatile boolean playing;
    /**
     * Key time applied most recently, or INVALID_TIME before the first; each tick looks for the
     * next key strictly after it. It is atomic because the timer thread, the completion callback
     * and start/stop all write it.
     */
    private AtomicLong lastFrameTime = new AtomicLong(INVALID_TIME);
    /**
     * Wall-clock milliseconds of the first tick after a (re)start; key times are offsets from this
     * value.
     */
    private AtomicLong startTime = new AtomicLong(INVALID_TIME);
    /**
     * Written only by the timer tick, holding the current wall-clock time in milliseconds.
     */
    private long currentTime = 0;

    /**
     * Initialization the class
     * @param context Android context
     * @param render OpenGL ES render
     */
    public MVManager(Context context, GLRender render) {
        this.context = context;
        this.render = render;

        mediaPlayer = new MoviePlayerCapture(this.context, this.render);
        mediaPlayer.setLooping(true);
        mediaPlayer.setMute(true);

        scaleFilter = new ImgTexScaleFilter(this.render);
        scaleFilter.setReuseFbo(false);

        movieFilterMgt = new ImgTexFilterMgt(this.context);

        musicCapture = new AudioPlayerCapture(this.context);

        // Movie video flows from the player to the scale filter and then to the movie filter
        // manager, whose source pin is what getVideoSrcPin returns.
        mediaPlayer.videoSrcPin.connect(scaleFilter.getSinkPin());

        scaleFilter.getSrcPin().connect(movieFilterMgt.getSinkPin());

        // Add a listener for MediaPlayer
        mediaPlayer.setOnInfoListener(onInfoListener);
        mediaPlayer.setOnPreparedListener(onPreparedListener);
        mediaPlayer.setOnErrorListener(onErrorListener);
        mediaPlayer.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer iMediaPlayer) {
                // Reset timer to sync
                startTime.set(INVALID_TIME);
                lastFrameTime.set(INVALID_TIME);
                // Music that is playing is restarted as well, so it lines up with the movie's new
                // loop.
                if (musicCapture.getMediaPlayer().isPlaying())
                    musicCapture.restart();
            }
        });
    }

    /**
     * Must be set before any key frame on the origin track is added or removed, since both paths
     * call methods on this manager.
     */
    public void setOriginFilterMgt(ImgTexFilterMgt mgt) {
        originFilterMgt = mgt;
    }

    public void setOutputSize(int width, int height) {
        scaleFilter.setTargetSize(width, height);
    }

    public SrcPin<ImgTexFrame> getVideoSrcPin() {
        return movieFilterMgt.getSrcPin();
    }

    public SrcPin<AudioBufFrame> getAudioSrcPin() {
        return musicCapture.mSrcPin;
    }

    /**
     * Groups info.frames by their time t in ascending key order, and frames sharing a t keep their
     * list order; for example, frames at t 0, 500, 500 give keys 0 and 500, the latter holding two
     * frames.
     */
    public void buildFrameMap() {
        // Getting key frames.
        if (frameMap == null) {
            frameMap = new TreeMap<Long, List<KSYMVFrameInfo>>();
        } else {
            frameMap.clear();
        }

        for (KSYMVFrameInfo frame: info.frames) {
            if (!frameMap.containsKey(frame.t)) {
                List<KSYMVFrameInfo> frameList = new LinkedList<>();
                frameList.add(frame);
                frameMap.put(frame.t, frameList);
            } else {
                frameMap.get(frame.t).add(frame);
            }
        }
    }

    /**
     * Play the MV
     * @param info The MV information
     */
    public void start(KSYMVInfo info) {
        // Restarting while playing first undoes the previous MV: it stops its tick, strips each
        // filter that MV added, stops the music and clears the clock.
        if (playing) {
            // Stop and restart
            if (timer != null) {
                timer.cancel();
                timer = null;
            }

            if (this.info != null) {
                for (KSYMVFrameInfo frame : this.info.frames) {
                    removeFrameFilter(frame);
                }
            }

            musicCapture.stop();
            startTime.set(INVALID_TIME);
            lastFrameTime.set(INVALID_TIME);
        }

        this.info = info;

        // Getting key frames
        buildFrameMap();

        if (frameMap == null) {
            return;
        }

        if (!TextUtils.isEmpty(this.info.movieInfo.path)) {
            // While playing, the movie player is restarted on the new path instead of started, and
            // it is muted again in both cases so only the music track is heard.
            if (playing) {
                mediaPlayer.restart(info.movieInfo.path);
                mediaPlayer.setMute(true);
            } else {
                mediaPlayer.start(this.info.movieInfo.path);
                mediaPlayer.setMute(true);
            }
        }

        if (!TextUtils.isEmpty(this.info.musicInfo.path)) {
            musicCapture.start(this.info.musicInfo.path, this.info.loop);
        }

        // Runs on the Timer thread; ticks that come before playing is set true, or after stop
        // clears it, do nothing.
        timerTask = new TimerTask() {
            @Override
            public void run() {
                if (!playing) {
                    return;
                }
                // Sync timer with MediaPlayer
                if (startTime.get() == INVALID_TIME) {
                    // nanoTime divided twice by 1000 turns nanoseconds into milliseconds.
                    currentTime = (System.nanoTime() / 1000 / 1000);
                    startTime.set(currentTime);
                } else {
                    currentTime = (System.nanoTime() / 1000 / 1000);
                }

                // Sync currentTime with keyFrame time in music file
                if (frameMap.size() <= 0) return;
                Long frameTime;
                if (lastFrameTime.get() == INVALID_TIME) {
                    frameTime = frameMap.firstKey();
                } else {
                    frameTime = frameMap.higherKey(lastFrameTime.get());
                    // Past the last key nothing more happens until the completion callback resets
                    // the clock.
                    if (frameTime == null) return;
                }

                // Applying the effect of keyFrame
                if (frameTime + startTime.get() <= currentTime) {
                    // deal with it now
                    List<KSYMVFrameInfo> frames = frameMap.get(frameTime);

                    if (frames != null) {
                        for (int i = 0; i < frames.size(); i++) {
                            KSYMVFrameInfo frameInfo = frames.get(i);
                            // Add
                            if (frameInfo.fs) {
                                addFrameFilter(frameInfo);
                            } else {
                                // Remove
                                removeFrameFilter(frameInfo);
                            }
                        }
                    }
                    // Recording the key marks it as done, so the next higherKey lookup moves past
                    // it.
                    lastFrameTime.set(frameTime);
                }
            }
        };

        timer = new Timer();
        // The first tick runs at once, then every 30 ms.
        timer.schedule(timerTask, 0, 30);

        playing = true;
    }

    /**
     * Stop the MV
     */
    public void stop() {
        if (!playing) {
            return;
        }

        // Cleared first so that a tick already running on the timer thread returns without
        // touching filters.
        playing = false;

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Every frame of the MV goes through removal whatever its fs value, so no filter added by
        // a key frame is left in either chain.
        if (info != null) {
            for (KSYMVFrameInfo frame : info.frames) {
                removeFrameFilter(frame);
            }
        }
        if (frameMap != null) {
            frameMap.clear();
        }
        musicCapture.stop();
        mediaPlayer.stop();

        startTime.set(INVALID_TIME);
        lastFrameTime.set(INVALID_TIME);
    }

    /**
     * Stops playback first if needed, then releases both players.
     */
    public void release() {
        if (playing) {
            stop();
        }
        musicCapture.release();
        mediaPlayer.release();
    }

    // MediaPlayer Listener
    public IMediaPlayer.OnInfoListener onInfoListener = new IMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
            // Only logs; returning false leaves the event to the player's default handling.
            Log.d(TAG, "Movie Player info:" + what + "_" + extra);
            return false;
        }
    };

    public IMediaPlayer.OnErrorListener onErrorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
            Log.d(TAG, "Movie Player error:" + what + "_" + extra);
            return false;
        }
    };

    public IMediaPlayer.OnPreparedListener onPreparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer iMediaPlayer) {

        }
    };

    /**
     * Create a filter by Id.
     * @param id Filter ID
     * @return ImgFilterBase
     */
    private ImgFilterBase createFilterById(int id) {
        // Linear search by fid. The first matching filter info builds the filter with the shared
        // render, and null is returned when no fid matches.
        for (int i = 0; i < info.filters.size(); i++) {
            if (id == info.filters.get(i).fid) {
                return info.filters.get(i).configFilter(render);
            }
        }
        return null;
    }

    /**
     * Remove the dynamic effects in the follow frame
     * @param frameInfo Frame information
     */
    private void removeFrameFilter(KSYMVFrameInfo frameInfo) {
        // Frames whose filter was never created have nothing to remove.
        if (frameInfo.filter != null) {
            // Remove from different target
            if (frameInfo.vtrack.equals(KSYMVInfo.FILTER_VTRACK_VALUE_ORIGIN)) {
                if (originFilterMgt.getFilter().contains(frameInfo.filter)) {
                    // Replacing with null takes the filter out, while frameInfo.filter is kept so
                    // a later add reuses the same object.
                    originFilterMgt.replaceFilter(frameInfo.filter, null);
                }
            } else if (frameInfo.vtrack.equals(KSYMVInfo.FILTER_VTRACK_VALUE_MOVIE)) {
                if (movieFilterMgt.getFilter().contains(frameInfo.filter)) {
                    movieFilterMgt.replaceFilter(frameInfo.filter, null);
                }
            }
            // Only an MVImgTexFilterBase has a time timer; a class-name filter of another type has
            // none to stop.
            MVImgTexFilterBase texFilter = frameInfo.filter instanceof MVImgTexFilterBase
                    ? (MVImgTexFilterBase) frameInfo.filter : null;
            if (texFilter != null) {
                texFilter.stopFilterTime();
            }
        }
    }

    /**
     * Add the dynamic effect in the followed frame
     * @param frameInfo Frame information
     */
    private void addFrameFilter(KSYMVFrameInfo frameInfo) {
        // Create the filter for this frame
        if (frameInfo.filter == null) {
            // A new filter is handed to the first other frame with the same eid. For example, an
            // add frame at t 1000 and a remove frame at t 2000 with eid 3 share one object, so the
            // removal finds exactly what was added.
            ImgFilterBase filter = createFilterById(frameInfo.fid);
            frameInfo.filter = filter;
            // Share the filter with the first other frame of the same effect
            for (KSYMVFrameInfo frame: info.frames) {
                if (frame.eid == frameInfo.eid && frame != frameInfo) {
                    frame.filter = filter;
                    break;
                }
            }
        }

        if (frameInfo.vtrack.equals(KSYMVInfo.FILTER_VTRACK_VALUE_ORIGIN)) {
            // The contains check stops a shared filter from being added twice when two key frames
            // add the same object.
            if (!originFilterMgt.getFilter().contains(frameInfo.filter)) {
                originFilterMgt.addFilter(frameInfo.filter);
            }
        } else if (frameInfo.vtrack.equals(KSYMVInfo.FILTER_VTRACK_VALUE_MOVIE)) {
            if (!movieFilterMgt.getFilter().contains(frameInfo.filter)) {
                movieFilterMgt.addFilter(frameInfo.filter);
            }
        }
        MVImgTexFilterBase texFilter = frameInfo.filter instanceof MVImgTexFilterBase
                ? (MVImgTexFilterBase) frameInfo.filter : null;
        if (texFilter != null) {
            // Starting the filter's time again resets its timeInfo cycle to 0 on each add.
            texFilter.startFilterTime();
        }
    }

}
