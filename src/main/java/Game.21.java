import javax.microedition.lcdui.Graphics;

public final class Game extends GameCanvas implements SpawnTables, ButtonLayout {

    private static int             lastMenuId;
    static int                     frameTick2;
    private static int             pendingIndex;
    private static boolean         paused2;
    private static boolean         firstFrame;
    private static int             frameCounter;
    private static int             elapsedTime;

    private static int[]           history;
    static int                     frameCounter2;

    private static int             lines;
    private static int             titleColor      = ButtonLayout.LABEL_Y;
    private static int             cursorY         = -1;
    private static int             leftLabel       = -1;
    private static String          label;
    private static Menu            menu;
    private static boolean         musicEnabled;

    private static byte[]          difficultyIndex;
    private static byte[]          stageIndex2;
    static boolean                 cheatEnabled;

    private static ImageOps[]      widgets;
    static ImageOps[]              sprites;
    private static int             cursorY3;
    static boolean                 gameOver2;
    private static int             cursor3;
    private static int             activeIndex;

    /**
     * Draws a triangle clipped to the screen by sliding out-of-bounds vertices along their edges
     * onto the border before filling.
     */
    private static void clipAndFillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        int h = GameConfig.screenHeight;
        int w = GameConfig.screenWidth;
        int minY = Math.min(y1, Math.min(y2, y3)), maxY = Math.max(y1, Math.max(y2, y3));
        if (minY > h || maxY < 0)
            return;
        int minX = Math.min(x1, Math.min(x2, x3)), maxX = Math.max(x1, Math.max(x2, x3));
        if (minX > w || maxX < 0)
            return;

        // Zero cross product means the three points are collinear, so there is no area to fill.
        if ((x2 - x1) * (y3 - y1) == (x3 - x1) * (y2 - y1))
            return;
        // clip horizontally
        int count = 0, xmax = 0;
        if (x1 < 0)
            count |= 1;
        else if (x1 >= w)
            xmax |= 1;
        if (x2 < 0)
            count |= 2;
        else if (x2 >= w)
            xmax |= 2;
        if (x3 < 0)
            count |= 4;
        else if (x3 >= w)
            xmax |= 4;
        // Case 3 moves vertices 1 and 2 toward vertex 3 onto x = 0, e.g. (-10,0) toward (10,20)
        // becomes (0,10). The divisor cannot be zero because one end is below 0 and the other is
        // not.
        switch (count) {
        case 3:
            y1 += (y3 - y1) * (0 - x1) / (x3 - x1);
            y2 += (y3 - y2) * (0 - x2) / (x3 - x2);
            x2 = x1 = 0;
            break;
        case 5:
            y1 += (y2 - y1) * (0 - x1) / (x2 - x1);
            y3 += (y2 - y3) * (0 - x3) / (x2 - x3);
            x3 = x1 = 0;
            break;
        case 6:
            y2 += (y1 - y2) * (0 - x2) / (x1 - x2);
            y3 += (y1 - y3) * (0 - x3) / (x1 - x3);
            x3 = x2 = 0;
            break;
        case 7:
            return;
        }
        // The right edge is clamped to w - 1, the last visible column, not w.
        switch (xmax) {
        case 3:
            y1 += (y3 - y1) * (w - x1 - 1) / (x3 - x1);
            y2 += (y3 - y2) * (w - x2 - 1) / (x3 - x2);
            x1 = x2 = w - 1;
            break;
        case 5:
            y1 += (y2 - y1) * (w - x1 - 1) / (x2 - x1);
            y3 += (y2 - y3) * (w - x3 - 1) / (x2 - x3);
            x1 = x3 = w - 1;
            break;
        case 6:
            y2 += (y1 - y2) * (w - x2 - 1) / (x1 - x2);
            y3 += (y1 - y3) * (w - x3 - 1) / (x1 - x3);
            x2 = x3 = w - 1;
            break;
        case 7:
            return;
        }
        // clip vertically
        count = 0;
        xmax = 0;
        if (y1 < 0)
            count |= 1;
        else if (y1 >= h)
            xmax |= 1;
        if (y2 < 0)
            count |= 2;
        else if (y2 >= h)
            xmax |= 2;
        if (y3 < 0)
            count |= 4;
        else if (y3 >= h)
            xmax |= 4;
        switch (count) {
        case 3:
            x1 += (x3 - x1) * (0 - y1) / (y3 - y1);
            x2 += (x3 - x2) * (0 - y2) / (y3 - y2);
            y2 = y1 = 0;
            break;
        case 5:
            x1 += (x2 - x1) * (0 - y1) / (y2 - y1);
            x3 += (x2 - x3) * (0 - y3) / (y2 - y3);
            y3 = y1 = 0;
            break;
        case 6:
            x2 += (x1 - x2) * (0 - y2) / (y1 - y2);
            x3 += (x1 - x3) * (0 - y3) / (y1 - y3);
            y3 = y2 = 0;
            break;
        case 7:
            return;
        }
        switch (xmax) {
        case 3:
            x1 += (x3 - x1) * (h - y1 - 1) / (y3 - y1);
            x2 += (x3 - x2) * (h - y2 - 1) / (y3 - y2);
            y1 = y2 = h - 1;
            break;
        case 5:
            x1 += (x2 - x1) * (h - y1 - 1) / (y2 - y1);
            x3 += (x2 - x3) * (h - y3 - 1) / (y2 - y3);
            y1 = y3 = h - 1;
            break;
        case 6:
            x2 += (x1 - x2) * (h - y2 - 1) / (y1 - y2);
            x3 += (x1 - x3) * (h - y3 - 1) / (y1 - y3);
            y2 = y3 = h - 1;
            break;
        case 7:
            return;
        }

