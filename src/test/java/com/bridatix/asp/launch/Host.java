/*
 * Plays the Android system's part in a Robolectric test of one app. Services the app starts or
 * binds are created, started, bound, unbound and destroyed through ServiceControllers, kept by
 * class name so that a start and a bind share one instance. Activities the app starts are queued
 * by the Calls shadow, then opened, finished and given focus by openActivities. tick() moves the
 * shadow clock on, runs the main looper, then calls turn(). Binds, unbinds and manifest broadcasts
 * are posted to the main looper, so they take effect on the next idle. The Broadcasts and Pipes
 * shadows work alone, without a Host.
 */
package com.bridatix.asp.launch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ActivityThread;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.Arrays;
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
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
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
 * activity that asked for it; a finished screen is destroyed, the screen in front has window focus, and a
 * permission request gets the system's dialog.
 * The device has been up for a while (an hour) when the host is made, and tick() moves its clock on with the
 * real time that passed. With Broadcasts, a broadcast with data reaches the manifest receivers that match it;
 * with Pipes, a pipe is a real one.
 */
public final class Host {
    private final Application app;
    /**
     * Keyed by serviceInfo.name; a service stays here from its onCreate until it is destroyed, so
     * a later start or bind reuses the same instance.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<String, ServiceController<? extends Service>>();
    /**
     * An entry means the service was started and not yet stopped; unbind and the stop paths use it
     * to decide whether a service with no clients is destroyed.
     */
    private final Map<String, Integer> lastStartId = new HashMap<String, Integer>();
    /**
     * One counter for all services, so ids rise across them: starting A, then B, then A gives A id
     * 1, B id 2, and A id 3.
     */
    private int startId;
    /** Client binds to this app's services: each connection with the service it holds, each bound service with its binders. */
    private final Map<ServiceConnection, String> bindings = new ConcurrentHashMap<ServiceConnection, String>();
    /**
     * Binders are cached per distinct intent, compared with filterEquals, so extras do not make a
     * new key and onBind is not called again.
     */
    private final Map<String, Map<Intent.FilterComparison, IBinder>> binders = new HashMap<String, Map<Intent.FilterComparison, IBinder>>();
    /** Activities the app started, not yet opened; those opened, each with its start. */
    private final Queue<Start> starts = new ConcurrentLinkedQueue<Start>();
    /**
     * Kept in insertion order, so the last key is the newest screen still open, which
     * openActivities takes as the front.
     */
    private final Map<ActivityController<? extends Activity>, Start> opened = new LinkedHashMap<ActivityController<? extends Activity>, Start>();
    /** The screen in front, which has window focus. */
    private ActivityController<? extends Activity> focused;
    /**
     * The System.nanoTime up to which the shadow clock has been moved; it moves by whole
     * milliseconds only, so any remainder carries to the next call.
     */
    private long lastTick;
    /**
     * Set by the first tick(); until then start() leaves the clock alone.
     */
    private boolean ticking;

