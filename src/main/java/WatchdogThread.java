/**
 * Timeout watchdog: opens no TCP socket, it only finds out whether too much time went by in HTTP I/O.
 */
final class WatchdogThread extends Thread
{
    WatchdogThread(HttpFetcher parent)
    {
        super();
        this.parent = parent;
    }

    public final void run()
    {
        do
            {
                try
                    {
                        // Checks about once a second, so a reset can come up to a second after the
                        // 20-second limit. Interrupts do not end the loop.
                        Thread.sleep(1000);
                        parent.checkTimeout();
                    }
                catch (InterruptedException e)
                    {
                    }
            }
        while (!stopRequested);
    }

    /**
     * Volatile so that the write in HttpFetcher.onStop is seen by this thread.
     */
    volatile boolean stopRequested;
    private final HttpFetcher parent;
}
