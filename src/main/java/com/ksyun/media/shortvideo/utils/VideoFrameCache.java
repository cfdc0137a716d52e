/*
 * Forwards texture frames from its sink pin to its source pin or, in cache mode, keeps copies and
 * releases them on demand. Outside cache mode, a pending seek drops frames until a bit-1 frame at
 * or before the target plus 66 arrives. In cache mode the sink thread waits while the GL thread
 * copies each frame into an FBO texture, then pushes it onto the head of the open FrameBlock; a
 * bit-1 frame opens a block, and two blocks are kept. getVideoFrame hands frames out one per call
 * in reverse arrival order, and seekTo sends a cached frame. Freed space triggers
 * INFO_CACHE_REQUEST_GOP.
 */
package com.ksyun.media.shortvideo.utils;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.ConditionVariable;
import android.util.Log;

import com.ksyun.media.streamer.framework.ImgTexFormat;
import com.ksyun.media.streamer.framework.ImgTexFrame;
import com.ksyun.media.streamer.framework.SinkPin;
import com.ksyun.media.streamer.framework.SrcPin;
import com.ksyun.media.streamer.util.gles.GLProgramLoadException;
import com.ksyun.media.streamer.util.gles.GLRender;
import com.ksyun.media.streamer.util.gles.GlUtil;
import com.ksyun.media.streamer.util.gles.TexTransformUtil;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;

public class VideoFrameCache {
    private static final String TAG = "VideoFrameCache";
    private static final boolean DEBUG = false;

    /**
     * Info codes passed to CacheListener.onInfo.
     */
    public static final int INFO_CACHE_REQUEST_GOP = 1;
    public static final int INFO_CACHE_NEED_FRAME = 2;
    public static final int INFO_CACHE_PREPARED = 3;
    public static final int INFO_SEEK_FRAME_GOT = 4;

    /**
     * Slack in pts units when matching a seek: a frame counts as the seek frame if it lies within
     * 66 of the target.
     */
    private static final int PTS_TOLERANCE = 66;
    /**
     * Marks that no seek pts is pending and that no first output pts has been recorded.
     */
    private static final long INVALID_PTS = Long.MIN_VALUE;

    private boolean mCacheMode = false;
    /**
     * The queue holds at most two blocks. offer fails once two are queued, and the sink uses that
     * failure to evict the oldest block.
     */
    private static final int CACHE_QUEUE_CAPACITY = 2;

    public SinkPin<ImgTexFrame> mSinkPin;
    public SrcPin<ImgTexFrame> mSrcPin;

    private BlockingQueue<FrameBlock> mCacheQueue;
    /**
     * Set when a block is opened and added to mCacheQueue. Trimming, output or reset can take that
     * block out of the queue while this field still points to it; reset and stop never clear it.
     */
    private FrameBlock mCurrentBlock;

    private CacheListener mCacheListener;

    /**
     * Range shared with callers through getCacheRanges. startPts is the first pts of the most
     * recently opened block. endPts is raised by each newly cached frame and lowered as frames are
     * output or trimmed.
     */
    private CacheRanges mCacheRanges;

    private int mProgram;
    private int mMatrixLocation;
    private int mPositionLocation;
    private int mTexCoordLocation;

    private String mVertexShaderSource = "uniform mat4 uTexMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTextureCoord;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "    gl_Position = aPosition;\n"
            + "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n"
            + "}\n";

    private String mFragmentShaderSource = "#extension GL_OES_EGL_image_external : require\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "precision mediump float;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
            + "}\n";
    private int mTextureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;

    private int[] mSavedViewport = new int[4];

    private boolean mProgramCreated = false;

    private ImgTexFormat mFormat;

    private GLRender mGLRender;

    private boolean mPrepared = false;
    private boolean mSeeking = false;

    private long mSeekPts;
    /**
     * Last start pts sent with INFO_CACHE_REQUEST_GOP, so the same request is not raised twice in
     * a row; reset sets it back to 0.
     */
    private long mLastRequestedStartPts = 0;
    /**
     * Set from the first frame output in cache mode since the last reset. setSeekStatus never lets
     * a cache-mode seek go later than it.
     */
    private long mFirstFramePts = Long.MIN_VALUE;

