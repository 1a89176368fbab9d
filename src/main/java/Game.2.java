import javax.microedition.lcdui.Graphics;

public final class Game extends GameCanvas implements SpawnTables, ButtonLayout {

    private static boolean introDone = false;
    private static int cursorY = -1;
    private static int bottomHintIndex = -1;
    private static String[] labels;
    private static short[] cellCosts;
    private static int cursor2;
    private static int optionCount;
    private static int buttonResult;
    private static int sideCount;
    private static int[] choiceValues;
    private static int[] bestScores;
    private static int[] bestScores2;
    private static int characterIndex;
    private static boolean active;
    private static boolean paused3 = false;
    static int selectedIndex2 = -1;
    private static int scrollX;
    private static int fixedX;
    private static boolean busy;
    private static String message;
    private static int[][] gridData;
    private static int[] auxValues;
    private static int listY;
    private static int[] hudData;
    private static MusicPlayer menu;
    private static boolean musicEnabled;
    private static int cardId;
    private static int[] currentOptions;
    private static AppState menuRenderer;
    private static boolean menuActive;
    private static boolean showOverlay;
    private static int[] effectData;
    private static int bitsD;
    private static int bestTime;
    private static int bitsF;
    private static int bonusPoints;
    private static int flagsB;
    private static int[] bestTimes;
    static int[] cardMasks;
    private static int extraFlags;
    private static byte[] stageData;
    static int gameMode;
    private static int difficulty2;
    private static int cpuLevel;
    private static ImageOps[] widgets;
    static ImageOps[] sprites;
    private static boolean needsRedraw;
    static Player player;
    private static boolean[] doneFlags;
    private static int[] counters;
    private static boolean[] loadedFlags;
    private static boolean[] stateFlags;
    static boolean gameOver2;
    private static boolean menuActive2;
    private static boolean progressFlag;
    private static int activeIndex;

    public final void pause() {
        // Pause runs once until resume. The latch is set first, so a repeated pause returns at
        // once. It saves the playing track, or -1, for resume.
        if (keyLatch) {
            return;
        }
        keyLatch = true;
        try {
            if (canPlayMusic(0)) {
                currentSlot = getCurrentTrack();
            } else {
                currentSlot = -1;
            }
            handleEvent2(5);
            restartMusic();
            AppState.releaseAll(0);
        } catch (Exception e) {
        }
        super.pause();
    }

    public final void resume() {
        if (!keyLatch) {
            return;
        }
        try {
            // Music resumes only for tracks 0..7 and not while frameTick2 is 42. Exceptions are
            // swallowed, so the latch reset and super.resume always run.
            if (frameTick2 != 42 && isValidTrack(currentSlot)) {
                int track = currentSlot;
                boolean loop = false;
                int slot = track;
                int extra = 0;
                playTrack(0, slot, loop, 0);
            }
            handleEvent2(4);
        } catch (Exception e) {
        }
        keyLatch = false;
        super.resume();
    }

    private static boolean keyLatch = false;
    private static int currentSlot = -1;
    static final int MAX_LEVELS=32;
    private static int[] history;
    static int frameCounter2;
    private static int flags;
    private static int lastKey2;
    private static int pendingAction;

    private static void pushHistory(int value) {
        // When all 32 slots are full, the value is dropped and nothing is selected.
        if (frameCounter2 < MAX_LEVELS) {
            setPendingIndex(value);
            history[frameCounter2++] = value;
        }
    }

    private static void popHistory() {
        if (frameCounter2 > 0) {
            // Drops the top entry and selects the one now on top. With frameCounter2 at 3 it
            // becomes 2 and history[1] is selected.
            setPendingIndex(history[--frameCounter2 - 1]);
        }
    }

    /**
     * Cuts the history back to an earlier occurrence of value and selects it, or pushes value when
     * there is none. Only entries below the top are searched, so a value equal to the top is
     * pushed again. With history A,B,C and value B, frameCounter2 is set to 3, then the pop leaves
     * A,B and selects B.
     */
    private static void clearLevelBits(int value) {
        int count = frameCounter2;
        boolean found = false;
        for (int i = count; i > 1; i--) {
            if (value == history[i - 2]) {
                found = true;
                frameCounter2 = i;
                break;
            }
        }
        if (found) {
            popHistory();
            return;
        }
        pushHistory(value);
    }

