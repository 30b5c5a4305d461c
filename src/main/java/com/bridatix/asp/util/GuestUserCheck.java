package com.bridatix.asp.util;

import android.content.Context;
import android.os.UserManager;

/*
 * Utils for devices with multiple users
 */
public final class GuestUserCheck {
    /**
     * True when the device does not support multiple users, or when the current user handle is 0,
     * the Android system user. If the handle lookup fails it yields -1, so the result is false on
     * multi-user devices.
     */
    public static boolean isPrimaryUser(Context context) {
        return (!hasMultipleUsers() || getUserHandle(context) == 0);
    }

    private static boolean hasMultipleUsers() {
        boolean result = false;

        // we want this method to not throw NoSuchMethodErrors
        try {
            if (UserManager.supportsMultipleUsers()) {
                result = true;
            }
        } catch (Exception | Error e) {
        }

        return result;
    }


    private static int getUserHandle(Context context) {
        int id = -1;

        // we want this method to not throw NoSuchMethodErrors
        try {
            UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
            // getUserHandle is called by reflection. A failure leaves id at -1.
            id = (Integer) UserManager.class.getMethod("getUserHandle").invoke(userManager);
        } catch (Exception | Error e) {
        }

        return id;
    }
}
