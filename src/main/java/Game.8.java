public final class Game extends GameCanvas implements SpawnTables, ButtonLayout {
    private static int previousState;
    static int subState;
    private static int eventSelection = -1;
    static short[] recordSlots;
    private static int[] bestScores;
    private static int[] bestPoints;
    private static boolean resumeMusic = false;
    private static int[] menuIds = {150, 35, 36, 33, 34, 82, 41};
    private static int[] menuTextIds = {158, 160, 161, 279, 162, 163, 164};
    private static int[] softKeys = {16, 17};
    private static String message;
    private static int[] levelData;
    private static int[] optionValues;
    private static boolean skipAllowed;
    private static int savedOption;
    private static boolean optionOff;
    private static int option;
    private static int[][] grid;
    private static int[] phaseTable;
    private static int menuIndex;
    private static int displayedResult;
    private static int[][] resultTable;
    static final int stepConstant;
    static final int scaleConstant;
    private static int resultDelay;
    private static MenuRenderer resultPanel;
    private static boolean resultShown;
    private static boolean canContinue;
    private static int resultTimer;
    private static int mode8Distance;
    private static int[] mode8Limits;
    private static int mode8Time;
    private static int mode7Distance;
    private static int[] mode7Limits;
    private static int mode7Time;
    private static int mode1Distance;
    private static int[] mode1Limits;
    private static int mode1Time;
    private static boolean forceWin;
    private static int mode3Distance;
    private static int[] mode3Limits;
    private static int mode3Score;
    private static int readyDuration;
    private static int waitDuration;
    private static int hitDuration;
    private static int hitPenalty;
    private static int targetPhase;
    private static int phaseTimer;
    static boolean targetHit;
    private static int timeLimit;
    private static int targetCount;
    private static int targetTime;
    private static int points;
    private static int displayedPoints;
    private static int[] pointsPerRank;
    private static long lastPointsTime;
    private static int tutorialCounter;
    static int tutorialStep;
    static int tutorialDelay;
    static final int TUTORIAL_DELAY;
    private static int mode9Distance;
    private static int[] mode9Limits;
    private static int mode9Time;
    private static int mode10Time;
    private static int[] mode10Limits;
    private static int mode11Distance;
    private static byte[] selectedEvent;
    private static byte[] selectedLevel;
    private static byte[] gameMode;
    static int continueFlag;
    private static boolean debugMode;
    static boolean cheatMode;
    private static boolean cheatArmed;
    private static StringBuffer numberBuffer;
    private static int transitionTimer;
    static boolean paused;
    private static Sprite[] fonts;
    static Sprite[] sprites;
    static int pendingActions;
    static int lapCount;
    static int lapLength;
    static int[][][] eventTargets;
    static Actor player;
    static Actor[] runners;
    private static boolean raceInitialized;
    static int frameDelta;
    static int[] runnerTimes;
    static int raceTrack;
    static boolean raceFinished;
    private static boolean raceWon;
    private static int[] lapTimes;
    private static int lapDisplayTimer;
    private static int bestLap;

    /**
     * State 0 prepares entry, state 1 runs one frame of race logic and result handling, and state
     * 2 draws.
     */
    private static void handleEvent(int state) {
        int keypressed;
        int idx;
        if (state == 0) {
            // The race is reset only when not yet initialized, so re-entering this state keeps the
            // race in progress.
            if (!raceInitialized) {
                resetRace();
            }
            setCursor(raceFinished ? -1 : 4, -1);
            paused = false;
            // Music restarts only when coming from state 41, when resumeMusic is set, or when
            // eventSelection is 0 to 7, and never after the finish. Character 32 always gets track
            // 4.
            if ((previousState == 41 || resumeMusic || (eventSelection > -1 && eventSelection < 8)) && !raceFinished) {
                if (player.character != 32) {
                    playTrack(0, raceTrack, true, false);
                } else {
                    playTrack(0, 4, true, false);
                }
            }
        }
        if (state == 1) {
            // releasedKey keeps the raw key before the remapping below, because the pause check at
            // the end of the update tests the unmapped value 18.
            int releasedKey = keypressed = GameCanvas.findReleasedKey();
            if (cheatMode || debugMode) {
                // map the direction keys onto the number keys
                if (keypressed == 5) {
                    keypressed = 11;
                } else if (keypressed == 1) {
                    keypressed = 8;
                } else if (keypressed == 2) {
                    keypressed = 14;
                } else if (keypressed == 3) {
                    keypressed = 10;
                } else if (keypressed == 4) {
                    keypressed = 12;
                }
                if (keypressed == 17) {
                    cheatArmed = !cheatArmed;
                } else if (skipAllowed && keypressed == 16) {
                    // This restores option from savedOption (optionOff is true when it is zero)
                    // and returns before the frame is simulated.
                    optionOff = (option = savedOption) == 0;
                    setButton(4, 38);
                    clearEventQueue(4);
                    return;
                } else if (cheatArmed && keypressed >= 7 && keypressed <= 15) {
                    player.lap = lapCount;
                    switch (gameMode[0]) {
                        case 0:
                        case 1:
                        case 3:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                            raceWon = player.rank < 3;
                            break;
                        case 2:
                        case 11:
                            raceWon = player.rank == 0;
                            break;
                        default:
                            break;
                    }
                    raceFinished = true;
                    saveTimeAttack();
                    cheatArmed = false;
                    return;
                }
            }
            if (raceFinished) {
                setCursor(-1, -1);
            }
            // frameDelta is computed once here and shared by every timer updated this frame.
            frameDelta = calcDelta(GameCanvas.elapsedMs);
            if (!raceFinished) {
                switch (gameMode[0]) {
                    case 0:
                        if (player.lap > lapCount) {
                            raceFinished = true;
                            raceWon = player.rank < 3;
                        }
                        break;
                    case 1: {
                        Actor arch = player;
                        // Total distance combines laps and position: lapLength 100, lap 2,
                        // position 30 gives 230.
                        int distance = arch.position + arch.lap * lapLength;
                        if (forceWin) {
                            displayedResult = mode1Time;
                        }
                        if (distance >= mode1Distance) {
                            raceFinished = true;
                            // Winning needs a time within mode1Limits[2]. The rank is the index of
                            // the first limit the time fits under, and only that one record is
                            // written and saved.
                            if (raceWon = mode1Time <= mode1Limits[2]) {
                                for (idx = 0; idx < mode1Limits.length; idx++) {
                                    if (mode1Time <= mode1Limits[idx]) {
                                        arch.rank = idx;
                                        recordTime(idx, mode1Time);
                                        saveTimeRecords();
                                        break;
                                    }
                                }
                            }
                            // forceWin overrides the outcome with a first-place win and records
                            // the time under rank 0.
                            if (forceWin) {
                                raceWon = true;
                                arch.rank = 0;
                                recordTime(0, mode1Time);
                                saveTimeRecords();
                            }
                            break;
                        }
                        // Time is added only while the distance is not reached, so the finishing
                        // frame's delta is not counted.
                        mode1Time += frameDelta;
                        break;
                    }
                    case 2:
                        if (player.lap > lapCount) {
                            raceFinished = true;
                            // Mode 2 wins when the score reaches entry 1 of the target for the
                            // selected event and level.
                            raceWon = player.score >= eventTargets[selectedEvent[0]][selectedLevel[0]][1];
                        }
                        break;
                    case 3: {
                        Actor arch = player;
                        int distance = arch.position + arch.lap * lapLength;
                        if (distance >= mode3Distance) {
                            raceFinished = true;
                            raceWon = false;
                            arch.rank = 3;
                            // Higher scores are better here. The rank is the first limit the score
                            // meets; meeting none leaves rank 3 and a loss.
                            for (idx = 0; idx < mode3Limits.length; idx++) {
                                if (mode3Score >= mode3Limits[idx]) {
                                    arch.rank = idx;
                                    raceWon = true;
                                    break;
                                }
                            }
                            break;
                        }
                        if (arch.motion != 0 && arch.speed != 0) {
                            // Integer division drops the remainder each frame: a 33 ms frame adds
                            // 3.
                            mode3Score += frameDelta / 10;
                        }
                        break;
                    }
                    case 4: {
                        Actor arch = player;
                        if (forceWin) {
                            displayedResult = targetTime;
                        }
                        if (arch.lap > lapCount) {
                            raceFinished = true;
                            raceWon = false;
                            arch.rank = 3;
                            // Over the limit loses unless forceWin. A win overwrites the slot
                            // without comparing against the previous value.
                            if (targetTime > timeLimit && !forceWin) {
                                break;
                            }
                            raceWon = true;
                            arch.rank = 0;
                            bestScores[recordSlots[12]] = targetTime;
                            saveModeRecords();
                            break;
                        }
                        phaseTimer -= frameDelta;
                        switch (targetPhase) {
                            case 0:
                                if (phaseTimer <= 0) {
                                    setCursor2(1, readyDuration);
                                }
                                break;
                            case 1:
                                if (phaseTimer <= 0) {
                                    setCursor2(2, waitDuration);
                                }
                                break;
                            // Any movement during phase 2 counts as one hit, guarded by targetHit.
                            // It adds hitPenalty and counts a target. If the phase expires with no
                            // hit, the player is given action 2 at step 1.
                            case 2:
                                if (arch.speed != 0 && !targetHit) {
                                    targetHit = true;
                                    targetTime += hitPenalty;
                                    targetCount++;
                                    arch.heal(16384, arch.speed, null);
                                    setCursor2(2, hitDuration);
                                }
                                if (phaseTimer <= 0) {
                                    if (!targetHit) {
                                        player.action = 2;
                                        player.actionStep = 1;
                                    }
                                    targetHit = false;
                                    setCursor2(0, waitDuration);
                                }
                                break;
                            default:
                                break;
                        }
                        // targetTime grows every frame on top of any hit penalties.
                        targetTime += frameDelta;
                        break;
                    }
                    case 5:
                        if (player.lap > lapCount) {
                            raceFinished = true;
                            if (forceWin) {
                                displayedPoints = points;
                            }
                            // The best is stored only on first place and only when strictly higher
                            // than the saved value.
                            if (player.rank == 0) {
                                if (points > bestPoints[recordSlots[12]]) {
                                    bestPoints[recordSlots[12]] = points;
                                    saveModeRecords();
                                }
                                raceWon = true;
                            } else {
                                raceWon = false;
                            }
                        } else if (System.currentTimeMillis() - lastPointsTime > 1000L && player.lap != 0) {
                            lastPointsTime = System.currentTimeMillis();
                            points += pointsPerRank[player.rank];
                        }
                        break;
                    case 6:
                        // tutorial: each step waits for its action, then pauses before the next one
                        if (tutorialStep > 9) {
                            break;
                        }
                        if (tutorialDelay > 0) {
                            // The delay counts down 256 units per millisecond, so a 40 ms frame
                            // removes 10240. The step advances only once it drops below zero, and
                            // the new step starts with score and tutorialCounter cleared.
                            tutorialDelay -= frameDelta << 8;
                            if (tutorialDelay < 0) {
                                tutorialStep++;
                                tutorialDelay = 0;
                                player.score = 0;
                                tutorialCounter = 0;
                            }
                            break;
                        }
                        int pressed = GameCanvas.findPressedKey();
                        if (pressed == 17) {
                            setButton(4, 17);
                            clearEventQueue(4);
                            break;
                        }
                        switch (tutorialStep) {
                            case 0:
                                // Each step accepts both the remapped and the raw key (10 or 3,
                                // then 12 or 4), matching the direction-key mapping used in cheat
                                // mode.
                                if (pressed != 10 && pressed != 3) {
                                    break;
                                }
                                tutorialDelay = TUTORIAL_DELAY;
                                break;
                            case 1:
                                if (pressed != 12 && pressed != 4) {
                                    break;
                                }
                                tutorialDelay = TUTORIAL_DELAY;
                                break;
                            case 2:
                                if (player.speed == 0) {
                                    tutorialDelay = TUTORIAL_DELAY;
                                }
                                break;
                            case 3:
                                if (pressed == 6) {
                                    tutorialDelay = TUTORIAL_DELAY;
                                    break;
                                }
                                break;
                            case 4:
                                if (player.actionCount > 0) {
                                    tutorialDelay = TUTORIAL_DELAY;
                                    break;
                                }
                                break;
                            case 5:
                            // Nothing in this switch sets tutorialDelay for steps 5 and 6. Here
                            // they only hold the player in pose 4.
                            case 6:
                                if (tutorialDelay == 0) {
                                    player.pose = 4;
                                    player.poseStep = 1;
                                }
                                break;
                            case 7:
                                player.updateBlink(false);
                                if (player.score >= 10) {
                                    tutorialDelay = TUTORIAL_DELAY;
                                    break;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 7: {
                        Actor arch = player;
                        int distance = arch.position + arch.lap * lapLength;
                        // Modes 7 and 9 lose as soon as status is anything but 0 or 3, or on a
                        // foul, before time or distance are checked.
                        if (arch.status != 0 && arch.status != 3 || arch.fouled) {
                            raceFinished = true;
                            raceWon = false;
                            arch.rank = 3;
                            break;
                        }
                        // The time is clamped to the last limit on timeout so the result shows
                        // that limit.
                        if (mode7Time > mode7Limits[2]) {
                            mode7Time = mode7Limits[2];
                            raceFinished = true;
                            raceWon = false;
                            arch.rank = 3;
                            break;
                        }
                        if (distance >= mode7Distance) {
                            raceFinished = true;
                            raceWon = true;
                            for (idx = 0; idx < mode7Limits.length; idx++) {
                                if (mode7Time <= mode7Limits[idx]) {
                                    arch.rank = idx;
                                    break;
                                }
                            }
                            break;
                        }
                        mode7Time += frameDelta;
                        break;
                    }
                    case 8: {
                        Actor arch = player;
                        int distance = arch.position + arch.lap * lapLength;
                        // Running out of time or status 2 loses. The time is clamped to the last
                        // limit so the displayed value never exceeds it.
                        if (mode8Time > mode8Limits[2] || arch.status == 2) {
                            mode8Time = mode8Limits[2];
                            raceFinished = true;
                            raceWon = false;
                            arch.rank = 3;
                            break;
                        }
                        // Mode 8 is won only by stopping inside the two-unit window starting at
                        // mode8Distance. Reaching mode8Distance + 2 loses, and this check must
                        // stay ahead of the stop check.
                        if (distance >= mode8Distance + 2) {
                            raceFinished = true;
                            raceWon = false;
                            arch.rank = 3;
                            break;
                        }
                        if (distance >= mode8Distance && distance < mode8Distance + 2 && arch.speed == 0) {
                            raceFinished = true;
                            raceWon = true;
                            for (idx = 0; idx < mode8Limits.length; idx++) {
                                if (mode8Time <= mode8Limits[idx]) {
                                    arch.rank = idx;
                                    break;
                                }
                            }
                            break;
                        }
                        mode8Time += frameDelta;
                        break;
                    }
                    case 9: {
                        Actor arch = player;
                        int distance = arch.position + arch.lap * lapLength;
                        if (arch.status != 0 && arch.status != 3 || arch.fouled) {
                            raceFinished = true;
                            raceWon = false;
                            arch.rank = 3;
                            break;
                        }
                        if (mode9Time > mode9Limits[2]) {
                            mode9Time = mode9Limits[2];
                            raceFinished = true;
                            raceWon = false;
                            arch.rank = 3;
                            break;
                        }
                        if (distance >= mode9Distance) {
                            raceFinished = true;
                            raceWon = true;
                            for (idx = 0; idx < mode9Limits.length; idx++) {
                                if (mode9Time <= mode9Limits[idx]) {
                                    arch.rank = idx;
                                    break;
                                }
                            }
                            break;
                        }
                        mode9Time += frameDelta;
                        break;
                    }
                    case 10: {
                        Actor arch = player;
                        // In mode 10 this update only ever ends the race as a loss on timeout.
                        if (mode10Time > mode10Limits[2]) {
                            mode10Time = mode10Limits[2];
                            raceFinished = true;
                            raceWon = false;
                            arch.rank = 3;
                            break;
                        }
                        mode10Time += frameDelta;
                        break;
                    }
                    case 11: {
                        Actor arch = player;
                        int distance = arch.position + arch.lap * lapLength;
                        if (distance >= mode11Distance) {
                            raceFinished = true;
                            raceWon = player.rank == 0;
                        }
                        break;
                    }
                    default:
                        break;
                }
                // raceFinished was false on entry to this block, so the save happens only on the
                // frame the race ends.
                if (raceFinished) {
                    saveTimeAttack();
                }
            }
            if (!raceFinished) {
                for (idx = 0; idx < runners.length; idx++) {
                    // A runner's time stops growing once it is past lapCount.
                    if (runners[idx].lap <= lapCount) {
                        runnerTimes[runners[idx].index] += frameDelta;
                    }
                }
                // The lap index is clamped: lap 0 counts into lap 1, and laps past lapCount count
                // into the last one.
                keypressed = player.lap == 0 ? 1 : player.lap > lapCount ? lapCount : player.lap;
                lapTimes[keypressed - 1] += frameDelta;
            } else if (player.previousLap != player.lap && player.previousLap == lapCount) {
                // the player has just finished: estimate the remaining time of the runners still on track
                for (idx = 0; idx < runners.length; idx++) {
                    Actor runner = runners[idx];
                    if (runner.lap <= lapCount) {
                        // Remaining distance in track units is (laps left including the current
                        // one) * lapLength - position + 1, shifted by 10 into sub-position units
                        // minus subPosition. Example: lapCount 3, lap 3, lapLength 100, position
                        // 40 gives 61 units, so 62464 - subPosition before conversion to time.
                        int remaining = GameCanvas.scaleBy(Actor.distanceToTime((((lapCount - runner.lap + 1) * lapLength - runner.position + 1) << 10) - runner.subPosition)
                                << GameConfig.fixedShift, toFixed(200));
                        runnerTimes[runners[idx].index] += remaining;
                    }
                    // Every runner, finished or not, gets rank * 50 added: rank 0 adds nothing,
                    // rank 3 adds 150.
                    runnerTimes[runners[idx].index] += runners[idx].rank * 50;
                }
            }
            // The lap just completed is lap - 2 as an index (reaching lap 3 reads lapTimes[1]),
            // clamped to the last lap. bestLap only ever decreases.
            if (!raceFinished && player.previousLap != player.lap && player.lap > 1) {
                keypressed = player.lap - 2;
                if (keypressed >= lapCount) {
                    keypressed = lapCount - 1;
                }
                int lapTime = lapTimes[keypressed];
                lapDisplayTimer = HudLayout.hudHeight;
                if (bestLap > lapTime) {
                    bestLap = lapTime;
                }
            }
            // These updates run every frame, including after the race has finished.
            updateTimer(frameDelta);
            updatePhase(frameDelta);
            randomizePositions();
            if (raceFinished) {
                // While finished, canContinue and resultShown are rebuilt from scratch every
                // frame.
                player.inputState = 0;
                canContinue = false;
                resultShown = false;
                switch (gameMode[0]) {
                    case 0:
                    case 1:
                    case 4:
                    case 5:
                        // Only modes 0, 1, 4 and 5 advance resultTimer, so only they can continue
                        // on their own once resultDelay passes with continueFlag 0. The other
                        // modes need key 5 or 11.
                        resultTimer += frameDelta;
                        // falls through: these modes also wait for the result panel
                    case 2:
                    case 3:
                        resultShown = true;
                        resultPanel.advance(50);
                        if (resultPanel.isDone()) {
                            canContinue = true;
                        }
                        break;
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                        // Modes 6 to 12 wait until the player has stopped and no actions are
                        // pending. A loss continues at once without waiting for the panel.
                        if (player.speed == 0 && pendingActions == 0) {
                            resultShown = true;
                            if (!raceWon) {
                                canContinue = true;
                            } else {
                                resultPanel.advance(50);
                                if (resultPanel.isDone()) {
                                    canContinue = true;
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                int released = GameCanvas.findReleasedKey();
                updateResultScreen(calcDelta(GameCanvas.elapsedMs));
                if ((released == 5 || released == 11 || resultTimer > resultDelay && continueFlag == 0) && canContinue) {
                    transitionTimer = 0;
                    switch (gameMode[0]) {
                        case 0:
                        case 1:
                        case 4:
                        case 5:
                            openMenu(43);
                            break;
                        case 2:
                        case 3:
                            clearEventQueue(36);
                            break;
                        case 6:
                            setButton(4, 6);
                            clearEventQueue(4);
                            break;
                        default:
                            setButton(4, 38);
                            clearEventQueue(4);
                            break;
                    }
                }
            }
            // Pausing is only possible before the finish, and the pause menu always opens at its
            // first entry.
            if ((releasedKey == 18 || GameCanvas.repainted && !paused) && !raceFinished) {
                paused = true;
                menuIndex = 0;
                openMenu(33);
            }
        }
        if (state == 2) {
            render2();
        }
    }

    /**
     * Any rank but first dims the whole screen under one sprite frame. First place draws a two-row
     * shaded panel with the current and displayed points.
     */
    private static void drawDialog() {
        int rows;
        if (player.rank != 0) {
            GameCanvas.fillTileColor(Integer.MIN_VALUE);
            GameCanvas.fillTiled(GameCanvas.currentGraphics, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            sprites[14].drawFrame(GameCanvas.currentGraphics, 13, HudLayout.hudX, HudLayout.hudY, 0, 0, 0);
        } else {
            rows = 2;
            int[] frame = new int[4];
            sprites[3].getFrameSize(3, 0, frame, 0);
            // Integer division drops an odd pixel of the frame height.
            int rowHeight = frame[3] / rows;
            int rowWidth = frame[2];
            // The panel is centred with 20 px reserved below it: screen height 320 and frame
            // height 200 give top 50.
            int top = (GameConfig.screenHeight - frame[3] - 20) >> 1;
            // alternate row shading behind the result panel
            for (int row = 0; row < rows; row++) {
                if (row % 2 == 0) {
                    GameCanvas.fillTileColor(-1726934767);
                    GameCanvas.fillTiled(GameCanvas.currentGraphics, 48 + frame[0], top + frame[1] + rowHeight * 0, rowWidth, rowHeight);
                } else {
                    GameCanvas.fillTileColor(-2130706433);
                    GameCanvas.fillTiled(GameCanvas.currentGraphics, 48 + frame[0], top + frame[1] + rowHeight * 1, rowWidth, rowHeight);
                }
            }
            sprites[3].drawFrame(GameCanvas.currentGraphics, 3, 48, top, 0, 0, 0);
            fonts[1].setStyle(1);
            fonts[1].drawString(GameCanvas.currentGraphics, GameCanvas.getStringAt(54), GameConfig.screenWidth >> 1, top + 4, 17, true);
            // This loop body runs exactly once.
            for (int line = 0; line < 1; line++) {
                int lineY = top + 35;
                sprites[58].drawFrame(GameCanvas.currentGraphics, player.hitCount, 52, lineY - 8, 0, 0, 0);
                char separator = GameCanvas.getStringAt(81).toCharArray()[0];
                // The text drawn comes from numberBuffer after this call.
                appendWithSeparator(points, separator, false);
                fonts[0].setStyle(3);
                fonts[0].drawString(GameCanvas.currentGraphics, numberBuffer.toString(), 128, lineY + 4, 20, true);
            }
            int bestY = top + 35 + 37;
            fonts[2].drawString(GameCanvas.currentGraphics, GameCanvas.getStringAt(49), 52, bestY - 8 + 2, 20, true);
            char separator = GameCanvas.getStringAt(81).toCharArray()[0];
            appendWithSeparator(displayedPoints, separator, false);
            fonts[0].drawString(GameCanvas.currentGraphics, numberBuffer.toString(), 128, bestY + 4 + 4, 20, true);
        }
        // The blinking prompt is drawn under both layouts.
        if (blinkVisible()) {
            fonts[2].setStyle(0);
            fonts[2].drawString(GameCanvas.currentGraphics, GameCanvas.getStringAt(50), GameConfig.screenWidth >> 1, GameConfig.screenHeight - 14, 3, true);
        }
    }

}
