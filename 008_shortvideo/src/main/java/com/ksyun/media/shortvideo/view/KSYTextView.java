/*
 * Custom view that holds text stickers and lets the user select, drag, rotate, pinch-scale and
 * delete them by touch. Stickers sit in an insertion-ordered map under increasing ids and are
 * drawn in that order. The text, colour, wrapping and parameter setters act on the single selected
 * sticker, and addTextSticker makes the newest sticker the selected one. A tap on a sticker body
 * with no drag reports that sticker's text to the listener on release, and pressing a delete
 * handle clears the attached EditText. saveTextSticker renders every sticker into a transparent
 * bitmap the size of the view.
 */
package com.ksyun.media.shortvideo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class KSYTextView extends View {
    /**
     * Touch-gesture states, compared only within this class; ACTION_UP and ACTION_CANCEL always
     * return to stateNone.
     */
    private static final int stateNone = 0, stateMove = 1, stateRotate = 2, stateDelete = 3, stateScale = 4;
    private float lastX = 0, lastY = 0;
    private float lastSpan = 0.0f;
    private int currentState = stateNone;
    private int pointerCount = 0;
    /**
     * Stays true until a move step in stateMove. It separates a tap, which notifies the listener
     * on release, from a drag, which does not, and every release resets it to true.
     */
    private boolean actionSelectable = true;
    private LinkedHashMap<Integer, TextStickerItem> stickers = new LinkedHashMap<>();
    private EditText editText;
    /**
     * Pre-incremented when a sticker is added, so the first sticker gets key 1.
     */
    private int stickerCount = 0;
    private TextStickerItem selectedSticker;
    private OnTextRectSelected rectSelectedListener;
    /**
     * Read only by getCurrentTextColor; it keeps the last colour set even when no sticker was
     * selected to receive it.
     */
    private int currentTextColor = Color.WHITE;

    public KSYTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public KSYTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KSYTextView(Context context) {
        super(context);
    }

    /**
     * The new sticker becomes the selection with its help box shown, so the setters below act on
     * it at once.
     */
    public void addTextSticker(DrawTextParams params, StickerHelpBoxInfo helpBoxInfo) {
        TextStickerItem sticker = new TextStickerItem(params, helpBoxInfo);
        sticker.init(this);
        stickers.put(++stickerCount, sticker);
        if (selectedSticker != null) {
            selectedSticker.setHelpBoxVisible(false);
        }
        selectedSticker = sticker;
        selectedSticker.setHelpBoxVisible(true);
        invalidate();
    }

    /**
     * Fired on ACTION_UP or ACTION_CANCEL after a press on a sticker body that never moved, with
     * that sticker's text.
     */
    public interface OnTextRectSelected {
        void textRectSelected(String content);
    }

    public void setTextRectSelected(OnTextRectSelected listener) {
        this.rectSelectedListener = listener;
    }

    public void setEditText(EditText editText) {
        this.editText = editText;
    }

    public void clearTextContent() {
        if (this.editText != null) {
            // setText(null) leaves the field empty; this runs whenever a delete handle is pressed.
            this.editText.setText(null);
        }
    }

    /**
     * Returns false and changes nothing when no sticker is selected, though the view is still
     * invalidated.
     */
    public boolean setCurrentText(String text) {
        boolean retVal = false;
        if (selectedSticker != null) {
            selectedSticker.setText(text);
            retVal = true;
        }
        invalidate();
        return retVal;
    }

    public void setCurrentTextColor(int color) {
        currentTextColor = color;
        if (selectedSticker != null) {
            selectedSticker.setTextColor(color);
        }
        invalidate();
    }

    public int getCurrentTextColor() {
        return  currentTextColor;
    }

    /**
     * A result of 0 means no sticker is selected.
     */
    public float getCurrentTextSize() {
        if (selectedSticker != null) {
            return selectedSticker.getTextSize();
        }
        return 0f;
    }

    public void setCurrentAutoNewLine(boolean autoNewLine) {
        if (selectedSticker != null) {
            // This method does not call invalidate itself.
            selectedSticker.setAutoNewLine(autoNewLine);
        }
    }

    public void updateTextParams(DrawTextParams params) {
        // Ignored when no sticker is selected.
        if (selectedSticker != null) {
            selectedSticker.updateTextParams(params, this);
            invalidate();
        }
    }

    public void removeStickers() {
        clearStickers();
    }

    private void clearStickers() {
        stickers.clear();
        // Clearing the selection turns the setters into no-ops until the next addTextSticker.
        selectedSticker = null;
        invalidate();
        stickerCount = 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //绘制贴图
        Iterator<Integer> iter = stickers.keySet().iterator();
        while(iter.hasNext()) {
            TextStickerItem sticker = stickers.get(iter.next());
            sticker.draw(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true from ACTION_DOWN is what keeps the following move and up events coming to
        // this view.
        boolean result = super.onTouchEvent(event);
        int action = event.getAction();
        float curX = event.getX();
        float curY = event.getY();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                Iterator<Integer> iter = stickers.keySet().iterator();
                int index = -1;
                while (iter.hasNext()) {
                    int key = iter.next();
                    TextStickerItem sticker = stickers.get(key);
                    if (sticker.getDeleteRect().contains(curX, curY)) {
                        index = key;
                        currentState = stateDelete;
                        // The EditText is emptied as soon as a delete handle is hit, before the
                        // removal below runs.
                        clearTextContent();
                    } else if (sticker.getRotateRect().contains(curX, curY)) {
                        result = true;
                        if (selectedSticker != null) {
                            selectedSticker.setHelpBoxVisible(false);
                        }
                        selectedSticker = sticker;
                        selectedSticker.setHelpBoxVisible(true);
                        currentState = stateRotate;
                        // Rotation is tracked from the rotate handle's centre rather than the
                        // finger. With the handle centre at (300,300), the first move to (310,305)
                        // gives a delta of (10,5).
                        lastX = selectedSticker.getRotateRect().centerX();
                        lastY = selectedSticker.getRotateRect().centerY();
                    } else if (sticker.getHelpBoxRect().contains(curX, curY)) {
                        result = true;
                        if (selectedSticker != null) {
                            selectedSticker.setHelpBoxVisible(false);
                        }
                        selectedSticker = sticker;
                        selectedSticker.setHelpBoxVisible(true);
                        currentState = stateMove;
                        lastX = curX;
                        lastY = curY;
                    }
                }
                //反选当前贴图
                if (!result && selectedSticker != null && currentState == stateNone) {
                    // Runs only when no rotate handle or body was hit and the base view did not
                    // consume the press, so tapping empty space drops the selection.
                    selectedSticker.setHelpBoxVisible(false);
                    selectedSticker = null;
                    invalidate();
                }
                //删除贴图
                if (index > 0 && currentState == stateDelete) {
                    // Deleting the selected sticker also clears the selection.
                    if (stickers.remove(index) == selectedSticker) {
                        selectedSticker = null;
                    }
                    currentState = stateNone;
                    invalidate();
                }
                if (selectedSticker != null && currentState == stateMove) {
                    // A body press starts a one-finger gesture, and a second finger can then
                    // switch it to scaling.
                    pointerCount = 1;
                    invalidate();
                }
            }
            break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                result = false;
                // Only a press that entered stateMove and never stepped in it reports a tap.
                if (actionSelectable && currentState == stateMove &&
                        rectSelectedListener != null) {
                    if (selectedSticker != null) {
                        rectSelectedListener.textRectSelected(selectedSticker.getText());
                    } else {
                        rectSelectedListener.textRectSelected("");
                    }
                }
                pointerCount = 0;
                actionSelectable = true;
                currentState = stateNone;
                break;
            case MotionEvent.ACTION_MOVE: {
                result = true;
                if (currentState == stateMove) {
                    // Any move step, even one of zero length, makes the gesture a drag, so the
                    // release will not report a tap.
                    actionSelectable = false;
                    float dx = curX - lastX;
                    float dy = curY - lastY;
                    //移动贴图
                    if (selectedSticker != null) {
                        selectedSticker.move(dx, dy);
                        invalidate();
                    }
                    lastX = curX;
                    lastY = curY;
                } else if (currentState == stateRotate) {
                    float dx = curX - lastX;
                    float dy = curY - lastY;
                    //旋转贴图
                    if (selectedSticker != null) {
                        selectedSticker.rotate(dx, dy);
                        invalidate();
                    }
                    lastX = curX;
                    lastY = curY;
                } else if (pointerCount >= 2 && currentState == stateScale) {
                    float span = getPointerDistance(event);
                    boolean change = false;
                    // One-pixel dead zone around lastSpan. For example, lastSpan 150 and span 135
                    // scales by 0.9 and stores 135.
                    if (span > lastSpan + 1) {
                        change = true;
                    }
                    if (span < lastSpan - 1) {
                        change = true;
                    }
                    if (change) {
                        //缩放贴图
                        if (selectedSticker != null) {
                            selectedSticker.scale(span / lastSpan);
                            lastSpan = span;
                            invalidate();
                        }
                    }
                }
            }
            break;
            case MotionEvent.ACTION_POINTER_DOWN:
                pointerCount++;
                // Only a gesture already moving a selected sticker turns into scaling; lastSpan is
                // seeded from the starting pinch distance.
                if (pointerCount >= 2 && currentState == stateMove) {
                    currentState = stateScale;
                    lastSpan = getPointerDistance(event);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                pointerCount--;
                if (pointerCount < 2 && currentState == stateScale) {
                    // A pinch alone does not clear actionSelectable, so lifting back to one finger
                    // and releasing with no further move still reports a tap.
                    currentState = stateMove;
                    // Re-anchors on the pointer that stays down, not the one lifting.
                    lastX = event.getX(1 - event.getActionIndex());
                    lastY = event.getY(1 - event.getActionIndex());
                    lastSpan = 0.0f;
                }
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Distance between pointers 0 and 1 only; for example, (0,0) and (30,40) give 50.
     */
    private float getPointerDistance(MotionEvent event) {
        float xDiff = event.getX(0) - event.getX(1);
        float yDiff = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(xDiff * xDiff + yDiff * yDiff);
    }

    /**
     * Returns null when the map is empty. Otherwise each sticker is drawn with drawForSave onto an
     * ARGB_8888 bitmap of the view's size, and the view's position in its parent is reported as
     * left and top.
     */
    public StickerInfo saveTextSticker() {
        Bitmap bitmap = null;
        Canvas canvas = null;
        if (bitmap == null && stickers.size() > 0) {
            bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            canvas.drawColor(Color.TRANSPARENT);
        }
        if (bitmap != null && canvas != null) {
            Iterator<Integer> iter = stickers.keySet().iterator();
            while (iter.hasNext()) {
                TextStickerItem sticker = stickers.get(iter.next());
                sticker.drawForSave(canvas);
            }
            StickerInfo stickerInfo = new StickerInfo();
            stickerInfo.bitmap = bitmap;
            stickerInfo.left = this.getLeft();
            stickerInfo.top = this.getTop();
            stickerInfo.width = bitmap.getWidth();
            stickerInfo.height = bitmap.getHeight();

            return stickerInfo;
        }

        return null;
    }

    /*调试用成图，路径例如: /sdcard/image.png*/
    private boolean saveBitmap(Bitmap bitmap, String path) {
        File f = new File(path);
        if(f.exists()){
            f.delete();
        }
        try {
            FileOutputStream out = new FileOutputStream(f);
            // PNG ignores the quality value; any existing file is deleted first, and I/O errors
            // return false.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
}
