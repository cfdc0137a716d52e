/*
 * Result of flattening stickers: the bitmap, its size and view position, plus start time and
 * duration.
 */
package com.ksyun.media.shortvideo.view;

import android.graphics.Bitmap;

public class StickerInfo {
    public Bitmap bitmap;
    public float width;
    public float height;
    public float left;
    public float top;
    public long startTime;
    public long duration;
}