    /** Made before the application, so that its alarms are scheduled on the main looper from the first. */
    public Host() {
        // a device's uptime, where Robolectric's clock starts near 0
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        // The baseline for catchUp, so the first tick counts only the real time since the host was
        // made.
        lastTick = System.nanoTime();
        ShadowAlarmManager.setAutoSchedule(true);
        this.app = RuntimeEnvironment.getApplication();
        // Extract returns the Calls shadow only when it is configured; without it, binds and
        // activity starts never reach this host.
        Object instrumentation = Shadow.extract(((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation());
        if (instrumentation instanceof Calls) {
            ((Calls) instrumentation).host = this;
        }
    }

    /** Starts the service of this app that the intent names; null when none answers it. */
    public ServiceController<? extends Service> start(Intent intent) {
        // Flags 0; an intent that resolves to no service, or to another package's, is left as
        // Robolectric's record only.
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        if (info == null || !app.getPackageName().equals(info.serviceInfo.packageName)) {
            return null;
        }
        String name = info.serviceInfo.name;
        // A running service is reused, so a second start gets only onStartCommand, not a second
        // onCreate.
        ServiceController<? extends Service> service = service(name, intent);
        // The id is recorded before onStartCommand runs, so a stopSelf(id) made inside it is
        // compared against this start.
        lastStartId.put(name, ++startId);
        if (ticking) {
            // The clock is brought up to real time before onStartCommand, so times the service
            // reads or schedules are current.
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
        // Each getNext call removes the intent from the shadow's queue, so every startService is
        // handled once, in order.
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
        // An explicit iterator, because destroyed services are removed from the map while it is
        // walked.
        for (Iterator<Map.Entry<String, ServiceController<? extends Service>>> i = running.entrySet().iterator(); i.hasNext();) {
            Map.Entry<String, ServiceController<? extends Service>> e = i.next();
            ShadowService shadow = Shadows.shadowOf(e.getValue().get());
            if (shadow.isStoppedBySelf()) {
                // stopSelf() stops; stopSelf(id) and stopSelfResult(id) only with the latest start id
                int id = Math.max(shadow.getStopSelfId(), shadow.getStopSelfResultId());
                // With starts 3 and 5 recorded as 5, stopSelf(3) gives 3 < 5 and the service keeps
                // running; stopSelf(5) stops it; plain stopSelf leaves both ids 0 and stops it. A
                // service that is only bound defaults to 0, so any id stops it.
                boolean stopped = id == 0 || id >= lastStartId.getOrDefault(e.getKey(), 0);
                if (stopped && !bindings.containsValue(e.getKey())) {
                    lastStartId.remove(e.getKey());
                    i.remove();
                    e.getValue().destroy();
                } else {
                    if (stopped) {
                        lastStartId.remove(e.getKey());
                    }
                    // The shadow keeps its stop request after it has been handled; clearing it
                    // keeps the next turn from acting on the same request again.
                    ReflectionHelpers.setField(shadow, "selfStopped", false);
                    ReflectionHelpers.setField(shadow, "stopSelfId", 0);
                    ReflectionHelpers.setField(shadow, "stopSelfResultId", 0);
                }
            }
        }
    }

    /** The time passes until the last alarm that is set is due: the files the app keeps are that much older. */
    public void passTime() {
        // The time until the furthest alarm is due, never below 0, so alarms already due add
        // nothing. Example: an elapsed-clock alarm at 3,660,000 when elapsedRealtime is 3,600,000
        // gives 60,000, and each file is dated 60 s earlier. The clock itself does not move.
        long passed = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : Shadows.shadowOf((AlarmManager) app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            boolean wallClock = alarm.getType() == AlarmManager.RTC || alarm.getType() == AlarmManager.RTC_WAKEUP;
            // Wall-clock alarms are measured against currentTimeMillis, and the others against
            // elapsedRealtime.
            passed = Math.max(passed, alarm.getTriggerAtMs() - (wallClock ? System.currentTimeMillis() : SystemClock.elapsedRealtime()));
        }
        // A null extension list with recursion means every file under the files directory,
        // subdirectories included.
        for (File f : FileUtils.listFiles(app.getFilesDir(), null, true)) {
            f.setLastModified(f.lastModified() - passed);
        }
    }

    /** Fires every alarm that is set, once, as if its time had come. */
    public void fireAlarms() {
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Skips an alarm that is no longer scheduled, for example one cancelled by an earlier
            // alarm's handler in this loop.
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
        // Returning false hands the call back to Robolectric's own bindService, as the Calls
        // shadow shows.
        if (info == null || !app.getPackageName().equals(info.serviceInfo.packageName) || (flags & Context.BIND_AUTO_CREATE) == 0) {
            return false;
        }
        final String name = info.serviceInfo.name;
        // Recorded at once, not in the posted task, so an unbind made before the task runs removes
        // it and the check below then drops the bind.
        bindings.put(connection, name);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!name.equals(bindings.get(connection))) {
                return;
            }
            ServiceController<? extends Service> service = service(name, intent);
            // A second client binding with an equal intent gets the cached binder, and onBind is
            // not called again.
            Map<Intent.FilterComparison, IBinder> bound = binders.computeIfAbsent(name, k -> new HashMap<Intent.FilterComparison, IBinder>());
            Intent.FilterComparison key = new Intent.FilterComparison(intent);
            if (!bound.containsKey(key)) {
                bound.put(key, service.get().onBind(intent));
            }
            ComponentName component = new ComponentName(info.serviceInfo.packageName, name);
            // A null binder from onBind goes to onNullBinding instead of onServiceConnected.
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
        // The connection is forgotten at once, so a bind task still pending for it returns without
        // connecting.
        final String name = bindings.remove(connection);
        if (name == null) {
            return false;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            // Binders are taken only when no other connection still holds this service; otherwise
            // the service keeps running with its cached binders.
            Map<Intent.FilterComparison, IBinder> bound = bindings.containsValue(name) ? null : binders.remove(name);
            // There are no binders when the bind task never ran, for example when the unbind came
            // before the looper idled; then nothing is called.
            if (bound == null || !running.containsKey(name)) {
                return;
            }
            for (Intent.FilterComparison key : bound.keySet()) {
                running.get(name).get().onUnbind(key.getIntent());
            }
            // A service that is still started stays in running() until it is stopped.
            if (!lastStartId.containsKey(name)) {
                running.remove(name).destroy();
            }
        });
        return true;
    }

    /**
     * Opens each activity the app started that resolves here (the app's own, a stand-in app's), and plays the system's
     * permission dialog for a permission request. A screen that finishes is destroyed, as the system does, its result
     * printed and, when it was started for a result, handed to the activity that asked (onActivityResult). A start with
     * FLAG_ACTIVITY_CLEAR_TASK finishes the other screens first. The screen in front has window focus.
     */
    private void openActivities() {
        // Drains the queue the Calls shadow fills; starts queued while a screen is being set up
        // are picked up by this same loop.
        for (Start start; (start = starts.poll()) != null;) {
            // A permission request with no asking activity falls through and resolves like any
            // other start.
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(start.intent.getAction()) && start.asker != null) {
                askPermissions(start);
                continue;
            }
            ResolveInfo info = app.getPackageManager().resolveActivity(start.intent, 0);
            Class<?> cls;
            try {
                // A start that resolves to no activity, or to a class that cannot be loaded, is
                // dropped without output.
                cls = info == null ? null : Class.forName(info.activityInfo.name);
            } catch (ClassNotFoundException e) {
                cls = null;
            }
            if (cls != null) {
                System.out.println("Activity opened: " + cls.getName());
                open(cls.asSubclass(Activity.class), start);
            }
        }
        // Also catches screens finished by a FLAG_ACTIVITY_CLEAR_TASK start opened in the loop
        // above, so they close in the same call.
        for (Iterator<Map.Entry<ActivityController<? extends Activity>, Start>> i = opened.entrySet().iterator(); i.hasNext();) {
            Map.Entry<ActivityController<? extends Activity>, Start> e = i.next();
            Activity activity = e.getKey().get();
            if (!activity.isFinishing()) {
                continue;
            }
            i.remove();
            if (focused == e.getKey()) {
                focused = null;
            }
            // The finished screen pauses before the asker gets its result, and it is stopped and
            // destroyed only after that.
            e.getKey().pause();
            ShadowActivity shadow = Shadows.shadowOf(activity);
            System.out.println("Activity finished: " + activity.getClass().getName() + " result " + shadow.getResultCode());
            // Only a start made for a result (requestCode of 0 or more) with a known asker gets a
            // result back; screens opened by the test have neither.
            if (e.getValue().requestCode >= 0 && e.getValue().asker != null) {
                System.out.println("Activity result: " + activity.getClass().getName() + " " + shadow.getResultCode() + " to "
                        + e.getValue().asker.getClass().getName());
                Shadows.shadowOf(e.getValue().asker).internalCallDispatchActivityResult(e.getValue().who, e.getValue().requestCode,
                        shadow.getResultCode(), shadow.getResultIntent());
            }
            e.getKey().stop().destroy();
        }
        // The last key in insertion order, which is null when no screen is open.
        ActivityController<? extends Activity> front = null;
        for (ActivityController<? extends Activity> screen : opened.keySet()) {
            front = screen;
        }
        // Focus events are sent only when the front changes, so a repeated turn sends no new
        // windowFocusChanged calls.
        if (front != focused) {
            if (focused != null) {
                focused.windowFocusChanged(false);
            }
            focused = front;
            if (front != null) {
                front.windowFocusChanged(true);
            }
        }
    }

