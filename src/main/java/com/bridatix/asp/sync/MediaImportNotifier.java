package com.bridatix.asp.sync;

import android.content.Context;

import com.bridatix.asp.common.datamodel.ASPMediaStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tells observers of the media tables that background processing (such as reverse geolocation)
 * changed media rows. Registered in the ServiceRegistry when the application starts.
 */
public class MediaImportNotifier {
    private static final Logger LOG = LoggerFactory.getLogger(MediaImportNotifier.class);

    private final Context context;

    public MediaImportNotifier(Context context) {
        // Keeping the application context rather than the caller's means this notifier never holds
        // an activity or service alive.
        this.context = context.getApplicationContext();
    }

    public void notifyChange() {
        LOG.trace("::notifyChange()");
        // With a null observer, no registered observer is excluded from the notification, and
        // observers of descendant URIs that asked for descendants are notified too.
        context.getContentResolver().notifyChange(ASPMediaStore.Files.CONTENT_URI, null);
    }
}
