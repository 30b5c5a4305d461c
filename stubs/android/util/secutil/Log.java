package android.util.secutil;

/**
 * Stand-in for the vendor's secure log (android.util.secutil.Log), which stock Android lacks.
 * It forwards to android.util.Log with the same signatures; only the members the app calls.
 */
public final class Log {

    private Log() {
    }

    public static int v(String tag, String msg) {
        return android.util.Log.v(tag, msg);
    }

    public static int d(String tag, String msg) {
        return android.util.Log.d(tag, msg);
    }

    public static int e(String tag, String msg, Throwable tr) {
        return android.util.Log.e(tag, msg, tr);
    }
}
