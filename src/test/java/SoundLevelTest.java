import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Vector;

import javax.microedition.media.PlayerListener;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;

import org.junit.Before;
import org.junit.Test;

/** Level 4 of the bundled game: '1' the wav, '2' the wav looped, '3' sound off, '4' on, '5' the track. */
public class SoundLevelTest {
    private final Vector<String> events = new Vector<>();

    @Before
    public void enterSounds() throws Exception {
        GameHost.start();
        GameHost.enter('4');
        // Reset because other tests turn sound off or replace the SoundPlayer.
        CGame.soundOn = true;
        CGame.soundPlayer = null;
        // Records every event and still forwards it, so CGame can close a track that has ended.
        CGame.listener = (player, event, data) -> {
            events.add(event);
            CGame.midlet.playerUpdate(player, event, data);
        };
    }

    private boolean endOfMedia(int ms) throws Exception {
        // Polls every 10 ms for up to ms.
        for (int i = 0; i < ms / 10 && !events.contains(PlayerListener.END_OF_MEDIA); i++) {
            Thread.sleep(10);
        }
        return events.contains(PlayerListener.END_OF_MEDIA);
    }

    private static boolean linePlays() {
        // A running source line on the silent mixer means sound is playing.
        for (Line line : SilentMixerProvider.MIXER.getSourceLines()) {
            if (((DataLine) line).isRunning()) {
                return true;
            }
        }
        return false;
    }

    /** Creates the SoundPlayer from the sound map given instead of the bundled /s.map. */
    private static void initSoundWithMap(byte[] soundMap) throws Exception {
        Path map = Paths.get("target/classes/s.map");
        byte[] original = Files.readAllBytes(map);
        try {
            Files.write(map, soundMap);
            CGame.initSound();
        } finally {
            // The bundled map is restored even if initSound throws, so later tests read it again.
            Files.write(map, original);
        }
    }

    @Test
    public void scriptPlaysASoundThatEndsInRealTime() throws Exception {
        long start = System.currentTimeMillis();
        GameHost.press('1');
        assertTrue(linePlays());
        assertTrue(endOfMedia(3000));
        // 0.3 s of sound, played twice: MicroEmulator hands the loop count 1 to Clip.loop
        assertTrue(System.currentTimeMillis() - start >= 550);
    }

    @Test
    public void soundsLoadOnRequestWithAWavInTheMapAndArePreloadedWithMidiOnly() throws Exception {
        CGame.initSound();
        // The bundled map contains a wav and sets 0x80. The midi-only map below clears it.
        assertTrue((SoundPlayer.getFlags() & 0x80) != 0);
        initSoundWithMap(new byte[] {1, 0, 1, 6}); // sound 0: file 0, a midi
        assertEquals(0, SoundPlayer.getFlags() & 0x80);
        CGame.soundPlayer.play(0);
        assertTrue(endOfMedia(5000));
    }

    @Test
    public void soundLoadedOnRequestIsTheFileItsMapEntryNames() throws Exception {
        initSoundWithMap(new byte[] {1, 1, 2, 6, 7}); // sound 0: file 1, the wav
        CGame.soundPlayer.play(0);
        assertTrue(endOfMedia(3000));
    }

    @Test
    public void soundOffStopsAllPlayers() throws Exception {
        GameHost.press('2');
        // The looped wav must not have ended after 800 ms.
        assertFalse(endOfMedia(800));
        GameHost.press('3');
        assertFalse(CGame.soundOn);
        // Turning sound off must end the looped wav within 500 ms and stop every line.
        assertTrue(endOfMedia(500));
        assertFalse(linePlays());
        events.clear();
        GameHost.press('1');
        // With sound off, '1' must not play anything.
        assertFalse(endOfMedia(800));
    }

    @Test
    public void waitingScriptGoesOnWhetherTheTrackPlaysOrNot() throws Exception {
        // No file has this name, so the track fails. The waiting script must go on anyway, and
        // frames keep counting in r40.
        MapScreen.setText(23, "none.mid");
        GameHost.press('5');
        assertFalse(MapScreen.waiting);
        assertNull(CGame.music);
        int frames = GameHost.register(40);
        GameHost.waitFrames(3);
        assertTrue(GameHost.register(40) > frames);
        MapScreen.setText(23, "music.mid");
        GameHost.press('5');
        assertFalse(MapScreen.waiting);
        assertNotNull(CGame.music);
        assertTrue(linePlays());
    }
}
