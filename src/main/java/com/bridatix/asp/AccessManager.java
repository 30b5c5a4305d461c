package com.bridatix.asp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.sync.DeviceListSyncManager;
import com.bridatix.asp.util.BackgroundExecutor;
import com.samsung.android.sdk.samsunglink.R;
import com.samsung.android.sdk.samsunglink.SlinkConstants;
import com.sec.pcw.hybrid.auth.AppInfo;
import com.sec.pcw.hybrid.auth.AuthInfo;
import com.sec.pcw.hybrid.http.SecurityPostClient;
import com.sec.pcw.hybrid.signin.AspSignInFacade;
import com.sec.pcw.service.account.KeyProvider;
import com.sec.pcw.service.device.DeviceInfo;
import com.sec.pcw.util.DebugLog;
import com.sec.pcw.util.DeviceUtil;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Holds the account token (AuthInfo) of the signed-in account and is the one door to the app's own
 * server. Tokens come from the account service: a request is broadcast through AspSignInFacade and
 * the reply arrives as a broadcast on this manager's own thread. Requests to the server are signed
 * by SecurityPostClient and go to the "fwk" host of the region, or to the "fwkUrl" preference when
 * one is set.
 */
public final class AccessManager {
    private static final String TAG = "mfl_AccessManager";

    public static final String BROADCAST_NEW_ACCOUNT = "com.bridatix.asp.AccessManager.BROADCAST_NEW_ACCOUNT";

    /**
     * Reply of the account service to AspSignInFacade's token request. Only a sender that holds the
     * protected broadcast permission is heard.
     */
    public static final String ACTION_ACCESS_TOKEN_RESPONSE = "com.solvalor.action.ACCESSTOKEN_V02_RESPONSE";

    private static final String SIGNED_IN_PREF_KEY = AccessManager.class.getName() + "_SIGNED_IN_PREF_KEY";

    /** How long a token request waits for the account service. */
    private static final long TOKEN_TIMEOUT_SECONDS = 30;

    private static AccessManager instance;

    private final Context context;
    private final AppInfo appInfo;
    private final AspSignInFacade signInFacade;
    private final Handler replyHandler;

    private final Object lock = new Object();
    private AuthInfo authInfo;
    /** The token given up by invalidateAuthInfo, sent along as expired with the next request. */
    private AuthInfo expiredAuthInfo;
    /** Counts token replies, so a waiter can tell a new reply from an old one. */
    private int replyCount;
    private String lastUserId;

    public static synchronized AccessManager getInstance(Context context) {
        if (instance == null) {
            instance = new AccessManager(context.getApplicationContext());
        }
        return instance;
    }

    private AccessManager(Context context) {
        this.context = context;
        this.appInfo = new AppInfo("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", "ACCOUNTINFO");
        this.signInFacade = new AspSignInFacade(context, this.appInfo);

        HandlerThread thread = new HandlerThread("AccessManager");
        thread.start();
        this.replyHandler = new Handler(thread.getLooper());
        context.registerReceiver(this.tokenReceiver, new IntentFilter(ACTION_ACCESS_TOKEN_RESPONSE),
                SlinkConstants.SAMSUNG_LINK_BROADCAST_PERMISSION, this.replyHandler);
    }

    private final BroadcastReceiver tokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AuthInfo received = null;
            if (intent.getIntExtra("result_code", 1) == -1 && StringUtils.isNotEmpty(intent.getStringExtra("access_token"))) {
                AuthInfo.Builder builder = new AuthInfo.Builder();
                builder.token = intent.getStringExtra("access_token");
                builder.tokenSecret = intent.getStringExtra("access_token_secret");
                builder.userId = intent.getStringExtra("user_id");
                builder.emailId = intent.getStringExtra("email_id");
                builder.serverUrl = intent.getStringExtra("server_url");
                builder.countryCode = intent.getStringExtra("cc");
                builder.devicePhysicalAddress = intent.getStringExtra("device_physical_address_text");
                builder.mcc = parseMcc(intent.getStringExtra("mcc"));
                received = builder.build();
                DebugLog.logDebug(TAG, "::onReceive: token received " + received);
            } else {
                DebugLog.logError(TAG, "::onReceive: token request refused: " + intent.getStringExtra("error_message"));
            }

