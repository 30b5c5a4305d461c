package com.samsung.android.sdk.samsunglink;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

/**
 * A utility class to request information from and start activities in Samsung Link Media Hub related to signing in and out.
 *
 */
public class SlinkSignInUtils {

    private static final String TAG = SlinkSignInUtils.class.getSimpleName();

    private final Context context;
    /**
     * Process-wide instance, created lazily under the class lock.
     */
    private static SlinkSignInUtils sInstance;

    private static final String PLATFORM_PACKAGE_NAME = "com.samsung.android.sdk.samsunglink";

    public static final String BROADCAST_SIGNIN_STATE_CHANGED = "com.samsung.android.sdk.samsunglink.SlinkSignInUtils.BROADCAST_SIGNIN_STATE_CHANGED";

    @Deprecated
    public static final String BROADCAST_AUTH_CHANGED = "com.samsung.android.sdk.samsunglink.SlinkSignInUtils.BROADCAST_AUTH_CHANGED";

    @Deprecated
    public static final String BROADCAST_TIME_DIFF_ERROR = "com.samsung.android.sdk.samsunglink.SlinkSignInUtils.BROADCAST_TIME_DIFF_ERROR";

    /**
     * Activity Action: Samsung Link Media Hub sign-in.
     */
    public static final String ACTION_SDK_SIGNIN = "com.samsung.android.sdk.samsunglink.SlinkSignInUtils.ACTION_SDK_SIGNIN";

    public static final int SIGN_IN_RESULT_ACCOUNT_FULL = 1;

    /**
     * Activity Action: confirm Samsung Link Media Hub usage.
     */
    public static final String ACTION_CONFIRM_SAMSUNG_LINK_USAGE = "com.samsung.android.sdk.samsunglink.SlinkSignInUtils.ACTION_CONFIRM_SAMSUNG_LINK_USAGE";

    @Deprecated
    public static final String EXTRA_SDK_SIGNIN_APP_LABEL = "com.samsung.android.sdk.samsunglink.SlinkSignInUtils.EXTRA_SDK_SIGNIN_APP_LABEL";
    
    public static final String EXTRA_SIGNIN_STATE_SIGNED_IN = "SlinkSignInUtils.EXTRA_SIGNIN_STATE_SIGNED_IN";
    
