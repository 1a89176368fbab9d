import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so one level at a time is loaded stage by stage through runLoadStep and
 * torn down by releaseResources; the two must be kept in step.
 */
public final class Game extends GameCanvas implements SpawnTables, ButtonLayout {
    static int stateCode;
    private static boolean runningFlag;
    private static int loadStage;
    private static int loadIndex;
    private static int skippedCount;
    private static boolean inLoadPhase = false;
    static short[] statValues;
    static int baseLimit;
    private static int heroIndex;
    private static int[][] intTable;
    private static boolean optionFlag;
    private static boolean secondaryFlag = false;
    private static int[] pairIds = {16, 17};
    private static String textValue;
    private static int[] animIds = {93, 94, 102, 98, 97, 96};
    private static int[] spriteIds = {194, 195, 196, 198};
    private static int[] spriteGroups = {14, 14, 14, 14};
    private static int[] iconIds = {170, 171, 172, 173};
    private static int[] extraSpriteIds = {197, 30, 193, 192, 157};
    private static int[] extraGroups = {18, 18, 14, 15, 45};
    private static boolean restoring;
    private static int restoreStage;
    private static boolean optionEnabled;
    private static boolean optionVisible;
    private static int excludedIndex;
    private static String labelText;
    private static int[] layerIds;
    private static int[] layerOffsets;
    private static int[] extraResourceIds;
    private static int imageWidth;
    private static int imageHeight;
    private static int[] auxValues;
    private static AppState savedState;
    private static int[] auxList;
    private static int[] auxIndex;
    private static byte[] levelInfo;
    static int stageType;
    private static short[][] shortTables;
    private static int miniMapCount;
    private static short[] miniMapData;
    private static short[] shortBuffer;
    static int effectSlot;
    private static int[][] overlayPixels;
    private static Image[] overlayImages;
    private static Image overlayImage;
    private static int fadeLevel;
    private static int fadeMode;
    static int transitionValue;
    private static int[][][] tileCache;
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    private static String resourcePath;
    private static Image[] cachedImages;
    static Animation[] animations;
    static Animation[] extraAnimations;
    private static int[] layoutParams;
    private static short[] tileImageIds;
    private static int[] pixelBuffer;
    private static Image[] tileImages;
    private static int tileParamB;
    private static int tileParamC;
    private static Image[][] tileFrames;
    static byte tileSize;
    private static short[] tileWidths;
    static int[] spawnData;
    private static int[] spawnFlags;
    static byte[] spawnBytes;
    private static int[] routeX;
    private static int[] routeY;
    static int[] pointsX;
    static int[] pointsY;
    private static int[] slotTypes;
    static int[] slotPosX;
    static int[] slotPosY;
    static int[] slotTargetX;
    static int[] slotTargetY;
    static int[] slotTimers;
    static int[] slotFlags;
    private static int[] slotValues;
    private static int[] slotCounters;
    private static int[] slotDelays;
    private static int[] slotModes;
    private static short[] slotIds;
    private static Actor[][] slotActors;
    private static int[] slotOwners;
    private static int[] slotLinks;
    private static int[] slotGroups;
    private static int[] slotSpeeds;
    private static int[] slotRanges;
    private static int[] slotPhases;
    private static int[] propIds;
    private static short[][][] pathTables;
    private static short[][] pathLists;
    private static int[] pathIndex;
    private static int[][] gridRows;
    private static byte[] gridFlags;
    private static int[] gridValues;
    private static int[] triggerX;
    private static int[] triggerY;
    static byte[] triggerTypes;
    private static byte[] triggerStates;
    private static short[] triggerIds;
    static short[] eventIds;
    private static byte[] eventParams;
    private static byte[] eventFlags;
    static int[] slotHealth;
    static byte[] eventTypes;
    private static int primaryAnimId;
    private static int primaryFrames;
    private static int primaryAngleStep;
    private static int secondaryAnimId;
    private static int tertiaryAnimId;
    private static int secondaryFrames;
    private static int secondaryScaled;
    private static int tileParamA;
    private static int[] slotSummary;
    static Actor player;
    static Actor[] actors;
    static Actor[] markers;
    private static int[] actorSnapshot;
    private static int playerSkin;
    private static int playerVariant;
    private static boolean waiting;
    private static boolean[] pendingLoads;
    private static boolean[] loadedAnims;
    static int[] animTable;
    static Animation currentAnim;
    private static int[] pathCosts;
    private static short[] pathNodes;
    private static byte[] pathMarks;
    private static int preloadId;

