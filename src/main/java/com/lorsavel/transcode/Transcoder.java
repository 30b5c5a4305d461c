package com.lorsavel.transcode;

import android.os.Build;

import com.sec.pcw.util.DebugLog;

import java.io.File;

/**
 * The Transcoder class is an adapter for importing and invoking native
 * methods in libtranscoder_client
 */
public class Transcoder {

    /**
     * The native methods bind only after loadNativeLibrary has returned 0. Calling them earlier
     * throws UnsatisfiedLinkError.
     */
    public native int create();

    public native int getTranscodingBlockSize();

    public native int getTranscodingCurOffset();

    public native int getTranscodingPercent();

    public native int getTranscodingTotalSize();

    public native int release();

    public native int seek(int i, int j);

    public native int setParam(int i, int j, int k, int l, String s, String t);

    public native int start();

    public native int stop();


    /**
     * Static native library loader which checks Android API version and loads the
     * respective native library.
     *
     * @return 0 if the libraries were loaded, -1 otherwise
     */
    public static int loadNativeLibrary() {

        // check if the transcoder native library exists
        File transcoder = new File("/system/lib/libtranscoder_client.so");
        // Only this fixed path is checked. If the file is absent, nothing is loaded and the method
        // returns -1.
        if (!transcoder.exists()) {
            DebugLog.logError("Transcoder", ">>>>>>Transcoder NOT Found!");
        } else {
            DebugLog.logDebug("Transcoder", ">>>>>>Transcoder Found! Now trying to load...");

            // load the libraries according to the installed Android API Level
            try {
                // Each group of API levels has its own JNI library. Levels outside 14 to 23 return
                // -1 before transcoder_client is loaded.
                switch (Build.VERSION.SDK_INT) {
                    case Build.VERSION_CODES.ICE_CREAM_SANDWICH:
                    case Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1:
                    case Build.VERSION_CODES.JELLY_BEAN:
                    case Build.VERSION_CODES.JELLY_BEAN_MR1:
                        System.loadLibrary("SLPF_transcoder_jni");
                        break;
                    case Build.VERSION_CODES.JELLY_BEAN_MR2:
                        System.loadLibrary("SLPF_transcoder_jni_jb2");
                        break;
                    case Build.VERSION_CODES.KITKAT:
                        System.loadLibrary("SLPF_transcoder_jni_kk");
                        break;
                    case Build.VERSION_CODES.LOLLIPOP:
                    case Build.VERSION_CODES.LOLLIPOP_MR1:
                    case Build.VERSION_CODES.M:
                        System.loadLibrary("SLPF_transcoder_jni_ll");
                        break;
                    default:
                        DebugLog.logError("Transcoder", ">>>>>>Transcoder Not Supported on this Android version!");
                        return -1;
                }

                // finally load the transcoder native library
                System.loadLibrary("transcoder_client");
                return 0;

            } catch (UnsatisfiedLinkError e) {
                // A failure in either load ends up here and returns -1. If only the second load
                // failed, the first library stays loaded.
                DebugLog.logErrorWithThrowable("Transcoder", "::could not load Transcoder library: "+e.getMessage(), e);
            }
        }

        // failed to load Transcoder library
        return -1;
    }
}
