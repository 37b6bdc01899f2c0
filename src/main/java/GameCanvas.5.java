import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

// Screen navigation and history, menu and dialog setup, painting of the
// splash and loading screens, and saving and loading of settings and scores.
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

	public Game game;

	public static GameCanvas instance;

	public int cellScale;

	public long startTime;

	public boolean destroyed = false;

	public boolean paused = false;

	public boolean dialogOpen;

	public boolean dirty;

	public int pendingCommand = -1;

	public boolean active2;

	public boolean confirmed;

	public int selectedIndex = 0;

	public int lastSelection = 0;

	public int screenId = -1;

	public Image backgroundImage;

	public int cursorX2;

	public int cursorY2;

	public int columnCount;

	public int animStep;

	public int dirX;

	public int dirY2;

	public int fireKey;

	public int cursorPos;

	public int lastMoveDy;

	public int fontHeightSpan;

	public int cursorPos2 = 0;

	public int maxItems;

	public int extent;

	public int anchor;

	public int cardX;

	public int cardY;

	public int cardWidth;

	public int cardHeight;

	public int lineHeight;

	public int charOffset;

	public int charSpacing;

	/**
	 * Bits 8 to 11 of the clock, giving a value from 0 to 15.
	 */
	public int randomSeed = (int) (System.currentTimeMillis() >> 8 & 0x0FL);

	public int screenWidth = ((Canvas) this).getWidth();

	public int screenHeight = ((Canvas) this).getHeight();

	public int cursorIndex = 2;

	public int volume = 30;

	public Player player;

	public String[] labels;

	public VolumeControl volumeControl;

	public int bottomInset = 0;

	public int cursorY;

	public int lastEventTick;

	public int headerHeight;

	public Image fullImage;

	public String currentName;

	public int bonusCount;

	public String statusText = "";

	public boolean confirmed2;

	public boolean soundEnabled = true;

	public boolean vibrationEnabled = true;

	public byte difficulty = 1;

	public String playerName;

	public String[][] strings;

	public Image backgroundImage4;

	public int formType = 0;

	public String[][] choices;

	public String resourcePrefix = "/";

	public int loadCount;

	public int lastLevelId;

	public String[][] dynamicItems = (String[][]) null;

	public String[] extraLabels = null;

	public int backgroundColor;

	public int historyPos = 0;

	/**
	 * 16 slots of {screen id, cursor row}, used as a ring by switchScreen and popHistory.
	 */
	public int[][] history = new int[16][2];

	public String[] headerLines;

	public String[] itemDescs;

	public int itemCount;

	public Image background;

	public boolean needsRedraw;

	public boolean musicEnabled;

	public boolean hasExtraAction = false;

	public int colOffset;

	public int cipherLen;

	public int bestScore2;

	public int levelNumber;

	public int hintIndex;

	public int hintCount;

	public int endState = 0;

	public boolean drawFlag = false;

	public boolean canPlay = true;

	public boolean canLink = false;

	public boolean canRate = false;

	public int moreGamesMessageId = 0;

	public String linkUrl = "";

	public String linkText = "";

	public boolean debugFlag = false;

	public int columnIndex = 0;

	public boolean bannerActive = false;

	public int bestEasy = 0;

	public int bestHard = 0;

	public int milestoneCount = 0;

	public int[] easyScores;

	public int[] columnWidths2;

	public int easyTotal = 0;

	public int currentScore = 0;

	public int bestIndex = -1;

	public int bestRank = -1;

	public int hardTier = -1;

	public int lastHardTier = -1;

	/**
	 * One flag per entry of screen 18; saved and loaded as six bytes.
	 */
	public byte[] achievementFlags = {0, 0, 0, 0, 0, 0};

	public boolean colorReady = false;

	public String[] easyNames;

	public String[] hardNames;

	public int[] easyRanking;

	public int[] hardRanking;

	public boolean quitRequested = false;

	public boolean easyDone = false;

	public boolean hardDone = false;

	/**
     * Paints the splash, message and loading screens selected by screenId,
     * including the loading progress bars.
     */
	public final void paintSplashScreen() {
        this.screenWidth = ((Canvas) this).getWidth();
        this.screenHeight = ((Canvas) this).getHeight();
        // Clamping keeps the progress bars from drawing past their full width.
        if (this.loadCount > this.lastLevelId) {
            this.loadCount = this.lastLevelId;
        }
        // Any exception while painting is swallowed, leaving the frame partly drawn; the inset
        // below is still applied.
        try {
            switch (this.screenId) {
                case 0:
                    fillRect(this.backgroundColor, 0, 0, this.screenWidth, this.screenHeight);
                    break;
                case 1:
                    setFont(getDefaultFont());
                    setClipRegion(0, this.screenHeight / 2, this.screenWidth, this.screenHeight / 2);
                    drawLines(strings[13], 0, 0, 16777215, 4106);
                    break;
                case 4: {
                    int imageHeight = 0;
                    fillRect(this.backgroundColor, 0, 0, this.screenWidth, this.screenHeight);
                    if (this.backgroundImage4 != null) {
                        drawImageCentered(this.backgroundImage4);
                        imageHeight = this.backgroundImage4.getHeight();
                    }
                    if (this.lastLevelId != 0) {
                        int barColor = 16544796;
                        int trackColor = 8553084;
                        // Shift binds looser than minus, so this is (width - 75) / 2, e.g. 82 on a
                        // 240-pixel screen.
                        int barX = this.screenWidth - 75 >> 1;
                        int barY = this.screenHeight / 2 + imageHeight + 8;
                        // 75-pixel bar: 3 of 4 steps fills 3 * 75 / 4 = 56 pixels; the lastLevelId
                        // check avoids dividing by zero.
                        int filled = this.loadCount * 75 / this.lastLevelId;
                        fillRect(trackColor, barX, barY, 75, 3);
                        fillRect(barColor, barX, barY, filled, 3);
                    }
                    break;
                }
                case 5: {
                    fillRect(this.backgroundColor, 0, 0, this.screenWidth, this.screenHeight);
                    if (this.backgroundImage4 != null) {
                        drawImageCentered(this.backgroundImage4);
                    }
                    selectFont(1);
                    setClipRegion(0, 0, this.screenWidth, this.screenHeight);
                    String[] lines = wrapLines(this.extraLabels, this.screenWidth - (this.screenWidth >> 4));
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
                    setClipRegion(0, 0, this.screenWidth, this.screenHeight);
                    if (this.strings != null) {
                        drawBackground(0, this.screenHeight);
                    }
                    selectFont(3);
                    int y = this.screenHeight - this.lineHeight >> 1;
                    if (this.backgroundImage != null) {
                        y -= this.backgroundImage.getHeight() >> 1;
                    }
                    if (this.lastLevelId != 0) {
                        int x = this.screenWidth - 50 >> 1;
                        if (this.backgroundImage != null) {
                            x = this.screenWidth - this.backgroundImage.getWidth() >> 1;
                        }
                        int filled = this.loadCount * 50 / this.lastLevelId;
                        if (this.strings != null) {
                            drawText(strings[13][0], 0, y, this.anchor, 4098);
                        }
                        if (this.backgroundImage != null) {
                            drawImage(this.backgroundImage, x, y + this.lineHeight);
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
        if (this.formType != 0) {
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
        loadResources2();
        layoutDefault();
    }

	public final void releaseAssets() {
        System.gc(); // free up memory
        this.background = null;
        reset2();
        System.gc(); // free up memory
    }

	public final void goToScreen(int screen) {
        showScreen(screen, 0);
    }

	public final void showScreen(int screen, int parent) {
        this.paused = true;
        // Cleared here and set only by command 14 in handleCommand2, so after tickFrame below it
        // tells whether the name entry was confirmed.
        this.musicEnabled = false;
        this.itemCount = screen;
        pushState();
        this.cursorPos2 = 1;
        clearForm();
        switch (screen) {
            case 1:
                if (this.formType != 42) {
                    this.headerHeight = 36;
                }
                clearRows();
                for (int i = 0; i < strings[32].length - 1; i++) {
                    addLineAt(0x1100, strings[32][i], 2);
                }
                // 1179649 is 0x120001: command 1 with param 18, which opens screen 18.
                addLineAt(0x1100, strings[33][0], 1179649);
                layoutForm(1, parent, -10, -5);
                if (this.formType == 42) {
                    queueSelection(3, 17);
                } else {
                    queueSelection(1, 17);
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
                if (this.drawFlag) {
                    // The extra row uses command 10 (screen 8) when rating is possible, otherwise
                    // command 12 with hasExtraAction set to pick the message style.
                    if (this.canRate) {
                        addLinesAt(0, strings[29], 10);
                    } else if (this.canLink && !this.linkText.equals("") || this.canPlay) {
                        addLinesAt(0, strings[29], 12);
                        this.hasExtraAction = true;
                    }
                }
                addLinesAt(0, strings[12], 4);
                layoutForm(1, parent, -5, -5);
                queueSelection(0, 2);
                break;
            case 2:
                this.headerHeight = 36;
                clearRows();
                addRows(0x1000, strings[3], 6, this.soundEnabled ? 1 : 0);
                addRows(0x1000, strings[4], 18, this.cursorIndex);
                addRows(0x1000, strings[5], 7, this.vibrationEnabled ? 1 : 0);
                addLinesAt(0, strings[62], 21);
                layoutForm(1, parent, -10, -5);
                queueSelection(1, 2);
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
                queueSelection(0, 2);
                break;
            case 6:
            case 22:
                if (screen == 22) {
                    this.currentName = strings[51][0];
                } else {
                    this.currentName = strings[27][0];
                }
                // itemCount equals screen here, so screen 6 uses command 23 and screen 22 uses
                // 1376257, which is command 1 with param 21.
                if (this.itemCount == 6) {
                    layoutForm(3, parent, 23, 14);
                    queueSelection(5, 14);
                } else {
                    layoutForm(3, parent, 1376257, 14);
                    queueSelection(3, 14);
                }
                tickFrame();
                // True only when command 14 ran during tickFrame; otherwise the typed text is
                // ignored.
                if (this.musicEnabled) {
                    this.statusText = this.statusText.trim();
                    if (this.statusText.length() > 0) {
                        if (screen == 22)
                        {
                            int i = 0;
                            // The code is compared in upper case against each entry of
                            // strings[52].
                            while (i < strings[52].length && !this.statusText.toUpperCase().equals(strings[52][i])) {
                                i++;
                            }
                            this.levelNumber = 1;
                            if (i < strings[52].length) {
                                // Entry i unlocks level 5 + 4i, e.g. the third entry (i = 2) gives
                                // 13; the break leaves the switch without showing the message
                                // below.
                                this.levelNumber = 5 + i * 4;
                                this.formType = 40;
                                this.confirmed = true;
                                break;
                            }
                        } else {
                            if (this.statusText.equals("")) {
                                this.statusText = "PEA";
                            }
                            this.playerName = this.statusText;
                        }
                    }
                    // An unmatched code leaves levelNumber at 1, shows the message and returns to
                    // screen 21.
                    if (screen == 22) {
                        this.showMessage(null, this.strings[70], 0, 4);
                        this.tickFrame();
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
                waitForRepaint();
                this.fullImage = loadImage("i1");
                try {
                    // If the "mg" table cannot be read, strings[16][10] keeps its previous value.
                    strings[16][10] = loadTextTable("mg")[2][0];
                } catch (Exception e) {
                }
                layoutForm(4, 0, -10, 12);
                queueSelection(1, 10);
                break;
            case 4:
                this.headerHeight = 36;
                currentName = this.headerLines[0];
                clearRows();
                addLines(0, this.itemDescs);
                if (this.formType == 44) {
                    layoutForm(2, parent, -5, 13);
                    queueSelection(0, 4);
                } else {
                    layoutForm(2, parent, -11, -5);
                    if (this.currentName.equals(strings[9][0]) && this.formType != 42) {
                        queueSelection(1, 0);
                    } else {
                        queueSelection(3, 0);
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
                queueSelection(0, 2);
                break;
            case 19:
            case 20:
                String[][] messages = loadTextTable("history");

                this.headerHeight = 36;
                clearRows();
                this.bannerActive = true;
                if (this.itemCount == 20) {
                    if (this.bestIndex >= 1) {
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
                queueSelection(0, 4);
                break;
            case 16:
                this.headerHeight = 36;
                clearRows();
                this.colorReady = false;
                this.levelNumber = 1;
                this.columnIndex = 0;
                // 1114113 is 0x110001 (command 1, param 17) and 1376257 is 0x150001 (param 21);
                // command 1 refuses rows past milestoneCount.
                addLineAt(0, strings[31][0], 1114113);
                addLineAt(0, strings[31][1], 1114113);
                addLineAt(0, strings[31][2], 17);
                addLineAt(0, strings[31][3], 1376257);
                layoutForm(1, parent, 1, -5);
                queueSelection(1, 2);
                break;
            case 17:
                this.headerHeight = 36;
                currentName = strings[31][this.columnIndex];
                clearRows();
                int[] scores;
                // Column 0 shows easyScores, any other column columnWidths2.
                if (this.columnIndex == 0) {
                    scores = easyScores;
                } else {
                    scores = columnWidths2;
                }
                for (int i = 0; i < scores.length; i++) {
                    addRows(0, new String[]{strings[48][0] + (i + 1), "" + scores[i]}, 0, 0);
                }
                layoutForm(5, parent, 0x100001, 17);
                if (this.columnIndex == 0) {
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
                queueSelection(3, 2);
                break;
            case 18:
                this.headerHeight = 36;
                currentName = this.strings[33][0];
                clearRows();

                // Rows 1 to 6 give cursorY 0 to 5, one per entry of achievementFlags.
                for (int i = 1; i < 7; i++) {
                    addLineAt(0, strings[33][0] + " " + i, 20);
                }
                layoutForm(1, parent, -10, -5);
                queueSelection(3, 17);
                break;
            case 21:
                this.headerHeight = 36;
                clearRows();
                currentName = strings[53][0];
                addLineAt(0, strings[18][0], 17);
                addLineAt(0, strings[50][0], 1441793);
                layoutForm(1, parent, 1048577, -5);
                queueSelection(3, 2);
                break;
            case 11:
                this.headerHeight = 36;
                layoutForm(0, 0, -5, -5);
                queueSelection(0, 0);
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
            this.history[this.historyPos][0] = this.itemCount;
            this.history[this.historyPos][1] = this.cursorY;
            if (++this.historyPos >= this.history.length) {
                this.historyPos -= this.history.length;
            }
        }

        queueSelection(0, 0);

        reset();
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

	public final void handleCommand2(int action) {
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
                // unless formType is 42.
                this.headerLines = null;
                this.itemDescs = null;
                if (this.formType != 42) {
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
                if (this.itemCount == 16 && this.cursorY > this.milestoneCount && param != 0) {
                    showMessage(null, new String[]{strings[66][this.cursorY - 1]}, 0, 4);
                    tickFrame();
                    break;
                }
                goBack();
                goToScreen(param);
                break;
            case 17:
                this.headerLines = null;
                this.itemDescs = null;
                if (this.itemCount == 16 && this.cursorY > this.milestoneCount) {
                    showMessage(null, new String[]{strings[66][1]}, 0, 4);
                    tickFrame();
                    break;
                }
                if (this.cursorY == 2 && this.itemCount == 16) {
                    // Row 2 of screen 16 first shows the three easy-ranking names and scores; the
                    // screen is left only if that dialog is confirmed.
                    showChoices(strings[53][0], new String[][]{{this.easyNames[0] + ":", "" + this.easyRanking[0]}, {this.easyNames[1] + ":", "" + this.easyRanking[1]}, {this.easyNames[2] + ":", "" + this.easyRanking[2]}}, 3, 4);
                    tickFrame();
                    if (this.confirmed2) {
                        switchScreen(this.bannerActive);
                        this.confirmed = true;
                        break;
                    }
                    break;
                }
                switchScreen(this.bannerActive);
                this.confirmed = true;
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
                    if (this.itemCount == 2) {
                        playTrack(0, 0);
                    } else if (this.itemCount == 3) {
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
                this.musicEnabled = true;
                // no break
            case 13:
                this.headerLines = null;
                this.itemDescs = null;
                switchScreen(true);
                this.confirmed = true;
                break;
            case 9:
                this.headerLines = null;
                this.itemDescs = null;
                stopPlayer();
                switchScreen(true);
                queueSelection(this.hintIndex, this.hintCount);
                this.confirmed = true;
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
                this.dynamicItems = (String[][]) null;
                // The chosen entry's third column becomes the resource prefix, as "/" + value +
                // "_".
                this.resourcePrefix = "/" + this.choices[param][2] + "_";
                switchScreen(true);
                this.confirmed = true;
                break;
            case 12: // open the link and show the message
                String link, url;
                link = this.linkText;
                url = this.linkUrl;

                if (link == null) {
                    link = "";
                }
                if (url == null) {
                    url = "";
                }

                if (this.canLink && !link.equals("")) {
                    try {
                        stopPlayer();
                        ((MIDlet) game).platformRequest(link);
                        // With debugFlag the MIDlet also ends right after the platform request.
                        if (this.debugFlag) {
                            ((MIDlet) game).notifyDestroyed();
                        }
                        this.confirmed = true;
                        this.destroyed = true;
                    } catch (Exception e) {
                        // If the request fails, linking stays disabled from then on and music
                        // resumes.
                        this.canLink = false;
                        playTrack(0, 0);
                    }
                }

                if (this.canPlay || this.canRate) {
                    String[] dialog = new String[]{url};
                    if (this.linkUrl.equals("")) {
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
                    tickFrame();

                    this.hasExtraAction = false;
                }
                break;
            case 20:
                int ni = this.cursorY;
                // A zero flag means that entry is locked, so only a message is shown.
                if (this.achievementFlags[ni] == 0) {
                    showMessage(null, new String[]{this.strings[67][ni]}, 0, 4);
                    tickFrame();
                    break;
                }
                goBack();
                // startLoading(2) matches the two advanceLoading steps below.
                startLoading(2);
                String[][] messages = loadTextTable("help");

                advanceLoading();
                this.headerLines = new String[]{strings[33][0] + " " + (ni + 1)};
                this.itemDescs = messages[4 + ni];

                advanceLoading();
                switchScreen(true);
                stopLoading();
                goToScreen(4);
                System.gc(); // free up memory
                break;
            case 2:
            case 3:
                ni = this.cursorY;
                goBack();
                startLoading(2);
                messages = loadTextTable("help");

                advanceLoading();
                // Command 3 shows help entry 0; command 2 shows entry row + 1, so entry 0 is kept
                // for command 3.
                if (action == 3) {
                    this.headerLines = new String[]{strings[9][0]};
                    this.itemDescs = messages[0];
                } else {
                    this.headerLines = new String[]{strings[32][ni]};
                    this.itemDescs = messages[ni + 1];
                }
                advanceLoading();
                switchScreen(true);
                stopLoading();
                goToScreen(4);
                System.gc(); // free up memory
                break;
            case 5:
                showDialog(strings[15][0], null, 7, 6);
                tickFrame();
                this.waitForRepaint();
                if (this.confirmed2) {
                    this.lastSelection = this.selectedIndex;
                    this.endState = 2;
                    goBack();
                    this.confirmed = true;
                    queueSelection(0, 0);
                }
                break;
            case 22:
                showDialog(strings[15][0], null, 7, 6);
                tickFrame();
                if (this.confirmed2) {
                    switchScreen(true);
                    this.confirmed = true;
                    this.formType = 41;
                    this.cipherLen = 0;
                }
                break;
            case 4:
                showDialog(strings[15][0], null, 7, 6);
                tickFrame();
                this.waitForRepaint();
                if (this.confirmed2) {
                    goBack();
                    this.formType = 35;
                }
                break;
            case 21: // reset scores
                showDialog(strings[62][0] + "?", strings[63], 7, 6);
                tickFrame();
                if (this.confirmed2) {
                    showDialog(strings[62][0], strings[64], 0, 4);
                    tickFrame();
                    // The loop length comes from easyScores, so columnWidths2 must be at least as
                    // long.
                    for (int i = 0; i < easyScores.length; i++) {
                        easyScores[i] = 0;
                        columnWidths2[i] = 0;
                    }
                    this.bestIndex = -1;
                    this.hardTier = -1;
                    this.bestRank = -1;
                    this.lastHardTier = -1;
                    this.currentScore = 0;
                    this.easyTotal = 0;
                }
                break;
            case 23:
                this.quitRequested = true;
                break;
            default:
                break;
        }
    }

	public final boolean pollPendingCommand() {
        if (processInput()) {
            handleCommand2(this.lastEventTick);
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

        data = persistPrefs(null);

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
            this.cursorIndex = (int) dis.readByte();
            // Values above 2 are clamped to 2.
            if (this.cursorIndex > 2) {
                this.cursorIndex = 2;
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
                    this.easyScores[i] = dis.readInt();
                }
                for (int i = 0; i < 20; i++) {
                    this.columnWidths2[i] = dis.readInt();
                }
            } catch (Exception e) {
            }

            this.easyTotal = dis.readInt();
            this.currentScore = dis.readInt();
            this.bestIndex = dis.readInt();
            this.hardTier = dis.readInt();
            this.bestRank = dis.readInt();
            this.lastHardTier = dis.readInt();

            this.easyDone = dis.readBoolean();
            this.hardDone = dis.readBoolean();
            this.bestScore2 = dis.readInt();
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
            dos.writeByte(this.cursorIndex);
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
                    dos.writeInt(this.easyScores[i]);
                }
                for (int i = 0; i < 20; i++) {
                    dos.writeInt(this.columnWidths2[i]);
                }
            } catch (Exception e) {
            }

            dos.writeInt(this.easyTotal);
            dos.writeInt(this.currentScore);
            dos.writeInt(this.bestIndex);
            dos.writeInt(this.hardTier);
            dos.writeInt(this.bestRank);
            dos.writeInt(this.lastHardTier);

            dos.writeBoolean(this.easyDone);
            dos.writeBoolean(this.hardDone);
            dos.writeInt(this.bestScore2);

            // eval checksum
            byte[] data = baos.toByteArray();
            // Same 8-bit wrapping sum as loadSettings, over every byte but the first, which was
            // written as a 0 placeholder.
            byte b = 0;
            for (int i = 1; i < data.length; i++) {
                b += data[i];
            }
            data[0] = b;

            persistPrefs(data);
        } catch (Exception e) {
            return;
        }
    }

	public final void checkTimeout() {
        if (this.columnCount == 10) {
            // Only when columnCount is 10 and differs from fontHeightSpan; cipherLen grows by 5000
            // on each such call.
            if (this.columnCount != this.fontHeightSpan) {
                this.endState = 1;
                this.cipherLen += 5000;
            }
        }
    }

}
