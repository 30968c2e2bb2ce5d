/*
 * Starts the game once for the class and checks the first screen that the title script draws. It
 * paints the canvas into an image and tests single pixel colours: one for the background and a
 * count of white pixels for the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameStartTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHost.start();
    }

    @Test
    public void titleScriptRunsAndDrawsItsScreen() throws Exception {
        assertTrue(CGame.running);
        assertTrue(MapScreen.hasDrawOps);
        int[] rgb = GameHost.paint();
        int w = MapScreen.screenWidth;
        // the background that level 0 fills
        assertEquals(0x000060, rgb[w * 100 + 2] & 0xffffff);
        // the title, drawn in white with font 0 around y = 24
        int white = 0;
        // This loop scans whole rows 18..29, the band around y = 24, and counts every pure white
        // pixel in it.
        for (int i = w * 18; i < w * 30; i++) {
            if ((rgb[i] & 0xffffff) == 0xffffff) {
                white++;
            }
        }
        assertTrue("title pixels: " + white, white > 20);
    }
}
