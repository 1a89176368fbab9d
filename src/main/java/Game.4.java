import javax.microedition.lcdui.Image;

public final class Game extends GameCanvas implements SpawnTables, ButtonLayout
{
    static int gameMode;
    private static short[] recordSelection;
    private static int cursor2;
    private static int[] timeRecords;
    private static int[] scoreRecords;
    private static int[] countRecords;
    private static int slideInX;
    private static int frameCount2;
    private static boolean busy;
    private static int pendingAction;
    private static int blinkPhase;
    private static int idleTicks;
    private static String label;
    private static String[] headings;
    private static int[][] levelData2;
    static final int TICK_RATE;
    private static int clipWidth;
    private static int clipHeight;
    private static int boardHeight;
    static final int centerX;
    private static int footerY;
    private static byte[] difficultyBytes;
    static int resultKind;
    static boolean cheatEnabled;
    private static StringBuffer textBuffer;
    private static Image[] images;
    private static ImageOps[] widgets;
    static ImageOps[] sprites;
    private static boolean needsRedraw;
    private static boolean menuActive2;

    private static void drawMenuPause(int itemCount, int[] textIds) {
        boolean renderAlways = needsRedraw | GameCanvas.repainted;
        // The blink advances on every call, even when nothing is redrawn.
        advanceBlink(timeLimitScaled(GameCanvas.elapsedMs));

        if (renderAlways) {
            if (sprites[1] != null) {
                sprites[1].reset();
                clearButton(1);
            }

            sprites[4].drawFrame(GameCanvas.currentGraphics, 0, 0, 0, 0, 0, 0);
            sprites[4].drawFrame(GameCanvas.currentGraphics, 1, 0, 0, 0, 0, 0);
            sprites[7].drawFrame(GameCanvas.currentGraphics, 0, centerX, boardHeight - 32, 0, 0, 0);

            drawMessage();

            sprites[7].drawFrame(GameCanvas.currentGraphics, 6, centerX, footerY, 0, 0, 0);
            // Left edge of the 176 px wide column. The shift binds after the minus, so a 240 px
            // screen gives 32.
            int left = GameConfig.screenWidth - 176 >> 1;
            if (cheatEnabled) {
                widgets[2].drawLabel(GameCanvas.currentGraphics, "CHEAT ENABLED", 0, 0, 20, true);
            }

            // In mode 6 the two optional entries are hidden while unavailable
            int visibleCount = itemCount;
            boolean easy1;
            if (!(easy1 = Unlocks.isOptionOneUnlocked()) && gameMode == 6) {
                visibleCount--;
            }
            boolean easy2;
            if (!(easy2 = Unlocks.isOptionTwoUnlocked()) && gameMode == 6) {
                visibleCount--;
            }

            // Centres the visible rows in 220 px at 25 px each, e.g. 4 rows give y = (220 - 100) /
            // 2 = 60.
            int y = 0 + (220 - visibleCount * 25) / 2;

            // While not busy, entries after the sliding one are not drawn yet. Each arrival lowers
            // pendingAction and reveals one more. While busy, all rows are drawn.
            for (int i = 0; i < itemCount - (busy ? 0 : pendingAction - 1); i++) {
                int menuFlag = 1 << i;
                if (0 != 0) {
                    widgets[1].setFrame(3);
                } else {
                    widgets[1].setFrame(1);
                }

                if (i == 1 && gameMode == 6) {
                    if (!easy1) {
                        // A hidden entry that is due to slide in passes its turn to the next one,
                        // otherwise the slide would wait on a row that is never drawn. The
                        // continue also skips y += 25, so hidden rows take no space.
                        if (i == itemCount - pendingAction) {
                            pendingAction--;
                        }
                        continue;
                    }
                    widgets[1].setFrame(3);
                }
                if (i == 2 && gameMode == 6) {
                    if (!easy2) {
                        if (i == itemCount - pendingAction) {
                            pendingAction--;
                        }
                        continue;
                    }
                    widgets[1].setFrame(3);
                }

                int textShift = -5;
                int selected = 0;
                if (i == cursor2) {
                    widgets[1].setFrame(2 - (blinkPhase & 1));
                    textShift = 5;
                    selected = 1;
                }
                int slideX = busy ? frameCount2 + left - 15 : slideInX;
                int restX = busy ? -250 : left - 15;
                String text;
                int length;
                String shown;
                int scroll;
                // Long entries are shortened, and the selected one scrolls its full text
                if ((length = (text = GameCanvas.getText(textIds[i])).length()) > 16) {
                    // 14 characters plus the ellipsis give 17 characters.
                    shown = new StringBuffer().append(text.substring(0, 14)).append("...").toString();
                    // Each frame moves long text 5 px left. Once the selected text has moved
                    // length * 10 px (200 px for 20 characters), it restarts at 176 - 3 * 5 = 161.
                    scroll = idleTicks -= 5;
                    if (selected != 0 && scroll <= -length * 10) {
                        idleTicks = 176 - textShift * 3;
                    }
                } else {
                    shown = text;
                    scroll = 0;
                }
                if (!busy) {
                    // The entry at index itemCount - pendingAction is the one sliding in. Math.max
                    // stops it at restX so it never overshoots its row. The cursor row's marker
                    // sits 9 px further right.
                    sprites[8].drawFrame(GameCanvas.currentGraphics, 0, 35 + (i == itemCount - pendingAction ? Math.max(slideX, restX) : restX) + (i == cursor2 ? 9 : 0), y + 12, 0, 0, 0);
                    if (selected != 0) {
                        if (length > 16) {
                            // Keeps scrolling text inside the 176 px column. The full clip is
                            // restored right after, before anything else is drawn.
                            GameCanvas.currentGraphics.setClip(50, y, 176, widgets[0].getHeight() + 12);
                        }
                        widgets[1].drawLabel(GameCanvas.currentGraphics, text, (i == itemCount - pendingAction ? Math.max(slideX, restX) : restX) + textShift + scroll, y + 11, 20, true);
                        GameCanvas.currentGraphics.setClip(0, 0, clipWidth, clipHeight);

                        if (textIds[i] == 197 && isBlinkOn() && isBadgeVisible()) {
                            Image image = images[3];
                            GameCanvas.drawImage(GameCanvas.currentGraphics, image, (i == itemCount - pendingAction ? Math.max(slideX, restX) : restX) + textShift + scroll + 180, y + 11, 20);
                        }
                    } else {
                        widgets[1].drawLabel(GameCanvas.currentGraphics, shown, (i == itemCount - pendingAction ? Math.max(slideX, restX) : restX) + textShift, y + 11, 20, true);

                        if (textIds[i] == 197 && isBlinkOn() && isBadgeVisible()) {
                            Image image = images[3];
                            GameCanvas.drawImage(GameCanvas.currentGraphics, image, (i == itemCount - pendingAction ? Math.max(slideX, restX) : restX) + textShift + scroll + 180, y + 11, 20);
                        }
                    }
                    // the sliding entry has arrived: start the next one
                    if (slideX <= restX && pendingAction > 1) {
                        // The next entry starts from the right screen edge.
                        slideInX = GameConfig.screenWidth;
                        pendingAction = Math.max(1, pendingAction - 1);
                    }

                    if (easy1 && i == 1 && gameMode == 6 && pendingAction == 1 && menuActive2 && isBlinkOn()) {
                        GameCanvas.currentGraphics.drawImage(images[3], 245, y + 12, 20);
                    }
                } else {
                    int x;
                    if (i == itemCount - pendingAction) {
                        x = Math.max(slideX, restX);
                    } else if (i > itemCount - pendingAction) {
                        x = left - 15;
                    } else {
                        x = restX;
                    }
                    if (blinkPhase != 0) {
                        x = Math.max(slideX, restX);
                    }

                    sprites[8].drawFrame(GameCanvas.currentGraphics, 0, x + 35 + (i == cursor2 ? 9 : 0), y + 12, 0, 0, 0);
                    widgets[1].drawLabel(GameCanvas.currentGraphics, shown, x + textShift, y + 11, 20, true);

                    // While busy, rows leave to the left. After 250 px the next row starts from
                    // frameCount2 = 0.
                    if (frameCount2 <= -250 && pendingAction > 1) {
                        frameCount2 = 0;
                        pendingAction = Math.max(1, pendingAction - 1);
                    }
                }
                y += 25;
            }
        }
    }

