/*
 * Reads one binary level record from the game's resource stream into two grids of one byte per
 * cell: a base layer of tile numbers for drawing and an overlay layer of per-cell flags that the
 * collision queries test. After the grids come several record arrays of fixed width (spawns,
 * lights, areas, triggers, pairs) and a list of routes made of keyframe tracks; several fields
 * pass through the lookup tables in Tables. Map cells are 16 pixels square, so pixel coordinates
 * become cell coordinates with >> 4. paintTiles draws base tiles from imageSource, an atlas eight
 * tiles wide, so drawing needs both a loaded grid and an atlas.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class TileGrid {
    /**
     * Row-major, columns * rows bytes; paintTiles reads each byte as an unsigned tile number in
     * the atlas.
     */
    private byte[] baseTiles;
    /**
     * Same size and order as baseTiles; holds the flag bits that getTileAt, getTileOr and the
     * isBlocked queries test, and setTileValue changes.
     */
    private byte[] overlayTiles;
    /**
     * Six shorts per record with slot 0 remapped through colorMap; stays null when the stream
     * holds no records.
     */
    public short[] spawns;
    /**
     * Four shorts per record, slot 0 remapped through tileIndexMap; null when the count byte is
     * zero or negative.
     */
    public short[] lights;
    public short[] triggers;
    /**
     * One array per group, holding that group's pairs as consecutive shorts; getPair reads the
     * first short of a pair.
     */
    private short[][] pairTable;
    /**
     * Ten shorts per record: slots 0 to 3 are turned from cells into pixels during load, the
     * others are stored as read.
     */
    public short[] areas;
    public Route[] routes;
    public int scrollX;
    public int scrollY;
    public int wrapX;
    public int wrapY;
    /**
     * Tile atlas that paintTiles copies from; the loading constructor sets it only when a non-null
     * model is passed.
     */
    private Model imageSource;
    /**
     * Set once load finishes, so a second load call returns false without reading anything.
     */
    private boolean loaded;
    private int columns;
    private int rows;
    public Model buffer;
    public ClipPainter bufferPainter;
    public boolean buffered;
    public boolean dirty;
    public int lastX;
    public int lastY;
    public int width;
    public int height;

    /**
     * Maps a cell to its row-major index, or -1 when the cell lies outside the grid; with 20
     * columns, cell (3, 2) gives 43.
     */
    public final int indexOf(int x, int y) {
        if (x < 0 || x >= this.columns || y < 0 || y >= this.rows) {
            return -1;
        }

        return this.columns * y + x;
    }

    /**
     * Loads nothing, so every grid and record array stays null.
     */
    public TileGrid() {
        this.spawns = null;
        this.imageSource = null;
        this.loaded = false;
        this.scrollX = 0;
        this.scrollY = 0;
        this.wrapX = 0;
        this.wrapY = 0;
    }

    /**
     * Reads the level first and stores the atlas afterwards; a null atlas leaves imageSource null.
     */
    public TileGrid(final int id, final Model imageSource) {
        this.spawns = null;
        this.imageSource = null;
        this.loaded = false;
        this.scrollX = 0;
        this.scrollY = 0;
        this.wrapX = 0;
        this.wrapY = 0;

        this.load(id);
        if (imageSource != null) {
            this.imageSource = imageSource;
        }
    }

    /**
     * Header layout: one byte skipped, signed shorts for width and height, two more bytes skipped,
     * then each layer and record section in the fixed order below. Returns false only when this
     * grid has already loaded.
     */
    private boolean load(final int id) {
        Game.checkpoint();
        if (this.loaded) {
            return false;
        }

        final Game game = Game.getInstance();
        final InputStream stream = game.getResources().openStream(id);

        Game.checkpoint();
        final DataInputStream in = new DataInputStream(stream);
        try {
            // The header bytes read here are discarded; reading them keeps the position aligned
            // for the fields that follow.
            in.readUnsignedByte();
            int w = in.readShort();
            int h = in.readShort();
            in.readUnsignedByte();
            in.readUnsignedByte();
            this.columns = w;
            this.rows = h;

            Game.checkpoint();
            byte[] base = new byte[w * h];
            for (int k = 0; k < w * h; k++) {
                base[k] = in.readByte();
            }
            this.baseTiles = base;

            // Two bytes between the layers are read and discarded.
            in.readUnsignedByte();
            in.readUnsignedByte();

            Game.checkpoint();
            byte[] overlay = new byte[w * h];
            for (int k = 0; k < w * h; k++) {
                overlay[k] = in.readByte();
            }
            this.overlayTiles = overlay;

            int animCount;
            // Read as unsigned, so 0 to 255 records; zero skips the section and leaves spawns
            // null.
            if ((animCount = in.readUnsignedByte()) > 0) {
                short[] animData = new short[animCount * 6];
                for(int k = 0; k < animData.length; k++) {
                    if (k % 6 == 0) {
                        animData[k] = Tables.colorMap[in.readShort()];
                    }
                    else {
                        animData[k] = in.readShort();
                    }
                }
                this.spawns = animData;
            }

            byte frameRows;
            // A signed byte: a count of zero or below skips the section, so at most 127 records,
            // each four shorts (frameRows << 2).
            if ((frameRows = in.readByte()) > 0) {
                short[] frameData = new short[frameRows << 2];
                for (int k = 0; k < frameData.length; k++) {
                    if (k % 4 == 0) {
                        frameData[k] = Tables.tileIndexMap[in.readShort()];
                    }
                    else {
                        frameData[k] = in.readShort();
                    }
                }
                this.lights = frameData;
            }

            int objectCount;
            if ((objectCount = in.readUnsignedByte()) > 0) {
                Game.checkpoint();
                short[] objectData = new short[objectCount * 10];
                for (int k = 0; k < objectData.length; k++) {
                    if (k % 10 < 2) {
                        // Slots 0 and 1 are multiplied by 16 to turn a cell into a pixel, so 5
                        // becomes 80.
                        objectData[k] = (short) (in.readShort() << 4);
                    }
                    else if (k % 10 < 4) {
                        // Addition binds tighter than the shift, so this is (v + 1) << 4: 5
                        // becomes 96, the pixel just past the far edge of cell 5.
                        objectData[k] = (short) (in.readShort() + 1 << 4);
                    }
                    else {
                        objectData[k] = in.readShort();
                    }
                }
                this.areas = objectData;
            }

            byte stateCount;
            // Seven shorts per record, but the stream supplies only six. Slot 4 is set to 0 here
            // and is the flag isTriggered checks, and slot 5 is remapped through cellMap.
            if ((stateCount = in.readByte()) > 0) {
                short[] stateData = new short[stateCount * 7];
                for (int k = 0; k < stateData.length; k++) {
                    if (k % 7 == 4) {
                        stateData[k] = 0;
                    }
                    else if (k % 7 == 5) {
                        stateData[k] = Tables.cellMap[in.readShort()];
                    }
                    else {
                        stateData[k] = in.readShort();
                    }
                }
                this.triggers = stateData;
            }

            byte pairCount;
            // Signed count; zero or negative leaves pairTable null.
            if ((pairCount = in.readByte()) > 0) {
                Game.checkpoint();
                this.pairTable = new short[pairCount][];
                for (int p = 0; p < pairCount; p++) {
                    int pairLength = in.readUnsignedByte();

                    Game.checkpoint();
                    // Each group holds pairLength pairs, so twice that many shorts.
                    short[] pairData = new short[pairLength << 1];
                    for (int n = 0; n < pairLength << 1; n++) {
                        pairData[n] = in.readShort();
                    }
                    this.pairTable[p] = pairData;
                }
            }

            int groupCount;
            if ((groupCount = in.readUnsignedByte()) > 0) {
                // Each Route takes its position in this array as its step value and starts with an
                // empty track list sized from the stream.
                this.routes = new Route[groupCount];
                for (int g = 0; g < groupCount; g++) {
                    (this.routes[g] = new Route()).step = g;
                    int trackCount = in.readUnsignedByte();
                    this.routes[g].trackCount = 0;
                    this.routes[g].tracks = new KeyframeTrack[trackCount];

                    for (int k = 0; k < trackCount; k++) {
                        KeyframeTrack track = new KeyframeTrack();

                        // Both fields are stream keys looked up in Tables, not stored directly.
                        track.capacity = Tables.cellMap[in.readShort()];
                        track.length = Tables.tileIndexMap[in.readShort()];
                        track.duration = in.readShort();
                        // Only a byte above zero counts as true, so negative bytes also read as
                        // false.
                        track.showObjects = in.readByte() > 0;
                        track.showPlayer = in.readByte() > 0;

                        final int segmentTotal = in.readUnsignedByte();
                        // All four shorts are read before the room check so the stream stays
                        // aligned even when a segment is dropped.
                        track.allocSegments(segmentTotal);
                        for (int s = 0; s < segmentTotal; s++) {
                            final short first = in.readShort();
                            final short second = in.readShort();
                            final short third = in.readShort();
                            final short fourth = in.readShort();

                            // Segments are stored four shorts each; extra ones are dropped
                            if (track.segmentCount < (track.segments.length / 4)) {
                                track.segments[track.segmentCount << 2] = first;
                                track.segments[(track.segmentCount << 2) + 1] = second;
                                track.segments[(track.segmentCount << 2) + 2] = third;
                                track.segments[(track.segmentCount << 2) + 3] = fourth;
                                ++track.segmentCount;
                            }
                        }

                        final int entryTotal = in.readUnsignedByte();
                        track.allocEntries(entryTotal);
                        for (int s = 0; s < entryTotal; s++) {
                            // Nine shorts and a boolean are read for every entry whether or not it
                            // is kept, keeping the stream aligned.
                            final short tileKey = in.readShort();
                            final short slot2 = in.readShort();
                            final short slot3 = in.readShort();
                            final short slot4 = in.readShort();
                            final short slot5 = in.readShort();
                            final short slot6 = in.readShort();
                            final short slot7 = in.readShort();
                            final short slot8 = in.readShort();
                            // The boolean becomes 0 or 1 and goes into slot 1, while slot 0 takes
                            // the remapped tile.
                            final int flag = in.readBoolean() ? 1 : 0;
                            final short tile = Tables.tileIndexMap[tileKey];

                            // Entries are stored ten shorts each; the last slot starts at -1
                            if (track.spriteCount < (track.keys.length / 10)) {
                                track.keys[track.spriteCount * 10] = tile;
                                track.keys[track.spriteCount * 10 + 1] = (short) flag;
                                track.keys[track.spriteCount * 10 + 2] = slot2;
                                track.keys[track.spriteCount * 10 + 3] = slot3;
                                track.keys[track.spriteCount * 10 + 4] = slot4;
                                track.keys[track.spriteCount * 10 + 5] = slot5;
                                track.keys[track.spriteCount * 10 + 6] = slot6;
                                track.keys[track.spriteCount * 10 + 7] = slot7;
                                track.keys[track.spriteCount * 10 + 8] = slot8;
                                track.keys[track.spriteCount * 10 + 9] = -1;
                                ++track.spriteCount;
                            }
                        }

                        final int pointTotal = in.readUnsignedByte();
                        track.allocPoints(pointTotal);
                        for (int s = 0; s < pointTotal; s++) {
                            // Each point is an unsigned mode byte, four shorts and an int, stored
                            // six slots to a record in fades.
                            final int mode = in.readUnsignedByte();
                            final short first = in.readShort();
                            final short second = in.readShort();
                            final short third = in.readShort();
                            final short fourth = in.readShort();
                            final int value = in.readInt();

                            if (track.fadeCount < (track.fades.length / 6)) {
                                track.fades[track.fadeCount * 6] = mode;
                                track.fades[track.fadeCount * 6 + 1] = first;
                                track.fades[track.fadeCount * 6 + 2] = second;
                                track.fades[track.fadeCount * 6 + 3] = third;
                                track.fades[track.fadeCount * 6 + 4] = fourth;
                                track.fades[track.fadeCount * 6 + 5] = value;
                                ++track.fadeCount;
                            }
                        }

                        // A signed count; zero or a negative value makes the loop below run no
                        // times.
                        final byte linkTotal = in.readByte();
                        track.allocLinks(linkTotal);
                        for (int s = 0; s < linkTotal; s++) {
                            final short linkKey = in.readShort();
                            final short linkValue = in.readShort();
                            final short link = Tables.emptyTable[linkKey];

                            if (track.eventCount < (track.events.length / 3)) {
                                track.events[track.eventCount * 3] = link;
                                track.events[track.eventCount * 3 + 1] = linkValue;
                                // Slot 2 of each event record starts at -1 and is not read from
                                // the stream.
                                track.events[track.eventCount * 3 + 2] = -1;
                                ++track.eventCount;
                            }
                        }

                        // The track is added only while the route has room, and trackCount grows
                        // with each track added.
                        final Route group = this.routes[g];
                        if (group.trackCount < group.tracks.length) {
                            group.tracks[group.trackCount] = track;
                            ++group.trackCount;
                        }
                    }
                }
            }

            // Reached only when every read succeeds; an IOException skips the close and the rest
            // of the sections, leaving whatever was read so far in the fields.
            stream.close();
        }
        catch (IOException e) {
        }

        Game.checkpoint();
        // Set even after a swallowed IOException, so a partly read level still counts as loaded.
        return this.loaded = true;
    }

    /**
     * Records are ten shorts each; returns 0 when no area section was read.
     */
    public final int getAreaCount() {
        if (this.areas != null) {
            return this.areas.length / 10;
        }

        return 0;
    }

    /**
     * Returns the overlay flags of a cell; a cell outside the grid gives index -1 and so returns
     * 1, which has bit 0 set, like a blocked cell.
     */
    public final int getTileAt(final int cellX, final int cellY) {
        return this.valueAtIndex(this.indexOf(cellX, cellY), 1, 1);
    }

    /**
     * Above the top edge the query falls back to row 0 through getTileAt, below the bottom edge it
     * returns fallback, and a column off the left or right edge gives index -1 and so returns 0.
     */
    private int getTileOr(final int cellX, final int cellY, final int fallback) {
        if (cellY < 0) {
            return this.getTileAt(cellX, 0);
        }
        if (cellY >= this.rows) {
            return fallback;
        }
        return this.valueAtIndex(this.indexOf(cellX, cellY), 0, fallback);
    }

    /**
     * The overlay bytes are signed, so a stored 0xFF comes back as -1.
     */
    public final int valueAtIndex(final int index, final int belowRange, final int aboveRange) {
        if (index < 0) {
            return belowRange;
        }
        if (index < this.overlayTiles.length) {
            return this.overlayTiles[index];
        }
        return aboveRange;
    }

    /**
     * Writes outside the grid are ignored, and only the low 8 bits of value are kept.
     */
    public final void setTileValue(final int index, final int value) {
        if (index >= 0 && index < this.columns * this.rows) {
            this.overlayTiles[index] = (byte) value;
        }
    }

    /**
     * Reads slot 4 of a seven-short trigger record, which load sets to 0, so it is true only once
     * something stores exactly 1 there.
     */
    public final boolean isTriggered(final int index) {
        if (this.triggers[index * 7 + 4] == 1) {
            return true;
        }
        return false;
    }

    /**
     * i picks the group and j the pair; j << 1 gives the offset of that pair's first short.
     */
    public final int getPair(final int i, final int j) {
        return this.pairTable[i][j << 1];
    }

    /**
     * Samples the left and right edges every 8 pixels down, with rows below zero clamped to 0,
     * then the two bottom corners, and is true if any sampled cell has bit 0 set. With posY 0 and
     * height 20 it checks rows 0, 0 and 1, then row 1 again at endY 20.
     */
    public final boolean isBlockedArea(final int posX, final int posY, final int width, final int height, final int mask) {
        final int endX = posX + width;
        final int endY = posY + height;
        for (int y = posY; y < endY; y += 8) {
            final int row = Math.max(y >> 4, 0);
            if (((this.getTileAt(endX >> 4, row) | this.getTileAt(posX >> 4, row)) & 1) != 0x0) {
                return true;
            }
        }
        if (((this.getTileAt(endX >> 4, endY >> 4) | this.getTileAt(posX >> 4, endY >> 4)) & 1) != 0x0) {
            return true;
        }
        return false;
    }

    /**
     * Samples only the row that holds the bottom edge, stepping left from endX by 4 pixels and
     * then testing x, and is true if a cell has bit 0 or bit 2 set (mask 5). A bottom edge below
     * the grid uses fallback 0, so it is not blocked.
     */
    public final boolean isBlockedVertical(final int x, final int y, final int w, final int h) {
        final int endX = x + w;
        final int endY = y + h;
        for (int i = endX; i > x; i -= 4) {
            if ((this.getTileOr(i >> 4, endY >> 4, 0) & 0x5) != 0x0) {
                return true;
            }
        }
        if ((this.getTileOr(x >> 4, endY >> 4, 0) & 0x5) != 0x0) {
            return true;
        }
        return false;
    }

    /**
     * Samples only the row that holds y, stepping right from x by 8 pixels and then testing endX,
     * and checks bit 0; rows below the grid use fallback 1 and so count as blocked.
     */
    public final boolean isBlockedHorizontal(final int x, final int y, final int w, final int h) {
        final int endX = x + w;
        for (int i = x; i < endX; i += 0x8) {
            if ((this.getTileOr(i >> 4, y >> 4, 1) & 0x1) != 0x0) {
                return true;
            }
        }
        if ((this.getTileOr(endX >> 4, y >> 4, 1) & 0x1) != 0x0) {
            return true;
        }
        return false;
    }

    /**
     * Draws a w by h pixel window of the base layer, whose top-left map pixel is (x, y), at screen
     * position (screenX, screenY). The window is cut into a clipped first column and row, whole
     * 16-pixel cells, and a clipped last column and row. For x = 37 and w = 50: offsetX 5,
     * firstColWidth 11, fullCols (50 - 11) >> 4 = 2, lastColWidth 39 & 15 = 7, and 11 + 32 + 7 =
     * 50.
     */
    public final void paintTiles(final ClipPainter painter, final int x, final int y, final int screenX, int screenY, final int w, final int h) {
        int fullRows = 0x0;
        int fullCols = 0x0;
        int lastRowHeight = 0x0;
        int lastColWidth = 0x0;
        final int offsetX = x & 0xF;
        final int offsetY = y & 0xF;
        int firstColWidth = 0x0;
        if (offsetX > 0) {
            firstColWidth = 0x10 - offsetX;
        }
        int firstRowHeight = 0x0;
        if (offsetY > 0) {
            firstRowHeight = 0x10 - offsetY;
        }
        // When the window is narrower than the clipped first cell it is drawn from that cell
        // alone, so fullCols and lastColWidth stay 0.
        if (firstColWidth > w) {
            firstColWidth = w;
        }
        else {
            fullCols = (w - firstColWidth) >> 4;
            lastColWidth = ((w - firstColWidth) & 0xF);
        }
        if (firstRowHeight > h) {
            firstRowHeight = h;
        }
        else {
            fullRows = (h - firstRowHeight) >> 4;
            lastRowHeight = ((h - firstRowHeight) & 0xF);
        }
        // Index of the cell under the top-left corner; each later row starts columns further on.
        int rowStart = (y >> 4) * this.columns + (x >> 4);
        final int startX = screenX;
        // Once the index passes the last cell, drawing stops at once and the rest of the window
        // stays undrawn.
        final int lastIndex = this.baseTiles.length - 1;
        final byte[] baseTiles = this.baseTiles;
        final Model imageSource = this.imageSource;
        int index = rowStart;
        int cellX = startX;
        // Partial top row
        if (firstRowHeight > 0) {
            if (firstColWidth > 0) {
                if (index >= 0) {
                    if (index > lastIndex) {
                        return;
                    }
                    // The atlas is eight tiles wide: tile & 7 picks the column and tile >> 3 the
                    // row, each times 16, so tile 19 comes from (48, 32) before the clip offset is
                    // added.
                    final int tile = baseTiles[index++] & 0xFF;
                    painter.drawModel(imageSource, offsetX + ((tile & 0x7) << 4), offsetY + ((tile >> 3) << 4), firstColWidth, firstRowHeight, 0x0, startX, screenY, false);
                }
                cellX += firstColWidth;
            }
            for (int i = 0, j = fullCols; i < j; ++i) {
                // A negative index skips the cell and is not incremented, so the rest of that row
                // is skipped too while cellX still moves on.
                if (index >= 0) {
                    if (index > lastIndex) {
                        return;
                    }
                    final int tile = baseTiles[index++] & 0xFF;
                    painter.drawModel(imageSource, (tile & 0x7) << 4, offsetY + ((tile >> 3) << 4), 0x10, firstRowHeight, 0x0, cellX, screenY, false);
                }
                cellX += 0x10;
            }
            if (lastColWidth > 0 && index >= 0) {
                if (index > lastIndex) {
                    return;
                }
                // The last clipped column does not advance index, since the next row starts again
                // from rowStart.
                final int tile = baseTiles[index] & 0xFF;
                painter.drawModel(imageSource, (tile & 0x7) << 4, offsetY + ((tile >> 3) << 4), lastColWidth, firstRowHeight, 0x0, cellX, screenY, false);
            }
            screenY += firstRowHeight;
            index = (rowStart += this.columns);
        }
        // Full rows
        for (int row = 0; row < fullRows; ++row) {
            cellX = startX;
            if (firstColWidth > 0) {
                if (index >= 0) {
                    if (index > lastIndex) {
                        return;
                    }
                    final int tile = baseTiles[index++] & 0xFF;
                    painter.drawModel(imageSource, offsetX + ((tile & 0x7) << 4), (tile >> 3) << 4, firstColWidth, 0x10, 0x0, cellX, screenY, false);
                }
                cellX += firstColWidth;
            }
            for (int col = 0, j = fullCols; col < j; ++col) {
                if (index >= 0) {
                    if (index > lastIndex) {
                        return;
                    }
                    final int tile = baseTiles[index++] & 0xFF;
                    painter.drawModel(imageSource, (tile & 0x7) << 4, (tile >> 3) << 4, 0x10, 0x10, 0x0, cellX, screenY, false);
                }
                cellX += 0x10;
            }
            if (lastColWidth > 0 && index >= 0) {
                if (index > lastIndex) {
                    return;
                }
                final int tile = baseTiles[index] & 0xFF;
                painter.drawModel(imageSource, (tile & 0x7) << 4, (tile >> 3) << 4, lastColWidth, 0x10, 0x0, cellX, screenY, false);
            }
            screenY += 0x10;
            index = (rowStart += this.columns);
        }
        // Partial bottom row
        if (lastRowHeight > 0) {
            cellX = startX;
            if (firstColWidth > 0) {
                if (index >= 0) {
                    if (index > lastIndex) {
                        return;
                    }
                    final int tile = baseTiles[index++] & 0xFF;
                    painter.drawModel(imageSource, offsetX + ((tile & 0x7) << 4), (tile >> 3) << 4, firstColWidth, lastRowHeight, 0x0, startX, screenY, false);
                }
                cellX += firstColWidth;
            }
            for (int col = 0, j = fullCols; col < j; ++col) {
                if (index >= 0) {
                    if (index > lastIndex) {
                        return;
                    }
                    final int tile = baseTiles[index++] & 0xFF;
                    painter.drawModel(imageSource, (tile & 0x7) << 4, (tile >> 3) << 4, 0x10, lastRowHeight, 0x0, cellX, screenY, false);
                }
                cellX += 0x10;
            }
            if (lastColWidth > 0 && index >= 0) {
                if (index > lastIndex) {
                    return;
                }
                final int tile = baseTiles[index] & 0xFF;
                painter.drawModel(imageSource, (tile & 0x7) << 4, (tile >> 3) << 4, lastColWidth, lastRowHeight, 0x0, cellX, screenY, false);
            }
        }
    }
}
