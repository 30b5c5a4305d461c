/*
 * Pairs a bitmap with a copy of its ImageInfo and a count of holders. acquire() and release()
 * adjust the count under the object's monitor, and the bitmap is recycled when release() brings
 * the count from one to zero. The count starts at zero, so a bitmap that is never acquired is
 * never recycled here.
 */
package com.bridatix.asp.util.bitmap;

import android.graphics.Bitmap;

import com.bridatix.asp.common.media.thumbnails.ImageInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds a bitmap and a reference count.
 * 
 */
public class RefCountedBitmap {
    private static final Logger logger = LoggerFactory.getLogger(RefCountedBitmap.class);
    private final ImageInfo imageInfo;
    private final Bitmap bitmap;
    private int refCount;

    public RefCountedBitmap(ImageInfo imageInfo, Bitmap bitmap) {
        this.imageInfo = new ImageInfo(imageInfo);
        this.bitmap = bitmap;
        refCount = 0;
    }

    public final ImageInfo getImageInfo() {
        return imageInfo;
    }

    public final Bitmap getBitmap() {
        return bitmap;
    }

    public final synchronized void acquire() {
        if (!bitmap.isRecycled()) {
            ++refCount;
        }
    }

    public final synchronized void release() {
        if (refCount > 0) {
            --refCount;
            if ((refCount == 0) && !bitmap.isRecycled()) {
                logger.trace("Recycling bitmap. ImageInfo: {} size: {} bytes.", imageInfo, bitmap.getByteCount());
                bitmap.recycle();
            }
        }
    }

    /**
     * Lowers the count like release() but never recycles, even when the count reaches zero.
     */
    public final synchronized void releaseInFinalizer() {
        if (refCount > 0) {
            --refCount;
            logger.trace("Released in finalizer. No recycle. ImageInfo: {} refCount: {}.", imageInfo, refCount);
        }
    }
}
