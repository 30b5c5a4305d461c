/*
 * Holds the MediaStore Files content URI for the external volume.
 */
package com.bridatix.asp.util;

import android.net.Uri;
import android.provider.MediaStore;

public final class MediaUris {
    public static final Uri FILES_URI = MediaStore.Files.getContentUri("external");
}
