/*
 * Static helpers for Android rects and points: growing a rect about its centre, moving a rect's
 * centre or a point around a pivot, and extending a rect downward to fit another rect below it.
 * Rects are changed in place and points are returned new. Rotation uses the standard 2D rotation
 * formula in degrees, so with screen y pointing down, a positive angle turns clockwise.
 */
package com.ksyun.media.shortvideo.utils;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

public class RectGeometry {
    // Make the rect scaledRatio times bigger from center.
    public static void scaleRect(RectF toRect, float scaledRatio) {
        // Each side moves out by half of the growth. For example, a 100x50 rect at ratio 1.2 grows
        // by 10 on the left and right and by 5 on the top and bottom; ratios below 1 shrink it.
        float width = toRect.width();
        float height = toRect.height();
        float scaledWidth = width * scaledRatio;
        float scaledHeight = height * scaledRatio;
        float dx = (scaledWidth - width) / 2;
        float dy = (scaledHeight - height) / 2;
        toRect.left -= dx;
        toRect.top -= dy;
        toRect.right += dx;
        toRect.bottom += dy;
    }

    // Rotate the rect with pivot point.
    public static void rotateRect(RectF toRect, float px, float py, float degree) {
        // Only the centre moves around the pivot, and width and height are kept, so the rect is
        // translated rather than turned. For example, centre (10,0), pivot (0,0) and 90 degrees
        // give centre (0,10).
        float curX = toRect.centerX();
        float curY = toRect.centerY();
        float rsin = (float) Math.sin(Math.toRadians(degree));
        float rcos = (float) Math.cos(Math.toRadians(degree));

        float newX = px + (curX - px) * rcos - (curY - py) * rsin;
        float newY = py + (curY - py) * rcos + (curX - px) * rsin;
        toRect.offset(newX - curX, newY - curY);
    }

    // Rotate the point with pivot point.
    public static PointF rotatePoint(PointF point, PointF pivotPoint, float degree) {
        // Returns a new PointF and leaves both inputs unchanged.
        float curX = point.x;
        float curY = point.y;
        float rsin = (float) Math.sin(Math.toRadians(degree));
        float rcos = (float) Math.cos(Math.toRadians(degree));

        float px = pivotPoint.x;
        float py = pivotPoint.y;
        float newX = px + (curX - px) * rcos - (curY - py) * rsin;
        float newY = py + (curY - py) * rcos + (curX - px) * rsin;
        return new PointF(newX, newY);
    }

    // Extend the rect toward bottom.
    public static void extendRect(RectF baseRect, RectF extraRect, int extraPadding) {
        if (baseRect == null  || extraRect == null) {
            return;
        }

        float left = baseRect.left;
        float top = baseRect.top;
        float right = baseRect.right;
        float bottom = baseRect.bottom;
        // Widens only when extraRect is at least as wide, keeping the left edge, while the height
        // always grows. For example, base (0,0,100,40), a 120x30 extra rect and padding 10 give
        // (0,0,120,80).
        if (baseRect.width() <= extraRect.width()) {
            right = left + extraRect.width();
        }
        bottom += extraPadding + extraRect.height();
        baseRect.set(left, top, right, bottom);
    }

    // Extend the rect toward bottom.
    public static void extendRect(Rect baseRect, Rect extraRect,
                                  int extraPadding, int minExtraHeight) {
        if (baseRect == null  || extraRect == null) {
            return;
        }

        int left = baseRect.left;
        int top = baseRect.top;
        int right = baseRect.right;
        int bottom = baseRect.bottom;
        if (baseRect.width() <= extraRect.width()) {
            right = left + extraRect.width();
        }
        // The added height is at least minExtraHeight. For example, an extra rect 20 high with
        // minimum 32 and padding 4 adds 36.
        bottom += extraPadding + Math.max(extraRect.height(), minExtraHeight);
        baseRect.set(left, top, right, bottom);
    }
}
