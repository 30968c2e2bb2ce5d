/**
 * The thread on which SoundPlayer starts a player (flag 0x04).
 */
final class PlayTask extends Thread
{
    private final int file;
    private final SoundPlayer player;

    PlayTask(int file, SoundPlayer player)
    {
        this.file = file;
        this.player = player;
    }

    public final void run()
    {
        player.startPlayer(file);
    }
}
