/*
 * Holds pending load tasks in an array of FIFO lists, where a lower index means higher priority.
 * Worker threads block in take() until put() signals a new task; put() also moves an already
 * queued task to a new priority, and remove3() drops one. All access goes through a single
 * ReentrantLock, so the lists are only touched while it is held.
 */
package com.bridatix.asp.util.bitmap;

import android.util.Log;
import android.util.Pair;

import com.bridatix.asp.common.util.AspLogLevels;
import com.sec.pcw.util.DebugLog;

import java.util.LinkedList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A collection of PriorityQueues. The priority is the index of the collection, the sub queue is index 0.
 *
 */
public final class ImageWorkerQueue {
    private static final String LOG_TAG = "mfl_ImageWorkerQueue";

    private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_GENERAL;
    
    private final PriorityQueue[] queues;
    
    /** Lock held by take(), put() and remove3() */
    private final ReentrantLock lock;

    /** Wait queue for waiting takes */
    private final Condition notEmpty;

    /**
     * prioritySize fixes the number of levels; put() requires 0 <= requestedPriority <
     * prioritySize.
     */
    public ImageWorkerQueue(int prioritySize) {
        queues = new PriorityQueue[prioritySize];
        
        for (int i = 0; i < queues.length; ++i) {
            queues[i] = new PriorityQueue();
        }

        lock = new ReentrantLock();
        notEmpty = lock.newCondition();
    }

    /**
     * Blocks until any list is non-empty, then removes the head of the lowest-index non-empty
     * list. await() releases the lock while waiting, and the loop rescans after each wakeup
     * because another taker may get the task first.
     */
    public final ImageWorker.LoadTask take() throws InterruptedException {
        lock.lockInterruptibly();
        try {
            ImageWorker.LoadTask task = null;
            while (task == null) {
                for (int i = 0; i < queues.length; ++i) {
                    if (queues[i].size() > 0) {
                        task = queues[i].removeFirst();
                        break;
                    }
                }
                if (task == null) {
                    notEmpty.await();
                }
            }
            return task;
        } finally {
            // Using a try...finally block allows us to unlock the lock in any call path
            // There are no paths that do not unlock the lock

            lock.unlock();
        }
    }

    /**
     * Tasks are matched with equals via indexOf, and only the first match, in the lowest-index
     * list, is considered. At the same priority, the queued entry is replaced in place and keeps
     * its position, with no signal because the count is unchanged. At a different priority, the
     * old entry is removed first, so the task is never queued twice.
     */
    public final void put(ImageWorker.LoadTask task, int requestedPriority) {
        lock.lock();
        try {
            int index = requestedPriority;
            ImageWorker.LoadTask oldTask = null;
            int largestPriorityIndex = -1;
            int indexInQueue = -1;

            // Find the largest priority queue, we'll remove the task from
            // here.
            for (int i = 0; i < queues.length; ++i) {
                int ix = queues[i].indexOf(task);
                if (ix >= 0) {
                    largestPriorityIndex = i;
                    indexInQueue = ix;
                    break;
                }
            }

            Pair<Integer, Integer> oldPriorityAndIndex = new Pair<Integer, Integer>(largestPriorityIndex, indexInQueue);
            if (oldPriorityAndIndex.first >= 0 && oldPriorityAndIndex.second >= 0) {
                if (oldPriorityAndIndex.first == requestedPriority) {
                    // set it
                    ImageWorker.LoadTask oldTaskObj = queues[oldPriorityAndIndex.first].set(oldPriorityAndIndex.second, task);
                    if (logLevel.value() <= Log.VERBOSE) {
                        DebugLog.logVerbose(LOG_TAG, "Replaced same priority task: " + task + " oldTask: " + oldTaskObj + " priority:" + requestedPriority);
                    }
                    task.setPriority(requestedPriority);
                    return;
                }
                
                if (oldPriorityAndIndex.first < requestedPriority) {
                    index = oldPriorityAndIndex.first;
                }
                oldTask = queues[oldPriorityAndIndex.first].get(oldPriorityAndIndex.second);
                queues[oldPriorityAndIndex.first].remove(oldPriorityAndIndex.second.intValue());
                if (logLevel.value() <= Log.VERBOSE) {
                    DebugLog.logVerbose(LOG_TAG, "Put with different priority. Removed:" + oldTask + " oldPriority:" + oldPriorityAndIndex.first);
                }
            }

            // index is below requestedPriority only when the task was already queued at a lower
            // index. Example: a task queued at 0 and put at 2 goes to the front of list 2, while
            // one queued at 3 and put at 1 is appended to list 1.
            if (index < requestedPriority) {
                queues[requestedPriority].addFirst(task);
            } else {
                queues[requestedPriority].addLast(task);
            }
            task.setPriority(requestedPriority);

            if (logLevel.value() <= Log.VERBOSE) {
                DebugLog.logVerbose(LOG_TAG, "Put task: " + task + " priority:" + requestedPriority + ", queue size: " + queues[requestedPriority].size());
            }

            // release a worker
            notEmpty.signal();
        } finally {
            // Using a try...finally block allows us to unlock the lock in any call path
            // There are no paths that do not unlock the lock

            lock.unlock();
        }
    }

    /**
     * Removes only the first equal task found, scanning from the highest priority, and returns
     * whether one was removed; a task already taken is no longer in any list.
     */
    public final boolean remove3(ImageWorker.LoadTask iorEntity) {
        lock.lock();
        try {
            boolean found = false;
            for (int i = 0; i < queues.length; ++i) {
                if (queues[i].remove(iorEntity)) {
                    found = true;

                    break;
                }
            }
            return found;
        } finally {
            lock.unlock();
        }
    }

    private static class PriorityQueue extends LinkedList<ImageWorker.LoadTask> {
    }
}
