/*
 * Draws user text as a sticker that can be dragged, pinch-scaled, and rotated or scaled with a
 * corner handle, optionally over a background bitmap whose padded interior bounds the text.
 * initView supplies the paint, handle icons and the linked EditText, and the first onMeasure
 * centres the layout. setText marks the layout dirty, and each onDraw splits the text into lines,
 * fits the font to the background, then paints the text, a box and delete/rotate icons. Touch
 * handling picks delete, rotate-handle, drag or pinch from where fingers land and changes the
 * shared offset, scale, rotation, matrix and rectangles that drawing reads. saveTextSticker
 * renders the same lines into a bitmap the size of the view.
 */
package com.ksyun.media.shortvideo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.ksyun.media.shortvideo.utils.RectGeometry;

import java.util.ArrayList;
import java.util.List;

/**
 * 可编辑文字框
 */
public class KSYTextView extends View {

    /**
     * Added to every side of the background rect to form contentRect (see expandBounds).
     */
    private static final int BOUNDS_PADDING = 25;
    /**
     * Half the side of the square handle rect centred on a corner of contentRect, so each handle
     * starts 60x60.
     */
    private static final int HANDLE_OFFSET = 30;
    /**
     * Margin around the measured text when the box is built without a background.
     */
    private static final int CONTENT_PADDING = 32;
    /**
     * Pixels between lines, counted both when fitting the font and when advancing each baseline.
     */
    private static final int LINE_SPACING = 2;
    
    private static final int MODE_NONE = 0;
    private final static int STATE_NONE = 0;
	private final static int MODE_DRAG = 1;
	private final static int MODE_SCALE_ROTATE = 2;
	private final static int MODE_DELETE = 3;

    /**
     * 多手指触摸点个数
     */
    private int pointerCount = 0;
	
    /**
     * Entered only from MODE_DRAG, when a second pointer goes down.
     */
    private final static int MODE_PINCH = 4;

    /**
     * 多点触摸状态
     */
    private int touchMode = MODE_NONE;

    /**
     * May be replaced by the caller's paint in initView or updateTextParams; font fitting then
     * calls setTextSize on that same object.
     */
    private TextPaint textPaint = new TextPaint();
    private Paint boxPaint;
    /**
     * Union of the current lines' bounds, rebuilt on every draw and then offset to the drawing
     * origin.
     */
    private Rect textRect = new Rect();
    /**
     * Outline of the box, drag hit area, and pivot for canvas scale and rotation.
     */
    private RectF contentRect = new RectF();
    /**
     * Follow the box corners unrotated; touch tests use the icon rects below instead.
     */
    private RectF deleteHitRect = new RectF();
    private RectF rotateHitRect = new RectF();
    /**
     * Drawing destinations and touch targets for the icons, rotated about the box centre by the
     * current rotation.
     */
    private RectF deleteIconRect = new RectF();
    private RectF rotateIconRect = new RectF();
    private Bitmap deleteIcon;
    private Bitmap rotateIcon;
    private OnTextRectSelected selectedListener;
    private EditText editText;
    /**
     * Text origin used when there is no background; resetLayout puts it at the view centre and
     * drags add to it.
     */
    private int offsetX = 0;
    private int offsetY = 0;
    /**
     * Previous pointer (or handle) position; moves are applied as deltas from it.
     */
    private float lastX = 0f;
    private float lastY = 0f;
    /**
     * Distance between the first two pointers at the last applied pinch step.
     */
    private float lastDistance = 0f;
    /**
     * Rotation accumulates in degrees; scale is the product of every accepted factor.
     */
    private float rotation = 0f;
    private float scale = 1f;
    /**
     * Lets the first onMeasure run resetLayout and layoutContent exactly once.
     */
    private boolean needsInit = true;
    private boolean showControls = true;
    /**
     * Display lines, cleared and rebuilt by splitLines on every draw.
     */
    private List<String> lines = new ArrayList<>(2);
    private String text;
    /**
     * Stays true until a move happens in drag mode; a release while still true counts as a tap on
     * the box.
     */
    private boolean isTap = true;
    /**
     * Set when the text or position changes; drawTextLines consumes it to refit the font
     * (background) or rebuild the box (no background).
     */
    private boolean needsLayout = false;
    /**
     * True when the new text is not shorter than the old one, so fitting only shrinks the font;
     * false lets it grow back toward maxTextSize.
     */
    private boolean shrinkText = true;
    /**
     * Font size after fitting; maxTextSize caps growth and is taken from the caller's paint in
     * updateTextParams.
     */
    private float textSize = 80f;
    private float maxTextSize = textSize;
    //text_sticker param
    private Bitmap background;
    /**
     * backgroundRect tracks the on-screen background through moves and scaling;
     * originalBackgroundRect is moved but never scaled and anchors the text origin.
     */
    private RectF backgroundRect;
    private RectF originalBackgroundRect;
    /**
     * Maps the bitmap to the screen; translate, scale and rotate steps are appended to it, never
     * rebuilt, after layout.
     */
    private Matrix matrix;
    /**
     * Source rect sized from the delete icon and used for both icons.
     */
    private Rect iconBounds;
    //绘制文字参数
    private float leftPadding = 0;
    private float rightPadding = 0;
    private float topPadding = 0;
    private float bottomPadding = 0;
    /**
     * Wraps over-wide lines, but only in background mode.
     */
    private boolean autoNewLine = false;

