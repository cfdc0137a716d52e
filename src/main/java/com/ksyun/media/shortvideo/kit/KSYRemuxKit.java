/*
 * Copies a media file into a new container without re-encoding, because an AVDemuxerCapture feeds
 * its audio and video pins straight into FilePublisher sinks. The no-argument constructor wires
 * both pins into one publisher, whose output path comes from setDesUrl or start. The two-path
 * constructor instead sends video and audio to separate publishers whose paths are fixed at
 * construction, and dualOutput records which wiring exists. Setting the demuxer's data source in
 * start is what begins the work, since the demuxer auto-starts and the publishers auto-work.
 * Component callbacks are translated to this kit's INFO/ERROR codes and posted through a
 * main-looper Handler to the user listeners.
 */
package com.ksyun.media.shortvideo.kit;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.ksyun.media.streamer.demuxer.AVDemuxerCapture;
import com.ksyun.media.streamer.publisher.FilePublisher;
import com.ksyun.media.streamer.publisher.Publisher;

/**
 * Kit for remux（convert container format without re-encoding）.
 */

public class KSYRemuxKit {
    private static final String TAG = "KSYRemuxKit";
    /**
     * Receives the kit's INFO_* codes on the main thread; msg is null for publisher events and
     * carries the demuxer's own message for demuxer events.
     */
    public interface OnInfoListener{
        void onInfo(KSYRemuxKit kit, int what, String msg);
    }
    /**
     * Receives ERROR_* codes on the main thread, with the failing component's detail value as msg.
     */
    public interface OnErrorListener{
        void onError(KSYRemuxKit kit, int what, long msg);
    }

    /** the demuxer is started.[KSYRemuxKit]*/
    public static final int INFO_DEMUXER_STARTED = 1;
    /** the demuxer is stopped.[KSYRemuxKit]*/
    public static final int INFO_DEMUXER_STOPPED = 2;
    /** the demuxer is failed.[KSYRemuxKit]*/
    public static final int ERROR_DEMUXER_FAILED = -1;

    /** internal publisher is started.[KSYRemuxKit]*/
    public static final int INFO_PUBLISHER_STARTED = 100;
    /** internal publisher is stopped.[KSYRemuxKit]*/
    public static final int INFO_PUBLISHER_STOPPED = 101;
    /** internal publisher is failed.[KSYRemuxKit]*/
    public static final int ERROR_PUBLISHER_ERROR = -100;
    private OnInfoListener infoListener;
    private OnErrorListener errorListener;
    private AVDemuxerCapture demuxer;
    private FilePublisher streamPublisher;
    private FilePublisher videoPublisher, audioPublisher;
    private String srcUrl, desUrl;
    /**
     * Main-looper handler used for every callback; release sets it to null, after which dispatches
     * are silently dropped.
     */
    private Handler handler;
    /**
     * Set by the per-track publisher listeners in dual-output mode so that the STOPPED event is
     * reported only once both tracks are done.
     */
    private boolean videoFinished = false, audioFinished = false;
    /**
     * True only after the two-path constructor; when true, streamPublisher stays null, and when
     * false, videoPublisher and audioPublisher stay null.
     */
    private boolean dualOutput = false;

    /**
     * single stream constructor
     */
    public KSYRemuxKit(){
        handler = new Handler(Looper.getMainLooper());
        demuxer = new AVDemuxerCapture();
        // With auto-start on, calling setDataSource alone is enough to begin demuxing.
        demuxer.setAutoStart(true);
        streamPublisher = new FilePublisher();
        streamPublisher.setAutoWork(true);
        streamPublisher.setBlockingMode(true);
        streamPublisher.setPubListener(mFilePublisherListener);
        // Both demuxer pins feed the same publisher, so one output file holds both tracks.
        demuxer.getAudioSrcPin().connect(streamPublisher.getAudioSink());
        demuxer.getVideoSrcPin().connect(streamPublisher.getVideoSink());
        srcUrl = null;
        desUrl = null;
    }
    /**
     * two stream output constructor
     */
    public KSYRemuxKit(String videoUrl, String audioUrl){
        handler = new Handler(Looper.getMainLooper());
        demuxer = new AVDemuxerCapture();
        demuxer.setAutoStart(true);
        videoPublisher = new FilePublisher();
        // The video-only and audio-only flags keep each publisher writing a single track, and
        // their URLs are fixed here, so desUrl has no effect in this mode.
        videoPublisher.setVideoOnly(true);
        videoPublisher.setAutoWork(true);
        videoPublisher.setBlockingMode(true);
        videoPublisher.setUrl(videoUrl);
        videoPublisher.setPubListener(mVideoPubListener);
        audioPublisher = new FilePublisher();
        audioPublisher.setAudioOnly(true);
        audioPublisher.setAutoWork(true);
        audioPublisher.setBlockingMode(true);
        audioPublisher.setUrl(audioUrl);
        audioPublisher.setPubListener(mAudioPubListener);
        demuxer.getAudioSrcPin().connect(audioPublisher.getAudioSink());
        demuxer.getVideoSrcPin().connect(videoPublisher.getVideoSink());
        srcUrl = null;
        desUrl = null;
        dualOutput = true;
    }