    private static void updateResultHeadings() {
        // Allocated once and reused on later calls.
        if (headings == null) {
            headings = new String[2];
        }
        switch (resultKind) {
            case 1:
                // Time records hold three ints per entry and only the first is shown, e.g.
                // selection 2 reads index 6. The result is read back from textBuffer, so
                // formatting must come first.
                formatValue(timeRecords[recordSelection[0] * 3], true, true, false);
                headings[0] = GameCanvas.getText(174);
                headings[1] = textBuffer.toString();
                return;
            case 4:
                formatValue(scoreRecords[recordSelection[0]], true, true, false);
                headings[0] = GameCanvas.getText(174);
                headings[1] = textBuffer.toString();
                return;
            case 5:
                {
                    // The group separator is the first character of text 176. An empty text would
                    // throw here.
                    char separator = GameCanvas.getText(176).toCharArray()[0];
                    formatGrouped(countRecords[recordSelection[0]], separator, false);
                    headings[0] = GameCanvas.getText(175);
                    headings[1] = textBuffer.toString();
                    return;
                }
            default:
                // Other kinds show the difficulty name (texts from 151 on) and an empty second
                // line.
                headings[0] = GameCanvas.getText(151 + difficultyBytes[0]);
                headings[1] = "";
                return;
        }
    }
}
