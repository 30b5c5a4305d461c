/*
 * Contract for handlers that return a Bundle result for a method call.
 */
package com.bridatix.asp.datamodel.calls;

import android.content.Context;
import android.os.Bundle;

public interface CallHandler {
    boolean isAsync();
    Bundle call(final Context context, final String method, final Bundle extras);
}
