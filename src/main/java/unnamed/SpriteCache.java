/*
 * Loads a colour palette, a table of 1392 five-short records and groups of drawing commands from
 * an Archive, then interprets those commands to draw, measure and query sprites. The group tables
 * are static, so every instance shares them, while palette, records, reference-counted models and
 * 48 Animator slots belong to each instance. A group stores a flat short stream per group, with
 * per-entry start offsets into it; drawGroup, the measuring methods, readTransformAt and modelAt
 * all walk an entry's stream from its offset to groupEnd, stepping by commandStride. Records and
 * groups must be loaded, and models acquired, before drawing; commands whose model is not loaded
 * are skipped.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class SpriteCache {
    /**
     * One flat stream of command slots per group: slot 0 of each command is the opcode, followed
     * by its operands; groups not loaded for the current mode are null.
     */
    private static short[][] groupData;
    /**
     * Start index in groupData of each entry (frame) of a group; an entry runs up to the next
     * entry's offset, or to the end of the data for the last one.
     */
    private static short[][] groupOffsets;
    /**
     * Id read from the archive for each entry of a group, returned by groupIdAt.
     */
    private static short[][] groupIds;
    /**
     * RGB bytes, three per colour index.
     */
    private byte[] palette;
    /**
     * 1392 records of 5 shorts: field 0 is a model slot, fields 1 to 4 are passed to drawModel,
     * and fields 3 and 4 also act as width and height when measuring.
     */
    private short[] records;
    /**
     * Loaded models indexed by their position in IndexTable.modelIds, 98 slots.
     */
    private Model[] models;
    private short[] refCounts;
    private Animator[] slots;
    /**
     * With these values 0x2 & 0x8 is 0, so the default flags draw unmirrored; flipMask selects
     * horizontal mirroring.
     */
    public static int defaultFlags = 0x2;
    public static int flipMask = 0x8;

    /**
     * Fills all 48 animator slots up front so claimSlot and tickSlots never see a null slot.
     */
    public SpriteCache() {
        slots = new Animator[48];
        for (int i = 0; i < 48; i++) {
            slots[i] = new Animator(this);
        }
        models = new Model[98];
        refCounts = new short[98];
        for (int i = 0; i < 98; i++) {
            models[i] = null;
            refCounts[i] = 0;
        }
    }

    /**
     * Reads archive entry 24 whole into a buffer sized by Sizes.lengths[24]; the array is assigned
     * before reading, so after a failure palette holds the new, possibly partly filled buffer and
     * false is returned.
     */
    public final boolean loadPalette(Archive archive) {
        DataInputStream in = new DataInputStream(archive.openStream(24));
        palette = new byte[Sizes.lengths[24]];
        try {
            in.readFully(palette);
            in.close();

        } catch (Throwable e) {
            return false;
        }

        return true;
    }

    /**
     * Scales the colour index to a byte offset, e.g. index 2 reads bytes 6, 7 and 8; masking with
     * 0xFF turns the signed bytes into 0 to 255.
     */
    public final void setColor(ClipPainter g, int index) {
        index *= 3;

        g.setColorRgb(palette[index] & 0xFF, palette[index + 1] & 0xFF, palette[index + 2] & 0xFF);
    }

    /**
     * Archive entry 41 holds 1392 records, each an unsigned byte followed by four shorts; the
     * array is reused across calls and set back to null on an IOException.
     */
    public final boolean loadRecords(Archive archive) {
        try {
            if (records == null) {
                records = new short[1392 * 5];
            }

            short[] buf = records;

            DataInputStream in = new DataInputStream(archive.openStream(41));

            for (int i = 0; i < 1392; i++) {
                buf[i * 5] = (short) in.readUnsignedByte();
                buf[i * 5 + 1] = in.readShort();
                buf[i * 5 + 2] = in.readShort();
                buf[i * 5 + 3] = in.readShort();
                buf[i * 5 + 4] = in.readShort();
            }

            return true;
        } catch (IOException e) {
            records = null;
            return false;
        }
    }

    /**
     * Record r, field f sits at r * 5 + f, e.g. record 10 field 3 is records[53].
     */
    private int recordValue(int record, int offset) {
        return records[record * 5 + offset];
    }

    /**
     * Reads archive entry 5 twice because each group's array sizes must be known before its data
     * can be stored. Each group starts with an entry count byte and a mode byte, then each entry
     * has a 2-byte id, a command count byte and commands made of an opcode byte plus
     * commandWords(opcode) payload bytes. A group is kept only when hasFlag finds bit number "mode
     * byte" set in the mode argument; others are nulled, so callers may only use groups loaded for
     * the current mode.
     */
    public final boolean loadGroups(Archive archive, int mode) {
        try {
            if (groupData == null) {
                groupIds = new short[290][];
                groupData = new short[290][];
                groupOffsets = new short[290][];
            }

            short[][] ids = groupIds;
            short[][] data = groupData;
            short[][] offsets = groupOffsets;
            // First pass: size the arrays of every group used in this mode.
            DataInputStream pass0 = new DataInputStream(archive.openStream(5));

            int g;
            for (g = 0; g != 290; g++) {
                int wanted = 0;
                int dataLen = 0;
                int count = pass0.readUnsignedByte();
                byte modes = pass0.readByte();
                // Example: a group mode byte of 3 with mode 0b1010 gives 1 << 3 = 8, and 8 & 10 is
                // non-zero, so the group is wanted.
                if (hasFlag(modes, mode)) {
                    wanted = 1;
                }

                for (int m = 0; m < count; m++) {
                    pass0.readShort();
                    int mCount = pass0.readUnsignedByte();

                    for (int i = 0; i < mCount; i++) {
                        int sz = pass0.readUnsignedByte();
                        pass0.skipBytes(commandWords(sz));
                        // Counts short slots rather than bytes: a command 0 has a 6-byte payload
                        // but takes 4 slots, the opcode plus three operands.
                        dataLen += commandStride(sz);
                    }
                }

                if (wanted != 0) {
                    ids[g] = new short[count];
                    offsets[g] = new short[count];
                    data[g] = new short[dataLen];
                } else {
                    ids[g] = null;
                    offsets[g] = null;
                    data[g] = null;
                }
            }

            pass0.close();
            // Second pass: fill in the command data.
            DataInputStream pass1 = new DataInputStream(archive.openStream(5));

            for (g = 0; g != 290; g++) {
                int wanted = 0;
                int dataLen = 0;
                byte count = pass1.readByte();
                byte modex = pass1.readByte();
                if (hasFlag(modex, mode)) {
                    wanted = 1;
                }

                short[] curData = data[g];
                short[] curIds = ids[g];
                short[] curOffsets = offsets[g];
                if (wanted != 0) {
                    for (int m = 0; m != count; m++) {
                        short mId = pass1.readShort();
                        curIds[m] = mId;
                        // The entry's offset is where its first command will be written; groupEnd
                        // relies on consecutive offsets to find each entry's end.
                        curOffsets[m] = (short) dataLen;
                        byte commandCount = pass1.readByte();

                        for (int i = 0; i != commandCount; i++) {
                            byte command = pass1.readByte();
                            switch (command) {
                            case 0:
                            case 11:
                                // The archive stores the record index first, but it is kept in
                                // slot 3 with x and y in slots 1 and 2, the layout drawGroup
                                // reads.
                                curData[dataLen + 3] = pass1.readShort();
                                curData[dataLen + 1] = pass1.readShort();
                                curData[dataLen + 2] = pass1.readShort();
                                break;
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                                // Shape and clip commands hold x, y, width and height in slots 1
                                // to 4; command 8 below holds two line endpoints in the same
                                // slots.
                                curData[dataLen + 1] = pass1.readShort();
                                curData[dataLen + 2] = pass1.readShort();
                                curData[dataLen + 3] = pass1.readShort();
                                curData[dataLen + 4] = pass1.readShort();
                                break;
                            case 7:
                                curData[dataLen + 1] = pass1.readShort();
                                curData[dataLen + 2] = pass1.readShort();
                                break;
                            case 8:
                                curData[dataLen + 1] = pass1.readShort();
                                curData[dataLen + 2] = pass1.readShort();
                                curData[dataLen + 3] = pass1.readShort();
                                curData[dataLen + 4] = pass1.readShort();
                                break;
                            case 10:
                                // Command 10 reads a single palette index byte and falls into the
                                // empty case 9.
                                curData[dataLen + 1] = pass1.readByte();
                            case 9:
                            }

                            // The opcode goes in slot 0 after its operands; command 9 has stride
                            // 0, so the next command is written over its slot, matching the size
                            // counted in the first pass.
                            curData[dataLen] = command;
                            dataLen += commandStride(command);
                        }
                    }
                } else {
                    // Skipped groups are read past without storing anything so the stream stays
                    // aligned for the following group.
                    for (int m = 0; m != count; m++) {
                        pass1.skipBytes(2);
                        byte commandCount = pass1.readByte();

                        for (int i = 0; i != commandCount; i++) {
                            int sz = pass1.readByte();
                            pass1.skipBytes(commandWords(sz));
                        }
                    }
                }
            }

            pass1.close();
            return true;

        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * True when bit number "bit" is set in mask.
     */
    private static boolean hasFlag(int bit, int mask) {
        return (1 << bit & mask) != 0;
    }

    /**
     * Finds the slot by linear search of IndexTable.modelIds; an unknown id returns false. Only
     * the first acquire loads the model, and a failed load returns false without raising the
     * count, so each true result must be balanced by one releaseModel.
     */
    public final boolean acquireModel(Archive archive, int modelId) {
        int slot;
        for (slot = 0; slot < 98 && modelId != IndexTable.modelIds[slot]; slot++) {
        }

        if (98 == slot) {
            return false;
        } else {
            short[] ref = refCounts;
            if (ref[slot] == 0) {
                models[slot] = archive.loadModel(modelId);
                if (models[slot] == null) {
                    return false;
                }
            }

            ref[slot]++;
            return true;
        }
    }

    /**
     * Dropping the last reference nulls the model, after which drawGroup and modelAt skip commands
     * that use it; a count already at 0 stays 0 and still returns true.
     */
    public final boolean releaseModel(int modelId) {
        int slot;
        for (slot = 0; slot < 98 && modelId != IndexTable.modelIds[slot]; slot++) {
        }

        if (98 == slot) {
            return false;
        } else {
            short[] ref = refCounts;
            short count = ref[slot];
            if (count > 0 && 0 == --count) {
                models[slot] = null;
            }

            ref[slot] = count;
            return true;
        }
    }

    /**
     * Creates an Animator bound to this cache that is not added to the 48 shared slots.
     */
    public final Animator newSlot() {
        return new Animator(this);
    }

    /**
     * Runs the commands of one entry from its offset to groupEnd. The clip is saved first and
     * restored at the end, so clip commands narrow drawing only within this entry; a negative
     * group draws nothing.
     */
    public final void drawGroup(ClipPainter g, int group, int frame, int xOrigin, int yOrigin, int flags) {
        if (group < 0) {
            return;
        }

        int prevX = g.getClipX();
        int prevY = g.getClipY();
        int prevW = g.getClipWidth();
        int prevH = g.getClipHeight();
        Model[] models = this.models;
        short[] data = groupData[group];
        int idx = groupOffsets[group][frame];
        int end = groupEnd(group, frame);
        while (idx < end) {
            short cmd = data[idx];
            int x;
            int y;
            switch (cmd) {
            case 0:
            case 11:
                y = yOrigin + data[idx + 2];
                int recIdx = data[idx + 3];
                // The record's field 0 is masked to an unsigned value to index the model table.
                int modelId = recordValue(recIdx, 0) & '\uffff';
                int transform;
                // Mirrored drawing measures from the right edge: with xOrigin 100, x 10 and record
                // width 20, x becomes 100 - 30 = 70. Opcode 11 draws with transform 2 unmirrored,
                // and mirroring swaps this so opcode 0 gets 2 instead.
                if ((flags & flipMask) != 0) {
                    x = xOrigin - (data[idx + 1] + recordValue(recIdx, 3));
                    transform = cmd == 0 ? 2 : 0;
                } else {
                    x = xOrigin + data[idx + 1];
                    transform = cmd != 0 ? 2 : 0;
                }

                Model model;
                // Commands whose model was never acquired, or has been released, are skipped
                // without drawing.
                if ((model = models[modelId]) != null) {
                    g.drawModel(model, recordValue(recIdx, 1), recordValue(recIdx, 2), recordValue(recIdx, 3), recordValue(recIdx, 4), transform, x, y);
                }
                break;
            case 3:
            case 4:
            case 5:
            case 6:
                y = yOrigin + data[idx + 2];
                x = (flags & flipMask) != 0 ? xOrigin - (data[idx + 1] + data[idx + 3]) : xOrigin + data[idx + 1];
                int w = data[idx + 3];
                int h = data[idx + 4];
                switch (data[idx]) {
                case 3:
                    // Outline commands receive width and height minus one, fill commands the full
                    // size.
                    g.drawRect(x, y, w - 1, h - 1);
                    break;
                case 4:
                    g.fillRect(x, y, w, h);
                    break;
                case 5:
                    g.drawCircle(x, y, w - 1, h - 1);
                    break;
                case 6:
                    g.fillEllipse(x, y, w, h);
                }
                break;
            case 1:
                y = yOrigin + data[idx + 2];
                x = (flags & flipMask) != 0 ? xOrigin - (data[idx + 1] + data[idx + 3]) : xOrigin + data[idx + 1];
                // The narrowed clip stays in force for the following commands of this entry until
                // the restore after the loop.
                g.intersectClip(x, y, data[idx + 3], data[idx + 4]);
                break;
            case 8:
                y = yOrigin + data[idx + 2];
                int yy = yOrigin + data[idx + 4];
                // Each line endpoint is mirrored separately, with no width correction.
                x = (flags & flipMask) != 0 ? xOrigin - data[idx + 1] : xOrigin + data[idx + 1];
                int xx = (flags & flipMask) != 0 ? xOrigin - data[idx + 3] : xOrigin + data[idx + 3];
                g.drawLine(x, y, xx, yy);
                break;
            case 10:
                // Sets the palette colour used by the commands that follow.
                setColor(g, data[idx + 1]);
                break;
            default:
                // Commands 2, 7 and 9 draw nothing.
                break;
            }

            idx += commandStride(cmd);
        }

        g.setClip(prevX, prevY, prevW, prevH);
    }

    /**
     * Draws with defaultFlags, which is unmirrored with the current values.
     */
    public final void drawSprite(ClipPainter g, int group, int frame, int x, int y) {
        drawGroup(g, group, frame, x, y, defaultFlags);
    }

    /**
     * Left x of a command, negated when defaultFlags includes flipMask; for a line it is the
     * smaller of the two x values.
     */
    private int commandMin(short[] data, int idx) {
        switch (data[idx]) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 9:
        case 11:
            return (defaultFlags & flipMask) != 0 ? -1 * data[idx + 1] : data[idx + 1];
        case 8:
            int a = (defaultFlags & flipMask) != 0 ? -1 * data[idx + 1] : data[idx + 1];
            int b = (defaultFlags & flipMask) != 0 ? -1 * data[idx + 3] : data[idx + 3];
            return a < b ? a : b;
        default:
            return 0;
        }
    }

    /**
     * Top y of a command from slot 2; for a line it is the smaller of the two y values.
     */
    private static int commandSpan(short[] data, int idx) {
        switch (data[idx]) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 9:
        case 11:
            return data[idx + 2];
        case 8:
            int a = data[idx + 2];
            int b = data[idx + 4];
            return a < b ? a : b;
        default:
            return 0;
        }
    }

    public final int groupSize(int group) {
        return groupIds[group].length;
    }

    public final short groupIdAt(int group, int idx) {
        return groupIds[group][idx];
    }

    /**
     * Scans the commands of entry 0 and returns their smallest left x, ignoring palette commands;
     * an empty entry gives 0, and an entry of only palette commands gives Integer.MAX_VALUE.
     */
    public final int minX(int group, int frame) {
        short[] data = groupData[group];
        int result = 0;
        int idx = groupOffsets[group][0];
        int end = groupEnd(group, 0);
        if (idx == end) {
            return 0;
        }
        int best = Integer.MAX_VALUE;

        while (idx < end) {
            short cmd = data[idx];
            if (cmd != 10) {
                int candidate = commandMin(data, idx);
                result = candidate < best ? candidate : best;
                best = result;
            }

            idx += commandStride(cmd);
        }

        return best;
    }

    /**
     * Same walk over entry 0 as minX, taking the smallest top y from commandSpan.
     */
    public final int minY(int group, int frame) {
        int result = 0;
        int best = Integer.MAX_VALUE;
        short[] data = groupData[group];
        int idx = groupOffsets[group][0];
        int end = groupEnd(group, 0);
        if (idx == end) {
            return 0;
        } else {
            while (idx < end) {
                short cmd = data[idx];
                if (cmd != 10) {
                    int candidate = commandSpan(data, idx);
                    result = candidate < best ? candidate : best;
                    best = result;
                }

                idx += commandStride(cmd);
            }

            return best;
        }
    }

    /**
     * Each non-palette command's right edge is its left x plus a width: record field 3 for models,
     * slot 3 for shapes, the x distance for lines, and 0 otherwise. Example: a rectangle at x 5 of
     * width 10 and a line from x 20 to 30 give lefts 5 and 20 and rights 15 and 30, so the width
     * is 30 - 5 = 25.
     */
    public final int getSpriteWidth(int group, int frame) {
        int maxRight = Integer.MIN_VALUE;
        int minLeft = Integer.MAX_VALUE;
        short[] data = groupData[group];
        int idx = groupOffsets[group][frame];
        int end = groupEnd(group, frame);
        if (idx == end) {
            return 0;
        } else {
            int endX;
            while (idx < end) {
                short command = data[idx];
                if (command != 10) {
                    int leftX = commandMin(data, idx);
                    switch (data[idx]) {
                    case 0:
                    case 11:
                        int recIdx = data[idx + 3] & '\uffff';
                        endX = recordValue(recIdx, 3);
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        endX = data[idx + 3];
                        break;
                    case 8:
                        int vv = data[idx + 1] - data[idx + 3];
                        endX = vv < 0 ? -vv : vv;
                        break;
                    case 9:
                        endX = 0;
                        break;
                    case 7:
                    default:
                        endX = 0;
                    }

                    endX += leftX;
                    if (leftX < minLeft) {
                        minLeft = leftX;
                    }

                    if (endX > maxRight) {
                        maxRight = endX;
                    }
                }

                idx += commandStride(command);
            }

            return maxRight - minLeft;
        }
    }

    /**
     * Vertical counterpart of getSpriteWidth: bottoms use record field 4, slot 4, or the y
     * distance of a line, and the result is the largest bottom minus the smallest top.
     */
    public final int height(int group, int frame) {
        int maxBottom = Integer.MIN_VALUE;
        int minTop = Integer.MAX_VALUE;
        short[] data = groupData[group];
        int idx = groupOffsets[group][frame];
        int end = groupEnd(group, frame);
        if (idx == end) {
            return 0;
        } else {
            int endY;
            while (idx < end) {
                short command = data[idx];
                if (command != 10) {
                    int topY = commandSpan(data, idx);
                    switch (data[idx]) {
                    case 0:
                    case 11:
                        int recIdx = data[idx + 3] & '\uffff';
                        endY = recordValue(recIdx, 4);
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        endY = data[idx + 4];
                        break;
                    case 8:
                        int vv = data[idx + 2] - data[idx + 4];
                        endY = vv < 0 ? -vv : vv;
                        break;
                    case 9:
                        endY = 0;
                        break;
                    case 7:
                    default:
                        endY = 0;
                    }

                    endY += topY;
                    if (topY < minTop) {
                        minTop = topY;
                    }

                    if (endY > maxBottom) {
                        maxBottom = endY;
                    }
                }

                idx += commandStride(command);
            }

            return maxBottom - minTop;
        }
    }

    /**
     * Reads entry 0 of the group with defaultFlags.
     */
    public static boolean readBounds(int[] out, int group) {
        return readTransformAt(out, group, 0, defaultFlags);
    }

    /**
     * Writes the x, y, width and height of the first command 2 in the entry into out, which needs
     * at least four elements; when mirrored, x becomes -(x + width), e.g. x 4 and width 6 give
     * -10. With no command 2 the four values are zeroed and false is returned.
     */
    public static boolean readTransformAt(int[] out, int group, int frame, int flags) {
        short[] data = groupData[group];
        int idx = groupOffsets[group][frame];
        int end = groupEnd(group, frame);

        while (idx < end) {
            short command = data[idx];
            if (command == 2) {
                if ((flags & flipMask) != 0) {
                    out[0] = -1 * (data[idx + 1] + data[idx + 3]);
                } else {
                    out[0] = data[idx + 1];
                }

                out[1] = data[idx + 2];
                out[2] = data[idx + 3];
                out[3] = data[idx + 4];
                return true;
            }

            idx += commandStride(command);
        }

        int transXoffset = 0;
        out[transXoffset] = 0;
        out[transXoffset + 1] = 0;
        out[transXoffset + 2] = 0;
        out[transXoffset + 3] = 0;
        return false;
    }

    /**
     * Returns the model of the first model command whose model is loaded, passing over unloaded
     * ones; null when there is none.
     */
    public final Model modelAt(int group, int frame) {
        Model result = null;
        Model[] models = this.models;
        short[] data = groupData[group];
        int idx = groupOffsets[group][frame];
        int end = groupEnd(group, frame);

        while (idx < end) {
            short command = data[idx];
            if (command != 0 && command != 11 || (result = models[recordValue(data[idx + 3], 0) & 0xFFFF]) == null) {
                idx += commandStride(command);
                continue;
            }
            break;
        }

        return result;
    }

    /**
     * Walks active slots from the start and returns true as soon as one is already on action 4.
     * Otherwise it starts action 4, not looping, on the first inactive slot; when all 48 are
     * active it returns false.
     */
    public final boolean claimSlot(int animId, boolean force) {
        Animator[] slots = this.slots;
        int i = 0;
        Animator slot;

        while ((slot = slots[i++]).active) {
            if (slot.action == 4) {
                return true;
            }

            if (i >= 48) {
                break;
            }
        }

        if (slot.active) {
            return false;
        }

        slot.play(4, true);
        slot.looping = false;
        return true;
    }

    /**
     * Advances all 48 slots, from the last to the first.
     */
    public final void tickSlots(int delta) {
        Animator[] slots = this.slots;
        int i = 48;

        do {
            --i;
            slots[i].tick(delta);
        } while (i != 0);

    }

    /**
     * Checks each slot's action only, from the highest index down, and draws group 4 at the frame
     * of the first slot on action 4; false when no slot has it.
     */
    public final boolean drawAnimation(ClipPainter g, int animId, int x, int y) {
        Animator[] slots = this.slots;
        int i = 48;

        while (true) {
            --i;
            Animator slot;
            if ((slot = slots[i]).action == 4) {
                drawGroup(g, 4, slot.frame, x, y, defaultFlags);
                return true;
            }

            if (i == 0) {
                return false;
            }
        }
    }

    /**
     * The slot's action is used as the group number.
     */
    public final void drawSlot(ClipPainter g, Animator slot, int x, int y) {
        drawSprite(g, slot.action, slot.frame, x, y);
    }

    // Number of slots a command occupies in the group data.
    private static final int commandStride(int command) {
        // Slot 0 holds the opcode, so 0 and 11 carry three operands, shape, clip and line commands
        // four, 7 two and 10 one; these counts must agree with commandWords so the two loading
        // passes size and fill the data alike.
        switch (command) {
        case 0:
        case 11:
            return 4;
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 8:
            return 5;
        case 7:
            return 3;
        case 9:
        default:
            return 0;
        case 10:
            return 2;
        }
    }

    // Size in bytes of a command's payload in the archive.
    private static final int commandWords(int command) {
        // Counts only the payload after the opcode byte, used to skip commands while sizing and in
        // unwanted groups; the values match commandStride, e.g. 8 bytes for four shorts.
        switch (command) {
        case 0:
        case 11:
            return 6;
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 8:
            return 8;
        case 7:
            return 4;
        case 10:
            return 1;
        default:
            return 0;
        }
    }

    /**
     * With offsets {0, 4, 13} and 20 data slots, entry 1 ends at 13 and the last entry ends at 20.
     */
    private static final int groupEnd(int group, int frame) {
        int end;
        if (frame < groupOffsets[group].length - 1) {
            end = groupOffsets[group][frame + 1];
        } else {
            short[] nd = groupData[group];
            end = nd.length;
        }

        return end;
    }
}
