/*
 * Base for tables that cache a mapping from a key to a local integer id. query fills in a default
 * group-by and sort order and expands a "*" in the projection into the table's own columns before
 * delegating. Ids are stored in a per-data-source HashMap when the query context carries a data
 * source, and otherwise in an LruCache sized by the subclass. restoreState copies a saved map into
 * the LRU cache.
 */
package com.bridatix.asp.datamodel;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.LruCache;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

abstract class LruCachedTable<T> extends DupAwareDataModel {
    
    protected abstract int getCacheCapacity();

    protected abstract String[] getProjection2(BaseDataModel.QueryContext ctxt);

    protected abstract String getDefaultGroupBy();

    protected String getDefaultSortOrder() {
        return null;
    }

    /**
     * Holds ids that are not tied to a data source; its size comes from getCacheCapacity when the
     * instance is built.
     */
    private final LruCache<T, Integer> cache = new LruCache<T, Integer>(getCacheCapacity());

    protected LruCachedTable() {
    }

    @Override
    public Cursor query(BaseDataModel.QueryContext ctxt, String[] projection, String selection, String[] selectionArgs, String having, String groupBy, String sortOrder, String limit, long seqNum) {
        // Null or empty arguments fall back to the table defaults; the default sort order stays
        // null unless a subclass overrides it.
        if (StringUtils.isEmpty(groupBy)) {
            groupBy = getDefaultGroupBy();
        }
        if (StringUtils.isEmpty(sortOrder)) {
            sortOrder = getDefaultSortOrder();
        }
        if (projection == null) {
            projection = getProjection2(ctxt);
        } else {
            // Only the first "*" is expanded; any later ones pass through unchanged.
            final int indexOf = ArrayUtils.indexOf(projection, "*");
            if (indexOf >= 0) {
                // expand "*" in place into the table's own projection
                final String[] projection2 = getProjection2(ctxt);
                // Example: {"a","*","b"} with own columns {"x","y"} gives length 3-1+2=4 and the
                // result {"a","x","y","b"}.
                final String[] tmp = new String[projection.length - 1 + projection2.length];
                if (indexOf > 0) {
                    System.arraycopy(projection, 0, tmp, 0, indexOf);
                }
                System.arraycopy(projection2, 0, tmp, indexOf, projection2.length);
                if (indexOf < (projection.length - 1)) {
                    System.arraycopy(projection, indexOf + 1, tmp, indexOf + projection2.length, projection.length - indexOf - 1);
                }
                projection = tmp;
            }
        }
        return super.query(ctxt, projection, selection, selectionArgs, having, groupBy, sortOrder, limit, seqNum);
    }

    private static final String[] ALBUM_PROJECTION = { "local_source_album_id" };
    @Override
    protected final String[] getRequiredColumns() {
        return ALBUM_PROJECTION;
    }

    protected final Integer getCachedId(BaseDataModel.QueryContext ctxt, T key) {
        Integer localId = cache.get(key);
        // The LRU cache is checked first, then the data source's map.
        if ((localId == null) && (ctxt.dataSource != null)) {
            @SuppressWarnings("unchecked")
            final HashMap<T, Integer> map = (HashMap<T, Integer>) ctxt.dataSource.getState(this);
            if (map != null) {
                localId = map.get(key);
            }
        }
        return localId;
    }

    protected final void putCachedId(BaseDataModel.QueryContext ctxt, T key, Integer val) {
        if (ctxt.dataSource != null) {
            @SuppressWarnings("unchecked")
            HashMap<T, Integer> map = (HashMap<T, Integer>) ctxt.dataSource.getState(this);
            // The first id stored for this data source creates the map and registers it with this
            // table as the key.
            if (map == null) {
                map = new HashMap<T, Integer>();
                ctxt.dataSource.putState(this, map);
            }
            map.put(key, val);
        } else {
            cache.put(key, val);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void restoreState(final ASPMediaStoreProvider provider, final SQLiteDatabase db, final Object state) {
        // The state must be the HashMap built by putCachedId; its entries are merged into the LRU
        // cache and overwrite any with the same key.
        for (Map.Entry<T,Integer> entry : ((HashMap<T, Integer>) state).entrySet()) {
            cache.put(entry.getKey(), entry.getValue());
        }
    }

    protected final int cacheSize() {
        return cache.size();
    }

    protected final void evict(T key) {
        cache.remove(key);
    }
}
