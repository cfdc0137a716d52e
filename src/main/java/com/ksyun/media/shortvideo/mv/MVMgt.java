/*
 * Plays an MV template: a movie whose frames pass through a scale filter into their own filter
 * chain, an optional music track, and a timeline of frame events that add or remove image filters
 * on either that movie chain or an externally supplied origin chain. start() indexes the
 * template's frames by time into a sorted map, launches the media, and runs a 30 ms timer. Each
 * tick fires the next due time bucket, measured from a start timestamp; entries with fs set are
 * activated and others deactivated. Completion callbacks and an optional duration timer either
 * reset the timestamps to replay the timeline (loop) or call stop(), which cancels the timers,
 * removes the filters and stops both players. setFilterMgt must be called before any origin-track
 * frame fires.
 */
package com.ksyun.media.shortvideo.mv;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ksyun.media.player.IMediaPlayer;
import com.ksyun.media.shortvideo.capture.MediaPlayerCapture;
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

public class MVMgt {
    private static final String TAG = "KSYMVMgt";
    /**
     * Sentinel for startTime and lastFrameTime meaning "not set"; resetting both to it makes the
     * next frame tick restart the timeline from its first key with a fresh start timestamp.
     */
    private static final long NO_TIME = -1;
    /**
     * Bits collected in playFlags by start(); the music completion handler checks FLAG_MOVIE to
     * leave looping to the movie, and a zero value enables the duration timer.
     */
    private static final int FLAG_MOVIE = 1;
    private static final int FLAG_MUSIC = 1 << 1;
    private Context context;
    private GLRender glRender;
    private ImgTexFilterMgt originFilterMgt;

    protected MediaPlayerCapture moviePlayer;
    protected ImgTexScaleFilter scaleFilter;
    protected ImgTexFilterMgt movieFilterMgt;
    protected AudioPlayerCapture musicCapture;

    private Timer frameTimer;
    private TimerTask frameTask;
    private Timer durationTimer;
    private TimerTask durationTask;
    private KSYMVInfo info;
    /**
     * Frame events grouped by their offset t in milliseconds from timeline start; a TreeMap so
     * firstKey and higherKey walk the timeline in ascending order.
     */
    private TreeMap<Long, List<KSYMVFrameInfo>> frameMap;
    /**
     * Key of the last bucket fired; it is read and written both by the timer thread and by player
     * callbacks.
     */
    private AtomicLong lastFrameTime = new AtomicLong(NO_TIME);
    private AtomicLong startTime = new AtomicLong(NO_TIME);

    private long currentTime = 0;
    private volatile boolean running;
    private int playFlags = 0;

