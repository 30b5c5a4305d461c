/*
 * Draws a bitmap rotated by a given number of degrees about its center. For odd quarter turns it
 * swaps the reported intrinsic width and height, so layouts measure the rotated size.
 */
package com.samsung.android.sdk.samsunglink.imageloader;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;

public class SlinkRotateBitmapDrawable extends BitmapDrawable {

    private final int mOrientation;

    public SlinkRotateBitmapDrawable(Resources res, Bitmap bitmap, int orientation) {
        super(res, bitmap);
        mOrientation = orientation;
    }
    
    @Override
    public void draw(Canvas canvas) {
        // Angles that are multiples of 360, including 0, draw with the plain BitmapDrawable path.
        if (mOrientation % 360 == 0) {
            super.draw(canvas);
        } else {
            Matrix matrix = new Matrix();
            float bitmapHalfWidth = getBitmap().getWidth() / 2.0f;
            float bitmapHalfHeight = getBitmap().getHeight() / 2.0f;
            // Moves the bitmap's center to the origin, rotates it there, and then shifts it so the
            // rotated image starts at the canvas origin. For a 200x100 bitmap at 90 degrees, the
            // rotated image spans x -50..50 and y -100..100. The shift of (50, 100) moves it to
            // 0..100 by 0..200.
            matrix.setTranslate(-bitmapHalfWidth, -bitmapHalfHeight);
            matrix.postRotate(mOrientation);
            // A half turn keeps the bitmap's shape, while a quarter turn swaps its width and
            // height, so the final shift uses the swapped half sizes.
            if (mOrientation % 180 == 0) {
                matrix.postTranslate(bitmapHalfWidth, bitmapHalfHeight);
            } else {
                matrix.postTranslate(bitmapHalfHeight, bitmapHalfWidth);
            }
            canvas.drawBitmap(getBitmap(), matrix, getPaint());
        }
    }
    
    @Override
    public int getIntrinsicWidth() {
        // At 90 or 270 degrees the reported width is the bitmap's height. For example, a 200x100
        // bitmap reports a width of 100.
        return (mOrientation % 180 == 0) ?
          super.getIntrinsicWidth() :
          super.getIntrinsicHeight();
    }
    
    @Override
    public int getIntrinsicHeight() {
        return (mOrientation % 180 == 0) ?
          super.getIntrinsicHeight() :
          super.getIntrinsicWidth();
    }

}
