package com.bridatix.asp.launch;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Robolectric is the host. It creates the application from the manifest, starts
 * ContentAggregatorService and, when asked, one activity or service with an intent action and extras,
 * then prints what came up. Not part of the test run; see README ("Start").
 * System properties: launch.component (class name), launch.action, launch.extra.NAME=VALUE,
 * launch.log (print the app's log), launch.seconds (how long the main looper keeps running, default 2), launch.fwkserver[=port] (runs the
 * server stand-in and sets the fwkUrl preference to it), signin.standin.accounts (file of the accounts
 * the sign-in stand-in knows, one e-mail a line).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    private static final String AGGREGATOR = "com.bridatix.asp.ContentAggregatorService";

    @Test
    public void start() throws Exception {
        if (System.getProperty("launch.log") != null) {
            ShadowLog.stream = System.out;
        }
        Application app = RuntimeEnvironment.getApplication();
        // The user's part at first start: grant the runtime permissions the manifest asks for.
        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        Shadows.shadowOf(app).grantPermissions(permissions);
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        standin.FwkServerStandIn server = null;
        if (System.getProperty("launch.fwkserver") != null) {
            server = new standin.FwkServerStandIn(Integer.getInteger("launch.fwkserver", 0));
            server.start();
            RuntimeEnvironment.getApplication().getSharedPreferences("slpf_pref_20", 0).edit().putString("fwkUrl", server.getBaseUrl()).commit();
            System.out.println("Server stand-in: " + server.getBaseUrl());
        }
        standin.SignInStandIn.install(RuntimeEnvironment.getApplication());
        startService(AGGREGATOR, new Intent());
        String component = System.getProperty("launch.component");
        if (component != null) {
            Intent intent = new Intent(System.getProperty("launch.action"));
            for (Map.Entry<Object, Object> e : System.getProperties().entrySet()) {
                String key = e.getKey().toString();
                if (key.startsWith("launch.extra.")) {
                    intent.putExtra(key.substring("launch.extra.".length()), e.getValue().toString());
                }
            }
            Class<?> cls = Class.forName(component);
            if (Activity.class.isAssignableFrom(cls)) {
                @SuppressWarnings("unchecked")
                Activity activity = Robolectric.buildActivity((Class<? extends Activity>) cls, intent).setup().get();
                run();
                System.out.println("Activity " + cls.getName() + " title: " + activity.getTitle());
                printTexts(activity.getWindow().getDecorView(), "  ");
                System.out.println("finishing: " + activity.isFinishing());
            } else {
                startService(component, intent);
            }
        }
        run();
        System.out.println("Signed in: " + com.samsung.android.sdk.samsunglink.SlinkSignInUtils.getInstance(app).isSignedIn());
        com.sec.pcw.hybrid.auth.AuthInfo account = com.bridatix.asp.AccessManager.getInstance(app).getCachedAuthInfo();
        if (server != null && account != null) {
            for (standin.FwkServerStandIn.DeviceRecord device : server.getDevices(account.getUserId())) {
                System.out.println("Server stand-in device: " + device.name + " " + device.physicalAddress + " enabled: " + device.enabled);
            }
        }
    }

    private static void startService(String name, Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
        Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        System.out.println("Service started: " + name);
    }

    private static void run() {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(Long.getLong("launch.seconds", 2));
        while (System.nanoTime() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static void printTexts(View view, String indent) {
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println(indent + view.getClass().getSimpleName() + ": " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }
}