    public KSYTextView(Context context) {
        super(context);
    }
    public KSYTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public KSYTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    /**
     * Must run before the view draws or lays out with a background, since the matrix, icons and
     * paint come from here. Without helpBoxInfo the icons and box paint stay null and drawing
     * skips them. A null or bitmap-less params clears the background but leaves the previous
     * paddings untouched.
     */
    public void initView(DrawTextParams params, StickerHelpBoxInfo helpBoxInfo, EditText editText){
        this.editText = editText;
        if (params != null && params.bitmap != null) {
            this.background = params.bitmap;
            matrix = new Matrix();
            leftPadding = params.text_left_padding;
            topPadding = params.text_top_padding;
            rightPadding = params.text_right_padding;
            bottomPadding = params.text_bottom_padding;
            autoNewLine = params.autoNewLine;
        } else {
            this.background = null;
        }
        if (helpBoxInfo != null) {
            deleteIcon = helpBoxInfo.deleteBit;
            rotateIcon = helpBoxInfo.rotateBit;
            boxPaint = helpBoxInfo.helpBoxPaint;
        }
        // Default paint: white, left-aligned, filled, anti-aliased, at the current textSize (80
        // unless fitting has changed it).
        if(params == null || params.textPaint == null) {
            textPaint.setColor(Color.WHITE);
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setTextSize(textSize);
            textPaint.setAntiAlias(true);
        }else{
            textPaint = params.textPaint;
        }
    }

    /**
     * 自动换行
     * @param autoNewLine
     */
    public void setAutoNewLine(boolean autoNewLine) {
        // Read by splitLines on the next draw; this neither invalidates nor refits.
        this.autoNewLine = autoNewLine;
    }

    /**
     * 支持运行时新贴纸中的对象对textPaint的更新
     * @param params
     */
    public void updateTextParams(DrawTextParams params){
        // Returns offset, scale and rotation to their defaults first, so an updated sticker starts
        // centred and unrotated.
        resetLayout();
        if (params != null && params.bitmap != null) {
            this.background = params.bitmap;
            // A fresh identity matrix is needed because layoutContent appends its translate and
            // scale to whatever the matrix already holds.
            if(matrix != null)
                matrix.reset();
            matrix = new Matrix();
            leftPadding = params.text_left_padding;
            topPadding = params.text_top_padding;
            rightPadding = params.text_right_padding;
            bottomPadding = params.text_bottom_padding;
            autoNewLine = params.autoNewLine;
        } else {
            this.background = null;
        }

        if(params != null && params.textPaint != null){
            textPaint = params.textPaint;
            // The caller's size becomes the ceiling for growth, so grow-mode fitting never passes
            // it.
            maxTextSize = textPaint.getTextSize();
        }
        // Uses the measured size; called before measurement, getMeasuredWidth/Height are 0 and
        // everything is placed at the origin.
        layoutContent();
        needsLayout = true;
        invalidate();
    }

    /**
     * Returns the fitted size, which drawTextLines may have lowered or raised from the initial 80.
     */
    public float getTextSize(){
        return textSize;
    }

