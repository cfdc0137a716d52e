/*
 * Plain mutable holder for an audio sample rate and channel count, both zero until set.
 */
package com.ksyun.media.kmcshortvideo;

public class KMCAudioConfig {
    public int sampleRate;
    public int channelCount;
}
