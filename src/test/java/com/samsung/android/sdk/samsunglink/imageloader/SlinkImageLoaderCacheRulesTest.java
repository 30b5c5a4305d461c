/*
 * Checks two cache rules of SlinkImageLoader using a map-backed SlinkImageCache. A bitmap cached
 * under album 40's art key for a 300x300 request must serve a 200x300 request for a song of album
 * 40 at once and complete. A request wider than the recorded bounds must show the cached bitmap
 * immediately but return an incomplete container, which the view's tag tracks for the full load.
 */
package com.samsung.android.sdk.samsunglink.imageloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The loader's cache rules: album-art media types share the album's entry, a cached bitmap serves
 * only requests within the bounds it was requested with, and a smaller one is shown at once while
 * a full load replaces the view's container.
 */
@RunWith(RobolectricTestRunner.class)
public class SlinkImageLoaderCacheRulesTest {

    @Test
    public void cachedBitmapServesOnlyRequestsWithinItsRequestedBounds() {
        final HashMap<String, SlinkBitmapInfo> entries = new HashMap<String, SlinkBitmapInfo>();
        // Backed by a HashMap, so the test can seed an entry under an exact key and the loader
        // reads through the same map.
        final SlinkImageCache cache = new SlinkImageCache() {
            @Override
            public SlinkBitmapInfo getBitmapInfo(String cacheKey) {
                return entries.get(cacheKey);
            }

            @Override
            public void putBitmapInfo(String cacheKey, SlinkBitmapInfo value) {
                entries.put(cacheKey, value);
            }
        };
        final Bitmap albumArt = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
        // Cached as album 40's art (type 12) for a 300x300 request.
        entries.put("40:12", new SlinkBitmapInfo(albumArt, 300, 300));

        final MatrixCursor song = new MatrixCursor(new String[] { "_id", "media_type", "album_id" });
        // _id 7, media_type 2, album_id 40. The hit on "40:12" shows that a type 2 row is looked
        // up by its album.
        song.addRow(new Object[] { 7L, 2, 40L });
        song.moveToFirst();
        // A 200x300 request fits inside the cached 300x300 in both dimensions.
        final SlinkImageRequest fits = SlinkImageRequest.createFromCursor(song, 200, 300, 0);
        song.close();

        final SlinkImageLoader loader = new SlinkImageLoader(RuntimeEnvironment.getApplication(), cache);
        final ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        final SlinkImageLoader.ImageContainer hit = loader.loadImage(fits,
                new SlinkImageViewImageListener(view, 0, 0), null);
        assertTrue(hit.isComplete());
        assertSame(albumArt, ((BitmapDrawable) view.getDrawable()).getBitmap());
        // The listener stores the container in the view's tag.
        assertSame(hit, view.getTag());

        // Wider than the cached bounds: shown at once, not complete, and the view now tracks the
        // container of the full load.
        view.setImageDrawable(null);
        // Copies the request with width 301 and height 100. Width 301 exceeds the recorded 300, so
        // the cached entry cannot complete it, even though the height is well inside.
        final SlinkImageRequest wider = SlinkImageRequest.createFromRequest(fits, 301, 100, 0);
        final SlinkImageLoader.ImageContainer tooSmall = loader.loadImage(wider,
                new SlinkImageViewImageListener(view, 0, 0), null);
        assertFalse(tooSmall.isComplete());
        // The incomplete container holds no bitmap, though the view already shows the cached one.
        assertEquals(null, tooSmall.getBitmap());
        assertSame(tooSmall, view.getTag());
        assertSame(albumArt, ((BitmapDrawable) view.getDrawable()).getBitmap());
        // Cancels the pending full load so it does not outlive the test.
        tooSmall.cancelRequest();
    }
}
