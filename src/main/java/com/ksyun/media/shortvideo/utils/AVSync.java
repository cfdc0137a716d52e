/*
 * Holds audio back so that it never runs more than a fixed window ahead of the video it is paired
 * with. Video frames go straight from the video sink pin to the video source pin, and each one
 * posts its pts to a private handler thread. Audio frames are copied into pooled buffers and
 * posted to the same thread. That thread queues them and forwards each one only once its pts falls
 * below the latest video pts plus SYNC_WINDOW_MS. An end-of-stream audio frame forces the whole
 * queue out, and a recursive disconnect on either sink pin posts a release that frees the pool and
 * ends the thread.
 */
package com.ksyun.media.shortvideo.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.ksyun.media.streamer.framework.AVFrameBase;
import com.ksyun.media.streamer.framework.AudioBufFrame;
import com.ksyun.media.streamer.framework.ImgTexFrame;
import com.ksyun.media.streamer.framework.SinkPin;
import com.ksyun.media.streamer.framework.SrcPin;
import com.ksyun.media.streamer.util.FrameBufferCache;

import java.nio.ByteBuffer;
import java.util.LinkedList;

public class AVSync {
    public class AudioSinkPin extends SinkPin<AudioBufFrame> {

        @Override
        public void onFormatChanged(Object format) {
            audioSrcPin.onFormatChanged(format);
        }
        @Override
        public void onFrameAvailable(AudioBufFrame audioBufFrame) {
            // flag 4 marks the end of the stream
            if ((audioBufFrame.flags & 4) != 0){
                // Flush pending frames when stream ends
                if (syncThread != null) {
                    // The end frame also goes through the handler, so it is queued behind earlier
                    // audio and reaches the source pin only after all of that audio.
                    Message message = handler.obtainMessage(MSG_FLUSH, audioBufFrame);
                    handler.sendMessage(message);
                }
                return;
            }
            // Once the sync thread is stopped the buffer cache is gone; the frame is dropped below
            if (audioBufFrame.buf != null && syncThread != null) {
                // The incoming buffer is copied into a pooled buffer sized to its limit, because
                // the frame is held on the sync thread after this call returns; the copy goes back
                // to the pool once the frame is forwarded.
                ByteBuffer bufferCopy = bufferCache.poll(audioBufFrame.buf.limit());
                if (bufferCopy == null) {
                    // No available buffer, drop this frame
                    return;
                }
                bufferCopy.put(audioBufFrame.buf);
                bufferCopy.flip();
                // put advanced the source buffer to its limit, so its position is set back to zero
                // for the caller that still owns it.
                audioBufFrame.buf.rewind();
                audioBufFrame.buf = bufferCopy;
            }
            // After stopThread has run, syncThread is null and the audio frame is neither queued
            // nor passed on.
            if (syncThread != null) {
                Message message = handler.obtainMessage(MSG_AUDIO_FRAME, audioBufFrame);
                handler.sendMessage(message);
            }
        }
        @Override
        public void onDisconnect(boolean recursive) {
            super.onDisconnect(recursive);
            if(recursive){
                // Either sink pin can end the thread; a second call does nothing because
                // syncThread is already null.
                stopThread();
            }
        }
    }
    public class VideoSinkPin extends SinkPin<ImgTexFrame> {

        @Override
        public void onFormatChanged(Object format) {
            videoSrcPin.onFormatChanged(format);
        }
        @Override
        public void onFrameAvailable(ImgTexFrame imgTexFrame) {
            if (syncThread != null) {
                // Only the pts crosses to the sync thread; the video frame itself goes downstream
                // at once on the caller's thread.
                Message message = handler.obtainMessage(MSG_UPDATE_PTS, imgTexFrame.pts);
                handler.sendMessage(message);
            }
            videoSrcPin.onFrameAvailable(imgTexFrame);
        }

        @Override
        public void onDisconnect(boolean recursive) {
            super.onDisconnect(recursive);
            if(recursive){
                stopThread();
            }
        }
    }
    private SinkPin<ImgTexFrame> videoSinkPin = new VideoSinkPin();
    private SinkPin<AudioBufFrame> audioSinkPin = new AudioSinkPin();
    private SrcPin<ImgTexFrame> videoSrcPin = new SrcPin<ImgTexFrame>();
    private SrcPin<AudioBufFrame> audioSrcPin = new SrcPin<AudioBufFrame>();


    private static final String TAG = "AVSync";
    private static final int MSG_AUDIO_FRAME = 1;
    private static final int MSG_UPDATE_PTS = 2;
    private static final int MSG_RELEASE = 3;
    private static final int MSG_FLUSH = 4;
    private static final int BUFFER_COUNT = 128;
    private static final int BUFFER_SIZE = 8192;
    /**
     * Audio may lead video by just under this many pts units: with lastVideoPts 1000, audio at pts
     * 1099 is released and audio at 1100 waits for the next video pts.
     */
    private static final long SYNC_WINDOW_MS = 100;

