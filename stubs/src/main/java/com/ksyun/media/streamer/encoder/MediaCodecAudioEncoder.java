// Stand-in for the streaming SDK's device (MediaCodec) audio encoder
// (com.ksyun.media.streamer.encoder), which cannot be had; it works as AVCodecAudioEncoder does.
package com.ksyun.media.streamer.encoder;

public class MediaCodecAudioEncoder extends AVCodecAudioEncoder {
}
