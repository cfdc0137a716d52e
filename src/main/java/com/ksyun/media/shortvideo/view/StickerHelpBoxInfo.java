/*
 * Paint for a sticker's help box, plus the rotate and delete handle bitmaps.
 */
package com.ksyun.media.shortvideo.view;

import android.graphics.Bitmap;
import android.graphics.Paint;

public class StickerHelpBoxInfo {
    public Paint helpBoxPaint;
    public Bitmap rotateBit;
    public Bitmap deleteBit;
}