    /** Opens a screen as a client app's startActivity does: the host destroys it when it finishes. */
    public <T extends Activity> ActivityController<T> open(Class<T> cls, Intent intent) {
        ActivityController<T> screen = open(cls, new Start(intent, -1, null, null));
        // Runs at once so that activities the new screen starts while it is set up are opened and
        // the front gets focus before returning.
        openActivities();
        return screen;
    }

    private <T extends Activity> ActivityController<T> open(Class<T> cls, Start start) {
        if ((start.intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            // These screens are only marked as finishing here; openActivities' finishing loop then
            // destroys them and delivers their results.
            for (ActivityController<? extends Activity> screen : opened.keySet()) {
                screen.get().finish();
            }
        }
        // setup() takes the screen through create, start, postCreate, resume and visible.
        ActivityController<T> screen = Robolectric.buildActivity(cls, start.intent).setup();
        opened.put(screen, start);
        return screen;
    }

    /**
     * The system's permission dialog over the activity that asked: the user's Allow grants the permissions asked for,
     * Deny grants none, and the answer goes to the activity's onRequestPermissionsResult.
     */
    private void askPermissions(final Start start) {
        // Each name gets one entry in the results array, in the same order.
        final String[] names = start.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        DialogInterface.OnClickListener answer = (dialog, button) -> {
            // Allow is the positive button and Deny the negative one, so any other button also
            // counts as a denial.
            boolean allowed = button == DialogInterface.BUTTON_POSITIVE;
            if (allowed) {
                Shadows.shadowOf(app).grantPermissions(names);
            }
            int[] results = new int[names.length];
            Arrays.fill(results, allowed ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            // The result goes through the asker's dispatch with the request's who and RESULT_OK,
            // which routes it to onRequestPermissionsResult rather than onActivityResult.
            Shadows.shadowOf(start.asker).internalCallDispatchActivityResult(start.who, start.requestCode, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        };
        System.out.println("Permission dialog: " + Arrays.toString(names));
        // Not cancelable, so the request is answered only by pressing Allow or Deny on the shown
        // dialog.
        new AlertDialog.Builder(start.asker).setMessage("Allow " + app.getApplicationInfo().loadLabel(app.getPackageManager()) + " to use "
                + String.join(", ", names) + "?").setPositiveButton("Allow", answer).setNegativeButton("Deny", answer).setCancelable(false).show();
    }

    /** The names of the services that run. */
    public java.util.Set<String> running() {
        // A live view of the map's keys, so it changes as services start and stop.
        return running.keySet();
    }

    /**
     * The device's clock moves on by the real time passed since it last did, then the main looper runs what is due
     * by now (a delayed message a little late, as on a device) and the host takes its turn.
     */
    public void tick() {
        // From now on, start() also catches the clock up before each onStartCommand.
        ticking = true;
        catchUp();
        // Runs what the new clock makes due: posted binds, unbinds and broadcasts, delayed
        // messages and auto-scheduled alarms.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Runs after the looper, so services and activities started by those tasks are handled in
        // the same tick.
        turn();
    }

    /** The clock moves on by the whole milliseconds of real time passed since it last did (once ticking, also before each service start). */
    private void catchUp() {
        // If 2.7 ms of real time have passed, passed is 2, lastTick moves by 2,000,000 ns, and the
        // 0.7 ms left carry to the next call.
        long passed = (System.nanoTime() - lastTick) / 1000000;
        ShadowSystemClock.advanceBy(Duration.ofMillis(passed));
        lastTick += passed * 1000000;
    }

    /**
     * An activity the app started: its intent, request code (-1: no result asked), the activity that asked and the
     * part of it that asked (null: the activity itself; for a permission request, the system's prefix).
     */
    private static final class Start {
        final Intent intent;
        final int requestCode;
        final Activity asker;
        final String who;

        Start(Intent intent, int requestCode, Activity asker, String who) {
            this.intent = intent;
            this.requestCode = requestCode;
            this.asker = asker;
            this.who = who;
        }
    }

    /**
     * The app's calls to the system that the host serves (a shadow of Instrumentation; the start has it): binds to this
     * app's services, and each activity started, with the activity that asked. Without a Host they stay Robolectric's.
     */
    @Implements(Instrumentation.class)
    public static class Calls extends ShadowInstrumentation {
        /**
         * Set by the Host constructor; until then every call falls through to Robolectric's
         * behaviour.
         */
        private Host host;

        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            // When the host declines (another package, or no BIND_AUTO_CREATE), Robolectric's own
            // bindService handles the call.
            return host != null && host.bind(intent, connection, flags) || super.bindService(intent, connection, flags);
        }

        @Override
        protected boolean bindService(Intent intent, int flags, Executor executor, ServiceConnection connection) {
            // On the host's path the executor is not used; the callbacks run on the main looper.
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
                // The start is queued with the target as asker and no who; super still records it,
                // so Robolectric's own record of started activities stays complete.
                host.starts.add(new Start(intent, requestCode, target, null));
            }
            return super.execStartActivity(who, thread, token, target, intent, requestCode, options);
        }

        @Override
        @Implementation
        protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder thread, IBinder token, String target, Intent intent,
                int requestCode, Bundle options) {
            // This form carries a who string, as permission requests do; a start whose context is
            // not an Activity has no asker and is not queued.
            if (host != null && who instanceof Activity) {
                host.starts.add(new Start(intent, requestCode, (Activity) who, target));
            }
            return super.execStartActivity(who, thread, token, target, intent, requestCode, options);
        }
    }

