/*
 * Static helpers that read device facts from system properties, from the SIM through
 * TelephonyManager and from this package's PackageManager entry, and build Samsung Apps and Google
 * Play links from them. encode and encodeParam make query values safe, and getSamsungAppsUpdateUrl
 * joins those values with the model, MCC, MNC, CSC and SDK level. The readers do not throw on
 * missing data: each falls back to "", 0 or null and logs the failure. The carrier code and the
 * operator code are both the CSC.
 */
package com.sec.pcw.hybrid.update;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;

import com.samsung.android.sdk.samsunglink.R;
import com.sec.pcw.util.DebugLog;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * Operator, carrier and version facts of this device, and the market links built from them.
 */
public final class OperatorInfo {
    private static final String LOG_TAG = "mfl_OperatorInfo";

    private OperatorInfo() {
    }

    /**
     * UTF-8 URL encoding for a query value, with spaces as %20.
     */
    public static String encode(String value) {
        try {
            // A literal "+" in the value is already encoded as %2B, so the replace only rewrites
            // the "+" that URLEncoder writes for a space; for example, "Galaxy S5" gives
            // "Galaxy%20S5". UTF-8 is a charset every Java runtime must support, so the catch that
            // returns the raw value is not expected to run.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Like encode, but a null value gives "".
     */
    public static String encodeParam(String value) {
        return value == null ? "" : encode(value);
    }

    /**
     * The sales code (CSC) of the device, "" when the property is not set.
     */
    public static String getCsc() {
        return SystemProperties.get("ro.csc.sales_code", "");
    }

    public static String getCarrierCode() {
        return getCsc();
    }

    public static String getOperatorCode() {
        return getCsc();
    }

    /**
     * Name of the network operator the phone is registered with, "" when none.
     */
    public static String getOperatorName() {
        return SystemProperties.get("gsm.operator.alpha", "");
    }

    /**
     * Upper case letters and digits only, e.g. "AT&T" gives "ATT"; null gives "".
     */
    public static String normalizeOperator(String name) {
        // Locale.US keeps the upper-casing the same whatever the device locale; under a Turkish
        // locale, "i" would become a dotted capital that the filter would then drop.
        return name == null ? "" : name.toUpperCase(Locale.US).replaceAll("[^A-Z0-9]", "");
    }

    /**
     * A missing telephony service and a null SIM operator both become "", so getMcc and getMnc
     * never see null.
     */
    private static String getSimOperator(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm == null ? null : tm.getSimOperator();
        return operator == null ? "" : operator;
    }

    /**
     * Mobile country code of the SIM (first 3 digits of its operator), "" without SIM.
     */
    public static String getMcc(Context context) {
        String operator = getSimOperator(context);
        // An MCC is three digits, so anything shorter gives ""; for example, "45005" gives "450".
        return operator.length() >= 3 ? operator.substring(0, 3) : "";
    }

    public static String getMnc(Context context) {
        String operator = getSimOperator(context);
        // Everything after the first three characters: "45005" gives "05", and three or fewer
        // characters give "".
        return operator.length() > 3 ? operator.substring(3) : "";
    }

    public static Uri getGooglePlayUri(Context context) {
        // The link always points at this package's own details page, never at any other package.
        return Uri.parse("market://details?id=" + context.getPackageName());
    }

    /**
     * versionName of this package, null when it can't be read.
     */
    public static String getHybridVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.logError(LOG_TAG, "::getHybridVersion: " + e);
            return null;
        }
    }

    /**
     * versionCode of this package, 0 when it can't be read.
     */
    public static int getLocalVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.logError(LOG_TAG, "::getLocalVersionCode: " + e);
            return 0;
        }
    }

    /**
     * The Samsung Apps update check for packageName at its installed version, for this model,
     * operator and SDK level.
     */
    public static URL getSamsungAppsUpdateUrl(Context context, String packageName) throws MalformedURLException {
        // versionCode stays 0 when packageName is not installed, so the URL is still built, with
        // "<package>@0".
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.logError(LOG_TAG, "::getSamsungAppsUpdateUrl: " + e);
        }
        // The base comes from the samsungapps_url string resource and the query is appended to it
        // as is. Only text values go through encodeParam; the "@" and the int SDK level are
        // written raw. getMcc and getMnc return "" at worst, giving "mcc=&mnc=".
        return new URL(context.getString(R.string.samsungapps_url) + "?appInfo=" + encodeParam(packageName) + "@" + versionCode
                + "&deviceId=" + encodeParam(Build.MODEL) + "&mcc=" + encodeParam(getMcc(context)) + "&mnc=" + encodeParam(getMnc(context))
                + "&csc=" + encodeParam(getCsc()) + "&openApi=" + Build.VERSION.SDK_INT);
    }

    /**
     * Opens the Samsung Apps page of packageName. False when it can't be started.
     */
    public static boolean launchSamsungAppsUpdate(Context context, String packageName) {
        Intent intent = new Intent();
        // The explicit class name targets the Samsung Apps main activity directly; when that app
        // is absent, startActivity throws ActivityNotFoundException, which the catch turns into
        // false.
        intent.setClassName("com.sec.android.app.samsungapps", "com.sec.android.app.samsungapps.Main");
        intent.setData(Uri.parse("samsungapps://ProductDetail/" + packageName));
        intent.putExtra("directcall", true);
        // NEW_TASK is needed when context is not an Activity, for example an application or
        // service context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            DebugLog.logError(LOG_TAG, "::launchSamsungAppsUpdate: " + e);
            return false;
        }
    }
}
