public final class Game extends GameCanvas implements SpawnTables, GameConstants {

    static int frameTick2;

    private static boolean flagA;

    private static boolean flagB;

    private static boolean flagC = false;

    static int cellCount;

    static short[] savedState;

    private static int[] choiceValues;

    private static int curCursor;

    private static int[][] difficultyProfiles;

    private static String nextLabel;

    private static String tipText;

    private static int[] accelTable;

    private static int[] speedTable;

    private static int[] jumpTable;

    private static int[] gravityTable;

    private static int[] cellTable;

    private static int[] unlockedFlags;

    private static boolean fillFlag;

    private static int menuIndex;

    private static int[] poolB;

    private static int[] actorFlags;

    private static int[] rankTable;

    private static int[] scoreTable;

    private static int[] bonusTable;

    private static int[] timeTable;

    private static boolean flagB2;

    private static boolean flagA3;

    private static int[][] tileInfo;

    private static byte[] rowBytes;

    private static short[] indexTable;

    static final int sharpCurveThreshold;

    static final int screenHeight2;

    static final int phaseMax;

    static final int tickRate;

    static final int lapLimit;

    static final int centerX;

    static int animFrame;

    private static int cursorX;

    private static int cursorY;

    private static int clearAlphaStep;

    static int difficulty;

    static int countdownFrame;

    static final int countdownStart;

    private static boolean modeInitialized;

    private static int bitsD;

    private static int bestTime;

    private static int bitsF;

    private static int bonusPoints;

    private static int flagsB;

    private static int[] bestTimes;

    static int[] cardMasks;

    private static int extraFlags;

    private static byte[] currentRow;

    private static byte[] difficultyIndex;

    private static String[] hudTexts;

    private static byte[] hintBase;

    private static byte[] hintLength;

    private static byte[] stageIndex2;

    private static String[] hintTexts;

    private static String[] descTexts;

    private static byte[] difficultyBytes;

    static int entryCount;

    private static int nextEntry;

    static int gameMode;

    private static boolean cheatActive;

    private static int[] cheatSequence;

    private static int cheatPos;

    private static int[] altSequence;

    static boolean cheatEnabled;

    private static boolean flagB3;

    private static boolean flagA2;

    private static ImageOps[] widgets;

    static ImageOps[] sprites;

    private static int cameraPos;

    static int prevCameraPos;

    private static int bgScroll;

    static int totalLaps;

    static int trackLength;

    static int raceLength;

    static int[] segmentTypes;

    static int[][][] stageTable;

    private static int bgOriginY;

    private static int bgAngleOffset;

    private static int bgBaseY;

    private static int bgAngleWrap;

    private static int bgAngleScale;

    private static int bgLayerX;

    private static int bgOverlayX;

    private static int bgAnimStep;

    private static int bgTileWidth;

    private static int bgLayerFactor;

    static Actor player;

    static Actor[] actors;

    static Actor[] bullets;

    static boolean nearDanger;

    static int frameCounter2;

    private static int raceStage;

    private static int lastPlayerRank;

    private static long stageTimer;

    static boolean raceOver;

