// Stand-in for the streaming SDK's texture frame (com.ksyun.media.streamer.framework), which cannot be had.
package com.ksyun.media.streamer.framework;

/**
 * A video frame held in a texture; textureId -1 means no texture (for example end of stream).
 */
public class ImgTexFrame extends AVFrameBase {
    public ImgTexFormat format;
    public int textureId;
    public float[] texMatrix;

    public ImgTexFrame(ImgTexFormat format, int textureId, float[] texMatrix, long pts) {
        this.format = format;
        this.textureId = textureId;
        this.texMatrix = texMatrix;
        this.pts = pts;
        this.dts = pts;
    }
}
