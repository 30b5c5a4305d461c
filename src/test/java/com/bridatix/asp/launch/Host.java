package com.bridatix.asp.launch;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part that Robolectric only records. A service the app starts with startService is
 * created and started as the system would (a running one gets the new start), and destroyed on
 * stopService or on stopSelf with its latest start id; an alarm fires when the main looper's clock
 * reaches it. turn() runs on the main thread after the looper has run.
 * With the Calls shadow configured (the start has it), a client's bind to one of the app's services is
 * served as the system does, and each activity the app starts is opened, a result going back to the
 * activity that asked for it.
 * The device has been up for a while (an hour) when the host is made, and tick() moves its clock on with the
 * real time that passed. A package broadcast reaches the manifest receivers that resolve it.
 */
public final class Host {
    private final Application app;
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<String, ServiceController<? extends Service>>();
    private final Map<String, Integer> lastStartId = new HashMap<String, Integer>();
    private int startId;
    /** Client binds to this app's services: each connection with the service it holds, each bound service with its binders. */
    private final Map<ServiceConnection, String> bindings = new ConcurrentHashMap<ServiceConnection, String>();
    private final Map<String, Map<Intent.FilterComparison, IBinder>> binders = new HashMap<String, Map<Intent.FilterComparison, IBinder>>();
    /** Activities the app started, not yet opened; those opened, each with its start. */
    private final Queue<Start> starts = new ConcurrentLinkedQueue<Start>();
    private final Map<ActivityController<? extends Activity>, Start> opened = new LinkedHashMap<ActivityController<? extends Activity>, Start>();
    private long lastTick;
    private boolean ticking;

