import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Canvas that runs the game loop, input, dialogs and painting. Game flow is driven by the step
 * state machine in updateGame, and painting by paintFrame.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public Game game;
    public static GameCanvas instance;
    public int runState;
    public long lastFrameTime;
    public boolean exitRequested = false;
    public boolean paused = false;
    public boolean initialized;
    public boolean fullRedraw;
    public boolean hasFocus;
    public boolean visible;
    public static Graphics graphics;
    public boolean confirmed;
    public int pendingMode = 0;
    public int mode = 0;
    public Image screenImage;
    public int loadPhase = 4;
    public int softKey;
    public int horizontalKey;
    public int verticalKey;
    public int fireKey;
    public int lastKeyCode;
    public int keyRepeat;
    public int softKeyHold;
    public int horizontalHold;
    public int verticalHold;
    public int screenState = 0;
    public int scrollX;
    public boolean loaded;
    public int offsetX;
    public int offsetY;
    public int textColor;
    public int backgroundScroll = 0;
    public int frameTime;
    public int deltaTime;
    public int elapsedTime;
    public int menuIndex;
    public int menuCount;
    public int lineHeight;
    public int charWidth;
    public int baseline;
    /**
     * Takes bits 8 to 11 of the clock, so the seed is always in 0..15.
     */
    public int randomSeed = (int) (System.currentTimeMillis() >> 8 & 0xfL);
    /**
     * Screen size is captured once, when the canvas is constructed.
     */
    public int screenWidth = getWidth();
    public int screenHeight = getHeight();
    public boolean clearPending = false;
    public Image pendingImage;
    public int optionIndex = 2;
    public static long lastTick = 0L;
    public String[] musicFiles;
    public int currentTrack = -1;
    public int softLeft;
    public int softRight;
    public boolean pauseDrawn = false;
    public int headerHeight = 0;
    public boolean inGame = false;
    public Image gameBackground;
    public int playerX;
    public int playerY;
    public int playerSpeed;
    public int targetX;
    public int targetY;
    public int cameraX;
    public int cameraY;
    public int animFrame;
    public int animTimer;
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
    public boolean scrollable;
    public int contentTop;
    public boolean answerYes;
    public boolean dialogDone = false;
    public boolean dialogDirty = false;
    public int dialogStyle;
    public int dialogType;
    public int leftAction;
    public int rightAction;
    public int savedSoftLeft;
    public int savedSoftRight;
    public Image dialogImage;
    public String[] dialogValues;
    public boolean dialogShown;
    public boolean centeredDialog;
    public boolean soundEnabled = true;
    public String playerName;
    public String[][] texts;
    public Image logoImage;
    public int exitDelay = 8;
    public int step = 0;
    public String[][] languageTable;
    public String pathPrefix = "/";
    public String[][] logoScript = null;
    public String[][] legalTexts = null;
    public String[] legalLines = null;
    public int logoIndex = 0;
    public int logoDuration = 0;
    public Image overlayImage;
    public int logoColor;
    public String[] awardHeader;
    public String[] awardLines;
    public Image coverImage;
    public int playState;
    public int score;
    public int totalScore;
    public int bestTotal;
    public int level;
    public int levelPar;
    public int levelHits;
    public int pausedSoftLeft;
    public int pausedSoftRight;
    public int roundResult = 0;
    public boolean hudDirty = false;
    public int logoSet = 0;
    public boolean hintPending = false;
    public int gameMode = 0;
    public boolean introPending = false;
    public int bestLevelMode0 = 0;
    public int bestLevelMode1 = 0;
    public int chapter = 0;
    /**
     * One slot per level, 20 levels. A level's score is stored at index level-2 once level has
     * been advanced past it.
     */
    public int[] levelScoresMode0;
    public int[] levelScoresMode1;
    public int totalMode0 = 0;
    public int totalMode1 = 0;
    public int awardMode0 = -1;
    public int shownAwardMode0 = -1;
    public int awardMode1 = -1;
    public int shownAwardMode1 = -1;
    /**
     * Award flags. Indices 0-2 belong to mode 0 and 3-5 to mode 1, set by the thresholds in step
     * 44.
     */
    public byte[] awards = {0, 0, 0, 0, 0, 0};
    public boolean levelRecord = false;
    public String[] highNamesMode2;
    public String[] highNamesMode3;
    public int[] highScoresMode2;
    public int[] highScoresMode3;
    public boolean nameEntryCancelled = false;
    public boolean completedMode0 = false;
    public boolean completedMode1 = false;

    /**
     * Resets scrolling and stores the two action codes handed to onDialogAction. It saves the
     * current soft keys so closeDialog can restore them. screenState 2 marks a dialog as showing.
     */
    public final void openDialog(int type, int left, int right, int i, int i1) {
        scrollLine = 0;
        dialogType = type;
        leftAction = left;
        rightAction = right;
        savedSoftLeft = softLeft;
        savedSoftRight = softRight;
        setSoftKeys(i, i1);
        scrollable = false;
        contentTop = 0;
        int i2 = 0;
        int i3 = 0;
        if (dialogTitle != null) {
            selectFont(2);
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
                    String[] ss;
                    if (dialogLines == null) {
                        ss = new String[]{dialogTitle};
                    } else {
                        ss = dialogLines;
                    }
                    selectFont(2);
                    textWidth = innerWidth;
                    textHeight = innerHeight;
                    // Wrapping reserves 6 pixels for a scrollbar up front, so the lines still fit
                    // if one is needed below.
                    dialogLines = wrapLines(ss, textWidth - 6);
                    visibleLines = textHeight / lineHeight;
                    if (visibleLines >= dialogLines.length) {
                        visibleLines = dialogLines.length;
                    } else {
                        // too many lines: leave room for the scrollbar
                        visibleLines = textHeight / lineHeight;
                        scrollable = true;
                        textWidth -= 6;
                    }
                    // Pixel height of the visible lines plus one. For example, an inner height of
                    // 92 with lineHeight 12 gives 7 lines, so 85, and the text is centred in the 7
                    // spare pixels.
                    int i4 = visibleLines * lineHeight + 1;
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
                            int i5;
                            int i6 = (i5 = textY - dialogY) + textHeight;
                            dialogY = (screenHeight - i6) / 2;
                            textY = dialogY + i5;
                        }
                        // Final clamp so the text never extends below the screen.
                        if (textY + textHeight > screenHeight) {
                            int i5 = textY + textHeight - screenHeight;
                            dialogY -= i5;
                            textY -= i5;
                        }
                        break;
                    }
                    textX = dialogPadX;
                    textY = dialogPadY + (textHeight - i4) / 2;
                    textHeight = i4;
                    break;
                }
            case 1:
                selectFont(2);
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
        refresh();
        screenState = 2;
    }

    public final void closeDialog() {
        dialogDirty = false;
        setSoftKeys(savedSoftLeft, savedSoftRight);
        fullRedraw = true;
        // Default bounds for the next dialog: 7/8 of the width, and the height minus a third on
        // screens under 128 pixels, otherwise minus half. For 176x208 this gives 154x104 at (11,
        // 70).
        int i = screenWidth - screenWidth / 8;
        int i1 = screenHeight - screenHeight / (screenHeight < 128 ? 3 : 2);
        setDialogBounds((screenWidth - i) / 2, (screenHeight - i1) / 2 + 18, i, i1);
        invalidate();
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
                if (horizontalKey != 0 && horizontalHold == 0) {
                    optionIndex += horizontalKey;
                    if (optionIndex < 0) {
                        optionIndex = texts[4].length - 1;
                    } else if (optionIndex > texts[4].length - 1) {
                        optionIndex = 0;
                    }
                    dialogLines[dialogLines.length - 1] = "<" + texts[4][optionIndex] + ">";
                    dialogDirty = true;
                    applyOption(optionIndex);
                }
                // falls through to the common key handling
            case 0:
            case 1:
                if (softKey < 0 && softKeyHold == 0) {
                    answerYes = false;
                    onDialogAction(leftAction);
                }
                if (softKey > 0 && softKeyHold == 0) {
                    answerYes = true;
                    onDialogAction(rightAction);
                }
                if (verticalKey < 0 && verticalHold == 0 && scrollLine > 0) {
                    scrollLine--;
                    dialogDirty = true;
                }
                // Scrolling stays within 0..lines-visibleLines, so the window never reads past
                // dialogLines.
                if (verticalKey > 0 && verticalHold == 0 && scrollLine < dialogLines.length - visibleLines) {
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
        if (coverImage != null && gameBackground == null) {
            drawImage(coverImage, 0, 0);
        }
        if (dialogImage != null) {
            fillTranslucent(Integer.MIN_VALUE, 0, 0, screenWidth, screenHeight);
            drawImage(dialogImage, dialogX, dialogY);
            if (overlayImage != null) {
                drawImage(overlayImage, dialogX, dialogY);
            }
            if (centeredDialog) {
                drawPanel(textX, textY, textWidth, textHeight, 20);
            }
        } else {
            switch (dialogStyle) {
                case 0:
                    fillRect(8033419, dialogX, dialogY, dialogWidth, dialogHeight);
                    drawRect(9397316, dialogX, dialogY, dialogWidth, dialogHeight);
                    break;
                case 1:
                    drawPanel(dialogX, dialogY, dialogWidth, dialogHeight, 20);
                    break;
                default:
                    break;
            }
        }
        switch (dialogType) {
            case 0:
            case 2:
                selectFont(2);
                if (centeredDialog) {
                    if (dialogTitle != null) {
                        setClipArea(0, 0, screenWidth, screenHeight);
                        drawText(dialogTitle, 0, textY - lineHeight, textColor, 4098);
                    }
                    setClipArea(textX, textY, textWidth, textHeight);
                    // Vertical offset that centres all lines inside the text box.
                    int i = (textHeight - dialogLines.length * lineHeight) / 2;
                    for (int i1 = 0; i1 < visibleLines; i1++) {
                        drawText(dialogLines[i1], 0, i, textColor, 4098);
                        i += lineHeight;
                    }
                    break;
                }
                setClipArea(dialogX + textX, dialogY + textY, textWidth, textHeight);
                for (int i = 0; i < visibleLines; i++) {
                    drawText(dialogLines[scrollLine + i], 0, i * lineHeight, textColor, (visibleLines <= 4 ? 2 : 0) | 0x1000);
                }
                if (scrollable) {
                    drawScrollbar(scrollLine, dialogLines.length - visibleLines, dialogX + dialogPadX + textWidth, dialogY + dialogPadY, innerHeight - 4, dialogLines.length);
                    return;
                }
                break;
            case 1:
                selectFont(2);
                if (dialogTitle != null) {
                    setClipArea(0, 0, screenWidth, screenHeight);
                    drawText(dialogTitle, 0, 0, textColor, 4106);
                }
                setClipArea(textX + 4, textY, textWidth, textHeight);
                for (int i = 0; i < visibleLines; i++) {
                    // Row 3 is a centred line with no value. Other rows pair a label on the left
                    // with dialogValues[i] on the right.
                    if (i == 3) {
                        drawText(dialogLines[i], 0, i * lineHeight, textColor, 4098);
                    } else {
                        drawText(dialogLines[i], 0, i * lineHeight, textColor, 4096);
                        drawText(dialogValues[i], -8, i * lineHeight, textColor, 4097);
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
    public final void onDialogAction(int i) {
        switch (i) {
            case 1:
                closeDialog();
                confirmed = true;
                return;
            case 100:
                closeDialog();
                showScreen(3);
                break;
            default:
                break;
        }
    }

    public final void resetScores() {
        // Default high score tables for modes 2 and 3. Names come from texts[47], so texts must be
        // loaded first.
        highNamesMode3 = texts[47];
        highNamesMode2 = texts[47];
        highScoresMode2 = new int[]{35000, 20000, 10000};
        highScoresMode3 = new int[]{35000, 20000, 10000};
        bestLevelMode0 = 0;
        bestLevelMode1 = 0;
        levelScoresMode0 = new int[20];
        levelScoresMode1 = new int[20];
    }

    public final void loadLogoScript() {
        logoScript = loadTable("ls" + logoSet);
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
            String s = logoScript[logoIndex][0].trim();
            logoDuration = Integer.parseInt(logoScript[logoIndex][1]);
            String s1 = logoScript[logoIndex][2].trim();
            logoColor = Integer.parseInt(logoScript[logoIndex][3].trim()) & 0xffffff;
            legalLines = null;
            logoImage = null;
            // "i" entries show an image, others a text block from the legal table
            if (s.toLowerCase().equals("i")) {
                logoImage = loadImage(s1);
            } else {
                if (legalTexts == null) {
                    legalTexts = loadTable("legal");
                }
                legalLines = legalTexts[Integer.parseInt(s1)];
            }
            return;
        } catch (Exception e) {
            logoDuration = 0;
            logoColor = 0;
            legalLines = null;
            logoImage = null;
            return;
        }
    }

    public final void loadResources() {
        initDisplay();
        loadLogoScript();
        nextLogo();
        setScreen(5);
        loadSettings();
        if (coverImage == null) {
            coverImage = loadImage("caratula");
        }
        // If a language table is present, file paths switch to the "/EN_" prefix.
        if ((languageTable = loadTable("xx_lang")) != null) {
            pathPrefix = "/EN_";
        }
        // Must be loaded before resetScores, which reads texts[47].
        texts = loadTable("Textos");
        updateProgress();
        resetScores();
        loadRecords();
        updateProgress();
        musicFiles = new String[]{"/main.MID", "/win.MID", "/ls.MID", "/ex.MID", "/pt.MID", "/db.MID", "/op.MID"};
        updateProgress();
        initSprites();
        setClipArea(0, 0, screenWidth, screenHeight);
        selectFont(1);
        headerHeight += lineHeight + 1;
        setFont(getDefaultFont());
        updateProgress();
        prepareGame();
        updateProgress();
        finishLoading();
        // Keeps the first logo on screen for its scripted duration before loading is marked done.
        sleepFor(logoDuration);
        loaded = true;
    }

    // Main state machine, advanced once per frame.
    public final void updateGame() {
        switch (step) {
            case 0:
                step = 1;
                showPhase(0);
                return;
            case 1:
                step = 4;
                if (languageTable != null) {
                    showScreen(15);
                    return;
                }
                break;
            // Texts are reloaded after the language screen, then the option dialog runs. Its
            // yes/no answer sets soundEnabled.
            case 4:
                languageTable = null;
                texts = loadTable("Textos");
                showMessage(texts[25][0], new String[]{" "}, 7, 6);
                dialogLines[dialogLines.length - 1] = "<" + texts[4][optionIndex] + ">";
                dialogType = 2;
                runDialog();
                applyOption(optionIndex);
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
                        showPhase(5);
                        if (logoDuration > 0) {
                            holdLogo(logoDuration);
                        }
                    }
                } catch (Exception e) {}
                legalLines = null;
                logoImage = null;
                logoScript = null;
                step = 10;
                return;
            case 10:
                loadPhase = 6;
                logoImage = null;
                step = 20;
                return;
            case 20:
                showScreen(0);
                if (currentTrack != 0) {
                    playMusic(0, 0);
                }
                step = 43;
                return;
            case 30:
                if (gameMode == 2 || gameMode == 3) {
                    int[] scores = this.highScoresMode3;
                    String[] names = this.highNamesMode3;
                    if (gameMode == 2) {
                        scores = highScoresMode2;
                        names = highNamesMode2;
                    }
                    int i;
                    // Finds the first slot the score reaches. A tie goes above the existing entry.
                    // For example, {35000, 20000, 10000} with 20000 gives slot 1.
                    for (i = 0; i < 3 && score < scores[i]; i++) {}
                    if (i < 3) {
                        setGameRunning(false);
                        showScreen(6);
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
                                highScoresMode2 = scores;
                                highNamesMode2 = names;
                            } else {
                                this.highScoresMode3 = scores;
                                this.highNamesMode3 = names;
                            }
                        }
                        nameEntryCancelled = false;
                    }
                    setHudVisible(true);
                    hudDirty = true;
                    refreshScores();
                    saveData();
                    // Only mode 3 offers a retry question, and not after the final level
                    // (roundResult 2). Yes restarts the level at step 41 with score 0.
                    if (gameMode != 2 && roundResult != 2) {
                        showTable(texts[7][0],
                                new String[][]{{names[0] + ":", "" + scores[0]},
                                {names[1] + ":", "" + scores[1]},
                                {names[2] + ":", "" + scores[2]},
                                {texts[16][19] + "?"}}, 7, 6);
                    } else {
                        showTable(texts[7][0],
                                new String[][]{{names[0] + ":", "" + scores[0]},
                                {names[1] + ":", "" + scores[1]},
                                {names[2] + ":", "" + scores[2]}}, 0, 4);
                    }
                    runDialog();
                    dialogShown = false;
                    if (answerYes && gameMode != 2 && roundResult != 2) {
                        step = 41;
                        score = 0;
                        return;
                    }
                }
                endGame();
                setScreen(2);
                updateProgress();
                setGameRunning(true);
                updateProgress();
                // roundResult 2 returns to the title flow at step 20. Otherwise the level is
                // reloaded from step 40.
                if (roundResult == 2) {
                    step = 20;
                } else {
                    resetKeys();
                    playMusic(0, 0);
                    enterScreen(16, gameMode);
                    step = 40;
                }
                finishLoading();
                return;
            case 35:
                resetKeys();
                step++;
                // falls through
            case 36:
                // Counts exitDelay frames down (8 at start) before exitRequested is raised.
                if (exitDelay > 0) {
                    exitDelay--;
                    return;
                }
                exitRequested = true;
                mode = pendingMode;
                roundResult = -1;
                return;
            // Step 40 loads a level and falls into 41. Step 41 alone restarts the current level
            // without reloading it.
            case 40:
                loadLevel();
                setHudVisible(true);
                setupLevel();
                resetLevel();
                step++;
                // falls through
            case 41:
                startLevel();
                roundResult = 0;
                step++;
                resetKeys();
                setSoftKeys(0, 0);
                return;
            case 42:
                if (hintPending) {
                    showHint();
                }
                // Left soft key pauses. The soft keys are saved so they can be restored on resume.
                if (this.softKey == -1 && softKeyHold == 0) {
                    pausedSoftLeft = softLeft;
                    pausedSoftRight = softRight;
                    setGameRunning(false);
                    if (playState != 0) {
                        showScreen(3);
                        return;
                    }
                    break;
                }
                // The round is still running while roundResult is 0 and roundFinished is false.
                if (roundResult == 0 && !roundFinished()) {
                    return;
                }
                setSoftKeys(0, 0);
                resetKeys();
                clearLevel();
                step = 41;
                switch (roundResult) {
                    case 1:
                        // level advances first, so level-1 is the level just cleared in the code
                        // below.
                        level++;
                        if (overlayImage == null) {
                            overlayImage = loadImage("win");
                        }
                        playEffect(1);
                        if (gameMode != 0 && gameMode != 1) {
                            if (gameMode == 3) {
                                // Clearing level 36 in mode 3 ends the run. roundResult 2 is kept
                                // so step 30 knows the game is over.
                                if (level == 37) {
                                    showMessage(texts[7][0],
                                            new String[]{texts[56][1], " ",
                                            texts[61][0] + ": " + score},
                                            0, 4);
                                    runDialog();
                                    step = 30;
                                    roundResult = 2;
                                    break;
                                }
                                // Every 4th cleared level adds texts[52][(level-1)/4-1]. For
                                // example, clearing level 8 uses index 1.
                                if (level - 1 >= 4 && (level - 1) % 4 == 0) {
                                    showMessage(texts[60][0], new String[]{texts[69][0], texts[52][(level - 1) / 4 - 1]}, 0, 4);
                                } else {
                                    showMessage(texts[60][0], null, 0, 4);
                                }
                            } else {
                                totalScore += score;
                                if (totalScore > bestTotal) {
                                    bestTotal = totalScore;
                                }
                                showMessage(texts[60][0], null, 0, 4);
                                // Mode 2 keeps a running total and wraps the level back to 1 after
                                // 99.
                                if (level > 99) {
                                    level = 1;
                                }
                            }
                            runDialog();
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
                            levelRecord = levelScores[level - 2] <= score;
                            if (levelRecord) {
                                if (levelHits >= levelPar + 2) {
                                    i++;
                                }
                                if (levelHits >= levelPar + 5) {
                                    i++;
                                }
                                if (levelHits >= levelPar + 8) {
                                    i++;
                                }
                            }
                            showMessage(texts[60][0],
                                    new String[]{texts[61][0] + ": " + score, " ", texts[56][i]}, 0, 4);
                            runDialog();
                            endGame();
                            setGameRunning(true);
                            step = 44;
                        }
                        overlayImage = null;
                        System.gc();
                        break;
                    case 2:
                        step = 30;
                        break;
                    case 3:
                        playEffect(2);
                        if (gameMode != 1 && gameMode != 0) {
                            step = 30;
                            break;
                        }
                        dialogShown = false;
                        showMessage(texts[7][0], new String[]{texts[16][19] + "?"}, 7, 6);
                        runDialog();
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
                resetRound();
                // roundResult is kept only when it is 2, so step 30 can tell a finished game from
                // a lost round.
                if (roundResult != 2) {
                    roundResult = 0;
                    return;
                }
                break;
            case 43:
                // In mode 0, a cutscene plays before levels 1, 6, 11 and 16.
                if (gameMode == 0 && (level - 1) % 5 == 0) {
                    prepareCutscene();
                    showScreen(19);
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
                    if (levelRecord || levelScores[level - 2] == 0) {
                        levelScores[level - 2] = score;
                        int[] thresholds0 = {30000, 40000, 60000};
                        int[] thresholds1 = {50000, 60000, 80000};
                        int i = 0;
                        for (int i1 = 0; i1 < 20; i1++) {
                            i += levelScores[i1];
                        }
                        if (gameMode == 0) {
                            for (int i1 = 0; i1 < 3; i1++) {
                                // Keeps the highest threshold reached. For example, a mode 0 total
                                // of 45000 sets awardMode0 to 1 and flags awards 0 and 1.
                                if (i >= thresholds0[i1] && awardMode0 < 3) {
                                    awardMode0 = i1;
                                    awards[i1] = 1;
                                }
                            }
                            totalMode0 = i;
                        } else {
                            for (int i1 = 0; i1 < 3; i1++) {
                                if (i >= thresholds1[i1] && awardMode1 < 3) {
                                    awardMode1 = i1;
                                    awards[i1 + 3] = 1;
                                }
                            }
                            totalMode1 = i;
                        }
                    }
                    // announce awards that were not shown yet
                    if (awardMode0 > shownAwardMode0 || awardMode1 > shownAwardMode1) {
                        String[] ss = new String[2];
                        if (gameMode == 0) {
                            ss[0] = texts[58][awardMode0];
                        } else {
                            ss[0] = texts[59][awardMode1];
                        }
                        int i;
                        // Counts awards gained since the last announcement. Going from -1 to 1 is
                        // 2, which uses the plural message.
                        if ((i = awardMode0 - shownAwardMode0 + (awardMode1 - shownAwardMode1)) == 1) {
                            ss[1] = texts[57][0];
                        } else {
                            ss[1] = texts[57][1] + " " + i + " " + texts[57][2];
                        }
                        shownAwardMode0 = awardMode0;
                        shownAwardMode1 = awardMode1;
                        awardHeader = texts[55];
                        awardLines = ss;
                        playEffect(5);
                        showScreen(4);
                    }
                    step = 45;
                    return;
                }
            case 45:
                {
                    // A chapter ends each time a multiple of 5 is cleared. Clearing level 5 gives
                    // level 6 and chapter 1, with texts[68][0]. Chapters from 4 on show no notice.
                    if (gameMode == 0 && (level - 1) % 5 == 0 && level / 5 > chapter) {
                        chapter++;
                        playEffect(5);
                        if (chapter < 4) {
                            showNotice(null, new String[]{texts[68][chapter - 1]}, 0, 4);
                            runDialog();
                        }
                    }
                    int i = 0;
                    // Clearing level 20 wraps to level 1. Only mode 0 then goes to the ending at
                    // step 50.
                    if (level > 20) {
                        level = 1;
                        if (gameMode == 0) {
                            i = 1;
                            completedMode0 = true;
                        } else if (gameMode == 1) {
                            completedMode1 = true;
                        }
                    }
                    if (gameMode == 0) {
                        if (level > bestLevelMode0) {
                            bestLevelMode0 = level - 1;
                        }
                    } else if (level > bestLevelMode1) {
                        bestLevelMode1 = level - 1;
                    }
                    resetKeys();
                    if (i != 0) {
                        step = 50;
                        return;
                    }
                    showScreen(17);
                    playMusic(0, 0);
                    step = 43;
                    System.gc();
                    return;
                }
            case 50:
                showScreen(20);
                step = 51;
                return;
            case 51:
                coverImage = null;
                introPending = false;
                setGameRunning(true);
                step = 43;
                playMusic(0, 0);
                enterScreen(17, 0);
                break;
            default:
                break;
        }
    }

    public final void paintFrame() {
        // screenState 3 draws only the pause text and returns before any game drawing.
        if (screenState == 3) {
            fillRect(2064383, 0, 0, screenWidth, screenHeight);
            setClipArea(0, 0, screenWidth, screenHeight);
            selectFont(2);
            drawText(texts[34][0], 0, 0, textColor, 10);
            pauseDrawn = true;
            flush();
            return;
        }
        if (clearPending) {
            clearPending = false;
            clearScreen(logoColor);
        }
        if (pendingImage != null) {
            showImage(pendingImage);
            pendingImage = null;
            System.gc();
        }
        if (screenState == 1 && step == 42 && inGame && fullRedraw) {
            hudDirty = true;
        }
        if (hudDirty) {
            hudDirty = false;
            drawHud();
        }
        if (step == 36) {
            fillTranslucent(1140850688, 0, 0, screenWidth, screenHeight);
        }
        // The dialog is drawn after the game so it stays on top.
        drawGame();
        drawDialog();
        // Clip is reset to the full screen before flushing, so later drawing is not limited by a
        // dialog clip.
        graphics.setClip(0, 0, screenWidth, getHeight());
        flush();
    }
}