    public MVMgt(Context context, GLRender glRender) {
        this.context = context;
        this.glRender = glRender;
        moviePlayer = new MediaPlayerCapture(this.context, this.glRender);
        moviePlayer.setSyncSuspended(true);
        // Only a default: start() overrides looping with the template's loop flag.
        moviePlayer.setLooping(true);
        scaleFilter = new ImgTexScaleFilter(this.glRender);
        movieFilterMgt = new ImgTexFilterMgt(this.context);


        musicCapture = new AudioPlayerCapture(this.context);

        // Video path is movie texture, then scale filter (sized by setTargetSize), then the movie
        // filter chain whose output pin getVideoSrcPin returns.
        moviePlayer.texturePin.connect(scaleFilter.getSinkPin());
        scaleFilter.getSrcPin().connect(movieFilterMgt.getSinkPin());

        moviePlayer.setOnInfoListener(infoListener);
        moviePlayer.setOnPreparedListener(preparedListener);
        moviePlayer.setOnErrorListener(errorListener);
        moviePlayer.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mediaPlayer) {
                // Clearing both timestamps makes the frame timer replay the timeline from its
                // first key on its next tick; music still playing is restarted so it begins again
                // with the movie.
                if (info.loop) {
                    startTime.set(NO_TIME);
                    lastFrameTime.set(NO_TIME);
                    if (musicCapture.getMediaPlayer().isPlaying()) {
                        musicCapture.restart();
                    }
                } else {
                    stop();
                }
            }
        });
        musicCapture.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mediaPlayer) {
                if (info.loop) {
                    // With a movie present, music was started with true as its second argument and
                    // the movie's completion handler performs the timeline reset; only music-only
                    // templates reset here.
                    if ((playFlags & FLAG_MOVIE) == FLAG_MOVIE) {
                        //do nothing, sync with movie
                    } else {
                        startTime.set(NO_TIME);
                        lastFrameTime.set(NO_TIME);
                        musicCapture.restart();
                    }
                } else {
                    stop();
                }
            }
        });
    }

    public void setFilterMgt(ImgTexFilterMgt filterMgt) {
        originFilterMgt = filterMgt;
    }

    public void setTargetSize(int width, int height) {
        scaleFilter.setTargetSize(width, height);
    }

    public SrcPin<ImgTexFrame> getVideoSrcPin() {
        return movieFilterMgt.getSrcPin();
    }

    public SrcPin<AudioBufFrame> getAudioSrcPin() {
        return musicCapture.mSrcPin;
    }

    /**
     * Frames sharing a t go into one list in template order and fire together in that order, e.g.
     * frames at t=0, 0, 500 give {0:[a,b], 500:[c]}. Reads info, so it needs info assigned first.
     */
    public void buildFrameMap() {
        if (frameMap == null) {
            frameMap = new TreeMap<>();
        } else {
            frameMap.clear();
        }

        for (KSYMVFrameInfo frameInfo : info.frames) {
            if (!frameMap.containsKey(frameInfo.t)) {
                List<KSYMVFrameInfo> frames = new LinkedList<>();
                frames.add(frameInfo);
                frameMap.put(frameInfo.t, frames);
            } else {
                frameMap.get(frameInfo.t).add(frameInfo);
            }
        }
    }

    public void start(KSYMVInfo info) {
        // Restarting while running removes the previous template's filters, timers and media
        // first, so none stay in the chains or act on the new template.
        if (running) {
            playFlags = 0;
            if (frameTimer != null) {
                frameTimer.cancel();
                frameTimer = null;
            }
            if (durationTimer != null) {
                durationTimer.cancel();
                durationTimer = null;
            }
            if (this.info != null) {
                for (KSYMVFrameInfo frameInfo : this.info.frames) {
                    deactivateFrame(frameInfo);
                }
            }

            musicCapture.stop();
            moviePlayer.stop();
            startTime.set(NO_TIME);
            lastFrameTime.set(NO_TIME);
        }
        // Assigned before buildFrameMap, which reads this.info.frames.
        this.info = info;

        buildFrameMap();

        if (frameMap == null) {
            return;
        }

        running = true;

        // The movie is handled before music so that FLAG_MOVIE is already set when the music
        // branch decides how to start.
        if (this.info.movieInfo != null
            && !TextUtils.isEmpty(this.info.movieInfo.path)) {
            moviePlayer.play(this.info.movieInfo.path);
            moviePlayer.setLooping(this.info.loop);
            playFlags |= FLAG_MOVIE;
        }
        if (this.info.musicInfo != null
            && !TextUtils.isEmpty(this.info.musicInfo.path)) {
            playFlags |= FLAG_MUSIC;
            if (this.info.loop) {
                if ((playFlags & FLAG_MOVIE) == FLAG_MOVIE) {
                    musicCapture.start(this.info.musicInfo.path, true);
                } else {
                    musicCapture.start(this.info.musicInfo.path, false);
                }
            } else {
                musicCapture.start(this.info.musicInfo.path, false);
            }
        }

        // Each tick fires at most one bucket. Example with keys 0, 500, 1200 and start S: after 0
        // fired, a tick at S+520 finds higherKey(0)=500, and 500+S <= S+520, so bucket 500 fires;
        // several overdue buckets catch up one per tick.
        frameTask = new TimerTask() {
            @Override
            public void run() {
                if (!running) {
                    return;
                }
                // The first tick after start or a reset fixes timeline zero.
                if (startTime.get() == NO_TIME) {
                    currentTime = System.nanoTime() / 1000 / 1000;
                    startTime.set(currentTime);
                } else {
                    currentTime = System.nanoTime() / 1000 / 1000;
                }
                if (frameMap.size() > 0) {
                    Long time;
                    if (lastFrameTime.get() == NO_TIME) {
                        time = frameMap.firstKey();
                    } else {
                        time = frameMap.higherKey(lastFrameTime.get());
                        // Once the last key has fired the task idles until a reset puts
                        // lastFrameTime back to NO_TIME.
                        if (time == null) {
                            return;
                        }
                    }
                    // A bucket not yet due is checked again on the next tick.
                    if (time + startTime.get() <= currentTime) {
                        List<KSYMVFrameInfo> frames = frameMap.get(time);
                        if (frames != null) {
                            for (int i = 0; i < frames.size(); i++) {
                                KSYMVFrameInfo frameInfo = frames.get(i);
                                if (frameInfo.fs) {
                                    activateFrame(frameInfo);
                                } else {
                                    deactivateFrame(frameInfo);
                                }

                            }
                        }
                        lastFrameTime.set(time);
                    }
                }

            }
        };
        frameTimer = new Timer();

        // First run immediately, then every 30 ms.
        frameTimer.schedule(frameTask, 0, 30);

        // Without movie or music no completion callback ends or loops the timeline, so a positive
        // duration drives it instead: first run after duration ms, then every duration ms.
        if (playFlags == 0 && this.info.duration > 0) {
            durationTask = new TimerTask() {
                @Override
                public void run() {
                    // Non-looping: cancels its own timer before stop(); looping: clearing the
                    // timestamps makes the frame timer replay.
                    if (!MVMgt.this.info.loop) {
                        durationTimer.cancel();
                        durationTimer = null;
                        MVMgt.this.stop();
                    } else {
                        startTime.set(NO_TIME);
                        lastFrameTime.set(NO_TIME);
                    }
                }
            };

            durationTimer = new Timer();
            durationTimer.schedule(durationTask, this.info.duration, this.info.duration);
        }
    }

    /**
     * Repeated calls return early through running. Filters are removed from the chains but remain
     * referenced by their frames, so a later start with the same template reuses those instances.
     */
    public void stop() {
        if (!running) {
            return;
        }
        running = false;

        playFlags = 0;
        if (frameTimer != null) {
            frameTimer.cancel();
            frameTimer = null;
        }
        if (durationTimer != null) {
            durationTimer.cancel();
            durationTimer = null;
        }
        if (info != null) {
            for (KSYMVFrameInfo frameInfo : info.frames) {
                deactivateFrame(frameInfo);
            }
        }
        if (frameMap != null) {
            frameMap.clear();
        }

        musicCapture.stop();
        moviePlayer.stop();
        startTime.set(NO_TIME);
        lastFrameTime.set(NO_TIME);
    }

    public void release() {
        // Stopping first cancels the timers before the players they act on are released.
        if (running) {
            stop();
        }
        musicCapture.release();
        moviePlayer.release();
    }

    /**
     * Field initializers run before the constructor body, so these listeners are already set when
     * the constructor registers them; both only log and return false.
     */
    public IMediaPlayer.OnInfoListener infoListener = new IMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
            Log.d(TAG, "Movie Player info:" + what + "_" + extra);
            return false;
        }
    };

    public IMediaPlayer.OnErrorListener errorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
            Log.d(TAG, "Movie Player error:" + what + "_" + extra);
            return false;
        }
    };

    public IMediaPlayer.OnPreparedListener preparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mediaPlayer) {
        }
    };

    /**
     * Linear search of info.filters by fid; each call builds a new filter through configFilter,
     * and null is returned when no entry matches.
     */
    private ImgFilterBase createFilter(int filterId) {
        for (int i = 0; i < info.filters.size(); i++) {
            if (filterId == info.filters.get(i).fid) {
                return info.filters.get(i).configFilter(glRender, context);
            }
        }
        return null;
    }

    /**
     * Frames never activated have no filter and are skipped. The filter is removed from the chain
     * named by vtrack only if present, and its timing is stopped.
     */
    private void deactivateFrame(KSYMVFrameInfo frame) {
        if (frame.filter == null) {
            return;
        }
        if (frame.vtrack.equals(KSYMVInfo.FILTER_VTRACK_VALUE_ORIGIN)) {
            if (originFilterMgt.getFilter().contains(frame.filter)) {
                originFilterMgt.replaceFilter(frame.filter, null, false);
            }
        } else if (frame.vtrack.equals(KSYMVInfo.FILTER_VTRACK_VALUE_MOVIE)) {
            if (movieFilterMgt.getFilter().contains(frame.filter)) {
                movieFilterMgt.replaceFilter(frame.filter, null, false);
            }
        }
        if (frame.filter instanceof MVImgTexFilterBase) {
            MVImgTexFilterBase filter = (MVImgTexFilterBase)frame.filter;
            if (filter != null) {
                filter.stopFilterTime();
            }
        }
    }

    /**
     * The filter is created lazily on first activation, with a nonzero fdur passed as its effect
     * duration.
     */
    private void activateFrame(KSYMVFrameInfo frame) {
        if (frame.filter == null) {
            ImgFilterBase filter = createFilter(frame.fid);
            if (frame.fdur != 0) {
                if (filter != null) {
                    if (filter instanceof MVImgTexFilterBase) {
                        ((MVImgTexFilterBase)filter).setTimeInfoEffectDuration(frame.fdur);
                    }
                }
            }
            frame.filter = filter;
            //dual filter,bug set eid equal
            for (KSYMVFrameInfo frameInfo:info.frames) {
                if (frameInfo != frame && frameInfo.eid == frame.eid) {
                    frameInfo.filter = frame.filter;
                    break;
                }
            }
        }
        if (frame.vtrack.equals(KSYMVInfo.FILTER_VTRACK_VALUE_ORIGIN)) {
            // The contains checks keep a shared or re-fired filter from being added twice.
            if (!originFilterMgt.getFilter().contains(frame.filter)) {
                originFilterMgt.addFilter(frame.filter);
            }
        } else if (frame.vtrack.equals(KSYMVInfo.FILTER_VTRACK_VALUE_MOVIE)) {
            if (!movieFilterMgt.getFilter().contains(frame.filter)) {
                movieFilterMgt.addFilter(frame.filter);
            }
        }

        // Timing restarts on every activation, including reactivations after a loop.
        if (frame.filter instanceof MVImgTexFilterBase) {
            MVImgTexFilterBase filter = (MVImgTexFilterBase)frame.filter;
            if (filter != null) {
                filter.startFilterTime();
            }
        }
    }
}
