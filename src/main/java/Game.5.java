import javax.microedition.lcdui.Graphics;

public final class Game extends GameCanvas implements SpawnTables, ButtonLayout {
  static final int MENU_LEFT;
  static int frameTick2;
  static int animFrame;
  //screen
  private static int boardHeight;
  static final int centerX;
  // local vars
  private static boolean fillFlag, paused2, hasExtraData, fading, needsRedraw;
  private static int direction, cursor2, cooldown;
  // game data
  private static short[] cellCosts;
  static short[] gameState;
  private static byte[] currentRow, difficultyIndex, stageIndex2, flagsSet, flagBytes, difficultyBytes;
  static int[][][] levelData;
  private static byte[][][] mapTiles;
  private static ImageOps[] widgets;
  static ImageOps[] sprites;
  private static int[] _loc;
  private static String[] hudTexts, hintTexts, descTexts, headings;

  private static int[][] levelLayouts = {{60, 61, 62, 63, 65, 66}};
  // text ids per difficulty
  private static int[][] costTable;

  static int gameMode;
  private static String label;

  // level selection: 0 = enter, 1 = update, 2 = draw, 3 = leave
  private static void dispatch(int phase) {
    if (phase == 0) {
      cooldown = 0;
      direction = 0;
      switch (gameMode) {
        case 0: // single
          resetOptions(2);
          setOptionIndex(0);
          cellCosts[0] = gameState[12];
          cellCosts[1] = 2;
          break;
        default:
          resetOptions(1);
          setOptionIndex(0);
          cellCosts[0] = gameState[12];
          gameState[18] = 1;
          break;
      }
      showMessage(31);
      setCursor(1, 2);
      needsRedraw = true;
      initBuffers();
      // The stored selection may be out of range for this mode's list, so it falls back to entry 0
      // before it is used as an index.
      if (cellCosts[0] >= mapTiles[gameMode].length) cellCosts[0] = 0;
      currentRow[0] = mapTiles[gameMode][cellCosts[0]][0];
      difficultyIndex[0] = mapTiles[gameMode][cellCosts[0]][0];
      stageIndex2[0] = mapTiles[gameMode][cellCosts[0]][1];
      flagsSet[0] = 0x0;
      flagBytes[0] = 0x00;
      updateLabels();
      loadTextGrid(levelLayouts);
    }
    // On leave, the selection is written back so the next enter starts there. The second option is
    // kept only in mode 0.
    if (phase == 3) {
      gameState[12] = cellCosts[0];
      if (gameMode == 0) gameState[13] = cellCosts[1];
    }

    if (phase == 1) {
      // Input is ignored while the slide animation from the previous move is still running.
      if (cooldown != 0) return;

      // number of entries depending on category
      int max = 1;
      // Any cursor row other than 0 or 1 leaves max at 1.
      switch (cursor2) {
        case 0:
          max = mapTiles[gameMode].length;
          break;
        case 1:
          max = 5;
          break;
      }

      boolean locked_ = hasBitE(cellCosts[0]);
      if (!locked_)
        scrollGrid(0, cellCosts[0]);

      // Flagged entries navigate a 7x7 grid and move the cursor to column 1. Other entries use 5x5
      // and column -1.
      int columns = locked_ ? 7 : 5;
      int rows = locked_ ? 7 : 5;
      setCursor(locked_ ? 1 : -1, 2);
      boolean navigated = navigateWrap(max, columns, rows, false);

      if (navigated) {
        hintTexts[0] = GameCanvas.getText(151 + difficultyBytes[0]);
        descTexts[0] = GameCanvas.getText(177 + difficultyBytes[0]);
        hasExtraData = true;

        switch (gameMode) {
          case 0:
            angleOf(2, 40);
            break;
          default:
            angleOf(2, 41);
            break;
        }

        pushHistory(4);
      } else {
        // scroll direction, wrapping around at both ends
        if (currentRow[0] > mapTiles[gameMode][cellCosts[0]][0]) {
          direction = -1;
          if (currentRow[0] == mapTiles[gameMode].length - 1 && mapTiles[gameMode][cellCosts[0]][0] == 0) direction = 1;
        } else if (currentRow[0] < mapTiles[gameMode][cellCosts[0]][0]) {
          direction = 1;
          if (currentRow[0] == 0 && mapTiles[gameMode][cellCosts[0]][0] == mapTiles[gameMode].length - 1) direction = -1;
        }

        // After a move, every per-entry field is refreshed from the newly selected mapTiles entry,
        // so labels and the HUD text match it.
        currentRow[0] = mapTiles[gameMode][cellCosts[0]][0];
        difficultyIndex[0] = mapTiles[gameMode][cellCosts[0]][0];
        stageIndex2[0] = mapTiles[gameMode][cellCosts[0]][1];
        flagsSet[0] = (byte) spriteAnchor(mapTiles[gameMode][cellCosts[0]][0]);
        flagBytes[0] = (byte) slotIndex(mapTiles[gameMode][cellCosts[0]][0]);
        difficultyBytes[0] = (byte) gameMode;
        // The HUD text id is looked up per difficulty, using field 4 of the selected level's data
        // as the column.
        hudTexts[0] = GameCanvas.getText(costTable[difficultyIndex[0]][levelData[difficultyIndex[0]][stageIndex2[0]][4]]);
        updateLabels();
      }
    }

    if (phase == 2) {
      // Advances the slide 16 pixels per frame until it covers centerX, then stops. Phase 1
      // ignores input until cooldown is back at 0.
      if (direction != 0) {
        if (direction == -1) {
          cooldown += 16;
          if (cooldown >= centerX) {
            cooldown = 0;
            direction = 0;
          }
        } else if (direction == 1) {
          cooldown -= 16;
          if (cooldown <= -centerX) {
            cooldown = 0;
            direction = 0;
          }
        }
      }

      // Background/sprites
      sprites[4].drawFrame(GameCanvas.currentGraphics, 0, 0, 0, 0, 0, 0);
      sprites[4].drawFrame(GameCanvas.currentGraphics, 1, 0, 0, 0, 0, 0);
      drawMessage();

      sprites[7].drawFrame(GameCanvas.currentGraphics, 0, centerX, boardHeight - 32, 0, 0, 0);

      drawCurve(difficultyIndex[0], 161, 98, 10054707); // outline overlay
      drawCurve(difficultyIndex[0], 160, 92, 0); // cutout between outline and fill
      drawCurve(difficultyIndex[0], 160, 90, hasBitE(cellCosts[0]) ? 16711680 : 9803157); // fill overlay

      int frameCount = sprites[6].frameCount(1);
      // The arrow animation advances once every two ticks and loops over the sprite's frames.
      int arrowFrame = animFrame / 2 % frameCount;
      int leftArrowX = 0, rightArrowX = 0, arrowY = 0;

      switch (cursor2) {
        case 0:
          rightArrowX = 305;
          leftArrowX = 15;
          arrowY = 95;
          break;
        case 1:
          rightArrowX = 290;
          leftArrowX = 30;
          arrowY = 125;
          break;
      }

      // arrows during mode selection
      sprites[6].drawAnimFrame(GameCanvas.currentGraphics, 1, arrowFrame, rightArrowX, arrowY, 0, 0, 0);
      sprites[6].drawAnimFrame(GameCanvas.currentGraphics, 0, arrowFrame, leftArrowX, arrowY, 0, 0, 0);

      drawGridRow(0, cellCosts[0]);

      int length = mapTiles[gameMode].length;
      byte current = difficultyIndex[0];
      // Adding length before % keeps the index non-negative, because Java's % can return negative
      // values. For example, with 6 entries and current 0: prev 5, prev2 4, next 1, next2 2.
      int prev = (current - 1 + length) % length;
      int next = (current + 1 + length) % length;
      int prev2 = (prev - 1 + length) % length;
      int next2 = (next + 1 + length) % length;
      int textHeight = widgets[0].getHeight();

      // draw level name
      GameCanvas.fillTileColor(0xBB000000);
      widgets[1].setStyle(3);
      widgets[2].setStyle(1);

      switch (gameMode) {
        case 0:
          widgets[1].setStyle(3);
          // The option value is zero-based but shown one-based, so a stored 2 appears as 3.
          widgets[1].drawString(GameCanvas.currentGraphics, GameCanvas.getText(50) + (cellCosts[1] + 1),
              GameConfig.screenWidth >> 1, 125 - (textHeight >> 1), Graphics.HCENTER | Graphics.TOP, true);
          break;
        case 1:
        case 4:
        case 5:
          widgets[2].drawString(GameCanvas.currentGraphics,
              headings[0], centerX - 4, (140 - widgets[1].getHeight()), Graphics.HCENTER | Graphics.TOP, true);
          widgets[2].drawString(GameCanvas.currentGraphics,
              headings[1], centerX - 4, 195, Graphics.HCENTER | Graphics.TOP, true);
          break;
        default:
          widgets[2].drawString(GameCanvas.currentGraphics,
              headings[0], centerX - 4, 121, Graphics.HCENTER | Graphics.TOP, true);
          break;
      }

      GameCanvas.fillTiled(GameCanvas.currentGraphics, 0, 33, GameConfig.screenWidth, 22);

      widgets[1].drawString(GameCanvas.currentGraphics, hudTexts[0], centerX - 4, 35, Graphics.HCENTER | Graphics.TOP, true);

      boolean lockedPrev2 = hasBitE(prev2);
      boolean lockedPrev = hasBitE(prev);
      boolean lockedCurrent = hasBitE(current);
      boolean lockedNext = hasBitE(next);
      boolean lockedNext2 = hasBitE(next2);

      // entries without the flag are drawn beneath the strip
      if (cooldown == 0) {
        if (!lockedPrev)
          sprites[9].drawFrame(GameCanvas.currentGraphics, prev, Layout.slotX0 + 96, 140, 0, 0, 0);
        if (!lockedCurrent)
          sprites[9].drawFrame(GameCanvas.currentGraphics, current, Layout.slotX1 + 96, 140, 0, 0, 0);
        if (!lockedNext)
          sprites[9].drawFrame(GameCanvas.currentGraphics, next, Layout.slotX2 + 96, 140, 0, 0, 0);
      } else {
        // While sliding, every entry is drawn one slot shifted and offset by cooldown, so it lands
        // on its resting slot when cooldown reaches centerX. An extra neighbour (next2 or prev2)
        // fills the slot that is entering.
        if (direction == -1) {
          if (!lockedPrev)
            sprites[9].drawFrame(GameCanvas.currentGraphics, prev, -208 + cooldown, 140, 0, 0, 0);
          if (!lockedCurrent)
            sprites[9].drawFrame(GameCanvas.currentGraphics, current, Layout.slotX0 + 96 + cooldown, 140, 0, 0, 0);
          if (!lockedNext)
            sprites[9].drawFrame(GameCanvas.currentGraphics, next, Layout.slotX1 + 96 + cooldown, 140, 0, 0, 0);
          if (!lockedNext2)
            sprites[9].drawFrame(GameCanvas.currentGraphics, next2, Layout.slotX2 + 96 + cooldown, 140, 0, 0, 0);
        } else if (direction == 1) {
          if (!lockedPrev2)
            sprites[9].drawFrame(GameCanvas.currentGraphics, prev2, Layout.slotX0 + 96 + cooldown, 140, 0, 0, 0);
          if (!lockedPrev)
            sprites[9].drawFrame(GameCanvas.currentGraphics, prev, Layout.slotX1 + 96 + cooldown, 140, 0, 0, 0);
          if (!lockedCurrent)
            sprites[9].drawFrame(GameCanvas.currentGraphics, current, Layout.slotX2 + 96 + cooldown, 140, 0, 0, 0);
          if (!lockedNext)
            sprites[9].drawFrame(GameCanvas.currentGraphics, next, Layout.slotX3 + 96 + cooldown, 140, 0, 0, 0);
        }
      }
      GameCanvas.fillTiled(GameCanvas.currentGraphics, 0, 138, GameConfig.screenWidth, 52);

      // entries with the flag are drawn above the strip
      if (cooldown == 0) {
        if (lockedPrev)
          sprites[9].drawFrame(GameCanvas.currentGraphics, prev, Layout.slotX0 + 96, 140, 0, 0, 0);
        if (lockedCurrent)
          sprites[9].drawFrame(GameCanvas.currentGraphics, current, Layout.slotX1 + 96, 140, 0, 0, 0);
        if (lockedNext)
          sprites[9].drawFrame(GameCanvas.currentGraphics, next, Layout.slotX2 + 96, 140, 0, 0, 0);
      } else {
        if (direction == -1) {
          if (lockedPrev)
            sprites[9].drawFrame(GameCanvas.currentGraphics, prev, -208 + cooldown, 140, 0, 0, 0);
          if (lockedCurrent)
            sprites[9].drawFrame(GameCanvas.currentGraphics, current, Layout.slotX0 + 96 + cooldown, 140, 0, 0, 0);
          if (lockedNext)
            sprites[9].drawFrame(GameCanvas.currentGraphics, next, Layout.slotX1 + 96 + cooldown, 140, 0, 0, 0);
          if (lockedNext2)
            sprites[9].drawFrame(GameCanvas.currentGraphics, next2, Layout.slotX2 + 96 + cooldown, 140, 0, 0, 0);
        } else if (direction == 1) {
          if (lockedPrev2)
            sprites[9].drawFrame(GameCanvas.currentGraphics, prev2, Layout.slotX0 + 96 + cooldown, 140, 0, 0, 0);
          if (lockedPrev)
            sprites[9].drawFrame(GameCanvas.currentGraphics, prev, Layout.slotX1 + 96 + cooldown, 140, 0, 0, 0);
          if (lockedCurrent)
            sprites[9].drawFrame(GameCanvas.currentGraphics, current, Layout.slotX2 + 96 + cooldown, 140, 0, 0, 0);
          if (lockedNext)
            sprites[9].drawFrame(GameCanvas.currentGraphics, next, Layout.slotX3 + 96 + cooldown, 140, 0, 0, 0);
        }
      }
    }
  }

}
