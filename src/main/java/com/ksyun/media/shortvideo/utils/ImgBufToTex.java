/*
 * Bridges YUV buffer frames into GL texture frames: buffers arrive at the sink pin and are
 * forwarded through an ImgTexSrcPin bound to the given GLRender and put in sync mode. Ordinary
 * frames are handed on as YUV data with a rotation adjusted for the renderer. End-of-stream frames
 * become a texture frame with no texture that still carries the end-of-stream flag downstream. A
 * recursive disconnect of the sink also disconnects the source pin.
 */
package com.ksyun.media.shortvideo.utils;

import com.ksyun.media.streamer.capture.ImgTexSrcPin;
import com.ksyun.media.streamer.framework.ImgBufFormat;
import com.ksyun.media.streamer.framework.ImgBufFrame;
import com.ksyun.media.streamer.framework.ImgTexFormat;
import com.ksyun.media.streamer.framework.ImgTexFrame;
import com.ksyun.media.streamer.framework.SinkPin;
import com.ksyun.media.streamer.util.gles.GLRender;

/**
 * 将YUV格式的ImgBuf转化成可供预览的Tex
 */
public class ImgBufToTex {
    private static final String TAG = "ImgBufToTex";

    /**
     * Public, and also returned by getSinkPin, so upstream filters connect to this pin directly.
     */
    public SinkPin<ImgBufFrame> mSinkPin;
    public ImgTexSrcPin mSrcPin;

    public ImgBufToTex(GLRender glRender) {
        // init sink pin
        mSinkPin = new ImgBufSinPin();
        // init src pin
        mSrcPin = new ImgTexSrcPin(glRender);
        mSrcPin.setUseSyncMode(true);
    }

    public SinkPin<ImgBufFrame> getSinkPin() {
        return mSinkPin;
    }

    public class ImgBufSinPin extends SinkPin<ImgBufFrame> {
        @Override
        public void onFormatChanged(Object format) {
            // Any upstream format other than ImgBufFormat fails on the first format change, which
            // stops the pipeline being linked wrongly.
            if (!(format instanceof ImgBufFormat)) {
                throw new IllegalArgumentException("Must connect filter with ImgBufFormat!");
            }
        }

        @Override
        public void onFrameAvailable(ImgBufFrame frame) {
            // flag 4: end of stream
            if ((frame.flags & 4) != 0) {
                // The end-of-stream texture keeps the width and height of the last buffer format.
                ImgTexFormat texFormat = new ImgTexFormat(
                        3,
                        frame.format.width,
                        frame.format.height
                );
                // eos frame carries no texture
                ImgTexFrame texFrame = new ImgTexFrame(texFormat, -1, null, frame.pts);
                // Copies the end-of-stream flag so downstream pins see the stream end.
                texFrame.flags |= 4;
                mSrcPin.onFrameAvailable(texFrame);
            } else {
                // Worked values: orientation 0 becomes 360, 90 becomes 270, 180 stays 180, and 270
                // becomes 450. A negative orientation keeps its sign under %.
                int degree = frame.format.orientation % 360;
                if (degree % 180 == 0) {
                    degree = 180 - degree;
                }
                degree += 180;
                // The pts of the incoming buffer is kept, so texture frames stay in step with
                // their source.
                mSrcPin.updateYUVFrame(frame.buf, null, frame.format.width, frame.format.height,
                        degree, frame.pts);
            }
        }

        @Override
        public void onDisconnect(boolean recursive) {
            // A non-recursive disconnect leaves the source pin connected downstream.
            if (recursive) {
                mSrcPin.disconnect(true);
            }
        }
    }
}
