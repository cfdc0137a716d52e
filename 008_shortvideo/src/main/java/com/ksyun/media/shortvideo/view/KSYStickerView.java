/*
 * Custom view that draws bitmap stickers and lets the user move, rotate, pinch-scale or delete
 * them by touch. Stickers live in an insertion-ordered map keyed by a running counter, so drawing
 * and flattening both follow the order in which they were added. onTouchEvent is a small state
 * machine. A press chooses the state from the sticker area it hits, later moves and second-finger
 * events act on the selected sticker, and release returns to idle. saveStickers paints every
 * sticker bitmap through its matrix into one transparent bitmap the size of the view.
 */
package com.ksyun.media.shortvideo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class KSYStickerView extends View {

    /**
     * Keys are ids from stickerCount starting at 1. LinkedHashMap iterates in insertion order,
     * which is the draw order, so later stickers paint over earlier ones.
     */
    private LinkedHashMap<Integer, StickerItem> stickers;
    private StickerItem selectedSticker;
    /**
     * Last id handed out; it only grows until clearStickers resets it to 0.
     */
    private int stickerCount;

    private float lastX = 0;
    private float lastY = 0;

    private int pointerCount = 0;
    /**
     * Finger distance at the last applied scale step; each scale factor is relative to it.
     */
    private float lastSpan = 0.0f;
    private int currentState;
    /**
     * Only one state is active at a time, and ACTION_UP or ACTION_CANCEL always returns to
     * stateNone.
     */
    private int stateNone = 0, stateMove = 1, stateDelete = 2, stateRotate = 3, stateScale = 4;

    public KSYStickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        stickers = new LinkedHashMap<>();
        resetState();
    }

    public KSYStickerView(Context context, AttributeSet set) {
        super(context, set);
        stickers = new LinkedHashMap<>();
        resetState();
    }

    public KSYStickerView(Context context) {
        super(context);
        stickers = new LinkedHashMap<>();
        resetState();
    }

    private void resetState() {
        this.currentState = stateNone;
    }

    /**
     * Adds the sticker under the next id, so the third add after a clear uses key 3. The current
     * selection's help box is hidden, but selectedSticker itself is left as it was.
     */
    public void addSticker(Bitmap bitmap, StickerHelpBoxInfo helpBoxInfo) {
        StickerItem sticker = new StickerItem(helpBoxInfo);
        sticker.init(bitmap, this);
        if (selectedSticker != null) {
            selectedSticker.setHelpBoxVisible(false);
        }
        stickerCount++;
        stickers.put(stickerCount, sticker);
        invalidate();
    }

    public void hideHelpTool() {
        if (selectedSticker != null) {
            selectedSticker.setHelpBoxVisible(false);
        }
        invalidate();
    }

    public void removeStickers() {
        clearStickers();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //绘制贴图
        Iterator<Integer> iter = stickers.keySet().iterator();
        while(iter.hasNext()) {
            StickerItem sticker = stickers.get(iter.next());
            sticker.draw(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The base View result is kept unless a hit or a move sets it. Returning true from
        // ACTION_DOWN is what makes Android deliver the following move and up events to this view.
        boolean result = super.onTouchEvent(event);
        int action = event.getAction();
        float curX = event.getX();
        float curY = event.getY();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                // Every sticker is tested, so when stickers overlap, the last matching one in map
                // order sets the final state and selection. Within a sticker, the delete handle is
                // checked before the rotate handle and then the help box.
                Iterator<Integer> iter = stickers.keySet().iterator();
                int index = -1;
                while (iter.hasNext()) {
                    int key = iter.next();
                    StickerItem sticker = stickers.get(key);
                    if (sticker.getDeleteRect().contains(curX, curY)) {
                        index = key;
                        currentState = stateDelete;
                    } else if (sticker.getRotateRect().contains(curX, curY)) {
                        result = true;
                        if (selectedSticker != null) {
                            selectedSticker.setHelpBoxVisible(false);
                        }
                        selectedSticker = sticker;
                        selectedSticker.setHelpBoxVisible(true);
                        currentState = stateRotate;
                        lastX = curX;
                        lastY = curY;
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
                    // Reached only when no rotate handle or body was hit and the base view did not
                    // consume the press, so tapping empty space drops the selection.
                    selectedSticker.setHelpBoxVisible(false);
                    selectedSticker = null;
                    invalidate();
                }
                //删除贴图
                if (index > 0 && currentState == stateDelete) {
                    // Keys start at 1, so index > 0 means a delete handle was hit; the -1 default
                    // fails the test.
                    stickers.remove(index);
                    currentState = stateNone;
                    invalidate();
                }
                if (selectedSticker != null && currentState == stateMove) {
                    // A press on a sticker body starts a one-finger gesture; a second finger
                    // raises this count to 2 and switches to scaling.
                    pointerCount = 1;
                    invalidate();
                }
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                result = true;
                if (currentState == stateMove) {
                    // Moves are applied as deltas from the previous event, so lastX and lastY must
                    // be updated after each step. For example, moving from (100,100) to (110,95)
                    // shifts the sticker by (10,-5).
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
                        // rotate gets the previous touch point together with the delta; the angle
                        // math lives in StickerItem.
                        selectedSticker.rotate(lastX, lastY, dx, dy);
                        invalidate();
                    }
                    lastX = curX;
                    lastY = curY;
                } else if (pointerCount >= 2 && currentState == stateScale) {
                    float span = getPointerDistance(event);
                    boolean change = false;
                    // Changes within one pixel of lastSpan are ignored. For example, lastSpan 200
                    // and span 220 scales by 1.1 and stores 220, while a span of 200.5 does
                    // nothing.
                    if (span > lastSpan + 1) {
                        change = true;
                    }
                    if (span < lastSpan - 1) {
                        change = true;
                    }
                    if (change) {
                        //缩放贴图
                        if (selectedSticker != null) {
                            selectedSticker.scale(span/lastSpan);
                            lastSpan = span;
                            invalidate();
                        }
                    }
                }
            }
            break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Every extra finger is counted, but only a gesture already moving a selected
                // sticker switches to scaling. lastSpan is seeded here so the first scale factor
                // is relative to where the pinch began.
                pointerCount++;
                if (pointerCount >= 2 && currentState == stateMove) {
                    currentState = stateScale;
                    lastSpan = getPointerDistance(event);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                pointerCount--;
                // Dropping from two fingers to one goes back to moving, so the remaining finger
                // keeps dragging the same sticker.
                if (pointerCount < 2 && currentState == stateScale) {
                    currentState = stateMove;
                    // Re-anchors on the pointer that stays down (of the two, the one not lifting)
                    // so the next move step starts from here.
                    lastX = event.getX(1 - event.getActionIndex());
                    lastY = event.getY(1 - event.getActionIndex());
                    lastSpan = 0.0f;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Ends the gesture only; the selected sticker and its visible help box stay as
                // they are.
                result = false;
                pointerCount = 0;
                currentState = stateNone;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Uses only pointers 0 and 1, so a third finger is ignored. For example, points (0,0) and
     * (30,40) are 50 apart.
     */
    private float getPointerDistance(MotionEvent event) {
        float xDiff = event.getX(0) - event.getX(1);
        float yDiff = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(xDiff * xDiff + yDiff * yDiff);
    }

    /**
     * Bitmap config comes from the first sticker, and returns null when there are no stickers.
     * Only sticker bitmaps are painted, so help boxes never appear in the result. left and top are
     * the view's position in its parent.
     */
    public StickerInfo saveStickers() {
        Bitmap bitmap = null;
        Canvas canvas = null;
        Iterator<Integer> iter = stickers.keySet().iterator();
        while(iter.hasNext()) {
            StickerItem sticker = stickers.get(iter.next());
            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(getWidth(), getHeight(), sticker.getBitmap().getConfig());
                canvas = new Canvas(bitmap);
                canvas.drawColor(Color.TRANSPARENT);
            }
            canvas.drawBitmap(sticker.getBitmap(), sticker.getMatrix(), null);
        }
        StickerInfo stickerInfo = null;
        if (bitmap != null) {
            stickerInfo = new StickerInfo();
            stickerInfo.bitmap = bitmap;
            stickerInfo.left = this.getLeft();
            stickerInfo.top = this.getTop();
            stickerInfo.width = bitmap.getWidth();
            stickerInfo.height = bitmap.getHeight();
        }
        return stickerInfo;
    }

    /*调试用成图，路径例如: /sdcard/image.png*/
    private boolean saveBitmap(Bitmap bitmap, String path) {
        File f = new File(path);
        if(f.exists()){
            f.delete();
        }
        try {
            FileOutputStream out = new FileOutputStream(f);
            // PNG is lossless, so the quality value 90 is ignored. Any existing file at the path
            // is deleted first, and open or write errors return false.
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

    private void clearStickers() {
        stickers.clear();
        invalidate();
        // Resetting the counter means the next sticker added gets key 1 again.
        stickerCount = 0;
    }
}
