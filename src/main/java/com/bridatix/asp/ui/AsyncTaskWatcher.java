package com.bridatix.asp.ui;

/**
* Implemented by the activity or fragment that an {@link AsyncTaskFragment} notifies.
*
*/
public interface AsyncTaskWatcher {

    /**
     * Called on the UI thread when the {@link AsyncTaskFragment} notifies its watcher.
     */
    void onTaskCompleted(AsyncTaskFragment taskFragment);

}