        GameCanvas.currentGraphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    private static int shadeForDepth(int level, int threshold) {
        return fadeColor(level, threshold, cursorY3);
    }

    // Returns -1 when the distance is within the threshold, otherwise the given color
    private static int fadeColor(int level, int threshold, int color) {
        int depth = level - threshold;
        if (depth <= 10)
            return 0xffffffff;
        if (depth >= 10)
            return color;

        // Channels are read at shifts 8 and 4, and the result is rebuilt the same way.
        int r = color >>> 8 & 0xff, g = color >>> 4 & 0xff, b = color & 0xff;
        int br = 0xff - r, bg = 0xff - g, bb = 0xff - b;

        r += (depth - 10) * br / 190;
        g += (depth - 10) * bg / 190;
        b += (depth - 10) * bb / 190;
        if (r > 0xff)
            r = 0xff;
        if (g > 0xff)
            g = 0xff;
        if (b > 0xff)
            b = 0xff;

        return color & ~0xffffff | r << 8 | g << 4 | b;
    }

    private static boolean isFlagSet(int flags) {
        // Tests bit 7 (0x80) only.
        return (flags & 0x80) != 0;
    }

    Game(Object midlet, Object display) {
        super(midlet, display);
        GameCanvas.mapKey(false, 109, 6);
        GameCanvas.mapKey(false, 114, 7);
        GameCanvas.mapKey(false, 116, 8);
        GameCanvas.mapKey(false, 121, 9);
        GameCanvas.mapKey(false, 102, 10);
        GameCanvas.mapKey(false, 103, 11);
        GameCanvas.mapKey(false, 104, 12);
        GameCanvas.mapKey(false, 118, 13);
        GameCanvas.mapKey(false, 98, 14);
        GameCanvas.mapKey(false, 110, 15);
        GameCanvas.mapKey(false, 117, 16);
        GameCanvas.mapKey(false, 106, 17);

        frameTick2 = 1;
        lastMenuId = -1;
        pendingIndex = -1;
        paused2 = false;
        firstFrame = true;
        frameCounter = 0;
        elapsedTime = 0;

        // Holds 32 entries.
        history = new int[32];
        frameCounter2 = 0;
        appendStateAnimatorInternal(1);

        cursor3 = 0;
        activeIndex = 1;

        // Two slots make index 0 and activeIndex (1) valid for the calls below.
        ImageOps.allocateSlots(2);

        ImageOps.setSlotState(0, 100);
        ImageOps.setSlotState(activeIndex, 120);
    }

    // Moves every item of the slot to its packed (x << 10 | y) position, then resets the slot
    private static void refreshSlot(final int slot, final int state) {
        // Packed holds x in the bits above 10 and y in the low 10 bits, e.g. 3 << 10 | 200 = 3272
        // gives (3, 200). Negative entries and null items are skipped.
        for (int s = 0; s < ImageOps.slotPositions[slot].length; ++s) {
            short packed = ImageOps.slotPositions[slot][s];
            if (packed < 0 || ImageOps.slotItems[slot][s] == null)
                continue;
            ImageOps.slotItems[slot][s].setPosition(packed >> 10, packed & 0x3ff);
        }
        ImageOps.resetSlot(slot);
        ImageOps.setSlotState(slot, state);
    }

    final void render() {
        try {
            // On entry to a state, input is cleared unless the state is 42, and the counters
            // restart so they measure time in this state. Event 0 runs before the first event 1.
            if (firstFrame) {
                if (frameTick2 != 42)
                    GameCanvas.clearKeys();
                firstFrame = false;
                frameCounter = 0;
                elapsedTime = 0;
                handleEvent2(0);
            }
            handleEvent2(1);

            final int w = GameConfig.screenWidth;
            final int h = GameConfig.screenHeight;
            // Resets the clip to the full screen, so drawing in event 2 is never limited by an
            // earlier clip.
            GameCanvas.setClipRect(GameCanvas.currentGraphics, 0, 0, w, h);

            handleEvent2(2);
            // Event 3 must run before frameTick2 changes so the outgoing state handles it. The old
            // state is kept in lastMenuId, and firstFrame makes the next frame run entry for the
            // new one.
            if (paused2) {
                handleEvent2(3);
                paused2 = false;
                firstFrame = true;
                lastMenuId = frameTick2;
                frameTick2 = pendingIndex;
                pendingIndex = -1;
            }

            final Graphics g = GameCanvas.currentGraphics;

            // A label index of -1 turns that corner label off. A null label text is skipped.
            if (leftLabel >= 0) {
                String s;
                if ((s = getLabel(leftLabel)) != null) {
                    widgets[2].setStyle(1);
                    widgets[2].drawText(g, s, 2, titleColor, 36, true);
                }
                if (leftLabel == 4 && !gameOver2)
                    sprites[5].drawFrame(g, 0, 2, GameConfig.screenHeight, 0x00, 0x00, 0x00);
            }

            String s;
            if (cursorY >= 0 && (s = getLabel(cursorY)) != null) {
                widgets[2].setStyle(1);
                widgets[2].drawText(g, s, GameConfig.screenWidth - 2, titleColor, 36 + 4, true);
            }

            ++frameCounter;
            elapsedTime += GameCanvas.elapsedMs;

            if (musicEnabled) {
                AppState.resume();
            } else {
                if (menu != null) {
                    menu.startThread();
                }
            }

            // The black box is painted first so the white text stays readable over the scene.
            if (cheatEnabled) {
                GameCanvas.currentGraphics.setColor(0);
                GameCanvas.currentGraphics.fillRect(140, 0, 100, 20);
                GameCanvas.currentGraphics.setColor(16777215);
                GameCanvas.currentGraphics.drawString("LS: " + lines, 140, 0 + 2, 0);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