    /**
     * Null once stopThread has run; the sink pins check it to decide whether to post anything.
     */
    protected HandlerThread syncThread;
    protected Handler handler;
    /**
     * Polled on the pin's calling thread and refilled on the sync thread; when poll yields null
     * the audio frame is dropped.
     */
    private FrameBufferCache bufferCache = new FrameBufferCache(BUFFER_COUNT, BUFFER_SIZE);
    /**
     * Copied audio frames waiting for video to catch up, in arrival order; used only on the sync
     * thread.
     */
    private LinkedList<AVFrameBase> pendingFrames = new LinkedList<AVFrameBase>();
    /**
     * Starts at 0, so before any video arrives only audio with pts below SYNC_WINDOW_MS is
     * forwarded.
     */
    private long lastVideoPts = 0;

    public AVSync() {
        startThread();
    }

    public SinkPin<AudioBufFrame> getAudioSinkPin() {
        return audioSinkPin;
    }

    public SinkPin<ImgTexFrame> getVideoSinkPin() {
        return videoSinkPin;
    }

    public SrcPin<ImgTexFrame> getVideoSrcPin() {
        return videoSrcPin;
    }

    public SrcPin<AudioBufFrame> getAudioSrcPin() {
        return audioSrcPin;
    }

    private void stopThread() {
        if (syncThread != null) {
            // The thread travels in the message because the field is cleared right after; frames
            // posted earlier are still handled first, since the handler queue keeps order.
            Message message = handler.obtainMessage(MSG_RELEASE, syncThread);
            handler.sendMessage(message);
            syncThread = null;
        }
    }

    private void enqueueFrame(AVFrameBase avFrame) {
        pendingFrames.add(avFrame);
    }

    private void startThread() {
        syncThread = new HandlerThread("AVSyncThread");
        syncThread.start();
        handler = new Handler(syncThread.getLooper()) {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_AUDIO_FRAME:
                        AVFrameBase frameIn = (AVFrameBase)msg.obj;
                        enqueueFrame(frameIn);
                        // Drains from the head only, so a later frame never overtakes an earlier
                        // one; the loop stops at the first frame still ahead of the window or
                        // without a buffer, leaving it and everything behind it queued.
                        while (pendingFrames.size() > 0) {
                            // ensure order
                            AudioBufFrame audioBufFrame = (AudioBufFrame) pendingFrames.getFirst();
                            if (audioBufFrame.buf != null){
                                if (audioBufFrame.pts < lastVideoPts + SYNC_WINDOW_MS){
                                    audioSrcPin.onFrameAvailable(audioBufFrame);
                                    // This buffer is the pooled copy made in onFrameAvailable, so
                                    // it returns to the pool once downstream has been handed the
                                    // frame.
                                    bufferCache.offer(audioBufFrame.buf);
                                    pendingFrames.remove(audioBufFrame);
                                }else{
                                    break;
                                }
                            }else{
                                break;
                            }
                        }
                        break;
                    case MSG_UPDATE_PTS:
                        // One new video pts can release several queued audio frames at once, using
                        // the same head-first rule as the audio case.
                        lastVideoPts = (Long)msg.obj;
                        while (pendingFrames.size() > 0) {
                            // ensure order
                            AudioBufFrame audioBufFrame = (AudioBufFrame) pendingFrames.getFirst();
                            if (audioBufFrame.buf != null){
                                if (audioBufFrame.pts < lastVideoPts + SYNC_WINDOW_MS){
                                    audioSrcPin.onFrameAvailable(audioBufFrame);
                                    bufferCache.offer(audioBufFrame.buf);
                                    pendingFrames.remove(audioBufFrame);
                                }else{
                                    break;
                                }
                            }else{
                                break;
                            }
                        }
                        break;
                    case MSG_FLUSH:
                        AVFrameBase frameFlush = (AVFrameBase)msg.obj;
                        enqueueFrame(frameFlush);
                        // Forwards every queued frame regardless of pts, ending with the
                        // end-of-stream frame itself; frames without a buffer are passed on but
                        // have nothing to return to the pool.
                        while (pendingFrames.size() > 0) {
                            // ensure order
                            AudioBufFrame audioBufFrame = (AudioBufFrame) pendingFrames.getFirst();
                            if (audioBufFrame.buf != null){
                                audioSrcPin.onFrameAvailable(audioBufFrame);
                                bufferCache.offer(audioBufFrame.buf);
                            }else{
                                audioSrcPin.onFrameAvailable(audioBufFrame);
                            }
                            pendingFrames.remove(audioBufFrame);
                        }
                        break;
                    case MSG_RELEASE:
                        // Both the pool and the queue are nulled, so this must be the last message
                        // the thread handles; quitting the looper ends the thread.
                        if(bufferCache!=null) {
                            bufferCache.clear();
                            bufferCache = null;
                        }
                        if(pendingFrames!=null) {
                            pendingFrames.clear();
                            pendingFrames = null;
                        }
                        HandlerThread thread = (HandlerThread) msg.obj;
                        thread.quit();
                        break;
                    default:
                        break;
                }
            }
        };

    }
}