    // Runs one loading stage; decrementing loadStage makes the same stage run again on the next call.
    private static void runLoadStep(boolean restart) {
        switch (loadStage) {
            case 0:
                {
                    // A restart keeps the actors and slot arrays and only snapshots actor states.
                    // A fresh load instead drops the tile cache and refreshes the shared and
                    // per-hero animations.
                    if (restart) {
                        releaseResources(false);
                    } else {
                        tileCache = null;
                        refreshAnim(1);
                        refreshAnim(2);
                        refreshAnim(10);
                        refreshAnim(57);
                        for (int hero = 0; hero < heroCount(); hero++) {
                            int skin;
                            if ((skin = heroSkin(hero)) >= 0) {
                                refreshAnim(skin);
                            }
                            int extraAnim;
                            // The hero at excludedIndex keeps its extra animation.
                            if ((extraAnim = heroExtraAnim(hero)) >= 0 && hero != excludedIndex) {
                                refreshAnim(extraAnim);
                            }
                        }
                        cachedImages[3] = null;
                    }
                    prepareResource(0, 100);
                    prepareResource(preloadId, 120);
                    int resource = 0 + levelInfo[0];
                    try {
                        GameCanvas.openPack("/7");
                        byte[] data = GameCanvas.readResource(resource);
                        GameCanvas.closePack();
                        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
                        // Layout: a short count, then per entry one short and two signed bytes,
                        // each widened into one of three shorts.
                        miniMapData = new short[(miniMapCount = stream.readShort()) * 3];
                        for (int entry = 0; entry < miniMapCount; entry++) {
                            miniMapData[entry * 3] = stream.readShort();
                            miniMapData[entry * 3 + 1] = (short) stream.readByte();
                            miniMapData[entry * 3 + 2] = (short) stream.readByte();
                        }
                    } catch (Exception e) {
                        // A failed read is swallowed so loading goes on. Entries not read by then
                        // stay zero.
                        new StringBuffer().append("loadMiniMap: ").append(e);
                    }
                    animTable = Animation.sharedTable;
                    return;
                }
            case 1:
                return;
            case 2:
                return;
            case 3:
                return;
            case 4:
                return;
            case 5:
                // The 42 slot arrays are allocated only on a fresh load, so a restart keeps their
                // contents.
                if (!restart) {
                    slotTypes = new int[42];
                    slotPosX = new int[42];
                    slotPosY = new int[42];
                    slotTargetX = new int[42];
                    slotHealth = new int[42];
                    slotTargetY = new int[42];
                    slotTimers = new int[42];
                    slotFlags = new int[42];
                    slotValues = new int[42];
                    slotCounters = new int[42];
                    slotDelays = new int[42];
                    slotModes = new int[42];
                    slotIds = new short[42];
                    slotActors = new Actor[42][10];
                    slotSpeeds = new int[42];
                    slotRanges = new int[42];
                    slotPhases = new int[42];
                    slotOwners = new int[42];
                    slotLinks = new int[42];
                    slotGroups = new int[42];
                    slotSummary = new int[4];
                    return;
                }
                break;
            case 6:
                loadLevel(levelInfo[0]);
                // Example: statValues[18] of 2 gives 100. Stage type 6 always uses 70.
                baseLimit = 70 + 15 * statValues[18];
                if (stageType == 6) {
                    baseLimit = 70;
                    return;
                }
                break;
            case 7:
                tileParamA = layoutParams[5];
                tileParamB = layoutParams[7];
                tileParamC = layoutParams[9];
                // Each tile image gets 135 frames. The pack opened here stays open through stages
                // 8 to 11.
                tileFrames = new Image[tileImageIds.length][135];
                tileImages = new Image[tileImageIds.length];
                GameCanvas.openPack("/10");
                loadIndex = 0;
                return;
            case 8:
                if (overlayImages == null) {
                    overlayImages = new Image[3];
                }
                if (overlayPixels == null) {
                    overlayPixels = new int[3][];
                }
                try {
                    overlayImages[0] = loadImage(1);
                    overlayImages[1] = loadImage(2);
                    overlayImages[2] = loadImage(0);
                    break;
                } catch (Exception e) {
                    return;
                }
            case 9:
                // Loads one tile image per call so the work is spread over several calls. Pack
                // "/10", opened in stage 7, must still be open.
                tileImages[loadIndex] = loadImage(tileImageIds[loadIndex]);
                if (++loadIndex < tileImageIds.length) {
                    loadStage--;
                    return;
                }
                // Starts stage 10 at the first tile.
                loadIndex = 0;
                return;
            case 10:
                {
                    // The index moves on before the null check, so a tile with no image still uses
                    // up its turn.
                    int index = loadIndex++;
                    if (tileImages[index] != null) {
                        imageWidth = tileImages[index].getWidth();
                        imageHeight = tileImages[index].getHeight();
                        // The pixel buffer is reused between tiles of the same size and
                        // reallocated only when the size changes.
                        if (pixelBuffer == null || pixelBuffer.length != imageWidth * imageHeight) {
                            pixelBuffer = null;
                            pixelBuffer = new int[imageWidth * imageHeight];
                        }
                        copyPixels(tileImages[index], pixelBuffer, 0, imageWidth, 0, 0, imageWidth, imageHeight);
                        // Once the pixels are copied, the decoded image is dropped. From here on
                        // only the built frames in tileFrames[index] hold the tile.
                        tileImages[index] = null;
                        int tint = 0;
                        int strength = 0;
                        if (fadeMode == 2) {
                            // The subtraction happens before the shift, so this is ((fadeLevel -
                            // 50) << 7) / 100. fadeLevel 100 gives 64, 50 gives 0 and 0 gives -64.
                            strength = (fadeLevel - 50 << 7) / 100;
                            tint = 1052693;
                        }
                        buildFrames(pixelBuffer, tileFrames[index], 25, 1100, layoutParams[3], layoutParams[4],
                                layoutParams[2], tint, strength);
                    }
                    if (loadIndex < tileImageIds.length) {
                        loadStage--;
                        return;
                    }
                    loadIndex = 0;
                    return;
                }
            case 11:
                tileWidths = new short[135];
                for (int frame = 0; frame < 135; frame++) {
                    if (tileFrames[0][frame] != null) {
                        // The widths come from the first tile image only and are measured in
                        // half-tile units. Example: width 48 with tileSize 32 gives 3. tileSize
                        // must be at least 2, or this divides by zero.
                        tileWidths[frame] = (short) (tileFrames[0][frame].getWidth() / (tileSize >> 1));
                    }
                }
                // Every frame is built by now, so the scratch pixels are no longer needed. This
                // also closes the pack "/10" opened in stage 7.
                pixelBuffer = null;
                initTiles();
                setViewport(0, 40, 20);
                GameCanvas.closePack();
                return;
            case 12:
                GameCanvas.beginProgress();
                GameCanvas.loadTextSection(resourcePath, 2);
                GameCanvas.closePack();
                // When restoring past stage 0, the existing player is kept rather than rebuilt.
                if (!restoring || restoreStage == 0) {
                    GameCanvas.openPack("/3");
                    createPlayerState();
                    player = new Actor(0);
                    player.typeId = heroAttribute(heroIndex, 0);
                    bindActor(player.typeId, player);
                    playerSkin = heroSkin(heroIndex);
                    playerVariant = heroVariant(heroIndex);
                    player.skin = playerSkin;
                    player.variant = playerVariant;
                    player.name = GameCanvas.getText(heroNameId(heroIndex));
                    player.skinValue = skinValue(playerSkin);
                    // The player always takes the last actor slot. releaseResources relies on this
                    // when it skips that slot.
                    actors[actors.length - 1] = player;
                    GameCanvas.closePack();
                }
                markers = new Actor[10];
                for (int marker = 0; marker < 10; marker++) {
                    markers[marker] = new Actor(2);
                    markers[marker].params = new int[1];
                    markers[marker].params[0] = 341333;
                }
                break;
            case 13:
                if (!restoring || restoreStage == 0) {
                    setupPlayer();
                }
                GameCanvas.closePack();
                return;
            case 14:
                GameCanvas.beginProgress();
                GameCanvas.loadTextSection(resourcePath, 3);
                GameCanvas.closePack();
                return;
            case 15:
                return;
            case 16:
                initActors();
                GameCanvas.openPack("/9");
                return;
            case 17:
                // Scans over animation slots that have nothing pending and loads at most one per
                // call. skippedCount is never reset here, so it keeps adding up across calls.
                while (loadIndex < 60 && !pendingLoads[loadIndex]) {
                    loadIndex++;
                    skippedCount++;
                }
                if (loadIndex < 60) {
                    loadAnim(loadIndex, false);
                    pendingLoads[loadIndex] = false;
                    loadIndex++;
                    loadStage--;
                    return;
                }
                loadIndex = 0;
                // Closes the pack "/9" opened in stage 16, once all 60 slots have been checked.
                GameCanvas.closePack();
                return;
            case 18:
                return;
            case 19:
                Effects.loadEffect(59, 22);
                return;
            case 20:
                return;
            case 21:
            case 24:
            case 25:
                return;
            case 22:
                animations[31].setFrame(0, 187);
                return;
            case 23:
                animations[56].setLoop(0, 1);
                return;
            case 26:
                {
                    if (primaryAnimId >= 0) {
                        animations[primaryAnimId].reset(0);
                        animations[primaryAnimId].setBounds(0, 0, -1, -1);
                        animations[primaryAnimId].update();
                        primaryFrames = animations[primaryAnimId].frameCount(0);
                        animations[primaryAnimId].rewind(0);
                    } else {
                        // Without an animation the frame count falls back to twice
                        // Metrics.baseUnit.
                        primaryFrames = Metrics.baseUnit << 1;
                    }
                    // Fixed-point frames per degree. With 36 frames and a fixedShift of 8 this is
                    // 36 * 256 / 360 = 25.
                    primaryAngleStep = (primaryFrames << Metrics.fixedShift) / 360;
                    if (secondaryAnimId >= 0) {
                        animations[secondaryAnimId].setBounds(0, 0, -1, -1);
                        animations[secondaryAnimId].update();
                        secondaryFrames = animations[secondaryAnimId].frameCount(0);
                        animations[secondaryAnimId].rewind(0);
                        secondaryScaled = secondaryFrames << Metrics.fixedShift;
                    } else {
                        int frames = Metrics.baseUnit << 1;
                        secondaryFrames = frames;
                        secondaryScaled = frames << Metrics.fixedShift;
                    }
                    if (tertiaryAnimId >= 0) {
                        animations[tertiaryAnimId].setBounds(0, 0, -1, -1);
                        animations[tertiaryAnimId].update();
                    }
                    return;
                }
            case 27:
                // Every load below has a matching unload in releaseResources(true); add or remove
                // them in pairs.
                currentAnim = animations[59];
                SkillManager.start();
                loadLevelData(levelInfo[0]);
                Renderer.loadFrameSet(24, 0, 2);
                refreshAnim(24);
                animations[29].mode = 1;
                Renderer.loadFrameSet(29, 0, 3);
                Renderer.loadFrameSet(29, 3, 2);
                Renderer.loadFrameSet(29, 1, 2);
                Renderer.loadFrameSet(29, 2, 2);
                Renderer.loadFrameSet(26, 0, 3);
                refreshAnim(26);
                Renderer.loadFrameSet(30, 7, 3);
                Renderer.loadFrameSet(30, 3, 3);
                Effects.loadEffectSet(30, 6, 3);
                Renderer.loadFrameGroup(30, 19, 3);
                Effects.loadEffectSet(30, 0, 3);
                Effects.loadEffectSet(30, 1, 3);
                Effects.loadEffectSet(30, 8, 3);
                Effects.loadEffectSet(30, 2, 3);
                refreshAnim(30);
                Effects.loadEffectSet(31, 0, 3);
                Effects.loadEffectSet(31, 1, 3);
                refreshAnim(31);
                Effects.loadEffectSet(27, 0, 3);
                refreshAnim(27);
                Renderer.loadFrameSet(32, 0, 2);
                refreshAnim(32);
                Renderer.loadFrameSet(53, 0, 2);
                Renderer.loadFrameSet(53, 1, 2);
                Renderer.loadFrameSet(53, 2, 2);
                refreshAnim(53);
                Effects.loadEffect(28, 0);
                Effects.loadEffect(28, 1);
                Effects.loadEffect(28, 2);
                refreshAnim(28);
                // Every actor entry must be non-null here.
                for (int index = 0; index < actors.length; index++) {
                    actors[index].moveTracker = new Tracker(false);
                    actors[index].moveCounter = new Counter(false);
                    actors[index].aimTracker = new Tracker(false);
                    actors[index].hitTracker = new Tracker(false);
                    actors[index].stateTracker = new Tracker(false);
                    actors[index].stateCounter = new Counter(false);
                    actors[index].effectTracker = new Tracker(false);
                }
                Renderer.loadFrameGroup(25, 21, 4);
                return;
            case 28:
                return;
            case 29:
                initTriggers();
                initEvents();
                return;
            case 30:
                initWorld();
                return;
            case 31:
                loadIndex = 0;
                GameCanvas.openPack("/12");
                // inLoadPhase stays true from opening pack "/12" until finishPaths in stage 33.
                inLoadPhase = true;
                return;
            case 32:
                initPaths();
                return;
            case 33:
                inLoadPhase = false;
                finishPaths();
                return;
            case 34:
                // extraAnimations must have at least 92 entries.
                for (int index = 0; index < 92; index++) {
                    extraAnimations[index] = null;
                }
                return;
            case 35:
                return;
            case 36:
                return;
            case 37:
                return;
            case 38:
                {
                    GameCanvas.setProgress(100, 0);
                    transitionValue = 0;
                    return;
                }
            case 39:
                // Clearing waiting marks loading as finished.
                waiting = false;
                break;
            default:
                break;
        }
    }

