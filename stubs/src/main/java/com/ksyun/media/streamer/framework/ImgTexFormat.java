// Stand-in for the streaming SDK's texture format (com.ksyun.media.streamer.framework), which cannot be had.
package com.ksyun.media.streamer.framework;

/**
 * Texture format: colorFormat 1 is a 2D texture, 3 an external OES texture.
 */
public class ImgTexFormat {
    public int colorFormat;
    public int width;
    public int height;

    public ImgTexFormat(int colorFormat, int width, int height) {
        this.colorFormat = colorFormat;
        this.width = width;
        this.height = height;
    }
}