    /**
     * Entries are numbered from 1. Zero, negatives and values above MAX_LEVELS return 0.
     */
    static int getHistoryEntry(int index) {
        if (index > MAX_LEVELS || index <= 0) {
            return 0;
        }
        return history[index - 1];
    }

    private static void angleOf(int newFlags, int newKey) {
        flags = newFlags;
        lastKey2 = newKey;
    }

    private static int mapFlagsToKey(int value) {
        // Bit 1 takes priority over bit 2, and bit 2 over bit 3. Bits 1 and 3 both give
        // SONIC_DOWN_KEY, bit 2 gives SONIC_UP_KEY, and no bit gives 0.
        if ((value & 2) != 0) {
            return SONIC_DOWN_KEY;
        }
        if ((value & 4) != 0) {
            return SONIC_UP_KEY;
        }
        if ((value & 8) != 0) {
            return SONIC_DOWN_KEY;
        }
        return 0;
    }

    /**
     * Loads the sprite data for kind. Only kind 3 animates the frames set in mask, lowest bit
     * first, or frame 0 when mask is 0, and is then rebuilt.
     */
    private static ImageOps createTintedSprite(int kind, int mask, int alpha, boolean addFlag, boolean blinkFlag) {
        boolean blink = blinkFlag;
        boolean add = addFlag;
        int alphaValue = 255;
        int bits = mask;
        int spriteKind = kind;
        int useTint = 0;
        int finishFlag = 0;
        if (spriteKind == 3) {
            useTint = 1;
            finishFlag = 1;
        }
        ImageOps sprite;
        (sprite = new ImageOps()).load(GameCanvas.readBytes(spriteKind), 0);
        for (int bit = 0; bits >> bit != 0; bit++) {
            if ((bits >> bit & 1) != 0) {
                if (alphaValue != 255) {
                    int[] row = sprite.pixelRows[bit];
                    for (int j = 0; j < row.length; j++) {
                        if (row[j] != 16253176) {
                            row[j] &= 16777215;
                            row[j] |= alphaValue << 24;
                        }
                    }
                }
                if (useTint != 0) {
                    sprite.playAnimation(bit, 0, -1, -1);
                }
            }
        }
        if (bits == 0 && useTint != 0) {
            sprite.playAnimation(0, 0, -1, -1);
        }
        if (useTint != 0 && finishFlag != 0) {
            sprite.rebuild();
        }
        return sprite;
    }

    private static void initResources() {
        try {
            GameCanvas.loadStringTable("/0");
            AppState.initialize(23);
            AppState.resetVolume(100);
        } catch (Exception e) {
        }
    }

    private static void setStateFlags(int index, boolean first, boolean second) {
        // Four slots per index: slot 0 marks the index as set, slots 1 and 2 take the flags, and
        // slot 3 is left alone.
        stateFlags[index << 2] = true;
        stateFlags[(index << 2) + 1] = first;
        stateFlags[(index << 2) + 2] = second;
    }

    private static void markDirty(int index) {
        if (index < 0) {
            return;
        }
        doneFlags[index] = true;
    }

    private static void markDirtyWithFlags(int i, int index, boolean first, boolean second) {
        if (i < 0) {
            return;
        }
        doneFlags[i] = true;
        // A counter of 1 means frame mask bit 0 with no animate or rebuild bit, so flushDirty only
        // sets the frame.
        counters[i] = 1;
    }

    // Low 16 bits: frame mask; bit 16: animate; bit 17: rebuild afterwards.
    private static void flushDirty(int index) {
        if (index < 0) {
            return;
        }
        ImageOps sprite = sprites[index];
        int flagsValue;
        // With counters 0x30005, frames 0 and 2 animate and the sprite is rebuilt. Without bit 16,
        // no frame plays whatever the mask.
        int isOn = ((flagsValue = counters[index]) & 65536) != 0 ? 1 : 0;
        int isEnd = (flagsValue & 131072) != 0 ? 1 : 0;
        int mask = flagsValue & '\uffff';
        for (int bit = 0; mask >> bit != 0; bit++) {
            if ((mask >> bit & 1) != 0 && isOn != 0) {
                sprite.playAnimation(bit, 0, -1, -1);
            }
        }
        if (mask == 0 && isOn != 0) {
            sprite.playAnimation(0, 0, -1, -1);
        }
        if (isOn != 0 && isEnd != 0) {
            if (sprite.frameIndex == activeIndex) {
                sprite.setFrame(-1);
            }
            sprite.rebuild();
        } else if (index != 9 && index != 10 && index != 37 && index != 39 && index != 41 && index != 45 && index != 43 && index != 47) {
            sprite.setFrame(activeIndex);
        }
    }