    /**
     * A broadcast that carries data (a package change: PACKAGE_ADDED, PACKAGE_REMOVED with data package:NAME), whoever
     * sends it, also reaches each manifest receiver whose filter matches it (action and data), in a new instance on the
     * main thread, as the system delivers it: Robolectric registers manifest receivers by their actions only, so such an
     * intent reaches none of them (a shadow of ContextImpl; the start has it).
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class Broadcasts extends ShadowContextImpl {
        @Override
        @Implementation
        protected void sendBroadcast(Intent intent) {
            // Robolectric's own delivery runs first; the manifest receivers here get the intent
            // afterwards, on the next idle.
            super.sendBroadcast(intent);
            toManifestReceivers(intent);
        }

        @Override
        @Implementation
        protected void sendBroadcast(Intent intent, String receiverPermission) {
            super.sendBroadcast(intent, receiverPermission);
            toManifestReceivers(intent);
        }

        private static void toManifestReceivers(Intent intent) {
            final Application app = RuntimeEnvironment.getApplication();
            // Without data, Robolectric's action-only registration already reaches the matching
            // receivers.
            if (intent.getData() == null) {
                return;
            }
            // The package manager matches each manifest filter against both action and data.
            for (final ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
                // Each receiver gets its own explicit copy, so a receiver sees its own class name
                // in the intent.
                final Intent delivered = new Intent(intent).setClassName(info.activityInfo.packageName, info.activityInfo.name);
                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        ((BroadcastReceiver) Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(app, delivered);
                    } catch (ReflectiveOperationException e) {
                        // A receiver that cannot be built fails the looper task instead of being
                        // skipped.
                        throw new IllegalStateException(e);
                    }
                });
            }
        }
    }

    /**
     * ParcelFileDescriptor.createPipe as a device's pipe (Robolectric's is a file opened twice, whose reader sees an early
     * end): a FIFO whose reader blocks until the writer writes or closes (a shadow; the start has it).
     */
    @Implements(ParcelFileDescriptor.class)
    public static class Pipes extends ShadowParcelFileDescriptor {
        /** The write end of a pipe, which stands in for the descriptor's own file. */
        private FileOutputStream writeEnd;

