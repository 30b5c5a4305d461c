/*
 * Reaches an Environment method by reflection to get the secondary SD storage directory.
 */
package com.bridatix.storage;

import android.os.Environment;
import android.util.Log;

import com.bridatix.asp.common.util.AspLogLevels;
import com.sec.pcw.util.DebugLog;

import java.io.File;

public final class MflEnvironment {
    private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_GENERAL;
    
    public static File getExternalStorageSdDirectory() {
        // Any failure to find or invoke the method is logged when the level allows warnings, then
        // reported as NoSuchMethodError. Callers must therefore handle that error, not a null.
        try {
            return (File) Environment.class.getMethod(
                    "getExternalStorageDirectorySd").invoke(null);
        }
        catch (Exception e) {
            if (logLevel.value() <= Log.WARN) {
            	DebugLog.logWarningWithThrowable("mfl_MFLEnvironment", 
                            "::getExternalStorageDirectorySd:" +
                            "failed to invoke method android.os.Environment.getExternalStorageDirectorySd", e);
            }
        }
        throw new NoSuchMethodError("android.os.Environment.getExternalStorageDirectorySd");
    }
}
