import javax.microedition.lcdui.Image;

/**
 * Static-state screen logic. Each run method takes an operation code: 0 sets the screen up, 1
 * updates it, 2 draws it, and 3 writes the cursor back into savedState.
 */
public final class Game extends GameCanvas implements SpawnTables, ButtonLayout {
    static int phase;
    private static boolean loaded;
    private static int[] intBuffer;
    private static short[] cellCosts;
    private static int cursor2;
    static short[] savedState;
    private static int[] slotValues;
    private static int[][] cellGrid;
    private static boolean busy;
    private static String label;
    private static String messageText;
    private static int cooldown;
    private static int direction;
    private static byte animTicks;
    private static int[] speedTable;
    private static int[] optionTextIds;
    private static int[] jumpTable;
    private static int[] gravityTable;
    private static int[] poolB;
    private static boolean bonusUnlocked;
    private static int cursorStart;
    private static boolean atFirstItem;
    private static int[][] layoutTable;
    private static int[][] levelData2;
    private static boolean hintsEnabled;
    private static boolean advancing;
    private static int progressBar;
    private static int selectedIndex;
    private static int prevCursor;
    private static int curCursor;
    private static String statusText;
    private static int[] bufferValues;
    private static boolean soundOn;
    private static boolean settingEnabled;
    private static short[] shortValues;
    static final int BASE_VALUE;
    private static int boardHeight;
    static final int centerX;
    private static int footerY;
    static int animFrame;
    private static boolean textDirty;
    static int[] cardMasks;
    private static int extraFlags;
    private static byte[] currentRow;
    private static byte[] difficultyIndex;
    private static String[] hudTexts;
    private static byte[] flagsSet;
    private static byte[] flagBytes;
    private static byte[] stageIndex2;
    private static String[] hintTexts;
    private static String[] descTexts;
    private static byte[] difficultyBytes;
    static int gameMode;
    private static int[] cardValues;
    private static Image[] images;
    private static Sprite[] widgets;
    static Sprite[] sprites;
    private static boolean needsRedraw;
    private static int[][] costTable;
    static int[][][] levelData;

