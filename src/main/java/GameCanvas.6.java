import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public Game game;
    public int state;
    public boolean dirty = false;
    public boolean paused;
    public boolean active;
    public boolean active2;
    public int fillState;
    public boolean dialogOpen;
    public static Graphics graphics;
    public boolean confirmed;
    public int selectedIndex = 0;
    public int holdCount;
    public int loopCount;
    public int nodeCount;
    public int softkeyFont;
    public int mainFont;
    public int anchor;
    public int lineHeight;
    public long lastTickTime;
    public short cellFlags[] = new short[512];
    public int screenWidth = getWidth();
    public int screenHeight = getHeight();
    public Image image;
    public static long globalTickBase = 0L;
    public int cursorIndex = 2;
    public int volume = 30;
    public int lastKey = -1;
    public int offset;
    public VolumeControl volumeControl;
    public int pauseTicks = 0;
    public int leftoverCount;
    public int flowDuration;
    public int columnIndex2 = 0;
    public byte[] dataBuffer;
    public Image iconImage;
    public String[][] itemTexts;
    public int itemColors[][];
    public int cursorX;
    public int cursorY;
    public String levelName;
    public int columnWidths[];
    public int xPositions[];
    public String currentName;
    public byte difficulty = 1;
    public int highlightIndex;
    public boolean busy = false;
    public int menuLeft;
    public int colCount;
    public int menuWidth;
    public int colOffset;
    public int gridWidth;
    public int gridHeight;
    public int cellSize;
    public String[] menuLabels = null;
    public byte[] pipesLogic = null;
    public int fontSprite;
    public int buttonSprite;
    public int flowPattern[];
    public int flowPatternDouble[];
    public int durations[];
    public int rightFlow[];
    public int bgIndex;
    public int boardColumns;
    public int boardRows;
    public int boardOriginX;
    public int boardOriginY;
    public int startCol;
    public int startRow;
    public byte channelFlags;
    public int channelCount;
    public int channelMax;
    public byte endDirection;
    public boolean hasExtraPipe;
    public int bpmValue;
    public int barCount;
    public int barIndex;
    public int lastCol;
    public int lastRow;
    public long deadline = -1L;
    public int eventIndex;
    public int eventCount;
    public int bonusCol;
    public int bonusRow;
    public byte flowUp[];
    public byte[] cellFlags2;
    public int channelMap[][];
    public int cipherPos;
    public int cipherMode;
    public int levelNumber;
    public long nowTime;
    public long elapsedE;
    public long elapsedF;
    public long durationTime;
    public int counterF;
    public int counterG;
    public int counterH;
    public int counterI;
    public boolean fullRedraw;
    public int bottomInset;
    public int apFontId;
    public boolean infoFlag = false;
    public boolean codeFlags[];
    public int frameSets[][][];
    public byte frameTables[][];
    public int columnIndex = 0;

    /**
     * highlightIndex, the width of sprite frame 36, is the margin unit. The width starts at screen
     * width minus three margins and grows to fit the widest wrapped line plus two margins. The
     * height is the line count times lineHeight plus one margin, and at least two margins.
     */
    public final void layoutMenu(String[] labels) {
        if (cipherPos != 0)
            queueSelection(15, 0);
        highlightIndex = readSpriteY(dataBuffer, 36);
        playMenuSound(2);
        menuWidth = screenWidth - highlightIndex * 3;
        menuLabels = wrapLines(labels, menuWidth);
        for (int i = 0; i < menuLabels.length; i++) {
            int width = measureText(menuLabels[i]) + (highlightIndex << 1);
            if (menuWidth < width)
                menuWidth = width;
        }
        colOffset = menuLabels.length * lineHeight + highlightIndex;
        if (colOffset < highlightIndex * 2)
            colOffset = highlightIndex * 2;
        menuLeft = highlightIndex;
        // The box bottom, colCount + colOffset, always lands 8 pixels below bottomInset.
        colCount = bottomInset - colOffset + 8;
        gridWidth = menuLeft + highlightIndex + 4;
        gridHeight = colCount + colOffset - highlightIndex;
        cellSize = 41;
        // busy makes drawMenu paint this layout once; drawMenu clears it.
        busy = true;
    }

    public final void drawMenu() {
        if (!busy) return;
        setClipRegion(menuLeft, colCount, menuWidth, colOffset);
        drawTiledBackground(menuLeft, colCount, menuWidth, colOffset, 36);
        playMenuSound(5);
        drawLines(menuLabels, 0, 0, anchor, 10);
        drawSpriteClipped(iconImage, gridWidth, gridHeight, cellSize, dataBuffer, 9, menuLeft, colCount, menuWidth, colOffset);
        busy = false;
    }

    /**
     * Nine-slice fill: index is the centre frame, ±1 gives the left/right column and ±3 the
     * top/bottom row. The last column and row are pinned to the far edge and overlap the previous
     * tile when w or h is not a multiple of the tile size. A single column or row uses only the
     * first-column or first-row frames. A w or h of 0 draws nothing.
     */
    public final void drawTiledBackground(int x, int y, int w, int h, int index) {
        int tileW = readSpriteY(dataBuffer, index);
        int tileH = readSpriteSize(dataBuffer, index);
        int cols = (w + tileW - 1) / tileW;
        int rows = (h + tileH - 1) / tileH;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                int dx = scaleValue(col, cols, w);
                int dy = scaleValue(row, rows, h);
                int frame = index;
                if (col == 0) {
                    frame--;
                } else if (col == cols - 1) {
                    frame++;
                    dx = w - tileW;
                }
                if (row == 0) {
                    frame -= 3;
                } else if (row == rows - 1) {
                    frame += 3;
                    dy = h - tileH;
                }
                drawSprite(iconImage, x + dx, y + dy, frame, dataBuffer);
            }
        }
    }

    public final void loadFonts() {
        mainFont = loadSprite("font", mainFont);
        mainFont = loadSprite("font", mainFont);
        softkeyFont = loadSprite("fontSoftkey", softkeyFont);
    }

    public final void loadLevelResources() {
        System.gc();
        if (pipesLogic == null) pipesLogic = loadBytes("pipesLogic.bin");
        int variant = 4;
        switch (columnIndex) {
            case 0:
                variant = (levelNumber - 1) / 5;
                break;
            case 1:
                variant = 4;
                break;
            case 2:
                variant = 5;
                break;
            case 3:
                variant = 6;
                break;
        }
        String suffix = Integer.toString(variant);
        if (columnIndex == 3) suffix = "c";
        String tubeName = "tubos";
        if (columnIndex == 3) tubeName = tubeName + "c";
        fontSprite = loadSprite(tubeName, fontSprite);
        buttonSprite = loadSprite("agua", buttonSprite);
        codeFlags[buttonSprite] = true;
        bgIndex = loadSprite("fondo" + suffix, bgIndex);
        if (columnIndex == 3) {
            flowPattern = frameSets[buttonSprite][2];
            selectFrameSet(apFontId, 1);
        } else if (columnIndex == 0 && (levelNumber - 1) / 5 == 2) {
            flowPattern = frameSets[buttonSprite][3];
            selectFrameSet(apFontId, 2);
        } else {
            flowPattern = frameSets[buttonSprite][1];
            selectFrameSet(apFontId, 0);
        }
        rightFlow = frameSets[buttonSprite][0];
        // durations is a separate 16-entry copy put in place of frame set 1, so shifting it leaves
        // flowPattern unchanged. rightFlow (set 0) is rewritten in place.
        frameSets[buttonSprite][1] = durations = new int[16];
        System.arraycopy(flowPattern, 0, durations, 0, 16);
        // Holds two forward copies of flowPattern[1..15] at 15-44 and two reversed copies at
        // 60-89. A 15-entry window starting at 15+offset or 75-offset, for offset 0-14, is
        // therefore a rotation of the pattern.
        flowPatternDouble = new int[112];
        System.arraycopy(flowPattern, 1, flowPatternDouble, 15, 15);
        System.arraycopy(flowPattern, 1, flowPatternDouble, 30, 15);
        for (int k = 0; k < 15; k++) {
            flowPatternDouble[74 - k] = flowPattern[1 + k];
            flowPatternDouble[89 - k] = flowPattern[1 + k];
        }
    }

    /**
     * Directions are 0 up, 1 down, 2 right, 3 left, so XOR 1 gives the opposite side. The two
     * shifts read the 2-bit exit stored at bit 2*(shift^1); shift 2, for example, reads bits 6-7.
     * An exit back out of the entry side means there is no way through, and 4 is returned.
     */
    public final byte decodeTile(int raw, byte shift) {
        int tile = pipesLogic[raw] & 0xff;
        byte shiftBits = (byte) (shift ^ 1);
        int s1 = tile >> shiftBits;
        int s2 = s1 >> shiftBits;
        int result = s2 & 3;
        if (result == shiftBits) result = 4;
        return (byte) result;
    }

    /**
     * Codes below 24 use the frame of the same number, and 24-39 reuse frames 8-23. Codes 40 and
     * up come from the background sprite starting at frame 6, so 40 gives 6.
     */
    public final void drawPipeTile(int x, int y, int tile) {
        if (tile < 40)
            drawSpriteFrame(fontSprite, tile < 24 ? tile : tile - 16, x, y);
        else
            drawSpriteFrame(bgIndex, tile - 40 + 6, x, y);
    }

    /**
     * Codes 8-23 get background frame 1 and all others frame 0.
     */
    public final void drawBackgroundTile(int x, int y, int tile) {
        drawSpriteFrame(bgIndex, tile < 24 && tile >= 8 ? 1 : 0, x, y);
    }

    /**
     * Only entries 1-15 of each table are rewritten; entry 0 keeps its loaded value.
     */
    public final void shiftFlow(int delay, boolean reverse) {
        int offset = delay % 15;
        if (!reverse) {
            System.arraycopy(flowPatternDouble, 15 + offset, durations, 1, 15);
            System.arraycopy(flowPatternDouble, 75 - offset, rightFlow, 1, 15);
        } else {
            System.arraycopy(flowPatternDouble, offset, durations, 1, 15);
            System.arraycopy(flowPatternDouble, 90 - offset, rightFlow, 1, 15);
        }
        evictCachedImages(buttonSprite);
    }

    public final boolean isSpecialTile(int tile) {
        return tile >= 24;
    }

    /**
     * The result is used as a divisor, and updateFlow calls this only when durationTime is
     * nonzero.
     */
    public final int getFlowDelay(int tile) {
        int delay = (int) durationTime;
        if (isBridgeTile(tile)) delay <<= 2;
        return delay;
    }

    /**
     * Codes 25-39 are lowered by 16, so both 20-23 and 36-39 count as bridges; code 24 stays as it
     * is.
     */
    public final boolean isBridgeTile(int tile) {
        if (tile > 24) tile -= 16;
        return tile >= 20 && tile <= 23;
    }

    public final boolean isStraightTile(int tile) {
        return tile >= 4 && tile <= 7;
    }

    public final void resetLevel() {
        loadLevel();
    }

    /**
     * The arrays are sized only while they are null, so releaseLevel must run before a level with
     * other dimensions is loaded.
     */
    public final void loadLevelHeader() {
        loadSpriteData("lv");
        byte[] header = getFrameBytes(0);
        boardColumns = header[0];
        boardRows = header[1];
        if (channelMap == null) channelMap = new int[boardColumns][boardRows];
        if (flowUp == null) flowUp = new byte[boardRows];
        if (cellFlags2 == null) cellFlags2 = new byte[boardColumns];
        // Tiles are 10 px. With width 176 and 12 columns, (176 - 100) >> 1 = 38, plus 5 gives 43.
        // The subtraction binds tighter than the shift.
        boardOriginX = (screenWidth - (boardColumns - 2) * 10 >> 1) + 5;
        boardOriginY = screenHeight - boardRows * 10 >> 1;
        boardOriginY += 6;
    }

    public final void releaseLevel() {
        channelMap = (int[][]) null;
        flowUp = null;
        cellFlags2 = null;
    }

    /**
     * Wrap-enabled columns (levelNumber >> 2) and rows (the rest of levelNumber >> 1) grow with
     * the level; level 10 gives 2 and 3. Any count above the board size moves to the other axis
     * and is capped there.
     */
    public final void placeRandomPipes() {
        int half;
        int cols = (half = levelNumber >> 1) >> 1;
        int rows = (half >> 1) + (half & 1);
        if (cols > boardColumns) {
            rows += cols - boardColumns;
            cols = boardColumns;
        }
        if (rows > boardRows) {
            cols += rows - boardRows;
            rows = boardRows;
            if (cols > boardColumns) cols = boardColumns;
        }
        // A random pick retries until it finds a free index, which always ends because fewer
        // indices are requested than exist. A full count is marked in order.
        for (int k = 0; k < cols; k++) {
            int idx;
            if (cols >= boardColumns) {
                idx = k;
            } else {
                do {
                    idx = nextRandom() % boardColumns;
                } while (cellFlags2[idx] != 0);
            }
            cellFlags2[idx] = 1;
        }
        for (int k = 0; k < rows; k++) {
            int idx;
            if (rows >= boardRows) {
                idx = k;
            } else {
                do {
                    idx = nextRandom() % boardRows;
                } while (flowUp[idx] != 0);
            }
            flowUp[idx] = 1;
        }
        channelFlags = (byte) (nextRandom() % 4);
        // The start cell is kept off the outer ring, in the range 1 to boardColumns-2.
        lastCol = nextRandom() % (boardColumns - 2) + 1;
        startCol = lastCol;
        lastRow = nextRandom() % (boardRows - 2) + 1;
        startRow = lastRow;
        this.barCount = -1;
        this.barIndex = -1;
        this.channelCount = -1;
        setTile(lastCol, lastRow, channelFlags);
        hasExtraPipe = true;
        if (hasExtraPipe) {
            bpmValue = (byte) (nextRandom() % 4);
            // The second endpoint must differ from the start by at least two in both column and
            // row. The loop only ends if the board has such a cell.
            do {
                this.barCount = nextRandom() % (boardColumns - 2) + 1;
                this.barIndex = nextRandom() % (boardRows - 2) + 1;
            } while (this.barCount == lastCol || this.barIndex == lastRow || this.barCount == lastCol + 1 || this.barIndex == lastRow + 1 || this.barCount == lastCol - 1 || this.barIndex == lastRow - 1);
            setTile(this.barCount, this.barIndex, bpmValue + 4);
        }
    }

    /**
     * The record index is 5*(levelNumber-1)+i: 0 is the header, 1 the per-column flags, 2 the
     * per-row flags and 3 the cell grid. In mode 0, level 3 record 1 is 10+1+280 = 291. Mode 2
     * always gets null and so a random board.
     */
    public final byte[] readLevelData(int i) {
        if (levelNumber < 1 || i < 0 || i >= 5) return null;
        int index = 5 * (levelNumber - 1) + i;
        switch (columnIndex) {
            case 0:
                if (levelNumber > 20) return null;
                index += 280;
                break;
            case 1:
                if (levelNumber > 20) return null;
                index += 180;
                break;
            case 2:
                return null;
            case 3:
                if (levelNumber > 36) return null;
                break;
        }
        loadSpriteData("lv");
        return getFrameBytes(index);
    }

    /**
     * Every cell starts as code 31 and marked, and the grid bytes are read row by row. Codes 40
     * and up are not stored; 52 and 53 only record positions.
     */
    public final void loadLevel() {
        byte[] data = readLevelData(3);
        hasExtraPipe = false;
        this.bonusRow = -1;
        this.bonusCol = -1;
        this.eventCount = -1;
        this.eventIndex = -1;
        this.deadline = -1;
        int pos = 0;
        for (int y = 0; y < boardRows; y++) {
            for (int x = 0; x < boardColumns; x++) {
                channelMap[x][y] = 256;
                setTile(x, y, 31);
                if (data != null) {
                    int cell;
                    if ((cell = data[pos++] & 0xff) < 40) {
                        setTile(x, y, cell);
                        if (cell < 8) {
                            if (cell < 4) {
                                // Codes 0-3 are the source and hold its direction. Codes 4-7 are
                                // the second endpoint, whose direction is stored flipped with ^1.
                                channelFlags = (byte) (cell & 3);
                                lastCol = x;
                                startCol = x;
                                lastRow = y;
                                startRow = y;
                                this.channelCount = -1;
                            } else {
                                hasExtraPipe = true;
                                bpmValue = (byte) (cell & 3) ^ 1;
                                this.barCount = x;
                                this.barIndex = y;
                            }
                        }
                    } else {
                        if (cell == 52) {
                            this.eventIndex = x;
                            this.eventCount = y;
                        }
                        if (cell == 53) {
                            this.bonusCol = x;
                            this.bonusRow = y;
                        }
                    }
                }
            }
        }
        // Without level data the wrap flags are cleared first, because placeRandomPipes only sets
        // them.
        if (data == null) {
            for (int y = 0; y < boardRows; y++) {
                flowUp[y] = 0;
            }
            for (int y = 0; y < boardColumns; y++) {
                cellFlags2[y] = 0;
            }
        } else {
            cellFlags2 = readLevelData(1);
            flowUp = readLevelData(2);
            byte[] levelHeader = readLevelData(0);
            // Header byte 2 seeds both counters, and byte 3 is in seconds, stored as milliseconds.
            counterG = counterF = levelHeader[2];
            elapsedF = levelHeader[3] * 1000;
        }
        if (data == null) {
            placeRandomPipes();
        }
    }

    /**
     * Each channelMap cell packs several fields: bits 0-5 hold the tile code, 0x40/0x80 the flow
     * edges (vertical/horizontal), 0x100 the redraw mark, 0x600 the head links, bits 11-12 the
     * first flow direction and bits 13-14 the second. Setting a tile wipes every other field and
     * marks the cell.
     */
    public final void setTile(int col, int row, int value) {
        channelMap[col][row] = (short) ((value & 0x3f) | 0x100);
    }

    public final int getTile(int col, int row) {
        int cell;
        return (cell = channelMap[col][row]) & 0x3f;
    }

    public final void setTileFlag(int col, int row, boolean flag) {
        int raw;
        int updated = raw = channelMap[col][row] & ~0x100;
        channelMap[col][row] = updated | (flag ? 256 : 0);
    }

    public final void setAreaFlag(int col, int row, boolean flag) {
        for (int dx = -1; dx < 2; dx++) {
            for (int dy = -1; dy < 2; dy++) {
                if (col + dx >= 0 && row + dy >= 0 && col + dx < boardColumns && row + dy < boardRows)
                    setTileFlag(col + dx, row + dy, flag);
            }
        }
    }

    public final boolean isTileMarked(int col, int row) {
        return (channelMap[col][row] & 0x100) != 0;
    }

    public final void setTileEdges(int col, int row, int edges) {
        channelMap[col][row] = channelMap[col][row] & ~0xc0 | edges & 0xc0 | 0x100;
    }

    public final int getTileEdges(int col, int row) {
        return channelMap[col][row] & 0xc0;
    }

    public final void setTileLinks(int col, int row, int links) {
        channelMap[col][row] = channelMap[col][row] & ~0x600 | links & 0x600 | 0x100;
    }

    public final int getTileLinks(int col, int row) {
        return channelMap[col][row] & 0x600;
    }

    public final int getTileFlowDir(int col, int row) {
        return (channelMap[col][row] & 0x1800) >> 11;
    }

    public final void setTileFlowDir(int col, int row, int dir) {
        // Unlike the edge and link setters, the flow-direction setters do not mark the cell.
        channelMap[col][row] = channelMap[col][row] & ~0x1800 | (dir & 3) << 11;
    }

    public final int getTileFlowState(int col, int row) {
        return (channelMap[col][row] & 0x6000) >> 13;
    }

    public final void setTileFlowState(int col, int row, int state) {
        channelMap[col][row] = channelMap[col][row] & ~0x6000 | (state & 3) << 13;
    }

    /**
     * Returns the exit direction for entering (col,row) while heading dir, or 4 when blocked. An
     * off-board column wraps only when flowUp is set for that row, and an off-board row only when
     * cellFlags2 is set for that column. Codes below 4 never pass flow.
     */
    public final byte getNeighborTile(int col, int row, byte dir) {
        if (col < 0 || col >= boardColumns) {
            if (flowUp[row] == 0) return 4;
            col = (col + boardColumns) % boardColumns;
        }
        if (row < 0 || row >= boardRows) {
            if (cellFlags2[col] == 0) return 4;
            row = (row + boardRows) % boardRows;
        }
        int tile;
        if ((tile = getTile(col, row)) < 4) return 4;
        return decodeTile(tile, dir);
    }

    /**
     * Uses the same wrap rules as getNeighborTile. A blocked cell can still be entered when its
     * code is 24 or more and it has no flow edge yet. The source cell can never be entered.
     */
    public final boolean canFlowInto(int col, int row) {
        if (col < 0 || col >= boardColumns) {
            if (flowUp[row] == 0) return false;
            col = (col + boardColumns) % boardColumns;
        }
        if (row < 0 || row >= boardRows) {
            if (cellFlags2[col] == 0) return false;
            row = (row + boardRows) % boardRows;
        }
        if (getNeighborTile(col, row, endDirection) == 4 && (getTile(col, row) < 24 || getTileEdges(col, row) != 0))
            return false;
        if (col == lastCol && row == lastRow) return false;
        return true;
    }

    /**
     * Fills (col,row) and moves startCol/startRow one step along the exit. Returns false when the
     * flow stops: blocked, on a straight tile (codes 4-7), or with no passable neighbour. While
     * counterH is not positive, dir is kept without decoding.
     */
    public final boolean advanceFlow(int col, int row, byte dir) {
        byte nextDir = dir;
        int tile = getTile(col, row);
        if (this.counterH > 0) nextDir = getNeighborTile(col, row, dir);
        if (nextDir != 4) {
            int edges = getTileEdges(col, row);
            int flagBits;
            if (tile == 14 || tile == 30) {
                if (edges != 0) this.cipherMode++;
                // Crossing tiles 14 and 30 fill one axis per pass: bit 6 for vertical exits (0,1),
                // bit 7 for horizontal (2,3). A pass through an already filled crossing counts in
                // cipherMode. Other tiles get both bits (192) at once.
                flagBits = edges | 1 << (nextDir >> 1) + 6;
            } else flagBits = 192;
            // The first pass stores its direction in the flow-dir field and a second pass in the
            // flow-state field, so redrawTileFlow can draw both.
            if (getTileEdges(col, row) == 0) setTileFlowDir(col, row, dir);
            else setTileFlowState(col, row, dir);
            setTileEdges(col, row, flagBits);
            if (nextDir != 4 && isStraightTile(getTile(col, row))) return false;
            if (nextDir != 4) {
                this.startCol = col;
                this.startRow = row;
                channelFlags = nextDir;
                switch (channelFlags) {
                    case 0:
                        if (getNeighborTile(this.startCol, this.startRow - 1, channelFlags) != 4) {
                            this.startRow--;
                            this.startRow = (this.startRow + boardRows) % boardRows;
                            return true;
                        }
                        break;
                    case 1:
                        if (getNeighborTile(this.startCol, this.startRow + 1, channelFlags) != 4) {
                            this.startRow++;
                            this.startRow = (this.startRow + boardRows) % boardRows;
                            return true;
                        }
                        break;
                    case 2:
                        if (getNeighborTile(this.startCol + 1, this.startRow, channelFlags) != 4) {
                            this.startCol++;
                            this.startCol = (this.startCol + boardColumns) % boardColumns;
                            return true;
                        }
                        break;
                    case 3:
                        if (getNeighborTile(this.startCol - 1, this.startRow, channelFlags) != 4) {
                            this.startCol--;
                            this.startCol = (this.startCol + boardColumns) % boardColumns;
                            return true;
                        }
                        break;
                }
            }
        }
        return false;
    }

    /**
     * Walks the head (channelCount/channelMax) the same way as advanceFlow, but uses link bits
     * 9-10 (1536 = both) and checks the next step with canFlowInto. The source cell keeps dir
     * without decoding.
     */
    public final boolean advanceHead(int col, int row, byte dir) {
        byte nextDir = dir;
        int tile = getTile(col, row);
        if (col != lastCol || row != lastRow) nextDir = getNeighborTile(col, row, dir);
        if (nextDir != 4) {
            int links = getTileLinks(col, row);
            int newLinks;
            if (tile == 14 || tile == 30) newLinks = links | 1 << (nextDir >> 1) + 9;
            else newLinks = 1536;
            setTileLinks(col, row, newLinks);
            // counterI counts head steps through codes 8 and up.
            if (tile >= 8) this.counterI++;
            infoFlag = true;
            if (nextDir != 4 && isStraightTile(getTile(col, row))) return false;
            if (nextDir != 4) {
                this.channelCount = col;
                this.channelMax = row;
                endDirection = nextDir;
                switch (endDirection) {
                    case 0:
                        if (canFlowInto(this.channelCount, this.channelMax - 1)) {
                            this.channelMax--;
                            this.channelMax = (this.channelMax + boardRows) % boardRows;
                            return true;
                        }
                        break;
                    case 1:
                        if (canFlowInto(this.channelCount, this.channelMax + 1)) {
                            this.channelMax++;
                            this.channelMax = (this.channelMax + boardRows) % boardRows;
                            return true;
                        }
                        break;
                    case 2:
                        if (canFlowInto(this.channelCount + 1, this.channelMax)) {
                            this.channelCount++;
                            this.channelCount = (this.channelCount + boardColumns) % boardColumns;
                            return true;
                        }
                        break;
                    case 3:
                        if (canFlowInto(this.channelCount - 1, this.channelMax)) {
                            this.channelCount--;
                            this.channelCount = (this.channelCount + boardColumns) % boardColumns;
                            return true;
                        }
                        break;
                }
            }
        }
        return false;
    }

    public final boolean isFilledTile(int col, int row) {
        return isSpecialTile(getTile(col, row));
    }

    public final void drawTileAt(int col, int row, int frame, boolean flag) {
        selectFrameSet(buttonSprite, flag ? 1 : 0);
        drawSpriteFrame(buttonSprite, frame, boardOriginX + col * 10, boardOriginY + row * 10);
    }

    public final void redrawTileFlow(int col, int row) {
        int edges = getTileEdges(col, row);
        if (edges != 0) {
            int tile = getTile(col, row);
            int pattern = 0;
            int side = 0;
            // Entries from 40 on hold per-tile draw data: the high nibble is a direction (flipped
            // with ^1) and the low nibble a frame. A code with no entry falls back to frame 0 and
            // direction 0.
            if (40 + tile < pipesLogic.length) {
                byte entry = pipesLogic[40 + tile];
                side = (entry >> 4) ^ 1;
                pattern = entry & 0xf;
            }
            if (tile != 14 && tile != 30) {
                drawTileAt(col, row, pattern, getTileFlowDir(col, row) == side);
                return;
            }
            // Crossing tiles draw one frame per axis (dir >> 1), read from entry 48 plus the axis.
            // The second axis is drawn only when both edges are set.
            int dirIdx = (getTileFlowDir(col, row) & 3) ^ 1;
            drawTileAt(col, row, dirIdx >> 1, dirIdx == (pipesLogic[48 + (dirIdx >> 1)] >> 4));
            if (edges == 192) {
                int dir2 = (getTileFlowState(col, row) & 3) ^ 1;
                drawTileAt(col, row, dir2 >> 1, dir2 == (pipesLogic[48 + (dir2 >> 1)] >> 4));
            }
        }
    }

    public final void updateFlow() {
        int col = this.startCol;
        int row = this.startRow;
        // Delay counts pattern steps, 15 per tile duration. For example, with durationTime 200 and
        // 100 ms since elapsedE, 15*100/200 = 7; bridge tiles take four times as long. Adding
        // 1500, a multiple of 15, to a negative value keeps delay % 15 unchanged.
        if (durationTime != 0L) {
            int delay;
            for (delay = (int) (15L * (nowTime - elapsedE) / getFlowDelay(getTile(this.startCol, this.startRow))); delay < 0; delay += 1500) ;
            shiftFlow(delay, true);
        }
        int tile = getTile(col, row);
        int tileFlow = 0;
        int tileDir = 0;
        if (40 + tile < pipesLogic.length) {
            byte entry = pipesLogic[40 + tile];
            tileDir = (entry >> 4) ^ 1;
            tileFlow = entry & 0xf;
        }
        if (tile != 14 && tile != 30) {
            drawTileAt(col, row, tileFlow, channelFlags == tileDir);
            return;
        }
        int dirOther = (pipesLogic[48 + (channelFlags >> 1)] >> 4) ^ 1;
        drawTileAt(col, row, channelFlags >> 1, channelFlags == dirOther);
    }

    public final void drawTileState(int col, int row) {
        // Shifting the edges by 3 moves 0x40/0x80 onto 0x200/0x400, so links and edges share one
        // axis mask: 512 is vertical only and 1536 is both. Any other nonzero value layers pipe
        // frames 8 and 9 from the two frame sets.
        int bits = getTileLinks(col, row) | (getTileEdges(col, row) << 3);
        if (columnIndex != 3 && bits != 1536 && bits != 0) {
            selectFrameSet(fontSprite, 1);
            drawPipeTile(boardOriginX + col * 10, boardOriginY + row * 10, bits != 512 ? 8 : 9);
            selectFrameSet(fontSprite, 0);
            drawPipeTile(boardOriginX + col * 10, boardOriginY + row * 10, bits != 512 ? 9 : 8);
        } else {
            selectFrameSet(fontSprite, bits != 0 ? 0 : 1);
            drawPipeTile(boardOriginX + col * 10, boardOriginY + row * 10, getTile(col, row));
        }
        // The mark is cleared last, so the cell is left out of the next partial repaint.
        redrawTileFlow(col, row);
        setTileFlag(col, row, false);
    }

    public final void drawTileBase(int col, int row) {
        drawBackgroundTile(boardOriginX + col * 10, boardOriginY + row * 10, getTile(col, row));
    }

    /**
     * In both modes all bases are drawn before any state, so a neighbour's base never covers a
     * state. Unmarked cells that have flow edges still get their overlay redrawn.
     */
    public final void repaintBoard() {
        setClipRect(0, 0, screenWidth, screenHeight);
        if (fullRedraw) {
            drawBoardBorder();
            for (int row = 0; row < boardRows; row++) {
                for (int col = 0; col < boardColumns; col++) {
                    drawTileBase(col, row);
                }
            }
            for (int row = 0; row < boardRows; row++) {
                for (int col = 0; col < boardColumns; col++) {
                    drawTileState(col, row);
                }
            }
        } else {
            for (int row = 0; row < boardRows; row++) {
                for (int col = 0; col < boardColumns; col++) {
                    if (isTileMarked(col, row)) drawTileBase(col, row);
                }
            }
            for (int row = 0; row < boardRows; row++) {
                for (int col = 0; col < boardColumns; col++) {
                    if (isTileMarked(col, row)) drawTileState(col, row);
                    else if (getTileEdges(col, row) != 0) redrawTileFlow(col, row);
                }
            }
        }
        if (cipherPos == 20) updateFlow();
    }
}
