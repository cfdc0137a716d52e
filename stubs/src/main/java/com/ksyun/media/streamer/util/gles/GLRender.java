// Stand-in for the streaming SDK's GL renderer (com.ksyun.media.streamer.util.gles), which cannot be had.
// Renderer stand-in: a GL thread runs queued events in order and calls the listeners; no surface
// or context exists and no pixels are drawn.
package com.ksyun.media.streamer.util.gles;

import android.util.Log;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class GLRender {
    private static final String TAG = "GLRender";

    public interface GLRenderListener {
        void onReady();

        void onSizeChanged(int width, int height);

        void onDrawFrame();

        void onReleased();
    }

    private static final Runnable QUIT = new Runnable() {
        @Override
        public void run() {
        }
    };

    private final List<GLRenderListener> mListeners = new CopyOnWriteArrayList<>();
    private final FboManager mFboManager = new FboManager();
    private BlockingQueue<Runnable> mQueue;
    private Thread mThread;
    private boolean mReady;
    private int mWidth;
    private int mHeight;

    public void addListener(GLRenderListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(GLRenderListener listener) {
        mListeners.remove(listener);
    }

    public FboManager getFboManager() {
        return mFboManager;
    }

    /**
     * Sets the drawing size: the first call after creation or release reports onReady, a new size
     * reports onSizeChanged.
     */
    public void init(final int width, final int height) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!mReady) {
                    mReady = true;
                    for (GLRenderListener listener : mListeners) {
                        listener.onReady();
                    }
                }
                if (width != mWidth || height != mHeight) {
                    mWidth = width;
                    mHeight = height;
                    for (GLRenderListener listener : mListeners) {
                        listener.onSizeChanged(width, height);
                    }
                }
            }
        });
    }

    /**
     * Runs the event on the GL thread, after those queued before it; on the GL thread itself it
     * runs at once.
     */
    public void queueEvent(Runnable event) {
        Thread current = Thread.currentThread();
        if (current instanceof GLThread && ((GLThread) current).mOwner == this) {
            event.run();
        } else {
            post(event);
        }
    }

    public void requestRender() {
        post(new Runnable() {
            @Override
            public void run() {
                for (GLRenderListener listener : mListeners) {
                    listener.onDrawFrame();
                }
            }
        });
    }

    /**
     * Reports onReleased, drops all textures and ends the GL thread; a later call starts a new one.
     */
    public synchronized void release() {
        if (mThread == null) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                for (GLRenderListener listener : mListeners) {
                    listener.onReleased();
                }
                mFboManager.release();
                mReady = false;
                mWidth = 0;
                mHeight = 0;
            }
        });
        mQueue.add(QUIT);
        mThread = null;
    }

    private synchronized void post(Runnable event) {
        if (mThread == null) {
            final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
            mQueue = queue;
            mThread = new GLThread(this, queue);
            mThread.setDaemon(true);
            mThread.start();
        }
        mQueue.add(event);
    }

    private static final class GLThread extends Thread {
        final GLRender mOwner;
        final BlockingQueue<Runnable> mEvents;

        GLThread(GLRender owner, BlockingQueue<Runnable> events) {
            super("GLRenderThread");
            mOwner = owner;
            mEvents = events;
        }

        @Override
        public void run() {
            loop(mEvents);
        }
    }

    private static void loop(BlockingQueue<Runnable> queue) {
        while (true) {
            Runnable event;
            try {
                event = queue.take();
            } catch (InterruptedException e) {
                return;
            }
            if (event == QUIT) {
                return;
            }
            try {
                event.run();
            } catch (RuntimeException e) {
                Log.e(TAG, "GL event failed", e);
            }
        }
    }
}
