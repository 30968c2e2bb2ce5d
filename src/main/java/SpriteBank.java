import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The sprite frames of a level, cut from the image NAME.png. NAME.spr holds
 * the frame count, then per frame its x, y, width, height in the image and
 * the offset at which it is drawn (shorts, little-endian).
 */
final class SpriteBank
{
    private final String name;
    /** x, y, width, height, offsetX, offsetY per frame */
    private short[] frames;
    private Image image;

    SpriteBank(String name, boolean quiet)
    {
        this.name = name;
        InputStream is = MapScreen.openResource(name + ".spr");
        // Six shorts per frame, so 3 frames read 18 shorts after the count.
        frames = new short[MapScreen.readShort(is) * 6];
        for (int i = 0; i < frames.length; i++)
            {
                frames[i] = (short) MapScreen.readShort(is);
            }
        try
            {
                // A failed close is ignored because all frames have already been read.
                is.close();
            }
        catch (IOException e)
            {
            }
        if (!quiet)
            {
                // quiet skips the progress step for banks loaded outside a level load.
                MapScreen.reportProgress(30);
            }
        reload();
    }

    /** Reads the bank's image again. */
    void reload()
    {
        image = MapScreen.loadImage("/" + name + ".png", null);
    }

    void draw(Graphics g, int frame, int x, int y)
    {
        // The frame number is not checked. One past the count throws
        // ArrayIndexOutOfBoundsException.
        int i = frame * 6;
        // The offsets move the drawn frame away from x, y. A negative offset shifts it left or up.
        g.drawRegion(image, frames[i], frames[i + 1], frames[i + 2], frames[i + 3], 0,
            x + frames[i + 4], y + frames[i + 5], Graphics.TOP | Graphics.LEFT);
    }

    int getOffsetX(int frame)
    {
        return frames[frame * 6 + 4];
    }

    int getOffsetY(int frame)
    {
        return frames[frame * 6 + 5];
    }

    int getWidth(int frame)
    {
        return frames[frame * 6 + 2];
    }

    int getHeight(int frame)
    {
        return frames[frame * 6 + 3];
    }
}