    /** Made before the application, so that its alarms are scheduled on the main looper from the first. */
    public Host() {
        // a device's uptime, where Robolectric's clock starts near 0
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        lastTick = System.nanoTime();
        ShadowAlarmManager.setAutoSchedule(true);
        this.app = RuntimeEnvironment.getApplication();
        Object instrumentation = Shadow.extract(((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation());
        if (instrumentation instanceof Calls) {
            ((Calls) instrumentation).host = this;
        }
    }

    /** Starts the service of this app that the intent names; null when none answers it. */
    public ServiceController<? extends Service> start(Intent intent) {
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        if (info == null || !app.getPackageName().equals(info.serviceInfo.packageName)) {
            return null;
        }
        String name = info.serviceInfo.name;
        ServiceController<? extends Service> service = service(name, intent);
        lastStartId.put(name, ++startId);
        if (ticking) {
            catchUp();
        }
        return service.withIntent(intent).startCommand(0, startId);
    }

    /** The running service of this name, created with the intent when it isn't running. */
    private ServiceController<? extends Service> service(String name, Intent intent) {
        ServiceController<? extends Service> service = running.get(name);
        if (service == null) {
            service = ServiceController.of((Service) Shadow.newInstanceOf(name), intent).create();
            running.put(name, service);
        }
        return service;
    }

    /** Starts the services the app asked for and destroys those stopped since the last turn; opens the activities it started. */
    public void turn() {
        openActivities();
        for (Intent intent; (intent = Shadows.shadowOf(app).getNextStartedService()) != null;) {
            start(intent);
        }
        for (Intent intent; (intent = Shadows.shadowOf(app).getNextStoppedService()) != null;) {
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            // a service that a client still holds stays until its last unbind
            ServiceController<? extends Service> service = info == null || lastStartId.remove(info.serviceInfo.name) == null
                    || bindings.containsValue(info.serviceInfo.name) ? null : running.remove(info.serviceInfo.name);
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
                boolean stopped = id == 0 || id >= lastStartId.getOrDefault(e.getKey(), 0);
                if (stopped && !bindings.containsValue(e.getKey())) {
                    lastStartId.remove(e.getKey());
                    i.remove();
                    e.getValue().destroy();
                } else {
                    if (stopped) {
                        lastStartId.remove(e.getKey());
                    }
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

    /**
     * A client binds one of this app's services (BIND_AUTO_CREATE), as the system serves it on the main thread: the service
     * is created if it isn't running, its onBind runs once for each intent, and the binder goes to the client's
     * onServiceConnected. False when the intent is not for a service of this app.
     */
    boolean bind(final Intent intent, final ServiceConnection connection, int flags) {
        final ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        if (info == null || !app.getPackageName().equals(info.serviceInfo.packageName) || (flags & Context.BIND_AUTO_CREATE) == 0) {
            return false;
        }
        final String name = info.serviceInfo.name;
        bindings.put(connection, name);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!name.equals(bindings.get(connection))) {
                return;
            }
            ServiceController<? extends Service> service = service(name, intent);
            Map<Intent.FilterComparison, IBinder> bound = binders.computeIfAbsent(name, k -> new HashMap<Intent.FilterComparison, IBinder>());
            Intent.FilterComparison key = new Intent.FilterComparison(intent);
            if (!bound.containsKey(key)) {
                bound.put(key, service.get().onBind(intent));
            }
            ComponentName component = new ComponentName(info.serviceInfo.packageName, name);
            if (bound.get(key) != null) {
                connection.onServiceConnected(component, bound.get(key));
            } else {
                connection.onNullBinding(component);
            }
        });
        return true;
    }

    /**
     * A client unbinds: once no client holds the service, its onUnbind runs for each intent it was bound with, and it is
     * destroyed unless it was started. False when the connection holds no service of this app.
     */
    boolean unbind(ServiceConnection connection) {
        final String name = bindings.remove(connection);
        if (name == null) {
            return false;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            Map<Intent.FilterComparison, IBinder> bound = bindings.containsValue(name) ? null : binders.remove(name);
            if (bound == null || !running.containsKey(name)) {
                return;
            }
            for (Intent.FilterComparison key : bound.keySet()) {
                running.get(name).get().onUnbind(key.getIntent());
            }
            if (!lastStartId.containsKey(name)) {
                running.remove(name).destroy();
            }
        });
        return true;
    }

    /**
     * Opens each activity the app started that resolves here (the app's own, a stand-in app's), and once one that was
     * started for a result finishes, hands its result to the activity that asked (onActivityResult), as the system does.
     */
    private void openActivities() {
        for (Start start; (start = starts.poll()) != null;) {
            ResolveInfo info = app.getPackageManager().resolveActivity(start.intent, 0);
            Class<?> cls;
            try {
                cls = info == null ? null : Class.forName(info.activityInfo.name);
            } catch (ClassNotFoundException e) {
                cls = null;
            }
            if (cls != null) {
                System.out.println("Activity opened: " + cls.getName());
                opened.put(Robolectric.buildActivity(cls.asSubclass(Activity.class), start.intent).setup(), start);
            }
        }
        for (Iterator<Map.Entry<ActivityController<? extends Activity>, Start>> i = opened.entrySet().iterator(); i.hasNext();) {
            Map.Entry<ActivityController<? extends Activity>, Start> e = i.next();
            Activity activity = e.getKey().get();
            if (!activity.isFinishing()) {
                continue;
            }
            i.remove();
            e.getKey().pause();
            ShadowActivity shadow = Shadows.shadowOf(activity);
            if (e.getValue().requestCode >= 0 && e.getValue().asker != null) {
                System.out.println("Activity result: " + activity.getClass().getName() + " " + shadow.getResultCode() + " to "
                        + e.getValue().asker.getClass().getName());
                Shadows.shadowOf(e.getValue().asker).internalCallDispatchActivityResult(null, e.getValue().requestCode,
                        shadow.getResultCode(), shadow.getResultIntent());
            }
            e.getKey().stop().destroy();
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
    public void tick() {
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

    /** An activity the app started: its intent, request code (-1: no result asked) and the activity that asked. */
    private static final class Start {
        final Intent intent;
        final int requestCode;
        final Activity asker;

        Start(Intent intent, int requestCode, Activity asker) {
            this.intent = intent;
            this.requestCode = requestCode;
            this.asker = asker;
        }
    }

    /**
     * The app's calls to the system that the host serves (a shadow of Instrumentation; the start has it): binds to this
     * app's services, and each activity started, with the activity that asked. Without a Host they stay Robolectric's.
     */
    @Implements(Instrumentation.class)
    public static class Calls extends ShadowInstrumentation {
        private Host host;

        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            return host != null && host.bind(intent, connection, flags) || super.bindService(intent, connection, flags);
        }

        @Override
        protected boolean bindService(Intent intent, int flags, Executor executor, ServiceConnection connection) {
            return host != null && host.bind(intent, connection, flags) || super.bindService(intent, flags, executor, connection);
        }

        @Override
        protected void unbindService(ServiceConnection connection) {
            if (host == null || !host.unbind(connection)) {
                super.unbindService(connection);
            }
        }

        @Override
        @Implementation
        protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder thread, IBinder token, Activity target, Intent intent,
                int requestCode, Bundle options) {
            if (host != null) {
                host.starts.add(new Start(intent, requestCode, target));
            }
            return super.execStartActivity(who, thread, token, target, intent, requestCode, options);
        }
    }
}
