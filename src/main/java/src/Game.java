import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Each screen handler takes a phase and acts only on the values it checks. Phase 0 sets up the
 * options, 1 handles navigation, 2 draws, and 3 to 5 do per-screen bookkeeping such as saving
 * progress or the cursor.
 */
public final class Game extends GameCanvas implements SpawnTables, ButtonLayout {
    static int menuParam;
    private static int pendingIndex;
    private static boolean assetsLoaded;
    private static boolean sideRefresh;
    static int selectedIndex2;
    private static short[] textOffsets;
    private static int cursor2;
    static short[] savedState;
    private static int menuReturnState;
    private static int buttonResult;
    private static int[] cellTable;
    private static boolean active;
    private static boolean paused3 = false;
    static int trackIndex = -1;
    private static boolean ready2;
    private static int[] choiceValues;
    private static boolean inputLocked;
    private static boolean screenShown;
    private static String label;
    private static boolean bonusUnlocked;
    private static int[][] historyPairs;
    private static int[] optionLabels;
    private static int listY;
    private static int listRow;
    private static String appVersion;
    private static int[] cellOffsets;
    private static int[] cellSizes;
    private static int[] alternateMenuIds;
    private static int[] cellHeights;
    private static int lastCursor;
    private static int subState;
    private static int[] currentOptions;
    private static int[] cellIndex;
    private static int[] envelopeTable;
    private static int pendingAction2;
    private static int[][] layoutTable;
    private static byte[] cardFlags;
    static final int MENU_LEFT;
    static final int MENU_TOP;
    private static int clipWidth;
    private static int boardHeight;
    static final int centerX;
    private static int cardId;
    private static int[] settingsLabels;
    private static byte[] difficultyIndex;
    private static byte[] unlockBits;
    static int gameMode;
    static boolean isNight;
    private static StringBuffer textBuffer;
    static boolean gameOver;
    private static ImageOps[] widgets;
    static ImageOps[] sprites;
    private static boolean needsRedraw;
    private static byte[][][] mapTiles;
    private static boolean confirmPending;
    static boolean gameOver2;


    private static void runTutorialScreen(int phase) {
        if (phase == 0) {
            int count = 1;
            // The second option is offered only once bit 3 is set. The same bit decides below
            // whether row 1 is greyed out.
            if (hasBitF(3)) {
                count = 2;
            }
            resetOptions(count);
            setOptionIndex(savedState[30]);
            showMessage(33);
            setCursor(1, 2);
            needsRedraw = true;
        }
        if (phase == 3) {
            saveProgress();
        }
        // Choices are acted on only in phase 1 and only when navigateAll reports one. cursor2 then
        // picks the option.
        if (phase == 1 && navigateAll(1, 7, 7, false, cursor2 == 0, false)) {
            switch (cursor2) {
                case 0: {
                    boolean enabled = !active;
                    active = enabled;
                    // Turning the flag off calls restartMusic. Turning it on creates button 5
                    // instead.
                    if (!enabled) {
                        restartMusic();
                        break;
                    }
                    createButton(0, 5, false, 0);
                    break;
                }
                case 1: {
                    createButton(0, 20, false, 0);
                    pushHistory(10);
                    break;
                }
            }
        }
        if (phase == 2 && needsRedraw) {
            sprites[4].paint(currentGraphics, 0, 0, 0, 0, 0, 0);
            sprites[4].paint(currentGraphics, 1, 0, 0, 0, 0, 0);
            drawMessage();
            sprites[7].paint(currentGraphics, 0, centerX, boardHeight - 32, 0, 0, 0);
            int[] clip = new int[4];
            sprites[2].getBounds(0, 0, clip, 0);
            int sw2 = Screen.width >> 1;
            fillTileColor(-1726934767);
            fillTiled(currentGraphics, sw2 + clip[0], 120 + clip[1], clip[2], clip[3]);
            sprites[2].paint(currentGraphics, 0, sw2, 120, 0, 0, 0);
            int i = optionLabels.length;
            // Each label gets an equal share of the sprite's height. For example, a 60-pixel-high
            // box with 2 labels gives 30-pixel rows, with text centred 15 pixels into each.
            int rowH = clip[3] / i;
            int top = 120 + clip[1];
            for (int c3 = 0; c3 < i; c3++) {
                widgets[1].setStyle(1);
                if (c3 == cursor2) {
                    // The highlight is drawn as two halves of half the box width each, meeting at
                    // centerX.
                    fillPattern(centerX, top + (c3 * rowH) + (rowH >> 1) + 1, clip[2] / 2, 6, -16777216, 16711680, 8);
                    fillPattern(centerX - clip[2] / 2, top + (c3 * rowH) + (rowH >> 1) + 1, clip[2] / 2, 6, -16777216, 16711680, 4);
                    widgets[1].setStyle(2);
                }
                widgets[1].drawString(currentGraphics, getStringAt(optionLabels[c3]), sw2 - 103, top + (c3 * rowH) + (rowH >> 1), 6, true);
                // the second row is greyed out while it is locked
                if (c3 == 1 && !hasBitF(3)) {
                    fillTileColor(-1726934767);
                    fillTiled(currentGraphics, sw2 + clip[0], top + (c3 * rowH), clip[2], rowH);
                }
                switch (c3) {
                    case 0: {
                        String string = getStringAt(active ? 19 : 20);
                        widgets[1].drawString(currentGraphics, string, sw2 + 95, top + (c3 * rowH) + (rowH >> 1), 10, true);
                        break;
                    }
                }
            }
        }
    }

