/*
 * Holds application-wide logging switches and per-area log levels in mutable static fields. A
 * static block sets the defaults, and loadLogLevels may later override them from a
 * SharedPreferences file named LOG_FILENAME. If that file holds no general level, loadLogLevels
 * first copies an external LOG_FILENAME.xml into the app's shared_prefs directory. saveLogLevels
 * writes the current values back, keeping STRICT_MODE and the per-cloud keys that only live in the
 * preferences. Levels are LogLevel objects rather than ints, so holders such as CursorUtils keep a
 * reference and see later setValue calls.
 */
package com.bridatix.asp.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.StrictMode;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Holds the log levels and logging flags of the application.
 * <p/>
 * {@link #loadLogLevels(android.content.Context)} reads them from SharedPreferences, falling back to a copy of an
 * external {@link #LOG_FILENAME} file; {@link #saveLogLevels(android.content.Context)} writes them back.
 */
public class AspLogLevels {

    /**
     * Default to false in the static block and are overwritten by loadLogLevels only when the
     * preferences hold the key.
     */
    public static boolean BUGSENSE_LOGGING;
    public static boolean SAVE_LOG_ON_CRASH;
    public static boolean ASP_NATIVE_AGENT_LOG_ENABLE;

    /**
     * Each area gets its own mutable LogLevel object, so changing one area's level never affects
     * another.
     */
    public static LogLevel LOGLEVEL_GENERAL;
    public static LogLevel LOGLEVEL_VIEW;
    public static LogLevel LOGLEVEL_CACHE;
    public static LogLevel LOGLEVEL_TRANSPORT;
    public static LogLevel LOGLEVEL_BROADCAST;
    public static LogLevel LOGLEVEL_DWS;
    public static LogLevel LOGLEVEL_SYNC;
    public static LogLevel LOGLEVEL_CLOUD;
    public static LogLevel LOGLEVEL_MEDIA_PROVIDER;
    public static LogLevel LOGLEVEL_MEDIAPLAYER;
    public static LogLevel LOGLEVEL_DLNA;
    public static LogLevel LOGLEVEL_HTTPSERVER;
    public static LogLevel LOGLEVEL_HTTPINPUTSTREAM;
    public static LogLevel LOGLEVEL_NTS;
    public static LogLevel LOGLEVEL_VERSION;

    /**
     * Used both as the SharedPreferences name and as the base name of the external .xml file.
     */
    public static String LOG_FILENAME;
    private static final String TAG = "mfl_" + AspLogLevels.class.getSimpleName();

    static {
        AspLogLevels.BUGSENSE_LOGGING = false;
        AspLogLevels.SAVE_LOG_ON_CRASH= false;
        AspLogLevels.ASP_NATIVE_AGENT_LOG_ENABLE = false;

        // Starts at -1, which setValue can never store because it accepts only 2 to 7. It
        // therefore marks a value that was never loaded, and canLog(x) is true for any x of -1 or
        // more.
        AspLogLevels.LOGLEVEL_GENERAL = new LogLevel(-1);
        // The copy constructor takes GENERAL's level at this moment, which is -1. These are
        // independent objects, so a later change to GENERAL does not reach them.
        AspLogLevels.LOGLEVEL_VIEW = new LogLevel(LOGLEVEL_GENERAL);
        AspLogLevels.LOGLEVEL_CACHE = new LogLevel(LOGLEVEL_GENERAL);
        AspLogLevels.LOGLEVEL_TRANSPORT = new LogLevel(LOGLEVEL_GENERAL);
        AspLogLevels.LOGLEVEL_BROADCAST = new LogLevel(AspLogLevels.LOGLEVEL_GENERAL);
        AspLogLevels.LOGLEVEL_DWS = new LogLevel(AspLogLevels.LOGLEVEL_GENERAL);
        AspLogLevels.LOGLEVEL_MEDIA_PROVIDER = new LogLevel(AspLogLevels.LOGLEVEL_GENERAL);
        AspLogLevels.LOGLEVEL_SYNC = new LogLevel(AspLogLevels.LOGLEVEL_GENERAL);
        AspLogLevels.LOGLEVEL_CLOUD = new LogLevel(AspLogLevels.LOGLEVEL_GENERAL);
        AspLogLevels.LOGLEVEL_MEDIAPLAYER = new LogLevel(AspLogLevels.LOGLEVEL_GENERAL);
        AspLogLevels.LOGLEVEL_DLNA = new LogLevel(AspLogLevels.LOGLEVEL_GENERAL);
        AspLogLevels.LOGLEVEL_HTTPSERVER = new LogLevel(AspLogLevels.LOGLEVEL_GENERAL);
        AspLogLevels.LOGLEVEL_HTTPINPUTSTREAM = new LogLevel(AspLogLevels.LOGLEVEL_GENERAL);
        AspLogLevels.LOGLEVEL_NTS = new LogLevel(AspLogLevels.LOGLEVEL_GENERAL);
        AspLogLevels.LOGLEVEL_VERSION = new LogLevel(AspLogLevels.LOGLEVEL_GENERAL);

        // Yields the class's simple name, AspLogLevels.
        AspLogLevels.LOG_FILENAME = AspLogLevels.class.getSimpleName();
    }

    /**
     * @param context ,
     *                loads the {@link #LOG_FILENAME} SharedPreferences; if no levels are stored there, a {@link #LOG_FILENAME} .xml file on external storage is copied in first
     */
    public static void loadLogLevels(Context context) {
        // A stored LOGLEVEL_GENERAL of -1 or a missing key means no saved levels, and only then is
        // the external file consulted.
        SharedPreferences sp = context.getSharedPreferences(LOG_FILENAME, Context.MODE_PRIVATE);
        // check whether loading stock values, or whether they have been overwritten by, ex: saveLogLevels()
        if (sp == null || sp.getInt("LOGLEVEL_GENERAL", -1) == -1) {
            // The fallback file sits at the root of external storage with the LOG_FILENAME name
            // plus .xml.
            File f = new File(Environment.getExternalStorageDirectory(), LOG_FILENAME + ".xml");
            if (f.exists()) {
                try {
                    // copy the external file into the app's shared_prefs directory
                    File appDir = new File(context.getCacheDir(), "../shared_prefs");
                    // cacheDir/../shared_prefs resolves to the app's preferences directory. The
                    // copied file keeps its name, so it matches the LOG_FILENAME preferences.
                    Log.d(TAG, "loadLogLevels: using external: " + f.getAbsolutePath());
                    FileUtils.copyFileToDirectory(f, appDir);
                    // Fetched again after the copy so the read below uses the copied file rather
                    // than the empty preferences. A failed copy is ignored and the earlier
                    // instance is used.
                    sp = context.getSharedPreferences(LOG_FILENAME, Context.MODE_PRIVATE);
                } catch (IOException e) {
                    // ignored
                }
            }
            // With no preferences at all, the static defaults stay unchanged.
            if (sp == null) {
                return;
            }
        } else {
            Log.d(TAG, "loadLogLevels: loading: " + LOG_FILENAME);
        }

        // Each boolean falls back to its current value, so a missing key changes nothing.
        AspLogLevels.BUGSENSE_LOGGING = sp.getBoolean("BUGSENSE_LOGGING", AspLogLevels.BUGSENSE_LOGGING);
        AspLogLevels.SAVE_LOG_ON_CRASH = sp.getBoolean("SAVE_LOG_ON_CRASH", AspLogLevels.SAVE_LOG_ON_CRASH);
        AspLogLevels.ASP_NATIVE_AGENT_LOG_ENABLE = sp.getBoolean("ASP_NATIVE_AGENT_LOG_ENABLE", AspLogLevels.ASP_NATIVE_AGENT_LOG_ENABLE);
        // A missing key yields -1, which setValue ignores, so the current level stays. A stored 3
        // is applied, while a stored 9 is also ignored.
        AspLogLevels.LOGLEVEL_GENERAL.setValue(sp.getInt("LOGLEVEL_GENERAL", -1));
        AspLogLevels.LOGLEVEL_VIEW.setValue(sp.getInt("LOGLEVEL_VIEW", -1));
        AspLogLevels.LOGLEVEL_CACHE.setValue(sp.getInt("LOGLEVEL_CACHE", -1));
        AspLogLevels.LOGLEVEL_TRANSPORT.setValue(sp.getInt("LOGLEVEL_TRANSPORT", -1));
        AspLogLevels.LOGLEVEL_BROADCAST.setValue(sp.getInt("LOGLEVEL_BROADCAST", -1));
        AspLogLevels.LOGLEVEL_DWS.setValue(sp.getInt("LOGLEVEL_DWS", -1));
        AspLogLevels.LOGLEVEL_MEDIA_PROVIDER.setValue(sp.getInt("LOGLEVEL_MEDIA_PROVIDER", -1));
        AspLogLevels.LOGLEVEL_SYNC.setValue(sp.getInt("LOGLEVEL_SYNC", -1));
        AspLogLevels.LOGLEVEL_CLOUD.setValue(sp.getInt("LOGLEVEL_CLOUD", -1));
        AspLogLevels.LOGLEVEL_MEDIAPLAYER.setValue(sp.getInt("LOGLEVEL_MEDIAPLAYER", -1));
        AspLogLevels.LOGLEVEL_DLNA.setValue(sp.getInt("LOGLEVEL_DLNA", -1));
        AspLogLevels.LOGLEVEL_HTTPSERVER.setValue(sp.getInt("LOGLEVEL_HTTPSERVER", -1));
        AspLogLevels.LOGLEVEL_HTTPINPUTSTREAM.setValue(sp.getInt("LOGLEVEL_HTTPINPUTSTREAM", -1));
        AspLogLevels.LOGLEVEL_NTS.setValue(sp.getInt("LOGLEVEL_NTS", -1));

        // STRICT_MODE has no static field. It is only read here and preserved by saveLogLevels.
        boolean strictMode = sp.getBoolean("STRICT_MODE", false);
        if (strictMode) {
            // The thread policy applies to the thread that calls loadLogLevels, and the VM policy
            // applies process-wide. Both only log violations.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskWrites().detectNetwork()
                    .penaltyLog().build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
        }
    }

    /**
     * @param context saves the values within this class to the SharedPreferences named {@link #LOG_FILENAME}
     */
    public static void saveLogLevels(Context context) {
        // Writes every switch and level to the LOG_FILENAME preferences in one editor and commits
        // at the end.
        SharedPreferences sp = context.getSharedPreferences(LOG_FILENAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor se = sp.edit();

            se.putBoolean("BUGSENSE_LOGGING", AspLogLevels.BUGSENSE_LOGGING);
            se.putBoolean("SAVE_LOG_ON_CRASH", AspLogLevels.SAVE_LOG_ON_CRASH);
            se.putBoolean("ASP_NATIVE_AGENT_LOG_ENABLE", AspLogLevels.ASP_NATIVE_AGENT_LOG_ENABLE);
            // Rewrites STRICT_MODE with its already stored value, since nothing in this class
            // holds it.
            se.putBoolean("STRICT_MODE", sp.getBoolean("STRICT_MODE", false));

            // Levels are written as they are, so a still-unset -1 is stored. On the next load that
            // -1 sends loadLogLevels down the external-file path again.
            se.putInt("LOGLEVEL_GENERAL", LOGLEVEL_GENERAL.value());
            se.putInt("LOGLEVEL_VIEW", LOGLEVEL_VIEW.value());
            se.putInt("LOGLEVEL_CACHE", LOGLEVEL_CACHE.value());
            se.putInt("LOGLEVEL_TRANSPORT", LOGLEVEL_TRANSPORT.value());
            se.putInt("LOGLEVEL_BROADCAST", LOGLEVEL_BROADCAST.value());
            se.putInt("LOGLEVEL_DWS", LOGLEVEL_DWS.value());
            se.putInt("LOGLEVEL_MEDIA_PROVIDER", LOGLEVEL_MEDIA_PROVIDER.value());
            se.putInt("LOGLEVEL_SYNC", LOGLEVEL_SYNC.value());
            se.putInt("LOGLEVEL_CLOUD", LOGLEVEL_CLOUD.value());
            se.putInt("LOGLEVEL_MEDIAPLAYER", LOGLEVEL_MEDIAPLAYER.value());
            se.putInt("LOGLEVEL_DLNA", LOGLEVEL_DLNA.value());
            se.putInt("LOGLEVEL_HTTPSERVER", LOGLEVEL_HTTPSERVER.value());
            se.putInt("LOGLEVEL_HTTPINPUTSTREAM", LOGLEVEL_HTTPINPUTSTREAM.value());
            se.putInt("LOGLEVEL_NTS", LOGLEVEL_NTS.value());

            // use existing or default
            String[] cloudPrefs = {"SugarSyncLogLevel.LOGLEVEL",
                    "NDriveLogLevel.LOGLEVEL",
                    "DROP_BOX_LogLevel.LOGLEVEL",
                    "SKY_DRIVE_LogLevel.LOGLEVEL",
                    "V_DISK_LogLevel.LOGLEVEL",
                    "BAIDU_LogLevel.LOGLEVEL",
            };
            // Keeps each cloud key's existing value. A key not yet present is seeded with
            // LOGLEVEL_CLOUD's current value.
            for (String prefName : cloudPrefs) {
                se.putInt(prefName, sp.getInt(prefName, LOGLEVEL_CLOUD.value()));
            }
            // commit writes synchronously before returning.
            se.commit();
        }
    }

    /**
     * A mutable threshold shared by reference between this class and the code that logs against
     * it.
     */
    static public class LogLevel {

        private int level;

        public LogLevel(LogLevel copy) {
            this.level = copy.level;
        }

        public LogLevel(int level) {
            this.level = level;
        }

        public int value() {
            return level;
        }

        /**
         * True when the requested level is at or above the threshold. With a threshold of 4,
         * canLog(3) is false and canLog(5) is true.
         */
        public boolean canLog(int expectedLevel) {
            return expectedLevel >= level;
        }

        /**
         * @param level 2-7, other values are ignored
         */
        public void setValue(final int level) {
            // Values outside 2 to 7, such as -1, 0 or 8, leave the current level untouched. That
            // is why loadLogLevels can pass -1 for missing keys.
            if (level >= 2 && level <= 7) {
                this.level = level;
            }
        }
    }
}