    /**
     * Listener for the single-output publisher: code 1 maps to PUBLISHER_STARTED and code 4 to
     * PUBLISHER_STOPPED, while other info codes are ignored.
     */
    public Publisher.PubListener mFilePublisherListener = new Publisher.PubListener() {
        @Override
        public void onInfo(int what, long msg) {
            // 1: publisher started, 4: publisher completed
            if (what == 1  )
                dispatchInfo(INFO_PUBLISHER_STARTED, null);
            else if( what == 4 )
                dispatchInfo(INFO_PUBLISHER_STOPPED, null);

        }

        @Override
        public void onError(int what, long msg) {
            Log.e(TAG, "Remux failed, Publisher error " + what);
            // The publisher's detail value is forwarded as the error extra; its own error code
            // reaches only the log.
            dispatchError(ERROR_PUBLISHER_ERROR, msg);

        }
    };

    /**
     * Video-track listener for dual mode; PUBLISHER_STARTED can be reported twice, once by each
     * publisher.
     */
    public Publisher.PubListener mVideoPubListener = new Publisher.PubListener() {
        @Override
        public void onInfo(int what, long msg) {
            if (what == 1  )
                dispatchInfo(INFO_PUBLISHER_STARTED, null);
            else if( what == 4 ){
                // The video track is marked done, and STOPPED fires only if audio has already
                // finished; the audio listener makes the mirror check, so whichever track finishes
                // second emits the single STOPPED event.
                videoFinished = true;
                if(audioFinished)
                    dispatchInfo(INFO_PUBLISHER_STOPPED, null);
            }

        }

        @Override
        public void onError(int what, long msg) {
            Log.e(TAG, "Remux failed, Publisher error " + what);
            dispatchError(ERROR_PUBLISHER_ERROR, msg);

        }
    };

    public Publisher.PubListener mAudioPubListener = new Publisher.PubListener() {
        @Override
        public void onInfo(int what, long msg) {
            if (what == 1  )
                dispatchInfo(INFO_PUBLISHER_STARTED, null);
            else if( what == 4 ){
                // Mirror of the video-track check: STOPPED is emitted here only when video
                // finished first.
                audioFinished = true;
                if(videoFinished)
                    dispatchInfo(INFO_PUBLISHER_STOPPED, null);
            }

        }

        @Override
        public void onError(int what, long msg) {
            Log.e(TAG, "Remux failed, Publisher error " + what);
            dispatchError(ERROR_PUBLISHER_ERROR, msg);

        }
    };

    /**
     * set listener of OnInfoListener
     * @param l A class implements the OnInfoListener interface
     */
    public void setOnInfoListener(OnInfoListener l) {
        infoListener = l;
    }
    /**
     * set listener of OnErrorListener
     * @param l A class implements the OnErrorListener interface
     */
    public void setOnErrorListener(OnErrorListener l) {
        errorListener = l;
    }
    /**
     * set input file path
     * @param url src url
     */
    public void setSrcUrl(String url){
        srcUrl = url;
    }

    /**
     * set output file path
     * @param url des url
     */
    public void setDesUrl(String url){
        desUrl = url;
    }

    /**
     * get remux progress
     * @return  progress(0-100)
     */
    public float getProgress(){
        // The demuxer's fraction is scaled to a percentage, so 0.42 becomes 42.0.
        return demuxer.getProgress() * 100.0f;
    }

