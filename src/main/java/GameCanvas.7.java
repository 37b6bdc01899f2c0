import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public Game game;
    public int canvasState;
    public long currentTime;
    public boolean paused = false;
    public boolean dialogOpen;
    public boolean soundOn;
    public boolean vibraOn;
    public boolean keyRepeat;
    public Image offscreenImage;
    public int keyAction;
    public int keyDx;
    public int keyDy;
    public int pressedKey;
    public int heldKey;
    public int keyRepeatCount;
    public int prevKeyAction;
    public int prevKeyDx;
    public int prevKeyDy;
    public int anchor;
    public int lineHeight;
    public long lastKeyTime;
    /**
     * A start offset from 0 to 15 taken from the clock, so runs differ.
     */
    public int randomSeed = (int) (System.currentTimeMillis() >> 8 & 0xfL);
    public int[] randomState = {440777937, 1385877358, -210086711, 541049956, 838251821};
    public short[] cellData = new short[512];
    public int screenWidth = getWidth();
    public int screenHeight = getHeight();
    public static long frameStart = 0L;
    public int volume = 30;
    public static long lastFrameStamp = 0L;
    public int currentTrack = -1;
    public int pendingTrack;
    public VolumeControl volumeControl;
    public int rightSoftKey;
    public int leftSoftKey;
    public byte[] resourceData;
    public Image fontImage;
    public int[][] fontMetrics;
    public int regionX;
    public int regionY;
    public int regionWidth;
    public int regionHeight;
    public int fontHeight;
    public int fontSpacing;
    public String loadedName;
    public int[] glyphOffsets;
    public int[] glyphWidths;
    public Image spriteImage;
    public int menuX;
    public int menuY;
    public int menuWidth;
    public int menuHeight;
    public int menuSelection;
    public int menuTop;
    public int menuCount;
    public int menuScroll;
    public String[] menuLines;
    public int dialogX;
    public int dialogY;
    public int dialogWidth;
    public int dialogHeight;
    public int dialogLine;
    public int dialogLineCount;
    public int dialogScroll;
    public String inputText = "";
    public String[][] texts;
    public int loadingMode;
    public boolean boardDirty = false;
    public int tileSprite;
    public int boardColumns;
    public int boardRows;
    public int boardOriginX;
    public int boardOriginY;
    public int cursorCol;
    public int cursorRow;
    public int flowCol;
    public int flowRow;
    public byte flowDirection;
    public int endMarkerFrame;
    public int flowEndCol;
    public int flowEndRow;
    public byte flowEndDirection;
    public boolean hasTarget;
    public int targetCol;
    public int targetRow;
    public int drainCol;
    public int drainRow;
    public long fuseStart = -1L;
    public int fuseCol;
    public int fuseRow;
    public int bonusCol;
    public int bonusRow;
    // per row: whether the left and right border is open
    public byte[] rowWraps;
    // per column: whether the top and bottom border is open
    public byte[] columnWraps;
    public int queueHead;
    public int queueTail;
    public byte lastPiece;
    /**
     * Ring of 16 slots, filled four at a time. Indices are masked with 15, and 31 marks an empty
     * slot.
     */
    public byte[] pieceQueue = new byte[16];
    public int queueX;
    public int queueY;
    public int sequenceIndex;
    public byte[] pieceSequence;
    public boolean queueDirty = false;
    public int gameState;
    public int score;
    public int secondaryScore;
    public int roundCounter;
    public int level;
    public long timeBase;
    public long nextAutoClear;
    public long gameTime;
    public long lastFrameTime;
    public long lastFlowStep;
    public long timeLimit;
    public long flowInterval;
    public long nextFlowStep;
    public int pipesLeft;
    public int pipesRequired;
    public int pipesFilled;
    public int previewCount;
    public int leakX;
    public int leakY;
    public int explosionX;
    public int explosionY;
    public int explosionCol;
    public int explosionRow;
    public long explosionTime;
    public boolean fullRedraw;
    public boolean plumberDirty;
    public Image backgroundImage = null;
    public int counterX;
    public int counterY;
    public int plumberSprite;
    public int plumberX;
    public int plumberY;
    public int numberFont;
    public int levelPipesSprite;
    public int apSprite;
    public int extrasSprite;
    public long savedFlowInterval;
    public String floatText;
    public int floatX;
    public int floatY;
    public int floatFrame;
    public boolean scoreDirty = false;
    public boolean counterDirty = false;
    public int endState = 0;
    public boolean playing = false;
    public int tutorialPage = 0;
    public int levelStep = 0;
    public boolean[] spriteLoaded;
    public byte[][] spriteData;
    public int gameMode = 0;

    /**
     * Open rows and columns use border tiles 48 to 51 instead of the closed ones. An exception
     * ends drawing with the border partly drawn.
     */
    public final void drawBoardBorder() {
        try {
            this.drawTile(this.boardOriginX - 10, this.boardOriginY - 10, 40);
            for (int i = 0; i < this.boardColumns; ++i) {
                this.drawTile(this.boardOriginX + 10 * i, this.boardOriginY - 10, this.columnWraps[i] != 0 ? 48 : 41);
            }
            this.drawTile(this.boardOriginX + 10 * this.boardColumns, this.boardOriginY - 10, 42);
            for (int i = 0; i < this.boardRows; ++i) {
                this.drawTile(this.boardOriginX + 10 * this.boardColumns, this.boardOriginY + 10 * i, this.rowWraps[i] != 0 ? 51 : 47);
            }
            this.drawTile(this.boardOriginX + 10 * this.boardColumns, this.boardOriginY + 10 * this.boardRows, 44);
            for (int i = 0; i < this.boardColumns; ++i) {
                this.drawTile(this.boardOriginX + 10 * i, this.boardOriginY + 10 * this.boardRows, this.columnWraps[i] != 0 ? 49 : 45);
            }
            this.drawTile(this.boardOriginX - 10, this.boardOriginY + 10 * this.boardRows, 46);
            for (int i = 0; i < this.boardRows; ++i) {
                this.drawTile(this.boardOriginX - 10, this.boardOriginY + 10 * i, this.rowWraps[i] != 0 ? 50 : 43);
            }
            return;
        }
        catch (Exception exception) {
            return;
        }
    }

    public final void drawFrame(int x, int y, int cols, int rows, boolean withTop) {
        if (withTop) {
            this.drawTile(x - 10, y - 10, 40);
            for (int n = 0; n < cols; ++n) {
                this.drawTile(x + 10 * n, y - 10, 41);
            }
            this.drawTile(x + 10 * cols, y - 10, 42);
        }
        for (int n = 0; n < rows; ++n) {
            this.drawTile(x + 10 * cols, y + 10 * n, 47);
        }
        this.drawTile(x + 10 * cols, y + 10 * rows, 44);
        for (int n = 0; n < cols; ++n) {
            this.drawTile(x + 10 * n, y + 10 * rows, 45);
        }
        this.drawTile(x - 10, y + 10 * rows, 46);
        for (int n = 0; n < rows; ++n) {
            this.drawTile(x - 10, y + 10 * n, 43);
        }
    }

    /**
     * Mixes one of the first four state words with the next one and the current time. randomSeed
     * runs up to 23 and then restarts at 0. The result is shifted right by the seed and masked, so
     * it is never negative and callers can use % directly.
     */
    public final int nextRandom() {
        int[] iArray = this.randomState;
        int n = this.randomSeed & 3;
        iArray[n] = (int)((long)iArray[n] ^ (long)this.randomState[++this.randomSeed & 3] ^ this.currentTime);
        if (this.randomSeed > 23) {
            this.randomSeed = 0;
        }
        int n2 = this.randomState[this.randomSeed & 3];
        int n3 = this.randomSeed;
        int n4 = n2 >> n3;
        return n4 & Integer.MAX_VALUE;
    }

    public final void resetPanel() {
        this.queueY = this.boardOriginY;
        this.queueX = this.boardOriginX - 25;
        this.queueHead = 0;
        this.queueTail = 0;
    }

    public final void initQueue() {
        this.queueHead = 0;
        this.queueTail = 0;
        this.sequenceIndex = 0;
        this.pieceSequence = null;
        this.pieceSequence = this.readLevelPieces(4);
        this.prepareSequence();
        this.refillQueue();
        this.refillQueue();
    }

    public final void drawQueue() {
        if (!this.queueDirty) {
            return;
        }
        this.queueDirty = false;
        this.drawQueueFrame();
        this.fillRect(0, this.queueX, this.queueY, 10, 40);
        this.setPalette(this.tileSprite, 0);
        // The head slot (i = 3) is drawn at the bottom and framed. The three later pieces above it
        // are dimmed.
        for (int i = 3; i >= 0; --i) {
            byte piece;
            if ((piece = this.pieceQueue[3 - i + this.queueHead & 15]) == 31) continue;
            this.drawTileBackground(this.queueX, this.queueY + 10 * i, (int) piece);
            this.drawTile(this.queueX, this.queueY + 10 * i, piece);
        }
        this.fillTranslucentRect(1073741824, this.queueX, this.queueY, 10, 30);
        this.drawRect(0xFFFFFF, this.queueX - 1, this.queueY + 30 - 1, 12, 12);
    }

    public final void drawQueueFrame() {
        this.drawFrame(this.queueX, this.queueY, 1, 4, false);
    }

    public final byte cycleQueue(byte piece) {
        byte result = this.pieceQueue[this.queueHead];
        this.queueDirty = true;
        // In mode 1 the piece being replaced goes back into the head slot and the head stays, so
        // the player swaps pieces with the queue. An empty cell (31) advances the queue as usual.
        if (this.gameMode == 1 && piece != 31) {
            this.pieceQueue[this.queueHead] = piece;
        } else {
            // When the head is at the first slot of a block of four, the next block is filled
            // before the head moves. initQueue fills two blocks first, so the four shown slots are
            // always written. With the head at 0, slots 8 to 11 are filled. At 4, slots 12 to 15.
            // At 8, slots 0 to 3, which the head has already passed.
            if ((this.queueHead & 3) == 0) {
                this.refillQueue();
            }
            this.queueHead = this.queueHead + 1 & 0xF;
        }
        return result;
    }

    public final void refillQueue() {
        this.fillPieces(4);
    }

    public final void fillPieces(int count) {
        int base = this.queueTail;
        for (int slot = 0; slot < 4; ++slot) {
            byte piece;
            if (this.pieceSequence == null) {
                int tries = 0;
                do {
                    // Pieces are 24 to 30 by default. A second roll below 10 (10 %) gives 32 to
                    // 35, and a roll from 10 to 15 (6 %) gives 36 or 37. A piece equal to the
                    // previous one is rolled again.
                    piece = (byte)(this.nextRandom() % 7 + 24);
                    int roll;
                    if ((roll = this.nextRandom() % 100) < 10) {
                        piece = (byte)((this.nextRandom() & 3) + 32);
                    } else if (roll < 16) {
                        piece = (byte)((this.nextRandom() & 1) + 32 + 4);
                    }
                } while (piece == this.lastPiece);
                this.lastPiece = piece;
            } else if (this.gameMode == 1 && this.sequenceIndex >= this.pieceSequence.length) {
                piece = 31;
            } else {
                piece = this.pieceSequence[this.sequenceIndex++ % this.pieceSequence.length];
            }
            // base is a multiple of 4 and at most 12, so base + slot stays inside the 16 slots
            // without masking.
            this.pieceQueue[base + slot] = piece;
        }
        // Four random swaps of neighbouring slots in the new block, wrapping from slot 3 to slot
        // 0. Swaps touching an empty slot are skipped, so empty slots keep their places.
        for (int n = 0; n < 4; ++n) {
            int pos = this.nextRandom() & 3;
            byte first = this.pieceQueue[base + pos];
            byte second = this.pieceQueue[base + (pos + 1 & 3)];
            if (first == 31 || second == 31) continue;
            this.pieceQueue[base + pos] = second;
            this.pieceQueue[base + (pos + 1 & 3)] = first;
        }
        this.queueTail += 4;
        this.queueTail &= 0xF;
    }

    public final void updateGame() {
        long ratio;
        // 100 ms is reserved for the sped-up flow. initLevel never sets an interval below 200, so
        // stopFlow can tell from this value alone that savedFlowInterval must be restored. The
        // check is edge-triggered, so holding the key saves the interval only once.
        if (this.keyAction == 1 && this.keyAction != this.prevKeyAction && this.flowInterval != 100L) {
            // speed the flow up, keeping the progress of the current step
            this.savedFlowInterval = this.flowInterval;
            // With a 1000 ms interval and 400 ms elapsed, ratio is 102, so the new step counts as
            // 39 ms into its 100 ms interval.
            ratio = 256L * (this.gameTime - this.lastFlowStep) / this.flowInterval;
            this.flowInterval = 100L;
            // When the key is pressed during the countdown, the countdown ends at once and the
            // flow starts at the beginning of a step.
            if (this.gameTime < this.timeLimit) {
                this.timeLimit = this.gameTime;
                this.lastFlowStep = this.gameTime;
            } else {
                this.lastFlowStep = this.gameTime - this.flowInterval * ratio / 256L;
            }
            this.nextFlowStep = this.lastFlowStep + this.flowInterval;
        }
        this.updateFlow();
        this.markCellDirty(this.cursorCol, this.cursorRow, true);
        // Moves only when the direction changes, so a held key moves one cell.
        if (this.keyDx != 0 && this.keyDx != this.prevKeyDx) {
            this.cursorCol += this.keyDx;
        }
        if (this.keyDy != 0 && this.keyDy != this.prevKeyDy) {
            this.cursorRow += this.keyDy;
        }
        if (this.cursorCol < 0) {
            this.cursorCol = this.boardColumns - 1;
        }
        if (this.cursorRow < 0) {
            this.cursorRow = this.boardRows - 1;
        }
        if (this.cursorCol >= this.boardColumns) {
            this.cursorCol = 0;
        }
        if (this.cursorRow >= this.boardRows) {
            this.cursorRow = 0;
        }
        this.markCellDirty(this.cursorCol, this.cursorRow, true);
        if (this.keyAction == 2 && this.keyAction != this.prevKeyAction && this.canPlaceAt(this.cursorCol, this.cursorRow) && this.getFillState(this.cursorCol, this.cursorRow) == 0 && (this.cursorCol != this.flowCol || this.cursorRow != this.flowRow)) {
            byte piece = this.cycleQueue((byte)this.getTile(this.cursorCol, this.cursorRow));
            if (this.getTile(this.cursorCol, this.cursorRow) != 31) {
                playSound(3);
                if (this.gameTime >= this.timeLimit) {
                    this.addScore(true, 20);
                    this.showFloatingText(-20, this.cursorCol, this.cursorRow);
                }
            }
            this.setTile(this.cursorCol, this.cursorRow, piece);
            this.updateFlowPreview();
            // Placing a piece on the fuse cell lights a 5000 ms fuse, unless an explosion is
            // showing or the fuse already burns.
            if (this.explosionTime == -1L && this.cursorCol == this.fuseCol && this.cursorRow == this.fuseRow && this.fuseStart == -1L) {
                this.fuseStart = this.gameTime;
            }
        }
        if (this.fuseStart != -1L) {
            this.markCellDirty(this.fuseCol, this.fuseRow, true);
            if (5000L <= this.gameTime - this.fuseStart) {
                this.explosionTime = this.currentTime;
                this.explosionCol = this.fuseCol;
                this.explosionRow = this.fuseRow;
                this.explosionX = this.fuseCol * 10 + this.boardOriginX;
                this.explosionY = this.fuseRow * 10 + this.boardOriginY;
                this.setTile(this.fuseCol, this.fuseRow, 31);
                this.fuseStart = -1L;
                // Clearing the fuse cell keeps it from being lit again.
                this.fuseRow = -1;
                this.fuseCol = -1;
            } else if (this.flowCol == this.fuseCol && this.flowRow == this.fuseRow) {
                this.fuseStart = -1L;
            }
        }
    }

    public final void removeUnusedPieces() {
        if (this.gameTime > this.nextAutoClear && this.explosionTime == -1L) {
            int found = 0;
            for (int row = 0; row < this.boardRows && found == 0; ++row) {
                for (int col = 0; col < this.boardColumns && found == 0; ++col) {
                    // Scans row by row and removes only the first unfilled, non-empty removable
                    // piece per call.
                    if (!this.isRemovablePiece(this.getTile(col, row)) || this.getTile(col, row) == 31 || this.getFillState(col, row) != 0) continue;
                    // The cursor moves to the piece because addScore places the explosion at the
                    // cursor.
                    this.cursorCol = col;
                    this.cursorRow = row;
                    this.addScore(true, 50);
                    this.showFloatingText(-50, this.cursorCol, this.cursorRow);
                    this.setTile(col, row, 31);
                    // Removals are 700 ms apart. The level ends once a check finds nothing and
                    // 1700 ms have passed since the last removal. With nothing to remove, it ends
                    // 2500 ms after stopFlow.
                    this.nextAutoClear = this.gameTime + 700L;
                    found = 1;
                }
            }
            if (found == 0 && this.gameTime > this.nextAutoClear + 1000L) {
                this.finishLevel();
            }
        }
    }

    public final void updateFlowPreview() {
        for (int i = 0; i < this.boardRows; ++i) {
            for (int j = 0; j < this.boardColumns; ++j) {
                if (this.getCellMark(j, i) == 0) continue;
                this.setCellMark(j, i, 0);
            }
        }
        this.previewCount = 0;
        this.flowEndCol = -1;
        this.traceFlow(this.flowCol, this.flowRow, this.flowDirection);
        this.previewCount = 0;
        if (this.flowEndCol != -1) {
            this.endMarkerFrame = 18;
            int steps = 0;
            try {
                // Stops after 60 steps even while traceFlow keeps returning true.
                while (this.traceFlow(this.flowEndCol, this.flowEndRow, this.flowEndDirection) && steps < 60) {
                    ++steps;
                }
                int tile;
                if ((tile = this.getTile(this.flowEndCol, this.flowEndRow)) != 31) {
                    this.endMarkerFrame = 24;
                    if (this.isCrossTile(tile) && this.getCellMark(this.flowEndCol, this.flowEndRow) != 0) {
                        this.flowEndCol = -1;
                    }
                }
                return;
            }
            catch (Exception exception) {
                return;
            }
        }
    }

    public final void updateFlow() {
        // Nothing moves during the countdown. initLevel sets nextFlowStep to timeLimit, so the
        // first step follows right after it.
        if (this.gameTime < this.timeLimit) {
            return;
        }
        if (this.hasTarget && this.flowCol == this.targetCol && this.flowRow == this.targetRow) {
            this.stopFlow();
        }
        if (this.nextFlowStep < this.gameTime) {
            // lastFlowStep advances by whole intervals rather than to gameTime, so steps do not
            // drift with frame timing. At most one step is taken per frame.
            this.lastFlowStep = this.nextFlowStep;
            this.nextFlowStep += this.flowInterval;
            if (this.advanceFlowHead(this.flowCol, this.flowRow, this.flowDirection)) {
                int tile = this.getTile(this.flowCol, this.flowRow);
                if (this.flowCol == this.drainCol && this.flowRow == this.drainRow || this.flowExitState(this.flowCol, this.flowRow, this.flowDirection) != 4) {
                    if (tile > 7) {
                        int points = 50;
                        // pipesFilled is compared before addScore counts this pipe. With 10
                        // required, the 11th pipe still earns 50 and the 12th earns 100.
                        if (this.pipesFilled > this.pipesRequired) {
                            points = 100;
                        }
                        if (tile >= 32 && tile < 36 || tile >= 16 && tile < 20) {
                            points += 200;
                        }
                        if (this.getFillState(this.flowCol, this.flowRow) != 0 && (tile == 14 || tile == 30)) {
                            points += 500;
                        }
                        // Tile 17 past that point scores 100 + 200 + 500 = 800.
                        if (tile >= 8 && tile <= 23) {
                            points += 500;
                        }
                        if (this.flowCol == this.bonusCol && this.flowRow == this.bonusRow) {
                            points += 1000;
                            // Clearing the bonus cell makes it pay only once.
                            this.bonusRow = -1;
                            this.bonusCol = -1;
                        }
                        this.addScore(false, points);
                        this.showFloatingText(points, this.flowCol, this.flowRow);
                        this.updateFlowPreview();
                    }
                } else {
                    this.stopFlow();
                }
            } else {
                this.stopFlow();
            }
            if (this.isSlowTile(this.getTile(this.flowCol, this.flowRow))) {
                // A slow tile adds three more intervals, so that step lasts four. At 2000 ms per
                // step, that is 8000 ms.
                this.nextFlowStep += (this.flowInterval << 2) - this.flowInterval;
            }
        }
        // Checked every frame, not only on a step. An exit state of 4 stops the flow unless the
        // head is on the drain.
        if ((this.flowCol != this.drainCol || this.flowRow != this.drainRow) && this.flowExitState(this.flowCol, this.flowRow, this.flowDirection) == 4) {
            this.stopFlow();
        }
    }

    public final void addScore(boolean penalty, int points) {
        this.stopSound();
        if (penalty) {
            // The 20-point penalty comes from updateGame, which has already played sound 3.
            if (points != 20) {
                playSound(3);
            }
            this.score -= points;
            if (this.score < 0) {
                this.score = 0;
            }
            // In mode 1 during play, penalties cost points but show no explosion.
            if (this.gameMode != 1 || this.gameState != 20) {
                this.explosionTime = this.currentTime;
                this.explosionCol = this.cursorCol;
                this.explosionRow = this.cursorRow;
                this.explosionX = this.cursorCol * 10 + this.boardOriginX;
                this.explosionY = this.cursorRow * 10 + this.boardOriginY;
            }
        } else {
            playSound(4);
            // Every scoring step counts as one filled pipe. pipesLeft never goes below 0.
            --this.pipesLeft;
            if (this.pipesLeft < 0) {
                this.pipesLeft = 0;
            }
            ++this.pipesFilled;
            this.score += points;
        }
        this.scoreDirty = true;
    }

    public final void stopFlow() {
        for (int i = 0; i < this.boardRows; ++i) {
            for (int j = 0; j < this.boardColumns; ++j) {
                if (this.getCellMark(j, i) == 0) continue;
                this.setCellMark(j, i, 0);
            }
        }
        this.gameState = 30;
        this.fuseStart = -1L;
        // Restores the level's interval only after a speed-up.
        if (this.flowInterval == 100L) {
            this.flowInterval = this.savedFlowInterval;
        }
        this.nextAutoClear = 1500L + this.gameTime;
        // Same success test as finishLevel. On success no leak is shown.
        if (this.pipesFilled >= this.pipesRequired && (!this.hasTarget || this.flowCol == this.targetCol && this.flowRow == this.targetRow)) {
            this.leakX = -1;
            return;
        }
        this.leakX = this.boardOriginX + this.flowCol * 10;
        this.leakY = this.boardOriginY + this.flowRow * 10;
        this.selectSprite(this.apSprite);
        // cases 0 and 3 fall through on purpose
        switch (this.flowDirection) {
            case 0:
                this.leakY -= this.getFrameHeight(2);
            case 1:
                this.leakX -= 5;
                break;
            case 3:
                this.leakX -= this.getFrameWidth(2);
            case 2:
                this.leakY -= 5;
                break;
            default:
                break;
        }
    }

    public final void finishLevel() {
        if (this.pipesRequired <= this.pipesFilled && (!this.hasTarget || this.flowCol == this.targetCol && this.flowRow == this.targetRow)) {
            this.endState = 1;
            return;
        }
        this.endState = 3;
    }

    /**
     * Draws digits right to left, each right-aligned in a cell one pixel narrower than glyph 2. It
     * stops when the remaining value is 0 and minDigits are drawn, and never exceeds digits. So 7
     * with digits 3 and minDigits 2 shows "07", and 1234 with digits 3 shows "234". Negative
     * values show as 0.
     */
    public final void drawNumber(int value, int spriteId, int x, int y, int digits, boolean centered, int minDigits) {
        if (this.spriteData[spriteId] == null) {
            return;
        }
        this.selectSprite(spriteId);
        int step = this.getFrameWidth(2) - 1;
        int px;
        if (centered) {
            // Centered means x and y give the middle of the digit field.
            px = x + (digits * step >> 1);
            y -= this.getFrameHeight(0) >> 1;
        } else {
            px = x + digits * step;
        }
        if (value < 0) {
            value = 0;
        }
        for (int d = 0; d < digits; ++d) {
            int digit = value % 10;
            value /= 10;
            this.drawSpriteFrame(spriteId, digit, px - this.getFrameWidth(digit), y);
            px -= step;
            if (value == 0 && minDigits <= d + 1) {
                return;
            }
        }
    }

    public final void showFloatingText(int amount, int col, int row) {
        this.floatText = "" + amount;
        // Negative amounts keep their own minus sign.
        if (amount > 0) {
            this.floatText = "+" + amount;
        }
        this.floatFrame = 1;
        this.setFont(1);
        this.floatX = this.boardOriginX + col * 10;
        if (this.floatX + this.textWidth(this.floatText) > this.boardOriginX + this.boardColumns * 10) {
            this.floatX = this.boardOriginX + this.boardColumns * 10 - this.textWidth(this.floatText);
        }
        this.floatY = this.boardOriginY + (row + 1) * 10 - this.lineHeight;
        // Kept at least one row below the board top and inside its right edge.
        if (this.floatY - 10 < this.boardOriginY) {
            this.floatY = this.boardOriginY + 10;
        } else if (this.floatY + this.lineHeight > (this.boardRows + 1) * 10) {
            this.floatY = (this.boardRows + 1) * 10 - this.lineHeight;
        }
    }

    public final void drawFloatingText() {
        if (this.gameState < 20) {
            return;
        }
        // floatFrame 0 hides the text. Frames 1 to 9 show it, rising one pixel per frame. Its cell
        // is marked dirty so the old text is redrawn over.
        if (this.floatFrame < 10 && this.floatFrame > 0) {
            this.setFont(1);
            int col = (this.floatX - this.boardOriginX) / 10;
            int row = (this.floatY - this.boardOriginY) / 10;
            this.setClip(0, 0, this.screenWidth, this.screenHeight);
            this.drawString(this.floatText, this.floatX, this.floatY, this.anchor, 0);
            this.markAreaDirty(col, row, true);
            ++this.floatFrame;
            if (this.floatFrame % 1 == 0) {
                --this.floatY;
            }
        }
    }

    public final void drawTimer() {
        if (this.gameState < 20 && !this.plumberDirty) {
            return;
        }
        int ms = (int)this.timeLimit;
        if (this.gameState == 20) {
            if (this.timeLimit < this.gameTime) {
                ms = 0;
            } else {
                ms -= (int)this.gameTime;
            }
        } else if (this.gameState > 20) {
            ms = 0;
        }
        if (ms / 1000 == 10 || ms / 1000 == 1) {
            this.vibrate(200);
        }
        // Redrawn only in alternate 500 ms windows. At 10 s or less the digits also blink every
        // 250 ms and use palette 2.
        if (ms / 500 % 2 == 0 || this.plumberDirty) {
            this.selectSprite(this.numberFont);
            this.drawBackground(this.queueX, this.queueY - (this.getFrameHeight(11) >> 1) - 10 - 0, 30, 10);
            this.drawSpriteFrame(this.numberFont, 11, this.queueX, this.queueY - (this.getFrameHeight(11) >> 1) - 10 - 0);
            if ((ms / 250 & 1) == 0 || ms / 1000 > 10) {
                if (ms / 1000 <= 10) {
                    this.setPalette(this.numberFont, 2);
                }
                this.drawNumber(ms / 1000, this.numberFont, this.queueX + this.getFrameHeight(11), this.queueY - 10 - 7 - 0, 3, false, 2);
                this.setPalette(this.numberFont, 0);
            }
        }
    }

    public final void drawPlumber() {
        if (this.plumberDirty) {
            if (this.plumberSprite != 0) {
                this.selectSprite(this.plumberSprite);
                this.drawBackground(0, this.plumberY + this.getFrameOffsetY(0), this.boardOriginX - 5, this.getFrameHeight(0) + 10);
            }
            this.drawSpriteFrame(this.plumberSprite, 0, this.plumberX - 15, this.plumberY);
            this.repaintArea(0, 0, this.screenWidth, this.screenHeight);
        }
        this.plumberDirty = false;
    }

    public final void paintHud() {
        this.drawTimer();
        this.drawPlumber();
        this.drawQueue();
        this.repaintArea(0, 0, this.screenWidth, this.screenHeight);
        this.selectSprite(this.numberFont);
        int glyph0 = this.getFrameWidth(0);
        int glyph12 = this.getFrameWidth(12);
        int span = glyph0 * 4 + glyph12;
        // Parsed as (boardOriginX - span) >> 1, centring the counter in the strip left of the
        // board.
        int startX = this.boardOriginX - span >> 1;
        if (this.counterDirty) {
            this.selectSprite(this.levelPipesSprite);
            this.drawSpriteFrame(this.levelPipesSprite, 1, this.counterX - (this.getFrameWidth(1) >> 1), this.counterY - (this.getFrameHeight(1) >> 1));
            this.drawBackground(startX - 4, this.counterY + 5, span, this.lineHeight);
            this.drawNumber(this.pipesFilled + this.previewCount, this.numberFont, startX + glyph0, this.counterY + 5, 2, true, 1);
            this.drawSpriteFrame(this.numberFont, 12, startX + glyph0 * 2, this.counterY + 2);
            this.repaintArea(0, 0, this.screenWidth, this.screenHeight);
            int digitCount = 1;
            if (this.pipesRequired >= 10) {
                digitCount = 2;
            }
            this.drawNumber(this.pipesRequired, this.numberFont, startX + glyph0 * (digitCount + 1) + glyph12, this.counterY + 5, 2, true, 1);
            this.counterDirty = false;
        }
        if (this.scoreDirty) {
            this.drawBackground(this.screenWidth - glyph0 * 9, 0, glyph0 * 9, this.boardOriginY - 5);
            this.drawSpriteFrame(this.numberFont, 10, this.screenWidth - glyph0 * 9, this.boardOriginY - 10 - 7 - 0);
            // The score always shows six digits, padded with leading zeros.
            this.drawNumber(this.score, this.numberFont, this.screenWidth - glyph0 * 7, this.boardOriginY - 10 - 7 - 0, 6, false, 6);
            this.scoreDirty = false;
        }
    }

    public final void drawCursor() {
        if (this.gameState <= 20 && this.gameState >= 10) {
            if (this.gameState != 20) {
                return;
            }
            // Bit 0x100 of gameTime flips every 256 ms, so the cursor and end marker blink.
            this.drawSpriteFrame(this.extrasSprite, (this.gameTime & 0x100L) != 0L ? 0 : 1, this.boardOriginX + this.cursorCol * 10, this.boardOriginY + this.cursorRow * 10);
            if (this.flowEndCol != -1) {
                this.markCellDirty(this.flowEndCol, this.flowEndRow, true);
                this.drawSpriteFrame(this.extrasSprite, this.endMarkerFrame + ((this.gameTime & 0x100L) != 0L ? 0 : 1), this.boardOriginX + this.flowEndCol * 10, this.boardOriginY + this.flowEndRow * 10);
            }
            return;
        }
    }

    public final void markAllDirty() {
        this.fullRedraw = true;
        this.plumberDirty = true;
        this.scoreDirty = true;
        this.counterDirty = true;
        if (this.gameState < 20) {
            this.boardDirty = true;
        }
        this.queueDirty = true;
    }

    public final void loadResources() {
        this.showLoading(8);
        this.boardDirty = false;
        System.gc();
        this.advanceLoading();
        this.apSprite = this.loadSprite("ap", this.apSprite);
        this.loadTiles();
        this.loadLevelGraphics();
        this.resetPanel();
        this.counterX = this.queueX + 5;
        this.counterY = this.queueY + 50;
        if (this.backgroundImage == null) {
            int idx = 0;
            if (this.gameMode == 0) {
                // One background per five levels: levels 1 to 5 load "f0", 6 to 10 "f1".
                idx = (this.level - 1) / 5;
            } else if (this.gameMode == 1) {
                idx = 4;
            } else if (this.gameMode == 2) {
                idx = 5;
            }
            this.backgroundImage = this.loadImage("f" + idx);
        }
        this.advanceLoading();
        this.plumberSprite = this.loadSprite("fontanero", this.plumberSprite);
        if (this.plumberSprite != 0) {
            this.selectSprite(this.plumberSprite);
            this.plumberX = this.queueX + 5;
            this.plumberY = this.screenHeight - this.getFrameHeight(0) - 4;
        } else {
            this.plumberY = this.screenHeight - 20;
        }
        this.advanceLoading();
        this.numberFont = this.loadSprite("fontnum", this.numberFont);
        this.advanceLoading();
        this.levelPipesSprite = this.loadSprite("levelpipes", this.levelPipesSprite);
        this.advanceLoading();
        this.extrasSprite = this.loadSprite("extras", this.extrasSprite);
        this.advanceLoading();
        if (this.gameMode == 2) {
            this.level = 1;
        }
        this.score = 0;
        this.secondaryScore = 0;
    }

    public final void initLevel() {
        if (this.loadingMode == 0) {
            this.showLoading(2);
        }
        this.gameState = 0;
        this.timeLimit = 60000L;
        // 500 ms less per level. The 5000 ms floor is reached at level 110.
        this.timeLimit -= (long)(500 * this.level);
        if (this.timeLimit < 5000L) {
            this.timeLimit = 5000L;
        }
        this.pipesFilled = 0;
        // 10 + level / 4 + level % 4 does not rise steadily: level 7 needs 14 pipes, level 8 needs
        // 12.
        this.pipesRequired = this.pipesLeft = 10 + (this.level >> 2) + (this.level & 3);
        this.generateBoard();
        this.advanceLoading();
        this.initQueue();
        this.updateFlowPreview();
        // When no preview end exists this is -1, which updateGame wraps to the last column and
        // row.
        this.cursorCol = this.flowEndCol;
        this.cursorRow = this.flowEndRow;
        this.gameTime = 0L;
        this.lastFlowStep = 0L;
        this.lastFrameTime = this.timeBase = this.currentTime;
        this.paused = false;
        this.nextFlowStep = this.timeLimit;
        // The 200 ms floor is reached at level 90 and stays above the 100 ms reserved for the
        // sped-up flow.
        this.flowInterval = 2000 - this.level * 20;
        if (this.flowInterval < 200L) {
            this.flowInterval = 200L;
        }
        this.leakX = -1;
        this.explosionTime = -1L;
        this.roundCounter = 0;
        this.levelStep = 0;
        this.floatFrame = 0;
        this.advanceLoading();
        this.resetKeys();
        this.markAllDirty();
        this.boardDirty = false;
    }

    public final boolean tick() {
        if (this.gameState > 10) {
            if (this.rightSoftKey != 21 || this.leftSoftKey != 15) {
                this.setSoftKeys(15, 21);
            }
        } else if (this.gameState < 10) {
            if (this.rightSoftKey != 4 || this.leftSoftKey != 15) {
                this.setSoftKeys(15, 4);
            }
        } else if (this.rightSoftKey != 0 || this.leftSoftKey != 15) {
            this.setSoftKeys(15, 0);
        }
        // A gap over 500 ms between frames, or a pending pause, is added to timeBase so gameTime
        // skips it. After a 3000 ms suspension, gameTime continues where it stopped instead of
        // jumping 3 s ahead.
        if (this.currentTime - this.lastFrameTime > 500L || this.paused) {
            this.timeBase += this.currentTime - this.lastFrameTime;
            this.paused = false;
        }
        this.gameTime = this.currentTime - this.timeBase;
        this.lastFrameTime = this.currentTime;
        switch (this.gameState) {
            case 0: {
                if (this.gameMode == 0) {
                    // row 0 lists the levels with a tutorial; the text follows in the next rows
                    String[][] table = this.loadTextTable("tutorial");
                    int found = 0;
                    int idx;
                    for (idx = 0; idx < table[0].length && found == 0; ++idx) {
                        if (Integer.parseInt(table[0][idx]) == this.level) {
                            found = 1;
                        }
                    }
                    // idx is already one past the matching column when the loop exits, because
                    // ++idx runs before the condition is checked again. The level in column c of
                    // row 0 therefore shows row c + 1.
                    if (found != 0) {
                        this.showMessage(table[idx]);
                        this.gameState = 1;
                        break;
                    }
                    this.gameState = 2;
                    break;
                }
                if (this.gameMode == 1 && this.level == 1) {
                    this.showMessage(this.loadTextTable("puzzle")[this.tutorialPage]);
                    this.gameState = 1;
                    break;
                }
                this.gameState = 2;
                break;
            }
            case 1: {
                if (this.keyAction != 0 && this.prevKeyAction == 0) {
                    if (this.gameMode == 1) {
                        // In mode 1 the first key goes back to state 0 to show the second page.
                        // The second key starts the level and resets the page.
                        if (this.tutorialPage == 0) {
                            ++this.tutorialPage;
                            this.gameState = 0;
                            this.markAllDirty();
                            this.boardDirty = false;
                            this.flushScreen();
                            break;
                        }
                        this.tutorialPage = 0;
                    }
                    // Restarting timeBase keeps reading time out of gameTime.
                    this.timeBase = this.currentTime;
                    this.markAllDirty();
                    this.boardDirty = false;
                    this.flushScreen();
                    this.gameState = 2;
                }
                break;
            }
            case 2: {
                this.showMessage(new String[]{this.texts[48][0] + " " + this.level});
                this.gameState = 10;
                break;
            }
            case 10: {
                // The banner shows for 3 s, then gameTime restarts at 0 for play.
                if (this.gameTime > 3000L) {
                    this.timeBase = this.currentTime;
                    this.gameTime = 0L;
                    this.gameState = 20;
                    this.markAllDirty();
                    this.boardDirty = false;
                }
                break;
            }
            case 20: {
                this.updateGame();
                break;
            }
            case 30: {
                this.removeUnusedPieces();
                break;
            }
            default:
                break;
        }
        if (this.endState == 0) {
            this.playing = true;
            return false;
        }
        return true;
    }
}
