import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{

	private static final int MAX_CACHES								= 20;

	public Game game;
	public long startTime;
	public boolean confirmed = false;
	public boolean active;
	public boolean ready;
	public boolean enabled;
	public boolean pending;
	public Image backgroundImage;
	public Image foregroundImage;
	public VolumeControl volumeControl;
	public String message;
	public String[] messageLines;
	public String statusText = "";
	public long nowTime;

	public int screenWidth											= getWidth();
	public int screenHeight											= getHeight();

	public String errorText;
	public int errorCode;
	public int[] codeTable;
	public byte[] codeBytes;
	public boolean[] codeFlags;
	public int[] codeIndex;
	public int[][][] frameSets;
	public int[][] currentFrames;
	public int[][] collisionMap;
	public int[] cacheKeys;
	public boolean lastHasAlpha;
	public Image[] imageCache;
	public byte[][] frameTables;
	public int[] fontWidths;
	public byte[] currentTable;

	public boolean fontReady = false;
	public int clipX2 = 0;
	public int clipY2 = 0;
	public int clipW = screenWidth;
	public int clipH = screenHeight;
	public boolean drawFlag = false;
	public boolean canPlay = true;
	public boolean canLink = false;
	public boolean canRate = false;
	public int moreGamesMessageId = 0;
	public String linkUrl = "";
	public String linkText = "";
	public boolean debugFlag = false;
	public int levelIndex = 0;
	public boolean cheats = false;
	public int columnIndex = 0;
	public boolean bannerActive = false;

	public Image background;
	public int bonusX;
	public int bonusY;
	public int bonusCellX;
	public int bonusCellY;

	public int levelNumber;
	public boolean busy = false;
	public int boardOriginX;
	public int boardOriginY;
	public int effectX;
	public int effectY;
	public int colOffset;

	public int fontSprite;
	public int buttonSprite;
	public int bgIndex;
	public int apFontId;
	public int blinkSprite;

	public byte[] cellFlags2;
	public int cipherPos;
	public Image fontImage = null;
	public int flashIndex;
	public int boxW;
	public int durationTime;
	public int enemyCount;
	public long deadline = -1L;

	public int eventIndex;
	public int eventCount;

	public int gridY;
	public int boxY2;

	public int dialogX;
	public int gridOffsetX;

	public int bonusCol;
	public int bonusRow;
	public String resourcePrefix = "/";
	public int cellW;
	public int cellH;

	public int cellRows;
	public int cellCols;
	public int cellRows2;
	public int cursorX2;
	public int cursorY2;

	public int fireKey;
	public int cursorPos;
	public int holdCount;
	public int diffIndex;
	public int lastMoveDy;
	public int pauseTicks = 0;
	public int cursorX;
	public int animFrame2 = 0;
	public int hintLock = 0;
	public int bounceY = 0;
	public int bounceStep = -3;

	public final void animateSelection()
	{

		hintLock++;
		// Nothing is drawn until cipherPos reaches 20, but hintLock still counts.
		if (cipherPos < 20)
		{
			return;
		}

		if (bonusCol > -1 && bonusRow > -1)
		{
			int aux_x = bonusCol * 10 + boardOriginX;
			int aux_y = bonusRow * 10 + boardOriginY - 3;

			// On the top row, a pipe tile is drawn in the strip above the board instead.
			int aux_bonusRow = bonusRow - 1;
			if (aux_bonusRow >= 0)
			{
				setAreaFlag(bonusCol, aux_bonusRow, true);
			}
			else
			{
				if (bonusCol == 0)
				{
					drawPipeTile(boardOriginX - 10, boardOriginY - 10, 40);
				}
				else
				{
					drawPipeTile(boardOriginX + 10 * bonusCol, boardOriginY - 10, cellFlags2[bonusCol] != 0 ? 48 : 41);
				}
			}
			drawSpriteFrame(blinkSprite, 12 + (animFrame2 % 6), aux_x, aux_y);
			setAreaFlag(bonusCol, bonusRow, true);

			if (hintLock % 2 == 0)
			{
				animFrame2++;
			}
		}
	}
	public long bonusTime;
	public boolean fullRedraw;

	public final void drawEffects()
	{

		setClipRect(0, 0, screenWidth, screenHeight);

		if (bonusTime != -1L)
		{
			// The animation advances in 64 ms steps and runs for 4 steps. For example, 200 ms
			// gives step 3. Step 0 only plays the sound.
			int animPos = (int) (startTime - bonusTime >> 6);
			if (animPos > 0)
			{
				if (animPos >= 4)
				{
					bonusTime = -1L;
				}
				else
				{
					drawSpriteFrame(bgIndex, animPos + 2, bonusX, bonusY);
					setAreaFlag(bonusCellX, bonusCellY, true);
				}
			}
			else
			{
				playSoundThrottled(3);
			}
		}

		if (effectX != -1)
		{
			int animPos = (int) (nowTime >> 6);
			if (animPos >= 5)
			{
				animPos = 4;
			}
			if (animPos > 0)
			{
				drawSpriteFrame(apFontId, animPos, effectX, effectY);
			}
		}

		if (deadline != -1L)
		{
			// This counts seconds down from 5, so the frame becomes 7 plus the elapsed seconds.
			int animPos = 5 - (int) (nowTime - deadline) / 1000;

			drawSpriteFrame(blinkSprite, 6, boardOriginX + 10 * eventIndex, boardOriginY + 10 * eventCount - 5 + 2);
			drawSpriteFrame(blinkSprite, 7 + (5 - animPos), boardOriginX + 10 * eventIndex, boardOriginY + 10 * eventCount - 5 + bounceY);
			if (hintLock % 2 == 0)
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

			setAreaFlag(eventIndex, eventCount, true);
			// The bounce reaches into the cell above, so that cell is flagged as well.
			setAreaFlag(eventIndex, eventCount - 1, true);
		}
		animateSelection();
	}
	public long flowDuration;
	public long flowStartTime;
	public static Graphics graphics;

	public final void fillTiledArea(int fillX, int fillY, int fillW, int fillH)
	{
		if (columnIndex == 3 || fontImage == null)
		{
			fillRect(0, fillX, fillY, fillW, fillH);
		}
		else
		{
			graphics.setClip(fillX, fillY, fillW, fillH);
			int fillSize = fontImage.getWidth();

			// The start is aligned to the tile grid so partial fills line up; x=37 with 16 px
			// tiles starts at 32. The tile's width is used for both axes.
			int auxX = fillX - fillX % fillSize;
			int startY = fillY - fillY % fillSize;
			int endX = fillX + fillW;
			int endY = fillY + fillH;
			while (auxX < endX)
			{
				int auxY = startY;
				while (auxY < endY)
				{
					graphics.drawImage(fontImage, auxX, auxY, 20);
					auxY += fillSize;
				}
				auxX += fillSize;
			}
		}
		// Restores the full-screen clip and the tracked clip fields.
		setClipRect(0, 0, screenWidth, screenHeight);
	}

	public final void renderFrame2()
	{
		playMenuSound(2);
		if (fullRedraw)
		{
			fillTiledArea(0, 0, screenWidth, screenHeight);
		}

		if (flowDuration != 0L)
		{
			// The flow advances 15 units per flowDuration. A negative value is raised by steps of
			// 1500.
			int durationT = (int) (15L * (nowTime - flowStartTime) / flowDuration);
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

		drawHints();
		fullRedraw = false;
		animateFloatingText();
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
		advanceLoading();
		bannerActive = true;
		stopLoading();
	}

	public final void unloadStage()
	{
		background = null;
		bannerActive = false;
		System.gc();
	}

	public final void clearBusy()
	{
		busy = false;
	}

	public final void releaseResources()
	{
		busy = false;
		releaseLevel();
		fontImage = null;
		releaseSprite(fontSprite);
		releaseSprite(buttonSprite);
		releaseSprite(bgIndex);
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
		Object res = null;
		return (res = getClass().getResourceAsStream(resPath)) != null ? (InputStream) res : null;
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
		if (fileName.equals(errorText))
		{
			return;
		}

		errorText = fileName;
		try
		{
			parseSpriteData(openDataStream(errorText));
		}
		catch (Exception _ex)
		{
			// A count of zero sends loadSpriteInto to the .cor fallback.
			errorCode = 0;
		}
		System.gc();
	}

	public final void parseSpriteData(DataInputStream headerStream)
			throws Exception
	{
		// The layout is a signed count n, then n+1 unsigned offsets; the last offset is the total
		// data length.
		errorCode = (short) headerStream.readShort();
		codeTable = new int[errorCode + 1];
		for (int i = 0; i < errorCode + 1; i++)
		{
			codeTable[i] = headerStream.readShort() & 0xffff;
		}

		codeBytes = new byte[codeTable[errorCode]];
		readFully(headerStream, codeBytes);
		headerStream.close();
	}

	public final void clearSpriteData()
	{
		errorText = null;
		codeTable = null;
		codeBytes = null;
		System.gc();
	}

	public final byte[] getFrameBytes(int index)
	{
		// Block i spans codeTable[i] up to codeTable[i+1], so valid indexes are 0 to errorCode-1.
		if (index >= errorCode || index < 0)
		{
			return null;
		}
		byte[] specData = new byte[codeTable[index + 1] - codeTable[index]];
		System.arraycopy(codeBytes, codeTable[index], specData, 0, codeTable[index + 1] - codeTable[index]);
		return specData;
	}

	public final void initBuffers()
	{

		codeFlags = new boolean[32];
		codeIndex = new int[32];
		currentFrames = new int[32][];
		frameSets = new int[32][][];
		cacheKeys = new int[40];
		collisionMap = new int[MAX_CACHES][100];

		int qt_aux = 0;
		int aux = 0;
		// Buffers 0-5 hold 100 ints, 6-12 hold 200 and 13-19 hold 400. Because sizes rise with the
		// index, the backward search stops at the first buffer that is too small.
		int level = 100;
		for (int i = 0; i < 3; i++)
		{
			for (qt_aux = (i + 1) * MAX_CACHES / 3; aux < qt_aux; aux++)
			{
				collisionMap[aux] = new int[level];
			}
			level <<= 1;
		}

		// The first 20 entries are cache keys and the next 20 are their use counts.
		cacheKeys = new int[2 * MAX_CACHES];
		imageCache = new Image[32];
		frameTables = new byte[32][];
		fontWidths = new int[32];

		fontReady = true;
	}

	/**
	 * These fields mirror the clip for drawSpriteFrame's culling. graphics can be null before the
	 * first paint.
	 */
	public final void setClipRect(int clipX, int clipY, int clipW2, int clipH2)
	{
		clipX2 = clipX;
		clipY2 = clipY;
		clipW = clipW2;
		clipH = clipH2;

		if (graphics != null)
		{
			graphics.setClip(clipX, clipY, clipW2, clipH2);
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
		fontWidths[spriteIndex] = 0;
		frameTables[spriteIndex] = null;
		currentTable = null;
		imageCache[spriteIndex] = null;
		frameSets[spriteIndex] = (int[][]) null;
		currentFrames[spriteIndex] = null;
	}

	public final int loadSprite(String name, int spriteIndex)
	{
		loadSpriteData(new StringBuffer().append(name).append(".spr").toString());
		int i = loadSpriteInto(name, spriteIndex);
		return i;
	}

	public final int loadSpriteInto(String fileName, int spriteIndex)
	{
		if (!fontReady)
		{
			initBuffers();
		}

		int index = spriteIndex;
		// Slot 0 asks for the first slot whose frame count is zero.
		if (spriteIndex == 0)
		{
			// find the first free sprite slot
			for (index = 1; index < fontWidths.length - 1 && fontWidths[index] != 0; index++)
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
			if (errorCode != 0)
			{
				frameTables[index] = getFrameBytes(0);
				// Block 0 is the frame table. Its last two bytes are the big-endian frame count.
				int numFrames = frameTables[index].length - 2;
				fontWidths[index] = ((frameTables[index][numFrames] & 0xff) << 8) + (frameTables[index][numFrames + 1] & 0xff);

				codeIndex[index] = 0;
				// The remaining blocks are palettes of 4-byte ints, one per frame set.
				frameSets[index] = new int[errorCode - 1][];
				for (int i = 0; i < frameSets[index].length; i++)
				{
					byte[] frameData;
					int[] palette = new int[(frameData = getFrameBytes(i + 1)).length >> 2];
					for (int aux = 0; aux < frameData.length; aux += 4)
					{
						palette[aux >> 2] = readInt(frameData, aux);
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
		if (fontWidths[index] == 0)
		{
			frameTables[index] = loadBytes(new StringBuffer().append(fileName).append(".cor").toString());
			if (frameTables[index] == null)
			{
				fontWidths[index] = 0;
				index = 0;
			}
			else
			{
				fontWidths[index] = frameTables[index].length / 6;
				imageCache[index] = loadImage(fileName);
			}
		}

		clearSpriteData();
		return index;
	}

	public final void evictCachedImages(int spriteIndex)
	{
		int i = MAX_CACHES - 1;
		while (i > 0)
		{
			// The top 8 bits of a key hold its sprite slot. A key of -1 with a count of 0 makes
			// the buffer the first choice for reuse.
			if (cacheKeys[i] >>> 24 == spriteIndex)
			{
				cacheKeys[i] = -1;
				cacheKeys[i + MAX_CACHES] = 0;
			}
			i--;
		}
	}

	public final void drawSpriteFrame(int spriteIndex, int frameId, int x, int y)
	{

		if (frameId >= fontWidths[spriteIndex])
		{
			return;
		}

		byte[] spriteData = frameTables[spriteIndex];
		Image fontImg = imageCache[spriteIndex];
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
		if (x >= clipX2 + clipW || y >= clipY2 + clipH || x + drawW <= clipX2 || y + drawH <= clipY2)
		{
			return;
		}

		if (fontImg == null)
		{
			// Without an atlas image, the two source bytes are a big-endian offset of the packed
			// pixels inside spriteData.
			int fontOffset = (spriteData[frameOffset + 4] & 0xff) << 8 | spriteData[frameOffset + 5] & 0xff;

			int aux = 18;
			int aux2 = 18;
			// The cache key packs the sprite slot into the top 8 bits, the palette set from bit 18
			// and the frame's data offset into the low 16 bits. Bit 16 is kept free for the alpha
			// flag, which the search masks out when comparing.
			int cacheKey = (spriteIndex << 24) + (codeIndex[spriteIndex] << 18) + fontOffset;
			int maxSize = drawW * drawH;
			maxSize += 7;
			try
			{

				// The last buffer grows to 120% of the need, so it can always take the frame. For
				// example, a 30x20 frame needs 607 ints, and the buffer becomes 728.
				if (collisionMap[MAX_CACHES - 1].length < maxSize)
				{
					collisionMap[MAX_CACHES - 1] = new int[maxSize * 120 / 100];
				}
				// look for an already decoded copy, remembering the least used buffer
				while (aux >= 0 && collisionMap[aux].length >= maxSize && cacheKey != (cacheKeys[aux] & ~(1 << 16)))
				{
					if (cacheKeys[aux + MAX_CACHES] <= cacheKeys[aux2 + MAX_CACHES])
					{
						aux2 = aux;
					}
					aux--;
				}

				// If the least used buffer is too small, decoding falls back to the last buffer,
				// which is known to be large enough.
				if (collisionMap[aux2].length < maxSize)
				{
					aux2 = MAX_CACHES - 1;
				}

				// This is a hit: the search stopped on a matching key in a big enough buffer. No
				// decode runs, so the alpha flag is taken back from the key and the use count is
				// raised.
				if (aux >= 0 && collisionMap[aux].length >= maxSize)
				{
					lastHasAlpha = (cacheKeys[aux] & 1 << 16) != 0;
					cacheKeys[aux + MAX_CACHES]++;
				}
				else
				{
					// This is a miss: decode into the chosen buffer, store the key with its alpha
					// bit, and restart its use count at 1.
					aux = aux2;
					decodePixels(spriteData, fontOffset, collisionMap[aux], spriteIndex);
					if (lastHasAlpha)
					{
						cacheKey |= 1 << 16;
					}
					cacheKeys[aux] = cacheKey;
					cacheKeys[aux + MAX_CACHES] = 1;
				}
			}
			catch (Exception _ex)
			{
			}
			// The decoded pixels are row-major with width drawW, so drawW is also the scan length.
			graphics.drawRGB(collisionMap[aux], 0, drawW, x, y, drawW, drawH, lastHasAlpha);
		}
		else
		{

			// The source bytes are signed, so adding 128 maps them to atlas coordinates 0-255.
			int fontX = spriteData[frameOffset + 4] + 128;
			int fontY = spriteData[frameOffset + 5] + 128;
			switch (mirror)
			{

				case 0:
					graphics.drawRegion(fontImg, fontX, fontY, drawW, drawH, Sprite.TRANS_NONE, x, y, Graphics.LEFT | Graphics.TOP);
					break;

				case 3:
					graphics.drawRegion(fontImg, fontX, fontY, drawW, drawH, Sprite.TRANS_ROT180, x, y, Graphics.LEFT | Graphics.TOP);
					break;

				case 1:
					graphics.drawRegion(fontImg, fontX, fontY, drawW, drawH, Sprite.TRANS_MIRROR, x, y, Graphics.LEFT | Graphics.TOP);
					break;

				case 2:
					graphics.drawRegion(fontImg, fontX, fontY, drawW, drawH, Sprite.TRANS_MIRROR_ROT180, x, y, Graphics.LEFT | Graphics.TOP);
					break;
			}
		}
	}

	public final void decodePixels(byte[] sprSrc, int cacheOffset, int[] cache, int spriteIndex)
	{
		// The header is a format byte and a 16-bit count of source units. A format above 16 forces
		// alpha.
		int format = sprSrc[cacheOffset++] & 0xff;
		int aux_it = (sprSrc[cacheOffset++] & 0xff) << 8 | sprSrc[cacheOffset++] & 0xff;
		int[] sprPalette = currentFrames[spriteIndex];
		int sprPixel = 0;
		lastHasAlpha = codeFlags[spriteIndex] || format > 16;
		// The low nibble sets the packing: 1 gives 8 pixels per byte, 2 gives 4, 3-4 give 2, 5-8
		// give 1, and 9 is run-length.
		switch (format & 0xf)
		{
			case 5:
			case 6:
			case 7:
			case 8:
				while (aux_it > 0)
				{
					cache[sprPixel++] = sprPalette[sprSrc[cacheOffset++] & 0xff];
					aux_it--;
				}
				break;

			case 3:
			case 4:
				while (aux_it > 0)
				{
					int il = sprSrc[cacheOffset++] & 0xff;
					cache[sprPixel++] = sprPalette[il >> 4];
					cache[sprPixel++] = sprPalette[il & 0xf];
					aux_it--;
				}
				break;

			case 2:
				while (aux_it > 0)
				{
					int B = sprSrc[cacheOffset++] & 0xff;
					cache[sprPixel++] = sprPalette[B >> 6];
					cache[sprPixel++] = sprPalette[B >> 4 & 3];
					cache[sprPixel++] = sprPalette[B >> 2 & 3];
					cache[sprPixel++] = sprPalette[B & 3];
					aux_it--;
				}
				break;

			case 1:
				while (aux_it > 0)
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
					aux_it--;
				}
				break;

			case 9:
				while (aux_it > 0)
				{
					int B = sprSrc[cacheOffset++] & 0xff;
					if (B >= 192)
					{
						// run of (B - 191) pixels in the colour given by the next byte
						B -= 191;
						int color = sprPalette[sprSrc[cacheOffset++] & 0xff];
						// The colour byte counts toward aux_it, so it is decremented once more
						// here. For example, C3 05 gives 4 pixels of palette entry 5 and uses up 2
						// units.
						for (aux_it--; B > 0; B--)
						{
							cache[sprPixel++] = color;
						}
					}
					else
					{
						cache[sprPixel++] = sprPalette[B];
					}
					aux_it--;
				}
				break;
		}
	}

	public final void selectFrameSet(int spriteIndex, int setFrameId)
	{
		try
		{
			codeIndex[spriteIndex] = setFrameId;
			// codeIndex is part of the decode cache key, so switching sets causes frames to be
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
			String aux_val = "";
			// An empty property keeps the default.
			if (!(aux_val = game.getAppProperty(property.trim()).trim()).equals(""))
			{
				value = aux_val;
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
			int cfgCount = (short) headerStream.readShort();
			while (cfgCount > 0)
			{
				int cfgId = 0;
				String s = "";
				int cfgVal = 0;
				// bit 0x1000 marks an entry holding a string instead of a number
				if (((cfgId = headerStream.readUnsignedShort()) & 0x1000) == 0)
				{
					cfgVal = (short) headerStream.readShort();
				}
				else if ((s = headerStream.readUTF()).equals(""))
				{
					s = null;
				}
				switch (cfgId & 0xfff)
				{
					case 1:
						drawFlag = cfgVal != 0;
						break;

					case 2:
						canPlay = cfgVal != 0;
						break;

					case 3:
						canLink = cfgVal != 0;
						break;

					case 4:
						moreGamesMessageId = cfgVal;
						break;

					case 5:
						linkUrl = s;
						break;

					case 6:
						linkText = s;
						break;

					case 7:
						debugFlag = cfgVal != 0;
						break;

					case 9:
						levelIndex = cfgVal;
						break;

					case 10:
						canRate = cfgVal != 0;
						break;

					case 11:
						cheats = cfgVal != 0;
						break;
				}
				cfgCount--;
			}
		}
		catch (Exception _ex)
		{
		}

		// Application properties override the file. A missing or unparsable property keeps the
		// file's value.
		canRate = getBooleanProperty(canRate, "cfgMoreGamesPromotionScreen");
		linkText = getStringProperty(linkText, "cfgMoreGamesURL");
		canLink = getBooleanProperty(canLink, "cfgMoreGamesGoToURL");
		drawFlag = getBooleanProperty(drawFlag, "cfgMoreGames");
		canPlay = getBooleanProperty(canPlay, "cfgMoreGamesShowMessage");
		moreGamesMessageId = getIntProperty(moreGamesMessageId, "cfgMoreGamesMessageID");
		levelIndex = getIntProperty(levelIndex, "cfgLogosSequence");
		linkUrl = getStringProperty(linkUrl, "cfgMoreGamesMessage");
		cheats = getBooleanProperty(cheats, "cfgCheats");
	}

}