    private static ImageOps createButton(int kind, boolean visible, int unusedA, int unusedB) {
        ImageOps sprite;
        (sprite = new ImageOps()).load(GameCanvas.readBytes(kind), 0);
        // The frame is set only before introDone, and never for the listed kinds.
        if (kind != 9 && kind != 10 && kind != 37 && kind != 39 && kind != 41 && kind != 45 && kind != 43 && kind != 47 && !introDone) {
            sprite.setFrame(activeIndex);
        }
        return sprite;
    }

    private static int frameCount2;
    private static int idleTicks;

    static boolean isNight;

    private static void setButton(int index, boolean visible) {
        sprites[index] = createButton(index, visible, 0, -1);
    }

    private static void clearButton(int index) {
        if (index < 0) {
            return;
        }
        sprites[index] = null;
    }

    private static void setCursor(int bottomHint, int cursor) {
        bottomHintIndex = bottomHint;
        cursorY = cursor;
    }

    private static String getLabel(int index) {
        // Only indexes 0..3 have labels; any other index gives null.
        if (index < 4 && index > -1) {
            return labels[index];
        }
        return null;
    }

    /**
     * Reuses the 32-entry value array, zeroing it, and resets the cursor and scroll for a new menu
     * of count options.
     */
    private static void resetOptions(int count) {
        if (cellCosts == null) {
            cellCosts = new short[32];
        } else {
            for (int i = 0; i < 32; i++) {
                cellCosts[i]=0;
            }
        }
        pendingAction = count;
        cursor2 = 0;
        optionCount = count;
        fixedX = GameConfig.screenWidth;
        frameCount2 = 0;
        busy = false;
    }

    private static void setOptionIndex(int index) {
        // An index at or past optionCount wraps: with 5 options, 7 becomes 2. With no options the
        // index is kept.
        if (index >= optionCount && optionCount != 0) {
            index %= optionCount;
        }
        cursor2 = index;
    }

    private static boolean findAngle(int unused, int modes, int options) {
        return handleNavigation(1, -1, modes, options, false, false);
    }

    private static boolean navigateWrap(int valueCount, int modes, int options, boolean swapAxes) {
        return handleNavigation(valueCount, -1, modes, options, swapAxes, false);
    }

    private static boolean navigateAll(int unused, int ignoredModes, int options, boolean ignoredSwap, boolean extra, boolean ignoredFlag) {
        return handleNavigation(1, -1, 7, options, false, extra);
    }

