/**
 * Timeout watchdog - oeffnet keinen TCP-Socket, wird nur finden, ob zu viel Zeit mit HTTP-IO verbracht wurde.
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
                        Thread.sleep(1000);
                        parent.checkTimeout();
                    }
                catch (InterruptedException e)
                    {
                    }
            }
        while (!stopRequested);
    }

    volatile boolean stopRequested;
    private final HttpFetcher parent;
}
