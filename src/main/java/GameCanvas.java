import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public Game game;
    public static GameCanvas instance;
    public boolean resumeSaved;
    /**
     * 40 ms per frame is about 25 frames per second.
     */
    public int frameMillis = 40;
    public int sleepTime;
    public long frameStart;
    public boolean exiting = false;
    public boolean skippedFrame = false;
    public boolean paused;
    public boolean refreshPending;
    public boolean resumePending;
    public int resumeScreen = -1;
    public int resumeParam;
    public boolean started;
    public static Graphics graphics;
    public boolean waitDone;
    public int waitDepth = 0;
    public int pendingWakeups = 0;
    public int paintTarget = -1;
    public Image loadingImage;
    public int loadingTarget = 4;
    // Keys of the current frame
    public int softKey;
    public int keyDx;
    public int keyDy;
    public int numberKey;
    // Keys collected by keyPressed since the last frame
    public int pressedSoftKey;
    public int pressedDx;
    public int pressedDy;
    public int pressedNumberKey;
    // Keys of the previous frame
    public int lastSoftKey;
    public int lastDx;
    public int lastDy;
    public int lastNumberKey;
    public boolean consumeSoftKey = false;
    public boolean clearKeys = false;
    public boolean keyReleasedFlag = false;
    // 3 = suspended after hideNotify
    public int state = 0;
    public int savedViewId;
    public int savedViewParam;
    public int savedState;
    public boolean gameRunning;
    public boolean pauseRequested;
    public int textFontId;
    public int symbolFontId;
    public int titleFontId;
    public int outlineColor = 0;
    public int textAreaX;
    public int textAreaY;
    public int textAreaWidth;
    public int textAreaHeight;
    public Font font;
    public int bitmapFontId;
    public int glyphCount;
    // 1 = system font, 2 = bitmap font
    public int fontType;
    public int lineHeight;
    public int charOffset;
    public int charSpacing;
    public short[] wrappedLineCounts;
    public long timerStart;
    /**
     * Takes bits 8 to 11 of the clock, so the seed is 0 to 15.
     */
    public int randomSeed = (int) (System.currentTimeMillis() >> 8 & 0xfL);
    public int[] seedTable = {440777937, 1385877358, -210086711, 541049956, 838251821};
    public boolean dataLoaded = false;
    public short[] shortBuffer = new short[512];
    public int screenWidth = getWidth();
    public int screenHeight = getHeight();
    public boolean imagesLoaded = false;
    public Image backgroundImage;
    public boolean repaintPending;
    public static long lastTickTime = 0L;
    public int speedLevel = 2;
    public int volume = 30;
    public static long startTime = 0L;
    public Player player;
    public String[] trackNames;
    public int currentScreen = -1;
    public int screenParam;
    public VolumeControl volumeControl;
    public int currentTrack = 0;
    public int viewId;
    public int viewParam;
    public boolean fullRedraw = false;
    public int loopCount = 0;
    public byte[] levelData;
    public Image tileImage;
    public String[][] textTable;
    public int[][] layoutTable;
    public int gridX;
    public int gridY;
    public int gridWidth;
    public int gridHeight;
    public boolean gridVisible;
    public int cursorX;
    public int cursorY;
    public int cursorIndex;
    public String currentName;
    public int[] rowOffsets;
    public int[] columnOffsets;
    public boolean boardShown = false;
    public boolean layoutDirty = false;
    public Image cursorImage;
    public int cursorFrame;
    public Image logoImage;
    public int logoX;
    public int logoY;
    public int logoTimer;
    public String titleText;
    public int menuX;
    public int menuY;
    public int menuWidth;
    public int menuHeight;
    public String[] menuItems;
    public int menuSelection;
    public int menuCount;
    public int menuScroll;
    public int menuVisibleRows;
    public int scrollX;
    public int scrollY;
    public int scrollSpeed;
    public int scrollLimit;
    public int score;
    public int bestScore;
    public int levelNumber;
    public int levelCount;
    public int timeLeft;
    public int timeLimit;
    public int moveCount;
    public int bonusPoints;
    public String messageText = "";
    public boolean messageVisible;
    public int messageX;
    public int messageY;
    public int messageTimer;
    public int animFrame = 0;
    public int animTimer = 0;
    public int animStep = 1;
    public boolean animating = false;
    public int dialogX;
    public int dialogY;
    public int dialogWidth;
    public int dialogHeight;
    public int dialogPadding;
    public int dialogLineCount;
    public int dialogScroll;
    public int dialogSelection;
    public int buttonX;
    public int buttonY;
    public int buttonWidth;
    public int buttonHeight;
    public int listIndex;
    public int listSize;
    public String[] dialogLines;
    public int dialogType;
    public String dialogTitle;
    public boolean dialogOpen;
    public int dialogResult;
    public boolean confirmPending;
    public boolean promptShown = false;
    public boolean boardDirty = false;
    public int boardX;
    public int boardY;
    public int boardColumns;
    public int boardRows;
    public int cellWidth;
    public int cellHeight;
    public Image boardImage;
    public String[] helpLines;
    public boolean helpVisible;
    public boolean creditsVisible;
    public boolean soundOn = true;
    public boolean vibrationOn = true;
    public byte difficulty = 1;
    public String playerName;
    public String[][] menuTexts;
    public Image arrowImage;
    public int introFrames = 8;
    public int screenId = 0;
    public String[][] helpTexts;
    public String resourcePath = "/";
    public int loadProgress;
    public int loadTotal;
    public String[][] levelNames = null;
    public String[][] levelDescriptions = null;
    public String[] menuLabels = null;
    public int pageIndex = 0;
    public int pageCount = 0;
    public Image frameImage;
    public int backgroundColor;
    public int historyIndex = 0;
    public int[] stateHistory = new int[8];
    public int queueLength = 0;
    public int[][] eventQueue = new int[16][2];
    public String[] scoreNames;
    public String[] scoreEntries;
    public int scoreCount;
    public Image iconImage;
    public boolean newRecord;
    public boolean levelComplete;
    public boolean gameOver = false;
    public int gameOverTimer;
    public boolean hintVisible = false;
    public int hintX;
    public int hintY;
    public int hintTimer;
    public int comboCount;
    public int comboTimer;
    public int multiplier;
    public int bonusTimer;
    public String[] hintLines = null;
    public int arrowOffset = 28;
    public byte[] saveData = null;
    public int pieceX;
    public int pieceY;
    public int[] pieceTypes;
    public int[] pieceRotations;
    public int[] pieceColumns;
    public int[] pieceRows;
    public int pieceCount;
    public int nextPiece;
    public int currentPiece;
    public int pieceRotation;
    public int dropSpeed;
    public int dropTimer;
    public int flowX;
    public int flowY;
    public int flowDirection;
    public byte flowStart;
    public int flowTimer;
    public int flowSpeed;
    public int flowLength;
    public byte flowEnd;
    public boolean flowing;
    public int leakX;
    public int leakY;
    public int leakTimer;
    public int pipeCount;
    public int pipesPlaced;
    public long flowStartTime = -1L;
    public int sourceX;
    public int sourceY;
    public int sinkX;
    public int sinkY;
    public byte[] cellTypes;
    public byte[] cellStates;
    public int[][] cellFlowOrder;
    public int fillIndex;
    public int fillTimer;
    public byte fillDirection;
    public byte[] directionTable = new byte[16];
    public int queueX;
    public int queueY;
    public int queueSize;
    public byte[] pieceQueue;
    public boolean queueShifting = false;
    public int shiftOffset;
    public int shiftTimer;
    public int bombCount;
    public int bombX;
    public int bombY;
    public int bombTimer;
    public long levelTime;
    public long totalTime;
    public long bestTime;
    public long pauseStart;
    public long pausedTime;
    public long lastFrameTime;
    public long countdownTime;
    public long elapsedTime;
    public int scoreX;
    public int scoreY;
    public int timeX;
    public int timeY;
    public int levelX;
    public int levelY;
    public int livesX;
    public int livesY;
    public int lives;
    public int extraLifeScore;
    public long lastScoreTime;
    public boolean scoreChanged;
    public boolean timeChanged;
    public Image panelImage = null;
    public int panelX;
    public int panelY;
    public int panelWidth;
    public int panelHeight;
    public int fadeLevel;
    public int fadeStep;
    public int blinkTimer;
    public int blinkCount;
    public int shakeOffset;
    public long blinkStart;
    public String statusText;
    public int statusX;
    public int statusY;
    public int statusTimer;
    public boolean statusVisible = false;
    public boolean statusBlink = false;
    public int bounceX;
    public int bounceY;
    public int transitionStep = 0;
    public boolean transitioning = false;
    public int transitionX = 0;
    public int transitionY = 0;
    public int transitionTimer = 0;
    public int transitionSpeed = 0;
    public int bounceStep = -3;
    public String linkText;
    public int linkIndex;
    public int[] fontColors;
    public byte[] fontData;
    public boolean[] fontTinted;
    public int[] fontHeights;
    public int[][][] glyphRects;
    public int[][] glyphWidths;
    public int[][] glyphOffsets;
    public int[] drawCache;
    public boolean fontsLoaded;
    public Image[] fontImages;
    public byte[][] frameData;
    public int[] fontGlyphCounts;
    public byte[] charMap;
    public boolean clipEnabled = false;
    public int viewX = 0;
    public int viewY = 0;
    public int viewWidth = screenWidth;
    public int viewHeight = screenHeight;
    public boolean softKeysSwapped = false;
    public boolean softKeysVisible = true;
    public boolean leftKeyEnabled = false;
    public boolean rightKeyEnabled = false;
    public int softKeyColor = 0;
    public String leftKeyLabel = "";
    public String rightKeyLabel = "";
    public boolean popupVisible = false;
    public int popupTimer = 0;
    public boolean tickerVisible = false;
    public int tickerOffset = 0;
    public boolean tickerScrolling = false;
    public int tickerX = 0;
    public int tickerY = 0;
    public int tickerWidth = 0;
    public int[] starCounts;
    public int[] starScores;
    public int starTotal = 0;
    public int starsEarned = 0;
    public int selectedLevel = -1;
    public int selectedPack = -1;
    public int unlockedLevel = -1;
    public int unlockedPack = -1;
    public byte[] achievements = {0, 0, 0, 0, 0, 0};
    public boolean achievementShown = false;
    public String[] achievementNames;
    public String[] achievementTexts;
    public int[] packSizes;
    public int[] packOffsets;
    public boolean tutorialShown = false;
    public boolean tutorialActive = false;
    public boolean tutorialDone = false;

    public GameCanvas(Game game) {
        this.game = game;
        instance = this;
    }

    /**
     * Pressed keys are dropped so a key held across the hide does not act on return. Both
     * notifications are ignored until run has finished init.
     */
    public final void showNotify() {
        if (!started) {
            return;
        }
        paused = false;
        pressedSoftKey = 0;
        pressedNumberKey = 0;
        pressedDy = 0;
        pressedDx = 0;
        // When the game is not running, the next tick refreshes the screen and restores the screen
        // saved by hideNotify.
        if (!gameRunning) {
            refreshPending = true;
            resumePending = true;
        }
    }

    /**
     * Saves the current screen for resuming, unless one is already saved or the game is in state
     * 3. A running game is also asked to pause on the next update, and its sound is stopped.
     */
    public final void hideNotify() {
        if (!started) {
            return;
        }
        refreshPending = true;
        paused = true;
        if (!resumeSaved && state != 3 && gameRunning) {
            resumeScreen = currentScreen;
            resumeParam = screenParam;
            resumeSaved = true;
        }
        if (gameRunning) {
            pauseRequested = true;
            stopSound();
        }
    }

    /**
     * started is set only after init, so show and hide notifications during loading are ignored.
     * On exit the sound is stopped before the midlet is destroyed.
     */
    public final void run() {
        System.gc();
        init();
        System.gc();
        started = true;
        while (!exiting) {
            tick();
        }
        stopSound();
        shutdown();
        game.notifyDestroyed();
    }

    // Runs frames until the current state signals completion or a wakeup is pending
    public final void waitForSignal() {
        waitDone = false;
        // Calls may nest, and waitDepth counts the levels. Each return consumes one pending
        // wakeup, and the outermost return drops any that are left.
        waitDepth++;
        while (!waitDone && !exiting) {
            if (pendingWakeups == 0) {
                tick();
                continue;
            }
            waitDone = true;
        }
        waitDepth--;
        waitDone = false;
        if (pendingWakeups > 0) {
            pendingWakeups--;
        } else {
            pendingWakeups = 0;
        }
        if (waitDepth == 0) {
            pendingWakeups = 0;
        }
        afterWait();
    }

    /**
     * Ring of 8 entries. A ninth push overwrites the oldest state, and popping more than was
     * pushed wraps around to older entries.
     */
    public final void pushState() {
        stateHistory[historyIndex] = state;
        if (++historyIndex >= stateHistory.length) {
            historyIndex -= stateHistory.length;
        }
    }

    public final void popState() {
        if (--historyIndex < 0) {
            historyIndex += stateHistory.length;
        }
        state = stateHistory[historyIndex];
    }

    /**
     * One frame: latches the keys gathered since the last frame, runs update, repaints and waits
     * for that paint, then sleeps out the rest of frameMillis. While paused only skippedFrame is
     * set, so keys and state stay frozen.
     */
    public final void tick() {
        if (exiting) {
            return;
        }
        frameStart = System.currentTimeMillis();
        if (!paused) {
            // The previous frame's keys are kept so code can react to a press edge, as update does
            // with softKey > 0 && lastSoftKey == 0.
            lastSoftKey = softKey;
            lastDx = keyDx;
            lastDy = keyDy;
            lastNumberKey = numberKey;
            softKey = pressedSoftKey;
            keyDx = pressedDx;
            keyDy = pressedDy;
            numberKey = pressedNumberKey;
            // A release seen since the last frame becomes clearKeys. That wipes both the current
            // and the pressed keys only after update has run, so the released key still counts for
            // this one frame.
            if (keyReleasedFlag) {
                clearKeys = true;
            }
            // Swap left and right soft keys
            if (softKey == -1 || softKey == 1) {
                // keyPressed stores key code -7 as 1 and -6 as -1, so after this swap -6 reads as
                // 1 and -7 as -1. The fire value 2 is left alone.
                softKey *= -1;
            }
            // Clearing the pressed copy makes the soft key act for this frame only, instead of
            // repeating each frame until a new key event arrives.
            if (consumeSoftKey) {
                consumeSoftKey = false;
                pressedSoftKey = 0;
            }
            try {
                update();
                if (clearKeys) {
                    numberKey = 0;
                    keyDy = 0;
                    keyDx = 0;
                    softKey = 0;
                    pressedNumberKey = 0;
                    pressedDy = 0;
                    pressedDx = 0;
                    pressedSoftKey = 0;
                    keyReleasedFlag = false;
                    clearKeys = false;
                }
                boolean refreshed = false;
                // invalidate runs before the repaint so the dirty flags apply to this paint.
                // refreshPending is cleared only after the paint has been done.
                if (refreshPending) {
                    invalidate();
                    refreshed = true;
                }
                repaintNow();
                if (refreshed) {
                    refreshPending = false;
                }
                // After showNotify, the saved screen is restored one second later. resumeScreen is
                // reset to -1 so it is restored only once.
                if (resumePending) {
                    resumeSaved = false;
                    pauseFor(1000);
                    showScreen(resumeScreen, resumeParam);
                    resumeScreen = -1;
                    resumePending = false;
                } else {
                    updateActive();
                }
            } catch (Exception e) {}
        } else {
            skippedFrame = true;
        }
        // Example: with frameMillis 40 and 15 ms of work the thread sleeps 25 ms. An overlong
        // frame still sleeps 1 ms.
        sleepTime = frameMillis - (int) (System.currentTimeMillis() - frameStart);
        try {
            Thread.sleep(sleepTime < 1 ? 1L : sleepTime);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Returns only once paint has cleared repaintPending or exiting is set. paintTarget goes back
     * to -1 afterwards, so a target given to repaintWith applies to one paint only.
     */
    public final void repaintNow() {
        repaintPending = true;
        repaint();
        serviceRepaints();
        while (repaintPending && !exiting) {
            try {
                Thread.sleep(2L);
            } catch (Exception e) {}
        }
        paintTarget = -1;
    }

    public final void repaintWith(int target) {
        this.paintTarget = target;
        repaintNow();
    }

    public final void startLoading(int total) {
        this.loadTotal = total;
        loadProgress = 0;
        if (loadingImage == null) {
            loadingImage = loadImage("loading");
        }
        repaintWith(loadingTarget);
    }

    /**
     * Progress never exceeds the total given to startLoading.
     */
    public final void stepLoading() {
        if (loadProgress < loadTotal) {
            loadProgress++;
        }
        repaintWith(loadingTarget);
    }

    /**
     * Drops this canvas's reference to the loading image before collecting.
     */
    public final void finishLoading() {
        loadTotal = 0;
        loadingImage = null;
        System.gc();
        repaintWith(loadingTarget);
    }

    public final void paint(Graphics g) {
        if (exiting) {
            repaintPending = false;
            return;
        }
        // Paints requested by the system without repaintPending draw nothing. Only paints asked
        // for through repaintNow draw.
        if (repaintPending) {
            synchronized (this) {
                if (drawCache != null) {
                    // Zeroes drawCache entries 21 to 39 before each drawn frame.
                    for (int i = 19; i > 0; i--) {
                        drawCache[i + 20] = 0;
                    }
                }
                // graphics is set only inside this block and is null otherwise, so drawing helpers
                // work only while paint runs.
                graphics = g;
                try {
                    if (paintTarget < 0) {
                        drawScreen();
                    } else {
                        drawTarget();
                    }
                } catch (Exception e) {}
                graphics = null;
                // Cleared even when drawing threw, so the wait in repaintNow still ends.
                repaintPending = false;
            }
            return;
        }
    }

    /**
     * Only the last key event since the previous frame counts, because every press first resets
     * all four pressed values.
     */
    public final void keyPressed(int keyCode) {
        pressedNumberKey = 0;
        pressedDy = 0;
        pressedDx = 0;
        pressedSoftKey = 0;
        switch (keyCode) {
            case -7:
                pressedSoftKey = 1;
                return;
            case -6:
                pressedSoftKey = -1;
                return;
            // '#', '*' and '0' map to 12, 11 and 10, so number keys run from 1 to 12.
            case 35:
                pressedNumberKey = 12;
                return;
            case 42:
                pressedNumberKey = 11;
                return;
            case 48:
                pressedNumberKey = 10;
                return;
            // Number keys double as a direction pad. 1, 3, 7 and 9 give diagonals, and 2, 4, 6 and
            // 8 give up, left, right and down.
            case 49:
                pressedNumberKey = 1;
                pressedDy = -1;
                pressedDx = -1;
                return;
            case 50:
                pressedNumberKey = 2;
                pressedDy = -1;
                return;
            case 51:
                pressedNumberKey = 3;
                pressedDx = 1;
                pressedDy = -1;
                return;
            case 52:
                pressedNumberKey = 4;
                pressedDx = -1;
                return;
            // 5 acts like fire and sets soft key 2 as well as its number.
            case 53:
                pressedNumberKey = 5;
                pressedSoftKey = 2;
                return;
            case 54:
                pressedNumberKey = 6;
                pressedDx = 1;
                return;
            case 55:
                pressedNumberKey = 7;
                pressedDx = -1;
                pressedDy = 1;
                return;
            case 56:
                pressedNumberKey = 8;
                pressedDy = 1;
                return;
            case 57:
                pressedNumberKey = 9;
                pressedDy = 1;
                pressedDx = 1;
                return;
            default:
                // Other keys go through the standard game actions UP, LEFT, RIGHT, DOWN and FIRE.
                switch (getGameAction(keyCode)) {
                    case 1:
                        pressedDy = -1;
                        return;
                    case 2:
                        pressedDx = -1;
                        return;
                    case 5:
                        pressedDx = 1;
                        return;
                    case 6:
                        pressedDy = 1;
                        return;
                    case 8:
                        pressedSoftKey = 2;
                        return;
                    default:
                        return;
                }
        }
    }

    /**
     * Only sets a flag. tick turns it into clearing all keys after the next update.
     */
    public final void keyReleased(int keyCode) {
        keyReleasedFlag = true;
    }

    public final void init() {
        setFullScreenMode(true);
        // 16777215 is 0xFFFFFF, white. Paint target 0 is drawn before resources load.
        backgroundColor = 16777215;
        repaintWith(0);
        loadResources();
    }

    public final void update() {
        // Enters state 3 only once, keeping the view and state to restore. The view 0, 4 is shown
        // meanwhile.
        if (pauseRequested && state != 3) {
            savedViewId = viewId;
            savedViewParam = viewParam;
            savedState = state;
            state = 3;
            resumeSaved = false;
            setView(0, 4);
        }
        pauseRequested = false;
        switch (state) {
            case 0:
                updateStart();
                return;
            case 1:
                if (updateMenu()) {
                    waitDone = true;
                }
                return;
            case 2:
                if (updatePlay()) {
                    waitDone = true;
                }
                return;
            case 3:
                // Resumes only on a fresh press of a soft key or fire, not on one held from
                // before.
                if (softKey > 0 && lastSoftKey == 0) {
                    setView(savedViewId, savedViewParam);
                    state = savedState;
                    refreshPending = true;
                    resumeSaved = false;
                    // The saved screen is shown again here only if it was saved with parameter 0.
                    if (resumeScreen >= 0 && resumeParam == 0) {
                        showScreen(resumeScreen, resumeParam);
                        resumeScreen = -1;
                    }
                }
                return;
            default:
                return;
        }
    }

    public final void invalidate() {
        // In menu state the layout is marked dirty. In play state the board is marked dirty, and
        // the layout too when the board is shown.
        fullRedraw = true;
        if (screenId == 42 && transitionStep == 0) {
            refreshSpecial();
        }
        switch (state) {
            case 1:
                layoutDirty = true;
                return;
            case 2:
                if (boardShown) {
                    layoutDirty = true;
                }
                boardDirty = true;
                return;
            default:
                return;
        }
    }

    /**
     * Style 1 selects the text font. Styles 2 to 5 select the symbol font in variants 0 to 3, and
     * variants 1 to 3 are tinted. Other values leave the font unchanged.
     */
    public final void selectFontStyle(int style) {
        switch (style) {
            case 1:
                useBitmapFont(textFontId, 6, 32, 1);
                break;
            case 2:
                useBitmapFont(symbolFontId, 10, 32, 0);
                setFontVariant(symbolFontId, 0);
                fontTinted[symbolFontId] = false;
                return;
            case 3:
                useBitmapFont(symbolFontId, 10, 32, 0);
                setFontVariant(symbolFontId, 1);
                fontTinted[symbolFontId] = true;
                return;
            case 4:
                useBitmapFont(symbolFontId, 10, 32, 0);
                setFontVariant(symbolFontId, 2);
                fontTinted[symbolFontId] = true;
                return;
            case 5:
                useBitmapFont(symbolFontId, 10, 32, 0);
                setFontVariant(symbolFontId, 3);
                fontTinted[symbolFontId] = true;
                return;
            default:
                break;
        }
    }

    public final Font defaultFont() {
        // 64, 0, 0 are FACE_PROPORTIONAL, STYLE_PLAIN and SIZE_MEDIUM.
        return Font.getFont(64, 0, 0);
    }

    public final void setTextArea(int x, int y, int width, int height) {
        textAreaX = x;
        textAreaY = y;
        textAreaWidth = width;
        textAreaHeight = height;
        // Also clips drawing to the same rectangle.
        setClip(x, y, width, height);
    }

    public final void useFont(Font font) {
        this.font = font;
        lineHeight = font.getHeight();
        fontType = 1;
    }

    public final void useBitmapFont(int fontId, int lineHeight, int charOffset, int spacing) {
        this.lineHeight = lineHeight;
        this.charOffset = charOffset;
        charSpacing = spacing;
        fontType = 2;
        bitmapFontId = fontId;
        glyphCount = fontGlyphCounts[fontId];
    }

    public final void drawText(String s, int x, int y, int color, int flags) {
        drawText(new String[]{s}, x, y, color, flags);
    }

    public final void drawText(String[] lines, int x, int y, int color, int flags) {
        // Flag bits: 0x8000 wraps to the text area width, 8 centres vertically, 4 aligns to the
        // bottom, 2 centres each line, 1 aligns right. 0x4000 draws only if the whole block fits
        // in the area, and 0x1000 adds an outline. With the system font, bits 0x6000 clip to the
        // text area; otherwise clipping is reset to the whole screen.
        if ((flags & 0x8000) != 0) {
            lines = wrapLines(lines, textAreaWidth);
        }
        if ((flags & 8) != 0) {
            // The shift binds after the subtraction, so this is half the free height. Example: an
            // area 100 high with 3 lines 12 high gives y + 32.
            y += textAreaHeight - lineHeight * lines.length >> 1;
        } else if ((flags & 4) != 0) {
            y += textAreaHeight - lineHeight * lines.length;
        }
        int baseX = x + textAreaX;
        int baseY = y + textAreaY;
        for (int line = 0; line < lines.length; line++) {
            int lineX = baseX;
            int lineY = baseY + line * lineHeight;
            if ((flags & 2) != 0) {
                lineX += (textAreaWidth - textWidth(lines[line])) / 2;
            } else if ((flags & 1) != 0) {
                lineX += textAreaWidth - textWidth(lines[line]);
            }
            // The fit test uses the whole block, not the current line, so either every line is
            // drawn or none.
            if ((flags & 0x4000) == 0 || baseY >= textAreaY && baseY + lineHeight * lines.length <= textAreaY + textAreaHeight) {
                switch (fontType) {
                    case 1:
                        if ((flags & 0x6000) == 0) {
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                        } else {
                            graphics.setClip(textAreaX, textAreaY, textAreaWidth, textAreaHeight);
                        }
                        graphics.setFont(font);
                        setColor(color);
                        if ((flags & 0x1000) != 0) {
                            // Outline drawn around the text
                            setColor(outlineColor);
                            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                            graphics.drawString(lines[line], lineX - 1, lineY, 20);
                            graphics.drawString(lines[line], lineX + 1, lineY, 20);
                            graphics.drawString(lines[line], lineX, lineY - 1, 20);
                            graphics.drawString(lines[line], lineX, lineY + 1, 20);
                            graphics.drawString(lines[line], lineX - 1, lineY - 1, 20);
                            graphics.drawString(lines[line], lineX + 1, lineY + 1, 20);
                            graphics.drawString(lines[line], lineX + 1, lineY - 1, 20);
                            graphics.drawString(lines[line], lineX - 1, lineY + 1, 20);
                        }
                        setColor(color);
                        graphics.drawString(lines[line], lineX, lineY, 20);
                        break;
                    case 2:
                        {
                            // Turkish letters are stored in the Latin-1 slots of the bitmap font
                            String text = lines[line].replace('\u015e', '\u00de')
                                    .replace('\u015f', '\u00fe')
                                    .replace('\u011f', '\u00f0')
                                    .replace('\u011e', '\u00d0')
                                    .replace('\u0130', '\u00dd')
                                    .replace('\u0131', '\u00fd');
                            prepareFont(bitmapFontId);
                            int offset = 0;
                            for (int index = 0; index < text.length(); index++) {
                                try {
                                    char ch;
                                    char glyph;
                                    // A space is not drawn but advances by the width of 'a',
                                    // matching what textWidth measures. Characters at or past
                                    // glyphCount are not drawn. An exception on one character
                                    // drops only that character.
                                    if ((ch = text.charAt(index)) == ' ') {
                                        glyph = (char) (97 - charOffset);
                                    } else if ((glyph = (char) (ch - charOffset)) >= '\0' && glyph < glyphCount) {
                                        drawGlyph(bitmapFontId, glyph, lineX + offset, lineY);
                                    }
                                    offset += charWidth(glyph) + charSpacing;
                                } catch (Exception e) {}
                            }
                            break;
                        }
                    default:
                        break;
                }
            }
        }
    }

    public final int textWidth(String s) {
        int width = 0;
        switch (fontType) {
            case 1:
                width = font.stringWidth(s);
                break;
            case 2:
                prepareFont(bitmapFontId);
                for (int index = 0; index < s.length(); index++) {
                    try {
                        char ch;
                        if ((ch = s.charAt(index)) == ' ') {
                            ch = 'a';
                        }
                        width += charWidth((char) (ch - charOffset)) + charSpacing;
                    } catch (Exception e) {}
                }
                break;
            default:
                break;
        }
        return width;
    }

    // Frame tables hold 6 bytes per frame
    public final int frameId(byte[] frames, int frame) {
        // Byte 1 of a frame is its id. For frame 2 that is frames[13].
        return frames[frame * 6 + 1];
    }

    public final int frameWidth(byte[] frames, int frame) {
        // The sign is dropped, so widths and heights are never negative.
        return Math.abs(frames[frame * 6 + 2]);
    }

    public final int frameHeight(byte[] frames, int frame) {
        return Math.abs(frames[frame * 6 + 3]);
    }

    public final void drawFrame(Image image, int x, int y, int frame, int anchor, byte[] frames) {
        // 0x10 is Graphics.TOP, added to the caller's anchor. Drawing is clipped to the text area.
        drawFrameClipped(image, x, y, frame, frames, 0x10 | anchor, textAreaX, textAreaY, textAreaWidth, textAreaHeight);
    }

    /**
     * Holds at most 256 wrapped lines in total; more throws. wrappedLineCounts keeps how many
     * lines each input line became.
     */
    public final String[] wrapLines(String[] lines, int width) {
        wrappedLineCounts = new short[lines.length];
        String[] buffer = new String[256];
        int count = 0;
        for (int line = 0; line < lines.length; line++) {
            String[] parts = wrapText(lines[line], width);
            wrappedLineCounts[line] = (short) parts.length;
            for (int part = 0; part < parts.length; part++) {
                buffer[count++] = parts[part];
            }
        }
        String[] result = new String[count];
        for (int index = 0; index < count; index++) {
            result[index] = buffer[index];
        }
        return result;
    }

    public final String[] wrapText(String s, int width) {
        switch (fontType) {
            case 1:
                return wrapTextFont(s, width, font);
            case 2:
                return wrapTextBitmap(s, width, charOffset, charSpacing);
            default:
                return new String[]{s};
        }
    }

    public final String fitText(String s, int width) {
        switch (fontType) {
            case 1:
                return fitTextFont(s, width, font);
            case 2:
                return fitTextBitmap(s, width, charOffset, charSpacing);
            default:
                return null;
        }
    }

    public final void startTimer() {
        timerStart = System.currentTimeMillis();
    }

    // Sleeps for whatever is left of the given time since startTimer
    public final void sleepRemainder(int millis) {
        // Example: 500 ms with 320 ms gone since startTimer sleeps 180 ms. It does not sleep once
        // the time has passed.
        int remaining;
        if ((remaining = millis - (int) (System.currentTimeMillis() - timerStart)) > 0) {
            pauseFor(remaining);
        }
    }

    public final void pauseFor(int millis) {
        try {
            Thread.sleep(millis);
            return;
        } catch (Exception e) {
            return;
        }
    }

    // Writes the given data, or reads the stored data when it is null or empty
    public final byte[] syncPrefs(byte[] data) {
        try {
            // A single record, id 1, holds the prefs. The first write adds it and later writes
            // overwrite it. Any store failure returns null, as does a read when nothing is stored.
            RecordStore store = RecordStore.openRecordStore("ppmaniaPrefs", true);
            if (data != null && data.length > 0) {
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } else if (store.getNumRecords() == 0) {
                data = null;
            } else {
                data = store.getRecord(1);
            }
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Truncates toward zero, and a total of 0 throws. Example: scale(3, 8, 100) is 37.
     */
    public final int scale(int value, int total, int range) {
        return value * range / total;
    }

    // Keeps the first capital of each word and lowercases the rest
    public final String toTitleCase(String s) {
        char[] chars = s.toCharArray();
        boolean wordStart = true;
        for (int index = 0; index < chars.length; index++) {
            // Only ASCII A to Z and Ñ are lowered, and adding 32 maps Ñ to ñ. Only a space starts
            // a new word, so "JEAN-LUC" becomes "Jean-luc".
            if (chars[index] >= 'A' && chars[index] <= 'Z' || chars[index] == '\u00d1') {
                if (!wordStart) {
                    chars[index] += 32;
                }
                wordStart = false;
            } else if (chars[index] == ' ') {
                wordStart = true;
            }
        }
        return new String(chars);
    }

    /**
     * Format: a short group count, then for each group a short entry count followed by that many
     * UTF strings. The stream is closed only when reading succeeds.
     */
    public final String[][] readStringTable(DataInputStream stream) throws Exception {
        short groupCount;
        String[][] table = new String[groupCount = stream.readShort()][];
        for (int group = 0; group < groupCount; group++) {
            short entryCount = stream.readShort();
            table[group] = new String[entryCount];
            for (int entry = 0; entry < entryCount; entry++) {
                table[group][entry] = stream.readUTF();
            }
        }
        stream.close();
        return table;
    }
}
