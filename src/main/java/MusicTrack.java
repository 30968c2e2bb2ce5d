import javax.microedition.media.Player;

/**
 * The music track (CGame.music) around its Player; stopping it never throws.
 */
final class MusicTrack
{
    final Player player;

    MusicTrack(Player player)
    {
        this.player = player;
    }

    void stop()
    {
        try
            {
                player.stop();
            }
        catch (Exception e) // MediaException, or a player that closed itself
            {
            }
    }

    void close()
    {
        player.close();
    }
}