    private static void runCreditsScreen(int phase) {
        if (phase == 0) {
            resetOptions(1);
            setOptionIndex(0);
            showMessage(82);
            setCursor(-1, 2);
            needsRedraw = true;
            // The list starts just below the bottom of the band from y=40 to 40+viewHeight, so it
            // scrolls into view from the bottom.
            listY = 40 + GameConfig.viewHeight;
            listRow = 215;
            appVersion = ((MIDlet) GloftSORA.midlet).getAppProperty("MIDlet-Version");
            // A missing or empty MIDlet-Version property falls back to "0.0.0" so the version line
            // always has text.
            if (appVersion == null || appVersion.length() == 0) {
                appVersion = "0.0.0";
            }
        }
        if (phase == 1 && !navigate(1, 5, 5)) {
            // The list scrolls up 2 pixels per update, or 4 while key 2 or key 14 is held. It does
            // not scroll on an update where navigate reports a choice.
            listY -= 2;
            if (isKeyHeld(2) || isKeyHeld(14)) {
                listY -= 2;
            }
        }
        if (phase == 2 && (needsRedraw | repainted)) {
            sprites[4].paint(currentGraphics, 0, 0, 0, 0, 0, 0);
            drawMessage();
            fillTileColor(-1442840576);
            fillTiled(currentGraphics, 0, 32, clipWidth, boardHeight - 64);
            sprites[7].paint(currentGraphics, 0, centerX, boardHeight - 32, 0, 0, 0);
            int y = listY;
            int i2 = listRow;
            int firstHeight = 0;
            // Drawing is limited to the list band while the rows are drawn. It is set back to the
            // full screen right after the loop.
            drawOffset(0, 40, Screen.width, GameConfig.viewHeight);
            // Rows are drawn from listRow until one would start below the band, or past the last
            // credits string, 270.
            while (y <= (40 + GameConfig.viewHeight) && i2 <= 270) {
                int style;
                String string;
                if (i2 == 216) {
                    // this line shows the version after its label
                    style = 0;
                    textBuffer.delete(0, textBuffer.length());
                    textBuffer.append(getStringAt(i2));
                    textBuffer.append(' ');
                    textBuffer.append(appVersion);
                    string = textBuffer.toString();
                    widgets[2].setText(string, null);
                } else {
                    style = 3;
                    String string2 = getStringAt(i2);
                    // '^' in a credits string marks a line break
                    int firstIndex = string2.indexOf(94);
                    if (firstIndex != -1) {
                        textBuffer.delete(0, textBuffer.length());
                        int i3 = 0;
                        int secondIndex = firstIndex;
                        // Each segment before a '^' is followed by '\n', and any text after the
                        // last '^' is appended as is. For example, "A^B" becomes "A\nB" and "A^"
                        // becomes "A\n".
                        while (firstIndex != -1) {
                            if (i3 != -1 && secondIndex != -1) {
                                textBuffer.append(string2.substring(i3, secondIndex));
                                textBuffer.append('\n');
                            }
                            i3 = firstIndex + 1;
                            int idx = string2.indexOf(94, firstIndex + 1);
                            firstIndex = idx;
                            secondIndex = idx;
                            if (idx == -1 && i3 < string2.length()) {
                                textBuffer.append(string2.substring(i3));
                            }
                        }
                        string2 = textBuffer.toString();
                    }
                    string = string2;
                    if (string2 == null) {
                        i2++;
                        continue;
                    }
                    widgets[2].setText(string, null);
                }
                widgets[2].setStyle(style);
                short[] h = widgets[2].layoutLines(string, 300);
                widgets[2].drawLines(currentGraphics, string, h, Screen.width >> 1, y, 0, -1, 17, -1);
                widgets[2].setText(string, null);
                if (ImageOps.textWidth > 300) {
                    widgets[2].cacheLines(string, 300);
                }
                // h[0] is used as the row's line count. Row 216 gets two extra lines of space
                // after it.
                int i4 = h[0];
                if (i2 == 216) {
                    i4 += 2;
                }
                y += i4 * (widgets[2].lineHeight() + widgets[2].baseline());
                // Only the height of the top visible row is kept, because it decides when the list
                // can advance by one row.
                if (i2 == listRow) {
                    firstHeight = i4 * (widgets[2].lineHeight() + widgets[2].baseline());
                }
                i2++;
            }
            drawOffset(0, 0, Screen.width, Screen.height);
            // once the first line has scrolled out, start from the next one
            if (listY + firstHeight < 40) {
                listY += firstHeight;
                if (++listRow > 270) {
                    listY = 40 + GameConfig.viewHeight;
                    listRow = 215;
                }
            }
        }
    }