    /**
     * start remux with inited url
     */
    public void start(){
        // The publisher URL is set before the data source, because setting the source starts the
        // demuxer; an empty desUrl leaves whatever URL the publisher already holds.
        if(!TextUtils.isEmpty(desUrl) && !dualOutput)
            streamPublisher.setUrl(desUrl);
        // A null or empty srcUrl means nothing starts.
        if(!TextUtils.isEmpty(srcUrl))
            demuxer.setDataSource(srcUrl);
    }
    /**
     * start remux
     * @param src src url
     * @param des des url
     */
    public void start(String src, String des){
        srcUrl = src;
        desUrl = des;
        if(!TextUtils.isEmpty(desUrl) && !dualOutput)
            streamPublisher.setUrl(desUrl);
        // Listeners are installed before setDataSource so that events from the freshly started
        // demuxer reach this kit.
        demuxer.setOnInfoListener(demuxInfoListener);
        demuxer.setOnErrorListener(demuxErrorListener);
        if(!TextUtils.isEmpty(srcUrl))
            demuxer.setDataSource(srcUrl);
    }
    /**
     * stop remux
     */
    public void stop(){
        // Only the demuxer is told to stop; the publishers get no call here.
        demuxer.stop();
    }
    /**
     * release the internal publisher and demuxer
     */
    public void release(){
        if (handler != null) {
            // Pending callbacks are removed and the field is nulled first, so events raised during
            // teardown are no longer posted.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        // The listeners are detached before release so that no further demuxer events reach this
        // kit.
        demuxer.setOnInfoListener(null);
        demuxer.setOnErrorListener(null);
        demuxer.release();
        // Releases only the publishers that the chosen constructor created.
        if(dualOutput){
            videoPublisher.release();
            audioPublisher.release();
        }
        else
            streamPublisher.release();
    }

    /**
     * The handler is read into a local so that a release nulling the field between the check and
     * the post cannot cause a null dereference. infoListener is read when the runnable runs, so
     * the listener current at delivery time receives the event.
     */
    private void dispatchInfo(final int what, final String msg){
        Handler handler = this.handler;
        if( handler != null ) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (infoListener != null)
                        infoListener.onInfo(KSYRemuxKit.this, what, msg);
                }
            });
        }
    }

    private void dispatchError(final int what, final long msg){
        Handler handler = this.handler;
        if( handler != null ) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (errorListener != null)
                        errorListener.onError(KSYRemuxKit.this, what, msg);
                }
            });
        }
    }

    /**
     * Demuxer codes 0 and 1 become DEMUXER_STARTED and DEMUXER_STOPPED with the demuxer's message,
     * while code 2 copies the source audio bitrate, video bitrate and frame rate into the single
     * publisher. Dual mode ignores code 2.
     */
    private AVDemuxerCapture.OnInfoListener demuxInfoListener = new AVDemuxerCapture.OnInfoListener() {
        @Override
        public void onInfo(AVDemuxerCapture avDemuxerCapture, int what, String msg) {
            // 0: demuxer started, 1: demuxer stopped, 2: media info available
            if(what == 0 ){
                KSYRemuxKit.this.dispatchInfo(INFO_DEMUXER_STARTED, msg);
            }
            else if(what == 1){
                KSYRemuxKit.this.dispatchInfo(INFO_DEMUXER_STOPPED, msg);
            }
            else if( what == 2 && !dualOutput ){
                streamPublisher.setAudioBitrate(avDemuxerCapture.getMediaInfo().audioBitrate);
                streamPublisher.setVideoBitrate(avDemuxerCapture.getMediaInfo().videoBitrate);
                streamPublisher.setFramerate(avDemuxerCapture.getMediaInfo().frameRate);

            }
        }
    };

    private AVDemuxerCapture.OnErrorListener demuxErrorListener = new AVDemuxerCapture.OnErrorListener() {
        @Override
        public void onError(AVDemuxerCapture avDemuxerCapture, int what, long msg) {
            Log.e(TAG, "Remux failed, demux failed " + what);
            // Every demuxer failure maps to ERROR_DEMUXER_FAILED, and the original code goes only
            // to the log.
            dispatchError(ERROR_DEMUXER_FAILED, msg);
        }
    };
}
