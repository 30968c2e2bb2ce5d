import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: it shows the canvas, loads the fonts, starts the game and its
 * frame loop, and holds what the runtime shares.
 */
public final class CGame extends MIDlet implements PlayerListener
{
    /**
     * Set by startApp on its first run. GameHost treats null as a MIDlet that has not started yet.
     */
    static CGame midlet;
    static MainCanvas canvas;
    static boolean running;
    static boolean soundOn = true;
    static SoundPlayer soundPlayer;
    /** the music track that playTrack plays */
    static MusicTrack music;
    /** handed to every player */
    static PlayerListener listener;

    protected void startApp()
    {
        // A resume after pauseApp calls startApp again. The flag makes sure the canvas, fonts and
        // frame thread are created only once.
        if (running)
            {
                return; // resumed
            }
        midlet = this;
        listener = this;
        canvas = new MainCanvas();
        Display.getDisplay(this).setCurrent(canvas);
        MapScreen.screenWidth = canvas.getScreenWidth();
        MapScreen.screenHeight = canvas.getScreenHeight();
        try
            {
                MapScreen.fonts = new Font[] {new Font("/font0"), new Font("/font1")};
            }
        catch (IOException e)
            {
                // If either font fails to load, MapScreen.fonts is never assigned. MainCanvas
                // checks for null before drawing text.
                e.printStackTrace();
            }
        // This must be set before the frame thread starts, because its loop ends as soon as it
        // reads false.
        running = true;
        // The script clock counts from this moment, so it starts before startGame runs any script.
        FrameTimer.clockBase = System.currentTimeMillis();
        MapScreen.startGame();
        new FrameTimer().start();
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        running = false;
        if (soundPlayer != null)
            {
                soundPlayer.release();
            }
        if (music != null)
            {
                music.close();
            }
    }

    /** Creates the SoundPlayer with its flags (0x04: it starts players on a PlayTask). */
    static void initSound()
    {
        SoundPlayer.resetFlags(31);
        soundPlayer = new SoundPlayer();
    }

    /**
     * Plays the track whose file text textIndex names, loops times. The script
     * that waits for it (MapScreen.waiting) goes on once it has started, or at
     * once when it cannot play.
     */
    static void playTrack(int textIndex, int loops, int unused)
    {
        // Only one track exists at a time. The old one is stopped and closed even when sound is
        // off.
        if (music != null)
            {
                music.stop();
                music.close();
                music = null;
            }
        try
            {
                if (soundOn)
                    {
                        String name = MapScreen.getText(textIndex);
                        Player player = Manager.createPlayer(MapScreen.openResource(name),
                            name.endsWith(".mid") ? "audio/midi" : "audio/x-wav");
                        player.addPlayerListener(listener);
                        player.setLoopCount(loops);
                        // Assigned before start(), so playerUpdate can already match this player
                        // when its first events arrive.
                        music = new MusicTrack(player);
                        player.start();
                    }
            }
        catch (Exception e)
            {
                if (music != null)
                    {
                        music.close();
                    }
                music = null;
            }
        // Cleared on every path: track started, sound off, missing file, or failed player.
        MapScreen.waiting = false;
    }

    /** Opens a resource of the MIDlet's jar; null if there is none. */
    static InputStream openStream(String name)
    {
        return CGame.class.getResourceAsStream(name);
    }

    /** Closes a track that has ended (not one that loops on): there is nothing left to stop. */
    public void playerUpdate(Player player, String event, Object eventData)
    {
        // A looping track that restarts is STARTED again, so it is kept.
        if (event == PlayerListener.END_OF_MEDIA && music != null && music.player == player
            && player.getState() != Player.STARTED)
            {
                music.close();
                music = null;
            }
    }
}
