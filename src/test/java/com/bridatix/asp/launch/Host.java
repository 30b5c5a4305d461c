package com.bridatix.asp.launch;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part that Robolectric only records. A service the app starts with startService is
 * created and started as the system would (a running one gets the new start), and destroyed on
 * stopService or on stopSelf with its latest start id; an alarm fires when the main looper's clock
 * reaches it. turn() runs on the main thread after the looper has run. The device has been up for a
 * while (an hour) when the host is made, and tick() moves its clock on with the real time that passed.
 * A package broadcast reaches the manifest receivers that resolve it.
 */
public final class Host {
    private final Application app;
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<String, ServiceController<? extends Service>>();
    private final Map<String, Integer> lastStartId = new HashMap<String, Integer>();
    private int startId;
    private long lastTick;
    private boolean ticking;

    /** Made before the application, so that its alarms are scheduled on the main looper from the first. */
    public Host() {
        // a device's uptime, where Robolectric's clock starts near 0
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        lastTick = System.nanoTime();
        ShadowAlarmManager.setAutoSchedule(true);
        this.app = RuntimeEnvironment.getApplication();
    }

    /** Starts the service of this app that the intent names; null when none answers it. */
    @SuppressWarnings("unchecked")
    public ServiceController<? extends Service> start(Intent intent) throws ClassNotFoundException {
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        if (info == null || !app.getPackageName().equals(info.serviceInfo.packageName)) {
            return null;
        }
        String name = info.serviceInfo.name;
        ServiceController<? extends Service> service = running.get(name);
        if (service == null) {
            service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            running.put(name, service);
        }
        lastStartId.put(name, ++startId);
        if (ticking) {
            catchUp();
        }
        return service.withIntent(intent).startCommand(0, startId);
    }

    /** Starts the services the app asked for and destroys those stopped since the last turn. */
    public void turn() throws ClassNotFoundException {
        for (Intent intent; (intent = Shadows.shadowOf(app).getNextStartedService()) != null;) {
            start(intent);
        }
        for (Intent intent; (intent = Shadows.shadowOf(app).getNextStoppedService()) != null;) {
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            ServiceController<? extends Service> service = info == null ? null : running.remove(info.serviceInfo.name);
            if (service != null) {
                service.destroy();
            }
        }
        for (Iterator<Map.Entry<String, ServiceController<? extends Service>>> i = running.entrySet().iterator(); i.hasNext();) {
            Map.Entry<String, ServiceController<? extends Service>> e = i.next();
            ShadowService shadow = Shadows.shadowOf(e.getValue().get());
            if (shadow.isStoppedBySelf()) {
                // stopSelf() stops; stopSelf(id) and stopSelfResult(id) only with the latest start id
                int id = Math.max(shadow.getStopSelfId(), shadow.getStopSelfResultId());
                if (id == 0 || id >= lastStartId.get(e.getKey())) {
                    i.remove();
                    e.getValue().destroy();
                } else {
                    ReflectionHelpers.setField(shadow, "selfStopped", false);
                    ReflectionHelpers.setField(shadow, "stopSelfId", 0);
                    ReflectionHelpers.setField(shadow, "stopSelfResultId", 0);
                }
            }
        }
    }

    /** The time passes until the last alarm that is set is due: the files the app keeps are that much older. */
    public void passTime() {
        long passed = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : Shadows.shadowOf((AlarmManager) app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            boolean wallClock = alarm.getType() == AlarmManager.RTC || alarm.getType() == AlarmManager.RTC_WAKEUP;
            passed = Math.max(passed, alarm.getTriggerAtMs() - (wallClock ? System.currentTimeMillis() : SystemClock.elapsedRealtime()));
        }
        for (File f : FileUtils.listFiles(app.getFilesDir(), null, true)) {
            f.setLastModified(f.lastModified() - passed);
        }
    }

    /** Fires every alarm that is set, once, as if its time had come. */
    public void fireAlarms() {
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarms.getScheduledAlarms().contains(alarm)) {
                alarms.fireAlarm(alarm);
            }
        }
    }

    /** The names of the services that run. */
    public java.util.Set<String> running() {
        return running.keySet();
    }

    /**
     * The device's clock moves on by the real time passed since it last did, then the main looper runs what is due
     * by now (a delayed message a little late, as on a device) and the host takes its turn.
     */
    public void tick() throws ClassNotFoundException {
        ticking = true;
        catchUp();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        turn();
    }

    /** The clock moves on by the whole milliseconds of real time passed since it last did (once ticking, also before each service start). */
    private void catchUp() {
        long passed = (System.nanoTime() - lastTick) / 1000000;
        ShadowSystemClock.advanceBy(Duration.ofMillis(passed));
        lastTick += passed * 1000000;
    }

    /**
     * The system's broadcast of a package change (PACKAGE_ADDED, PACKAGE_REPLACED, PACKAGE_REMOVED with data
     * package:NAME): each manifest receiver that resolves it gets it in a new instance, as the system delivers it
     * (Robolectric registers manifest receivers by their actions only, so an intent with data reaches none).
     */
    public void sendPackageBroadcast(String action, String packageName) throws ReflectiveOperationException {
        Intent intent = new Intent(action, Uri.fromParts("package", packageName, null));
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance();
            receiver.onReceive(app, new Intent(intent).setClassName(info.activityInfo.packageName, info.activityInfo.name));
        }
    }
}
