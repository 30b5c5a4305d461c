package com.bridatix.asp.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A retained Fragment that runs an AsyncTask in the background.
 * <p/>
 * The task created by {@link #createTask()} is executed with the fragment arguments as its only parameter.
 * When {@link #notifyWatcher()} is called while the fragment is active, the {@link AsyncTaskWatcher}
 * (the target fragment, or otherwise the activity) is notified on the UI thread.
 * <p/>
 * To attach to a {@link Fragment} or {@link Activity} that is implementing {@link AsyncTaskWatcher}
 * call attach.
 * <p/>
 * To create and run a new task call restart.
 * <p/>
 * To deactivate the fragment and remove it from its FragmentManager call removeFromManager.
 */
public abstract class AsyncTaskFragment extends Fragment {
    private static final Logger logger = LoggerFactory.getLogger(AsyncTaskFragment.class);

    /**
     * Stays null until the first onActivityCreated or restart. Because the instance is retained,
     * the reference survives activity recreation, so onActivityCreated does not start a second
     * task.
     */
    private AsyncTask<Bundle, ?, ?> asyncTask;
    /**
     * True only between onActivityCreated or onResume and the next onPause, onDetach, onDestroy or
     * removeFromManager. notifyWatcher does nothing while it is false.
     */
    private volatile boolean active;

    /**
     * Called when the task is first started and each time it is restarted.
     * @return the AsyncTask to run.
     */
    protected abstract AsyncTask<Bundle, ?, ?> createTask();

    /**
     * Guards updates of the active flag. The condition is signalled whenever the fragment becomes active.
     */
    private final Lock lock = new ReentrantLock();
    private final Condition condition = lock.newCondition();

    /**
     * The watcher must be a Fragment or an Activity, otherwise IllegalArgumentException is thrown.
     * The commit is asynchronous, so the task starts later, in onActivityCreated, not during this
     * call.
     */
    public final void attach(AsyncTaskWatcher watcher, String tag) {
        FragmentManager manager;
        if (watcher instanceof Fragment) {
            Fragment fragment = (Fragment) watcher;
            // set the target fragment to be notified when the task completes
            setTargetFragment(fragment, 0);
            manager = fragment.getFragmentManager();
        } else if (watcher instanceof Activity) {
            manager = ((Activity) watcher).getFragmentManager();
        } else {
            throw new IllegalArgumentException("watcher must be a Fragment or an Activity");
        }

        FragmentTransaction ft = manager.beginTransaction();

        // Replace any fragment already registered under the same tag
        Fragment oldFragment = manager.findFragmentByTag(tag);
        if (oldFragment != null) {
            ft.remove(oldFragment);
        }

        ft.add(this, tag).commit();
    }


    /**
     * Deactivates this fragment and removes it from the given FragmentManager, if any.
     */
    public final void removeFromManager(FragmentManager fragmentManager) {
        setActive(false); // just to make sure no other threads can call into the Watcher
        if (fragmentManager != null) {
            fragmentManager.beginTransaction().remove(this).commit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        logger.trace("onCreate");
        super.onCreate(savedInstanceState);
        // Keeps this instance and its asyncTask across configuration changes so a running task is
        // not lost or started twice.
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        logger.trace("onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        // the activity exists now, so the watcher may be notified
        setActive(true);

        // Only the first creation starts a task. A retained instance keeps the task it already
        // has.
        if (asyncTask == null) {
            // Create and execute the background task in the THREAD_POOL_EXECUTOR
            asyncTask = createTask();
            logger.trace("starting asyncTask {}", asyncTask);
            // The arguments Bundle is the task's single parameter. If no arguments were set, the
            // task receives null.
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getArguments());
        }
    }

    @Override
    public void onDetach() {
        logger.trace("onDetach");
        // keeps the Watcher from being notified while detached
        setActive(false);
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        logger.trace("onDestroy");
        setActive(false);
        logger.trace("canceling asyncTask {}", asyncTask);
        // Passing true interrupts the worker thread if the task is running.
        asyncTask.cancel(true);
        super.onDestroy();
    }

    /**
     * Marks the Fragment as inactive so the Watcher is not notified while paused.
     */
    @Override
    public void onPause() {
        logger.trace("onPause");
        setActive(false);
        super.onPause();
    }

    @Override
    public void onResume() {
        logger.trace("onResume");
        setActive(true);
        super.onResume();

        // Notify the watcher in case the task finished while this fragment was inactive.
        notifyWatcher();
    }

    /**
     * Cancels the current task, if any, and creates and runs a new one.
     */
    public final void restart() {
        // it is possible we already ran the task once, so cancel if needed
        if (asyncTask != null) {
            asyncTask.cancel(true);
        }

        // create a new task
        asyncTask = createTask();
        logger.trace("restarting asyncTask {}", asyncTask);
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getArguments());
    }

    private void setActive(boolean active) {
        lock.lock();
        try {
            this.active = active;
            if (active) {
                condition.signalAll();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Notify the Watcher of the completion of this TaskFragment.
     */
    protected final void notifyWatcher() {
        // May be called from any thread. Off the UI thread it reposts itself, so the active check
        // is repeated on the UI thread before the watcher is called.
        if (active) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Fragment targetFragment = getTargetFragment();
                // The target fragment takes precedence over the activity. The cast throws
                // ClassCastException if the chosen one does not implement AsyncTaskWatcher.
                AsyncTaskWatcher watcher = (AsyncTaskWatcher) (targetFragment != null ? targetFragment : getActivity());
                watcher.onTaskCompleted(this);
            } else {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            notifyWatcher();
                        }
                    });
                }
            }
        }
    }

}
