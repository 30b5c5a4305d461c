/*
 * Runs the whole app inside a single Robolectric test method as a scripted session: system
 * properties decide which other apps, servers, accounts and files exist before the aggregator
 * service starts, which screens or services are opened, and which user actions follow. Everything
 * observed is printed to standard output. Time moves only through run(), which ticks the shared
 * Host every 50 ms for launch.seconds or until a condition holds, so the effects of a step show
 * only after the next run. The order in start() matters: settings, permissions, media and
 * preferences are set up before any app service runs, and the final summary reads the provider and
 * device model after every action. Window searches read WindowManagerGlobal's view list, where the
 * newest window comes last.
 */
package com.bridatix.asp.launch;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * The start: Robolectric is the host. It creates the application from the manifest, starts
 * ContentAggregatorService and, when asked, one activity or service with an intent action and extras,
 * then prints what came up. Not part of the test run; see README ("Start").
 * System properties: launch.component (class name), launch.action, launch.extra.NAME=VALUE,
 * launch.log (print the app's log), launch.seconds (how long the main looper keeps running, default 2), launch.fwkserver[=port] (runs the
 * server stand-in and sets the fwkUrl preference to it), signin.standin.accounts (file of the accounts
 * the sign-in stand-in knows, one e-mail a line).
 * launch.deviceId (this device's serial number, its id when telephony gives none), launch.fwkurl (the
 * server stand-in another instance runs), launch.account (the user adds this account and signs in to the
 * account app), launch.refresh (every so many seconds the user asks for a device list refresh),
 * launch.storage[=removed] (the folder storage stand-in is offered as a storage service; "removed": the user then removes the UI app), launch.push[=message] (the push client stand-in is installed; a message is then delivered once the app is
 * up), launch.hostmanager[=disconnect] (the wearable host manager stand-in is installed with one connected
 * wearable; "disconnect": it disconnects once the app is up), launch.media (a folder whose files the media store
 * stand-in scans before the app starts), launch.send=FILE[,FILE] (a client app sends the files through
 * the SDK to the account's first other device), launch.paths=FILE[,FILE] (the launch.component screen is given
 * these local files as a media set; launch.component may name several, each opened or started in turn), launch.signout (the user signs out of the account app and in again),
 * launch.files (a folder whose files are put into this
 * device's default folder, which other devices browse), launch.delete=NAME[,NAME] (a client app asks to delete these files of
 * that folder through the modal delete screen), launch.download (at the end the user lists each online peer's
 * default folder and downloads its first file through the modal download screen).
 * launch.web=DIR (the server stand-in's web host, the app's baseUrl, serves the files of DIR; the store app is installed;
 * at the end the start prints the app's notifications and the notices it saved),
 * launch.deregister (with launch.fwkserver: another device of the account deregisters the account's other devices, then the start waits),
 * launch.alarms[=DIR] (at the end the time passes until the last alarm that is set: the app's files grow older, the photos
 * of DIR, taken meanwhile, are scanned, and every alarm fires once), launch.wifi (the device is on Wi-Fi), launch.wakelock (a client app
 * takes the network wake lock), launch.ungranted (the user has not granted the runtime permissions), launch.taps=TEXT[,TEXT] (after the
 * first wait the user taps the view showing each text, in turn), launch.screenoff (once the app is up the user turns the screen off). Services given as launch.component are started
 * and bound (as a client app holding them). Each wait lasts launch.seconds. Host runs the services the app starts
 * and fires its alarms when due, serves client binds to the app's services and opens the activities the app starts (Host.Calls),
 * delivers broadcasts with data to the manifest receivers (Host.Broadcasts) and makes real pipes (Host.Pipes).
 * The host's geocoder answers from the geocoding stand-in (standin.GeocoderShadow).
 * launch.homesync (a HomeSync device of the account: standin.HomeSyncStandIn), launch.vault=STEP[,STEP] (at the end a client
 * app opens the HomeSync's private vault for each step, "change" to change its password), launch.type=HINT=TEXT[,HINT=TEXT][;...]
 * (the user's typed entries on the vault's screens, one group at a time, each ended with the keyboard's action key).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { standin.GeocoderShadow.class, standin.MediaScannerStandIn.class, Host.Calls.class, Host.Broadcasts.class, Host.Pipes.class })
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppLauncher {

    // Fully qualified class name; startService sets it as the intent's component, so an empty
    // Intent is enough to start it.
    private static final String AGGREGATOR = "com.bridatix.asp.ContentAggregatorService";

    // Shared by all the static helpers; start() creates it before anything calls run(), which
    // ticks it.
    private static Host host;

    /** The network wake lock the start's client app holds (launch.wakelock) until the end. */
    private static com.samsung.android.sdk.samsunglink.SlinkNetworkManager.SlinkWakeLock clientLock;

    // A single long script: each optional block is guarded by its own property, and the blocks
    // always run in the order written, whatever order the properties were given in.
    @Test
    public void start() throws Exception {
        if (System.getProperty("launch.log") != null) {
            // Routes the app's log lines to the same output as the start's own prints, interleaved
            // in time order.
            ShadowLog.stream = System.out;
        }
        if (System.getProperty("launch.deviceId") != null) {
            // Overridden before the application or any service is touched, so anything that reads
            // the serial number sees this value.
            ShadowSystemProperties.override("ro.serialno", System.getProperty("launch.deviceId"));
        }
        // Created before the application is fetched; every run() and startService call below uses
        // it.
        host = new Host();
        final Application app = RuntimeEnvironment.getApplication();
        if (System.getProperty("launch.wifi") != null) {
            // the device is on Wi-Fi (Robolectric's network is mobile)
            android.net.NetworkInfo wifi = org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                    android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED);
            // Both the per-type entry and the active network are set, so a lookup by type and a
            // lookup of the active network agree.
            Shadows.shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI, wifi);
            Shadows.shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(wifi);
        }
        // The user's part at first start: grant the runtime permissions the manifest asks for (launch.ungranted: not yet).
        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        if (System.getProperty("launch.ungranted") == null) {
            // Granting everything at once stands for the user accepting each runtime permission
            // prompt.
            Shadows.shadowOf(app).grantPermissions(permissions);
        }
        // the device's name in its settings, which a device has from the start (its model) and Robolectric leaves empty
        android.provider.Settings.Global.putString(app.getContentResolver(), android.provider.Settings.Global.DEVICE_NAME, android.os.Build.MODEL);
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        // the system's media store, with the files of launch.media scanned before the app's start-up sync
        Robolectric.setupContentProvider(standin.MediaStoreStandIn.class, "media");
        // Null when the property is unset or the folder cannot be listed; the loop condition
        // handles both.
        java.io.File[] media = System.getProperty("launch.media") == null ? null : new java.io.File(System.getProperty("launch.media")).listFiles();
        for (int i = 0; media != null && i < media.length; i++) {
            System.out.println("Media scanned: " + standin.MediaStoreStandIn.scan(app, media[i]) + " " + media[i].getName());
        }
        if (System.getProperty("launch.files") != null) {
            // Copied before any service starts, so these files are already in the default folder
            // when other devices first browse it.
            org.apache.commons.io.FileUtils.copyDirectory(new java.io.File(System.getProperty("launch.files")), com.bridatix.storage.StorageHelper.getAppFilesDir());
        }
        standin.FwkServerStandIn server = null;
        if (System.getProperty("launch.fwkserver") != null) {
            // Integer.getInteger falls back to 0 when the property has no number, for example a
            // bare -Dlaunch.fwkserver.
            server = new standin.FwkServerStandIn(Integer.getInteger("launch.fwkserver", 0));
            server.start();
            System.out.println("Server stand-in: " + server.getBaseUrl());
            if (System.getProperty("launch.web") != null) {
                // the app's web host serves the user's files (update description, notices)
                server.serveFolder(new java.io.File(System.getProperty("launch.web")));
            }
        }
        // Only installed together with a locally run server, since it registers on that server.
        if (System.getProperty("launch.homesync") != null && server != null) {
            // a HomeSync device of the account, on the server stand-in and reachable over a peer connection
            new standin.HomeSyncStandIn().install(server, standin.SignInStandIn.userIdOf(System.getProperty("launch.account")));
        }
        // A locally started server takes precedence over launch.fwkurl; when neither is given, no
        // server preferences are written.
        final String fwkUrl = server != null ? server.getBaseUrl() : System.getProperty("launch.fwkurl");
        if (fwkUrl != null) {
            // the server, and the app's web host (baseUrl: update check, notices) that is the server stand-in's site
            final Runnable servers = () -> app.getSharedPreferences("slpf_pref_20", 0).edit().putString("fwkUrl", fwkUrl)
                    .putString("baseUrl", fwkUrl + "site").commit();
            servers.run();
            // a master reset clears the app's settings; the start's server settings stay
            android.support.v4.content.LocalBroadcastManager.getInstance(app).registerReceiver(new android.content.BroadcastReceiver() {
                public void onReceive(android.content.Context context, Intent intent) {
                    servers.run();
                }
            }, new IntentFilter(com.bridatix.asp.ASPApplication.masterResetCompleteAction));
        }
        standin.SignInStandIn.install(RuntimeEnvironment.getApplication());
        // the account app's add screen, which the sign-in screen opens when the device has no account
        ComponentName addAccount = new ComponentName("com.osp.app.signin", standin.SignInStandIn.AddAccountScreen.class.getName());
        // The activity is registered with an intent filter that includes the DEFAULT category,
        // which an implicit startActivity requires before it will resolve.
        Shadows.shadowOf(app.getPackageManager()).addActivityIfNotPresent(addAccount);
        IntentFilter addAccountFilter = new IntentFilter("com.osp.app.signin.action.ADD_SAMSUNG_ACCOUNT");
        addAccountFilter.addCategory(Intent.CATEGORY_DEFAULT);
        Shadows.shadowOf(app.getPackageManager()).addIntentFilterForActivity(addAccount, addAccountFilter);
        // The other apps are installed before the account signs in and before the aggregator
        // starts, so the app finds them on its first look.
        if (System.getProperty("launch.push") != null) {
            installPushClient(app);
        }
        if (System.getProperty("launch.hostmanager") != null) {
            installHostManager(app);
        }
        if (System.getProperty("launch.storage") != null) {
            installFolderStorage(app);
        }
        if (System.getProperty("launch.web") != null) {
            installStore(app);
        }
        if (System.getProperty("launch.account") != null) {
            standin.SignInStandIn.addAccount(app, System.getProperty("launch.account"));
            // the account app tells the apps on the device that the user signed in
            app.sendBroadcast(new Intent("android.intent.action.SAMSUNGACCOUNT_SIGNIN_COMPLETED"));
            // Waits until the application reports wasHome(), or for launch.seconds at most.
            run(() -> ((com.bridatix.asp.ASPApplication) app).wasHome());
        }
        // Started only after all devices, accounts and settings are in place.
        startService(AGGREGATOR, new Intent());
        if (System.getProperty("launch.wakelock") != null) {
            // a client app takes the network wake lock, which binds NTSLockService
            clientLock = com.samsung.android.sdk.samsunglink.SlinkNetworkManager.getInstance(app).createWakeLock("client");
            // Acquired straight after the aggregator starts and held until the end of start().
            clientLock.acquire();
        }
        if (System.getProperty("launch.refresh") != null) {
            // the user taps the devices screen's refresh button every launch.refresh seconds
            new java.util.Timer(true).schedule(new java.util.TimerTask() {
                public void run() {
                    com.samsung.android.sdk.samsunglink.SlinkNetworkManager.getInstance(app).requestRefresh();
                }
            }, TimeUnit.SECONDS.toMillis(Long.getLong("launch.refresh")), TimeUnit.SECONDS.toMillis(Long.getLong("launch.refresh")));
        }
        String component = System.getProperty("launch.component");
        Activity screen = null;
        if (component != null) {
            // One intent is built and reused for every named component; its action is null when
            // launch.action is unset.
            Intent intent = new Intent(System.getProperty("launch.action"));
            for (Map.Entry<Object, Object> e : System.getProperties().entrySet()) {
                String key = e.getKey().toString();
                if (key.startsWith("launch.extra.")) {
                    // Every extra is put as a String: -Dlaunch.extra.mode=2 puts the string "2"
                    // under the key "mode".
                    intent.putExtra(key.substring("launch.extra.".length()), e.getValue().toString());
                }
            }
            if (System.getProperty("launch.paths") != null) {
                // the client app hands the screen these local files (a media set of local file paths)
                com.samsung.android.sdk.samsunglink.SlinkMediaSet.createFromLocalFilePaths(System.getProperty("launch.paths").split(",")).writeToIntent(intent);
            }
            // Components are handled in the order listed; activities stay open while later ones
            // are started.
            for (String name : component.split(",")) {
                Class<?> cls = Class.forName(name);
                if (Activity.class.isAssignableFrom(cls)) {
                    @SuppressWarnings("unchecked")
                    Activity activity = host.open((Class<? extends Activity>) cls, intent).get();
                    screen = activity;
                    run();
                    System.out.println("Activity " + cls.getName() + " title: " + activity.getTitle());
                    printTexts(activity.getWindow().getDecorView(), "  ");
                    // Only a DialogFragment tagged "dialog" that has actually created its dialog
                    // is printed.
                    android.app.Fragment dialog = activity.getFragmentManager().findFragmentByTag("dialog");
                    if (dialog instanceof android.app.DialogFragment && ((android.app.DialogFragment) dialog).getDialog() != null) {
                        printTexts(((android.app.DialogFragment) dialog).getDialog().getWindow().getDecorView(), "  dialog ");
                    }
                    System.out.println("finishing: " + activity.isFinishing() + " result " + Shadows.shadowOf(activity).getResultCode());
                } else {
                    // startService sets this name as the shared intent's component, and the
                    // service is then bound as a client app would.
                    startService(name, intent).bind();
                    // Skips the wait after the last name in the list, since the unconditional
                    // run() below follows; for "S1,S2" it waits only after S1.
                    if (!component.endsWith(name)) {
                        run();
                    }
                }
            }
        }
        // An unconditional wait, so whatever the start-up triggered can settle before the optional
        // user actions.
        run();
        java.io.File folder = com.bridatix.storage.StorageHelper.getAppFilesDir();
        if (System.getProperty("launch.delete") != null) {
            // a client app that browsed this device's default folder asks to delete the named files of it, through the modal delete screen
            java.util.List<String> ids = new java.util.ArrayList<String>();
            for (String name : System.getProperty("launch.delete").split(",")) {
                // Each file is identified by the encoded path of its LocalASPFile, the same
                // encoding used for the parent folder's id below.
                ids.add(com.bridatix.asp.datamodel.filebrowser.LocalFileBrowser.encodePath(new com.bridatix.asp.datamodel.filebrowser.LocalASPFile(new java.io.File(folder, name))));
            }
            // FLAG_ACTIVITY_NEW_TASK is needed because the screen is started from the application
            // context rather than from an activity.
            app.startActivity(com.samsung.android.sdk.samsunglink.SlinkFileDeleteUtils.getInstance(app).createModalDeleteActivityIntent(
                    com.samsung.android.sdk.samsunglink.SlinkMediaSet.createFromFileBrowserIds(com.bridatix.asp.datamodel.DeviceDataModel.getInstance().getLocalDevice().getId(),
                            com.bridatix.asp.datamodel.filebrowser.LocalFileBrowser.encodePath(new com.bridatix.asp.datamodel.filebrowser.LocalASPFile(folder)),
                            ids.toArray(new String[ids.size()]), true, null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            run();
            printFront();
        }
        if (System.getProperty("launch.taps") != null) {
            // the user taps, in turn, the view showing each text, in the window in front first (a dialog, then the screens)
            for (String text : System.getProperty("launch.taps").split(",")) {
                // The match is on the exact text; the tap goes to the nearest clickable view that
                // encloses the text, because labels themselves are often not clickable.
                View view = inFront(v -> v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText())) ? tappable(v) : null);
                // Prints false both when no clickable view was found and when the click had no
                // listener.
                System.out.println("Tapped " + text + ": " + (view != null && view.performClick()));
                run();
                printFront();
            }
            if (screen != null) {
                System.out.println("Screen " + screen.getClass().getName() + " finishing: " + screen.isFinishing() + " result " + Shadows.shadowOf(screen).getResultCode());
            }
        }
        if (System.getProperty("launch.delete") != null) {
            String[] left = folder.list();
            // Sorted so that the printed listing does not depend on the file system's order.
            java.util.Arrays.sort(left);
            System.out.println("Files in default folder: " + java.util.Arrays.toString(left));
        }
        if (System.getProperty("launch.storage") != null) {
            System.out.println("Cloud storage sync enabled: " + com.bridatix.asp.sync.CloudSyncState.getInstance(app).isEnabled());
            if ("removed".equals(System.getProperty("launch.storage"))) {
                // the user removes the UI app; the system announces it
                Shadows.shadowOf(app.getPackageManager()).removePackage("com.sec.pcw");
                app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, android.net.Uri.fromParts("package", "com.sec.pcw", null)));
                run();
                System.out.println("UI app removed; cloud storage sync enabled: " + com.bridatix.asp.sync.CloudSyncState.getInstance(app).isEnabled());
            }
        }
        // A bare -Dlaunch.push gives an empty message: the push client is still installed, but
        // nothing is delivered.
        String message = System.getProperty("launch.push", "");
        if (!message.isEmpty()) {
            // the push server sends the app this message
            System.out.println("Push message delivered: " + com.sec.spp.push.PushClientStandInService.deliver(app,
                    com.sec.pcw.service.push.util.PushConst.SppClient.APP_ID, message));
        }
        boolean disconnect = "disconnect".equals(System.getProperty("launch.hostmanager"));
        if (disconnect) {
            // join waits at most 5 seconds for the returned thread to end before the disconnect is
            // reported.
            com.samsung.android.hostmanager.service.HostManagerStandInService.setConnected(false).join(5000);
            System.out.println("Wearable disconnected");
        }
        // One shared wait covers either event, so it runs at most once even when both happened.
        if (disconnect || !message.isEmpty()) {
            run();
        }
        if (System.getProperty("launch.screenoff") != null) {
            // the user turns the screen off: the system tells the apps
            Shadows.shadowOf(app.getSystemService(android.os.PowerManager.class)).setIsInteractive(false);
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            System.out.println("Screen off");
            run();
        }
        if (System.getProperty("launch.send") != null) {
            // a client app sends the file through the SDK to the account's first other phone or PC
            for (com.bridatix.asp.datamodel.Device d : com.bridatix.asp.datamodel.DeviceDataModel.getInstance().getDevices()) {
                if (d.getTransportType() == com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType.SLINK) {
                    com.samsung.android.sdk.samsunglink.SlinkFileTransferUtils.getInstance(app).transferFiles(com.samsung.android.sdk.samsunglink.SlinkMediaSet
                            .createFromLocalFilePaths(System.getProperty("launch.send").split(",")), d.getId(), null);
                    System.out.println("Sending " + System.getProperty("launch.send") + " to " + d.getName());
                    break;
                }
            }
            // the texts of the app's notifications while the transfer runs, each once
            java.util.Set<String> shown = new java.util.LinkedHashSet<String>();
            // The supplier collects the notifications at every tick and always returns false, so
            // the whole launch.seconds passes; the LinkedHashSet keeps the first-seen order and
            // drops repeats.
            run(() -> {
                shown.addAll(notifications(app, " | "));
                return false;
            });
            for (String text : shown) {
                System.out.println("Notification shown: " + text);
            }
            // Every transfer session row is printed, including any left from earlier steps.
            android.database.Cursor c = app.getContentResolver().query(com.bridatix.asp.common.datamodel.ASPMediaStore.FileTransferSessions.CONTENT_URI, null, null, null, null);
            while (c.moveToNext()) {
                System.out.println("Transfer session: " + c.getString(c.getColumnIndex("state")));
            }
            c.close();
        }
        if (System.getProperty("launch.signout") != null) {
            // the user signs out of the account app, then in again
            standin.SignInStandIn.removeAccount(app, System.getProperty("launch.account"));
            app.sendBroadcast(new Intent("android.intent.action.SAMSUNGACCOUNT_SIGNOUT_COMPLETED"));
            // The first wait ends once the app leaves the home state after sign-out; the second
            // ends when it is back after signing in again.
            run(() -> !((com.bridatix.asp.ASPApplication) app).wasHome());
            System.out.println("Signed in after signing out: " + com.samsung.android.sdk.samsunglink.SlinkSignInUtils.getInstance(app).isSignedIn());
            standin.SignInStandIn.addAccount(app, System.getProperty("launch.account"));
            app.sendBroadcast(new Intent("android.intent.action.SAMSUNGACCOUNT_SIGNIN_COMPLETED"));
            run(() -> ((com.bridatix.asp.ASPApplication) app).wasHome());
            run();
        }
        if (System.getProperty("launch.deregister") != null) {
            // another device of the account deregisters the account's other devices from the server stand-in; the next refresh removes them here
            String user = com.bridatix.asp.AccessManager.getInstance(app).getCachedAuthInfo().getUserId();
            for (standin.FwkServerStandIn.DeviceRecord device : server.getDevices(user)) {
                // The device whose encrypted address equals this device's normalized register id
                // is skipped, so only the other devices are removed.
                if (!com.sec.pcw.service.account.KeyProvider.getNormalizedRegisterId(app).equals(device.encryptedAddress)) {
                    server.removeDevice(user, device.physicalAddress);
                    // The image count is taken right after each removal and before the refresh, so
                    // it shows the other devices' images still held here.
                    System.out.println("Deregistered: " + device.name + " (images in provider: " + count(app, com.bridatix.asp.common.datamodel.ASPMediaStore.Images.Media.CONTENT_URI) + ")");
                }
            }
            run();
        }
        if (System.getProperty("launch.alarms") != null) {
            // once the app has synced the media store's photos, as if the time had passed: the app's files are older, the photos
            // taken meanwhile (launch.alarms=DIR) are scanned and synced, then every alarm that is set fires once
            run(() -> photosSynced(app));
            host.passTime();
            java.io.File[] later = new java.io.File(System.getProperty("launch.alarms")).listFiles();
            for (int i = 0; later != null && i < later.length; i++) {
                System.out.println("Media scanned: " + standin.MediaStoreStandIn.scan(app, later[i]) + " " + later[i].getName());
            }
            if (later != null) {
                run(() -> photosSynced(app));
            }
            // The count is printed before firing, since fireAlarms is what makes each scheduled
            // alarm go off once.
            System.out.println("Alarms firing: " + Shadows.shadowOf((android.app.AlarmManager) app.getSystemService(android.app.AlarmManager.class)).getScheduledAlarms().size());
            host.fireAlarms();
            run();
        }
        if (System.getProperty("launch.download") != null) {
            download(app);
        }
        if (System.getProperty("launch.web") != null) {
            for (String text : notifications(app, ": ")) {
                System.out.println("Notification: " + text);
            }
            System.out.println("Notices saved: " + app.getSharedPreferences("slpf_pref_20", 0).getString("notifyText", null));
        }
        if (System.getProperty("launch.vault") != null) {
            vault();
        }
        System.out.println("Services running: " + host.running());
        System.out.println("Signed in: " + com.samsung.android.sdk.samsunglink.SlinkSignInUtils.getInstance(app).isSignedIn());
        // Null when no account is cached; the server listing below is then skipped.
        com.sec.pcw.hybrid.auth.AuthInfo account = com.bridatix.asp.AccessManager.getInstance(app).getCachedAuthInfo();
        if (server != null && account != null) {
            for (standin.FwkServerStandIn.DeviceRecord device : server.getDevices(account.getUserId())) {
                System.out.println("Server stand-in device: " + device.name + " " + device.physicalAddress + " enabled: " + device.enabled);
            }
            System.out.println("Server stand-in push registrations: " + server.pushRegistrations);
            System.out.println("Server stand-in analytics uploads: " + server.uploads);
        }
        for (com.bridatix.asp.datamodel.Device d : com.bridatix.asp.datamodel.DeviceDataModel.getInstance().getDevices()) {
            // Each device's icon is read through the SDK's small light-theme icon URI and decoded
            // only for its size.
            System.out.println("Device: " + d + " peer " + d.getPeerId() + " model " + d.getModelId() + " battery " + d.getBatteryPercent() + " sync server (its device info) " + d.isSyncServer()
                    + " icon " + read(app, com.samsung.android.sdk.samsunglink.SlinkMediaStore.Device.getDeviceIconUri(d.getId(),
                    com.samsung.android.sdk.samsunglink.SlinkMediaStore.Device.IconSize.SMALL, com.samsung.android.sdk.samsunglink.SlinkMediaStore.Device.IconTheme.LIGHT, null), true));
        }
        StringBuilder counts = new StringBuilder("Media in provider:");
        String[] types = { "image", "video", "audio", "document" };
        android.net.Uri[] uris = { com.bridatix.asp.common.datamodel.ASPMediaStore.Images.Media.CONTENT_URI, com.bridatix.asp.common.datamodel.ASPMediaStore.Video.Media.CONTENT_URI,
                com.bridatix.asp.common.datamodel.ASPMediaStore.Audio.Media.CONTENT_URI, com.bridatix.asp.common.datamodel.ASPMediaStore.Documents.Media.CONTENT_URI };
        for (int i = 0; i < types.length; i++) {
            // Builds a line such as "Media in provider: image 3, video 0, audio 2, document 1",
            // the first entry after a space and the rest after commas.
            counts.append(i == 0 ? " " : ", ").append(types[i]).append(' ').append(count(app, uris[i]));
        }
        System.out.println(counts);
        android.database.Cursor images = app.getContentResolver().query(com.bridatix.asp.common.datamodel.ASPMediaStore.Images.Media.CONTENT_URI,
                new String[] { "_display_name", "latitude", "longitude", "geo_loc_locality", "geo_loc_country" }, "latitude IS NOT NULL", null, null);
        while (images != null && images.moveToNext()) {
            System.out.println("Geotagged image: " + images.getString(0) + " at " + images.getDouble(1) + "," + images.getDouble(2)
                    + " locality " + images.getString(3) + " country " + images.getString(4));
        }
        printThumbnails(app);
        if (clientLock != null) {
            clientLock.release();
        }
    }

    /**
     * Each image's and video's thumbnail and each song's album art as the app's provider gives them (its size and bytes),
     * read whole right away, as another device's media stream, and each song's genre.
     */
    private static void printThumbnails(Application app) {
        android.net.Uri[] uris = { com.bridatix.asp.common.datamodel.ASPMediaStore.Images.Media.CONTENT_URI, com.bridatix.asp.common.datamodel.ASPMediaStore.Video.Media.CONTENT_URI,
                com.bridatix.asp.common.datamodel.ASPMediaStore.Audio.Media.CONTENT_URI };
        for (int i = 0; i < uris.length; i++) {
            // Column 3 is album_id for audio and a repeat of _id otherwise, so the same column
            // index is valid for all three tables.
            android.database.Cursor c = app.getContentResolver().query(uris[i], new String[] { "_id", "_display_name", "device_id", i == 2 ? "album_id" : "_id", "_size" }, null, null, null);
            while (c != null && c.moveToNext()) {
                android.net.Uri thumb = i == 0 ? com.samsung.android.sdk.samsunglink.SlinkMediaStore.Images.Thumbnails.getEntryUri(c.getLong(0))
                        : i == 1 ? com.samsung.android.sdk.samsunglink.SlinkMediaStore.Video.Thumbnails.getEntryUri(c.getLong(0))
                        : com.samsung.android.sdk.samsunglink.SlinkMediaStore.Audio.AlbumArt.getEntryUri(c.getLong(3));
                System.out.println((i == 2 ? "Album art" : "Thumbnail") + " from provider: " + c.getString(1) + " (device " + c.getInt(2) + ") " + read(app, thumb, true));
                // Only rows whose device_id differs from the local device's id are also streamed;
                // they are read as plain bytes, not decoded as images.
                if (c.getLong(2) != com.bridatix.asp.datamodel.DeviceDataModel.getInstance().getLocalDevice().getId()) {
                    android.net.Uri media = i == 0 ? com.samsung.android.sdk.samsunglink.SlinkMediaStore.Images.Media.getEntryUri(c.getLong(0))
                            : i == 1 ? com.samsung.android.sdk.samsunglink.SlinkMediaStore.Video.Media.getEntryUri(c.getLong(0))
                            : com.samsung.android.sdk.samsunglink.SlinkMediaStore.Audio.Media.getEntryUri(c.getLong(0));
                    System.out.println("Stream from provider: " + c.getString(1) + " (device " + c.getInt(2) + ", " + c.getLong(4) + " bytes) " + read(app, media, false));
                }
            }
            if (c != null) {
                c.close();
            }
        }
        // Queries the genre-members table and prints each song's title, its device id and its
        // genre name.
        android.database.Cursor genres = app.getContentResolver().query(com.bridatix.asp.common.datamodel.ASPMediaStore.Audio.Genres.Members.CONTENT_URI,
                new String[] { "title", "device_id", "name" }, null, null, null);
        while (genres != null && genres.moveToNext()) {
            System.out.println("Song genre in provider: " + genres.getString(0) + " (device " + genres.getInt(1) + ") " + genres.getString(2));
        }
    }

    /** Reads what the uri opens, whole: its bytes and, for an image, its size; or the error. */
    private static String read(Application app, android.net.Uri uri, boolean image) {
        // try-with-resources closes the stream even if reading fails; any exception, including
        // failing to open the URI, comes back as text, so one bad row does not stop a listing.
        try (java.io.InputStream in = app.getContentResolver().openInputStream(uri)) {
            byte[] bytes = org.apache.commons.io.IOUtils.toByteArray(in);
            if (!image) {
                return bytes.length + " bytes";
            }
            android.graphics.BitmapFactory.Options bounds = new android.graphics.BitmapFactory.Options();
            // Decoding with inJustDecodeBounds reads only the header for the size and allocates no
            // bitmap; the result looks like "640x480, 5120 bytes".
            bounds.inJustDecodeBounds = true;
            android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            return bounds.outWidth + "x" + bounds.outHeight + ", " + bytes.length + " bytes";
        } catch (Exception e) {
            return e.toString();
        }
    }

    /** The title and text of each notification the app shows, with this between them. */
    private static java.util.List<String> notifications(Application app, String between) {
        java.util.List<String> texts = new java.util.ArrayList<String>();
        // Reads every notification the shadow NotificationManager holds; a missing title or text
        // is printed as "null".
        for (android.app.Notification n : Shadows.shadowOf(app.getSystemService(android.app.NotificationManager.class)).getAllNotifications()) {
            texts.add(n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE) + between + n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
        }
        return texts;
    }

    /** Lists each online peer's default folder and downloads its first file through the modal download screen. */
    private static void download(Application app) throws Exception {
        for (com.bridatix.asp.datamodel.Device d : com.bridatix.asp.datamodel.DeviceDataModel.getInstance().getDevices()) {
            // Devices that are not SLINK or not online are skipped before any query is made.
            if (d.getTransportType() != com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType.SLINK || !d.isOnline()) {
                continue;
            }
            android.database.Cursor c = app.getContentResolver().query(com.samsung.android.sdk.samsunglink.SlinkMediaStore.FileBrowser.FileList
                    .getDefaultFileListUri(d.getId()), new String[] { "document_id", "_display_name", "mime_type" }, null, null, null);
            String file = null;
            while (c != null && c.moveToNext()) {
                System.out.println("Folder of " + d.getName() + ": " + c.getString(1) + " (" + c.getString(2) + ")");
                // Every entry is printed, but only the first non-directory entry's document_id is
                // downloaded.
                if (file == null && !"vnd.android.document/directory".equals(c.getString(2))) {
                    file = c.getString(0);
                }
            }
            if (c != null) {
                c.close();
            }
            if (file != null) {
                // The modal download intent is built by the SDK from a media set holding only that
                // one file id, as a client app would build it.
                Activity activity = Robolectric.buildActivity(com.bridatix.asp.ui.DownloadActivity.class, com.samsung.android.sdk.samsunglink.SlinkFileTransferUtils
                        .getInstance(app).createModalDownloadActivityIntent(com.samsung.android.sdk.samsunglink.SlinkMediaSet.createFromFileBrowserIds(
                        d.getId(), null, new String[] { file }, true, null), null, null, false, null)).setup().get();
                // Runs until the screen finishes, or for launch.seconds at most; the paths are
                // then read from the result intent, null when it set none.
                run(activity::isFinishing);
                Intent result = Shadows.shadowOf(activity).getResultIntent();
                System.out.println("Downloaded through DownloadActivity: result " + Shadows.shadowOf(activity).getResultCode() + " paths "
                        + (result == null ? null : java.util.Arrays.toString(result.getStringArrayExtra("paths"))));
            }
        }
    }

    /**
     * For each step of launch.vault a client app opens the private vault of the account's HomeSync device ("change": to change
     * its password); on the screen that comes up the user types the next entries of launch.type, one group at a time, until
     * the vault closes. The host opens the password screen the vault asks for and hands its result back.
     */
    private static void vault() throws Exception {
        com.bridatix.asp.datamodel.Device homeSync = null;
        for (com.bridatix.asp.datamodel.Device d : com.bridatix.asp.datamodel.DeviceDataModel.getInstance().getDevices()) {
            // The loop never breaks, so when several SPC devices exist, the last one in the
            // model's order is used.
            homeSync = d.getPhysicalType() == com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType.SPC ? d : homeSync;
        }
        // Groups are split on ';' and next is shared by all steps, so each step continues from the
        // groups the previous step left over.
        String[] typed = System.getProperty("launch.type", "").split(";");
        int next = 0;
        for (String step : System.getProperty("launch.vault").split(",")) {
            if (homeSync == null) {
                System.out.println("Vault " + step + ": no HomeSync device");
                break;
            }
            ActivityController<com.bridatix.asp.ui.HomeSyncVaultLoadingActivity> vault = Robolectric.buildActivity(com.bridatix.asp.ui.HomeSyncVaultLoadingActivity.class,
                    new Intent().putExtra(com.samsung.android.sdk.samsunglink.SlinkConstants.DEVICE_ID_EXTRA_KEY, homeSync.getId())
                            .putExtra(com.samsung.android.sdk.samsunglink.SlinkConstants.CHANGE_OPTION_EXTRA_KEY, "change".equals(step)));
            // The shadow is kept for the whole step; it holds the started-for-result queue and, at
            // the end, the result code.
            org.robolectric.shadows.ShadowActivity shadow = Shadows.shadowOf(vault.get());
            // the screens started before the vault opens are not the vault's
            while (shadow.getNextStartedActivityForResult() != null) {
            }
            vault.setup();
            // the host opens the password screen the vault starts
            run(() -> shadow.peekNextStartedActivityForResult() != null || vault.get().isFinishing());
            host.turn();
            while (!vault.get().isFinishing() && next < typed.length) {
                // The field texts are taken right after typing, so a change made by the screen
                // itself can be detected.
                java.util.List<TextView> fields = type(typed[next++]);
                java.util.List<String> texts = new java.util.ArrayList<String>();
                fields.forEach(f -> texts.add(f.getText().toString()));
                // until the screen takes the entry: it closes or changes a field
                run(() -> fields.isEmpty() || activityOf(fields.get(0)).isFinishing() || !texts.equals(fields.stream().map(f -> f.getText().toString())
                        .collect(java.util.stream.Collectors.toList())));
                // The second wait ends when the vault is done, or when the field's screen is still
                // up and so ready for the next group.
                run(() -> vault.get().isFinishing() || !fields.isEmpty() && !activityOf(fields.get(0)).isFinishing());
            }
            System.out.println("Vault " + step + ": result " + shadow.getResultCode() + " (-1 OK, 0 canceled)");
            // Takes the vault through the rest of its lifecycle before the next step builds a new
            // one.
            vault.pause().stop().destroy();
        }
    }

    /**
     * The user types each entry HINT=TEXT of the group (comma-separated) into the field showing that hint, in the window in
     * front first, then presses the keyboard's action key (Done) on the last field typed; returns the fields typed into.
     */
    private static java.util.List<TextView> type(String group) {
        java.util.List<TextView> fields = new java.util.ArrayList<TextView>();
        for (String entry : group.split(",")) {
            // Split with a limit of 2, so the text may itself contain '=': "Password=a=b" types
            // "a=b"; an entry without '=' types an empty text.
            String[] hintText = entry.split("=", 2);
            // Matches an EditText by its exact hint, searching the window in front first; an entry
            // whose field is not found is reported and skipped.
            TextView field = inFront(v -> v instanceof android.widget.EditText && hintText[0].equals(String.valueOf(((TextView) v).getHint())) ? (TextView) v : null);
            if (field != null) {
                // Focus is requested before setText, so each field is focused when it gets its
                // text.
                field.requestFocus();
                field.setText(hintText.length > 1 ? hintText[1] : "");
                fields.add(field);
            }
            System.out.println("Typed into " + hintText[0] + ": " + (field != null));
        }
        if (!fields.isEmpty()) {
            TextView last = fields.get(fields.size() - 1);
            // Masking the IME options with IME_MASK_ACTION leaves only the action id, such as
            // IME_ACTION_DONE, which onEditorAction dispatches as if the key were pressed.
            last.onEditorAction(last.getImeOptions() & android.view.inputmethod.EditorInfo.IME_MASK_ACTION);
        }
        return fields;
    }

    /** Prints the texts of the window in front (a dialog, else the screen in front). */
    private static void printFront() {
        // Reads WindowManagerGlobal's private mViews list by reflection; its last element is the
        // most recently added window.
        java.util.List<View> windows = org.robolectric.util.ReflectionHelpers.getField(android.view.WindowManagerGlobal.getInstance(), "mViews");
        if (!windows.isEmpty()) {
            printTexts(windows.get(windows.size() - 1), "  in front ");
        }
    }

    /** The first view that the match gives, in the window in front first, each window's visible views depth first; null when none. */
    private static <V extends View> V inFront(java.util.function.Function<View, V> match) {
        java.util.List<View> windows = org.robolectric.util.ReflectionHelpers.getField(android.view.WindowManagerGlobal.getInstance(), "mViews");
        V found = null;
        // Walks the windows from last to first and stops at the first match.
        for (int i = windows.size() - 1; found == null && i >= 0; i--) {
            found = search(windows.get(i), match);
        }
        return found;
    }

    // Pre-order search: the view is tried before its children, and an invisible view hides its
    // whole subtree.
    private static <V extends View> V search(View view, java.util.function.Function<View, V> match) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        V found = match.apply(view);
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = search(((ViewGroup) view).getChildAt(i), match);
        }
        return found;
    }

    /** The view itself or the nearest view around it that takes a tap; null when none does. */
    private static View tappable(View view) {
        // Climbing stops at the root, whose parent is not a View; the first clickable view on the
        // way, possibly the view itself, is returned.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.isClickable()) {
                return v;
            }
        }
        return null;
    }

    /** The activity a view belongs to; null when none. */
    private static Activity activityOf(View view) {
        // Unwraps the ContextWrapper chain, for example a ContextThemeWrapper around the activity,
        // until an Activity is found.
        for (android.content.Context c = view.getContext(); c instanceof android.content.ContextWrapper; c = ((android.content.ContextWrapper) c).getBaseContext()) {
            if (c instanceof Activity) {
                return (Activity) c;
            }
        }
        return null;
    }

    /** Whether the app's provider holds as many images as the media store. */
    private static boolean photosSynced(Application app) {
        // Compares only total counts, so extra provider rows also satisfy it; which rows each
        // provider counts is up to that provider.
        return count(app, com.bridatix.asp.common.datamodel.ASPMediaStore.Images.Media.CONTENT_URI)
                >= count(app, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    /** The rows the uri holds (0 when nothing answers it). */
    private static int count(Application app, android.net.Uri uri) {
        // Only _id is projected, since only the row count is used; a null cursor counts as 0 and
        // any cursor is closed in finally.
        android.database.Cursor c = app.getContentResolver().query(uri, new String[] { "_id" }, null, null, null);
        if (c == null) {
            return 0;
        }
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    private static ServiceController<? extends Service> startService(String name, Intent intent) throws Exception {
        // setClassName changes the intent it is given, so the shared launch intent's component
        // becomes this name.
        ServiceController<? extends Service> service = host.start(intent.setClassName(RuntimeEnvironment.getApplication(), name));
        System.out.println("Service started: " + name);
        return service;
    }

    private static void run() throws Exception {
        // A supplier that is never true makes this a fixed wait of launch.seconds.
        run(() -> false);
    }

    /** Runs the main looper for launch.seconds or until done. */
    private static void run(BooleanSupplier done) throws Exception {
        // The deadline is fixed once per call; with the default of 2 seconds and a 50 ms sleep,
        // that makes about 40 ticks.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(Long.getLong("launch.seconds", 2));
        // The condition is checked before each tick, so one that is already true returns at once
        // without ticking.
        while (System.nanoTime() < end && !done.getAsBoolean()) {
            host.tick();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early; the caller simply continues as if the time had
                // passed.
                return;
            }
        }
    }

    /** The push client app is installed: its request receiver and its bound service (com.sec.spp.push). */
    private static void installPushClient(Application app) {
        ComponentName receiver = new ComponentName("com.sec.spp.push", "com.sec.spp.push.RequestReceiver");
        // Both the receiver and the service are registered with intent filters, so broadcasts to
        // the action and service lookups resolve to them.
        Shadows.shadowOf(app.getPackageManager()).addReceiverIfNotPresent(receiver);
        Shadows.shadowOf(app.getPackageManager()).addIntentFilterForReceiver(receiver, new IntentFilter("com.sec.spp.action.SPP_REQUEST"));
        ComponentName service = new ComponentName("com.sec.spp.push", com.sec.spp.push.PushClientStandInService.class.getName());
        Shadows.shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        Shadows.shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter("com.sec.spp.push.IPushClientService"));
        // A bind with exactly this intent gets the binder of a PushClientStandInService that
        // Robolectric.setupService has already created.
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.sec.spp.push.IPushClientService").setPackage("com.sec.spp.push").setComponent(service), service,
                Robolectric.setupService(com.sec.spp.push.PushClientStandInService.class).onBind(null));
    }

    /** The wearable host manager app is installed, knowing one connected wearable. */
    private static void installHostManager(Application app) {
        // The wearable is set before the package is installed, so the bound service already knows
        // it when the app first binds.
        com.samsung.android.hostmanager.service.HostManagerStandInService.setWearable(
                new com.samsung.android.hostmanager.aidl.WearableConnectInfo("Gear", "AA:BB:CC:11:22:33", "com.example.watch", 2, true),
                new com.samsung.android.hostmanager.aidl.WearableStatusInfo("AA:BB:CC:11:22:33", "80", "R381", 2, 2, "watch", "0", "0",
                        "1500000000", "4000000000", "SM-R381", "com.example.watch", "Tizen"));
        PackageInfo hostManager = new PackageInfo();
        hostManager.packageName = "com.samsung.android.hostmanager";
        hostManager.versionCode = 2114070303;
        hostManager.applicationInfo = new ApplicationInfo();
        hostManager.applicationInfo.packageName = hostManager.packageName;
        // applicationInfo is set with enabled true, so the package counts as installed and enabled
        // when the app looks it up.
        hostManager.applicationInfo.enabled = true;
        Shadows.shadowOf(app.getPackageManager()).installPackage(hostManager);
        ComponentName service = new ComponentName(hostManager.packageName,
                com.samsung.android.hostmanager.service.HostManagerStandInService.class.getName());
        Shadows.shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        Shadows.shadowOf(app.getPackageManager()).addIntentFilterForService(service,
                new IntentFilter(com.samsung.android.hostmanager.service.HostManagerStandInService.ACTION));
        // Binds with the ACTION intent and this component get the binder of a service created
        // right here.
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(com.samsung.android.hostmanager.service.HostManagerStandInService.ACTION).setComponent(service), service,
                Robolectric.setupService(com.samsung.android.hostmanager.service.HostManagerStandInService.class).onBind(null));
    }

    /** The store app (Google Play) is installed: it opens market: links, through which the app offers its update. */
    private static void installStore(Application app) {
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        // The filter has VIEW, the DEFAULT category and the market scheme, so an implicit VIEW
        // intent with a market: link resolves to this activity.
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        market.addDataScheme("market");
        Shadows.shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        Shadows.shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, market);
    }

    /**
     * The storage services the account may add: the UI app is installed (the provider list syncs only then)
     * and the provider-list override file the gateway code reads names the folder plug-in stand-in,
     * through a file: catalog.
     */
    private static void installFolderStorage(Application app) throws Exception {
        android.content.pm.PackageInfo ui = new android.content.pm.PackageInfo();
        ui.packageName = "com.sec.pcw";
        // The one requested permission is marked as granted through requestedPermissionsFlags.
        ui.requestedPermissions = new String[] { "com.samsung.android.sdk.samsunglink.permission.PRIVATE_ACCESS" };
        ui.requestedPermissionsFlags = new int[] { android.content.pm.PackageInfo.REQUESTED_PERMISSION_GRANTED };
        Shadows.shadowOf(app.getPackageManager()).installPackage(ui);
        java.io.File catalog = new java.io.File(app.getFilesDir(), "catalog.json");
        // The catalog's single item names the plug-in's main class and jar; its other fields are
        // left empty.
        org.apache.commons.io.FileUtils.writeStringToFile(catalog, "{\"Items\":[{\"SpName\":\"folderstorage\","
                + "\"mainClass\":\"com.bridatix.cloud.folder.FolderStorageSync\",\"download\":\"\",\"jarName\":\"folderstorage.jar\","
                + "\"ver\":\"1\",\"md5sum\":\"\",\"iconSmall\":\"\",\"iconSmallWhiteTheme\":\"\",\"iconSmallBlackTheme\":\"\","
                + "\"iconMed\":\"\",\"iconLarge\":\"\",\"logo\":\"\"}]}", "UTF-8");
        // CatalogHost is the catalog file's file: URI, so the catalog is read from local storage.
        org.apache.commons.io.FileUtils.writeStringToFile(new java.io.File(app.getFilesDir(), "overrideStorageProvider.json"),
                "{\"Response\":{\"CatalogHost\":\"" + catalog.toURI()
                + "\",\"ServicProvider\":[{\"SpName\":\"folderstorage\",\"Name\":\"Folder storage\"}]}}", "UTF-8");
        // the system announces the UI app's install
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, android.net.Uri.fromParts("package", ui.packageName, null)));
    }

    private static void printTexts(View view, String indent) {
        // Only a visible TextView with non-empty text is printed, with its simple class name, for
        // example "TextView: OK".
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println(indent + view.getClass().getSimpleName() + ": " + text);
            }
        }
        // Children are visited even under an invisible group, unlike search, though each invisible
        // TextView itself is still skipped.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }
}
