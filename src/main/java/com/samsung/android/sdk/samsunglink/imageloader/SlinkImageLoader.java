/*
 * Loads bitmaps for media entries and device icons off the main thread and delivers them to
 * listeners on the main thread, checking a caller-supplied memory cache first. A request starts in
 * loadImage on the main thread and is looked up under a key built from its row or album ID and
 * media type. On a miss or a too-small hit it goes to a task on a two-thread pool, which tries
 * on-device files and platform thumbnails, then a cache-only read from the SlinkMediaStore
 * provider, and finally queues a task on a four-thread pool that asks the provider for a new
 * remote copy. Workers decode with BitmapFactory, scale down to the request's maximum size and
 * post the result through a main-looper handler, which writes the cache and calls the listener. An
 * ImageContainer carries the request, decode options, cancel flag and result across these threads,
 * and both pools run waiting tasks by priority and then by submission order.
 */
package com.samsung.android.sdk.samsunglink.imageloader;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.samsung.android.sdk.samsunglink.SlinkMediaStore;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class SlinkImageLoader {
    /** tag to identify log messages printed from this class */
    private static final String TAG = SlinkImageLoader.class.getSimpleName();

    /**
     * Image cache that stores nothing, used when no cache is supplied.
     */
    private static class NullImageCache implements SlinkImageCache {

        @Override
        public SlinkBitmapInfo getBitmapInfo(String cacheKey) {
            return null;
        }

        /**
         * Drops every value, so the only holders of a loaded bitmap are the listener and its
         * container.
         */
        @Override
        public void putBitmapInfo(String cacheKey, SlinkBitmapInfo value) {
        }

    }

    /**
     * Gives each thread its own 16 KB scratch array for BitmapFactory.Options.inTempStorage, so
     * decodes running at the same time on different pool threads never share a buffer, and
     * repeated decodes on one thread reuse the same array instead of allocating a new one.
     */
    private static final ThreadLocal<byte[]> sDecodeBuffer = new ThreadLocal<byte[]>() {
        @Override
        protected final byte[] initialValue() {
            return new byte[16 * 1024];
        }
    };

    private final Context mContext;
    private final SlinkImageCache mCache;
    /**
     * Runs LoadFromFileCacheTask and device icon loads on two threads; because the core and
     * maximum sizes are equal, the zero keep-alive has no effect and extra tasks wait in the
     * unbounded queue. A PriorityBlockingQueue needs elements that can be compared with each
     * other, so every task passed to execute here is wrapped in FIFOPriofityRunnable.
     */
    private final ExecutorService mFileCacheExecutor =
        new ThreadPoolExecutor(2, 2, 0L, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<Runnable>());
    /**
     * Runs LoadFromRemoteTask on four threads with the same priority ordering, so slow remote
     * fetches don't hold the two file cache threads.
     */
    private final ExecutorService mRemoteExecutor =
        new ThreadPoolExecutor(4, 4, 0L, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<Runnable>());
    /**
     * Every listener callback and cache write made on behalf of a worker is posted here, so they
     * run on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Runnable ordered by priority (higher first) and then by submission order.
     */
    private static class FIFOPriofityRunnable implements Comparable<FIFOPriofityRunnable>, Runnable {

        private final Runnable runnable;
        private final int priority;
        private final long sequenceNumber;

        /**
         * Shared by all wrappers; getAndIncrement gives each one a unique, rising number even when
         * loads are queued from several threads.
         */
        private static final AtomicLong seq = new AtomicLong(0);

        public FIFOPriofityRunnable(final Runnable r, int priority) {
            runnable = r;
            this.priority = priority;
            this.sequenceNumber = seq.getAndIncrement();
        }

        /**
         * A negative result means this task leaves the queue first. Example: priority 5 sorts
         * before priority 1 (returns -1), and two priority 0 tasks with sequence numbers 7 and 9
         * run 7 first. The order only affects tasks that actually wait: ThreadPoolExecutor hands a
         * task straight to a new thread while fewer than the core number of threads exist.
         */
        @Override
        public int compareTo(FIFOPriofityRunnable other) {
            if (priority > other.priority) {
                return -1;
            } else if (priority < other.priority) {
                return 1;
            } else {
                if (sequenceNumber < other.sequenceNumber) {
                    return -1;
                } else if (sequenceNumber > other.sequenceNumber) {
                    return 1;
                } else {
                    return 0;
                }
            }
        }

        @Override
        public void run() {
            // An exception from a task, such as the IllegalArgumentException for an unsupported
            // media type, is printed and ends only that task, so the pool thread keeps serving the
            // queue.
            try {
                runnable.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates a new Slink image loader with the specified image cache.
     * 
     * @param context The context to use
     * @param imageCache The cache to use.
     */
    public SlinkImageLoader(Context context, SlinkImageCache imageCache) {
        // Keeping the application context means the loader doesn't keep the passed Activity or
        // Service alive.
        mContext = context.getApplicationContext();
        // A null cache becomes NullImageCache, so the rest of the class calls mCache without null
        // checks.
        mCache = imageCache != null ? imageCache : new NullImageCache();
    }

    /**
     * Loads the device icon into the supplied {@link ImageView}.
     * 
     * @param deviceId ID of the device for which we want the icon
     * @param size Size of the icon
     * @param theme Theme of the icon
     * @param state Icon state resource IDs
     * @param view The {@link android.widget.ImageView} to receive the image data
     */
    public ImageContainer loadDeviceIcon(final long deviceId, final SlinkMediaStore.Device.IconSize size,
            final SlinkMediaStore.Device.IconTheme theme, final int[] state, final ImageView view) {
        // Zero maximum sizes go to the view listener; device icons are not scaled by this loader.
        return loadDeviceIcon(deviceId, size, theme, state, new SlinkImageViewImageListener(view, 0, 0));
    }

    /**
     * Loads the device icon and delivers it to the supplied listener.
     * 
     * @param deviceId ID of the device for which we want the icon
     * @param size Size of the icon
     * @param theme Theme of the icon
     * @param state Icon state resource IDs
     * @param listener The {@link SlinkImageListener} to receive the image data
     */
    public ImageContainer loadDeviceIcon(final long deviceId, final SlinkMediaStore.Device.IconSize size,
            final SlinkMediaStore.Device.IconTheme theme, final int[] state, SlinkImageListener listener) {
        final String sizeStr = String.valueOf(size);
        final String themeStr = String.valueOf(theme);
        // Sorts the caller's array in place so the key doesn't depend on state order: {3, 1} and
        // {1, 3} both end the key in ":[1, 3]", giving one cache entry for both.
        Arrays.sort(state);
        final String cacheKey = deviceId + ":" + sizeStr + ":" + themeStr + ":" + Arrays.toString(state);

        SlinkBitmapInfo cachedBitmapInfo = mCache.getBitmapInfo(cacheKey);
        // The container has no SlinkImageRequest; the icon task below delivers its result directly
        // rather than through dispatchBitmapResult.
        final ImageContainer imageContainer = new ImageContainer(null, null, cacheKey, listener);

        // Called before either onResponse, so the listener already holds this container when the
        // first callback arrives.
        listener.updateImageContainer(imageContainer);

        if (cachedBitmapInfo != null) {
            if (SlinkMediaStore.ENABLE_LOGGING)
                Log.d(TAG, "cache hit for device icon " + deviceId);
            imageContainer.mBitmap = cachedBitmapInfo.getBitmap();
            // Marking it complete makes cancelRequest a no-op for this container.
            imageContainer.complete = true;
            listener.onResponse(imageContainer, true);
        } else {
            // On a miss the listener is still called right away (true) with a null bitmap; the
            // loaded icon follows later with false from the main-thread post.
            listener.onResponse(imageContainer, true);
            // there is no bitmap in the cache
            mFileCacheExecutor.execute(new FIFOPriofityRunnable(new Runnable() {
                @Override
                public void run() {
                    if (SlinkMediaStore.ENABLE_LOGGING)
                        Log.d(TAG, "load device icon start for device " + deviceId);

                    final Bitmap bitmap;
                    try {
                        // Runs on a file cache pool thread; any failure other than
                        // FileNotFoundException goes up to the FIFOPriofityRunnable wrapper.
                        bitmap = SlinkMediaStore.Device.getDeviceIcon(mContext, deviceId, size, theme, state);
                    } catch (FileNotFoundException e) {
                        if (SlinkMediaStore.ENABLE_LOGGING)
                            Log.d(TAG, "FileNotFoundException for device icon for device " + deviceId);
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                imageContainer.mListener.onErrorResponse(imageContainer);
                            }
                        });
                        return;
                    }

                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A 0 x 0 requested size is stored because loadDeviceIcon never
                            // compares cached sizes.
                            final SlinkBitmapInfo bitmapInfo = new SlinkBitmapInfo(bitmap, 0, 0);
                            mCache.putBitmapInfo(imageContainer.getCacheKey(), bitmapInfo);
                            if (SlinkMediaStore.ENABLE_LOGGING)
                                Log.d(TAG, "Loaded device icon bitmap for device " + deviceId);
                            imageContainer.mBitmap = bitmap;
                            imageContainer.mListener.onResponse(imageContainer, false);
                        }
                    });
                }
            }, 0));
        }

        return imageContainer;
    }

    /**
     * Builds the request from the given cursor columns and loads it with the default RGB_565
     * options, passing the same size limits to the view listener and to the request. It must run
     * on the main thread, as loadImage checks.
     */
    public ImageContainer loadImageFromCursor(Cursor cursor, ImageView view, final int rowIdColumn,
            final int mediaTypeColumn, final int albumIdColumn, final int maxWidth, final int maxHeight) {
        SlinkImageViewImageListener listener = new SlinkImageViewImageListener(view, maxWidth, maxHeight);
        return loadImage(SlinkImageRequest.createFromCursor(cursor, rowIdColumn, mediaTypeColumn, albumIdColumn, maxWidth, maxHeight),
                listener, null);
    }

    /**
     * Returns a container at once. The listener may be called synchronously (second argument true)
     * with a cached or null bitmap, and later from the main thread (false) with the decoded bitmap
     * or an error. The options object stays on the container, and the workers set its
     * inSampleSize, inJustDecodeBounds and inTempStorage fields while the request runs.
     */
    public ImageContainer loadImage(final SlinkImageRequest request, final SlinkImageListener listener,
            BitmapFactory.Options options) {
        if (SlinkMediaStore.ENABLE_LOGGING)
            Log.d(TAG, "loadImage " + request);
        // Keeps the cache reads and synchronous listener calls here on the same thread as the
        // main-handler posts that write the cache.
        throwIfNotOnMainThread();

        if (options == null) {
            // use RGB565 as default
            options = new BitmapFactory.Options();
            // RGB_565 takes 2 bytes per pixel instead of 4 for ARGB_8888, halving bitmap memory at
            // the cost of alpha.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
        }

        final String cacheKey = getCacheKey(request);

        // check if the requested bitmap is in the cache
        SlinkBitmapInfo cachedBitmapInfo = mCache.getBitmapInfo(cacheKey);
        ImageContainer imageContainer;
        if (cachedBitmapInfo != null) {
            if (SlinkMediaStore.ENABLE_LOGGING)
                Log.d(TAG, "cache hit for " + request);
            // there is a bitmap in the cache
            imageContainer = new ImageContainer(cachedBitmapInfo.getBitmap(), request, cacheKey, listener);
            listener.updateImageContainer(imageContainer);
            imageContainer.bitmapFactoryOptions = options;
            // Example: an entry cached for 200 x 200 serves a 150 x 150 request, while a 400 x 300
            // request shows the 200 x 200 bitmap now and goes on to load a larger one.
            if (!isBitmapTooSmall(cachedBitmapInfo, request)) {
                // the bitmap in the cache is large enough to be used
                imageContainer.complete = true;
            } else {
                if (SlinkMediaStore.ENABLE_LOGGING)
                    Log.d(TAG, "bitmap in cache too small for request " + request);
            }
            // notify of the current bitmap
            listener.onResponse(imageContainer, true);
            // return if bitmap in cache is large enough for the request
            if (imageContainer.complete) {
                return imageContainer;
            }

        } else {
            if (SlinkMediaStore.ENABLE_LOGGING)
                Log.d(TAG, "cache miss for " + request);
        }

        // A new empty container replaces the one from a too-small cache hit, and the listener gets
        // it next, so the later full-size result is delivered on this container.
        imageContainer = new ImageContainer(null, request, cacheKey, listener);
        imageContainer.bitmapFactoryOptions = options;
        listener.updateImageContainer(imageContainer);

        // in case cachedBitmapInfo is null
        if (cachedBitmapInfo == null) {
            // When a too-small cached bitmap was already delivered, this second synchronous call
            // is skipped and the listener keeps that bitmap.
            listener.onResponse(imageContainer, true);
        }

        // bitmap needs on-device or remote decoding
        mFileCacheExecutor.execute(new FIFOPriofityRunnable(new LoadFromFileCacheTask(imageContainer), request
                .getPriority()));

        return imageContainer;
    }

    /**
     * Example: row 57 of media type 1 gives "57:1"; a type 2 request with album ID 9 gives "9:12",
     * the same key as a type 12 request for row 9, so they share one cached bitmap. Type 13 is
     * keyed by its own row ID.
     */
    private String getCacheKey(SlinkImageRequest request) {
        if (request.getMediaType() == 2
                || request.getMediaType() == 14) {
            // these media types show album art, so they share the album's cache entry
            return request.getAlbumId() + ":12";
        }
        return request.getRowId() + ":" + request.getMediaType();
    }

    private void throwIfNotOnMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("ImageLoader must be invoked from the main thread.");
        }
    }

    /**
     * Compares the limits the cached bitmap was loaded for, not its pixel size, and a shortfall in
     * either side counts. Example: an entry cached for 256 x 256 is too small for a 256 x 300
     * request.
     */
    private boolean isBitmapTooSmall(final SlinkBitmapInfo bitmapInfo, final SlinkImageRequest request) {
        return bitmapInfo.getRequestedMaxWidth() < request.getMaxWidth()
                || bitmapInfo.getRequestedMaxHeight() < request.getMaxHeight();
    }

    /**
     * Example: a 1200 x 800 bitmap with limits 400 x 300 uses length 400 and factor 400/1200,
     * giving 400 x 266. A bitmap whose longer side already fits is returned unchanged, so nothing
     * is scaled up.
     */
    private Bitmap createFineScaledBitmap(final Bitmap bmp, final int maxWidth, final int maxHeight) {
        // treat width and height the same for the scaling
        final int length = Math.max(maxWidth, maxHeight);

        // scale the bitmap so that the larger of either the width or height matches the desired value
        final int width = Math.max(bmp.getWidth(), bmp.getHeight());

        if (width > length) {
            float rescaleFactor = (float) length / width;
            int newWidth = length;
            int newHeight = length;
            // The longer side gets exactly length, and the other side is scaled and truncated.
            if (width == bmp.getWidth()) {
                newHeight = (int) (bmp.getHeight() * rescaleFactor);
            } else {
                newWidth = (int) (bmp.getWidth() * rescaleFactor);
            }

            // A very long, thin bitmap can truncate one side to 0, which createScaledBitmap
            // rejects, so the original is kept in that case.
            if (newWidth > 0 && newHeight > 0) {
                try {
                    Bitmap rescaledBitmap = Bitmap.createScaledBitmap(bmp, newWidth, newHeight, false);
                    // The source is recycled only once the scaled copy exists, so callers must use
                    // the returned bitmap and not the one they passed in.
                    bmp.recycle();
                    return rescaledBitmap;
                } catch (OutOfMemoryError e) {
                    if (SlinkMediaStore.ENABLE_LOGGING)
                        Log.v(TAG, "Out of memory fine-scaling Bitmap.", e);
                    // On OOM the original comes back unscaled and still usable, since it was not
                    // recycled.
                    return bmp;
                }
            }
        }
        return bmp;
    }

    /**
     * Opens entryUri through the content resolver, decodes it with the container's options, scales
     * it and posts the outcome through dispatchBitmapResult, returning the scaled bitmap. It
     * returns null without dispatching when the request is canceled, and posts an error and
     * returns null when the resolver gives no stream. A FileNotFoundException from openInputStream
     * reaches the caller, which chooses the fallback.
     */
    private Bitmap loadBitmap(final ImageContainer imageContainer, final Uri entryUri) throws FileNotFoundException {
        final SlinkImageRequest request;
        final BitmapFactory.Options options;
        boolean clearTempStorage = false;
        Bitmap bitmap, rescaledBitmap;

        // While openInputStream blocks, cancelRequest on the main thread can query this URI (the
        // entry URI plus cancel=true) to ask the provider to stop; the finally clears it so later
        // cancels don't send it.
        imageContainer.mCancelUri = entryUri.buildUpon().appendQueryParameter("cancel",
                Boolean.toString(true)).build();
        InputStream is = null;
        try {
            if (SlinkMediaStore.ENABLE_LOGGING)
                Log.d(TAG, "openInputStream for " + entryUri);
            is = mContext.getContentResolver().openInputStream(entryUri);
        } finally {
            imageContainer.mCancelUri = null;
        }
        if (is == null) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    imageContainer.mListener.onErrorResponse(imageContainer);
                }
            });
            if (SlinkMediaStore.ENABLE_LOGGING)
                Log.d(TAG, "openInputStream returned null for " + entryUri);
            return null;
        }
        try {
            // Checked after the possibly slow open, so a request canceled meanwhile skips
            // decoding.
            if (imageContainer.isCanceled()) {
                return null;
            }

            request = imageContainer.getRequest();
            options = imageContainer.bitmapFactoryOptions;
            // Clears any bounds-only flag left on the shared options so pixels are actually
            // decoded.
            options.inJustDecodeBounds = false;

            // A caller-supplied inTempStorage is left alone; only the thread's own buffer is
            // attached, and it is removed again so the options don't keep this thread's buffer
            // when reused.
            if (options.inTempStorage == null) {
                options.inTempStorage = sDecodeBuffer.get();
                clearTempStorage = true;
            }

            try {
                bitmap = BitmapFactory.decodeStream(is, null, options);
            } catch (OutOfMemoryError e) {
                // An OOM while decoding is treated like a failed decode, which later dispatches an
                // error.
                bitmap = null;
            }

            // Closed as soon as decoding ends; the finally covers the early returns.
            closeInputStreamQuietly(is);

            if (clearTempStorage) {
                options.inTempStorage = null;
            }

            // Checked again because cancellation may arrive during decoding; a canceled request
            // then dispatches nothing.
            if (imageContainer.isCanceled()) {
                return null;
            }

            if (bitmap != null) {
                rescaledBitmap = createFineScaledBitmap(bitmap, request.getMaxWidth(), request.getMaxHeight());

            } else {
                rescaledBitmap = null;
            }

            // A null rescaledBitmap makes the posted runnable report an error.
            dispatchBitmapResult(imageContainer, rescaledBitmap);
            return rescaledBitmap;
        } finally {
            closeInputStreamQuietly(is);
        }

    }

    private void closeInputStreamQuietly(Closeable is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * Posts to the main thread and checks cancellation there, so a request canceled after decoding
     * gets no callback. On success the cache keeps the wider bitmap: with 200 pixels wide cached,
     * a 400-wide result replaces it, while a 100-wide result is delivered but not cached. The
     * stored SlinkBitmapInfo records the request's maximum size, which isBitmapTooSmall compares
     * later.
     */
    private void dispatchBitmapResult(final ImageContainer imageContainer, final Bitmap rescaledBitmap) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!imageContainer.isCanceled()) {
                    if (rescaledBitmap == null) {
                        if (SlinkMediaStore.ENABLE_LOGGING)
                            Log.d(TAG, "Failed to decode bitmap for " + imageContainer.getRequest());
                        imageContainer.mListener.onErrorResponse(imageContainer);
                    } else {
                        final SlinkBitmapInfo bitmapInfo = new SlinkBitmapInfo(rescaledBitmap, imageContainer
                                .getRequest().getMaxWidth(), imageContainer.getRequest().getMaxHeight());
                        SlinkBitmapInfo savedBitmapInfo = mCache.getBitmapInfo(imageContainer.getCacheKey());
                        if (savedBitmapInfo == null
                                || savedBitmapInfo.getBitmap().getWidth() < bitmapInfo.getBitmap().getWidth()) {
                            mCache.putBitmapInfo(imageContainer.getCacheKey(), bitmapInfo);
                        }
                        if (SlinkMediaStore.ENABLE_LOGGING)
                            Log.d(TAG, "Loaded bitmap for " + imageContainer.getRequest());
                        imageContainer.mBitmap = rescaledBitmap;
                        imageContainer.mListener.onResponse(imageContainer, false);
                    }
                }
            }
        });
    }

    /**
     * Runs on the remote pool and loads the entry through the provider with skip_cache_get=true,
     * skip_cache_put=false and the requested maximum width and height. A FileNotFoundException is
     * posted as an error here, while a null stream or failed decode is reported by loadBitmap
     * itself.
     */
    private class LoadFromRemoteTask implements Runnable {
        private final Uri entryUri;
        private final ImageContainer imageContainer;

        public LoadFromRemoteTask(final ImageContainer imageContainer, Uri entryUri) {
            this.imageContainer = imageContainer;
            this.entryUri = entryUri;
        }

        @Override
        public void run() {
            // Does no work when the request was canceled while it waited in the queue.
            if (imageContainer.isCanceled()) {
                return;
            }
            if (SlinkMediaStore.ENABLE_LOGGING)
                Log.d(TAG, "loadFromRemote start for " + imageContainer.getRequest());
            final Uri.Builder builder = entryUri.buildUpon();
            builder.appendQueryParameter("skip_cache_put", Boolean.toString(false));
            builder.appendQueryParameter("skip_cache_get", Boolean.toString(true));
            builder.appendQueryParameter("width", Integer
                    .toString(imageContainer.mRequest.getMaxWidth()));
            builder.appendQueryParameter("height", Integer
                    .toString(imageContainer.mRequest.getMaxHeight()));
            builder.appendQueryParameter("group_id", Long.toString(Thread
                    .currentThread().getId()));

            // reach out to remote device.
            try {
                // The return value is unused because loadBitmap posts the result itself.
                loadBitmap(imageContainer, builder.build());
            } catch (FileNotFoundException e) {
                if (SlinkMediaStore.ENABLE_LOGGING)
                    Log.d(TAG, "FileNotFoundException for " + imageContainer.getRequest());
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!imageContainer.isCanceled()) {
                            imageContainer.mListener.onErrorResponse(imageContainer);
                        }
                    }
                });
            }
        }
    }

    /**
     * Runs on the file cache pool and tries sources from the cheapest to the most costly:
     * on-device files or platform thumbnails, then the provider's cache-only copy, then a queued
     * remote load. A remote load is also queued after a successful cache-only load when the
     * provider's local copy is smaller than both the full image and the request.
     */
    private class LoadFromFileCacheTask implements Runnable {

        // default local thumbnail size when the request gives no thumbnail dimensions
        private static final int LOCAL_MEDIA_STORE_THUMB_MAX = 512;
        private final ImageContainer imageContainer;

        public LoadFromFileCacheTask(final ImageContainer imageContainer) {
            this.imageContainer = imageContainer;
        }

        @Override
        public void run() {
            if (imageContainer.isCanceled()) {
                return;
            }

            if (SlinkMediaStore.ENABLE_LOGGING)
                Log.d(TAG, "loadFromFileCache start for " + imageContainer.getRequest());

            // A local decode that succeeds has already dispatched its result, so the provider is
            // not asked.
            if (loadLocalCopy()) {
                return;
            }

            final SlinkImageRequest request = imageContainer.getRequest();
            final long rowId = request.getRowId();

            final Uri entryUri;
            // Types 1, 3 and 12 use the row ID for their provider entry; types 2, 13 and 14 use
            // the album art entry of their album ID. Any other type throws, and the
            // FIFOPriofityRunnable wrapper catches and prints it.
            switch (request.getMediaType()) {
                case 12:
                    entryUri = SlinkMediaStore.Audio.AlbumArt.getEntryUri(rowId);
                    break;
                case 1:
                    entryUri = SlinkMediaStore.Images.Thumbnails.getEntryUri(rowId);
                    break;
                case 3:
                    entryUri = SlinkMediaStore.Video.Thumbnails.getEntryUri(rowId);
                    break;
                case 2:
                case 13:
                case 14:
                    entryUri = SlinkMediaStore.Audio.AlbumArt.getEntryUri(request.getAlbumId());
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported mediaType " + request.getMediaType()
                            + " in image request " + request);
            }

            final int localThumbWidth;
            final int localThumbHeight;
            final int localCopyWidth;
            final int localCopyHeight;
            final int fullWidth;
            final int fullHeight;

            final Cursor entryRow = mContext.getContentResolver().query(entryUri, null, null, null, null);
            try {
                if (imageContainer.isCanceled()) {
                    return;
                }

                // A null cursor or an empty result queues the remote load without reading any
                // columns.
                if (entryRow == null) {
                    startRemoteLoad(entryUri);
                    return;
                } else if (!entryRow.moveToFirst()) {
                    startRemoteLoad(entryUri);
                    return;
                }

                localThumbWidth = entryRow
                        .getInt(entryRow.getColumnIndex("thumb_width"));
                localThumbHeight = entryRow.getInt(entryRow.getColumnIndex("thumb_height"));
                localCopyWidth = entryRow.getInt(entryRow.getColumnIndex("width"));
                localCopyHeight = entryRow.getInt(entryRow.getColumnIndex("height"));
                fullWidth = entryRow.getInt(entryRow.getColumnIndex("full_width"));
                fullHeight = entryRow.getInt(entryRow.getColumnIndex("full_height"));
            } finally {
                // Closed on every path, including the early returns above.
                if (entryRow != null) {
                    entryRow.close();
                }
            }

            final Bitmap bitmap;
            final Uri.Builder builder = entryUri.buildUpon();
            // cache_only=true limits this read; if the open throws FileNotFoundException, the code
            // below falls back to a remote load.
            builder.appendQueryParameter("cache_only", Boolean.TRUE.toString());
            builder.appendQueryParameter("group_id", Long.toString(Thread
                    .currentThread().getId()));
            final Uri cacheOnlyEntryUri = builder.build();
            // The sample size comes from the provider's thumbnail size. Example: a 1024 x 768
            // thumbnail for a 256 x 256 request gives heightRatio round(768/256) = 3, so
            // BitmapFactory subsamples while decoding, before the final scaling.
            imageContainer.bitmapFactoryOptions.inSampleSize = calcScaleFactor(request, localThumbWidth,
                    localThumbHeight);

            try {
                bitmap = loadBitmap(imageContainer, cacheOnlyEntryUri);
            } catch (FileNotFoundException e) {
                // A request canceled meanwhile doesn't start the remote step.
                if (!imageContainer.isCanceled()) {
                    startRemoteLoad(entryUri);
                }
                return;
            }

            // only perform if the loadLocal call was not cancelled
            if (!imageContainer.isCanceled() && bitmap != null) {
                // A remote load can only help when the local copy is smaller than the original on
                // both sides. Example: local 320 x 240, full 4000 x 3000, request 640 x 480: the
                // local copy is delivered first, then isBitmapTooSmall is true and a remote load
                // follows.
                if (localCopyWidth < fullWidth && localCopyHeight < fullHeight) {
                    final SlinkBitmapInfo bitmapInfo = new SlinkBitmapInfo(bitmap, localCopyWidth, localCopyHeight);
                    if (isBitmapTooSmall(bitmapInfo, request)) {
                        startRemoteLoad(entryUri);
                    }
                }
            }
        }

        /**
         * Queued at the request's priority; LoadFromRemoteTask reuses the same container and
         * decode options.
         */
        private void startRemoteLoad(Uri entryUri) {
            mRemoteExecutor.execute(new FIFOPriofityRunnable(new LoadFromRemoteTask(imageContainer, entryUri),
                    imageContainer.getRequest().getPriority()));
        }

        /**
         * Decodes from on-device sources chosen by media type, using the container's options and
         * the thread's temp buffer, then scales to the request limits. It returns null on a decode
         * failure or OOM, and for any type without a local branch.
         */
        private Bitmap loadLocalBitmap() {
            final SlinkImageRequest request = imageContainer.mRequest;
            Bitmap bitmap = null;
            boolean clearTempStorage = false;

            if (imageContainer.bitmapFactoryOptions.inTempStorage == null) {
                imageContainer.bitmapFactoryOptions.inTempStorage = sDecodeBuffer.get();
                clearTempStorage = true;
            }

            try {
                switch (request.getMediaType()) {
                    case 1:
                        bitmap = loadLocalBitmapImage(request, imageContainer.bitmapFactoryOptions);
                        break;
                    case 3:
                        bitmap = loadLocalBitmapVideo(request, imageContainer.bitmapFactoryOptions);
                        break;
                    case 12:
                    case 2:
                        bitmap = loadLocalBitmapAlbumArt(request, imageContainer.bitmapFactoryOptions);
                        break;
                }
            } catch (OutOfMemoryError e) {
                bitmap = null;
            }

            if (clearTempStorage) {
                imageContainer.bitmapFactoryOptions.inTempStorage = null;
            }

            Bitmap rescaledBitmap;
            if (bitmap != null) {
                rescaledBitmap = createFineScaledBitmap(bitmap, request.getMaxWidth(),
                        request.getMaxHeight());
            } else {
                rescaledBitmap = bitmap;
            }
            return rescaledBitmap;
        }

        /**
         * Picks the cheapest source that is large enough. It uses the thumbnail file when the
         * request's longer side is below the local thumbnail's longer side (512 when that size is
         * unknown), otherwise the platform MINI_KIND thumbnail under the same condition, otherwise
         * the full file subsampled. Example: a 300 x 200 request with no thumbnail size passes 300
         * < 512 and uses a thumbnail, while an 800 x 600 request decodes the full file.
         */
        private Bitmap loadLocalBitmapImage(final SlinkImageRequest request,
                final BitmapFactory.Options options) {

            // treat width and height the same for the scaling
            final int reqMaxPixels = Math.max(request.getMaxWidth(), request.getMaxHeight());
            // -- assume thumb is square
            final int localCopyMaxPixels =
                    request.getLocalThumbWidth() > 0 && request.getLocalThumbHeight() > 0 ? Math
                            .max(request.getLocalThumbWidth(), request.getLocalThumbHeight())
                            : LOCAL_MEDIA_STORE_THUMB_MAX;

            Bitmap bitmap = null;
            ParcelFileDescriptor fd = null;
            try {
                if (!TextUtils.isEmpty(request.getLocalThumbData()) && reqMaxPixels < localCopyMaxPixels) {
                    fd = getFileDescriptorForPath(request.getLocalThumbData());
                    bitmap = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, options);
                } else if (request.getLocalSourceMediaId() > 0 && reqMaxPixels < localCopyMaxPixels) {
                    // -- use platform thumbnails
                    bitmap = MediaStore.Images.Thumbnails.getThumbnail(mContext.getContentResolver(),
                            request.getLocalSourceMediaId(), Thread.currentThread().getId(),
                            MediaStore.Images.Thumbnails.MINI_KIND, options);
                } else {
                    // Known media dimensions save a bounds-only pass over the file.
                    if (request.getMediaWidth() != 0 && request.getMediaHeight() != 0) {
                        options.outWidth = request.getMediaWidth();
                        options.outHeight = request.getMediaHeight();
                    } else {
                        options.inJustDecodeBounds = true;
                        fd = getFileDescriptorForPath(request.getLocalData());
                        BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, options);
                        fd.close();
                        options.inJustDecodeBounds = false;
                    }

                    // Example: 4000 x 3000 media for an 800 x 600 request has the larger width, so
                    // heightRatio round(3000/600) = 5 is used; BitmapFactory applies a power of
                    // two no larger than that, and createFineScaledBitmap then trims the result to
                    // 800.
                    options.inSampleSize = calcScaleFactor(request, options.outWidth, options.outHeight);

                    fd = getFileDescriptorForPath(request.getLocalData());
                    bitmap = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, options);
                }
            } catch (FileNotFoundException e) {
                if (SlinkMediaStore.ENABLE_LOGGING)
                    Log.e(TAG, "FileNotFoundException for " + request, e);
            } catch (IOException e) {
                if (SlinkMediaStore.ENABLE_LOGGING)
                    Log.e(TAG, "IOException for " + request, e);
            } finally {
                if (fd != null) {
                    closeInputStreamQuietly(fd);
                }
            }
            return bitmap;
        }

        /**
         * Opens a read-only descriptor for a filesystem path, throwing FileNotFoundException when
         * it can't be opened.
         */
        private ParcelFileDescriptor getFileDescriptorForPath(String path) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * Uses the thumbnail file when its path is set, otherwise the platform MINI_KIND video
         * thumbnail for the source media ID, which canLoadLocalCopy requires to be positive for
         * this type.
         */
        private Bitmap loadLocalBitmapVideo(final SlinkImageRequest request,
                final BitmapFactory.Options options) {

            Bitmap bitmap = null;
            if (!TextUtils.isEmpty(request.getLocalThumbData())) {
                ParcelFileDescriptor fd = null;
                try {
                    fd = getFileDescriptorForPath(request.getLocalThumbData());
                    bitmap = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, options);
                } catch (IOException e) {
                    if (SlinkMediaStore.ENABLE_LOGGING)
                        Log.e(TAG, "IOException for " + request, e);
                } finally {
                    if (fd != null) {
                        closeInputStreamQuietly(fd);
                    }
                }

            } else {

                // -- use platform thumbnails
                bitmap = MediaStore.Video.Thumbnails.getThumbnail(mContext.getContentResolver(),
                        request.getLocalSourceMediaId(), Thread.currentThread().getId(),
                        MediaStore.Video.Thumbnails.MINI_KIND, options);
            }
            return bitmap;
        }

        /**
         * Takes the album art path from the request or from the platform album row, then decodes
         * twice: once for bounds only to choose inSampleSize, then for pixels from a newly opened
         * descriptor. Any IOException, including a missing file, gives null.
         */
        private Bitmap loadLocalBitmapAlbumArt(final SlinkImageRequest request,
                final BitmapFactory.Options options) {
            String path = request.getLocalThumbData();
            final ContentResolver resolver = mContext.getContentResolver();

            Bitmap bitmap = null;
            ParcelFileDescriptor fd = null;
            Cursor cursor = null;
            try {
                if (TextUtils.isEmpty(path)) {
                    cursor = resolver.query(
                            MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                            new String[] {
                                MediaStore.Audio.AlbumColumns.ALBUM_ART
                            },
                            "_id=?",
                            new String[] {
                                Long.toString(request.getLocalSourceAlbumId())
                            },
                            null);

                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            // Column 0 is ALBUM_ART, the only column projected; a null value is
                            // treated as empty by openAlbumArtInputStream.
                            path = cursor.getString(0);
                        }
                        cursor.close();
                    }
                }

                fd = openAlbumArtInputStream(resolver, path, request);

                // don't read pixels, just dimension
                try {
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, options);
                } finally {
                    // Reset in a finally so a failed bounds pass can't leave the shared options
                    // decoding no pixels.
                    options.inJustDecodeBounds = false;
                }

                // determine the scale factor
                options.inSampleSize = calcScaleFactor(request, options.outWidth, options.outHeight);

                fd.close();
                fd = openAlbumArtInputStream(resolver, path, request);

                // decode the bitmap
                bitmap = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, options);

            } catch (IOException e) {
                if (SlinkMediaStore.ENABLE_LOGGING)
                    Log.d(TAG, "Error loading local album art:" + request, e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (fd != null) {
                    try {
                        fd.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }

            return bitmap;
        }

        /**
         * Tries the value as a local file path first; an empty value or any failure falls back to
         * the platform album art URI for the source album ID, whose openFileDescriptor may throw
         * FileNotFoundException.
         */
        private ParcelFileDescriptor openAlbumArtInputStream(final ContentResolver resolver, String uri,
                SlinkImageRequest request) throws IOException {
            if (!TextUtils.isEmpty(uri)) {
                try {
                    return getFileDescriptorForPath(uri);
                } catch (Exception e) {
                    // ignore and fall back to the media provider's album art
                }
            }

            // try file descriptor version
            return resolver.openFileDescriptor(
                    ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"),
                            request.getLocalSourceAlbumId()), "r");

        }

        /**
         * True only when a local bitmap was decoded, and then its result is already posted; false
         * sends the caller on to the provider.
         */
        private boolean loadLocalCopy() {
            if (canLoadLocalCopy()) {
                final Bitmap bitmap = loadLocalBitmap();
                final boolean loadedValidLocalCopy = bitmap != null;
                if (loadedValidLocalCopy) {
                    dispatchBitmapResult(imageContainer, bitmap);
                }
                return loadedValidLocalCopy;
            }
            return false;
        }

        /**
         * Decides from request fields alone whether a local decode is worth trying. Example: type
         * 1 with a 256 x 256 limit and media ID 42 qualifies, as does any type 1 with local data;
         * a 1024-pixel type 1 request without local data does not. Types 13 and 14 never qualify.
         */
        private boolean canLoadLocalCopy() {

            boolean hasValidLocalCopy = false;
            final SlinkImageRequest request = imageContainer.mRequest;

            switch (request.getMediaType()) {
                case 1:
                    hasValidLocalCopy = (Math.max(request.getMaxWidth(), request.getMaxHeight()) < LOCAL_MEDIA_STORE_THUMB_MAX && request
                            .getLocalSourceMediaId() > 0)
                            || !TextUtils.isEmpty(request.getLocalData());
                    break;
                case 3:
                    hasValidLocalCopy = request.getLocalSourceMediaId() > 0;
                    break;
                case 2:
                case 12:
                    hasValidLocalCopy = request.getLocalSourceAlbumId() > 0;
                    break;
                default:
                    break;
            }

            return hasValidLocalCopy;
        }

    }

    /**
     * Returns 1 when the source fits. Otherwise it takes the ratio of the source's shorter side:
     * 2000 x 1000 for a 500 x 500 request gives heightRatio round(1000/500) = 2 instead of
     * widthRatio 4, so the decoded bitmap still covers the request on its short side. Rounding can
     * give 0, which the final max raises to 1.
     */
    private int calcScaleFactor(final SlinkImageRequest request, int outWidth, int outHeight) {
        // Calculate ratios of height and width to requested height and width
        int inSampleSize = 1;
        if (outHeight > request.getMaxHeight() || outWidth > request.getMaxWidth()) {
            final int heightRatio = Math.round((float) outHeight / request.getMaxHeight());
            final int widthRatio = Math.round((float) outWidth / request.getMaxWidth());
            inSampleSize = outWidth > outHeight ? heightRatio : widthRatio;
        }
        return Math.max(inSampleSize, 1);
    }

    /**
     * Holds the state and result of an image load request.
     */
    public class ImageContainer {

        /**
         * Set by cancelRequest on the calling thread and read by worker threads between steps.
         */
        private boolean canceled;
        /**
         * Set only on a large-enough cache hit or a device icon cache hit; once true,
         * cancelRequest does nothing.
         */
        private boolean complete;
        private Bitmap mBitmap;
        private final SlinkImageRequest mRequest;
        /**
         * Non-null only while loadBitmap is waiting in openInputStream.
         */
        private Uri mCancelUri;
        /**
         * Decode options shared by every step of this request; the workers change its sample size
         * and flags as they go.
         */
        private BitmapFactory.Options bitmapFactoryOptions;
        private final SlinkImageListener mListener;
        private final String mCacheKey;

        /**
         * Constructs an ImageContainer object.
         * 
         * @param bitmap The final bitmap (if it exists).
         * @param request The image request.
         * @param cacheKey The cache key that is associated with the image request.
         * @param listener The listener to notify of the result.
         */
        public ImageContainer(Bitmap bitmap, SlinkImageRequest request, final String cacheKey,
                SlinkImageListener listener) {
            mBitmap = bitmap;
            mRequest = request;
            mCacheKey = cacheKey;
            mListener = listener;
        }

        /**
         * Cancels the request unless it is already canceled or complete.
         */
        public void cancelRequest() {
            // Repeated calls do nothing, and a completed container can't be canceled.
            if (canceled || complete) {
                return;
            }
            if (SlinkMediaStore.ENABLE_LOGGING)
                Log.d(TAG, "Canceling request " + mRequest);
            canceled = true;
            // The cancel query runs on the calling thread through the content resolver, and its
            // returned cursor is not read.
            if (mCancelUri != null) {
                // -- ask the provider to cancel the pending load
                mContext.getContentResolver().query(mCancelUri, null, null, null, null);
            }
        }

        private boolean isCanceled() {
            return canceled;
        }

        /**
         * Returns complete state of this request.
         */
        public boolean isComplete() {
            return complete;
        }

        /**
         * Returns the bitmap associated with the request, or null if none exists.
         */
        public Bitmap getBitmap() {
            return mBitmap;
        }

        /**
         * Returns the image request for this container.
         */
        public SlinkImageRequest getRequest() {
            return mRequest;
        }

        /**
         * Returns the cache key associated with this image request.
         */
        public String getCacheKey() {
            return mCacheKey;
        }

    }
}
