/**
 * A worker thread that runs runTask() for each request until it is released.
 */
abstract class BackgroundTask extends Thread {
    /** set by release(): the worker ends and a running task stops reading */
    protected boolean stopRequested;
    private boolean requested;
    /** true: the worker serves one request after another, false: only one */
    private final boolean repeat;

    BackgroundTask(boolean repeat) {
        this.repeat = repeat;
    }

    public abstract void runTask();

    /** Called by release() to free what the task holds beside the thread. */
    protected abstract void onStop();

    public final void run() {
        do {
            synchronized (this) {
                while (!requested && !stopRequested) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
            if (stopRequested) {
                return;
            }
            runTask();
        } while (repeat);
    }

    /** Has the worker run runTask() once more. */
    protected final synchronized void request() {
        requested = true;
        notify();
    }

    /** Marks the task as done: the worker waits for the next request. */
    protected final synchronized void finished() {
        requested = false;
    }

    /** Stops the worker and what onStop() frees. */
    public final synchronized void release() {
        stopRequested = true;
        onStop();
        notify();
    }
}
