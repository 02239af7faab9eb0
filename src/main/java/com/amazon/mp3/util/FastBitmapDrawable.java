/*
 * Wraps a bitmap as a Drawable that stretches it over its bounds with no Paint; its intrinsic size
 * is the bitmap's, and alpha and colour filter calls are ignored.
 */
package com.amazon.mp3.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap at the drawable's bounds with no paint, scaling or state of its own.
 */
public class FastBitmapDrawable extends Drawable {
    private final Bitmap mBitmap;

    public FastBitmapDrawable(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    @Override
    public void draw(Canvas canvas) {
        if (mBitmap != null) {
            // A null source rectangle scales the whole bitmap into the bounds; a null bitmap draws
            // nothing.
            canvas.drawBitmap(mBitmap, null, getBounds(), null);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        // -1 means no intrinsic size.
        return mBitmap != null ? mBitmap.getWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return mBitmap != null ? mBitmap.getHeight() : -1;
    }

    @Override
    public int getOpacity() {
        // Translucent, so views behind it are never assumed hidden.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }
}
