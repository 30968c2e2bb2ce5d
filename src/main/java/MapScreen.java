/*
 * Loads levels, scrolls and draws a tile map, replays a bit-packed stream of draw commands, and
 * holds the game's text entries, all in static state. startGame sets up the object pools, the
 * cache keys and a three-slot bit buffer. loadLevel then reads the script, sprite bank, texts,
 * tile maps and images, computes the view bounds and allocates an off-screen buffer that wraps
 * around in both directions. setTarget and updateScroll move the camera in 1/128 pixel units, and
 * drawCell and drawTile paint only the cells that have just come into view. The write*Command
 * methods pack sprite, text, shape and volume commands into writeSlot; paintMap draws the buffer,
 * swaps readySlot into paintSlot and replays it. loadText, measureText, drawText and wrapText
 * share the textOffsets, textBytes and width caches, and the '|' byte ends both lines and entries.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tile map rendering, the recorded draw-command stream and the text
 * resources of the game.
 */
public abstract class MapScreen {

    // ---- runtime state ----
    private static boolean initialized = false;
    public static boolean dirty = false;
    public static int tick = 0;
    /**
     * updateScroll turns a pending black screen into blackScreen and clears it again on
     * resumeRequested; while blackScreen is set, paintMap fills the screen with black instead of
     * drawing the map buffer.
     */
    public static boolean blackScreenPending = false;
    public static boolean resumeRequested = false;
    public static boolean blackScreen = false;
    public static int selectedIndex = -1;
    public static boolean touchEnabled = false;
    public static long startTime = 0;
    /** how often a sound plays (sound opcode 3), -1 without end */
    public static int soundLoops = 1;
    /** size of the save buffer that scripts address two bytes at a time */
    public static final int saveDataSize = 256;
    /** registers 60..119 are an object's own locals */
    public static final int localRegCount = 60;
    /** values that scripts set (0x3f 229 and 0x3f 49) */
    public static int extraValue, scriptParam;

    static String deviceModel = "*Nokia*5800";
    public static int stage = 0;
    private static int phase = 0;
    /** the scripts wait while it is set */
    public static boolean waiting = false;
    /**
     * Sprite bank that paintMap uses for sprite commands; loadLevel reloads it in place when both
     * the level name and the text file hashes match cacheKeys[2] and [9], and replaces it
     * otherwise.
     */
    public static SpriteBank currentBank;
    /**
     * Built from nextBankName at the start of loadLevel and dropped again when the level has
     * finished loading.
     */
    public static SpriteBank nextBank;
    public static short lastSlot;
    public static boolean needsRedraw;
    public static boolean needsScroll;
    /**
     * Code bytes of the script that loadScript read; its length comes from the 4-byte
     * little-endian size stored in front of the code.
     */
    public static byte objects_code[];
    public static int frameIndex;
    public static int pageIndex;

    // progress bar state
    public static boolean busy;
    /**
     * Last value passed to reportProgress, stored only while a progress bar or progress text is
     * visible.
     */
    public static int requestedProgress;
    public static boolean progressVisible;
    public static boolean progressSpriteVisible;
    public static boolean progressTextVisible;
    public static boolean paintNeeded;


    public static String progressText;
    public static int progressTextX, progressTextY;
    public static int stepCount;
    public static int progressAnchorX, progressAnchorY, viewBottom;
    public static boolean animating;

    public static int pixelX;
    public static int pixelY;
    public static short spriteX, spriteY, spriteFrame;
    /** forces the whole map buffer to be redrawn */
    protected static boolean scrolling;

    /**
     * Camera behaviour: modes 0 and 4 ease towards the target in updateScroll, modes 1 and 5 jump
     * straight to it in setTarget, and mode 2 draws the buffer centred and unscrolled in paintMap
     * and refreshView.
     */
    protected static int viewMode;
    public static int noValue = 0xffff;
    public static int zoom = 1;
    public static int offsetX, offsetY;
    /**
     * Map layer 0 in row-major order (cell index = column + row * mapCols); only one of the byte
     * or short arrays is filled, as tileIdsAreBytes tells, and the top two bits of each value give
     * the draw mode.
     */
    private static byte[] tileIds;
    private static short tileIdsShort[];
    private static boolean tileIdsAreBytes;
    /**
     * One byte per cell of layer 0; all zero unless the tile map file has a flag block.
     */
    private static byte[] flags;
    public static int screenWidth;
    public static int screenHeight;
    public static int cameraX;
    public static int cameraY;
    public static int lastCameraX;
    public static int lastCameraY;
    /** true when the level has no tile image */
    public static boolean showPlainMap = true;
    /**
     * Colour appended to shape commands 6, 7, 15, 25 and 26 by writeRectCommand.
     */
    public static short fadeR = 255, fadeG = 255, fadeB = 255;
    /**
     * loadLevel releases every fetcher and sets the array to null, so later levels skip the
     * release loop.
     */
    private static HttpFetcher fetchers[] = new HttpFetcher[3];
    /**
     * Map size in cells, read from the header of each tile map; each loadTileMap call overwrites
     * it.
     */
    private static int mapCols, mapRows;
    public static int viewCols, viewRows;
    private static int tileCount;
    private static int mapW, mapH;
    /**
     * Cell size in pixels from the tile map header, or 16 by 16 when the level has no tile image.
     */
    public static int tileW, tileH;
    /**
     * Screen size rounded up by one whole tile when it is not a multiple of the tile size; for
     * example a 250 pixel wide screen with 16 pixel tiles gives 266, while 240 stays 240.
     */
    private static int fullW, fullH;
    /** camera limits in 1/128 pixel units */
    public static int minPixelX, maxPixelX, minPixelY, maxPixelY;
    private static int screenCols, screenRows;
    /**
     * Buffer size in cells: one more than the screen needs, so a partly scrolled row or column
     * still has room.
     */
    private static int visCols, visRows;
    /**
     * Buffer size in pixels; equal to the size of mapImage, because fullW + tileW = (screenCols +
     * 1) * tileW.
     */
    private static int bufferW, bufferH;
    /**
     * Columns of cells in tileImage, used to turn a tile id into a source position.
     */
    private static int tileCellsPerRow;
    /**
     * Tile ids below plainCellCount come from plainImage; higher ids come from tileImage, counted
     * from plainCellCount.
     */
    private static int plainCellsPerRow;
    private static int plainCellCount;
    /**
     * World pixel shown at the screen's top-left corner; drawCell and paintMap use it to place the
     * wrapping buffer.
     */
    public static int tileLeft, tileTop;
    /**
     * Top-left corner at which refreshView last redrew every visible cell.
     */
    private static int lastDrawX, lastDrawY;
    /**
     * Current camera centre in 1/128 pixels; in modes 0 and 4 it follows targetPixelX and
     * targetPixelY a step at a time.
     */
    public static int smoothX, smoothY;
    public static int targetPixelX, targetPixelY;
    public static int deltaX, deltaY;
    /**
     * Each updateScroll moves the camera 1/smoothDivisor of the remaining distance.
     */
    public static int smoothDivisor = 8;
    public static int halfScreenW, halfScreenH;
    /**
     * Half the screen in 1/128 pixel units, subtracted from a centre to get the top-left corner.
     */
    public static int halfViewPixelW, halfViewPixelH;
    private static Image plainImage;
    private static Image tileImage;
    /** set when a camera target was given */
    public static boolean positionChanged = false;
    /** when true, paintMap replays the draw-command stream */
    public static boolean hasDrawOps = false;
    public static String mapName;
    // resource filenames
    public static String tileImageName;
    public static String plainImageName;
    /**
     * Resource names without extension; loadLevel adds ".png" or ".bin", openResource lower-cases
     * the path, and "*" or null means the resource is absent.
     */
    public static String levelName;
    public static String nextBankName;
    public static String textFileName = "text.txt";
    public static String tileMapName;
    public static String overlayName;
    /**
     * Ten hash slots, -1 when empty, that let loadLevel skip reloading: 0 tile image, 1 plain
     * image, 2 level name, 5 overlay image, 7 level index, 9 text file; loadLevel resets 6 and 8
     * to -1.
     */
    private static int[] cacheKeys;
    /** the cell size of a script object's coordinates in pixels, set by its camera mode */
    public short gridW;
    public short gridH;
    /** draw-command slots: the last frame recorded (a spare once painted), the one being recorded, the one paintMap replays */
    public static int readySlot;
    /**
     * Each slot is a run of blockSize ints in bitBuffer, starting at blockSize * slot.
     */
    public static int writeSlot;
    private static int paintSlot;
    /**
     * Overlay layer, filled when loadTileMap is called with layer 1; it uses the same encoding as
     * tileIds.
     */
    private static byte[] tileIdsAlt;
    private static short tileIdsAltShort[];
    private static boolean altIsBytes;
    public static boolean useOverlay;
    public static Image overlayImage;
    /**
     * Cell columns in overlayImage, used by drawTile for overlay source positions.
     */
    private static int overlayCols;

    // Game resources
    public static Font fonts[];
    public static boolean useBlockWrap = false;
    /**
     * Sizes for resetEntries: items gets poolSize slots, objects gets entryPoolSize, and slotIds
     * and slotKeys get both together, 700 with the defaults.
     */
    public static int poolSize = 350;
    public static int entryPoolSize = 350;
    private static int frameAge = 0;
    public static int cacheHit = 1;
    /**
     * When false, loadTileMap always fills layer 0 and drawCell never reads the overlay.
     */
    private static boolean overlayEnabled = true;
    public static int buttonX = 55;
    public static int timeoutMs = 10000;
    public static int menuIndex = 0;
    public static int colorR = 255, colorG = 255, colorB = 255;
    public static int pointerX = 60;
    public static int pointerY = 143;
    public static int panelY = 224;
    public static int tintR = 255, tintG = 255, tintB = 255;
    public static int tintMode = 0;
    public static int cellW = 20, cellH = 20;
    public static int marginX = 5, marginY = 3;
    /**
     * Map cell at the top-left of the view now and at the last incremental or full redraw;
     * updateScroll compares them to find the strips that need drawing.
     */
    private static int curCol, curRow, prevCol, prevRow;
    // rendering
    private static Image mapImage = null;
    private static Graphics mapGraphics;
    /**
     * Raw map value last drawn into each buffer cell, so drawCell can skip cells that have not
     * changed; -1 forces a draw.
     */
    private static short[] drawnTiles;

