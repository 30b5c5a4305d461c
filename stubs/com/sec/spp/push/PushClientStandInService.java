/*
 * STAND-IN for the SPP push client, another app (package com.sec.spp.push) that is not available
 * here. It is a bound service implementing, through the real IPushClientService Stub, the calls
 * SppRegistrar makes: registerApp(appId, package) gives the app a registration id and broadcasts it
 * back to that package (action com.sec.spp.action.REGISTRATION_CHANGED, extras appId,
 * registrationId, status 1000 = success), as the real client answers a registration;
 * unregisterApp forgets it. queryToken, isConnected, getRegisteredApps and setDeviceId answer from
 * that state. deliver() plays the push server: it broadcasts one push message
 * (com.sec.spp.action.PUSH_MESSAGE, extras appId and msg) to the package registered for the app id.
 */
package com.sec.spp.push;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PushClientStandInService extends Service {

    /** app id to registration id, and app id to the package the broadcasts go to. */
    private static final Map<String, String> registrationIds = new ConcurrentHashMap<String, String>();
    private static final Map<String, String> packages = new ConcurrentHashMap<String, String>();
    private static volatile String deviceId;

    /** Sends one push message for the app id to its package; false when the app is not registered. */
    public static boolean deliver(Context context, String appId, String message) {
        String target = packages.get(appId);
        if (target == null) {
            return false;
        }
        Intent intent = new Intent("com.sec.spp.action.PUSH_MESSAGE");
        intent.setPackage(target);
        intent.putExtra("appId", appId);
        intent.putExtra("msg", message);
        context.sendBroadcast(intent);
        return true;
    }

    private final IPushClientService.Stub binder = new IPushClientService.Stub() {
        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public void registerApp(String appId, String appPackage) {
            String registrationId = registrationIds.get(appId);
            if (registrationId == null) {
                registrationId = UUID.randomUUID().toString().replace("-", "");
                registrationIds.put(appId, registrationId);
            }
            packages.put(appId, appPackage);
            Intent intent = new Intent("com.sec.spp.action.REGISTRATION_CHANGED");
            intent.setPackage(appPackage);
            intent.putExtra("appId", appId);
            intent.putExtra("registrationId", registrationId);
            intent.putExtra("status", 1000);
            sendBroadcast(intent);
        }

        @Override
        public void unregisterApp(String appId) {
            registrationIds.remove(appId);
            packages.remove(appId);
        }

        @Override
        public String queryToken(String appId) {
            return registrationIds.get(appId);
        }

        @Override
        public boolean isConnected() {
            return true;
        }

        @Override
        public String[] getRegisteredApps() {
            return registrationIds.keySet().toArray(new String[0]);
        }

        @Override
        public void setDeviceId(String id) {
            deviceId = id;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }
}
