import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bitmap font of the 224 characters 32..255. NAME.png holds their glyphs
 * side by side, one line high; NAME.fnt holds the line height, the baseline,
 * the space after each character, then the 224 glyph widths.
 */
public final class Font {
    /** distance from the top of a line to its baseline */
    public int baseline;
    /** per character, how far its glyph is drawn below the top of the line */
    public int[] rowOffsets = new int[224];
    /** per character, its glyph width and the space after it */
    public int[] charWidths = new int[224];
    private int[] glyphX = new int[224];
    private int height;
    private int spacing;
    private Image image;

    Font(String name) throws IOException {
        InputStream is = MapScreen.openResource(name + ".fnt");
        height = is.read();
        baseline = is.read();
        spacing = is.read();
        int x = 0;
        for (int i = 0; i < 224; i++) {
            glyphX[i] = x;
            x += is.read();
            charWidths[i] = x - glyphX[i] + spacing;
        }
        is.close();
        image = MapScreen.loadImage(name + ".png", null);
    }

    /** The index of a character in the font's tables. */
    public static int charIndex(byte ch) {
        int i = (ch & 0xff) - 32;
        return i < 0 ? 0 : i;
    }

    public int getHeight() {
        return height;
    }

    /** Width of ch and the space after it, with the text's spacing style. */
    public int charWidth(int ch) {
        return charWidths[charIndex((byte) ch)] + MapScreen.textStyle;
    }

    /** The space after a character (the same after each), with the spacing style. */
    public int getSpacing(int ch) {
        return spacing + MapScreen.textStyle;
    }

    /** How far ch moves the pen; -1 gives the baseline. */
    public int getAdvance(int ch) {
        return ch < 0 ? baseline : charWidth(ch);
    }

    /**
     * Draws len characters from off with the middle of the line at y; numbers
     * take the width of '0' for each character. Returns the x after the last.
     */
    public int drawChars(Graphics g, byte[] chars, int off, int len, int x, int y, boolean number) {
        int top = y - (height >> 1);
        for (int i = off; i < off + len; i++) {
            int c = charIndex(chars[i]);
            int w = charWidths[c] - spacing;
            if (w > 0) {
                g.drawRegion(image, glyphX[c], 0, w, height, 0, x, top + rowOffsets[c], Graphics.TOP | Graphics.LEFT);
            }
            x += charWidth(number ? '0' : chars[i]);
        }
        return x;
    }
}
