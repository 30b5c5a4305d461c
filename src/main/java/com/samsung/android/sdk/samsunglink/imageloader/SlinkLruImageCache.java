/*
 * Keeps bitmaps in memory under string keys, bounded by the total byte count of the bitmaps. It
 * empties itself on a "VersionChanged" broadcast and, when enabled, on trim-memory callbacks at or
 * above a chosen level. create derives the byte budget from the app's memory class, and the
 * constructor registers both listeners on the application context. destroy clears the cache and
 * unregisters the memory callbacks. The broadcast receiver holds the cache only weakly, and it
 * unregisters itself on the first broadcast after the cache has been collected.
 */
package com.samsung.android.sdk.samsunglink.imageloader;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.util.Log;
import android.util.LruCache;

import com.samsung.android.sdk.samsunglink.SlinkMediaStore;

import java.lang.ref.WeakReference;

/**
 * This is an implementation of <code>{@link SlinkImageCache}</code> using an
 * in-memory LRU cache. 
 */
public class SlinkLruImageCache implements SlinkImageCache {

    private static final String TAG = SlinkLruImageCache.class.getSimpleName();

    private final MyComponentCallbacks mComponentCallbacksListener;
    private final MyLruCache mCache;
    private final Context mContext;
    private final int mMinTrimMemoryLevel;

    /**
     * Generate a default Lru image cache.
     * @param context                   The context used to retrieve the memory class
     * @param maxPercentageOfMemory     A decimal value between 0 and 1 meaning the % of total memory to use
     * @param minTrimMemoryLevel        An integer representing the minimum trim memory level for which to clear the cache.  Use a negative value to completely disable this
     */
    public static SlinkLruImageCache create(Context context, float maxPercentageOfMemory, int minTrimMemoryLevel) {
        // Both ends are excluded, so 0 and 1 are rejected as well.
        if (maxPercentageOfMemory <= 0 || maxPercentageOfMemory >= 1) {
            throw new IllegalArgumentException("maxPercentageOfMemory must be between 0 and 1");
        }

        int memClass;
        int appFlags = context.getApplicationInfo().flags;
        // Apps that declare a large heap get their budget from getLargeMemoryClass instead of
        // getMemoryClass.
        boolean isLargeHeap = (appFlags & ApplicationInfo.FLAG_LARGE_HEAP) != 0;
        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        if (isLargeHeap) {
            memClass = am.getLargeMemoryClass();
        } else {
            memClass = am.getMemoryClass();
        }

        // The memory class is in megabytes, so it is converted to bytes before the fraction is
        // applied. For example, 64 MB at 0.25 gives 64 * 1048576 * 0.25 = 16777216 bytes.
        return new SlinkLruImageCache(context, (int) (memClass * 1024 * 1024 * maxPercentageOfMemory), minTrimMemoryLevel);
    }

    public SlinkLruImageCache(Context context, int maxSize, int minTrimMemoryLevel) {
        // Using the application context keeps the registrations below from holding on to an
        // Activity.
        mContext = context.getApplicationContext();
        mCache = new MyLruCache(maxSize);
        mMinTrimMemoryLevel = minTrimMemoryLevel;

        // Clear the cached images when the database version changes.
        IntentFilter filter = new IntentFilter("com.samsung.android.sdk.samsunglink.VersionChanged");
        // The receiver gets the cache through a weak reference, so this registration does not keep
        // the cache alive.
        mContext.registerReceiver(new OnDatabaseValidityReceiver(this), filter);

        // A negative level disables trim handling, and the listener field is left null; destroy
        // checks for that.
        if (minTrimMemoryLevel >= 0) {
            mComponentCallbacksListener = new MyComponentCallbacks();
            mContext.registerComponentCallbacks(mComponentCallbacksListener);
        } else {
            mComponentCallbacksListener = null;
        }
    }

    @Override
    public SlinkBitmapInfo getBitmapInfo(String key) {
        // Returns null on a miss; a hit also marks the entry as most recently used.
        return mCache.get(key);
    }

    @Override
    public void putBitmapInfo(String key, SlinkBitmapInfo bitmap) {
        // LruCache evicts least-recently-used entries until the total size fits maxSize. It
        // rejects a null key or value with NullPointerException.
        mCache.put(key, bitmap);
    }

    /**
     * Clears the cache and unregisters the trim memory listener if one was registered.
     */
    public void destroy() {
        clearCache();
        if (mComponentCallbacksListener != null) {
            mContext.unregisterComponentCallbacks(mComponentCallbacksListener);
        }
    }

    /**
     * Clears the cache.
     */
    public void clearCache() {
        // Drops all entries and then asks the VM to collect the freed bitmaps.
        mCache.evictAll();
        System.gc();
    }

    private static class MyLruCache extends LruCache<String, SlinkBitmapInfo> {

        public MyLruCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected int sizeOf(String key, SlinkBitmapInfo bitmapInfo) {
            // Sizes are in bytes to match the byte budget. An entry without a bitmap counts as 0,
            // so it never causes an eviction.
            return bitmapInfo.getBitmap() != null ? bitmapInfo.getBitmap().getByteCount() : 0;
        }
    }

    private class MyComponentCallbacks implements ComponentCallbacks2 {
        @Override
        public void onTrimMemory(int level) {
            // Clears the cache for any level at or above the configured minimum; lower levels are
            // ignored.
            if (level >= mMinTrimMemoryLevel) {
                if (SlinkMediaStore.ENABLE_LOGGING) {
                    Log.d(TAG, "Clearing cache in onTrimMemory level=" + level);
                }
                clearCache();
            }
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) { }

        @Override
        public void onLowMemory() { }
    }

    private static final class OnDatabaseValidityReceiver extends BroadcastReceiver {
        private final WeakReference<SlinkLruImageCache> mRef;

        public OnDatabaseValidityReceiver(SlinkLruImageCache cache) {
            mRef = new WeakReference<SlinkLruImageCache>(cache);
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            // Null once the cache has been garbage collected.
            SlinkLruImageCache cache = mRef.get();
            if (cache != null) {
                // Clears the entries directly, without the System.gc request that clearCache
                // makes.
                cache.mCache.evictAll();
            } else {
                // With no cache left to clear, the receiver removes itself so it stops receiving
                // broadcasts.
                context.unregisterReceiver(this);
            }
        }
    }
}
