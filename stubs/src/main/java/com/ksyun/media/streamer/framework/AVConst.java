// Stand-in for the streaming SDK's constants (com.ksyun.media.streamer.framework), which cannot be had.
package com.ksyun.media.streamer.framework;

/**
 * Sample format codes: 0 unsigned 8 bit, 1 signed 16 bit, 2 signed 32 bit, 3 float, 4 double;
 * 5 to 9 are the planar forms of the same.
 */
public class AVConst {
    public static int getBytesPerSample(int sampleFormat) {
        switch (sampleFormat % 5) {
            case 0:
                return 1;
            case 1:
                return 2;
            case 4:
                return 8;
            default:
                return 4;
        }
    }
}