    private static void drawBoard() {
        int[] bounds = new int[4];
        int count = tileCount();
        GameCanvas.fillTileColor(-872415232);
        boolean filled = hasBitD(cursor2);
        for (int i = 0; i < count; i++) {
            // Because i stays below count, i % count is i and i / count is 0. Every tile lands in
            // one row, e.g. count 4, i 2 gives (120, 40).
            int x = 40 + i % count * 40;
            int y = 40 + i / count * 40;
            if (i == cursor2) {
                GameCanvas.currentGraphics.setColor(0);
                GameCanvas.currentGraphics.fillRect(x - 2, y - 2, 32, 32);
                GameCanvas.currentGraphics.setColor(16711680);
                GameCanvas.currentGraphics.fillRect(x + 7, y + 7, 32, 32);
            }
            // The selected filled tile is skipped here and drawn after the loop with its animation
            // offset, so it appears over its neighbours.
            if (!(i == curCursor && filled)) {
                sprites[58].draw(GameCanvas.currentGraphics, i, x, y, 0, 0, 0);
            }
            if (!hasBitD(i)) {
                GameCanvas.fillTileColor(-1879048192);
                GameCanvas.fillTiled(GameCanvas.currentGraphics, x + 2, y + 2, 32, 32);
            }
        }
        int x = 40 + curCursor % count * 40;
        int y = 40 + curCursor / count * 40;
        if (filled) {
            // animTicks counts frames since the last slide ended. Ticks 1-2 draw the normal frame,
            // 3-6 draw the alternate frame (index + count) at a shifting offset, and the rest
            // settle at (-8,-8). Being a byte, it wraps to negative past 127 and then takes the
            // default case.
            switch (animTicks) {
                case 1:
                case 2:
                    sprites[58].draw(GameCanvas.currentGraphics, curCursor, x, y, 0, 0, 0);
                    break;
                case 3:
                case 4:
                    sprites[58].draw(GameCanvas.currentGraphics, curCursor + count, x - 10, y - 8, 0, 0, 0);
                    break;
                case 5:
                case 6:
                    sprites[58].draw(GameCanvas.currentGraphics, curCursor + count, x - 6, y - 8, 0, 0, 0);
                    break;
                default:
                    sprites[58].draw(GameCanvas.currentGraphics, curCursor + count, x - 8, y - 8, 0, 0, 0);
                    break;
            }
        }
        String s1 = GameCanvas.getStringAt(getStatFive(prevCursor));
        label = GameCanvas.getStringAt(getStatFive(curCursor));
        widgets[0].setText(s1, null);
        sprites[7].setFrame(1);
        sprites[7].setPalette(1);
        sprites[7].draw(GameCanvas.currentGraphics, 1, 0, 92, 0, 0, 0);
        widgets[1].setState(1);
        sprites[7].measure(1, 0, bounds, 0);
        // Subtraction binds before the shift, so this is half the measured frame width and centres
        // the text on it.
        widgets[1].drawText(GameCanvas.currentGraphics, s1, bounds[2] - bounds[0] >> 1, 94, 17, true);
        if (cooldown == 0) {
            animTicks = 0;
            int spriteIndex = getStatThree(curCursor);
            sprites[spriteIndex].setState(filled ? 0 : 1);
            sprites[spriteIndex].draw(GameCanvas.currentGraphics, 0, 185, 180, 0, 0, 0);
        } else {
            animTicks++;
            // the previous card slides out while the current one slides in
            int outOffset = direction * Screen.width * (300 - cooldown) / 300;
            int inOffset = direction * Screen.width * cooldown / 300;
            sprites[getStatThree(prevCursor)].setState(hasBitD(prevCursor) ? 0 : 1);
            sprites[getStatThree(prevCursor)].draw(GameCanvas.currentGraphics, 0, 185 - outOffset, 180, 0, 0, 0);
            sprites[getStatThree(curCursor)].setState(filled ? 0 : 1);
            sprites[getStatThree(curCursor)].draw(GameCanvas.currentGraphics, 0, inOffset + 185, 180, 0, 0, 0);
        }
        GameCanvas.fillPattern(80, 112, 88, 96, 0, -16777216, 8);
        widgets[2].setState(1);
        widgets[2].drawText(GameCanvas.currentGraphics, GameCanvas.getStringAt(189), 105, 140, 40, true);
        widgets[2].drawText(GameCanvas.currentGraphics, GameCanvas.getStringAt(187), 105, 160, 40, true);
        widgets[2].drawText(GameCanvas.currentGraphics, GameCanvas.getStringAt(188), 105, 180, 40, true);
        int base = curCursor * 3;
        // Bars scale a value of 9 to 46 px, with integer division applied left to right. A value
        // of 5 gives 5*46/9 = 25 px at cooldown 0, and the bar grows as cooldown falls.
        int width = cardValues[base] * 46 / 9 * (300 - cooldown) / 300;
        int width2 = cardValues[base + 1] * 46 / 9 * (300 - cooldown) / 300;
        int width3 = cardValues[base + 2] * 46 / 9 * (300 - cooldown) / 300;
        sprites[7].draw(GameCanvas.currentGraphics, 2, 110, 128, 0, 0, 0);
        sprites[7].draw(GameCanvas.currentGraphics, 2, 110, 148, 0, 0, 0);
        sprites[7].draw(GameCanvas.currentGraphics, 2, 110, 168, 0, 0, 0);
        // The clip cuts the fill frame to the bar width. It must be reset to the full screen
        // before the end markers are drawn, or they would be clipped away.
        GameCanvas.currentGraphics.setClip(110, 128, width, 12);
        sprites[7].draw(GameCanvas.currentGraphics, 3 + (cardValues[base] >= 5 ? 1 : 0), 110, 128, 0, 0, 0);
        GameCanvas.currentGraphics.setClip(110, 148, width2, 12);
        sprites[7].draw(GameCanvas.currentGraphics, 3 + (cardValues[base + 1] >= 5 ? 1 : 0), 110, 148, 0, 0, 0);
        GameCanvas.currentGraphics.setClip(110, 168, width3, 12);
        sprites[7].draw(GameCanvas.currentGraphics, 3 + (cardValues[base + 2] >= 5 ? 1 : 0), 110, 168, 0, 0, 0);
        GameCanvas.currentGraphics.setClip(0, 0, Screen.width, Screen.height);
        sprites[7].draw(GameCanvas.currentGraphics, 5, width + 110, 128, 0, 0, 0);
        sprites[7].draw(GameCanvas.currentGraphics, 5, width2 + 110, 148, 0, 0, 0);
        sprites[7].draw(GameCanvas.currentGraphics, 5, width3 + 110, 168, 0, 0, 0);
    }

