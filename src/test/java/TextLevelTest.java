import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Level 2 of the bundled game draws and edits texts; the text rules it rests on. */
public class TextLevelTest {
    @Before
    public void enterTexts() throws Exception {
        GameHost.start();
        GameHost.enter('2');
    }

    @Test
    public void scriptEditsChangeTheTextsAndWhatIsDrawn() throws Exception {
        // "Hello" copied to text 7, " world" appended, the first character set
        assertEquals("Jello world", MapScreen.getText(7));
        assertEquals("A long|sentence to|wrap at a nar-|row width", MapScreen.getText(10));
        assertEquals("2023", MapScreen.getText(13));
        // text 7 is drawn with font 0 at 4, 4 on the level's green
        int w = MapScreen.screenWidth;
        Font font = MapScreen.fonts[0];
        int h = font.getHeight();
        Image image = Image.createImage(w, h + 4);
        Graphics g = image.getGraphics();
        g.setColor(0, 64, 0);
        g.fillRect(0, 0, w, h + 4);
        byte[] text = "Jello world".getBytes();
        font.drawChars(g, text, 0, text.length, 4, 4 + (h >> 1), false);
        int[] expected = new int[w * h];
        image.getRGB(expected, 0, w, 0, 4, w, h);
        int[] painted = GameHost.paint();
        for (int i = 0; i < expected.length; i++) {
            assertEquals("pixel " + i, expected[i] & 0xffffff, painted[4 * w + i] & 0xffffff);
        }
    }

    @Test
    public void twoLineEntryWithFontSwitchIsMeasuredByItsFonts() {
        // "\u00aa1Two lines|\u00aa0with a font switch"
        int first = width(MapScreen.fonts[1], "Two lines");
        int second = width(MapScreen.fonts[0], "with a font switch");
        assertEquals(Math.max(first, second) - MapScreen.fonts[0].getSpacing(-1), MapScreen.getTextWidth(4));
        assertEquals(2 * MapScreen.fonts[0].getHeight(), MapScreen.getTextAdvance(4));
    }

    @Test
    public void wrapBreaksAtSpacesAndHyphenatesAtTilde() {
        // text 9: "A long sentence to wrap at a nar~row width", one line per entry from 17
        assertEquals(3, MapScreen.wrapText(0, 17, 9, 110));
        assertEquals("A long sentence", MapScreen.getText(17));
        assertEquals("to wrap at a nar-", MapScreen.getText(18));
        assertEquals("row width", MapScreen.getText(19));
    }

    @Test
    public void polishAndCyrillicMapToTheFontsBytesAndBack() {
        MapScreen.setTextUnicode(19, "\u0105\u0401");
        int at = MapScreen.textOffsets[19];
        assertEquals(0x81, MapScreen.textBytes[at] & 0xff);
        assertEquals(0xbd, MapScreen.textBytes[at + 1] & 0xff);
        assertEquals("\u0105\u0401", MapScreen.convertToUnicode(MapScreen.getText(19)));
    }

    private static int width(Font font, String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += font.charWidth(s.charAt(i));
        }
        return w;
    }
}
