// Stand-in for the native software video decoder behind 016's AVCodecVideoDecoder
// (com.ksyun.media.streamer.decoder), which cannot be had. It turns each packet into a blank
// I420 picture of the stream's size, keeping pts and flags.
package com.ksyun.media.streamer.decoder;

import com.ksyun.media.streamer.demuxer.AVDemuxerCapture;
import com.ksyun.media.streamer.framework.VideoCodecFormat;

import java.nio.ByteBuffer;

public class AVDecoderWrapper {
    public interface DecodeListener {
        void onDecoded(ByteBuffer buf, long dts, long pts, int flags);
    }

    private DecodeListener mListener;
    private int mWidth;
    private int mHeight;

    public void setDecodeListener(DecodeListener listener) {
        mListener = listener;
    }

    /** Opens the decoder for a stream's codec parameters; -1 when the handle is unknown. */
    public int init(long codecOpaque) {
        Object par = AVDemuxerCapture.getCodecPar(codecOpaque);
        if (!(par instanceof VideoCodecFormat)) {
            return -1;
        }
        mWidth = ((VideoCodecFormat) par).width;
        mHeight = ((VideoCodecFormat) par).height;
        return 0;
    }

    /** A null buffer asks for the held pictures; none are held, so it returns at once. */
    public int decode(ByteBuffer buf, long pts, int flags, long packetOpaque) {
        if (buf == null) {
            return 0;
        }
        if (mWidth <= 0 || mHeight <= 0) {
            return -1;
        }
        int lumaSize = mWidth * mHeight;
        ByteBuffer picture = ByteBuffer.allocate(lumaSize * 3 / 2);
        for (int i = lumaSize; i < picture.capacity(); i++) {
            picture.put(i, (byte) 128);
        }
        DecodeListener l = mListener;
        if (l != null) {
            l.onDecoded(picture, pts, pts, flags);
        }
        return 0;
    }

    public void stop() {
    }

    public void release() {
        mWidth = 0;
        mHeight = 0;
    }
}
