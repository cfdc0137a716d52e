/*
 * Mutable inputs for drawing a text sticker: text, paint, a bitmap, padding on each side, a
 * wrapping flag and a default size of 80.
 */
package com.ksyun.media.shortvideo.view;

import android.graphics.Bitmap;
import android.text.TextPaint;

public class DrawTextParams {
    public static final int DEFAULT_TEXT_SIZE = 80;
    public Bitmap bitmap;
    public String text;
    public float text_top_padding;
    public float text_left_padding;
    public float text_right_padding;
    public float text_bottom_padding;
    public boolean autoNewLine = false;
    public TextPaint textPaint;
}
