import java.io.DataInputStream;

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

/**
 * Canvas that draws through the shared static graphics, plays MIDI tracks, vibrates and lays out
 * forms. It listens to its own players so it can restart one when the device becomes available
 * again.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public Game game;
    public static GameCanvas instance;
    public int gameState;
    public long startTime;
    public boolean paused = false;
    public boolean active;
    public boolean dirty;
    public boolean drawn;
    public static Graphics graphics;
    public boolean active2;
    public Image backgroundImage;
    public int cursorPos;
    public int cursorX2;
    public int cursorY2;
    public int animStep;
    public int columnCount;
    public int dirX;
    public int dirY;
    public int dirY2;
    public int rawx;
    public int rawy;
    public int anchor;
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int cardX;
    public Font font;
    public int cardY;
    public int lineHeight;
    public short[] glyphData;
    public int[] codeTable = {440777937, 1385877358, -210086711, 541049956, 838251821};
    public boolean fillFallback = false;
    // start/end index pairs of the lines found by the text wrappers
    public short[] cellFlags = new short[512];
    /**
     * Screen size is read once at construction, so every later layout uses these sizes.
     */
    public int screenWidth = getWidth();
    public int screenHeight = getHeight();
    /**
     * Time in ms of the last accepted playSoundThrottled call. It is static, so the window is
     * shared by all callers.
     */
    public static long globalTickBase = 0L;
    public int cursorIndex = 2;
    public int volume = 30;
    /**
     * Time in ms of the last accepted vibrateThrottled call.
     */
    public static long lastFrameTime = 0L;
    public Player player;
    public String[] labels;
    /**
     * -1 means no track is playing; stopPlayer does nothing in that state.
     */
    public int playingTrack = -1;
    public int loopCount;
    public VolumeControl volumeControl;
    public int pauseTicks = 0;
    public int leftoverCount;
    public int originY;
    public boolean bannerShown = false;
    public int bottomInset = 0;
    public byte[] dataBuffer;
    public Image formItemsImage;
    public String[][] itemTexts;
    public int[][] itemColors;
    public int selectedIndex;
    public int itemHeight;
    public boolean scrollable;
    public int scrollBarX;
    public int scrollBarY;
    public int scrollBarHeight;
    public String tickerText;
    public int[] columnX;
    public int[] columnWidth;
    public boolean formVisible = false;
    public boolean formActive = false;
    public Image titleImage;
    public int titleImageHeight;
    public int tickerWidth;
    public int tickerX;
    public int titleY;
    public String titleText;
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
    public int okAction;
    public int cancelAction;
    public boolean soundEnabled = true;
    public boolean vibrationEnabled = true;
    public String[][] strings;
    public int formType = 0;
    public String resourcePrefix = "/";
    public int currentScreen;
    public Image iconImage;
    public int colOffset;
    public int[][][] frameSets;
    public int clipX2 = 0;
    public int clipY2 = 0;
    /**
     * Field initializers run in source order, so screenWidth and screenHeight are already set when
     * these copy them.
     */
    public int clipW = screenWidth;
    public int clipH = screenHeight;
    public boolean showHeaderImage = false;

    /**
     * Appends ".btxt" to the name. Any read failure is swallowed and gives null.
     */
    public final String[][] loadTextTable(String fn) {
        DataInputStream dis = openDataStream(fn + ".btxt");
        String[][] retStr = null;
        try {
            retStr = readStringTable(dis);
        } catch (Exception e) {
        }
        return retStr;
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

    public final void drawImage(Image i, int d1, int d2) {
        drawImageClipped(i, 0, 0, i.getWidth(), i.getHeight(), d1, d2);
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
        int mac = r * 6;
        ox += data[mac++];
        oy += data[mac++];
        int sw, sh, xpivot, ypivot;
        // A zero width marks an empty frame; it returns before the clip is touched.
        if ((sw = data[mac++]) == 0) {
            return;
        }
        sh = data[mac++];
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
        xpivot = data[mac++] + 128;
        ypivot = data[mac] + 128;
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
        // Restores the clip kept in clipX2, clipY2, clipW and clipH.
        graphics.setClip(clipX2, clipY2, clipW, clipH);
    }

    /**
     * Scroll bar whose thumb height is height * (maxi - maxValue) / maxi, at least 10. For example
     * h 100, readSpriteSize 8, maxi 10 and maxValue 7 give height 84 and thumb 25.
     */
    public final void drawFrame(int value, int maxValue, int x, int y, int h,
            int maxi) {
        int height = h - readSpriteSize(dataBuffer, 4) * 2;
        int rH = height * (maxi - maxValue) / maxi;
        if (rH < 10) {
            rH = 10;
        }
        int rY = y + readSpriteSize(dataBuffer, 4);
        int eY = rY
                + scaleValue(value, maxValue, height - rH);
        fillRect(10549, x, rY, 3, height);
        fillRect(1056832, x, eY + 1, 4, rH - 1);
        fillRect(7005434, x - 1, eY, 4, rH - 1);
        fillRect(16777215, x, eY + 1, 2, rH - 3);
        // fillRect left the clip on the last bar; it is widened before the two end sprites are
        // drawn.
        setClipRegion(0, 0, screenWidth, screenHeight);
        drawItemSprite(formItemsImage, x
                + (3 - readSpriteY(dataBuffer, 5)) / 2, rY
                - readSpriteSize(dataBuffer, 5) - 2, 5, 0, dataBuffer);
        drawItemSprite(formItemsImage, x
                + (3 - readSpriteY(dataBuffer, 7)) / 2, rY + height
                + 2, 7, 0, dataBuffer);
    }

    /**
     * The buffer is at least 1024 bytes, because available() may report less than the stream
     * holds. The first pass only counts bytes. If the count differs from the buffer length after
     * trimming, the file is reopened and read into an array of exactly that size. An empty file
     * gives a zero-length array; any exception gives null.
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
            while ((n = dis.read(data, 0, data.length)) > 0) {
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
     * cellFlags holds start/end pairs, so at most 256 lines fit. An empty string gives an empty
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
                count += f.charWidth((char) nextChar);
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
                cellFlags[index++] = (short) startIndex;
                cellFlags[index++] = (short) lastSpaceIndex;
            }
            startIndex = lastSpaceIndex;
            // Skips the spaces at the break so that no line starts with a space.
            while (startIndex < str.length() && str.charAt(startIndex) == ' ') {
                startIndex++;
            }
        }

        String[] v = new String[index / 2];
        for (int i = 0; i < index;) {
            int s = cellFlags[i++];
            int e = cellFlags[i++];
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
        selectSprite(cardY);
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
                offset2 = wordLen - 1;
            }
            if (offset < offset2) {
                cellFlags[breakpos++] = (short) offset;
                cellFlags[breakpos++] = (short) offset2;
            }
            offset = offset2;
            while (offset < str.length() && str.charAt(offset) == ' ') {
                offset++;
            }
        }

        String[] v = new String[breakpos / 2];
        for (int i = 0; i < breakpos;) {
            int s = cellFlags[i++];
            int e = cellFlags[i++];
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
        selectSprite(cardY);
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
    public final void setQuality(int quality) {
        switch (quality) {
            case 0:
                volume = 30;
                cursorIndex = 0;
                break;
            case 2:
                volume = 100;
                cursorIndex = 2;
                break;
            default:
                volume = 60;
                cursorIndex = 1;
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
        if (globalTickBase + 500 > System.currentTimeMillis()) {
            return;
        }
        instance.playTrack(s, 1);
        globalTickBase = System.currentTimeMillis();
    }

    public static final void vibrateThrottled(int l) {
        if (lastFrameTime + 500 > System.currentTimeMillis()) {
            return;
        }
        instance.vibrate2(l);
        lastFrameTime = System.currentTimeMillis();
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
                player = createPlayer(labels[aID]);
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
                // Set only after start succeeds; on failure it stays -1 from stopPlayer.
                playingTrack = aID;
            } catch (Exception ex) {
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

    public final void vibrate2(int vibrateTime) {
        if (!vibrationEnabled) {
            return;
        }
        try {
            Display.getDisplay(game).vibrate(vibrateTime);
        } catch (Exception e) {
        }
    }

    /**
     * Indexes into strings[16] for the next drawSelection; the banner is drawn once, then the flag
     * clears.
     */
    public final void queueSelection(int leftover, int origin) {
        leftoverCount = leftover;
        originY = origin;
        bannerShown = true;
    }

    public final void drawSelection() {
        if (!bannerShown) {
            return;
        }
        bannerShown = false;
        selectFont(1);
        setClipRegion(0, screenHeight,
                screenWidth, bottomInset);
        fillRect(0, clipX, clipY, clipWidth,
                cardX);
        // screenHeight is raised by bottomInset only while the two texts are drawn. drawText
        // failures are caught, so the restore below always runs.
        screenHeight += bottomInset;
        try {
            drawText(strings[16][originY],
                    1, -2, anchor, 4);
            drawText(strings[16][leftoverCount],
                    -1, -2, anchor, 5);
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
        if (dataBuffer == null) {
            dataBuffer = loadBytes("formItems.cor");
        }
        if (formItemsImage == null) {
            formItemsImage = loadImage("formItems");
        }
    }

    public final void clearFormHeader() {
        titleImage = null;
        titleImageHeight = 0;
        titleText = null;
        headerLines = null;
        headerTextHeight = 0;
        tickerText = null;
    }

    /**
     * Sets the form geometry from kind. The kinds are 1 (bottom-docked list), 2 (wrapped scrolling
     * text), 3 (character grid input) and 5 (two columns). Kind 2 replaces itemTexts and
     * itemColors.
     */
    public final void layoutForm(int kind, int index, int okAction, int cancelAction) {
        formKind = kind;
        selectedIndex = index;
        this.okAction = okAction;
        this.cancelAction = cancelAction;
        int top = 0;
        scrollable = false;
        scrollBarY = 0;
        if (titleImage != null) {
            titleImageHeight = titleImage.getHeight();
        }
        if (showHeaderImage && iconImage != null) {
            top = 0 + iconImage.getHeight();
        } else if (showHeaderImage) {
            top = 0;
        } else {
            if (currentScreen == 17 || formKind == 2) {
                top += 0;
                if (titleText != null) {
                    top = lineHeight;
                }
            }
            if (formKind == 2 && formType == 42) {
                top = lineHeight;
            }
        }
        if (titleText != null) {
            selectFont(2);
            // The title is centred on the form's top edge.
            titleY = top - lineHeight / 2;
        }
        formWidth = screenWidth;
        formX = 0;
        formY = top;
        formHeight = screenHeight - formY;
        if (tickerText != null) {
            selectFont(2);
            formHeight -= lineHeight + 3;
            tickerWidth = stringWidth(tickerText);
            // The ticker starts 12 px past the right edge.
            tickerX = screenWidth + 12;
        }
        if (headerLines != null) {
            selectFont(2);
            headerTextHeight = headerLines.length * lineHeight + 4;
            headerTextWidth = formWidth - 8;
            headerTextX = formX + 4;
            headerTextY = formY + 4;
        }
        int freeHeight = formHeight - headerTextHeight;
        int contentTop = formY + headerTextHeight;
        boolean relayout = false;
        int arrowsHeight = readSpriteSize(dataBuffer, 4) * 2;
        switch (formKind) {
            case 1: {
                selectFont(2);
                itemHeight = lineHeight + 4;
                boolean hasOptions = false;
                int maxWidth = 0;
                for (int row = 0; row < itemTexts.length; row++) {
                    if (itemTexts[row].length > 1) {
                        hasOptions = true;
                    }
                    for (int col = 0; col < itemTexts[row].length; col++) {
                        int w = stringWidth(itemTexts[row][col] + " ");
                        if (maxWidth < w) {
                            maxWidth = w;
                        }
                    }
                }
                // Widest entry plus a trailing space and 8 px. Room for two arrows is added when
                // any row has options. The minimum is two thirds of the form width, e.g. 118 of
                // 176.
                listWidth = maxWidth + 8 + (hasOptions ? 4 + readSpriteY(dataBuffer, 0) * 2 : 0);
                if (listWidth < formWidth - formWidth / 3) {
                    listWidth = formWidth - formWidth / 3;
                }
                listHeight = itemHeight;
                listX = formX + (formWidth - listWidth) / 2;
                if (formType == 42) {
                    visibleItems = (freeHeight - arrowsHeight) / itemHeight;
                } else {
                    visibleItems = freeHeight / itemHeight;
                }
                // At most 3 rows show. If all items fit, the count is used, with 2 raised to 3.
                // Otherwise the count is recomputed, leaving 8 px plus readSpriteSize(dataBuffer,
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
                    visibleItems = (freeHeight - (8 + readSpriteSize(dataBuffer, 4)) * 2) / itemHeight;
                }
                if (visibleItems > 3) {
                    visibleItems = 3;
                }
                // Height is recomputed and the list is docked to the screen bottom, replacing the
                // top found above.
                formHeight = visibleItems * itemHeight + 16 + arrowsHeight;
                formY = screenHeight - formHeight;
                listY = formY + 8 + readSpriteSize(dataBuffer, 4);
                // skip a first item flagged 0x10
                if (selectedIndex == 0 && (itemColors[0][0] & 0x10) != 0) {
                    selectedIndex++;
                }
                break;
            }
            case 2: {
                selectFont(2);
                itemHeight = lineHeight;
                // Net width is formWidth - 10.
                listWidth = formWidth - 15;
                listWidth += 5;
                listX = formX + 4;
                int lineTotal = 0;
                for (int row = 0; row < itemTexts.length; row++) {
                    itemTexts[row] = splitText(itemTexts[row][0], listWidth);
                    lineTotal += itemTexts[row].length;
                }
                // one entry per wrapped line, each keeping its item's flags
                int[][] lineFlags = new int[lineTotal][];
                String[][] lines = new String[lineTotal][1];
                int line = 0;
                for (int row = 0; row < itemTexts.length; row++) {
                    for (int col = 0; col < itemTexts[row].length; col++) {
                        // Lines of one item share that item's flags array.
                        lineFlags[line] = itemColors[row];
                        lines[line++][0] = itemTexts[row][col];
                    }
                }
                itemColors = lineFlags;
                itemTexts = lines;
                // Leaves 8 px above and below; it scrolls only when not every line fits.
                visibleItems = (freeHeight - 8 - 8) / itemHeight;
                if (visibleItems >= itemTexts.length) {
                    visibleItems = itemTexts.length;
                } else {
                    scrollable = true;
                }
                listHeight = visibleItems * itemHeight;
                listY = contentTop + (freeHeight - listHeight) / 2;
                if (scrollable) {
                    scrollBarX = formX + formWidth - 7;
                    scrollBarY = listY;
                    scrollBarHeight = listHeight;
                }
                break;
            }
            case 3: {
                selectFont(2);
                maxCharWidth = 0;
                for (int c = 0; c < strings[20][0].length(); c++) {
                    int w = stringWidth(strings[20][0].substring(c, c + 1));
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
                selectedIndex = gridColumns * gridRows + 1;
                // Lays out again when the grid would start less than 4 px below the input lines.
                relayout = gridY - 4 < listY + listHeight;
                break;
            }
            case 4:
                selectFont(2);
                break;
            case 5: {
                selectFont(2);
                itemHeight = lineHeight + 4;
                visibleItems = (freeHeight - arrowsHeight) / itemHeight;
                // The count is fixed at 3 whatever the height, so 4 or more items always ask for a
                // new layout.
                visibleItems = 6;
                visibleItems -= 3;
                columnWidth = new int[2];
                columnWidth[0] = columnWidth[1] = screenWidth / 2 - 4;
                int columnsTotal = columnWidth[0] + columnWidth[1];
                int margin = (screenWidth - columnsTotal) / 4;
                columnX = new int[2];
                columnX[0] = 4;
                columnX[1] = columnX[0] + columnWidth[0];
                listWidth = formWidth - margin - (scrollable ? 0 : 0);
                listX = formX + (formWidth - (scrollable ? 0 : 0) - listWidth) / 2;
                listHeight = itemHeight;
                listY = contentTop + 4 + arrowsHeight + lineHeight;
                relayout = itemTexts.length >= 4 && visibleItems < 4;
                break;
            }
            default:
                break;
        }
        // not enough room: drop the title image and lay out again
        if (relayout && (titleImage != null || titleImageHeight != 0)) {
            titleImage = null;
            titleImageHeight = 0;
            layoutForm(kind, index, okAction, cancelAction);
        }
        // Keeps the selection inside the item list.
        if (itemTexts != null && selectedIndex >= itemTexts.length) {
            selectedIndex = 0;
        }
        formVisible = true;
        formActive = true;
    }

    public final void closeForm() {
        formVisible = false;
        titleImage = null;
        titleImageHeight = 0;
        clearFormItems();
        clearFormHeader();
        formActive = false;
        formKind = 0;
        System.gc();
    }
}
