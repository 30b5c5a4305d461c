/*
 * Binds to the push client's service through an explicit action and package, runs registerApp or
 * unregisterApp once the binding connects, and unbinds in that same callback. Calls are
 * independent: no state is kept, and each call makes its own ServiceConnection. The remote call
 * happens later, in the main-thread connection callback, so callPushClient returns before it is
 * made.
 */
package com.sec.pcw.service.push.spp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.sec.pcw.service.push.util.PushConst;
import com.sec.pcw.util.DebugLog;
import com.sec.spp.push.IPushClientService;

/**
 * Registers this app with the SPP push client (another app) and unregisters it, through the
 * client's IPushClientService. Each call binds the service, makes its one call and unbinds. The
 * registration id does not come back here: the client broadcasts it, and PushMsgReceiver hands it
 * to PushMsgHandler. When the client cannot be bound, the registration retry that
 * PushMsgHandler.requestPushRegistrationId scheduled tries again later.
 */
public final class SppRegistrar {

    private static final String TAG = "mfl_SppRegistrar";

    public static void register(final Context context) {
        callPushClient(context, true);
    }

    public static void unregister(final Context context) {
        callPushClient(context, false);
    }

    private static void callPushClient(final Context context, final boolean register) {
        // The application context both binds and unbinds, because unbindService must be called on
        // the context that bound and an Activity context could be destroyed before the callback
        // runs.
        final Context appContext = context.getApplicationContext();
        final Intent intent = new Intent(PushConst.SppClient.SERVICE_ACTION);
        // setPackage makes the intent explicit; newer Android releases refuse implicit intents for
        // bindService.
        intent.setPackage(PushConst.SppClient.PACKAGE);

        final ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName name, final IBinder binder) {
                try {
                    final IPushClientService service = IPushClientService.Stub.asInterface(binder);
                    if (register) {
                        // The package tells the client where to broadcast the registration id.
                        service.registerApp(PushConst.SppClient.APP_ID, appContext.getPackageName());
                    } else {
                        service.unregisterApp(PushConst.SppClient.APP_ID);
                    }
                    DebugLog.logDebug(TAG, (register ? "registerApp" : "unregisterApp") + " sent");
                } catch (final RemoteException e) {
                    DebugLog.logError(TAG, "push client call failed: " + e);
                } finally {
                    // Unbinding in finally ends the connection after exactly one call, whether
                    // that call succeeded or threw.
                    appContext.unbindService(this);
                }
            }

            @Override
            public void onServiceDisconnected(final ComponentName name) {
            }
        };

        // bindService also returns false without throwing when no matching service exists; both
        // cases end in the same warning, and the connection callback then never runs.
        boolean bound = false;
        try {
            bound = appContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (final SecurityException e) {
            DebugLog.logError(TAG, "bind to push client refused: " + e);
        }
        if (!bound) {
            DebugLog.logWarning(TAG, "SPP push client not available (" + (register ? "register" : "unregister") + ")");
        }
    }
}
