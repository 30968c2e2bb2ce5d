/*
 * Interprets per-object bytecode stored in the shared objects_code array, with one ScriptVm per
 * live script object. Each object keeps its own program counter, pixel position, bounds and local
 * registers, and all objects share 60 registers. updateObjects walks slotIds once per frame: it
 * runs each object's script through run until it yields, emits draw commands for static
 * SpriteFrame items, re-sorts the order by baseY plus posY when something changed, and swaps the
 * command buffers. A script call or return can hand execution to another object by setting
 * runIndex, and every call frame lives on the stack of the object whose slot started the run
 * (callOwner). Operand readers consult the static operandMode bits, so each opcode must read its
 * operands in encoding order; saveGame and loadGame move saveBuffer and a range of texts to and
 * from a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.rms.RecordStore;

/**
 * View state such as tileLeft, tileTop, screenWidth, gridW and positionChanged is not declared
 * here and is used unqualified from MapScreen or its supertypes.
 */
final class ScriptVm extends MapScreen {
    /**
     * Starts at 100. At the start of each run it is passed as the first writeVolume value, and
     * spawnSprite copies it into the new item's anchorX.
     */
    private short initialHealth;
    private short flagCounter;
    /**
     * Holds the current opcode. Extended commands shift each sub-opcode byte into its low 8 bits,
     * and the combined value appears in the message printed for an unknown sub-command.
     */
    private static int opcode;
    /**
     * Register mask for the current instruction. Bit 0 says whether the next operand read by
     * readByte, readShort, readInt or readOffset is a register number, and each such read shifts
     * the mask right by one. A value of -1 makes every operand a register read, because -1 >> 1 is
     * still -1.
     */
    private static int operandMode;
    /**
     * High-water count of used entries in objects. spawnObject reuses freed entries below it
     * before it grows.
     */
    public static int objectCount;
    public static ScriptVm[] objects;
    /**
     * Number of valid entries at the front of slotIds. updateObjects re-reads it on each step, so
     * slots appended during a pass are still run in that pass.
     */
    public static int activeCount;
    /**
     * Run and draw order. A value of zero or more is an index into objects; a negative value is
     * ~index into items, so -1 is item 0 and -3 is item 2; -9999 is a reserved placeholder that
     * updateObjects skips.
     */
    public static short[] slotIds;
    /**
     * Sort keys parallel to slotIds, filled with baseY + posY just before sortSlots runs. Empty
     * entries get Integer.MAX_VALUE so they sort to the end.
     */
    public static int[] slotKeys;
    /**
     * Cleared at the start of each update; any positive value at the end of the pass triggers the
     * depth re-sort. It is raised when a script ends (100), when opcode 49 spawns (1000) and by
     * extended opcode 73.
     */
    private static short delayTimer;
    /**
     * Current position of the update loop in slotIds. insertSlot decrements it when it removes an
     * entry before it, so no slot is skipped.
     */
    private static int scanIndex;
    public static SpriteFrame[] items;
    public static int itemCount;
    /**
     * Shared registers 0..59, visible to every object. Register numbers 120..127 alias entries
     * 45..52.
     */
    private static int[] registers = new int[60];
    /**
     * Game data persisted by saveGame and loadGame. Extended opcodes 2 and 3 write and read it as
     * 16-bit little-endian values at twice the operand index.
     */
    private static byte[] saveBuffer = new byte[MapScreen.saveDataSize];
    /**
     * First text index (operand minus 2) and number of texts saved after saveBuffer. Both are set
     * by extended opcode 50, sub-command 0.
     */
    private static int varBase = 0;
    private static int varCount = 0;
    /** the object that runs now (-1 once it yields) and the owner of the call stack */
    private static int runIndex, callOwner;
    /** the level that the frame loop loads before its next update, -1 for none */
    static int nextLevel = -1;
    /**
     * Depth term added to posY to form the draw-order key. Scripts set it as a value shifted left
     * by 16, so it outweighs any posY.
     */
    private int baseY;
    /**
     * Set by another object's removeObject. updateObjects frees this object when its slot is next
     * reached instead of running it.
     */
    private boolean removed;
    /**
     * Destination of the last taken jump. pushCall enters the callee at the callee object's
     * jumpTarget, which opcode 7 sets just before calling.
     */
    private int jumpTarget;
    /**
     * Result register for comparisons, arithmetic and most queries; the conditional jumps test it
     * against an operand.
     */
    private int flagResult;
    /**
     * Loop label that opcode 22 saves as the address after itself and that opcode 13 jumps to.
     */
    private int labelPos;
    /**
     * Animation state that playAnimation keeps between runs: the calls left on the current step,
     * the last start frame and direction, and the offset of the current step from the start frame.
     */
    private byte repeatCount;
    /**
     * Camera mode from setCameraMode. Mode 0 places the object in world coordinates; any other
     * value fixes it to the screen at gridX/gridY.
     */
    private byte mode;
    /**
     * Set to 1 when the last checkVisible call found the object on screen, else 0; extended opcode
     * 75 reads it.
     */
    private byte visibleFlag;
    private short lastSpriteNo;
    private boolean lastReverse;
    private short cycleOffset;
    /**
     * Byte address of the next instruction in objects_code. It is kept across runs, so a yield
     * resumes after the yielding instruction.
     */
    private int pc;
    /**
     * Index of this object in objects. Call frames are pushed and popped only on the object whose
     * selfIndex equals callOwner.
     */
    private short selfIndex;
    /**
     * Culling margin used by updateObjects. -1 runs the object wherever it is; -3 skips it while
     * stage is 0 and otherwise acts as -1; a positive value widens the view by that many tiles;
     * other values use no margin.
     */
    public byte activeRange;
    /** where the cells start on the screen, for the camera modes that fix an object to the screen */
    private short gridX;
    private short gridY;
    /**
     * Pixel position. spawnObject sets posX to -1 to mark an object that has not been placed,
     * which also turns off culling for it.
     */
    private short posX;
    private short posY;
    /**
     * Pixel bounds of the current frame or text, used for culling, for overlap tests and as a
     * spawned sprite's extent.
     */
    private short left;
    private short top;
    private short right;
    private short bottom;
    /**
     * Draw position computed by checkVisible, relative to the view in mode 0 and to the screen
     * otherwise.
     */
    private short screenX;
    private short screenY;
    /**
     * Position in 1/128 pixel. posX and posY are these values shifted right by 7, so sub-pixel
     * movement accumulates here.
     */
    private int fixedX;
    private int fixedY;
    /**
     * Cell size, copied from gridW/gridH at each run and by setCameraMode.
     */
    private short frameW;
    private short frameH;
    /**
     * Current sprite frame. readPosition sets it to -1, which turns off culling until a frame is
     * set again.
     */
    private short frameNo;
    /**
     * Scratch values that the helper commands write before reading.
     */
    private int tmpA;
    private int tmpB;
    private int tmpC;
    private int tmpD;
    private int tmpE;
    private int tmpF;
    private int tmpG;
    /**
     * Round-robin cursor of the overlap search in extended opcode 156. It is kept per object, so
     * repeated searches return successive hits.
     */
    private short scanCursor;
    /**
     * Object index, or ~index of an item, that registers 128 and up, removeObject and extended
     * opcode 36 refer to. It is -1 when a spawn or search found nothing.
     */
    private short targetIndex;
    /**
     * Call frames of 5 bytes each (callee index, then a 24-bit return address), so 100 bytes hold
     * 20 nested calls. Only the callOwner's stack is used.
     */
    private byte[] callStack;
    private int stackTop;
    /**
     * Per-object registers, reached as register numbers 60..119 by this object and as 128 and up
     * by an object whose targetIndex points here.
     */
    private int[] localRegs = new int[MapScreen.localRegCount];
    /**
     * Set by extended opcode 149 before it removes items, and reset to 0 at each run.
     */
    private short clearX;
    private short clearY;
    private short prevX = 0;
    private short prevY = 0;

    /**
     * Creates an object that starts at the given code address, with world-sized cells as in camera
     * mode 0, no target and an empty call stack.
     */
    ScriptVm(int pc, short objectIndex) {
        this.pc = pc;
        gridW = (short)tileW;
        gridH = (short)tileH;
        targetIndex = -1;
        selfIndex = objectIndex;
        callStack = new byte[100];
        stackTop = 0;
        initialHealth = 100;
        flagCounter = 0;
    }

    /**
     * Quicksort of slotKeys[startIndex..endIndex] in ascending order, moving slotIds together with
     * their keys. The pivot is the middle key; equal keys are not swapped, but both cursors still
     * advance, so the ranges shrink and the recursion ends. Example: keys 30, 10, 20 with pivot 10
     * first swap to 10, 30, 20, then the right part sorts to 10, 20, 30.
     */
    private static void sortSlots(int startIndex, int endIndex) {
        int lo = startIndex;
        int hi = endIndex;
        int pivot = slotKeys[(startIndex + endIndex) / 2];
        for(; lo <= hi; ) {
            while(slotKeys[lo] < pivot) lo++;
            while(slotKeys[hi] > pivot) hi--;
            if(lo <= hi) {
                if(slotKeys[lo] != slotKeys[hi]) {
                    short tmpId = slotIds[lo];
                    slotIds[lo] = slotIds[hi];
                    slotIds[hi] = tmpId;
                    int tmpKey = slotKeys[lo];
                    slotKeys[lo] = slotKeys[hi];
                    slotKeys[hi] = tmpKey;
                }
                lo++;
                hi--;
            }
        }
        if(startIndex < hi) sortSlots(startIndex, hi);
        if(lo < endIndex) sortSlots(lo, endIndex);
    }

    /** Records the level that the frame loop loads before its next update. */
    static void changeScene(int level) {
        nextLevel = level;
    }

