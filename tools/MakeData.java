import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Writes the bundled game's data into src/main/resources: fonts, texts, the
 * sprite bank, tiles, maps, sounds and /allscripts1.bin, whose level scripts
 * are assembled here. Run from the project folder after `mvn compile`:
 * java -cp target/classes tools/MakeData.java
 */
public class MakeData {
    static final String OUT = "src/main/resources/";
    // script key numbers: game actions and key codes
    static final int UP = 1, LEFT = 2, RIGHT = 5, DOWN = 6, FIRE = 8;

    public static void main(String[] args) throws Exception {
        new File(OUT).mkdirs();
        font("font0", new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 11), Color.WHITE);
        font("font1", new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.BOLD, 15), Color.YELLOW);
        texts();
        images();
        maps();
        sounds();
        scripts();
    }

    // ---- fonts: glyphs of the bytes 32..255 side by side, and NAME.fnt ----
    static void font(String name, java.awt.Font f, Color color) throws IOException {
        Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        FontMetrics fm = g.getFontMetrics(f);
        int[] widths = new int[224];
        char[] chars = new char[224];
        int total = 0;
        for (int i = 0; i < 224; i++) {
            int b = i + 32;
            char c = MapScreen.convertToUnicode(String.valueOf((char) b)).charAt(0);
            if (c == b && b >= 0xC0) {
                c = (char) (0x410 + b - 0xC0); // Cyrillic, as setTextUnicode stores it
            }
            if (b == 0xA0) {
                c = ' ';
            }
            chars[i] = c;
            widths[i] = f.canDisplay(c) && b != '|' ? fm.charWidth(c) : 0;
            total += widths[i];
        }
        int height = fm.getAscent() + fm.getDescent();
        BufferedImage img = new BufferedImage(total, height, BufferedImage.TYPE_INT_ARGB);
        g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(f);
        g.setColor(color);
        int x = 0;
        for (int i = 0; i < 224; i++) {
            if (widths[i] > 0) {
                g.drawString(String.valueOf(chars[i]), x, fm.getAscent());
            }
            x += widths[i];
        }
        ImageIO.write(img, "png", new File(OUT + name + ".png"));
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(height);
        o.write(fm.getAscent());
        o.write(1);
        for (int w : widths) {
            o.write(w);
        }
        write(name + ".fnt", o.toByteArray());
    }

    // ---- texts: index i is used as i + 2 by the scripts ----
    static final String[] TEXTS = {
        "CGAME|",                                          // 0 title
        "1 map   2 texts|3 saves   4 sounds|",              // 1 menu
        "0: back to this title|",                           // 2
        "Score: ^ points|",                                 // 3 '^' with a value
        "\u00aa1Two lines|\u00aa0with a font switch|",      // 4 two lines, font switch
        "Hello|",                                          // 5 copied to 7
        " world|",                                          // 6
        "|\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0",        // 7 copy, append, set char
        "|\0\0\0\0\0\0\0\0",                                // 8 number as text
        "A long sentence to wrap at a nar~row width|",      // 9 wrap source
        "|\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0", // 10 wrapped
        "|\0\0", "|\0\0", "|\0\0\0\0", "|\0\0", "|\0\0", "|\0\0", // 11..16 date fields
        "MIDlet-Vendor|\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0", // 17 property key
        "|\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0", // 18 property value
        "|\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0", // 19 second property
        "|\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0", // 20 URL from the manifest
        "1 save  2 load|3 url  4 quit|up, down: the value|", // 21
        "saved: ^|",                                        // 22
        "music.mid|\0\0\0\0\0\0",                             // 23 music track
        "1 wav  2 looped  3 off|4 on  5 music  6 midi|",     // 24
        "Name|\0\0\0\0\0\0\0\0\0\0\0\0",                     // 25 saved text variable
        "loaded: ^|",                                       // 26
    };

    static void texts() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int[] offsets = new int[TEXTS.length + 1];
        for (int i = 0; i < TEXTS.length; i++) {
            offsets[i] = bytes.size();
            bytes.write(TEXTS[i].getBytes("ISO-8859-1"));
        }
        offsets[TEXTS.length] = bytes.size();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        int32(o, bytes.size());
        int32(o, TEXTS.length);
        for (int off : offsets) {
            o.write(off);
            o.write(off >> 8);
        }
        o.write(bytes.toByteArray());
        write("text.txt", o.toByteArray());
    }

    // ---- images: the hero's bank and the tiles ----
    static void images() throws IOException {
        BufferedImage hero = new BufferedImage(64, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = hero.createGraphics();
        Color[] colors = {Color.RED, Color.ORANGE, Color.MAGENTA, Color.YELLOW};
        ByteArrayOutputStream spr = new ByteArrayOutputStream();
        spr.write(colors.length);
        spr.write(0);
        for (int i = 0; i < colors.length; i++) {
            g.setColor(colors[i]);
            g.fillOval(i * 16 + 2, 0, 12, 12);
            g.fillRect(i * 16 + 5, 10, 6, 6);
            for (int v : new int[] {i * 16, 0, 16, 16, -8, -8}) {
                spr.write(v);
                spr.write(v >> 8);
            }
        }
        ImageIO.write(hero, "png", new File(OUT + "hero.png"));
        write("hero.spr", spr.toByteArray());

        BufferedImage tiles = new BufferedImage(64, 16, BufferedImage.TYPE_INT_RGB);
        g = tiles.createGraphics();
        Color[] tileColors = {new Color(40, 140, 40), new Color(120, 120, 120), new Color(40, 80, 200), new Color(190, 160, 90)};
        for (int i = 0; i < 4; i++) {
            g.setColor(tileColors[i]);
            g.fillRect(i * 16, 0, 16, 16);
            g.setColor(tileColors[i].darker());
            g.drawRect(i * 16, 0, 15, 15);
        }
        ImageIO.write(tiles, "png", new File(OUT + "tiles.png"));
    }

    // ---- tile maps: cols, rows, tile size, byte tiles, no flags ----
    static void maps() throws IOException {
        map("world", 40, 30, 0);
        map("cave", 24, 20, 2);
    }

    static void map(String name, int cols, int rows, int fill) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(new byte[] {(byte) cols, (byte) rows, 16, 16, 1});
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                boolean border = r == 0 || c == 0 || r == rows - 1 || c == cols - 1;
                o.write(border ? 1 : (r * 7 + c * 3) % 11 == 0 ? 2 : c % 8 == 4 ? 3 : fill);
            }
        }
        o.write(0);
        write(name + ".bin", o.toByteArray());
    }

    // ---- sounds: /s.map, /0 a midi, /1 a wav, and the music track ----
    static void sounds() throws Exception {
        write("s.map", new byte[] {2, 0, 1, 2, 6, 7});
        midi("0", new int[] {72, 76, 79});
        int n = 2400;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write("RIFF".getBytes());
        int32(o, 36 + n);
        o.write("WAVEfmt ".getBytes());
        int32(o, 16);
        o.write(new byte[] {1, 0, 1, 0});
        int32(o, 8000);
        int32(o, 8000);
        o.write(new byte[] {1, 0, 8, 0});
        o.write("data".getBytes());
        int32(o, n);
        for (int i = 0; i < n; i++) {
            o.write(128 + (int) (60 * Math.sin(i * 2 * Math.PI * 440 / 8000)));
        }
        write("1", o.toByteArray());
        midi("music.mid", new int[] {60, 64, 67, 72, 67, 64, 60});
    }

    static void midi(String name, int[] notes) throws Exception {
        Sequence seq = new Sequence(Sequence.PPQ, 4);
        Track t = seq.createTrack();
        for (int i = 0; i < notes.length; i++) {
            t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, notes[i], 90), i * 2));
            t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, notes[i], 0), i * 2 + 2));
        }
        MidiSystem.write(seq, 0, new File(OUT + name));
    }

    // ---- the script assembler ----
    static ByteArrayOutputStream code;
    static Map<String, Integer> labels;
    static Map<Integer, String> fixups;

    static void begin() {
        code = new ByteArrayOutputStream();
        labels = new HashMap<>();
        fixups = new HashMap<>();
    }

    static void b(int... v) {
        for (int x : v) {
            code.write(x);
        }
    }

    static void sh(int... v) {
        for (int x : v) {
            b(x, x >> 8);
        }
    }

    static void str(String s) throws IOException {
        code.write(s.getBytes("ISO-8859-1"));
        b(0);
    }

    static void at(String label) {
        labels.put(label, code.size());
    }

    /** a 3-byte offset of a label */
    static void ref(String label) {
        fixups.put(code.size(), label);
        b(0, 0, 0);
    }

    static void jmp(String label) {
        b(5);
        ref(label);
    }

    /** key opcodes: 19 pressed, 46 released, 47 held */
    static void key(int op, int key, String label) {
        b(op, key);
        ref(label);
    }

    static void sub(int... v) {
        b(63);
        b(v);
    }

    /** 0x3f with some operands read from registers */
    static void subRegs(int mask, int... v) {
        b(63 | 0x80, mask);
        b(v);
    }

    static byte[] end() {
        byte[] c = code.toByteArray();
        for (Map.Entry<Integer, String> f : fixups.entrySet()) {
            int v = labels.get(f.getValue());
            c[f.getKey()] = (byte) v;
            c[f.getKey() + 1] = (byte) (v >> 8);
            c[f.getKey() + 2] = (byte) (v >> 16);
        }
        return c;
    }

    /** position and draw a text in screen coordinates: x + (flags 1: half the width) */
    static void text(int x, int y, int flags, int index, int h, int v) {
        b(18, x, y, flags);
        b(27, index + 2, h, v);
    }

    // ---- the levels ----
    static void scripts() throws IOException {
        List<byte[]> levels = new ArrayList<>();
        levels.add(title());
        levels.add(walk("world", "cave", 5));
        levels.add(textLevel());
        levels.add(saveLevel());
        levels.add(soundLevel());
        levels.add(walk("cave", "world", 1));
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        int count = levels.size();
        o.write(count);
        o.write(0);
        int pos = 2 + 3 * count;
        for (int i = 0; i < count; i++) {
            int off = pos - 2 - 2 * i;
            o.write(new byte[] {(byte) off, (byte) (off >> 8), (byte) (off >> 16)});
            pos += 5 + levels.get(i).length;
        }
        for (byte[] level : levels) {
            int32(o, level.length);
            o.write(0);
            o.write(level);
        }
        write("allscripts1.bin", o.toByteArray());
    }

    /** screen-fixed drawing: camera set, mode 1, background; r60/r61 = screen size */
    static void screenStart() throws IOException {
        sub(124);
        str("text.txt");
        sub(62, 0, 0);
        sub(1, 1);
        sub(95, 60, 61);
    }

    static void background(int r, int g, int bl) {
        b(18, 0, 0, 0);
        b(32, r, g, bl);
        subRegs(6, 100, 3);
        sh(0, 60, 61, 0, 0);
    }

    /** level 0: the title and its menu */
    static byte[] title() throws IOException {
        begin();
        screenStart();
        at("loop");
        background(0, 0, 96);
        text(0, 24, 1, 0, 1, 1);
        text(0, 50, 1, 1, 1, 0);
        text(0, -30, 9, 2, 1, 1);
        b(11, 62);
        b(18, 0, -12, 9);
        subRegs(1, 32, 62, 5, 1, 1, 1);
        key(19, '1', "map");
        key(19, '2', "texts");
        key(19, '3', "saves");
        key(19, '4', "sounds");
        b(17);
        jmp("loop");
        at("map");
        b(48);
        str("hero");
        b(51);
        str("tiles");
        b(55);
        str("world");
        sub(11, 1);
        at("texts");
        sub(11, 2);
        at("saves");
        sub(11, 3);
        at("sounds");
        sub(11, 4);
        return end();
    }

    /** levels 1 and 5: the hero walks through a map; 5 goes to the other map, 0 back to the title */
    static byte[] walk(String map, String other, int otherLevel) throws IOException {
        begin();
        if (otherLevel == 5) {
            sub(62, 8, 8);
        } else {
            b(3, 11);
            sh(8 * 64);
            subRegs(3, 178, 11, 11);
        }
        b(35);
        sh(8 * 64, 8 * 64);
        b(53);
        ref("coin");
        at("loop");
        int[] keys = {LEFT, RIGHT, UP, DOWN};
        int[][] moves = {{-16, 0}, {16, 0}, {0, -16}, {0, 16}};
        for (int i = 0; i < 4; i++) {
            key(47, keys[i], "m" + i);
            jmp("c" + i);
            at("m" + i);
            b(9, moves[i][0], moves[i][1]);
            at("c" + i);
        }
        sub(15);
        b(32, 255, 255, 255);
        sub(100, 3);
        sh(1, 20, 20, 1, 1);
        sub(28, 63);
        subRegs(1, 32, 63, 4, 0, 1, 2);
        key(19, '5', "other");
        key(46, '0', "back");
        key(19, '9', "block");
        b(26, 0);
        jmp("loop");
        // 9 blocks the other objects behind a black screen, 9 again ends it
        at("block");
        b(6, 64, 0);
        sub(19, 1);
        ref("unblock");
        b(0, 64, 1);
        sub(194, 9);
        jmp("loop");
        at("unblock");
        b(0, 64, 0);
        sub(194, 10);
        jmp("loop");
        at("other");
        sub(187, 0);
        sub(187, 1);
        str("LOADING");
        b(-24, -20, 0, 0);
        b(51);
        str("tiles");
        b(55);
        str(other);
        sub(11, otherLevel);
        at("back");
        sub(11, 0);
        // a coin out of view: it counts its runs in r10, so culling shows;
        // first it leaves a sprite (0x3f 125) at tile 20, 3
        at("coin");
        b(35);
        sh(20 * 64, 3 * 64);
        sub(125, 2, 0);
        b(35);
        sh(16 * 64, 8 * 64);
        at("cl");
        b(11, 10);
        b(25, 3);
        b(17);
        jmp("cl");
        return end();
    }

    /** level 2: texts drawn and edited by the script */
    static byte[] textLevel() throws IOException {
        begin();
        screenStart();
        sub(80, 7 + 2, 5 + 2);              // copy "Hello" to text 7
        sub(13, 7 + 2, 6 + 2);              // append " world"
        sub(53, 'J', 7 + 2, 0);             // set the first character
        sub(147, 1, 1, 10 + 2, 9 + 2, 100); // wrap text 9 into text 10, 100 pixels wide
        sub(120, 2);                        // 2023-11-14 22:13:20 UTC into texts 11..16
        int32(code, 1700000000);
        b(11 + 2, 12 + 2, 13 + 2, 14 + 2, 15 + 2, 16 + 2);
        at("loop");
        background(0, 64, 0);
        b(11, 65);
        subRegs(2, 142, 0, 8 + 2, 65);  // the frame count as text 8
        text(4, 4, 0, 7, 0, 0);
        b(18, 4, 18, 0);
        subRegs(2, 31, 3 + 2, 65, 0, 0); // "Score: ^ points" with the count
        b(18, 4, 32, 0);
        subRegs(1, 32, 65, 5, 1, 0, 0);  // the count as a number
        text(4, 46, 0, 4, 0, 0);
        text(-4, 84, 2, 8, 2, 0);
        text(4, 100, 0, 10, 0, 0);
        int[] xs = {4, 24, 44, 4, 24, 44};
        for (int i = 0; i < 6; i++) {
            text(xs[i], i < 3 ? -52 : -36, 8, 11 + i, 0, 0);
        }
        b(17);
        key(46, '0', "back");
        jmp("loop");
        return backToTitle();
    }

    /** level 3: save and load (value r30, results r31, r32), MIDlet properties, the clock, a URL, quit */
    static byte[] saveLevel() throws IOException {
        begin();
        screenStart();
        sub(240, 123, 17 + 2, 18 + 2);      // the property named by text 17 into text 18
        sub(240, 125);                      // Game-Url into text 20
        str("Game-Url");
        b(20 + 2);
        b(3, 35);
        sh(2026);
        subRegs(1, 120, 1, 35);             // minutes since 2026 began
        b(21, 34);
        b(3, 36);
        sh(1000);
        sub(50, 0, 25 + 2, 1);              // text 25 is saved with the buffer
        at("loop");
        background(64, 0, 0);
        sub(120, 0);                        // seconds since the start
        b(21, 33);
        b(0x40 | 24, 33, 36);
        text(4, 4, 0, 21, 0, 0);
        b(18, 4, 46, 0);
        subRegs(1, 32, 30, 5, 1, 0, 0);
        b(18, 4, 60, 0);
        subRegs(2, 31, 22 + 2, 31, 0, 0);
        b(18, 4, 74, 0);
        subRegs(2, 31, 26 + 2, 32, 0, 0);
        text(4, 88, 0, 25, 0, 0);
        text(4, 102, 0, 18, 0, 0);
        text(4, 116, 0, 20, 0, 0);
        b(18, 4, -88, 8);
        subRegs(1, 32, 33, 6, 0, 0, 0);
        b(18, 4, -74, 8);
        subRegs(1, 32, 34, 6, 0, 0, 0);
        b(17);
        key(19, UP, "inc");
        key(19, DOWN, "dec");
        key(19, '1', "save");
        key(19, '2', "load");
        key(19, '3', "url");
        key(19, '4', "quit");
        key(46, '0', "back");
        jmp("loop");
        at("inc");
        b(11, 30);
        jmp("loop");
        at("dec");
        b(20, 30);
        jmp("loop");
        at("save");
        subRegs(1, 2, 30, 0);               // r30 into the save buffer
        sub(38, 0);
        b(21, 31);
        jmp("loop");
        at("load");
        sub(38, 1);
        b(21, 32);
        sub(19, 1);
        ref("loop");
        sub(3, 30, 0);                      // r30 from the save buffer
        jmp("loop");
        at("url");
        sub(240, 126, 20 + 2);
        jmp("loop");
        at("quit");
        sub(24);
        return backToTitle();
    }

    /** level 4: sounds, loop mode, sound off and on, and a music track the script waits for */
    static byte[] soundLevel() throws IOException {
        begin();
        screenStart();
        at("loop");
        background(64, 64, 0);
        text(4, 4, 0, 24, 0, 0);
        b(11, 40);
        b(18, 4, 48, 0);
        subRegs(1, 32, 40, 5, 1, 0, 0);     // frames run: they stand still while the script waits
        b(17);
        key(19, '1', "wav");
        key(19, '2', "looped");
        key(19, '3', "off");
        key(19, '4', "on");
        key(19, '5', "music");
        key(19, '6', "midi");
        key(46, '0', "back");
        jmp("loop");
        at("wav");
        sub(198, 3, 1);                     // play once (a PlayTask reads the mode later)
        sub(198, 0, 1);
        jmp("loop");
        at("looped");
        sub(198, 3, -1);                    // loop without end
        sub(198, 0, 1);
        jmp("loop");
        at("off");
        sub(198, 4, 0);
        jmp("loop");
        at("on");
        sub(198, 4, 1);
        jmp("loop");
        at("music");
        sub(191, 0, 23 + 2);                // play the track of text 23 and wait
        sh(1);
        jmp("loop");
        at("midi");
        sub(198, 3, 1);
        sub(198, 0, 0);
        jmp("loop");
        return backToTitle();
    }

    /** the end of a level's script: "back" goes to the title */
    static byte[] backToTitle() {
        at("back");
        sub(11, 0);
        return end();
    }

    static void int32(ByteArrayOutputStream o, int v) {
        o.write(v);
        o.write(v >> 8);
        o.write(v >> 16);
        o.write(v >> 24);
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(OUT + name)) {
            f.write(data);
        }
    }
}
