/*
 * Collects static helpers that broadcast media-location and initial-sync events to another app,
 * probe installed packages and a stored preference, start a proxy service, turn an implicit
 * service intent into an explicit one, and check or request Android runtime permissions. Most
 * methods reach the application context through ServiceRegistry.getService(ASPApplication.class),
 * so that service must be registered before they run. Permission requests come in two forms:
 * requestMissingPermissions asks the platform directly, while sendPermissionRequest starts a
 * separate permission activity and waits for its answer on a one-shot local broadcast, which it
 * routes to a PermissionResultListener.
 */
package com.bridatix.asp.util;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.datamodel.Device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AspCommonUtils
{

    /**
     * Callbacks fired by the receiver in sendPermissionRequest; for each result broadcast
     * onPermissionsResult comes first, then exactly one of the other four methods, chosen by the
     * request code and the all-granted flag.
     */
    public interface PermissionResultListener
    {
        void onPermissionsResult(String[] permissions);

        void onPermissionsGranted(String[] permissions);

        /**
         * Receives only the permissions still ungranted when the result arrives, plus the request
         * code the permission activity reported.
         */
        void onPermissionsDenied(String[] permissions, int requestCode);

        void onSettingDismissed(int settingDismissResult);

        void onRequestAborted();
    }

    private static final Logger logger = LoggerFactory.getLogger(AspCommonUtils.class);

    /**
     * Sends the media IDs and provider URI as extras of one broadcast; nothing is sent when the
     * list is empty, the URI is null or no ASPApplication is registered. mIDs must not be null,
     * since isEmpty is called on it first. Failures while sending are logged and swallowed, so the
     * caller gets no signal either way.
     */
    public static void notifySFinderMediaLocation(Uri providerUri, ArrayList<Integer> mIDs)
    {
        if (!mIDs.isEmpty() && null != providerUri)
        {
            final Intent locationUpdateClient = new Intent("com.samsung.android.app.galaxyfinder.tag.media_location_update_action");
            final Bundle extra = new Bundle();
            extra.putString("media_provider_uri", providerUri.toString());
            extra.putIntegerArrayList("media_ids", mIDs);
            locationUpdateClient.putExtras(extra);
            try
            {
                ASPApplication ctx = ServiceRegistry.getService(ASPApplication.class);
                if (null != ctx)
                {
                    ctx.getApplicationContext().sendBroadcast(locationUpdateClient);
                    logger.debug("::notifySFinder() sendBroadcast MEDIA_IDS:{} bundle:{} intent:{}", mIDs, extra, locationUpdateClient);
                }
            }
            catch (Exception e)
            {
                logger.error("sendBroadcast to SFinder failed.", e);
            }
        }
    }

    /**
     * Returns true only when the broadcast was handed to sendBroadcast; it returns false when no
     * ASPApplication is registered or sending throws. device must be non-null because its fields
     * are read before the try block.
     */
    public static boolean notifyInitialSyncComplete(Device device)
    {
        final Intent locationInitialSyncCompleteClient =
            new Intent("com.samsung.android.app.galaxyfinder.tag.initial_sync_complete_action");
        final Bundle extra = new Bundle();
        extra.putInt("device_id", device.getId());
        extra.putString("device_display_name", device.getName());
        extra.putString("package_name", "com.samsung.android.sdk.samsunglink");
        locationInitialSyncCompleteClient.putExtras(extra);
        try
        {
            ASPApplication ctx = ServiceRegistry.getService(ASPApplication.class);
            if (null != ctx)
            {
                ctx.getApplicationContext().sendBroadcast(locationInitialSyncCompleteClient);
                logger.debug("::notifyInitialSync() sendBroadcast deviceId:{} display_name:{}", device.getId() ,device.getName());
                return true;
            }
        }
        catch (Exception e)
        {
            logger.error("sendBroadcast to SFinder failed.", e);
        }
        return false;
    }

    /**
     * Reports whether the package manager knows the fixed package name; a missing package and an
     * unregistered ASPApplication both give false.
     */
    public static boolean isSlinkUIAppInstalled2()
    {
        boolean isExist = false;

        ASPApplication ctx = null;
        try
        {
            ctx = ServiceRegistry.getService(ASPApplication.class);
            if (null != ctx)
            {
                PackageInfo info = ctx.getPackageManager().getPackageInfo("com.sec.pcw", 0);

                if (null != info)
                {
                    isExist = true;
                }
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }

        if (true == isExist)
        {
            logger.trace("::isSlinkUIAppInstalled() return true.");
            return true;
        }

        logger.trace("::isSlinkUIAppInstalled() returns false.");

        return isExist;
    }

    /**
     * Reads a boolean under ASPApplication.reverseGeoSupportPrefKey from the private preferences
     * file, defaulting to false when the key was never written. The ASPApplication lookup is
     * dereferenced directly, so it must be registered.
     */
    public static boolean shouldStartReverseGeoLocationService2()
    {
        ASPApplication app = ServiceRegistry.getService(ASPApplication.class);
        SharedPreferences perf = app.getSharedPreferences("slpf_pref_20", Context.MODE_PRIVATE);
        if (perf.getBoolean(ASPApplication.reverseGeoSupportPrefKey, false))
        {
            logger.trace("::shouldStartReverseGeoLocationService() - return true");
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * GET_META_DATA only shapes the returned info; any installed package with that name gives true
     * and NameNotFoundException gives false.
     */
    private static boolean isPackageExisted(String targetPackage)
    {
        PackageManager pm = ServiceRegistry.getService(ASPApplication.class).getPackageManager();
        try
        {
            PackageInfo info = pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
            logger.trace("::isPackageExisted() - targetPackage:{} returns true", info.packageName);
            return true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }

        logger.trace("::isPackageExisted() - targetPackage:{} returns false", targetPackage);
        return false;
    }

    /**
     * Prefers the standalone proxy package; when it is absent on API 23 or later the same action
     * is started inside the SDK package instead, and below API 23 only a log line is written. Both
     * branches make the intent explicit with setPackage, because implicit service intents are
     * refused from API 21 on.
     */
    public static void startNTSCProxyService2(final Context context)
    {
        logger.trace("::startNTSCProxyService()");

        if (isPackageExisted("com.sec.msc.nts.android.proxy"))
        {
            Intent intent = new Intent("com.sec.msc.nts.android.proxy.NTSCProxyService");
            intent.setPackage("com.sec.msc.nts.android.proxy");
            context.startService(intent);
            logger.debug("::startNTSCProxyService: start Independent Proxy service com.sec.msc.nts.android.proxy");
        }
        else if (AspCommonUtils.isMarshmallowOrLater())
        {
            Intent intent = new Intent("com.sec.msc.nts.android.proxy.NTSCProxyService");
            intent.setPackage("com.samsung.android.sdk.samsunglink");
            context.startService(intent);
            logger.debug("::startNTSCProxyService: start Integrated Proxy service com.sec.msc.nts.proxy");
        }
        else
        {
            Log.i("mfl_sdk_AspCommonUtils", "::startNTSCProxyService() - No Proxy package installed : com.sec.msc.nts.android.proxy");
        }
    }

    /**
     * An empty array returns false, not true: {} gives false, {0, 0} gives true, and {0, 3} stops
     * at 3 and gives false. A null array throws.
     */
    public static boolean areAllZero(int[] values) {
        boolean areAllZero = false;

        if (values.length > 0) {
            areAllZero = true;
            for (int value : values) {
                if (value != 0) {
                    areAllZero = false;
                    break;
                }
            }
        }

        return areAllZero;
    }


    /**
     * Succeeds only when exactly one service matches; zero or several matches log an error and
     * return null. The copy keeps the action, data and extras of the original, and setComponent
     * pins it to the single match.
     */
    public static Intent createExplicitFromImplicitIntent2(final Context context, final Intent implicitIntent)
    {
        Intent explicitIntent = null;

        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);
        if (resolveInfo == null || resolveInfo.size() != 1)
        {
            logger.error("::createExplicitFromImplicitIntent() - Failed to start service:" + implicitIntent);
            return null;
        }

        ResolveInfo serviceInfo = resolveInfo.get(0);
        String packageName = serviceInfo.serviceInfo.packageName;
        String className = serviceInfo.serviceInfo.name;
        ComponentName component = new ComponentName(packageName, className);

        explicitIntent = new Intent(implicitIntent);
        explicitIntent.setComponent(component);

        return explicitIntent;
    }

    public static boolean isMarshmallowOrLater()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }


    /**
     * Asks the platform for just the permissions not yet granted and returns whether any were
     * missing; when all are granted nothing is requested and false comes back. The answer arrives
     * later in the activity's onRequestPermissionsResult with request code 0 or 1.
     */
    public static boolean requestMissingPermissions(Activity activity, String[] permissionsArray)
    {
        List<String> permissionsToRequest = new ArrayList<String>();
        boolean shouldProvideRationale = false;
        boolean askPermission =  false;
        for (String permission : permissionsArray)
        {
            if (ContextCompat.checkSelfPermission(activity.getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED)
            {
                permissionsToRequest.add(permission);
                askPermission = true;
            }

            // The rationale flag sticks once any permission in the array, granted or not, reports
            // that a rationale should be shown; later false answers do not clear it.
            shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) ? true : shouldProvideRationale;
        }

        Log.d("mfl_sdk_AspCommonUtils", "--## AspCommonUtils::isRequestPermission::permissions:" + Arrays.toString(permissionsToRequest.toArray()));
        Log.d("mfl_sdk_AspCommonUtils", "--## AspCommonUtils::isRequestPermission::askPermission:" + askPermission);

        Log.d("mfl_sdk_AspCommonUtils", "--## AspCommonUtils::isRequestPermission::shouldShowPermissionRationale:" + shouldProvideRationale);

        if (!permissionsToRequest.isEmpty()) {
            String[] permissions = permissionsToRequest.toArray(new String[permissionsToRequest.size()]);
            // Code 0 marks a request where at least one rationale was due and code 1 one where
            // none was, so the result handler can tell the two apart.
            if (shouldProvideRationale)
            {
                ActivityCompat.requestPermissions(activity, permissions, 0);

            }
            else
            {
                ActivityCompat.requestPermissions(activity, permissions, 1);
            }
        }

        return askPermission;
    }

    /**
     * Requests the six permissions listed here, location included, through
     * requestMissingPermissions and passes on its return value.
     */
    public static boolean requestAppPermissions(Activity activity)
    {
        List<String> permissionsList = new ArrayList<String>();
        permissionsList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissionsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        permissionsList.add(Manifest.permission.READ_PHONE_STATE);
        permissionsList.add(Manifest.permission.MANAGE_ACCOUNTS);
        permissionsList.add(Manifest.permission.GET_ACCOUNTS);
        String[] permissions = permissionsList.toArray(new String[permissionsList.size()]);

        return requestMissingPermissions(activity, permissions);
    }

    /**
     * Below API 23 permissions are granted at install time, so true is returned without checking.
     * From API 23 on, all five of storage read and write, both account permissions and phone state
     * must be granted; location is checked separately by isLocationPermissionAvailable.
     */
    public static boolean isRequiredPermissionAvailable()
    {

        if (!isMarshmallowOrLater())
        {
            return true;
        }

        // Check Storage, Contacts and Phone permissions
        ASPApplication asp = ServiceRegistry.getService(ASPApplication.class);
        if (ContextCompat.checkSelfPermission(asp.getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(asp.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(asp.getApplicationContext(), Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(asp.getApplicationContext(), Manifest.permission.MANAGE_ACCOUNTS) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(asp.getApplicationContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
        {
            return true;
        }

        logger.trace("::isRequiredPermissionAvailable - false");
        return false;
    }

    /**
     * Same version rule as isRequiredPermissionAvailable, applied to ACCESS_FINE_LOCATION alone;
     * needs ASPApplication registered on API 23 and later.
     */
    public static boolean isLocationPermissionAvailable()
    {
        if ( ! isMarshmallowOrLater())
        {
            return true;
        }

        ASPApplication asp = ServiceRegistry.getService(ASPApplication.class);
        int res = ActivityCompat.checkSelfPermission(asp.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        if (res == PackageManager.PERMISSION_GRANTED)
        {
            logger.trace("::isLocationPermissionAvailable - ACCESS_FINE_LOCATION Permission available");
            return true;
        }

        logger.trace("::isLocationPermissionAvailable - ACCESS_FINE_LOCATION Permission is not available");
        return false;
    }

    /**
     * Below API 23 returns true; otherwise the packageName argument is passed to
     * checkSelfPermission as the permission name to test.
     */
    public static boolean isControlWearableStatusPermissionAvailable(Context context, String packageName) {
        if ( ! isMarshmallowOrLater())
        {
            return true;
        }

        int res = ActivityCompat.checkSelfPermission(context, packageName);
        if (res == PackageManager.PERMISSION_GRANTED)
        {
            logger.trace("::isControlWearableStatusPermissionAvailable - " + packageName+ " Permission available");
            return true;
        }

        logger.trace("::isControlWearableStatusPermissionAvailable - " + packageName + " Permission is not available");
        return false;

    }


    /**
     * Maps a permission to a fixed English group label; anything outside the six known permissions
     * gives an empty string. For example WRITE_EXTERNAL_STORAGE gives "Storage" and
     * MANAGE_ACCOUNTS gives "Contacts".
     */
    public static String getPermissionGroupName(final String permission) {
        String name = "";
        if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission) || Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission))  {
            name = "Storage";
        }
        else if (Manifest.permission.GET_ACCOUNTS.equals(permission) || Manifest.permission.MANAGE_ACCOUNTS.equals(permission))  {
            name = "Contacts";
        }
        else if (Manifest.permission.READ_PHONE_STATE.equals(permission) ) {
            name = "Phone";
        }
        else if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission) ) {
            name = "Location";
        }
        return name;
    }

    /**
     * Returns a new array of the permissions not currently granted, in input order; null input is
     * treated as an empty array and yields an empty result.
     */
    public static String[] filterUngrantedPermissions(Context context, String[] permissions) {

        if (permissions == null) {
            permissions = new String[0];
        }

        List<String> resultPermissions = new ArrayList<String>();
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                resultPermissions.add(permission);
            }
        }
        return resultPermissions.toArray(new String[resultPermissions.size()]);
    }

    /**
     * Same as sendPermissionRequest with the settings flag set to false.
     */
    public static void requestPermissionsWithCallback(final Activity activity, final String[] permissions, final PermissionResultListener listener) {
        sendPermissionRequest(activity, permissions, false, listener);
    }

    /**
     * Registers the local result receiver first and only then starts the permission activity, so a
     * result sent right away is not missed. The receiver handles one result and then unregisters
     * itself; the captured Activity is used both for unregistering and for recomputing denied
     * permissions.
     */
    public static void sendPermissionRequest(final Activity activity, String[] permissions, boolean showPopup, final PermissionResultListener listener) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Missing extras fall back to defaults: no all-granted flag means false, and no
                // request code means -1, which routes to onRequestAborted below.
                boolean isGranted = intent.getBooleanExtra("EXTRA_PERMISSION_RESULT_IS_ALL_GRANTED", false);
                int requestCode = intent.getIntExtra("EXTRA_PERMISSION_RESULT_REQUEST_CODE", -1);
                String[] permissions = intent.getStringArrayExtra("EXTRA_PERMISSION_ARRAY"); //Permissions list
                int[] result = intent.getIntArrayExtra("EXTRA_PERMISSION_RESULT_ARRAY"); //result array
                int resultSettingDismiss = intent.getIntExtra("EXTRA_PERMISSION_SETTING_DISMISS_RESULT",0);

                Log.d("mfl_sdk_AspCommonUtils", "--## AspCommonUtils::onReceive::isGranted:" + isGranted);
                Log.d("mfl_sdk_AspCommonUtils", "--## AspCommonUtils::onReceive::requestCode:" + requestCode);
                Log.d("mfl_sdk_AspCommonUtils", "--## AspCommonUtils::onReceive::resultSettingDismiss:" + resultSettingDismiss);

                if (listener != null) {
                    listener.onPermissionsResult(permissions);

                    // 2: settings screen dismissed, -1: request aborted
                    if (requestCode == 2) {
                        listener.onSettingDismissed(resultSettingDismiss);
                    }
                    else if (requestCode == -1) {
                        listener.onRequestAborted();
                    }
                    else if (isGranted) {
                        listener.onPermissionsGranted(permissions);
                    }
                    else {
                        // The denied list is rebuilt from the live grant state, not from the
                        // result array, so permissions granted in the meantime are dropped. If the
                        // permissions extra is absent the list is empty.
                        String[] deniedPermissions = filterUngrantedPermissions(activity, permissions);
                        listener.onPermissionsDenied(deniedPermissions, requestCode);
                    }
                }

                // Unregistering happens whether or not a listener was given, so each call handles
                // exactly one result broadcast.
                LocalBroadcastManager.getInstance(activity).unregisterReceiver(this);
            }
        };

        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, new IntentFilter("BROADCAST_PERMISSION_RESULT"));

        Intent intent = new Intent("com.samsung.android.sdk.samsunglink.PermissionRequest");
        intent.putExtra("EXTRA_PERMISSION_ARRAY", permissions);
        intent.putExtra("EXTRA_PERMISSION_IS_SHOW_SETTING", showPopup);
        // NEW_TASK is required because the activity is started from the Application context rather
        // than an Activity; combined with CLEAR_TASK, the permission activity starts in a fresh
        // task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        activity.getApplication().startActivity(intent);
    }

}
