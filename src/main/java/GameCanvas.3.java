import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas
  implements Runnable, PlayerListener
{
  public final boolean processInput()
  {
    // dx and dy are this poll's directions and odx and ody the previous ones; a move acts only on
    // a fresh press, where the previous value is 0.
    int dx = this.dirY;
    int odx = this.lastMoveDy;
    int dy = this.cursorY2;
    int ody = this.holdCount;

    // For these columnCount values every direction is zeroed, so nothing moves this poll and both
    // repeat counters reset.
    if ((this.columnCount == 7) || (this.columnCount == 9) || (this.columnCount == 1) || (this.columnCount == 3))
    {
      ody = dy = odx = dx = 0;
    }

    // a held direction counts as a fresh press again after 6 frames
    if (dx == 0)
    {
      this.loadProgress = 0;
    }
    else if (dx == odx)
    {
      this.loadProgress += 1; if (this.loadProgress > 6) {
        odx = 0;
        // Stepping back to 6 keeps the counter at the threshold, so after the seventh held frame
        // every further frame repeats the move.
        this.loadProgress -= 1;
      }
    }

    if (dy == 0)
    {
      this.loadPhase = 0;
    }
    else if (dy == ody)
    {
      this.loadPhase += 1; if (this.loadPhase > 6) {
        ody = 0;
        this.loadPhase -= 1;
      }
    }

    switch (this.comboCount2)
    {
    case 0:
      this.cursorPos2 = 0;
      break;
    case 1:
      // The list cursor stays within 0..itemTexts.length - 1.
      if ((odx != dx) && (odx == 0))
      {
        int y0 = this.cursorY;

        if ((dx > 0) && (this.cursorY < this.itemTexts.length - 1)) {
          this.cursorY += 1;

          this.drawn = true;
        }

        if ((dx < 0) && (this.cursorY > 0)) {
          this.cursorY -= 1;

          this.drawn = true;
        }

        // When choices is set, each cursor move copies the new entry's second field into
        // strings[16][2].
        if ((this.choices != null) && (y0 != this.cursorY))
        {
          this.strings[16][2] = this.choices[this.cursorY][1];
          queueSelection(this.leftoverCount, 0);
        }

      }
      // Keeps cursorY inside the visible window cursorX..cursorX + fadeStep - 1; with fadeStep 5
      // and a window starting at 2, moving cursorY to 8 makes cursorX 4.
      if (this.cursorX > this.cursorY)
      {
        this.cursorX = this.cursorY;
      }
      else if (this.cursorX < this.cursorY - this.fadeStep + 1)
      {
        this.cursorX = (this.cursorY - this.fadeStep + 1);
      }

      if ((dy != 0) && (ody == 0) && (this.itemTexts[this.cursorY].length > 1)) {
        // Adding the length before the modulo keeps the index non-negative: with 3 variants, index
        // 0 and dy -1 give (0 - 1 + 3) % 3 = 2.
        this.itemColors[this.cursorY][2] = ((this.itemColors[this.cursorY][2] + dy + this.itemTexts[this.cursorY].length) % this.itemTexts[this.cursorY].length);

        this.lastEventTick = this.itemColors[this.cursorY][1];

        this.drawn = true;

        return true;
      }

      // Select cycles forward through the row's variants, wrapping to 0 after the last one.
      if ((this.cursorX2 > 0) && (this.cursorPos == 0))
      {
        this.drawn = true;

        this.itemColors[this.cursorY][2]++;
        if (this.itemColors[this.cursorY][2] == this.itemTexts[this.cursorY].length)
        {
          this.itemColors[this.cursorY][2] = 0;
        }

        this.lastEventTick = this.itemColors[this.cursorY][1];

        if (this.itemCount == 16)
        {
          // In the itemCount 16 list the selected row index is also recorded in columnIndex.
          this.columnIndex = this.cursorY;
        }

        return true;
      }

      if ((this.cursorX2 < 0) && (this.cursorPos == 0))
      {
        this.lastEventTick = this.backScreen;

        return true;
      }

      // Bits 8-15 of the row style give the delay, and 0 falls back to 2; a style of 0x0305 gives
      // 3.
      int delay = this.itemColors[this.cursorY][0] >> 8 & 0xFF;

      queueSelection(this.leftoverCount, delay > 0 ? delay : 2);

      this.hintLock += 1;

      // animTick advances on every second call; drawScrollMarkers uses animTick % 3 to offset the
      // markers by 0 to 2 pixels.
      if ((this.hintLock & 0x1) == 0) {
        this.animTick += 1;
      }

      // Makes redrawIfDirty refresh the scroll markers even when nothing else changed.
      this.idleFlag = true;

      break;
    case 2:
      if ((this.cursorX2 > 0) && (this.cursorPos == 0))
      {
        this.lastEventTick = this.fadeLevel;

        return true;
      }

      if ((this.cursorX2 < 0) && (this.cursorPos == 0))
      {
        this.lastEventTick = this.backScreen;

        if (this.formType == 42) {
          this.dialogOpen = true;
        }

        return true;
      }

      if ((dx < 0) && (odx == 0) && (this.cursorX > 0))
      {
        this.cursorX -= 1;
        this.drawn = true;
      }

      // cursorX stays within 0..itemTexts.length - fadeStep; the mode 2 drawing loop in
      // redrawIfDirty relies on this, as it does no bounds check of its own.
      if ((dx > 0) && (odx == 0) && (this.cursorX < this.itemTexts.length - this.fadeStep))
      {
        this.cursorX += 1;
        this.drawn = true;
      }

      break;
    case 3:
      if ((this.cursorX2 < 0) && (this.cursorPos == 0))
      {
        this.lastEventTick = this.backScreen;

        this.confirmed = true;

        return true;
      }

      // While fadeIn is set, the first fresh press in any direction empties statusText and clears
      // the flag.
      if (this.fadeIn) {
        if (((dy != 0) && (ody == 0)) || ((dx != 0) && (odx == 0)))
        {
          this.fadeIn = false;
          this.statusText = "";
        }

      }

      // cursorY encodes a grid cell as row * animSpeed + pos. Rows 0 to cellRows - 1 hold the
      // characters of strings[20][0]; row cellRows is the action row, whose first half confirms
      // and second half deletes.
      int pos = this.cursorY % this.animSpeed;
      int row = this.cursorY / this.animSpeed;

      if ((dy != 0) && (ody == 0)) {
        if (row != this.cellRows) {
          pos += dy;
        }
        else {
          // On the action row one step jumps half a row, toggling between the two halves; with
          // animSpeed 8, pos 0 becomes 4, and 4 becomes 8, which wraps to 0 below.
          pos += dy * (this.animSpeed >> 1);
        }

        // On the last character row the limit is the string length instead of animSpeed, since
        // that row may be only partly filled.
        if (row != this.cellRows - 1)
        {
          if (pos < 0)
          {
            pos = this.animSpeed - 1;
          }
          else if (pos >= this.animSpeed) {
            pos = 0;
          }
        }
        else if (row * this.animSpeed + pos > this.strings[20][0].length())
        {
          pos = 0;

          if (dy < 0) {
            pos = this.strings[20][0].length() % this.animSpeed;
          }

        }

        this.drawn = true;
      }

      // Rows wrap over 0..cellRows inclusive, so the action row is reachable from both ends.
      if ((dx != 0) && (odx == 0))
      {
        row += dx;
        if (row < 0)
        {
          row = this.cellRows;
        }
        else if (row > this.cellRows) {
          row = 0;
        }

        this.drawn = true;
      }

      this.cursorY = (row * this.animSpeed + pos);

      if ((this.cursorX2 > 0) && (this.cursorPos == 0))
      {
        if (this.cursorY >= this.animSpeed * this.cellRows)
        {
          // The left half of the action row confirms; the right half deletes the last character,
          // doing nothing when statusText is empty.
          if (this.cursorY < this.animSpeed * this.cellRows + this.animSpeed / 2)
          {
            this.lastEventTick = this.fadeLevel;

            this.confirmed = true;

            return true;
          }

          if (this.statusText.length() > 0)
          {
            this.statusText = this.statusText.substring(0, this.statusText.length() - 1);
          }
        }
        else if (this.cursorY < this.strings[20][0].length())
        {
          // At most 3 characters, or 4 when itemCount is 22; when full, the new character replaces
          // the last one.
          int max = 3;

          if (this.itemCount == 22) max = 4;

          if (this.statusText.length() == max) {
            this.statusText = this.statusText.substring(0, this.statusText.length() - 1);
          }

          this.statusText = (this.statusText + this.strings[20][0].substring(this.cursorY, this.cursorY + 1));

          this.statusText = normalizeCase(this.statusText);
        }

        this.drawn = true;
      }

      break;
    case 4:
      if ((this.cursorX2 > 0) && (this.cursorPos == 0))
      {
        this.lastEventTick = this.fadeLevel;
        return true;
      }

      if ((this.cursorX2 < 0) && (this.cursorPos == 0))
      {
        this.lastEventTick = this.backScreen;
        return true;
      }

      break;
    case 5:
      int max = 0;

      if (this.columnIndex == 0) max = this.bestEasy;
      else {
        max = this.bestHard;
      }

      // Only entries 0..max can be chosen; levelNumber is one-based, so cursorY 0 gives level 1.
      if ((this.cursorX2 > 0) && (this.cursorPos == 0) && (this.cursorY <= max))
      {
        this.levelNumber = (this.cursorY + 1);
        this.lastEventTick = this.fadeLevel;

        return true;
      }

      if ((this.cursorX2 < 0) && (this.cursorPos == 0))
      {
        this.lastEventTick = this.backScreen;

        return true;
      }

      if ((odx == 0) && (odx != dx))
      {
        // Equivalent to cursorY < max, so the cursor never passes the last allowed entry.
        if ((dx > 0) && (this.cursorY + 1 < max + 1)) {
          this.cursorY += 1;
          this.drawn = true;
        }

        if ((dx < 0) && (this.cursorY > 0)) {
          this.cursorY -= 1;
          this.drawn = true;
        }

      }

      this.hintLock += 1;

      if ((this.hintLock & 0x1) == 0) {
        this.animTick += 1;
      }

      this.idleFlag = true;
      break;
    default:
      break;
    }

    // Runs only while levelName is set. The test uses scoreBase before the decrement, so with
    // bonusCounter 100 the reset to screenWidth happens on the call that finds -101.
    if ((this.levelName != null) && (this.scoreBase-- < -this.bonusCounter))
    {
      this.scoreBase = this.screenWidth;
    }

    // false means no event was raised; the returning branches above report theirs through
    // lastEventTick.
    return false;
  }

  public final void drawScrollMarkers() {
    if (this.itemTexts == null) return;

    setClipRegion(this.contentX2, this.cellCols, this.cellRows2, this.fadeStep * this.lineSpacing);

    if (this.cursorX > 0)
    {
      // Shift binds looser than subtraction, so this is (screenWidth - width) >> 1, centring the
      // marker horizontally.
      graphics.setClip(this.screenWidth - readSpriteY(this.dataBuffer, 4) >> 1, this.clipY - 4 - readSpriteSize(this.dataBuffer, 4) - 3, readSpriteY(this.dataBuffer, 4), readSpriteSize(this.dataBuffer, 4) + 6);

      if ((this.formType == 42) || (this.comboCount2 == 5))
      {
        fillRect(2064383, this.screenWidth - readSpriteY(this.dataBuffer, 4) >> 1, this.clipY - 4 - readSpriteSize(this.dataBuffer, 4) - 3, readSpriteY(this.dataBuffer, 4), readSpriteSize(this.dataBuffer, 4) + 6);

        if (this.formType == 42) drawTiledRow(this.boxY2, this.bonusCount);
      }
      else {
        graphics.drawImage(this.background, 0, 0, 0);
      }

      drawSprite(this.iconImage, 0, -4 - readSpriteSize(this.dataBuffer, 4) - this.animTick % 3, 4, 2, this.dataBuffer);
    }

    int maxValid = this.bestEasy;

    if (this.columnIndex == 1) maxValid = this.bestHard;

    // In the itemCount 17 list there is no down marker once cursorY equals the highest allowed
    // index for the current columnIndex.
    if ((this.itemCount == 17) && (this.cursorY == maxValid))
      return;
    if (this.cursorX < this.itemTexts.length - this.fadeStep)
    {
      this.graphics.setClip(this.screenWidth - readSpriteY(this.dataBuffer, 6) >> 1, this.clipY + this.cardX, readSpriteY(this.dataBuffer, 6), readSpriteSize(this.dataBuffer, 6) + 6);

      if ((this.formType == 42) || (this.comboCount2 == 5))
      {
        fillRect(2064383, this.screenWidth - readSpriteY(this.dataBuffer, 6) >> 1, this.clipY + this.cardX, readSpriteY(this.dataBuffer, 6), readSpriteSize(this.dataBuffer, 6) + 6);

        if (this.clipY + this.cardX + readSpriteSize(this.dataBuffer, 6) >= this.boxY2 + this.bonusCount - readSpriteSize(this.dataBuffer, 23))
        {
          drawTiledBottom(this.boxY2, this.bonusCount);
        }
      }
      else {
        this.graphics.drawImage(this.background, 0, 0, 0);
      }

      drawSprite(this.iconImage, 0, this.cardX + this.animTick % 3 - readSpriteSize(this.dataBuffer, 6), 6, 2, this.dataBuffer);
    }

    // Restores the full-screen clip so later drawing is not cut to the marker area.
    this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
  }

  public final void redrawIfDirty()
  {
    // When nothing is dirty, only the scroll markers of modes 1 and 5 are refreshed, once per set
    // of idleFlag.
    if (!this.drawn)
    {
      if ((this.idleFlag) && ((this.comboCount2 == 1) || (this.comboCount2 == 5)))
      {
        this.idleFlag = false;

        drawScrollMarkers();
      }

      return;
    }

    this.drawn = false;

    if (this.comboCount2 == 4)
    {
      // Mode 4 clears the whole screen to colour 0 before drawScreen.
      fillRect(0, 0, 0, this.screenWidth, this.screenHeight);
    }
    else if (this.background != null)
    {
      drawImage(this.background, 0, 0);
    }

    if (this.backgroundImage2 != null)
    {
      drawImage(this.backgroundImage2, 0, 0);

      this.headerHeight = this.backgroundImage2.getHeight();
    }

    playMenuSound(2);

    switch (this.comboCount2)
    {
    case 3:
    {
      drawBackground(this.boxY2, this.bonusCount);

      playMenuSound(2);

      int checkY = this.boxY2 + this.bonusCount - this.lineHeight * 2 - 4;

      int rowX = this.screenWidth - measureText(new StringBuffer().append(this.strings[43][0]).append(": ").append(this.statusText).toString());

      // The prompt starts at gridOffsetX but moves left when the text would not fit in the
      // remaining width.
      if (rowX > this.gridOffsetX) rowX = this.gridOffsetX;

      setClipRegion(rowX, this.cellCols, this.screenWidth, this.enemyCount);

      if (this.itemCount == 22)
      {
        // The underscore shows only while fewer than 4 characters are entered, the same limit
        // processInput applies for itemCount 22.
        drawText(new StringBuffer().append(this.strings[50][0]).append(": ").append(this.statusText).append(this.statusText.length() < 4 ? "_" : "").toString(), 0, 1, this.anchor, 4104);
      }
      else
      {
        drawText(new StringBuffer().append(this.strings[43][0]).append(": ").append(this.statusText).append(this.statusText.length() < 3 ? "_" : "").toString(), 0, 1, this.anchor, 4104);
      }

      int pos = this.cursorY % this.animSpeed;
      int row = this.cursorY / this.animSpeed;

      // The highlight is drawn here only on character rows; the action row is highlighted through
      // commit and backspace below.
      if (row < this.cellRows)
      {
        setClipRegion(this.gridOffsetX + pos * this.cellW, this.gridY + row * this.cellH, this.cellW, this.cellH);

        drawSprite(this.iconImage, 0, 1, 8, 10, this.dataBuffer);
      }

      int idx = 0;

      for (int i = 0; i < this.cellRows; i++) {
        for (int j = 0; j < this.animSpeed; j++) {
          int x = j * this.cellW;
          int y = i * this.cellH;

          setClipRegion(this.gridOffsetX + x, this.gridY + y, this.cellW, this.cellH);

          if (idx < this.strings[20][0].length())
          {
            // Arguments are evaluated left to right, so this reads substring(idx, idx + 1) and
            // leaves idx one higher, giving a single character per cell.
            drawText(this.strings[20][0].substring(idx++, idx), 1, 1, this.anchor, 4106);
          }
          else
          {
            // Empty cells still advance idx, keeping it equal to i * animSpeed + j, the same cell
            // numbering processInput uses for cursorY.
            idx++;
          }
        }
      }

      boolean backspace = false;
      boolean commit = false;

      if (this.cursorY >= this.animSpeed * this.cellRows)
      {
        if (this.cursorY < this.animSpeed * this.cellRows + this.animSpeed / 2) commit = true; else backspace = true
        ;
      }

      // The right half shows strings[21][0], highlighted for backspace, and the left half
      // strings[22][0], highlighted for commit, matching the split of the action row.
      setClipRegion(this.screenWidth / 2, checkY, this.screenWidth / 2, this.lineHeight * 2);

      playMenuSound(2);

      if (backspace)
      {
        int sw = measureText(this.strings[21][0]);

        int cw = measureText(this.strings[21][0].substring(0, 1));

        drawSprite(this.iconImage, 0, 1, 8, this.dataBuffer, 26, this.clipX + (this.clipWidth - sw) / 2, this.clipY, cw, this.cardX);
      }

      drawText(this.strings[21][0], 0, 1, this.anchor, 4106);

      setClipRegion(0, checkY, this.screenWidth / 2, this.lineHeight * 2);

      playMenuSound(2);

      if (commit)
      {
        int sw = measureText(this.strings[22][0]);

        int cw = measureText(this.strings[22][0].substring(0, 1));

        drawSprite(this.iconImage, 0, 1, 8, this.dataBuffer, 26, this.clipX + (this.clipWidth - sw) / 2, this.clipY, cw, this.cardX);
      }

      drawText(this.strings[22][0], 0, 1, this.anchor, 4106);

      break;
    }
    case 1:
      // Rebuilds the window so the selected row sits in its middle, overriding the clamp from
      // processInput; with fadeStep 5 and cursorY 7, cursorX is 5. Near the top cursorX goes
      // negative, and the bounds check below skips those rows.
      this.cursorX = (this.cursorY - (this.fadeStep >> 1));

      if (this.formType == 42) {
        drawBackground(this.boxY2, this.bonusCount);
      }

      if ((this.itemCount == 16) || (this.itemCount == 18))
      {
        // These lists get a panel wider by one sprite-13 width, half on each side.
        drawPanel(this.contentX2 - readSpriteY(this.dataBuffer, 13) / 2, this.cellCols + (this.cursorY - this.cursorX) * this.lineSpacing, this.cellRows2 + readSpriteY(this.dataBuffer, 13), this.enemyCount);
      }
      else {
        drawPanel(this.contentX2, this.cellCols + (this.cursorY - this.cursorX) * this.lineSpacing, this.cellRows2, this.enemyCount);
      }

      for (int idx = 0; idx < this.fadeStep; idx++)
      {
        if ((this.cursorX + idx >= 0) && (this.cursorX + idx < this.itemTexts.length))
        {
          int y = idx * this.lineSpacing;

          playMenuSound(2);

          String text = wrapSingleLine(this.itemTexts[(this.cursorX + idx)][this.itemColors[(this.cursorX + idx)][2]], this.cellRows2);

          // Variant arrows appear only on the selected row and only when it has more than one
          // variant.
          if ((this.cursorX + idx == this.cursorY) && (this.itemTexts[(this.cursorX + idx)].length > 1))
          {
            if (this.cellRows2 > this.screenWidth) setClipRegion(0, this.cellCols + y, this.screenWidth, this.enemyCount); else {
              setClipRegion(this.contentX2, this.cellCols + y, this.cellRows2, this.enemyCount);
            }

            int xoff = readSpriteX(this.dataBuffer, 0);

            xoff -= 2;

            drawSprite(this.iconImage, 4, -xoff, 0, 8, this.dataBuffer);
            drawSprite(this.iconImage, -4, -xoff, 2, 9, this.dataBuffer);
          }

          setClipRegion(this.contentX2, this.cellCols + y, this.cellRows2, this.enemyCount);

          if ((this.itemCount != 18) && (this.itemCount != 16))
          {
            drawText(text, 0, 0, this.anchor, 4106);
          }

          if (this.itemCount == 18)
          {
            // achievementFlags is indexed by row, so this list may hold no more rows than the
            // array has entries, 6 by default.
            if (this.achievementFlags[(this.cursorX + idx)] == 0)
            {
              drawSprite(this.iconImage, 0, 0, 11, 1, this.dataBuffer);

              drawText(text, 0, 0, this.anchor, 4104);
            }
            else {
              drawText(text, 0, 0, this.anchor, 4106);
            }

          }

          if (this.itemCount == 16)
          {
            if (this.cursorX + idx > this.milestoneCount)
            {
              drawSprite(this.iconImage, 0, 0, 11, 1, this.dataBuffer);

              drawText(text, 0, 0, this.anchor, 4104);
            }
            else {
              drawText(text, 0, 0, this.anchor, 4106);
            }
          }
        }
      }
      drawScrollMarkers();

      if (this.scrollLock) {
        drawFrame(this.cursorY, this.itemTexts.length - 1, this.queueHead, this.animFrame, this.animCount, this.itemTexts.length);
      }

      break;
    case 4:
      drawScreen(this.backgroundImage);
      break;
    default:
      break;
    case 2:
      fillRect(2064383, 0, 0, this.screenWidth, this.screenHeight / 4);

      drawBackground(this.boxY2, this.bonusCount);

      setClipRegion(this.contentX2, this.cellCols, this.cellRows2, this.enemyCount + 3);

      playMenuSound(3);

      for (int idx = 0; idx < this.fadeStep; idx++) {
        drawText(wrapSingleLine(this.itemTexts[(this.cursorX + idx)][this.itemColors[(this.cursorX + idx)][2]], this.cellRows2), 1, idx * this.lineSpacing, this.anchor, (this.fadeStep == 1 ? 2 : 0) | 0x1000);
      }

      if (this.scrollLock) {
        drawFrame(this.cursorX, this.itemTexts.length - this.fadeStep, this.queueHead, this.animFrame, this.animCount, this.itemTexts.length);
      }

      break;
    case 5:
      this.cursorX = (this.cursorY - (this.fadeStep >> 1));

      fillRect(2064383, 0, 0, this.screenWidth, this.screenHeight / 4);

      drawBackground(this.boxY2, this.bonusCount);

      drawPanel(this.contentX2, this.cellCols + (this.cursorY - this.cursorX) * this.lineSpacing, this.cellRows2, this.enemyCount);

      int max = this.bestEasy;

      if (this.columnIndex == 1) max = this.bestHard;

      playMenuSound(3);

      for (int idx = 0; idx < this.fadeStep; idx++)
      {
        if ((this.cursorX + idx >= 0) && (this.cursorX + idx < this.itemTexts.length))
        {
          int y = idx * this.lineSpacing;

          String text1 = wrapSingleLine(this.itemTexts[(this.cursorX + idx)][0], this.columnWidths[0]);

          String text2 = wrapSingleLine(this.itemTexts[(this.cursorX + idx)][1], this.columnWidths[1]);

          setClipRegion(this.xPositions[0], this.cellCols + y, this.columnWidths[0], this.enemyCount);

          // Rows past max, which processInput refuses to select, get sprite 11.
          if (this.cursorX + idx >= max + 1) drawSprite(this.iconImage, 0, -2, 11, 9, this.dataBuffer);

          if (this.cursorX + idx >= max + 1) {
            if (this.cursorY == this.cursorX + idx) playMenuSound(5); else
              playMenuSound(4);
          }
          else if (this.cursorY == this.cursorX + idx) playMenuSound(2); else {
            playMenuSound(3);
          }

          drawText(text1, 0, 0, this.anchor, 4104);

          setClipRegion(this.xPositions[1], this.cellCols + y, this.columnWidths[1], this.enemyCount);

          drawText(text2, 0, 0, this.anchor, 4105);
        }
      }

      playMenuSound(3);

      drawScrollMarkers();

      int express = 0;
      int badge = 0;

      // columnIndex 1 shows the hard values, any other value the easy ones.
      if (this.columnIndex == 1) { express = this.currentScore;
        badge = this.hardTier;
      } else {
        express = this.easyTotal;
        badge = this.bestIndex;
      }

      setClipRegion(this.boxX2, this.boxY2, this.boxW, this.bonusCount - 4);

      String score = new StringBuffer().append(this.strings[65][0]).append(": ").append(express).toString();

      drawText(score, 0, 0, this.anchor, 4102);

      // -1 means no badge; otherwise sprite 25 + badge goes 4 pixels past the right edge of the
      // score text, taken as centred on screen.
      if (badge > -1)
      {
        drawSprite(this.iconImage, (this.screenWidth - measureText(score)) / 2 + measureText(score) + 4, -readSpriteSize(this.dataBuffer, 25) / 4, 25 + badge, 4, this.dataBuffer);
      }

    }

    if ((this.currentName != null) && ((this.comboCount2 == 2) || (this.comboCount2 == 5)))
    {
      playMenuSound(2);
      setClipRegion(this.contentX2, this.comboCount, this.cellRows2, this.enemyCount);

      drawText(this.currentName, 4, 0, this.anchor, 4096);
    }

    if (this.footerText != null)
    {
      playMenuSound(2);
      setClipRegion(this.footerX, this.footerY, this.flashIndex, this.alertFlag);

      fillRect(16777215, this.footerX, this.footerY + this.alertFlag - 1, this.flashIndex, 1);

      drawLines(this.footerText, 4, 0, this.anchor, 8);
    }
  }

  public final void drawTiledRow(int y, int height)
  {
    // The tile step is readSpriteY(dataBuffer, 17) and must be positive or the loop never ends;
    // nothing is drawn unless height exceeds it.
    if (height > readSpriteY(this.dataBuffer, 17))
      for (int l = 0; l < this.screenWidth; l += readSpriteY(this.dataBuffer, 17))
        drawSprite(this.iconImage, l, y, 17, this.dataBuffer);
  }

  /**
   * x is the top and y the height of the band: sprite 23 is placed so its bottom lands on x + y,
   * while the size test and step use sprite 17 as in drawTiledRow.
   */
  public final void drawTiledBottom(int x, int y)
  {
    if (y > readSpriteY(this.dataBuffer, 17))
      for (int l = 0; l < this.screenWidth; l += readSpriteY(this.dataBuffer, 17))
        drawSprite(this.iconImage, l, x + y - readSpriteSize(this.dataBuffer, 23), 23, this.dataBuffer);
  }

  public final void drawBackground(int y, int height)
  {
    setClipRegion(0, y, this.screenWidth, height);

    // The fill comes first so the tiled rows are painted over it.
    fillRect(2064383, this.clipX, this.clipY, this.clipWidth, this.cardX);

    drawTiledRow(y, height);

    drawTiledBottom(y, height);
  }

  public final void drawPanel(int xx, int yy, int tw, int th)
  {
    yy -= 4;

    int sw = readSpriteY(this.dataBuffer, 13);

    int shoulderWidth = readSpriteY(this.dataBuffer, 3);

    setClipRegion(xx, yy, tw, th);

    // n = ceil(tw / sw); tw 100 and sw 16 give 7 pieces.
    int n = tw / sw;

    if (tw % sw != 0) {
      n++;
    }

    // Shoulder sprites are drawn only when the panel plus two shoulder widths is narrower than the
    // screen.
    if (tw + 2 * shoulderWidth < this.screenWidth) {
      drawSprite(this.iconImage, shoulderWidth, 0, 3, 1, this.dataBuffer);
      drawSprite(this.iconImage, -this.arrowOffset, 0, 1, 0, this.dataBuffer);
    }

    for (int k = 0; k < n; k++) {
      int ox = scaleValue(k, n, tw);
      int id = 14;

      if (k == 0) {
        id--;
      } else if (k == n - 1) {
        // The last piece sits flush at tw - sw (84 in that example), overlapping its neighbour.
        // Pieces use id 13 first, 14 in the middle, 15 last; with n 1 only id 13 is drawn.
        id++; ox = tw - sw;
      }

      drawSprite(this.iconImage, ox, 0, id, 0, this.dataBuffer);
    }
  }

  public final void clearRows() {
    this.cursorX = 0; this.itemTexts = null; this.itemColors = null;
  }

  public final void addLine(int style, String text)
  {
    addRows(style, new String[] { text }, 0, 0);
  }

  public final void addLines(int style, String[] text) {
    for (int i = 0; i < text.length; i++)
      addLine(style, text[i]);
  }

  public final void addLineAt(int style, String text, int linesToHide)
  {
    addRows(style, new String[] { text }, linesToHide, 0);
  }

  public final void addLinesAt(int style, String[] text, int linesToHide)
  {
    addRows(style, new String[] { text[0] }, linesToHide, 0);
  }

  /**
   * Appends one row by copying both arrays, keeping itemTexts and itemColors the same length. Row
   * data is {style, id, type}: style bits 8-15 hold a delay, id becomes lastEventTick on
   * selection, and type is the starting variant index that processInput cycles.
   */
  public final void addRows(int style, String[] text, int id, int type)
  {
    int oldLeft = this.itemColors != null ? this.itemColors.length : 0;

    String[][] newText = new String[oldLeft + 1][];

    int[][] newData = new int[oldLeft + 1][];

    int i = 0;
    while (i < oldLeft) {
      newData[i] = this.itemColors[i];
      newText[i] = this.itemTexts[i];
      i++;
    }

    newText[i] = text;
    newData[i] = new int[] { style, id, type };

    this.itemTexts = newText;
    this.itemColors = newData;
  }

  public final int getSelectedVariant() { return this.itemColors[this.cursorY][2]; }

  public final void showMessage(String title, String[] text, int boxW, int boxH)
  {
    reset2();

    this.dialogTitle = title;
    this.dialogLines = text;

    // The flags tell layoutDialog whether a non-zero width or height was given.
    layoutDialog(0, boxW == 0 ? 0 : 1, boxH == 0 ? 0 : 1, boxW, boxH);
  }

  public final void showDialog(String title, String[] text, int boxW, int boxH)
  {
    // When called through showChoices, buttonPressed skips the reset so the buttonLabels just set
    // survive; the flag is cleared at the end, so this holds for one call only.
    if (!this.buttonPressed) {
      reset2();
    }

    this.dialogTitle = title;
    this.dialogLines = text;

    System.gc();

    if (this.backgroundImage3 == null) {
      this.backgroundImage3 = loadImage("mancha");
    }

    System.gc();

    // The box takes the size of backgroundImage3, centred on screen.
    setClipBounds((this.screenWidth - this.backgroundImage3.getWidth()) / 2, (this.screenHeight - this.backgroundImage3.getHeight()) / 2, this.backgroundImage3.getWidth(), this.backgroundImage3.getHeight());

    if (text != null) this.buttonHeld = true;

    if (this.buttonPressed)
      layoutDialog(1, boxW == 0 ? 0 : 1, boxH == 0 ? 0 : 1, boxW, boxH);
    else {
      layoutDialog(0, boxW == 0 ? 0 : 1, boxH == 0 ? 0 : 1, boxW, boxH);
    }
    this.buttonPressed = false;
  }

  /**
   * labels[i][0] is a dialog line and labels[i][1] its button label. Apart from the single-entry
   * case at least three entries are required; with four, the fourth adds a line but no button
   * label.
   */
  public final void showChoices(String title, String[][] labels, int boxW, int boxH) {
    reset2();

    this.buttonPressed = true;

    if (labels.length == 1)
    {
      this.buttonLabels = new String[] { labels[0][1] };

      showDialog(title, new String[] { labels[0][0] }, boxW, boxH);

      return;
    }

    this.buttonLabels = new String[] { labels[0][1], labels[1][1], labels[2][1] };

    if (labels.length == 4)
    {
      showDialog(title, new String[] { labels[0][0], labels[1][0], labels[2][0], labels[3][0] }, boxW, boxH);
    }
    else {
      showDialog(title, new String[] { labels[0][0], labels[1][0], labels[2][0] }, boxW, boxH);
    }
  }

  public final void reset2()
  {
    this.dialogTitle = null;
    this.dialogLines = null;
    this.dialogStyle = 1;

    if (this.backgroundImage3 != null) this.backgroundImage3 = null;

    this.buttonLabels = null;
    this.buttonHeld = false;
  }

  public final void layoutDefault() {
    // The box is 7/8 of the width and half the height (two thirds below 128 pixels), moved 12
    // pixels down; on 176x208 this gives 154x104 at (11, 64).
    int w = this.screenWidth - this.screenWidth / 8;

    int h = this.screenHeight - this.screenHeight / (this.screenHeight < 128 ? 3 : 2);

    setClipBounds((this.screenWidth - w) / 2, (this.screenHeight - h) / 2 + 12, w, h);
  }

  public final void closeDialog()
  {
    reset2();
  }

  public final void setClipBounds(int x, int y, int w, int h)
  {
    this.boxX = x; this.boxY = y; this.boxWidth = w; this.boxHeight = h;
  }

  public Game game;
  public boolean active;
  public int frameDelay = 40;
  public int maxItems;
  public boolean paused = false;
  public boolean resumePending;
  public boolean dialogOpen;
  public static Graphics graphics;
  public boolean confirmed;
  public Image fullImage;
  public int cursorX2;
  public int cursorY2;
  public int dirY;
  public int columnCount;
  public int cursorPos;
  public int holdCount;
  public int lastMoveDy;
  public int fontHeight;
  public int cursorPos2 = 0;
  public int fontHeightSpan;
  public int keyRepeat;
  public int anchor;
  public int clipX;
  public int clipY;
  public int clipWidth;
  public int cardX;
  public int lineHeight;
  public int screenWidth = getWidth();
  public int screenHeight = getHeight();
  public Player player;
  public String[] messages;
  public int leftoverCount;
  public byte[] dataBuffer;
  public Image iconImage;
  public String[][] itemTexts;
  public int[][] itemColors;
  public int cursorX;
  public int cursorY;
  public int lastEventTick;
  public int lineSpacing;
  public boolean scrollLock;
  public int queueHead;
  public int animFrame;
  public int animCount;
  public String levelName;
  public int[] xPositions;
  public int[] columnWidths;
  public boolean drawn = false;
  public Image backgroundImage2;
  public int headerHeight;
  public Image backgroundImage;
  public int bonusCounter;
  public int scoreBase;
  public int comboCount;
  public String currentName;
  public int footerX;
  public int footerY;
  public int flashIndex;
  public int alertFlag;
  public String[] footerText;
  public int boxX2;
  public int boxY2;
  public int boxW;
  public int bonusCount;
  public int comboCount2;
  public int contentX2;
  public int cellCols;
  public int cellRows2;
  public int enemyCount;
  public int gridOffsetX;
  public int gridY;
  public int cellW;
  public int cellH;
  public int animSpeed;
  public int cellRows;
  public String statusText = "";
  public boolean fadeIn;
  public int fadeStep;
  public int backScreen;
  public int fadeLevel;
  public int loadProgress = 0;
  public int loadPhase = 0;
  public int animTick = 1;
  public boolean idleFlag = false;
  public int boxX;
  public int boxY;
  public int boxWidth;
  public int boxHeight;
  public String[] dialogLines;
  public String dialogTitle;
  public int dialogStyle;
  public Image backgroundImage3;
  public String[] buttonLabels;
  public boolean buttonPressed;
  public boolean buttonHeld;
  public String[][] strings;
  public int formType = 0;
  public String[][] choices;
  public int itemCount;
  public Image background;
  public int arrowOffset = 28;
  public int levelNumber;
  public int hintLock = 0;
  public int columnIndex = 0;
  public int bestEasy = 0;
  public int bestHard = 0;
  public int milestoneCount = 0;
  public int easyTotal = 0;
  public int currentScore = 0;
  /**
   * -1 here and in hardTier means no badge sprite is drawn.
   */
  public int bestIndex = -1;
  public int hardTier = -1;
  public byte[] achievementFlags = { 0, 0, 0, 0, 0, 0 };
}
