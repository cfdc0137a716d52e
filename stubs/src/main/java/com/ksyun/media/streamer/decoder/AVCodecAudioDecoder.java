// Stand-in for the streaming SDK's software audio decoder (com.ksyun.media.streamer.decoder), whose
// native code cannot be had. It decodes AAC (ADTS packets) for real with jcodec's AAC decoder.
package com.ksyun.media.streamer.decoder;

import com.ksyun.media.streamer.framework.AudioBufFormat;
import com.ksyun.media.streamer.framework.AudioBufFrame;

import org.jcodec.codecs.aac.ADTSParser;
import org.jcodec.codecs.aac.AACDecoder;
import org.jcodec.common.AudioFormat;
import org.jcodec.common.model.AudioBuffer;

import java.nio.ByteBuffer;

/**
 * Sends 16-bit interleaved PCM frames with the packets' pts and flags; frames without data pass
 * on as they are.
 */
public class AVCodecAudioDecoder extends Decoder {
    private AudioBufFormat mOutFormat;
    private AACDecoder mAacDecoder;
    private final ByteBuffer mOut = ByteBuffer.allocate(8 * 2048 * 2);

    @Override
    protected void configure(Object options) {
        mOutFormat = (AudioBufFormat) options;
        mAacDecoder = null;
        mSrcPin.onFormatChanged(mOutFormat);
    }

    @Override
    protected int getPendingCount() {
        return mCodecOpaque != -1 ? 0 : -1;
    }

    @Override
    protected int decode(Object object) {
        AudioBufFrame frame = (AudioBufFrame) object;
        ByteBuffer pcm = null;
        if (frame.buf != null) {
            try {
                if (mAacDecoder == null) {
                    // the ADTS header of the first packet gives the decoder its configuration
                    mAacDecoder = new AACDecoder(ADTSParser.adtsToStreamInfo(
                            ADTSParser.read(frame.buf.duplicate())));
                }
                mOut.clear();
                AudioBuffer decoded = mAacDecoder.decodeFrame(frame.buf.duplicate(), mOut);
                AudioFormat format = decoded.getFormat();
                if (format.getSampleRate() != mOutFormat.sampleRate
                        || format.getChannels() != mOutFormat.channels) {
                    mOutFormat = new AudioBufFormat(1, format.getSampleRate(), format.getChannels());
                    mSrcPin.onFormatChanged(mOutFormat);
                }
                ByteBuffer data = decoded.getData();
                pcm = ByteBuffer.allocate(data.remaining());
                pcm.put(data);
                pcm.flip();
            } catch (Exception e) {
                return -1;
            }
        }
        AudioBufFrame out = new AudioBufFrame(mOutFormat, pcm, frame.pts);
        out.flags = frame.flags;
        mSrcPin.onFrameAvailable(out);
        return 0;
    }

    @Override
    protected void flush() {
    }

    @Override
    public void release() {
        mAacDecoder = null;
    }
}