    /**
     * Lets the sink thread wait until the GL thread has finished renderToTexture for the frame it
     * queued.
     */
    private ConditionVariable mFrameReady = new ConditionVariable();

    /**
     * No seek is pending at first; the GL program is built on the first render.
     */
    public VideoFrameCache(GLRender glRender) {
        mGLRender = glRender;
        mSinkPin = new FrameSink();
        mSrcPin = new SrcPin<>();
        mCacheQueue = new LinkedBlockingQueue<>(CACHE_QUEUE_CAPACITY);
        mCacheRanges = new CacheRanges();
        mSeekPts = INVALID_PTS;
    }

    public void release() {
    }

    private class FrameSink extends SinkPin<ImgTexFrame> {
        @Override
        public void onFormatChanged(Object obj) {
            mFormat = (ImgTexFormat) obj;
            // In cache mode the output format is a 2D texture (1) at the incoming size, matching
            // the FBO frames renderToTexture builds.
            if (mCacheMode) {
                mFormat = new ImgTexFormat(1, mFormat.width,
                        mFormat.height);
            }
            mSrcPin.onFormatChanged(mFormat);
        }

        @Override
        public void onFrameAvailable(final ImgTexFrame frame) {
            if (mCacheMode) {
                // A frame without bit 1 joins the open block. A bit-1 frame, or any frame while no
                // block exists yet, opens a new block in the else branch below.
                if ((frame.flags & 1) == 0 && mCurrentBlock != null) {
                    // A bit-4 frame with no cached frame ahead of it (all played out, or the
                    // cache reset on stop) goes straight downstream. Otherwise it goes to the tail
                    // of the block without being rendered, to follow the frames ahead of it.
                    if ((frame.flags & 4) != 0) {
                        FrameBlock head = mCacheQueue.peek();
                        if (head == null || head.mFrameBuffer.isEmpty()) {
                            mSrcPin.onFrameAvailable(frame);
                            return;
                        }
                        mCurrentBlock.mIsComplete = true;
                        mCurrentBlock.mFrameBuffer.offerLast(frame);
                        if (mCacheQueue.size() == 0) {
                            mCacheQueue.offer(mCurrentBlock);
                        }
                        return;
                    } else if ((frame.flags & 0x20) != 0) {
                        mCurrentBlock.mIsComplete = true;
                        if (mCacheQueue.size() == CACHE_QUEUE_CAPACITY && !mPrepared
                                && mCurrentBlock.mIsComplete) {
                            mPrepared = true;
                            notifyInfo(INFO_CACHE_PREPARED, 0);
                        }
                        return;
                    }
                } else {
                    // Closing the old block lets outputNextFrame read it. When the queue is full,
                    // the oldest block is polled out and its textures unlocked before the new
                    // block goes in, so a third block pushes out the first.
                    if (mCurrentBlock != null) {
                        mCurrentBlock.mIsComplete = true;
                    }
                    mCurrentBlock = new FrameBlock();
                    if (!mCacheQueue.offer(mCurrentBlock)) {
                        releaseBlock(mCacheQueue.poll());
                        mCacheQueue.offer(mCurrentBlock);
                    }
                    mCurrentBlock.mCacheRanges.startPts = frame.pts;
                    // The shared start moves to this block, so later GOP requests name the start
                    // of the newest block.
                    mCacheRanges.startPts = frame.pts;
                }

                // The condition is closed before the event is queued so the block() below cannot
                // return on an earlier open. renderedFrame is written by the GL thread and read
                // here only after the wait.
                mFrameReady.close();
                mGLRender.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        renderedFrame = renderToTexture(frame);
                        mFrameReady.open();
                    }
                });
                // wait frame render to fbo texture
                mFrameReady.block();

                // Frames are pushed at the head, so a block holds them newest first and pollFirst
                // returns them in reverse arrival order.
                mCurrentBlock.mFrameBuffer.offerFirst(renderedFrame);

                mCurrentBlock.mCacheRanges.endPts = frame.pts;
                if (frame.pts > mCacheRanges.endPts) {
                    mCacheRanges.endPts = frame.pts;
                }

