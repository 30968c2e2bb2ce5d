import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Starts CGame in MicroEmulator's Headless host inside the test JVM, and drives it. */
final class GameHost {
    private GameHost() {
    }

    /** Starts the MIDlet once per JVM and waits for its first frames. */
    static synchronized void start() throws Exception {
        // Headless is started only once per JVM. Later test classes reuse the running MIDlet.
        if (CGame.midlet == null) {
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "CGame",
                "--propertiesjad", "target/classes/META-INF/MANIFEST.MF"});
        }
        waitFrames(3);
    }

    /** Waits until n more frames have run. */
    static void waitFrames(int n) throws Exception {
        int end = FrameTimer.tickCount + n;
        // Also waits while MapScreen is busy or a level is pending. It gives up after 400 × 10 ms
        // = 4 s without failing.
        for (int i = 0; i < 400 && (FrameTimer.tickCount < end || MapScreen.busy || ScriptVm.nextLevel >= 0); i++) {
            Thread.sleep(10);
        }
    }

    /** Presses and releases a key code, a frame apart. */
    static void press(int keyCode) throws Exception {
        CGame.canvas.keyPressed(keyCode);
        // Two frames pass between press and release, so at least one frame sees the key as
        // pressed.
        waitFrames(2);
        CGame.canvas.keyReleased(keyCode);
        waitFrames(2);
    }

    /** Holds the key of a game action for n frames. */
    static void hold(int gameAction, int frames) throws Exception {
        int keyCode = CGame.canvas.getKeyCode(gameAction);
        CGame.canvas.keyPressed(keyCode);
        waitFrames(frames);
        CGame.canvas.keyReleased(keyCode);
        waitFrames(1);
    }

    /** Goes to the title (as a script's 0x3f 11 0 does) and from there to a level by its key. */
    static void enter(char key) throws Exception {
        ScriptVm.changeScene(0);
        waitFrames(2);
        press(key);
        // the camera glides from where it was to the level's start
        for (int i = 0, left = -1; i < 100 && left != MapScreen.tileLeft; i++) {
            left = MapScreen.tileLeft;
            waitFrames(1);
        }
    }

    /** A shared script register. */
    static int register(int index) throws Exception {
        Field f = ScriptVm.class.getDeclaredField("registers");
        f.setAccessible(true);
        return ((int[]) f.get(null))[index];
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

    /** Runs code as a new script object while no frame runs, and returns the object. */
    static ScriptVm runScript(int... code) throws Exception {
        // Frames are stopped, and four frame delays pass, so no running frame reads objects_code
        // while it is replaced.
        FrameTimer.enabled = false;
        Thread.sleep(4 * FrameTimer.frameDelay);
        // New code goes after the existing code, so the offsets of existing objects stay valid. pc
        // is where the new code starts.
        int pc = MapScreen.objects_code.length;
        byte[] script = Arrays.copyOf(MapScreen.objects_code, pc + code.length);
        for (int i = 0; i < code.length; i++) {
            script[pc + i] = (byte) code[i];
        }
        MapScreen.objects_code = script;
        ScriptVm vm = new ScriptVm(pc, (short) -1);
        Method run = ScriptVm.class.getDeclaredMethod("run", int.class);
        run.setAccessible(true);
        try {
            run.invoke(vm, -1);
        } finally {
            // Runs in finally so frames start again even when the script throws.
            FrameTimer.enabled = true;
        }
        return vm;
    }

    /** A field of a script object. */
    static int field(ScriptVm vm, String name) throws Exception {
        Field f = ScriptVm.class.getDeclaredField(name);
        f.setAccessible(true);
        // Reading through Number lets byte, short and int fields all come back as int.
        return ((Number) f.get(vm)).intValue();
    }
}