    private static void runLevelSelect(int phase) {
        if (phase == 0) {
            setPanelTitle(0, -1);
            // The menu has 6 options from cellOffsets, unless the bonus is unlocked or gameMode is
            // 6. In that case it has 5 options from alternateMenuIds. The same condition chooses
            // cellSizes or cellHeights in phase 1.
            if (!bonusUnlocked && gameMode != 6) {
                setMenu(1, cellOffsets);
                resetOptions(6);
            } else {
                setMenu(1, alternateMenuIds);
                resetOptions(5);
            }
            // lastCursor is stored in phases 1 and 3, so coming back to this screen restores the
            // earlier selection.
            setOptionIndex(lastCursor);
            subState = getHistoryEntry(selectedIndex2 - 1);
            setCursor(1, 2);
            needsRedraw = true;
            // This runs only in demo mode or when the screen was not repainted. paused3 is never
            // set for track 8 or above.
            if (Screen.DEMO_MODE || !repainted) {
                paused3 = canPlayMusic(0);
                int track = getCurrentTrack();
                if (paused3 && track >= 8) {
                    paused3 = false;
                }
                restartMusic();
            }
        }
        if (phase == 3) {
            if (pendingIndex == 42 && !gameOver2) {
                gameOver = false;
            }
            needsRedraw = true;
            lastCursor = cursor2;
        }
        if (phase == 1) {
            if (canPlayMusic(0) && isValidTrack(trackIndex)) {
                stopMusic(0);
            }
            // While a sequence is running, cheat codes and navigation are not checked.
            if (updateSequence()) {
                needsRedraw = true;
            } else {
                checkCheatCode();
                if (navigate(1, 7, 7)) {
                    // Row 0 goes back. Any other row pushes a screen unless cellSizes holds -1 for
                    // it.
                    if (cursor2 == 0) {
                        popHistory();
                    } else if (cellSizes[cursor2] != -1) {
                        if (!bonusUnlocked && gameMode != 6) {
                            pushHistory(cellSizes[cursor2]);
                        } else {
                            pushHistory(cellHeights[cursor2]);
                        }
                    }
                    lastCursor = cursor2;
                }
            }
        }
        if (phase == 2 && (needsRedraw | repainted)) {
            // The background depends on the history entry read in phase 0. Values other than 41 to
            // 43 leave it undrawn.
            switch (subState) {
                case 41: {
                    drawHud2();
                    break;
                }
                case 42:
                case 43: {
                    render2();
                    break;
                }
            }
            drawOptionList(cursor2, Screen.width >> 1, Screen.height >> 1);
            needsRedraw = false;
        }
    }

