/*
 * Plays numbered sound effects through the MMAPI Player API using tables read from /s.map. The
 * first byte of that resource counts the map entries that turn a sound index into a file number;
 * the next byte counts the files, followed by one type byte per file. Each file is a resource
 * named by its number, such as "/4". Depending on the static flags, players are either created for
 * every file up front or created on request one file at a time, with the static currentPlayer
 * tracking what is playing. play validates a request and stops the current sound, then starts the
 * new one directly or hands it to a PlayTask; busy blocks further requests until startPlayer
 * finishes.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener
{
    /**
     * Holds one player per sound file when preloading; it stays null when sounds are loaded on
     * request, and play and stopAll check for that.
     */
    private Player[]        players;
    /**
     * Static, so every instance shares the same playing player.
     */
    private static Player   currentPlayer;
    private static int      loopCount;
    private static int      flags;
    /**
     * True from handing a sound to a PlayTask until startPlayer's finally block clears it; play
     * ignores requests meanwhile.
     */
    private static boolean  busy = false;
    private static byte[]   soundMap;
    private static byte[]   soundTypes;
    /**
     * Both counts are bytes read from /s.map. A count byte above 127, or -1 at end of stream,
     * becomes negative, so the array allocation throws and the constructor ends early.
     */
    private static byte     soundMapLength;
    private static byte     soundCount;
    private static String   mimeType = "0";
    /**
     * currentIndex is the file number last started (-1 for none); prefetchedIndex is the file last
     * prefetched under flag 0x10.
     */
    private int             currentIndex    = -1;
    private int             prefetchedIndex = -1;
    private static          int volume = 100;
    /**
     * Set by play just before a start and cleared when the player reports STARTED.
     */
    private static boolean  started    = false;

    public SoundPlayer()
    {
        // flag bits:
        // $02 prefetch all preloaded sounds
        // $04 play on a separate thread
        // $10 prefetch a sound before starting it
        // $80 load sounds on request instead of preloading them
        try
            {
                // read sound map
                InputStream is = MapScreen.openResource("/s.map");
                soundMap = new byte[soundMapLength = (byte) is.read()];
                for (int i = 0; i < soundMapLength; i++)
                    {
                        soundMap[i] = (byte) is.read();
                    }
                // read sound file info
                soundTypes = new byte[soundCount = (byte) is.read()];
                for (int i = 0; i < soundCount; i++)
                    {
                        soundTypes[i] = (byte) is.read();
                    }
                is.close();
            }
        catch (Exception e)
            {
                // Any read failure returns here, so players stays null and loopCount is not taken
                // from MapScreen.
                return;
            }
        // sampled formats are loaded on request instead of being kept in memory
        for (int i = 0; i < soundCount; i++)
            {
                // A single sampled file switches the whole set to on-request loading by setting
                // bit 0x80 and clearing bit 0x08 (-9 is ~8). For example, flags 0x0A becomes 0x82.
                if (soundTypes[i] == SE_WAV || soundTypes[i] == SE_MP3
                    || soundTypes[i] == SE_AMR)
                    {
                        flags |= 128;
                        flags &= -9;
                        break;
                    }
            }
        // preload sounds unless they are loaded on request
        if ((flags & 0x80) == 0)
            {
                // flags is static, so bits set through resetFlags before construction decide
                // whether this preload runs.
                players = new Player[soundCount];
                System.err.println("preload all sounds");
                for (int i = 0; i < soundCount; i++)
                    {
                        setMimeType(i);
                        try
                            {
                                InputStream is = MapScreen.openResource("/"
                                                              + Integer
                                    .toString(i));
                                players[i] = Manager.createPlayer(is, mimeType);
                                players[i].realize();
                                players[i].addPlayerListener(
                                    CGame.listener);
                                // Bit 0x02 also prefetches each preloaded player, so it reaches
                                // the PREFETCHED state now rather than at start().
                                if ((flags & 2) != 0)
                                    {
                                        players[i].prefetch();
                                    }
                            }
                        catch (Exception e)
                            {
                                // A file that fails to load leaves a null slot; play later ignores
                                // any index mapped to it.
                                continue;
                            }
                    }
                System.err.println("preload all sounds done");
            }
        loopCount = MapScreen.soundLoops;
        volume = 100;
        if (volume > 100)
            {
                volume = 100;
            }
        else if (volume < 0)
            {
                volume = 0;
            }
    }

    /**
     * SoundEffect Types
     */
    private final static byte SE_TONE = 3;
    private final static byte SE_MIDI = 6;
    private final static byte SE_WAV  = 7;
    private final static byte SE_MP3  = 8;
    private final static byte SE_AMR  = 9;

    /**
     * Sets the shared mimeType from the file's type byte. An unknown type leaves the previous
     * value in place, so the last mapped type is reused.
     */
    private static void setMimeType(int at)
    {
        switch (soundTypes[at])
            {
                case (SE_TONE) :
                    mimeType = "audio/x-tone";
                    break;
                case (SE_MIDI):
                    mimeType = "audio/midi";
                    break;
                case (SE_WAV):
                    mimeType = "audio/x-wav";
                    break;
                case (SE_MP3):
                    mimeType = "audio/mpeg";
                    break;
                case (SE_AMR):
                    mimeType = "audio/amr";
                    break;
                default:
            }
    }

    /**
     * This listener is added on every start; its only effect is clearing started when a STARTED
     * event arrives.
     */
    public final void playerUpdate(Player player, String event, Object eventData)
    {
        if (event == PlayerListener.END_OF_MEDIA)
            {
                if (!started && loopCount == 1)
                    {
                        return;
                    }
            }
        else if (event == PlayerListener.STARTED)
            {
                started = false;
            }
    }

    /**
     * The guards run in order: no files, an index past the map, busy, then a negative index, which
     * stops the current sound instead of playing.
     */
    public final void play(int soundIndex)
    {
        if (soundCount == 0)
            {
                return;
            }
        if (soundIndex >= soundMapLength)
            {
                return;
            }
        if (busy)
            {
                return;
            }
        if (soundIndex < 0)
            {
                if (currentIndex >= 0)
                    {
                        stopCurrent();
                    }
                return;
            }
        // soundMap translates the sound index to a file number; a negative or out-of-range entry
        // is ignored.
        byte file = soundMap[soundIndex];
        if (file < 0 || file >= soundCount)
            {
                return;
            }
        if ((flags & 0x80) == 0) // preloaded
            {
                // In preloaded mode the file must already have a player, or nothing happens.
                if (players == null)
                    {
                        return;
                    }
                if (players[file] == null)
                    {
                        return;
                    }
            }
        if (currentPlayer != null)
            {
                // The current sound is stopped and rewound before anything new starts.
                stopPlayer(currentPlayer);
                if ((flags & 0x80) != 0)
                    {
                        // loaded on request: close a player holding another sound
                        if (file != currentIndex)
                            {
                                // Clearing currentIndex and currentPlayer makes startPlayer build
                                // a fresh player; requesting the same file again keeps its player
                                // for reuse.
                                try
                                    {
                                        currentPlayer.close();
                                        currentPlayer = null;
                                        currentIndex = -1;
                                    }
                                catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                            }
                    }
                else if (flags >= 0x20)
                    {
                        // Reached for any flags value of 0x20 or more, for example 0x22 but not
                        // 0x12; the inner test then checks bit 0x20 itself.
                        stopCurrent();
                        if ((flags & 0x20) != 0)
                            {
                                // release the player if another sound was prefetched
                                if (prefetchedIndex != file)
                                    {
                                        // Under bit 0x20, a player whose prefetched file differs
                                        // from the requested one gives up its resources through
                                        // deallocate.
                                        try
                                            {
                                                if (null != currentPlayer)
                                                    {
                                                        currentPlayer.
                                                            deallocate();
                                                    }
                                                currentIndex = -1;
                                            }
                                        catch (Exception ignore)
                                            {
                                            }
                                    }
                            }
                    }
            }
        // started is raised before the start so that the STARTED callback can clear it.
        started = true;
        if ((flags & 0x04) == 0) // no player thread
            {
                startPlayer(file);
            }
        else
            {
                // busy is raised before the PlayTask starts and is cleared in startPlayer's
                // finally block.
                busy = true;
                (new PlayTask(file, this)).start();
            }
    }

    /**
     * Performs the actual start for the given file. Errors are printed and swallowed, and busy is
     * always cleared on the way out.
     */
    public final void startPlayer(int file)
    {
        try
            {
                if ((flags & 0x80) != 0) // loaded on request
                    {
                        // In on-request mode, a different file deallocates and closes the old
                        // player, then builds a new one from the resource named by the file
                        // number; for example, file 3 reads "/3".
                        stopPlayer(currentPlayer);
                        if (file != currentIndex)
                            {
                                // unload the previous sound
                                try
                                    {
                                        if (null != currentPlayer)
                                            {
                                                currentPlayer.deallocate();
                                                currentPlayer.close();
                                                
                                                currentPlayer = null;
                                            }
                                    }
                                catch (Exception e)
                                    {
                                    }
                                setMimeType(file);
                                InputStream is = MapScreen.openResource("/"
                                                              + Integer
                                    .toString(file));
                                if (null == (currentPlayer = Manager
                                    .createPlayer(is, mimeType)))
                                    {
                                        return; // no player created
                                    }
                                // The player must be realized here because MMAPI rejects
                                // getControl, used below, on an unrealized player.
                                currentPlayer.realize();
                            }
                    }
                else
                    {
                        currentPlayer = players[file];
                    }
                if (null == currentPlayer)
                    {
                        return; // no player available
                    }
                // Both listeners are added again on every start.
                currentPlayer.addPlayerListener(
                    CGame.listener);
                currentPlayer.addPlayerListener(this);
                if ((flags & 0x10) != 0) // prefetch before starting
                    {
                        // Prefetching happens only when the file differs from the last prefetched
                        // one; starting the same file again skips it.
                        if (prefetchedIndex != file)
                            {
                                currentPlayer.prefetch();
                                prefetchedIndex = file;
                            }
                    }

                VolumeControl vc = (VolumeControl) currentPlayer
                    .getControl("VolumeControl");
                // A player without a volume control is left at its default level.
                if (null != vc)
                    {
                        vc.setLevel(volume);
                    }
                // loopCount is reread from MapScreen.soundLoops on every start, overriding
                // setLoopCount, and -1 becomes 50000. A value of 0 makes setLoopCount throw
                // IllegalArgumentException, which the catch below reports, and the sound does not
                // start.
                loopCount= MapScreen.soundLoops;
                if(loopCount == -1)
                	loopCount = 50000; // repeat practically endlessly
                currentPlayer.setLoopCount(loopCount);
                try
                    {
                        // Rewinding may throw when the player cannot seek; that is ignored and
                        // playback starts from the current position.
                        currentPlayer.setMediaTime(0L);
                    }
                catch (Exception ignore)
                    {
                    }
                currentPlayer.start();
                // currentIndex is set only after start() returns, so a failed start leaves the
                // previous value.
                currentIndex = file;
            }
        catch (Exception e)
            {
                e.printStackTrace();
            }
        finally
            {
                busy = false;
            }
    }

    /**
     * Clearing currentIndex means the next on-request start treats any file as new and reloads it.
     */
    private void stopCurrent()
    {
        try
            {
                stopPlayer(currentPlayer);
                currentIndex = -1;
            }
        catch (Exception ignore)
            {
            }
    }

    /**
     * Stops the player and rewinds it to 0. A null player is allowed and errors are ignored, so
     * callers need no checks.
     */
    private static void stopPlayer(Player player)
    {
        try
            {
                if (player != null)
                    {
                        player.stop();
                        player.setMediaTime(0L);
                    }
            }
        catch (Exception ignore) //MediaException
            {
            }
    }

    /**
     * In on-request mode players is null, so only the current player is stopped.
     */
    public final void stopAll()
    {
        stopPlayer(currentPlayer);
        if (players == null)
            {
                return;
            }
        for (int i = 0; i < soundCount; i++)
            {
                stopPlayer(players[i]);
            }
    }

    /**
     * The value lasts only until the next startPlayer, which reloads it from MapScreen.soundLoops;
     * playerUpdate reads it in the meantime.
     */
    public static void setLoopCount(int count)
    {
        loopCount = count;
    }

    public static int getFlags()
    {
        return SoundPlayer.flags;
    }

    /**
     * Replaces every flag bit. The constructor only adds and clears single bits, so flags set here
     * beforehand decide how sounds are loaded.
     */
    public static void resetFlags(int flags)
    {
    	SoundPlayer.flags = flags;
    }

    /**
     * Closes the current player and every preloaded one, nulling each slot; afterwards play in
     * preloaded mode finds null slots and does nothing.
     */
    public final void release()
    {
        try
            {
                if (currentPlayer != null)
                    {
                        currentPlayer.close();
                        currentPlayer = null;
                    }
            }
        catch (Exception ignore)
            {
            }
        if (players == null)
            {
                return;
            }
        try
            {
                for (int i = 0; i < players.length; i++)
                    {
                        if (players[i] != null)
                            {
                                players[i].close();
                                players[i] = null;
                            }
                    }
            }
        catch (Exception e)
            {
            }
    }
}
