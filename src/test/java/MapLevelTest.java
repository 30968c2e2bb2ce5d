import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** Level 1 of the bundled game: the hero walks through the map "world". */
public class MapLevelTest {
    @Before
    public void enterMap() throws Exception {
        // The MIDlet is shared across tests, so each test enters level 1 again to reset the map.
        GameHost.start();
        GameHost.enter('1');
    }

    @Test
    public void walkingRightScrollsTheMapIntoTheBuffer() throws Exception {
        assertEquals("world", MapScreen.mapName);
        int left = MapScreen.tileLeft;
        // Ten frames with RIGHT held are enough for at least one new tile column.
        GameHost.hold(Canvas.RIGHT, 10);
        assertTrue(MapScreen.tileLeft > left);
        // the column that scrolled in shows map cells, not the empty (white) buffer
        int[] rgb = GameHost.paint();
        int w = MapScreen.screenWidth;
        // Checks the right-most column, x = w - 1, on every row.
        for (int y = 0; y < MapScreen.screenHeight; y++) {
            assertTrue("y " + y, (rgb[y * w + w - 1] & 0xffffff) != 0xffffff);
        }
    }

    @Test
    public void levelChangeLoadsTheNamedMap() throws Exception {
        GameHost.press('5');
        assertEquals("cave", MapScreen.mapName);
        // 24 columns of 16 pixels, less half a screen, in 1/128 pixel
        assertEquals((24 * 16 << 7) - (MapScreen.screenWidth << 6), MapScreen.maxPixelX);
        assertFalse(MapScreen.busy);
    }

    @Test
    public void cameraStopsAtTheMapsEdge() throws Exception {
        GameHost.hold(Canvas.LEFT, 40);
        // The target is clamped to the left bound instead of going past it.
        assertEquals(MapScreen.minPixelX, MapScreen.targetPixelX);
        assertEquals(0, MapScreen.tileLeft);
    }

    @Test
    public void objectsOutOfViewAreNotRun() throws Exception {
        // the coin (tile 16, 8) counts its runs in r10; it starts out of view
        int runs = GameHost.register(10);
        GameHost.waitFrames(5);
        // The count stays the same while the coin is out of view.
        assertEquals(runs, GameHost.register(10));
        GameHost.hold(Canvas.RIGHT, 20);
        GameHost.waitFrames(3);
        assertTrue(GameHost.register(10) > runs);
    }

    @Test
    public void spriteLeftOnTheMapIsDrawnOnceInView() throws Exception {
        // the coin leaves a magenta sprite (0x3f 125) at tile 20, 3
        GameHost.hold(Canvas.RIGHT, 40);
        GameHost.hold(Canvas.UP, 40);
        int magenta = 0;
        for (int p : GameHost.paint()) {
            if ((p & 0xffffff) == 0xff00ff) {
                magenta++;
            }
        }
        assertTrue(magenta > 20);
    }

    @Test
    public void blockingBlackensTheScreenAndStopsTheOtherObjects() throws Exception {
        GameHost.hold(Canvas.RIGHT, 20);
        GameHost.press('9');
        // While blackScreen is on, r10 must not change, and pixel 0, 0 must be black.
        assertTrue(MapScreen.blackScreen);
        int runs = GameHost.register(10);
        GameHost.waitFrames(5);
        assertEquals(runs, GameHost.register(10));
        assertEquals(0, GameHost.paint()[0] & 0xffffff);
        // A second '9' ends the block and the coin runs again.
        GameHost.press('9');
        assertFalse(MapScreen.blackScreen);
        GameHost.waitFrames(3);
        assertTrue(GameHost.register(10) > runs);
    }

    @Test
    public void sharedRegistersUpTo59HoldTheirValues() throws Exception {
        GameHost.runScript(0, 55, 7, 50); // r55 = 7, end
        assertEquals(7, GameHost.register(55));
        assertTrue(CGame.running);
    }

    @Test
    public void overlapQueryMeasuresHeightInVerticalCells() throws Exception {
        // at 128, 152: 16 pixels below the hero's bounds (120..136); in mode 1 the cells are
        // 22 x 27 pixels on the 176 x 220 screen, so 40/64 of a cell up reaches 17 pixels
        ScriptVm vm = GameHost.runScript(35, 0x00, 0x02, 0x60, 0x02, 63, 1, 1, 63, 156, 0, 0, -40, 0, 50);
        assertEquals(1, GameHost.field(vm, "flagResult"));
        assertEquals(0, GameHost.field(vm, "targetIndex"));
    }

    @Test
    public void alignedFrameBoundsAreWhereTheFrameIsDrawn() throws Exception {
        SpriteBank bank = MapScreen.currentBank;
        // A separate bank, so changing its frames does not touch the level's shared bank. The
        // shared bank is restored in finally.
        SpriteBank odd = new SpriteBank("hero", true);
        Field frames = SpriteBank.class.getDeclaredField("frames");
        frames.setAccessible(true);
        short[] f = (short[]) frames.get(odd);
        f[4] = 0; // frame 0 drawn from its position, not centred on it
        f[5] = 0;
        MapScreen.currentBank = odd;
        try {
            // at 128, 128: frame 0 aligned left and top (0x3f 100 6)
            ScriptVm vm = GameHost.runScript(35, 0x00, 0x02, 0x00, 0x02, 63, 100, 6, 0, 0, 0, 50);
            assertEquals(128, GameHost.field(vm, "left"));
            assertEquals(128, GameHost.field(vm, "top"));
            // right is left + 16, the width of frame 0 of "hero".
            assertEquals(144, GameHost.field(vm, "right"));
        } finally {
            MapScreen.currentBank = bank;
        }
    }
}