    private SlinkSignInUtils(Context context) {
        // Keeps the application context so the singleton never holds an activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Returns the SlinkSignInUtils for further information gathering and performing actions.
     * @param context You can use your application context.
     */
    public static synchronized SlinkSignInUtils getInstance(Context context) {
        // A null context throws even when the instance already exists.
        if (context == null) {
            throw new NullPointerException("context is null");
        }
        if (sInstance == null) {
            sInstance = new SlinkSignInUtils(context);
        }
        return sInstance;
    }

    /**
     * Gets whether Samsung Link Media Hub is signed in.
     *
     * Typical usage:
     * {@code
     * SlinkSignInUtils utils = SlinkSignInUtils.getInstance(context);
     * boolean isSignedIn = utils.isSignedIn();
     * }
     * @return true if signed in, false if not or if the platform could not be queried.
     * 
     */
    public boolean isSignedIn() {
        // With no content resolver, returns false without querying the platform.
        if (context == null || context.getContentResolver() == null) {
            Log.e(TAG, "::isSignedIn context is null");
            return false;
        }
        
        boolean result = false;        
        Bundle methodResult = null;
        
        try {
            methodResult = context.getContentResolver().call(SlinkMediaStore.CallMethods.CONTENT_URI, "com.sec.samsunglink.api.SamsungLinkMediaStore.CallMethods.GetSignInStatus.NAME", null, null);
        } catch( IllegalArgumentException e ) {
            Log.e(TAG, "::isSignedIn IllegalArgumentException", e);
            // Here an IllegalArgumentException returns false immediately instead of falling
            // through to the null-result log.
            return result;
        }
        
        if (methodResult == null) {           
            Log.e(TAG, "::isSignedIn result is null");
        } else {
            result = methodResult.getBoolean("method_result");
        }
        
        return result;
    }

    /**
     * Returns an intent to start the Samsung Link Media Hub sign-in activity, labelled with this application's name.
     *
     * Typical usage:
     * {@code
     * 
     * Intent intent = SlinkSignInUtils.getInstance(context).createSignInActivityIntent();
     * if (intent != null) {
     *     startActivity(intent);
     * }
     * 
     * }
     *
     * @return the Intent to start the sign-in activity, or null if the context is null.
     */
    public Intent createSignInActivityIntent() {
        if (context == null) {
            Log.e(TAG, "::createSignInActivityIntent context is null");
            return null;
        }
        
        final ApplicationInfo applicationInfo = context.getApplicationInfo();
        CharSequence appLabel = null;
        PackageManager packageManager = context.getPackageManager();
        // The label stays null if either lookup is unavailable; the intent is still returned,
        // carrying a null extra.
        if (packageManager != null && applicationInfo != null) {
            appLabel = packageManager.getApplicationLabel(applicationInfo);
        }
        
        final Intent signInIntent = new Intent(ACTION_SDK_SIGNIN);
        // The explicit component means only the platform's sign-in activity receives this intent.
        signInIntent.setComponent(new ComponentName(PLATFORM_PACKAGE_NAME, "com.bridatix.asp.ui.SignInActivity"));
        signInIntent.putExtra(EXTRA_SDK_SIGNIN_APP_LABEL, appLabel);
        
        // Every intent this class builds for the platform is tagged with the app ID in the same
        // way.
        SlinkCommonUtils.getInstance(context).addAppIdToIntent(signInIntent);
        
        return signInIntent;
    }

    /**
     * Returns an intent to start the activity in which the user confirms Samsung Link Media Hub usage.
     *
     * Typical usage:
     * {@code
     * 
     * Intent intent = SlinkSignInUtils.getInstance(context).createSamsungLinkUsageConfirmationIntent();
     * startActivity(intent);
     * 
     * }
     *
     * @return the Intent to start the confirmation activity.
     */
    public Intent createSamsungLinkUsageConfirmationIntent() {
        final Intent confirmationIntent = new Intent(ACTION_CONFIRM_SAMSUNG_LINK_USAGE);
        confirmationIntent.setComponent(new ComponentName(PLATFORM_PACKAGE_NAME, "com.bridatix.asp.ui.ConfirmSamsungLinkUsageActivity"));
        
        SlinkCommonUtils.getInstance(context).addAppIdToIntent(confirmationIntent);
        
        return confirmationIntent;
    }

    private static final String SAMSUNG_ACCOUNT_TYPE = "com.osp.app.signin";

    /**
     * @return true if the device has any Samsung Account set up.
     * 
     */
    public boolean samsungAccountExists() {
        boolean samsungAccountExists = false;
        final AccountManager accountManager = AccountManager.get(context);
        // getAccountsByType() returns an empty array, not null, when no account of this type
        // exists.
        final Account[] samsungAccounts = accountManager.getAccountsByType(SAMSUNG_ACCOUNT_TYPE);
        if (samsungAccounts.length != 0) {
            samsungAccountExists = true;
        }
        
        return samsungAccountExists;
    }

    /**
     * Asks Samsung Link Media Hub to sign in.
     *
     * Typical usage:
     * {@code
     * 
     * SlinkSignInUtils signInUtils = SlinkSignInUtils.getInstance(context);
     * signInUtils.signIn();
     * 
     * }
     */
    public void signIn() {
        signIn(false);
    }

    /**
     * @deprecated Asks Samsung Link Media Hub to sign in, passing whether a failure notification should be posted.
     */
    @Deprecated
    public void signIn(boolean isUpgradeDialog) {
        // The flag is sent as the post-failure-notification argument; signIn() without a parameter
        // sends false.
        final Bundle input = new Bundle(1);
        input.putBoolean("com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.SignIn.INTENT_ARG_POST_FAILURE_NOTIFICATION", isUpgradeDialog);
        
        try {
            context.getContentResolver().call(SlinkMediaStore.CallMethods.CONTENT_URI, "com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.SignIn.NAME", null, input);
        } catch (IllegalArgumentException e) {
            Log.e("slinklib", "::signIn maybe platform is disabled");            
        }
    }

    /**
     * Returns the Samsung account sign-in intent provided by the Samsung Link platform.
     *
     * Typical usage:
     * {@code
     * 
     * SlinkSignInUtils signInUtils = SlinkSignInUtils.getInstance(context);
     * Intent samsungAccountSignInIntent = signInUtils.getSamsungAccountSignInIntent();
     * if (samsungAccountSignInIntent != null) {
     *     startActivity(samsungAccountSignInIntent);
     * }
     * 
     * }
     *
     * @return the Intent to start the Samsung account sign-in, or null if it could not be obtained (consult logcat for more information).
     */
    public Intent getSamsungAccountSignInIntent() {
        if (context == null) {
            Log.e(TAG, "::getSamsungAccountSignInIntent context is null");
            return null;
        }

        Intent result = null;
        Bundle methodResult = null;
        
        try {
            methodResult = context.getContentResolver().call(SlinkMediaStore.CallMethods.CONTENT_URI, "com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.GetSamsungAccountSignInIntent.NAME", null, null);
        } catch (IllegalArgumentException e) {
            Log.e("slinklib", "::getSamsungAccountSignInIntent maybe platform is disabled");
        }
        
        if (methodResult == null) {
            Log.e(TAG, "::getSamsungAccountSignInIntent result is null");
        } else {
            // Null if the bundle lacks the result-intent key.
            result = methodResult.getParcelable("com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.GetSamsungAccountSignInIntent.RESULT_INTENT");
            SlinkCommonUtils.getInstance(context).addAppIdToIntent(result);
        }
        
        return result;
    }

    /**
     * @return the auth info string from the Samsung Link platform, or null if it could not be obtained
     */
    public String getAuthInfo() {
        if (context == null) {
            Log.e(TAG, "::getAuthInfo context is null");
            return null;
        }

        String result = null;
        Bundle methodResult = null;
        
        try {
            methodResult = context.getContentResolver().call(SlinkMediaStore.CallMethods.CONTENT_URI, "com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.GetAuthInfo.NAME", null, null);
        } catch (IllegalArgumentException e) {
            Log.e("slinklib", "::getAuthInfo maybe platform is disabled");            
        }
        
        if (methodResult == null) {           
            Log.e(TAG, "::getAuthInfo result is null");
        } else {
            // Null if the bundle lacks "method_result".
            result = methodResult.getString("method_result");
        }
        
        return result;
    }
    
    /**
     * Asks the Samsung Link platform whether a newer version of it is available.
     * @return true if an upgrade is available, false if not
     */
    public boolean isUpgradeAvailable() {
        if (context == null) {
            Log.e(TAG, "::isUpgradeAvailable context is null");
            return false;
        }

        boolean result = false;  
        Bundle methodResult = null;
        
        try {
            methodResult = context.getContentResolver().call(SlinkMediaStore.CallMethods.CONTENT_URI, "com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.IsUpgradeAvailable.NAME", null, null);
        } catch (IllegalArgumentException e) {
            Log.e("slinklib", "::isUpgradeAvailable maybe platform is disabled");            
        }

        if (methodResult == null) {
            Log.e(TAG, "::isUpgradeAvailable result is null");
        } else {
            // A bundle without "method_result" gives false.
            result = methodResult.getBoolean("method_result");
        }

        return result;
    }
    
    public static final String ACTION_SAMSUNG_LINK_PLATFORM_UPGARDE = "com.samsung.android.sdk.samsunglink.SlinkSignInUtils.ACTION_SAMSUNG_LINK_PLATFORM_UPGARDE";

    /**
     * Returns an intent to start the upgrade prompt so the user can upgrade to the latest version of the Samsung Link Platform.
     *
     * Typical usage:
     * {@code
     * 
     * SlinkSignInUtils signInUtils = SlinkSignInUtils.getInstance(context);
     * Intent intent = signInUtils.getPlatformUpgradeIntent();
     * startActivity(intent);
     * 
     * }
     *
     * @return the Intent to start the upgrade prompt.
     */
    public Intent getPlatformUpgradeIntent(){
        Intent intent = new Intent(ACTION_SAMSUNG_LINK_PLATFORM_UPGARDE);
        intent.setComponent(new ComponentName(PLATFORM_PACKAGE_NAME, "com.bridatix.asp.ui.UpgradeActivity"));
        
        SlinkCommonUtils.getInstance(context).addAppIdToIntent(intent);
        
        return intent;
    }

    /**
     * @return the current version code of the Samsung Link Platform, or null if the Samsung Link Platform is not installed
     */
    public Integer getPlatformVersionCode() {
        // Returns null both when the package is not installed and when the package manager is
        // unavailable. A missing package is logged only when ENABLE_LOGGING is set.
        PackageManager packageManager = null;
        PackageInfo packageInfo = null;
        Integer result = null;

        try {
            packageManager = context.getPackageManager();
            // Flags 0 suffice, because only versionCode is read.
            packageInfo = packageManager.getPackageInfo(PLATFORM_PACKAGE_NAME, 0);
        } catch (PackageManager.NameNotFoundException e) {
            if (SlinkMediaStore.ENABLE_LOGGING) {
                Log.e(TAG, "::getPlatformVersion did not find Samsung Link Platform package: " + PLATFORM_PACKAGE_NAME, e);
            }
        } catch (NullPointerException e) {
            Log.e(TAG, "::getPlatformVersionCode null pointer exception ", e);
        }

        if (packageInfo != null){
            // Boxed so that null can mean "not available".
            result = packageInfo.versionCode;
        }

        return result;
    }

    /**
     * Checks whether the Samsung Link Platform is installed and enabled.
     * @return true if the Platform is enabled, false if not.
     */
    public boolean isPlatformEnabled() {
        ApplicationInfo applicationInfo = null;
        try {
            // A disabled package still resolves, so the enabled flag decides. A package that is
            // not installed throws NameNotFoundException and yields false.
            applicationInfo = context.getPackageManager().getApplicationInfo(PLATFORM_PACKAGE_NAME, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        } catch (NullPointerException e) {
            Log.e(TAG, "::getPlatformVersionCode null pointer exception ", e);
        }

        return applicationInfo != null && applicationInfo.enabled;
    }
    
    /**
     * Asks the Samsung Link Platform whether it has been granted its required Android permissions.
     *
     * Typical usage:
     * {@code
     * 
     * SlinkSignInUtils signInUtils = SlinkSignInUtils.getInstance(context);
     * boolean allPermissionsGrantedToSamsungLinkPlatform = signInUtils.isPlatformPermissionsGranted();
     * 
     * }     
     *
     * @return true if the permissions are granted, false if not or if the platform could not be queried.
     */
    public boolean isPlatformPermissionsGranted() {
        // Starts false, so every failure path reports "not granted".
        boolean result = false;
        
        if (context == null) {
            Log.e(TAG, "::isPlatformPermissionsGranted context is null");
            return result;
        }
        
        Bundle methodResult = null;
        try {
            methodResult = context.getContentResolver().call(SlinkMediaStore.CallMethods.CONTENT_URI, "com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.IsPlatformPermissionsGranted.NAME", null, null);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "::isPlatformPermissionsGranted maybe platform is disabled");
        }
        
        if (methodResult == null) {
            Log.e(TAG, "::isPlatformPermissionsGranted result is null");
        } else {
            result = methodResult.getBoolean("method_result");
        }
        
        return result;
    }
    
    public static final String ACTION_LOCAL_MEDIA_REVERSE_GEO_SERVICE_STARTER = "com.samsung.android.sdk.samsunglink.SlinkSignInUtils.LOCAL_MEDIA_REVERSE_GEO_SERVICE_STARTER";

    /**
     * Starts the Samsung Link Platform service that reverse-geocodes local media.
     */
    public void startReverseGeocodeService() {
    	// Logs before the null check, so a call is traced even when it does nothing.
    	if (SlinkMediaStore.ENABLE_LOGGING) {
    		Log.v(TAG,"::startReverseGeocodeService");
    	}
        if (context == null) {
            Log.e(TAG, "::startReverseGeocodeService context is null");
            return;
        }
    	final Intent serviceIntent = new Intent(ACTION_LOCAL_MEDIA_REVERSE_GEO_SERVICE_STARTER);
        serviceIntent.setComponent(new ComponentName(PLATFORM_PACKAGE_NAME, "com.bridatix.asp.sync.LocalMediaReverseGeoLocStarterService"));

        SlinkCommonUtils.getInstance(context).addAppIdToIntent(serviceIntent);
        
        // The explicit component sends this only to the platform's starter service.
        context.startService(serviceIntent);
    }

}
