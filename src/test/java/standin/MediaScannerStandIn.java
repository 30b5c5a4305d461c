/*
 * STAND-IN for the system's media scanner behind MediaScannerConnection.scanFile (a Robolectric shadow;
 * Robolectric's own only records the paths and never calls back): each file goes into the media store
 * stand-in, as the scanner would put it, and the caller is told its uri. Install: @Config(shadows =
 * MediaScannerStandIn.class), with the media store stand-in set up.
 */
package standin;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/**
 * scanFile first lets Robolectric's own shadow record the paths, so its recorded-path queries
 * still work. It then handles each path in order, adding the file to MediaStoreStandIn and
 * reporting that uri to the callback. Everything happens synchronously on the caller's thread
 * before scanFile returns. With a null callback the files are still added but nobody is told, and
 * mimeTypes are only passed on to the parent shadow.
 */
@Implements(MediaScannerConnection.class)
public class MediaScannerStandIn extends ShadowMediaScannerConnection {

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes, MediaScannerConnection.OnScanCompletedListener callback) {
        ShadowMediaScannerConnection.scanFile(context, paths, mimeTypes, callback);
        for (String path : paths) {
            android.net.Uri uri = MediaStoreStandIn.scan(context, new File(path));
            if (callback != null) {
                callback.onScanCompleted(path, uri);
            }
        }
    }
}