    private static void runSettingsSplash(int phase) {
        if (phase == 0) {
            setPanelTitle(62, -1);
            setMenu(1, (int[]) null);
            resetOptions(1);
            setOptionIndex(0);
            setCursor(-1, 2);
            needsRedraw = true;
        }
        if (phase == 1) {
            navigateWrap(1, 5, 5, true);
        }
        if (phase == 2 && (needsRedraw | repainted)) {
            switch (subState) {
                case 41: {
                    drawHud2();
                    break;
                }
                case 42:
                case 43: {
                    render2();
                    break;
                }
            }
            int cx = Screen.width >> 1;
            int cy = Screen.height >> 1;
            drawCard(cx, cy);
            drawCurrentText(cx, cy);
            int[] cardBounds = new int[4];
            sprites[3].getBounds(cardId, 0, cardBounds, 0);
            widgets[2].setStyle(1);
            // The description string is 25 plus the cursor row, wrapped to the clip width minus
            // 100.
            short[] lines = widgets[2].layoutLines(getStringAt(25 + cursor2), clipWidth - 100);
            widgets[2].drawLines(currentGraphics, getStringAt(25 + cursor2), lines, 55, 130, 0, -1, 6, -1);
            needsRedraw = false;
        }
    }

    private static void runOptionsMenu(int phase) {
        if (phase == 0) {
            setPanelTitle(2, -1);
            setMenu(2, currentOptions);
            resetOptions(2);
            setOptionIndex(0);
            setCursor(1, 2);
            needsRedraw = true;
        }
        boolean firstRow;
        // firstRow is assigned inside the condition, so it is only set when phase is 1, and it is
        // only read there.
        if (phase == 1 && navigateAll(1, 7, (firstRow = cursor2 == 0) ? 2 : 0, false, firstRow, false)) {
            needsRedraw = true;
            switch (cursor2) {
                case 0: {
                    boolean enabled = !active;
                    active = enabled;
                    if (!enabled) {
                        restartMusic();
                        break;
                    }
                    createButton(0, 20, false, 0);
                    break;
                }
                case 1: {
                    createButton(0, 20, false, 0);
                    isNight = !isNight;
                    // Switching isNight saves progress at once. Switching it on also vibrates for
                    // 100.
                    saveProgress();
                    if (isNight) {
                        vibrate(100);
                    }
                    break;
                }
            }
        }
        if (phase == 2 && (needsRedraw | repainted)) {
            switch (subState) {
                case 41: {
                    drawHud2();
                    break;
                }
                case 42:
                case 43: {
                    render2();
                    break;
                }
            }
            int cx = Screen.width >> 1;
            int cy = Screen.height >> 1;
            drawCard(cx, cy);
            drawCurrentText(cx, cy);
            int[] cardBounds = new int[4];
            sprites[3].getBounds(cardId, 0, cardBounds, 0);
            int i = settingsLabels.length;
            int rowH = cardBounds[3] / i;
            int w = cardBounds[2];
            int top = cy + cardBounds[1];
            sprites[3].getBounds(cardId, 1, cardBounds, 0);
            for (int c5 = 0; c5 < i; c5++) {
                widgets[1].setStyle(1);
                int rowY = top + (c5 * rowH) + (rowH >> 1);
                if (c5 == cursor2) {
                    fillPattern(centerX, rowY + 1, w / 2, 6, -16777216, 16711680, 8);
                    fillPattern(centerX - w / 2, rowY + 1, w / 2, 6, -16777216, 16711680, 4);
                    widgets[1].setStyle(2);
                }
                String msg = getStringAt(settingsLabels[c5]);
                widgets[1].drawString(currentGraphics, msg, cx - 103, rowY, 6, true);
                switch (c5) {
                    case 0: {
                        // String 57 is shown when the flag is set and 58 otherwise. Row 1 uses the
                        // same pair for isNight.
                        String string = getStringAt(active ? 57 : 58);
                        widgets[1].drawString(currentGraphics, string, cx + 95, rowY, 10, true);
                        break;
                    }
                    case 1: {
                        String string2 = getStringAt(isNight ? 57 : 58);
                        widgets[1].drawString(currentGraphics, string2, cx + 95, rowY, 10, true);
                        break;
                    }
                }
            }
            needsRedraw = false;
        }
    }

