/**
 * The frame loop and the key state. Once startGame has enabled frames, one
 * runs every frameDelay ms: a level recorded by ScriptVm.changeScene is
 * loaded first, otherwise MapScreen.updateScroll() runs the script objects
 * and the canvas repaints. When CGame.running turns false the MIDlet ends.
 */
final class FrameTimer extends Thread
{
    /** frames run once startGame has set it */
    static boolean enabled;
    /** frames run while the canvas is shown; HttpFetcher sets it again after a connection opened */
    static boolean active = true;
    /** no frame runs before this time */
    static long resumeTime;
    /** frames run so far */
    static int tickCount;
    /** ms between two frames, and the ms to wait before the next one */
    static int frameDelay = 50, waitCounter;
    /** frames per second asked by a script (0x3f 172); 0 once taken */
    static int frameArg;
    /** the script clock (0x3f 120 0) counts from here */
    static long clockBase;
    /** a sound choice not yet applied to CGame.soundOn, -1 for none */
    static int soundChoice = -1;
    /** per script key 1..127: pressed (consumed by the script), released (the tick it happened), held */
    static byte[] pressed = new byte[128];
    static int[] released = new int[128];
    static byte[] held = new byte[128];
    /** when the script clock stopped, 0 while it runs */
    private static long pausedAt;

    /** Restarts the frame schedule: the next frame waits for resumeTime. */
    static void restart(boolean paused)
    {
        waitCounter = 0;
        setPaused(paused);
    }

    /** Stops or resumes the script clock. */
    static void setPaused(boolean paused)
    {
        long now = System.currentTimeMillis();
        // A second pause keeps the first stop time. A resume without a pause does nothing.
        if (paused && pausedAt == 0)
            {
                pausedAt = now;
            }
        else if (!paused && pausedAt != 0)
            {
                // The paused span is added to the base, so the clock skips it. Paused at 10000 and
                // resumed at 12500 gives clockBase += 2500.
                clockBase += now - pausedAt;
                pausedAt = 0;
            }
    }

    public final void run()
    {
        while (CGame.running)
            {
                long start = System.currentTimeMillis();
                // A frame that sets waitCounter picks its own wait. Otherwise the wait is computed
                // below.
                waitCounter = 0;
                if (enabled && active && start >= resumeTime)
                    {
                        if (ScriptVm.nextLevel >= 0)
                            {
                                int level = ScriptVm.nextLevel;
                                // Cleared before loading, so a scene change recorded while this
                                // level loads is taken on the next frame.
                                ScriptVm.nextLevel = -1;
                                MapScreen.loadLevel(level);
                            }
                        else
                            {
                                MapScreen.updateScroll();
                                CGame.canvas.repaintNow();
                            }
                    }
                if (frameArg > 0)
                    {
                        // 20 gives 50 ms and 3 gives 333 ms. Above 1000 it gives 0, and the wait
                        // below then falls back to 1 ms.
                        frameDelay = 1000 / frameArg;
                        frameArg = 0;
                    }
                if (waitCounter == 0)
                    {
                        // Subtracts the time the frame took. A 30 ms frame at a 50 ms delay sleeps
                        // 20 ms. The minimum is 1 ms, so the thread always sleeps.
                        waitCounter = (int) Math.max(1, frameDelay - (System.currentTimeMillis() - start));
                    }
                try
                    {
                        Thread.sleep(waitCounter);
                    }
                catch (InterruptedException e)
                    {
                    }
            }
        // Runs on this thread once the loop sees running false, after the last frame.
        CGame.midlet.destroyApp(true);
        CGame.midlet.notifyDestroyed();
    }
}