    /**
     * Centres the background, capped at half the view width with its aspect ratio kept. Example:
     * view 1080x1920, bitmap 800x400 gives width min(800,540)=540, height 540*400/800=270, left
     * 540-270=270, top 960-135=825, so the matrix translates to (270,825) and scales by 0.675
     * about that corner. Without a background only contentRect's left/top carry the centre until
     * drawTextLines rebuilds the box. Handles go on the top-left (delete) and bottom-right
     * (rotate) corners.
     */
    private void layoutContent() {
        //需要额外处理需要贴底图的特殊贴纸
        if (background != null) {
            //保持底图大小在可贴纸范围内,限定底图绘制在控件宽度的一半范围
            int bg_width = Math.min(background.getWidth(), getMeasuredWidth() >> 1);
            //按比例缩放
            int bg_height = bg_width * background.getHeight() / background.getWidth();
            //为了保持底图居控件中央
            int bg_left_pos = (getMeasuredWidth() >> 1) - (bg_width >> 1);
            int bg_top_pos = (getMeasuredHeight() >> 1) - (bg_height >> 1);
            backgroundRect = new RectF(bg_left_pos, bg_top_pos, bg_left_pos + bg_width, bg_top_pos + bg_height);
            originalBackgroundRect = new RectF(backgroundRect);
            // Translate first, then scale about the new top-left, so the bitmap origin stays on
            // backgroundRect's corner while it shrinks.
            matrix.postTranslate(backgroundRect.left, backgroundRect.top);
            matrix.postScale((float) bg_width / (float) background.getWidth(), (float) bg_height / (float) background.getHeight(), backgroundRect.left, backgroundRect.top);
            contentRect = new RectF(backgroundRect);
            expandBounds();
            if (deleteIcon != null) {
                iconBounds = new Rect(0, 0, deleteIcon.getWidth(), deleteIcon.getHeight());
                deleteHitRect = new RectF(contentRect.left - HANDLE_OFFSET,
                        contentRect.top - HANDLE_OFFSET,
                        contentRect.left + HANDLE_OFFSET,
                        contentRect.top + HANDLE_OFFSET);

                deleteIconRect = new RectF(deleteHitRect);
            }
            if (rotateIcon != null) {
                rotateHitRect = new RectF(contentRect.right - HANDLE_OFFSET,
                        contentRect.bottom - HANDLE_OFFSET,
                        contentRect.right + HANDLE_OFFSET,
                        contentRect.bottom + HANDLE_OFFSET);

                rotateIconRect = new RectF(rotateHitRect);
            }

        } else {
            int centerX = getMeasuredWidth() >> 1;
            int centerY = getMeasuredHeight() >> 1;
            contentRect = new RectF(centerX, centerY, 0, 0);
            if (deleteIcon != null) {
                iconBounds = new Rect(0, 0, deleteIcon.getWidth(), deleteIcon.getHeight());
                deleteHitRect = new RectF(contentRect.left - HANDLE_OFFSET,
                        contentRect.top - HANDLE_OFFSET,
                        contentRect.left + HANDLE_OFFSET,
                        contentRect.top + HANDLE_OFFSET);

                deleteIconRect = new RectF(deleteHitRect);
            }
            if (rotateIcon != null) {
                rotateHitRect = new RectF(contentRect.right - HANDLE_OFFSET,
                        contentRect.bottom - HANDLE_OFFSET,
                        contentRect.right + HANDLE_OFFSET,
                        contentRect.bottom + HANDLE_OFFSET);

                rotateIconRect = new RectF(rotateHitRect);
            }
        }
    }

    /**
     * Text must be non-null. A shorter string than before switches fitting to grow mode; for
     * example "hello" to "hell" lets the font enlarge again, while any equal or longer text
     * shrinks only.
     */
    public void setText(String text) {
        if(this.text != null && text.length() < this.text.length()){
            shrinkText = false;
        }else{
            shrinkText = true;
        }
        this.text = text;
        needsLayout = true;
        invalidate();
    }

    /**
     * Changes the current paint, which may be the object passed in DrawTextParams.
     */
    public void setTextColor(int color) {
        this.textPaint.setColor(color);
        invalidate();
    }