    /**
     * With full false, only level data is dropped: actor states are copied into actorSnapshot, and
     * the actors, player and slot arrays stay. This needs actors, every entry and actorSnapshot to
     * be non-null, with actorSnapshot at least as long as actors. With full true, everything
     * loaded in stage 27 and the slot arrays are released as well.
     */
    private static void releaseResources(boolean full) {
        if (full) {
            slotTypes = null;
            slotPosX = null;
            slotPosY = null;
            slotTargetX = null;
            slotHealth = null;
            slotTargetY = null;
            slotTimers = null;
            slotFlags = null;
            slotValues = null;
            slotCounters = null;
            slotDelays = null;
            slotModes = null;
            slotIds = null;
            slotActors = null;
            slotSpeeds = null;
            slotRanges = null;
            slotPhases = null;
            slotOwners = null;
            slotLinks = null;
            slotGroups = null;
            slotSummary = null;
            miniMapData = null;
            currentAnim = null;
            Actor.sharedFrames = null;
            Actor.sharedPaths = null;
            Actor.sharedTargets = null;
            Actor.sharedBuffer = null;
            Actor.sharedCache = null;
            refreshAnim(playerSkin);
            refreshAnim(49);
            refreshAnim(54);
            refreshAnim(53);
            refreshAnim(30);
            refreshAnim(31);
            refreshAnim(32);
            refreshAnim(13);
            refreshAnim(59);
            Effects.unloadEffect(59, 22);
            refreshAnim(11);
            refreshAnim(12);
            refreshAnim(14);
            refreshAnim(25);
            refreshAnim(29);
            refreshAnim(24);
            refreshAnim(26);
            refreshAnim(27);
            refreshAnim(28);
            for (int index = 0; index < extraResourceIds.length; index++) {
                refreshAnim(extraResourceIds[index]);
            }
            refreshAnim(56);
            setState(savedState);
            setState((AppState) null);
            Renderer.unloadFrameGroup(50, 0);
            Renderer.unloadFrameGroup(50, 1);
            Renderer.unloadFrameGroup(50, 2);
            Renderer.unloadFrameGroup(50, 3);
            Renderer.unloadFrameGroup(50, 4);
            Renderer.unloadFrameGroup(50, 5);
            Renderer.unloadFrameSet(50, 0);
            SkillManager.stop();
            if (effectSlot >= 0) {
                Effects.unloadEffectSet(24, effectSlot);
            }
            Effects.unloadEffectSet(30, 0);
            // Each animation has four flags starting at anim << 2: the first marks it loaded and
            // the second marks it shared. Example: anim 5 uses flags 20 and 21. Both are cleared
            // before the matching release call.
            if (loadedAnims != null) {
                for (int anim = 0; anim < 92; anim++) {
                    if (loadedAnims[anim << 2]) {
                        loadedAnims[anim << 2] = false;
                        if (loadedAnims[(anim << 2) + 1]) {
                            loadedAnims[(anim << 2) + 1] = false;
                            Effects.releaseShared(anim, 0, true);
                        } else {
                            loadedAnims[(anim << 2) + 1] = false;
                            Effects.releaseSingle(anim, 0, true);
                        }
                    }
                }
            }
            // The player's effects are unloaded only while a player exists.
            if (player != null) {
                for (int effect = 0; effect < 10; effect++) {
                    Effects.unloadEffect(playerSkin, effect);
                }
                for (int effect = 43; effect <= 48; effect++) {
                    Effects.unloadEffect(playerSkin, effect);
                }
                Effects.unloadEffect(playerSkin, 23);
                Effects.unloadEffectSet(playerSkin, 2);
                Effects.unloadEffectSet(playerSkin, 5);
            }
            if (actors != null) {
                // Stops before the last slot, which holds the player, whose effects were handled
                // above.
                for (int index = 0; index < actors.length - 1; index++) {
                    if (actors[index] != null) {
                        int skin = actors[index].skin;
                        Effects.unloadEffect(skin, 5);
                        Effects.unloadEffect(skin, 2);
                        Effects.unloadEffect(skin, 13);
                        Effects.unloadEffect(skin, 16);
                    }
                }
            }
            Renderer.unloadFrameSet(24, 0);
            Renderer.unloadFrameSet(29, 0);
            Renderer.unloadFrameSet(29, 3);
            Renderer.unloadFrameSet(29, 1);
            Renderer.unloadFrameSet(29, 2);
            Renderer.unloadFrameSet(26, 0);
            Renderer.unloadFrameSet(30, 7);
            Renderer.unloadFrameSet(30, 3);
            Effects.unloadEffectSet(30, 6);
            Renderer.unloadFrameGroup(30, 19);
            Effects.unloadEffectSet(30, 0);
            Effects.unloadEffectSet(30, 1);
            Effects.unloadEffectSet(30, 8);
            Effects.unloadEffectSet(30, 2);
            Effects.unloadEffectSet(31, 0);
            Effects.unloadEffectSet(31, 1);
            Effects.unloadEffectSet(27, 0);
            Renderer.unloadFrameSet(32, 0);
            Renderer.unloadFrameSet(53, 0);
            Renderer.unloadFrameSet(53, 1);
            Renderer.unloadFrameSet(53, 2);
            Effects.unloadEffect(28, 0);
            Effects.unloadEffect(28, 1);
            Effects.unloadEffect(28, 2);
            Renderer.unloadFrameGroup(25, 21);
        }
        // A restart keeps each actor's state so it can be restored after the level is rebuilt.
        if (!full) {
            for (int index = 0; index < actors.length; index++) {
                actorSnapshot[index] = actors[index].state;
            }
        } else {
            if (actors != null) {
                for (int index = 0; index < actors.length; index++) {
                    actors[index] = null;
                }
                actors = null;
            }
            actorSnapshot = null;
            player = null;
        }
        if (primaryAnimId >= 0) {
            refreshAnim(primaryAnimId);
        }
        if (secondaryAnimId >= 0) {
            refreshAnim(secondaryAnimId);
        }
        if (tertiaryAnimId >= 0) {
            refreshAnim(tertiaryAnimId);
        }
        layoutParams = null;
        tileImageIds = null;
        propIds = null;
        if (pathTables != null) {
            for (int outer = 0; outer < pathTables.length; outer++) {
                if (pathTables[outer] != null) {
                    for (int inner = 0; inner < pathTables[outer].length; inner++) {
                        pathTables[outer][inner] = null;
                    }
                    pathTables[outer] = null;
                }
            }
            pathTables = null;
        }
        if (pathLists != null) {
            for (int index = 0; index < pathLists.length; index++) {
                pathLists[index] = null;
            }
            pathLists = null;
        }
        pathIndex = null;
        gridFlags = null;
        if (gridRows != null) {
            for (int index = 0; index < gridRows.length; index++) {
                gridRows[index] = null;
            }
            gridRows = null;
        }
        gridValues = null;
        triggerStates = null;
        triggerIds = null;
        pathCosts = null;
        spawnData = null;
        spawnFlags = null;
        spawnBytes = null;
        shortBuffer = null;
        routeX = null;
        routeY = null;
        triggerX = null;
        triggerY = null;
        triggerTypes = null;
        pathMarks = null;
        eventTypes = null;
        eventIds = null;
        eventParams = null;
        eventFlags = null;
        if (shortTables != null) {
            for (int index = 0; index < shortTables.length; index++) {
                shortTables[index] = null;
            }
            shortTables = null;
        }
        pathNodes = null;
        pointsX = null;
        pointsY = null;
        pixelBuffer = null;
        tileImages = null;
        overlayPixels = null;
        overlayImages = null;
        overlayImage = null;
        if (tileFrames != null) {
            for (int index = 0; index < tileFrames.length; index++) {
                tileFrames[index] = null;
            }
            tileFrames = null;
        }
        miniMapData = null;
        miniMapCount = 0;
        if (markers != null) {
            for (int index = 0; index < markers.length; index++) {
                markers[index] = null;
            }
            markers = null;
        }
        if (shortTables != null) {
            for (int index = 0; index < shortTables.length; index++) {
                shortTables[index] = null;
            }
            shortTables = null;
        }
        releaseBuffers();
        bufferImage = null;
        bufferGraphics = null;
    }

