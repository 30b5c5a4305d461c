/*
 * Works with the separate sign-in app through intents and the Android AccountManager, on behalf of
 * one app described by AppInfo. sendAccessTokenRequest broadcasts a token request and gets no
 * answer through this class. isSignedIn and getAccount look for an account of the sign-in type.
 * createSignInIntent returns an intent the caller must start, either to show the account screen or
 * to add an account. Construction fails unless AppInfo is present and valid.
 */
package com.sec.pcw.hybrid.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.common.util.AspLogLevels;
import com.sec.pcw.hybrid.auth.AppInfo;
import com.sec.pcw.hybrid.auth.AuthInfo;
import com.sec.pcw.util.DebugLog;

public final class AspSignInFacade {
    private final Context context;
    private final AppInfo appInfo;

    private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_GENERAL;

    /**
     * Only appInfo is checked; context is stored as given and later used for the broadcast and the
     * account lookup.
     */
    public AspSignInFacade(Context context, AppInfo appInfo) {
        if ((appInfo != null) && (appInfo.isValid())) {
            this.context = context;
            this.appInfo = appInfo;
        } else {
            throw new IllegalArgumentException("app info is invalid.");
        }
    }

    /**
     * Broadcasts a request for a new access token.
     *
     * @param existingAuthInfo
     *            if not null, its token is sent along as the expired access token
     */
    public final void sendAccessTokenRequest(AuthInfo existingAuthInfo) {
        String packageName = this.context.getPackageName();

        String mode = "SHOW_NOTIFICATION_WITH_POPUP";

        // User fields the sign-in app is asked to return along with the token.
        String[] additionals = { "user_id", "birthday", "email_id", "mcc", "server_url", "api_server_url", "auth_server_url", "cc",
                "device_physical_address_text" };

        Intent accessTokenIntent = new Intent("com.solvalor.action.ACCESSTOKEN_V02_REQUEST");
        // Limiting the broadcast to the sign-in package keeps the client id and secret extras from
        // reaching other receivers.
        accessTokenIntent.setPackage("com.osp.app.signin");

        accessTokenIntent.putExtra("client_id", this.appInfo.getClientId());
        accessTokenIntent.putExtra("client_secret", this.appInfo.getClientSecret());
        accessTokenIntent.putExtra("mypackage", packageName);
        accessTokenIntent.putExtra("OSP_VER", "OSP_02");
        accessTokenIntent.putExtra("MODE", mode);

        if (additionals.length > 0)
            accessTokenIntent.putExtra("additional", additionals);
        if (existingAuthInfo != null) {
            accessTokenIntent.putExtra("expired_access_token", existingAuthInfo.getToken());
        }
        // Sends and returns at once; any reply arrives outside this method.
        context.sendBroadcast(accessTokenIntent);
        if (logLevel.value() <= Log.DEBUG) {
            DebugLog.logDebug("mfl_ASPSignInFacade", "#### Sent SA token request : " + accessTokenIntent);
        }
    }

    public final boolean isSignedIn() {
        return getAccount() != null;
    }

    /**
     * Returns the first account whose type matches, or null when there is none or the lookup
     * returns null.
     */
    public final Account getAccount() {
        AccountManager acm = AccountManager.get(context);
        Account[] accounts = acm.getAccountsByType("com.osp.app.signin");
        if (null != accounts) {
            for (Account account : accounts) {
                if ("com.osp.app.signin".equals(account.type)) {
                    return account;
                }
            }
        }
        return null;
    }

    public final Intent createSignInIntent() {
        // Uses the registered application rather than the stored context, so an ASPApplication
        // must be registered.
        boolean doesOspAccountExist = AccountManager.get(ServiceRegistry.getService(ASPApplication.class)).getAccountsByType("com.osp.app.signin").length > 0;

        Intent signInIntent = null;
        // An existing account opens its account screen in the mode from AppInfo; without one, the
        // add-account flow is started with fixed client and package extras and mode ADD_ACCOUNT.
        if (doesOspAccountExist) {
            signInIntent = new Intent();
            signInIntent.setClassName("com.osp.app.signin", "com.osp.app.signin.AccountView");
            String mode = appInfo.getMode();
            signInIntent.putExtra("MODE", mode);
        } else {
            signInIntent = new Intent("com.osp.app.signin.action.ADD_SAMSUNG_ACCOUNT");
            signInIntent.putExtra("client_id", "YOUR_CLIENT_ID");
            signInIntent.putExtra("client_secret", "YOUR_CLIENT_SECRET");
            signInIntent.putExtra("mypackage", "com.samsung.android.sdk.samsunglink");
            signInIntent.putExtra("OSP_VER", "OSP_02");
            signInIntent.putExtra("MODE", "ADD_ACCOUNT");
        }
        return signInIntent;
    }
}
