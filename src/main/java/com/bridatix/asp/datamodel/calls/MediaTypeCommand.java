/*
 * Takes a call whose method string is itself a numeric media type and reports that type to the
 * shared StatsManager; it returns no result, and isAsync returns true.
 */
package com.bridatix.asp.datamodel.calls;

import android.content.Context;
import android.os.Bundle;

import com.bridatix.asp.services.StatsManager;

public final class MediaTypeCommand implements CallHandler {
    @Override
    public Bundle call(Context context, String method, Bundle extras) {
        int mediaType;
        try {
            // A non-numeric method such as "abc" becomes an IllegalArgumentException that keeps
            // the parse error as its cause.
            mediaType = Integer.parseInt(method);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid mediaType " + method, e);
        }
        StatsManager.getInstance(context).reportStats(mediaType, true);

        return null;
    }

    @Override
    public boolean isAsync() {
        return true;
    }
}