    private static Image loadImage(int resource) {
        // A negative resource id means no image and yields null. Stage 10 skips such tiles. Read
        // or decode failures propagate to the caller.
        if (resource < 0) {
            return null;
        }
        byte[] data = GameCanvas.readResource(resource);
        return Image.createImage(data, 0, data.length);
    }

    // Reads the image into the array and spreads its rows out to scanLength, clearing the gaps.
    static void copyPixels(Image image, int[] pixels, int offset, int scanLength, int x, int y, int width, int height) {
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        int padding;
        int shift;
        // shift starts at padding * height and drops by padding before each row, so row r moves by
        // padding * r and row 0 stays put. With no padding, or no rows, nothing moves.
        if ((shift = (padding = scanLength - width) * height) == 0) {
            return;
        }
        for (int row = height - 1; row >= 0; row--) {
            shift -= padding;
            int rowStart = row * width;
            // Copy from the end so a shifted row does not overwrite pixels it still has to read
            for (int col = width - 1; col >= 0; col--) {
                pixels[rowStart + shift + col] = pixels[rowStart + col];
                // A cleared source cell can lie inside the row's own destination. Because columns
                // run right to left, that cell is written again with the right value before the
                // loop ends. The only cells left at zero are the gap after the previous row.
                if (shift != 0) {
                    pixels[rowStart + col] = 0;
                }
            }
        }
    }
}
