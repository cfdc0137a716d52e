package com.ksyun.media.shortvideo.transition;

import com.ksyun.media.streamer.framework.AudioBufFrame;
import com.ksyun.media.streamer.framework.ImgTexFrame;
import com.ksyun.media.streamer.framework.SinkPin;
import com.ksyun.media.streamer.framework.SrcPin;

public class PTSFilter<T> {
    private static final String TAG = "PTSFilter";
    private static final boolean DEBUG = false; // Debug flag

    public SrcPin<T> output;
    public SinkPin<T> input;

    private long ptsOffset = 0; // pts offset

    public PTSFilter(){
        output = new SrcPin<T>();
        input = new PTSFilterSinkPin();
    }

    public class PTSFilterSinkPin extends SinkPin<T>{

        @Override
        public void onFormatChanged(Object format) {
            output.onFormatChanged(format);
        }

        @Override
        public void onFrameAvailable(T frame) {
            if (frame instanceof ImgTexFrame){
                ((ImgTexFrame) frame).pts += ptsOffset;
            }
            if (frame instanceof AudioBufFrame){
                ((AudioBufFrame) frame).pts += ptsOffset;
            }
            output.onFrameAvailable(frame);
        }

        @Override
        public void onDisconnect(boolean recursive) {
            super.onDisconnect(recursive);
            handleDisconnect(recursive);
            if (recursive) {
                output.disconnect(true);
            }
        }
    }

    public void handleDisconnect(boolean recursive) {
    }

    public void addPtsOffset(long ptsOffset){
        this.ptsOffset += ptsOffset;
    }
}
