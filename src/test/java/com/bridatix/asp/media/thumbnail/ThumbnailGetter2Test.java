/*
 * Checks how openThumbnail picks among a cached entry, a remote fetch and no result, through a
 * subclass whose fetch methods just return fields the test sets. Each case builds a Getter for a
 * desired size, sets what the cache and the remote fetch return, calls openThumbnail, and checks
 * which entry comes back and how often fetchRemote ran.
 */
package com.bridatix.asp.media.thumbnail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.os.ParcelFileDescriptor;

import com.bridatix.asp.common.media.thumbnails.ImageInfo;
import com.bridatix.asp.datamodel.ASPMediaStoreProvider;

import java.io.File;
import java.io.FileNotFoundException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules openThumbnail applies for every getter (prefetch and image loading rest on them): a
 * cached copy serves only requests it covers in both dimensions and whose info can be read, no
 * result is a FileNotFoundException, and a cancelled getter fetches nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ThumbnailGetter2Test {

    /**
     * Each case sets cached and remote to choose what each lookup returns, and remoteCalls shows
     * whether openThumbnail went past the cache.
     */
    private static final class Getter extends ThumbnailGetter2 {
        ThumbnailCacheEntry cached;
        ThumbnailCacheEntry remote;
        int remoteCalls;

        Getter(int width, int height) {
            super(info(width, height));
        }

        @Override
        protected ThumbnailCacheEntry fetchRemote() {
            remoteCalls++;
            return remote;
        }

        @Override
        public ThumbnailCacheEntry fetchCached() {
            return cached;
        }

        /**
         * Returning null means no descriptor is loaded in these cases.
         */
        @Override
        protected ParcelFileDescriptor loadDescriptor(ASPMediaStoreProvider provider, boolean small, boolean tiny,
                boolean widescreen, long groupId) {
            return null;
        }
    }

    /**
     * Only the desired size is set, and the same helper builds both the requested info and the
     * info of a cache entry, so the two compare directly.
     */
    private static ImageInfo info(int width, int height) {
        final ImageInfo info = new ImageInfo();
        info.setDesiredWidth(width);
        info.setDesiredHeight(height);
        return info;
    }

    @Test
    public void cachedCopyServesOnlyRequestsItCoversInBothDimensions() throws Exception {
        final File file = File.createTempFile("thumb", ".jpg");
        final ThumbnailCacheEntry cached256 = new ThumbnailCacheEntry(info(256, 256), file);

        // 200x150 fits inside 256x256 in both width and height, so the cached entry is returned
        // and remoteCalls stays 0.
        final Getter covered = new Getter(200, 150);
        covered.cached = cached256;
        assertSame(cached256, covered.openThumbnail());
        assertEquals(0, covered.remoteCalls);

        // Height 150 fits, but width 300 exceeds 256, so the cached entry does not cover the
        // request and the remote entry is fetched once.
        final Getter wider = new Getter(300, 150);
        wider.cached = cached256;
        wider.remote = new ThumbnailCacheEntry(info(300, 150), file);
        assertSame(wider.remote, wider.openThumbnail());
        assertEquals(1, wider.remoteCalls);

        // a cached copy whose info file can't be read is fetched again
        final Getter unreadable = new Getter(200, 150);
        // createTempFile leaves the .info file empty, so there is no info to read from it.
        unreadable.cached = new ThumbnailCacheEntry(File.createTempFile("thumb", ".info"), file);
        // The remote fetch returns cached256, so assertSame together with remoteCalls of 1 shows
        // the entry came from a new fetch.
        unreadable.remote = cached256;
        assertSame(cached256, unreadable.openThumbnail());
        assertEquals(1, unreadable.remoteCalls);
    }

    @Test
    public void missingResultThrowsAndCancelledGetterFetchesNothing() throws Exception {
        // cached and remote both stay null, so openThumbnail has nothing to return and fail() runs
        // only if it returns without throwing.
        final Getter nothing = new Getter(100, 100);
        try {
            nothing.openThumbnail();
            fail();
        } catch (FileNotFoundException expected) {
        }

        final Getter cancelled = new Getter(100, 100);
        // After cancel, openThumbnail returns null instead of throwing, even though cached and
        // remote are null, and it never calls fetchRemote.
        cancelled.cancel();
        assertNull(cancelled.openThumbnail());
        assertEquals(0, cancelled.remoteCalls);
    }
}