            boolean newAccount = false;
            synchronized (lock) {
                authInfo = received;
                if (received != null) {
                    expiredAuthInfo = null;
                    newAccount = !StringUtils.equals(lastUserId, received.getUserId());
                    lastUserId = received.getUserId();
                }
                replyCount++;
                lock.notifyAll();
            }
            if (newAccount) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(BROADCAST_NEW_ACCOUNT));
            }
        }
    };

    private static int parseMcc(String mcc) {
        try {
            return Integer.parseInt(mcc);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The account token held now; no request is made. Null when nobody is signed in or the token
     * was dropped.
     */
    public AuthInfo getCachedAuthInfo() {
        synchronized (lock) {
            return authInfo;
        }
    }

    public AuthInfo getAuthInfo() {
        return requestAuthInfo();
    }

    /**
     * Returns the held token, or asks the account service for one and waits for the reply (at most
     * TOKEN_TIMEOUT_SECONDS). Null when no account is on the device, the service refuses or does
     * not answer.
     */
    public AuthInfo requestAuthInfo() {
        AuthInfo expired;
        int before;
        synchronized (lock) {
            if (authInfo != null) {
                return authInfo;
            }
            expired = expiredAuthInfo;
            before = replyCount;
        }
        if (signInFacade.getAccount() == null) {
            DebugLog.logDebug(TAG, "::requestAuthInfo: no account on this device");
            return null;
        }
        signInFacade.sendAccessTokenRequest(expired);

        long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(TOKEN_TIMEOUT_SECONDS);
        synchronized (lock) {
            while (replyCount == before) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    DebugLog.logError(TAG, "::requestAuthInfo: no answer from the account service");
                    return null;
                }
                try {
                    lock.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            return authInfo;
        }
    }

    /**
     * Drops the held token (the server refused it); the next request sends it as expired.
     */
    public void invalidateAuthInfo() {
        synchronized (lock) {
            if (authInfo != null) {
                expiredAuthInfo = authInfo;
            }
            authInfo = null;
        }
    }

    /**
     * Forgets the token and the signed-in state (sign-out, deregistration, master reset).
     */
    public void resetAccessCredential() {
        synchronized (lock) {
            authInfo = null;
            expiredAuthInfo = null;
            lastUserId = null;
        }
        getPreferences().edit().remove(SIGNED_IN_PREF_KEY).commit();
    }

    public boolean isSignedIn() {
        return getPreferences().getBoolean(SIGNED_IN_PREF_KEY, false) && signInFacade.getAccount() != null;
    }

    /**
     * Records the outcome of a device-list sync. Becoming signed in tells other apps and does the
     * full start-up (goHome2) on the main thread.
     */
    public void setSignedIn(boolean signedIn) {
        SharedPreferences prefs = getPreferences();
        boolean was = prefs.getBoolean(SIGNED_IN_PREF_KEY, false);
        if (was == signedIn) {
            return;
        }
        prefs.edit().putBoolean(SIGNED_IN_PREF_KEY, signedIn).commit();
        DebugLog.logInfo(TAG, "::setSignedIn: " + signedIn);

        Intent intent = new Intent("com.samsung.android.sdk.samsunglink.SlinkSignInUtils.BROADCAST_SIGNIN_STATE_CHANGED");
        intent.putExtra("SlinkSignInUtils.EXTRA_SIGNIN_STATE_SIGNED_IN", signedIn);
        context.sendBroadcast(intent);

        if (signedIn) {
            // a master reset dropped the local device's peer id; it is derived again as DeviceDataModel.initializeFromDB does
            Device local = DeviceDataModel.getInstance().getLocalDevice();
            local.setPeerId(DeviceUtil.formatIdentifier(KeyProvider.getNormalizedRegisterId(context)));
            local.save();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ASPApplication app = ServiceRegistry.getService(ASPApplication.class);
                    if (app != null) {
                        app.goHome2();
                    }
                }
            });
        }
    }

    /**
     * Signs in in the background: gets a token for the device's account, then runs the sign-in
     * device-list sync, which registers this device and sets the signed-in state. A failure ends
     * with BROADCAST_SIGN_IN_SYNC_FINISHED carrying result 1 and, if asked, a notification that
     * opens the account screen.
     */
    public void login(final boolean postFailureNotification) {
        BackgroundExecutor.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                AuthInfo info = requestAuthInfo();
                if (info == null || StringUtils.isEmpty(info.getUserId())) {
                    DebugLog.logInfo(TAG, "::login: no account token, sign-in failed");
                    Intent finished = new Intent(DeviceListSyncManager.BROADCAST_SIGN_IN_SYNC_FINISHED);
                    finished.putExtra(DeviceListSyncManager.EXTRA_SIGN_IN_RESULT, 1);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(finished);
                    if (postFailureNotification) {
                        postSignInFailureNotification();
                    }
                    return;
                }
                DeviceListSyncManager.getInstance(context).start(new Intent(DeviceListSyncManager.ACTION_SYNC_ON_SIGN_IN));
            }
        });
    }

    private void postSignInFailureNotification() {
        PendingIntent pendingIntent = PendingIntent.getActivity(context, R.string.unable_to_sign_in, getAccountIntent(),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(context).setSmallIcon(R.drawable.platform_icn)
                .setContentTitle(context.getText(R.string.unable_to_sign_in)).setContentIntent(pendingIntent).setAutoCancel(true).build();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(R.string.unable_to_sign_in, notification);
    }

    /**
     * The account service's screen: its account view when an account exists, else adding one.
     */
    public Intent getAccountIntent() {
        return signInFacade.createSignInIntent();
    }

    public String postFwkRequest(String path, String data) throws IOException {
        return postToFwk(path, data, null);
    }

    /**
     * Posts to path on the server host (getFwkUrl).
     */
    public String postToFwk(String path, String body, Map<String, String> headers) throws IOException {
        return executeSecurityPost(getFwkUrl(path), body, headers);
    }

    /**
     * The URL of path on the server host: the "fwkUrl" preference when set, else the "fwk" host of
     * the account's region. A host without scheme gets https.
     */
    public String getFwkUrl(String path) throws IOException {
        String base = getPreferences().getString("fwkUrl", null);
        if (StringUtils.isEmpty(base)) {
            base = DeviceInfo.getAccessUrl("fwk", DeviceInfo.getServerRegion(context));
        }
        if (StringUtils.isEmpty(base) || "ERROR".equals(base)) {
            throw new IOException("no server address for the region");
        }
        base = base.trim();
        if (!base.startsWith("http")) {
            base = "https://" + base;
        }
        if (!base.endsWith("/")) {
            base = base + "/";
        }
        return base + path;
    }

    /**
     * Posts data, signed with the account token, to the absolute uri and returns the response body
     * (null when there is none). Throws IOException when nobody is signed in.
     */
    public String executeSecurityPost(String uri, String data, Map<String, String> headers) throws IOException {
        AuthInfo info = getAuthInfo();
        if (info == null) {
            throw new IOException("not signed in");
        }
        HttpResponse response = SecurityPostClient.getInstance().doSecurityPost(uri, data, info, appInfo.getClientId(), headers);
        HttpEntity entity = response == null ? null : response.getEntity();
        if (entity == null) {
            return null;
        }
        return EntityUtils.toString(entity, "UTF-8");
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences("slpf_pref_20", Context.MODE_PRIVATE);
    }
}
