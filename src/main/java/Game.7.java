public final class Game extends GameCanvas implements SpawnTables, ButtonLayout {
    static int stateValue;
    static int auxValue;
    static short[] savedState;
    private static int menuReturnState;
    private static boolean paused3 = false;
    private static long lastFrameTime2;
    private static long lastTime;
    private static int elapsedFrames;
    private static int[] anim1Frames = {150, 35, 36, 33, 34, 82, 41};
    private static int[] anim2Frames = {17, 46, 47, 30, 31, 32, 7};
    private static int[] anim3Frames = {158, 160, 161, 279, 162, 163, 164};
    private static int[] cycleFrames = {7, 6};
    private static String label;
    private static int[] accelTable;
    private static int[] jumpTable;
    private static int[] gravityTable;
    private static int[] sliceTable;
    private static boolean bonusUnlocked;
    private static boolean atFirstItem;
    private static int cursorPos;
    private static int[][] cellGrid;
    private static int[] cellTable;
    private static int[] cellOffsets;
    private static int[] alternateMenuIds;
    private static int selectedEntry;
    private static int[] entryTable;
    private static boolean fading;
    private static String headerText;
    private static String detailText;
    private static int cycleLength;
    private static boolean fillFlag;
    private static int barCounter;
    private static int beatCounter;
    private static int barElapsed;
    private static int currentRacer;
    private static int[] anchorBuf;
    private static int[] bestLapTimes;
    private static boolean musicEnabled;
    private static boolean paused4;
    private static boolean finished;
    private static byte[] byteBuffer;
    static final int baseUnit;
    static final int scaleUnit;
    static final int centerX;
    private static boolean optionFlag;
    static int frameTick2;
    static int countdownFrame;
    private static int bonusPoints;
    private static int[] pendingSlotsA;
    private static int slotIndexA;
    private static int slotIndexB;
    private static int[] pendingSlotsB;
    static int[] cardMasks;
    private static int extraFlags;
    private static byte[] flagBytes;
    private static byte[] difficultyBytes;
    static int gameMode;
    private static short[][] cameraPaths;
    private static int currentPattern;
    private static int patternStep;
    private static int maxProgress;
    private static int attackTime;
    private static int bonusTimer;
    static int distance;
    private static boolean boosting;
    static boolean gameOver;
    private static ImageOps[] widgets;
    static ImageOps[] sprites;
    private static boolean needsRedraw;
    private static int carZ;
    private static int driftX;
    static int position;
    static int driftY;
    private static int engineSound;
    static int currentIndex;
    static int baseSpeed2;
    static int cameraHeight;
    private static int lastVelocity;
    static int currentPosition;
    private static int baseY2;
    static int cameraAngle;
    static int trackLength;
    static int[] actorFlags;
    private static int[] scales;
    private static int[][] costTable;
    static Actor player;
    static Actor[] actors;
    private static int difficulty3;
    private static boolean confirmPending;
    static int frameDelta;
    private static int cameraBase;

    private static void handlePhase(int phase) {
        if (phase == 0) {
            pendingSlotsA = null;
            pendingSlotsB = null;
            // Bit index is cell + level * jumpTable.length, the same layout bonusPoints uses
            // below. With 4 entries in jumpTable, cell 1 at level 2 clears bit 9. Java masks int
            // shift counts to 5 bits, so an index of 32 or more wraps onto a low bit.
            extraFlags &= ~(1 << savedState[16] + savedState[18] * jumpTable.length);
            slotIndexA = 0;
            slotIndexB = 0;
            headerText = GameCanvas.getStringAt((cursorPos < 3) ? 76 : 75);
            if (cursorPos < 3) {
                detailText = GameCanvas.getStringAt(205 + cursorPos);
                // Three bits per level, one per cursorPos 0..2, so level 2 with cursorPos 1 sets
                // bit 7 of this cell's mask. Only reached when cursorPos < 3.
                cardMasks[savedState[16]] |= 1 << savedState[18] * 3 + cursorPos;
                saveProgress();
                cycleLength = sprites[29].getFrameCount(4);
            } else {
                detailText = GameCanvas.getStringAt(204);
            }
            if (atFirstItem) {
                short cell = savedState[16];
                short level = savedState[18];
                if (!hasFlagC(cell, level)) {
                    if (level == 0) {
                        // The level 0 and level 1 branches each check the other level's flag, so
                        // this reward block runs for a cell only if neither level is already
                        // flagged. The two switch bodies are identical and must stay in sync.
                        if (!hasFlagC(cell, 1)) {
                            switch (cell) {
                                case 0:
                                    setBitE(3);
                                    setBitE(4);
                                    pendingSlotsA = new int[]{3, 4};
                                    setFlagB(1, 0);
                                    setFlagA(1, 0);
                                    setFlagB(1, 1);
                                    setFlagA(1, 1);
                                    break;
                                case 1:
                                    setBitE(5);
                                    pendingSlotsA = new int[]{5};
                                    setFlagB(2, 0);
                                    setFlagA(2, 0);
                                    setFlagB(2, 1);
                                    setFlagA(2, 1);
                                    break;
                                case 2:
                                    setFlagB(3, 0);
                                    setFlagA(3, 0);
                                    setFlagB(3, 1);
                                    setFlagA(3, 1);
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (allCountersSet(0)) {
                            setBitD(3);
                            pendingSlotsB = new int[]{3};
                        }
                    } else if (level == 1) {
                        if (!hasFlagC(cell, 0)) {
                            switch (cell) {
                                case 0:
                                    setBitE(3);
                                    setBitE(4);
                                    pendingSlotsA = new int[]{3, 4};
                                    setFlagB(1, 0);
                                    setFlagA(1, 0);
                                    setFlagB(1, 1);
                                    setFlagA(1, 1);
                                    break;
                                case 1:
                                    setBitE(5);
                                    pendingSlotsA = new int[]{5};
                                    setFlagB(2, 0);
                                    setFlagA(2, 0);
                                    setFlagB(2, 1);
                                    setFlagA(2, 1);
                                    break;
                                case 2:
                                    setFlagB(3, 0);
                                    setFlagA(3, 0);
                                    setFlagB(3, 1);
                                    setFlagA(3, 1);
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (allCountersSet(1)) {
                            for (int i = 0; i < jumpTable.length; i = i + 1) setFlagB(i, 2);
                            for (int i = 0; i < jumpTable.length; i = i + 1) setFlagA(i, 2);
                            setBitF(2);
                            setBitD(4);
                            pendingSlotsB = new int[]{4};
                        }
                    } else if (level == 2 && allCountersSet(2)) {
                        setBitD(5);
                        pendingSlotsB = new int[]{5};
                        fillFlag = true;
                    }
                    // Records this cell and level with the same bit layout as the extraFlags clear
                    // above, then saves again. The first save only covered cardMasks.
                    bonusPoints = bonusPoints | 1 << level * jumpTable.length + cell;
                    saveProgress();
                }
            }
            fading = true;
            playTrack(0, (cursorPos < 3) ? 6 : 7, false, 0);
            showMessage(199);
            startBlink();
            needsRedraw = true;
        } else if (phase == 1) {
            int key = GameCanvas.findReleasedKey();
            // Setting this every update frame makes phase 2 redraw the whole screen each frame,
            // not only after a repaint.
            needsRedraw = true;
            advanceBlink(frameDelta);
            boolean done = false;
            if (key == 5 || key == 11) {
                // The first confirm press only ends the detail page. Later presses show one
                // pendingSlotsA entry each, then one pendingSlotsB entry each. The screen closes
                // after the last one, or right away if nothing is pending.
                if (fading) {
                    fading = false;
                    if (pendingSlotsB == null && pendingSlotsA == null) done = true;
                } else {
                    if (pendingSlotsA != null && slotIndexA < pendingSlotsA.length) {
                        slotIndexA = slotIndexA + 1;
                        // When A is used up and B exists, done stays false. The next press falls
                        // through to the B branch, whose index is still 0.
                        if (slotIndexA >= pendingSlotsA.length && pendingSlotsB == null) done = true;
                    } else if (pendingSlotsB != null && slotIndexB < pendingSlotsB.length) {
                        slotIndexB = slotIndexB + 1;
                        if (slotIndexB >= pendingSlotsB.length) done = true;
                    } else {
                        done = true;
                    }
                }
                if (done) {
                    // fillFlag is set only by a full level 2 completion. It sends the player to
                    // state 37 instead of back to menuReturnState.
                    if (fillFlag) {
                        fillFlag = false;
                        bonusUnlocked = false;
                        clearLevelBits(37);
                    } else {
                        bonusUnlocked = false;
                        clearLevelBits(menuReturnState);
                    }
                }
            }
        }

        if (phase == 2) {
            if (needsRedraw | GameCanvas.repainted) {
                sprites[4].drawFrame(GameCanvas.currentGraphics, 0, 0, 0, 0, 0, 0);
                sprites[4].drawFrame(GameCanvas.currentGraphics, 1, 0, 0, 0, 0, 0);
                drawMessage();
                int centerY = GameConfig.screenHeight >> 1;
                short[] tokens;
                if (fading) {
                    if (cursorPos < 3) {
                        sprites[29].setPalette(cursorPos);
                        // cycleLength is set in phase 0 under the same cursorPos < 3 test, so the
                        // modulo uses this screen's animation length.
                        sprites[29].drawAnimFrame(GameCanvas.currentGraphics, 4, frameTick2 % cycleLength, centerX, GameConfig.screenHeight >> 1, 0, 0, 0);
                    }
                    widgets[2].setPalette(1);
                    tokens = widgets[2].wrapText(detailText, 300);
                    widgets[2].drawWrappedText(GameCanvas.currentGraphics, detailText, tokens, GameConfig.screenWidth >> 1, centerY + ButtonLayout.detailOffsetY, 0, -1, 17, -1);
                } else if (pendingSlotsA != null && slotIndexA < pendingSlotsA.length) {
                    sprites[9].drawFrame(GameCanvas.currentGraphics, pendingSlotsA[slotIndexA], 120, 80, 0, 0, 0);
                    detailText = GameCanvas.getStringAt(43) + " " + GameCanvas.getStringAt(costTable[pendingSlotsA[slotIndexA]][0]) + GameCanvas.getStringAt(44);
                    widgets[2].setPalette(1);
                    tokens = widgets[2].wrapText(detailText, 300);
                    widgets[2].drawWrappedText(GameCanvas.currentGraphics, detailText, tokens, GameConfig.screenWidth >> 1, centerY + 47, 0, -1, 17, -1);
                } else if (pendingSlotsB != null && slotIndexB < pendingSlotsB.length) {
                    sprites[58].drawFrame(GameCanvas.currentGraphics, pendingSlotsB[slotIndexB] + 6, 140, 80, 0, 0, 0);
                    detailText = GameCanvas.getStringAt(42) + " " + GameCanvas.getStringAt(getStatFive(pendingSlotsB[slotIndexB]));
                    widgets[2].setPalette(1);
                    tokens = widgets[2].wrapText(detailText, 300);
                    widgets[2].drawWrappedText(GameCanvas.currentGraphics, detailText, tokens, GameConfig.screenWidth >> 1, centerY + 47, 0, -1, 17, -1);
                }
                widgets[0].setPalette(3);
                widgets[0].measureText(headerText, null);
                // Spare width minus a 4-pixel margin, halved. A 240-wide screen and 100-pixel text
                // give x 68, with anchor 20 meaning TOP | LEFT.
                int textWidth = (GameConfig.screenWidth - ImageOps.lastTextWidth) - 4;
                int textX = textWidth >> 1;
                widgets[0].drawString(GameCanvas.currentGraphics, headerText, textX, centerY - 80, 20, true);
            }
            if (isBlinkOn()) {
                widgets[2].setPalette(0);
                widgets[2].drawString(GameCanvas.currentGraphics, GameCanvas.getStringAt(22), GameConfig.screenWidth >> 1, GameConfig.screenHeight - (GameConfig.screenHeight >> 3), 17, true);
            }
        }
    }

    private static void handleResults(int phase) {
        if (phase == 0) {
            if (!confirmPending) resetState2();
            resetState();
            setCursor(3, -1);
            gameOver = true;
            startBlink();
        }
        if (phase == 1) {
            int key = GameCanvas.findReleasedKey();
            int step = timeLimitScaled(GameCanvas.elapsedMs);
            advanceBlink(step);
            boolean flag = false;
            // beatCounter 1 holds on the current pair of racers until barElapsed reaches
            // barCounter. beatCounter 0 moves the camera at a negative speed toward the next
            // racer.
            if (beatCounter == 1) {
                barElapsed = barElapsed + step;
                if (barElapsed >= barCounter) {
                    beatCounter = 0;
                    // Racers go in pairs. The label drawing uses indices currentRacer - 1 and
                    // currentRacer, so currentRacer must start at 1 or more.
                    currentRacer = currentRacer + 2;
                    if (currentRacer >= actors.length) {
                        flag = true;
                    }
                }
            } else if (beatCounter == 0) {
                int segment = actors[currentRacer].segment;
                int offset;
                // A heading behind the camera angle wraps by 1024 into the previous segment.
                // Heading 100 with cameraAngle 300 gives offset 824 one segment back, and segment
                // -1 wraps to trackLength - 1.
                if ((offset = actors[currentRacer].heading - cameraAngle) < 0) {
                    offset += 1024;
                    segment--;
                    if (segment < 0) segment += trackLength;
                }
                // Restored every frame so updateCamera starts from the same base values.
                currentPosition = cameraBase;
                driftX = position;
                updateCamera(-Actor.computeSpeed(speedScaled(50), step), 0, false);
                engineSound = clampBetween(engineSound, scales[currentIndex], step * 6);
                // Once the camera's segment and offset are at or before the racer's, the camera
                // snaps to the racer and the label pause starts.
                if (currentIndex < segment || currentIndex == segment && baseSpeed2 <= offset) {
                    baseSpeed2 = offset;
                    currentIndex = segment;
                    barElapsed = 0;
                    beatCounter = 1;
                }
            }
            if (flag || key == 18 || key == 5 || key == 11) pushHistory(41);
        }
        if (phase == 2) {
            renderFrame(false);
            if (isBlinkOn()) {
                widgets[2].setPalette(0);
                widgets[2].drawString(GameCanvas.currentGraphics, GameCanvas.getStringAt(50), GameConfig.screenWidth >> 1, GameConfig.screenHeight - ButtonLayout.hintOffsetY, 17, true);
            }
            if (beatCounter == 1) {
                int[] bounds = new int[4];
                for (int i = 1; i >= 0; --i) {
                    int x = actors[currentRacer - i].drawX;
                    int y = actors[currentRacer - i].baseSpeed - GameCanvas.roundFixed(actors[currentRacer - i].drawScale * 50);
                    int extraWidth = 0;
                    widgets[2].measureText(actors[currentRacer - i].label, null);
                    int labelWidth = ImageOps.lastTextWidth;
                    sprites[59].getFrameBounds(10, 2, bounds, 0);
                    // Widens the box when the label is wider than part 2 of frame 10.
                    if (bounds[2] < labelWidth) extraWidth = labelWidth - bounds[2];
                    sprites[59].getFrameBounds(10, 0, bounds, 0);
                    int shift = 0;
                    // Shifts the box left by however much it overruns the right edge. x 200, left
                    // bound -10 and width 60 on a 240-wide screen give a shift of 10.
                    if (x + bounds[0] + extraWidth + bounds[2] > GameConfig.screenWidth) shift = x + bounds[0] + extraWidth + bounds[2] - GameConfig.screenWidth;
                    GameCanvas.fillTileColor(-1150917018);
                    GameCanvas.fillTiled(GameCanvas.currentGraphics, x - shift + bounds[0], y + bounds[1], extraWidth + bounds[2], bounds[3]);
                    sprites[59].getFrameBounds(10, 1, bounds, 0);
                    GameCanvas.currentGraphics.setColor(0);
                    GameCanvas.currentGraphics.fillRect(x - shift + bounds[0], y + bounds[1], extraWidth + bounds[2], bounds[3]);
                    sprites[59].drawFrame(GameCanvas.currentGraphics, 10, x, y, 0, 0, 0);
                    sprites[59].getFrameBounds(10, 2, bounds, 0);
                    widgets[2].setPalette(0);
                    // Anchor 17 is HCENTER | TOP, so the label is centred in the possibly widened,
                    // shifted box.
                    widgets[2].drawString(GameCanvas.currentGraphics, actors[currentRacer - i].label, x - shift + bounds[0] + (extraWidth + bounds[2] >> 1), y + bounds[1], 17, true);
                }
            }
        }
    }

    private static void handleRace(int phase) {
        if (phase == 0) {
            if (!confirmPending) resetState2();
            beginPattern(0);
            setCursor(3, -1);
            gameOver = true;
            startBlink();
        }
        if (phase == 3) {
            paused3 = false;
        }
        if (phase == 1) {
            int key = GameCanvas.findReleasedKey();
            int step = timeLimitScaled(GameCanvas.elapsedMs);
            advanceBlink(step);
            boolean flag = false;
            // Without camera paths the intro ends on the first update.
            if (cameraPaths == null) {
                flag = true;
            } else {
                // Each camera path stores 4 shorts per step. A path with 12 values has 3 steps,
                // and stepping stops at index 2.
                int lastStep = (cameraPaths[currentPattern].length / 4) - 1;
                if (patternStep < lastStep) {
                    // Subtraction binds tighter than <<, so this is the segment gap in 1/1024
                    // units. Steps at segments 10 and 14 give a span of 4096.
                    int span = getStepX(patternStep + 1) - getStepX(patternStep) << 10;
                    int k_4 = getStepWidth(patternStep + 1) - getStepWidth(patternStep);
                    int k_5 = getStepY(patternStep + 1) - getStepY(patternStep);
                    int k_6 = getStepHeight(patternStep + 1) - getStepHeight(patternStep);
                    // Camera progress past this step, in the same 1/1024 units: whole segments
                    // shifted by 10, plus the offset within the segment.
                    int k_7 = baseSpeed2 + (currentIndex - getStepX(patternStep) << 10);
                    // Linear interpolation between the two steps' height values. Heights 20 to 60
                    // with progress 2048 of 4096 give 40, which becomes the camera speed this
                    // frame.
                    int k_8 = getStepHeight(patternStep) + k_6 * k_7 / span;
                    currentPosition = cameraBase;
                    driftX = position;
                    updateCamera(Actor.computeSpeed(speedScaled(k_8), step), 0, false);
                    engineSound = clampBetween(engineSound, scales[currentIndex], step * 6);
                    // Recomputed after updateCamera has moved the camera, so driftY and carZ
                    // follow the new position, not last frame's.
                    k_7 = baseSpeed2 + (currentIndex - getStepX(patternStep) << 10);
                    driftY = getStepWidth(patternStep) + k_4 * k_7 / span;
                    carZ = baseY2 = getStepY(patternStep) + k_5 * k_7 / span;
                    // The step only advances once the camera's segment reaches the next step's
                    // segment. Progress therefore stays within 0..span while interpolating.
                    if (currentIndex >= getStepX(patternStep + 1))
                        patternStep = patternStep + 1;
                } else {
                    currentPattern = currentPattern + 1;
                    if (currentPattern >= cameraPaths.length) flag = true;
                    else
                        beginPattern(currentPattern);
                }
            }
            if (flag || key == 18 || key == 5 || key == 11) {
                // difficultyBytes[0] of 0 leads to state 39, anything else to 41.
                if (difficultyBytes[0] == 0) pushHistory(39);
                else
                    pushHistory(41);
            }
        }
        if (phase == 2) {
            renderFrame(false);
            if (isBlinkOn()) {
                widgets[2].setPalette(0);
                widgets[2].drawString(GameCanvas.currentGraphics, GameCanvas.getStringAt(50), GameConfig.screenWidth >> 1,
                        GameConfig.screenHeight - (GameConfig.screenHeight >> 3), 17, true);
            }
        }
    }

    private static void handleSingleRace(int phase) {
        if (phase == 0) {
            if (!confirmPending) resetState2();
            currentIndex = player.segment;
            // Same wrap as in the results screen: a negative heading offset moves the camera one
            // segment back and adds 1024.
            if ((baseSpeed2 = player.heading - cameraAngle) < 0) {
                baseSpeed2 += 1024;
                currentIndex--;
                if (currentIndex < 0) currentIndex += trackLength;
            }
            position = 0;
            driftX = 0;
            lastVelocity = 0;
            driftY = 0;
            cameraHeight = player.frequency;
            Actor.gridOffset = 0;
            Actor.animFrame = 0;
            engineSound = scales[currentIndex];
            if (difficultyBytes[0] == 10) {
                // 30 degrees converted to angle steps, plus actorFlags scaled by the part of the
                // segment still ahead of the player. With 1024 angle steps the first term is 85.
                position = 30 * GameCanvas.angleSteps / 360 + (actorFlags[player.segment] * (1024 - player.heading) >> 10);
                cameraHeight = player.frequency - GameCanvas.roundFixed(GameCanvas.tan(position) * cameraAngle);
                Actor.gridOffset = -4;
                driftX = position;
            }
            resetStage();
            countdownFrame = -1;
            setCursor(4, -1);
            // Both frame timers start from the same instant so the first frame delta is near zero.
            lastTime = lastFrameTime2 = System.currentTimeMillis();
            elapsedFrames = 0;
            gameOver = false;
            distance = 0;
        }
        if (phase == 1) {
            int key = GameCanvas.findReleasedKey();
            // Taken before updateEffect and the switch, so a level change anywhere in this frame
            // triggers the track change below.
            int oldDifficulty = difficulty3;
            updateEffect(frameDelta);
            if (boosting) {
                distance = distance + timeLimitScaled(GameCanvas.elapsedMs);
                player.deathTimer = distance << 1;
                // Distance is capped at maxProgress. deathTimer is always twice the capped or
                // running distance.
                if (distance > maxProgress) {
                    distance = maxProgress;
                    boosting = false;
                }
            }
            switch (difficulty3) {
                case 0:
                    boosting = false;
                    setLevel(1);
                    if (!isFinished(2)) setPhase(1);
                    break;
                case 1:
                    // Level 1 waits for isFinished(2). It then goes to level 2 when
                    // difficultyBytes[0] is 11, otherwise straight to level 3.
                    if (isFinished(2))
                        if (difficultyBytes[0] == 11) setLevel(2);
                        else
                            setLevel(3);
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                    attackTime = attackTime - GameCanvas.elapsedMs;
                    if (attackTime <= 0) {
                        bonusTimer = bonusTimer - GameCanvas.elapsedMs;
                        attackTime = 0;
                        // The level holds after attackTime runs out while canPlayMusic(0) is true
                        // and bonusTimer has not gone negative. Either condition failing advances
                        // the level.
                        if (canPlayMusic(0) && bonusTimer >= 0) break;
                        setLevel(difficulty3 + 1);
                    }
                    break;
                case 6:
                    attackTime = attackTime - GameCanvas.elapsedMs;
                    if (attackTime <= 0) {
                        bonusTimer = bonusTimer - GameCanvas.elapsedMs;
                        attackTime = 0;
                        if (canPlayMusic(0) && bonusTimer >= 0) break;
                        setLevel(difficulty3 + 1);
                        break;
                    }
                    // A boost can start only in level 6, with key 5 or 11 held. It lasts until
                    // distance reaches maxProgress.
                    if (!boosting && (GameCanvas.isKeyHeld(5) || GameCanvas.isKeyHeld(11))) {
                        if (!boosting) scheduleEffect(5000, 0, 1, 1);
                        boosting = true;
                    }
                    break;
                case 7:
                    boosting = false;
                    pushHistory(42);
                    break;
                default:
                    break;
            }
            // The track changes only on entering levels 2..6: track 9 for 2 to 5, track 8 for 6.
            if (difficulty3 != oldDifficulty && difficulty3 >= 2 && difficulty3 <= 6) {
                if (difficulty3 < 6) playTrack(0, 9, false, 15);
                else
                    playTrack(0, 8, false, 15);
            }
            if (key == 5 || key == 11) countdownFrame = 0;
            // && binds tighter than ||. Key 18 always opens state 33, but a repaint does so only
            // while gameOver is false, so only once.
            if (key == 18 || GameCanvas.repainted && !gameOver) {
                gameOver = true;
                selectedEntry = 0;
                pushHistory(33);
            }
            drawFps();
        }
        if (phase == 2) {
            drawHud2();
            if (gameMode == 6) drawHud();
        }
    }

}