        @Implementation
        protected static ParcelFileDescriptor[] createPipe() throws IOException {
            // The temporary file only reserves an unused path; it is deleted so that mkfifo can
            // create the FIFO there.
            File fifo = File.createTempFile("pipe", null);
            fifo.delete();
            try {
                // Needs mkfifo on the test machine's PATH; a non-zero exit becomes an IOException.
                if (new ProcessBuilder("mkfifo", fifo.getPath()).inheritIO().start().waitFor() != 0) {
                    throw new IOException("mkfifo failed: " + fifo);
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // a read-write opening lets each end open without waiting for the other, and then goes
            try (RandomAccessFile both = new RandomAccessFile(fifo, "rw")) {
                ParcelFileDescriptor read = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_ONLY);
                // The descriptor on /dev/null only supplies a ParcelFileDescriptor object; its
                // shadow's writeEnd carries the real FIFO stream that getFileDescriptor returns.
                ParcelFileDescriptor write = ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_WRITE_ONLY);
                ((Pipes) Shadow.extract(write)).writeEnd = new FileOutputStream(fifo);
                return new ParcelFileDescriptor[] { read, write };
            } finally {
                // Removing the path leaves both open ends working; the FIFO lives on until its
                // last descriptor closes.
                fifo.delete();
            }
        }

        @Override
        @Implementation
        protected FileDescriptor getFileDescriptor() {
            try {
                // writeEnd is set only on write ends made by createPipe; every other descriptor
                // keeps Robolectric's.
                return writeEnd != null ? writeEnd.getFD() : super.getFileDescriptor();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        @Implementation
        protected void close() throws IOException {
            // Closing writeEnd closes the FIFO's last writer, so a blocked reader then sees end of
            // file.
            super.close();
            if (writeEnd != null) {
                writeEnd.close();
            }
        }
    }
}