    private static void runPhase(int operation) {
        if (operation == 0) {
            resetOptions(3);
            setOptionIndex(savedState[18]);
            showMessage(46);
            setCursor(1, 2);
            loadTextIds(optionTextIds);
            needsRedraw = true;
        }
        if (operation == 3) {
            savedState[18] = (short) cursor2;
        }
        if (operation == 1) {
            int j, span;
            boolean bl;
            span = (bl = hasBitF(cursor2)) ? 7 : 5;
            j = bl ? 7 : 5;
            setCursor(bl ? 1 : -1, 2);
            // A speedTable entry of -1 marks an item that pushes nothing.
            if (navigateWrap(1, span, j, true) && speedTable[cursor2] != -1) {
                pushHistory(speedTable[cursor2]);
            }
            // Key 19 drops two history entries and pushes 17 in their place.
            if (GameCanvas.isPressed(19)) {
                Game.popHistory();
                Game.popHistory();
                Game.pushHistory(17);
            }
            Game.scrollText();
        }
        if (operation == 2) {
            Game.sprites[4].draw(GameCanvas.currentGraphics,0,0,0,0,0,0);
            Game.sprites[4].draw(GameCanvas.currentGraphics,1,0,0,0,0,0);
            Game.sprites[7].draw(GameCanvas.currentGraphics,0,Game.centerX,Game.boardHeight-32,0,0,0);
            Game.drawMessage();
            Game.sprites[7].draw(GameCanvas.currentGraphics,6,Game.centerX,Game.footerY,0,0,0);
            // Drawn from 2 down to 0 so item 0 ends up on top. The x step is 78: 7, 85, 163, with
            // y 40, 52, 64.
            for (int i = 2; i >= 0; --i) {
                if (Game.hasBitF(i)) {
                    Game.sprites[10].setState(0);
                } else {
                    Game.sprites[10].setState(1);
                }
                int x = 7 + i*4 + i*74, y = 40 + i*12;
                Game.sprites[10].draw(GameCanvas.currentGraphics,i,x,y,0,0,0);
                if (i == cursor2) {
                    // Highlight frames 3 to 8 cycle with animFrame.
                    Game.sprites[10].draw(GameCanvas.currentGraphics,3+(animFrame%6),x,y,0,0,0);
                }
            }
            if (!Game.hasBitF(Game.cursor2)) {
                Game.drawSelectedText();
            }
        }
    }

    private static void loadLevel(int index, boolean reviveMode) {
        // gameMode is zeroed first, so stageIndex2[0] is always 0 below.
        gameMode = 0;
        initBuffers();
        ResourceCache.releaseAll();
        currentRow[0] = (byte) index;
        difficultyIndex[0] = (byte) index;
        stageIndex2[0] = (byte) gameMode;
        if (reviveMode) {
            hintTexts[0] = GameCanvas.getStringAt(199);
        } else {
            hintTexts[0] = GameCanvas.getStringAt(151 + difficultyBytes[0]);
        }
        descTexts[0] = GameCanvas.getStringAt(177 + difficultyBytes[0]);
        textDirty = true;
        flagsSet[0] = (byte) flagsFor(index);
        flagBytes[0] = (byte) slotIndex(index);
        difficultyBytes[0] = (byte) levelData[difficultyIndex[0]][stageIndex2[0]][0];
        // Column 4 of the level entry selects the name within this difficulty's costTable row.
        int nameIndex = levelData[difficultyIndex[0]][stageIndex2[0]][4];
        hudTexts[0] = GameCanvas.getStringAt(costTable[difficultyIndex[0]][nameIndex]);
        GameCanvas.getStringAt(174);
        messageText = GameCanvas.getStringAt(272 + GameCanvas.randomRange(0, 7));
    }