    private static short[] drawnAltTiles;
    /**
     * Name of the text resource currently loaded; loadText returns at once when asked for the same
     * name again.
     */
    private static String loadedName;
    private static int textCount;
    /**
     * textCount + 1 offsets into textBytes; entry i spans from textOffsets[i] up to textOffsets[i
     * + 1] and ends in '|', followed by 0 when it is shorter than its room.
     */
    public static int[] textOffsets;
    public static byte[] textBytes;
    /**
     * Cached pixel width of each entry's widest line, -1 until measureText runs.
     */
    public static short[] textWidths;
    /**
     * Cached total height of an entry: line height times number of lines.
     */
    private static short[] textAdvances;
    /**
     * Layout flags per entry, set by measureText: low 4 bits the measuring font, 0x10 font fixed
     * by a leading font marker, 0x20 height, font or style changes, 0x40 contains '^', 0x80 a
     * single line.
     */
    private static byte[] textFlags;
    /**
     * Style read from a 172 marker minus 52; drawText adds it to each character width when
     * measuring the '^' parameter.
     */
    public static byte textFontId;
    public static byte textStyle;
    private static final char[] unicodeChars;
    /**
     * Parallel to unicodeChars: entry m lists the one to three single-byte codes that
     * setTextUnicode writes for unicodeChars[m], and convertToUnicode matches on its first code.
     */
    private static final int[][] charMapBytes = new int[][]{
        new int[]{0x80}, {0x81}, {0x82}, {0x83}, {0x84}, {0x85}, {0x86}, {(int) 'd', '\''}, {0x87}, {0x88}, {0x89}, {0x8A},
        {0x8B}, {0x8C}, {0x8D}, {0x8E}, {0xB9}, {0x8F}, {(int) 'I', (int) 'J'}, {(int) 'i', (int) 'j'}, {0xCD}, {(int) 'L', '\''}, {(int) 'l', '\''}, {0x90},
        {0x91}, {0x92}, {0x93}, {0x94}, {0x95}, {0xD5}, {0xD6}, {0xD0}, {0xF0}, {0x96}, {0x97}, {0x98}, {0x99}, {0x9A}, {0x9B},
        {0x9C}, {0x9D}, {0x9E}, {0x9F}, {0xA2}, {0xA3}, {0xA5}, {(int) 't', '\''}, {0xB2}, {0xB3}, {0xB8}, {0xA7}, {0xAF}, {0xAE},
        {0xAB}, {0xB5}, {0xB6}, {0xBD}, {0xBE}, {(int) '.', (int) '.', (int) '.'}, {0x24}, {'-'}, {'-'}, {'-'}, {'-'}, {'-'}, {'-'}, {'\''}, {'\''},
        {'\''}, {'\''}, {'\"'}, {'\"'}, {'\"'}, {'\"'}, {'.'}, {'.', '.'}
    };
    /**
     * Three slots of blockSize ints each, holding draw commands packed least significant bit
     * first.
     */
    private static int[] bitBuffer;
    /**
     * 500 ints per slot, or 16000 bits of commands per frame.
     */
    private static int blockSize = 500;
    /**
     * Index of the next int to store and the number of bits already pending in writeWord.
     */
    private static int writeIndex;
    private static int writeBitCount;

    /**
     * Index of the int being read and how many of its bits readBits has used.
     */
    private static int readIndex;
    private static int readBitCount;
    private static int writeWord;
    private static int readWord;
    /**
     * Volume values of the last recorded volume command, so writeVolume can skip repeats.
     */
    private static short lastPercentA;
    private static short lastPercentB;

    /**
     * Sets up the state pool, the cache keys and the draw-command buffers.
     */
    public static boolean startGame() {
        // changeScene runs with a one-element object list; resetEntries below then replaces all
        // the pools.
        ScriptVm.objects = new ScriptVm[1];
        ScriptVm.objects[0] = new ScriptVm(0, (short) 0);
        ScriptVm.changeScene(0);
        tileLeft = 0;
        tileTop = 0;
        resetEntries();
        // All ten keys start at -1, so no resource counts as already loaded.
        cacheKeys = new int[10];
        for (int i = 0; i < cacheKeys.length; i++) {
            cacheKeys[i] = -1;
        }

        // Three slots of blockSize ints, indexed by readySlot, writeSlot and paintSlot.
        bitBuffer = new int[blockSize * 3];
        beginBitStream(1);
        // Command 7 with the full screen size records a filled rectangle in the fade colour: 5 + 1
        // + 12 + 12 + 11 + 11 + 24 = 76 bits.
        writeRectCommand(false, 7, 0, 0, CGame.canvas.getScreenWidth(), CGame.canvas.getScreenHeight());
        writeIndex = writeBitCount = readIndex = readBitCount = 0;
        resetVolume();
        // Slot 0 starts as the ready frame, slot 1 takes new commands and slot 2 is the one
        // paintMap replays.
        readySlot = 0;
        writeSlot = 1;
        paintSlot = 2;
        beginBitStream(writeSlot);
        FrameTimer.enabled = true;
        return true;
    }

    /**
     * Loads the script with the given index from /allscripts1.bin.
     */
    public static boolean loadScript(int scriptIndex) {
        InputStream fis = openResource("/allscripts1.bin");
        try {
            // The file starts with two bytes that are skipped, followed by a table of 3-byte
            // little-endian offsets, one per script.
            fis.read();
            fis.read();
            fis.skip(scriptIndex * 3);
            // 24-bit little-endian offset of this script.
            int offset = fis.read() & 0xff;
            offset += (fis.read() & 0xff) << 8;
            offset += (fis.read() & 0xff) << 16;
            // The stream is at 5 + 3 * scriptIndex here, so the script starts at offset + 2 + 2 *
            // scriptIndex; for script 1 with offset 100 that is byte 104.
            fis.skip(offset - 3 - (scriptIndex * 3) + (scriptIndex << 1));
            reportProgress(10);
            // Each script starts with its 4-byte little-endian code size and one skipped byte,
            // then the code itself.
            int size = readInt(fis);
            fis.skip(1);
            objects_code = new byte[size];
            readFully(fis, objects_code, 0, size);
            fis.close();
        } catch (IOException ex) {
            return false;
        }
        return true;
    }

    /**
     * allocate entry pool & the VM stack
     */
    public static void resetEntries() {
        // Object 0 is always created, so activeCount and objectCount start at 1 and slotIds[0]
        // points at it.
        ScriptVm.itemCount = 0;
        ScriptVm.items = new SpriteFrame[poolSize];
        ScriptVm.slotIds = new short[entryPoolSize + poolSize];
        ScriptVm.slotKeys = new int[ScriptVm.slotIds.length];
        ScriptVm.activeCount = 1;
        ScriptVm.objectCount = 1;
        ScriptVm.objects = new ScriptVm[entryPoolSize];
        ScriptVm.objects[0] = new ScriptVm(0, (short) 0);
        ScriptVm.slotIds[0] = 0;
    }

    /**
     * Stores the loading progress and repaints while a progress screen is shown.
     */
    public static void reportProgress(int progress) {
        // Without a visible bar or text, no value is stored and nothing is repainted, so loading
        // does not pay for repaints.
        if (progressTextVisible || progressVisible) {
            requestedProgress = progress;
            CGame.canvas.repaintNow();
        }
    }

    /**
     * Loads a level: script, sprite bank, texts, tile maps and tile images.
     */
    public static void loadLevel(int level) {
        int h = 0;
        int b = 0;
        // busy stays set until the end, so loadText reports its progress inside the 40..80 range
        // instead of taking over the whole bar.
        busy = true;
        reportProgress(0);
        if (fetchers != null) {
            for (int i = 0; i < fetchers.length; i++) {
                if (fetchers[i] != null) {
                    fetchers[i].release();
                }
            }
            fetchers = null;
        }
        stage = 1;
        phase = 0;
        showPlainMap = false;
        // The three progress flags are saved around the SpriteBank constructor and put back
        // afterwards, so whatever it leaves in them is discarded.
        if (nextBankName != null) {
            nextBank = null;
            boolean barVisible = progressVisible;
            boolean textVisible = progressTextVisible;
            boolean spriteVisible = progressSpriteVisible;
            nextBank = new SpriteBank(nextBankName, true);
            progressVisible = barVisible;
            progressTextVisible = textVisible;
            progressSpriteVisible = spriteVisible;
            nextBankName = null;
        }

        reportProgress(5);
        // On failure the method returns at once, leaving busy set and the previous level's data
        // unchanged.
        if (!loadScript(level)) {
            return;
        }
        cacheKeys[7] = level;
        reportProgress(20);
        // The object pool shrinks to one object and the map buffer is dropped before the large
        // resources are read.
        ScriptVm.objectCount = 0;
        ScriptVm.objects = new ScriptVm[1];
        ScriptVm.objects[0] = new ScriptVm(0, (short) 0);
        ScriptVm.slotIds = null;
        mapImage = null;
        mapGraphics = null;
        if (levelName != null) {
            h = levelName.hashCode();
            b = textFileName.hashCode();
            // Same level name and same text file: the current bank is reloaded in place. Otherwise
            // a new bank is built, with the second argument true when only the text file changed.
            if (h == cacheKeys[2] && b == cacheKeys[9]) {
                currentBank.reload();
            } else {
                currentBank = null;
                currentBank = new SpriteBank(levelName, h == cacheKeys[2]);
                // If the game stopped while the bank was loading, the rest of the level is not
                // loaded.
                if (!CGame.running) {
                    return;
                }
                reportProgress(40);
                if (fonts != null && fonts.length > 0) {
                    loadText(textFileName);
                }
                cacheKeys[2] = h;
                cacheKeys[9] = b;
            }
        }
        reportProgress(80);
        needsRedraw = true;
        // The overlay image is reloaded when its name hash differs from cacheKeys[5]; its tile map
        // goes into layer 1 before layer 0 is read, because every loadTileMap call rewrites the
        // shared map size fields.
        if (overlayEnabled && useOverlay) {
            h = overlayName.hashCode();

            if (h != cacheKeys[5] || -1 != cacheKeys[6]) {
                overlayImage = loadImage(new StringBuffer().append("/").append(overlayName).append(".png").toString(), null);
            }
            cacheKeys[5] = h;
            cacheKeys[6] = -1;
            loadTileMap(tileMapName, 1);
        } else {
            overlayImage = null;
            cacheKeys[5] = -1;
            cacheKeys[6] = -1;
        }

        reportProgress(85);
        int plainHash = -1;
        int tileHash = -1;
        String mapFile;
        // The layer 0 tile map comes from mapName, or from the tile image name when mapName is
        // null or "*".
        if (mapName != null && !mapName.equals("*")) {
            mapFile = mapName;
        } else {
            mapFile = tileImageName;
        }
        if (tileImageName != null && !tileImageName.equals("*")) {
            tileHash = tileImageName.hashCode();
            showPlainMap = false;
        } else {
            showPlainMap = true;
        }
        if (plainImageName != null) {
            plainHash = plainImageName.hashCode();
        }
        int tilesReloaded = 0;
        // The tile image is reloaded when its hash changed; tilesReloaded then forces the plain
        // image to reload too.
        if (tileHash != cacheKeys[0] || -1 != cacheKeys[8]) {
            tileImage = null;
            if (!showPlainMap) {
                tileImage = loadImage(new StringBuffer().append("/").append(tileImageName).append(".png").toString(), null);
            }
            cacheKeys[0] = tileHash;
            cacheKeys[8] = -1;
            tilesReloaded = 1;
        }
        reportProgress(90);
        if (!showPlainMap) {
            if (loadTileMap(mapFile, 0)) {
                updateViewBounds();
                // With a 256 pixel wide tile image and 16 pixel tiles this gives 16 cells per row.
                tileCellsPerRow = tileImage.getWidth() / tileW;
                if (overlayEnabled && useOverlay) {
                    overlayCols = overlayImage.getWidth() / tileW;
                }
            }
        } else {
            // Without a tile image the view uses a fixed 100 by 100 grid of 16 pixel cells, a 1600
            // by 1600 pixel area for the camera limits.
            tileW = 16;
            tileH = 16;
            mapCols = 100;
            mapRows = 100;
            viewCols = 100;
            viewRows = 100;
            updateViewBounds();
        }
        if (plainImageName != null && !plainImageName.equals("*")) {
            if (plainHash != cacheKeys[1] || tilesReloaded != 0) {
                String plainImagePath = null;
                if (tileImageName != null && !tileImageName.equals("*")) {
                    plainImagePath = new StringBuffer().append("/").append(tileImageName).append(".png").toString();
                }
                plainImage = loadImage(new StringBuffer().append("/").append(plainImageName).append(".png").toString(), plainImagePath);
                // For a 128 by 64 plain image and 16 pixel tiles: 8 cells per row and 8 * 64 / 16
                // = 32 cells, so tile ids 0..31 come from plainImage.
                plainCellsPerRow = plainImage.getWidth() / tileW;
                plainCellCount = plainCellsPerRow * plainImage.getHeight() / tileH;
            }
        } else {
            plainCellsPerRow = 0;
            plainCellCount = 0;
        }
        // Stored even when nothing was loaded; it is -1 when the level has no plain image name.
        cacheKeys[1] = plainHash;
        // A tile image only one pixel wide counts as no tile image.
        if (tileImage != null && tileImage.getWidth() == 1) {
            tileImage = null;
        }
        reportProgress(95);
        // The buffer size depends on the view bounds computed above, so this has to come after
        // updateViewBounds.
        if (!showPlainMap) {
            createDrawBuffer();
        } else {
            drawnTiles = null;
            drawnAltTiles = null;
            mapImage = null;
        }
        reportProgress(97);
        // The object pools are rebuilt at full size only after all resources are loaded.
        resetEntries();
        ScriptVm.objects[0].activeRange = -1;
        positionChanged = false;
        hasDrawOps = false;
        noValue = 65535;
        reportProgress(100);
        if (nextBank != null) {
            nextBank = null;
        }
        tileImageName = null;
        busy = false;
        progressVisible = false;
        paintNeeded = false;
        // Frame timing starts again 200 ms from now.
        FrameTimer.resumeTime = System.currentTimeMillis() + 200L;
        FrameTimer.restart(false);
    }

