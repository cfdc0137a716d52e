// Stand-in for the streaming SDK's buffer-to-texture source pin (com.ksyun.media.streamer.capture), which cannot be had.
// Renderer stand-in: the image is not uploaded; the frame gets a texture id from the FBO manager.
package com.ksyun.media.streamer.capture;

import android.opengl.Matrix;

import com.ksyun.media.streamer.framework.ImgTexFormat;
import com.ksyun.media.streamer.framework.ImgTexFrame;
import com.ksyun.media.streamer.framework.SrcPin;
import com.ksyun.media.streamer.util.gles.GLRender;

import java.nio.ByteBuffer;

/**
 * Turns image buffers into texture frames. A YUV frame rotated by 90 or 270 degrees gives a
 * texture of swapped size, and its texture matrix turns the image about the centre. In sync mode
 * the frame is made on the calling thread, otherwise on the GL thread.
 */
public class ImgTexSrcPin extends SrcPin<ImgTexFrame> {
    private final GLRender mGLRender;
    private boolean mUseSyncMode;
    private ImgTexFormat mFormat;
    private ImgTexFrame mLastFrame;
    private int mTexture = -1;

    public ImgTexSrcPin(GLRender glRender) {
        mGLRender = glRender;
    }

    public void setUseSyncMode(boolean useSyncMode) {
        mUseSyncMode = useSyncMode;
    }

    public void updateYUVFrame(ByteBuffer buf, int[] strides, int width, int height, int degree,
                               long pts) {
        update(width, height, degree, pts);
    }

    /**
     * An RGBA frame, stride in bytes; it is stamped with the current time.
     */
    public void updateFrame(ByteBuffer buf, int stride, int width, int height) {
        update(width, height, 0, System.nanoTime() / 1000000L);
    }

    public void repeatFrame() {
        ImgTexFrame frame = mLastFrame;
        if (frame != null) {
            onFrameAvailable(frame);
        }
    }

    public synchronized void reset() {
        mLastFrame = null;
        mFormat = null;
        dropTexture();
    }

    public void release() {
        disconnect(true);
        reset();
    }

    private void update(final int width, final int height, final int degree, final long pts) {
        Runnable upload = new Runnable() {
            @Override
            public void run() {
                upload(width, height, degree, pts);
            }
        };
        if (mUseSyncMode) {
            upload.run();
        } else {
            mGLRender.queueEvent(upload);
        }
    }

    private void upload(int width, int height, int degree, long pts) {
        boolean swap = (degree % 180) != 0;
        ImgTexFormat format = new ImgTexFormat(1, swap ? height : width, swap ? width : height);
        boolean changed;
        int texture;
        synchronized (this) {
            changed = mFormat == null || mFormat.width != format.width
                    || mFormat.height != format.height;
            if (changed) {
                mFormat = format;
                dropTexture();
            }
            if (mTexture == -1) {
                mTexture = mGLRender.getFboManager().getTextureAndLock(format.width,
                        format.height);
            }
            texture = mTexture;
            format = mFormat;
        }
        if (changed) {
            onFormatChanged(format);
        }
        float[] matrix = new float[16];
        Matrix.setIdentityM(matrix, 0);
        Matrix.translateM(matrix, 0, 0.5f, 0.5f, 0f);
        Matrix.rotateM(matrix, 0, degree % 360, 0f, 0f, 1f);
        Matrix.translateM(matrix, 0, -0.5f, -0.5f, 0f);
        ImgTexFrame frame = new ImgTexFrame(format, texture, matrix, pts);
        mLastFrame = frame;
        onFrameAvailable(frame);
    }

    private void dropTexture() {
        if (mTexture != -1) {
            mGLRender.getFboManager().unlock(mTexture);
            mTexture = -1;
        }
    }
}
