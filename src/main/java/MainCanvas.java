/*
 * Paints one of two screens and turns keys and the pointer into FrameTimer's key state. While
 * MapScreen.busy is set it draws the progress screen (an optional bar, text in font 0, a sprite);
 * otherwise MapScreen.paintMap draws the whole frame. Key events write FrameTimer.pressed, held
 * and released on the event thread, and the frame loop reads them on its own thread. hideNotify
 * stops frames and the script clock. showNotify only lets frames run again and does not restart
 * the clock itself.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's screen (CGame.canvas): it shows the progress screen while
 * MapScreen is busy and the map otherwise, and hands keys and the pointer to
 * FrameTimer. Script key numbers are the key codes 1..127 (the digits, '*',
 * '#') and, for the other keys, their game action (UP 1, LEFT 2, RIGHT 5,
 * DOWN 6, FIRE 8); the pointer presses FIRE.
 */
final class MainCanvas extends Canvas
{
    MainCanvas()
    {
        // Full screen mode makes getWidth and getHeight report the whole display, and CGame copies
        // these into MapScreen.screenWidth and screenHeight.
        setFullScreenMode(true);
    }

    int getScreenWidth()
    {
        return getWidth();
    }

    int getScreenHeight()
    {
        return getHeight();
    }

    void repaintNow()
    {
        repaint();
        // serviceRepaints blocks until paint has returned, so FrameTimer's next update cannot
        // change MapScreen while this frame is still being drawn.
        serviceRepaints();
    }

    protected void paint(Graphics g)
    {
        if (!MapScreen.busy)
            {
                MapScreen.paintMap(g);
                return;
            }
        int w = getWidth();
        int h = getHeight();
        // The clip is widened so the black fill covers the whole canvas, even if the system asked
        // for only part of it.
        g.setClip(0, 0, w, h);
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        g.setColor(0xffffff);
        if (MapScreen.progressVisible)
            {
                // The bar starts at x = w/8, is 3w/4 wide and 8 pixels high, centred on h/2. For
                // example, with w = 176 and progress 50 it is 132 wide and filled to
                // 176*3/4*50/100 = 66.
                g.drawRect(w >> 3, (h >> 1) - 4, w * 3 / 4, 8);
                g.fillRect(w >> 3, (h >> 1) - 4, w * 3 / 4 * MapScreen.requestedProgress / 100, 8);
            }
        if (MapScreen.progressTextVisible && MapScreen.fonts != null)
            {
                // getBytes uses the platform encoding, and Font treats each byte as a character
                // 32..255; bytes below 32 draw as index 0.
                byte[] name = MapScreen.progressText.getBytes();
                MapScreen.fonts[0].drawChars(g, name, 0, name.length,
                    MapScreen.progressAnchorX + MapScreen.progressTextX, MapScreen.progressAnchorY + MapScreen.progressTextY, false);
            }
        if (MapScreen.progressSpriteVisible && MapScreen.currentBank != null)
            {
                MapScreen.currentBank.draw(g, MapScreen.spriteFrame, MapScreen.spriteX, MapScreen.spriteY);
            }
    }

    private int scriptKey(int keyCode)
    {
        // Codes 1..127 index the 128-entry arrays directly. Any other code becomes its game
        // action, and a code the device rejects becomes 0, so every unmapped key lands on slot 0.
        if (keyCode > 0 && keyCode < 128)
            {
                return keyCode;
            }
        try
            {
                return getGameAction(keyCode);
            }
        catch (IllegalArgumentException e)
            {
                return 0;
            }
    }

    protected void keyPressed(int keyCode)
    {
        int key = scriptKey(keyCode);
        FrameTimer.pressed[key] = 1;
        FrameTimer.held[key] = 1;
    }

    protected void keyReleased(int keyCode)
    {
        int key = scriptKey(keyCode);
        FrameTimer.held[key] = 0;
        // The tick of the release is stored instead of a flag, so a script can tell how many
        // frames ago it happened.
        FrameTimer.released[key] = FrameTimer.tickCount;
    }

    protected void pointerPressed(int x, int y)
    {
        // The position is stored before the press so a script sees it together with the FIRE
        // press.
        MapScreen.pointerX = x;
        MapScreen.pointerY = y;
        keyPressed(getKeyCode(FIRE));
    }

    protected void pointerReleased(int x, int y)
    {
        keyReleased(getKeyCode(FIRE));
    }

    protected void hideNotify()
    {
        FrameTimer.active = false;
        // The script clock is stopped as well, so time spent hidden does not count on it.
        FrameTimer.setPaused(true);
    }

    protected void showNotify()
    {
        FrameTimer.active = true;
    }
}