    /**
     * Reads until j bytes arrive or read returns 0 or -1, and returns the count; j of -1 means the
     * whole buffer, and an IOException returns 0 even if bytes were read.
     */
    public static int readFully(InputStream inputstream, byte[] buffer, int i, int j) {
        if (j == -1) {
            j = buffer.length;
        }
        try {
            int k;
            int l;
            for (l = 0; l < j && (k = inputstream.read(buffer, l + 0, j - l)) > 0; l += k) {
            }
            return l;
        } catch (IOException ioexception) {
            return 0;
        }
    }

    /**
     * Two bytes little-endian; at end of stream both reads give -1 and the result is -1.
     */
    public static int readShort(InputStream inputstream) {
        try {
            return inputstream.read() | inputstream.read() << 8;
        } catch (IOException ioexception) {
            return 0;
        }
    }

    /**
     * Low byte first; OutputStream.write keeps only the low 8 bits, so i >> 8 writes bits 8..15.
     */
    private static boolean writeShort(OutputStream outputstream, int i) {
        try {
            outputstream.write(i & 0xff);
            outputstream.write(i >> 8);
            return true;
        } catch (IOException ioexception) {
            return false;
        }
    }

    /**
     * Four bytes little-endian; at end of stream the result is -1.
     */
    public static int readInt(InputStream inputstream) {
        try {
            return inputstream.read() | inputstream.read() << 8 | inputstream.read() << 16 | inputstream.read() << 24;
        } catch (IOException ioexception) {
            return 0;
        }
    }

    public static boolean writeInt(OutputStream outputstream, int i) {
        try {
            outputstream.write(i & 0xff);
            outputstream.write(i >> 8);
            outputstream.write(i >> 16);
            outputstream.write(i >> 24);
            return true;
        } catch (IOException ioexception) {
            return false;
        }
    }

    /**
     * A 16-bit little-endian length, then one byte per char; a length of zero or less gives "",
     * and at end of stream the rest of the string is left as '\0' chars.
     */
    public static String readString(InputStream inputstream, int i, int j) {
        try {
            int k = readShort(inputstream);
            if (k <= 0) {
                return "";
            }
            StringBuffer stringbuffer = new StringBuffer();
            for (stringbuffer.setLength(k), i = 0; i < k; i++) {
                int c = inputstream.read();
                if (c == -1) {
                    stringbuffer.setCharAt(i, '\0');
                    break;
                }
                stringbuffer.setCharAt(i, (char) c);
            }

            return stringbuffer.toString();
        } catch (IOException ioexception) {
            return null;
        }
    }

    /**
     * Writes the same layout readString reads; only the low 8 bits of each char reach the stream.
     */
    public static boolean writeString(OutputStream outputstream, String s, int i, int j) {
        try {
            writeShort(outputstream, s.length());
            for (i = 0; i < s.length(); i++) {
                outputstream.write(s.charAt(i));
            }

            return true;
        } catch (IOException ioexception) {
            return false;
        }
    }

    /**
     * Returns available() when it is non-zero, otherwise counts the bytes by reading in 128-byte
     * chunks; a missing resource gives 0.
     */
    private static int getResourceSize(String s) {
        InputStream inputstream = null;
        if (!s.startsWith("/")) {
            s = new StringBuffer().append("/").append(s).toString();
        }
        if ((inputstream = CGame.openStream(s)) == null) {
            return 0;
        }
        int i = 0;
        try {
            if ((i = inputstream.available()) != 0) {
                return i;
            }
            byte buffer[] = new byte[128];
            long l;
            while ((l = inputstream.read(buffer)) > 0L) {
                i += l;
            }
        } catch (IOException e) {
        } finally {
            try {
                inputstream.close();
            } catch (IOException e) {
            }
        }
        return i;
    }

    /**
     * The path is lower-cased before opening, and any exception gives null.
     */
    public static InputStream openResource(String s) {
        InputStream inputstream = null;
        if (!s.startsWith("/")) {
            s = new StringBuffer().append("/").append(s).toString();
        }
        String s1 = s.toLowerCase();
        try {
            inputstream = CGame.openStream(s1);
        } catch (Exception e) {
        }
        return inputstream;
    }

