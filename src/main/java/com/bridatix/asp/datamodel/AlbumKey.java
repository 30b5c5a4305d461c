/*
 * Composite cache key that pairs an album key with an album-artist key and compares them by value,
 * so two instances built from the same strings find the same cache entry.
 */
package com.bridatix.asp.datamodel;

import org.apache.commons.lang3.ObjectUtils;

final class AlbumKey {
    public String albumKey;
    public String albumArtistKey;

    @Override
    public final int hashCode() {
        // Null parts count as 0 and the two hashes are XORed. Equal strings in both fields
        // therefore give 0, and equals still tells such keys apart.
        return (albumKey != null ? albumKey.hashCode() : 0)
                ^ (albumArtistKey != null ? albumArtistKey.hashCode() : 0);
    }

    @Override
    public final boolean equals(Object o) {
        boolean result = (this == o);
        if (!result && (o != null) && (o.getClass() == getClass())) {
            AlbumKey other = (AlbumKey) o;
            result = ObjectUtils.equals(other.albumKey, albumKey)
                    && ObjectUtils.equals(other.albumArtistKey, albumArtistKey);
        }
        return result;
    }
}
