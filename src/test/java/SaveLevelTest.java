/*
 * Enters level 3 before each test and drives it by keys: '1' saves, '2' loads and UP is pressed
 * between them to change the state. Results are read from the shared registers, and the game's
 * record store is changed directly to make loading fail.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** Level 3 of the bundled game: value r30, save result r31, load result r32. */
public class SaveLevelTest {
    @Before
    public void enterSaves() throws Exception {
        GameHost.start();
        GameHost.enter('3');
    }

    private static void saveThenLoad() throws Exception {
        // A save followed by a load creates the store and proves that loading works, so the later
        // failure comes only from what the test changes.
        GameHost.press('1');
        GameHost.press('2');
        assertEquals(1, GameHost.register(32));
    }

    @Test
    public void loadBringsBackTheSavedValueAndText() throws Exception {
        GameHost.press(CGame.canvas.getKeyCode(Canvas.UP));
        int saved = GameHost.register(30);
        GameHost.press('1');
        assertEquals(1, GameHost.register(31));
        GameHost.press(CGame.canvas.getKeyCode(Canvas.UP));
        // Text 25 is changed after the save, and the load restores "Name", which shows that texts
        // are saved along with registers.
        MapScreen.setText(25, "Changed");
        GameHost.press('2');
        assertEquals(1, GameHost.register(32));
        assertEquals(saved, GameHost.register(30));
        assertEquals("Name", MapScreen.getText(25));
    }

    @Test
    public void loadWithoutASavedGameFails() throws Exception {
        saveThenLoad();
        RecordStore.deleteRecordStore("C4M0");
        GameHost.press('2');
        assertEquals(0, GameHost.register(32));
        // A failed load must not leave the progress screen up.
        assertFalse(MapScreen.busy);
    }

    @Test
    public void recordWithoutTheMarkIsRefused() throws Exception {
        saveThenLoad();
        RecordStore rs = RecordStore.openRecordStore("C4M0", false);
        byte[] record = rs.getRecord(1);
        // The first byte of the record is flipped in its lowest bit, so the load has to refuse the
        // record.
        record[0] ^= 1;
        rs.setRecord(1, record, 0, record.length);
        rs.closeRecordStore();
        GameHost.press('2');
        assertEquals(0, GameHost.register(32));
        assertFalse(MapScreen.busy);
    }

    @Test
    public void manifestPropertiesReachTheTexts() {
        // These texts come from the manifest that GameHost passes as the MIDlet's properties.
        assertEquals("CGame", MapScreen.getText(18));
        assertEquals("http://localhost/cgame", MapScreen.getText(20));
    }
}
