import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Starts CGame in MicroEmulator's Headless host inside the test JVM, and drives it. */
final class GameHost {
    private GameHost() {
    }

    /** Starts the MIDlet once per JVM and waits for its first frames. */
    static synchronized void start() throws Exception {
        if (CGame.midlet == null) {
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "CGame"});
        }
        waitFrames(3);
    }

    /** Waits until n more frames have run. */
    static void waitFrames(int n) throws Exception {
        int end = FrameTimer.tickCount + n;
        for (int i = 0; i < 400 && (FrameTimer.tickCount < end || MapScreen.busy || ScriptVm.nextLevel >= 0); i++) {
            Thread.sleep(10);
        }
    }

    /** Presses and releases a key code, a frame apart. */
    static void press(int keyCode) throws Exception {
        CGame.canvas.keyPressed(keyCode);
        waitFrames(2);
        CGame.canvas.keyReleased(keyCode);
        waitFrames(2);
    }

    /** Paints the canvas into an image and returns its pixels. */
    static int[] paint() {
        int w = MapScreen.screenWidth;
        int h = MapScreen.screenHeight;
        Image image = Image.createImage(w, h);
        CGame.canvas.paint(image.getGraphics());
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        return rgb;
    }
}
