/*
 * Checks KSYTextView, a text sticker view, under Robolectric by drawing it into an offscreen
 * 800x600 bitmap and finding what it drew as the bounding box of non-transparent pixels. Synthetic
 * MotionEvents go straight to onTouchEvent, and the bitmap from saveTextSticker is measured the
 * same way, so drag, scale, rotation and wrapping are all judged through pixels. setUp must run
 * before any drawing or touch. A test that needs a second configuration first replaces the view
 * field, then calls setUp again. The helpBox flag decides whether initView receives a help box or
 * null.
 */
package com.ksyun.media.shortvideo.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.*;

/**
 * Native graphics mode is needed so that Canvas drawing really fills the bitmaps' pixels, which
 * every assertion reads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KSYTextViewTest {
    /**
     * This is passed to every initView; handlesDeleteAndTapSelect reads it back to see whether the
     * delete handle emptied it.
     */
    private final EditText editText = new EditText(RuntimeEnvironment.getApplication());
    private KSYTextView view = new KSYTextView(RuntimeEnvironment.getApplication());
    /**
     * Same size as the layout, so everything the view draws lands inside the bitmap.
     */
    private Bitmap screen = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
    private boolean helpBox = true;

    /**
     * Scans every pixel and grows a rectangle over each one whose alpha is not zero. It returns
     * null when nothing was drawn, so callers that use the result directly fail on an empty draw.
     * Example: opaque pixels at (3,4) and (10,2) give Rect(3,2,11,5).
     */
    private static Rect opaque(Bitmap bmp) {
        Rect r = null;
        for (int y = 0; y < bmp.getHeight(); y++)
            for (int x = 0; x < bmp.getWidth(); x++)
                if (Color.alpha(bmp.getPixel(x, y)) != 0) {
                    // The unit rectangle keeps right and bottom exclusive, as Rect expects.
                    if (r == null) r = new Rect(x, y, x + 1, y + 1); else r.union(x, y, x + 1, y + 1);
                }
        return r;
    }

    /**
     * The delete and rotate handles share one 20x20 bitmap. The exact 800x600 measure and the
     * layout at the origin make view coordinates match screen pixels. The text is set only after
     * layout.
     */
    private void setUp(KSYTextView.DrawTextParams params, String text) {
        StickerHelpBoxInfo box = new StickerHelpBoxInfo();
        box.deleteBit = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        box.rotateBit = box.deleteBit;
        box.helpBoxPaint = new Paint();
        view.initView(params, helpBox ? box : null, editText);
        view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 800, 600);
        view.setText(text);
    }

    /** Draws the view as the screen would, then returns the box it shows. */
    private Rect box() {
        // Clearing before each draw keeps pixels from an earlier frame out of the box.
        screen.eraseColor(Color.TRANSPARENT);
        view.draw(new Canvas(screen));
        return opaque(screen);
    }

    /**
     * Draws once before asking for the sticker, checks that the sticker reports the full view
     * width of 800, and returns the opaque box of its bitmap.
     */
    private Rect saved() {
        box();
        StickerInfo info = view.saveTextSticker();
        assertEquals(800, info.width, 0);
        return opaque(info.bitmap);
    }

    private void touch(int action, float x, float y) {
        view.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * Two pointers with ids 0 and 1 at one height, the first at x0 and the second at x1.
     */
    private void touch2(int action, float x0, float x1, float y) {
        MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        pp[1].id = 1;
        MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        pc[0].x = x0;
        pc[1].x = x1;
        pc[0].y = pc[1].y = y;
        // Arguments after the coordinates: meta 0, buttons 0, x and y precision 1, device 0, edge
        // flags 0, source 0, flags 0.
        view.onTouchEvent(MotionEvent.obtain(0, 0, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * A single MOVE carries the whole displacement before the finger lifts.
     */
    private void gesture(float x0, float y0, float x1, float y1) {
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        touch(MotionEvent.ACTION_MOVE, x1, y1);
        touch(MotionEvent.ACTION_UP, x1, y1);
    }

    @Test
    public void dragScaleRotateAndSaveFollowTheBox() {
        setUp(null, "Hello");
        view.setTextColor(Color.RED);
        Rect text = saved();
        StickerInfo info = view.saveTextSticker();
        // ORing in full alpha compares only the colour channels, so the centre pixel passes
        // whenever its RGB is pure red.
        assertEquals(Color.RED, info.bitmap.getPixel(text.centerX(), text.centerY()) | 0xff000000);

        gesture(text.centerX(), text.centerY(), text.centerX() - 100, text.centerY() - 60);
        Rect moved = saved();
        assertEquals(text.left - 100, moved.left, 1);
        assertEquals(text.top - 60, moved.top, 1);

        Rect box = box();
        float cx = box.exactCenterX(), cy = box.exactCenterY();
        // Grabs 2 px inside the bottom-right corner and drags to the point twice as far from the
        // centre. Example: with centre x 400 and right 450 the target is 500, so the handle's
        // distance grows from 50 to 100 and the width should double, with the centre kept within 8
        // px.
        gesture(box.right - 2, box.bottom - 2, 2 * box.right - cx, 2 * box.bottom - cy);
        Rect scaled = saved();
        assertEquals(2.0, scaled.width() / (double) moved.width(), 0.15);
        assertEquals(moved.centerX(), scaled.centerX(), 8);

        box = box();
        cx = box.exactCenterX();
        cy = box.exactCenterY();
        // a quarter turn of the handle around the box centre
        gesture(box.right - 2, box.bottom - 2, cx - (box.bottom - cy), cy + (box.right - cx));
        Rect turned = saved();
        // Rotating the corner's offset (dx, dy) to (-dy, dx) turns the wide "Hello" so that its
        // saved box must be taller than wide.
        assertTrue(turned.height() > turned.width());
    }

    @Test
    public void handlesDeleteAndTapSelect() {
        setUp(null, "Hello");
        final boolean[] selected = {false};
        view.setTextRectSelected(new KSYTextView.OnTextRectSelected() {
            @Override
            public void textRectSelected() {
                selected[0] = true;
            }
        });
        Rect box = box();
        // A press and release at the centre with no move counts as a tap and must fire the
        // selection callback.
        touch(MotionEvent.ACTION_DOWN, box.centerX(), box.centerY());
        touch(MotionEvent.ACTION_UP, box.centerX(), box.centerY());
        assertTrue(selected[0]);

        editText.setText("Hello");
        // A press just inside the top-left corner is expected to act as the delete handle and
        // empty the EditText.
        touch(MotionEvent.ACTION_DOWN, box.left + 2, box.top + 2);
        assertEquals("", editText.getText().toString());

        view.setText("");
        // The draw still runs; its null box is not used, and with empty text no sticker is saved.
        box();
        assertNull(view.saveTextSticker());
    }

    @Test
    public void wrapsLongTextInsideTheBackground() {
        KSYTextView.DrawTextParams params = new KSYTextView.DrawTextParams();
        params.bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        setUp(params, "Hello wrapping world");
        Rect oneLine = saved();
        // A fresh view, because the same params are reused with autoNewLine switched on.
        view = new KSYTextView(RuntimeEnvironment.getApplication());
        params.autoNewLine = true;
        setUp(params, "Hello wrapping world");
        Rect wrapped = saved();
        assertTrue(wrapped.height() > 2 * oneLine.height());
        // The wrapped text must be more than two single lines tall and at most 400 - 60 = 340 px
        // wide.
        assertTrue(wrapped.width() <= 400 - 60);
    }

    @Test
    public void liftingTheFirstPinchFingerKeepsTheDragAnchor() {
        setUp(null, "Hello");
        Rect text = saved();
        int x = text.centerX(), y = text.centerY();
        touch(MotionEvent.ACTION_DOWN, x, y);
        // The index bits mark pointer 1 as the one going down.
        touch2(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, x + 100, y);
        // Without index bits the action means pointer 0, the first finger, is lifting.
        touch2(MotionEvent.ACTION_POINTER_UP, x, x + 100, y);
        // The remaining finger reports its own position, x + 100, so the sticker stays put only if
        // the drag anchor follows that finger.
        touch(MotionEvent.ACTION_MOVE, x + 100, y);
        assertEquals(text.left, saved().left, 1);
    }

    @Test
    public void drawsWithoutHelpBoxAndStopsShrinkingWhenSpacingAloneOverflows() throws Exception {
        helpBox = false;
        setUp(null, "Hello");
        // Without a help box, initView gets null and the view must still draw something.
        assertNotNull(saved());
        view = new KSYTextView(RuntimeEnvironment.getApplication());
        KSYTextView.DrawTextParams params = new KSYTextView.DrawTextParams();
        params.bitmap = Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888);
        // 20 px between the paddings; eleven line gaps of 2 px never fit at any size
        setUp(params, "1\n2\n3\n4\n5\n6\n7\n8\n9\n10\n11\n12");
        // A daemon thread with a 10 s join makes a draw that never ends fail the test instead of
        // hanging it or keeping the JVM alive.
        Thread draw = new Thread(this::box);
        draw.setDaemon(true);
        draw.start();
        draw.join(10000);
        assertFalse(draw.isAlive());
        assertTrue(view.getTextSize() > 0);
    }
}
