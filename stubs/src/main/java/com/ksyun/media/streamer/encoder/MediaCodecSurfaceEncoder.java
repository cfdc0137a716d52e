// Stand-in for the streaming SDK's device (MediaCodec) surface encoder
// (com.ksyun.media.streamer.encoder), which cannot be had. It takes texture frames, which the
// renderer stand-in leaves blank, and encodes them as AVCodecVideoEncoder does.
package com.ksyun.media.streamer.encoder;

import com.ksyun.media.streamer.util.gles.GLRender;

public class MediaCodecSurfaceEncoder extends AVCodecVideoEncoder {
    /**
     * The GLRender is ignored, unlike the SDK's surface encoder, which draws textures through it.
     */
    public MediaCodecSurfaceEncoder(GLRender glRender) {
    }
}
