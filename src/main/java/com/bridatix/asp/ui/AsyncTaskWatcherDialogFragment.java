package com.bridatix.asp.ui;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A DialogFragment that starts an {@link com.bridatix.asp.ui.AsyncTaskFragment} and watches it.
 * <p/>
 * The task fragment is registered under the tag "asyncTaskFragment" and reused if it already exists.
 * Canceling or dismissing the dialog removes the task fragment.
 */
public abstract class AsyncTaskWatcherDialogFragment extends DialogFragment implements AsyncTaskWatcher {
    private static final Logger logger = LoggerFactory.getLogger(AsyncTaskWatcherDialogFragment.class);

    private AsyncTaskFragment taskFragment;

    /**
     * Creates the task fragment when none is registered yet.
     *
     * @return the task fragment to execute
     */
    protected abstract AsyncTaskFragment createTaskFragment();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        logger.trace("onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        // Reuse the retained AsyncTaskFragment if one exists, not one a dismissed dialog is removing
        taskFragment = (AsyncTaskFragment)getFragmentManager().findFragmentByTag("asyncTaskFragment");

        if (taskFragment == null || taskFragment.isRemoving()) {
            taskFragment = createTaskFragment();
            logger.trace("starting AsyncTaskFragment {}", taskFragment);
            // Makes this dialog the target fragment, so onTaskCompleted is delivered here rather
            // than to the activity.
            taskFragment.attach(this, "asyncTaskFragment");
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        logger.trace("onCancel");
        if (taskFragment != null) {
            logger.trace("removing AsyncTaskFragment {} because the Dialog is canceled", taskFragment);
            taskFragment.removeFromManager(getFragmentManager());
            // Cleared so that a following dismiss, or a second cancel, does not remove the
            // fragment again.
            taskFragment = null;
        }
    }

    @Override
    public void dismiss() {
        logger.trace("dismiss");
        if (taskFragment != null) {
            logger.trace("removing AsyncTaskFragment {} because the DialogFragment is dismissed", taskFragment);
            taskFragment.removeFromManager(getFragmentManager());
            taskFragment = null;
        }
        super.dismiss();
    }

    /**
     * Null before onActivityCreated and after the dialog was canceled or dismissed.
     */
    protected final AsyncTaskFragment getTaskFragment() {
        return taskFragment;
    }
}