    // modes: bit 0 moves the cursor or cycles values, bit 1 accepts, bit 2 goes back.
    private static boolean handleNavigation(int valueCount, int enabledMask, int modes, int options, boolean swapAxes, boolean extra) {
        int key = GameCanvas.findReleasedKey();
        // Keys 1/8 and 2/14 act as 3 and 4, and keys 3/10 and 4/12 act as 1 and 2, so the cursor
        // pair and the value pair trade roles.
        if (swapAxes) {
            switch (key) {
                case 1:
                case 8:
                    key = 3;
                    break;
                case 2:
                case 14:
                    key = 4;
                    break;
                case 3:
                case 10:
                    key = 1;
                    break;
                case 4:
                case 12:
                    key = 2;
                    break;
            }
        }
        // While an accept key (18, 5 or 11) is held, cursor and value keys are ignored.
        int held = !GameCanvas.isKeyHeld(18) && !GameCanvas.isKeyHeld(5) && !GameCanvas.isKeyHeld(11) ? 0 : 1;
        int changed = 0;
        if ((modes & 1) != 0) {
            if (held == 0 && (key == 1 || key == 8)) {
                int previous = cursor2;
                // Steps over options whose bit in enabledMask is clear; -1 enables all. The walk
                // stops after a full loop when no other option is enabled. With 4 options, moving
                // back from 0 gives (0 - 1 + 4) % 4 = 3.
                do {
                    cursor2 = (cursor2 - 1 + optionCount) % optionCount;
                } while ((enabledMask & 1 << cursor2) == 0 && cursor2 != previous);
                if (previous != cursor2) {
                    changed = 1;
                }
            } else if (held == 0 && (key == 2 || key == 14)) {
                if (optionCount > 1) {
                    int previous = cursor2;
                    do {
                        cursor2 = (cursor2 + 1) % optionCount;
                    } while ((enabledMask & 1 << cursor2) == 0 && cursor2 != previous);
                    if (previous != cursor2) {
                        changed = 1;
                    }
                }
            } else if (held == 0 && (key == 3 || key == 10)) {
                if (valueCount > 1) {
                    // Values cycle in 0..valueCount-1. With valueCount 3, decreasing 0 gives 2.
                    cellCosts[cursor2] = (short) ((cellCosts[cursor2] - 1 + valueCount) % valueCount);
                    changed = 1;
                }
            } else if (held == 0 && (key == 4 || key == 12)) {
                if (valueCount > 1) {
                    cellCosts[cursor2] = (short) ((cellCosts[cursor2] + 1) % valueCount);
                    changed = 1;
                }
            }
            if (changed!=0) {
                needsRedraw = true;
                scrollX = GameConfig.screenWidth;
                idleTicks = 0;
                listY = 50;
            }
        }
        if ((modes & 2) != 0 && (key == 18 || key == 5 || key == 11)) {
            // Entry at option 1 of 5 or option 2 of 6 while frameTick2 is 33. Active is flipped
            // before playing because playTrack ignores calls while inactive. So the confirmation
            // sound plays only when switching on, and switching off stops music first. It returns
            // false so the caller does not treat the toggle as a selection.
            if (frameTick2 == 33 && (currentOptions.length == 5 && cursor2 == 1 || currentOptions.length == 6 && cursor2 == 2)) {
                needsRedraw = true;
                boolean enabled = !active;
                boolean toggled = enabled;
                active = enabled;
                if (!enabled) {
                    restartMusic();
                } else {
                    playTrack(0, 20, false, 15);
                }
                return false;
            }
            // The accept sound is skipped when options bit 1 is clear, when frameTick2 is 30 or
            // 34, or when paused3 is set with frameTick2 33 on option 0.
            if ((options & 2) != 0 && frameTick2 != 30 && frameTick2 != 34 && (!paused3 || frameTick2 != 33 || cursor2 != 0)) {
                playTrack(0, 20, false, 15);
            }
            idleTicks = 0;
            return true;
        }
        // Key 19 returns to the previous history entry, and the method still returns false.
        if ((modes & 4) != 0 && key == 19) {
            popHistory();
            idleTicks = 0;
        }
        return false;
    }

    private static void setSideCount(int count) {
        buttonResult = 0;
        sideCount = count;
    }

    private static void setMenu(int id, int[] options) {
        cardId = id;
        currentOptions = options;
    }

    private static void resetSideIndex(int unused) {
        buttonResult = 0;
        needsRedraw = true;
    }

    private static boolean navigateSide(int modes, int options) {
        return navigateSideHandle(modes, options, false);
    }