    /**
     * Loads an image resource from the JAR; altPath is not used.
     */
    public static Image loadImage(String resourcePath, String altPath) {
        try {
            String path = resourcePath.toLowerCase();
            // The image must be read in exactly the size measured first; a short read gives null.
            int size = getResourceSize(path);
            byte[] b = null;

            InputStream inputstream = openResource(path);
            if (inputstream == null) {
                b = null;
            } else {
                b = new byte[size];
                int read = readFully(inputstream, b, 0, size);
                inputstream.close();
                if (size != read) {
                    b = null;
                }
            }
            if (b == null) {
                return null;
            }
            return Image.createImage(b, 0, b.length);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Reads a tile map (.bin); layer 1 fills the overlay arrays.
     */
    private static boolean loadTileMap(String s, int i) {
        InputStream inputstream = openResource(new StringBuffer().append("/").append(s).append(".bin").toString());
        try {
            // Header: a non-zero first byte is the column count and the next byte the row count; a
            // zero first byte means 16-bit column and row counts follow. Then come tile width and
            // height bytes.
            int j = inputstream.read();
            if (j == 0) {
                mapCols = readShort(inputstream);
                mapRows = readShort(inputstream);
            } else {
                mapCols = j;
                mapRows = inputstream.read();
            }
            viewCols = mapCols;
            viewRows = mapRows;
            tileW = inputstream.read();
            tileH = inputstream.read();
            tileCount = mapCols * mapRows;
            // Format byte: 1 means one byte per cell; anything else means 16-bit little-endian
            // cells. For example, header 40, 30, 16, 16, 1 is followed by 1200 single bytes.
            j = inputstream.read();
            if (j == 1) {
                if (overlayEnabled && i != 0) {
                    tileIdsAlt = new byte[tileCount];
                    tileIdsAltShort = null;
                    altIsBytes = true;
                } else {
                    tileIds = new byte[tileCount];
                    tileIdsShort = null;
                    tileIdsAreBytes = true;
                }
                byte target[] = tileIds;
                if (overlayEnabled && i == 1) {
                    target = tileIdsAlt;
                }
                readFully(inputstream, target, 0, tileCount);
            } else {
                if (overlayEnabled && i != 0) {
                    tileIdsAltShort = new short[tileCount];
                    tileIdsAlt = null;
                    altIsBytes = false;
                } else {
                    tileIdsShort = new short[tileCount];
                    tileIds = null;
                    tileIdsAreBytes = false;
                }
                tileIdsAreBytes = false;

                short target[] = tileIdsShort;
                if (overlayEnabled && i == 1) {
                    target = tileIdsAltShort;
                }
                for (int k = 0; k < tileCount; k++) {
                    target[k] = (short) readShort(inputstream);
                }

            }
            // Only layer 0 has a flag block: a byte of 1 is followed by tileCount flag bytes;
            // otherwise the flags stay zero.
            if (!overlayEnabled || i == 0) {
                flags = new byte[tileCount];
                j = inputstream.read();
                if (j == 1) {
                    readFully(inputstream, flags, 0, tileCount);
                }
            }
            inputstream.close();
        } catch (Exception e) {
            // A missing file or a short read gives false, and loadLevel then skips
            // updateViewBounds.
            return false;
        }
        return true;
    }

    /**
     * compute view bounds from size
     */
    private static void updateViewBounds() {
        // For a 240 by 320 screen, 16 pixel tiles and a 100 by 100 map: mapW 1600, fullW 240,
        // minPixelX 240 << 6 = 120 pixels in 1/128 units, maxPixelX (1600 - 120) * 128, screenCols
        // 15, visCols 16, bufferW 256.
        halfScreenW = screenWidth >> 1;
        halfScreenH = screenHeight >> 1;
        halfViewPixelW = halfScreenW << 7;
        halfViewPixelH = halfScreenH << 7;
        mapW = mapCols * tileW;
        mapH = mapRows * tileH;
        if (screenWidth % tileW == 0) {
            fullW = screenWidth;
        } else {
            fullW = screenWidth + tileW;
        }
        if (screenHeight % tileH == 0) {
            fullH = screenHeight;
        } else {
            fullH = screenHeight + tileH;
        }
        int i = screenWidth;
        // Half a screen in 1/128 units, so the camera centre never shows anything outside the map.
        minPixelX = i << 6;
        maxPixelX = (mapW << 7) - minPixelX;
        i = screenHeight;
        minPixelY = i << 6;
        maxPixelY = (mapH << 7) - minPixelY;
        screenCols = fullW / tileW;
        screenRows = fullH / tileH;
        visCols = screenCols + 1;
        visRows = screenRows + 1;
        bufferW = visCols * tileW;
        bufferH = visRows * tileH;
    }

    /**
     * clamp camera position to limits
     */
    protected static void clampTarget() {
        // Keeps the centre between the limits; when the map is smaller than the screen the limits
        // cross, values below minPixel become minPixel and the rest become maxPixel.
        if (targetPixelX < minPixelX) {
            targetPixelX = minPixelX;
        } else if (targetPixelX > maxPixelX) {
            targetPixelX = maxPixelX;
        }
        if (targetPixelY < minPixelY) {
            targetPixelY = minPixelY;
        } else if (targetPixelY > maxPixelY) {
            targetPixelY = maxPixelY;
        }
    }

    /**
     * Sets the camera target in pixels (stored in 1/128 pixel units).
     */
    public static void setTarget(int x, int y) {
        // Pixels are stored as 1/128 pixel units: x = 160 becomes 20480.
        targetPixelX = x << 7;
        targetPixelY = y << 7;
        clampTarget();
        if (viewMode == 1 || viewMode == 5) {
            // A jump of more than one buffered screen, or a full redraw already under way, needs a
            // complete redraw instead of strip updates.
            if (Math.abs(smoothX - targetPixelX) > fullW << 7 || Math.abs(smoothY - targetPixelY) > fullH << 7 || scrolling) {
                needsRedraw = true;
            }
            if (needsRedraw) {
                // The subtraction happens before the shift, so this is (centre - half view) / 128
                // in whole pixels: a centre of 160 pixels on a 240 pixel screen gives tileLeft 40.
                tileLeft = targetPixelX - halfViewPixelW >> 7;
                tileTop = targetPixelY - halfViewPixelH >> 7;
                needsScroll = true;
                // scrolling makes the next updateScroll call refreshView for every cell.
                scrolling = true;
                needsRedraw = false;
            }
            // Modes 1 and 5 snap the camera to the target with no easing.
            smoothX = targetPixelX;
            smoothY = targetPixelY;
        }
        positionChanged = true;
    }

    /**
     * Moves the camera towards its target, draws the map cells that scrolled
     * into view and then updates the states.
     */
    protected static void updateScroll() {
        // Pending black-screen changes take effect here, once per update.
        if (blackScreenPending) {
            blackScreen = true;
            blackScreenPending = false;
        }
        if (resumeRequested) {
            blackScreen = false;
            resumeRequested = false;
        }
        if (positionChanged) {
            if (viewMode == 0 || viewMode == 4) {
                deltaX = targetPixelX - smoothX;
                deltaY = targetPixelY - smoothY;
                // Integer division: a distance of 1280 units moves 160, and easing stops once the
                // distance is under smoothDivisor units.
                smoothX += deltaX / smoothDivisor;
                smoothY += deltaY / smoothDivisor;
            }
            tileLeft = smoothX - halfViewPixelW >> 7;
            tileTop = smoothY - halfViewPixelH >> 7;
            if (!showPlainMap) {
                int endCol = 0;
                int newCol = -1;
                int movedLeft = 0;
                int movedRight = 0;
                int movedUp = 0;
                int movedDown = 0;
                curCol = tileLeft / tileW;
                curRow = tileTop / tileH;
                // Negative cells are skipped, so nothing is drawn while the view is left of or
                // above the map.
                if (curCol >= 0 && curRow >= 0) {
                    // If the view moved less than one buffer in each direction and no full redraw
                    // is due, only the new strips are drawn; otherwise every cell is redrawn.
                    if (curCol - prevCol < visCols && curCol - prevCol > -visCols && curRow - prevRow < visRows && curRow - prevRow > -visRows && !scrolling) {
                        // Buffer column and row that hold the view's top-left map cell.
                        int pCol = curCol % visCols;
                        int startBufCol = pCol;
                        int pRow = curRow % visRows;
                        if (prevCol != curCol) {
                            int span;
                            if (prevCol < curCol) {
                                // Moving right, newCol is the first map column not yet in the
                                // buffer. For example, visCols 16, prevCol 10 and curCol 12 give
                                // newCol 26, so columns 26 and 27 are drawn into buffer columns 10
                                // and 11.
                                newCol = prevCol + visCols;
                                span = curCol - prevCol;
                                movedRight = 1;
                            } else {
                                // Moving left, the new columns run from curCol up to the old left
                                // edge.
                                span = prevCol - curCol;
                                newCol = curCol;
                                movedLeft = 1;
                            }
                            if (span > visCols) {
                                span = visCols;
                            }
                            endCol = newCol + span;
                            int endRow = curRow + visRows;
                            if (endCol > mapCols) {
                                endCol = mapCols;
                            }
                            if (endRow > mapRows) {
                                endRow = mapRows;
                            }
                            // pCol advances for every column, including the ones skipped, so each
                            // drawn column lands in its wrapped buffer position.
                            for (int col = curCol; col < endCol; col++) {
                                if (movedRight != 0 && col >= newCol || movedLeft != 0) {
                                    int bufRow = pRow;
                                    for (int row = curRow; row < endRow; row++) {
                                        drawCell(col, row, pCol, bufRow, null);
                                        bufRow++;
                                        if (bufRow == visRows) {
                                            bufRow = 0;
                                        }
                                    }
                                }
                                pCol++;
                                if (pCol == visCols) {
                                    pCol = 0;
                                }
                            }
                        }
                        if (prevRow != curRow) {
                            int newRow;
                            int span;
                            if (prevRow < curRow) {
                                newRow = prevRow + visRows;
                                span = curRow - prevRow;
                                movedDown = 1;
                            } else {
                                span = prevRow - curRow;
                                newRow = curRow;
                                movedUp = 1;
                            }
                            // The row strip leaves out columns the column pass has just drawn at
                            // full height. After a left move pCol already points at endCol's
                            // buffer column; after a right move it goes back to the view's first
                            // column.
                            int firstCol = curCol;
                            if (prevCol > curCol) {
                                firstCol = endCol;
                            }
                            int lastCol = curCol + visCols;
                            if (prevCol < curCol) {
                                lastCol = newCol;
                                pCol = startBufCol;
                            }
                            if (span > visRows) {
                                span = visRows;
                            }
                            int endRow = newRow + span;
                            if (lastCol > mapCols) {
                                lastCol = mapCols;
                            }
                            if (endRow > mapRows) {
                                endRow = mapRows;
                            }
                            for (int col = firstCol; col < lastCol; col++) {
                                int bufRow = pRow;
                                for (int row = curRow; row < endRow; row++) {
                                    // Moving down draws only rows from newRow on; moving up draws
                                    // every row from curRow up to the old top edge.
                                    if (movedDown != 0 && row >= newRow || movedUp != 0) {
                                        drawCell(col, row, pCol, bufRow, null);
                                    }
                                    bufRow++;
                                    if (bufRow == visRows) {
                                        bufRow = 0;
                                    }
                                }
                                pCol++;
                                if (pCol == visCols) {
                                    pCol = 0;
                                }
                            }
                        }

                        // Strip updates always measure from the last drawn position.
                        prevCol = curCol;
                        prevRow = curRow;
                    } else {
                        refreshView();
                    }
                }
            }
        }
        // Objects are updated on every call, even when the camera did not move.
        ScriptVm.updateObjects();
    }

    /**
     * Stops the music and passes url to the platform; if the request returns
     * within five seconds, CGame.running is cleared.
     */
    public static void launchUrl(String url) {
        long l;
        if (CGame.music != null) {
            CGame.music.stop();
            CGame.music.close();
            CGame.music = null;
        }
        // A pending sound choice is applied before the request and then cleared.
        if (FrameTimer.soundChoice != -1) {
            CGame.soundOn = FrameTimer.soundChoice != 0;
        }
        FrameTimer.soundChoice = -1;
        l = System.currentTimeMillis();
        try {
            CGame.midlet.platformRequest(url);
            Thread.sleep(1000L);
        } catch (Exception e) {
        } catch (Throwable e) {
        }
        // The time includes the one-second sleep; a request that returns in under five seconds
        // stops the game loop.
        if (System.currentTimeMillis() - l < 5000L) {
            CGame.running = false;
        }
    }

    /**
     * Draws the map buffer, then replays the recorded draw commands.
     */
    protected static void paintMap(Graphics graphics) {
        if (!blackScreen) {
            if (!showPlainMap) {
                int iCol;
                int iRow;
                if (viewMode != 2) {
                    // Java's % keeps the sign: tileLeft 300 with bufferW 256 gives -44, so buffer
                    // x 44, which holds world x 300, lands at screen x 0.
                    iCol = -tileLeft % bufferW;
                    iRow = -tileTop % bufferH;
                } else {
                    // Mode 2 does not scroll: the buffer is centred on the screen.
                    iCol = screenWidth - fullW >> 1;
                    iRow = screenHeight - fullH >> 1;
                }

                graphics.setClip(0, 0, screenWidth, screenHeight);
                // The buffer wraps, so four copies side by side and below each other cover the
                // whole screen whatever the offset.
                graphics.drawImage(mapImage, iCol, iRow, 0);
                graphics.drawImage(mapImage, iCol + bufferW, iRow, 0);
                graphics.drawImage(mapImage, iCol, iRow + bufferH, 0);
                graphics.drawImage(mapImage, iCol + bufferW, iRow + bufferH, 0);
            }
        } else {
            graphics.setClip(0, 0, CGame.canvas.getScreenWidth(), CGame.canvas.getScreenHeight());
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, CGame.canvas.getScreenWidth(), CGame.canvas.getScreenHeight());
        }
        if (hasDrawOps) {
            // the slot to replay is swapped with the spare slot
            int previousSlot = paintSlot;
            paintSlot = readySlot;
            readySlot = previousSlot;
            readIndex = blockSize * paintSlot;
            readBitCount = 0;
            readWord = bitBuffer[readIndex];
            SpriteBank bank = currentBank;
            int command;
            // A 5-bit command id of 0 ends the stream.
            while ((command = readBits(5)) != 0) {
                if (command <= 17 || command == 25 || command == 26) {
                    // The flag bit is read and skipped; x and y are 12-bit two's complement,
                    // sign-extended by the shifts, so 4095 reads as -1.
                    readBits(1);
                    int x = readBits(12) << 20 >> 20;
                    int y = readBits(12) << 20 >> 20;
                    switch (command) {
                        case 1:
                            bank.draw(graphics, readBits(16), x, y);
                            continue;
                        case 2:
                            bank.draw(graphics, readBits(16), x, y);
                            continue;
                        case 3:
                        case 4:
                        case 5: {
                            int hAlign = readBits(2);
                            int vAlign = readBits(2);
                            int fontIndex = readBits(5);
                            int textIndex = readBits(16);
                            // The 31-bit value is sign-extended the same way; textIndex is
                            // sign-extended from 16 bits.
                            int value = readBits(31) << 1 >> 1;
                            if ((textIndex & 0x8000) != 0) {
                                textIndex |= 0xffff0000;
                            }
                            switch (command) {
                                case 3:
                                    // -999999 tells drawText there is no parameter, so '^' is
                                    // drawn as itself.
                                    drawText(graphics, fontIndex, x, y, hAlign, vAlign, textIndex, -999999);
                                    continue;
                                case 4:
                                    drawText(graphics, fontIndex, x, y, hAlign, vAlign, textIndex, value);
                                    continue;
                                case 5: {
                                    // a number: textIndex holds the zero-pad flag and the digit count
                                    int zeroPad = textIndex >> 4;
                                    int digits = textIndex & 0xf;
                                    Font font = fonts[fontIndex];
                                    textStyle = 0;
                                    int digitWidth = font.charWidth(48);
                                    int drawX = x;
                                    String s = Integer.toString(value);
                                    int length = s.length();
                                    int padding = digits - length;
                                    if (padding < 0) {
                                        padding = 0;
                                    }
                                    byte chars[] = new byte[length + padding];
                                    for (int k = 0; k < padding; k++) {
                                        chars[k] = (byte) (zeroPad == 1 ? 48 : 32);
                                    }
                                    for (int k = 0; k < length; k++) {
                                        chars[padding + k] = (byte) s.charAt(k);
                                    }
                                    int width;
                                    if (length < digits) {
                                        // The width uses the padded digit count and drops one
                                        // trailing pixel; every digit is taken as wide as '0'.
                                        width = digits * digitWidth - 1;
                                    } else {
                                        width = length * digitWidth - 1;
                                    }
                                    if (hAlign == 1) {
                                        drawX -= width >> 1;
                                    } else if (hAlign == 2) {
                                        drawX -= width;
                                    }
                                    int fontHeight = font.getHeight();
                                    // With a 12 pixel font, vAlign 0 draws at y + 6, 1 at y and 2
                                    // at y - 6.
                                    int drawY = y + (fontHeight >> 1);
                                    if (vAlign == 1) {
                                        drawY -= fontHeight >> 1;
                                    } else if (vAlign == 2) {
                                        drawY -= fontHeight;
                                    }
                                    font.drawChars(graphics, chars, 0, length + padding, drawX, drawY, true);
                                    continue;
                                }
                                default:
                                    continue;
                            }
                        }
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 16:
                        case 25:
                        case 26: {
                            // Shape commands carry 11-bit width and height; commands 6, 7, 25 and
                            // 26 then carry three 8-bit colour bytes.
                            int w = readBits(11);
                            int h = readBits(11);
                            switch (command) {
                                case 6:
                                case 7:
                                case 25:
                                case 26:
                                    graphics.setColor(readBits(8), readBits(8), readBits(8));
                                    if (command == 7) {
                                        graphics.setClip(0, 0, screenWidth, screenHeight);
                                        // The fill covers w + 1 by h + 1 pixels, while the outline
                                        // of command 6 spans w by h.
                                        graphics.fillRect(x, y, w + 1, h + 1);
                                        continue;
                                    }
                                    if (command == 6) {
                                        graphics.setClip(0, 0, screenWidth, screenHeight);
                                        w--;
                                        h--;
                                        graphics.drawLine(x, y, x + w, y);
                                        graphics.drawLine(x + w, y, x + w, y + h);
                                        graphics.drawLine(x + w, y + h, x, y + h);
                                        graphics.drawLine(x, y + h, x, y);
                                        continue;
                                    }
                                    if (command == 25) {
                                        graphics.setClip(0, 0, screenWidth, screenHeight);
                                        // A full 360 degree arc draws an ellipse outline inside
                                        // the w by h box.
                                        graphics.drawArc(x, y, w, h, 0, 360);
                                        continue;
                                    }
                                    if (command == 26) {
                                        graphics.setClip(0, 0, screenWidth, screenHeight);
                                        graphics.drawArc(x, y, w, h, 0, 360);
                                    }
                                    continue;
                                default:
                                    continue;
                            }
                        }
                        default:
                            break;
                    }
                }
                // Volume commands have no flag or position, only their two 16-bit values, which
                // are read and skipped here.
                if (command == 18 || command == 19) {
                    readBits(16);
                    readBits(16);
                }
            }
        }
    }

    /**
     * Allocates the off-screen map buffer and the cache of drawn cells.
     */
    private static void createDrawBuffer() {

        drawnTiles = null;
        drawnAltTiles = null;
        // scrolling makes the next updateScroll redraw every cell into the new buffer.
        scrolling = true;
        try {
            mapImage = null;
            mapGraphics = null;
            if (mapImage == null) {
                // fullW + tileW by fullH + tileH equals bufferW by bufferH, the size paintMap
                // tiles across the screen.
                mapImage = Image.createImage(fullW + tileW, fullH + tileH);
            }
        } catch (NullPointerException e) {
        }
        mapGraphics = mapImage.getGraphics();
        drawnTiles = new short[visCols * visRows];
        if (overlayEnabled) {
            drawnAltTiles = new short[visCols * visRows];
        }
        // -1 matches no raw map value, so every cell is drawn the first time.
        for (int k = 0; k < visCols * visRows; k++) {
            drawnTiles[k] = -1;
            if (overlayEnabled) {
                drawnAltTiles[k] = -1;
            }
        }

    }

    /**
     * Redraws every visible cell into the off-screen buffer when the view moved
     * or a full redraw was requested.
     */
    static void refreshView()
    {
        int i = visCols;
        int j = visRows;
        // needsScroll or a changed top-left corner also trigger the full redraw, not only
        // scrolling.
        if (scrolling || needsScroll || tileLeft != lastDrawX || tileTop != lastDrawY)
        {
            lastDrawX = tileLeft;
            lastDrawY = tileTop;
            int k = 0;
            int l = 0;
            scrolling = false;
            curCol = tileLeft / tileW;
            curRow = tileTop / tileH;
            int iEndCol;
            int iEndRow;
            if ((iEndCol = curCol + i) > mapCols)
                iEndCol = mapCols;
            if ((iEndRow = curRow + j) > mapRows)
                iEndRow = mapRows;
            // In mode 2 the buffer does not wrap, so the view's first cell goes to buffer cell 0,
            // matching paintMap's fixed centring.
            if (viewMode != 2)
            {
                k = curCol % i;
                l = curRow % j;
            }
            int bufCol = k;
            for (int iTileCol = curCol; iTileCol < iEndCol; iTileCol++)
            {
                int bufRow = l;
                for (int iTileRow = curRow; iTileRow < iEndRow; iTileRow++)
                {
                    drawCell(iTileCol, iTileRow, bufCol, bufRow, null);
                    bufRow++;
                    if (bufRow == j)
                        bufRow = 0;
                }

                bufCol++;
                if (bufCol == i)
                    bufCol = 0;
            }

            // The strip updates in updateScroll continue from this position.
            prevCol = curCol;
            prevRow = curRow;
        }
    }

    /** Draws one map cell into its slot of the off-screen buffer if it changed. */
    private static void drawCell(int iCol, int iRow, int iScrollCol, int iScrollRow, Graphics graphics)
    {
        int altMode = -1;
        int altTile = -1;
        int altRaw = -1;
        // iCell indexes the map layers and iOut the buffer cell; negative or out-of-range indexes
        // draw nothing.
        int iCell = iCol + iRow * mapCols;
        int iOut = iScrollCol + iScrollRow * visCols;
        if (iCell < 0 || iOut < 0)
            return;
        int raw;
        int mode;
        int tile;
        if (tileIdsAreBytes)
        {
            if (iCell >= tileIds.length)
                return;
            raw = tileIds[iCell] & 0xff;
            // A byte value 0x85 gives mode 2 and tile 5; a short value 0x4003 gives mode 1 and
            // tile 3.
            mode = raw >>> 6;
            tile = raw & 0x3f;
        } else
        {
            if (iCell >= tileIdsShort.length)
                return;
            raw = tileIdsShort[iCell] & 0xffff;
            mode = raw >>> 14;
            tile = raw & 0x3fff;
        }
        if (overlayEnabled && useOverlay)
        {
            if (altIsBytes)
            {
                if (tileIdsAlt == null)
                    return;
                if (iCell < 0 || iCell >= tileIdsAlt.length)
                    return;
                altRaw = tileIdsAlt[iCell] & 0xff;
                altMode = altRaw >>> 6;
                altTile = altRaw & 0x3f;
            } else
            {
                if (tileIdsAltShort == null)
                    return;
                if (iCell < 0 || iCell >= tileIdsAltShort.length)
                    return;
                altRaw = tileIdsAltShort[iCell] & 0xffff;
                altMode = altRaw >>> 14;
                altTile = altRaw & 0x3fff;
            }
        }
        if (drawnTiles == null)
            return;
        // With the overlay, a cell is skipped only when both layers match what was last drawn
        // there.
        if (overlayEnabled && useOverlay)
        {
            if (drawnTiles[iOut] == raw && drawnAltTiles[iOut] == altRaw)
                return;
            drawnAltTiles[iOut] = (short) altRaw;
        } else if (drawnTiles[iOut] == raw)
        {
            return;
        }
        drawnTiles[iOut] = (short) raw;
        int x = iScrollCol * tileW;
        int y = iScrollRow * tileH;
        if (overlayEnabled && useOverlay)
        {
            // The overlay tile is drawn first and the base tile on top of it; base tile 0 leaves
            // only the overlay showing.
            drawTile(x, y, altTile, altMode, 1, null);
            if (tile == 0)
                return;
        }
        drawTile(x, y, tile, mode, 0, null);
    }

    /** Blits one tile into the off-screen buffer; iMode selects mirroring/rotation. */
    private static void drawTile(int iX, int iY, int iRegion, int iMode, int iChunk, Graphics graphics)
    {
        Image image = plainImage;
        if (graphics == null)
            graphics = mapGraphics;
        int srcX;
        int srcY;
        if (overlayEnabled && iChunk == 1)
        {
            image = overlayImage;
            // Overlay ids index overlayImage directly, row by row of overlayCols.
            srcX = iRegion % overlayCols * tileW;
            srcY = iRegion / overlayCols * tileH;
        } else
        {
            if (plainImage == null)
                image = tileImage;
            // Ids from plainCellCount on come from tileImage: with 32 plain cells and 16 cells per
            // row, id 40 is tileImage cell 8 at source (128, 0).
            if (iRegion >= plainCellCount)
            {
                iRegion -= plainCellCount;
                image = tileImage;
                srcX = iRegion % tileCellsPerRow * tileW;
                srcY = iRegion / tileCellsPerRow * tileH;
            } else
            {
                srcX = iRegion % plainCellsPerRow * tileW;
                srcY = iRegion / plainCellsPerRow * tileH;
            }
        }
        if (image == null)
            return;
        // The clip limits drawing to this cell, so mode 0 can draw the whole image shifted to put
        // the cell under the clip.
        graphics.setClip(iX, iY, tileW, tileH);
        if (iMode == 0)
        {
            graphics.drawImage(image, iX - srcX, iY - srcY, 0);
            return;
        }
        // Modes are mapped to MIDP Sprite transforms: 1 to TRANS_MIRROR, 2 to TRANS_MIRROR_ROT180,
        // 3 to TRANS_ROT180.
        switch (iMode)
        {
        case 1:
            iMode = 2;
            break;

        case 2:
            iMode = 1;
            break;

        case 3:
            iMode = 3;
            break;
        }
        graphics.drawRegion(image, srcX, srcY, tileW, tileH, iMode, iX, iY, 0);
    }

    /** clear width cache (re-measured on next draw) */
    public static void clearTextWidths() {
        // A width of -1 makes the next width or height query measure the entry again.
        for (int i = 0; i < textCount; i++) {
            textWidths[i] = -1;
        }
    }

    /** replace translatable text at index (resets width cache) */
    public static void setText(int index, String newText) {
        // Writes the low 8 bits of each char from the entry's start, adds the '|' terminator
        // unless the text already ends in one, then a 0 if room is left: "Hi" becomes 'H', 'i',
        // '|', 0.
        int k = textOffsets[index];
        int l = newText.length();
        for (int i = 0; i < newText.length(); i++) {
            textBytes[k++] = (byte) newText.charAt(i);
        }
        if (l == 0 || newText.charAt(l - 1) != '|') {
            textBytes[k++] = 0x7c;
        }
        if (k != textOffsets[index + 1]) {
            textBytes[k] = 0;
        }
        textWidths[index] = -1;
    }

    /**
     * Length of a text entry without its final character; 0 on error.
     */
    public static int getTextLength(int index) {
        try {
            int i = textOffsets[index + 1];
            int j = textOffsets[index];
            int k = -1;
            // Counts bytes up to the first 0 or the next entry and leaves out the last, the
            // closing '|': "Hi|" followed by 0 gives 2.
            while (j < i && textBytes[j] != 0) {
                j++;
                k++;
            }
            if (k <= 0) {
                return 0;
            }
            return k;
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * cached pixel width. -1 = not yet measured
     */
    public static int getTextWidth(int index) {
        // Measures again when unmeasured, or when measured with a font other than textFontId,
        // unless a leading font marker fixed the font (0x10).
        if (textWidths[index] == -1 || (textFlags[index] & 0xf) != textFontId && (textFlags[index] & 0x10) == 0) {
            measureText(index, textFontId);
        }
        return textWidths[index];
    }

    /**
     * cached total height of all lines
     */
    public static int getTextAdvance(int index) {
        if (textWidths[index] == -1 || (textFlags[index] & 0xf) != textFontId && (textFlags[index] & 0x10) == 0) {
            measureText(index, textFontId);
        }
        return textAdvances[index];
    }

    /**
     * Returns a text entry as a String.
     */
    public static String getText(int index) {
        int i = getTextLength(index);
        int j = textOffsets[index];
        char chars[] = new char[i];
        for (int c = 0; c < i; c++) {
            chars[c] = (char) textBytes[j + c];
        }
        return new String(chars, 0, i);
    }

    /**
     * Loads a text resource (.txt) and measures every entry; does nothing if
     * it is already loaded.
     */
    public static boolean loadText(String name) {
        String txtName;
        // A null or empty name falls back to "text.txt".
        if (name == null || name.length() == 0) {
            name = "text.txt";
        }
        if (loadedName == null) {
            loadedName = "";
        }
        if ((name.compareTo(loadedName)) == 0) {
            return true;
        }
        textWidths = null;
        textAdvances = null;
        textBytes = null;
        textOffsets = null;
        textFontId = 0;
        loadedName = name;
        boolean fullLoad = false;
        if (!busy) {
            fullLoad = true;
            busy = true;
            reportProgress(0);
        }
        // Whatever extension the name has is replaced by ".txt".
        int i = loadedName.lastIndexOf('.');
        if (i != -1) {
            txtName = new StringBuffer().append(loadedName.substring(0, i)).append(".txt").toString();
        } else {
            txtName = new StringBuffer().append(loadedName).append(".txt").toString();
        }
        InputStream inputstream = openResource(new StringBuffer().append("/").append(txtName).toString());
        try {
            // Header: the first int only picks the offset size (above 65535 means 4-byte offsets,
            // else 2-byte), then comes the entry count, then textCount + 1 offsets, then the
            // bytes.
            int stringCount = readInt(inputstream);
            textCount = readInt(inputstream);
            textOffsets = new int[textCount + 1];
            textWidths = new short[textCount];
            textAdvances = new short[textCount];
            textFlags = new byte[textCount];
            if (stringCount > 65535) {
                for (int k = 0; k <= textCount; k++) {
                    int l = readInt(inputstream);
                    textOffsets[k] = l;
                }

            } else {
                for (int k = 0; k <= textCount; k++) {
                    int l = readShort(inputstream);
                    textOffsets[k] = l;
                }

            }
            // The last offset is the total byte count; the array gets two more bytes.
            textBytes = new byte[(i = textOffsets[textCount]) + 2];
            readFully(inputstream, textBytes, 0, i);
            // Progress is reported about five times: with 1000 bytes, every 201st byte, at 0, 201,
            // 402, 603 and 804.
            int len = (i / 5) + 1;
            byte ch;
            for (int pos = 0; pos < i; pos++) {
                ch = textBytes[pos];
                // A space before '?', '!' or ':' is replaced with byte 0xA0.
                if (pos > 0
                        && (ch == 63 || ch == 33 || ch == 58)
                        && textBytes[pos - 1] == 32) {
                    textBytes[pos - 1] = (byte) -96;
                }
                if (pos % len == 0) {
                    int progress;
                    if (fullLoad) {
                        // Loaded on its own, text uses 0..50 for scanning and 50..100 for
                        // measuring; inside loadLevel it uses 40..60 and 60..80.
                        progress = (pos * 50) / i;
                    } else {
                        progress = 40 + (pos * 20) / i;
                    }
                    reportProgress(progress);
                }
            }
            inputstream.close();
        } catch (Exception e) {
            // nothing loaded: measure no entry, and a later call tries again
            loadedName = null;
            textCount = 0;
        }
        textStyle = 0;
        int step = textCount / 5 + 1;
        for (int index = 0; index < textCount; index++) {
            // Every entry is measured with the current font before the first draw needs its size.
            measureText(index, textFontId);
            if (index % step == 0) {
                int progress;
                if (fullLoad) {
                    progress = 50 + (index * 50) / textCount;
                } else {
                    progress = 60 + (index * 20) / textCount;
                }
                reportProgress(progress);
            }
        }
        if (fullLoad) {
            busy = false;
            progressVisible = false;
            progressTextVisible = false;
            progressSpriteVisible = false;
        }
        // True after a load or when the name was already loaded; false after a read error.
        return loadedName != null;

    }

    /**
     * Draws a text entry with the given alignment; '^' in the text stands for
     * param unless param is -999999.
     */
    private static void drawText(Graphics gfx, int fontIndex, int destX, int destY, int hAlign, int vAlign, int textIndex, int param) {
        if (fontIndex < 0 || fontIndex >= fonts.length || fonts[fontIndex] == null) {
            fontIndex = 0;
        }
        textStyle = 0;
        int textHeight = fonts[fontIndex].getHeight();
        // The length counts the closing '|', so the last line also ends on a '|' byte.
        int textLength = getTextLength(textIndex) + 1;
        if (textWidths[textIndex] == -1 || (textFlags[textIndex] & 0xf) != fontIndex && (textFlags[textIndex] & 0x10) == 0) {
            measureText(textIndex, fontIndex);
        }
        byte textFlag = textFlags[textIndex];
        // Fast path: a single line with no height, font or style change and no '^' to replace is
        // drawn in one call.
        if ((textFlag & 0x80) != 0 && ((textFlag & 0x40) == 0 || param == -999999) && (textFlag & 0x20) == 0) {
            int offset = 0;
            textLength = getTextLength(textIndex);
            if (textLength <= 0) {
                return;
            }
            // A leading 0xAA byte (-86 as a signed byte) plus a digit selects the font, and those
            // two bytes are not drawn.
            if (textBytes[textOffsets[textIndex]] == -86) {
                fontIndex = textBytes[textOffsets[textIndex] + 1] - 48;
                if (fontIndex < 0 || fontIndex >= fonts.length || fonts[fontIndex] == null) {
                    fontIndex = 0;
                }
                offset += 2;
                textLength -= 2;
                textHeight = fonts[fontIndex].getHeight();
            }
            Font font = fonts[fontIndex];
            if (hAlign == 1) {
                destX -= textWidths[textIndex] >> 1;
            } else if (hAlign == 2) {
                destX -= textWidths[textIndex];
            }
            destY += textHeight >> 1;
            if (vAlign == 1) {
                destY -= textAdvances[textIndex] >> 1;
            } else if (vAlign == 2) {
                destY -= textAdvances[textIndex];
            }
            font.drawChars(gfx, textBytes, textOffsets[textIndex] + offset, textLength, destX, destY, false);
            return;
        }
        Font font = fonts[fontIndex];
        // '^' is replaced by the parameter's digits, or drawn as "^" when there is no parameter.
        String s = "^";
        if (param != -999999) {
            s = Integer.toString(param);
        }
        byte paramBytes[] = new byte[s.length()];
        for (int k = s.length() - 1; k >= 0; k--) {
            paramBytes[k] = (byte) s.charAt(k);
        }

        int segmentStart = 0;
        int lineWidth = 0;
        int lineY = destY;
        // The vertical alignment uses the entry's total height from measureText.
        if (vAlign == 1) {
            lineY -= textAdvances[textIndex] >> 1;
        } else if (vAlign == 2) {
            lineY -= textAdvances[textIndex];
        }
        boolean lineStarted = false;
        boolean hasMarkup = false;
        int savedHeight = textHeight;
        Font savedFont = font;
        byte savedStyle = textStyle;
        for (int i = 0; i < textLength; i++) {
            int ch = textBytes[textOffsets[textIndex] + i] & 0xff;
            switch (ch) {
                // The first pass sums each line's width. Markers: 94 '^' the parameter, 124 '|'
                // end of line, 164 height (next byte minus 52 added to the font height), 170 font
                // (next byte minus 48), 172 style (next byte minus 52).
                case 94: {
                    int paramWidth = 0;
                    for (int k = 0; k < paramBytes.length && paramBytes[k] != 0; k++) {
                        paramWidth += font.charWidths[Font.charIndex(paramBytes[k])] + textStyle;
                    }
                    lineWidth += paramWidth;
                    hasMarkup = true;
                    break;
                }
                case 124:
                    break;
                case 164:
                    // A marker followed by '|' changes nothing; both bytes are skipped.
                    if (textBytes[textOffsets[textIndex] + i + 1] == 124) {
                        i++;
                        break;
                    }
                    textHeight = font.getHeight() + textBytes[textOffsets[textIndex] + i + 1] - 52;
                    if (!lineStarted) {
                        lineY += textHeight >> 1;
                    }
                    lineStarted = true;
                    hasMarkup = true;
                    i++;
                    break;
                case 170:
                    if (textBytes[textOffsets[textIndex] + i + 1] == 124) {
                        i++;
                        break;
                    }
                    font = fonts[textBytes[textOffsets[textIndex] + i + 1] - 48];
                    textHeight = font.getHeight();
                    hasMarkup = true;
                    i++;
                    break;
                case 172:
                    if (textBytes[textOffsets[textIndex] + i + 1] == 124) {
                        i++;
                        break;
                    }
                    textStyle = (byte) (textBytes[textOffsets[textIndex] + i + 1] - 52);
                    hasMarkup = true;
                    i++;
                    break;
                default:
                    lineWidth += font.charWidth(ch);
                    break;
            }
            // At '|' or the last byte the line is drawn: lineWidth loses one pixel, then the line
            // is aligned against destX.
            if (i == textLength - 1 || ch == 124) {
                if (lineWidth > 0) {
                    lineWidth--;
                    int x = destX;
                    int end = i;
                    if (hAlign == 1) {
                        x -= lineWidth >> 1;
                    } else if (hAlign == 2) {
                        x -= lineWidth;
                    }
                    if (!lineStarted) {
                        lineY += textHeight >> 1;
                        lineStarted = true;
                    }
                    // A line without markers is drawn in one call; otherwise a second pass draws
                    // the pieces between markers, using the font, height and style the line
                    // started with.
                    if (!hasMarkup) {
                        font.drawChars(gfx, textBytes, textOffsets[textIndex] + segmentStart, end - segmentStart, x, lineY, false);
                    } else {
                        textHeight = savedHeight;
                        font = savedFont;
                        textStyle = savedStyle;
                        int k;
                        for (k = segmentStart; k < end; k++) {
                            switch (textBytes[textOffsets[textIndex] + k] & 0xff) {
                                case 94: {
                                    int nextX = font.drawChars(gfx, textBytes, textOffsets[textIndex] + segmentStart, k - segmentStart, x, lineY, false);
                                    x = font.drawChars(gfx, paramBytes, 0, paramBytes.length, nextX, lineY, false);
                                    segmentStart = k + 1;
                                    break;
                                }
                                case 164:
                                    if (k - segmentStart > 0) {
                                        x = font.drawChars(gfx, textBytes, textOffsets[textIndex] + segmentStart, k - segmentStart, x, lineY, false);
                                    }
                                    if (textBytes[textOffsets[textIndex] + k + 1] == 124) {
                                        k++;
                                        segmentStart = k + 1;
                                        break;
                                    }
                                    textHeight = font.getHeight() + textBytes[textOffsets[textIndex] + k + 1] - 52;
                                    k++;
                                    segmentStart = k + 1;
                                    break;
                                case 170:
                                    if (k - segmentStart > 0) {
                                        x = font.drawChars(gfx, textBytes, textOffsets[textIndex] + segmentStart, k - segmentStart, x, lineY, false);
                                    }
                                    if (textBytes[textOffsets[textIndex] + k + 1] == 124) {
                                        k++;
                                        segmentStart = k + 1;
                                        break;
                                    }
                                    font = fonts[textBytes[textOffsets[textIndex] + k + 1] - 48];
                                    textHeight = font.getHeight();
                                    k++;
                                    segmentStart = k + 1;
                                    break;
                                case 172:
                                    if (k - segmentStart > 0) {
                                        x = font.drawChars(gfx, textBytes, textOffsets[textIndex] + segmentStart, k - segmentStart, x, lineY, false);
                                    }
                                    if (textBytes[textOffsets[textIndex] + k + 1] == 124) {
                                        k++;
                                        segmentStart = k + 1;
                                        break;
                                    }
                                    textStyle = (byte) (textBytes[textOffsets[textIndex] + k + 1] - 52);
                                    k++;
                                    segmentStart = k + 1;
                                    break;
                                default:
                                    break;
                            }
                        }

                        if (k - segmentStart > 0) {
                            font.drawChars(gfx, textBytes, textOffsets[textIndex] + segmentStart, k - segmentStart, x, lineY, false);
                        }
                        // State changed by this line's markers carries over to the next line.
                        savedHeight = textHeight;
                        savedFont = font;
                        savedStyle = textStyle;
                    }
                }
                hasMarkup = false;
                lineWidth = 0;
                segmentStart = i + 1;
                // Each line moves down by the current line height.
                lineY += textHeight;
            }
        }

    }

    /**
     * Measures width, height and layout flags of a text entry.
     */
    private static void measureText(int index, int fontIndex) {
        if (fonts == null) {
            return;
        }
        if (fontIndex < 0 || fontIndex >= fonts.length) {
            fontIndex = 0;
        }
        Font font = fonts[fontIndex];
        int stringSize = 1;
        int width = 0;
        int textHeight = font.getHeight();
        int textLength = getTextLength(index);
        textStyle = 0;
        int textWidth = 0;
        byte byteOffset = (byte) fontIndex;
        for (int ic = 0; ic < textLength; ic++) {
            int ch = textBytes[textOffsets[index] + ic] & 0xff;
            switch (ch) {
                // '^' counts as three '0' widths, since the parameter is unknown while measuring.
                case 94: {
                    width += 3 * font.charWidth(48);
                    byteOffset |= 0x40;
                    break;
                }
                case 124: {
                    // Each '|' starts a new line and keeps the widest line so far: "A|B" is
                    // measured as two lines.
                    stringSize++;
                    if (textWidth < width) {
                        textWidth = width;
                    }
                    width = 0;
                    break;
                }
                case 164: {
                    ic++;
                    if (textBytes[textOffsets[index] + ic] != 124) {
                        textHeight = font.getHeight() + textBytes[textOffsets[index] + ic] - 52;
                        byteOffset |= 0x20;
                    }
                    break;
                }
                case 170: {
                    ic++;
                    if (textBytes[textOffsets[index] + ic] != 124) {
                        int fontIndex2 = textBytes[textOffsets[index] + ic] - 48;
                        if (fontIndex2 >= 0 && fontIndex2 < fonts.length) {
                            font = fonts[fontIndex2];
                        } else {
                            font = fonts[0];
                        }
                        textHeight = font.getHeight();
                        // A font marker on the entry's first two bytes fixes the font: the flags
                        // become that font plus 0x10, so later width queries ignore textFontId.
                        if (ic == 1) {
                            byteOffset = (byte) (fontIndex2 | 0x10);
                            break;
                        }
                        byteOffset |= 0x20;
                    }
                    break;
                }
                case 172: {
                    ic++;
                    if (textBytes[textOffsets[index] + ic] != 124) {
                        textStyle = (byte) (textBytes[textOffsets[index] + ic] - 52);
                        byteOffset |= 0x20;
                    }
                    break;
                }
                default: {
                    width += font.charWidth(ch);
                    break;
                }
            }
        }

        if (textWidth < width) {
            textWidth = (short) width;
        }
        // The font's spacing is taken off the widest line, since no gap follows its last
        // character.
        textWidth -= font.getSpacing(-1);
        textWidths[index] = (short) textWidth;
        textAdvances[index] = (short) (textHeight * stringSize);
        // 0x80 marks a single line, which drawText can draw on its fast path.
        if (stringSize == 1) {
            byteOffset |= 0x80;
        }
        textFlags[index] = byteOffset;
    }

    /**
     * Word-wraps text entry index2 to width. The lines go into consecutive
     * entries from index, or all into index when bit 0 of flags is set; '~'
     * marks a hyphenation point. Returns the number of lines.
     */
    public static int wrapText(int flags, int index, int index2, int width) {
        int i = 0;
        if (index2 >= 0 && index >= 0 && index2 < textCount && index < textCount) {
            // A '|' is added so the last line also ends at a break.
            String s = new StringBuffer().append(getText(index2)).append('|').toString();
            String s1 = "";
            int textWidth = 0;
            int charIndex = 0;
            int lastSpacePos = -1;
            int lastHyphenPos = -1;
            int totalLength = s.length();
            int lineStart = 0;
            Font font = fonts[textFontId];
            textStyle = 0;
            while (charIndex < totalLength) {
                char c = s.charAt(charIndex);
                switch (c & 0xff) {
                    // A space records a possible break; '~' records a break that adds a hyphen and
                    // has no width of its own.
                    case 32:
                        lastSpacePos = charIndex;
                        // falls through
                    default:
                        textWidth += font.charWidth(c);
                        break;
                    case 124:
                        // With flags bit 1 set, '|' forces a break: the width is set above any
                        // limit and no earlier break point remains.
                        if ((flags & 2) != 0) {
                            lastSpacePos = -1;
                            textWidth = 9999;
                            break;
                        }
                        lastSpacePos = charIndex;
                        textWidth += font.charWidth(32);
                        break;
                    case 126:
                        lastSpacePos = charIndex;
                        lastHyphenPos = charIndex;
                        break;
                    // Markers skip their argument byte; font and style markers also change the
                    // widths used from then on.
                    case 164:
                        charIndex++;
                        break;
                    case 170: {
                        charIndex++;
                        int fontIndex = s.charAt(charIndex) - 48;
                        if (fontIndex >= 0 && fontIndex < fonts.length) {
                            font = fonts[fontIndex];
                        }
                        break;
                    }
                    case 172:
                        charIndex++;
                        textStyle = (byte) (s.charAt(charIndex) - 52);
                        break;
                }
                charIndex++;
                int checkWidth = textWidth;
                // When the last break is a hyphen point, the hyphen's width counts against the
                // limit.
                if (lastHyphenPos != -1 && lastHyphenPos == lastSpacePos) {
                    checkWidth += font.charWidth(45);
                }
                if (checkWidth <= width && charIndex < totalLength) {
                    continue;
                }
                int lineEnd;
                // Too wide: the line ends at the last break. With no break point, or at the end of
                // the text, it ends at the current character.
                if (checkWidth > width && lastSpacePos != -1) {
                    lineEnd = lastSpacePos;
                } else {
                    lineEnd = charIndex;
                    if (s.charAt(charIndex - 1) == '|') {
                        lineEnd--;
                    }
                    lastSpacePos = lineEnd;
                }
                String line = new StringBuffer().append("").append(s.substring(lineStart, lineEnd)).toString();
                // Below flags 2, any '|' inside a line becomes a space.
                if (flags < 2) {
                    line = line.replace('|', ' ');
                }
                StringBuffer stringbuffer = new StringBuffer(line);
                for (int j = 0; j < stringbuffer.length(); j++) {
                    if (stringbuffer.charAt(j) == '~') {
                        stringbuffer.deleteCharAt(j--);
                    }
                }

                // The '~' marks are removed, and a '-' is added when the line broke at one of
                // them.
                if (lastSpacePos == lastHyphenPos) {
                    stringbuffer.append('-');
                }
                stringbuffer.append('|');
                // With flags bit 0 set the lines are gathered into one entry; otherwise they go to
                // consecutive entries starting at index.
                if ((flags & 1) != 0) {
                    s1 = new StringBuffer().append(s1).append(stringbuffer.toString()).toString();
                } else {
                    setText(index++, stringbuffer.toString());
                }
                char testChar = s.charAt(lastSpacePos);
                // The space or '|' at the break is dropped, so the next line starts on the
                // following character.
                if (testChar == ' ' || testChar == '|') {
                    lastSpacePos++;
                }
                lineStart = lastSpacePos;
                charIndex = lastSpacePos;
                lastHyphenPos = -1;
                lastSpacePos = -1;
                textWidth = 0;
                i++;
            }
            if ((flags & 1) != 0) {
                if (s1.endsWith("|")) {
                    // setText adds the final '|' again.
                    s1 = s1.substring(0, s1.length() - 1);
                }
                setText(index, s1);
            }
            return i;
        }
        return 0;
    }


    public static void setTextChar(int index, int charIndex, char ch) {
        if (charIndex < 0) {
            return;
        }
        int k = textOffsets[index];
        int l = textOffsets[index + 1];
        int length = getTextLength(index);
        // Past the end, the gap is filled with spaces, then the char, '|' and a 0 if room is left;
        // writing 0 past the end does nothing.
        if (length <= charIndex) {
            if (ch == 0) {
                return;
            }
            for (; length < charIndex; length++) {
                textBytes[k + length] = 32;
            }

            textBytes[k + length++] = (byte) ch;
            textBytes[k + length++] = 0x7c;
            if (k + length < l) {
                textBytes[k + length] = 0;
            }
        } else if (ch != 0) {
            textBytes[k + charIndex] = (byte) ch;
        } else {
            // Writing 0 inside the text deletes that char, shifting the rest of the entry one byte
            // left and putting 0 in the last byte.
            int pos = charIndex + k;
            for (; pos < l - 1; pos++) {
                textBytes[pos] = textBytes[pos + 1];
            }

            textBytes[pos] = 0;
        }
        // The entry is measured again on next use.
        textWidths[index] = -1;
    }

    public static void setTextUnicode(int index, String s) {
        char chars[] = s.toCharArray();
        StringBuffer stringbuffer = new StringBuffer();
        for (int l = 0; l < chars.length; l++) {
            // Chars below 256 are kept as they are; 1040..1103 become 192..255, so 1041 becomes
            // 193; other chars are looked up in unicodeChars and replaced by their code sequence,
            // or dropped when not found.
            if (chars[l] >= 256) {
                if (chars[l] >= 1040 && chars[l] < 1104) {
                    stringbuffer.append((char) (((chars[l] - 1040 + 192) & 0xff)));
                }
                for (int m = 0; m < unicodeChars.length; m++) {
                    if (chars[l] == unicodeChars[m]) {
                        for (int n = 0; n < charMapBytes[m].length; n++) {
                            stringbuffer.append((char) charMapBytes[m][n]);
                        }
                        break;
                    }
                }

            } else {
                stringbuffer.append(chars[l]);
            }
        }
        setText(index, stringbuffer.toString());
    }

    /**
     * Maps the font's single-byte codes back to Unicode characters.
     */
    public static String convertToUnicode(String s) {
        char chars[] = s.toCharArray();
        char result[] = new char[chars.length];
        for (int i = 0; i < chars.length; i++) {
            // Chars from 0x80 up are compared as bytes with the first code of each charMapBytes
            // entry, and the first match wins; with no match, the low 8 bits are kept.
            if (chars[i] >= '\u0080') {
                boolean flag = false;
                for (int j = 0; j < charMapBytes.length; j++) {
                    if ((byte) chars[i] == (byte) charMapBytes[j][0]) {
                        result[i] = unicodeChars[j];
                        flag = true;
                        break;
                    }
                }

                if (!flag) {
                    result[i] = (char) (chars[i] & 0xff);
                }
            } else {
                result[i] = chars[i];
            }
        }

        return new String(result);
    }

    public static void beginBitStream(int slot) {
        // Recording starts at the first int of the slot, with an empty word.
        writeIndex = blockSize * slot;
        writeBitCount = writeWord = 0;
    }

    /**
     * Packs the low nbits least significant bit first; nbits must stay below 32, since 1 << 32 is
     * 1 in Java and the mask would drop every bit.
     */
    public static void writeBits(int flag, int nbits) {
        flag &= (1 << nbits) - 1;
        writeWord |= flag << writeBitCount;
        writeBitCount += nbits;
        // When the word fills, it is stored and the leftover high bits carry over. For example,
        // with 28 bits pending and 12 bits 0xABC, the low 4 bits complete the word and 0xAB starts
        // the next one.
        if (writeBitCount > 31) {
            if (writeIndex >= bitBuffer.length) {
                return;
            }
            bitBuffer[writeIndex++] = writeWord;
            writeBitCount -= 32;
            writeWord = flag >>> (nbits - writeBitCount);
        }
    }

    private static int readBits(int bits) {
        int i = 0;
        // Reads the same way: bits come from readWord at readBitCount, and when they cross a word
        // boundary the next word's low bits are placed above them.
        i = readWord >>> readBitCount;
        i &= (1 << bits) - 1;
        readBitCount += bits;
        if (readBitCount > 31) {
            readIndex++;
            readBitCount -= 32;
            readWord = bitBuffer[readIndex];
            int j = (1 << readBitCount) - 1;
            j = readWord & j;
            i |= j << bits - readBitCount;
        }
        return i;
    }

    /** Records a sprite draw command; coordinates outside 12 bits are ignored. */
    public static void writeCommand(boolean flag, int sprite, int x, int y) {
        // x and y must fit 12-bit two's complement; a command outside -2048..2047 is not recorded
        // at all.
        if (x < -2048 || x > 2047 || y < -2048 || y > 2047) {
            return;
        } else {
            // Command 1 takes 5 + 1 + 12 + 12 + 16 = 46 bits.
            writeBits(1, 5);
            writeBits(flag ? 1 : 0, 1);
            writeBits(x, 12);
            writeBits(y, 12);
            writeBits(sprite, 16);
            return;
        }
    }

    /** Records a text draw command. */
    public static void writeDrawCommand(boolean flag, int command, int x, int y, int hAlign, int vAlign, int textIndex, int value) {
        if (x < -2048 || x > 2047 || y < -2048 || y > 2047) {
            return;
        } else {
            // 86 bits in all; the font is the current textFontId, and value keeps 31 bits, which
            // paintMap sign-extends.
            writeBits(command, 5);
            writeBits(flag ? 1 : 0, 1);
            writeBits(x, 12);
            writeBits(y, 12);
            writeBits(hAlign, 2);
            writeBits(vAlign, 2);
            writeBits(textFontId, 5);
            writeBits(textIndex, 16);
            writeBits(value, 31);
            return;
        }
    }

    /** Records a rectangle or arc command; filled shapes also get the fade colour. */
    public static void writeRectCommand(boolean flag, int command, int x, int y, int w, int h) {
        if (x < -2048 || x > 2047 || y < -2048 || y > 2047) {
            return;
        } else {
            writeBits(command, 5);
            writeBits(flag ? 1 : 0, 1);
            writeBits(x, 12);
            writeBits(y, 12);
            // Width and height are 11 bits, 0..2047; commands 6, 7, 15, 25 and 26 add 24 bits of
            // fade colour.
            writeBits(w, 11);
            writeBits(h, 11);
            if (command == 6 || command == 7 || command == 15 || command == 25 || command == 26) {
                writeBits(fadeR, 8);
                writeBits(fadeG, 8);
                writeBits(fadeB, 8);
            }

            return;
        }
    }

    public static void writeVolume(int percent, int rest) {
        // Repeats of the last values are not recorded; the check uses the values as passed, before
        // clamping.
        if (percent == lastPercentA && rest == lastPercentB) {
            return;
        }
        if (percent > 100) {
            percent = 100;
        }
        if (percent < 0) {
            percent = 0;
        }
        // The second value is always 100 - percent, whatever was passed: 130 is clamped to 100 and
        // recorded with 0.
        rest = 100 - percent;
        writeBits(18, 5);
        writeBits(percent, 16);
        writeBits(rest, 16);
        lastPercentA = (short) percent;
        lastPercentB = (short) rest;
    }

    public static void resetVolume() {
        // After a reset, writeVolume(100, 0) records nothing until the volume changes.
        lastPercentA = 100;
        lastPercentB = 0;
    }

    static {
        busy = false;
        progressText = "";
        progressTextX = 0;
        progressTextY = 0;
        stepCount = 0;
        noValue =  65535;
        zoom = 1;
        showPlainMap = true;
        fadeR = 255;
        fadeG = 255;
        fadeB = 255;
        fetchers = new HttpFetcher[3];
        smoothDivisor = 8;
        positionChanged = false;
        hasDrawOps = false;
        textFileName = "text.txt";
        useBlockWrap = false;
        poolSize = 350;
        entryPoolSize = 350;
        frameAge = 0;
        cacheHit = 1;
        overlayEnabled = true;
        buttonX = 55;
        timeoutMs = 10000;
        menuIndex = 0;
        colorR = 255;
        colorG = 255;
        colorB = 255;
        pointerX = 60;
        pointerY = 143;
        panelY = 224;
        tintR = 255;
        tintG = 255;
        tintB = 255;
        tintMode = 0;
        cellW = 20;
        cellH = 20;
        marginX = 5;
        marginY = 3;
        mapImage = null;
        // Same order and length as charMapBytes: unicodeChars[m] goes with charMapBytes[m].
        unicodeChars = (new char[]{
            '\u0104', '\u0105', '\u0106', '\u0107', '\u010C', '\u010D', '\u010E', '\u010F', '\u0110', '\u0111', '\u0118', '\u0119', '\u011A', '\u011B',
            '\u011E', '\u011F', '\u0130', '\u0131', '\u0132', '\u0133', '\u013A', '\u013D', '\u013E', '\u0141', '\u0142', '\u0143', '\u0144', '\u0147',
            '\u0148', '\u0150', '\u0151', '\u0152', '\u0153', '\u0154', '\u0155', '\u0158', '\u0159', '\u015A', '\u015B', '\u015E', '\u015F', '\u0170',
            '\u0171', '\u0160', '\u0161', '\u0164', '\u0165', '\u016E', '\u016F', '\u0178', '\u0179', '\u017A', '\u017B', '\u017C', '\u017D', '\u017E',
            '\u0401', '\u0451', '\u2026', '\u20AC', '\u2010', '\u2011', '\u2012', '\u2013', '\u2014', '\u2015', '\u2018', '\u2019', '\u201A', '\u201B',
            '\u201C', '\u201D', '\u201E', '\u201F', '\u2024', '\u2025'
        });
        blockSize = 500;
    }
}
