/*
 * Shares one partial CPU wake lock and one high-performance Wi-Fi lock among callers by handing
 * out ProcessorLock objects and opaque tokens whose ids are tracked in IntVectors.
 * acquireProcessorLock acquires each requested underlying lock once, and release undoes it. When
 * tokens are held but no CPU lock is, startTimer arms a repeating 15-second wakeup alarm;
 * stopTimer cancels it once a CPU lock appears or the last token goes. The manager methods that
 * touch the id lists and the timer synchronize on the single instance, and finalizers release
 * dropped locks and tokens through tasks on the AsyncTask thread pool.
 */
package com.bridatix.asp.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.os.SystemClock;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.common.util.IntVector;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessorManager {
	private static ProcessorManager instance = null;

	private static final Logger logger = LoggerFactory.getLogger(ProcessorManager.class);

	/**
	 * When true, each acquired lock stores the caller's stack trace as its tag, so the finalizer
	 * can log where an unreleased lock came from.
	 */
	public static boolean debugStacks = false;

	/**
	 * Handle for one acquisition: its id is the entry recorded in cpuLocks and/or wifiLocks, and
	 * its flags decide which lists the release touches.
	 */
	public final static class ProcessorLock {
	    private static final AtomicInteger idCounter = new AtomicInteger(0);

	    private final ProcessorManager manager;
	    protected final int id;
	    private final String tag;
	    protected final int flags;

	    /**
	     * Starts at one and is only decremented, so the first release or finalization hands the
	     * lock back and any later release call does nothing.
	     */
	    private int refCount = 1;

	    private ProcessorLock(final ProcessorManager manager, final String tag, final int flags) {
	        this.manager = manager;
	        this.id = idCounter.incrementAndGet();
	        this.tag = tag;
	        this.flags = flags;
	    }

	    public final synchronized void release() {
	        if (refCount > 0) {
	            refCount--;
	            if (refCount == 0) {
	                manager.releaseProcessorLock(this);
	            }
	        }
	    }

        @Override
        public final void finalize() throws Throwable {
            super.finalize();

            if (refCount > 0) {
                if (tag != null) {
                    logger.warn("Finalizing ProcessorLock that was not released! : {}", tag);
                }
                // The release is posted to the thread pool as a task carrying only the manager, id
                // and flags, instead of running here on the finalizer thread.
                AsyncTask.THREAD_POOL_EXECUTOR.execute(new ReleaseLockTask(manager, id, flags));
                refCount = 0;
            }
        }
    }

    /**
     * Opaque handle returned by acquireToken; its id is stored in tokens, and markReleased stops
     * the finalizer from releasing it a second time.
     */
    private static final class Token {
        private static final AtomicInteger idCounter = new AtomicInteger(0);

        private final ProcessorManager manager;
        protected final int id;
        private boolean released = false;

        public Token(final ProcessorManager manager) {
            this.manager = manager;
            this.id = idCounter.incrementAndGet();
        }

        protected final void markReleased() {
            released = true;
        }

        @Override
        protected final void finalize() throws Throwable {
            super.finalize();

            if (!released) {
                AsyncTask.THREAD_POOL_EXECUTOR.execute(new ReleaseTokenTask(manager, id));
                released = true;
            }
        }
    }

    private final Context appContext;

    /**
     * Ids of the tokens currently held; a non-empty list is what lets startTimer arm the alarm.
     */
    private final IntVector tokens = new IntVector(5, 5, true, true);

	private final PowerManager.WakeLock cpuWakeLock;
	private final WifiManager.WifiLock wifiLock;
	/**
	 * Ids of outstanding locks for each kind; every id stands for one acquire of the matching
	 * underlying lock, so each list's size is the number of releases still owed.
	 */
	private final IntVector cpuLocks = new IntVector(20, 20, true, true);
	private final IntVector wifiLocks = new IntVector(20, 20, true, true);
    private final PendingIntent alarmIntent;

	/**
	 * Tracks whether the repeating alarm is armed, so startTimer and stopTimer act only on a real
	 * change of state.
	 */
	private boolean timerActive = false;
	private long lastEventTime = 0L;
	private long lastTimestamp = 0L;
	private int pendingCount = 0;

	/**
	 * Only the first call's context is used; later calls return the same instance and ignore their
	 * argument, but a null context still throws.
	 */
	public static synchronized ProcessorManager getInstance(final Context context) {
		if (context == null) {
            throw new NullPointerException();
        }
		if (instance == null) {
			instance = new ProcessorManager(context);
		}
		return instance;
	}

	private ProcessorManager(final Context context) {
        appContext = context.getApplicationContext();

        final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        cpuWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, ProcessorManager.class.getName());

        final WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, ProcessorManager.class.getName());

        final Intent intent = new Intent();
        intent.setAction("com.bridatix.asp.util.ProcessorManager.INTENT_ALARM_ACTION");
        intent.setClass(context, ProcessorManagerAlarmReceiver.class);
        // The cancel below removes any alarm registered for this PendingIntent, so the timer
        // starts out off, matching timerActive being false.
        alarmIntent =  PendingIntent.getBroadcast(appContext, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        final AlarmManager manager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        manager.cancel(alarmIntent);
	}

	// Flag bit 1 requests a CPU wake lock, flag bit 2 a wifi lock.
	public final synchronized ProcessorLock acquireProcessorLock(final int flags) {
	    String stackTrace = null;
	    if (debugStacks) {
	        final Exception ex = new Exception();
	        final StringWriter sw = new StringWriter();
	        final PrintWriter pw = new PrintWriter(sw);
	        try {
	            ex.printStackTrace(pw);
	            stackTrace = sw.toString();
	        } finally {
	            pw.close();
	        }
	    }

	    // Example: flags 3 acquires both locks and records the id in both lists, while flags 0
	    // returns a lock that holds nothing.
	    final ProcessorLock lock = new ProcessorLock(this, stackTrace, flags);
	    if ((flags & PowerManager.PARTIAL_WAKE_LOCK) != 0) {
	            cpuWakeLock.acquire();
	            cpuLocks.insert(lock.id);
	            logger.trace("::createLock id:{} cpu locks held:{}", lock.id, cpuLocks.size());
	            // cpuLocks is now non-empty, which meets stopTimer's condition, so a running alarm
	            // is cancelled while a CPU lock is held.
	            stopTimer();
	    }
	    if ((flags & 2) != 0) {
	        wifiLock.acquire();
            wifiLocks.insert(lock.id);
            logger.trace("::createLock id:{} wifi locks held:{}", lock.id, wifiLocks.size());
	    }
	    return lock;
	}

	private synchronized void releaseProcessorLock(final ProcessorLock lock) {
	    releaseProcessorLock(lock.id, lock.flags);
	}

	/**
	 * Shared by ProcessorLock.release and the finalizer task. An id missing from a list is only
	 * logged, so for each kind the underlying lock is never released more times than it was
	 * acquired.
	 */
	private synchronized void releaseProcessorLock(final int id, final int flags) {
        if ((flags & PowerManager.PARTIAL_WAKE_LOCK) != 0) {
	        int idx = cpuLocks.find(id);
	        if (idx >= 0) {
	            cpuLocks.removeElementAt(idx);
	            logger.trace("::releaseProcessorLock id:{} cpu locks left:{}", id, cpuLocks.size());
	            cpuWakeLock.release();
                // Once the last CPU lock is gone, startTimer can re-arm the alarm if tokens are
                // still held.
                startTimer();
	        } else {
	            logger.warn("::releaseProcessorLock cpu lock not found! id:{}", id);
	        }
        }
        if ((flags & 2) != 0) {
            int idx = wifiLocks.find(id);
            if (idx >= 0) {
                wifiLocks.removeElementAt(idx);
                logger.trace("::releaseProcessorLock id:{} wifi locks left:{}", id, wifiLocks.size());
                wifiLock.release();
            } else {
                logger.warn("::releaseProcessorLock wifi lock not found! id:{}", id);
            }
        }
	}

	private void startTimer() {
		// Arms the alarm only when it is off, no CPU lock is held and at least one token exists.
		if (!timerActive && cpuLocks.size() == 0 && tokens.size() > 0) {
            // Check the battery status first.
            boolean batteryStatusGood = true; // If battery status is unknown, we're OK.
            // The do-while(false) lets any unusable battery reading break out early and keep the
            // default of true; only a known level under 50% blocks the timer.
            do {
                final IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                final ASPApplication application = ServiceRegistry.getService(ASPApplication.class);
                if (application == null) { // shouldn't happen, but just in case...
                    break;
                }
                final Intent batteryStatus = application.registerReceiver(null, ifilter);
                if (batteryStatus == null) { // shouldn't happen, but just in case...
                    break;
                }
                final int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                final int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                final int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                if ((level < 0) || (scale <= 0)){ // shouldn't happen, but just in case...
                    break;
                }
                // Example: level 45 of scale 100 gives 45 and blocks the timer, while level 120 of
                // scale 200 gives 60 and allows it.
                final int batteryPct = level * 100 / scale;
                if (batteryPct < 50) { // only set timer if battery level is at least 50%
                    logger.warn("::isBatteryStatusGood can't start wakelock due to battery level = "+batteryPct+"%%");
                    batteryStatusGood = false;
                    break;
                }
            } while (false);

            if (batteryStatusGood) {

    			logger.trace("Beginning timer. CPU locks held:{} Tokens held:{}", cpuLocks.size(), tokens.size());
    	        final AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
    	        // The first alarm fires 15 s from now on the elapsed-realtime clock and then every
    	        // 15 s, waking the device if it is asleep.
    	        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
    	                                  SystemClock.elapsedRealtime() + 15000L,
    	                                  15000L,
    	                                  alarmIntent);
    	        timerActive = true;
            }
		}
	}

	private void stopTimer() {
		// Cancels only when the alarm is armed and either a CPU lock is held or no tokens remain.
		if (timerActive && (cpuLocks.size() > 0 || tokens.size() == 0)) {
			logger.trace("Ending timer. CPU locks held:{} Tokens held:{}", cpuLocks.size(), tokens.size());

			final AlarmManager manager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
	        manager.cancel(alarmIntent);

			timerActive = false;
		}
	}

	/**
	 * Returns the token as a plain Object, so callers can only hand it back to releaseToken.
	 */
	public final synchronized Object acquireToken() {
	    final Token token = new Token(this);
	    tokens.insert(token.id);
	    startTimer();
	    return token;
	}

    /**
     * Returns false when the id is not held, so a second release of the same token, explicit or
     * from the finalizer, is a no-op.
     */
    private synchronized boolean releaseTokenById(final int id) {
        boolean released = false;
        final int idx = tokens.find(id);
        if (idx >= 0) {
            tokens.removeElementAt(idx);
            stopTimer();
            released = true;
        }
        return released;
    }

	/**
	 * Objects that are not tokens, and tokens already released, are ignored; markReleased runs
	 * only on success, so the finalizer will not release again.
	 */
	public final void releaseToken(final Object object) {
	    if (object instanceof Token) {
	        final Token token = (Token) object;
            if (releaseTokenById(token.id)) {
                token.markReleased();
            }
	    }
	}

	/**
	 * Acquires the CPU wake lock before starting the worker thread; handleAlarm's finally block
	 * releases it, so the acquire and release stay paired even if the thread is interrupted.
	 */
	final synchronized void startAlarmThread() {
        cpuWakeLock.acquire();
        new Thread("com.bridatix.asp.util.ProcessorManager.AlarmReceiver") {
            @Override
            public final void run() {
                try {
                    handleAlarm();
                } catch (final InterruptedException e) {
                    // just exit the thread
                }
            }
        }.start();
	}

	private synchronized void handleAlarm() throws InterruptedException {
		try {
			// With tokens held, it sleeps 1 ms while holding the wake lock and the manager's
			// monitor; with none, the alarm is cancelled.
			if (tokens.size() > 0) {
				logger.trace("Giving it a chance to run for {} ms.", 1);
				Thread.sleep(1L);
			} else {
				timerActive = true; // so that stopTimer() cancels the alarm
				stopTimer();
			}
		} finally {
			cpuWakeLock.release();
		}
	}

	/**
	 * Carries only the manager and the token id, so the release does not need the finalized Token
	 * itself.
	 */
	private static final class ReleaseTokenTask implements Runnable {
	    private final int tokenId;
	    private final ProcessorManager manager;

	    public ReleaseTokenTask(final ProcessorManager manager, final int tokenId) {
	        this.tokenId = tokenId;
	        this.manager = manager;
	    }

        @Override
        public final void run() {
            manager.releaseTokenById(tokenId);
        }
	}

	private static final class ReleaseLockTask implements Runnable {
        private final int lockId;
        private final int flags;
        private final ProcessorManager manager;

        public ReleaseLockTask(final ProcessorManager manager, final int lockId, final int flags) {
            this.lockId = lockId;
            this.flags = flags;
            this.manager = manager;
        }

        @Override
        public final void run() {
            manager.releaseProcessorLock(lockId, flags);
        }
	}
}