    public void setTextRectSelected(OnTextRectSelected listener) {
        this.selectedListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Runs only on the first measure, so later size changes do not re-centre the sticker.
        if (needsInit == true) {
            needsInit = false;
            resetLayout();
            layoutContent();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With empty text nothing is drawn, not even the box or icons.
        if (TextUtils.isEmpty(text)) {
            lines.clear();
        } else {
            splitLines();
            drawControls(canvas);
        }
    }

    /**
     * Splits on newlines and, in background mode with autoNewLine, breaks each line that is wider
     * than the background width minus the side paddings. Widths are bounds widths times scale, and
     * the paddings are already scaled, so both sides compare in screen pixels.
     */
    private void splitLines() {
        if (TextUtils.isEmpty(text)) {
            lines.clear();
            return;
        }
        lines.clear();
        Rect tmp = new Rect();
        float text_width = 0;
        for (String line : text.split("\n")) {
            textPaint.getTextBounds(line, 0, line.length(), tmp);
            text_width = tmp.width() * scale;
            //换行处理逻辑
            if(background != null && autoNewLine) {
                float available = backgroundRect.width() - leftPadding - rightPadding;
                if(available < text_width){
                    String tmp_text = line;
                    // Peels off the longest fitting prefix until the rest fits and findLineBreak
                    // returns null. Example: available 100 and each character 30 wide, so "abcdef"
                    // yields "abc" (since "abcd" measures 120), then "def" fits and is added after
                    // the loop.
                    while((tmp_text = findLineBreak(tmp_text, available)) != null){
                        lines.add(tmp_text);
                        line = line.substring(tmp_text.length());
                        tmp_text = line;
                    }
                    if(!TextUtils.isEmpty(line)){
                        lines.add(line);
                    }
                }else{
                    lines.add(line);
                }
            }else{
                lines.add(line);
            }
        }
    }

    /**
     * 查找字符串中超过设定宽度之前的最长前缀
     * @param text
     * @param target_width
     * @return 如果存在则返回对应的字符串，否则返回null
     */
    private String findLineBreak(String text, float target_width){
        // Returns null for empty text or when the whole string fits. Otherwise it returns the
        // prefix before the first over-wide one, at least one character long, so each call
        // shortens the remaining text. Each prefix is measured from scratch, so cost grows with
        // the square of the length.
        if(TextUtils.isEmpty(text))
            return null;
        Rect tmp = new Rect();
        float text_width = 0;
        String res = null;
        for(int i = 1; i <= text.length(); i++){
            String tmp_text = text.substring(0, i);
            textPaint.getTextBounds(tmp_text, 0, tmp_text.length(), tmp);
            text_width = tmp.width() * scale;
            if(target_width < text_width){
                // 至少保留一个字符，避免死循环
                res = text.substring(0, Math.max(1, i - 1));
                break;
            }
        }
        return res;
    }

    /**
     * Text is drawn first so the box and icons sit on top. Only the box uses canvas rotation; the
     * icon rects are already rotated positions, so they are drawn on the unrotated canvas.
     */
    private void drawControls(Canvas canvas) {
        drawText(canvas);
        if (!showControls) {
            return;
        }
        canvas.save();
        canvas.rotate(rotation, contentRect.centerX(), contentRect.centerY());
        if (boxPaint != null)
            canvas.drawRoundRect(contentRect, 10, 10, boxPaint);
        canvas.restore();
        if (deleteIcon != null)
            canvas.drawBitmap(deleteIcon, iconBounds, deleteIconRect, null);
        if (rotateIcon != null)
            canvas.drawBitmap(rotateIcon, iconBounds, rotateIconRect, null);
    }

    private void drawText(Canvas canvas) {
        // Uses the live offset, scale and rotation, the same values saveTextSticker passes.
        drawTextLines(canvas, offsetX, offsetY, scale, rotation);
    }

    /**
     * @return The bitmap of text sticker shot. 获取文字贴纸效果的bitmap
     */
    public StickerInfo saveTextSticker() {
        // Returns null until a draw has produced lines. The bitmap matches the view size and holds
        // only background and text, without box or icons. left/top are the view's position in its
        // parent.
        if(lines != null && lines.size() > 0){
            StickerInfo info = new StickerInfo();
            Bitmap bmp = null;
            Canvas canvas = null;
            if (bmp == null) {
                bmp = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                canvas = new Canvas(bmp);
                canvas.drawColor(Color.TRANSPARENT);
            }
            drawTextLines(canvas, offsetX, offsetY, scale, rotation);
            info.bitmap = bmp;
            info.left = getLeft();
            info.top = getTop();
            info.width = bmp.getWidth();
            info.height = bmp.getHeight();
            return info;
        }
        return null;
    }

    /**
     * 绘制文字
     * @param canvas
     * @param x
     * @param y
     * @param scale
     * @param rotate
     */
    private void drawTextLines(Canvas canvas, int x, int y, float scale, float rotate) {
        // Returns early with no lines. In background mode the bitmap is drawn through the matrix
        // before the text.
        int maxWidth = 0;
        if(lines == null || lines.size() <= 0)
            return;
        if (background != null) {//贴底图
            //matrix的位置已经在layoutContent中设置好
            canvas.drawBitmap(background, matrix, null);
        }
        textRect.set(0, 0, 0, 0);
        float real_x = x;
        float real_y = y;
        float text_width = 0;
        Rect tmp = new Rect();
        boolean needs_resize = false;
        // Font fitting runs only with a background and while needsLayout is set, so moving or
        // scaling alone never refits. Height is the sum of the line bounds heights times scale,
        // plus LINE_SPACING per gap.
        if(background != null) {//需要特殊处理底图
            //计算文字的缩放，宽高各方向都不能超过底板
            if(needsLayout) {//在文字变化时处理
                // Drops the size 1px at a time while the text exceeds either dimension of the
                // padded area. Example: width 450 at size 80 against an area 400 wide shrinks
                // roughly to size 71 if width scales with size.
                if(shrinkText) {
                    while (true) {
                        float text_height = 0;
                        for(int i = 0; i < lines.size(); i++) {
                            String text = lines.get(i);
                            textPaint.getTextBounds(text, 0, text.length(), tmp);
                            if(maxWidth < tmp.width())
                                maxWidth = tmp.width();
                            text_height += tmp.height();
                        }
                        text_width = (int) (maxWidth * scale);
                        text_height = (int) (text_height * scale + (lines.size() - 1) * LINE_SPACING);
                        needs_resize = text_width > backgroundRect.width() - leftPadding - rightPadding
                                || text_height > backgroundRect.height() - topPadding - bottomPadding;
                        // Shrinking stops at 1px: line spacing or padding alone may never fit.
                        if(needs_resize && textSize > 1f) {
                            textSize -= 1f;
                            textPaint.setTextSize(textSize);
                            maxWidth = 0;
                            continue;
                        } else {
                            break;
                        }
                    }
                }else{
                    // Grows 1px at a time while the text is strictly smaller in both dimensions,
                    // stopping at maxTextSize.
                    while (true) {
                        float text_height = 0;
                        for(int i = 0; i < lines.size(); i++) {
                            String text = lines.get(i);
                            textPaint.getTextBounds(text, 0, text.length(), tmp);
                            if(maxWidth < tmp.width())
                                maxWidth = tmp.width();
                            text_height += tmp.height();
                        }
                        text_width = (int) (maxWidth * scale);
                        text_height = (int) (text_height * scale + (lines.size() - 1) * LINE_SPACING);
                        needs_resize = text_width < backgroundRect.width() - leftPadding - rightPadding
                                && text_height < backgroundRect.height() - topPadding - bottomPadding;
                        if(needs_resize) {
                            textSize += 1f;
                            if(textSize > maxTextSize){
                                textSize = maxTextSize;
                                textPaint.setTextSize(textSize);
                                break;
                            }else {
                                textPaint.setTextSize(textSize);
                                maxWidth = 0;
                                continue;
                            }
                        }else {
                            break;
                        }
                    }
                }
            }
            // Clearing here in background mode also skips the plain-text box rebuild below.
            needsLayout = false;
        }
        //真正绘制时的文字行高
        float line_height = 0;
        for(int i = 0; i < lines.size(); i++){
            String text = lines.get(i);
            textPaint.getTextBounds(text, 0, text.length(), tmp);
            line_height = Math.max(0, tmp.height());
            // An empty line has empty bounds and adds a zero-sized rect.
            if(tmp.height() <= 0){
                tmp.set(0, 0, 0, (int)line_height);
            }
            RectGeometry.extendRect(textRect, tmp, LINE_SPACING, 0);
        }
        // originalBackgroundRect is unscaled while paddings are scaled, so padding/scale turns
        // them back into the unscaled frame that the canvas scale below enlarges. Example: scale 2
        // with leftPadding 60 places text 30 in from the left. Adding line_height puts the first
        // baseline below the top padding.
        if(background != null){
            real_x = originalBackgroundRect.left + leftPadding / scale;
            real_y = originalBackgroundRect.top + topPadding / scale + line_height;
            textRect.offset((int)real_x, (int)real_y);
        }else{
            // Without a background (x, y) is the first baseline, so the bounds are lifted by one
            // line height.
            textRect.offset((int) real_x, (int)(real_y - line_height));
        }

        // Plain-text mode rebuilds the box from the text bounds plus CONTENT_PADDING and hands it
        // to RectGeometry.scaleRect with the current scale. It then moves the handles to the box
        // corners and rotates the icon rects by the current rotation about the box centre.
        if(this.needsLayout && background == null) {
            contentRect.set(textRect.left - CONTENT_PADDING, textRect.top - CONTENT_PADDING, textRect.right + CONTENT_PADDING, textRect.bottom + CONTENT_PADDING);
            RectGeometry.scaleRect(contentRect, scale);
            rotateHitRect.offsetTo(contentRect.right - HANDLE_OFFSET, contentRect.bottom - HANDLE_OFFSET);
            deleteHitRect.offsetTo(contentRect.left - HANDLE_OFFSET, contentRect.top - HANDLE_OFFSET);
            rotateIconRect.offsetTo(contentRect.right - HANDLE_OFFSET, contentRect.bottom - HANDLE_OFFSET);
            deleteIconRect.offsetTo(contentRect.left - HANDLE_OFFSET, contentRect.top - HANDLE_OFFSET);
            RectGeometry.rotateRect(deleteIconRect, contentRect.centerX(), contentRect.centerY(), this.rotation);
            RectGeometry.rotateRect(rotateIconRect, contentRect.centerX(), contentRect.centerY(), this.rotation);
            needsLayout = false;
        }

        // Text coordinates stay unscaled; the canvas scales, then rotates, about the box centre.
        canvas.save();
        canvas.scale(scale, scale, contentRect.centerX(), contentRect.centerY());
        canvas.rotate(rotate, contentRect.centerX(), contentRect.centerY());

        int real_x_i = (int)real_x;
        int real_y_i = (int)real_y;
        for(int i = 0; i < lines.size(); i++) {
            canvas.drawText(lines.get(i), real_x_i, real_y_i, textPaint);
            // Advances in unscaled units; the canvas scale spreads the lines proportionally.
            real_y_i += line_height + LINE_SPACING;
        }
        canvas.restore();
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Returns true only for a down on the rotate handle or the box, so only those gestures
        // receive the following move events.
        boolean retValue = super.onTouchEvent(event);

        int action = event.getAction();
        float x = event.getX();
        float y = event.getY();

        switch (action & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN: {
                // Delete is checked before rotate and box, so where the delete icon overlaps the
                // box corner, delete wins.
                if (deleteIconRect.contains(x, y)) {
                    showControls = true;
                    touchMode = MODE_DELETE;
                } else if (rotateIconRect.contains(x, y)) {
                    showControls = true;
                    touchMode = MODE_SCALE_ROTATE;
                    lastX = rotateIconRect.centerX();
                    lastY = rotateIconRect.centerY();
                    retValue = true;
                } else if (contentRect.contains(x, y)) {
                    showControls = true;
                    touchMode = MODE_DRAG;

                    lastX = x;
                    lastY = y;
                    retValue = true;
                    pointerCount = 1;
                    
                    invalidate();
                } else {
                    showControls = false;
                    invalidate();
                }
                // Delete acts on the down event itself and returns to MODE_NONE at once; only the
                // linked EditText is cleared here.
                if (touchMode == MODE_DELETE) {
                    touchMode = MODE_NONE;
                    clearText();
                    invalidate();

                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                retValue = true;
                if (touchMode == MODE_DRAG) {//移动
                    isTap = false;
                    touchMode = MODE_DRAG;
                    float offsetX = x - lastX;
                    float offsetY = y - lastY;
                    // int fields with a float delta: compound assignment truncates each sum to
                    // int.
                    this.offsetX += offsetX;
                    this.offsetY += offsetY;
                    moveBy(offsetX, offsetY);
                    invalidate();
                    lastX = x;
                    lastY = y;
                }else if (touchMode == MODE_SCALE_ROTATE) {//放大或者旋转
                    touchMode = MODE_SCALE_ROTATE;
                    float offsetX = x - lastX;
                    float offsetY = y - lastY;
                    rotateAndScale(offsetX, offsetY);
                    invalidate();
                    lastX = x;
                    lastY = y;
                } else if (pointerCount >= 2 && touchMode == MODE_PINCH) {//多手指操作
                    float newDist = pointerDistance(event);
                    boolean diff = false;
                    if (newDist > lastDistance + 1) {
                        diff = true;
                    }
                    if (newDist < lastDistance - 1) {
                        diff = true;
                    }
                    if (diff) {
                        scaleBy(newDist / lastDistance);
                        lastDistance = newDist;
                        invalidate();
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Fires the selection listener only when a drag began on the box and nothing
                // moved, then resets every gesture field.
                retValue = false;
                if (isTap && touchMode == MODE_DRAG &&
                        selectedListener != null) {
                    selectedListener.textRectSelected();
                }
                pointerCount = 0;
                isTap = true;
                touchMode = MODE_NONE;
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                pointerCount++;
                
                // A second finger during a drag turns it into a pinch, measured from the current
                // finger spacing.
                if (pointerCount >= 2 && touchMode == MODE_DRAG) {
                    touchMode = MODE_PINCH;

                    lastDistance = pointerDistance(event);
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {//多点触碰离开时调用
                pointerCount--;
                if (pointerCount < 2 && touchMode == MODE_PINCH) {
                    touchMode = MODE_DRAG;

                    // Re-anchors to the remaining pointer's position so the drag does not jump
                    // when one finger lifts; the lifted one may be pointer 0.
                    int remaining = event.getActionIndex() == 0 ? 1 : 0;
                    lastX = event.getX(remaining);
                    lastY = event.getY(remaining);
                    lastDistance = 0;
                }
                break;
            }
        }
        return retValue;
    }

    /**
     * Passes null to the EditText; this view's own text stays as it is.
     */
    private void clearText() {
        if (editText != null) {
            editText.setText(null);
        }
    }

    /**
     * Applies the factor, but reverts it when the box would become narrower than 70px. Example:
     * width 100 with factor 0.6 gives 60, which is rejected. With a background, the matrix,
     * backgroundRect, box, handles and paddings all scale about the background centre; without one
     * only the box and handles change. Rotation is untouched.
     */
    private void scaleBy(float factor) {
        scale *= factor;
        if ((contentRect. width() * factor) < 70) {
            scale /= factor;//保持放大范围不要过小
            return;
        }
        if(background != null){
            matrix.postScale(factor, factor, backgroundRect.centerX(), backgroundRect.centerY());
            RectGeometry.scaleRect(backgroundRect, factor);
            contentRect.set(backgroundRect);
            expandBounds();
            rotateHitRect.offsetTo(contentRect.right - HANDLE_OFFSET, contentRect.bottom - HANDLE_OFFSET);
            deleteHitRect.offsetTo(contentRect.left - HANDLE_OFFSET, contentRect.top - HANDLE_OFFSET);
            rotateIconRect.offsetTo(contentRect.right - HANDLE_OFFSET, contentRect.bottom - HANDLE_OFFSET);
            deleteIconRect.offsetTo(contentRect.left - HANDLE_OFFSET, contentRect.top - HANDLE_OFFSET);
            RectGeometry.rotateRect(deleteIconRect, backgroundRect.centerX(), backgroundRect.centerY(), this.rotation);
            RectGeometry.rotateRect(rotateIconRect, backgroundRect.centerX(), backgroundRect.centerY(), this.rotation);
            leftPadding *= factor;
            topPadding *= factor;
            rightPadding *= factor;
            bottomPadding *= factor;
        }else {
            RectGeometry.scaleRect(contentRect, factor);
            rotateHitRect.offsetTo(contentRect.right - HANDLE_OFFSET, contentRect.bottom - HANDLE_OFFSET);
            deleteHitRect.offsetTo(contentRect.left - HANDLE_OFFSET, contentRect.top - HANDLE_OFFSET);
            rotateIconRect.offsetTo(contentRect.right - HANDLE_OFFSET, contentRect.bottom - HANDLE_OFFSET);
            deleteIconRect.offsetTo(contentRect.left - HANDLE_OFFSET, contentRect.top - HANDLE_OFFSET);
            RectGeometry.rotateRect(deleteIconRect, contentRect.centerX(), contentRect.centerY(), this.rotation);
            RectGeometry.rotateRect(rotateIconRect, contentRect.centerX(), contentRect.centerY(), this.rotation);
        }
    }

    /**
     * Must follow every contentRect.set(backgroundRect) so the box keeps its 25px margin.
     */
    private void expandBounds() {
        contentRect.left -= BOUNDS_PADDING;
        contentRect.right += BOUNDS_PADDING;
        contentRect.top -= BOUNDS_PADDING;
        contentRect.bottom += BOUNDS_PADDING;
    }

    /**
     * In background mode the matrix and both background rects move with the finger. In plain mode
     * needsLayout also makes the next draw rebuild the box around the moved text.
     */
    private void moveBy(float offsetX, float offsetY) {
        if(background != null){
            matrix.postTranslate(offsetX, offsetY);
            backgroundRect.offset(offsetX, offsetY);
            originalBackgroundRect.offset(offsetX, offsetY);
        }else {
            needsLayout = true;
        }
        contentRect.offset(offsetX, offsetY);
        deleteHitRect.offset(offsetX, offsetY);
        rotateHitRect.offset(offsetX, offsetY);
        deleteIconRect.offset(offsetX, offsetY);
        rotateIconRect.offset(offsetX, offsetY);
    }

    /**
     * Treats the rotate handle as a vector from the box centre. Scale is the ratio of new to old
     * length; the angle comes from acos of the normalised dot product, with its sign from the
     * cross product. Example: handle at (100,0) dragged by (0,100) gives (100,100): factor about
     * 1.414, cos about 0.707, angle 45, and a positive cross product (10000), so +45 degrees,
     * clockwise on screen. A rejected scale skips the rotation too.
     */
    private void rotateAndScale(float offsetX, float offsetY) {
        float cX, cY, rotateX, rotateY, vX, vY, nvX, nvY;
        cX = contentRect.centerX();
        cY = contentRect.centerY();
        rotateX = rotateIconRect.centerX();
        rotateY = rotateIconRect.centerY();
        float newRotateX = rotateX + offsetX;
        float newRotateY = rotateY + offsetY;
        vX = rotateX - cX;
        vY = rotateY - cY;
        nvX = newRotateX - cX;
        nvY = newRotateY - cY;
        float ovl = (float) Math.sqrt(vX * vX + vY * vY);
        float nvl = (float) Math.sqrt(nvX * nvX + nvY * nvY);
        float factor = nvl / ovl;
        scale *= factor;
        if ((contentRect.width() * factor) < 70) {
            scale /= factor;
            return;
        }
        leftPadding *= factor;
        topPadding *= factor;
        rightPadding *= factor;
        bottomPadding *= factor;
        if(background != null){
            matrix.postScale(factor, factor, backgroundRect.centerX(), backgroundRect.centerY());
            RectGeometry.scaleRect(backgroundRect, factor);
            contentRect.set(backgroundRect);
            expandBounds();
            rotateHitRect.offsetTo(contentRect.right - HANDLE_OFFSET, contentRect.bottom - HANDLE_OFFSET);
            deleteHitRect.offsetTo(contentRect.left - HANDLE_OFFSET, contentRect.top - HANDLE_OFFSET);
            rotateIconRect.offsetTo(contentRect.right - HANDLE_OFFSET, contentRect.bottom - HANDLE_OFFSET);
            deleteIconRect.offsetTo(contentRect.left - HANDLE_OFFSET, contentRect.top - HANDLE_OFFSET);
            double cosaa = (vX * nvX + vY * nvY) / (ovl * nvl);
            // Float rounding can push cos just outside [-1,1]; the rotation step is then skipped,
            // but the scale already applied stays.
            if (cosaa > 1 || cosaa < -1) {
                return;
            }
            //旋转角度
            float angle = (float) Math.toDegrees(Math.acos(cosaa));
            int direction = vX * nvY - nvX * vY > 0 ? 1 : -1;
            angle *= direction;
            rotation += angle;
            matrix.postRotate(angle, backgroundRect.centerX(), backgroundRect.centerY());
            RectGeometry.rotateRect(deleteIconRect, backgroundRect.centerX(), backgroundRect.centerY(), this.rotation);
            RectGeometry.rotateRect(rotateIconRect, backgroundRect.centerX(), backgroundRect.centerY(), this.rotation);
        }else {
            RectGeometry.scaleRect(contentRect, factor);
            rotateHitRect.offsetTo(contentRect.right - HANDLE_OFFSET, contentRect.bottom - HANDLE_OFFSET);
            deleteHitRect.offsetTo(contentRect.left - HANDLE_OFFSET, contentRect.top - HANDLE_OFFSET);
            rotateIconRect.offsetTo(contentRect.right - HANDLE_OFFSET, contentRect.bottom - HANDLE_OFFSET);
            deleteIconRect.offsetTo(contentRect.left - HANDLE_OFFSET, contentRect.top - HANDLE_OFFSET);
            double cosaa = (vX * nvX + vY * nvY) / (ovl * nvl);
            if (cosaa > 1 || cosaa < -1) {
                return;
            }
            //旋转角度
            float angle = (float) Math.toDegrees(Math.acos(cosaa));
            int direction = vX * nvY - nvX * vY > 0 ? 1 : -1;
            angle *= direction;
            rotation += angle;
            RectGeometry.rotateRect(deleteIconRect, contentRect.centerX(), contentRect.centerY(), this.rotation);
            RectGeometry.rotateRect(rotateIconRect, contentRect.centerX(), contentRect.centerY(), this.rotation);
        }
    }

    /**
     * Only offset, scale and rotation reset; the rectangles and matrix are left as they are.
     */
    private void resetLayout() {
        offsetX = getMeasuredWidth() / 2;
        offsetY = getMeasuredHeight() / 2;
        rotation = 0f;
        scale = 1f;
    }
	
	//多手指触控
    private float pointerDistance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Called from onTouchEvent when a touch that began on the box ends without moving.
     */
    public interface OnTextRectSelected {
         void textRectSelected();
    }

    /**
     * A non-null bitmap enables background mode. The paddings (30/30/30/50 by default) inset the
     * text area in view pixels at scale 1, and textPaint replaces the default paint, its size
     * becoming the growth cap.
     */
    public static class DrawTextParams{
        public Bitmap bitmap;
        public float text_left_padding = 30;
        public float text_right_padding = 30;
        public float text_top_padding = 30;
        public float text_bottom_padding = 50;
        public boolean autoNewLine = false;
        public TextPaint textPaint;
    }
}