    private static boolean navigateSideHandle(int modes, int options, boolean unused) {
        int key = GameCanvas.findReleasedKey();
        int held = !GameCanvas.isKeyHeld(18) && !GameCanvas.isKeyHeld(5) && !GameCanvas.isKeyHeld(11) ? 0 : 1;
        int changed = 0;
        if ((modes & 1) != 0) {
            if (held == 0 && (key == 1 || key == 8)) {
                // Side selection wraps without an enabled mask. With a single side the selection
                // never moves.
                if (sideCount > 1) {
                    buttonResult = (buttonResult - 1 + sideCount) % sideCount;
                    changed = 1;
                }
            } else if (held == 0 && (key == 2 || key == 14)) {
                if (sideCount > 1) {
                    buttonResult = (buttonResult + 1) % sideCount;
                    changed = 1;
                }
            }
            if (changed!=0) {
                needsRedraw = true;
            }
        }
        if ((modes & 2) != 0 && (key == 18 || key == 5 || key == 11)) {
            if ((options & 2) != 0) {
                if (frameTick2 != 30 && frameTick2 != 34) {
                    playTrack(0, 20, false, 0);
                }
                // With options bit 1 set, the calling thread also sleeps 200 ms, whether or not
                // the sound played.
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException e) {
                    InterruptedException e2 = e;
                    e.printStackTrace();
                }
            }
            return true;
        }
        if ((modes & 4) != 0 && key == 19) {
            popHistory();
        }
        return false;
    }

    private static void saveModeRecords() {
        if (bestScores == null) {
            return;
        }
        byte[] data;
        (data = new byte[(bestScores.length << 2) + (bestScores2.length << 2) + 1])[0] = (byte) (bestScores.length + bestScores2.length);
        for (int i = 0; i < bestScores.length; i++) {
            writeInt(data, 1 + (i << 2), bestScores[i]);
        }
        for (int i = 0; i < bestScores2.length; i++) {
            writeInt(data, 1 + (i << 2) + (bestScores.length << 2), bestScores2[i]);
        }
        GameCanvas.writeRecords("Sonic_Racing_Mode_Record", data);
    }

    private static void saveTimeAttack() {
        if (choiceValues == null) {
            return;
        }
        byte[] data;
        (data = new byte[(choiceValues.length << 2) + 1])[0] = (byte) choiceValues.length;
        for (int i = 0; i < choiceValues.length; i++) {
            writeInt(data, 1 + (i << 2), choiceValues[i]);
        }
        GameCanvas.writeRecords("Sonic_Racing_Time_Attack", data);
    }

    private static void saveProgress() {
        byte[] data;
        (data = new byte[SaveLayout.size])[0] = (byte) SaveLayout.size;
        data[1] = (byte) characterIndex;
        writeInt(data, 2, bitsD);
        writeInt(data, 6, bestTime);
        writeInt(data, 10, bitsF);
        data[14] = (byte) difficulty2;
        data[15] = (byte) cpuLevel;
        writeInt(data, 16, bonusPoints);
        data[17] = (byte) (progressFlag ? 1 : 0);
        writeInt(data, 19, flagsB);
        for (int i = 0; i < 6; i++) {
            writeInt(data, 23 + (i << 2), bestTimes[i]);
        }
        for (int i = 0; i < cardMasks.length; i++) {
            writeInt(data, 47 + (i << 2), cardMasks[i]);
        }
        writeInt(data, SaveLayout.extraOffset, extraFlags);
        data[SaveLayout.nightOffset] = (byte) (isNight ? 1 : 0);
        GameCanvas.writeRecords("Sonic_Racing", data);
    }

    // Little-endian 32-bit write.
    private static void writeInt(byte[] data, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            data[offset + i] = (byte) value;
            value >>= 8;
        }
    }

    private static int readInt(byte[] data, int offset) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            // Masking with 255 stops sign extension: bytes FF 00 00 00 give 255, not -1. The byte
            // order matches writeInt.
            value += (data[offset + i] & 255) << i * 8;
        }
        return value;
    }

    static final int SONIC_MUSIC=20;

    static final int SONIC_UP_KEY=18;
    static final int SONIC_DOWN_KEY=40;

    /**
     * Returns false whenever active is off or the check throws.
     */
    static boolean canPlayMusic(int unused) {
        if (active) {
            try {
                if (musicEnabled) {
                    return AppState.isReady(0);
                }
                return MusicPlayer.isPlaying();
            } catch (Exception e) {
            }
            return false;
        }
        return false;
    }

    private static boolean isValidTrack(int track) {
        // Rejects -1 and tracks above 7.
        if (track == -1) {
            return false;
        }
        if (track <= 7) {
            return true;
        }
        return false;
    }

    private static void playSound(int unused, int track, boolean queue) {
        playTrack(0, track, queue, 0);
    }

    static void playTrack(int channel, int track, boolean queue, int volume) {
        // Nothing plays while active is off, for a negative track, or when the track's loadedFlags
        // entry is false.
        if (active) {

            if (track < 0) {
                return;
            }

            try {
                if (!loadedFlags[track]) {
                    return;
                }
                if (musicEnabled) {
                    boolean isReady;
                    // While AppState.isReady reports true for the channel, tracks above 7 are
                    // skipped.
                    if ((isReady = AppState.isReady(channel)) && !isValidTrack(track) && track != -1) {
                        return;
                    }
                    // Tracks above 7 always play at volume 7, overriding the argument.
                    if (track > 7) {
                        volume = 7;
                    }
                    if (track == 4) {
                        AppState.playSound(channel, track, 3, 100, volume);
                    } else {
                        AppState.playSound(channel, track, 1, 100, volume);
                    }
                    // Stored so that getCurrentTrack can report the track on this path.
                    selectedIndex2 = track;
                    return;
                }
                if (menu == null) {
                    return;
                }
                // A track above 7 does not interrupt one already playing. The menu player exists
                // only after getCurrentTrack has created it.
                if (MusicPlayer.isPlaying() && !isValidTrack(track)) {
                    return;
                }
                menu.queuePlay(track, queue ? 1 : 0, true);
            } catch (Exception e) {
                Exception e2 = e;
                e.printStackTrace();
            }
        }
    }

    private static void stopMusic(int unused) {
        try {
            if (musicEnabled) {
                // Cleared so that getCurrentTrack reports -1 on this path.
                selectedIndex2 = -1;
                AppState.stopSound(0);
                return;
            }
            if (menu != null) {
                menu.queueStop();
            }
        } catch (Exception e) {
        }
    }

    static void restartMusic() {
        // This first call matters for its side effect: while active without musicEnabled it
        // creates the MusicPlayer, so the menu != null branch below can stop it. On the
        // musicEnabled path, track SONIC_MUSIC (20) is left playing.
        getCurrentTrack();
        if (musicEnabled) {
            if (getCurrentTrack() != SONIC_MUSIC) {
                stopMusic(0);
            }
        } else if (menu != null) {
            menu.queueStop();
        }
    }

    static int getCurrentTrack() {
        // Returns -1 while inactive. On the MusicPlayer path, the player is created on the first
        // call.
        if (active) {
            if (musicEnabled) {
                return selectedIndex2;
            }
            if (menu == null) {
                menu = new MusicPlayer(23, false);
            }
            return menu.currentSound;
        }
        return -1;
    }

    private static void render2() {
        renderFrame(false);
        drawWeather();
        // The HUD is drawn only while gameOver2 is false, with the extra HUD added for MODE_VS.
        if (!gameOver2) {
            drawHud3();
            if (gameMode == MODE_VS) {
                drawHud();
            }
        }
        if (gameOver2) {
            if (showOverlay && isBlinkOn()) {
                widgets[2].setPhase(0);
                widgets[2].drawText(GameCanvas.currentGraphics, GameCanvas.getStringAt(50), GameConfig.screenWidth >> 1, GameConfig.screenHeight - 14, 3, true);
            }
            // Stage types 0 and 5 place sprite 14 by player.distance. The other types need
            // menuActive and either offset the sprite by 14 or pin it at 13.
            switch (stageData[0]) {
                case 0:
                case 5:
                    menuRenderer.playFrame();
                    if (showOverlay) {
                        sprites[14].drawFrame(GameCanvas.currentGraphics, player.distance, HudLayout.topY, HudLayout.bottomY, 0, 0, 0);
                    }
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    if (menuActive) {
                        if (menuActive2) {
                            menuRenderer.playFrame();
                            if (showOverlay) {
                                sprites[14].drawFrame(GameCanvas.currentGraphics, 14 + player.distance, HudLayout.topY, HudLayout.bottomY, 0, 0, 0);
                            }
                        } else {
                            menuRenderer.playFrame();
                            sprites[14].drawFrame(GameCanvas.currentGraphics, 13, HudLayout.topY, HudLayout.bottomY, 0, 0, 0);
                        }
                    }
                    break;
            }
        }
        drawFps();
    }

    static int frameTick2 = 0;
    private static boolean paused;
    public static final int MODE_VS=6;


}
