/*
 * Daemon worker that loops forever, taking the next task from a shared ImageWorkerQueue and
 * running it; any Throwable from a task is swallowed so the loop continues.
 */
package com.bridatix.asp.util.bitmap;

public final class ImageWorkerThread extends Thread {

    private final ImageWorkerQueue queue;
    public final byte[] buffer;

    private ImageWorker.LoadTask currentTask;

    public ImageWorkerThread(ImageWorkerQueue queue) {
        this.queue = queue;
        setDaemon(true);
        buffer = new byte[16384];
    }

    @Override
    public final void run() {
        while (true) {
            try {
                currentTask = queue.take();
                currentTask.run();
            } catch (InterruptedException e) {
                // Clears any interrupt flag so the next take() does not throw at once.
                Thread.interrupted();
            } catch (Throwable e) {
                // ignore
            }
            currentTask = null;
        }
    }

}