                // A pending seek completes on the first rendered frame within 66 of the target.
                // The target snaps to that frame's pts, and blocks before it that do not cover it
                // are trimmed. The copy sent downstream takes an extra lock because the original
                // stays cached.
                if (mSeeking && isPtsInRange(mSeekPts, renderedFrame.pts)) {
                    mSeeking = false;
                    mSeekPts = renderedFrame.pts;
                    mCurrentBlock.mIsComplete = true;
                    trimCache();
                    mGLRender.getFboManager().lock(renderedFrame.textureId);
                    mSrcPin.onFrameAvailable(new ImgTexFrame(renderedFrame.format,
                            renderedFrame.textureId, renderedFrame.texMatrix, renderedFrame.pts));
                }
            } else {
                // For a seek to 1000, a bit-1 frame at 1066 ends the seek and is forwarded. A
                // frame at 1100, or any frame without bit 1, is dropped.
                if (mSeeking) {
                    if ((frame.flags & 1) != 0
                            && frame.pts <= mSeekPts + PTS_TOLERANCE) {
                        mSeeking = false;
                    } else {
                        return;
                    }
                }
                mSrcPin.onFrameAvailable(frame);
            }
        }

        /**
         * A recursive disconnect is passed on downstream through the source pin.
         */
        @Override
        public void onDisconnect(boolean recursive) {
            super.onDisconnect(recursive);
            if (recursive) {
                mSrcPin.disconnect(true);
            }
        }

        /**
         * Written on the GL thread and read on the sink thread after mFrameReady opens.
         */
        private ImgTexFrame renderedFrame;
    }

    /**
     * True when pts lies within 66 of base on either side; for base 1000 that is 934 to 1066
     * inclusive.
     */
    private boolean isPtsInRange(long pts, long base) {
        return pts >= base - PTS_TOLERANCE && pts <= base + PTS_TOLERANCE;
    }

    /**
     * First drops frames newer than the last seek. It then hands out the next frame only when the
     * cache is prepared and the first block is complete. The frame is polled out of its block, so
     * its texture lock is not released here but travels downstream with it.
     */
    private void outputNextFrame() {
        releaseFramesUpToSeek();

        FrameBlock cacheFirst = mCacheQueue.peek();
        if (!mPrepared || cacheFirst == null || !cacheFirst.mIsComplete) {
            return;
        }
        ImgTexFrame frame = cacheFirst.mFrameBuffer.pollFirst();
        if (frame == null) {
            return;
        }
        // Only the first frame output since the last reset is recorded; setSeekStatus clamps later
        // cache-mode seeks to it.
        if (mFirstFramePts == INVALID_PTS) {
            mFirstFramePts = frame.pts;
        }
        // Bit-4 frames were stored unrendered at the block's tail by the sink. They are forwarded
        // without moving endPts and return before the empty-block check.
        if ((frame.flags & 4) != 0) {
            mSrcPin.onFrameAvailable(frame);
            return;
        }
        mCacheRanges.endPts = frame.pts;
        // HERE already has an added ref in out FboManager
        mSrcPin.onFrameAvailable(frame);
        // When the block runs out, the listener is asked once for each distinct start pts, and
        // never for a start of 0 or less. With start 4000 and a last request of 0, it receives
        // 4000; a later empty block with the same start raises nothing.
        if (cacheFirst.mFrameBuffer.size() == 0) {
            if (mCacheRanges.startPts > 0 && mCacheRanges.startPts != mLastRequestedStartPts) {
                mLastRequestedStartPts = mCacheRanges.startPts;
                notifyInfo(INFO_CACHE_REQUEST_GOP, mCacheRanges.startPts);
            }
            mCacheQueue.remove(cacheFirst);
        }
    }

    /**
     * Scans blocks in queue order and, inside a matching block, frames newest first, sending the
     * first frame whose pts is at or before the target. With cached frames 1300, 1200, 1100 and
     * 1000, a seek to 1250 sends 1200. The slack of 66 only widens the block test: a target of 960
     * passes it for a block starting at 1000 but finds no frame there. If no block yields a frame,
     * nothing is sent.
     */
    private void seekCachedFrame(long pts) {
        for (FrameBlock block : mCacheQueue) {
            if (pts < block.mCacheRanges.startPts - PTS_TOLERANCE) {
                continue;
            }
            if (pts > block.mCacheRanges.endPts) {
                continue;
            }

            for (ImgTexFrame frame : block.mFrameBuffer) {
                if (pts >= frame.pts) {
                    // The chosen pts becomes the pending seek. trimCache uses it right away, and
                    // the next getVideoFrame uses it to drop newer frames.
                    mSeekPts = frame.pts;
                    Log.d(TAG, "run: seek send video frame:" + frame.pts);
                    // HERE already has an added ref in out FboManager
                    mGLRender.getFboManager().lock(frame.textureId);
                    mSrcPin.onFrameAvailable(new ImgTexFrame(frame.format, frame.textureId,
                            frame.texMatrix, frame.pts));
                    trimCache();
                    if (mCacheQueue.size() < CACHE_QUEUE_CAPACITY) {
                        if (mCacheRanges.startPts > 0
                                && mCacheRanges.startPts != mLastRequestedStartPts) {
                            mLastRequestedStartPts = mCacheRanges.startPts;
                            notifyInfo(INFO_CACHE_REQUEST_GOP, mCacheRanges.startPts);
                        }
                    }
                    return;
                }
            }
        }
    }

    public void setCacheMode(boolean enable) {
        mCacheMode = enable;
    }

    /**
     * Cached frames leave only when the caller pulls; outside cache mode the sink pushes frames
     * instead, so this call does nothing.
     */
    public void getVideoFrame() {
        if (mCacheMode) {
            outputNextFrame();
        }
    }

    public void seekTo(long pts) {
        if (mCacheMode) {
            seekCachedFrame(pts);
        }
    }

    /**
     * Returns the live object rather than a copy; its fields keep changing as frames are cached
     * and output.
     */
    public CacheRanges getCacheRanges() {
        return mCacheRanges;
    }

    public class CacheRanges {
        public long startPts;
        public long endPts;
    }

    /**
     * One group of frames, opened by a bit-1 frame. mIsComplete gates output from the block, and
     * its range runs from the first to the last arrival pts.
     */
    private class FrameBlock {
        public boolean mIsComplete;
        public BlockingDeque<ImgTexFrame> mFrameBuffer;
        public CacheRanges mCacheRanges;

        public FrameBlock() {
            mIsComplete = false;
            mFrameBuffer = new LinkedBlockingDeque<>();
            mCacheRanges = new CacheRanges();
        }
    }

    /**
     * Runs on the GL thread. Draws the incoming external texture, through its texture matrix, as a
     * full-viewport quad into a locked texture of mFormat's size from the FBO manager, then
     * restores the viewport and bindings. glFinish makes the drawing complete before the waiting
     * sink thread stores the frame. The result carries the new texture, a null matrix and the
     * source pts.
     */
    private ImgTexFrame renderToTexture(ImgTexFrame frame) {
        final float[] texMatrix = frame.texMatrix;
        final int textureId = frame.textureId;

        int texId = mGLRender.getFboManager().getTextureAndLock(mFormat.width, mFormat.height);
        int frameBufferId = mGLRender.getFboManager().getFramebuffer(texId);
        // Change the viewport and save the previous size
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, mSavedViewport, 0);
        GLES20.glViewport(0, 0, mFormat.width, mFormat.height);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // The program is built on first use and again after stop clears mProgramCreated; doing it
        // here keeps the GL calls on the GL thread.
        if (!mProgramCreated) {
            mProgram = GlUtil.createProgram(mVertexShaderSource, mFragmentShaderSource);
            if (mProgram == 0) {
                Log.e(TAG, "Created program " + mProgram + " failed");
                throw new GLProgramLoadException("Unable to create program");
            }
            mPositionLocation = GLES20.glGetAttribLocation(mProgram, "aPosition");
            GlUtil.checkLocation(mPositionLocation, "aPosition");
            mTexCoordLocation = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
            GlUtil.checkLocation(mTexCoordLocation, "aTextureCoord");
            mMatrixLocation = GLES20.glGetUniformLocation(mProgram, "uTexMatrix");
            GlUtil.checkLocation(mMatrixLocation, "uTexMatrix");

            GLES20.glUseProgram(mProgram);
            GlUtil.checkGlError("glUseProgram");
            mProgramCreated = true;
        } else {
            GLES20.glUseProgram(mProgram);
            GlUtil.checkGlError("glUseProgram");
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(mTextureTarget, textureId);
        GlUtil.checkGlError("glBindTexture");
        GLES20.glUniformMatrix4fv(mMatrixLocation, 1, false, texMatrix, 0);
        GlUtil.checkGlError("glUniformMatrix4fv");
        GLES20.glEnableVertexAttribArray(mPositionLocation);
        GlUtil.checkGlError("glEnableVertexAttribArray");
        // Two floats per vertex with an 8-byte stride; the four vertices are drawn below as a
        // triangle strip.
        GLES20.glVertexAttribPointer(mPositionLocation, 2, GLES20.GL_FLOAT, false, 8,
                TexTransformUtil.getVertexCoordsBuf());
        GlUtil.checkGlError("glVertexAttribPointer");
        GLES20.glEnableVertexAttribArray(mTexCoordLocation);
        GlUtil.checkGlError("glEnableVertexAttribArray");
        GLES20.glVertexAttribPointer(mTexCoordLocation, 2, GLES20.GL_FLOAT, false, 8,
                TexTransformUtil.getTexCoordsBuf());
        GlUtil.checkGlError("glVertexAttribPointer");

        // Draw the rect.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GlUtil.checkGlError("glDrawArrays");

        GLES20.glDisableVertexAttribArray(mPositionLocation);
        GLES20.glDisableVertexAttribArray(mTexCoordLocation);
        GLES20.glBindTexture(mTextureTarget, 0);
        GLES20.glUseProgram(0);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(mSavedViewport[0], mSavedViewport[1], mSavedViewport[2],
                mSavedViewport[3]);
        GLES20.glFinish();
        return new ImgTexFrame(mFormat, texId, null, frame.pts);
    }

    /**
     * Releases blocks from the head of the queue until it reaches one that still has frames and
     * covers the pending seek pts; if none does, the queue empties. With blocks 1000–1300 and
     * 1400–1700 and a seek at 1500, the first block is released and endPts becomes 1700. Unlike
     * outputNextFrame, the request here has no start-above-zero test.
     */
    private void trimCache() {
        if (mSeekPts == INVALID_PTS) {
            return;
        }
        long seekPts = mSeekPts;
        while (mCacheQueue.size() > 0) {
            FrameBlock block = mCacheQueue.peek();

            if (block.mFrameBuffer.size() > 0 && seekPts >= block.mCacheRanges.startPts
                    && seekPts <= block.mCacheRanges.endPts) {
                mCacheRanges.endPts = block.mCacheRanges.endPts;
                break;
            } else {
                releaseBlock(block);
            }
        }
        if (mCacheQueue.size() == 1) {
            FrameBlock block = mCacheQueue.peek();
            mCacheRanges.endPts = block.mCacheRanges.endPts;
        }
        if (mCacheQueue.size() < CACHE_QUEUE_CAPACITY
                && mCacheRanges.startPts != mLastRequestedStartPts) {
            mLastRequestedStartPts = mCacheRanges.startPts;
            notifyInfo(INFO_CACHE_REQUEST_GOP, mCacheRanges.startPts);
        }
    }

    /**
     * Consumes the pending seek pts, so it acts once per seek. Only the first block is examined:
     * frames newer than the seek pts are unlocked and removed from its head, and the frame at or
     * before the target stays as the next output. Frames 1300, 1200 and 1100 with a seek at 1200
     * leave 1200 and 1100.
     */
    private void releaseFramesUpToSeek() {
        if (mSeekPts == INVALID_PTS) {
            return;
        }
        long seekPts = mSeekPts;
        mSeekPts = INVALID_PTS;
        FrameBlock cacheFirst = mCacheQueue.peek();
        while (cacheFirst != null && cacheFirst.mFrameBuffer.size() > 0) {
            ImgTexFrame frame = cacheFirst.mFrameBuffer.peek();
            if (seekPts >= frame.pts) {
                mCacheRanges.endPts = frame.pts;
                break;
            } else {
                // release frame ref in fbo manager
                mGLRender.getFboManager().unlock(frame.textureId);
                cacheFirst.mFrameBuffer.removeFirst();
            }
        }
        if (cacheFirst != null && cacheFirst.mFrameBuffer.size() == 0) {
            mCacheQueue.remove(cacheFirst);
        }
        if (mCacheQueue.size() < CACHE_QUEUE_CAPACITY
                && mCacheRanges.startPts != mLastRequestedStartPts) {
            mLastRequestedStartPts = mCacheRanges.startPts;
            notifyInfo(INFO_CACHE_REQUEST_GOP, mCacheRanges.startPts);
        }
    }

    /**
     * Unlocks each frame's texture, then removes the block from the queue; that removal has no
     * effect when the caller already polled the block. A null block, as returned by polling an
     * empty queue, is ignored.
     */
    private void releaseBlock(FrameBlock block) {
        if (block == null) {
            return;
        }
        ImgTexFrame frame;
        while ((frame = block.mFrameBuffer.peek()) != null) {
            mGLRender.getFboManager().unlock(frame.textureId);
            block.mFrameBuffer.remove(frame);
        }
        mCacheQueue.remove(block);
    }

    public void setCacheListener(CacheListener l) {
        mCacheListener = l;
    }

    private void notifyInfo(int what, long pts) {
        if (mCacheListener != null) {
            mCacheListener.onInfo(what, pts);
        }
    }


    /**
     * Returns to the unprepared state with no pending seek. The open block is emptied and marked
     * incomplete first, then every queued block is drained and released; if the open block is also
     * queued, it is already empty by then.
     */
    public void reset() {
        mLastRequestedStartPts = 0;
        mPrepared = false;
        mSeekPts = INVALID_PTS;
        mFirstFramePts = INVALID_PTS;
        if (mCurrentBlock != null) {
            ImgTexFrame frame;
            while ((frame = mCurrentBlock.mFrameBuffer.pollFirst()) != null) {
                // release middle ref
                mGLRender.getFboManager().unlock(frame.textureId);
            }
            mCurrentBlock.mIsComplete = false;
        }
        FrameBlock block;
        while ((block = mCacheQueue.poll()) != null) {
            releaseBlock(block);
        }
    }

    /**
     * Arms a seek. Outside cache mode the sink drops frames until the target is reached; in cache
     * mode the next rendered frame within 66 of the target completes it.
     */
    public void setSeekStatus(long pts) {
        // Cache-mode seeks are clamped to no later than the first output pts, once there is one.
        // With a first pts of 5000, seeking to 8000 seeks to 5000.
        if (mCacheMode && mFirstFramePts != INVALID_PTS && pts > mFirstFramePts) {
            pts = mFirstFramePts;
        }
        mSeeking = true;
        mSeekPts = pts;
    }

    /**
     * Clearing mProgramCreated makes the next render build the program again. In cache mode every
     * queued block is polled out of the queue and its frame textures are unlocked.
     */
    public void stop() {
        // Output stops until a bit-0x20 frame arrives again while two blocks are queued.
        mPrepared = false;
        if (mProgramCreated) {
            mProgramCreated = false;
        }
        if (mCacheMode) {
            FrameBlock block;
            while ((block = mCacheQueue.poll()) != null) {
                // release end ref
                ImgTexFrame frame;
                while ((frame = block.mFrameBuffer.pollFirst()) != null) {
                    mGLRender.getFboManager().unlock(frame.textureId);
                }
            }
        }
    }

    /**
     * True once the queue holds two blocks, its capacity.
     */
    public boolean isCacheFull() {
        return mCacheQueue.size() == CACHE_QUEUE_CAPACITY;
    }

    public boolean isCachePrepared() {
        return mPrepared;
    }

    /**
     * The listener receives INFO_CACHE_REQUEST_GOP with a start pts and INFO_CACHE_PREPARED with 0
     * from onInfo.
     */
    public interface CacheListener {
        void onInfo(int what, long extra);

        void onError(int error, long extra);
    }
}
