/*
 * Immutable value pairing a bitmap with the maximum width and height of the request that produced
 * it. The constructor stores all three exactly as given, with no checks, so a null bitmap or any
 * bound is kept unchanged and the getters only read them back.
 */
package com.samsung.android.sdk.samsunglink.imageloader;

import android.graphics.Bitmap;

/**
 * A bitmap held in a {@link SlinkImageCache}, with the bounds it was requested with.
 */
public class SlinkBitmapInfo {

    private final Bitmap mBitmap;
    private final int mRequestedMaxWidth;
    private final int mRequestedMaxHeight;

    public SlinkBitmapInfo(Bitmap bitmap, int requestedMaxWidth, int requestedMaxHeight) {
        mBitmap = bitmap;
        mRequestedMaxWidth = requestedMaxWidth;
        mRequestedMaxHeight = requestedMaxHeight;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public int getRequestedMaxWidth() {
        return mRequestedMaxWidth;
    }

    public int getRequestedMaxHeight() {
        return mRequestedMaxHeight;
    }
}
