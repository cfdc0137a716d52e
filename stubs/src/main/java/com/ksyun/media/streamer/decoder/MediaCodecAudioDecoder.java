// Stand-in for the streaming SDK's device (MediaCodec) audio decoder
// (com.ksyun.media.streamer.decoder), which cannot be had; it decodes as AVCodecAudioDecoder does.
package com.ksyun.media.streamer.decoder;

public class MediaCodecAudioDecoder extends AVCodecAudioDecoder {
}