    /**
     * Runs one frame. It walks slotIds in order, running each object's script or queuing each
     * sprite item's draw command, then re-sorts by depth when needed and swaps the command
     * buffers.
     */
    public static void updateObjects() {
        MapScreen.resetVolume();
        delayTimer = 0;
        needsScroll = false;
        // Advances one tick per update; jumpIfReleased compares release stamps against it.
        ++FrameTimer.tickCount;
        scanIndex = 0;
        while(scanIndex < activeCount) {
            slot: {
                short slotId;
                // Skips placeholder entries. While blackScreen is set, only the slot equal to
                // selectedIndex is processed.
                if((slotId = slotIds[scanIndex]) == -9999 || (blackScreen && slotId != selectedIndex))
                    break slot;
                // If the game has stopped, the pass ends at once, without the re-sort or the
                // buffer swap.
                if(!CGame.running) return;
                if(slotId >= 0) {
                    if(objects[slotId] != null) {
                        // A marked object is freed when its slot is reached, and it is not run.
                        if(objects[slotId].removed)
                            objects[slotId] = null;
                        else {
                            byte range;
                            if((range = objects[slotId].activeRange) == -3) {
                                if(stage == 0) break slot;
                                range = -1;
                            }
                            // objects far outside the view are not run
                            if(range != -1 && objects[slotId].posX != -1 && objects[slotId].frameNo != -1) {
                                // Example: range 2 with tileW 16 gives marginX 32, so the object
                                // still runs while its right edge is up to 32 pixels left of
                                // tileLeft. Objects not yet placed (posX -1) or without a frame
                                // (frameNo -1) are never culled.
                                int marginY = 0;
                                int marginX = 0;
                                if(objects[slotId].activeRange > 0) {
                                    marginX = range * tileW;
                                    marginY = range * tileH;
                                }
                                if(objects[slotId].right < tileLeft - marginX || objects[slotId].left > tileLeft + screenWidth + marginX
                                        || objects[slotId].top > tileTop + screenHeight + marginY
                                        || objects[slotId].bottom < tileTop - marginY)
                                    break slot;
                            }
                            // The slot's object starts the run and owns the call stack. run clears
                            // runIndex, and a call or return that hands control to another object
                            // sets it again, so this loop keeps running objects until one yields
                            // with runIndex still -1.
                            runIndex = slotId;
                            callOwner = slotId;
                            do {
                                boolean finished = objects[runIndex].run(runIndex);
                                if(!CGame.running) return;
                                // A finished script frees the object in this slot and forces the
                                // depth re-sort at the end of the pass.
                                if(finished) {
                                    objects[slotId] = null;
                                    delayTimer = 100;
                                }
                            } while(runIndex != -1);
                        }
                    }
                } else {
                    // Item entries draw a stored frame; their place in the order only decides when
                    // they are drawn relative to objects.
                    int itemIndex = ~slotId;
                    if(items[itemIndex] != null) {
                        hasDrawOps = true;
                        // insertSlot sets skipDraw when the item's depth key is below the
                        // inserting object's. Such an item misses one draw here, and then the flag
                        // is cleared.
                        if(items[itemIndex].skipDraw) {
                            items[itemIndex].skipDraw = false;
                        } else {
                            SpriteFrame item = items[itemIndex];
                            // Items are queued only when the view has moved (positionChanged) and
                            // their bounds touch the view. Their coordinates are made
                            // view-relative by subtracting tileLeft and tileTop.
                            if (positionChanged) {
                                if (item.left <= tileLeft + screenWidth
                                        && item.top <= tileTop + screenHeight
                                        && item.right >= tileLeft
                                        && item.bottom >= tileTop) {
                                    MapScreen.writeVolume(item.anchorX, item.anchorY);
                                    MapScreen.writeCommand(false, item.frameNo, item.posX - tileLeft, item.posY - tileTop);
                                }
                            }
                        }
                    }
                }
            }
            scanIndex++;
        }
        // Recomputes the depth keys (baseY + posY) for every slot and sorts them, so slots with
        // lower keys are processed, and their commands emitted, first.
        if(delayTimer > 0) {
            for(int i = 0; i < activeCount; i++) {
                int sortKey = Integer.MAX_VALUE;
                short slotId;
                if((slotId = slotIds[i]) >= 0) {
                    if(objects[slotId] != null && objects[slotId].selfIndex != -1)
                        sortKey = objects[slotId].baseY + objects[slotId].posY;
                } else {
                    if(items[~slotId] != null) sortKey = items[~slotId].baseY + items[~slotId].posY;
                }
                slotKeys[i] = sortKey;
            }
            sortSlots(0, activeCount - 1);
        }
        // A scroll requested during the pass by setScroll refreshes the view once here, unless the
        // plain map is shown.
        if(!showPlainMap && needsScroll) {
            needsRedraw = false;
            MapScreen.refreshView();
        }
        // Swaps the ready and write buffers, writes two 31-bit zero values, then starts a new bit
        // stream in the new write slot for the next pass.
        int swap = readySlot;
        readySlot = writeSlot;
        writeSlot = swap;
        MapScreen.writeBits(0, 31);
        MapScreen.writeBits(0, 31);
        MapScreen.beginBitStream(writeSlot);
    }

    /**
     * Reads a zero-terminated string at pc as one char per byte, with no multi-byte decoding, and
     * leaves pc after the terminator. Example: three bytes ending in 0 give a two-char string and
     * advance pc by 3.
     */
    private String readString() {
        StringBuffer sb = new StringBuffer();
        while(objects_code[pc] != 0) {
            sb.append((char)objects_code[pc++]);
        }
        pc++;
        return sb.toString();
    }

    /**
     * Reads a signed byte operand. If bit 0 of operandMode is set, the byte is a register number
     * and that register's value is returned instead. The mask then shifts right, so mask 2 reads
     * the first operand literally and the second from a register.
     */
    private int readByte() {
        int value = objects_code[pc++];
        if((operandMode & 0x01) != 0) {
            value = readRegister(value);
        }
        operandMode >>= 1;
        return value;
    }

    /**
     * Reads a little-endian signed 16-bit operand: bytes 0x34, 0x12 give 0x1234, and a high byte
     * of 0xFF makes the value negative. The register rule matches readByte.
     */
    private int readShort() {
        int value = objects_code[pc + 1] << 8 | objects_code[pc] & 0xff;
        pc+=2;
        if((operandMode & 0x01) != 0) {
            value = readRegister(value);
        }
        operandMode >>= 1;
        return value;
    }

    /**
     * Reads a little-endian 32-bit operand, with the same register rule as readByte.
     */
    private int readInt() {
        int value = ((objects_code[pc + 3] << 8 | objects_code[pc + 2] & 0xff) << 8 | objects_code[pc + 1] & 0xff) << 8 | objects_code[pc] & 0xff;
        pc+=4;
        if((operandMode & 0x01) != 0) {
            value = readRegister(value);
        }
        operandMode >>= 1;
        return value;
    }

    /**
     * Reads a little-endian 24-bit code address with the top byte sign-extended, so bytes 0x10,
     * 0x00, 0x01 give 0x010010 (65552). The register rule matches readByte.
     */
    private int readOffset() {
        int value = (objects_code[pc + 2] << 8 | objects_code[pc + 1] & 0xff) << 8 | objects_code[pc] & 0xff;
        pc+=3;
        if((operandMode & 0x01) != 0) {
            value = readRegister(value);
        }
        operandMode >>= 1;
        return value;
    }

