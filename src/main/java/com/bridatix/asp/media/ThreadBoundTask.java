/*
 * Task keyed by an object and bound to its constructing thread; equality and hashing follow the
 * key, and finish wakes every thread waiting on the task's monitor.
 */
package com.bridatix.asp.media;

/**
 * Base class for executing tasks on a specific thread.
 */
public abstract class ThreadBoundTask {

	private final Object key;
	private boolean cancelled = false;
	private boolean finished = false;
	private final Thread ownerThread;

	public ThreadBoundTask(Object key) {
		this.key = key;
		ownerThread = Thread.currentThread();
	}

	@Override
	public boolean equals(Object o) {
		return o == this || o instanceof ThreadBoundTask && key.equals(((ThreadBoundTask) o).key);
	}

	@Override
	public int hashCode() {
		return key.hashCode();
	}

	public synchronized final void finish() {
		if (!cancelled && !finished) {
			// Only the constructing thread may finish; once cancelled or finished, this check is
			// skipped.
			if (Thread.currentThread() != ownerThread) {
				throw new IllegalStateException("You can only finish on the executing thread.");
			}
			finished = true;
		}
		notifyAll();
	}

}
