import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    private static final int MAX_CACHES = 20;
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
    public int resumeTrack = -1;
    public int resumeLoopCount;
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
    public int suspendedSoftRight;
    public int suspendedSoftLeft;
    public int savedState;
    public boolean gameRunning;
    public boolean pauseRequested;
    public int textFontId;
    public int symbolFontId;
    public int textColor;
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
    public int[] randomState = {440777937, 1385877358, -210086711, 541049956, 838251821};
    public boolean fillFallback = false;
    // start/end index pairs of the lines found by the text wrappers
    public short[] shortBuffer = new short[512];
    /**
     * Screen size is read once at construction, so every later layout uses these sizes.
     */
    public int screenWidth = getWidth();
    public int screenHeight = getHeight();
    public boolean clearPending = false;
    public Image pendingImage;
    public boolean repaintPending;
    /**
     * Time in ms of the last accepted playSoundThrottled call. It is static, so the window is
     * shared by all callers.
     */
    public static long lastSoundTime = 0L;
    public int volumeLevel = 2;
    public int volume = 30;
    /**
     * Time in ms of the last accepted vibrateThrottled call.
     */
    public static long lastVibrateTime = 0L;
    public Player player;
    public String[] musicFiles;
    /**
     * -1 means no track is playing; stopPlayer does nothing in that state.
     */
    public int playingTrack = -1;
    public int loopCount;
    public VolumeControl volumeControl;
    public int pauseTicks = 0;
    public int rightSoftKey;
    public int leftSoftKey;
    public boolean softKeysDirty = false;
    public int bottomInset = 0;
    public byte[] formFrames;
    public Image formImage;
    public String[][] itemTexts;
    public int[][] itemData;
    public int firstRow;
    public int cursorY;
    public int lastAction;
    public int lineSpacing;
    public boolean scrollable;
    public int scrollBarX;
    public int scrollBarY;
    public int scrollBarHeight;
    public String tickerText;
    public int[] xPositions;
    public int[] columnWidths;
    public boolean formVisible = false;
    public boolean layoutDirty = false;
    public Image titleImage;
    public int headerHeight;
    public Image fullImage;
    public int tickerWidth;
    public int tickerX;
    public int titleY;
    public String formTitle;
    public int headerTextX;
    public int headerTextY;
    public int headerTextWidth;
    public int headerTextHeight;
    public String[] headerLines;
    public int formX;
    public int formY;
    public int formWidth;
    public int formHeight;
    public int formKind;
    public int listX;
    public int listY;
    public int listWidth;
    public int listHeight;
    public int gridX;
    public int gridY;
    public int cellWidth;
    public int cellHeight;
    public int gridColumns;
    public int gridRows;
    public int maxCharWidth;
    public String inputText = "";
    public boolean inputActive;
    public int visibleItems;
    public int cancelAction;
    public int okAction;
    public int verticalRepeat = 0;
    public int horizontalRepeat = 0;
    public int animTick = 1;
    public boolean markersDirty = false;
    public int dialogX;
    public int dialogY;
    public int dialogWidth;
    public int dialogHeight;
    public int dialogPadX;
    public int dialogPadY;
    public int innerWidth;
    public int innerHeight;
    public int textX;
    public int textY;
    public int textWidth;
    public int textHeight;
    public int scrollLine;
    public int visibleLines;
    public String[] dialogLines;
    public int titleHeight;
    public String dialogTitle;
    public boolean dialogScrollable;
    public int contentTop;
    public boolean answerYes;
    public boolean dialogDone = false;
    public boolean dialogDirty = false;
    public int dialogStyle;
    public int dialogType;
    public int rightAction;
    public int leftAction;
    public int savedSoftRight;
    public int savedSoftLeft;
    public Image dialogImage;
    public String[] buttonLabels;
    public boolean choiceDialog;
    public boolean centeredDialog;
    public boolean soundEnabled = true;
    public boolean vibrationEnabled = true;
    public byte difficulty = 1;
    public String playerName;
    public String[][] strings;
    public Image logoImage;
    public int exitDelay = 8;
    public int step = 0;
    public String[][] choices;
    public String resourcePrefix = "/";
    public int loadProgress;
    public int loadTotal;
    public String[][] logoScript = null;
    public String[][] legalTexts = null;
    public String[] legalLines = null;
    public int logoIndex = 0;
    public int logoDuration = 0;
    public Image overlayImage;
    public int backgroundColor;
    public int historyIndex = 0;
    public int[] stateHistory = new int[8];
    public int historyPos = 0;
    /**
     * 16 slots of {screen id, cursor row}, used as a ring by switchScreen and popHistory.
     */
    public int[][] history = new int[16][2];
    public String[] pageTitle;
    public String[] pageLines;
    public int currentScreen;
    public Image background;
    public boolean needsRedraw;
    public boolean entryConfirmed;
    public boolean hasExtraAction = false;
    public int menuMargin;
    public boolean menuDirty = false;
    public int menuLeft;
    public int menuTop;
    public int menuWidth;
    public int menuHeight;
    public int menuIconX;
    public int menuIconY;
    public int menuIconFrame;
    public String[] menuLabels = null;
    public int arrowOffset = 28;
    public byte[] pipesLogic = null;
    public int pipeSprite;
    public int waterSprite;
    public int[] flowPattern;
    public int[] flowPatternDouble;
    public int[] flowPalette1;
    public int[] flowPalette0;
    public int backgroundSprite;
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
    public int targetDirection;
    public int targetCol;
    public int targetRow;
    public int sourceCol;
    public int sourceRow;
    public long fuseStart = -1L;
    public int fuseCol;
    public int fuseRow;
    public int bonusCol;
    public int bonusRow;
    // per row: whether the left and right border is open
    public byte[] rowWraps;
    // per column: whether the top and bottom border is open
    public byte[] columnWraps;
    public int[][] channelMap;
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
    public int totalScore;
    public int crossingCount;
    public int bestTotal;
    public int levelNumber;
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
    public int pausedSoftRight;
    public int pausedSoftLeft;
    public int endState = 0;
    public boolean hudDirty = false;
    public int tutorialPage = 0;
    public int bonusFrame = 0;
    public int animCounter = 0;
    public int bounceY = 0;
    public int bounceStep = -3;
    public String blockFileName;
    public int blockCount;
    public int[] blockOffsets;
    public byte[] blockData;
    public boolean[] spriteAlpha;
    public int[] frameSetIndex;
    public int[][][] frameSets;
    public int[][] currentFrames;
    public int[][] pixelBuffers;
    public int[] bufferKeys;
    public boolean lastHasAlpha;
    public Image[] spriteImages;
    public byte[][] frameTables;
    public int[] frameCounts;
    public byte[] currentTable;
    public boolean buffersReady = false;
    public int clipX = 0;
    public int clipY = 0;
    /**
     * Field initializers run in source order, so screenWidth and screenHeight are already set when
     * these copy them.
     */
    public int clipW = screenWidth;
    public int clipH = screenHeight;
    public boolean moreGames = false;
    public boolean moreGamesShowMessage = true;
    public boolean moreGamesGoToUrl = false;
    public boolean moreGamesPromotion = false;
    public int moreGamesMessageId = 0;
    public String moreGamesMessage = "";
    public String moreGamesUrl = "";
    public boolean exitAfterLink = false;
    public int logoSet = 0;
    public boolean cheats = false;
    public int gameMode = 0;
    public boolean bannerActive = false;
    public int bestEasy = 0;
    public int bestHard = 0;
    public int milestoneCount = 0;
    /**
     * One slot per level, 20 levels. A level's score is stored at index level-2 once level has
     * been advanced past it.
     */
    public int[] levelScoresMode0;
    public int[] levelScoresMode1;
    public int easyTotal = 0;
    public int hardTotal = 0;
    /**
     * -1 here and in hardTier means no badge sprite is drawn.
     */
    public int easyTier = -1;
    public int lastEasyTier = -1;
    public int hardTier = -1;
    public int lastHardTier = -1;
    /**
     * Award flags. Indices 0-2 belong to mode 0 and 3-5 to mode 1, set by the thresholds in step
     * 44.
     */
    public byte[] achievementFlags = {0, 0, 0, 0, 0, 0};
    public boolean levelRecord = false;
    public String[] easyNames;
    public String[] hardNames;
    public int[] easyRanking;
    public int[] hardRanking;
    public boolean nameEntryCancelled = false;
    public boolean easyDone = false;
    public boolean hardDone = false;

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
        // When the game is not running, the next tick refreshes the screen and restarts the track
        // saved by hideNotify.
        if (!gameRunning) {
            refreshPending = true;
            resumePending = true;
        }
    }

    /**
     * Saves the playing track for resuming, unless one is already saved or the game is in state
     * 3. A running game is also asked to pause on the next update, and its sound is stopped.
     */
    public final void hideNotify() {
        if (!started) {
            return;
        }
        refreshPending = true;
        paused = true;
        if (!resumeSaved && state != 3 && gameRunning) {
            resumeTrack = playingTrack;
            resumeLoopCount = loopCount;
            resumeSaved = true;
        }
        if (gameRunning) {
            pauseRequested = true;
            stopPlayer();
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
        stopPlayer();
        saveSettings();
        game.notifyDestroyed();
    }

    // Drops the keys of the current and the pressed frame, so a key held over a screen change does
    // not act again.
    public final void resetKeys() {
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

    // Turns the in-game display on: the next paint clears the screen once before the game is drawn.
    public final void setHudVisible(boolean visible) {
        clearPending = visible;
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
                    resetKeys();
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
                // After showNotify, the saved track is restarted one second later. resumeTrack is
                // reset to -1 so it is restarted only once.
                if (resumePending) {
                    resumeSaved = false;
                    pauseFor(1000);
                    playTrack(resumeTrack, resumeLoopCount);
                    resumeTrack = -1;
                    resumePending = false;
                } else {
                    updateTimer();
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
                if (bufferKeys != null) {
                    // Zeroes bufferKeys entries 21 to 39 before each drawn frame.
                    for (int i = MAX_CACHES - 1; i > 0; i--) {
                        bufferKeys[i + MAX_CACHES] = 0;
                    }
                }
                // graphics is set only inside this block and is null otherwise, so drawing helpers
                // work only while paint runs.
                graphics = g;
                try {
                    if (paintTarget < 0) {
                        paintFrame();
                    } else {
                        paintSplashScreen();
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
            case KEY_POUND:
                pressedNumberKey = 12;
                return;
            case KEY_STAR:
                pressedNumberKey = 11;
                return;
            case KEY_NUM0:
                pressedNumberKey = 10;
                return;
            // Number keys double as a direction pad. 1, 3, 7 and 9 give diagonals, and 2, 4, 6 and
            // 8 give up, left, right and down.
            case KEY_NUM1:
                pressedNumberKey = 1;
                pressedDy = -1;
                pressedDx = -1;
                return;
            case KEY_NUM2:
                pressedNumberKey = 2;
                pressedDy = -1;
                return;
            case KEY_NUM3:
                pressedNumberKey = 3;
                pressedDx = 1;
                pressedDy = -1;
                return;
            case KEY_NUM4:
                pressedNumberKey = 4;
                pressedDx = -1;
                return;
            // 5 acts like fire and sets soft key 2 as well as its number.
            case KEY_NUM5:
                pressedNumberKey = 5;
                pressedSoftKey = 2;
                return;
            case KEY_NUM6:
                pressedNumberKey = 6;
                pressedDx = 1;
                return;
            case KEY_NUM7:
                pressedNumberKey = 7;
                pressedDx = -1;
                pressedDy = 1;
                return;
            case KEY_NUM8:
                pressedNumberKey = 8;
                pressedDy = 1;
                return;
            case KEY_NUM9:
                pressedNumberKey = 9;
                pressedDy = 1;
                pressedDx = 1;
                return;
            default:
                // Other keys go through the standard game actions UP, LEFT, RIGHT, DOWN and FIRE.
                switch (getGameAction(keyCode)) {
                    case UP:
                        pressedDy = -1;
                        return;
                    case LEFT:
                        pressedDx = -1;
                        return;
                    case RIGHT:
                        pressedDx = 1;
                        return;
                    case DOWN:
                        pressedDy = 1;
                        return;
                    case FIRE:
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
        // Enters state 3 only once, keeping the soft keys and state to restore. Soft keys 0 and 4
        // show meanwhile.
        if (pauseRequested && state != 3) {
            suspendedSoftRight = rightSoftKey;
            suspendedSoftLeft = leftSoftKey;
            savedState = state;
            state = 3;
            resumeSaved = false;
            setSoftKeys(0, 4);
        }
        pauseRequested = false;
        switch (state) {
            case 0:
                updateStart();
                return;
            case 1:
                if (pollPendingCommand()) {
                    waitDone = true;
                }
                return;
            case 2:
                if (handleDialogInput()) {
                    waitDone = true;
                }
                return;
            case 3:
                // Resumes only on a fresh press of a soft key or fire, not on one held from
                // before.
                if (softKey > 0 && lastSoftKey == 0) {
                    setSoftKeys(suspendedSoftRight, suspendedSoftLeft);
                    state = savedState;
                    refreshPending = true;
                    resumeSaved = false;
                    // The saved track restarts here only if it was saved with loop count 0.
                    if (resumeTrack >= 0 && resumeLoopCount == 0) {
                        playTrack(resumeTrack, resumeLoopCount);
                        resumeTrack = -1;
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
        softKeysDirty = true;
        if (step == 42 && endState == 0) {
            markAllDirty();
        }
        switch (state) {
            case 1:
                layoutDirty = true;
                return;
            case 2:
                if (formVisible) {
                    layoutDirty = true;
                }
                dialogDirty = true;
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
                selectFrameSet(symbolFontId, 0);
                spriteAlpha[symbolFontId] = false;
                return;
            case 3:
                useBitmapFont(symbolFontId, 10, 32, 0);
                selectFrameSet(symbolFontId, 1);
                spriteAlpha[symbolFontId] = true;
                return;
            case 4:
                useBitmapFont(symbolFontId, 10, 32, 0);
                selectFrameSet(symbolFontId, 2);
                spriteAlpha[symbolFontId] = true;
                return;
            case 5:
                useBitmapFont(symbolFontId, 10, 32, 0);
                selectFrameSet(symbolFontId, 3);
                spriteAlpha[symbolFontId] = true;
                return;
            default:
                break;
        }
    }

    public final Font defaultFont() {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }

    public final void setTextArea(int x, int y, int width, int height) {
        textAreaX = x;
        textAreaY = y;
        textAreaWidth = width;
        textAreaHeight = height;
        // Also clips drawing to the same rectangle.
        setClipRect(x, y, width, height);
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
        glyphCount = frameCounts[fontId];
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
                            graphics.drawString(lines[line], lineX - 1, lineY, Graphics.TOP | Graphics.LEFT);
                            graphics.drawString(lines[line], lineX + 1, lineY, Graphics.TOP | Graphics.LEFT);
                            graphics.drawString(lines[line], lineX, lineY - 1, Graphics.TOP | Graphics.LEFT);
                            graphics.drawString(lines[line], lineX, lineY + 1, Graphics.TOP | Graphics.LEFT);
                            graphics.drawString(lines[line], lineX - 1, lineY - 1, Graphics.TOP | Graphics.LEFT);
                            graphics.drawString(lines[line], lineX + 1, lineY + 1, Graphics.TOP | Graphics.LEFT);
                            graphics.drawString(lines[line], lineX + 1, lineY - 1, Graphics.TOP | Graphics.LEFT);
                            graphics.drawString(lines[line], lineX - 1, lineY + 1, Graphics.TOP | Graphics.LEFT);
                        }
                        setColor(color);
                        graphics.drawString(lines[line], lineX, lineY, Graphics.TOP | Graphics.LEFT);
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
                            selectSprite(bitmapFontId);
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
                                        glyph = (char) ('a' - charOffset);
                                    } else if ((glyph = (char) (ch - charOffset)) >= '\0' && glyph < glyphCount) {
                                        drawSpriteFrame(bitmapFontId, glyph, lineX + offset, lineY);
                                    }
                                    offset += getFrameWidth(glyph) + charSpacing;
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
                selectSprite(bitmapFontId);
                for (int index = 0; index < s.length(); index++) {
                    try {
                        char ch;
                        if ((ch = s.charAt(index)) == ' ') {
                            ch = 'a';
                        }
                        width += getFrameWidth((char) (ch - charOffset)) + charSpacing;
                    } catch (Exception e) {}
                }
                break;
            default:
                break;
        }
        return width;
    }

    // Frame tables hold 6 bytes per frame
    public final int frameY(byte[] frames, int frame) {
        // Byte 1 of a frame is its y offset. For frame 2 that is frames[13].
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
        // 0x10 places the frame in the text area, aligned by the caller's anchor bits.
        drawSpriteFrame(image, x, y, frame, frames, 0x10 | anchor, textAreaX, textAreaY, textAreaWidth, textAreaHeight);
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
                return wrapText(s, width, font);
            case 2:
                return wrapText(s, width, charOffset, charSpacing);
            default:
                return new String[]{s};
        }
    }

    public final String fitText(String s, int width) {
        switch (fontType) {
            case 1:
                return truncateText(s, width, font);
            case 2:
                return truncateTextWithSpacing(s, width, charOffset, charSpacing);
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
        RecordStore store = null;
        try {
            // A single record, id 1, holds the prefs. The first write adds it and later writes
            // overwrite it. Any store failure returns null, as does a read when nothing is stored.
            store = RecordStore.openRecordStore("ppmaniaPrefs", true);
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
            try {
                store.closeRecordStore();
            } catch (Exception e2) {
            }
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

    /**
     * Appends ".btxt" to the name. Any read failure is swallowed and gives null.
     */
    public final String[][] loadTextTable(String fn) {
        DataInputStream dis = openDataStream(fn + ".btxt");
        String[][] table = null;
        try {
            table = readStringTable(dis);
        } catch (Exception e) {
        }
        return table;
    }

    public final void setColor(int c) {
        graphics.setColor(c);
    }

    /**
     * Leaves the clip set to this rectangle, so later drawing stays inside it until the clip is
     * reset.
     */
    public final void fillRect(int c, int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
        setColor(c);
        graphics.fillRect(x, y, w, h);
    }

    /**
     * drawRect covers w+1 by h+1 pixels, so passing w-1 and h-1 makes the outline exactly w by h.
     */
    public final void drawRectOutline(int c, int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
        setColor(c);
        graphics.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * A scanlength of 0 makes drawRGB repeat one row of w pixels for all h lines. If the device
     * rejects that, fillFallback stays set for the life of the canvas and each row is drawn on its
     * own.
     */
    public final void fillRectRgb(int c, int x, int y, int w, int h) {
        int[] rgbData = new int[w];
        for (int j = 0; j < w; j++) {
            rgbData[j] = c;
        }
        graphics.setClip(x, y, w, h);
        if (!fillFallback) {
            try {
                graphics.drawRGB(rgbData, 0, 0, x, y, w, h, true);
            } catch (Exception ex) {
                fillFallback = true;
            }
        }
        if (fillFallback) {
            for (int j = 0; j < h; j++) {
                graphics.drawRGB(rgbData, 0, w, x, y++, w, 1, true);
            }
        }
    }

    /**
     * Odd size differences round toward zero, e.g. screen 176 and image 101 give x = 75 / 2 = 37.
     */
    public final void drawImageCentered(Image i) {
        drawImageClipped(i, 0, 0, i.getWidth(), i.getHeight(),
                (screenWidth - i.getWidth()) / 2, (screenHeight - i.getHeight()) / 2);
    }

    public final void drawImage(Image i, int dx, int dy) {
        drawImageClipped(i, 0, 0, i.getWidth(), i.getHeight(), dx, dy);
    }

    /**
     * Draws the source region sx,sy,sw,sh at dx,dy. The clip is set to the destination rectangle
     * and the whole image is shifted by -sx,-sy. It skips regions wholly off screen and leaves the
     * clip set afterwards.
     */
    public final void drawImageClipped(Image i, int sx, int sy, int sw, int sh,
            int dx, int dy) {
        if (dx + sw < 0 || dy + sh < 0 || dx >= screenWidth
                || dy >= screenHeight) {
            return;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.clipRect(dx, dy, sw, sh);
        graphics.drawImage(i, dx - sx, dy - sy, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws frame r clipped to the full screen, with no placement in a rectangle.
     */
    public final void drawSprite(Image img, int ox, int oy, int r, byte[] data) {
        drawSpriteFrame(img, ox, oy, r, data, 0x6000, 0, 0,
                screenWidth, screenHeight);
    }

    // data holds 6 bytes per frame: x and y offset, width and height (negative when mirrored),
    // source x and y minus 128. align: 0x10 places the frame in the rect (1 right, 2 centred,
    // 4 bottom, 8 middle), 0x6000 clips it to the rect.
    public final void drawSpriteFrame(Image img, int ox, int oy, int r,
            byte[] data, int align, int rx, int ry, int rw, int rh) {
        // Frame r starts at byte r * 6.
        int pos = r * 6;
        ox += data[pos++];
        oy += data[pos++];
        int sw, sh, xpivot, ypivot;
        // A zero width marks an empty frame; it returns before the clip is touched.
        if ((sw = data[pos++]) == 0) {
            return;
        }
        sh = data[pos++];
        int mirror = 0;
        if (sw < 0) {
            sw *= -1;
            mirror = 1;
        }
        if (sh < 0) {
            sh *= -1;
            mirror |= 2;
        }

        // Stored minus 128 so one signed byte spans 0 to 255, e.g. -128 gives 0 and 127 gives 255.
        xpivot = data[pos++] + 128;
        ypivot = data[pos] + 128;
        if ((align & 0x10) != 0) {
            ox += rx;
            oy += ry;
            if ((align & 2) != 0) {
                // Shift binds looser than minus, so this is (rw - sw) >> 1. For example rw 40 and
                // sw 10 add 15.
                ox += rw - sw >> 1;
            } else if ((align & 1) != 0) {
                ox += rw - sw;
            }
            if ((align & 8) != 0) {
                oy += rh - sh >> 1;
            } else if ((align & 4) != 0) {
                oy += rh - sh;
            }
        }

        // Returns early when the frame lies wholly outside the rectangle.
        if ((align & 0x6000) != 0) {
            if (ox >= rx + rw || oy >= ry + rh || ox + sw <= rx
                    || oy + sh <= ry) {
                return;
            }
        }

        if ((align & 0x6000) == 0) {
            graphics.setClip(ox, oy, sw, sh);
        } else {
            graphics.setClip(rx, ry, rw, rh);
            graphics.clipRect(ox, oy, sw, sh);
        }

        // The width sign mirrors horizontally, the height sign flips vertically through
        // MIRROR_ROT180, and both together give ROT180. Case 0 draws the whole image shifted so
        // that the clip exposes only the frame.
        switch (mirror) {
            case 0:
                graphics.drawImage(img, ox - xpivot, oy - ypivot, Graphics.LEFT | Graphics.TOP);
                break;
            case 1:
                graphics.drawRegion(img, xpivot, ypivot, sw, sh, Sprite.TRANS_MIRROR, ox, oy, Graphics.LEFT | Graphics.TOP);
                break;
            case 2:
                graphics.drawRegion(img, xpivot, ypivot, sw, sh, Sprite.TRANS_MIRROR_ROT180, ox, oy, Graphics.LEFT | Graphics.TOP);
                break;
            case 3:
                graphics.drawRegion(img, xpivot, ypivot, sw, sh, Sprite.TRANS_ROT180, ox, oy, Graphics.LEFT | Graphics.TOP);
                break;
            default:
                break;
        }
        // Restores the clip kept in clipX, clipY, clipW and clipH.
        graphics.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Scroll bar whose thumb height is height * (maxi - maxValue) / maxi, at least 10. For example
     * h 100, frameHeight 8, maxi 10 and maxValue 7 give height 84 and thumb 25.
     */
    public final void drawScrollBar(int value, int maxValue, int x, int y, int h,
            int maxi) {
        int height = h - frameHeight(formFrames, 4) * 2;
        int rH = height * (maxi - maxValue) / maxi;
        if (rH < 10) {
            rH = 10;
        }
        int rY = y + frameHeight(formFrames, 4);
        int eY = rY
                + scale(value, maxValue, height - rH);
        fillRect(10549, x, rY, 3, height);
        fillRect(1056832, x, eY + 1, 4, rH - 1);
        fillRect(7005434, x - 1, eY, 4, rH - 1);
        fillRect(16777215, x, eY + 1, 2, rH - 3);
        // fillRect left the clip on the last bar; it is widened before the two end sprites are
        // drawn.
        setTextArea(0, 0, screenWidth, screenHeight);
        drawFrame(formImage, x
                + (3 - frameWidth(formFrames, 5)) / 2, rY
                - frameHeight(formFrames, 5) - 2, 5, 0, formFrames);
        drawFrame(formImage, x
                + (3 - frameWidth(formFrames, 7)) / 2, rY + height
                + 2, 7, 0, formFrames);
    }

    /**
     * The buffer is at least 1024 bytes, because available() may report less than the stream
     * holds. The first pass fills the buffer and counts bytes, reading over its start again once
     * it is full. If the count differs from the buffer length after trimming, the file is
     * reopened and read into an array of exactly that size. An empty file gives a zero-length
     * array; any exception gives null.
     */
    public final byte[] loadBytes(String fname) {
        DataInputStream dis = openDataStream(fname);
        byte[] data = null;
        int n = 0;
        try {
            n = dis.available();
        } catch (Exception e) {
        }
        try {
            if (n < 1024) {
                n = 1024;
            }
            data = new byte[n];
            int count = 0;
            while ((n = dis.read(data, count % data.length, data.length - count % data.length)) > 0) {
                count += n;
            }
            dis.close();
            dis = null;
            System.gc();
            if (data.length > count) {
                byte[] temp = new byte[count];
                System.arraycopy(data, 0, temp, 0, count);
                data = temp;
                temp = null;
            }
            if (data.length != count) {
                data = new byte[count];
                dis = openDataStream(fname);
                n = 0;
                while (n < data.length) {
                    n += dis.read(data, n, data.length - n);
                }
                dis.close();
                dis = null;
            }
        } catch (Exception ex) {
            return null;
        }
        System.gc();
        return data;
    }

    /**
     * Appends ".png". A non-root resourcePrefix is tried first, then the root path. getWidth()
     * sits inside each try so that any failure lands in the catch. Returns null when the root load
     * fails.
     */
    public final Image loadImage(String fname) {
        fname += ".png";
        System.gc();
        Image img = null;
        if (!resourcePrefix.equals("/")) {
            try {
                img = Image.createImage(resourcePrefix + fname);
                img.getWidth();
            } catch (Exception e) {
                img = null;
            }
        }
        if (img == null) {
            try {
                img = Image.createImage("/" + fname);
                img.getWidth();
            } catch (Exception e) {
                return null;
            }
        }
        System.gc();
        return img;
    }

    /**
     * Breaks str into lines no wider than maxWidth, at the last space before the width is reached.
     * shortBuffer holds start/end pairs, so at most 256 lines fit. An empty string gives an empty
     * array.
     */
    public final String[] wrapText(String str, int maxWidth, Font f) {
        int strLength = str.length();
        int startIndex = 0;
        int substrLength = 0;
        int lastSpaceIndex = 0;
        int index = 0;
        int count;
        char nextChar;
        while (startIndex < strLength) {
            count = 0;
            substrLength = startIndex;
            lastSpaceIndex = startIndex;
            // Stops only once the width is reached or passed, so the last character taken is the
            // one that overflowed.
            while (count < maxWidth) {
                if (substrLength == str.length()) {
                    lastSpaceIndex = substrLength;
                    break;
                }
                if ((nextChar = str.charAt(substrLength++)) == ' ') {
                    lastSpaceIndex = substrLength - 1;
                }
                count += f.charWidth(nextChar);
            }
            // With no space, the break goes before the overflowing character. If only one
            // character was taken, that character is kept so the loop still advances. For example
            // "abcdefgh" at 6 px per character and width 20 takes four characters and emits "abc".
            if (lastSpaceIndex == startIndex) {
                if (startIndex == (substrLength - 1)) {
                    lastSpaceIndex = substrLength;
                } else {
                    lastSpaceIndex = substrLength - 1;
                }
            }
            if (startIndex < lastSpaceIndex) {
                shortBuffer[index++] = (short) startIndex;
                shortBuffer[index++] = (short) lastSpaceIndex;
            }
            startIndex = lastSpaceIndex;
            // Skips the spaces at the break so that no line starts with a space.
            while (startIndex < str.length() && str.charAt(startIndex) == ' ') {
                startIndex++;
            }
        }

        String[] v = new String[index / 2];
        for (int i = 0; i < index;) {
            int s = shortBuffer[i++];
            int e = shortBuffer[i++];
            v[(i / 2) - 1] = str.substring(s, e);
        }

        return v;
    }

    /**
     * Same wrapping, but widths come from sprite frames indexed by char - baseLetter, plus space.
     * A space is measured as 'a', and a character whose frame lookup throws counts as 4 px.
     */
    public final String[] wrapText(String str, int maxWidth, int baseLetter,
            int space) {
        int length = str.length();
        int offset = 0;
        int wordLen = 0;
        int offset2 = 0;
        int w = 0;
        int lastByte;
        int breakpos = 0;
        selectSprite(bitmapFontId);
        while (offset < length) {
            w = 0;
            wordLen = offset;
            offset2 = offset;
            while (w < maxWidth) {
                if (wordLen == str.length()) {
                    offset2 = wordLen;
                    break;
                }
                lastByte = str.charAt(wordLen++);
                if (lastByte == ' ') {
                    lastByte = 'a';
                    offset2 = wordLen - 1;
                }
                try {
                    w += getFrameWidth(lastByte - baseLetter) + space;
                } catch (Exception e) {
                    w += 4;
                }
            }
            if (offset2 == offset) {
                offset2 = offset == wordLen - 1 ? wordLen : wordLen - 1;
            }
            if (offset < offset2) {
                shortBuffer[breakpos++] = (short) offset;
                shortBuffer[breakpos++] = (short) offset2;
            }
            offset = offset2;
            while (offset < str.length() && str.charAt(offset) == ' ') {
                offset++;
            }
        }

        String[] v = new String[breakpos / 2];
        for (int i = 0; i < breakpos;) {
            int s = shortBuffer[i++];
            int e = shortBuffer[i++];
            v[(i / 2) - 1] = str.substring(s, e);
        }
        return v;
    }

    /**
     * Returns the prefix that stays under pixwidth. The character that crossed the width is
     * dropped, and a string that ends first is returned whole. For example 6 px characters and
     * width 20 give 3 characters. pixwidth must be positive, or substring gets -1.
     */
    public final String truncateText(String str, int pixwidth, Font f) {
        int o = 0;
        int l = str.length();
        int w = 0;
        while (w < pixwidth) {
            if (o == l) {
                o++;
                break;
            }
            w += f.charWidth(str.charAt(o++));
        }
        o--;
        return str.substring(0, o);
    }

    /**
     * Same as truncateText, measured with sprite frames as in the sprite wrapText.
     */
    public final String truncateTextWithSpacing(String str, int pixwidth,
            int lowerbound, int letterMargin) {
        int o = 0;
        int l = str.length();
        int w = 0;
        int c;
        selectSprite(bitmapFontId);
        while (w < pixwidth) {
            if (o == l) {
                o++;
                break;
            }
            if ((c = str.charAt(o++)) == ' ') {
                c = 'a';
            }
            try {
                w += getFrameWidth(c - lowerbound) + letterMargin;
            } catch (Exception ex) {
                w += 4;
            }
        }
        o--;
        return str.substring(0, o);
    }

    public final void fillScreen(int c) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        setColor(c);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Any value other than 0 or 2 selects the middle level.
     */
    public final void setVolumeLevel(int quality) {
        switch (quality) {
            case 0:
                volume = 30;
                volumeLevel = 0;
                break;
            case 2:
                volume = 100;
                volumeLevel = 2;
                break;
            default:
                volume = 60;
                volumeLevel = 1;
                break;
        }
        if (volume > 100) {
            volume = 100;
        }
        if (volume < 0) {
            volume = 0;
        }
    }

    /**
     * Plays track s once, and ignores calls within 500 ms of the last accepted one. The time is
     * stored even when sound is off.
     */
    public static final void playSoundThrottled(int s) {
        if (lastSoundTime + 500 > System.currentTimeMillis()) {
            return;
        }
        instance.playTrack(s, 1);
        lastSoundTime = System.currentTimeMillis();
    }

    public static final void vibrateThrottled(int l) {
        if (lastVibrateTime + 500 > System.currentTimeMillis()) {
            return;
        }
        instance.vibrate(l);
        lastVibrateTime = System.currentTimeMillis();
    }

    /**
     * Only DEVICE_AVAILABLE restarts the player. The == test relies on the player passing the
     * PlayerListener constant itself.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        if ((player == null) || !(event == PlayerListener.DEVICE_AVAILABLE)) {
            return;
        }
        try {
            player.start();
        } catch (Exception e) {
        }
    }

    /**
     * Loads a MIDI resource; returns null if the player cannot be created.
     */
    public final Player createPlayer(String fn) {
        Player p = null;
        try {
            p = Manager.createPlayer(getClass().getResourceAsStream(fn), "audio/midi");
        } catch (Exception e) {
        }
        return p;
    }

    public final void playTrack(int aID, int times) {
        // tracks 1 to 4 are never played
        if (aID == 3 || aID == 4
                || aID == 1
                || aID == 2) {
            return;
        }
        // The requested count is kept in loopCount. A count below 1 becomes -1 for setLoopCount,
        // which loops without end.
        loopCount = times;
        stopPlayer();
        if (soundEnabled) {
            try {
                if (times < 1) {
                    times = -1;
                }
                player = createPlayer(musicFiles[aID]);
                // Prefetched before the VolumeControl is fetched, so the level is set before
                // start.
                player.prefetch();
                volumeControl = (VolumeControl) player.getControl("VolumeControl");
                if (volumeControl != null) {
                    volumeControl.setLevel(volume);
                }
                player.addPlayerListener(this);
                player.setLoopCount(times);
                player.start();
                // Set only after start succeeds; on failure it stays -1 from stopPlayer, and the
                // player is closed here.
                playingTrack = aID;
            } catch (Exception ex) {
                if (player != null) {
                    player.close();
                }
            }
        }
    }

    public final void stopPlayer() {
        if (playingTrack == -1) {
            return;
        }
        try {
            // Cleared first, so a failure below still leaves the state as not playing.
            playingTrack = -1;
            // Removed before stop, so no later DEVICE_AVAILABLE event restarts this player.
            player.removePlayerListener(this);
            player.stop();
            Thread.sleep(50);
            player.deallocate();
            player.close();
            player = null;
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * When pauseTicks counts down to 1 and a player exists, the current track restarts looping
     * without end. aID is passed by value, so stopPlayer clearing playingTrack does not change it.
     */
    public final void updateTimer() {
        if (player != null) {
            if (pauseTicks == 1) {
                playTrack(playingTrack, 0);
            }
        }
        if (pauseTicks > 0) {
            pauseTicks--;
        }
    }

    public final void vibrate(int vibrateTime) {
        if (!vibrationEnabled) {
            return;
        }
        try {
            Display.getDisplay(game).vibrate(vibrateTime);
        } catch (Exception e) {
        }
    }

    /**
     * Indexes into strings[16] for the next drawSoftKeys; the labels are drawn once, then the
     * flag clears.
     */
    public final void setSoftKeys(int right, int left) {
        rightSoftKey = right;
        leftSoftKey = left;
        softKeysDirty = true;
    }

    public final void drawSoftKeys() {
        if (!softKeysDirty) {
            return;
        }
        softKeysDirty = false;
        selectFontStyle(1);
        setTextArea(0, screenHeight,
                screenWidth, bottomInset);
        fillRect(0, textAreaX, textAreaY, textAreaWidth,
                textAreaHeight);
        // screenHeight is raised by bottomInset only while the two texts are drawn. drawText
        // failures are caught, so the restore below always runs.
        screenHeight += bottomInset;
        try {
            drawText(strings[16][leftSoftKey],
                    1, -2, textColor, 4);
            drawText(strings[16][rightSoftKey],
                    -1, -2, textColor, 5);
        } catch (Exception e) {
        }
        screenHeight -= bottomInset;
    }

    // big-endian 32-bit value
    public final int readInt(byte[] data, int pos) {
        // The 0xff masks stop sign extension, e.g. bytes 00 00 01 02 give 258.
        return (data[pos++] & 0xff) << 24 | (data[pos++] & 0xff) << 16 | (data[pos++] & 0xff) << 8 | data[pos] & 0xff;
    }

    /**
     * Loads each part lazily. A failed load leaves null and is retried on the next call.
     */
    public final void loadFormItems() {
        if (formFrames == null) {
            formFrames = loadBytes("formItems.cor");
        }
        if (formImage == null) {
            formImage = loadImage("formItems");
        }
    }

    public final void clearFormHeader() {
        titleImage = null;
        headerHeight = 0;
        formTitle = null;
        headerLines = null;
        headerTextHeight = 0;
        tickerText = null;
    }

    /**
     * Sets the form geometry from kind. The kinds are 1 (bottom-docked list), 2 (wrapped scrolling
     * text), 3 (character grid input) and 5 (two columns). Kind 2 replaces itemTexts and
     * itemData.
     */
    public final void layoutForm(int kind, int index, int cancelAction, int okAction) {
        formKind = kind;
        cursorY = index;
        this.cancelAction = cancelAction;
        this.okAction = okAction;
        int top = 0;
        scrollable = false;
        scrollBarY = 0;
        if (titleImage != null) {
            headerHeight = titleImage.getHeight();
        }
        if (bannerActive && background != null) {
            top = background.getHeight();
        } else if (bannerActive) {
            top = 0;
        } else {
            if (currentScreen == 17 || formKind == 2) {
                if (formTitle != null) {
                    top = lineHeight;
                }
            }
            if (formKind == 2 && step == 42) {
                top = lineHeight;
            }
        }
        if (formTitle != null) {
            selectFontStyle(2);
            // The title is centred on the form's top edge.
            titleY = top - lineHeight / 2;
        }
        formWidth = screenWidth;
        formX = 0;
        formY = top;
        formHeight = screenHeight - formY;
        if (tickerText != null) {
            selectFontStyle(2);
            formHeight -= lineHeight + 3;
            tickerWidth = textWidth(tickerText);
            // The ticker starts 12 px past the right edge.
            tickerX = screenWidth + 12;
        }
        if (headerLines != null) {
            selectFontStyle(2);
            headerTextHeight = headerLines.length * lineHeight + 4;
            headerTextWidth = formWidth - 8;
            headerTextX = formX + 4;
            headerTextY = formY + 4;
        }
        int freeHeight = formHeight - headerTextHeight;
        int contentTop = formY + headerTextHeight;
        boolean relayout = false;
        int arrowsHeight = frameHeight(formFrames, 4) * 2;
        switch (formKind) {
            case 1: {
                selectFontStyle(2);
                lineSpacing = lineHeight + 4;
                boolean hasOptions = false;
                int maxWidth = 0;
                for (int row = 0; row < itemTexts.length; row++) {
                    if (itemTexts[row].length > 1) {
                        hasOptions = true;
                    }
                    for (int col = 0; col < itemTexts[row].length; col++) {
                        int w = textWidth(itemTexts[row][col] + " ");
                        if (maxWidth < w) {
                            maxWidth = w;
                        }
                    }
                }
                // Widest entry plus a trailing space and 8 px. Room for two arrows is added when
                // any row has options. The minimum is two thirds of the form width, e.g. 118 of
                // 176.
                listWidth = maxWidth + 8 + (hasOptions ? 4 + frameWidth(formFrames, 0) * 2 : 0);
                if (listWidth < formWidth - formWidth / 3) {
                    listWidth = formWidth - formWidth / 3;
                }
                listHeight = lineSpacing;
                listX = formX + (formWidth - listWidth) / 2;
                if (step == 42) {
                    visibleItems = (freeHeight - arrowsHeight) / lineSpacing;
                } else {
                    visibleItems = freeHeight / lineSpacing;
                }
                // At most 3 rows show. If all items fit, the count is used, with 2 raised to 3.
                // Otherwise the count is recomputed, leaving 8 px plus frameHeight(formFrames,
                // 4) above and below.
                if (visibleItems > 3) {
                    visibleItems = 3;
                }
                if (visibleItems >= itemTexts.length) {
                    visibleItems = itemTexts.length;
                    if (visibleItems == 2) {
                        visibleItems = 3;
                    }
                } else {
                    visibleItems = (freeHeight - (8 + frameHeight(formFrames, 4)) * 2) / lineSpacing;
                }
                if (visibleItems > 3) {
                    visibleItems = 3;
                }
                // Height is recomputed and the list is docked to the screen bottom, replacing the
                // top found above.
                formHeight = visibleItems * lineSpacing + 16 + arrowsHeight;
                formY = screenHeight - formHeight;
                listY = formY + 8 + frameHeight(formFrames, 4);
                // skip a first item flagged 0x10
                if (cursorY == 0 && (itemData[0][0] & 0x10) != 0) {
                    cursorY++;
                }
                break;
            }
            case 2: {
                selectFontStyle(2);
                lineSpacing = lineHeight;
                // Net width is formWidth - 10.
                listWidth = formWidth - 15;
                listWidth += 5;
                listX = formX + 4;
                int lineTotal = 0;
                for (int row = 0; row < itemTexts.length; row++) {
                    itemTexts[row] = wrapText(itemTexts[row][0], listWidth);
                    lineTotal += itemTexts[row].length;
                }
                // one entry per wrapped line, each keeping its item's flags
                int[][] lineFlags = new int[lineTotal][];
                String[][] lines = new String[lineTotal][1];
                int line = 0;
                for (int row = 0; row < itemTexts.length; row++) {
                    for (int col = 0; col < itemTexts[row].length; col++) {
                        // Lines of one item share that item's flags array.
                        lineFlags[line] = itemData[row];
                        lines[line++][0] = itemTexts[row][col];
                    }
                }
                itemData = lineFlags;
                itemTexts = lines;
                // Leaves 8 px above and below; it scrolls only when not every line fits.
                visibleItems = (freeHeight - 8 - 8) / lineSpacing;
                if (visibleItems >= itemTexts.length) {
                    visibleItems = itemTexts.length;
                } else {
                    scrollable = true;
                }
                listHeight = visibleItems * lineSpacing;
                listY = contentTop + (freeHeight - listHeight) / 2;
                if (scrollable) {
                    scrollBarX = formX + formWidth - 7;
                    scrollBarY = listY;
                    scrollBarHeight = listHeight;
                }
                break;
            }
            case 3: {
                selectFontStyle(2);
                maxCharWidth = 0;
                for (int c = 0; c < strings[20][0].length(); c++) {
                    int w = textWidth(strings[20][0].substring(c, c + 1));
                    if (maxCharWidth < w) {
                        maxCharWidth = w;
                    }
                }
                listHeight = lineHeight * 2;
                listY = contentTop + 4;
                cellWidth = maxCharWidth + 1;
                cellHeight = lineHeight;
                // The column count is what fits minus one, rounded down to even. For example width
                // 176 and cellWidth 9 give 172 / 9 = 19, then 18. Rows round up, so 26 characters
                // give 2 rows.
                gridColumns = (formWidth - 4) / cellWidth;
                gridColumns--;
                gridColumns &= ~1;
                gridRows = strings[20][0].length() / gridColumns;
                if (gridColumns * gridRows < strings[20][0].length()) {
                    gridRows++;
                }
                gridX = (formWidth - gridColumns * cellWidth) / 2 + formX;
                int gridBottom = formY + formHeight - lineHeight * 2 - 4;
                gridY = listY + listHeight;
                // Centres the grid between the input lines and a bottom margin of two lines plus 4
                // px.
                gridY += (gridBottom - gridY - gridRows * cellHeight) / 2;
                inputActive = true;
                inputText = "";
                if (currentScreen == 6) {
                    inputText = "AAA";
                }
                // The selection starts past the last grid cell.
                cursorY = gridColumns * gridRows + 1;
                // Lays out again when the grid would start less than 4 px below the input lines.
                relayout = gridY - 4 < listY + listHeight;
                break;
            }
            case 4:
                selectFontStyle(2);
                break;
            case 5: {
                selectFontStyle(2);
                lineSpacing = lineHeight + 4;
                visibleItems = (freeHeight - arrowsHeight) / lineSpacing;
                // The count is fixed at 3 whatever the height, so 4 or more items always ask for a
                // new layout.
                visibleItems = 6;
                visibleItems -= 3;
                columnWidths = new int[2];
                columnWidths[0] = columnWidths[1] = screenWidth / 2 - 4;
                int columnsTotal = columnWidths[0] + columnWidths[1];
                int margin = (screenWidth - columnsTotal) / 4;
                xPositions = new int[2];
                xPositions[0] = 4;
                xPositions[1] = xPositions[0] + columnWidths[0];
                listWidth = formWidth - margin;
                listX = formX + (formWidth - listWidth) / 2;
                listHeight = lineSpacing;
                listY = contentTop + 4 + arrowsHeight + lineHeight;
                relayout = itemTexts.length >= 4 && visibleItems < 4;
                break;
            }
            default:
                break;
        }
        // not enough room: drop the title image and lay out again
        if (relayout && (titleImage != null || headerHeight != 0)) {
            titleImage = null;
            headerHeight = 0;
            layoutForm(kind, index, cancelAction, okAction);
        }
        // Keeps the selection inside the item list.
        if (itemTexts != null && cursorY >= itemTexts.length) {
            cursorY = 0;
        }
        formVisible = true;
        layoutDirty = true;
    }

    public final void closeForm() {
        formVisible = false;
        titleImage = null;
        headerHeight = 0;
        clearRows();
        clearFormHeader();
        layoutDirty = false;
        formKind = 0;
        System.gc();
    }

  public final boolean processInput()
  {
    // dy and dx are this poll's directions and ody and odx the previous ones; a move acts only on
    // a fresh press, where the previous value is 0.
    int dy = this.keyDy;
    int ody = this.lastDy;
    int dx = this.keyDx;
    int odx = this.lastDx;

    // For these numberKey values every direction is zeroed, so nothing moves this poll and both
    // repeat counters reset.
    if ((this.numberKey == 7) || (this.numberKey == 9) || (this.numberKey == 1) || (this.numberKey == 3))
    {
      odx = dx = ody = dy = 0;
    }

    // a held direction counts as a fresh press again after 6 frames
    if (dy == 0)
    {
      this.verticalRepeat = 0;
    }
    else if (dy == ody)
    {
      this.verticalRepeat += 1; if (this.verticalRepeat > 6) {
        ody = 0;
        // Stepping back to 6 keeps the counter at the threshold, so after the seventh held frame
        // every further frame repeats the move.
        this.verticalRepeat -= 1;
      }
    }

    if (dx == 0)
    {
      this.horizontalRepeat = 0;
    }
    else if (dx == odx)
    {
      this.horizontalRepeat += 1; if (this.horizontalRepeat > 6) {
        odx = 0;
        this.horizontalRepeat -= 1;
      }
    }

    switch (this.formKind)
    {
    case 0:
      this.state = 0;
      break;
    case 1:
      // The list cursor stays within 0..itemTexts.length - 1.
      if ((ody != dy) && (ody == 0))
      {
        int y0 = this.cursorY;

        if ((dy > 0) && (this.cursorY < this.itemTexts.length - 1)) {
          this.cursorY += 1;

          this.layoutDirty = true;
        }

        if ((dy < 0) && (this.cursorY > 0)) {
          this.cursorY -= 1;

          this.layoutDirty = true;
        }

        // When choices is set, each cursor move copies the new entry's second field into
        // strings[16][2].
        if ((this.choices != null) && (y0 != this.cursorY))
        {
          this.strings[16][2] = this.choices[this.cursorY][1];
          setSoftKeys(this.rightSoftKey, 0);
        }

      }
      // Keeps cursorY inside the visible window firstRow..firstRow + visibleItems - 1; with visibleItems 5
      // and a window starting at 2, moving cursorY to 8 makes firstRow 4.
      if (this.firstRow > this.cursorY)
      {
        this.firstRow = this.cursorY;
      }
      else if (this.firstRow < this.cursorY - this.visibleItems + 1)
      {
        this.firstRow = (this.cursorY - this.visibleItems + 1);
      }

      if ((dx != 0) && (odx == 0) && (this.itemTexts[this.cursorY].length > 1)) {
        // Adding the length before the modulo keeps the index non-negative: with 3 variants, index
        // 0 and dx -1 give (0 - 1 + 3) % 3 = 2.
        this.itemData[this.cursorY][2] = ((this.itemData[this.cursorY][2] + dx + this.itemTexts[this.cursorY].length) % this.itemTexts[this.cursorY].length);

        this.lastAction = this.itemData[this.cursorY][1];

        this.layoutDirty = true;

        return true;
      }

      // Select cycles forward through the row's variants, wrapping to 0 after the last one.
      if ((this.softKey > 0) && (this.lastSoftKey == 0))
      {
        this.layoutDirty = true;

        this.itemData[this.cursorY][2]++;
        if (this.itemData[this.cursorY][2] == this.itemTexts[this.cursorY].length)
        {
          this.itemData[this.cursorY][2] = 0;
        }

        this.lastAction = this.itemData[this.cursorY][1];

        if (this.currentScreen == 16)
        {
          // In the currentScreen 16 list the selected row index is also recorded in gameMode.
          this.gameMode = this.cursorY;
        }

        return true;
      }

      if ((this.softKey < 0) && (this.lastSoftKey == 0))
      {
        this.lastAction = this.cancelAction;

        return true;
      }

      // Bits 8-15 of the row style give the delay, and 0 falls back to 2; a style of 0x0305 gives
      // 3.
      int delay = this.itemData[this.cursorY][0] >> 8 & 0xFF;

      setSoftKeys(this.rightSoftKey, delay > 0 ? delay : 2);

      this.animCounter += 1;

      // animTick advances on every second call; drawScrollMarkers uses animTick % 3 to offset the
      // markers by 0 to 2 pixels.
      if ((this.animCounter & 0x1) == 0) {
        this.animTick += 1;
      }

      // Makes redrawIfDirty refresh the scroll markers even when nothing else changed.
      this.markersDirty = true;

      break;
    case 2:
      if ((this.softKey > 0) && (this.lastSoftKey == 0))
      {
        this.lastAction = this.okAction;

        return true;
      }

      if ((this.softKey < 0) && (this.lastSoftKey == 0))
      {
        this.lastAction = this.cancelAction;

        if (this.step == 42) {
          this.refreshPending = true;
        }

        return true;
      }

      if ((dy < 0) && (ody == 0) && (this.firstRow > 0))
      {
        this.firstRow -= 1;
        this.layoutDirty = true;
      }

      // firstRow stays within 0..itemTexts.length - visibleItems; the mode 2 drawing loop in
      // redrawIfDirty relies on this, as it does no bounds check of its own.
      if ((dy > 0) && (ody == 0) && (this.firstRow < this.itemTexts.length - this.visibleItems))
      {
        this.firstRow += 1;
        this.layoutDirty = true;
      }

      break;
    case 3:
      if ((this.softKey < 0) && (this.lastSoftKey == 0))
      {
        this.lastAction = this.cancelAction;

        this.waitDone = true;

        return true;
      }

      // While inputActive is set, the first fresh press in any direction empties inputText and clears
      // the flag.
      if (this.inputActive) {
        if (((dx != 0) && (odx == 0)) || ((dy != 0) && (ody == 0)))
        {
          this.inputActive = false;
          this.inputText = "";
        }

      }

      // cursorY encodes a grid cell as row * gridColumns + pos. Rows 0 to gridRows - 1 hold the
      // characters of strings[20][0]; row gridRows is the action row, whose first half confirms
      // and second half deletes.
      int pos = this.cursorY % this.gridColumns;
      int row = this.cursorY / this.gridColumns;

      if ((dx != 0) && (odx == 0)) {
        if (row != this.gridRows) {
          pos += dx;
        }
        else {
          // On the action row one step jumps half a row, toggling between the two halves; with
          // gridColumns 8, pos 0 becomes 4, and 4 becomes 8, which wraps to 0 below.
          pos += dx * (this.gridColumns >> 1);
        }

        // On the last character row the limit is the string length instead of gridColumns, since
        // that row may be only partly filled.
        if (row != this.gridRows - 1)
        {
          if (pos < 0)
          {
            pos = this.gridColumns - 1;
          }
          else if (pos >= this.gridColumns) {
            pos = 0;
          }
        }
        else if (row * this.gridColumns + pos > this.strings[20][0].length())
        {
          pos = 0;

          if (dx < 0) {
            pos = this.strings[20][0].length() % this.gridColumns;
          }

        }

        this.layoutDirty = true;
      }

      // Rows wrap over 0..gridRows inclusive, so the action row is reachable from both ends.
      if ((dy != 0) && (ody == 0))
      {
        row += dy;
        if (row < 0)
        {
          row = this.gridRows;
        }
        else if (row > this.gridRows) {
          row = 0;
        }

        this.layoutDirty = true;
      }

      this.cursorY = (row * this.gridColumns + pos);

      if ((this.softKey > 0) && (this.lastSoftKey == 0))
      {
        if (this.cursorY >= this.gridColumns * this.gridRows)
        {
          // The left half of the action row confirms; the right half deletes the last character,
          // doing nothing when inputText is empty.
          if (this.cursorY < this.gridColumns * this.gridRows + this.gridColumns / 2)
          {
            this.lastAction = this.okAction;

            this.waitDone = true;

            return true;
          }

          if (this.inputText.length() > 0)
          {
            this.inputText = this.inputText.substring(0, this.inputText.length() - 1);
          }
        }
        else if (this.cursorY < this.strings[20][0].length())
        {
          // At most 3 characters, or 4 when currentScreen is 22; when full, the new character replaces
          // the last one.
          int max = 3;

          if (this.currentScreen == 22) max = 4;

          if (this.inputText.length() == max) {
            this.inputText = this.inputText.substring(0, this.inputText.length() - 1);
          }

          this.inputText = (this.inputText + this.strings[20][0].substring(this.cursorY, this.cursorY + 1));

          this.inputText = toTitleCase(this.inputText);
        }

        this.layoutDirty = true;
      }

      break;
    case 4:
      if ((this.softKey > 0) && (this.lastSoftKey == 0))
      {
        this.lastAction = this.okAction;
        return true;
      }

      if ((this.softKey < 0) && (this.lastSoftKey == 0))
      {
        this.lastAction = this.cancelAction;
        return true;
      }

      break;
    case 5:
      int max = 0;

      if (this.gameMode == 0) max = this.bestEasy;
      else {
        max = this.bestHard;
      }

      // Only entries 0..max can be chosen; levelNumber is one-based, so cursorY 0 gives level 1.
      if ((this.softKey > 0) && (this.lastSoftKey == 0) && (this.cursorY <= max))
      {
        this.levelNumber = (this.cursorY + 1);
        this.lastAction = this.okAction;

        return true;
      }

      if ((this.softKey < 0) && (this.lastSoftKey == 0))
      {
        this.lastAction = this.cancelAction;

        return true;
      }

      if ((ody == 0) && (ody != dy))
      {
        // Equivalent to cursorY < max, so the cursor never passes the last allowed entry.
        if ((dy > 0) && (this.cursorY + 1 < max + 1)) {
          this.cursorY += 1;
          this.layoutDirty = true;
        }

        if ((dy < 0) && (this.cursorY > 0)) {
          this.cursorY -= 1;
          this.layoutDirty = true;
        }

      }

      this.animCounter += 1;

      if ((this.animCounter & 0x1) == 0) {
        this.animTick += 1;
      }

      this.markersDirty = true;
      break;
    default:
      break;
    }

    // Runs only while tickerText is set. The test uses tickerX before the decrement, so with
    // tickerWidth 100 the reset to screenWidth happens on the call that finds -101.
    if ((this.tickerText != null) && (this.tickerX-- < -this.tickerWidth))
    {
      this.tickerX = this.screenWidth;
    }

    // false means no event was raised; the returning branches above report theirs through
    // lastAction.
    return false;
  }

  public final void drawScrollMarkers() {
    if (this.itemTexts == null) return;

    setTextArea(this.listX, this.listY, this.listWidth, this.visibleItems * this.lineSpacing);

    if (this.firstRow > 0)
    {
      // Shift binds looser than subtraction, so this is (screenWidth - width) >> 1, centring the
      // marker horizontally.
      graphics.setClip(this.screenWidth - frameWidth(this.formFrames, 4) >> 1, this.textAreaY - 4 - frameHeight(this.formFrames, 4) - 3, frameWidth(this.formFrames, 4), frameHeight(this.formFrames, 4) + 6);

      if ((this.step == 42) || (this.formKind == 5))
      {
        fillRect(2064383, this.screenWidth - frameWidth(this.formFrames, 4) >> 1, this.textAreaY - 4 - frameHeight(this.formFrames, 4) - 3, frameWidth(this.formFrames, 4), frameHeight(this.formFrames, 4) + 6);

        if (this.step == 42) drawTiledRow(this.formY, this.formHeight);
      }
      else {
        graphics.drawImage(this.background, 0, 0, 0);
      }

      drawFrame(this.formImage, 0, -4 - frameHeight(this.formFrames, 4) - this.animTick % 3, 4, 2, this.formFrames);
    }

    int maxValid = this.bestEasy;

    if (this.gameMode == 1) maxValid = this.bestHard;

    // In the currentScreen 17 list there is no down marker once cursorY equals the highest allowed
    // index for the current gameMode.
    if ((this.currentScreen == 17) && (this.cursorY == maxValid))
      return;
    if (this.firstRow < this.itemTexts.length - this.visibleItems)
    {
      this.graphics.setClip(this.screenWidth - frameWidth(this.formFrames, 6) >> 1, this.textAreaY + this.textAreaHeight, frameWidth(this.formFrames, 6), frameHeight(this.formFrames, 6) + 6);

      if ((this.step == 42) || (this.formKind == 5))
      {
        fillRect(2064383, this.screenWidth - frameWidth(this.formFrames, 6) >> 1, this.textAreaY + this.textAreaHeight, frameWidth(this.formFrames, 6), frameHeight(this.formFrames, 6) + 6);

        if (this.textAreaY + this.textAreaHeight + frameHeight(this.formFrames, 6) >= this.formY + this.formHeight - frameHeight(this.formFrames, 23))
        {
          drawTiledBottom(this.formY, this.formHeight);
        }
      }
      else {
        this.graphics.drawImage(this.background, 0, 0, 0);
      }

      drawFrame(this.formImage, 0, this.textAreaHeight + this.animTick % 3 - frameHeight(this.formFrames, 6), 6, 2, this.formFrames);
    }

    // Restores the full-screen clip so later drawing is not cut to the marker area.
    this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
  }

  public final void redrawIfDirty()
  {
    // When nothing is dirty, only the scroll markers of modes 1 and 5 are refreshed, once per set
    // of markersDirty.
    if (!this.layoutDirty)
    {
      if ((this.markersDirty) && ((this.formKind == 1) || (this.formKind == 5)))
      {
        this.markersDirty = false;

        drawScrollMarkers();
      }

      return;
    }

    this.layoutDirty = false;

    if (this.formKind == 4)
    {
      // Mode 4 clears the whole screen to colour 0 before drawImageCentered.
      fillRect(0, 0, 0, this.screenWidth, this.screenHeight);
    }
    else if (this.background != null)
    {
      drawImage(this.background, 0, 0);
    }

    if (this.titleImage != null)
    {
      drawImage(this.titleImage, 0, 0);

      this.headerHeight = this.titleImage.getHeight();
    }

    selectFontStyle(2);

    switch (this.formKind)
    {
    case 3:
    {
      drawBackground(this.formY, this.formHeight);

      selectFontStyle(2);

      int checkY = this.formY + this.formHeight - this.lineHeight * 2 - 4;

      int rowX = this.screenWidth - textWidth(new StringBuffer().append(this.strings[43][0]).append(": ").append(this.inputText).toString());

      // The prompt starts at gridX but moves left when the text would not fit in the
      // remaining width.
      if (rowX > this.gridX) rowX = this.gridX;

      setTextArea(rowX, this.listY, this.screenWidth, this.listHeight);

      if (this.currentScreen == 22)
      {
        // The underscore shows only while fewer than 4 characters are entered, the same limit
        // processInput applies for currentScreen 22.
        drawText(new StringBuffer().append(this.strings[50][0]).append(": ").append(this.inputText).append(this.inputText.length() < 4 ? "_" : "").toString(), 0, 1, this.textColor, 4104);
      }
      else
      {
        drawText(new StringBuffer().append(this.strings[43][0]).append(": ").append(this.inputText).append(this.inputText.length() < 3 ? "_" : "").toString(), 0, 1, this.textColor, 4104);
      }

      int pos = this.cursorY % this.gridColumns;
      int row = this.cursorY / this.gridColumns;

      // The highlight is drawn here only on character rows; the action row is highlighted through
      // commit and backspace below.
      if (row < this.gridRows)
      {
        setTextArea(this.gridX + pos * this.cellWidth, this.gridY + row * this.cellHeight, this.cellWidth, this.cellHeight);

        drawFrame(this.formImage, 0, 1, 8, 10, this.formFrames);
      }

      int idx = 0;

      for (int i = 0; i < this.gridRows; i++) {
        for (int j = 0; j < this.gridColumns; j++) {
          int x = j * this.cellWidth;
          int y = i * this.cellHeight;

          setTextArea(this.gridX + x, this.gridY + y, this.cellWidth, this.cellHeight);

          if (idx < this.strings[20][0].length())
          {
            // Arguments are evaluated left to right, so this reads substring(idx, idx + 1) and
            // leaves idx one higher, giving a single character per cell.
            drawText(this.strings[20][0].substring(idx++, idx), 1, 1, this.textColor, 4106);
          }
          else
          {
            // Empty cells still advance idx, keeping it equal to i * gridColumns + j, the same cell
            // numbering processInput uses for cursorY.
            idx++;
          }
        }
      }

      boolean backspace = false;
      boolean commit = false;

      if (this.cursorY >= this.gridColumns * this.gridRows)
      {
        if (this.cursorY < this.gridColumns * this.gridRows + this.gridColumns / 2) commit = true; else backspace = true
        ;
      }

      // The right half shows strings[21][0], highlighted for backspace, and the left half
      // strings[22][0], highlighted for commit, matching the split of the action row.
      setTextArea(this.screenWidth / 2, checkY, this.screenWidth / 2, this.lineHeight * 2);

      selectFontStyle(2);

      if (backspace)
      {
        int sw = textWidth(this.strings[21][0]);

        int cw = textWidth(this.strings[21][0].substring(0, 1));

        drawSpriteFrame(this.formImage, 0, 1, 8, this.formFrames, 26, this.textAreaX + (this.textAreaWidth - sw) / 2, this.textAreaY, cw, this.textAreaHeight);
      }

      drawText(this.strings[21][0], 0, 1, this.textColor, 4106);

      setTextArea(0, checkY, this.screenWidth / 2, this.lineHeight * 2);

      selectFontStyle(2);

      if (commit)
      {
        int sw = textWidth(this.strings[22][0]);

        int cw = textWidth(this.strings[22][0].substring(0, 1));

        drawSpriteFrame(this.formImage, 0, 1, 8, this.formFrames, 26, this.textAreaX + (this.textAreaWidth - sw) / 2, this.textAreaY, cw, this.textAreaHeight);
      }

      drawText(this.strings[22][0], 0, 1, this.textColor, 4106);

      break;
    }
    case 1:
      // Rebuilds the window so the selected row sits in its middle, overriding the clamp from
      // processInput; with visibleItems 5 and cursorY 7, firstRow is 5. Near the top firstRow goes
      // negative, and the bounds check below skips those rows.
      this.firstRow = (this.cursorY - (this.visibleItems >> 1));

      if (this.step == 42) {
        drawBackground(this.formY, this.formHeight);
      }

      if ((this.currentScreen == 16) || (this.currentScreen == 18))
      {
        // These lists get a panel wider by one sprite-13 width, half on each side.
        drawPanel(this.listX - frameWidth(this.formFrames, 13) / 2, this.listY + (this.cursorY - this.firstRow) * this.lineSpacing, this.listWidth + frameWidth(this.formFrames, 13), this.listHeight);
      }
      else {
        drawPanel(this.listX, this.listY + (this.cursorY - this.firstRow) * this.lineSpacing, this.listWidth, this.listHeight);
      }

      for (int idx = 0; idx < this.visibleItems; idx++)
      {
        if ((this.firstRow + idx >= 0) && (this.firstRow + idx < this.itemTexts.length))
        {
          int y = idx * this.lineSpacing;

          selectFontStyle(2);

          String text = fitText(this.itemTexts[(this.firstRow + idx)][this.itemData[(this.firstRow + idx)][2]], this.listWidth);

          // Variant arrows appear only on the selected row and only when it has more than one
          // variant.
          if ((this.firstRow + idx == this.cursorY) && (this.itemTexts[(this.firstRow + idx)].length > 1))
          {
            if (this.listWidth > this.screenWidth) setTextArea(0, this.listY + y, this.screenWidth, this.listHeight); else {
              setTextArea(this.listX, this.listY + y, this.listWidth, this.listHeight);
            }

            int yoff = frameY(this.formFrames, 0);

            yoff -= 2;

            drawFrame(this.formImage, 4, -yoff, 0, 8, this.formFrames);
            drawFrame(this.formImage, -4, -yoff, 2, 9, this.formFrames);
          }

          setTextArea(this.listX, this.listY + y, this.listWidth, this.listHeight);

          if ((this.currentScreen != 18) && (this.currentScreen != 16))
          {
            drawText(text, 0, 0, this.textColor, 4106);
          }

          if (this.currentScreen == 18)
          {
            // achievementFlags is indexed by row, so this list may hold no more rows than the
            // array has entries, 6 by default.
            if (this.achievementFlags[(this.firstRow + idx)] == 0)
            {
              drawFrame(this.formImage, 0, 0, 11, 1, this.formFrames);

              drawText(text, 0, 0, this.textColor, 4104);
            }
            else {
              drawText(text, 0, 0, this.textColor, 4106);
            }

          }

          if (this.currentScreen == 16)
          {
            if (this.firstRow + idx > this.milestoneCount)
            {
              drawFrame(this.formImage, 0, 0, 11, 1, this.formFrames);

              drawText(text, 0, 0, this.textColor, 4104);
            }
            else {
              drawText(text, 0, 0, this.textColor, 4106);
            }
          }
        }
      }
      drawScrollMarkers();

      if (this.scrollable) {
        drawScrollBar(this.cursorY, this.itemTexts.length - 1, this.scrollBarX, this.scrollBarY, this.scrollBarHeight, this.itemTexts.length);
      }

      break;
    case 4:
      drawImageCentered(this.fullImage);
      break;
    default:
      break;
    case 2:
      fillRect(2064383, 0, 0, this.screenWidth, this.screenHeight / 4);

      drawBackground(this.formY, this.formHeight);

      setTextArea(this.listX, this.listY, this.listWidth, this.listHeight + 3);

      selectFontStyle(3);

      for (int idx = 0; idx < this.visibleItems; idx++) {
        drawText(fitText(this.itemTexts[(this.firstRow + idx)][this.itemData[(this.firstRow + idx)][2]], this.listWidth), 1, idx * this.lineSpacing, this.textColor, (this.visibleItems == 1 ? 2 : 0) | 0x1000);
      }

      if (this.scrollable) {
        drawScrollBar(this.firstRow, this.itemTexts.length - this.visibleItems, this.scrollBarX, this.scrollBarY, this.scrollBarHeight, this.itemTexts.length);
      }

      break;
    case 5:
      this.firstRow = (this.cursorY - (this.visibleItems >> 1));

      fillRect(2064383, 0, 0, this.screenWidth, this.screenHeight / 4);

      drawBackground(this.formY, this.formHeight);

      drawPanel(this.listX, this.listY + (this.cursorY - this.firstRow) * this.lineSpacing, this.listWidth, this.listHeight);

      int max = this.bestEasy;

      if (this.gameMode == 1) max = this.bestHard;

      selectFontStyle(3);

      for (int idx = 0; idx < this.visibleItems; idx++)
      {
        if ((this.firstRow + idx >= 0) && (this.firstRow + idx < this.itemTexts.length))
        {
          int y = idx * this.lineSpacing;

          String text1 = fitText(this.itemTexts[(this.firstRow + idx)][0], this.columnWidths[0]);

          String text2 = fitText(this.itemTexts[(this.firstRow + idx)][1], this.columnWidths[1]);

          setTextArea(this.xPositions[0], this.listY + y, this.columnWidths[0], this.listHeight);

          // Rows past max, which processInput refuses to select, get sprite 11.
          if (this.firstRow + idx >= max + 1) drawFrame(this.formImage, 0, -2, 11, 9, this.formFrames);

          if (this.firstRow + idx >= max + 1) {
            if (this.cursorY == this.firstRow + idx) selectFontStyle(5); else
              selectFontStyle(4);
          }
          else if (this.cursorY == this.firstRow + idx) selectFontStyle(2); else {
            selectFontStyle(3);
          }

          drawText(text1, 0, 0, this.textColor, 4104);

          setTextArea(this.xPositions[1], this.listY + y, this.columnWidths[1], this.listHeight);

          drawText(text2, 0, 0, this.textColor, 4105);
        }
      }

      selectFontStyle(3);

      drawScrollMarkers();

      int total = 0;
      int badge = 0;

      // gameMode 1 shows the hard values, any other value the easy ones.
      if (this.gameMode == 1) { total = this.hardTotal;
        badge = this.hardTier;
      } else {
        total = this.easyTotal;
        badge = this.easyTier;
      }

      setTextArea(this.formX, this.formY, this.formWidth, this.formHeight - 4);

      String score = new StringBuffer().append(this.strings[65][0]).append(": ").append(total).toString();

      drawText(score, 0, 0, this.textColor, 4102);

      // -1 means no badge; otherwise sprite 25 + badge goes 4 pixels past the right edge of the
      // score text, taken as centred on screen.
      if (badge > -1)
      {
        drawFrame(this.formImage, (this.screenWidth - textWidth(score)) / 2 + textWidth(score) + 4, -frameHeight(this.formFrames, 25) / 4, 25 + badge, 4, this.formFrames);
      }

    }

    if ((this.formTitle != null) && ((this.formKind == 2) || (this.formKind == 5)))
    {
      selectFontStyle(2);
      setTextArea(this.listX, this.titleY, this.listWidth, this.listHeight);

      drawText(this.formTitle, 4, 0, this.textColor, 4096);
    }

    if (this.headerLines != null)
    {
      selectFontStyle(2);
      setTextArea(this.headerTextX, this.headerTextY, this.headerTextWidth, this.headerTextHeight);

      fillRect(16777215, this.headerTextX, this.headerTextY + this.headerTextHeight - 1, this.headerTextWidth, 1);

      drawText(this.headerLines, 4, 0, this.textColor, 8);
    }
  }

  public final void drawTiledRow(int y, int height)
  {
    // The tile step is frameWidth(formFrames, 17) and must be positive or the loop never ends;
    // nothing is drawn unless height exceeds it.
    if (height > frameWidth(this.formFrames, 17))
      for (int l = 0; l < this.screenWidth; l += frameWidth(this.formFrames, 17))
        drawSprite(this.formImage, l, y, 17, this.formFrames);
  }

  /**
   * Sprite 23 is placed so its bottom lands on y + height, while the size test and step use
   * sprite 17 as in drawTiledRow.
   */
  public final void drawTiledBottom(int y, int height)
  {
    if (height > frameWidth(this.formFrames, 17))
      for (int l = 0; l < this.screenWidth; l += frameWidth(this.formFrames, 17))
        drawSprite(this.formImage, l, y + height - frameHeight(this.formFrames, 23), 23, this.formFrames);
  }

  public final void drawBackground(int y, int height)
  {
    setTextArea(0, y, this.screenWidth, height);

    // The fill comes first so the tiled rows are painted over it.
    fillRect(2064383, this.textAreaX, this.textAreaY, this.textAreaWidth, this.textAreaHeight);

    drawTiledRow(y, height);

    drawTiledBottom(y, height);
  }

  public final void drawPanel(int x, int y, int tw, int th)
  {
    y -= 4;

    int sw = frameWidth(this.formFrames, 13);

    int shoulderWidth = frameWidth(this.formFrames, 3);

    setTextArea(x, y, tw, th);

    // n = ceil(tw / sw); tw 100 and sw 16 give 7 pieces.
    int n = tw / sw;

    if (tw % sw != 0) {
      n++;
    }

    // Shoulder sprites are drawn only when the panel plus two shoulder widths is narrower than the
    // screen.
    if (tw + 2 * shoulderWidth < this.screenWidth) {
      drawFrame(this.formImage, shoulderWidth, 0, 3, 1, this.formFrames);
      drawFrame(this.formImage, -this.arrowOffset, 0, 1, 0, this.formFrames);
    }

    for (int k = 0; k < n; k++) {
      int ox = scale(k, n, tw);
      int id = 14;

      if (k == 0) {
        id--;
      } else if (k == n - 1) {
        // The last piece sits flush at tw - sw (84 in that example), overlapping its neighbour.
        // Pieces use id 13 first, 14 in the middle, 15 last; with n 1 only id 13 is drawn.
        id++; ox = tw - sw;
      }

      drawFrame(this.formImage, ox, 0, id, 0, this.formFrames);
    }
  }

  public final void clearRows() {
    this.firstRow = 0; this.itemTexts = null; this.itemData = null;
  }

  public final void addLine(int style, String text)
  {
    addRows(style, new String[] { text }, 0, 0);
  }

  public final void addLines(int style, String[] text) {
    for (int i = 0; i < text.length; i++)
      addLine(style, text[i]);
  }

  public final void addLineAt(int style, String text, int id)
  {
    addRows(style, new String[] { text }, id, 0);
  }

  public final void addLinesAt(int style, String[] text, int id)
  {
    addRows(style, new String[] { text[0] }, id, 0);
  }

  /**
   * Appends one row by copying both arrays, keeping itemTexts and itemData the same length. Row
   * data is {style, id, variant}: style bits 8-15 hold a delay, id becomes lastAction on
   * selection, and variant is the starting variant index that processInput cycles.
   */
  public final void addRows(int style, String[] text, int id, int variant)
  {
    int rowCount = this.itemData != null ? this.itemData.length : 0;

    String[][] newText = new String[rowCount + 1][];

    int[][] newData = new int[rowCount + 1][];

    int i = 0;
    while (i < rowCount) {
      newData[i] = this.itemData[i];
      newText[i] = this.itemTexts[i];
      i++;
    }

    newText[i] = text;
    newData[i] = new int[] { style, id, variant };

    this.itemTexts = newText;
    this.itemData = newData;
  }

  public final int getSelectedVariant() { return this.itemData[this.cursorY][2]; }

  public final void showMessage(String title, String[] text, int rightLabel, int leftLabel)
  {
    resetDialog();

    this.dialogTitle = title;
    this.dialogLines = text;

    // The flags tell openDialog which soft keys have a label.
    openDialog(0, rightLabel == 0 ? 0 : 1, leftLabel == 0 ? 0 : 1, rightLabel, leftLabel);
  }

  public final void showDialog(String title, String[] text, int rightLabel, int leftLabel)
  {
    // When called through showChoices, choiceDialog skips the reset so the buttonLabels just set
    // survive; the flag is cleared at the end, so this holds for one call only.
    if (!this.choiceDialog) {
      resetDialog();
    }

    this.dialogTitle = title;
    this.dialogLines = text;

    System.gc();

    if (this.dialogImage == null) {
      this.dialogImage = loadImage("mancha");
    }

    System.gc();

    // The box takes the size of dialogImage, centred on screen.
    setDialogBounds((this.screenWidth - this.dialogImage.getWidth()) / 2, (this.screenHeight - this.dialogImage.getHeight()) / 2, this.dialogImage.getWidth(), this.dialogImage.getHeight());

    if (text != null) this.centeredDialog = true;

    if (this.choiceDialog)
      openDialog(1, rightLabel == 0 ? 0 : 1, leftLabel == 0 ? 0 : 1, rightLabel, leftLabel);
    else {
      openDialog(0, rightLabel == 0 ? 0 : 1, leftLabel == 0 ? 0 : 1, rightLabel, leftLabel);
    }
    this.choiceDialog = false;
  }

  /**
   * labels[i][0] is a dialog line and labels[i][1] its button label. Apart from the single-entry
   * case at least three entries are required; with four, the fourth adds a line but no button
   * label.
   */
  public final void showChoices(String title, String[][] labels, int rightLabel, int leftLabel) {
    resetDialog();

    this.choiceDialog = true;

    if (labels.length == 1)
    {
      this.buttonLabels = new String[] { labels[0][1] };

      showDialog(title, new String[] { labels[0][0] }, rightLabel, leftLabel);

      return;
    }

    this.buttonLabels = new String[] { labels[0][1], labels[1][1], labels[2][1] };

    if (labels.length == 4)
    {
      showDialog(title, new String[] { labels[0][0], labels[1][0], labels[2][0], labels[3][0] }, rightLabel, leftLabel);
    }
    else {
      showDialog(title, new String[] { labels[0][0], labels[1][0], labels[2][0] }, rightLabel, leftLabel);
    }
  }

  public final void resetDialog()
  {
    this.dialogTitle = null;
    this.dialogLines = null;
    this.dialogStyle = 1;

    if (this.dialogImage != null) this.dialogImage = null;

    this.buttonLabels = null;
    this.centeredDialog = false;
  }

  public final void layoutDefault() {
    // The box is 7/8 of the width and half the height (two thirds below 128 pixels), moved 12
    // pixels down; on 176x208 this gives 154x104 at (11, 64).
    int w = this.screenWidth - this.screenWidth / 8;

    int h = this.screenHeight - this.screenHeight / (this.screenHeight < 128 ? 3 : 2);

    setDialogBounds((this.screenWidth - w) / 2, (this.screenHeight - h) / 2 + 12, w, h);
  }

  public final void afterWait()
  {
    resetDialog();
  }

  public final void setDialogBounds(int x, int y, int w, int h)
  {
    this.dialogX = x; this.dialogY = y; this.dialogWidth = w; this.dialogHeight = h;
  }

    /**
     * Resets scrolling and stores the two action codes handed to onDialogAction. It saves the
     * current soft keys so closeDialog can restore them. state 2 marks a dialog as showing.
     */
    public final void openDialog(int type, int right, int left, int rightLabel, int leftLabel) {
        scrollLine = 0;
        dialogType = type;
        rightAction = right;
        leftAction = left;
        savedSoftRight = rightSoftKey;
        savedSoftLeft = leftSoftKey;
        setSoftKeys(rightLabel, leftLabel);
        dialogScrollable = false;
        contentTop = 0;
        if (dialogTitle != null) {
            selectFontStyle(2);
            if (dialogStyle == 0) {
                // Style 1 adds 6 pixels to the title for the panel border.
                titleHeight = lineHeight + 2;
            } else {
                titleHeight = lineHeight + 6 + 2;
            }
            contentTop += titleHeight - 1;
        }
        dialogPadX = 4;
        dialogPadY = 4;
        innerWidth = dialogWidth - 4 - 4;
        innerHeight = dialogHeight - 4 - 4;
        switch (dialogType) {
            case 0:
                {
                    String[] lines;
                    if (dialogLines == null) {
                        lines = new String[]{dialogTitle};
                    } else {
                        lines = dialogLines;
                    }
                    selectFontStyle(2);
                    textWidth = innerWidth;
                    textHeight = innerHeight;
                    // Wrapping reserves 6 pixels for a scrollbar up front, so the lines still fit
                    // if one is needed below.
                    dialogLines = wrapLines(lines, textWidth - 6);
                    visibleLines = textHeight / lineHeight;
                    if (visibleLines >= dialogLines.length) {
                        visibleLines = dialogLines.length;
                    } else {
                        // too many lines: leave room for the scrollbar
                        visibleLines = textHeight / lineHeight;
                        dialogScrollable = true;
                        textWidth -= 6;
                    }
                    // Pixel height of the visible lines plus one. For example, an inner height of
                    // 92 with lineHeight 12 gives 7 lines, so 85, and the text is centred in the 7
                    // spare pixels.
                    int linesHeight = visibleLines * lineHeight + 1;
                    // Centred dialogs use screen coordinates for textX/textY and read
                    // dialogImage's height, so dialogImage must be set first. Non-centred ones are
                    // relative to dialogX/dialogY, which drawDialog adds.
                    if (centeredDialog) {
                        textWidth = dialogWidth;
                        textHeight = lineHeight * (dialogLines.length + 2);
                        textX = dialogX;
                        textY = dialogY + (dialogHeight - lineHeight) / 2 + lineHeight;
                        // If the text block runs past the bottom of the image, the whole dialog is
                        // moved so the image top plus text are centred on screen.
                        if (textY + textHeight > dialogY + dialogImage.getHeight()) {
                            int textOffset;
                            int blockHeight = (textOffset = textY - dialogY) + textHeight;
                            dialogY = (screenHeight - blockHeight) / 2;
                            textY = dialogY + textOffset;
                        }
                        // Final clamp so the text never extends below the screen.
                        if (textY + textHeight > screenHeight) {
                            int overflow = textY + textHeight - screenHeight;
                            dialogY -= overflow;
                            textY -= overflow;
                        }
                        break;
                    }
                    textX = dialogPadX;
                    textY = dialogPadY + (textHeight - linesHeight) / 2;
                    textHeight = linesHeight;
                    break;
                }
            case 1:
                selectFontStyle(2);
                textWidth = dialogWidth;
                textHeight = lineHeight * dialogLines.length;
                visibleLines = dialogLines.length;
                textX = dialogX;
                textY = dialogY + (dialogHeight - lineHeight) / 2 + lineHeight;
                break;
            default:
                break;
        }
        contentTop = dialogY;
        dialogDirty = true;
        pushState();
        state = 2;
    }

    public final void closeDialog() {
        dialogDirty = false;
        setSoftKeys(savedSoftRight, savedSoftLeft);
        refreshPending = true;
        // Default bounds for the next dialog: 7/8 of the width, and the height minus a third on
        // screens under 128 pixels, otherwise minus half. For 176x208 this gives 154x104 at (11,
        // 70).
        int w = screenWidth - screenWidth / 8;
        int h = screenHeight - screenHeight / (screenHeight < 128 ? 3 : 2);
        setDialogBounds((screenWidth - w) / 2, (screenHeight - h) / 2 + 18, w, h);
        popState();
    }

    /**
     * Only fresh presses count, since each hold counter must be 0, so holding a key does not
     * repeat. Returns dialogDone, which is not set here.
     */
    public final boolean handleDialogInput() {
        switch (dialogType) {
            case 2:
                // Type 2 cycles through the texts[4] options with wrap-around at both ends. It
                // rewrites the last line as "<option>" and applies the choice at once.
                if (keyDx != 0 && lastDx == 0) {
                    volumeLevel += keyDx;
                    if (volumeLevel < 0) {
                        volumeLevel = strings[4].length - 1;
                    } else if (volumeLevel > strings[4].length - 1) {
                        volumeLevel = 0;
                    }
                    dialogLines[dialogLines.length - 1] = "<" + strings[4][volumeLevel] + ">";
                    dialogDirty = true;
                    setVolumeLevel(volumeLevel);
                }
                // falls through to the common key handling
            case 0:
            case 1:
                if (softKey < 0 && lastSoftKey == 0) {
                    answerYes = false;
                    onDialogAction(rightAction);
                }
                if (softKey > 0 && lastSoftKey == 0) {
                    answerYes = true;
                    onDialogAction(leftAction);
                }
                if (keyDy < 0 && lastDy == 0 && scrollLine > 0) {
                    scrollLine--;
                    dialogDirty = true;
                }
                // Scrolling stays within 0..lines-visibleLines, so the window never reads past
                // dialogLines.
                if (keyDy > 0 && lastDy == 0 && scrollLine < dialogLines.length - visibleLines) {
                    scrollLine++;
                    dialogDirty = true;
                }
                break;
            default:
                break;
        }
        return dialogDone;
    }

    public final void drawDialog() {
        // Redraws only after something marked the dialog dirty, so an idle dialog costs nothing
        // per frame.
        if (!dialogDirty) {
            return;
        }
        dialogDirty = false;
        if (background != null && fullImage == null) {
            drawImage(background, 0, 0);
        }
        if (dialogImage != null) {
            fillRectRgb(Integer.MIN_VALUE, 0, 0, screenWidth, screenHeight);
            drawImage(dialogImage, dialogX, dialogY);
            if (overlayImage != null) {
                drawImage(overlayImage, dialogX, dialogY);
            }
            if (centeredDialog) {
                drawTiledBackground(textX, textY, textWidth, textHeight, 20);
            }
        } else {
            switch (dialogStyle) {
                case 0:
                    fillRect(8033419, dialogX, dialogY, dialogWidth, dialogHeight);
                    drawRectOutline(9397316, dialogX, dialogY, dialogWidth, dialogHeight);
                    break;
                case 1:
                    drawTiledBackground(dialogX, dialogY, dialogWidth, dialogHeight, 20);
                    break;
                default:
                    break;
            }
        }
        switch (dialogType) {
            case 0:
            case 2:
                selectFontStyle(2);
                if (centeredDialog) {
                    if (dialogTitle != null) {
                        setTextArea(0, 0, screenWidth, screenHeight);
                        drawText(dialogTitle, 0, textY - lineHeight, textColor, 4098);
                    }
                    setTextArea(textX, textY, textWidth, textHeight);
                    // Vertical offset that centres all lines inside the text box.
                    int y = (textHeight - dialogLines.length * lineHeight) / 2;
                    for (int line = 0; line < visibleLines; line++) {
                        drawText(dialogLines[line], 0, y, textColor, 4098);
                        y += lineHeight;
                    }
                    break;
                }
                setTextArea(dialogX + textX, dialogY + textY, textWidth, textHeight);
                for (int i = 0; i < visibleLines; i++) {
                    drawText(dialogLines[scrollLine + i], 0, i * lineHeight, textColor, (visibleLines <= 4 ? 2 : 0) | 0x1000);
                }
                if (dialogScrollable) {
                    drawScrollBar(scrollLine, dialogLines.length - visibleLines, dialogX + dialogPadX + textWidth, dialogY + dialogPadY, innerHeight - 4, dialogLines.length);
                    return;
                }
                break;
            case 1:
                selectFontStyle(2);
                if (dialogTitle != null) {
                    setTextArea(0, 0, screenWidth, screenHeight);
                    drawText(dialogTitle, 0, 0, textColor, 4106);
                }
                setTextArea(textX + 4, textY, textWidth, textHeight);
                for (int i = 0; i < visibleLines; i++) {
                    // Row 3 is a centred line with no value. Other rows pair a label on the left
                    // with buttonLabels[i] on the right.
                    if (i == 3) {
                        drawText(dialogLines[i], 0, i * lineHeight, textColor, 4098);
                    } else {
                        drawText(dialogLines[i], 0, i * lineHeight, textColor, 4096);
                        drawText(buttonLabels[i], -8, i * lineHeight, textColor, 4097);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Action 1 closes and sets confirmed. Action 100 closes and opens screen 3. Other codes do
     * nothing.
     */
    public final void onDialogAction(int action) {
        switch (action) {
            case 1:
                closeDialog();
                waitDone = true;
                return;
            case 100:
                closeDialog();
                goToScreen(3);
                break;
            default:
                break;
        }
    }

    public final void resetScores() {
        // Default high score tables for modes 2 and 3. Names come from texts[47], so texts must be
        // loaded first.
        hardNames = strings[47];
        easyNames = strings[47];
        easyRanking = new int[]{35000, 20000, 10000};
        hardRanking = new int[]{35000, 20000, 10000};
        bestEasy = 0;
        bestHard = 0;
        levelScoresMode0 = new int[20];
        levelScoresMode1 = new int[20];
    }

    public final void loadLogoScript() {
        logoScript = loadTextTable("ls" + logoSet);
        // Starts at -1 so the first nextLogo reads row 0.
        logoIndex = -1;
    }

    /**
     * Script rows are type, duration, argument and RGB colour, with the colour masked to 24 bits.
     * Any bad row or reading past the end leaves logoDuration at 0, which ends the logo loop in
     * step 5.
     */
    public final void nextLogo() {
        try {
            logoIndex++;
            String type = logoScript[logoIndex][0].trim();
            logoDuration = Integer.parseInt(logoScript[logoIndex][1]);
            String argument = logoScript[logoIndex][2].trim();
            backgroundColor = Integer.parseInt(logoScript[logoIndex][3].trim()) & 0xffffff;
            legalLines = null;
            logoImage = null;
            // "i" entries show an image, others a text block from the legal table
            if (type.toLowerCase().equals("i")) {
                logoImage = loadImage(argument);
            } else {
                if (legalTexts == null) {
                    legalTexts = loadTextTable("legal");
                }
                legalLines = legalTexts[Integer.parseInt(argument)];
            }
            return;
        } catch (Exception e) {
            logoDuration = 0;
            backgroundColor = 0;
            legalLines = null;
            logoImage = null;
            return;
        }
    }

    public final void loadResources() {
        loadConfig();
        loadLogoScript();
        nextLogo();
        startLoading(5);
        startTimer();
        if (background == null) {
            background = loadImage("caratula");
        }
        // If a language table is present, file paths switch to the "/EN_" prefix.
        if ((choices = loadTextTable("xx_lang")) != null) {
            resourcePrefix = "/EN_";
        }
        // Must be loaded before resetScores, which reads texts[47].
        strings = loadTextTable("Textos");
        stepLoading();
        resetScores();
        loadSettings();
        stepLoading();
        musicFiles = new String[]{"/main.MID", "/win.MID", "/ls.MID", "/ex.MID", "/pt.MID", "/db.MID", "/op.MID"};
        stepLoading();
        loadFonts();
        setTextArea(0, 0, screenWidth, screenHeight);
        selectFontStyle(1);
        bottomInset += lineHeight + 1;
        useFont(defaultFont());
        stepLoading();
        enterIntro();
        stepLoading();
        finishLoading();
        // Keeps the first logo on screen for its scripted duration before loading is marked done.
        sleepRemainder(logoDuration);
        gameRunning = true;
    }

    // Main state machine, advanced once per frame.
    public final void updateStart() {
        switch (step) {
            case 0:
                step = 1;
                repaintWith(0);
                return;
            case 1:
                step = 4;
                if (choices != null) {
                    goToScreen(15);
                    return;
                }
                break;
            // Texts are reloaded after the language screen, then the option dialog runs. Its
            // yes/no answer sets soundEnabled.
            case 4:
                choices = null;
                strings = loadTextTable("Textos");
                showDialog(strings[25][0], new String[]{" "}, 7, 6);
                dialogLines[dialogLines.length - 1] = "<" + strings[4][volumeLevel] + ">";
                dialogType = 2;
                waitForSignal();
                setVolumeLevel(volumeLevel);
                soundEnabled = answerYes;
                setSoftKeys(0, 0);
                step = 5;
                return;
            case 5:
                try {
                    int i = 0;
                    // Runs until nextLogo reports a zero duration. Errors are swallowed, and the
                    // script is released afterwards either way.
                    while (1 < logoScript.length && logoDuration > 0) {
                        nextLogo();
                        repaintWith(5);
                        if (logoDuration > 0) {
                            pauseFor(logoDuration);
                        }
                    }
                } catch (Exception e) {}
                legalLines = null;
                logoImage = null;
                logoScript = null;
                step = 10;
                return;
            case 10:
                loadingTarget = 6;
                logoImage = null;
                step = 20;
                return;
            case 20:
                goToScreen(0);
                if (playingTrack != 0) {
                    playTrack(0, 0);
                }
                step = 43;
                return;
            case 30:
                if (gameMode == 2 || gameMode == 3) {
                    int[] scores = this.hardRanking;
                    String[] names = this.hardNames;
                    if (gameMode == 2) {
                        scores = easyRanking;
                        names = easyNames;
                    }
                    int i;
                    // Finds the first slot the score reaches. A tie goes above the existing entry.
                    // For example, {35000, 20000, 10000} with 20000 gives slot 1.
                    for (i = 0; i < 3 && score < scores[i]; i++) {}
                    if (i < 3) {
                        refreshAssets(false);
                        goToScreen(6);
                        if (!nameEntryCancelled) {
                            // Shifts lower entries down one place, dropping the last, before
                            // writing the new score into slot i.
                            for (int i1 = 2; i1 > i; i1--) {
                                scores[i1] = scores[i1 - 1];
                                names[i1] = names[i1 - 1];
                            }
                            scores[i] = score;
                            names[i] = playerName.toUpperCase();
                            if (gameMode == 2) {
                                easyRanking = scores;
                                easyNames = names;
                            } else {
                                this.hardRanking = scores;
                                this.hardNames = names;
                            }
                        }
                        nameEntryCancelled = false;
                    }
                    setHudVisible(true);
                    hudDirty = true;
                    repaintNow();
                    saveSettings();
                    // Only mode 3 offers a retry question, and not after the final level
                    // (endState 2). Yes restarts the level at step 41 with score 0.
                    if (gameMode != 2 && endState != 2) {
                        showChoices(strings[7][0],
                                new String[][]{{names[0] + ":", "" + scores[0]},
                                {names[1] + ":", "" + scores[1]},
                                {names[2] + ":", "" + scores[2]},
                                {strings[16][19] + "?"}}, 7, 6);
                    } else {
                        showChoices(strings[7][0],
                                new String[][]{{names[0] + ":", "" + scores[0]},
                                {names[1] + ":", "" + scores[1]},
                                {names[2] + ":", "" + scores[2]}}, 0, 4);
                    }
                    waitForSignal();
                    choiceDialog = false;
                    if (answerYes && gameMode != 2 && endState != 2) {
                        step = 41;
                        score = 0;
                        return;
                    }
                }
                releaseResources();
                startLoading(2);
                stepLoading();
                refreshAssets(true);
                stepLoading();
                // endState 2 returns to the title flow at step 20. Otherwise the level is
                // reloaded from step 40.
                if (endState == 2) {
                    step = 20;
                } else {
                    resetKeys();
                    playTrack(0, 0);
                    showScreen(16, gameMode);
                    step = 40;
                }
                finishLoading();
                return;
            case 35:
                resetKeys();
                step++;
                // falls through
            case 36:
                // Counts exitDelay frames down (8 at start) before exiting is raised.
                if (exitDelay > 0) {
                    exitDelay--;
                    return;
                }
                exiting = true;
                pendingWakeups = waitDepth;
                endState = -1;
                return;
            // Step 40 loads a level and falls into 41. Step 41 alone restarts the current level
            // without reloading it.
            case 40:
                loadGameResources();
                setHudVisible(true);
                unloadStage();
                releaseAssets();
                step++;
                // falls through
            case 41:
                initLevel();
                endState = 0;
                step++;
                resetKeys();
                setSoftKeys(0, 0);
                return;
            case 42:
                if (cheats) {
                    checkCheatKey();
                }
                // The right soft key pauses. The soft keys are saved so they can be restored on
                // resume.
                if (this.softKey == -1 && lastSoftKey == 0) {
                    pausedSoftRight = rightSoftKey;
                    pausedSoftLeft = leftSoftKey;
                    refreshAssets(false);
                    if (gameState != 0) {
                        goToScreen(3);
                        return;
                    }
                    break;
                }
                // The round is still running while endState is 0 and roundFinished is false.
                if (endState == 0 && !roundFinished()) {
                    return;
                }
                setSoftKeys(0, 0);
                resetKeys();
                clearMenuDirty();
                step = 41;
                switch (endState) {
                    case 1:
                        // level advances first, so level-1 is the level just cleared in the code
                        // below.
                        levelNumber++;
                        if (overlayImage == null) {
                            overlayImage = loadImage("win");
                        }
                        playSoundThrottled(1);
                        if (gameMode != 0 && gameMode != 1) {
                            if (gameMode == 3) {
                                // Clearing level 36 in mode 3 ends the run. endState 2 is kept
                                // so step 30 knows the game is over.
                                if (levelNumber == 37) {
                                    showDialog(strings[7][0],
                                            new String[]{strings[56][1], " ",
                                            strings[61][0] + ": " + score},
                                            0, 4);
                                    waitForSignal();
                                    step = 30;
                                    endState = 2;
                                    break;
                                }
                                // Every 4th cleared level adds texts[52][(level-1)/4-1]. For
                                // example, clearing level 8 uses index 1.
                                if (levelNumber - 1 >= 4 && (levelNumber - 1) % 4 == 0) {
                                    showDialog(strings[60][0], new String[]{strings[69][0], strings[52][(levelNumber - 1) / 4 - 1]}, 0, 4);
                                } else {
                                    showDialog(strings[60][0], null, 0, 4);
                                }
                            } else {
                                totalScore += score;
                                if (totalScore > bestTotal) {
                                    bestTotal = totalScore;
                                }
                                showDialog(strings[60][0], null, 0, 4);
                                // Mode 2 keeps a running total and wraps the level back to 1 after
                                // 99.
                                if (levelNumber > 99) {
                                    levelNumber = 1;
                                }
                            }
                            waitForSignal();
                            step = 41;
                        } else {
                            int i = 0;
                            int[] levelScores = this.levelScoresMode1;
                            if (gameMode == 0) {
                                levelScores = levelScoresMode0;
                            }
                            // The hit rating rises by one at par+2, par+5 and par+8 hits, up to 3,
                            // and only if the score ties or beats the level record. For example,
                            // par 3 with 8 hits gives 2.
                            levelRecord = levelScores[levelNumber - 2] <= score;
                            if (levelRecord) {
                                if (pipesFilled >= pipesRequired + 2) {
                                    i++;
                                }
                                if (pipesFilled >= pipesRequired + 5) {
                                    i++;
                                }
                                if (pipesFilled >= pipesRequired + 8) {
                                    i++;
                                }
                            }
                            showDialog(strings[60][0],
                                    new String[]{strings[61][0] + ": " + score, " ", strings[56][i]}, 0, 4);
                            waitForSignal();
                            releaseResources();
                            refreshAssets(true);
                            step = 44;
                        }
                        overlayImage = null;
                        System.gc();
                        break;
                    case 2:
                        step = 30;
                        break;
                    case 3:
                        playSoundThrottled(2);
                        if (gameMode != 1 && gameMode != 0) {
                            step = 30;
                            break;
                        }
                        choiceDialog = false;
                        showDialog(strings[7][0], new String[]{strings[16][19] + "?"}, 7, 6);
                        waitForSignal();
                        if (answerYes) {
                            step = 41;
                            score = 0;
                            break;
                        }
                        step = 30;
                        break;
                    default:
                        break;
                }
                markAllDirty();
                // endState is kept only when it is 2, so step 30 can tell a finished game from
                // a lost round.
                if (endState != 2) {
                    endState = 0;
                    return;
                }
                break;
            case 43:
                // In mode 0, a cutscene plays before levels 1, 6, 11 and 16.
                if (gameMode == 0 && (levelNumber - 1) % 5 == 0) {
                    loadStage();
                    goToScreen(19);
                }
                step = 40;
                return;
            case 44:
                {
                    int[] levelScores = this.levelScoresMode1;
                    if (gameMode == 0) {
                        levelScores = levelScoresMode0;
                    }
                    // The first clear or a record overwrites the stored level score. The award
                    // total is then recomputed over all 20 levels.
                    if (levelRecord || levelScores[levelNumber - 2] == 0) {
                        levelScores[levelNumber - 2] = score;
                        int[] thresholds0 = {30000, 40000, 60000};
                        int[] thresholds1 = {50000, 60000, 80000};
                        int i = 0;
                        for (int i1 = 0; i1 < 20; i1++) {
                            i += levelScores[i1];
                        }
                        if (gameMode == 0) {
                            for (int i1 = 0; i1 < 3; i1++) {
                                // Keeps the highest threshold reached. For example, a mode 0 total
                                // of 45000 sets easyTier to 1 and flags awards 0 and 1.
                                if (i >= thresholds0[i1] && easyTier < 3) {
                                    easyTier = i1;
                                    achievementFlags[i1] = 1;
                                }
                            }
                            easyTotal = i;
                        } else {
                            for (int i1 = 0; i1 < 3; i1++) {
                                if (i >= thresholds1[i1] && hardTier < 3) {
                                    hardTier = i1;
                                    achievementFlags[i1 + 3] = 1;
                                }
                            }
                            hardTotal = i;
                        }
                    }
                    // announce awards that were not shown yet
                    if (easyTier > lastEasyTier || hardTier > lastHardTier) {
                        String[] message = new String[2];
                        if (gameMode == 0) {
                            message[0] = strings[58][easyTier];
                        } else {
                            message[0] = strings[59][hardTier];
                        }
                        int i;
                        // Counts awards gained since the last announcement. Going from -1 to 1 is
                        // 2, which uses the plural message.
                        if ((i = easyTier - lastEasyTier + (hardTier - lastHardTier)) == 1) {
                            message[1] = strings[57][0];
                        } else {
                            message[1] = strings[57][1] + " " + i + " " + strings[57][2];
                        }
                        lastEasyTier = easyTier;
                        lastHardTier = hardTier;
                        pageTitle = strings[55];
                        pageLines = message;
                        playSoundThrottled(5);
                        goToScreen(4);
                    }
                    step = 45;
                    return;
                }
            case 45:
                {
                    // A chapter ends each time a multiple of 5 is cleared. Clearing level 5 gives
                    // level 6 and chapter 1, with texts[68][0]. Chapters from 4 on show no notice.
                    if (gameMode == 0 && (levelNumber - 1) % 5 == 0 && levelNumber / 5 > milestoneCount) {
                        milestoneCount++;
                        playSoundThrottled(5);
                        if (milestoneCount < 4) {
                            showMessage(null, new String[]{strings[68][milestoneCount - 1]}, 0, 4);
                            waitForSignal();
                        }
                    }
                    int i = 0;
                    // Clearing level 20 wraps to level 1. Only mode 0 then goes to the ending at
                    // step 50.
                    if (levelNumber > 20) {
                        levelNumber = 1;
                        if (gameMode == 0) {
                            i = 1;
                            easyDone = true;
                        } else if (gameMode == 1) {
                            hardDone = true;
                        }
                    }
                    if (gameMode == 0) {
                        if (levelNumber > bestEasy) {
                            bestEasy = levelNumber - 1;
                        }
                    } else if (levelNumber > bestHard) {
                        bestHard = levelNumber - 1;
                    }
                    resetKeys();
                    if (i != 0) {
                        step = 50;
                        return;
                    }
                    goToScreen(17);
                    playTrack(0, 0);
                    step = 43;
                    System.gc();
                    return;
                }
            case 50:
                goToScreen(20);
                step = 51;
                return;
            case 51:
                background = null;
                bannerActive = false;
                refreshAssets(true);
                step = 43;
                playTrack(0, 0);
                showScreen(17, 0);
                break;
            default:
                break;
        }
    }

    public final void paintFrame() {
        // state 3 draws only the pause text and returns before any game drawing.
        if (state == 3) {
            fillRect(2064383, 0, 0, screenWidth, screenHeight);
            setTextArea(0, 0, screenWidth, screenHeight);
            selectFontStyle(2);
            drawText(strings[34][0], 0, 0, textColor, 10);
            softKeysDirty = true;
            drawSoftKeys();
            return;
        }
        if (clearPending) {
            clearPending = false;
            fillScreen(backgroundColor);
        }
        if (pendingImage != null) {
            drawImageCentered(pendingImage);
            pendingImage = null;
            System.gc();
        }
        if (state == 1 && step == 42 && formVisible && refreshPending) {
            hudDirty = true;
        }
        if (hudDirty) {
            hudDirty = false;
            renderGame();
        }
        if (step == 36) {
            fillRectRgb(1140850688, 0, 0, screenWidth, screenHeight);
        }
        // The dialog is drawn after the game so it stays on top.
        updateFrame();
        drawDialog();
        // Clip is reset to the full screen before flushing, so later drawing is not limited by a
        // dialog clip.
        graphics.setClip(0, 0, screenWidth, getHeight());
        drawSoftKeys();
    }

	/**
     * Paints the splash, message and loading screens selected by paintTarget,
     * including the loading progress bars.
     */
	public final void paintSplashScreen() {
        this.screenWidth = getWidth();
        this.screenHeight = getHeight();
        // Clamping keeps the progress bars from drawing past their full width.
        if (this.loadProgress > this.loadTotal) {
            this.loadProgress = this.loadTotal;
        }
        // Any exception while painting is swallowed, leaving the frame partly drawn; the inset
        // below is still applied.
        try {
            switch (this.paintTarget) {
                case 0:
                    fillRect(this.backgroundColor, 0, 0, this.screenWidth, this.screenHeight);
                    break;
                case 1:
                    useFont(defaultFont());
                    setTextArea(0, this.screenHeight / 2, this.screenWidth, this.screenHeight / 2);
                    drawText(strings[13], 0, 0, 16777215, 4106);
                    break;
                case 4: {
                    int imageHeight = 0;
                    fillRect(this.backgroundColor, 0, 0, this.screenWidth, this.screenHeight);
                    if (this.logoImage != null) {
                        drawImageCentered(this.logoImage);
                        imageHeight = this.logoImage.getHeight();
                    }
                    if (this.loadTotal != 0) {
                        int barColor = 16544796;
                        int trackColor = 8553084;
                        // Shift binds looser than minus, so this is (width - 75) / 2, e.g. 82 on a
                        // 240-pixel screen.
                        int barX = this.screenWidth - 75 >> 1;
                        int barY = this.screenHeight / 2 + imageHeight + 8;
                        // 75-pixel bar: 3 of 4 steps fills 3 * 75 / 4 = 56 pixels; the loadTotal
                        // check avoids dividing by zero.
                        int filled = this.loadProgress * 75 / this.loadTotal;
                        fillRect(trackColor, barX, barY, 75, 3);
                        fillRect(barColor, barX, barY, filled, 3);
                    }
                    break;
                }
                case 5: {
                    fillRect(this.backgroundColor, 0, 0, this.screenWidth, this.screenHeight);
                    if (this.logoImage != null) {
                        drawImageCentered(this.logoImage);
                    }
                    selectFontStyle(1);
                    setTextArea(0, 0, this.screenWidth, this.screenHeight);
                    String[] lines = wrapLines(this.legalLines, this.screenWidth - (this.screenWidth >> 4));
                    // blank lines take half the height of a text line
                    int space = this.screenHeight;
                    for (int i = 0; i < lines.length; i++) {
                        if (lines[i].equals(" ")) {
                            space -= this.lineHeight >> 1;
                        } else {
                            space -= this.lineHeight;
                        }
                    }
                    // The leftover height is split above and below; e.g. height 320, lineHeight
                    // 20, three text lines and one blank leave 320 - 70 = 250, so text starts at
                    // 125.
                    int y = space >> 1;
                    for (int i = 0; i < lines.length; i++) {
                        drawText(lines[i], 0, y, 16777215, 2);
                        if (lines[i].equals(" ")) {
                            y += this.lineHeight >> 1;
                        } else {
                            y += this.lineHeight;
                        }
                    }
                    break;
                }
                case 6: {
                    setTextArea(0, 0, this.screenWidth, this.screenHeight);
                    if (this.strings != null) {
                        drawBackground(0, this.screenHeight);
                    }
                    selectFontStyle(3);
                    int y = this.screenHeight - this.lineHeight >> 1;
                    if (this.loadingImage != null) {
                        y -= this.loadingImage.getHeight() >> 1;
                    }
                    if (this.loadTotal != 0) {
                        int x = this.screenWidth - 50 >> 1;
                        if (this.loadingImage != null) {
                            x = this.screenWidth - this.loadingImage.getWidth() >> 1;
                        }
                        int filled = this.loadProgress * 50 / this.loadTotal;
                        if (this.strings != null) {
                            drawText(strings[13][0], 0, y, this.textColor, 4098);
                        }
                        if (this.loadingImage != null) {
                            drawImage(this.loadingImage, x, y + this.lineHeight);
                        }
                        // The 50-pixel bar is drawn inside the frame image, offset 6 right and 5
                        // down from its top-left corner.
                        fillRect(16777215, x + 6, y + this.lineHeight + 5, filled, 2);
                    }
                    break;
                }
                default:
                    break;
            }
        } catch (Exception e) {
        }
        // screenHeight is re-read from the canvas at the top of every call, so this inset is
        // subtracted once per paint rather than piling up.
        if (this.step != 0) {
            this.screenHeight -= this.bottomInset;
        }
    }

	public final void enterIntro() {
        refreshAssets(true);
    }

	public final void refreshAssets(boolean full) {
        // The cover image is loaded only on a full refresh and only if it is not already held.
        if (full && this.background == null) {
            this.background = loadImage("caratula");
        }
        loadFormItems();
        layoutDefault();
    }

	public final void releaseAssets() {
        System.gc(); // free up memory
        this.background = null;
        resetDialog();
        System.gc(); // free up memory
    }

	public final void goToScreen(int screen) {
        showScreen(screen, 0);
    }

	public final void showScreen(int screen, int parent) {
        this.skippedFrame = true;
        // Cleared here and set only by command 14 in handleCommand, so after waitForSignal below it
        // tells whether the name entry was confirmed.
        this.entryConfirmed = false;
        this.currentScreen = screen;
        pushState();
        this.state = 1;
        clearFormHeader();
        switch (screen) {
            case 1:
                if (this.step != 42) {
                    this.headerHeight = 36;
                }
                clearRows();
                for (int i = 0; i < strings[32].length - 1; i++) {
                    addLineAt(0x1100, strings[32][i], 2);
                }
                // 1179649 is 0x120001: command 1 with param 18, which opens screen 18.
                addLineAt(0x1100, strings[33][0], 1179649);
                layoutForm(1, parent, -10, -5);
                if (this.step == 42) {
                    setSoftKeys(3, 17);
                } else {
                    setSoftKeys(1, 17);
                }
                break;
            case 0:
                this.headerHeight = 36;
                clearRows();
                // 1048577, 131073 and 65537 are command 1 with params 16, 2 and 1, so these rows
                // open screens 16, 2 and 1.
                addLinesAt(0, strings[0], 1048577);
                addLinesAt(0, strings[17], 131073);
                addLinesAt(0, strings[8], 65537);
                addLinesAt(0x1100, strings[9], 3);
                if (this.moreGames) {
                    // The extra row uses command 10 (screen 8) with the promotion screen, otherwise
                    // command 12 with hasExtraAction set to pick the message style.
                    if (this.moreGamesPromotion) {
                        addLinesAt(0, strings[29], 10);
                    } else if (this.moreGamesGoToUrl && !this.moreGamesUrl.equals("") || this.moreGamesShowMessage) {
                        addLinesAt(0, strings[29], 12);
                        this.hasExtraAction = true;
                    }
                }
                addLinesAt(0, strings[12], 4);
                layoutForm(1, parent, -5, -5);
                setSoftKeys(0, 2);
                break;
            case 2:
                this.headerHeight = 36;
                clearRows();
                addRows(0x1000, strings[3], 6, this.soundEnabled ? 1 : 0);
                addRows(0x1000, strings[4], 18, this.volumeLevel);
                addRows(0x1000, strings[5], 7, this.vibrationEnabled ? 1 : 0);
                addLinesAt(0, strings[62], 21);
                layoutForm(1, parent, -10, -5);
                setSoftKeys(1, 2);
                break;
            case 3:
                this.headerHeight = 36;
                clearRows();
                addLinesAt(0, strings[2], 9);
                addRows(0x1000, strings[3], 6, this.soundEnabled ? 1 : 0);
                addRows(0x1000, strings[5], 7, this.vibrationEnabled ? 1 : 0);
                addLinesAt(0, strings[8], 65537);
                addLinesAt(0, strings[10], 22);
                addLinesAt(0, strings[11], 5);
                layoutForm(1, parent, -5, -5);
                setSoftKeys(0, 2);
                break;
            case 6:
            case 22:
                if (screen == 22) {
                    this.formTitle = strings[51][0];
                } else {
                    this.formTitle = strings[27][0];
                }
                // currentScreen equals screen here, so screen 6 uses command 23 and screen 22 uses
                // 1376257, which is command 1 with param 21.
                if (this.currentScreen == 6) {
                    layoutForm(3, parent, 23, 14);
                    setSoftKeys(5, 14);
                } else {
                    layoutForm(3, parent, 1376257, 14);
                    setSoftKeys(3, 14);
                }
                waitForSignal();
                // True only when command 14 ran during waitForSignal; otherwise the typed text is
                // ignored.
                if (this.entryConfirmed) {
                    this.inputText = this.inputText.trim();
                    if (this.inputText.length() > 0) {
                        if (screen == 22)
                        {
                            int i = 0;
                            // The code is compared in upper case against each entry of
                            // strings[52].
                            while (i < strings[52].length && !this.inputText.toUpperCase().equals(strings[52][i])) {
                                i++;
                            }
                            this.levelNumber = 1;
                            if (i < strings[52].length) {
                                // Entry i unlocks level 5 + 4i, e.g. the third entry (i = 2) gives
                                // 13; the break leaves the switch without showing the message
                                // below.
                                this.levelNumber = 5 + i * 4;
                                this.step = 40;
                                this.waitDone = true;
                                break;
                            }
                        } else {
                            if (this.inputText.equals("")) {
                                this.inputText = "PEA";
                            }
                            this.playerName = this.inputText;
                        }
                    }
                    // An unmatched code leaves levelNumber at 1, shows the message and returns to
                    // screen 21.
                    if (screen == 22) {
                        this.showMessage(null, this.strings[70], 0, 4);
                        this.waitForSignal();
                        switchScreen(true);
                        goToScreen(21);
                        break;
                    }
                }
                break;
            case 8:
                this.headerHeight = 36;
                clearRows();
                addLines(0, strings[14]);
                layoutForm(2, parent, -5, -5);
                // The text form is painted before the image and table loads below, and is then
                // replaced by the layout that uses them.
                repaintNow();
                this.fullImage = loadImage("i1");
                try {
                    // If the "mg" table cannot be read, strings[16][10] keeps its previous value.
                    strings[16][10] = loadTextTable("mg")[2][0];
                } catch (Exception e) {
                }
                layoutForm(4, 0, -10, 12);
                setSoftKeys(1, 10);
                break;
            case 4:
                this.headerHeight = 36;
                formTitle = this.pageTitle[0];
                clearRows();
                addLines(0, this.pageLines);
                if (this.step == 44) {
                    layoutForm(2, parent, -5, 13);
                    setSoftKeys(0, 4);
                } else {
                    layoutForm(2, parent, -11, -5);
                    if (this.formTitle.equals(strings[9][0]) && this.step != 42) {
                        setSoftKeys(1, 0);
                    } else {
                        setSoftKeys(3, 0);
                    }
                }
                break;
            case 15:
                for (int i = 0; i < choices.length; i++) {
                    // The choice index goes in the upper 16 bits, e.g. i = 2 gives 0x20013, so
                    // command 19 receives 2 as its param.
                    addLineAt(0, choices[i][0], 19 | i << 16);
                }
                layoutForm(1, parent, -5, -5);
                strings[16][2] = choices[this.cursorY][1];
                setSoftKeys(0, 2);
                break;
            case 19:
            case 20:
                String[][] messages = loadTextTable("history");

                this.headerHeight = 36;
                clearRows();
                this.bannerActive = true;
                if (this.currentScreen == 20) {
                    if (this.easyTier >= 1) {
                        // The old image is dropped before the next one loads so both need not be
                        // held at once.
                        this.background = null;
                        this.background = loadImage("st4");
                        System.gc(); // free up memory
                        addLines(0, messages[5]);
                    } else {
                        this.background = null;
                        this.background = loadImage("st5");
                        System.gc(); // free up memory
                        addLines(0, messages[4]);
                    }
                    layoutForm(2, parent, -5, 13);
                } else {
                    // Integer division, e.g. levelNumber 1 uses messages[0] and levelNumber 13
                    // uses messages[2].
                    addLines(0, messages[levelNumber / 5]);
                    layoutForm(2, parent, -5, 17);
                }
                setSoftKeys(0, 4);
                break;
            case 16:
                this.headerHeight = 36;
                clearRows();
                this.levelRecord = false;
                this.levelNumber = 1;
                this.gameMode = 0;
                // 1114113 is 0x110001 (command 1, param 17) and 1376257 is 0x150001 (param 21);
                // command 1 refuses rows past milestoneCount.
                addLineAt(0, strings[31][0], 1114113);
                addLineAt(0, strings[31][1], 1114113);
                addLineAt(0, strings[31][2], 17);
                addLineAt(0, strings[31][3], 1376257);
                layoutForm(1, parent, 1, -5);
                setSoftKeys(1, 2);
                break;
            case 17:
                this.headerHeight = 36;
                formTitle = strings[31][this.gameMode];
                clearRows();
                int[] scores;
                // Column 0 shows levelScoresMode0, any other column levelScoresMode1.
                if (this.gameMode == 0) {
                    scores = levelScoresMode0;
                } else {
                    scores = levelScoresMode1;
                }
                for (int i = 0; i < scores.length; i++) {
                    addRows(0, new String[]{strings[48][0] + (i + 1), "" + scores[i]}, 0, 0);
                }
                layoutForm(5, parent, 0x100001, 17);
                if (this.gameMode == 0) {
                    this.cursorY = bestEasy;
                    if (easyDone) {
                        this.cursorY = levelNumber - 1;
                    }
                } else {
                    this.cursorY = bestHard;
                    if (hardDone) {
                        this.cursorY = levelNumber - 1;
                    }
                }
                if (this.cursorY <= 0) {
                    this.cursorY = 0;
                }
                setSoftKeys(3, 2);
                break;
            case 18:
                this.headerHeight = 36;
                formTitle = this.strings[33][0];
                clearRows();

                // Rows 1 to 6 give cursorY 0 to 5, one per entry of achievementFlags.
                for (int i = 1; i < 7; i++) {
                    addLineAt(0, strings[33][0] + " " + i, 20);
                }
                layoutForm(1, parent, -10, -5);
                setSoftKeys(3, 17);
                break;
            case 21:
                this.headerHeight = 36;
                clearRows();
                formTitle = strings[53][0];
                addLineAt(0, strings[18][0], 17);
                addLineAt(0, strings[50][0], 1441793);
                layoutForm(1, parent, 1048577, -5);
                setSoftKeys(3, 2);
                break;
            case 11:
                this.headerHeight = 36;
                layoutForm(0, 0, -5, -5);
                setSoftKeys(0, 0);
                break;
            default:
                break;
        }
    }

	public final void goBack() {
        switchScreen(false);
    }

	public final void switchScreen(boolean forward) {
        if (!forward) // record the current screen in the history
        {
            // Each of the 16 slots holds a screen id and its cursor row; the buffer wraps, so only
            // the latest 16 screens can be returned to.
            this.history[this.historyPos][0] = this.currentScreen;
            this.history[this.historyPos][1] = this.cursorY;
            if (++this.historyPos >= this.history.length) {
                this.historyPos -= this.history.length;
            }
        }

        setSoftKeys(0, 0);

        closeForm();
        popState();
        System.gc(); // free up memory
    }

	public final void popHistory() {
        // goBack has just written the current screen and moved one slot past it, so stepping back
        // two lands on the screen recorded before it; from position 0 this gives -2 + 16 = 14.
        if ((this.historyPos -= 2) < 0) // wrap around the ring buffer
        {
            this.historyPos += this.history.length;
        }
        // The stored cursor row is passed as the second argument so the list reopens on the row
        // that was selected.
        showScreen(this.history[this.historyPos][0], this.history[this.historyPos][1]);
    }

	public final void handleCommand(int action) {
        // An action packs a parameter in its upper 16 bits and a command in its lower 16; for
        // example 1179649 is 0x120001, so param is 18 and the command is 1, which opens screen 18.
        int param = action >> 16;
        // Negative commands such as -10 and -11 keep all their bits, since masking would turn them
        // into large positive numbers that match no case.
        if (action >= 0) {
            action &= 0xFFFF;
        }
        switch (action) {
            case -11:
                // Falls through into -10 after clearing the help text; the cover is reloaded
                // unless step is 42.
                this.pageTitle = null;
                this.pageLines = null;
                if (this.step != 42) {
                    refreshAssets(true);
                }
                // no break
            case -10:
                goBack();
                popHistory();
                break;
            case 1:
                // On screen 16 rows past milestoneCount are locked, so a message replaces
                // navigation.
                if (this.currentScreen == 16 && this.cursorY > this.milestoneCount && param != 0) {
                    showMessage(null, new String[]{strings[66][this.cursorY - 1]}, 0, 4);
                    waitForSignal();
                    break;
                }
                goBack();
                goToScreen(param);
                break;
            case 17:
                this.pageTitle = null;
                this.pageLines = null;
                if (this.currentScreen == 16 && this.cursorY > this.milestoneCount) {
                    showMessage(null, new String[]{strings[66][1]}, 0, 4);
                    waitForSignal();
                    break;
                }
                if (this.cursorY == 2 && this.currentScreen == 16) {
                    // Row 2 of screen 16 first shows the three easy-ranking names and scores; the
                    // screen is left only if that dialog is confirmed.
                    showChoices(strings[53][0], new String[][]{{this.easyNames[0] + ":", "" + this.easyRanking[0]}, {this.easyNames[1] + ":", "" + this.easyRanking[1]}, {this.easyNames[2] + ":", "" + this.easyRanking[2]}}, 3, 4);
                    waitForSignal();
                    if (this.answerYes) {
                        switchScreen(this.bannerActive);
                        this.waitDone = true;
                        break;
                    }
                    break;
                }
                switchScreen(this.bannerActive);
                this.waitDone = true;
                break;
            case 10:
                goBack();
                goToScreen(8);
                break;
            case 6:
                // The preview depends on the screen: screen 2 plays track 0, screen 3 a single
                // sound.
                this.soundEnabled = getSelectedVariant() != 0;
                if (this.soundEnabled) {
                    if (this.currentScreen == 2) {
                        playTrack(0, 0);
                    } else if (this.currentScreen == 3) {
                        playSoundThrottled(6);
                    }
                } else {
                    stopPlayer();
                }
                break;
            case 7:
                this.vibrationEnabled = getSelectedVariant() != 0;
                if (this.vibrationEnabled) {
                    vibrateThrottled(300);
                }
                break;
            case 8:
                this.difficulty = (byte) getSelectedVariant();
                break;
            case 14:
                this.entryConfirmed = true;
                // no break
            case 13:
                this.pageTitle = null;
                this.pageLines = null;
                switchScreen(true);
                this.waitDone = true;
                break;
            case 9:
                this.pageTitle = null;
                this.pageLines = null;
                stopPlayer();
                switchScreen(true);
                setSoftKeys(this.pausedSoftRight, this.pausedSoftLeft);
                this.waitDone = true;
                // Forces a full repaint once the screen has been switched.
                markAllDirty();
                break;
            case 18:
                setVolumeLevel(getSelectedVariant());
                if (this.volumeControl != null) {
                    // The new level is applied only when the player exposes a volume control.
                    this.volumeControl.setLevel(this.volume);
                }
                break;
            case 19:
                this.legalTexts = null;
                // The chosen entry's third column becomes the resource prefix, as "/" + value +
                // "_".
                this.resourcePrefix = "/" + this.choices[param][2] + "_";
                switchScreen(true);
                this.waitDone = true;
                break;
            case 12: // open the link and show the message
                String url, message;
                url = this.moreGamesUrl;
                message = this.moreGamesMessage;

                if (url == null) {
                    url = "";
                }
                if (message == null) {
                    message = "";
                }

                if (this.moreGamesGoToUrl && !url.equals("")) {
                    try {
                        stopPlayer();
                        game.platformRequest(url);
                        // With exitAfterLink the MIDlet also ends right after the platform request.
                        if (this.exitAfterLink) {
                            game.notifyDestroyed();
                        }
                        this.waitDone = true;
                        this.exiting = true;
                    } catch (Exception e) {
                        // If the request fails, linking stays disabled from then on and music
                        // resumes.
                        this.moreGamesGoToUrl = false;
                        playTrack(0, 0);
                    }
                }

                if (this.moreGamesShowMessage || this.moreGamesPromotion) {
                    String[] dialog = new String[]{message};
                    if (this.moreGamesMessage.equals("")) {
                        try {
                            dialog = loadTextTable("mg")[moreGamesMessageId];
                        } catch (Exception e) {
                        }
                    }
                    if (this.hasExtraAction) {
                        showMessage(null, dialog, 1, 0);
                    } else {
                        showMessage(null, dialog, 3, 0);
                    }
                    waitForSignal();

                    this.hasExtraAction = false;
                }
                break;
            case 20:
                int row = this.cursorY;
                // A zero flag means that entry is locked, so only a message is shown.
                if (this.achievementFlags[row] == 0) {
                    showMessage(null, new String[]{this.strings[67][row]}, 0, 4);
                    waitForSignal();
                    break;
                }
                goBack();
                // startLoading(2) matches the two stepLoading steps below.
                startLoading(2);
                String[][] messages = loadTextTable("help");

                stepLoading();
                this.pageTitle = new String[]{strings[33][0] + " " + (row + 1)};
                this.pageLines = messages[4 + row];

                stepLoading();
                switchScreen(true);
                finishLoading();
                goToScreen(4);
                System.gc(); // free up memory
                break;
            case 2:
            case 3:
                row = this.cursorY;
                goBack();
                startLoading(2);
                messages = loadTextTable("help");

                stepLoading();
                // Command 3 shows help entry 0; command 2 shows entry row + 1, so entry 0 is kept
                // for command 3.
                if (action == 3) {
                    this.pageTitle = new String[]{strings[9][0]};
                    this.pageLines = messages[0];
                } else {
                    this.pageTitle = new String[]{strings[32][row]};
                    this.pageLines = messages[row + 1];
                }
                stepLoading();
                switchScreen(true);
                finishLoading();
                goToScreen(4);
                System.gc(); // free up memory
                break;
            case 5:
                showDialog(strings[15][0], null, 7, 6);
                waitForSignal();
                this.repaintNow();
                if (this.answerYes) {
                    this.pendingWakeups = this.waitDepth;
                    this.endState = 2;
                    goBack();
                    this.waitDone = true;
                    setSoftKeys(0, 0);
                }
                break;
            case 22:
                showDialog(strings[15][0], null, 7, 6);
                waitForSignal();
                if (this.answerYes) {
                    switchScreen(true);
                    this.waitDone = true;
                    this.step = 41;
                    this.score = 0;
                }
                break;
            case 4:
                showDialog(strings[15][0], null, 7, 6);
                waitForSignal();
                this.repaintNow();
                if (this.answerYes) {
                    goBack();
                    this.step = 35;
                }
                break;
            case 21: // reset scores
                showDialog(strings[62][0] + "?", strings[63], 7, 6);
                waitForSignal();
                if (this.answerYes) {
                    showDialog(strings[62][0], strings[64], 0, 4);
                    waitForSignal();
                    // The loop length comes from levelScoresMode0, so levelScoresMode1 must be at least as
                    // long.
                    for (int i = 0; i < levelScoresMode0.length; i++) {
                        levelScoresMode0[i] = 0;
                        levelScoresMode1[i] = 0;
                    }
                    this.easyTier = -1;
                    this.hardTier = -1;
                    this.lastEasyTier = -1;
                    this.lastHardTier = -1;
                    this.hardTotal = 0;
                    this.easyTotal = 0;
                }
                break;
            case 23:
                this.nameEntryCancelled = true;
                switchScreen(true);
                break;
            default:
                break;
        }
    }

	public final boolean pollPendingCommand() {
        if (processInput()) {
            handleCommand(this.lastAction);
        }
        // Always returns false, whether or not a command was handled.
        return false;
    }

	public final void updateFrame() {
        redrawIfDirty();

        if (this.needsRedraw)
        {
            fillRectRgb(0x80000000, 0, 0, this.screenWidth, this.screenHeight);
        }
    }

	public final void loadSettings() {
        byte[] data;

        data = syncPrefs(null);

        // With no stored record yet, the values currently in the fields are written so the next
        // start finds a valid record.
        if (data == null) {
            saveSettings();
            return;
        }

        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data, 0, data.length));
            // verify checksum
            byte b = 0;
            // The sum covers every byte after the first and wraps at 8 bits, matching what
            // saveSettings stores in byte 0.
            for (int i = 1; i < data.length; i++) {
                b += data[i];
            }

            // On a mismatch no field is read; the current in-memory values are written back over
            // the stored record.
            if (b != dis.readByte()) {
                saveSettings();
                return;
            }

            // Fields are read in exactly the order saveSettings writes them; adding, removing or
            // reordering one on either side shifts every later field.
            this.soundEnabled = !(dis.readByte() == 0);
            this.vibrationEnabled = !(dis.readByte() == 0);
            this.volumeLevel = dis.readByte();
            // Values above 2 are clamped to 2.
            if (this.volumeLevel > 2) {
                this.volumeLevel = 2;
            }
            this.difficulty = dis.readByte();
            this.easyNames = new String[3];
            this.hardNames = new String[3];
            easyRanking = new int[3];
            hardRanking = new int[3];
            for (int i = 0; i < 3; i++) {
                this.easyNames[i] = dis.readUTF();
                this.hardNames[i] = dis.readUTF();
                easyRanking[i] = dis.readInt();
                hardRanking[i] = dis.readInt();
            }
            for (int i = 0; i < 6; i++) {
                this.achievementFlags[i] = dis.readByte();
            }
            this.bestEasy = dis.readInt();
            this.bestHard = dis.readInt();
            this.milestoneCount = dis.readInt();
            try {
                // Exactly 20 ints per table on both sides; a failure inside this block is
                // swallowed and reading carries on with easyTotal.
                for (int i = 0; i < 20; i++) {
                    this.levelScoresMode0[i] = dis.readInt();
                }
                for (int i = 0; i < 20; i++) {
                    this.levelScoresMode1[i] = dis.readInt();
                }
            } catch (Exception e) {
            }

            this.easyTotal = dis.readInt();
            this.hardTotal = dis.readInt();
            this.easyTier = dis.readInt();
            this.hardTier = dis.readInt();
            this.lastEasyTier = dis.readInt();
            this.lastHardTier = dis.readInt();

            this.easyDone = dis.readBoolean();
            this.hardDone = dis.readBoolean();
            this.bestTotal = dis.readInt();
        } catch (Exception e) {
            // Any other read failure keeps the fields read so far, leaves the rest at their
            // previous values and rewrites nothing.
            return;
        }
    }

	public final void saveSettings() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            // reserve space for checksum
            dos.writeByte(0);

            dos.writeByte(this.soundEnabled ? 1 : 0);
            dos.writeByte(this.vibrationEnabled ? 1 : 0);
            dos.writeByte(this.volumeLevel);
            dos.writeByte(this.difficulty);
            for (int i = 0; i < 3; i++) {
                // writeUTF throws on a null name, so all three entries of easyNames and hardNames
                // must be set before saving; the exception is caught and nothing is stored.
                dos.writeUTF(this.easyNames[i]);
                dos.writeUTF(this.hardNames[i]);
                dos.writeInt(easyRanking[i]);
                dos.writeInt(hardRanking[i]);
            }
            for (int i = 0; i < 6; i++) {
                dos.writeByte(this.achievementFlags[i]);
            }
            dos.writeInt(this.bestEasy);
            dos.writeInt(this.bestHard);
            dos.writeInt(this.milestoneCount);
            // Same 20-int layout per table that loadSettings expects.
            try {
                for (int i = 0; i < 20; i++) {
                    dos.writeInt(this.levelScoresMode0[i]);
                }
                for (int i = 0; i < 20; i++) {
                    dos.writeInt(this.levelScoresMode1[i]);
                }
            } catch (Exception e) {
            }

            dos.writeInt(this.easyTotal);
            dos.writeInt(this.hardTotal);
            dos.writeInt(this.easyTier);
            dos.writeInt(this.hardTier);
            dos.writeInt(this.lastEasyTier);
            dos.writeInt(this.lastHardTier);

            dos.writeBoolean(this.easyDone);
            dos.writeBoolean(this.hardDone);
            dos.writeInt(this.bestTotal);

            // eval checksum
            byte[] data = baos.toByteArray();
            // Same 8-bit wrapping sum as loadSettings, over every byte but the first, which was
            // written as a 0 placeholder.
            byte b = 0;
            for (int i = 1; i < data.length; i++) {
                b += data[i];
            }
            data[0] = b;

            syncPrefs(data);
        } catch (Exception e) {
            return;
        }
    }

	public final void checkCheatKey() {
        if (this.numberKey == 10) {
            // Only when numberKey is 10 and differs from lastNumberKey; score grows by 5000
            // on each such call.
            if (this.numberKey != this.lastNumberKey) {
                this.endState = 1;
                this.score += 5000;
            }
        }
    }

    /**
     * menuMargin, the width of sprite frame 36, is the margin unit. The width starts at screen
     * width minus three margins and grows to fit the widest wrapped line plus two margins. The
     * height is the line count times lineHeight plus one margin, and at least two margins.
     */
    public final void layoutMenu(String[] labels) {
        if (gameState != 0)
            setSoftKeys(15, 0);
        menuMargin = frameWidth(formFrames, 36);
        selectFontStyle(2);
        menuWidth = screenWidth - menuMargin * 3;
        menuLabels = wrapLines(labels, menuWidth);
        for (int i = 0; i < menuLabels.length; i++) {
            int width = textWidth(menuLabels[i]) + (menuMargin << 1);
            if (menuWidth < width)
                menuWidth = width;
        }
        menuHeight = menuLabels.length * lineHeight + menuMargin;
        if (menuHeight < menuMargin * 2)
            menuHeight = menuMargin * 2;
        menuLeft = menuMargin;
        // The box bottom, menuTop + menuHeight, always lands 8 pixels below plumberY.
        menuTop = plumberY - menuHeight + 8;
        menuIconX = menuLeft + menuMargin + 4;
        menuIconY = menuTop + menuHeight - menuMargin;
        menuIconFrame = 41;
        // menuDirty makes drawMenu paint this layout once; drawMenu clears it.
        menuDirty = true;
    }

    public final void drawMenu() {
        if (!menuDirty) return;
        setTextArea(menuLeft, menuTop, menuWidth, menuHeight);
        drawTiledBackground(menuLeft, menuTop, menuWidth, menuHeight, 36);
        selectFontStyle(5);
        drawText(menuLabels, 0, 0, textColor, 10);
        drawSpriteFrame(formImage, menuIconX, menuIconY, menuIconFrame, formFrames, 9, menuLeft, menuTop, menuWidth, menuHeight);
        menuDirty = false;
    }

    /**
     * Nine-slice fill: index is the centre frame, ±1 gives the left/right column and ±3 the
     * top/bottom row. The last column and row are pinned to the far edge and overlap the previous
     * tile when w or h is not a multiple of the tile size. A single column or row uses only the
     * first-column or first-row frames. A w or h of 0 draws nothing.
     */
    public final void drawTiledBackground(int x, int y, int w, int h, int index) {
        int tileW = frameWidth(formFrames, index);
        int tileH = frameHeight(formFrames, index);
        int cols = (w + tileW - 1) / tileW;
        int rows = (h + tileH - 1) / tileH;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                int dx = scale(col, cols, w);
                int dy = scale(row, rows, h);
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
                drawSprite(formImage, x + dx, y + dy, frame, formFrames);
            }
        }
    }

    public final void loadFonts() {
        symbolFontId = loadSprite("font", symbolFontId);
        symbolFontId = loadSprite("font", symbolFontId);
        textFontId = loadSprite("fontSoftkey", textFontId);
    }

    public final void loadLevelResources() {
        System.gc();
        if (pipesLogic == null) pipesLogic = loadBytes("pipesLogic.bin");
        int variant = 4;
        switch (gameMode) {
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
        if (gameMode == 3) suffix = "c";
        String tubeName = "tubos";
        if (gameMode == 3) tubeName = tubeName + "c";
        pipeSprite = loadSprite(tubeName, pipeSprite);
        waterSprite = loadSprite("agua", waterSprite);
        spriteAlpha[waterSprite] = true;
        backgroundSprite = loadSprite("fondo" + suffix, backgroundSprite);
        if (gameMode == 3) {
            flowPattern = frameSets[waterSprite][2];
            selectFrameSet(apSprite, 1);
        } else if (gameMode == 0 && (levelNumber - 1) / 5 == 2) {
            flowPattern = frameSets[waterSprite][3];
            selectFrameSet(apSprite, 2);
        } else {
            flowPattern = frameSets[waterSprite][1];
            selectFrameSet(apSprite, 0);
        }
        flowPalette0 = frameSets[waterSprite][0];
        // flowPalette1 is a separate 16-entry copy put in place of frame set 1, so shifting it
        // leaves flowPattern unchanged. flowPalette0 (set 0) is rewritten in place.
        frameSets[waterSprite][1] = flowPalette1 = new int[16];
        System.arraycopy(flowPattern, 0, flowPalette1, 0, 16);
        // Holds two forward copies of flowPattern[1..15] at 15-44 and two reversed copies at
        // 60-89. A 15-entry window starting at 15+offset or 75-offset, for offset 0-14, is
        // therefore a rotation of the pattern, as is one at 30-offset or 60+offset in reverse.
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
            drawSpriteFrame(pipeSprite, tile < 24 ? tile : tile - 16, x, y);
        else
            drawSpriteFrame(backgroundSprite, tile - 40 + 6, x, y);
    }

    /**
     * Codes 8-23 get background frame 1 and all others frame 0.
     */
    public final void drawBackgroundTile(int x, int y, int tile) {
        drawSpriteFrame(backgroundSprite, tile < 24 && tile >= 8 ? 1 : 0, x, y);
    }

    /**
     * Only entries 1-15 of each table are rewritten; entry 0 keeps its loaded value.
     */
    public final void shiftFlow(int delay, boolean reverse) {
        int offset = delay % 15;
        if (!reverse) {
            System.arraycopy(flowPatternDouble, 15 + offset, flowPalette1, 1, 15);
            System.arraycopy(flowPatternDouble, 75 - offset, flowPalette0, 1, 15);
        } else {
            System.arraycopy(flowPatternDouble, 30 - offset, flowPalette1, 1, 15);
            System.arraycopy(flowPatternDouble, 60 + offset, flowPalette0, 1, 15);
        }
        evictCachedImages(waterSprite);
    }

    public final boolean isSpecialTile(int tile) {
        return tile >= 24;
    }

    /**
     * The result is used as a divisor, and drawFlowHead calls this only when flowInterval is
     * nonzero.
     */
    public final int getFlowDelay(int tile) {
        int delay = (int) flowInterval;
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
        if (rowWraps == null) rowWraps = new byte[boardRows];
        if (columnWraps == null) columnWraps = new byte[boardColumns];
        // Tiles are 10 px. With width 176 and 12 columns, (176 - 100) >> 1 = 38, plus 5 gives 43.
        // The subtraction binds tighter than the shift.
        boardOriginX = (screenWidth - (boardColumns - 2) * 10 >> 1) + 5;
        boardOriginY = screenHeight - boardRows * 10 >> 1;
        boardOriginY += 6;
    }

    public final void releaseLevel() {
        channelMap = null;
        rowWraps = null;
        columnWraps = null;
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
                } while (columnWraps[idx] != 0);
            }
            columnWraps[idx] = 1;
        }
        for (int k = 0; k < rows; k++) {
            int idx;
            if (rows >= boardRows) {
                idx = k;
            } else {
                do {
                    idx = nextRandom() % boardRows;
                } while (rowWraps[idx] != 0);
            }
            rowWraps[idx] = 1;
        }
        flowDirection = (byte) (nextRandom() % 4);
        // The start cell is kept off the outer ring, in the range 1 to boardColumns-2.
        sourceCol = nextRandom() % (boardColumns - 2) + 1;
        flowCol = sourceCol;
        sourceRow = nextRandom() % (boardRows - 2) + 1;
        flowRow = sourceRow;
        this.targetCol = -1;
        this.targetRow = -1;
        this.flowEndCol = -1;
        setTile(sourceCol, sourceRow, flowDirection);
        hasTarget = true;
        if (hasTarget) {
            targetDirection = nextRandom() % 4;
            // The second endpoint must differ from the start by at least two in both column and
            // row. The loop only ends if the board has such a cell.
            do {
                this.targetCol = nextRandom() % (boardColumns - 2) + 1;
                this.targetRow = nextRandom() % (boardRows - 2) + 1;
            } while (this.targetCol == sourceCol || this.targetRow == sourceRow || this.targetCol == sourceCol + 1 || this.targetRow == sourceRow + 1 || this.targetCol == sourceCol - 1 || this.targetRow == sourceRow - 1);
            setTile(this.targetCol, this.targetRow, targetDirection + 4);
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
        switch (gameMode) {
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
        hasTarget = false;
        this.bonusRow = -1;
        this.bonusCol = -1;
        this.fuseRow = -1;
        this.fuseCol = -1;
        this.fuseStart = -1;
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
                                flowDirection = (byte) (cell & 3);
                                sourceCol = x;
                                flowCol = x;
                                sourceRow = y;
                                flowRow = y;
                                this.flowEndCol = -1;
                            } else {
                                hasTarget = true;
                                targetDirection = (cell & 3) ^ 1;
                                this.targetCol = x;
                                this.targetRow = y;
                            }
                        }
                    } else {
                        if (cell == 52) {
                            this.fuseCol = x;
                            this.fuseRow = y;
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
                rowWraps[y] = 0;
            }
            for (int y = 0; y < boardColumns; y++) {
                columnWraps[y] = 0;
            }
        } else {
            columnWraps = readLevelData(1);
            rowWraps = readLevelData(2);
            byte[] levelHeader = readLevelData(0);
            // Header byte 2 seeds both counters, and byte 3 is in seconds, stored as milliseconds.
            pipesRequired = pipesLeft = levelHeader[2];
            timeLimit = levelHeader[3] * 1000;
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
        channelMap[col][row] = (value & 0x3f) | 0x100;
    }

    public final int getTile(int col, int row) {
        return channelMap[col][row] & 0x3f;
    }

    public final void setTileFlag(int col, int row, boolean flag) {
        channelMap[col][row] = channelMap[col][row] & ~0x100 | (flag ? 256 : 0);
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
     * off-board column wraps only when rowWraps is set for that row, and an off-board row only when
     * columnWraps is set for that column. Codes below 4 never pass flow.
     */
    public final byte getExitDirection(int col, int row, byte dir) {
        if (col < 0 || col >= boardColumns) {
            if (rowWraps[row] == 0) return 4;
            col = (col + boardColumns) % boardColumns;
        }
        if (row < 0 || row >= boardRows) {
            if (columnWraps[col] == 0) return 4;
            row = (row + boardRows) % boardRows;
        }
        int tile;
        if ((tile = getTile(col, row)) < 4) return 4;
        return decodeTile(tile, dir);
    }

    /**
     * Uses the same wrap rules as getExitDirection. A blocked cell can still be entered when its
     * code is 24 or more and it has no flow edge yet. The source cell can never be entered.
     */
    public final boolean canFlowInto(int col, int row) {
        if (col < 0 || col >= boardColumns) {
            if (rowWraps[row] == 0) return false;
            col = (col + boardColumns) % boardColumns;
        }
        if (row < 0 || row >= boardRows) {
            if (columnWraps[col] == 0) return false;
            row = (row + boardRows) % boardRows;
        }
        if (getExitDirection(col, row, flowEndDirection) == 4 && (getTile(col, row) < 24 || getTileEdges(col, row) != 0))
            return false;
        if (col == sourceCol && row == sourceRow) return false;
        return true;
    }

    /**
     * Fills (col,row) and moves flowCol/flowRow one step along the exit. Returns false when the
     * flow stops: blocked, on a straight tile (codes 4-7), or with no passable neighbour. While
     * pipesFilled is not positive, dir is kept without decoding.
     */
    public final boolean advanceFlow(int col, int row, byte dir) {
        byte nextDir = dir;
        int tile = getTile(col, row);
        if (this.pipesFilled > 0) nextDir = getExitDirection(col, row, dir);
        if (nextDir != 4) {
            int edges = getTileEdges(col, row);
            int flagBits;
            if (tile == 14 || tile == 30) {
                if (edges != 0) this.crossingCount++;
                // Crossing tiles 14 and 30 fill one axis per pass: bit 6 for vertical exits (0,1),
                // bit 7 for horizontal (2,3). A pass through an already filled crossing counts in
                // crossingCount. Other tiles get both bits (192) at once.
                flagBits = edges | 1 << (nextDir >> 1) + 6;
            } else flagBits = 192;
            // The first pass stores its direction in the flow-dir field and a second pass in the
            // flow-state field, so redrawTileFlow can draw both.
            if (getTileEdges(col, row) == 0) setTileFlowDir(col, row, dir);
            else setTileFlowState(col, row, dir);
            setTileEdges(col, row, flagBits);
            if (nextDir != 4 && isStraightTile(getTile(col, row))) return false;
            if (nextDir != 4) {
                this.flowCol = col;
                this.flowRow = row;
                flowDirection = nextDir;
                switch (flowDirection) {
                    case 0:
                        if (getExitDirection(this.flowCol, this.flowRow - 1, flowDirection) != 4) {
                            this.flowRow--;
                            this.flowRow = (this.flowRow + boardRows) % boardRows;
                            return true;
                        }
                        break;
                    case 1:
                        if (getExitDirection(this.flowCol, this.flowRow + 1, flowDirection) != 4) {
                            this.flowRow++;
                            this.flowRow = (this.flowRow + boardRows) % boardRows;
                            return true;
                        }
                        break;
                    case 2:
                        if (getExitDirection(this.flowCol + 1, this.flowRow, flowDirection) != 4) {
                            this.flowCol++;
                            this.flowCol = (this.flowCol + boardColumns) % boardColumns;
                            return true;
                        }
                        break;
                    case 3:
                        if (getExitDirection(this.flowCol - 1, this.flowRow, flowDirection) != 4) {
                            this.flowCol--;
                            this.flowCol = (this.flowCol + boardColumns) % boardColumns;
                            return true;
                        }
                        break;
                }
            }
        }
        return false;
    }

    /**
     * Walks the head (flowEndCol/flowEndRow) the same way as advanceFlow, but uses link bits
     * 9-10 (1536 = both) and checks the next step with canFlowInto. The source cell keeps dir
     * without decoding.
     */
    public final boolean advanceHead(int col, int row, byte dir) {
        byte nextDir = dir;
        int tile = getTile(col, row);
        if (col != sourceCol || row != sourceRow) nextDir = getExitDirection(col, row, dir);
        if (nextDir != 4) {
            int links = getTileLinks(col, row);
            int newLinks;
            if (tile == 14 || tile == 30) newLinks = links | 1 << (nextDir >> 1) + 9;
            else newLinks = 1536;
            setTileLinks(col, row, newLinks);
            // previewCount counts head steps through codes 8 and up.
            if (tile >= 8) this.previewCount++;
            counterDirty = true;
            if (nextDir != 4 && isStraightTile(getTile(col, row))) return false;
            if (nextDir != 4) {
                this.flowEndCol = col;
                this.flowEndRow = row;
                flowEndDirection = nextDir;
                switch (flowEndDirection) {
                    case 0:
                        if (canFlowInto(this.flowEndCol, this.flowEndRow - 1)) {
                            this.flowEndRow--;
                            this.flowEndRow = (this.flowEndRow + boardRows) % boardRows;
                            return true;
                        }
                        break;
                    case 1:
                        if (canFlowInto(this.flowEndCol, this.flowEndRow + 1)) {
                            this.flowEndRow++;
                            this.flowEndRow = (this.flowEndRow + boardRows) % boardRows;
                            return true;
                        }
                        break;
                    case 2:
                        if (canFlowInto(this.flowEndCol + 1, this.flowEndRow)) {
                            this.flowEndCol++;
                            this.flowEndCol = (this.flowEndCol + boardColumns) % boardColumns;
                            return true;
                        }
                        break;
                    case 3:
                        if (canFlowInto(this.flowEndCol - 1, this.flowEndRow)) {
                            this.flowEndCol--;
                            this.flowEndCol = (this.flowEndCol + boardColumns) % boardColumns;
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
        selectFrameSet(waterSprite, flag ? 1 : 0);
        drawSpriteFrame(waterSprite, frame, boardOriginX + col * 10, boardOriginY + row * 10);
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

    public final void drawFlowHead() {
        int col = this.flowCol;
        int row = this.flowRow;
        // Delay counts pattern steps, 15 per tile duration. For example, with flowInterval 200 and
        // 100 ms since lastFlowStep, 15*100/200 = 7; bridge tiles take four times as long. Adding
        // 1500, a multiple of 15, to a negative value keeps delay % 15 unchanged.
        if (flowInterval != 0L) {
            int delay;
            for (delay = (int) (15L * (gameTime - lastFlowStep) / getFlowDelay(getTile(this.flowCol, this.flowRow))); delay < 0; delay += 1500) ;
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
            drawTileAt(col, row, tileFlow, flowDirection == tileDir);
            return;
        }
        int dirOther = (pipesLogic[48 + (flowDirection >> 1)] >> 4) ^ 1;
        drawTileAt(col, row, flowDirection >> 1, flowDirection == dirOther);
    }

    public final void drawTileState(int col, int row) {
        // Shifting the edges by 3 moves 0x40/0x80 onto 0x200/0x400, so links and edges share one
        // axis mask: 512 is vertical only and 1536 is both. Any other nonzero value layers pipe
        // frames 8 and 9 from the two frame sets.
        int bits = getTileLinks(col, row) | (getTileEdges(col, row) << 3);
        if (gameMode != 3 && bits != 1536 && bits != 0) {
            selectFrameSet(pipeSprite, 1);
            drawPipeTile(boardOriginX + col * 10, boardOriginY + row * 10, bits != 512 ? 8 : 9);
            selectFrameSet(pipeSprite, 0);
            drawPipeTile(boardOriginX + col * 10, boardOriginY + row * 10, bits != 512 ? 9 : 8);
        } else {
            selectFrameSet(pipeSprite, bits != 0 ? 0 : 1);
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
        if (gameState == 20) drawFlowHead();
    }

    /**
     * Open rows and columns use border tiles 48 to 51 instead of the closed ones. An exception
     * ends drawing with the border partly drawn.
     */
    public final void drawBoardBorder() {
        try {
            this.drawPipeTile(this.boardOriginX - 10, this.boardOriginY - 10, 40);
            for (int i = 0; i < this.boardColumns; ++i) {
                this.drawPipeTile(this.boardOriginX + 10 * i, this.boardOriginY - 10, this.columnWraps[i] != 0 ? 48 : 41);
            }
            this.drawPipeTile(this.boardOriginX + 10 * this.boardColumns, this.boardOriginY - 10, 42);
            for (int i = 0; i < this.boardRows; ++i) {
                this.drawPipeTile(this.boardOriginX + 10 * this.boardColumns, this.boardOriginY + 10 * i, this.rowWraps[i] != 0 ? 51 : 47);
            }
            this.drawPipeTile(this.boardOriginX + 10 * this.boardColumns, this.boardOriginY + 10 * this.boardRows, 44);
            for (int i = 0; i < this.boardColumns; ++i) {
                this.drawPipeTile(this.boardOriginX + 10 * i, this.boardOriginY + 10 * this.boardRows, this.columnWraps[i] != 0 ? 49 : 45);
            }
            this.drawPipeTile(this.boardOriginX - 10, this.boardOriginY + 10 * this.boardRows, 46);
            for (int i = 0; i < this.boardRows; ++i) {
                this.drawPipeTile(this.boardOriginX - 10, this.boardOriginY + 10 * i, this.rowWraps[i] != 0 ? 50 : 43);
            }
            return;
        }
        catch (Exception exception) {
            return;
        }
    }

    public final void drawBorderFrame(int x, int y, int cols, int rows, boolean withTop) {
        if (withTop) {
            this.drawPipeTile(x - 10, y - 10, 40);
            for (int n = 0; n < cols; ++n) {
                this.drawPipeTile(x + 10 * n, y - 10, 41);
            }
            this.drawPipeTile(x + 10 * cols, y - 10, 42);
        }
        for (int n = 0; n < rows; ++n) {
            this.drawPipeTile(x + 10 * cols, y + 10 * n, 47);
        }
        this.drawPipeTile(x + 10 * cols, y + 10 * rows, 44);
        for (int n = 0; n < cols; ++n) {
            this.drawPipeTile(x + 10 * n, y + 10 * rows, 45);
        }
        this.drawPipeTile(x - 10, y + 10 * rows, 46);
        for (int n = 0; n < rows; ++n) {
            this.drawPipeTile(x - 10, y + 10 * n, 43);
        }
    }

    /**
     * Mixes one of the first four state words with the next one and the current time. randomSeed
     * runs up to 23 and then restarts at 0. The result is shifted right by the seed and masked, so
     * it is never negative and callers can use % directly.
     */
    public final int nextRandom() {
        int slot = this.randomSeed & 3;
        this.randomState[slot] = (int)(this.randomState[slot]
                ^ this.randomState[++this.randomSeed & 3] ^ this.frameStart);
        if (this.randomSeed > 23) {
            this.randomSeed = 0;
        }
        return this.randomState[this.randomSeed & 3] >> this.randomSeed & Integer.MAX_VALUE;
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
        this.pieceSequence = this.readLevelData(4);
        this.clearSpriteData();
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
        this.selectFrameSet(this.pipeSprite, 0);
        // The head slot (i = 3) is drawn at the bottom and framed. The three later pieces above it
        // are dimmed.
        for (int i = 3; i >= 0; --i) {
            byte piece;
            if ((piece = this.pieceQueue[3 - i + this.queueHead & 15]) == 31) continue;
            this.drawBackgroundTile(this.queueX, this.queueY + 10 * i, piece);
            this.drawPipeTile(this.queueX, this.queueY + 10 * i, piece);
        }
        this.fillRectRgb(1073741824, this.queueX, this.queueY, 10, 30);
        this.drawRectOutline(0xFFFFFF, this.queueX - 1, this.queueY + 30 - 1, 12, 12);
    }

    public final void drawQueueFrame() {
        this.drawBorderFrame(this.queueX, this.queueY, 1, 4, false);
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
        if (this.softKey == 1 && this.softKey != this.lastSoftKey && this.flowInterval != 100L) {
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
        this.setTileFlag(this.cursorCol, this.cursorRow, true);
        // Moves only when the direction changes, so a held key moves one cell.
        if (this.keyDx != 0 && this.keyDx != this.lastDx) {
            this.cursorCol += this.keyDx;
        }
        if (this.keyDy != 0 && this.keyDy != this.lastDy) {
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
        this.setTileFlag(this.cursorCol, this.cursorRow, true);
        if (this.softKey == 2 && this.softKey != this.lastSoftKey && this.isFilledTile(this.cursorCol, this.cursorRow) && this.getTileEdges(this.cursorCol, this.cursorRow) == 0 && (this.cursorCol != this.flowCol || this.cursorRow != this.flowRow)) {
            byte piece = this.cycleQueue((byte)this.getTile(this.cursorCol, this.cursorRow));
            if (this.getTile(this.cursorCol, this.cursorRow) != 31) {
                playSoundThrottled(3);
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
            this.setTileFlag(this.fuseCol, this.fuseRow, true);
            if (5000L <= this.gameTime - this.fuseStart) {
                this.explosionTime = this.frameStart;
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
                    if (!this.isSpecialTile(this.getTile(col, row)) || this.getTile(col, row) == 31 || this.getTileEdges(col, row) != 0) continue;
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
                if (this.getTileLinks(j, i) == 0) continue;
                this.setTileLinks(j, i, 0);
            }
        }
        this.previewCount = 0;
        this.flowEndCol = -1;
        this.advanceHead(this.flowCol, this.flowRow, this.flowDirection);
        this.previewCount = 0;
        if (this.flowEndCol != -1) {
            this.endMarkerFrame = 18;
            int steps = 0;
            try {
                // Stops after 60 steps even while advanceHead keeps returning true.
                while (this.advanceHead(this.flowEndCol, this.flowEndRow, this.flowEndDirection) && steps < 60) {
                    ++steps;
                }
                int tile;
                if ((tile = this.getTile(this.flowEndCol, this.flowEndRow)) != 31) {
                    this.endMarkerFrame = 24;
                    if (this.isStraightTile(tile) && this.getTileLinks(this.flowEndCol, this.flowEndRow) != 0) {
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
            if (this.advanceFlow(this.flowCol, this.flowRow, this.flowDirection)) {
                int tile = this.getTile(this.flowCol, this.flowRow);
                if (this.flowCol == this.sourceCol && this.flowRow == this.sourceRow || this.getExitDirection(this.flowCol, this.flowRow, this.flowDirection) != 4) {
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
                        if (this.getTileEdges(this.flowCol, this.flowRow) != 0 && (tile == 14 || tile == 30)) {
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
            if (this.isBridgeTile(this.getTile(this.flowCol, this.flowRow))) {
                // A slow tile adds three more intervals, so that step lasts four. At 2000 ms per
                // step, that is 8000 ms.
                this.nextFlowStep += (this.flowInterval << 2) - this.flowInterval;
            }
        }
        // Checked every frame, not only on a step. An exit state of 4 stops the flow unless the
        // head is on the source.
        if ((this.flowCol != this.sourceCol || this.flowRow != this.sourceRow) && this.getExitDirection(this.flowCol, this.flowRow, this.flowDirection) == 4) {
            this.stopFlow();
        }
    }

    public final void addScore(boolean penalty, int points) {
        this.stopPlayer();
        if (penalty) {
            // The 20-point penalty comes from updateGame, which has already played sound 3.
            if (points != 20) {
                playSoundThrottled(3);
            }
            this.score -= points;
            if (this.score < 0) {
                this.score = 0;
            }
            // In mode 1 during play, penalties cost points but show no explosion.
            if (this.gameMode != 1 || this.gameState != 20) {
                this.explosionTime = this.frameStart;
                this.explosionCol = this.cursorCol;
                this.explosionRow = this.cursorRow;
                this.explosionX = this.cursorCol * 10 + this.boardOriginX;
                this.explosionY = this.cursorRow * 10 + this.boardOriginY;
            }
        } else {
            playSoundThrottled(4);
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
                if (this.getTileLinks(j, i) == 0) continue;
                this.setTileLinks(j, i, 0);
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
        if (this.frameTables[spriteId] == null) {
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
        this.selectFontStyle(1);
        this.floatX = this.boardOriginX + col * 10;
        if (this.floatX + this.textWidth(this.floatText) > this.boardOriginX + this.boardColumns * 10) {
            this.floatX = this.boardOriginX + this.boardColumns * 10 - this.textWidth(this.floatText);
        }
        this.floatY = this.boardOriginY + (row + 1) * 10 - this.lineHeight;
        // Kept at least one row below the board top and inside its right edge.
        if (this.floatY - 10 < this.boardOriginY) {
            this.floatY = this.boardOriginY + 10;
        } else if (this.floatY + this.lineHeight > this.boardOriginY + (this.boardRows + 1) * 10) {
            this.floatY = this.boardOriginY + (this.boardRows + 1) * 10 - this.lineHeight;
        }
    }

    public final void drawFloatingText() {
        if (this.gameState < 20) {
            return;
        }
        // floatFrame 0 hides the text. Frames 1 to 9 show it, rising one pixel per frame. Its cell
        // is marked dirty so the old text is redrawn over.
        if (this.floatFrame < 10 && this.floatFrame > 0) {
            this.selectFontStyle(1);
            int col = (this.floatX - this.boardOriginX) / 10;
            int row = (this.floatY - this.boardOriginY) / 10;
            this.setTextArea(0, 0, this.screenWidth, this.screenHeight);
            this.drawText(this.floatText, this.floatX, this.floatY, this.textColor, 0);
            this.setAreaFlag(col, row, true);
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
            this.vibrateThrottled(200);
        }
        // Redrawn only in alternate 500 ms windows. At 10 s or less the digits also blink every
        // 250 ms and use palette 2.
        if (ms / 500 % 2 == 0 || this.plumberDirty) {
            this.selectSprite(this.numberFont);
            this.fillTiledArea(this.queueX, this.queueY - (this.getFrameHeight(11) >> 1) - 10, 30, 10);
            this.drawSpriteFrame(this.numberFont, 11, this.queueX, this.queueY - (this.getFrameHeight(11) >> 1) - 10);
            if ((ms / 250 & 1) == 0 || ms / 1000 > 10) {
                if (ms / 1000 <= 10) {
                    this.selectFrameSet(this.numberFont, 2);
                }
                this.drawNumber(ms / 1000, this.numberFont, this.queueX + this.getFrameHeight(11), this.queueY - 10 - 7, 3, false, 2);
                this.selectFrameSet(this.numberFont, 0);
            }
        }
    }

    public final void drawPlumber() {
        if (this.plumberDirty) {
            if (this.plumberSprite != 0) {
                this.selectSprite(this.plumberSprite);
                this.fillTiledArea(0, this.plumberY + this.getFrameY(0), this.boardOriginX - 5, this.getFrameHeight(0) + 10);
            }
            this.drawSpriteFrame(this.plumberSprite, 0, this.plumberX - 15, this.plumberY);
            this.setClipRect(0, 0, this.screenWidth, this.screenHeight);
        }
        this.plumberDirty = false;
    }

    public final void paintHud() {
        this.drawTimer();
        this.drawPlumber();
        this.drawQueue();
        this.setClipRect(0, 0, this.screenWidth, this.screenHeight);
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
            this.fillTiledArea(startX - 4, this.counterY + 5, span, this.lineHeight);
            this.drawNumber(this.pipesFilled + this.previewCount, this.numberFont, startX + glyph0, this.counterY + 5, 2, true, 1);
            this.drawSpriteFrame(this.numberFont, 12, startX + glyph0 * 2, this.counterY + 2);
            this.setClipRect(0, 0, this.screenWidth, this.screenHeight);
            int digitCount = 1;
            if (this.pipesRequired >= 10) {
                digitCount = 2;
            }
            this.drawNumber(this.pipesRequired, this.numberFont, startX + glyph0 * (digitCount + 1) + glyph12, this.counterY + 5, 2, true, 1);
            this.counterDirty = false;
        }
        if (this.scoreDirty) {
            this.fillTiledArea(this.screenWidth - glyph0 * 9, 0, glyph0 * 9, this.boardOriginY - 5);
            this.drawSpriteFrame(this.numberFont, 10, this.screenWidth - glyph0 * 9, this.boardOriginY - 10 - 7);
            // The score always shows six digits, padded with leading zeros.
            this.drawNumber(this.score, this.numberFont, this.screenWidth - glyph0 * 7, this.boardOriginY - 10 - 7, 6, false, 6);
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
                this.setTileFlag(this.flowEndCol, this.flowEndRow, true);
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
            this.menuDirty = true;
        }
        this.queueDirty = true;
    }

    public final void loadGameResources() {
        this.startLoading(8);
        this.menuDirty = false;
        System.gc();
        this.stepLoading();
        this.apSprite = this.loadSprite("ap", this.apSprite);
        this.loadLevelResources();
        this.loadLevelHeader();
        this.resetPanel();
        this.counterX = this.queueX + 5;
        this.counterY = this.queueY + 50;
        if (this.backgroundImage == null) {
            int idx = 0;
            if (this.gameMode == 0) {
                // One background per five levels: levels 1 to 5 load "f0", 6 to 10 "f1".
                idx = (this.levelNumber - 1) / 5;
            } else if (this.gameMode == 1) {
                idx = 4;
            } else if (this.gameMode == 2) {
                idx = 5;
            }
            this.backgroundImage = this.loadImage("f" + idx);
        }
        this.stepLoading();
        this.plumberSprite = this.loadSprite("fontanero", this.plumberSprite);
        if (this.plumberSprite != 0) {
            this.selectSprite(this.plumberSprite);
            this.plumberX = this.queueX + 5;
            this.plumberY = this.screenHeight - this.getFrameHeight(0) - 4;
        } else {
            this.plumberY = this.screenHeight - 20;
        }
        this.stepLoading();
        this.numberFont = this.loadSprite("fontnum", this.numberFont);
        this.stepLoading();
        this.levelPipesSprite = this.loadSprite("levelpipes", this.levelPipesSprite);
        this.stepLoading();
        this.extrasSprite = this.loadSprite("extras", this.extrasSprite);
        this.stepLoading();
        if (this.gameMode == 2) {
            this.levelNumber = 1;
        }
        this.score = 0;
        this.totalScore = 0;
    }

    public final void initLevel() {
        if (this.loadTotal == 0) {
            this.startLoading(2);
        }
        this.gameState = 0;
        this.timeLimit = 60000L;
        // 500 ms less per level. The 5000 ms floor is reached at level 110.
        this.timeLimit -= 500 * this.levelNumber;
        if (this.timeLimit < 5000L) {
            this.timeLimit = 5000L;
        }
        this.pipesFilled = 0;
        // 10 + level / 4 + level % 4 does not rise steadily: level 7 needs 14 pipes, level 8 needs
        // 12.
        this.pipesRequired = this.pipesLeft = 10 + (this.levelNumber >> 2) + (this.levelNumber & 3);
        this.resetLevel();
        this.stepLoading();
        this.initQueue();
        this.updateFlowPreview();
        // When no preview end exists this is -1, which updateGame wraps to the last column and
        // row.
        this.cursorCol = this.flowEndCol;
        this.cursorRow = this.flowEndRow;
        this.gameTime = 0L;
        this.lastFlowStep = 0L;
        this.lastFrameTime = this.timeBase = this.frameStart;
        this.skippedFrame = false;
        this.nextFlowStep = this.timeLimit;
        // The 200 ms floor is reached at level 90 and stays above the 100 ms reserved for the
        // sped-up flow.
        this.flowInterval = 2000 - this.levelNumber * 20;
        if (this.flowInterval < 200L) {
            this.flowInterval = 200L;
        }
        this.leakX = -1;
        this.explosionTime = -1L;
        this.crossingCount = 0;
        this.bonusFrame = 0;
        this.floatFrame = 0;
        this.stepLoading();
        this.finishLoading();
        this.markAllDirty();
        this.menuDirty = false;
    }

    public final boolean roundFinished() {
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
        if (this.frameStart - this.lastFrameTime > 500L || this.skippedFrame) {
            this.timeBase += this.frameStart - this.lastFrameTime;
            this.skippedFrame = false;
        }
        this.gameTime = this.frameStart - this.timeBase;
        this.lastFrameTime = this.frameStart;
        switch (this.gameState) {
            case 0: {
                if (this.gameMode == 0) {
                    // row 0 lists the levels with a tutorial; the text follows in the next rows
                    String[][] table = this.loadTextTable("tutorial");
                    int found = 0;
                    int idx;
                    for (idx = 0; idx < table[0].length && found == 0; ++idx) {
                        if (Integer.parseInt(table[0][idx]) == this.levelNumber) {
                            found = 1;
                        }
                    }
                    // idx is already one past the matching column when the loop exits, because
                    // ++idx runs before the condition is checked again. The level in column c of
                    // row 0 therefore shows row c + 1.
                    if (found != 0) {
                        this.layoutMenu(table[idx]);
                        this.gameState = 1;
                        break;
                    }
                    this.gameState = 2;
                    break;
                }
                if (this.gameMode == 1 && this.levelNumber == 1) {
                    this.layoutMenu(this.loadTextTable("puzzle")[this.tutorialPage]);
                    this.gameState = 1;
                    break;
                }
                this.gameState = 2;
                break;
            }
            case 1: {
                if (this.softKey != 0 && this.lastSoftKey == 0) {
                    if (this.gameMode == 1) {
                        // In mode 1 the first key goes back to state 0 to show the second page.
                        // The second key starts the level and resets the page.
                        if (this.tutorialPage == 0) {
                            ++this.tutorialPage;
                            this.gameState = 0;
                            this.markAllDirty();
                            this.menuDirty = false;
                            this.repaintNow();
                            break;
                        }
                        this.tutorialPage = 0;
                    }
                    // Restarting timeBase keeps reading time out of gameTime.
                    this.timeBase = this.frameStart;
                    this.markAllDirty();
                    this.menuDirty = false;
                    this.repaintNow();
                    this.gameState = 2;
                }
                break;
            }
            case 2: {
                this.layoutMenu(new String[]{this.strings[48][0] + " " + this.levelNumber});
                this.gameState = 10;
                break;
            }
            case 10: {
                // The banner shows for 3 s, then gameTime restarts at 0 for play.
                if (this.gameTime > 3000L) {
                    this.timeBase = this.frameStart;
                    this.gameTime = 0L;
                    this.gameState = 20;
                    this.markAllDirty();
                    this.menuDirty = false;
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
            this.hudDirty = true;
            return false;
        }
        return true;
    }

	public final void drawBonusMarker()
	{

		animCounter++;
		// Nothing is drawn until gameState reaches 20, but animCounter still counts.
		if (gameState < 20)
		{
			return;
		}

		if (bonusCol > -1 && bonusRow > -1)
		{
			int markerX = bonusCol * 10 + boardOriginX;
			int markerY = bonusRow * 10 + boardOriginY - 3;

			// On the top row, a pipe tile is drawn in the strip above the board instead.
			int rowAbove = bonusRow - 1;
			if (rowAbove >= 0)
			{
				setAreaFlag(bonusCol, rowAbove, true);
			}
			else
			{
				if (bonusCol == 0)
				{
					drawPipeTile(boardOriginX - 10, boardOriginY - 10, 40);
				}
				else
				{
					drawPipeTile(boardOriginX + 10 * bonusCol, boardOriginY - 10, columnWraps[bonusCol] != 0 ? 48 : 41);
				}
			}
			drawSpriteFrame(extrasSprite, 12 + (bonusFrame % 6), markerX, markerY);
			setAreaFlag(bonusCol, bonusRow, true);

			if (animCounter % 2 == 0)
			{
				bonusFrame++;
			}
		}
	}

	public final void drawEffects()
	{

		setClipRect(0, 0, screenWidth, screenHeight);

		if (explosionTime != -1L)
		{
			// The animation advances in 64 ms steps and runs for 4 steps. For example, 200 ms
			// gives step 3. Step 0 only plays the sound.
			int animPos = (int) (frameStart - explosionTime >> 6);
			if (animPos > 0)
			{
				if (animPos >= 4)
				{
					explosionTime = -1L;
				}
				else
				{
					drawSpriteFrame(backgroundSprite, animPos + 2, explosionX, explosionY);
					setAreaFlag(explosionCol, explosionRow, true);
				}
			}
			else
			{
				playSoundThrottled(3);
			}
		}

		if (leakX != -1)
		{
			int animPos = (int) (gameTime >> 6);
			if (animPos >= 5)
			{
				animPos = 4;
			}
			if (animPos > 0)
			{
				drawSpriteFrame(apSprite, animPos, leakX, leakY);
			}
		}

		if (fuseStart != -1L)
		{
			// This counts seconds down from 5, so the frame becomes 7 plus the elapsed seconds.
			int animPos = 5 - (int) (gameTime - fuseStart) / 1000;

			drawSpriteFrame(extrasSprite, 6, boardOriginX + 10 * fuseCol, boardOriginY + 10 * fuseRow - 5 + 2);
			drawSpriteFrame(extrasSprite, 7 + (5 - animPos), boardOriginX + 10 * fuseCol, boardOriginY + 10 * fuseRow - 5 + bounceY);
			if (animCounter % 2 == 0)
			{

				// bounceStep runs from -3 up to 2, lifting the sprite up to 6 px over six ticks.
				// It then resets.
				bounceY += bounceStep;
				bounceStep++;
				if (bounceStep == 3)
				{
					bounceStep = -bounceStep;
					bounceY = 0;
				}

			}

			setAreaFlag(fuseCol, fuseRow, true);
			// The bounce reaches into the cell above, so that cell is flagged as well.
			setAreaFlag(fuseCol, fuseRow - 1, true);
		}
		drawBonusMarker();
	}

	public final void fillTiledArea(int fillX, int fillY, int fillW, int fillH)
	{
		if (gameMode == 3 || backgroundImage == null)
		{
			fillRect(0, fillX, fillY, fillW, fillH);
		}
		else
		{
			graphics.setClip(fillX, fillY, fillW, fillH);
			int fillSize = backgroundImage.getWidth();

			// The start is aligned to the tile grid so partial fills line up; x=37 with 16 px
			// tiles starts at 32. The tile's width is used for both axes.
			int tileX = fillX - fillX % fillSize;
			int startY = fillY - fillY % fillSize;
			int endX = fillX + fillW;
			int endY = fillY + fillH;
			while (tileX < endX)
			{
				int tileY = startY;
				while (tileY < endY)
				{
					graphics.drawImage(backgroundImage, tileX, tileY, Graphics.TOP | Graphics.LEFT);
					tileY += fillSize;
				}
				tileX += fillSize;
			}
		}
		// Restores the full-screen clip and the tracked clip fields.
		setClipRect(0, 0, screenWidth, screenHeight);
	}

	public final void renderGame()
	{
		selectFontStyle(2);
		if (fullRedraw)
		{
			fillTiledArea(0, 0, screenWidth, screenHeight);
		}

		if (flowInterval != 0L)
		{
			// The flow advances 15 units per flowInterval. A negative value is raised by steps of
			// 1500.
			int durationT = (int) (15L * (gameTime - lastFlowStep) / flowInterval);
			while (durationT < 0)
			{
				durationT += 1500;
			}
			shiftFlow(durationT, false);
		}

		repaintBoard();

		// Errors in the HUD or effects are ignored so the rest of the frame still draws.
		try
		{
			paintHud();
		}
		catch (Exception _ex)
		{
		}

		try
		{
			drawEffects();
		}
		catch (Exception _ex)
		{
		}

		// This resets only the device clip; the tracked clip fields stay as drawEffects left them.
		graphics.setClip(0, 0, screenWidth, screenHeight);

		drawCursor();
		fullRedraw = false;
		drawFloatingText();
		drawMenu();
	}

	public final void loadStage()
	{
		System.gc();
		startLoading(1);
		background = null;
		// Five levels share one image: levels 1-5 use st0 and 6-10 use st1.
		int nStage = (levelNumber - 1) / 5;
		background = loadImage(new StringBuffer().append("st").append(nStage).toString());
		stepLoading();
		bannerActive = true;
		finishLoading();
	}

	public final void unloadStage()
	{
		background = null;
		bannerActive = false;
		System.gc();
	}

	public final void clearMenuDirty()
	{
		menuDirty = false;
	}

	public final void releaseResources()
	{
		menuDirty = false;
		releaseLevel();
		backgroundImage = null;
		releaseSprite(pipeSprite);
		releaseSprite(waterSprite);
		releaseSprite(backgroundSprite);
		System.gc();
	}

	public final DataInputStream openDataStream(String fileName)
	{
		System.gc();
		InputStream resStream = null;
		// The prefix folder is tried first, then the root. Callers get null if both fail.
		if (!resourcePrefix.equals("/"))
		{
			try
			{
				resStream = openResource(new StringBuffer().append(resourcePrefix).append(fileName).toString());
			}
			catch (Exception _ex)
			{
				resStream = null;
			}
		}

		if (resStream == null)
		{
			try
			{
				return new DataInputStream(openResource(new StringBuffer().append("/").append(fileName).toString()));
			}
			catch (Exception _ex)
			{
				return null;
			}
		}
		else
		{
			return new DataInputStream(resStream);
		}
	}

	public final InputStream openResource(String resPath)
			throws Exception
	{
		System.gc();
		return getClass().getResourceAsStream(resPath);
	}

	public final void readFully(InputStream resStream, byte[] dst)
			throws Exception
	{
		int n = resStream.read(dst, 0, dst.length);
		while (n < dst.length)
		{
			n += resStream.read(dst, n, dst.length - n);
		}
	}

	public final void loadSpriteData(String fileName)
	{
		// The same file is not read twice in a row; clearSpriteData resets the name.
		if (fileName.equals(blockFileName))
		{
			return;
		}

		blockFileName = fileName;
		try
		{
			parseSpriteData(openDataStream(blockFileName));
		}
		catch (Exception _ex)
		{
			// A count of zero sends loadSpriteInto to the .cor fallback.
			blockCount = 0;
		}
		System.gc();
	}

	public final void parseSpriteData(DataInputStream headerStream)
			throws Exception
	{
		// The layout is a signed count n, then n+1 unsigned offsets; the last offset is the total
		// data length.
		blockCount = headerStream.readShort();
		blockOffsets = new int[blockCount + 1];
		for (int i = 0; i < blockCount + 1; i++)
		{
			blockOffsets[i] = headerStream.readShort() & 0xffff;
		}

		blockData = new byte[blockOffsets[blockCount]];
		readFully(headerStream, blockData);
		headerStream.close();
	}

	public final void clearSpriteData()
	{
		blockFileName = null;
		blockOffsets = null;
		blockData = null;
		System.gc();
	}

	public final byte[] getFrameBytes(int index)
	{
		// Block i spans blockOffsets[i] up to blockOffsets[i+1], so valid indexes are 0 to blockCount-1.
		if (index >= blockCount || index < 0)
		{
			return null;
		}
		byte[] specData = new byte[blockOffsets[index + 1] - blockOffsets[index]];
		System.arraycopy(blockData, blockOffsets[index], specData, 0, blockOffsets[index + 1] - blockOffsets[index]);
		return specData;
	}

	public final void initBuffers()
	{

		spriteAlpha = new boolean[32];
		frameSetIndex = new int[32];
		currentFrames = new int[32][];
		frameSets = new int[32][][];
		bufferKeys = new int[2 * MAX_CACHES];
		pixelBuffers = new int[MAX_CACHES][100];

		int end = 0;
		int bufferIndex = 0;
		// Buffers 0-5 hold 100 ints, 6-12 hold 200 and 13-19 hold 400. Because sizes rise with the
		// index, the backward search stops at the first buffer that is too small.
		int level = 100;
		for (int i = 0; i < 3; i++)
		{
			for (end = (i + 1) * MAX_CACHES / 3; bufferIndex < end; bufferIndex++)
			{
				pixelBuffers[bufferIndex] = new int[level];
			}
			level <<= 1;
		}

		// The first 20 entries are cache keys and the next 20 are their use counts.
		bufferKeys = new int[2 * MAX_CACHES];
		spriteImages = new Image[32];
		frameTables = new byte[32][];
		frameCounts = new int[32];

		buffersReady = true;
	}

	/**
	 * These fields mirror the clip for drawSpriteFrame's culling. graphics can be null before the
	 * first paint.
	 */
	public final void setClipRect(int x, int y, int w, int h)
	{
		clipX = x;
		clipY = y;
		clipW = w;
		clipH = h;

		if (graphics != null)
		{
			graphics.setClip(x, y, w, h);
		}
	}

	public final void selectSprite(int spriteIndex)
	{
		currentTable = frameTables[spriteIndex];
	}

	public final int getFrameY(int frameId)
	{
		return currentTable[frameId * 6 + 1];
	}

	public final int getFrameWidth(int frameId)
	{
		return Math.abs(currentTable[frameId * 6 + 2]);
	}

	public final int getFrameHeight(int frameId)
	{
		return Math.abs(currentTable[frameId * 6 + 3]);
	}

	public final void releaseSprite(int spriteIndex)
	{
		// A frame count of zero marks the slot as free.
		frameCounts[spriteIndex] = 0;
		frameTables[spriteIndex] = null;
		currentTable = null;
		spriteImages[spriteIndex] = null;
		frameSets[spriteIndex] = null;
		currentFrames[spriteIndex] = null;
	}

	public final int loadSprite(String name, int spriteIndex)
	{
		loadSpriteData(new StringBuffer().append(name).append(".spr").toString());
		return loadSpriteInto(name, spriteIndex);
	}

	public final int loadSpriteInto(String fileName, int spriteIndex)
	{
		if (!buffersReady)
		{
			initBuffers();
		}

		int index = spriteIndex;
		// Slot 0 asks for the first slot whose frame count is zero.
		if (spriteIndex == 0)
		{
			// find the first free sprite slot
			for (index = 1; index < frameCounts.length - 1 && frameCounts[index] != 0; index++)
			{
			}
		}

		else
		{
			// An explicit slot is released first so no old frames or palettes stay in it.
			releaseSprite(spriteIndex);
		}

		try
		{
			if (blockCount != 0)
			{
				frameTables[index] = getFrameBytes(0);
				// Block 0 is the frame table. Its last two bytes are the big-endian frame count.
				int numFrames = frameTables[index].length - 2;
				frameCounts[index] = ((frameTables[index][numFrames] & 0xff) << 8) + (frameTables[index][numFrames + 1] & 0xff);

				frameSetIndex[index] = 0;
				// The remaining blocks are palettes of 4-byte ints, one per frame set.
				frameSets[index] = new int[blockCount - 1][];
				for (int i = 0; i < frameSets[index].length; i++)
				{
					byte[] frameData;
					int[] palette = new int[(frameData = getFrameBytes(i + 1)).length >> 2];
					for (int pos = 0; pos < frameData.length; pos += 4)
					{
						palette[pos >> 2] = readInt(frameData, pos);
					}
					frameSets[index][i] = palette;
				}
				currentFrames[index] = frameSets[index][0];

				clearSpriteData();
			}
		}
		catch (Exception _ex)
		{
			releaseSprite(index);
		}

		// If the .spr file gave no frames, try a .cor table of 6-byte records plus an image. If
		// that also fails, 0 is returned.
		if (frameCounts[index] == 0)
		{
			frameTables[index] = loadBytes(new StringBuffer().append(fileName).append(".cor").toString());
			if (frameTables[index] == null)
			{
				frameCounts[index] = 0;
				index = 0;
			}
			else
			{
				frameCounts[index] = frameTables[index].length / 6;
				spriteImages[index] = loadImage(fileName);
			}
		}

		clearSpriteData();
		return index;
	}

	public final void evictCachedImages(int spriteIndex)
	{
		int i = MAX_CACHES - 1;
		while (i >= 0)
		{
			// The top 8 bits of a key hold its sprite slot. A key of -1 with a count of 0 makes
			// the buffer the first choice for reuse.
			if (bufferKeys[i] >>> 24 == spriteIndex)
			{
				bufferKeys[i] = -1;
				bufferKeys[i + MAX_CACHES] = 0;
			}
			i--;
		}
	}

	public final void drawSpriteFrame(int spriteIndex, int frameId, int x, int y)
	{

		if (frameId >= frameCounts[spriteIndex])
		{
			return;
		}

		byte[] spriteData = frameTables[spriteIndex];
		Image atlasImage = spriteImages[spriteIndex];
		// Each frame record is 6 bytes: x offset, y offset, signed width, signed height, then two
		// source bytes.
		int frameOffset = frameId * 6;
		x += spriteData[frameOffset + 0];
		y += spriteData[frameOffset + 1];
		int drawW = spriteData[frameOffset + 2];
		int drawH = spriteData[frameOffset + 3];
		if (drawW == 0 || drawH == 0)
		{
			return;
		}
		// Bit 1 means a negative width (horizontal mirror) and bit 2 a negative height. Both
		// together are drawn as a 180 degree rotation.
		int mirror = 0;
		if (drawW < 0)
		{
			drawW = -drawW;
			mirror = 1;
		}
		if (drawH < 0)
		{
			drawH = -drawH;
			mirror |= 1 << 1;
		}
		// Frames fully outside the tracked clip are skipped. This only works if every clip change
		// goes through setClipRect.
		if (x >= clipX + clipW || y >= clipY + clipH || x + drawW <= clipX || y + drawH <= clipY)
		{
			return;
		}

		if (atlasImage == null)
		{
			// Without an atlas image, the two source bytes are a big-endian offset of the packed
			// pixels inside spriteData.
			int dataOffset = (spriteData[frameOffset + 4] & 0xff) << 8 | spriteData[frameOffset + 5] & 0xff;

			int bufferIndex = MAX_CACHES - 2;
			int leastUsed = MAX_CACHES - 2;
			// The cache key packs the sprite slot into the top 8 bits, the palette set from bit 18
			// and the frame's data offset into the low 16 bits. Bit 16 is kept free for the alpha
			// flag, which the search masks out when comparing.
			int cacheKey = (spriteIndex << 24) + (frameSetIndex[spriteIndex] << 18) + dataOffset;
			int maxSize = drawW * drawH;
			maxSize += 7;
			try
			{

				// The last buffer grows to 120% of the need, so it can always take the frame. For
				// example, a 30x20 frame needs 607 ints, and the buffer becomes 728.
				if (pixelBuffers[MAX_CACHES - 1].length < maxSize)
				{
					pixelBuffers[MAX_CACHES - 1] = new int[maxSize * 120 / 100];
				}
				// look for an already decoded copy, remembering the least used buffer
				while (bufferIndex >= 0 && pixelBuffers[bufferIndex].length >= maxSize && cacheKey != (bufferKeys[bufferIndex] & ~(1 << 16)))
				{
					if (bufferKeys[bufferIndex + MAX_CACHES] <= bufferKeys[leastUsed + MAX_CACHES])
					{
						leastUsed = bufferIndex;
					}
					bufferIndex--;
				}

				// If the least used buffer is too small, decoding falls back to the last buffer,
				// which is known to be large enough.
				if (pixelBuffers[leastUsed].length < maxSize)
				{
					leastUsed = MAX_CACHES - 1;
				}

				// This is a hit: the search stopped on a matching key in a big enough buffer. No
				// decode runs, so the alpha flag is taken back from the key and the use count is
				// raised.
				if (bufferIndex >= 0 && pixelBuffers[bufferIndex].length >= maxSize)
				{
					lastHasAlpha = (bufferKeys[bufferIndex] & 1 << 16) != 0;
					bufferKeys[bufferIndex + MAX_CACHES]++;
				}
				else
				{
					// This is a miss: decode into the chosen buffer, store the key with its alpha
					// bit, and restart its use count at 1.
					bufferIndex = leastUsed;
					decodePixels(spriteData, dataOffset, pixelBuffers[bufferIndex], spriteIndex);
					if (lastHasAlpha)
					{
						cacheKey |= 1 << 16;
					}
					bufferKeys[bufferIndex] = cacheKey;
					bufferKeys[bufferIndex + MAX_CACHES] = 1;
				}
			}
			catch (Exception _ex)
			{
			}
			// The decoded pixels are row-major with width drawW, so drawW is also the scan length.
			graphics.drawRGB(pixelBuffers[bufferIndex], 0, drawW, x, y, drawW, drawH, lastHasAlpha);
		}
		else
		{

			// The source bytes are signed, so adding 128 maps them to atlas coordinates 0-255.
			int srcX = spriteData[frameOffset + 4] + 128;
			int srcY = spriteData[frameOffset + 5] + 128;
			switch (mirror)
			{

				case 0:
					graphics.drawRegion(atlasImage, srcX, srcY, drawW, drawH, Sprite.TRANS_NONE, x, y, Graphics.LEFT | Graphics.TOP);
					break;

				case 3:
					graphics.drawRegion(atlasImage, srcX, srcY, drawW, drawH, Sprite.TRANS_ROT180, x, y, Graphics.LEFT | Graphics.TOP);
					break;

				case 1:
					graphics.drawRegion(atlasImage, srcX, srcY, drawW, drawH, Sprite.TRANS_MIRROR, x, y, Graphics.LEFT | Graphics.TOP);
					break;

				case 2:
					graphics.drawRegion(atlasImage, srcX, srcY, drawW, drawH, Sprite.TRANS_MIRROR_ROT180, x, y, Graphics.LEFT | Graphics.TOP);
					break;
			}
		}
	}

	public final void decodePixels(byte[] sprSrc, int cacheOffset, int[] cache, int spriteIndex)
	{
		// The header is a format byte and a 16-bit count of source units. A format above 16 forces
		// alpha.
		int format = sprSrc[cacheOffset++] & 0xff;
		int unitsLeft = (sprSrc[cacheOffset++] & 0xff) << 8 | sprSrc[cacheOffset++] & 0xff;
		int[] sprPalette = currentFrames[spriteIndex];
		int sprPixel = 0;
		lastHasAlpha = spriteAlpha[spriteIndex] || format > 16;
		// The low nibble sets the packing: 1 gives 8 pixels per byte, 2 gives 4, 3-4 give 2, 5-8
		// give 1, and 9 is run-length.
		switch (format & 0xf)
		{
			case 5:
			case 6:
			case 7:
			case 8:
				while (unitsLeft > 0)
				{
					cache[sprPixel++] = sprPalette[sprSrc[cacheOffset++] & 0xff];
					unitsLeft--;
				}
				break;

			case 3:
			case 4:
				while (unitsLeft > 0)
				{
					int il = sprSrc[cacheOffset++] & 0xff;
					cache[sprPixel++] = sprPalette[il >> 4];
					cache[sprPixel++] = sprPalette[il & 0xf];
					unitsLeft--;
				}
				break;

			case 2:
				while (unitsLeft > 0)
				{
					int B = sprSrc[cacheOffset++] & 0xff;
					cache[sprPixel++] = sprPalette[B >> 6];
					cache[sprPixel++] = sprPalette[B >> 4 & 3];
					cache[sprPixel++] = sprPalette[B >> 2 & 3];
					cache[sprPixel++] = sprPalette[B & 3];
					unitsLeft--;
				}
				break;

			case 1:
				while (unitsLeft > 0)
				{
					int B = sprSrc[cacheOffset++] & 0xff;
					cache[sprPixel++] = sprPalette[B >> 7];
					cache[sprPixel++] = sprPalette[B >> 6 & 1];
					cache[sprPixel++] = sprPalette[B >> 5 & 1];
					cache[sprPixel++] = sprPalette[B >> 4 & 1];
					cache[sprPixel++] = sprPalette[B >> 3 & 1];
					cache[sprPixel++] = sprPalette[B >> 2 & 1];
					cache[sprPixel++] = sprPalette[B >> 1 & 1];
					cache[sprPixel++] = sprPalette[B & 1];
					unitsLeft--;
				}
				break;

			case 9:
				while (unitsLeft > 0)
				{
					int B = sprSrc[cacheOffset++] & 0xff;
					if (B >= 192)
					{
						// run of (B - 191) pixels in the colour given by the next byte
						B -= 191;
						int color = sprPalette[sprSrc[cacheOffset++] & 0xff];
						// The colour byte counts toward unitsLeft, so it is decremented once more
						// here. For example, C3 05 gives 4 pixels of palette entry 5 and uses up 2
						// units.
						for (unitsLeft--; B > 0; B--)
						{
							cache[sprPixel++] = color;
						}
					}
					else
					{
						cache[sprPixel++] = sprPalette[B];
					}
					unitsLeft--;
				}
				break;
		}
	}

	public final void selectFrameSet(int spriteIndex, int setFrameId)
	{
		try
		{
			frameSetIndex[spriteIndex] = setFrameId;
			// frameSetIndex is part of the decode cache key, so switching sets causes frames to be
			// decoded again.
			currentFrames[spriteIndex] = frameSets[spriteIndex][setFrameId];
		}
		catch (Exception _ex)
		{
		}
	}

	public final int getIntProperty(int value, String property)
	{
		try
		{
			value = Integer.parseInt(game.getAppProperty(property.trim()).trim());
		}
		catch (Exception _ex)
		{
		}

		return value;
	}

	public final boolean getBooleanProperty(boolean value, String property)
	{
		try
		{
			value = Integer.parseInt(game.getAppProperty(property.trim()).trim()) != 0;
		}
		catch (Exception _ex)
		{
		}

		return value;
	}

	public final String getStringProperty(String value, String property)
	{
		try
		{
			String text = "";
			// An empty property keeps the default.
			if (!(text = game.getAppProperty(property.trim()).trim()).equals(""))
			{
				value = text;
			}
		}
		catch (Exception _ex)
		{
		}

		return value;
	}

	public final void loadConfig()
	{
		DataInputStream headerStream = openDataStream("g.mcfg");

		try
		{
			int cfgCount = headerStream.readShort();
			while (cfgCount > 0)
			{
				int cfgId = 0;
				String s = "";
				int cfgVal = 0;
				// bit 0x1000 marks an entry holding a string instead of a number
				if (((cfgId = headerStream.readUnsignedShort()) & 0x1000) == 0)
				{
					cfgVal = headerStream.readShort();
				}
				else if ((s = headerStream.readUTF()).equals(""))
				{
					s = null;
				}
				switch (cfgId & 0xfff)
				{
					case 1:
						moreGames = cfgVal != 0;
						break;

					case 2:
						moreGamesShowMessage = cfgVal != 0;
						break;

					case 3:
						moreGamesGoToUrl = cfgVal != 0;
						break;

					case 4:
						moreGamesMessageId = cfgVal;
						break;

					case 5:
						moreGamesMessage = s;
						break;

					case 6:
						moreGamesUrl = s;
						break;

					case 7:
						exitAfterLink = cfgVal != 0;
						break;

					case 9:
						logoSet = cfgVal;
						break;

					case 10:
						moreGamesPromotion = cfgVal != 0;
						break;

					case 11:
						cheats = cfgVal != 0;
						break;
				}
				cfgCount--;
			}
			headerStream.close();
		}
		catch (Exception _ex)
		{
		}

		// Application properties override the file. A missing or unparsable property keeps the
		// file's value.
		moreGamesPromotion = getBooleanProperty(moreGamesPromotion, "cfgMoreGamesPromotionScreen");
		moreGamesUrl = getStringProperty(moreGamesUrl, "cfgMoreGamesURL");
		moreGamesGoToUrl = getBooleanProperty(moreGamesGoToUrl, "cfgMoreGamesGoToURL");
		moreGames = getBooleanProperty(moreGames, "cfgMoreGames");
		moreGamesShowMessage = getBooleanProperty(moreGamesShowMessage, "cfgMoreGamesShowMessage");
		moreGamesMessageId = getIntProperty(moreGamesMessageId, "cfgMoreGamesMessageID");
		logoSet = getIntProperty(logoSet, "cfgLogosSequence");
		moreGamesMessage = getStringProperty(moreGamesMessage, "cfgMoreGamesMessage");
		cheats = getBooleanProperty(cheats, "cfgCheats");
	}
}