    private static void updateRace(int elapsed) {
        // The elapsed step is capped at timeLimitScaled(100), which keeps a long frame from moving
        // actors too far in one update.
        int maxStep = timeLimitScaled(100);
        if (elapsed > maxStep) {
            elapsed = maxStep;
        }
        int segment = player.segment;
        nearDanger = false;
        // The danger flag is raised only on non-zero segment types whose absolute curve exceeds
        // sharpCurveThreshold.
        if (segmentTypes[segment] != 0) {
            int curve;
            if ((curve = curveAt(segment)) < 0) {
                curve = -curve;
            }
            if (curve > sharpCurveThreshold) {
                nearDanger = true;
            }
        }
        player.update(elapsed);
        // Progress counts segments from the start of lap 1 and is 0 before it. For example, with
        // trackLength 200, lap 2 and segment 30 it is 230. raceLength has to use the same units
        // for the stage thresholds below.
        int progress = player.lap - 1 < 0 ? 0 : (player.lap - 1) * trackLength + player.segment;
        int previousStage = raceStage;
        // The race is split into stages by the player's overall progress
        if (progress <= 20) {
            raceStage = 0;
        } else if (progress <= raceLength / 3) {
            raceStage = 1;
        } else if (progress <= (raceLength << 1) / 3) {
            raceStage = 2;
        } else {
            raceStage = 3;
        }
        // Setting the timer to -1 makes the new stage's case set its baseline rank and timer on
        // this same frame. That case may also reset every AI mode.
        if (raceStage != previousStage) {
            stageTimer = -1L;
        }
        // Outside stage 0, an actor in mode 2 that has fallen behind the player, or one in mode 3
        // that has got ahead, goes back to mode 4. The loop stops before the last array slot.
        if (raceStage != 0) {
            for (int i = 0; i < actors.length - 1; i++) {
                Actor actor;
                if ((actor = actors[i]) != player) {
                    if (actor.aiMode == 2 && actor.rank > player.rank) {
                        actor.setAiMode(4);
                    }
                    if (actor.aiMode == 3 && actor.rank < player.rank) {
                        actor.setAiMode(4);
                    }
                }
            }
        }
        switch (raceStage) {
            case 0:
                {
                    if (stageTimer < 0L) {
                        stageTimer = GameCanvas.currentTime;
                        lastPlayerRank = player.rank;
                        setAllAiModes(1);
                        break;
                    }
                    if (GameCanvas.currentTime - stageTimer > 3500L) {
                        lastPlayerRank = player.rank;
                        stageTimer = GameCanvas.currentTime;
                    }
                    break;
                }
            case 1:
                {
                    if (stageTimer < 0L) {
                        lastPlayerRank = player.rank;
                        stageTimer = GameCanvas.currentTime;
                        setAllAiModes(4);
                        break;
                    }
                    if (GameCanvas.currentTime - stageTimer > 3500L) {
                        // Every 3.5 s: if the player has not gained a place and is not leading, a
                        // losing player or one in last place pulls an actor ahead into mode 2. A
                        // player who has gained a place or leads gets an actor behind moved into
                        // mode 3.
                        if (player.rank >= lastPlayerRank && player.rank != 0) {
                            if (player.rank > lastPlayerRank || player.rank == actors.length - 1) {
                                adjustActorAhead();
                            }
                        } else {
                            adjustActorBehind();
                        }
                        lastPlayerRank = player.rank;
                        stageTimer = GameCanvas.currentTime;
                    }
                    break;
                }
            case 2:
                {
                    if (stageTimer < 0L) {
                        stageTimer = GameCanvas.currentTime;
                        lastPlayerRank = player.rank;
                        break;
                    }
                    // Same check as stage 1 on a 2.5 s period, but any stall or loss of place
                    // triggers adjustActorAhead.
                    if (GameCanvas.currentTime - stageTimer > 2500L) {
                        if (player.rank >= lastPlayerRank && player.rank != 0) {
                            adjustActorAhead();
                        } else {
                            adjustActorBehind();
                        }
                        lastPlayerRank = player.rank;
                        stageTimer = GameCanvas.currentTime;
                    }
                    break;
                }
            case 3:
                {
                    if (stageTimer < 0L) {
                        stageTimer = GameCanvas.currentTime;
                        lastPlayerRank = player.rank;
                        break;
                    }
                    if (GameCanvas.currentTime - stageTimer > 1500L) {
                        // Every 1.5 s the final stage puts everyone back in mode 4, unless the
                        // player is last.
                        if (player.rank != actors.length - 1) {
                            setAllAiModes(4);
                            break;
                        }
                        adjustActorAhead();
                    }
                    break;
                }
            default:
                break;
        }
        // Other actors update after the player, so they react to the player's new position this
        // frame.
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != player) {
                actors[i].update(elapsed);
            }
        }
        SkillManager.beginUpdate();
        Actor[] shots = bullets;
        for (int i = 0; i < shots.length; i++) {
            if (shots[i].active) {
                shots[i].move(elapsed);
                if (shots[i].kind != 11) {
                    shots[i].animate(elapsed);
                }
            }
        }
        Actor[] pending = bullets;
        for (int i = 0; i < pending.length; i++) {
            // Only shots with zero cooldown take part in hit tests this frame.
            if (pending[i].active && pending[i].cooldown == 0) {
                if (pending[i].kind != 11) {
                    pending[i].updateBounds(false);
                }
                for (int j = 0; j < actors.length; j++) {
                    // Only shots on a neighbouring segment that were not fired by this actor can hit it
                    if (Math.abs(pending[i].segment - actors[j].segment) <= 1 && pending[i].ownerId != actors[j].id) {
                        int reach = actors[j].extents[5] + pending[i].extents[5];
                        int distance = Math.abs(pending[i].x - actors[j].x);
                        // A kind 3 shot can only hit its own target. A powered shot hits
                        // regardless of distance.
                        if (pending[i].kind == 3 && pending[i].targetId == actors[j].id && (distance < reach || pending[i].powerLevel != 0)) {
                            if (pending[i].powerLevel != 0) {
                                player.speed = 100 << GameConfig.scaleShift;
                            }
                            if (pending[i].ownerId == player.id) {
                                triggerFeedback(0, -1, false, 0);
                            }
                            // In mode 6 only difficulties 5 and 6 stun. The countdown restarts for
                            // an unpowered hit on 5 or a powered hit on 6.
                            if (gameMode == 6) {
                                if (difficulty == 5 || difficulty == 6) {
                                    actors[j].setEffect(16384, 0, null);
                                    actors[j].effects.start(32, 0, 4200, 1);
                                    if (!actors[j].stunned) {
                                        actors[j].stunned = true;
                                        actors[j].stunTimer = 0;
                                        actors[j].stunType = 6;
                                    }
                                    if (difficulty == 5 && pending[i].powerLevel == 0 || difficulty == 6 && pending[i].powerLevel != 0) {
                                        countdownFrame = countdownStart;
                                    }
                                }
                            } else if (actors[j].status != 1 && actors[j].status != 32 && actors[j].status != 4) {
                                actors[j].setEffect(16384, 0, null);
                                actors[j].effects.start(32, 0, 4200, 1);
                                if (!actors[j].stunned) {
                                    actors[j].stunned = true;
                                    actors[j].stunTimer = 0;
                                    actors[j].stunType = 6;
                                }
                            }
                            // The break means a shot hits at most one actor per frame.
                            pending[i].deactivate();
                            break;
                        }
                        if ((pending[i].kind == 6 || pending[i].kind == 0) && distance < reach) {
                            if (actors[j].status != 1 && actors[j].status != 32 && actors[j].status != 4) {
                                // A held shield is spent instead of applying the stun.
                                if (actors[j].shieldSlot != -1) {
                                    actors[j].useShield(true);
                                } else {
                                    actors[j].setEffect(16384, 0, null);
                                    if (!actors[j].stunned) {
                                        actors[j].stunned = true;
                                        actors[j].stunTimer = 0;
                                        actors[j].stunType = 6;
                                    }
                                }
                                if (pending[i].ownerId == player.id) {
                                    triggerFeedback(0, -1, false, 0);
                                }
                            }
                            pending[i].deactivate();
                            break;
                        }
                    }
                }
            }
        }
        SkillManager.update(elapsed);
        SkillManager.endUpdate();
        // The camera and the player's offset are not updated after the race ends, or while the
        // first entry's state is 10.
        if (!raceOver && difficultyBytes[0] != 10) {
            int lastSegment = Actor.lastSegment;
            int lastX = Actor.lastX;
            int lastZ = Actor.lastZ;
            if (lastX != player.x || lastZ != player.z) {
                int dx = player.x - lastX;
                // Each segment spans 1024 z units, so crossing segments adds 1024 per segment. For
                // example, moving from segment 5 z 1000 to segment 6 z 20 gives dz = 20 - 1000 +
                // 1024 = 44.
                int dz = player.z - lastZ + (player.segment - lastSegment << 10);
                player.applyOffset(lastSegment, lastX, lastZ, dx, dz);
            }
            updateCamera(elapsed);
            player.finishUpdate();
        }
        if (!raceOver) {
            sortActorsByProgress();
        }
        updateBackground();
        updateEffects(elapsed);
    }

    // Scrolls the background layers by the camera movement and wraps them into one tile width
    private static void updateBackground() {
        int scroll = bgScroll + (cameraPos - prevCameraPos);
        bgScroll = scroll;
        // The scroll is turned into degrees (0..359) before scaling, then wrapped by bgAngleWrap.
        bgAngleOffset = GameCanvas.roundFixed((scroll * 360 >> GameConfig.angleShift) % 360 * bgAngleScale) % bgAngleWrap;
        bgLayerX = GameCanvas.roundFixed(GameCanvas.mulFixed(bgScroll, bgLayerFactor));
        // The clamp keeps bgLayerX at 0 or above, so only the downward wrap below can run for it.
        bgLayerX = Math.max(0, Math.min(GameConfig.screenWidth - bgTileWidth, bgLayerX));
        // The overlay drift advances once every 5 animation frames and restarts after a full tile.
        if (animFrame % 5 == 0) {
            bgAnimStep++;
        }
        if (bgAnimStep == bgTileWidth) {
            bgAnimStep = 0;
        }
        bgOverlayX = bgLayerX + bgAnimStep;
        int halfOffset = 0 >> GameConfig.angleShift >> 1;
        bgBaseY = bgOriginY + (halfOffset >> 1);
        // This wraps the layer into (-bgTileWidth, 0] so that two tiles cover the screen.
        // bgTileWidth must be positive or these loops never end.
        if (bgLayerX > 0) {
            while (bgLayerX > 0) {
                bgLayerX -= bgTileWidth;
            }
        } else if (bgLayerX < -bgTileWidth) {
            while (bgLayerX < -bgTileWidth) {
                bgLayerX += bgTileWidth;
            }
        }
        if (bgOverlayX > 0) {
            while (bgOverlayX > 0) {
                bgOverlayX -= bgTileWidth;
            }
        } else if (bgOverlayX < -bgTileWidth) {
            while (bgOverlayX < -bgTileWidth) {
                bgOverlayX += bgTileWidth;
            }
        }
    }

    // One bubble pass from the back: an actor overtakes the one ahead while that one is still racing
    private static void sortActorsByProgress() {
        Actor ahead;
        // The pass stops at the first actor ahead whose lap exceeds totalLaps. Finished actors,
        // and everyone in front of them, keep their places.
        for (int i = actors.length - 1; i > 0 && (ahead = actors[i - 1]).lap <= totalLaps; i--) {
            if (actors[i].rank > ahead.rank && actors[i].compareProgress(ahead) > 0) {
                // Rank is kept equal to the array index. An overtaker can climb several places in
                // one pass because it is compared again at its new index.
                actors[i].rank = i - 1;
                actors[i - 1].rank = i;
                Actor swap = actors[i];
                actors[i] = actors[i - 1];
                actors[i - 1] = swap;
            }
        }
    }

    static int timeLimitScaled(int input) {
        // The input is scaled by 2^scaleShift / 1000, so with scaleShift 10, 100 becomes 102 after
        // truncation.
        return (input << GameConfig.scaleShift) / 1000;
    }

    static int speedScaled(int input) {
        // The input is scaled by 10/36 in fixed point, so 72 becomes 20 << scaleShift. input <<
        // scaleShift times 10 must fit in an int.
        return (input << GameConfig.scaleShift) * 10 / 36;
    }

    static int clampBetween(int min, int max, int t) {
        // This interpolates from min to max, with t clamped to [0, fixedScale]. Half of fixedScale
        // gives the midpoint.
        return min + GameCanvas.mulFixed(Math.min(Math.max(t, 0), GameCanvas.fixedScale), max - min);
    }

    private static int shiftToScale(int value, int fromBits, int toBits) {
        // This converts between fixed-point fractions. For example, 256 with 8 fraction bits
        // becomes 16 with 4.
        if (toBits > fromBits) {
            return value << toBits - fromBits;
        }
        if (toBits < fromBits) {
            return value >> fromBits - toBits;
        }
        return value;
    }

    // Stores a value in the three-entry history of the current slot, shifting older entries back
    private static void recordChoice(int keep, int value) {
        // A zero first entry marks an empty slot, so all three entries get the value. Storing 0
        // therefore leaves the slot looking empty again.
        if (choiceValues[savedState[12] * 3] == 0) {
            for (int i = 0; i < 3; i++) {
                choiceValues[savedState[12] * 3 + i] = value;
            }
        } else {
            int slot = 2;
            // With keep 0 the history shifts fully and the value lands in entry 0. Keep 1
            // preserves entry 0 and writes entry 1. Keep 2 overwrites only entry 2.
            for (int i = 0; i < 2 - keep; i++) {
                choiceValues[savedState[12] * 3 + slot] = choiceValues[savedState[12] * 3 + slot - 1];
                slot--;
            }
            choiceValues[savedState[12] * 3 + slot] = value;
        }
    }

    private static void setCursor(int x, int y) {
        cursorX = x;
        cursorY = y;
    }

    private static void initTutorial() {
        gameMode = 6;
        // Buffers must exist before index 0 of each is written below.
        initBuffers();
        currentRow[0] = 0;
        difficultyIndex[0] = 0;
        stageIndex2[0] = (byte) gameMode;
        hintTexts[0] = GameCanvas.getStringAt(157);
        descTexts[0] = GameCanvas.getStringAt(177 + difficultyBytes[0]);
        modeInitialized = true;
        hintBase[0] = (byte) hintBaseFor(0);
        hintLength[0] = (byte) hintLengthFor(0);
        // The stage table is indexed by difficulty index and stage row, and entry 0 gives the
        // state byte.
        difficultyBytes[0] = (byte) stageTable[difficultyIndex[0]][stageIndex2[0]][0];
        hudTexts[0] = GameCanvas.getStringAt(59);
        menuIndex = 0;
        curCursor = 0;
        nextLabel = GameCanvas.getStringAt(menuLabelId(menuIndex));
        GameCanvas.getStringAt(174);
        difficulty = 0;
        countdownFrame = 0;
        clearAlphaStep = 0;
        tipText = GameCanvas.getStringAt(272 + GameCanvas.randomInt(0, 7));
    }

    private static void drawHud() {
        // The overlay is drawn only in frame states 41 and 42 with difficulty at most 9. State 41
        // additionally needs countdownFrame -1.
        if (difficulty > 9) {
            return;
        }

        if (frameTick2 != 42 && frameTick2 != 41) {
            return;
        }
        if (frameTick2 == 41 && countdownFrame != -1) {
            return;
        }

        GameCanvas.fillTileColor(0xBB000000);
        GameCanvas.fillTiled(GameCanvas.currentGraphics, 0, 0, Screen.width, 88);

        if (countdownFrame > 0 && difficulty < 9) {
            widgets[2].setVariant(2);
            // The countdown text shows on two of every three frames, which makes it blink.
            if (countdownFrame % 3 >= 1) {
                widgets[2].drawText(GameCanvas.currentGraphics, GameCanvas.getStringAt(80), Screen.textX, 85, 0x21, true);
            }
        } else if (frameTick2 == 41 && countdownFrame == -1) {
            widgets[2].setVariant(1);
            short[] lineEnds = widgets[2].measureText(GameCanvas.getStringAt(79), Screen.wrapWidth);
            widgets[2].drawWrapped(GameCanvas.currentGraphics, GameCanvas.getStringAt(79), lineEnds, Screen.textLeft, 5, 0, -1, 17, -1);
            widgets[2].drawText(GameCanvas.currentGraphics, GameCanvas.getStringAt(50), Screen.textX, 85, 0x21, true);
            // Key 17 leaves the prompt for state 4.
            if (GameCanvas.findPressedKey() == 17) {
                setState(4, 17);
                enterState(4);
            }
        }

        if (frameTick2 == 42) {
            int icon1 = -1, icon2 = -1;
            switch (difficulty) {
                case 0:
                case 1:
                case 2:
                case 3:
                    icon1 = difficulty;
                    icon2 = 7 + difficulty;
                    break;
                case 5:
                    icon1 = 4;
                    icon2 = 11;
                    break;
                case 6:
                    icon1 = 5;
                    icon2 = 12;
                    break;
            }
            // The second icon toggles every 16 frames of frameCounter2.
            boolean showIcon2 = (frameCounter2 >> 4 & 1) == 0;
            if (icon1 >= 0 && icon2 >= 0) {
                sprites[12].drawSprite(GameCanvas.currentGraphics, icon1, centerX, 115, 0, 0, 0);
                if (showIcon2) {
                    sprites[12].drawSprite(GameCanvas.currentGraphics, icon2, centerX, 115, 0, 0, 0);
                }
            }

            if (difficulty == 4) {
                SkillManager.leftTimer.draw(300, 86, 2048, 0);
            } else if (difficulty == 7) {
                SkillManager.topTimer.draw(300, 85, 2048, 0);

                widgets[2].setVariant(2);
                if (player.combo < 10) {
                    widgets[2].drawText(GameCanvas.currentGraphics, "X" + player.combo, Screen.textX, 85, 0x21, true);
                }
            } else if (difficulty == 5 || difficulty == 6) {
                sprites[25].drawSprite(GameCanvas.currentGraphics, 18, 18, 105, 0, 0, 0);
                sprites[25].drawSprite(GameCanvas.currentGraphics, 3, 18, 105, 0, 0, 0);
            } else if (difficulty == 8) {
                sprites[11].drawSprite(GameCanvas.currentGraphics, 8, 300, 86, 0, 0, 0);
            }

            widgets[2].setVariant(1);
            // The caption string for each difficulty is at 69 + difficulty.
            short[] lineEnds = widgets[2].measureText(GameCanvas.getStringAt(69 + difficulty), Screen.wrapWidth);
            widgets[2].drawWrapped(GameCanvas.currentGraphics, GameCanvas.getStringAt(69 + difficulty), lineEnds, Screen.textLeft, 5, 0, -1, 17, -1);
        }
    }

    private static void resetFlags() {
        // These are the default masks: bits 0-2 for D and E, bits 0-1 for F, and bits 0 and 4 for
        // B.
        bitsD = 7;
        bestTime = 7;
        bitsF = 3;
        flagsB = 17;
        bonusPoints = 0;
        extraFlags = 0;

        for (int i = 0; i < bestTimes.length; i++) {
            bestTimes[i] = 0;
        }

        for (int i = 0; i < cardMasks.length; i++) {
            cardMasks[i] = 0;
        }

        setBitD(0);
        setBitE(0);
    }

    private static boolean hasFlagC(int x, int y) {
        // Grid cells map to bit y * jumpTable.length + x. That index must stay below 32, since
        // Java masks int shift counts to 5 bits.
        if ((bonusPoints & (1 << (y * jumpTable.length + x))) != 0) {
            return true;
        } else {
            return false;
        }
    }

    private static void setFlagA(int x, int y) {
        extraFlags |= (1 << (x + y * jumpTable.length));
    }

    private static boolean anyPendingFlag() {
        if (extraFlags != 0) {
            return true;
        } else {
            return false;
        }
    }

    private static void setFlagB(int x, int y) {
        flagsB |= (1 << (x + y * jumpTable.length));
    }

    private static boolean hasFlagB(int x, int y) {
        if ((flagsB & (1 << (x + y * jumpTable.length))) != 0) {
            return true;
        } else {
            return false;
        }
    }

    private static void setBitD(int bit) {
        bitsD = bitsD | (1 << bit);
    }

    private static boolean allCountersSet(int value) {
        for (int i = 0; i < cardMasks.length; i++) {
            // Each card keeps its counters 3 bits apart. The result is true when there are no
            // cards.
            if ((cardMasks[i] & (1 << (value * 3))) == 0) {
                return false;
            }
        }
        return true;
    }

    private static boolean hasBitD(int index) {
        if ((bitsD & (1 << index)) != 0) {
            return true;
        } else {
            return false;
        }
    }

    private static void setBitE(int bit) {
        bestTime = bestTime | (1 << bit);
    }

    private static boolean hasBitE(int index) {
        if ((bestTime & (1 << index)) != 0) {
            return true;
        } else {
            return false;
        }
    }

    private static void setBitF(int bit) {
        bitsF = bitsF | (1 << bit);
    }

    private static boolean hasBitF(int index) {
        if ((bitsF & (1 << index)) != 0) {
            return true;
        } else {
            return false;
        }
    }

    private static void initBuffers() {
        // The arrays are allocated once and reused. Their old contents are not cleared.
        entryCount = 0;
        nextEntry = 1;
        if (currentRow == null) {
            currentRow = new byte[4];
        }
        if (difficultyIndex == null) {
            difficultyIndex = new byte[4];
        }
        if (hudTexts == null) {
            hudTexts = new String[4];
        }
        if (hintBase == null) {
            hintBase = new byte[4];
        }
        if (hintLength == null) {
            hintLength = new byte[4];
        }
        if (stageIndex2 == null) {
            stageIndex2 = new byte[4];
        }
        if (hintTexts == null) {
            hintTexts = new String[4];
        }
        if (descTexts == null) {
            descTexts = new String[4];
        }
        if (difficultyBytes == null) {
            difficultyBytes = new byte[4];
        }
    }

    static int kindAt(int a) {
        return difficultyIndex[a];
    }

    static int rowAt(int a) {
        return stageIndex2[a];
    }

    static int stateAt(int a) {
        return difficultyBytes[a];
    }

    private static void setAllAiModes(int mode) {
        for (int i = 0; i < actors.length; i++) {
            actors[i].setAiMode(mode);
        }
    }

    // Switches the first actor far enough behind the player to AI mode 3
    private static void adjustActorBehind() {
        for (Actor actor = Actor.atRank(player.rankBehind()); actor != null; actor = Actor.atRank(actor.rankBehind())) {
            // Only an actor at least 8192 progress units behind the player qualifies. The walk
            // ends when atRank returns null.
            if (actor.aiMode != 3 && actor.compareProgress(player) <= -8192) {
                actor.setAiMode(3);
                return;
            }
        }
    }

    // Switches the first actor far enough ahead of the player to AI mode 2
    private static void adjustActorAhead() {
        for (Actor actor = Actor.atRank(player.rankAhead()); actor != null; actor = Actor.atRank(actor.rankAhead())) {
            // Only an actor at least 8192 progress units ahead of the player qualifies.
            if (actor.aiMode != 2 && actor.compareProgress(player) >= 8192) {
                actor.setAiMode(2);
                return;
            }
        }
    }

    private static void checkCheatCode() {
        // A matching release advances the sequence, and any other released key restarts it.
        // cheatPos stays below the length because it is reset as soon as it reaches it.
        if (GameCanvas.isReleased(cheatSequence[cheatPos])) {
            cheatPos++;
        } else if (GameCanvas.findReleasedKey() != -1) {
            cheatPos = 0;
        }

        // While the code is active, key 17 toggles the frame-rate display.
        if (GameCanvas.isReleased(17) && cheatActive) {
            toggleFps();
        }

        if (cheatPos == cheatSequence.length) {
            cheatActive = !cheatActive;
            cheatPos = 0;
            flagB3 = false;
            flagA2 = false;
        }
    }

    static void onPlayerKey(Actor actor) {
        if (!cheatEnabled) {
            return;
        }
        if (actor != player) {
            return;
        }

        // cheatPos is shared with checkCheatCode. After the full alternate sequence, keys 7-15
        // pick attack 0-8, and other keys keep waiting.
        if (cheatPos == altSequence.length) {
            int key = GameCanvas.findReleasedKey();
            if (key >= 7 && key <= 15) {
                actor.prevAttack = key - 7;
                cheatPos = 0;
                return;
            }
        } else {
            if (GameCanvas.isReleased(altSequence[cheatPos])) {
                cheatPos++;
                return;
            }
            if (GameCanvas.findReleasedKey() != -1) {
                cheatPos = 0;
            }
        }
    }
}