    private static void runTurn(int operation2) {
        if (operation2 == 0) {
            resetOptions(1);
            // gravityTable is cleared with poolB's length, so it must be at least that long.
            for (int i = 0; i < poolB.length; ++i) {
                poolB[i] = 0;
                gravityTable[i] = 0;
            }
            atFirstItem = false;
            setOptionIndex(0);
            cellCosts[0] = savedState[16];
            showMessage(199);
            setCursor(1, 2);
            loadTextGrid(layoutTable);
            startBlink();
            needsRedraw = true;
            selectedIndex = savedState[16];
            hintsEnabled = true;
            // progressBar is the slide offset of the card pieces: 100 is fully out, 0 is in place.
            progressBar = 100;
        }
        if (operation2 == 3) {
            savedState[16] = cellCosts[0];
        }
        if (operation2 == 1) {
            int j = 1;
            switch (cursor2) {
                case 0: {
                    j = jumpTable.length;
                    break;
                }
            }
            boolean bl = Game.hasFlagB(cellCosts[0], savedState[18]);
            Game.scrollGrid(0, cellCosts[0]);
            Game.advanceBlink(Game.timeLimitScaled(GameCanvas.elapsedMs));
            setCursor(bl ? 1 : -1, 2);
            int i, span;
            i = span = bl ? 7 : 5;
            if (Game.hintsEnabled) {
                // Sliding in takes four ticks: 100, 70, 40, 10, then clamped to 0.
                progressBar -= 30;
                if (progressBar <= 0) {
                    progressBar = 0;
                    Game.hintsEnabled = false;
                }
            } else if (Game.advancing) {
                // Sliding out is not clamped. From 0 it ends at 120, and the next slide-in starts
                // from there.
                progressBar += 30;
                if (progressBar >= 100) {
                    if (Game.busy) {
                        bonusUnlocked = true;
                        advancing = false;
                        cursorStart = 0;
                        // bonusUnlocked is set just before, so this always loads in revive mode.
                        Game.loadLevel(levelData2[Game.cellCosts[0]][Game.cursorStart], bonusUnlocked);
                        if (gameMode == 0) {
                            angleOf(2, 40);
                        } else {
                            angleOf(2, 41);
                        }
                        Game.pushHistory(4);
                    } else {
                        // The shown card (selectedIndex) only catches up with the cursor once the
                        // old card has fully slid out.
                        Game.advancing = false;
                        Game.hintsEnabled = true;
                        Game.selectedIndex = Game.cellCosts[0];
                    }
                }
            } else if (navigateWrap(j, span, i, false)) {
                Game.busy = true;
                Game.advancing = true;
            } else if (Game.selectedIndex != Game.cellCosts[0]) {
                Game.advancing = true;
            }
        }
        if (operation2 == 2) {
            Game.sprites[4].draw(GameCanvas.currentGraphics,0,0,0,0,0,0);
            Game.sprites[4].draw(GameCanvas.currentGraphics,1,0,0,0,0,0);
            Game.drawMessage();
            Game.sprites[7].draw(GameCanvas.currentGraphics,0,Game.centerX,Game.boardHeight-32,0,0,0);
            int cardIndex = Game.selectedIndex;
            int shift = Game.savedState[18] * 3;
            // each card keeps three bits per mode; one circle is drawn per set bit
            int numberOfCircles = (Game.cardMasks[cardIndex] >> shift & 1) + (Game.cardMasks[cardIndex] >> shift + 1 & 1) + (Game.cardMasks[cardIndex] >> shift + 2 & 1);
            // n circles of 14 px with 5 px gaps span n*14+(n-1)*5. For two that is 33 px, so
            // startX is half the screen minus 16.
            int startX = (Screen.width>>1) - ((numberOfCircles*14+(numberOfCircles-1)*5)>>1);
            int i;
            int bitmasked = Game.cardMasks[cardIndex];
            int highestBit = 0;
            // Each pass draws the highest remaining bit and clears it, so circles appear in
            // descending order.
            for (i=0;i<numberOfCircles;i++) {
                if (((bitmasked>>shift+2)&1) != 0) {
                    highestBit = 2;
                    bitmasked &= ~(1<<shift+2);
                } else if (((bitmasked>>shift+1)&1) != 0) {
                    highestBit = 1;
                    bitmasked &= ~(1<<shift+1);
                } else if (((bitmasked>>shift)&1) != 0) {
                    highestBit = 0;
                    bitmasked &= ~(1<<shift);
                }
                Game.sprites[13].draw(GameCanvas.currentGraphics,highestBit,startX+i*14+i*5,130,0,0,0);
            }
            // With no circles the card uses state 1, then is restored so later draws of sprite 9
            // are unaffected.
            if (numberOfCircles == 0) {
                Game.sprites[9].setState(1);
            }
            Game.sprites[9].draw(GameCanvas.currentGraphics,cardIndex+6,Screen.width>>1,130,0,0,0);
            if (numberOfCircles == 0) {
                Game.sprites[9].setState(0);
            }
            int frames = Game.sprites[6].measure(1);
            // The animation advances every second tick. A sprite with zero frames would divide by
            // zero here.
            int frame = Game.animFrame / 2 % frames;
            Game.sprites[6].draw(GameCanvas.currentGraphics,1,frame,305,95,0,0,0);
            Game.sprites[6].draw(GameCanvas.currentGraphics,0,frame,15,95,0,0,0);
            GameCanvas.fillTiled(GameCanvas.currentGraphics,0,38,Screen.width,22);
            Game.widgets[1].drawText(GameCanvas.currentGraphics,GameCanvas.getStringAt(jumpTable[selectedIndex]),Game.centerX-4,40,17,true);
            GameCanvas.setClipRect(GameCanvas.currentGraphics,0,149,Screen.width,95);
            // At progressBar 100 the pieces sit 100 px outside their rest points (30, 190 and y
            // 159). The clip keeps them inside the band from y 149 to 244.
            Game.sprites[9].draw(GameCanvas.currentGraphics,levelData2[cardIndex][0],30-Game.progressBar,149,0,0,0);
            Game.sprites[9].draw(GameCanvas.currentGraphics,levelData2[cardIndex][1],190+Game.progressBar,149,0,0,0);
            Game.sprites[9].draw(GameCanvas.currentGraphics,levelData2[cardIndex][2],110,159+Game.progressBar,0,0,0);
            GameCanvas.setClipRect(GameCanvas.currentGraphics,0,0,Screen.width,Screen.height);
            boolean canMove = Game.hasFlagB(Game.cellCosts[0], Game.cellCosts[18]);
            if (!canMove) {
                Game.sprites[57].draw(GameCanvas.currentGraphics,0,Game.centerX,105,0,0,0);
                Game.drawGridRow(0, Game.cellCosts[0]);
            }
            // Each mode owns jumpTable.length bits. With length 4, mode 1, index 2 the bit is 6.
            // Java masks shift counts to 0-31, so larger indices wrap.
            int question = (Game.extraFlags & 1<<Game.selectedIndex+Game.savedState[18]*Game.jumpTable.length) != 0 ? 1 : 0;
            if (question != 0 && Game.isBlinkOn()) {
                GameCanvas.drawImage(GameCanvas.currentGraphics, Game.images[3], 188, 93, 20);
            }
        }
    }

}
