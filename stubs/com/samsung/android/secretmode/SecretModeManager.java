package com.samsung.android.secretmode;

import android.content.Context;

/**
 * Stand-in for the vendor's secret (private) mode manager, which stock Android lacks.
 * Stock devices have no secret folder, so there is none to report.
 */
public class SecretModeManager {

    public static String getSecretDir(Context context) {
        return null;
    }
}