    private static void runConfirmMenu(int phase) {
        // A next level is offered only in mode 0, only when it is within mapTiles[0], and only
        // when its bit E is set. For example, difficultyIndex[0] = 2 checks level 3. This is
        // recomputed on every call, so all phases agree on the button layout.
        int nextLevel = difficultyIndex[0] + 1;
        boolean noNextLevel;
        if (gameMode == 0 && nextLevel < mapTiles[gameMode].length && hasBitE(nextLevel)) {
            noNextLevel = false;
        } else {
            noNextLevel = true;
        }
        if (phase == 0) {
            // With a next level, a third button is placed first, at index 0, and the other two
            // shift up by one. The checks in phase 1 follow this shift.
            int sides = noNextLevel ? 2 : 3;
            int[] items = noNextLevel ? envelopeTable : cellIndex;
            setSideCount(sides);
            resetSideIndex(0);
            if (noNextLevel) {
                setPanelTitle(15, -1);
            } else {
                setPanelTitle(91, -1);
            }
            setMenu(2, items);
            needsRedraw = true;
            // -1 means no level has been chosen yet. It is set to nextLevel only when the first
            // button is taken.
            pendingAction2 = -1;
            setCursor(1, -1);
        }
        if (phase == 4) {
            resetSideIndex(0);
        }
        if (phase == 5) {
            resetSideIndex(0);
        }
        if (phase == 1) {
            // After a repaint, the side selection goes back to the first button.
            if (repainted) {
                resetSideIndex(0);
                sideRefresh = false;
            }
            if (navigateSideHandle(3, 3, false)) {
                if (buttonResult == (noNextLevel ? 1 : 2)) {
                    confirmPending = false;
                    restartMusic();
                    angleOf(4, menuReturnState);
                    clearLevelBits(4);
                } else if (buttonResult == (noNextLevel ? 0 : 1)) {
                    confirmPending = false;
                    restartMusic();
                    clearLevelBits(40);
                } else if (buttonResult == 0 && !noNextLevel) {
                    pendingAction2 = nextLevel;
                    if (gameMode == 0) {
                        angleOf(8, 40);
                    } else {
                        angleOf(8, 41);
                    }
                    pushHistory(4);
                    needsRedraw = false;
                    return;
                }
            }
        }
        if (phase == 2 && (needsRedraw | repainted)) {
            renderFrame(false);
            drawOptionList(buttonResult, Screen.width >> 1, Screen.height >> 1);
        }
    }

}
