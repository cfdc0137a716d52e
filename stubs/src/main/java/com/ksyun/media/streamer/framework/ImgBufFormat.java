// Stand-in for the streaming SDK's image buffer format (com.ksyun.media.streamer.framework), which cannot be had.
package com.ksyun.media.streamer.framework;

/**
 * Raw image format: pixel format code, size, orientation in degrees and optional row strides.
 */
public class ImgBufFormat {
    public int format;
    public int width;
    public int height;
    public int orientation;
    public int[] strides;

    public ImgBufFormat(int format, int width, int height, int orientation) {
        this(format, width, height, orientation, null);
    }

    public ImgBufFormat(int format, int width, int height, int orientation, int[] strides) {
        this.format = format;
        this.width = width;
        this.height = height;
        this.orientation = orientation;
        this.strides = strides;
    }
}
