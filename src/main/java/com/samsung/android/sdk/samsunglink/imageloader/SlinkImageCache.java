package com.samsung.android.sdk.samsunglink.imageloader;

/**
 * Cache of loaded bitmaps used by {@link SlinkImageLoader}, keyed by the loader's cache keys.
 */
public interface SlinkImageCache {

    /**
     * Returns the cached bitmap info for the key, or null if none is cached.
     */
    SlinkBitmapInfo getBitmapInfo(String cacheKey);

    /**
     * Stores the bitmap info under the key.
     */
    void putBitmapInfo(String cacheKey, SlinkBitmapInfo value);
}