    // 0..59 and 120..127 are shared registers, 60..119 own locals, 128+ locals of the target object
    private int readRegister(int varId) {
        // Register numbers are taken as unsigned bytes, so a byte operand of -126 is register 130,
        // which is local 2 of the target object.
        int index;
        if((index = varId & 0xff) < 60) return registers[index];
        else if(index < 120) return localRegs[index - 60];
        else if(index < 128) return registers[index - 120 + 45];
        // A failed access to the target (targetIndex -1, a free entry or an index out of range)
        // prints the stack trace and reads as 0.
        try {
            return objects[targetIndex].localRegs[index - 128];
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Uses the same register map as readRegister. A failed write to the target object's locals is
     * dropped silently.
     */
    private void writeRegister(int operand, int value) {
        int index;
        if((index = operand & 0xFF) < 60) {
            registers[index] = value;
        } else if(index < 120) {
            localRegs[index - 60] = value;
        } else if(index < 128) {
            registers[index - 120 + 45] = value;
        } else {
            try {
                objects[targetIndex].localRegs[index - 128] = value;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Converts a position in 1/64 cell to the 1/128-pixel fixed format: with gridW 16, x 64 gives
     * 2048, which is pixel 16, one cell.
     */
    private int toScreenX(int x) {
        return x * this.gridW << 1;
    }

    private int toScreenY(int y) {
        return y * this.gridH << 1;
    }

    /**
     * Inverse of toScreenY: a fixed value of 2048 with gridH 16 gives 64, one cell in 1/64 cell
     * units.
     */
    private int toTileY(int y) {
        return (y >> 1) / this.gridH;
    }

    /**
     * Inverse of toScreenX, truncating toward zero after the halving shift.
     */
    private int toTileX(int x) {
        return (x >> 1) / this.gridW;
    }

    /**
     * Sets the frame and derives the bounds from the bank's offset and size for that frame, placed
     * at posX/posY.
     */
    private void setFrame(short frameNo) {
        this.frameNo = frameNo;
        left = (short)(posX + currentBank.getOffsetX(this.frameNo));
        top = (short)(posY + currentBank.getOffsetY(this.frameNo));
        right = (short)(left + currentBank.getWidth(this.frameNo));
        bottom = (short)(top + currentBank.getHeight(this.frameNo));
    }

    /**
     * Moves posX/posY so the frame's visible rectangle starts at the old position when an axis
     * value is 0, is centered on it for 1, and ends on it for 2; the frame's own offset is removed
     * first. Example: width 20, offset 0 and x 1 move posX left by 10. The caller restores
     * posX/posY after drawing.
     */
    private void setFrameAligned(short frameNo, short x, short y) {
        int frameW, h, oX, oY;
        this.frameNo = frameNo;
        frameW = currentBank.getWidth(this.frameNo);
        h = currentBank.getHeight(this.frameNo);
        oX = currentBank.getOffsetX(this.frameNo);
        oY = currentBank.getOffsetY(this.frameNo);
        posX -= oX;
        posY -= oY;
        if(x == 1)
            posX -= frameW >> 1;
        else if(x == 2) posX -= frameW;
        if(y == 1) posY -= h >> 1;
        else if(y == 2) posY -= h;
        // the top left corner of the frame
        left = (short)(posX + oX);
        top = (short)(posY + oY);
        right = (short)(left + currentBank.getWidth(this.frameNo));
        bottom = (short)(top + currentBank.getHeight(this.frameNo));
    }

    /**
     * Computes screenX/screenY and reports whether anything should be drawn; nothing is drawn when
     * positionChanged is false for this frame. In mode 0 the bounds are tested against the view;
     * the screen-fixed modes are not culled.
     */
    private boolean checkVisible() {
        visibleFlag = 0;
        if(!positionChanged)
            return false;
        if(mode == 0) {
            screenX = (short)(posX - tileLeft);
            screenY = (short)(posY - tileTop);
            if(left > tileLeft + screenWidth) return false;
            if(top > tileTop + screenHeight) return false;
            // When right is at least left, this rejects bounds that lie wholly left of the view.
            if(left < tileLeft && right < tileLeft) return false;
            if(top < tileTop && bottom < tileTop) return false;
        } else {
            screenX = (short)(posX + gridX);
            screenY = (short)(posY + gridY);
        }
        visibleFlag = 1;
        return true;
    }

    /**
     * Queues the current frame through writeCommand only when checkVisible passes, with mode != 0
     * as the first argument, and records that draw commands exist.
     */
    private void drawFrame() {
        if(!checkVisible()) return;
        MapScreen.writeCommand(mode != 0, frameNo, screenX, screenY);
        hasDrawOps = true;
    }

    /**
     * Sets the bounds from the text's size and alignment, for commands 3 and 4 only; command 5
     * keeps zero-size bounds at the position. It then queues the text command if the text is
     * visible.
     */
    private void drawText(int command, int hAlign, int vAlign, int textIndex, int value) {
        left = right = posX;
        top = bottom = posY;
        if(command == 4 || command == 3) {
            int w = MapScreen.getTextWidth(textIndex);
            switch (hAlign) {
                // Case 0 has no break and falls into case 1, so for width 40 the bounds run from
                // posX - 20 to posX + 60. Case 1 centers the text on posX, and case 2 ends it at
                // posX.
                case 0:
                    right += w;
                case 1:
                    left -= w >> 1;
                    right += w >> 1;
                    break;
                case 2:
                    left -= w;
                    break;
                default:
                    break;
            }
            int h = MapScreen.getTextAdvance(textIndex);
            switch (vAlign) {
                // For an advance of 10, case 0 gives top posY - 5 and bottom posY + 15. Case 1
                // centers the text, and case 2 ends it at posY.
                case 0:
                    bottom += h;
                    top -= h >> 1;
                    bottom += h >> 1;
                    break;
                case 1:
                    top -= h >> 1;
                    bottom += h >> 1;
                    break;
                case 2:
                    top -= h;
                    break;
                default:
                    break;
            }
        }
        if(!checkVisible()) return;
        MapScreen.writeDrawCommand(mode != 0, command, screenX, screenY, hAlign, vAlign, textIndex, value);
        hasDrawOps = true;
    }

    /**
     * Builds bounds of the given size, aligned as in setFrameAligned (0 start, 1 center, 2 end).
     * It moves posX/posY to the top-left corner only while checkVisible computes the screen
     * position, then restores them and queues a rectangle command.
     */
    private void drawEffect(short effect, short width, short height, short xPos, short yPos) {
        short tempX, tempY;
        tempX = this.posX;
        tempY = this.posY;
        left = right = this.posX;
        top = bottom = this.posY;
        if(xPos == 1) left -= width >> 1;
        else if(xPos == 2) left -= width;
        right = (short)(left + width);
        if(yPos == 1) top -= height >> 1;
        else if(yPos == 2) top -= height;
        bottom = (short)(top + height);
        this.posX = left;
        this.posY = top;
        // effect 13 is drawn even when off screen
        if(!checkVisible() && effect != 13) {
            this.posX = tempX;
            this.posY = tempY;
            return;
        }
        this.posX = tempX;
        this.posY = tempY;
        MapScreen.writeRectCommand(mode != 0, effect, screenX, screenY, width, height);
        hasDrawOps = true;
    }

    /**
     * Moves by operand units (1/64 cell) in fixed point, then shifts the bounds by the whole-pixel
     * change so they follow without re-reading the frame. Example: gridW 16 and addX 4 add 128,
     * which is one pixel.
     */
    private void moveBy(int addX, int addY) {
        if(addX != 0) fixedX += toScreenX(addX);
        if(addY != 0) fixedY += toScreenY(addY);
        short oldX = posX;
        posX = (short)(fixedX >> 7);
        short dx = (short)(oldX - posX);
        short oldY = posY;
        posY = (short)(fixedY >> 7);
        shiftBounds(dx, (short)(oldY - posY));
    }

    /**
     * Moves by whole pixels, keeping the fixed position, the integer position and the bounds in
     * step.
     */
    private void nudge(int dx, int dy) {
        fixedX += dx << 7;
        fixedY += dy << 7;
        posX += dx;
        posY += dy;
        shiftBounds(-dx, -dy);
    }

    /**
     * Subtracts the deltas, so callers pass the old position minus the new one.
     */
    private void shiftBounds(int dx, int dy) {
        left -= dx;
        right -= dx;
        top -= dy;
        bottom -= dy;
    }

    /**
     * Loads record 1 of the named store (lowercased) into saveBuffer and into the texts
     * varBase..varBase+varCount-1, reporting progress. It returns false on any failure and closes
     * the store if it was opened.
     */
    private static boolean loadGame(String saveName) {
        String name = saveName.toLowerCase();
        MapScreen.busy = true;
        MapScreen.reportProgress(0);
        reportProgress(5);
        reportProgress(10);
        reportProgress(15);
        // saveBuffer is zeroed before the store is opened, so a failed load leaves it all zero.
        for(int i = 0; i < saveBuffer.length; i++)
            saveBuffer[i] = 0;
        // An empty name selects the default store name, which saveGame builds the same way.
        if(name.length() == 0)
            name = new StringBuffer().append("C4M").append(0).toString();
        RecordStore rs = null;
        int recordNum;
        try {
            // Opening without the create flag fails for a missing store, and that failure is
            // reported as false.
            recordNum = (rs = RecordStore.openRecordStore(name, false)).getNumRecords();
        } catch (Exception ex) {
            MapScreen.busy = false;
            return false;
        }
        if(recordNum == 0) {
            try {
                rs.closeRecordStore();
            } catch (Exception ex) {
            }
            MapScreen.busy = false;
            return false;
        }
        try {
            byte[] bytes = rs.getRecord(1);
            ByteArrayInputStream stream;
            // The record must start with the same marker int that saveGame writes; otherwise the
            // data is rejected before saveBuffer is filled.
            if (MapScreen.readInt(stream = new ByteArrayInputStream(bytes)) != -559038737) {
                try {
                    rs.closeRecordStore();
                } catch (Exception ex) {
                }
                MapScreen.busy = false;
                return false;
            }
            // The texts follow the fixed block, in the order and format that saveGame writes them.
            stream.read(saveBuffer, 0, MapScreen.saveDataSize);
            if (varCount != 0) {
                for (int i = 0; i < varCount; i++) {
                    String bufText = MapScreen.readString(stream, 2, 1);
                    MapScreen.setText(varBase + i, bufText);
                    // Reports progress on every (varCount / 5 + 1)-th text; with 12 texts that is
                    // at indexes 0, 3, 6 and 9.
                    if (i % (varCount / 5 + 1) == 0) {
                        int progress = 50 + i * 0 / varCount;
                        reportProgress(progress);
                    }
                }
            }
            reportProgress(80);
        } catch (Exception e) {
            try {
                rs.closeRecordStore();
            } catch (Exception ex) {
            }
            MapScreen.busy = false;
            return false;
        }
        try {
            if (rs != null) rs.closeRecordStore();
        } catch (Exception e1) {
            MapScreen.busy = false;
            return false;
        }
        reportProgress(85);
        reportProgress(90);
        reportProgress(95);
        MapScreen.busy = false;
        // Hides the progress screen, its text and its sprite after a successful load.
        MapScreen.progressVisible = false;
        MapScreen.progressTextVisible = false;
        MapScreen.progressSpriteVisible = false;
        return true;
    }

    /**
     * Replaces the named store with one record holding a marker int, then saveBuffer, then each
     * saved text, and returns whether the write succeeded. The store is closed and the progress
     * elements hidden in both cases.
     */
    private static boolean saveGame(String saveName) {
        String name = saveName.toLowerCase();
        boolean saved;
        RecordStore rs = null;
        MapScreen.busy = true;
        MapScreen.reportProgress(0);
        reportProgress(5);
        reportProgress(10);
        reportProgress(15);
        if(name.length() == 0)
            name = new StringBuffer().append("C4M").append(0).toString();
        try {
            try {
                // Deletes any earlier store first, so the write starts from a new store; a failed
                // delete is ignored.
                RecordStore.deleteRecordStore(name);
            } catch (Exception ex) {
            }
            int recordCount = (rs = RecordStore.openRecordStore(name, true)).getNumRecords();
            int textLen = 0;
            for(int i = 0; i < varCount; i++)
                textLen += MapScreen.getText(varBase + i).length();

            // Sets the initial buffer size: the data, the text characters, two extra bytes per
            // text and 4 marker bytes. With saveDataSize 100 and two 5-char texts that is 118; the
            // stream grows if the guess is too short.
            int neededLen = MapScreen.saveDataSize + (textLen + (varCount << 1));
            neededLen += 4;

            ByteArrayOutputStream byteOutputStream;
            MapScreen.writeInt(byteOutputStream = new ByteArrayOutputStream(neededLen), -559038737);

            byteOutputStream.write(saveBuffer, 0, MapScreen.saveDataSize);
            for(int i = 0; i < varCount; i++) {
                MapScreen.writeString(byteOutputStream, MapScreen.getText(varBase + i), 2, 1);
                if(i % (varCount / 5 + 1) == 0) {
                    int progress = 50 + i * 0 / varCount;
                    reportProgress(progress);
                }
            }
            byte[] arrOfByte = byteOutputStream.toByteArray();
            // Overwrites record 1 if the store still holds records, and adds a record otherwise.
            if(recordCount > 0)
                rs.setRecord(1, arrOfByte, 0, arrOfByte.length);
            else
                rs.addRecord(arrOfByte, 0, arrOfByte.length);
            saved = true;
            reportProgress(80);
        } catch (Exception exception) {
            saved = false;
        }
        if(rs != null)
            try {
                rs.closeRecordStore();
            } catch (Exception exception) {}
        reportProgress(85);
        reportProgress(90);
        reportProgress(95);
        MapScreen.busy = false;
        MapScreen.progressVisible = false;
        MapScreen.progressTextVisible = false;
        MapScreen.progressSpriteVisible = false;
        return saved;
    }

    /**
     * Pops a call frame from the owner's stack. stackTop points just past the last byte, so it is
     * pre-decremented; then the 3 address bytes are read low to high and the 2 index bytes after
     * them, leaving stackTop at the frame's first byte. The running object resumes at the popped
     * address. If the popped index is another object, the method sets runIndex to it and returns
     * true, so run yields and updateObjects continues with that object. Example: a frame pushed at
     * stackTop 0 with index 3 and address 0x012345 leaves stackTop 5; popping it restores that
     * address and stackTop 0.
     */
    private boolean returnFromCall(int objectIndex) {
        if(callOwner != selfIndex) return objects[callOwner].returnFromCall(objectIndex);
        --stackTop;
        int returnPc = ((callStack[stackTop--] & 0xff) | (callStack[stackTop--] & 0xff) << 8 | (callStack[stackTop--] & 0xff) << 16);
        int callerIdx = ((callStack[stackTop--] & 0xff) | (callStack[stackTop] & 0xff) << 8);
        objects[objectIndex].pc = returnPc & 0xffffff;
        if(callerIdx == objectIndex) return false;
        runIndex = callerIdx;
        return true;
    }

    /**
     * Pushes the target index (high byte, then low) and the caller's 24-bit return address on the
     * owner's stack, then sends the caller to the target object's jumpTarget. A frame past the
     * 100-byte stack raises an exception, which run turns into a game stop. When caller and target
     * differ, it sets runIndex to the caller and returns true; opcode 7 passes the same index for
     * both and ignores the result.
     */
    private boolean pushCall(int callerIndex, int targetScriptIndex) {
        if(callOwner != selfIndex) return objects[callOwner].pushCall(callerIndex, targetScriptIndex);
        callStack[stackTop++] = (byte)(targetScriptIndex >> 8);
        callStack[stackTop++] = (byte)targetScriptIndex;
        int savedPc = objects[callerIndex].pc;
        callStack[stackTop++] = (byte)(savedPc >> 16);
        callStack[stackTop++] = (byte)(savedPc >> 8);
        callStack[stackTop++] = (byte)savedPc;
        objects[callerIndex].pc = objects[targetScriptIndex].jumpTarget;
        if(callerIndex == targetScriptIndex) return false;
        runIndex = callerIndex;
        return true;
    }

    /**
     * Creates an object at pcStart with the given depth base and makes it the targetIndex. A free
     * entry below objectCount is reused, the highest one because the scan does not stop at the
     * first. Otherwise the pool grows up to poolSize - 1; when it is full nothing is created and
     * targetIndex stays -1.
     */
    private void spawnObject(int pcStart, int baseYValue) {
        int cursor;
        targetIndex = -1;
        for(int i = 0; i < objectCount; i++) {
            if(objects[i] == null) targetIndex = (short) i;
        }
        if(targetIndex == -1) {
            if(objectCount >= poolSize - 1)  return;
            targetIndex = (short)objectCount;
            // The new index is written at position objectCount + itemCount before objectCount
            // grows; insertSlot then appends it to the active order.
            slotIds[(cursor = objectCount) + itemCount] = targetIndex;
            objectCount = cursor + 1;
        }

        objects[targetIndex] = new ScriptVm(pcStart, targetIndex);
        // posX -1 marks the object as not yet placed, so updateObjects does not cull it.
        objects[targetIndex].posX = -1;
        objects[targetIndex].baseY = baseYValue;
        insertSlot(targetIndex);
    }

    /**
     * Compacts slotIds in place, keeping their order and dropping entries for this index and for
     * freed objects or items, then appends the index at the end. Example: order 2, 5, ~0 with
     * objects[5] null and scanIndex 2 becomes 2, ~0 with scanIndex 1, so the update loop still
     * reaches ~0.
     */
    private void insertSlot(int objectIndex) {
        for(int i = 0; i < activeCount; i++) {
            short slotId;
            if((slotId = slotIds[i]) == objectIndex || slotId >= 0 && objects[slotId] == null || slotId < 0 && items[~slotId] == null) {
                int tail = activeCount - i - 1;
                System.arraycopy(slotIds, i + 1, slotIds, i, tail);
                --activeCount;
                slotIds[activeCount] = 0;
                if(scanIndex > i) --scanIndex;
                // Re-examines the same position, which now holds the next entry.
                --i;
            }
        }
        slotIds[activeCount++] = (short)objectIndex;
        // An item placed below this object's depth key is marked to skip its next draw.
        if(objectIndex < 0) {
            int limit = baseY + posY;
            if(items[~objectIndex].baseY + items[~objectIndex].posY < limit) items[~objectIndex].skipDraw = true;
        }
    }

    /**
     * Places the object from screen-relative pixels. Bits 0-1 of flags anchor x at the left (0),
     * center (1) or right (2 or 3) of the screen, and bits 2-3 do the same for y. Mode 0 converts
     * to world pixels by adding the view origin. The grid origin is subtracted because
     * checkVisible adds it back in the screen-fixed modes. Example: flags 5 on a 240 by 320 screen
     * turn x 10, y 0 into x 130, y 160 before those offsets.
     */
    private void setPosition(int x, int y, int flags) {
        switch(flags & 0x03) {
            case 1: x += screenWidth >> 1; break;
            case 2: case 3:
                x += screenWidth;
                break;
            default:
                break;
        }
        switch(flags & 0x0c) {
            case 4: y += screenHeight >> 1; break;
            case 8: case 12:
                y += screenHeight;
                break;
            default:
                break;
        }
        if(mode == 0) {
            x += tileLeft;
            y += tileTop;
        }
        posX = (short)(x - gridX);
        posY = (short)(y - gridY);
        fixedX = posX << 7;
        fixedY = posY << 7;
    }

    /**
     * Deletes every item whose position lies in the one-cell rectangle that starts at x, y, and
     * counts the deleted items in flagResult.
     */
    private void removeAt(int x, int y) {
        flagResult = 0;
        for(int i = 0; i < itemCount; i++) {
            if(items[i] != null && items[i].posX >= x && items[i].posX < x + gridW && items[i].posY >= y && items[i].posY < y + gridH)  {
                items[i] = null;
                flagResult++;
            }
        }
    }

    /**
     * Draws one step of a frame animation from five operands: start frame, step count, frames per
     * step, delay (negative runs backward) and a bit mask of which frames of the step to draw.
     * Each step is held for delay calls; with start 10, 3 steps, 2 frames per step and delay 4 it
     * draws frames 10-11, 12-13 and 14-15 for 4 calls each, then repeats. A delay of 0 never
     * advances. When no frame is drawn, the bounds all become 0.
     */
    private void playAnimation() {
        short minX, minY, maxX, maxY;
        minX = maxX = minY = maxY = 0;
        short frameStart = (short)readByte();
        short frameStop = (short) readByte();
        short yOffsetBase = (short)readByte();
        boolean firstFrame = false;
        boolean reverse = false;
        int delay;
        if((delay = readByte()) < 0) {
            reverse = true;
            delay = -delay;
        }
        // The step counter restarts when it has run out or the animation changed. The step itself
        // resets only when the start frame or direction changes: to the first step going forward,
        // or to the last step going backward.
        if(frameStart != lastSpriteNo || lastReverse != reverse || repeatCount <= 0) {
            repeatCount = (byte)delay;
            if(frameStart != lastSpriteNo || lastReverse != reverse)
                cycleOffset = reverse ? (short)((frameStop - 1) * yOffsetBase) : (short)0;
        }
        lastReverse = reverse;
        int kind = readByte();
        lastSpriteNo = frameStart;
        short frameNo = (short)(cycleOffset + frameStart);
        // The current step is drawn; the next step is prepared once its delay is used up.
        repeatCount--;
        if(repeatCount == 0) {
            if(reverse)
                cycleOffset -= yOffsetBase;
            else
                cycleOffset += yOffsetBase;
        }

        // Wraps the step offset at both ends.
        if(cycleOffset >= frameStop * yOffsetBase)
            cycleOffset = 0;
        if(cycleOffset < 0)
            cycleOffset = (short)((frameStop - 1) * yOffsetBase);
        // each set bit of kind draws one frame; the bounds cover all drawn frames
        for(int i=0; i<yOffsetBase; i++) {
            if((kind & 1) == 1) {
                setFrame(frameNo);
                drawFrame();
                if(!firstFrame) {
                    minX = this.left;
                    maxX = this.right;
                    minY = this.top;
                    maxY = this.bottom;
                    firstFrame = true;
                } else {
                    if(minX > this.left) minX = this.left;
                    if(maxX < this.right) maxX = this.right;
                    if(minY > this.top) minY = this.top;
                    if(maxY < this.bottom) maxY = this.bottom;
                }
            }
            frameNo++;
            kind >>>= 1;
        }
        left = minX;
        right = maxX;
        top = minY;
        bottom = maxY;
    }

    /**
     * Executes this object's instructions from pc until it yields by returning false or finishes
     * by returning true, in which case the caller frees it. Opcodes 17, 26 and 43 and several
     * extended commands yield; opcode 50, extended 24 and any exception finish. scriptIndex is the
     * index passed by updateObjects, which extended opcode 91 stores.
     */
    private boolean run(int scriptIndex) {
        try {
            clearX = 0;
            clearY = 0;
            frameW = gridW;
            frameH = gridH;
            prevX = 0;
            prevY = 0;
            // Cleared so that updateObjects stops after this run, unless a call or return hands
            // control to another object.
            runIndex = -1;
            MapScreen.writeVolume(initialHealth, 0);

            while (true) {
                // While waiting is set, no instruction runs: the loop sleeps in 50 ms steps and
                // keeps FrameTimer.waitCounter at frameDelay + 2. Nothing in this loop clears
                // waiting.
                if(waiting) {
                    FrameTimer.waitCounter = FrameTimer.frameDelay + 2;
                    try {
                        Thread.sleep(50L);
                    } catch (Exception ex) {
                    }
                    continue;
                }
                // the top two bits of the opcode byte select how operands are read
                operandMode = ((opcode = objects_code[pc++]) & 0xc0) >> 6;
                opcode &= 0x3f;
                // Mode 1 marks every operand as a register, mode 2 takes a per-operand mask from
                // the next byte, and mode 3 marks the first two operands. Example: byte 0x85 is
                // opcode 5 with a mask byte following.
                if (operandMode == 1)
                    operandMode = -1;
                else if (operandMode == 2)
                    operandMode = objects_code[pc++] & 0xff;

                switch (opcode) {
                    // Assigns a value to a register. Opcodes written in this form choose between a
                    // literal and a register value for any nonzero mode, not bit by bit. The
                    // destination byte is a register number and is not affected by the mode.
                    case 0:
                        writeRegister(objects_code[pc++], operandMode != 0 ? readRegister(objects_code[pc++]) : (int) objects_code[pc++]);
                        break;

                    // Takes a short jump if flagResult equals the value. The signed skip byte is
                    // added to its own address, so skip 5 at address 100 continues at 105;
                    // otherwise pc steps past the skip byte.
                    case 1: {
                        int value = objects_code[pc++];
                        if (operandMode != 0)
                            value = readRegister(value);
                        byte skip = objects_code[pc];
                        if (flagResult == value) {
                            pc += skip;
                            jumpTarget = pc;
                        } else {
                            pc++;
                        }
                        break;
                    }

                    // Same as opcode 1, with the test inverted.
                    case 2: {
                        int value = objects_code[pc++];
                        if (operandMode != 0)
                            value = readRegister(value);
                        byte skip = objects_code[pc];
                        if (flagResult != value) {
                            pc += skip;
                            jumpTarget = pc;
                        } else {
                            pc++;
                        }
                        break;
                    }

                    case 3:
                        writeRegister(objects_code[pc++], readShort());
                        break;

                    // Takes a short relative jump from the offset byte's own address. The byte is
                    // unsigned, and a nonzero mode makes the jump backward, so offset 10 at
                    // address 200 goes to 210, or to 190.
                    case 4: {
                        int offset = objects_code[pc] & 0xff;
                        if (operandMode != 0)
                            offset = -offset;
                        pc += offset;
                        jumpTarget = pc;
                        break;
                    }

                    // Jumps to an absolute 24-bit address.
                    case 5:
                        jumpTarget = readOffset();
                        pc = jumpTarget;
                        break;

                    // Tests a register for equality with a literal or register value, and sets
                    // flagResult to 1 or 0.
                    case 6:
                        if (readRegister(objects_code[pc++]) == (operandMode != 0 ? readRegister(objects_code[pc++]) : (int) objects_code[pc++]))
                            flagResult = 1;
                        else
                            flagResult = 0;
                        break;

                    // Calls a routine: the target address goes into jumpTarget, and pushCall saves
                    // the address after the operand on the callOwner's stack and continues at the
                    // target.
                    case 7:
                        jumpTarget = readOffset();
                        pushCall(selfIndex, selfIndex);
                        break;

                    case 8:
                        flagResult = objects_code[pc++];
                        if (operandMode != 0)
                            flagResult = readRegister(flagResult);
                        break;

                    case 9:
                        moveBy(readByte(), readByte());
                        break;

                    // Adds to a register. The sum is also left in flagResult, as with increment,
                    // subtract and decrement.
                    case 10: {
                        byte reg = objects_code[pc++];
                        flagResult = readRegister(reg) + (operandMode != 0 ? readRegister(objects_code[pc++]) : (int) objects_code[pc++]);
                        writeRegister(reg, flagResult);
                        break;
                    }

                    case 11: {
                        byte reg = objects_code[pc++];
                        flagResult = readRegister(reg) + 1;
                        writeRegister(reg, flagResult);
                        break;
                    }

                    case 12: {
                        byte reg = objects_code[pc++];
                        flagResult = readRegister(reg) - (operandMode != 0 ? readRegister(objects_code[pc++]) : (int) objects_code[pc++]);
                        writeRegister(reg, flagResult);
                        break;
                    }

                    // Returns to the address saved by opcode 22.
                    case 13:
                        pc = labelPos;
                        break;

                    case 14:
                        if (readRegister(objects_code[pc++]) < (operandMode != 0 ? readRegister(objects_code[pc++]) : (int) objects_code[pc++]))
                            flagResult = 1;
                        else
                            flagResult = 0;
                        break;

                    // Returns from a call. If the popped frame belongs to another object, this run
                    // yields and updateObjects continues with that object; otherwise execution
                    // goes on at the restored address.
                    case 15:
                        if (returnFromCall(selfIndex)) return false;
                        break;

                    case 16:
                        if (readRegister(objects_code[pc++]) > (operandMode != 0 ? readRegister(objects_code[pc++]) : (int) objects_code[pc++]))
                            flagResult = 1;
                        else
                            flagResult = 0;
                        break;

                    // Yields; the object resumes after this instruction on the next update.
                    case 17:
                        return false;

                    // Positions the object; the flag byte is taken unsigned.
                    case 18:
                        setPosition(readByte(), readByte(), readByte() & 0xff);
                        break;

                    case 19:
                        jumpIfPressed(false);
                        break;

                    case 20: {
                        byte reg = objects_code[pc++];
                        flagResult = readRegister(reg) - 1;
                        writeRegister(reg, flagResult);
                        break;
                    }

                    case 21:
                        writeRegister(objects_code[pc++], flagResult);
                        break;

                    case 22:
                        labelPos = pc;
                        break;

                    case 23: {
                        byte reg = objects_code[pc++];
                        writeRegister(reg, readRegister(reg) * (operandMode != 0 ? readRegister(objects_code[pc++]) : (int) objects_code[pc++]));
                        break;
                    }

                    // Divides with truncation toward zero (-7 / 2 is -3). A zero divisor leaves
                    // the register unchanged.
                    case 24: {
                        byte reg = objects_code[pc++];
                        int divisor = objects_code[pc++];
                        if (operandMode != 0)
                            divisor = readRegister(divisor);
                        if (divisor != 0)
                            writeRegister(reg, readRegister(reg) / divisor);
                        break;
                    }

                    // Sets and draws a frame; opcode 26 does the same and then yields.
                    case 25:
                        setFrame((short) (operandMode != 0 ? readRegister(objects_code[pc++]) : (int) objects_code[pc++]));
                        drawFrame();
                        break;

                    case 26:
                        setFrame((short) (operandMode != 0 ? readRegister(objects_code[pc++]) : (int) objects_code[pc++]));
                        drawFrame();
                        return false;

                    // Text operands here are the text index plus 2. This draws the text with
                    // command 3 and value -32768 at the object's position.
                    case 27: {
                        int textIndex = readByte() - 2;
                        drawText(3, readByte(), readByte(), textIndex, -32768);
                        break;
                    }

                    // Reads a 16-bit little-endian entry from a table in the code: table 500 with
                    // index 3 combines byte 506 (low) and byte 507 (high, sign-extended).
                    case 28: {
                        byte reg = objects_code[pc++];
                        int table = readOffset();
                        int offset = readByte() << 1;
                        writeRegister(reg, (objects_code[table + offset] & 0xff) + (objects_code[table + offset + 1] << 8));
                        break;
                    }

                    // Reads a signed byte entry from a table in the code.
                    case 29: {
                        byte reg = objects_code[pc++];
                        int table = readOffset();
                        int offset = readByte();
                        writeRegister(reg, objects_code[table + offset]);
                        break;
                    }

                    // Shifts a register right arithmetically, keeping its sign.
                    case 31: {
                        byte reg = objects_code[pc++];
                        writeRegister(reg, readRegister(reg) >> (operandMode != 0 ? readRegister(objects_code[pc++]) : (int) objects_code[pc++]));
                        break;
                    }

                    // Takes each fade component as an unsigned byte, 0 to 255.
                    case 32:
                        MapScreen.fadeR = (short) (readByte() & 0xff);
                        MapScreen.fadeG = (short) (readByte() & 0xff);
                        MapScreen.fadeB = (short) (readByte() & 0xff);
                        break;

                    case 35:
                        readPosition();
                        break;

                    // Reads two operands and discards them.
                    case 36:
                        readByte();
                        readByte();
                        break;

                    // Range switch. The operands are value, min and max, followed by 16-bit
                    // offsets relative to base, the address after max. The first offset is the
                    // default, and the entry for value - min follows it. Example: min 1, max 3 and
                    // value 2 read the offset at base + 4 and continue at base plus that offset.
                    case 37: {
                        int value = readByte();
                        int min = readShort();
                        int max = readShort();
                        int base = pc;
                        if (value >= min && value <= max) {
                            pc += (value - min << 1) + 2;
                            pc = base + readShort();
                            jumpTarget = pc;
                        } else
                            pc = base + readShort();
                        break;
                    }

                    // Stores a byte into a table inside the code, so scripts can keep data in
                    // their own code.
                    case 38: {
                        int value = readByte();
                        int table = readOffset();
                        int offset = readByte();
                        objects_code[table + offset] = (byte)value;
                        break;
                    }

                    // Stores a 16-bit value little-endian at table + 2 * index.
                    case 39: {
                        int value = readByte();
                        int table = readOffset();
                        int offset = readByte() << 1;
                        objects_code[table + offset] = (byte)value;
                        objects_code[table + offset + 1] = (byte)(value >> 8);
                        break;
                    }

                    // Converts pixels to 1/64 cell: 8 pixels with gridH 16 give 32, half a cell.
                    // Opcode 41 does the same horizontally.
                    case 40:
                        writeRegister(objects_code[pc++], (readByte() << 6) / gridH);
                        break;

                    case 41:
                        writeRegister(objects_code[pc++], (readByte() << 6) / gridW);
                        break;

                    // Loads a 32-bit little-endian value plus the address of its last byte,
                    // turning a relative value into an absolute one: value 20 stored at 300..303
                    // gives 323.
                    case 42:
                        writeRegister(objects_code[pc++], (objects_code[pc++] & 0xff | (objects_code[pc++] & 0xff) << 8 | (objects_code[pc++] & 0xff) << 16 | (objects_code[pc++] & 0xff) << 24) + (pc - 1));
                        break;

                    case 43:
                        playAnimation();
                        return false;

                    // Selects the object, or ~index of an item, that registers 128 and up and
                    // removeObject act on.
                    case 45:
                        targetIndex = (short) readRegister(objects_code[pc++]);
                        break;

                    case 46:
                        jumpIfReleased(false);
                        break;

                    case 47:
                        jumpIfHeld(false);
                        break;

                    case 48:
                        levelName = readString();
                        break;

                    // Spawns an object with depth base operand << 16 and forces the re-sort.
                    // Opcode 53 spawns with base 0 and does not force a re-sort.
                    case 49: {
                        int base = readByte();
                        spawnObject(readOffset(), base << 16);
                        delayTimer = 1000;
                        break;
                    }

                    // Ends the script; updateObjects then frees the object.
                    case 50:
                        return true;

                    case 51:
                        tileImageName = readString();
                        scrolling = true;
                        break;

                    case 52:
                        FrameTimer.setPaused(false);
                        break;

                    case 53:
                        spawnObject(readOffset(), 0);
                        break;

                    // The name "*" turns the overlay off; any other name turns it on and requests
                    // scrolling.
                    case 54:
                        if ((overlayName = readString()).equals("*")) {
                            overlayImage = null;
                            useOverlay = false;
                        } else {
                            scrolling = true;
                            useOverlay = true;
                        }
                        break;

                    case 55:
                        mapName = readString();
                        break;

                    // Starts an extended command: a sub-opcode byte follows and is folded into
                    // opcode.
                    case 63: {
                        int sub = objects_code[pc++] & 0xff;
                        opcode = opcode << 8 | sub;
                        switch (sub) {
                            case 0:
                                plainImageName = readString();
                                scrolling = true;
                                break;

                            case 1:
                                setCameraMode();
                                break;

                            // Writes a 16-bit value into saveBuffer at twice the index, low byte
                            // first. Sub-command 3 reads it back with the high byte sign-extended.
                            case 2: {
                                int value = readByte();
                                int offset = readByte() << 1;
                                saveBuffer[offset++] = (byte) value;
                                saveBuffer[offset] = (byte) (value >> 8);
                                break;
                            }

                            case 3: {
                                byte reg = objects_code[pc++];
                                int offset = readByte() << 1;
                                writeRegister(reg, (saveBuffer[offset] & 0xff) + (saveBuffer[offset + 1] << 8));
                                break;
                            }

                            case 4:
                                activeRange = (byte) readByte();
                                break;

                            // Logical OR of the register and the operand: 0 only when both are 0,
                            // else 1, stored in both the register and flagResult. Sub-command 7 is
                            // logical NOT and sub-command 8 logical AND.
                            case 6: {
                                byte reg = objects_code[pc++];
                                flagResult = (operandMode != 0 ? readRegister(objects_code[pc++]) : (int) objects_code[pc++]) == 0 && readRegister(reg) == 0 ? 0 : 1;
                                writeRegister(reg, flagResult);
                                break;
                            }

                            case 7: {
                                byte reg = objects_code[pc++];
                                flagResult = readRegister(reg) == 0 ? 1 : 0;
                                writeRegister(reg, flagResult);
                                break;
                            }

                            case 8: {
                                byte reg = objects_code[pc++];
                                flagResult = (operandMode != 0 ? readRegister(objects_code[pc++]) : (int) objects_code[pc++]) != 0 && readRegister(reg) != 0 ? 1 : 0;
                                writeRegister(reg, flagResult);
                                break;
                            }

                            // Requests a level change and yields at once.
                            case 11:
                                changeScene(readByte());
                                return false;

                            // Appends the source text to the target, adding "|" unless the source
                            // is exactly "|": target AB with source CD becomes ABCD|.
                            case 13: {
                                int target = readByte() - 2;
                                int source = readByte() - 2;
                                StringBuffer sb1 = new StringBuffer(MapScreen.getText(target));
                                String strR;
                                if (!(strR = MapScreen.getText(source)).equals("|"))
                                    strR = new StringBuffer().append(strR).append("|").toString();
                                sb1.append(strR);
                                MapScreen.setText(target, sb1.toString());
                                break;
                            }

                            case 14:
                                MapScreen.textFontId = (byte) (operandMode != 0 ? readRegister(objects_code[pc++]) : (int) objects_code[pc++]);
                                break;

                            case 15:
                                applyPosition();
                                break;

                            case 16:
                                tileMapName = readString();
                                break;

                            // Takes an absolute 24-bit jump when flagResult equals the value;
                            // sub-command 19 jumps when it differs.
                            case 18: {
                                int value = readByte();
                                int target = readOffset();
                                if (flagResult == value) {
                                    pc = target;
                                    jumpTarget = pc;
                                }
                                break;
                            }

                            case 19: {
                                int value = readByte();
                                int target = readOffset();
                                if (flagResult != value) {
                                    pc = target;
                                    jumpTarget = pc;
                                }
                                break;
                            }

                            // Lookup switch. The operands are value and count, followed by count
                            // pairs of a 16-bit key and an offset relative to base, the address
                            // after count. With pairs (5, 40) and (9, 60) and value 9, execution
                            // continues at base + 60; with no match, pc ends after the table.
                            case 20: {
                                int value = readByte();
                                int count = readShort();
                                int base = pc;
                                for (int i = 0; i < count; i++) {
                                    if (value == readShort()) {
                                        pc = base + readShort();
                                        jumpTarget = pc;
                                        break;
                                    }
                                    pc += 2;
                                }
                                break;
                            }

                            // Takes a 16-bit relative jump measured from the address of the
                            // offset's high byte. The offset is signed, so -20 at address 400 goes
                            // to 380.
                            case 22: {
                                int low = objects_code[pc++] & 0xff;
                                int offset = low | objects_code[pc] << 8;
                                pc += offset;
                                jumpTarget = pc;
                                break;
                            }

                            // Stops the game and finishes this object.
                            case 24:
                                CGame.running = false;
                                return true;

                            case 27:
                                removeObject();
                                break;

                            // Stores the x position in 1/64 cell units; sub-command 29 stores y.
                            case 28:
                                writeRegister(objects_code[pc++], toTileX(fixedX));
                                break;

                            case 29:
                                writeRegister(objects_code[pc++], toTileY(fixedY));
                                break;

                            case 30:
                                viewMode = objects_code[pc++];
                                break;

                            case 31: {
                                int textIndex = readByte() - 2;
                                int flags = readByte();
                                drawText(4, readByte(), readByte(), textIndex, flags);
                                break;
                            }

                            // Command 5 gets no text index. Instead, the second and third byte
                            // operands are packed into one value, with the third shifted left by
                            // 4.
                            case 32: {
                                int flags = readByte();
                                int packed = readByte() | readByte() << 4;
                                drawText(5, readByte(), readByte(), packed, flags);
                                break;
                            }

                            // Stores the current target: an object index, the ~index of an item,
                            // or -1.
                            case 36:
                                writeRegister(objects_code[pc++], targetIndex);
                                break;

                            case 38:
                                saveOrLoad();
                                break;

                            case 45:
                                readPointer();
                                break;

                            case 49:
                                MapScreen.scriptParam = readByte();
                                break;

                            // Sets the range of texts that saveGame and loadGame store after
                            // saveBuffer.
                            case 50: {
                                int sub2 = objects_code[pc++] & 0xff;
                                opcode = opcode << 8 | sub2;
                                switch (sub2) {
                                    case 0:
                                        varBase = readByte() - 2;
                                        varCount = readByte();
                                        break;

                                    default:
                                        break;
                                }
                                break;
                            }

                            // Reads the text byte at a position, or 0 when the position is outside
                            // the text's length.
                            case 52: {
                                byte reg = objects_code[pc++];
                                int textIndex = readByte() - 2;
                                int position = readByte();
                                if (MapScreen.getTextLength(textIndex) > position && position >= 0)
                                    writeRegister(reg, MapScreen.textBytes[MapScreen.textOffsets[textIndex] + position]);
                                else
                                    writeRegister(reg, 0);
                                break;
                            }

                            // Writes a character into a text at a position. A negative byte
                            // becomes a char of 0xFF80 or higher when the int is cast.
                            case 53: {
                                char ch = (char) readByte();
                                MapScreen.setTextChar(readByte() - 2, readByte(), ch);
                                break;
                            }

                            // Sets a scroll limit in 1/128 pixel as a cell coordinate offset by
                            // half the screen: 2 cells of 16 pixels with halfScreenW 120 give (32
                            // + 120) * 128 = 19456.
                            case 57:
                                minPixelX = readByte() * tileW + halfScreenW << 7;
                                break;

                            case 58:
                                maxPixelX = readByte() * tileW - halfScreenW << 7;
                                break;

                            case 59:
                                minPixelY = readByte() * tileH + halfScreenH << 7;
                                break;

                            case 60:
                                maxPixelY = readByte() * tileH - halfScreenH << 7;
                                break;

                            // Jumps the view to a cell coordinate; sub-command 178 does the same
                            // with 1/64-cell operands.
                            case 62:
                                setScroll(false);
                                break;

                            // Adds an unsigned byte to delayTimer; a nonzero byte forces the depth
                            // re-sort at the end of this pass.
                            case 73:
                                delayTimer += objects_code[pc++] & 0xff;
                                break;

                            case 75:
                                flagResult = visibleFlag;
                                break;

                            case 76: {
                                byte reg = objects_code[pc++];
                                writeRegister(reg, Math.abs(readRegister(reg)));
                                break;
                            }

                            // Resets a text to the single byte 124, followed by a 0 terminator
                            // when the slot has room, and sets its cached width to -1.
                            case 79: {
                                int textIndex = readByte() - 2;
                                int start = MapScreen.textOffsets[textIndex];
                                MapScreen.textBytes[start] = 124;
                                start++;
                                if (start < MapScreen.textOffsets[textIndex + 1])
                                    MapScreen.textBytes[start] = 0;
                                MapScreen.textWidths[textIndex] = -1;
                                break;
                            }

                            // Copies the source text's bytes into the target slot, up to the
                            // source's 0 terminator or the end of its slot. It terminates the
                            // target when there is room and sets the target's cached width to -1.
                            case 80: {
                                int target = readByte() - 2;
                                int source = readByte() - 2;
                                int end = MapScreen.textOffsets[source + 1];
                                int dest = MapScreen.textOffsets[target];
                                for (int i = MapScreen.textOffsets[source]; i < end && MapScreen.textBytes[i] != 0; i++) {
                                    MapScreen.textBytes[dest] = MapScreen.textBytes[i];
                                    dest++;
                                }
                                if (dest < MapScreen.textOffsets[target + 1])
                                    MapScreen.textBytes[dest] = 0;
                                MapScreen.textWidths[target] = -1;
                                break;
                            }

                            // Sets the depth base without forcing a re-sort.
                            case 86:
                                baseY = readByte() << 16;
                                break;

                            case 87: {
                                byte regX = objects_code[pc++];
                                byte regY = objects_code[pc++];
                                writeRegister(regX, tileLeft);
                                writeRegister(regY, tileTop);
                                break;
                            }

                            // Stores the index that updateObjects passed to run for this object.
                            case 91:
                                writeRegister(objects_code[pc++], scriptIndex);
                                break;

                            case 95: {
                                byte regW = objects_code[pc++];
                                byte regH = objects_code[pc++];
                                writeRegister(regW, screenWidth);
                                writeRegister(regH, screenHeight);
                                break;
                            }

                            // Reads one operand and discards it.
                            case 96:
                                readByte();
                                break;

                            // Computes the remainder, which takes the sign of the dividend. A zero
                            // divisor leaves the register unchanged.
                            case 97: {
                                byte reg = objects_code[pc++];
                                int divisor;
                                if ((divisor = readByte()) != 0)
                                    writeRegister(reg, readRegister(reg) % divisor);
                                break;
                            }

                            // Starts a nested command with a second sub-opcode.
                            case 100: {
                                int sub2 = objects_code[pc++] & 0xff;
                                opcode = opcode << 8 | sub2;
                                switch (sub2) {
                                    // Moves the object by whole pixels.
                                    case 0:
                                        nudge((short) readShort(), (short) readShort());
                                        break;

                                    // Queues a rectangle of the given size and alignment, as
                                    // effect 7 for kind 0 and effect 6 otherwise.
                                    case 3: {
                                        int kind = readShort();
                                        int width = readShort();
                                        int height = readShort();
                                        int alignX = readShort();
                                        int alignY = readShort();
                                        int effect;
                                        if (kind == 0)
                                            effect = 7;
                                        else
                                            effect = 6;
                                        drawEffect((short) effect, (short) width, (short) height, (short) alignX, (short) alignY);
                                        break;
                                    }

                                    // Draws an aligned frame without moving the object. The
                                    // position is restored afterwards, while the bounds keep the
                                    // aligned frame's rectangle.
                                    case 6: {
                                        int frame = readByte();
                                        int alignX = readByte();
                                        int alignY = readByte();
                                        short savedX = this.posX;
                                        short savedY = this.posY;
                                        setFrameAligned((short) frame, (short) alignX, (short) alignY);
                                        drawFrame();
                                        this.posX = savedX;
                                        this.posY = savedY;
                                        break;
                                    }

                                    default:
                                        break;
                                }
                                break;
                            }

                            case 120:
                                readTime();
                                break;

                            case 122:
                                setFontBaseline();
                                break;

                            // Plays an animation step like opcode 43, but execution continues
                            // instead of yielding.
                            case 123:
                                playAnimation();
                                break;

                            case 124:
                                MapScreen.loadText(textFileName = readString());
                                break;

                            case 125:
                                spawnSprite();
                                break;

                            // Sets flagResult to the String.compareTo result: negative, 0 or
                            // positive.
                            case 127: {
                                int first = readByte() - 2;
                                int second = readByte() - 2;
                                flagResult = MapScreen.getText(first).compareTo(MapScreen.getText(second));
                                break;
                            }

                            case 142:
                                storeNumberText();
                                break;

                            case 147:
                                wrapTextCmd();
                                break;

                            // Removes the items in the cell at world pixel 0, 0.
                            case 149:
                                clearX = (short) (0 * frameW);
                                clearY = (short) (0 * frameH);
                                removeAt(clearX, clearY);
                                break;

                            // Searches for another live object whose bounds overlap a box given as
                            // 1/64-cell offsets from this position. The search starts after the
                            // last hit and wraps around, so with 4 objects and cursor 1 it checks
                            // 2, 3, 0, 1. A hit sets flagResult to 1 and targetIndex to that
                            // object; a miss leaves 0 and -1.
                            case 156: {
                                int x1 = toScreenX(readByte()) >> 7;
                                int x2 = toScreenX(readByte()) >> 7;
                                int y1 = toScreenY(readByte()) >> 7;
                                int y2 = toScreenY(readByte()) >> 7;
                                int minX = x1 + this.posX;
                                int maxX = x2 + this.posX;
                                int minY = y1 + this.posY;
                                int maxY = y2 + this.posY;
                                flagResult = 0;
                                targetIndex = -1;
                                // search the next overlapping object, continuing after the last hit
                                for (int i = 0; i < objectCount; i++) {
                                    scanCursor++;
                                    if (scanCursor >= objectCount)
                                        scanCursor = 0;
                                    if (objects[scanCursor] != null && objects[scanCursor] != this && !objects[scanCursor].removed
                                            && objects[scanCursor].left <= maxX && objects[scanCursor].right >= minX
                                            && objects[scanCursor].top <= maxY && objects[scanCursor].bottom >= minY) {
                                        flagResult = 1;
                                        targetIndex = scanCursor;
                                        break;
                                    }
                                }
                                break;
                            }

                            case 166: {
                                byte reg = objects_code[pc++];
                                flagResult = readRegister(reg) ^ (operandMode != 0 ? readRegister(objects_code[pc++]) : (int) objects_code[pc++]);
                                writeRegister(reg, flagResult);
                                break;
                            }

                            // Converts 1/64 cell to pixels: 32 with gridW 16 gives 8.
                            case 170:
                                writeRegister(objects_code[pc++], readByte() * gridW >> 6);
                                break;

                            case 171:
                                writeRegister(objects_code[pc++], readByte() * gridH >> 6);
                                break;

                            case 172:
                                FrameTimer.frameArg = readByte();
                                break;

                            case 177:
                                writeRegister(objects_code[pc++], MapScreen.getTextLength(readByte() - 2));
                                break;

                            case 178:
                                setScroll(true);
                                break;

                            case 187:
                                setProgressScreen();
                                break;

                            // Sub-commands 188, 189, 195 and 255 skip one operand byte;
                            // sub-command 190 consumes one more sub-opcode.
                            case 188:
                                skipByte();
                                break;

                            case 189:
                                skipOperand();
                                break;

                            case 190:
                                skipSubCommand();
                                break;

                            case 191:
                                playMusic();
                                break;

                            // Yields when the sub-command asks for it.
                            case 194:
                                if (!runSubCommand())
                                    return false;
                                break;

                            case 195:
                                pc++;
                                break;

                            case 198:
                                handleSound();
                                break;

                            case 202:
                                flagResult = 39;
                                break;

                            case 229:
                                MapScreen.extraValue = readInt();
                                break;

                            // Platform commands. 123 and 125 read an application property into a
                            // text, with the key taken from a text (123) or inline (125), and set
                            // flagResult to 1 if it was found. 126 passes a text to launchUrl and
                            // yields.
                            case 240: {
                                switch (objects_code[pc++] & 0xff) {
                                    case 123: {
                                        int keyIndex = readByte() - 2;
                                        int target = readByte() - 2;
                                        String key = MapScreen.getText(keyIndex);
                                        String appProperty;
                                        if ((appProperty = CGame.midlet.getAppProperty(key)) != null) {
                                            MapScreen.setText(target, appProperty);
                                            flagResult = 1;
                                        } else {
                                            flagResult = 0;
                                        }
                                        break;
                                    }

                                    case 125: {
                                        String key = readString();
                                        int target = readByte() - 2;
                                        String appProperty;
                                        if ((appProperty = CGame.midlet.getAppProperty(key)) != null) {
                                            MapScreen.setText(target, appProperty);
                                            flagResult = 1;
                                        } else {
                                            flagResult = 0;
                                        }
                                        break;
                                    }

                                    case 126:
                                        launchUrl(MapScreen.getText(readByte() - 2));
                                        return false;

                                    default:
                                        break;
                                }
                                break;
                            }

                            case 255:
                                skipPadding();
                                break;

                            default:
                                System.err.println(new StringBuffer().append("Debug-Info: Unknown command: 0x3f").append(Integer.toHexString(opcode)).toString());
                                break;
                        }
                        break;
                    }

                    // Opcodes 30, 33, 34, 44 and 56 to 62 have no case and do nothing beyond
                    // consuming their opcode and mask bytes.
                    default:
                        break;
                }
            }
        } catch(Exception e) {
            // Any exception, such as an index past the code or a call nested past the stack, stops
            // the game and reports the object as finished.
            e.printStackTrace();
            CGame.running = false;
            return true;
        }
    }

    /**
     * Jumps if the key was pressed and clears the press, so each press is handled once. A negative
     * key operand jumps while the key is not pressed and leaves its state alone.
     */
    private void jumpIfPressed(boolean flag) {
        tmpA = readByte();
        jumpTarget = readOffset();
        if(tmpA < 0) {
            if(FrameTimer.pressed[-tmpA] == 0) pc = jumpTarget;
            return;
        }
        if(FrameTimer.pressed[tmpA] != 0) {
            pc = jumpTarget;
            FrameTimer.pressed[tmpA] = 0;
        }
    }

    /**
     * Jumps if the key was released and clears the release. A negative operand jumps while there
     * is no release stamp or the stamp is later than the current tick.
     */
    private void jumpIfReleased(boolean flag) {
        tmpA = readByte();
        jumpTarget = readOffset();
        if(tmpA < 0) {
            if(FrameTimer.released[-tmpA] == 0 || FrameTimer.released[-tmpA] > FrameTimer.tickCount)
                pc = jumpTarget;
            return;
        }
        if(FrameTimer.released[tmpA] != 0) {
            pc = jumpTarget;
            FrameTimer.released[tmpA] = 0;
        }
    }

    /**
     * Jumps while the key's held state is 1, or 0 for a negative operand: -3 jumps when held[3] is
     * 0.
     */
    private void jumpIfHeld(boolean flag) {
        tmpA = readByte();
        jumpTarget = readOffset();
        tmpB = 1;
        if(tmpA < 0) {
            tmpB = 0;
            tmpA = -tmpA;
        }
        if(FrameTimer.held[tmpA] == tmpB)
            pc = jumpTarget;
    }

    /**
     * Sets an absolute position from two 16-bit operands in 1/64 cell. The bounds are not
     * recomputed, and frameNo -1 turns off culling until a frame is set.
     */
    private void readPosition() {
        frameNo = -1;
        fixedX = toScreenX(readShort());
        fixedY = toScreenY(readShort());
        posX = (short)(fixedX >> 7);
        posY = (short)(fixedY >> 7);
    }

    /**
     * Sets the camera mode and cell grid; any nonzero mode fixes the object to the screen and
     * turns off culling. Modes 1 to 3 split the screen into 8, 16 or 15 cells per axis and center
     * the remainder, so width 250 in mode 1 gives cells of 31 and gridX 1. Modes 4 to 6 use
     * tile-sized cells centered horizontally, with gridY at minus half a tile, at the vertical
     * center, or half a tile above the bottom edge. Other modes keep the previous grid.
     */
    private void setCameraMode() {
        mode = (byte)readByte();
        if(mode != 0) activeRange = -1;
        switch(mode) {
            case 0:
                gridW = (short)tileW;
                gridH = (short)tileH;
                gridX = 0;
                gridY = 0;
                break;
            case 1:
                gridW = (short)(screenWidth >> 3);
                gridH = (short)(screenHeight >> 3);
                gridX = (short)(screenWidth - (gridW << 3) >> 1);
                gridY = (short)(screenHeight - (gridH << 3) >> 1);
                break;
            case 2:
                gridW = (short)(screenWidth >> 4);
                gridH = (short)(screenHeight >> 4);
                gridX = (short)(screenWidth - (gridW << 4) >> 1);
                gridY = (short)(screenHeight - (gridH << 4) >> 1);
                break;
            case 3:
                gridW = (short)(screenWidth / 15);
                gridH = (short)(screenHeight / 15);
                gridX = (short)(screenWidth - gridW * 15 >> 1);
                gridY = (short)(screenHeight - gridH * 15 >> 1);
                break;
            case 4:
                gridW = (short)tileW;
                gridH = (short)tileH;
                gridX = (short)(screenWidth - tileW >> 1);
                gridY = (short)(-tileH >> 1);
                break;
            case 5:
                gridW = (short)tileW;
                gridH = (short)tileH;
                gridX = (short)(screenWidth - tileW >> 1);
                gridY = (short)(screenHeight - tileH >> 1);
                break;
            case 6:
                gridW = (short)tileW;
                gridH = (short)tileH;
                gridX = (short)(screenWidth - tileW >> 1);
                gridY = (short)(screenHeight - (tileH >> 1));
                break;
            default:
                break;
        }
        frameW = gridW;
        frameH = gridH;
    }

    /**
     * Passes the current pixel position to setTarget.
     */
    private void applyPosition() {
        setTarget(posX, posY);
    }

    /**
     * Removes the target. An item (~index) is removed at once; an object is only marked, and
     * updateObjects frees it on its next turn. An object cannot remove itself this way.
     */
    private void removeObject() {
        if(targetIndex == selfIndex) return;
        if(targetIndex < 0) {
            int index;
            if((index = ~targetIndex) < itemCount) items[index] = null;
        } else {
            if(targetIndex < objectCount + itemCount && objects[targetIndex] != null) objects[targetIndex].removed = true;
        }
    }

    /**
     * Sub-command 0 saves and sub-command 1 loads the default store; flagResult is 1 on success.
     */
    private void saveOrLoad() {
        tmpE = objects_code[pc++];
        opcode = opcode << 8 | tmpE;
        switch (tmpE) {
            case 0:
                flagResult = saveGame("") ? 1 : 0;
                break;

            case 1:
                flagResult = loadGame("") ? 1 : 0;
                break;

            default:
                break;
        }
    }

    /**
     * Stores the pointer position in 1/64 cell, made world-relative in mode 0 and then relative to
     * the grid origin: pointer x 40 with gridW 16 and zero origins gives 160, two and a half
     * cells.
     */
    private void readPointer() {
        tmpA = objects_code[pc++];
        tmpB = objects_code[pc++];
        int baseX, baseYLocal;
        baseX = pointerX;
        baseYLocal = pointerY;
        if(mode == 0) {
            baseX += tileLeft;
            baseYLocal += tileTop;
        }
        int dx = baseX - gridX;
        int dy = baseYLocal - gridY;
        writeRegister(tmpA, toTileX(dx << 7));
        writeRegister(tmpB, toTileY(dy << 7));
    }

    /**
     * Centers the view on the given point, limited by clampTarget, and clears deltaX and deltaY.
     * Operands are cells when flag is false and 1/64 cells when it is true. tileLeft/tileTop
     * become the view's top-left pixel, and positionChanged and needsScroll make updateObjects
     * redraw and refresh the view.
     */
    private void setScroll(boolean flag) {
        tmpA = readByte();
        tmpB = readByte();
        tmpC = 7;
        if(flag) tmpC = 1;
        pixelX = tmpA * tileW << tmpC;
        pixelY = tmpB * tileH << tmpC;
        clampTarget();
        targetPixelX = pixelX;
        targetPixelY = pixelY;
        deltaX = 0;
        deltaY = 0;
        tileLeft = targetPixelX - halfViewPixelW >> 7;
        tileTop = targetPixelY - halfViewPixelH >> 7;
        positionChanged = true;
        needsScroll = true;
    }

    /**
     * Returns false when the script should yield. Sub-command 9 requests the black screen and
     * selects this object, and sub-command 10 requests resumption and clears the selection.
     * Sub-command 12 stores a text's width and advance in two registers and continues.
     */
    private boolean runSubCommand() {
        int sub = objects_code[pc++] & 0xff;
        opcode = opcode << 8 | sub;
        switch (sub) {
            case 9:
                blackScreenPending = true;
                selectedIndex = selfIndex;
                return false;

            case 10:
                resumeRequested = true;
                selectedIndex = -1;
                return false;

            case 12:
                tmpA = readByte() - 2;
                tmpB = objects_code[pc++];
                tmpC = objects_code[pc++];
                writeRegister(tmpB, MapScreen.getTextWidth(tmpA));
                writeRegister(tmpC, MapScreen.getTextAdvance(tmpA));
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Sub-command 0 plays a sound when sound is on, creating the player on first use. Sub-command
     * 3 stores the loop setting and maps it for the player: 0 and 1 become 1, and any other value
     * becomes -1. Sub-command 4 turns sound off and stops all playback for 0, and turns it on
     * otherwise.
     */
    private void handleSound() {
        tmpE = objects_code[pc++] & 0xff;
        opcode = opcode << 8 | tmpE;
        switch(tmpE) {
            case 0:
                tmpA = readByte();
                if(CGame.soundOn) {
                    if(CGame.soundPlayer == null) CGame.initSound();
                    CGame.soundPlayer.play(tmpA);
                }
                break;
            case 3:
                tmpA = readByte();
                MapScreen.soundLoops = tmpA;
                if(CGame.soundPlayer != null) {
                    if(tmpA == 0) tmpA = 1;
                    if(tmpA != 1) tmpA = -1;
                    SoundPlayer.setLoopCount(tmpA);
                }
                break;
            case 4:
                tmpA = readByte();
                if(tmpA == 0) {
                    if(CGame.soundPlayer != null) CGame.soundPlayer.stopAll();
                    CGame.soundOn = false;
                } else CGame.soundOn = true;
                break;
            default:
                break;
        }
    }

    /**
     * Time queries. Sub-command 0 gives the milliseconds since FrameTimer.clockBase, masked to 31
     * bits so the value stays non-negative.
     */
    private void readTime() {
        tmpE = objects_code[pc++] & 0xff;
        opcode = opcode << 8 | tmpE;
        switch(tmpE) {
            case 0:
                flagResult = (int)((System.currentTimeMillis() - FrameTimer.clockBase) & 0x7fffffffL);
                break;
            // Gives the minutes since the start of the given year, using a count of 366-day years
            // named days. For 2000, years is 30 and days is 7 (30/4 = 7, 95/127 = 0, 30/400 = 0),
            // so 7 years count 366 days and 23 years count 365. Years before 1970 give 0.
            case 1: {
                tmpA = readByte();
                if(tmpA < 1970) {
                    flagResult = 0;
                    break;
                }
                long days, dayAdjustment, seconds;
                int years = tmpA - 1970;
                days = years / 4 - (years + 65) / 127 + years / 400;
                dayAdjustment = 366 * 24 * 60 * 60 * days;
                dayAdjustment += 365 * 24 * 60 * 60 * (years - days);
                seconds = System.currentTimeMillis() / 1000;
                seconds -= dayAdjustment;
                flagResult = (int)(seconds / 60l);
                break;
            }
            // Splits a time given in seconds into six texts: day, month, year, hour, minute and
            // second. Each is two digits with a leading zero except the year, using Calendar's
            // default time zone. A negative time changes nothing.
            case 2: {
                long time = readInt();
                tmpB = readByte() - 2;
                tmpC = readByte() - 2;
                tmpD = readByte() - 2;
                tmpE = readByte() - 2;
                tmpF = readByte() - 2;
                tmpG = readByte() - 2;
                time *= 1000;
                if(time >= 0) {
                    Calendar calendar;
                    String str;
                    int field;
                    (calendar = Calendar.getInstance()).setTime(new Date(time));
                    if((field = calendar.get(Calendar.DAY_OF_MONTH)) < 10)
                        str = (new StringBuffer()).append("0").append(Integer.toString(field)).toString();
                    else
                        str = Integer.toString(field);
                    MapScreen.setText(tmpB, str);
                    if((field = calendar.get(Calendar.MONTH) + 1) < 10)
                        str = new StringBuffer().append("0").append(Integer.toString(field)).toString();
                    else
                        str = Integer.toString(field);
                    MapScreen.setText(tmpC, str);
                    MapScreen.setText(tmpD, Integer.toString(calendar.get(Calendar.YEAR)));
                    if((field = calendar.get(Calendar.HOUR_OF_DAY)) < 10)
                        str = new StringBuffer().append("0").append(Integer.toString(field)).toString();
                    else
                        str = Integer.toString(field);
                    MapScreen.setText(tmpE, str);
                    if((field = calendar.get(Calendar.MINUTE)) < 10)
                        str = new StringBuffer().append("0").append(Integer.toString(field)).toString();
                    else
                        str = Integer.toString(field);
                    MapScreen.setText(tmpF, str);
                    if((field = calendar.get(Calendar.SECOND)) < 10)
                        str = new StringBuffer().append("0").append(Integer.toString(field)).toString();
                    else
                        str = Integer.toString(field);
                    MapScreen.setText(tmpG, str);
                }
                break;
            }
            // Copies the platform locale property into a text.
            case 3: {
                String str;
                tmpA = readByte() - 2;
                str = System.getProperty("microedition.locale");
                MapScreen.setText(tmpA, str);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Sub-command 2 sets a font's baseline to the given size and reduces all 224 row offsets by
     * the font's getAdvance(-1) minus that size, for example by 2 for 12 and 10. It then clears
     * the cached text widths. An invalid font index is ignored.
     */
    private void setFontBaseline() {
        switch(objects_code[pc++] & 0xff) {
            case 2:
                tmpA = readByte();
                tmpB = readByte();
                if(tmpA >= 0 && tmpA < MapScreen.fonts.length && MapScreen.fonts[tmpA] != null) {
                    Font font = MapScreen.fonts[tmpA];
                    int size = tmpB;
                    int shift = font.getAdvance(-1) - size;
                    font.baseline = size;
                    for(int i = 0; i < 224; i++)
                        font.rowOffsets[i] -= shift;
                    MapScreen.clearTextWidths();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Turns the current frame into a static item with the given depth base; setFrame also changes
     * this object's frame and bounds. The first free item entry is reused; otherwise the pool
     * grows up to entryPoolSize, reserving a -9999 placeholder in slotIds. When the pool is full
     * nothing is created and targetIndex is unchanged. The new item is appended to the order and
     * becomes targetIndex.
     */
    private void spawnSprite() {
        tmpA = readByte();
        tmpB = readByte();
        tmpC = -1;
        setFrame((short)tmpA);
        for(int i = 0; i < itemCount; i++) {
            if(items[i] == null) {
                tmpC = i;
                break;
            }
        }
        if(tmpC == -1) {
            if(itemCount >= entryPoolSize) return;
            tmpC = itemCount;
            slotIds[itemCount + objectCount] = -9999;
            itemCount++;
        }
        items[tmpC] = new SpriteFrame(left, top, right, bottom, posX, posY, frameNo, tmpB << 16);
        items[tmpC].anchorX = initialHealth;
        items[tmpC].anchorY = 0;
        insertSlot(~tmpC);
        targetIndex = (short)~tmpC;
    }

    /**
     * Sub-command 0 writes a number into a text as decimal.
     */
    private void storeNumberText() {
        switch(objects_code[pc++] & 0xFF) {
            case 0:
                tmpA = readByte() - 2;
                tmpB = readByte();
                MapScreen.setText(tmpA, Integer.toString(tmpB));
                break;
            default:
                break;
        }
    }

    /**
     * Wraps a text into another text within a width, given in cells scaled by gridW for
     * sub-command 0 and in pixels for sub-command 1. flagResult gets wrapText's result.
     */
    private void wrapTextCmd() {
        switch(objects_code[pc++] & 0xff) {
            case 0:
                flagResult = MapScreen.wrapText(readByte(), readByte() - 2, readByte() - 2,
                        readByte() * gridW);
                break;
            case 1:
                flagResult = MapScreen.wrapText(readByte(), readByte() - 2, readByte() - 2,
                        readByte());
                break;
            default:
                break;
        }
    }

    private void skipByte() {
        pc++;
    }

    private void skipSubCommand() {
        tmpE = objects_code[pc++] & 0xff;
        opcode = opcode << 8 | tmpE;
    }

    /**
     * Sub-command 0 starts a track from a text index and a 16-bit value, and sets waiting, which
     * halts run at its next instruction until waiting is cleared.
     */
    private void playMusic() {
        switch(objects_code[pc++]) {
            case 0:
                waiting = true;
                tmpA = readByte() - 2;
                tmpB = readShort();
                CGame.playTrack(tmpA, tmpB, 0);
                break;
            default:
                break;
        }
    }

    private void skipOperand() {
        pc++;
    }

    /**
     * Sets up the progress screen. Sub-command 0 shows it. Sub-command 1 sets its text, position,
     * step count and animation, and anchors it at this object's screen position when visible or at
     * the screen center otherwise. Sub-command 2 sets its sprite.
     */
    private void setProgressScreen() {
        int sub;
        switch(sub = objects_code[pc++] & 0xff) {
            case 0:
                MapScreen.progressVisible = true;
                return;
            case 1:
                progressTextVisible = true;
                progressText = readString();
                progressTextX = readByte();
                progressTextY = readByte();
                stepCount = readByte();
                tmpA = readByte();
                animating = tmpA != 0;
                if(checkVisible()) {
                    progressAnchorX = screenX;
                    progressAnchorY = screenY;
                    return;
                }
                progressAnchorX = screenWidth >> 1;
                progressAnchorY = screenHeight >> 1;
                return;
            case 2:
                progressSpriteVisible = true;
                spriteX = (short)readByte();
                spriteY = (short)readByte();
                spriteFrame = (short)readByte();
                break;
            default:
                break;
        }
    }

    private void skipPadding() {
        pc++;
    }
}
