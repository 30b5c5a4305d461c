/*
 * Returns a process-wide int under method_result, set through static setValue and cleared by
 * reset.
 */
package com.bridatix.asp.datamodel.calls;

import android.content.Context;
import android.os.Bundle;

public final class IntegerStateCallHandler implements CallHandler {

    /**
     * Static, so every instance and every caller shares one value; it reads 0 until setValue is
     * called and again after reset.
     */
    private static int value;

    public static void setValue(int value) {
        IntegerStateCallHandler.value = value;
    }

    public static void reset() {
        IntegerStateCallHandler.value = 0;
    }

    @Override
    public boolean isAsync() {
        return false;
    }

    @Override
    public Bundle call(final Context context, final String method, final Bundle extras) {
        final Bundle result = new Bundle();
        result.putInt("method_result", value);
        return result;
    }
}
