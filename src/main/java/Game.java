import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so every caller shares one copy of it. Field initializers and the static
 * block run once, top to bottom, when the class loads. A value is only ready for lines below the
 * one that sets it.
 */
public final class Game extends GameCanvas implements SpawnTables, ButtonLayout {
    /**
     * This stays false until readSoundQuestionSetting runs. That method sets it true first and
     * clears it only for an explicit "0".
     */
    private static boolean soundQuestion = false;
    private static int playerRacer;
    static int gameState;
    private static boolean stateChangePending;
    private static int pauseSelection;
    private static int pauseTimer;
    private static boolean soundEnabled;
    static boolean vibrationEnabled = false;
    private static int lastKey = -1;
    private static int[] keyBuffer;
    static int keyState;
    private static int keyPressed;
    private static int keyReleased;
    private static int keyRepeatTimer;
    private static int loadTotal;
    private static int loadProgress;
    private static int fadeTimer;
    private static boolean fadingOut;
    private static boolean fadingIn = false;
    private static int softKeyMode = ButtonLayout.DEFAULT_LAYOUT;
    private static int leftSoftKey = -1;
    private static int rightSoftKey = -1;
    private static String[] menuItems;
    private static short[] menuTextIds;
    private static int menuCount;
    private static int menuScroll;
    static short[] textIds;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int[] menuStack;
    private static int[] menuSelectionStack;
    private static int[] menuScrollStack;
    private static int menuDepth;
    private static boolean menuAnimating;
    private static boolean menuClosing = false;
    static int selectedItem = -1;
    static int selectedOption;
    private static long frameStartTime;
    private static long lastFrameTime;
    private static int frameDelay;
    private static boolean interrupted;
    private static final int bufferWidth;
    /**
     * The blank final bufferWidth gets its value inside this initializer, so the buffer length and
     * bufferWidth always match the screen width.
     */
    private static int[] lineBuffer = new int[bufferWidth = GameConfig.screenWidth];
    private static int scrollX;
    private static int scrollY;
    private static int scrollSpeed;
    private static boolean scrolling;
    /**
     * This calls timeLimitScaled during class loading. Any Game field that it reads still holds its
     * default here, because the static block has not run yet.
     */
    private static int caretBlinkPeriod = timeLimitScaled(500);
    private static String messageTitle;
    private static String messageText;
    private static int messageTimer;
    /**
     * The position tracks the screen height. A 320-pixel-high screen gives 292.
     */
    private static int messageY = GameConfig.screenHeight - 28;
    private static int[] textLineStarts;
    private static int[] textLineEnds;
    private static int[][] textPages;
    private static int[][] textPageLines;
    private static boolean textScrollable;
    private static boolean textFinished;
    private static String dialogTitle;
    private static String dialogText;
    private static boolean dialogVisible;
    /**
     * These three arrays are read by the same index, so entry i of each belongs to the same menu
     * row. All three must keep seven entries in the same order.
     */
    private static int[] mainMenuTextIds = {150, 35, 36, 33, 34, 82, 41};
    private static int[] mainMenuStates = {17, 46, 47, 30, 31, 32, 7};
    private static int[] mainMenuTickers = {158, 160, 161, 279, 162, 163, 164};
    private static int mainMenuSelection;
    private static int mainMenuScroll;
    private static boolean mainMenuShown;
    private static int optionsSelection;
    private static int optionsScroll;
    private static int optionsCount;
    private static boolean optionsChanged = false;
    /**
     * This array and pauseMenuTextIds are paired by index and must stay the same length.
     */
    private static int[] pauseMenuStates = {7, 6};
    private static int[] pauseMenuTextIds = {16, 17};
    private static int[][] helpPages = {{60, 61, 62, 63, 65, 66}};
    private static String helpTitle;
    private static String[] helpLines;
    private static String aboutText;
    private static int helpPage;
    private static int helpScroll;
    private static int[] optionTextIds = {93, 94, 102, 98, 97, 96};
    private static byte language;
    /**
     * The text, frame and icon arrays here are paired by index and each has four entries.
     */
    private static int[] confirmTextIds = {194, 195, 196, 198};
    private static int[] confirmFrames = {14, 14, 14, 14};
    private static int[] confirmIcons = {170, 171, 172, 173};
    /**
     * These three arrays are paired by index and each has five entries. Add or remove a row in all
     * of them together.
     */
    private static int[] playMenuTextIds = {197, 30, 193, 192, 157};
    private static int[] playMenuStates = {18, 18, 14, 15, 45};
    private static int[] playMenuTickers = {166, 165, 167, 168, 169};
    private static int[] levelMenuStates;
    private static int[] levelMenuTextIds;
    private static int[] difficultyTextIds;
    private static int[] bestTimes;
    private static int[] mode4BestTimes;
    private static int[] rankThresholds;
    private static boolean levelUnlockedShown;
    private static int levelSelection;
    private static boolean levelLocked;
    private static int levelCount;
    private static int[][] tutorialPages;
    private static int[][] tutorialPageGroups;
    private static boolean tutorialActive;
    private static boolean tutorialShown;
    private static int tutorialStep;
    private static int tutorialTimer;
    private static int tutorialX;
    private static int tutorialY;
    private static int tutorialArrow;
    private static int[] fontHeights;
    private static int hudX;
    private static int hudY;
    private static String hudText;
    private static int[] hudIcons;
    private static int[] hudIconFrames;
    private static int[] hudIconsShort;
    private static int[] hudIconFramesShort;
    private static int hudSlot;
    private static int hudBlink;
    private static int[] arrowFrames;
    private static int[] cursorFrames;
    private static int[] cursorFramesShort;
    private static int cursorTimer;
    private static boolean cursorVisible;
    private static String scoreText;
    private static String timeText;
    private static int displayedScore;
    private static boolean scoreChanged;
    private static int scoreBlinkPeriod;
    private static int scoreBlinkTimer;
    private static int comboCount;
    private static int comboTimer;
    private static int[] comboScores;
    private static int bonusIndex;
    private static int bonusTimer;
    private static int bonusX;
    private static int bonusY;
    private static int bonusValue;
    private static int bonusFrame;
    private static boolean bonusActive;
    private static int[] itemCounts;
    private static int[] itemTimers;
    static int[] itemFlags;
    private static boolean itemCollected;
    private static int sweepAngle;
    private static int[][] pathPoints;
    private static int pathLength;
    static int[] pathIndices;
    static boolean pathLoaded;
    private static int[][] waypoints;
    private static int[][][] waypointSets;
    private static int[] waypointFrames;
    private static boolean musicOn;
    private static boolean musicPlaying;
    private static byte[][][] mapCollisions;
    private static short[] tileAttributes;
    private static short[][] objectData;
    private static short[] objectTypes;
    private static byte[][] zoneData;
    private static byte[] zoneTypes;
    static byte[] zoneFlags;
    private static byte[][] triggerData;
    private static byte[][] eventData;
    private static byte[][] scriptData;
    private static byte[][] dialogData;
    private static int[][][] spawnPoints;
    private static short[] enemyTypes;
    private static short[][] enemyParams;
    private static short[][] enemyPaths;
    private static short[] enemyFlags;
    private static int[] enemyStates;
    private static int enemyCount;
    /**
     * This blank final, and the others below, must be assigned exactly once before the static
     * block ends. Java rejects both a missing assignment and a second one.
     */
    static final int ANGLE_40;
    static final int ANGLE_5;
    static final int ANGLE_15;
    static final int ANGLE_10;
    static final int ANGLE_25;
    static int steerAngle;
    static final int ANGLE_3;
    static final int ANGLE_2;
    static final int DISTANCE_300;
    static final int DISTANCE_80;
    static final int ANGLE_SCALE;
    static final int FIXED_0_4;
    static final int FIXED_1_5;
    static int stepFraction;
    static final int DISTANCE_320;
    static final int DISTANCE_200;
    static final int DISTANCE_20;
    static int nearDistance;
    static final int[][] terrainStyles;
    static final int TILT_25;
    static final int TILT_19;
    static final int TILT_10;
    static final int TILT_5;
    static final int TILT_1;
    static final int[] speedPercents;
    private static int launchSpeed;
    private static int friction;
    private static int acceleration;
    private static int halfUnit;
    private static int quarterUnit;
    static final int DURATION_400;
    static final int DURATION_800;
    static final int DURATION_250;
    private static int viewWidth;
    private static int viewHeight;
    private static int viewBottom;
    static final int CENTER_X;
    private static int centerY;
    private static int cameraY;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static int cameraSpeed;
    private static int[] cameraShake;
    private static int hintDuration;
    private static boolean playerAlive;
    private static boolean playerControllable;
    private static int playerState;
    static int playerLives;
    private static int playerX;
    private static int playerY;
    private static int[] playerStats;
    private static int playerAngle;
    private static int playerSpeed;
    private static int playerHealth;
    private static int[] playerItems;
    private static int playerFrame;
    static int score;
    private static int scoreBonus;
    private static int[] scoreHistory;
    private static int timeBonus;
    private static boolean timeUp;
    static int timeLeft;
    private static int timeElapsed;
    private static int[] lapTimes;
    private static int lap;
    private static int warningDuration;
    private static int bonusDuration;
    private static int shortDuration;
    private static int longDuration;
    private static int checkpointIndex;
    private static int checkpointTimer;
    static boolean raceFinished;
    private static int rank;
    private static int rankTimer;
    private static int finishTimer;
    private static int finishState;
    private static int resultIndex;
    private static int[] rankOrder;
    private static long raceStartTime;
    private static int raceTime;
    static int unlockedTracks;
    static int bestScore;
    static final int MAX_DISTANCE;
    private static int distance;
    private static int distanceStep;
    private static int[] distances;
    private static int goalDistance;
    static final int TIME_LIMIT;
    private static int timeLimitTimer;
    static int level;
    static int stage;
    private static int[] stageScores;
    private static int stageState;
    private static int stageIndex;
    private static boolean stageCleared;
    private static int objectiveType;
    private static int objectiveCount;
    private static int objectiveTarget;
    private static int objectiveTimer;
    private static int objectiveState;
    private static int[] objectiveProgress;
    private static int[] objectiveGoals;
    private static int bossState;
    private static int bossTimer;
    private static int[] bossParams;
    static int[] bossHealth;
    private static int bossPhase;
    private static byte[] saveData;
    private static byte[] settingsData;
    private static String[] saveNames;
    private static byte[] recordData;
    private static byte[] unlockData;
    private static byte[] achievementData;
    private static String[] achievementNames;
    private static String[] achievementTexts;
    private static byte[] statsData;
    static int totalScore;
    private static int totalTime;
    static int totalDistance;
    static int totalWins;
    private static int[] resultStates;
    private static boolean resultShown;
    private static int[] gameOverStates;
    private static int gameOverTimer;
    private static boolean gameOverShown;
    private static int[] continueStates;
    private static int continueTimer;
    static boolean continueAllowed;
    private static boolean newRecord;
    private static boolean recordSaved;
    private static short[][] particleData;
    private static int particleCount;
    private static int particleTimer;
    static boolean particlesEnabled;
    private static StringBuffer textBuffer = new StringBuffer();
    static int flashDuration;
    static int flashTimer;
    // Below flashMin the flash stays on; nothing sets a value, so it is 0.
    static int flashMin;
    // Set to skip the slanted lines an actor draws behind its sprite; nothing sets it.
    static boolean noBars;
    // Divides an actor's facing into the reach of those lines, so it must not be 0. Nothing fixes
    // a value, so 1 leaves the facing unscaled.
    static int barScale = 1;
    private static int flashColor;
    private static int flashAlpha;
    static int effectLevel;
    private static boolean shaking;
    private static boolean flashing;
    private static boolean slowMotion;
    private static int[] yawFollowTimes;
    private static int[] yawFollowSteps;
    private static int shakeTimer;
    private static int shakeX;
    private static int shakeY;
    private static int shakeAmount;
    private static int slowTimer;
    private static int slowFactor;
    private static int dustTimer;
    private static int dustX;
    private static int dustY;
    private static int dustFrame;
    private static short[][][] animationData;
    private static int[] animationFrames;
    private static int animationIndex;
    private static int animationTimer;
    private static int animationX;
    private static int animationY;
    private static int animationFlags;
    private static short[] frameDurations;
    private static int hudOffsetX;
    private static int hudBottom;
    private static int hudOffsetY;
    static final int RESPAWN_DELAY;
    private static short[] spriteOffsets;
    static int layerCount;
    static int activeLayer;
    private static int layerOffsetX;
    private static int layerOffsetY;
    static int worldWidth;
    static int worldHeight;
    private static int[][] tileMap;
    private static Image[] tileImages;
    private static Image backgroundImage;
    private static int[] tileFrameCounts;
    private static int tileX;
    private static int tileY;
    private static boolean tilesDirty;
    static final int BLINK_PERIOD;
    static final int HALF_BLINK_PERIOD;
    static int boundsLeft;
    static int boundsTop;
    static int boundsRight;
    static int boundsBottom;
    static int boundsCenterX;
    static int boundsCenterY;
    private static int horizonYFixed;
    private static int roadLength;
    static int roadWidth;
    private static int fieldOfView;
    private static int halfRoadWidth;
    private static int[][][] roadSegments;
    static int segmentCount;
    private static Image offscreenImage;
    private static Graphics offscreenGraphics;
    public static int screenOffsetX;
    public static int screenOffsetY;
    private static int drawX;
    private static int drawY;
    private static boolean redrawAll;
    private static int redrawTimer;
    static boolean redrawHud;
    private static String loadingText;
    private static Image[] fontImages;
    private static ImageOps[] fontSprites;
    static ImageOps[] sprites;
    static ImageOps[] hudSprites;
    private static boolean spritesLoaded;
    static int surfaceRowCount;
    private static int spriteFrame;
    private static int spriteX;
    private static int spriteY;
    static int spriteWidth;
    static int spriteHeight;
    private static int spriteFlags;
    private static int spriteAnchor;
    static int clipX;
    static int clipY;
    static int clipWidth = GameConfig.screenWidth;
    private static int clipHeight = GameConfig.screenHeight;
    private static int textX;
    private static int textY;
    static int textColor;
    private static int textAnchor;
    static int textWidth;
    static int textHeight;
    static int textFont;
    private static int[] textWidths;
    private static short[] charOffsets;
    private static int[] charWidths;
    private static Image[] iconImages;
    private static int iconIndex;
    private static int iconX;
    private static int iconY;
    private static Image[][] animationImages;
    static int imageWidth;
    static int imageHeight;
    static byte imageFlags;
    private static short[] imageOffsets;
    static int cropX;
    static int cropY;
    static int cropWidth;
    static int cropHeight;
    static int[] palette;
    private static int[] paletteBackup;
    static byte[] resourceData;
    private static int[] resourceOffsets;
    private static int[] resourceSizes;
    static int[] objectX;
    static int[] objectY;
    private static int[][] objectPositions;
    private static int[][] objectVelocities;
    private static int[][] objectSizes;
    private static int[][] objectFrames;
    private static int[][] objectTimers;
    private static int[][] objectTargets;
    private static int[][] objectParams;
    private static int[][] objectLinks;
    private static int[][] objectFlags;
    static int[][][] objectPaths;
    private static int[][][] objectPathTimes;
    private static int[][] collisionBoxes;
    private static int[][][] collisionShapes;
    private static int[][] collisionPairs;
    static int[][][] hitBoxes;
    private static int[][] hitResults;
    private static byte[][][] frameModules;
    private static int[] moduleOffsets;
    static int[] moduleX;
    static int[] moduleY;
    static int[] moduleWidth;
    static int[] moduleHeight;
    static int[] moduleFlags;
    static int[] moduleImage;
    private static int[] frameX;
    private static int[] frameY;
    private static int[] frameWidth;
    private static int[] frameHeight;
    private static int entityCount;
    private static int[] entityX;
    private static int[] entityY;
    private static int[] entitySpeed;
    private static int[] entityAngle;
    private static int[] entityState;
    private static int[] entityTimer;
    private static int activeEntities;
    private static int[] entityOrder;
    private static short[][][] entityAnimations;
    private static short[][] entityFrames;
    private static int entityIndex;
    private static int[] entityFlags;
    private static int[][] entityBounds;
    private static byte[] entityTypes;
    private static int nextEntity;
    private static int[] spawnX;
    private static int[] spawnY;
    private static int[] spawnType;
    static int spawnCount;
    private static int spawnTimer;
    private static byte[] spawnQueue;
    private static short[] spawnDelays;
    static short[] spawnIds;
    static byte[] propTypes;
    static byte[] propFlags;
    static int[] propX;
    private static byte[] propStates;
    private static byte[] propFrames;
    static int[] propY;
    static byte[] propLayers;
    private static int inputX;
    private static int inputY;
    private static int inputDx;
    private static int inputDy;
    private static int touchX;
    private static int touchY;
    private static int touchStartX;
    private static int touchStartY;
    private static int dragX;
    private static int dragY;
    private static int holdTimer;
    private static int tapCount;
    private static int swipeDirection;
    private static int swipeTimer;
    private static int steerInput;
    private static int throttleInput;
    private static int brakeInput;
    private static int boostInput;
    private static int[] inputHistory;
    private static int inputIndex;
    static int focusX;
    static int focusY;
    private static int[] opponentOrder;
    private static int opponentCount;
    private static int obstacleCount;
    private static int pickupCount;
    static boolean collisionEnabled;
    private static boolean collided;
    static int collisionX;
    static int collisionY;
    private static boolean[] pickupActive;
    private static int[] pickupTypes;
    private static boolean[] pickupVisible;
    private static boolean[] pickupTaken;
    static int[] pickupX;
    static ImageOps effectSprite;
    static int[] pickupY;
    static int effectFrame;
    private static int effectX;
    private static int effectY;
    private static long effectStartTime;
    static int currentMusic;
    static int nextMusic;
    private static int musicTimer;
    static int soundVolume;
    private static int soundTimer;
    private static int soundIndex;
    private static int soundPriority;
    private static int vibrationTimer;
    private static int vibrationStrength;
    private static int demoTimer;
    private static int demoStep;
    static int idleTimer;
    private static int attractTimer;
    private static int creditsScroll;
    private static int creditsTimer;
    private static int splashTimer;
    private static int splashStep;
    private static int logoTimer;
    static boolean demoMode;
    private static boolean attractMode;
    private static int[] demoInputs;
    private static int[] demoTimes;
    private static int demoIndex;
    private static boolean cheatEnabled;
    private static int cheatIndex;
    private static int cheatTimer;
    private static boolean debugMode;
    private static int debugValue;
    private static int fpsCounter;
    private static int fpsTimer;
    private static int fps;
    private static int memoryUsed;
    static int memoryFree;
    private static int gcTimer;
    private static short[] stringOffsets;
    private static int stringCount;
    private static boolean stringsLoaded;
    private static boolean firstLaunch;
    private static byte[] stringData;
    private static int stringIndex;
    private static int stringLength;
    private static int[] unlockedCars;
    private static int selectedCar;
    private static int carCount;
    private static String playerName;
    private static String carName;
    private static String trackName;

    static {
        // The arrays sized 6 in this block share that length: bestTimes, mode4BestTimes, comboScores,
        // itemCounts, itemTimers, objectiveProgress, rankThresholds and rankOrder.
        int[] frameIds = {47, 48, 49};
        levelMenuStates = new int[]{14, 14, 14};
        levelMenuTextIds = new int[]{68, 69, 70};
        difficultyTextIds = new int[]{200, 201, 202, 203};
        bestTimes = new int[6];
        mode4BestTimes = new int[6];
        // The thresholds descend from 8 to 1 and have one entry per slot of bestTimes and
        // mode4BestTimes.
        rankThresholds = new int[]{8, 6, 4, 3, 2, 1};
        levelUnlockedShown = false;
        levelLocked = false;
        tutorialPages = new int[][]{{71, 72, 73, 74}};
        // Each row is three consecutive numbers starting at the row's own index, so row 3 is {3,
        // 4, 5}.
        tutorialPageGroups = new int[][]{{0, 1, 2}, {1, 2, 3}, {2, 3, 4}, {3, 4, 5}};
        tutorialActive = false;
        tutorialShown = false;
        tutorialStep = 0;
        tutorialTimer = 0;
        String[] levelNames = {"LEVEL 1", "LEVEL 2", "LEVEL 3"};
        fontHeights = new int[]{12, 16};
        hudIcons = new int[]{1, 5, 59, 3, 6, 8};
        // hudIconFrames is paired by index with hudIcons. The short pair below is the same data
        // with the second entry (5 and 9) removed, so the two pairs must be edited together.
        hudIconFrames = new int[]{-1, 9, 34, 35, 8, 7};
        hudIconsShort = new int[]{1, 59, 3, 6, 8};
        hudIconFramesShort = new int[]{-1, 34, 35, 8, 7};
        hudSlot = 0;
        arrowFrames = new int[]{59, 60};
        cursorFrames = new int[]{92, 66, 22};
        // This is cursorFrames without its first entry.
        cursorFramesShort = new int[]{66, 22};
        scoreChanged = false;
        scoreBlinkPeriod = timeLimitScaled(1000);
        comboScores = new int[6];
        bonusIndex = 0;
        bonusActive = false;
        itemCounts = new int[6];
        itemTimers = new int[6];
        // Multiplying before dividing keeps precision in integer math. With a full circle of 256
        // units this gives 85, about a third of a turn.
        sweepAngle = 120 * GameCanvas.angleSteps / 360;
        waypointFrames = new int[]{33, 34, 35};
        musicOn = true;
        musicPlaying = false;
        // angles are given in degrees and scaled to the engine's full-circle units
        ANGLE_40 = 40 * GameCanvas.angleSteps / 360;
        ANGLE_5 = 5 * GameCanvas.angleSteps / 360;
        ANGLE_15 = 15 * GameCanvas.angleSteps / 360;
        ANGLE_10 = 10 * GameCanvas.angleSteps / 360;
        ANGLE_25 = 25 * GameCanvas.angleSteps / 360;
        steerAngle = 20 * GameCanvas.angleSteps / 360;
        ANGLE_3 = 3 * GameCanvas.angleSteps / 360;
        // Small angles truncate. With a full circle of 256 units, 2 * 256 / 360 is 1, and below
        // 180 units it becomes 0.
        ANGLE_2 = 2 * GameCanvas.angleSteps / 360;
        DISTANCE_300 = speedScaled(300);
        DISTANCE_80 = speedScaled(80);
        // The circle size is shifted left before the division, so the ratio keeps fixedShift
        // fraction bits instead of losing them. angleSteps << fixedShift must still fit in an int.
        ANGLE_SCALE = (GameCanvas.angleSteps << GameConfig.fixedShift) / (GameCanvas.fixedPi << 1);
        // Multiplying before dividing matters here. With a fixedScale of 1024 this yields 409, while
        // dividing first would give 0.
        FIXED_0_4 = (GameCanvas.fixedScale << 2) / 10;
        // With a fixedScale of 1024 this is 1536.
        FIXED_1_5 = GameCanvas.fixedScale * 15 / 10;
        // With a fixedScale of 1024 this truncates to 102.
        stepFraction = GameCanvas.fixedScale / 10;
        DISTANCE_320 = speedScaled(320);
        DISTANCE_200 = speedScaled(200);
        DISTANCE_20 = speedScaled(20);
        int[] indicatorColors = {65280, 16711680, 16711680, 16711680};
        nearDistance = speedScaled(50);
        // There are seven rows of nine values each. Column four is one eighth of the screen
        // height, so a 320-pixel screen gives 40. Rows 4 and 6 are identical.
        terrainStyles = new int[][]{{10649185, 12226669, 1, 4, GameConfig.screenHeight >> 3, 90, -10, 97, 10},
                {3685657, 5330215, 2, 7, GameConfig.screenHeight >> 3, 80, -20, 94, -10},
                {5263440, 4210752, 0, -1, GameConfig.screenHeight >> 3, 100, 0, 100, 0},
                {8691364, 12832206, 3, 1, GameConfig.screenHeight >> 3, 100, 0, 100, 0},
                {10649185, 12226669, 4, -1, GameConfig.screenHeight >> 3, 90, -10, 97, 10},
                {3436411, 5928572, 5, 10, GameConfig.screenHeight >> 3, 100, 0, 100, 0},
                {10649185, 12226669, 4, -1, GameConfig.screenHeight >> 3, 90, -10, 97, 10}};
        TILT_25 = 25 * GameCanvas.angleSteps / 360;
        TILT_19 = 19 * GameCanvas.angleSteps / 360;
        TILT_10 = 10 * GameCanvas.angleSteps / 360;
        TILT_5 = 5 * GameCanvas.angleSteps / 360;
        TILT_1 = 1 * GameCanvas.angleSteps / 360;
        // The table has 63 entries, all 100. A new entry must be added here, or an index past 62
        // throws.
        speedPercents = new int[]{100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100,
                100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100,
                100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100,
                100, 100};
        // The shift keeps the sign, so it floors toward negative infinity for negative gravity.
        // The product with 1087 must fit in an int before roundFixed sees it. A gravity of 4096
        // gives 1087 * -1024 = -1113088, which rounds to -272.
        launchSpeed = GameCanvas.roundFixed(1087 * -(GameCanvas.gravity >> 2));
        // With a fixedScale of 1024 this is 10240 / 55 = 186.
        friction = GameCanvas.fixedScale * 10 / 55;
        acceleration = GameCanvas.fixedScale / 10;
        halfUnit = GameCanvas.fixedScale >> 1;
        quarterUnit = GameCanvas.fixedScale >> 2;
        DURATION_400 = timeLimitScaled(400);
        DURATION_800 = timeLimitScaled(800);
        DURATION_250 = timeLimitScaled(250);
        viewWidth = GameConfig.screenWidth;
        viewHeight = GameConfig.screenHeight;
        // The view origin is 0, so the bottom edge equals the height and the centers are half the
        // size.
        viewBottom = 0 + viewHeight;
        // Integer division rounds down for odd sizes. A width of 175 gives 87.
        CENTER_X = 0 + viewWidth / 2;
        centerY = 0 + viewHeight / 2;
        int[] delays = {timeLimitScaled(400), timeLimitScaled(300), timeLimitScaled(200)};
        hintDuration = timeLimitScaled(8000);
        playerLives = 0;
        warningDuration = timeLimitScaled(6000);
        bonusDuration = timeLimitScaled(8000);
        shortDuration = timeLimitScaled(3000);
        longDuration = timeLimitScaled(10000);
        rankOrder = new int[]{1, 2, 3, 4, 5, 6};
        // This is 500 in fixed point. With a fixedShift of 10 it is 512000.
        MAX_DISTANCE = 500 << GameConfig.fixedShift;
        TIME_LIMIT = timeLimitScaled(8000);
        objectiveProgress = new int[6];
        bossHealth = new int[4];
        bossPhase = 0;
        resultStates = new int[]{7, 9, 7, 15, 16};
        gameOverStates = new int[]{7, 9, 7, 15, 16};
        continueStates = new int[]{7, 9};
        flashDuration = timeLimitScaled(1000);
        yawFollowTimes = new int[]{timeLimitScaled(400)};
        yawFollowSteps = new int[]{25 * GameCanvas.angleSteps / 360};
        hudOffsetX = 0;
        hudBottom = GameConfig.screenHeight - 20;
        hudOffsetY = 0;
        RESPAWN_DELAY = timeLimitScaled(3000);
        tileFrameCounts = new int[]{6, 6, 8, 3, 8, 2, 8, 1, 6, 6, 3, 9, 6, 4, 7, 3, 6, 4};
        // BLINK_PERIOD is assigned inside the expression so the half period is always derived from
        // it. An odd tick count loses one tick, for example 25 gives 12.
        HALF_BLINK_PERIOD = (BLINK_PERIOD = timeLimitScaled(400)) >> 1;
        // These values are fixed point with fixedShift fraction bits. With a shift of 10, 127
        // becomes 130048.
        horizonYFixed = 127 << GameConfig.fixedShift;
        roadLength = 332 << GameConfig.fixedShift;
        roadWidth = 332 << GameConfig.fixedShift;
        fieldOfView = 67 * GameCanvas.angleSteps / 360;
        // This must stay below the roadWidth assignment. Placed earlier, it would divide the
        // default 0.
        halfRoadWidth = roadWidth / 2;
        offscreenImage = null;
        offscreenGraphics = null;
        currentMusic = -1;
        stringsLoaded = false;
        firstLaunch = true;
        unlockedCars = null;
        selectedCar = 0;
        carCount = 0;
        playerName = "";
        carName = "";
        trackName = "";
        int[] flagColors = {16711680, 65280, 16776960};
    }

    // The "HAS-SOUND-QUESTION" application property set to "0" turns off the sound prompt.
    private static void readSoundQuestionSetting() {
        // The prompt is switched on before the property is read. Any failure while reading leaves
        // it on.
        soundQuestion = true;
        try {
            String appProperty;
            // A failed cast or lookup lands in the catch block, and the prompt then stays on.
            if ((appProperty = GloftSORA.instance.getAppProperty("HAS-SOUND-QUESTION")) != null) {
                appProperty = appProperty.trim();
            }
            // The comparison runs on the trimmed text, so " 0 " switches the prompt off. Only the
            // exact text "0" does this: "00", "false" or an empty value leave the prompt on.
            if (appProperty != null && appProperty.length() != 0 && appProperty.compareTo("0") == 0) {
                soundQuestion = false;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * This only records the request; gameState is not touched here. Two calls before the request
     * is consumed keep only the last state.
     */
    private static void requestState(int state) {
        pendingIndex = state;
        stateChangePending = true;
    }


    private static boolean introDone = false;
    private static int rightLabel = -1;
    private static String[] labels;
    private static int menuCursor;
    private static int optionCount;
    private static int buttonResult;
    private static int sideCount;
    private static int[] mode1BestTimes;
    private static int[] bestPoints;
    private static int characterIndex;
    private static boolean musicWasPlaying = false;
    static int playingTrack = -1;
    private static int slideInX;
    private static boolean busy;
    private static String message;
    private static int[][] gridData;
    private static int[] auxValues;
    private static int listY;
    private static int[] hudData;
    private static boolean musicEnabled;
    private static int cardId;
    private static int[] currentOptions;
    private static AppState resultBanner;
    private static boolean menuActive;
    private static boolean showOverlay;
    private static int[] effectData;
    private static int unlockedRacers;
    private static int unlockedClasses;
    private static int wonCups;
    private static int unlockedCups;
    static int[] cardMasks;
    private static int newCups;
    private static byte[] stageData;
    static int gameMode;
    private static int difficulty2;
    private static int cpuLevel;
    private static ImageOps[] fonts;
    private static boolean needsRedraw;
    static Actor player;
    private static boolean[] slotDirty;
    private static int[] slotLoadFlags;
    private static boolean[] loadedFlags;
    // Four flags per background sprite (92)
    private static boolean[] stateFlags = new boolean[92 << 2];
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
            runStatePhase(5);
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
                playTrack(0, currentSlot, false, 0);
            }
            runStatePhase(4);
        } catch (Exception e) {
        }
        keyLatch = false;
        super.resume();
    }

    private static boolean keyLatch = false;
    private static int currentSlot = -1;
    static final int HISTORY_SIZE=32;
    private static int[] history;
    static int historyDepth;
    private static int loadMode;
    private static int stateAfterLoad;
    private static int rowsToSlide;

    private static void pushHistory(int value) {
        // When all 32 slots are full, the value is dropped and nothing is selected.
        if (historyDepth < HISTORY_SIZE) {
            requestState(value);
            history[historyDepth++] = value;
        }
    }

    private static void popHistory() {
        if (historyDepth > 1) {
            // Drops the top entry and selects the one now on top. With historyDepth at 3 it
            // becomes 2 and history[1] is selected.
            requestState(history[--historyDepth - 1]);
        }
    }

    /**
     * Cuts the history back to an earlier occurrence of value and selects it, or pushes value when
     * there is none. Only entries below the top are searched, so a value equal to the top is
     * pushed again. With history A,B,C and value B, historyDepth is set to 3, then the pop leaves
     * A,B and selects B.
     */
    private static void goToState(int value) {
        int count = historyDepth;
        boolean found = false;
        for (int i = count; i > 1; i--) {
            if (value == history[i - 2]) {
                found = true;
                historyDepth = i;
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
     * Entries are numbered from 1. Zero, negatives and values above HISTORY_SIZE return 0.
     */
    static int getHistoryEntry(int index) {
        if (index > HISTORY_SIZE || index <= 0) {
            return 0;
        }
        return history[index - 1];
    }

    private static void setLoadTarget(int mode, int state) {
        loadMode = mode;
        stateAfterLoad = state;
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
        int alphaValue = 255;
        int bits = mask;
        int spriteKind = kind;
        int animate = 0;
        int rebuild = 0;
        if (spriteKind == 3) {
            animate = 1;
            rebuild = 1;
        }
        ImageOps sprite;
        (sprite = new ImageOps()).load(GameCanvas.readBytes(spriteKind), 0);
        for (int bit = 0; bits >> bit != 0; bit++) {
            if ((bits >> bit & 1) != 0) {
                if (alphaValue != 255) {
                    int[] row = sprite.framePalettes[bit];
                    for (int j = 0; j < row.length; j++) {
                        if (row[j] != 16253176) {
                            row[j] &= 16777215;
                            row[j] |= alphaValue << 24;
                        }
                    }
                }
                if (animate != 0) {
                    sprite.buildImages(bit, 0, -1, -1);
                }
            }
        }
        if (bits == 0 && animate != 0) {
            sprite.buildImages(0, 0, -1, -1);
        }
        if (animate != 0 && rebuild != 0) {
            sprite.dropEncoded();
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
        slotDirty[index] = true;
    }

    private static void markDirtyWithFlags(int slot, int index, boolean first, boolean second) {
        if (slot < 0) {
            return;
        }
        slotDirty[slot] = true;
        // An entry of 1 means frame mask bit 0 with no animate or rebuild bit, so flushDirty only
        // sets the frame.
        slotLoadFlags[slot] = 1;
    }

    // Low 16 bits: frame mask; bit 16: animate; bit 17: rebuild afterwards.
    private static void flushDirty(int index) {
        if (index < 0) {
            return;
        }
        ImageOps sprite = sprites[index];
        int loadFlags;
        // With slotLoadFlags 0x30005, frames 0 and 2 animate and the sprite is rebuilt. Without bit 16,
        // no frame plays whatever the mask.
        int animate = ((loadFlags = slotLoadFlags[index]) & 65536) != 0 ? 1 : 0;
        int rebuild = (loadFlags & 131072) != 0 ? 1 : 0;
        int mask = loadFlags & '\uffff';
        for (int bit = 0; mask >> bit != 0; bit++) {
            if ((mask >> bit & 1) != 0 && animate != 0) {
                sprite.buildImages(bit, 0, -1, -1);
            }
        }
        if (mask == 0 && animate != 0) {
            sprite.buildImages(0, 0, -1, -1);
        }
        if (animate != 0 && rebuild != 0) {
            if (sprite.getPalette() == activeIndex) {
                sprite.setPalette(-1);
            }
            sprite.dropEncoded();
        } else if (index != 9 && index != 10 && index != 37 && index != 39 && index != 41 && index != 45 && index != 43 && index != 47) {
            sprite.setPalette(activeIndex);
        }
    }

    private static ImageOps createSprite(int kind, boolean visible, int unusedA, int unusedB) {
        ImageOps sprite;
        (sprite = new ImageOps()).load(GameCanvas.readBytes(kind), 0);
        // The frame is set only before introDone, and never for the listed kinds.
        if (kind != 9 && kind != 10 && kind != 37 && kind != 39 && kind != 41 && kind != 45 && kind != 43 && kind != 47 && !introDone) {
            sprite.setPalette(activeIndex);
        }
        return sprite;
    }

    private static int slideOutX;
    private static int rowScroll;

    private static void loadSprite(int index, boolean visible) {
        sprites[index] = createSprite(index, visible, 0, -1);
    }

    private static void releaseSprite(int index) {
        if (index < 0) {
            return;
        }
        sprites[index] = null;
    }

    private static void setSoftKeys(int left, int right) {
        leftLabel = left;
        rightLabel = right;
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
        if (rowValues == null) {
            rowValues = new short[32];
        } else {
            for (int i = 0; i < 32; i++) {
                rowValues[i]=0;
            }
        }
        rowsToSlide = count;
        menuCursor = 0;
        optionCount = count;
        slideInX = GameConfig.screenWidth;
        slideOutX = 0;
        busy = false;
    }

    private static void setOptionIndex(int index) {
        // An index at or past optionCount wraps: with 5 options, 7 becomes 2. With no options the
        // index is kept.
        if (index >= optionCount && optionCount != 0) {
            index %= optionCount;
        }
        menuCursor = index;
    }

    private static boolean navigateRows(int unused, int modes, int options) {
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
                int previous = menuCursor;
                // Steps over options whose bit in enabledMask is clear; -1 enables all. The walk
                // stops after a full loop when no other option is enabled. With 4 options, moving
                // back from 0 gives (0 - 1 + 4) % 4 = 3.
                do {
                    menuCursor = (menuCursor - 1 + optionCount) % optionCount;
                } while ((enabledMask & 1 << menuCursor) == 0 && menuCursor != previous);
                if (previous != menuCursor) {
                    changed = 1;
                }
            } else if (held == 0 && (key == 2 || key == 14)) {
                if (optionCount > 1) {
                    int previous = menuCursor;
                    do {
                        menuCursor = (menuCursor + 1) % optionCount;
                    } while ((enabledMask & 1 << menuCursor) == 0 && menuCursor != previous);
                    if (previous != menuCursor) {
                        changed = 1;
                    }
                }
            } else if (held == 0 && (key == 3 || key == 10)) {
                if (valueCount > 1) {
                    // Values cycle in 0..valueCount-1. With valueCount 3, decreasing 0 gives 2.
                    rowValues[menuCursor] = (short) ((rowValues[menuCursor] - 1 + valueCount) % valueCount);
                    changed = 1;
                }
            } else if (held == 0 && (key == 4 || key == 12)) {
                if (valueCount > 1) {
                    rowValues[menuCursor] = (short) ((rowValues[menuCursor] + 1) % valueCount);
                    changed = 1;
                }
            }
            if (changed!=0) {
                needsRedraw = true;
                tickerX = GameConfig.screenWidth;
                rowScroll = 0;
                listY = 50;
            }
        }
        if ((modes & 2) != 0 && (key == 18 || key == 5 || key == 11)) {
            // Entry at option 1 of 5 or option 2 of 6 while frameTick2 is 33. Active is flipped
            // before playing because playTrack ignores calls while inactive. So the confirmation
            // sound plays only when switching on, and switching off stops music first. It returns
            // false so the caller does not treat the toggle as a selection.
            if (frameTick2 == 33 && (currentOptions.length == 5 && menuCursor == 1 || currentOptions.length == 6 && menuCursor == 2)) {
                needsRedraw = true;
                boolean enabled = !soundEnabled;
                soundEnabled = enabled;
                if (!enabled) {
                    restartMusic();
                } else {
                    playTrack(0, 20, false, 15);
                }
                return false;
            }
            // The accept sound is skipped when options bit 1 is clear, when frameTick2 is 30 or
            // 34, or when musicWasPlaying is set with frameTick2 33 on option 0.
            if ((options & 2) != 0 && frameTick2 != 30 && frameTick2 != 34 && (!musicWasPlaying || frameTick2 != 33 || menuCursor != 0)) {
                playTrack(0, 20, false, 15);
            }
            rowScroll = 0;
            return true;
        }
        // Key 19 returns to the previous history entry, and the method still returns false.
        if ((modes & 4) != 0 && key == 19) {
            popHistory();
            rowScroll = 0;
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
        if (mode4BestTimes == null) {
            return;
        }
        byte[] data;
        (data = new byte[(mode4BestTimes.length << 2) + (bestPoints.length << 2) + 1])[0] = (byte) (mode4BestTimes.length + bestPoints.length);
        for (int i = 0; i < mode4BestTimes.length; i++) {
            writeInt(data, 1 + (i << 2), mode4BestTimes[i]);
        }
        for (int i = 0; i < bestPoints.length; i++) {
            writeInt(data, 1 + (i << 2) + (mode4BestTimes.length << 2), bestPoints[i]);
        }
        GameCanvas.writeRecords("Sonic_Racing_Mode_Record", data);
    }

    private static void saveTimeAttack() {
        if (mode1BestTimes == null) {
            return;
        }
        byte[] data;
        (data = new byte[(mode1BestTimes.length << 2) + 1])[0] = (byte) mode1BestTimes.length;
        for (int i = 0; i < mode1BestTimes.length; i++) {
            writeInt(data, 1 + (i << 2), mode1BestTimes[i]);
        }
        GameCanvas.writeRecords("Sonic_Racing_Time_Attack", data);
    }

    private static void saveProgress() {
        byte[] data;
        (data = new byte[SaveLayout.size])[0] = (byte) SaveLayout.size;
        data[1] = (byte) characterIndex;
        writeInt(data, 2, unlockedRacers);
        writeInt(data, 6, unlockedTracks);
        writeInt(data, 10, unlockedClasses);
        data[14] = (byte) difficulty2;
        data[15] = (byte) cpuLevel;
        writeInt(data, 16, wonCups);
        data[20] = (byte) (progressFlag ? 1 : 0);
        writeInt(data, 21, unlockedCups);
        for (int i = 0; i < 6; i++) {
            writeInt(data, 25 + (i << 2), bestTimes[i]);
        }
        for (int i = 0; i < cardMasks.length; i++) {
            writeInt(data, 49 + (i << 2), cardMasks[i]);
        }
        writeInt(data, SaveLayout.extraOffset, newCups);
        data[SaveLayout.vibrationOffset] = (byte) (vibrationEnabled ? 1 : 0);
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
     * Returns false whenever soundEnabled is off or the check throws.
     */
    static boolean canPlayMusic(int unused) {
        if (soundEnabled) {
            try {
                if (musicEnabled) {
                    return AppState.isPlaying(0);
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
        // Nothing plays while soundEnabled is off, for a negative track, or when the track's loadedFlags
        // entry is false.
        if (soundEnabled) {

            if (track < 0) {
                return;
            }

            try {
                if (!loadedFlags[track]) {
                    return;
                }
                if (musicEnabled) {
                    boolean isReady;
                    // While AppState.isPlaying reports true for the channel, tracks above 7 are
                    // skipped.
                    if ((isReady = AppState.isPlaying(channel)) && !isValidTrack(track) && track != -1) {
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
                    playingTrack = track;
                    return;
                }
                if (soundPlayer == null) {
                    return;
                }
                // A track above 7 does not interrupt one already playing. The soundPlayer exists
                // only after getCurrentTrack has created it.
                if (MusicPlayer.isPlaying() && !isValidTrack(track)) {
                    return;
                }
                soundPlayer.queuePlay(track, queue ? 1 : 0, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void stopMusic(int unused) {
        try {
            if (musicEnabled) {
                // Cleared so that getCurrentTrack reports -1 on this path.
                playingTrack = -1;
                AppState.stopSound(0);
                return;
            }
            if (soundPlayer != null) {
                soundPlayer.queueStop();
            }
        } catch (Exception e) {
        }
    }

    static void restartMusic() {
        // This first call matters for its side effect: while soundEnabled without musicEnabled it
        // creates the MusicPlayer, so the soundPlayer != null branch below can stop it. On the
        // musicEnabled path, track SONIC_MUSIC (20) is left playing.
        getCurrentTrack();
        if (musicEnabled) {
            if (getCurrentTrack() != SONIC_MUSIC) {
                stopMusic(0);
            }
        } else if (soundPlayer != null) {
            soundPlayer.queueStop();
        }
    }

    static int getCurrentTrack() {
        // Returns -1 while inactive. On the MusicPlayer path, the player is created on the first
        // call.
        if (soundEnabled) {
            if (musicEnabled) {
                return playingTrack;
            }
            if (soundPlayer == null) {
                soundPlayer = new MusicPlayer(23, false);
            }
            return soundPlayer.currentSound;
        }
        return -1;
    }

    /**
     * Draws the race view under the HUD and the menus. Slots 0 to 20 hold the camera's segment and
     * the 20 after it (orderKeys): pointX, pointY and pointZ are the road centre at the segment's
     * start seen from the camera (sideways, depth, height), the cam*Scale arrays their change per
     * unit along the segment, trackOffsets the segment's turn from the camera's. Sky and ground
     * take the track's colours; then, far slot first, each segment's road is drawn a screen row at
     * a time with the shaded road image of that width, then its roadside layers, the effects
     * that addSprite recorded on it (each on its timer, which projectPoint places) and the racers
     * and shots that enqueue placed in the slot.
     */
    private static void renderFrame(boolean unused) {
        Graphics g = GameCanvas.currentGraphics;
        horizonY = horizonYFixed >> GameConfig.fixedShift;
        focalLength = (CENTER_X << GameConfig.fixedShift) / GameCanvas.tan(fieldOfView >> 1);
        if (orderKeys == null) {
            orderKeys = new int[41];
            pointX = new int[42];
            pointY = new int[42];
            pointZ = new int[42];
            camDepthScale = new int[41];
            camXScale = new int[41];
            camYScale = new int[41];
            trackOffsets = new int[41];
            bucketCounts = new short[41];
            sortedBuckets = new Actor[41][16];
            leftEdge = new int[41];
            rightEdge = new int[41];
        }
        // The camera looks along its segment turned by cameraYaw (cos gives the cosine here).
        int cos = GameCanvas.cos(cameraYaw);
        int sin = GameCanvas.sin(cameraYaw);
        int height = -currentHeight;
        int turn = 0;
        for (int k = 0, seg = cameraSegment; k <= 20; k++, seg = nextIndex(seg)) {
            advanceSegments(0, 0, seg, cameraSegment);
            int dx = outX - cameraX;
            int dz = outY - cameraZ;
            if (k > 0) turn += segmentTurns[seg];
            orderKeys[k] = seg;
            leftEdge[k] = leftEdge(seg);
            rightEdge[k] = rightEdge(seg);
            pointX[k] = GameCanvas.roundFixed(dx * cos - dz * sin);
            pointY[k] = GameCanvas.roundFixed(dz * cos + dx * sin);
            pointZ[k] = height;
            trackOffsets[k] = turn;
            height += GameCanvas.tan(segmentPitches[seg]) >> GameConfig.fixedShift - 10;
            if (k > 0) {
                camXScale[k - 1] = pointX[k] - pointX[k - 1] << GameConfig.fixedShift - 10;
                camDepthScale[k - 1] = pointY[k] - pointY[k - 1] << GameConfig.fixedShift - 10;
                camYScale[k - 1] = pointZ[k] - pointZ[k - 1] << GameConfig.fixedShift - 10;
            }
            bucketCounts[k] = 0;
        }
        for (int i = 0; i < actors.length; i++) {
            enqueue(actors[i], true);
        }
        for (int i = 0; i < shotPool.length; i++) {
            enqueue(shotPool[i], true);
        }
        g.setColor(header[5]);
        g.fillRect(0, 0, GameConfig.screenWidth, horizonY);
        g.setColor(header[7]);
        g.fillRect(0, horizonY, GameConfig.screenWidth, GameConfig.screenHeight - horizonY);
        for (int k = 19; k >= 0; k--) {
            int z1 = pointY[k + 1];
            if (z1 <= 10) continue;
            int z0 = pointY[k];
            int x0 = pointX[k];
            int h0 = pointZ[k];
            // A start behind the camera is moved along the segment to depth 10.
            if (z0 < 10) {
                x0 += (pointX[k + 1] - x0) * (10 - z0) / (z1 - z0);
                h0 += (pointZ[k + 1] - h0) * (10 - z0) / (z1 - z0);
                z0 = 10;
            }
            int yFar = horizonY - pointZ[k + 1] * focalLength / z1;
            int yNear = horizonY - h0 * focalLength / z0;
            int xFar = CENTER_X + pointX[k + 1] * focalLength / z1;
            int xNear = CENTER_X + x0 * focalLength / z0;
            int wFar = (trackHalfWidth * focalLength / z1) << 1;
            int wNear = (trackHalfWidth * focalLength / z0) << 1;
            for (int y = Math.max(yFar, 0); y < yNear && y < GameConfig.screenHeight; y++) {
                int w = wFar + (wNear - wFar) * (y - yFar) / (yNear - yFar);
                int i = Math.max(0, Math.min(134, w - 25 >> 3));
                g.drawImage(tileFrames[0][i], xFar + (xNear - xFar) * (y - yFar) / (yNear - yFar), y, Graphics.HCENTER | Graphics.TOP);
            }
            // The lap's line at the start of segment 0: two rows of chequers once it is ahead.
            for (int row = 0; orderKeys[k] == 0 && pointY[k] > 10 && row < 2; row++) {
                drawLapLine(row, k, 0xFFFFFF);
            }
            for (int i = 0; i < itemsPerRow; i++) {
                int cell = itemGrid[orderKeys[k] * itemsPerRow + i], tile;
                // An object cell (0x2000) is drawn while Actor.move can take it: on this stage and
                // lap, with its slot's bit clear (collected for type 1, collectedFlags for others).
                if ((cell & 0xf000) != 8192 || isOnEventRow(cell) && cellLap(cell) == player.lap
                        && ((((tile = spriteTable[trackAt(0)][rowAt(0)][cell & 0xff]) & 0xff) == 1 ? collected : collectedFlags)[orderKeys[k]] & 1 << (tile >> 16 & 15)) == 0) {
                    drawTile(cell, k, 0);
                }
            }
            for (int i = 0; effectRecords != null && i < effectRecords.length; i += 4) {
                int[] bounds;
                if ((effectRecords[i] & 0xffff) == orderKeys[k] && (bounds = SkillManager.projectPoint(k, effectRecords[i + 1], effectRecords[i + 2], effectRecords[i + 3])) != null) {
                    SkillManager.setTimer(effectRecords[i] >> 16 & 255, bounds[0], bounds[1], bounds[2], 0);
                }
            }
            SkillManager.updateTimers();
            for (int i = 0; i < bucketCounts[k]; i++) {
                sortedBuckets[k][i].paint();
            }
        }
    }

    private static void drawRace() {
        renderFrame(false);
        drawSpeedLines();
        drawWeather();
        // The HUD is drawn only while raceFinished is false, with the extra HUD added for MODE_TUTORIAL.
        if (!raceFinished) {
            drawRaceHud();
            if (gameMode == MODE_TUTORIAL) {
                drawTutorialHud();
            }
            SkillManager.render();
        }
        if (raceFinished) {
            if (canContinue && isBlinkVisible()) {
                fonts[2].setPalette(0);
                fonts[2].drawText(GameCanvas.currentGraphics, GameCanvas.getStringAt(50), GameConfig.screenWidth >> 1, GameConfig.screenHeight - 14, 3, true);
            }
            // Stage types 0 and 5 place sprite 14 by player.place. The other types need
            // resultShown and either offset the sprite by 14 or pin it at 13.
            switch (eventKind[0]) {
                case 0:
                case 5:
                    resultBanner.playFrame();
                    if (canContinue) {
                        sprites[14].drawFrame(GameCanvas.currentGraphics, player.place, HudLayout.resultBannerX, HudLayout.resultBannerY, 0, 0, 0);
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
                    if (resultShown) {
                        if (raceWon) {
                            resultBanner.playFrame();
                            if (canContinue) {
                                sprites[14].drawFrame(GameCanvas.currentGraphics, 14 + player.place, HudLayout.resultBannerX, HudLayout.resultBannerY, 0, 0, 0);
                            }
                        } else {
                            resultBanner.playFrame();
                            sprites[14].drawFrame(GameCanvas.currentGraphics, 13, HudLayout.resultBannerX, HudLayout.resultBannerY, 0, 0, 0);
                        }
                    }
                    break;
            }
        }
        drawFps();
    }

    static int frameTick2 = 0;
    public static final int MODE_TUTORIAL=6;

	private static int tickerIndex;
	static short[] settings;
	private static int[] mode1TargetTable;
	private static int[] mode4TargetTable;
	private static int[] mode5TargetTable;
	private static long fpsStartTime;
	private static int fpsFrames;
	private static boolean showFps;
	private static int blinkPeriod;
	private static int blinkTimer;
	private static boolean blinkForever;
	private static String shownMessage;
	private static int tickerX;
	private static int[] tickerTextIds;
	private static int[] tickerTextWidths;
	private static int[][] tickerTextIdSets;
	private static int[][] tickerTextWidthSets;
	private static String infoText;
	private static int[] valueTable;
	private static int[] offsetTable;
	private static boolean lapCountFixed;
	private static int[] frameTable;
	private static int[] delayTable;
	private static int[] colorTable;
	private static int targetValue;
	static int[] routeCache;
	private static boolean eventTriggered;
	static final int FRAME_DURATION = 1000 / GameConfig.frameRate;
	private static int tickerClearWidth = GameConfig.screenWidth;
	private static int mode8StartSegment;
	private static int mode8EndSegment;
	private static int[] mode8TimeTargets;
	private static int mode8Count;
	private static int mode7StartSegment;
	private static int mode7EndSegment;
	private static int[] mode7TimeTargets;
	private static int mode7Count;
	static int mode1StartSegment;
	private static int mode1EndSegment;
	private static int[] mode1Targets;
	private static int mode1Count;
	private static boolean noTarget;
	static int mode3StartSegment;
	private static int mode3EndSegment;
	private static int[] mode3Targets;
	private static int mode3Count;
	static boolean countdownDone;
	private static int mode4Target;
	private static int mode4Count;
	private static int mode4Misses;
	private static int mode5Count;
	private static int mode5Target;
	private static long mode5StartTime;
	private static int mode9StartSegment;
	private static int mode9EndSegment;
	private static int[] mode9TimeTargets;
	private static int mode9Count;
	private static int mode10Count;
	static int mode10Hits;
	static int mode10Misses;
	private static int[] mode10TimeTargets;
	private static int mode10Timer;
	private static int mode11StartSegment;
	private static int mode11EndSegment;
	private static byte[] eventTrack;
	private static byte[] eventRow;
	private static byte[] eventKind;
	static int levelTarget;
	static boolean debugEnabled;
	private static int eventIndex;
	private static int hudIcon;
	private static int hudFlags;
	private static short[][][] levelObjects;
	private static int[] objectStates;
	private static int collectedObject;
	private static int collectedTimer;
	private static int hitObject;
	private static int hitTimer;
	private static int labelWidth;
	private static int elapsedTicks;
	private static boolean introActive;
	static int introTimer;
	static int collisionCount;
	static int boostCount;
	static int positionChanges;
	static int bestPosition;
	static int startPosition;
	private static int overtakeTimer;
	private static int overtakeFlash;
	static int lapCount;
	static int trackLength;
	static int totalSegments;
	private static int[][] worldSettings;
	static int[][][] trackEvents;
	private static int[][][] pickups;
	private static int[][] pickupCounts;
	static byte[] segmentStates;
	static byte[] segmentMarks;
	static int[] segmentTimes;
	private static int effectTimer;
	private static int shakeOffset;
	static Actor[] racers;
	private static int[] racerOrder;
	private static int crashTimer;
	static boolean finished;
	private static boolean timerRunning;
	static int[] runnerTimes;
	static int difficultyPercent;
	private static int lapTimerTicks;
	private static int lastLap;
	private static long lapStartTime;
	private static int currentLap;
	private static boolean firstLap;
	private static int lapTick;
	private static int lapTimeLimit;

	private static void startRound() {
		Actor.leftPressed = false;
		Actor.rightPressed = false;
		Actor.firePressed = false;
		clearSegmentState();
		routeCache = null;
		Track.unload();
		Actor.releaseAllShots();
		elapsedTicks = 0;
		lapCount = trackEvents[eventTrack[0]][eventRow[0]][5];
		if (eventKind[0] == 0 && !bonusUnlocked) {
			lapCount = menuChoices[13] + 1;
		}
		runnerTimes = new int[actors.length];
		lapTimes = new int[lapCount];
		currentLap = 0;
		lapTick = 0;
		resultTimer = 0;
		resultDelay = timeLimitScaled(4000);
		firstLap = true;
		// The world setting is multiplied by 10 and converted from milliseconds to ticks.
		lapTimeLimit = timeLimitScaled(entryParamA[eventTrack[0]][0] * 10);
		timerRunning = true;
		timeUp = false;
		newRecord = false;
		countdownDone = false;
		// per-mode goals; start/end values -1 fall back to the track's segment count
		switch (eventKind[0]) {
			case 0:
			case 2:
				levelTarget = trackEvents[eventTrack[0]][eventRow[0]][1];
				break;
			case 1:
			case 12:
				mode1Time = 0;
				mode1StartSegment = trackEvents[eventTrack[0]][eventRow[0]][6];
				mode1Distance = trackEvents[eventTrack[0]][eventRow[0]][7];
				// A start of -1 means the last segment, so the window begins just before the
				// finish line.
				if (mode1StartSegment == -1) {
					mode1StartSegment = trackLength - 1;
				}
				if (mode1Distance == -1) {
					mode1Distance = trackLength;
				}
				// The end value is stored as a length and becomes an absolute segment here. With
				// 10 segments and both values -1, start is 9 and end is 10 + 9 + 1 = 20.
				mode1Distance += mode1StartSegment + 1;
				mode1Limits = new int[3];
				for (int i = 0; i < mode1Limits.length; i++) {
					// The table holds three targets per menuChoices[12] value, so value 2 reads
					// entries 6, 7 and 8.
					mode1Limits[i] = mode1BestTimes[menuChoices[12] * 3 + i];
				}
				// A first target of 0 means this setting has no goal, and targetValue is left
				// unchanged.
				if (mode1Limits[0] == 0) {
					noTarget = true;
					break;
				}
				noTarget = false;
				targetValue = mode1Limits[0];
				break;
			case 3:
				mode3Score = 0;
				mode3StartSegment = trackEvents[eventTrack[0]][eventRow[0]][6];
				mode3Distance = trackEvents[eventTrack[0]][eventRow[0]][7];
				if (mode3StartSegment == -1) {
					mode3StartSegment = trackLength - 1;
				}
				if (mode3Distance == -1) {
					mode3Distance = trackLength;
				}
				mode3Distance += mode3StartSegment + 1;
				mode3Limits = new int[3];
				for (int i = 0; i < mode3Limits.length; i++) {
					mode3Limits[i] = trackEvents[eventTrack[0]][eventRow[0]][i + 1];
				}
				break;
			case 4:
				// The mode 4 countdown lasts a random whole number of seconds, from 8 upward.
				setTargetPhase(0, timeLimitScaled(GameCanvas.randomRange(8, 12) * 1000));
				countdownDone = false;
				targetTime = 0;
				targetCount = 0;
				if ((timeLimit = mode4BestTimes[menuChoices[12]]) == 0) {
					noTarget = true;
					break;
				}
				targetValue = timeLimit;
				noTarget = false;
				break;
			case 5:
				points = 0;
				lastPointsTime = System.currentTimeMillis();
				if ((mode5Target = bestPoints[menuChoices[12]]) == 0) {
					noTarget = true;
					break;
				}
				noTarget = false;
				break;
			case 7:
				mode7Time = 0;
				// Unlike modes 1 and 3, this has no -1 fallback and no +1: end is start plus
				// length.
				mode7Distance = (mode7StartSegment = trackEvents[eventTrack[0]][eventRow[0]][6]) + trackEvents[eventTrack[0]][eventRow[0]][7];
				mode7Limits = new int[3];
				for (int i = 0; i < mode7Limits.length; i++) {
					mode7Limits[i] = timeLimitScaled(trackEvents[eventTrack[0]][eventRow[0]][i + 1]);
				}
				break;
			case 8:
				mode8Time = 0;
				mode8Distance = (mode8StartSegment = trackEvents[eventTrack[0]][eventRow[0]][6]) + trackEvents[eventTrack[0]][eventRow[0]][7];
				mode8Limits = new int[3];
				for (int i = 0; i < mode8Limits.length; i++) {
					mode8Limits[i] = timeLimitScaled(trackEvents[eventTrack[0]][eventRow[0]][i + 1]);
				}
				break;
			case 9:
				mode9Time = 0;
				mode9Distance = (mode9StartSegment = trackEvents[eventTrack[0]][eventRow[0]][6]) + trackEvents[eventTrack[0]][eventRow[0]][7];
				mode9Limits = new int[3];
				for (int i = 0; i < mode9Limits.length; i++) {
					mode9Limits[i] = timeLimitScaled(trackEvents[eventTrack[0]][eventRow[0]][i + 1]);
				}
				break;
			case 10:
				mode10Time = 0;
				mode10Hits = 0;
				mode10Misses = 0;
				mode10Limits = new int[3];
				for (int i = 0; i < mode10Limits.length; i++) {
					mode10Limits[i] = timeLimitScaled(trackEvents[eventTrack[0]][eventRow[0]][i + 1]);
				}
				mode10Timer = 0;
				break;
			case 11:
				mode11Distance = (mode11StartSegment = trackEvents[eventTrack[0]][eventRow[0]][6]) + trackEvents[eventTrack[0]][eventRow[0]][7];
				break;
			default:
				break;
		}
		// remember the racer order once, later rounds restore it by id
		if (racerOrder == null) {
			racerOrder = new int[actors.length];
			for (int i = 0; i < actors.length; i++) {
				racerOrder[i] = actors[i].kind;
			}
		} else {
			for (int i = 0; i < actors.length; i++) {
				if (actors[i].kind != racerOrder[i]) {
					for (int j = i + 1; j < actors.length; j++) {
						if (actors[j].kind == racerOrder[i]) {
							Actor swap = actors[i];
							actors[i] = actors[j];
							actors[j] = swap;
							break;
						}
					}
				}
			}
		}
		// Track.build runs after the per-mode goals are read and before the grid placement that
		// uses it.
		Track.build();
		Actor.resetPlayers();
		lapTimerTicks = 0;
		lastLap = -1;
		lapStartTime = -1L;
		// menuChoices[18] of 1, 2 or 3 gives 50, 75 or 100 percent. The blend scales fixedScale by
		// that percent before the min and max stats are interpolated.
		difficultyPercent = 50 + (menuChoices[18] - 1) * 25;
		int blend = GameCanvas.fixedScale * difficultyPercent / 100;
		Actor.topSpeed = clampBetween(Actor.minSpeed, Actor.maxSpeed, blend);
		Actor.acceleration = clampBetween(Actor.minAcceleration, Actor.maxAcceleration, blend);
		Actor.turnRate = clampBetween(Actor.minTurnRate, Actor.maxTurnRate, blend);
		setCameraMode(1);
		player.active = true;
		Actor.score = 0;
		Actor.boostCount = 0;
		stopShake();
		bonusTimer = 0;
		overtakeTimer = 0;
		overtakeFlash = 0;
		eventTriggered = false;
		crashTimer = 0;
		collisionCount = 0;
		boostCount = 0;
		startPosition = player.place;
		bestPosition = 0;
		positionChanges = 0;
		flashTimer = 0;
		shakeTimer = 0;
		shakeOffset = 0;
		effectTimer = 0;
		resetCamera();
		Actor.clearPopup();
		placePickups();
		finishTimer = 0;
		Actor.coinCount = 0;
		if (stageObjects[eventTrack[0]][eventRow[0]] != null) {
			for (int j = 0; j < countTable[eventTrack[0]][eventRow[0]]; j++) {
				// Each pickup takes six ints, and entry 5 is cleared so every pickup is available
				// again.
				stageObjects[eventTrack[0]][eventRow[0]][j * 6 + 5] = 0;
			}
		}
		finished = false;
		introActive = true;
		introTimer = 0;
		setFinished(false);
		initHud();
		int icon = 0;
		int flags = 0;
		// HUD icon and element flags for the current mode
		switch (eventKind[0]) {
			case 0:
				icon = 0;
				flags = 0x11002f | 0x80000;
				break;
			case 1:
				icon = 4;
				flags = 1640486;
				break;
			case 2:
				icon = 1;
				flags = 1049126;
				break;
			case 3:
				icon = 5;
				flags = 1642630;
				break;
			case 4:
				icon = 9;
				flags = 1703968;
				break;
			case 5:
				icon = 10;
				flags = 1900591;
				break;
			case 6:
				icon = 0;
				flags = 0x11002f | 0x80000;
				break;
			case 7:
				icon = 3;
				flags = 1115206;
				break;
			case 8:
				icon = 2;
				flags = 1114438;
				break;
			case 9:
				icon = 6;
				flags = 73798;
				break;
			case 10:
				icon = 7;
				flags = 16384;
				break;
			case 11:
				icon = 8;
				flags = 1146886;
				break;
			case 12:
				icon = 11;
				flags = 65583;
				break;
			default:
				break;
		}
		hudIcon = icon;
		hudFlags = flags;
		setPhase(0);
		// labelWidth reads Sprite.lastTextWidth, so it must come directly after this layout call.
		fonts[2].measureText(GameCanvas.getStringAt(30), null);
		labelWidth = ImageOps.lastTextWidth;
		updateHud();
		// This counts every segment the race passes over all laps, for example 3 laps of 12
		// segments gives 36.
		totalSegments = lapCount * trackLength;
		eventIndex = 0;
		if (levelObjects != null && levelObjects[eventTrack[0]][eventRow[0]] != null && levelObjects[eventTrack[0]][eventRow[0]].length > 0) {
			// Object states take three ints per level object. The array is reused and zeroed when
			// the size matches, and is reallocated otherwise.
			if (objectStates != null && objectStates.length == levelObjects[eventTrack[0]][eventRow[0]].length * 3) {
				for (int i = 0; i < objectStates.length; i++) {
					objectStates[i] = 0;
				}
			} else {
				objectStates = null;
				objectStates = new int[levelObjects[eventTrack[0]][eventRow[0]].length * 3];
			}
		}
		collectedObject = -1;
		hitObject = -1;
		collectedTimer = 0;
		hitTimer = 0;
	}

	// raceFinished is set by the race rules and cleared here when a race starts
	private static void setFinished(boolean value) {
		raceFinished = value;
	}

	/**
	 * Hides the split and difference times, empties the combo meter and gives each checkpoint key
	 * of the race (see findCheckpoint) its three split slots.
	 */
	private static void initHud() {
		splitIndex = -1;
		splitTimer = 0;
		diffIndex = -1;
		diffTimer = 0;
		meterValue = 0;
		messageQueue = null;
		if (checkpointKeys != null && checkpointKeys[eventTrack[0]][eventRow[0]] != null) {
			messageQueue = new int[checkpointKeys[eventTrack[0]][eventRow[0]].length * 3];
		}
	}

	// The lap counter's label box takes the width of text 30 measured into labelWidth
	private static void updateHud() {
		colorValue = labelWidth;
	}

	// The pickups (stageObjects, countTable from /14) are made available again in startRound;
	// nothing reads their other entries, so nothing is placed here
	private static void placePickups() {
	}

	/**
	 * goalsPassed, collected and collectedFlags (loadTrack's) must each hold trackLength entries.
	 */
	public static void clearSegmentState() {
		for (int i = 0; i < trackLength; i++) {
			goalsPassed[i] = 0;
			collected[i] = 0;
			collectedFlags[i] = 0;
		}
	}

	// Counts a lap that the player completed by running past the last segment.
	static void lapCompleted() {
		currentLap++;
	}

	// Gives an actor's flag bits after a move onto segment. Nothing reads the bits, so they pass
	// through unchanged.
	static int updateSegmentFlags(int segment, int flags) {
		return flags;
	}

	private static void drawFps() {
		// Nothing is drawn unless both flags are set, and lastFrameTime only advances when
		// something is drawn.
		if (showFps && cheatEnabled) {
			Font defaultFont = Font.getDefaultFont();
			GameCanvas.currentGraphics.setFont(defaultFont);
			int frameTime;
			// Clamping to 1 ms avoids dividing by zero when two frames land in the same
			// millisecond.
			if ((frameTime = (int) (System.currentTimeMillis() - lastFrameTime)) <= 0) {
				frameTime = 1;
			}
			// frames per second times 100
			int fps = 100000 / frameTime;
			fpsFrames++;
			int totalTime;
			if ((totalTime = (int) (System.currentTimeMillis() - lastTime)) <= 0) {
				totalTime = 1;
			}
			// The average runs over every counted frame since lastTime.
			int avgFps = fpsFrames * 100000 / totalTime;
			GameCanvas.currentGraphics.setColor(0);
			int width = GameConfig.screenWidth;
			int height = GameCanvas.currentGraphics.getFont().getHeight();
			GameCanvas.fillRect(GameCanvas.currentGraphics, 0, 0, width, height);
			GameCanvas.currentGraphics.setColor(16777215);
			// Anchor 20 is TOP | LEFT, so the text starts at the screen's top-left corner.
			GameCanvas.drawText(new StringBuffer().append("Fps:").append(fps / 100).append(".").append(fps % 100).append(" - Avg fps:")
					.append(avgFps / 100).append(".").append(avgFps % 100).append("seg:").append(player.trackSegment).toString(), 0, 0, 20);
			lastFrameTime = System.currentTimeMillis();
			return;
		}
	}

	private static void toggleFps() {
		showFps = !showFps;
	}

	private static void startBlink() {
		int period = caretBlinkPeriod;
		// The timer starts at two periods, so a repeating blink opens with a visible half.
		blinkTimer = period << 1;
		blinkForever = true;
		blinkPeriod = period;
	}

	/**
	 * A repeating blink is visible while the timer is above one period, which is the first half of
	 * each two-period cycle. A one-shot blink toggles once per period and shows on even quotients.
	 */
	private static boolean isBlinkVisible() {
		if (blinkForever) {
			if (blinkTimer > blinkPeriod) {
				return true;
			}
			return false;
		}
		if (blinkTimer > 0) {
			if (blinkTimer / blinkPeriod % 2 == 0) {
				return true;
			}
			return false;
		}
		return false;
	}

	// returns true once a non-repeating blink has run out
	private static boolean updateBlink(int elapsed) {
		if ((blinkTimer -= elapsed) < 0) {
			if (!blinkForever) {
				blinkTimer = 0;
				return true;
			}
			blinkTimer += blinkPeriod << 1;
		}
		return false;
	}

	private static void setMessage(int textId) {
		messageText = GameCanvas.getStringAt(textId);
		fonts[0].measureText(messageText, null);
	}

	private static void drawMessage() {
		if (shownMessage != messageText) {
			shownMessage = messageText;
		}
		GameCanvas.currentGraphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		int centerX = GameConfig.screenWidth >> 1;
		sprites[7].drawFrame(GameCanvas.currentGraphics, 0, centerX, 0, 0, 0, 0);
		fonts[0].setPalette(0);
		fonts[0].measureText(shownMessage, null);
		// Anchor 17 is HCENTER | TOP, drawn 4 pixels left of the screen centre and 8 pixels down.
		fonts[0].drawText(GameCanvas.currentGraphics, shownMessage, centerX - 4, 8, 17, true);
	}

	private static void setTicker(int[] textIds) {
		tickerTextIds = textIds;
		// Widths are measured once here so that scrolling does not have to lay out the text again.
		tickerTextWidths = new int[textIds.length];
		for (int i = 0; i < tickerTextIds.length; i++) {
			fonts[2].measureText(GameCanvas.getStringAt(tickerTextIds[i]), null);
			tickerTextWidths[i] = ImageOps.lastTextWidth;
		}
		// Each ticker text starts just past the right edge of the screen.
		tickerX = GameConfig.screenWidth;
	}

	private static void drawTicker() {
		// An index outside the text list draws nothing.
		if (tickerIndex < tickerTextIds.length && tickerIndex >= 0) {
			fonts[2].setPalette(1);
			fonts[2].measureText(GameCanvas.getStringAt(tickerTextIds[tickerIndex]), null);
			fonts[2].drawText(GameCanvas.currentGraphics, GameCanvas.getStringAt(tickerTextIds[tickerIndex]), tickerX, messageY, 0, true);
			return;
		}
	}

	// scrolls left and restarts from the right edge once the text is gone
	private static void scrollTicker() {
		if (tickerIndex < tickerTextIds.length && tickerIndex >= 0) {
			// The text moves 5 pixels per call and restarts once it is fully off the left edge.
			// With a width of 80, that happens when tickerX drops below -80.
			if (-(tickerX -= 5) > tickerTextWidths[tickerIndex]) {
				tickerX = GameConfig.screenWidth;
			}
			return;
		}
	}

	private static void setTickerSets(int[][] textIdSets) {
		tickerTextIdSets = textIdSets;
		tickerTextWidthSets = new int[textIdSets.length][];
		for (int i = 0; i < textIdSets.length; i++) {
			tickerTextWidthSets[i] = new int[textIdSets[i].length];
			for (int j = 0; j < textIdSets[i].length; j++) {
				fonts[2].measureText(GameCanvas.getStringAt(textIdSets[i][j]), null);
				tickerTextWidthSets[i][j] = ImageOps.lastTextWidth;
			}
		}
		tickerX = GameConfig.screenWidth;
	}

	private static void drawTickerLine(int set, int line) {
		GameCanvas.currentGraphics.setColor(0);
		// This clears a 3-pixel strip just above the ticker line.
		GameCanvas.currentGraphics.fillRect(0, messageY - 3, tickerClearWidth, 3);
		fonts[2].setPalette(1);
		fonts[2].measureText(GameCanvas.getStringAt(tickerTextIdSets[set][line]), null);
		fonts[2].drawText(GameCanvas.currentGraphics, GameCanvas.getStringAt(tickerTextIdSets[set][line]), tickerX, messageY, 0, true);
	}

	private static void scrollTickerLine(int set, int line) {
		if (-(tickerX -= 5) > tickerTextWidthSets[set][line]) {
			tickerX = GameConfig.screenWidth;
		}
	}

    private static int blinkPhase;
    private static String label;
    private static String[] headings;
    // The three track frames of each cup card: row c is {c, c + 1, c + 2}
    private static int[][] cupTracks = tutorialPageGroups;
    private static int footerY = GameConfig.screenHeight >> 1;
    private static Image[] images;

    private static void drawSlidingMenu(int itemCount, int[] textIds) {
        boolean renderAlways = needsRedraw | GameCanvas.shownAgain;
        // The blink advances on every call, even when nothing is redrawn.
        updateBlink(timeLimitScaled(GameCanvas.elapsedMs));

        if (renderAlways) {
            if (sprites[1] != null) {
                sprites[1].reset();
                releaseSprite(1);
            }

            sprites[4].drawFrame(GameCanvas.currentGraphics, 0, 0, 0, 0, 0, 0);
            sprites[4].drawFrame(GameCanvas.currentGraphics, 1, 0, 0, 0, 0, 0);
            sprites[7].drawFrame(GameCanvas.currentGraphics, 0, CENTER_X, boardHeight - 32, 0, 0, 0);

            drawMessage();

            sprites[7].drawFrame(GameCanvas.currentGraphics, 6, CENTER_X, footerY, 0, 0, 0);
            // Left edge of the 176 px wide column. The shift binds after the minus, so a 240 px
            // screen gives 32.
            int left = GameConfig.screenWidth - 176 >> 1;
            if (cheatEnabled) {
                fonts[2].drawText(GameCanvas.currentGraphics, "CHEAT ENABLED", 0, 0, 20, true);
            }

            // In state 6, the main menu, the two optional entries are hidden while unavailable
            int visibleCount = itemCount;
            boolean rowOneOpen;
            if (!(rowOneOpen = Unlocks.isOptionOneUnlocked()) && frameTick2 == 6) {
                visibleCount--;
            }
            boolean rowTwoOpen;
            if (!(rowTwoOpen = Unlocks.isOptionTwoUnlocked()) && frameTick2 == 6) {
                visibleCount--;
            }

            // Centres the visible rows in 220 px at 25 px each, e.g. 4 rows give y = (220 - 100) /
            // 2 = 60.
            int y = 0 + (220 - visibleCount * 25) / 2;

            // While not busy, entries after the sliding one are not drawn yet. Each arrival lowers
            // rowsToSlide and reveals one more. While busy, all rows are drawn.
            for (int i = 0; i < itemCount - (busy ? 0 : rowsToSlide - 1); i++) {
                int menuFlag = 1 << i;
                if (0 != 0) {
                    fonts[1].setPalette(3);
                } else {
                    fonts[1].setPalette(1);
                }

                if (i == 1 && frameTick2 == 6) {
                    if (!rowOneOpen) {
                        // A hidden entry that is due to slide in passes its turn to the next one,
                        // otherwise the slide would wait on a row that is never drawn. The
                        // continue also skips y += 25, so hidden rows take no space.
                        if (i == itemCount - rowsToSlide) {
                            rowsToSlide--;
                        }
                        continue;
                    }
                    fonts[1].setPalette(3);
                }
                if (i == 2 && frameTick2 == 6) {
                    if (!rowTwoOpen) {
                        if (i == itemCount - rowsToSlide) {
                            rowsToSlide--;
                        }
                        continue;
                    }
                    fonts[1].setPalette(3);
                }

                int textShift = -5;
                int selected = 0;
                if (i == menuCursor) {
                    fonts[1].setPalette(2 - (blinkPhase & 1));
                    textShift = 5;
                    selected = 1;
                }
                int slideX = busy ? slideOutX + left - 15 : slideInX;
                int restX = busy ? -250 : left - 15;
                String text;
                int length;
                String shown;
                int scroll;
                // Long entries are shortened, and the selected one scrolls its full text
                if ((length = (text = GameCanvas.getStringAt(textIds[i])).length()) > 16) {
                    // 14 characters plus the ellipsis give 17 characters.
                    shown = new StringBuffer().append(text.substring(0, 14)).append("...").toString();
                    // Each frame moves the selected long text 5 px left. Once it has moved
                    // length * 10 px (200 px for 20 characters), it restarts at 176 - 3 * 5 = 161.
                    scroll = selected != 0 ? (rowScroll -= 5) : 0;
                    if (selected != 0 && scroll <= -length * 10) {
                        rowScroll = 176 - textShift * 3;
                    }
                } else {
                    shown = text;
                    scroll = 0;
                }
                if (!busy) {
                    // The entry at index itemCount - rowsToSlide is the one sliding in. Math.max
                    // stops it at restX so it never overshoots its row. The cursor row's marker
                    // sits 9 px further right.
                    sprites[8].drawFrame(GameCanvas.currentGraphics, 0, 35 + (i == itemCount - rowsToSlide ? Math.max(slideX, restX) : restX) + (i == menuCursor ? 9 : 0), y + 12, 0, 0, 0);
                    if (selected != 0) {
                        if (length > 16) {
                            // Keeps scrolling text inside the 176 px column. The full clip is
                            // restored right after, before anything else is drawn.
                            GameCanvas.currentGraphics.setClip(50, y, 176, fonts[0].lineHeight() + 12);
                        }
                        fonts[1].drawText(GameCanvas.currentGraphics, text, (i == itemCount - rowsToSlide ? Math.max(slideX, restX) : restX) + textShift + scroll, y + 11, 20, true);
                        GameCanvas.currentGraphics.setClip(0, 0, clipWidth, clipHeight);

                        if (textIds[i] == 197 && isBlinkVisible() && anyNewCup()) {
                            Image image = cachedImages[3];
                            GameCanvas.drawImage(GameCanvas.currentGraphics, image, (i == itemCount - rowsToSlide ? Math.max(slideX, restX) : restX) + textShift + scroll + 180, y + 11, 20);
                        }
                    } else {
                        fonts[1].drawText(GameCanvas.currentGraphics, shown, (i == itemCount - rowsToSlide ? Math.max(slideX, restX) : restX) + textShift, y + 11, 20, true);

                        if (textIds[i] == 197 && isBlinkVisible() && anyNewCup()) {
                            Image image = cachedImages[3];
                            GameCanvas.drawImage(GameCanvas.currentGraphics, image, (i == itemCount - rowsToSlide ? Math.max(slideX, restX) : restX) + textShift + scroll + 180, y + 11, 20);
                        }
                    }
                    // the sliding entry has arrived: start the next one
                    if (slideX <= restX && rowsToSlide > 1) {
                        // The next entry starts from the right screen edge.
                        slideInX = GameConfig.screenWidth;
                        rowsToSlide = Math.max(1, rowsToSlide - 1);
                    }

                    if (rowOneOpen && i == 1 && frameTick2 == 6 && rowsToSlide == 1 && menuActive2 && isBlinkVisible()) {
                        GameCanvas.currentGraphics.drawImage(cachedImages[3], 245, y + 12, 20);
                    }
                } else {
                    int x;
                    if (i == itemCount - rowsToSlide) {
                        x = Math.max(slideX, restX);
                    } else if (i > itemCount - rowsToSlide) {
                        x = left - 15;
                    } else {
                        x = restX;
                    }
                    if (blinkPhase != 0) {
                        x = Math.max(slideX, restX);
                    }

                    sprites[8].drawFrame(GameCanvas.currentGraphics, 0, x + 35 + (i == menuCursor ? 9 : 0), y + 12, 0, 0, 0);
                    fonts[1].drawText(GameCanvas.currentGraphics, shown, x + textShift, y + 11, 20, true);

                    // While busy, rows leave to the left. After 250 px the next row starts from
                    // slideOutX = 0.
                    if (slideOutX <= -250 && rowsToSlide > 1) {
                        slideOutX = 0;
                        rowsToSlide = Math.max(1, rowsToSlide - 1);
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
        switch (gameMode) {
            case 1:
                // Time records hold three ints per entry and only the first is shown, e.g.
                // selection 2 reads index 6. The result is read back from textBuffer, so
                // formatting must come first.
                formatTime(mode1BestTimes[rowValues[0] * 3], true, true, false);
                headings[0] = GameCanvas.getStringAt(174);
                headings[1] = textBuffer.toString();
                return;
            case 4:
                formatTime(mode4BestTimes[rowValues[0]], true, true, false);
                headings[0] = GameCanvas.getStringAt(174);
                headings[1] = textBuffer.toString();
                return;
            case 5:
                {
                    // The group separator is the first character of text 176. An empty text would
                    // throw here.
                    char separator = GameCanvas.getStringAt(176).toCharArray()[0];
                    formatNumber(bestPoints[rowValues[0]], separator, false);
                    headings[0] = GameCanvas.getStringAt(175);
                    headings[1] = textBuffer.toString();
                    return;
                }
            default:
                // Other kinds show the race kind's name (texts from 151 on) and an empty second
                // line.
                headings[0] = GameCanvas.getStringAt(151 + eventKind[0]);
                headings[1] = "";
                return;
        }
    }

  static final int MENU_LEFT = 0;
  static int animFrame;
  private static int boardHeight = GameConfig.screenHeight;
  private static short[] rowValues;
  private static byte[][][] modeEvents;
  private static int[] _loc;
  // name text ids per track
  static int[][] trackNameIds;

  // level selection: 0 = enter, 1 = update, 2 = draw, 3 = leave
  private static void runTrackSelect(int phase) {
    if (phase == 0) {
      slideOffset = 0;
      direction = 0;
      switch (gameMode) {
        case 0: // single
          resetOptions(2);
          setOptionIndex(0);
          rowValues[0] = menuChoices[12];
          rowValues[1] = menuChoices[13];
          break;
        default:
          resetOptions(1);
          setOptionIndex(0);
          rowValues[0] = menuChoices[12];
          menuChoices[18] = 1;
          break;
      }
      setMessage(31);
      setSoftKeys(1, 2);
      needsRedraw = true;
      initBuffers();
      // The stored selection may be out of range for this mode's list, so it falls back to entry 0
      // before it is used as an index.
      if (rowValues[0] >= modeEvents[gameMode].length) rowValues[0] = 0;
      currentRow[0] = modeEvents[gameMode][rowValues[0]][0];
      eventTrack[0] = modeEvents[gameMode][rowValues[0]][0];
      eventRow[0] = modeEvents[gameMode][rowValues[0]][1];
      hintBase[0] = 0x0;
      hintLength[0] = 0x00;
      updateResultHeadings();
      setTickerSets(helpPages);
    }
    // On leave, the selection is written back so the next enter starts there. The second option is
    // kept only in mode 0.
    if (phase == 3) {
      menuChoices[12] = rowValues[0];
      if (gameMode == 0) menuChoices[13] = rowValues[1];
    }

    if (phase == 1) {
      // Input is ignored while the slide animation from the previous move is still running.
      if (slideOffset != 0) return;

      // number of entries depending on category
      int max = 1;
      // Any cursor row other than 0 or 1 leaves max at 1.
      switch (menuCursor) {
        case 0:
          max = modeEvents[gameMode].length;
          break;
        case 1:
          max = 5;
          break;
      }

      boolean unlocked = isTrackUnlocked(rowValues[0]);
      if (!unlocked)
        scrollTickerLine(0, rowValues[0]);

      // An unlocked entry can also be accepted (modes 7) and shows the select label; a locked one
      // only moves and goes back (5).
      int modes = unlocked ? 7 : 5;
      int options = unlocked ? 7 : 5;
      setSoftKeys(unlocked ? 1 : -1, 2);
      boolean navigated = navigateWrap(max, modes, options, false);

      if (navigated) {
        hintTexts[0] = GameCanvas.getStringAt(151 + eventKind[0]);
        descTexts[0] = GameCanvas.getStringAt(177 + eventKind[0]);
        hasExtraData = true;

        switch (gameMode) {
          case 0:
            setLoadTarget(2, 40);
            break;
          default:
            setLoadTarget(2, 41);
            break;
        }

        pushHistory(4);
      } else {
        // scroll direction, wrapping around at both ends
        if (currentRow[0] > modeEvents[gameMode][rowValues[0]][0]) {
          direction = -1;
          if (currentRow[0] == modeEvents[gameMode].length - 1 && modeEvents[gameMode][rowValues[0]][0] == 0) direction = 1;
        } else if (currentRow[0] < modeEvents[gameMode][rowValues[0]][0]) {
          direction = 1;
          if (currentRow[0] == 0 && modeEvents[gameMode][rowValues[0]][0] == modeEvents[gameMode].length - 1) direction = -1;
        }

        // After a move, every per-entry field is refreshed from the newly selected modeEvents entry,
        // so labels and the HUD text match it.
        currentRow[0] = modeEvents[gameMode][rowValues[0]][0];
        eventTrack[0] = modeEvents[gameMode][rowValues[0]][0];
        eventRow[0] = modeEvents[gameMode][rowValues[0]][1];
        hintBase[0] = (byte) spriteAnchor(modeEvents[gameMode][rowValues[0]][0]);
        hintLength[0] = (byte) slotIndex(modeEvents[gameMode][rowValues[0]][0]);
        eventKind[0] = (byte) gameMode;
        // The HUD text id is looked up per track, using field 4 of the selected level's data
        // as the column.
        hudTexts[0] = GameCanvas.getStringAt(trackNameIds[eventTrack[0]][trackEvents[eventTrack[0]][eventRow[0]][4]]);
        updateResultHeadings();
      }
    }

    if (phase == 2) {
      // Advances the slide 16 pixels per frame until it covers CENTER_X, then stops. Phase 1
      // ignores input until slideOffset is back at 0.
      if (direction != 0) {
        if (direction == -1) {
          slideOffset += 16;
          if (slideOffset >= CENTER_X) {
            slideOffset = 0;
            direction = 0;
          }
        } else if (direction == 1) {
          slideOffset -= 16;
          if (slideOffset <= -CENTER_X) {
            slideOffset = 0;
            direction = 0;
          }
        }
      }

      // Background/sprites
      sprites[4].drawFrame(GameCanvas.currentGraphics, 0, 0, 0, 0, 0, 0);
      sprites[4].drawFrame(GameCanvas.currentGraphics, 1, 0, 0, 0, 0, 0);
      drawMessage();

      sprites[7].drawFrame(GameCanvas.currentGraphics, 0, CENTER_X, boardHeight - 32, 0, 0, 0);

      drawCurve(eventTrack[0], 161, 98, 10054707); // outline overlay
      drawCurve(eventTrack[0], 160, 92, 0); // cutout between outline and fill
      drawCurve(eventTrack[0], 160, 90, isTrackUnlocked(rowValues[0]) ? 16711680 : 9803157); // fill overlay

      int frameCount = sprites[6].animationLength(1);
      // The arrow animation advances once every two ticks and loops over the sprite's frames.
      int arrowFrame = animFrame / 2 % frameCount;
      int leftArrowX = 0, rightArrowX = 0, arrowY = 0;

      switch (menuCursor) {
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

      drawTickerLine(0, rowValues[0]);

      int length = modeEvents[gameMode].length;
      byte current = eventTrack[0];
      // Adding length before % keeps the index non-negative, because Java's % can return negative
      // values. For example, with 6 entries and current 0: prev 5, beforePrev 4, next 1, afterNext 2.
      int prev = (current - 1 + length) % length;
      int next = (current + 1 + length) % length;
      int beforePrev = (prev - 1 + length) % length;
      int afterNext = (next + 1 + length) % length;
      int textHeight = fonts[0].lineHeight();

      // draw level name
      GameCanvas.fillTileColor(0xBB000000);
      fonts[1].setPalette(3);
      fonts[2].setPalette(1);

      switch (gameMode) {
        case 0:
          fonts[1].setPalette(3);
          // The option value is zero-based but shown one-based, so a stored 2 appears as 3.
          fonts[1].drawText(GameCanvas.currentGraphics, GameCanvas.getStringAt(50) + (rowValues[1] + 1),
              GameConfig.screenWidth >> 1, 125 - (textHeight >> 1), Graphics.HCENTER | Graphics.TOP, true);
          break;
        case 1:
        case 4:
        case 5:
          fonts[2].drawText(GameCanvas.currentGraphics,
              headings[0], CENTER_X - 4, (140 - fonts[1].lineHeight()), Graphics.HCENTER | Graphics.TOP, true);
          fonts[2].drawText(GameCanvas.currentGraphics,
              headings[1], CENTER_X - 4, 195, Graphics.HCENTER | Graphics.TOP, true);
          break;
        default:
          fonts[2].drawText(GameCanvas.currentGraphics,
              headings[0], CENTER_X - 4, 121, Graphics.HCENTER | Graphics.TOP, true);
          break;
      }

      GameCanvas.fillTiled(GameCanvas.currentGraphics, 0, 33, GameConfig.screenWidth, 22);

      fonts[1].drawText(GameCanvas.currentGraphics, hudTexts[0], CENTER_X - 4, 35, Graphics.HCENTER | Graphics.TOP, true);

      boolean beforePrevOpen = isTrackUnlocked(beforePrev);
      boolean prevOpen = isTrackUnlocked(prev);
      boolean currentOpen = isTrackUnlocked(current);
      boolean nextOpen = isTrackUnlocked(next);
      boolean afterNextOpen = isTrackUnlocked(afterNext);

      // locked entries are drawn beneath the strip
      if (slideOffset == 0) {
        if (!prevOpen)
          sprites[9].drawFrame(GameCanvas.currentGraphics, prev, Layout.slotX0 + 96, 140, 0, 0, 0);
        if (!currentOpen)
          sprites[9].drawFrame(GameCanvas.currentGraphics, current, Layout.slotX1 + 96, 140, 0, 0, 0);
        if (!nextOpen)
          sprites[9].drawFrame(GameCanvas.currentGraphics, next, Layout.slotX2 + 96, 140, 0, 0, 0);
      } else {
        // While sliding, every entry is drawn one slot shifted and offset by slideOffset, so it lands
        // on its resting slot when slideOffset reaches CENTER_X. An extra neighbour (afterNext or beforePrev)
        // fills the slot that is entering.
        if (direction == -1) {
          if (!prevOpen)
            sprites[9].drawFrame(GameCanvas.currentGraphics, prev, -208 + slideOffset, 140, 0, 0, 0);
          if (!currentOpen)
            sprites[9].drawFrame(GameCanvas.currentGraphics, current, Layout.slotX0 + 96 + slideOffset, 140, 0, 0, 0);
          if (!nextOpen)
            sprites[9].drawFrame(GameCanvas.currentGraphics, next, Layout.slotX1 + 96 + slideOffset, 140, 0, 0, 0);
          if (!afterNextOpen)
            sprites[9].drawFrame(GameCanvas.currentGraphics, afterNext, Layout.slotX2 + 96 + slideOffset, 140, 0, 0, 0);
        } else if (direction == 1) {
          if (!beforePrevOpen)
            sprites[9].drawFrame(GameCanvas.currentGraphics, beforePrev, Layout.slotX0 + 96 + slideOffset, 140, 0, 0, 0);
          if (!prevOpen)
            sprites[9].drawFrame(GameCanvas.currentGraphics, prev, Layout.slotX1 + 96 + slideOffset, 140, 0, 0, 0);
          if (!currentOpen)
            sprites[9].drawFrame(GameCanvas.currentGraphics, current, Layout.slotX2 + 96 + slideOffset, 140, 0, 0, 0);
          if (!nextOpen)
            sprites[9].drawFrame(GameCanvas.currentGraphics, next, Layout.slotX3 + 96 + slideOffset, 140, 0, 0, 0);
        }
      }
      GameCanvas.fillTiled(GameCanvas.currentGraphics, 0, 138, GameConfig.screenWidth, 52);

      // unlocked entries are drawn above the strip
      if (slideOffset == 0) {
        if (prevOpen)
          sprites[9].drawFrame(GameCanvas.currentGraphics, prev, Layout.slotX0 + 96, 140, 0, 0, 0);
        if (currentOpen)
          sprites[9].drawFrame(GameCanvas.currentGraphics, current, Layout.slotX1 + 96, 140, 0, 0, 0);
        if (nextOpen)
          sprites[9].drawFrame(GameCanvas.currentGraphics, next, Layout.slotX2 + 96, 140, 0, 0, 0);
      } else {
        if (direction == -1) {
          if (prevOpen)
            sprites[9].drawFrame(GameCanvas.currentGraphics, prev, -208 + slideOffset, 140, 0, 0, 0);
          if (currentOpen)
            sprites[9].drawFrame(GameCanvas.currentGraphics, current, Layout.slotX0 + 96 + slideOffset, 140, 0, 0, 0);
          if (nextOpen)
            sprites[9].drawFrame(GameCanvas.currentGraphics, next, Layout.slotX1 + 96 + slideOffset, 140, 0, 0, 0);
          if (afterNextOpen)
            sprites[9].drawFrame(GameCanvas.currentGraphics, afterNext, Layout.slotX2 + 96 + slideOffset, 140, 0, 0, 0);
        } else if (direction == 1) {
          if (beforePrevOpen)
            sprites[9].drawFrame(GameCanvas.currentGraphics, beforePrev, Layout.slotX0 + 96 + slideOffset, 140, 0, 0, 0);
          if (prevOpen)
            sprites[9].drawFrame(GameCanvas.currentGraphics, prev, Layout.slotX1 + 96 + slideOffset, 140, 0, 0, 0);
          if (currentOpen)
            sprites[9].drawFrame(GameCanvas.currentGraphics, current, Layout.slotX2 + 96 + slideOffset, 140, 0, 0, 0);
          if (nextOpen)
            sprites[9].drawFrame(GameCanvas.currentGraphics, next, Layout.slotX3 + 96 + slideOffset, 140, 0, 0, 0);
        }
      }
    }
  }

    /*
     * Static-state screen logic. Each run method takes an operation code: 0 sets the screen up, 1
     * updates it, 2 draws it, and 3 writes the cursor back into menuChoices.
     */
    static int phase;
    private static boolean loaded;
    private static int[] intBuffer;
    static short[] menuChoices;
    private static int[] slotValues;
    private static int[][] cellGrid;
    private static String tipText;
    private static int slideOffset;
    private static int direction;
    private static byte animTicks;
    // The state each class row opens, and the cup names (four cups, so unlockedCups 17 = cup 0 of
    // classes 0 and 1)
    private static int[] classStates = levelMenuStates;
    private static int[] cupNames = difficultyTextIds;
    // Cup points per racer id (racerIndex, six racers): cupPoints the totals, shownCupPoints the totals
    // shown as they count up on the standings
    private static int[] shownCupPoints = new int[6];
    private static int[] cupPoints = new int[6];
    private static boolean bonusUnlocked;
    private static int cursorStart;
    private static boolean cupWon;
    // The cup select ticker: one text per cup
    private static int[][] cupTickers = tutorialPages;
    private static boolean cardSlidingIn;
    private static boolean cardSlidingOut;
    private static int cardSlide;
    private static int shownCup;
    private static int prevCursor;
    private static int curCursor;
    private static String statusText;
    private static int[] bufferValues;
    private static boolean soundOn;
    private static boolean settingEnabled;
    private static short[] shortValues;
    static final int BASE_VALUE = 0;
    private static boolean modeInitialized;
    private static byte[] currentRow;
    private static String[] hudTexts;
    private static byte[] hintBase;
    private static byte[] hintLength;
    private static String[] hintTexts;
    private static String[] descTexts;
    // Three stat bars (1 to 9) per racer for the racer cards
    private static int[] cardValues = tileFrameCounts;

    private static void drawBoard() {
        int[] bounds = new int[4];
        int count = totalSlots();
        GameCanvas.fillTileColor(-872415232);
        boolean filled = isRacerUnlocked(menuCursor);
        for (int i = 0; i < count; i++) {
            // Because i stays below count, i % count is i and i / count is 0. Every tile lands in
            // one row, e.g. count 4, i 2 gives (120, 40).
            int x = 40 + i % count * 40;
            int y = 40 + i / count * 40;
            if (i == menuCursor) {
                GameCanvas.currentGraphics.setColor(0);
                GameCanvas.currentGraphics.fillRect(x - 2, y - 2, 32, 32);
                GameCanvas.currentGraphics.setColor(16711680);
                GameCanvas.currentGraphics.fillRect(x + 7, y + 7, 32, 32);
            }
            // The selected filled tile is skipped here and drawn after the loop with its animation
            // offset, so it appears over its neighbours.
            if (!(i == curCursor && filled)) {
                sprites[58].drawFrame(GameCanvas.currentGraphics, i, x, y, 0, 0, 0);
            }
            if (!isRacerUnlocked(i)) {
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
                    sprites[58].drawFrame(GameCanvas.currentGraphics, curCursor, x, y, 0, 0, 0);
                    break;
                case 3:
                case 4:
                    sprites[58].drawFrame(GameCanvas.currentGraphics, curCursor + count, x - 10, y - 8, 0, 0, 0);
                    break;
                case 5:
                case 6:
                    sprites[58].drawFrame(GameCanvas.currentGraphics, curCursor + count, x - 6, y - 8, 0, 0, 0);
                    break;
                default:
                    sprites[58].drawFrame(GameCanvas.currentGraphics, curCursor + count, x - 8, y - 8, 0, 0, 0);
                    break;
            }
        }
        String prevName = GameCanvas.getStringAt(racerNameId(prevCursor));
        label = GameCanvas.getStringAt(racerNameId(curCursor));
        fonts[0].measureText(prevName, null);
        sprites[7].setPalette(1);
        sprites[7].setPalette(1);
        sprites[7].drawFrame(GameCanvas.currentGraphics, 1, 0, 92, 0, 0, 0);
        fonts[1].setPalette(1);
        sprites[7].getModuleBounds(1, 0, bounds, 0);
        // Subtraction binds before the shift, so this is half the measured frame width and centres
        // the text on it.
        fonts[1].drawText(GameCanvas.currentGraphics, prevName, bounds[2] - bounds[0] >> 1, 94, 17, true);
        if (slideOffset == 0) {
            animTicks = 0;
            int spriteIndex = racerCard(curCursor);
            sprites[spriteIndex].setPalette(filled ? 0 : 1);
            sprites[spriteIndex].drawFrame(GameCanvas.currentGraphics, 0, 185, 180, 0, 0, 0);
        } else {
            animTicks++;
            // the previous card slides out while the current one slides in
            int outOffset = direction * GameConfig.screenWidth * (300 - slideOffset) / 300;
            int inOffset = direction * GameConfig.screenWidth * slideOffset / 300;
            sprites[racerCard(prevCursor)].setPalette(isRacerUnlocked(prevCursor) ? 0 : 1);
            sprites[racerCard(prevCursor)].drawFrame(GameCanvas.currentGraphics, 0, 185 - outOffset, 180, 0, 0, 0);
            sprites[racerCard(curCursor)].setPalette(filled ? 0 : 1);
            sprites[racerCard(curCursor)].drawFrame(GameCanvas.currentGraphics, 0, inOffset + 185, 180, 0, 0, 0);
        }
        GameCanvas.fillPattern(80, 112, 88, 96, 0, -16777216, 8);
        fonts[2].setPalette(1);
        fonts[2].drawText(GameCanvas.currentGraphics, GameCanvas.getStringAt(189), 105, 140, 40, true);
        fonts[2].drawText(GameCanvas.currentGraphics, GameCanvas.getStringAt(187), 105, 160, 40, true);
        fonts[2].drawText(GameCanvas.currentGraphics, GameCanvas.getStringAt(188), 105, 180, 40, true);
        int base = curCursor * 3;
        // Bars scale a value of 9 to 46 px, with integer division applied left to right. A value
        // of 5 gives 5*46/9 = 25 px at slideOffset 0, and the bar grows as slideOffset falls.
        int width = cardValues[base] * 46 / 9 * (300 - slideOffset) / 300;
        int width2 = cardValues[base + 1] * 46 / 9 * (300 - slideOffset) / 300;
        int width3 = cardValues[base + 2] * 46 / 9 * (300 - slideOffset) / 300;
        sprites[7].drawFrame(GameCanvas.currentGraphics, 2, 110, 128, 0, 0, 0);
        sprites[7].drawFrame(GameCanvas.currentGraphics, 2, 110, 148, 0, 0, 0);
        sprites[7].drawFrame(GameCanvas.currentGraphics, 2, 110, 168, 0, 0, 0);
        // The clip cuts the fill frame to the bar width. It must be reset to the full screen
        // before the end markers are drawn, or they would be clipped away.
        GameCanvas.currentGraphics.setClip(110, 128, width, 12);
        sprites[7].drawFrame(GameCanvas.currentGraphics, 3 + (cardValues[base] >= 5 ? 1 : 0), 110, 128, 0, 0, 0);
        GameCanvas.currentGraphics.setClip(110, 148, width2, 12);
        sprites[7].drawFrame(GameCanvas.currentGraphics, 3 + (cardValues[base + 1] >= 5 ? 1 : 0), 110, 148, 0, 0, 0);
        GameCanvas.currentGraphics.setClip(110, 168, width3, 12);
        sprites[7].drawFrame(GameCanvas.currentGraphics, 3 + (cardValues[base + 2] >= 5 ? 1 : 0), 110, 168, 0, 0, 0);
        GameCanvas.currentGraphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        sprites[7].drawFrame(GameCanvas.currentGraphics, 5, width + 110, 128, 0, 0, 0);
        sprites[7].drawFrame(GameCanvas.currentGraphics, 5, width2 + 110, 148, 0, 0, 0);
        sprites[7].drawFrame(GameCanvas.currentGraphics, 5, width3 + 110, 168, 0, 0, 0);
    }

    private static void runClassSelect(int phase) {
        if (phase == 0) {
            resetOptions(3);
            setOptionIndex(menuChoices[18]);
            setMessage(46);
            setSoftKeys(1, 2);
            setTicker(optionTextIds);
            needsRedraw = true;
        }
        if (phase == 3) {
            menuChoices[18] = (short) menuCursor;
        }
        if (phase == 1) {
            int options, modes;
            boolean unlocked;
            modes = (unlocked = isClassUnlocked(menuCursor)) ? 7 : 5;
            options = unlocked ? 7 : 5;
            setSoftKeys(unlocked ? 1 : -1, 2);
            // A classStates entry of -1 marks an item that pushes nothing.
            if (navigateWrap(1, modes, options, true) && classStates[menuCursor] != -1) {
                pushHistory(classStates[menuCursor]);
            }
            // Key 19 drops two history entries and pushes 17 in their place.
            if (GameCanvas.isPressed(19)) {
                Game.popHistory();
                Game.popHistory();
                Game.pushHistory(17);
            }
            Game.scrollTicker();
        }
        if (phase == 2) {
            Game.sprites[4].drawFrame(GameCanvas.currentGraphics,0,0,0,0,0,0);
            Game.sprites[4].drawFrame(GameCanvas.currentGraphics,1,0,0,0,0,0);
            Game.sprites[7].drawFrame(GameCanvas.currentGraphics,0,Game.CENTER_X,Game.boardHeight-32,0,0,0);
            Game.drawMessage();
            Game.sprites[7].drawFrame(GameCanvas.currentGraphics,6,Game.CENTER_X,Game.footerY,0,0,0);
            // Drawn from 2 down to 0 so item 0 ends up on top. The x step is 78: 7, 85, 163, with
            // y 40, 52, 64.
            for (int i = 2; i >= 0; --i) {
                if (Game.isClassUnlocked(i)) {
                    Game.sprites[10].setPalette(0);
                } else {
                    Game.sprites[10].setPalette(1);
                }
                int x = 7 + i*4 + i*74, y = 40 + i*12;
                Game.sprites[10].drawFrame(GameCanvas.currentGraphics,i,x,y,0,0,0);
                if (i == menuCursor) {
                    // Highlight frames 3 to 8 cycle with animFrame.
                    Game.sprites[10].drawFrame(GameCanvas.currentGraphics,3+(animFrame%6),x,y,0,0,0);
                }
            }
            if (!Game.isClassUnlocked(Game.menuCursor)) {
                Game.drawTicker();
            }
        }
    }

    /**
     * State 17, the play menu: the playMenuTextIds rows slide in like the main menu's and open
     * playMenuStates; the ticker shows the row's playMenuTickers text. menuParam keeps the row,
     * so that state 14 knows whether it selects a cup (row 0) or a track. Back returns.
     */
    private static void runPlayMenu(int phase) {
        if (runSlidingMenu(phase, menuParam, 150, 7, playMenuTextIds, playMenuTickers)) {
            menuParam = menuCursor;
            // Row 1 races on its own (mode 0, with laps), row 2 the time attack (mode 1).
            if (menuCursor == 1 || menuCursor == 2) gameMode = menuCursor - 1;
            pushHistory(playMenuStates[menuCursor]);
        }
    }

    /**
     * State 15, racer select: drawBoard shows a tile per racer and the card of curCursor, which
     * slides in over 300 ms after a move. Accept on an unlocked racer keeps it.
     */
    private static void runRacerSelect(int phase) {
        if (phase == 0) {
            resetOptions(totalSlots());
            setOptionIndex(playerRacer);
            prevCursor = curCursor = menuCursor;
            slideOffset = 0;
            setMessage(192);
            needsRedraw = true;
        }
        if (phase == 1) {
            if ((slideOffset -= GameCanvas.elapsedMs) < 0) slideOffset = 0;
            boolean unlocked = isRacerUnlocked(menuCursor);
            setSoftKeys(unlocked ? 1 : -1, 2);
            if (navigateWrap(1, unlocked ? 7 : 5, unlocked ? 7 : 5, true)) {
                playerRacer = characterIndex = menuCursor;
                saveProgress();
                popHistory();
            } else if (menuCursor != curCursor) {
                direction = menuCursor > curCursor ? 1 : -1;
                prevCursor = curCursor;
                curCursor = menuCursor;
                slideOffset = 300;
            }
        }
        if (phase == 2) {
            sprites[4].drawFrame(GameCanvas.currentGraphics, 0, 0, 0, 0, 0, 0);
            sprites[4].drawFrame(GameCanvas.currentGraphics, 1, 0, 0, 0, 0, 0);
            drawMessage();
            drawBoard();
        }
    }

    /**
     * State 37, after the last cup of the hardest class: the credits roll as on state 32, and
     * accept returns to the menu the races were started from, as the cup screen (38) does.
     */
    private static void runEnding(int phase) {
        if (phase == 1) {
            int key = GameCanvas.findReleasedKey();
            if (key == 5 || key == 11) {
                goToState(menuReturnState);
            }
            listY -= 2;
        } else {
            runCreditsScreen(phase);
        }
    }

    // State 45, the tutorial: initTutorial sets its event up, and the loader starts it at the prompt
    private static void runTutorialStart(int phase) {
        if (phase == 0) {
            initTutorial();
            setLoadTarget(2, 41);
            pushHistory(4);
        }
    }

    /**
     * State 4, loading between menu and race. setLoadTarget gave loadMode and stateAfterLoad: 2 starts the chosen
     * event from the menu (the menu it came from is kept in menuReturnState), 8 loads the next race
     * (the cup's next track, or the level state 36 chose), 4 leaves the race. A loaded race is
     * released first; runLoadStep then runs one stage per update until it clears waiting, and the
     * race is set up. Then stateAfterLoad opens, cut back to where it already stands in the history.
     */
    private static void runLoading(int phase) {
        if (phase == 0) {
            if (player != null) releaseResources(true);
            if (loadMode == 2) menuReturnState = lastMenuId;
            // An event started from the menus has its own racers, whose order startRound records.
            if (loadMode == 2) racerOrder = null;
            if (loadMode == 8) {
                if (bonusUnlocked) {
                    loadLevel(cupTracks[menuChoices[16]][cursorStart], true);
                } else if (nextEventEntry >= 0) {
                    menuChoices[12] = (short) nextEventEntry;
                    eventTrack[0] = currentRow[0] = modeEvents[gameMode][nextEventEntry][0];
                    eventRow[0] = modeEvents[gameMode][nextEventEntry][1];
                }
            }
            loadStage = 0;
            waiting = loadMode != 4;
            raceInitialized = false;
            loadStep = 2;
            setSoftKeys(-1, -1);
        }
        if (phase == 1) {
            if (waiting) {
                runLoadStep(false);
                loadStage++;
                // The race is set up once loaded, before the fly-over draws it.
                if (!waiting) {
                    startRound();
                    raceInitialized = true;
                }
            } else if (loadMode == 4 && loadStep <= 8) {
                // Back to the menus: the race dropped their sprites and badge, which boot steps 2
                // to 8 load again.
                runStage();
                loadStep++;
            } else {
                goToState(stateAfterLoad);
            }
        }
        if (phase == 2) {
            clearToBlack(true);
        }
    }

    private static void loadLevel(int index, boolean reviveMode) {
        // gameMode is zeroed first, so eventRow[0] is always 0 below.
        gameMode = 0;
        initBuffers();
        SkillManager.releaseAll();
        currentRow[0] = (byte) index;
        eventTrack[0] = (byte) index;
        eventRow[0] = (byte) gameMode;
        eventKind[0] = (byte) trackEvents[eventTrack[0]][eventRow[0]][0];
        if (reviveMode) {
            hintTexts[0] = GameCanvas.getStringAt(199);
        } else {
            hintTexts[0] = GameCanvas.getStringAt(151 + eventKind[0]);
        }
        descTexts[0] = GameCanvas.getStringAt(177 + eventKind[0]);
        modeInitialized = true;
        hintBase[0] = (byte) spriteAnchor(index);
        hintLength[0] = (byte) slotIndex(index);
        // Column 4 of the level entry selects the name within this track's trackNameIds row.
        int nameIndex = trackEvents[eventTrack[0]][eventRow[0]][4];
        hudTexts[0] = GameCanvas.getStringAt(trackNameIds[eventTrack[0]][nameIndex]);
        GameCanvas.getStringAt(174);
        tipText = GameCanvas.getStringAt(272 + GameCanvas.randomRange(0, 7));
    }

    private static void runCupSelect(int phase) {
        if (phase == 0) {
            resetOptions(1);
            // shownCupPoints is cleared with cupPoints's length, so it must be at least that long.
            for (int i = 0; i < cupPoints.length; ++i) {
                cupPoints[i] = 0;
                shownCupPoints[i] = 0;
            }
            cupWon = false;
            setOptionIndex(0);
            rowValues[0] = menuChoices[16];
            setMessage(199);
            setSoftKeys(1, 2);
            setTickerSets(cupTickers);
            startBlink();
            needsRedraw = true;
            shownCup = menuChoices[16];
            cardSlidingIn = true;
            // cardSlide is the slide offset of the card pieces: 100 is fully out, 0 is in place.
            cardSlide = 100;
        }
        if (phase == 3) {
            menuChoices[16] = rowValues[0];
        }
        if (phase == 1) {
            int valueCount = 1;
            switch (menuCursor) {
                case 0: {
                    valueCount = cupNames.length;
                    break;
                }
            }
            boolean unlocked = Game.isCupUnlocked(rowValues[0], menuChoices[18]);
            Game.scrollTickerLine(0, rowValues[0]);
            Game.updateBlink(Game.timeLimitScaled(GameCanvas.elapsedMs));
            setSoftKeys(unlocked ? 1 : -1, 2);
            int options, modes;
            options = modes = unlocked ? 7 : 5;
            if (Game.cardSlidingIn) {
                // Sliding in takes four ticks: 100, 70, 40, 10, then clamped to 0.
                cardSlide -= 30;
                if (cardSlide <= 0) {
                    cardSlide = 0;
                    Game.cardSlidingIn = false;
                }
            } else if (Game.cardSlidingOut) {
                // Sliding out is not clamped. From 0 it ends at 120, and the next slide-in starts
                // from there.
                cardSlide += 30;
                if (cardSlide >= 100) {
                    if (Game.busy) {
                        bonusUnlocked = true;
                        cardSlidingOut = false;
                        cursorStart = 0;
                        // bonusUnlocked is set just before, so this always loads in revive mode.
                        Game.loadLevel(cupTracks[Game.rowValues[0]][Game.cursorStart], bonusUnlocked);
                        if (gameMode == 0) {
                            setLoadTarget(2, 40);
                        } else {
                            setLoadTarget(2, 41);
                        }
                        Game.pushHistory(4);
                    } else {
                        // The shown card (shownCup) only catches up with the cursor once the
                        // old card has fully slid out.
                        Game.cardSlidingOut = false;
                        Game.cardSlidingIn = true;
                        Game.shownCup = Game.rowValues[0];
                    }
                }
            } else if (navigateWrap(valueCount, modes, options, false)) {
                Game.busy = true;
                Game.cardSlidingOut = true;
            } else if (Game.shownCup != Game.rowValues[0]) {
                Game.cardSlidingOut = true;
            }
        }
        if (phase == 2) {
            Game.sprites[4].drawFrame(GameCanvas.currentGraphics,0,0,0,0,0,0);
            Game.sprites[4].drawFrame(GameCanvas.currentGraphics,1,0,0,0,0,0);
            Game.drawMessage();
            Game.sprites[7].drawFrame(GameCanvas.currentGraphics,0,Game.CENTER_X,Game.boardHeight-32,0,0,0);
            int cardIndex = Game.shownCup;
            int shift = Game.menuChoices[18] * 3;
            // each card keeps three bits per mode; one circle is drawn per set bit
            int numberOfCircles = (Game.cardMasks[cardIndex] >> shift & 1) + (Game.cardMasks[cardIndex] >> shift + 1 & 1) + (Game.cardMasks[cardIndex] >> shift + 2 & 1);
            // n circles of 14 px with 5 px gaps span n*14+(n-1)*5. For two that is 33 px, so
            // startX is half the screen minus 16.
            int startX = (GameConfig.screenWidth>>1) - ((numberOfCircles*14+(numberOfCircles-1)*5)>>1);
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
                Game.sprites[13].drawFrame(GameCanvas.currentGraphics,highestBit,startX+i*14+i*5,130,0,0,0);
            }
            // With no circles the card uses state 1, then is restored so later draws of sprite 9
            // are unaffected.
            if (numberOfCircles == 0) {
                Game.sprites[9].setPalette(1);
            }
            Game.sprites[9].drawFrame(GameCanvas.currentGraphics,cardIndex+6,GameConfig.screenWidth>>1,130,0,0,0);
            if (numberOfCircles == 0) {
                Game.sprites[9].setPalette(0);
            }
            int frames = Game.sprites[6].animationLength(1);
            // The animation advances every second tick. A sprite with zero frames would divide by
            // zero here.
            int frame = Game.animFrame / 2 % frames;
            Game.sprites[6].drawAnimFrame(GameCanvas.currentGraphics,1,frame,305,95,0,0,0);
            Game.sprites[6].drawAnimFrame(GameCanvas.currentGraphics,0,frame,15,95,0,0,0);
            GameCanvas.fillTiled(GameCanvas.currentGraphics,0,38,GameConfig.screenWidth,22);
            Game.fonts[1].drawText(GameCanvas.currentGraphics,GameCanvas.getStringAt(cupNames[shownCup]),Game.CENTER_X-4,40,17,true);
            GameCanvas.setClipRect(GameCanvas.currentGraphics,0,149,GameConfig.screenWidth,95);
            // At cardSlide 100 the pieces sit 100 px outside their rest points (30, 190 and y
            // 159). The clip keeps them inside the band from y 149 to 244.
            Game.sprites[9].drawFrame(GameCanvas.currentGraphics,cupTracks[cardIndex][0],30-Game.cardSlide,149,0,0,0);
            Game.sprites[9].drawFrame(GameCanvas.currentGraphics,cupTracks[cardIndex][1],190+Game.cardSlide,149,0,0,0);
            Game.sprites[9].drawFrame(GameCanvas.currentGraphics,cupTracks[cardIndex][2],110,159+Game.cardSlide,0,0,0);
            GameCanvas.setClipRect(GameCanvas.currentGraphics,0,0,GameConfig.screenWidth,GameConfig.screenHeight);
            boolean canMove = Game.isCupUnlocked(Game.rowValues[0], Game.menuChoices[18]);
            if (!canMove) {
                Game.sprites[57].drawFrame(GameCanvas.currentGraphics,0,Game.CENTER_X,105,0,0,0);
                Game.drawTickerLine(0, Game.rowValues[0]);
            }
            // Each mode owns cupNames.length bits. With length 4, mode 1, index 2 the bit is 6.
            // Java masks shift counts to 0-31, so larger indices wrap.
            int question = (Game.newCups & 1<<Game.shownCup+Game.menuChoices[18]*Game.cupNames.length) != 0 ? 1 : 0;
            if (question != 0 && Game.isBlinkVisible()) {
                GameCanvas.drawImage(GameCanvas.currentGraphics, Game.cachedImages[3], 188, 93, 20);
            }
        }
    }

    static int stateValue;
    static int auxValue;
    private static int menuReturnState;
    private static long countdownStartTime;
    private static long lastTime;
    private static int elapsedFrames;
    private static int[] accelTable;
    private static int[] sliceTable;
    private static int cupRank;
    private static int[] cellTable;
    // The pause rows (texts), six or, in a cup or the tutorial, five without row 1
    private static int[] pauseRowTexts = hudIcons;
    private static int[] pauseRowTextsShort = hudIconsShort;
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
    // The cup standings (at most six rows): racer ids by points, and each row's target and
    // current y
    private static int[] cupOrder = new int[6];
    private static int[] rowTargetY = new int[6];
    private static boolean paused4;
    private static byte[] byteBuffer;
    static final int baseUnit = 18;
    static final int scaleUnit = 0;
    private static boolean optionFlag;
    static int countdownFrame;
    private static int[] pendingSlotsA;
    private static int slotIndexA;
    private static int slotIndexB;
    private static int[] pendingSlotsB;
    private static short[][] cameraPaths;
    private static int currentPattern;
    private static int patternStep;
    private static int maxProgress;
    private static int attackTime;
    private static boolean boosting;
    static boolean gameOver;
    private static int carZ;
    private static int driftX;
    static int position;
    static int driftY;
    private static int engineSound;
    static int currentIndex;
    static int baseSpeed2;
    static int cameraX;
    private static int lastVelocity;
    static int currentPosition;
    private static int flyOverPitch;
    static int cameraAngle;
    static int[] segmentTurns;
    private static int[] segmentPitches;
    static Actor[] actors;
    private static int difficulty3;
    private static boolean confirmPending;
    static int frameDelta;
    private static int cameraBase;

    private static void runCupResult(int phase) {
        if (phase == 0) {
            pendingSlotsA = null;
            pendingSlotsB = null;
            // Bit index is cell + level * cupNames.length, the same layout wonCups uses
            // below. With 4 entries in cupNames, cell 1 at level 2 clears bit 9. Java masks int
            // shift counts to 5 bits, so an index of 32 or more wraps onto a low bit.
            newCups &= ~(1 << menuChoices[16] + menuChoices[18] * cupNames.length);
            slotIndexA = 0;
            slotIndexB = 0;
            headerText = GameCanvas.getStringAt((cupRank < 3) ? 76 : 75);
            if (cupRank < 3) {
                detailText = GameCanvas.getStringAt(205 + cupRank);
                // Three bits per level, one per cupRank 0..2, so level 2 with cupRank 1 sets
                // bit 7 of this cell's mask. Only reached when cupRank < 3.
                cardMasks[menuChoices[16]] |= 1 << menuChoices[18] * 3 + cupRank;
                saveProgress();
                cycleLength = sprites[29].animationLength(4);
            } else {
                detailText = GameCanvas.getStringAt(204);
            }
            if (cupWon) {
                short cell = menuChoices[16];
                short level = menuChoices[18];
                if (!hasWonCup(cell, level)) {
                    if (level == 0) {
                        // The level 0 and level 1 branches each check the other level's flag, so
                        // this reward block runs for a cell only if neither level is already
                        // flagged. The two switch bodies are identical and must stay in sync.
                        if (!hasWonCup(cell, 1)) {
                            switch (cell) {
                                case 0:
                                    unlockTrack(3);
                                    unlockTrack(4);
                                    pendingSlotsA = new int[]{3, 4};
                                    unlockCup(1, 0);
                                    markCupNew(1, 0);
                                    unlockCup(1, 1);
                                    markCupNew(1, 1);
                                    break;
                                case 1:
                                    unlockTrack(5);
                                    pendingSlotsA = new int[]{5};
                                    unlockCup(2, 0);
                                    markCupNew(2, 0);
                                    unlockCup(2, 1);
                                    markCupNew(2, 1);
                                    break;
                                case 2:
                                    unlockCup(3, 0);
                                    markCupNew(3, 0);
                                    unlockCup(3, 1);
                                    markCupNew(3, 1);
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (allCountersSet(0)) {
                            unlockRacer(3);
                            pendingSlotsB = new int[]{3};
                        }
                    } else if (level == 1) {
                        if (!hasWonCup(cell, 0)) {
                            switch (cell) {
                                case 0:
                                    unlockTrack(3);
                                    unlockTrack(4);
                                    pendingSlotsA = new int[]{3, 4};
                                    unlockCup(1, 0);
                                    markCupNew(1, 0);
                                    unlockCup(1, 1);
                                    markCupNew(1, 1);
                                    break;
                                case 1:
                                    unlockTrack(5);
                                    pendingSlotsA = new int[]{5};
                                    unlockCup(2, 0);
                                    markCupNew(2, 0);
                                    unlockCup(2, 1);
                                    markCupNew(2, 1);
                                    break;
                                case 2:
                                    unlockCup(3, 0);
                                    markCupNew(3, 0);
                                    unlockCup(3, 1);
                                    markCupNew(3, 1);
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (allCountersSet(1)) {
                            for (int i = 0; i < cupNames.length; i = i + 1) unlockCup(i, 2);
                            for (int i = 0; i < cupNames.length; i = i + 1) markCupNew(i, 2);
                            unlockClass(2);
                            unlockRacer(4);
                            pendingSlotsB = new int[]{4};
                        }
                    } else if (level == 2 && allCountersSet(2)) {
                        unlockRacer(5);
                        pendingSlotsB = new int[]{5};
                        fillFlag = true;
                    }
                    // Records this cell and level with the same bit layout as the newCups clear
                    // above, then saves again. The first save only covered cardMasks.
                    wonCups = wonCups | 1 << level * cupNames.length + cell;
                    saveProgress();
                }
            }
            fading = true;
            playTrack(0, (cupRank < 3) ? 6 : 7, false, 0);
            setMessage(199);
            startBlink();
            needsRedraw = true;
        } else if (phase == 1) {
            int key = GameCanvas.findReleasedKey();
            // Setting this every update frame makes phase 2 redraw the whole screen each frame,
            // not only after a repaint.
            needsRedraw = true;
            updateBlink(frameDelta);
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
                        goToState(37);
                    } else {
                        bonusUnlocked = false;
                        goToState(menuReturnState);
                    }
                }
            }
        }

        if (phase == 2) {
            if (needsRedraw | GameCanvas.shownAgain) {
                sprites[4].drawFrame(GameCanvas.currentGraphics, 0, 0, 0, 0, 0, 0);
                sprites[4].drawFrame(GameCanvas.currentGraphics, 1, 0, 0, 0, 0, 0);
                drawMessage();
                int centerY = GameConfig.screenHeight >> 1;
                short[] tokens;
                if (fading) {
                    if (cupRank < 3) {
                        sprites[29].setPalette(cupRank);
                        // cycleLength is set in phase 0 under the same cupRank < 3 test, so the
                        // modulo uses this screen's animation length.
                        sprites[29].drawAnimFrame(GameCanvas.currentGraphics, 4, frameTick2 % cycleLength, CENTER_X, GameConfig.screenHeight >> 1, 0, 0, 0);
                    }
                    fonts[2].setPalette(1);
                    tokens = fonts[2].wrapText(detailText, 300);
                    fonts[2].drawWrappedText(GameCanvas.currentGraphics, detailText, tokens, GameConfig.screenWidth >> 1, centerY + ButtonLayout.detailOffsetY, 0, -1, 17, -1);
                } else if (pendingSlotsA != null && slotIndexA < pendingSlotsA.length) {
                    sprites[9].drawFrame(GameCanvas.currentGraphics, pendingSlotsA[slotIndexA], 120, 80, 0, 0, 0);
                    detailText = GameCanvas.getStringAt(43) + " " + GameCanvas.getStringAt(trackNameIds[pendingSlotsA[slotIndexA]][0]) + GameCanvas.getStringAt(44);
                    fonts[2].setPalette(1);
                    tokens = fonts[2].wrapText(detailText, 300);
                    fonts[2].drawWrappedText(GameCanvas.currentGraphics, detailText, tokens, GameConfig.screenWidth >> 1, centerY + 47, 0, -1, 17, -1);
                } else if (pendingSlotsB != null && slotIndexB < pendingSlotsB.length) {
                    sprites[58].drawFrame(GameCanvas.currentGraphics, pendingSlotsB[slotIndexB] + 6, 140, 80, 0, 0, 0);
                    detailText = GameCanvas.getStringAt(42) + " " + GameCanvas.getStringAt(racerNameId(pendingSlotsB[slotIndexB]));
                    fonts[2].setPalette(1);
                    tokens = fonts[2].wrapText(detailText, 300);
                    fonts[2].drawWrappedText(GameCanvas.currentGraphics, detailText, tokens, GameConfig.screenWidth >> 1, centerY + 47, 0, -1, 17, -1);
                }
                fonts[0].setPalette(3);
                fonts[0].measureText(headerText, null);
                // Spare width minus a 4-pixel margin, halved. A 240-wide screen and 100-pixel text
                // give x 68, with anchor 20 meaning TOP | LEFT.
                int textWidth = (GameConfig.screenWidth - ImageOps.lastTextWidth) - 4;
                int textX = textWidth >> 1;
                fonts[0].drawText(GameCanvas.currentGraphics, headerText, textX, centerY - 80, 20, true);
            }
            if (isBlinkVisible()) {
                fonts[2].setPalette(0);
                fonts[2].drawText(GameCanvas.currentGraphics, GameCanvas.getStringAt(22), GameConfig.screenWidth >> 1, GameConfig.screenHeight - (GameConfig.screenHeight >> 3), 17, true);
            }
        }
    }

    // The pre-race states restart the countdown from stage 0 unless a confirmation is pending
    private static void restartCountdown() {
        setCountdownStage(0);
    }

    // The introduction starts by moving the camera toward the first pair, racers 0 and 1, and
    // holds each pair's names for a second
    private static void startRacerIntro() {
        currentRacer = 1;
        beatCounter = 0;
        barElapsed = 0;
        barCounter = timeLimitScaled(1000);
    }

    private static void runRacerIntro(int phase) {
        if (phase == 0) {
            if (!confirmPending) restartCountdown();
            startRacerIntro();
            setSoftKeys(3, -1);
            gameOver = true;
            startBlink();
        }
        if (phase == 1) {
            int key = GameCanvas.findReleasedKey();
            int step = timeLimitScaled(GameCanvas.elapsedMs);
            updateBlink(step);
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
                int segment = actors[currentRacer].trackSegment;
                int offset;
                // A heading behind the camera angle wraps by 1024 into the previous segment.
                // Heading 100 with cameraAngle 300 gives offset 824 one segment back, and segment
                // -1 wraps to trackLength - 1.
                if ((offset = actors[currentRacer].segmentProgress - cameraAngle) < 0) {
                    offset += 1024;
                    segment--;
                    if (segment < 0) segment += trackLength;
                }
                // Restored every frame so updateCamera starts from the same base values.
                currentPosition = cameraBase;
                driftX = position;
                followTrack(-Actor.computeSpeed(speedScaled(50), step), 0, false);
                engineSound = clampBetween(engineSound, segmentPitches[cameraSegment], step * 6);
                // Once the camera's segment and offset are at or before the racer's, the camera
                // snaps to the racer and the label pause starts.
                if (cameraSegment < segment || cameraSegment == segment && cameraZ <= offset) {
                    cameraZ = offset;
                    cameraSegment = segment;
                    barElapsed = 0;
                    beatCounter = 1;
                }
            }
            if (flag || key == 18 || key == 5 || key == 11) pushHistory(41);
        }
        if (phase == 2) {
            renderFrame(false);
            if (isBlinkVisible()) {
                fonts[2].setPalette(0);
                fonts[2].drawText(GameCanvas.currentGraphics, GameCanvas.getStringAt(50), GameConfig.screenWidth >> 1, GameConfig.screenHeight - ButtonLayout.promptOffsetY, 17, true);
            }
            if (beatCounter == 1) {
                int[] bounds = new int[4];
                for (int i = 1; i >= 0; --i) {
                    int x = actors[currentRacer - i].drawX;
                    int y = actors[currentRacer - i].drawAnchorY - GameCanvas.roundFixed(actors[currentRacer - i].drawScale * 50);
                    int extraWidth = 0;
                    fonts[2].measureText(actors[currentRacer - i].label, null);
                    int labelWidth = ImageOps.lastTextWidth;
                    sprites[59].getModuleBounds(10, 2, bounds, 0);
                    // Widens the box when the label is wider than part 2 of frame 10.
                    if (bounds[2] < labelWidth) extraWidth = labelWidth - bounds[2];
                    sprites[59].getModuleBounds(10, 0, bounds, 0);
                    int shift = 0;
                    // Shifts the box left by however much it overruns the right edge. x 200, left
                    // bound -10 and width 60 on a 240-wide screen give a shift of 10.
                    if (x + bounds[0] + extraWidth + bounds[2] > GameConfig.screenWidth) shift = x + bounds[0] + extraWidth + bounds[2] - GameConfig.screenWidth;
                    GameCanvas.fillTileColor(-1150917018);
                    GameCanvas.fillTiled(GameCanvas.currentGraphics, x - shift + bounds[0], y + bounds[1], extraWidth + bounds[2], bounds[3]);
                    sprites[59].getModuleBounds(10, 1, bounds, 0);
                    GameCanvas.currentGraphics.setColor(0);
                    GameCanvas.currentGraphics.fillRect(x - shift + bounds[0], y + bounds[1], extraWidth + bounds[2], bounds[3]);
                    sprites[59].drawFrame(GameCanvas.currentGraphics, 10, x, y, 0, 0, 0);
                    sprites[59].getModuleBounds(10, 2, bounds, 0);
                    fonts[2].setPalette(0);
                    // Anchor 17 is HCENTER | TOP, so the label is centred in the possibly widened,
                    // shifted box.
                    fonts[2].drawText(GameCanvas.currentGraphics, actors[currentRacer - i].label, x - shift + bounds[0] + (extraWidth + bounds[2] >> 1), y + bounds[1], 17, true);
                }
            }
        }
    }

    private static void runFlyOver(int phase) {
        if (phase == 0) {
            if (!confirmPending) restartCountdown();
            startCameraScript(0);
            setSoftKeys(3, -1);
            gameOver = true;
            startBlink();
        }
        if (phase == 3) {
            musicWasPlaying = false;
        }
        if (phase == 1) {
            int key = GameCanvas.findReleasedKey();
            int step = timeLimitScaled(GameCanvas.elapsedMs);
            updateBlink(step);
            boolean flag = false;
            // Without camera paths the intro ends on the first update.
            if (cameraScripts == null) {
                flag = true;
            } else {
                // Each camera path stores 4 shorts per step. A path with 12 values has 3 steps,
                // and stepping stops at index 2.
                int lastStep = (cameraScripts[cameraScript].length / 4) - 1;
                if (cameraKey < lastStep) {
                    // Subtraction binds tighter than <<, so this is the segment gap in 1/1024
                    // units. Steps at segments 10 and 14 give a span of 4096.
                    int span = getKeySegment(cameraKey + 1) - getKeySegment(cameraKey) << 10;
                    int yawSpan = getKeyYaw(cameraKey + 1) - getKeyYaw(cameraKey);
                    int pitchSpan = getKeyPitch(cameraKey + 1) - getKeyPitch(cameraKey);
                    int distanceSpan = getKeyDistance(cameraKey + 1) - getKeyDistance(cameraKey);
                    // Camera progress past this step, in the same 1/1024 units: whole segments
                    // shifted by 10, plus the offset within the segment.
                    int stepProgress = cameraZ + (cameraSegment - getKeySegment(cameraKey) << 10);
                    // Linear interpolation between the two steps' height values. Heights 20 to 60
                    // with progress 2048 of 4096 give 40, which becomes the camera speed this
                    // frame.
                    int speed = getKeyDistance(cameraKey) + distanceSpan * stepProgress / span;
                    currentPosition = cameraBase;
                    driftX = position;
                    followTrack(Actor.computeSpeed(speedScaled(speed), step), 0, false);
                    engineSound = clampBetween(engineSound, segmentPitches[cameraSegment], step * 6);
                    // Recomputed after updateCamera has moved the camera, so driftY and carZ
                    // follow the new position, not last frame's.
                    stepProgress = cameraZ + (cameraSegment - getKeySegment(cameraKey) << 10);
                    driftY = getKeyYaw(cameraKey) + yawSpan * stepProgress / span;
                    carZ = flyOverPitch = getKeyPitch(cameraKey) + pitchSpan * stepProgress / span;
                    // The step only advances once the camera's segment reaches the next step's
                    // segment. Progress therefore stays within 0..span while interpolating.
                    if (cameraSegment >= getKeySegment(cameraKey + 1))
                        cameraKey = cameraKey + 1;
                } else {
                    cameraScript = cameraScript + 1;
                    if (cameraScript >= cameraScripts.length) flag = true;
                    else
                        startCameraScript(cameraScript);
                }
            }
            if (flag || key == 18 || key == 5 || key == 11) {
                // eventKind[0] of 0 leads to state 39, anything else to 41.
                if (eventKind[0] == 0) pushHistory(39);
                else
                    pushHistory(41);
            }
        }
        if (phase == 2) {
            renderFrame(false);
            if (isBlinkVisible()) {
                fonts[2].setPalette(0);
                fonts[2].drawText(GameCanvas.currentGraphics, GameCanvas.getStringAt(50), GameConfig.screenWidth >> 1,
                        GameConfig.screenHeight - (GameConfig.screenHeight >> 3), 17, true);
            }
        }
    }

    private static void runCountdown(int phase) {
        if (phase == 0) {
            // A retry is set up again before its countdown (the loader sets up a new race), with
            // HUD phase 0 before phase 1 below; re-entering from the pause keeps it.
            if (!raceInitialized) {
                startRound();
                raceInitialized = true;
            }
            if (!confirmPending) restartCountdown();
            cameraSegment = player.trackSegment;
            // Same wrap as in the results screen: a negative heading offset moves the camera one
            // segment back and adds 1024.
            if ((cameraZ = player.segmentProgress - cameraAngle) < 0) {
                cameraZ += 1024;
                cameraSegment--;
                if (cameraSegment < 0) cameraSegment += trackLength;
            }
            position = 0;
            driftX = 0;
            lastVelocity = 0;
            driftY = 0;
            cameraX = player.lateralOffset;
            Actor.lean = 0;
            Actor.animFrame = 0;
            engineSound = segmentPitches[cameraSegment];
            if (eventKind[0] == 10) {
                // 30 degrees converted to angle steps, plus segmentTurns scaled by the part of the
                // segment still ahead of the player. With 1024 angle steps the first term is 85.
                position = 30 * GameCanvas.angleSteps / 360 + (segmentTurns[player.trackSegment] * (1024 - player.segmentProgress) >> 10);
                cameraX = player.lateralOffset - GameCanvas.roundFixed(GameCanvas.tan(position) * cameraAngle);
                Actor.lean = -4;
                driftX = position;
            }
            resetCameraMode();
            countdownFrame = -1;
            setSoftKeys(4, -1);
            // Both frame timers start from the same instant so the first frame delta is near zero.
            lastTime = countdownStartTime = System.currentTimeMillis();
            elapsedFrames = 0;
            gameOver = false;
            distance = 0;
            maxProgress = timeLimitScaled(1000);
        }
        if (phase == 1) {
            int key = GameCanvas.findReleasedKey();
            // Taken before updateShake and the switch, so a level change anywhere in this frame
            // triggers the track change below.
            int previousStage = countdownStage;
            updateShake(frameDelta);
            if (boosting) {
                distance = distance + timeLimitScaled(GameCanvas.elapsedMs);
                // Distance is capped at maxProgress. boostTimer is always twice the capped or
                // running distance.
                if (distance > maxProgress) {
                    distance = maxProgress;
                    boosting = false;
                }
                player.boostTimer = distance << 1;
            }
            switch (countdownStage) {
                case 0:
                    boosting = false;
                    setCountdownStage(1);
                    if (!isFinished(2)) setPhase(1);
                    break;
                case 1:
                    // Level 1 waits for isFinished(2). It then goes to level 2 when
                    // eventKind[0] is 11, otherwise straight to level 3.
                    if (isFinished(2))
                        if (eventKind[0] == 11) setCountdownStage(2);
                        else
                            setCountdownStage(3);
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                    countdownTimer = countdownTimer - GameCanvas.elapsedMs;
                    if (countdownTimer <= 0) {
                        countdownDelay = countdownDelay - GameCanvas.elapsedMs;
                        countdownTimer = 0;
                        // The level holds after countdownTimer runs out while canPlayMusic(0) is true
                        // and countdownDelay has not gone negative. Either condition failing advances
                        // the level.
                        if (canPlayMusic(0) && countdownDelay >= 0) break;
                        setCountdownStage(countdownStage + 1);
                    }
                    break;
                case 6:
                    countdownTimer = countdownTimer - GameCanvas.elapsedMs;
                    if (countdownTimer <= 0) {
                        countdownDelay = countdownDelay - GameCanvas.elapsedMs;
                        countdownTimer = 0;
                        if (canPlayMusic(0) && countdownDelay >= 0) break;
                        setCountdownStage(countdownStage + 1);
                        break;
                    }
                    // A boost can start only in level 6, with key 5 or 11 held. It lasts until
                    // distance reaches maxProgress.
                    if (!boosting && (GameCanvas.isKeyHeld(5) || GameCanvas.isKeyHeld(11))) {
                        if (!boosting) startShake(5000, 0, 1, 1);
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
            if (countdownStage != previousStage && countdownStage >= 2 && countdownStage <= 6) {
                if (countdownStage < 6) playTrack(0, 9, false, 15);
                else
                    playTrack(0, 8, false, 15);
            }
            if (key == 5 || key == 11) countdownFrame = 0;
            // && binds tighter than ||. Key 18 always opens state 33, but a repaint does so only
            // while gameOver is false, so only once.
            if (key == 18 || GameCanvas.shownAgain && !gameOver) {
                gameOver = true;
                selectedEntry = 0;
                pushHistory(33);
            }
            drawFps();
        }
        if (phase == 2) {
            drawCountdown();
            if (gameMode == MODE_TUTORIAL) drawTutorialHud();
        }
    }

    private static int lastMenuId;
    static int subState;
    private static int eventSelection = -1;
    private static boolean resumeMusic = false;
    private static int[] optionValues;
    private static boolean skipAllowed;
    private static int savedOption;
    private static boolean optionOff;
    private static int option;
    private static int[][] grid;
    private static int[] phaseTable;
    private static int displayedResult;
    private static int[][] resultTable;
    static final int stepConstant = 0;
    static final int scaleConstant = 0;
    private static int resultDelay;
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
    // Points per second for each placing in the points race (mode 5)
    private static int[] pointsPerRank = rankThresholds;
    private static long lastPointsTime;
    private static int tutorialCounter;
    static int tutorialDelay;
    static final int TUTORIAL_DELAY = timeLimitScaled(1000) << 8;
    private static int mode9Distance;
    private static int[] mode9Limits;
    private static int mode9Time;
    private static int mode10Time;
    private static int[] mode10Limits;
    private static int mode11Distance;
    static int continueFlag;
    static boolean cheatMode;
    private static boolean cheatArmed;
    private static int transitionTimer;
    static boolean paused;
    static int pendingActions;
    private static boolean raceInitialized;
    static int raceTrack;
    private static boolean raceWon;
    private static int lapDisplayTimer;
    private static int bestLap;

    // Enters target phase phase for duration ticks; the race rules count phaseTimer down
    private static void setTargetPhase(int phase, int duration) {
        targetPhase = phase;
        phaseTimer = duration;
    }

    /**
     * State 42, the race: phase 0 prepares entry, phase 1 runs one frame of race logic and result
     * handling, and phase 2 draws.
     */
    private static void runRace(int phase) {
        int keypressed;
        int idx;
        if (phase == 0) {
            // The race is reset only when not yet initialized, so re-entering this state keeps the
            // race in progress.
            if (!raceInitialized) {
                startRound();
            }
            setSoftKeys(raceFinished ? -1 : 4, -1);
            paused = false;
            SkillManager.markTime();
            // Music restarts only when coming from state 41, when resumeMusic is set, or when
            // eventSelection is 0 to 7, and never after the finish. Character 32 always gets track
            // 4.
            if ((lastMenuId == 41 || resumeMusic || (eventSelection > -1 && eventSelection < 8)) && !raceFinished) {
                if (player.carId != 32) {
                    playTrack(0, raceTrack, true, 0);
                } else {
                    playTrack(0, 4, true, 0);
                }
            }
        }
        if (phase == 1) {
            // releasedKey keeps the raw key before the remapping below, because the pause check at
            // the end of the update tests the unmapped value 18.
            int releasedKey = keypressed = GameCanvas.findReleasedKey();
            if (cheatEnabled || debugMode) {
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
                    setLoadTarget(4, 38);
                    goToState(4);
                    return;
                } else if (cheatArmed && keypressed >= 7 && keypressed <= 15) {
                    player.lap = lapCount;
                    switch (eventKind[0]) {
                        case 0:
                        case 1:
                        case 3:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                            raceWon = player.place < 3;
                            break;
                        case 2:
                        case 11:
                            raceWon = player.place == 0;
                            break;
                        default:
                            break;
                    }
                    raceFinished = true;
                    saveTimeAttack();
                    resetMenu();
                    raceInitialized = false;
                    cheatArmed = false;
                    return;
                }
            }
            if (raceFinished) {
                setSoftKeys(-1, -1);
            }
            // frameDelta is computed once here and shared by every timer updated this frame.
            frameDelta = timeLimitScaled(GameCanvas.elapsedMs);
            if (!raceFinished) {
                switch (eventKind[0]) {
                    case 0:
                        if (player.lap > lapCount) {
                            raceFinished = true;
                            raceWon = player.place < 3;
                        }
                        break;
                    case 1: {
                        Actor arch = player;
                        // Total distance combines laps and position: trackLength 100, lap 2,
                        // position 30 gives 230.
                        int distance = arch.trackSegment + arch.lap * trackLength;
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
                                        arch.place = idx;
                                        recordMode1Time(idx, mode1Time);
                                        saveTimeAttack();
                                        break;
                                    }
                                }
                            }
                            // forceWin overrides the outcome with a first-place win and records
                            // the time under rank 0.
                            if (forceWin) {
                                raceWon = true;
                                arch.place = 0;
                                recordMode1Time(0, mode1Time);
                                saveTimeAttack();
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
                            // Mode 2 wins when the score, the pickups' combo, reaches entry 1 of the
                            // target for the selected event and level.
                            raceWon = player.combo >= trackEvents[eventTrack[0]][eventRow[0]][1];
                        }
                        break;
                    case 3: {
                        Actor arch = player;
                        int distance = arch.trackSegment + arch.lap * trackLength;
                        if (distance >= mode3Distance) {
                            raceFinished = true;
                            raceWon = false;
                            arch.place = 3;
                            // Higher scores are better here. The rank is the first limit the score
                            // meets; meeting none leaves rank 3 and a loss.
                            for (idx = 0; idx < mode3Limits.length; idx++) {
                                if (mode3Score >= mode3Limits[idx]) {
                                    arch.place = idx;
                                    raceWon = true;
                                    break;
                                }
                            }
                            break;
                        }
                        if (arch.driftSide != 0 && arch.currentSpeed != 0) {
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
                            arch.place = 3;
                            // Over the limit loses unless forceWin. A win overwrites the slot
                            // without comparing against the previous value.
                            if (targetTime > timeLimit && !forceWin) {
                                break;
                            }
                            raceWon = true;
                            arch.place = 0;
                            mode4BestTimes[menuChoices[12]] = targetTime;
                            saveModeRecords();
                            break;
                        }
                        phaseTimer -= frameDelta;
                        switch (targetPhase) {
                            case 0:
                                if (phaseTimer <= 0) {
                                    setTargetPhase(1, readyDuration);
                                }
                                break;
                            case 1:
                                if (phaseTimer <= 0) {
                                    setTargetPhase(2, waitDuration);
                                }
                                break;
                            // Any movement during phase 2 counts as one hit, guarded by targetHit.
                            // It adds hitPenalty and counts a target. If the phase expires with no
                            // hit, the player is given action 2 at step 1.
                            case 2:
                                if (arch.currentSpeed != 0 && !targetHit) {
                                    targetHit = true;
                                    targetTime += hitPenalty;
                                    targetCount++;
                                    arch.onHit(16384, arch.currentSpeed, null);
                                    setTargetPhase(2, hitDuration);
                                }
                                if (phaseTimer <= 0) {
                                    if (!targetHit) {
                                        player.action = 2;
                                        player.usesLeft = 1;
                                    }
                                    targetHit = false;
                                    setTargetPhase(0, waitDuration);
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
                            if (player.place == 0) {
                                if (points > bestPoints[menuChoices[12]]) {
                                    bestPoints[menuChoices[12]] = points;
                                    saveModeRecords();
                                }
                                raceWon = true;
                            } else {
                                raceWon = false;
                            }
                        } else if (System.currentTimeMillis() - lastPointsTime > 1000L && player.lap != 0) {
                            lastPointsTime = System.currentTimeMillis();
                            points += pointsPerRank[player.place];
                        }
                        break;
                    case 6:
                        // tutorial: each step waits for its action, then pauses before the next one
                        if (tutorialStage > 9) {
                            break;
                        }
                        if (countdownFrame > 0) {
                            // The delay counts down 256 units per millisecond, so a 40 ms frame
                            // removes 10240. The step advances once it runs out, and the new step
                            // starts with the score (the pickups' combo) and tutorialCounter cleared.
                            countdownFrame -= frameDelta << 8;
                            if (countdownFrame <= 0) {
                                tutorialStage++;
                                countdownFrame = 0;
                                player.combo = 0;
                                tutorialCounter = 0;
                            }
                            break;
                        }
                        int pressed = GameCanvas.findPressedKey();
                        if (pressed == 17) {
                            setLoadTarget(4, 17);
                            goToState(4);
                            break;
                        }
                        switch (tutorialStage) {
                            case 0:
                                // Each step accepts both the remapped and the raw key (10 or 3,
                                // then 12 or 4), matching the direction-key mapping used in cheat
                                // mode.
                                if (pressed != 10 && pressed != 3) {
                                    break;
                                }
                                countdownFrame = TUTORIAL_DELAY;
                                break;
                            case 1:
                                if (pressed != 12 && pressed != 4) {
                                    break;
                                }
                                countdownFrame = TUTORIAL_DELAY;
                                break;
                            case 2:
                                if (player.currentSpeed == 0) {
                                    countdownFrame = TUTORIAL_DELAY;
                                }
                                break;
                            case 3:
                                if (pressed == 6) {
                                    countdownFrame = TUTORIAL_DELAY;
                                    break;
                                }
                                break;
                            case 4:
                                // The box's item is a staged move, whose uses startStage keeps
                                // in stagedUses.
                                if (player.stagedUses > 0) {
                                    countdownFrame = TUTORIAL_DELAY;
                                    break;
                                }
                                break;
                            case 5:
                            // Steps 5 and 6 end on a shot's hit, which sets countdownFrame in the
                            // hit tests. Here they only hold the player in pose 4.
                            case 6:
                                if (countdownFrame == 0) {
                                    player.stagedKind = 4;
                                    player.stagedUses = 1;
                                }
                                break;
                            case 7:
                                player.spendStagedUse(false);
                                if (player.combo >= 10) {
                                    countdownFrame = TUTORIAL_DELAY;
                                    break;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 7: {
                        Actor arch = player;
                        int distance = arch.trackSegment + arch.lap * trackLength;
                        // Modes 7 and 9 lose as soon as status is anything but 0 or 3, or on a
                        // foul, before time or distance are checked.
                        if (arch.collisionState != 0 && arch.collisionState != 3 || arch.crashed) {
                            raceFinished = true;
                            raceWon = false;
                            arch.place = 3;
                            break;
                        }
                        // The time is clamped to the last limit on timeout so the result shows
                        // that limit.
                        if (mode7Time > mode7Limits[2]) {
                            mode7Time = mode7Limits[2];
                            raceFinished = true;
                            raceWon = false;
                            arch.place = 3;
                            break;
                        }
                        if (distance >= mode7Distance) {
                            raceFinished = true;
                            raceWon = true;
                            for (idx = 0; idx < mode7Limits.length; idx++) {
                                if (mode7Time <= mode7Limits[idx]) {
                                    arch.place = idx;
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
                        int distance = arch.trackSegment + arch.lap * trackLength;
                        // Running out of time or status 2 loses. The time is clamped to the last
                        // limit so the displayed value never exceeds it.
                        if (mode8Time > mode8Limits[2] || arch.collisionState == 2) {
                            mode8Time = mode8Limits[2];
                            raceFinished = true;
                            raceWon = false;
                            arch.place = 3;
                            break;
                        }
                        // Mode 8 is won only by stopping inside the two-unit window starting at
                        // mode8Distance. Reaching mode8Distance + 2 loses, and this check must
                        // stay ahead of the stop check.
                        if (distance >= mode8Distance + 2) {
                            raceFinished = true;
                            raceWon = false;
                            arch.place = 3;
                            break;
                        }
                        if (distance >= mode8Distance && distance < mode8Distance + 2 && arch.currentSpeed == 0) {
                            raceFinished = true;
                            raceWon = true;
                            for (idx = 0; idx < mode8Limits.length; idx++) {
                                if (mode8Time <= mode8Limits[idx]) {
                                    arch.place = idx;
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
                        int distance = arch.trackSegment + arch.lap * trackLength;
                        if (arch.collisionState != 0 && arch.collisionState != 3 || arch.crashed) {
                            raceFinished = true;
                            raceWon = false;
                            arch.place = 3;
                            break;
                        }
                        if (mode9Time > mode9Limits[2]) {
                            mode9Time = mode9Limits[2];
                            raceFinished = true;
                            raceWon = false;
                            arch.place = 3;
                            break;
                        }
                        if (distance >= mode9Distance) {
                            raceFinished = true;
                            raceWon = true;
                            for (idx = 0; idx < mode9Limits.length; idx++) {
                                if (mode9Time <= mode9Limits[idx]) {
                                    arch.place = idx;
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
                            arch.place = 3;
                            break;
                        }
                        mode10Time += frameDelta;
                        break;
                    }
                    case 11: {
                        Actor arch = player;
                        int distance = arch.trackSegment + arch.lap * trackLength;
                        if (distance >= mode11Distance) {
                            raceFinished = true;
                            raceWon = player.place == 0;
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
                    resetMenu();
                    raceInitialized = false;
                }
            }
            if (!raceFinished) {
                for (idx = 0; idx < actors.length; idx++) {
                    // A runner's time stops growing once it is past lapCount.
                    if (actors[idx].lap <= lapCount) {
                        runnerTimes[actors[idx].kind] += frameDelta;
                    }
                }
                // The lap index is clamped: lap 0 counts into lap 1, and laps past lapCount count
                // into the last one.
                keypressed = player.lap == 0 ? 1 : player.lap > lapCount ? lapCount : player.lap;
                lapTimes[keypressed - 1] += frameDelta;
            } else if (player.prevLap != player.lap && player.prevLap == lapCount) {
                // the player has just finished: estimate the remaining time of the runners still on track
                for (idx = 0; idx < actors.length; idx++) {
                    Actor runner = actors[idx];
                    if (runner.lap <= lapCount) {
                        // Remaining distance in track units is (laps left including the current
                        // one) * trackLength - position + 1, shifted by 10 into sub-position units
                        // minus subPosition. Example: lapCount 3, lap 3, trackLength 100, position
                        // 40 gives 61 units, so 62464 - subPosition before conversion to time.
                        int remaining = GameCanvas.divFixed(Actor.scaleSpeed((((lapCount - runner.lap + 1) * trackLength - runner.trackSegment + 1) << 10) - runner.segmentProgress)
                                << GameConfig.fixedShift, speedScaled(200));
                        runnerTimes[actors[idx].kind] += remaining;
                    }
                    // Every runner, finished or not, gets rank * 50 added: rank 0 adds nothing,
                    // rank 3 adds 150.
                    runnerTimes[actors[idx].kind] += actors[idx].place * 50;
                }
            }
            // The lap just completed is lap - 2 as an index (reaching lap 3 reads lapTimes[1]),
            // clamped to the last lap. bestLap only ever decreases.
            if (!raceFinished && player.prevLap != player.lap && player.lap > 1) {
                keypressed = player.lap - 2;
                if (keypressed >= lapCount) {
                    keypressed = lapCount - 1;
                }
                int lapTime = lapTimes[keypressed];
                lapDisplayTimer = HudLayout.lapDisplayTime;
                if (bestLap > lapTime) {
                    bestLap = lapTime;
                }
            }
            // These updates run every frame, including after the race has finished.
            updateRace(frameDelta);
            updatePhase(frameDelta);
            randomizeSpeedLines();
            if (raceFinished) {
                // While finished, canContinue and resultShown are rebuilt from scratch every
                // frame.
                player.phase = 0;
                canContinue = false;
                resultShown = false;
                switch (eventKind[0]) {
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
                        resultBanner.advance(50);
                        if (resultBanner.isDone()) {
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
                        if (player.currentSpeed == 0 && pendingActions == 0) {
                            resultShown = true;
                            if (!raceWon) {
                                canContinue = true;
                            } else {
                                resultBanner.advance(50);
                                if (resultBanner.isDone()) {
                                    canContinue = true;
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                int released = GameCanvas.findReleasedKey();
                updateBlink(timeLimitScaled(GameCanvas.elapsedMs));
                if ((released == 5 || released == 11 || resultTimer > resultDelay && continueFlag == 0) && canContinue) {
                    transitionTimer = 0;
                    switch (eventKind[0]) {
                        case 0:
                        case 1:
                        case 4:
                        case 5:
                            pushHistory(43);
                            break;
                        case 2:
                        case 3:
                            goToState(36);
                            break;
                        case 6:
                            setLoadTarget(4, 6);
                            goToState(4);
                            break;
                        default:
                            setLoadTarget(4, 38);
                            goToState(4);
                            break;
                    }
                }
            }
            // Pausing is only possible before the finish, and the pause menu always opens at its
            // first entry.
            if ((releasedKey == 18 || GameCanvas.shownAgain && !paused) && !raceFinished) {
                paused = true;
                pauseSelection = 0;
                pushHistory(33);
            }
        }
        if (phase == 2) {
            drawRace();
        }
    }

    /**
     * Any rank but first dims the whole screen under one sprite frame. First place draws a two-row
     * shaded panel with the current and displayed points.
     */
    private static void drawDialog() {
        int rows;
        if (player.place != 0) {
            GameCanvas.fillTileColor(Integer.MIN_VALUE);
            GameCanvas.fillTiled(GameCanvas.currentGraphics, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            sprites[14].drawFrame(GameCanvas.currentGraphics, 13, HudLayout.resultBannerX, HudLayout.resultBannerY, 0, 0, 0);
        } else {
            rows = 2;
            int[] frame = new int[4];
            sprites[3].getModuleBounds(3, 0, frame, 0);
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
            fonts[1].setPalette(1);
            fonts[1].drawText(GameCanvas.currentGraphics, GameCanvas.getStringAt(54), GameConfig.screenWidth >> 1, top + 4, 17, true);
            // This loop body runs exactly once.
            for (int line = 0; line < 1; line++) {
                int lineY = top + 35;
                sprites[58].drawFrame(GameCanvas.currentGraphics, player.racerIndex, 52, lineY - 8, 0, 0, 0);
                char separator = GameCanvas.getStringAt(81).toCharArray()[0];
                // The text drawn comes from textBuffer after this call.
                formatNumber(points, separator, false);
                fonts[0].setPalette(3);
                fonts[0].drawText(GameCanvas.currentGraphics, textBuffer.toString(), 128, lineY + 4, 20, true);
            }
            int bestY = top + 35 + 37;
            fonts[2].drawText(GameCanvas.currentGraphics, GameCanvas.getStringAt(49), 52, bestY - 8 + 2, 20, true);
            char separator = GameCanvas.getStringAt(81).toCharArray()[0];
            formatNumber(displayedPoints, separator, false);
            fonts[0].drawText(GameCanvas.currentGraphics, textBuffer.toString(), 128, bestY + 4 + 4, 20, true);
        }
        // The blinking prompt is drawn under both layouts.
        if (isBlinkVisible()) {
            fonts[2].setPalette(0);
            fonts[2].drawText(GameCanvas.currentGraphics, GameCanvas.getStringAt(50), GameConfig.screenWidth >> 1, GameConfig.screenHeight - 14, 3, true);
        }
    }

	static int playingLevel = -1;
	// Cup points for each placing
	private static int[] cupPointsPerPlace = rankThresholds;
	private static int scrollOffset;
	private static int pendingCount;

	private static int visibleRows;
	private static int visibleCursor;
	private static int standingsTimer;
	private static boolean allDone;
	private static int[] rowShownY = new int[6];
	private static int indexD;
	private static int localeIndex;
	static int timerTicks;

	private static final int ROW_HEIGHT = 37;
	private static final int ITEM_PAD = 4;
	private static final int ITEM_TEXT_OFFSET = 5;

	private static void paintPanel(int time)
	{
		int[] bounds = new int[4];
		sprites[3].getModuleBounds(3, 0, bounds, 0);
		int rowHeight = bounds[3] / 2;
		int rowWidth = bounds[2];
		// Centres the panel vertically, leaving 20 px out of the spare height.
		int top = (GameConfig.screenHeight - bounds[3] - 20) >> 1;
		for (int row = 0; row < 2; row++)
		{
			if (row % 2 == 0)
			{
				GameCanvas.fillTileColor(0x99111111);
				GameCanvas.fillTiled(GameCanvas.currentGraphics, 48 + bounds[0], top + bounds[1] + row * rowHeight, rowWidth, rowHeight);
			}
			else
			{
				GameCanvas.fillTileColor(0x80FFFFFF);
				GameCanvas.fillTiled(GameCanvas.currentGraphics, 48 + bounds[0], top + bounds[1] + row * rowHeight, rowWidth, rowHeight);
			}
		}
		sprites[3].drawFrame(GameCanvas.currentGraphics, 3, 48, top, 0, 0, 0);
		fonts[1].setPalette(1);
		fonts[1].measureText(GameCanvas.getStringAt(54), null);
		fonts[1].drawText(GameCanvas.currentGraphics, GameCanvas.getStringAt(54), (GameConfig.screenWidth - ImageOps.lastTextWidth) >> 1, top + 4, 20, true);
		int lineY = 35;
		// Only the player's own entry is drawn, using the time passed in.
		for (int j = 0; j < 1; j++)
		{
			int carId = player.racerIndex;
			sprites[58].drawFrame(GameCanvas.currentGraphics, carId, 52, top + lineY - 8, 0, 0, 0);
			formatTime(time, true, true, false);
			fonts[0].setPalette(3);
			fonts[0].drawText(GameCanvas.currentGraphics, textBuffer.toString(), 128, top + lineY + 4, 20, true);
		}
		lineY += 37;
		fonts[2].drawText(GameCanvas.currentGraphics, GameCanvas.getStringAt(46), 52, top + lineY - 8 + 2, 20, true);
		formatTime(pendingCount, true, true, false);
		fonts[0].drawText(GameCanvas.currentGraphics, textBuffer.toString(), 128, top + lineY + 4 + 4, 20, true);

		if (isBlinkVisible())
		{
			fonts[2].setPalette(0);
			fonts[2].drawText(GameCanvas.currentGraphics, GameCanvas.getStringAt(50), (GameConfig.screenWidth) >> 1, GameConfig.screenHeight - 14, 3, true);
		}
	}

	/**
	 * Phase 0 resets the screen, 1 runs one update tick, and 2 draws.
	 */
	private static void runStandings(int phase)
	{
		if (phase == 0)
		{
			if (bonusUnlocked)
			{
				for (int placing = 0; placing < actors.length; placing++)
				{
					// shownCupPoints keeps the total from before this round's increment, and cupPoints
					// gets the new total. Case 3 then counts shownCupPoints up by one per tick until
					// it matches cupPoints.
					shownCupPoints[actors[placing].racerIndex] = cupPoints[actors[placing].racerIndex];
					cupPoints[actors[placing].racerIndex] += cupPointsPerPlace[placing];
				}

				// rank racer ids by points, highest first
				byte[][] ranking = new byte[cupPoints.length][2];
				for (int racer = 0; racer < cupPoints.length; racer++)
				{
					// The totals are stored as signed bytes for sorting, so the ranking holds only
					// while every total stays within -128..127.
					ranking[racer][0] = (byte) cupPoints[racer];
					ranking[racer][1] = (byte) racer;
				}
				for (int a = 0; a < ranking.length; a++)
				{
					for (int b = a + 1; b < ranking.length; b++)
					{
						if (ranking[b][0] > ranking[a][0])
						{
							byte swapPoints = ranking[b][0];
							ranking[b][0] = ranking[a][0];
							ranking[a][0] = swapPoints;
							byte swapId = ranking[b][1];
							ranking[b][1] = ranking[a][1];
							ranking[a][1] = swapId;
						}
					}
				}
				// cupOrder must not be longer than cupPoints, because it copies the top racer ids in
				// ranked order.
				for (int row = 0; row < cupOrder.length; row++)
				{
					cupOrder[row] = ranking[row][1];
				}
				// If the player's id is not found in cupOrder, this stays 0, so cupWon is
				// also true in that case.
				int playerRank = 0;
				for (int k = 0; k < cupOrder.length; k++)
				{
					if (player.racerIndex == cupOrder[k])
					{
						playerRank = k;
						break;
					}
				}
				cupRank = playerRank;
				cupWon = playerRank == 0;
			}
			setSoftKeys(-1, -1);
			startBlink();
			// At most 6 rows are shown; the rest are reached by scrolling.
			visibleRows = actors.length <= 6 ? actors.length : 6;
			visibleCursor = 0;
			standingsTimer = 0;
			subState = 0;
			allDone = false;
			scrollOffset = 0;
		}
		if (phase == 1)
		{
			updateRace(timerTicks = timeLimitScaled(GameCanvas.elapsedMs));
			player.phase = 0;
			int key = GameCanvas.findReleasedKey();
			updateBlink(timeLimitScaled(GameCanvas.elapsedMs));
			switch (subState)
			{
				case 0:
				{
					// reveal the rows one at a time
					if (gameMode == 0)
					{
						// Each row waits 6 update ticks: 0, 30, ..., 150 is the first value not
						// below 140. The next row is then revealed. allDone is set one pass after
						// the last row appears.
						if (standingsTimer < 140)
						{
							standingsTimer += 30;
						}
						else
						{
							if (visibleCursor < visibleRows)
							{
								visibleCursor++;
								standingsTimer = 0;
							}
							else
							{
								allDone = true;
							}
						}
					}
					else if (gameMode == 1 || gameMode == 4 || gameMode == 5)
					{
						// show all rows at once and then allow confirm
						visibleCursor = visibleRows;
						allDone = true;
					}
					// Keys 5 and 11 confirm, but only after the reveal has finished.
					if ((key == 5 || key == 11) && allDone)
					{
						if (bonusUnlocked)
						{
							subState++;
							standingsTimer = 140;
						}
						else
						{
							// Every finish but a cup's (play menu row 0) has the after-race choice.
							if (menuParam != 0)
							{
								goToState(36);
							}
							else
							{
								setLoadTarget(8, 40);
								goToState(4);
							}
						}
						allDone = false;
					}
					break;
				}
				case 1:
				{
					// Counts 140, 110, 80, 50, 20, -10, then clamps to 0, which takes 5 ticks.
					// Case 2 ramps back up to 140 in the same number of steps.
					if ((standingsTimer -= 30) <= 0)
					{
						standingsTimer = 0;
						subState++;
					}
					break;
				}
				case 2:
				{
					if ((standingsTimer += 30) > 140)
					{
						standingsTimer = 140;
						subState++;
					}
					break;
				}
				case 3:
				{
					allDone = true;
					for (int i = 0; i < actors.length; i++)
					{
						// Confirm is only accepted once no total changed this tick. That means
						// every shownCupPoints entry has reached its cupPoints value.
						if (shownCupPoints[actors[i].racerIndex] < cupPoints[actors[i].racerIndex])
						{
							shownCupPoints[actors[i].racerIndex]++;
							allDone = false;
						}
					}
					if ((key == 5 || key == 11) && allDone)
					{
						subState++;
						allDone = false;
						for (int i = 0; i < actors.length; i++)
						{
							if (shownCupPoints[actors[i].racerIndex] < cupPoints[actors[i].racerIndex])
							{
								shownCupPoints[actors[i].racerIndex] = cupPoints[actors[i].racerIndex];
							}
						}
						boolean done = false;
						for (int row = 0; row < cupOrder.length; row++)
						{
							Actor racer = findRacerByKey(cupOrder[row]);
							// Each bar moves 10 px per step toward its target and is clamped so it
							// cannot overshoot. The done flag tells whether any bar still had to
							// move.
							if (rowShownY[racer.place] > rowTargetY[row])
							{
								rowShownY[racer.place] -= 10;
								if (rowShownY[racer.place] < rowTargetY[row])
								{
									rowShownY[racer.place] = rowTargetY[row];
								}
								done = true;
							}
							else if (rowShownY[racer.place] < rowTargetY[row])
							{
								rowShownY[racer.place] += 10;
								if (rowShownY[racer.place] > rowTargetY[row])
								{
									rowShownY[racer.place] = rowTargetY[row];
								}
								done = true;
							}
						}
						// When cursorStart is 0 or no bar moved, the screen is left at once.
						// Otherwise subState is already 4, so the bar animation plays first.
						if (cursorStart == 0 || !done)
						{
							// The first call is used while more entries remain in cupTracks for
							// menuChoices[16]; the second is used after the last one.
							if (++cursorStart < cupTracks[menuChoices[16]].length)
							{
								setLoadTarget(8, 40);
								goToState(4);
							}
							else
							{
								setLoadTarget(4, 38);
								goToState(4);
							}
						}
					}
					break;
				}
				case 4:
				{
					allDone = true;
					for (int row = 0; row < cupOrder.length; row++)
					{
						Actor actor = findRacerByKey(cupOrder[row]);
						if (rowShownY[actor.place] > rowTargetY[row])
						{
							rowShownY[actor.place] -= 10;
							if (rowShownY[actor.place] < rowTargetY[row])
							{
								rowShownY[actor.place] = rowTargetY[row];
							}
							allDone = false;
						}
						else if (rowShownY[actor.place] < rowTargetY[row])
						{
							rowShownY[actor.place] += 10;
							if (rowShownY[actor.place] > rowTargetY[row])
							{
								rowShownY[actor.place] = rowTargetY[row];
							}
							allDone = false;
						}
					}
					if ((key == 5 || key == 11) && allDone)
					{
						allDone = false;
						if (++cursorStart < cupTracks[menuChoices[16]].length)
						{
							setLoadTarget(8, 40);
							goToState(4);
						}
						else
						{
							setLoadTarget(4, 38);
							goToState(4);
						}
					}
					break;
				}
			}
			if (gameMode == 0)
			{
				// scrollOffset moves in whole rows and stays within -74..0, which is two rows of
				// 37 px.
				if (((key == 14) || key == 2) && scrollOffset - ROW_HEIGHT >= -74)
				{
					scrollOffset -= ROW_HEIGHT;
				}
				if (((key == 8) || key == 1) && scrollOffset + ROW_HEIGHT <= 0)
				{
					scrollOffset += ROW_HEIGHT;
				}
			}
		}
		if (phase == 2)
		{
			renderFrame(false);
			switch (gameMode)
			{

				case 1:
					paintPanel(runnerTimes[player.kind]);
					break;

				case 4:
					paintPanel(indexD);
					break;

				case 0:
				{
					int rows = actors.length <= 6 ? actors.length : 6;
					int[] bounds = new int[4];
					sprites[3].getModuleBounds(0, 0, bounds, 0);
					// The panel height is shared evenly among at most 6 rows.
					int itemHeight = bounds[3] / rows;
					int itemWidth = bounds[2];
					// Clipping to the panel hides rows that have been scrolled outside it.
					GameCanvas.setClipRect(GameCanvas.currentGraphics, 45, 47, 229, 148);
					int item = 0;
					for (; item < rows; item++)
					{
						if (item % 2 == 0)
						{
							GameCanvas.fillTileColor(0x80FFFFFF);
							GameCanvas.fillTiled(GameCanvas.currentGraphics, bounds[0] + 48, bounds[1] + 20 + item * itemHeight, itemWidth, itemHeight);
						}
						else
						{
							GameCanvas.fillTileColor(0x99111111);
							GameCanvas.fillTiled(GameCanvas.currentGraphics, bounds[0] + 48, bounds[1] + 20 + item * itemHeight, itemWidth, itemHeight);
						}
					}
					sprites[3].getModuleBounds(0, 1, bounds, 0);
					GameCanvas.fillTileColor(0x99111111);
					GameCanvas.fillTiled(GameCanvas.currentGraphics, bounds[0] + 48, bounds[1] + 20, bounds[2], bounds[3]);
					GameCanvas.setClipRect(GameCanvas.currentGraphics, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
					sprites[3].drawFrame(GameCanvas.currentGraphics, 0, 48, 20, 0, 0, 0);
					switch (subState)
					{
						case 1:
						case 0:
						{
							boolean blinkOff = (!isBlinkVisible() && subState == 0);
							fonts[1].setPalette(1);
							fonts[1].drawText(GameCanvas.currentGraphics, GameCanvas.getStringAt(54), GameConfig.screenWidth >> 1, 23, 17, true);
							GameCanvas.setClipRect(GameCanvas.currentGraphics, 45, 47, 229, 148);
							for (int row = 0; row < rows; row++)
							{
								Actor actor = actors[row];
								int place = row + 1;
								// If the player is ranked below the rows shown, the last row shows
								// the player with their real placing instead.
								if (row == rows - 1 && player.place >= rows)
								{
									actor = player;
									place = player.place + 1;
								}
								int rowY = 55 + row * ROW_HEIGHT;
								int icon = actor.carId;
								// A row with controlType 0 swaps to frame 3 and its carId icon
								// while the blink is off, so that row flashes.
								if (actor.state != 0 || !blinkOff)
								{
									fonts[0].setPalette(0);
									fonts[0].drawText(GameCanvas.currentGraphics, place + "", 51, rowY + ITEM_PAD + scrollOffset, 20, true);
								}
								else
								{
									icon = actor.racerIndex;
									fonts[0].setPalette(3);
									fonts[0].drawText(GameCanvas.currentGraphics, place + "", 51, rowY + ITEM_PAD + scrollOffset, 20, true);
								}
								sprites[58].drawFrame(GameCanvas.currentGraphics, icon, 83, rowY - 8 + scrollOffset, 0, 0, 0);
								formatTime(runnerTimes[actor.kind], true, true, false);
								fonts[0].drawText(GameCanvas.currentGraphics, textBuffer.toString(), 128, rowY + ITEM_PAD + scrollOffset, 20, true);
								// Rows are drawn only up to visibleCursor, which produces the
								// one-by-one reveal from the update step.
								if (visibleCursor == row)
								{
									break;
								}
							}
							GameCanvas.setClipRect(GameCanvas.currentGraphics, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
							break;
						}

						case 2:
						case 3:
						{
							boolean blinkOff = (!isBlinkVisible() && subState == 3);
							fonts[1].setPalette(1);
							fonts[1].drawText(GameCanvas.currentGraphics, GameCanvas.getStringAt(63), GameConfig.screenWidth >> 1, 23, 17, true);
							GameCanvas.setClipRect(GameCanvas.currentGraphics, 45, 47, 229, 148);

							for (int row = 0; row < rows; row++)
							{
								Actor actor = actors[row];
								int place = row + 1;
								if (row == rows - 1 && player.place >= rows)
								{
									actor = player;
									place = player.place + 1;
								}
								int rowY = 55 + row * ROW_HEIGHT;
								int icon = actor.carId;
								if (actor.state != 0 || !blinkOff)
								{
									fonts[0].setPalette(0);
									fonts[0].drawText(GameCanvas.currentGraphics, place + "", 51, rowY + ITEM_PAD + scrollOffset, 20, true);
								}
								else
								{
									icon = actor.racerIndex;
									fonts[0].setPalette(3);
									fonts[0].drawText(GameCanvas.currentGraphics, place + "", 51, rowY + ITEM_PAD + scrollOffset, 20, true);
								}
								sprites[58].drawFrame(GameCanvas.currentGraphics, icon, 83, rowY - 8 + scrollOffset, 0, 0, 0);
								// Drawing subStates 2 and 3 records each slot's row y here. Case 4
								// then slides each actor's bar from the y of its old rank toward
								// the y of its new ranking slot, so this draw has to run before
								// case 4 animates.
								rowTargetY[row] = rowY;
								rowShownY[row] = rowY;
								fonts[0].drawText(GameCanvas.currentGraphics, new StringBuffer().append(shownCupPoints[actor.racerIndex]).append("").toString(), 233, rowY + ITEM_PAD + scrollOffset, 24, true);
								fonts[2].setPalette(0);
								// String 64 is used for values above 1, and string 65 for 0 or 1.
								if (shownCupPoints[actor.racerIndex] > 1)
								{
									fonts[2].drawText(GameCanvas.currentGraphics, GameCanvas.getStringAt(64), 155, rowY + ITEM_PAD + ITEM_TEXT_OFFSET + scrollOffset, 20, true);
								}
								else
								{
									fonts[2].drawText(GameCanvas.currentGraphics, GameCanvas.getStringAt(65), 155, rowY + ITEM_PAD + ITEM_TEXT_OFFSET + scrollOffset, 20, true);
								}
							}
							GameCanvas.setClipRect(GameCanvas.currentGraphics, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
							break;
						}

						case 4:
						{
							fonts[1].setPalette(1);
							fonts[1].drawText(GameCanvas.currentGraphics, GameCanvas.getStringAt(63), GameConfig.screenWidth >> 1, 23, 17, true);
							GameCanvas.setClipRect(GameCanvas.currentGraphics, 45, 47, 229, 148);
							// Rows are drawn from the bottom up, so higher-ranked rows are painted
							// over lower ones when their bars cross.
							for (int row = rows - 1; row >= 0; row--)
							{
								int place = row + 1;
								Actor ranked = findRacerByKey(cupOrder[row]);
								int barY = rowShownY[ranked.place];
								int icon = ranked.carId;
								if (ranked.state != 0 || isBlinkVisible())
								{
									fonts[0].setPalette(0);
									fonts[0].drawText(GameCanvas.currentGraphics, place + "", 51, barY + ITEM_PAD + scrollOffset, 20, true);
								}
								else
								{
									icon = ranked.racerIndex;
									fonts[0].setPalette(3);
									fonts[0].drawText(GameCanvas.currentGraphics, place + "", 51, barY + ITEM_PAD + scrollOffset, 20, true);
								}
								sprites[58].drawFrame(GameCanvas.currentGraphics, icon, 83, barY - 8 + scrollOffset, 0, 0, 0);
								fonts[0].drawText(GameCanvas.currentGraphics, new StringBuffer().append(shownCupPoints[cupOrder[row]]).append("").toString(), 233, barY + ITEM_PAD + scrollOffset, 24, true);
								fonts[2].setPalette(0);
								if (shownCupPoints[cupOrder[row]] > 1)
								{
									fonts[2].drawText(GameCanvas.currentGraphics, GameCanvas.getStringAt(64), 155, barY + ITEM_PAD + ITEM_TEXT_OFFSET + scrollOffset, 20, true);
								}
								else
								{
									fonts[2].drawText(GameCanvas.currentGraphics, GameCanvas.getStringAt(65), 155, barY + ITEM_PAD + ITEM_TEXT_OFFSET + scrollOffset, 20, true);
								}
							}
							GameCanvas.setClipRect(GameCanvas.currentGraphics, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
							break;
						}
					}
					// The up arrow shows while the list is scrolled down. The down arrow shows
					// while more than 74 px of scroll remain.
					if (scrollOffset < 0)
					{
						GameCanvas.currentGraphics.setColor(0x00FF0000);
						GameCanvas.currentGraphics.fillTriangle(259, 57, 269, 57, 264, 49);
					}
					if (scrollOffset + 74 > 0)
					{
						GameCanvas.currentGraphics.setColor(0x00FF0000);
						GameCanvas.currentGraphics.fillTriangle(259, 185, 269, 185, 264, 193);
					}
					if (isBlinkVisible() && allDone)
					{
						fonts[2].setPalette(0);
						fonts[2].drawText(GameCanvas.currentGraphics, GameCanvas.getStringAt(50), (GameConfig.screenWidth) >> 1, GameConfig.screenHeight - 10, 3, true);
					}
					break;
				}

				case 5:
					drawDialog();
					break;
			}
		}
	}


   static int mode;

   private static boolean objectExists;

   private static String text;

   static int[] effectRecords;

   private static boolean redrawBg;

   static int trackHalfWidth;

   static int laneWidth;

   static byte[] segmentFlags;

   static int[] frameIndices;

   private static boolean menuFlag;

   /**
    * Phase 0 sets up, phase 1 reads a released key, phase 2 paints. The paint runs only after
    * setup or a canvas repaint, so an unchanged screen is not redrawn every frame.
    */
   private static void runInfoScreen(int phase) {
      if (phase == 0) {
         setSoftKeys(0, -1);
         redrawBg = true;
      }

      if (phase == 1 && GameCanvas.findReleasedKey() == 18) {
         pushHistory(46);
      }

      if (phase == 2 && (redrawBg | GameCanvas.shownAgain)) {
         redrawBg = false;
         GameCanvas.currentGraphics.setColor(0);
         GameCanvas.currentGraphics.fillRect(0, 0, clipWidth, clipHeight);
         String message = GameCanvas.getStringAt(186);
         fonts[2].setPalette(1);
         short[] lines = fonts[2].wrapText(message, 281);
         fonts[2].drawWrappedText(GameCanvas.currentGraphics, message, lines, CENTER_X, footerY, 0, -1, 3, -1);
      }
   }

   // Nothing of the game is left running when the loader starts, so there is nothing to finish
   private static void finishRun() {
   }

   /**
    * Phase 3 adds the same five text ids again with other second arguments; phases 4 and 5 show
    * and hide the loader.
    */
   private static void setupMainMenu(int phase) {
      if (phase == 0) {
         restartMusic();
         setSoftKeys(-1, -1);
         GameCanvas.mapKey(false, 116, 1);
         GameCanvas.mapKey(false, 102, 3);
         GameCanvas.mapKey(false, 104, 4);
         GameCanvas.mapKey(false, 98, 2);
         GameCanvas.mapKey(false, 103, 5);
         menuFlag = false;
         finishRun();
         Loader.startLoad(GameCanvas.getStringAt(149), 0);
      }

      if (phase == 3) {
         GameCanvas.mapKey(false, 116, 8);
         GameCanvas.mapKey(false, 102, 10);
         GameCanvas.mapKey(false, 104, 12);
         GameCanvas.mapKey(false, 98, 14);
         GameCanvas.mapKey(false, 103, 11);
      }

      if (phase == 1 && Loader.isAvailable(keyToAction(GameCanvas.findReleasedKey()))) {
         goToState(6);
      }

      // Any error from painting is caught here, so it never leaves this method.
      if (phase == 2) {
         try {
            Loader.paint(GameCanvas.currentGraphics);
         } catch (Throwable e) {
         }
      }

      if (phase == 4) {
         Loader.setHidden(false);
      }

      if (phase == 5) {
         Loader.setHidden(true);
      }
   }

   /**
    * Keys 5 and 18 map to the same action; unlisted keys give 0.
    */
   private static int keyToAction(int k) {
      switch (k) {
         case 1:
            return 21;
         case 2:
            return 32;
         case 3:
            return 23;
         case 4:
            return 24;
         case 5:
         case 18:
            return 25;
         case 19:
            return 26;
         default:
            return 0;
      }
   }

   /**
    * Same phase layout as the main menu, but phase 0 resets the loader instead of finishing the
    * run.
    */
   private static void setupOptionsMenu(int phase) {
      if (phase == 0) {
         restartMusic();
         setSoftKeys(-1, -1);
         GameCanvas.mapKey(false, 50, 1);
         GameCanvas.mapKey(false, 52, 3);
         GameCanvas.mapKey(false, 54, 4);
         GameCanvas.mapKey(false, 56, 2);
         GameCanvas.mapKey(false, 53, 5);
         Loader.reset();
      }

      if (phase == 3) {
         GameCanvas.mapKey(false, 50, 8);
         GameCanvas.mapKey(false, 52, 10);
         GameCanvas.mapKey(false, 54, 12);
         GameCanvas.mapKey(false, 56, 14);
         GameCanvas.mapKey(false, 53, 11);
      }

      if (phase == 1 && Loader.isAvailable(keyToAction(GameCanvas.findReleasedKey()))) {
         goToState(6);
      }

      if (phase == 2) {
         try {
            Loader.paint(GameCanvas.currentGraphics);
         } catch (Throwable e) {
         }
      }

      if (phase == 4) {
         Loader.setHidden(false);
      }

      if (phase == 5) {
         Loader.setHidden(true);
      }
   }

   /**
    * Appends a four-int record to effectRecords: packed header, x, y, z.
    */
   static void addSprite(int spriteId, int data, int x, int y, int z) {
      if (effectRecords == null) {
         effectRecords = new int[4];
      } else {
         effectRecords = growArray(effectRecords, 4);
      }

      // slot is the index of the record's first int. The claimed timer keeps it as its tag to find
      // the record again.
      int slot = effectRecords.length - 4;
      int tableIdx;
      // Ids 2 to 5 claim an idle skill timer; any other id stores timer index 0.
      switch (spriteId) {
         case 2:
            tableIdx = SkillManager.findIdleTimer();
            SkillManager.timers[tableIdx].start(32, 0, 4200, 1);
            SkillManager.timers[tableIdx].tag = slot;
            break;
         case 3:
            tableIdx = SkillManager.findIdleTimer();
            SkillManager.timers[tableIdx].start(32, 0, 4200, 1);
            SkillManager.timers[tableIdx].tag = slot;
            break;
         case 4:
            tableIdx = SkillManager.findIdleTimer();
            SkillManager.timers[tableIdx].start(30, 8, 4200, 1);
            SkillManager.timers[tableIdx].tag = slot;
            break;
         case 5:
            tableIdx = SkillManager.findIdleTimer();
            SkillManager.timers[tableIdx].start(27, 0, 4200, 1);
            SkillManager.timers[tableIdx].tag = slot;
            break;
         default:
            tableIdx = 0;
            break;
      }

      // Packed as: sprite id (8 bits), timer index (8 bits), data (16 bits)
      effectRecords[slot] = (spriteId & 255) << 24 | (tableIdx & 255) << 16 | data & '\uffff';
      effectRecords[slot + 1] = x;
      effectRecords[slot + 2] = y;
      effectRecords[slot + 3] = z;
   }

   /**
    * Returns a copy lengthened by len, with the new tail set to -1. A null old gives len entries,
    * all -1. For example, growing {7, 8} by 4 gives {7, 8, -1, -1, -1, -1}.
    */
   static int[] growArray(int[] old, int len) {
      int[] grown;
      if (old == null) {
         grown = new int[len];
      } else {
         // A negative len shortens the copy, never below zero length, and no entries are set to
         // -1.
         grown = new int[Math.max(0, old.length + len)];
         int count = Math.min(grown.length, old.length);

         try {
            GameCanvas.copyArray(old, 0, grown, 0, count);
         } catch (Exception e) {
         }
      }

      for (int k = grown.length - 1; k >= grown.length - len; k--) {
         grown[k] = -1;
      }

      return grown;
   }

   // Sets the last entry, which growArray has just added as -1.
   static void setLastElement(int[] values, int v) {
      values[values.length - 1] = v;
   }

   /**
    * Returns a copy without the four ints from index start. Returns null if old is null,
    * shorter than four, or start lies outside it.
    */
   static int[] removeQuad(int[] old, int start, int reserved) {
      if (old != null && start >= 0 && start < old.length && 4 <= old.length) {
         int[] shrunk = new int[Math.max(0, old.length - 4)];
         for (int k = 0; k < start; k++) {
            shrunk[k] = old[k];
         }

         for (int k = start + 4; k < old.length; k++) {
            shrunk[k - 4] = old[k];
         }

         return shrunk;
      }
      return null;
   }

   /**
    * Puts v before the first element smaller than it and shifts the rest right. The length stays
    * the same, so the last element drops off: {9, 5, 2} with 6 becomes {9, 6, 5}. A v that is
    * larger than none of them is dropped.
    */
   static void insertSorted(int[] values, int v) {
      int pos = values.length;

      for (int k = 0; k < values.length; k++) {
         if (v > values[k]) {
            pos = k;
            break;
         }
      }

      for (int k = values.length - 1; k > pos; k--) {
         values[k] = values[k - 1];
      }

      if (pos < values.length) {
         values[pos] = v;
      }
   }

   /**
    * Bit 0 of segmentFlags[y] moves the left edge inward by laneWidth. With trackHalfWidth 10 and
    * laneWidth 3, a set bit gives -7 and a clear one -10.
    */
   static int leftEdge(int y) {
      int bit = segmentFlags[y] & 1;
      return -trackHalfWidth + bit * laneWidth;
   }

   /**
    * Bit 1 moves the right edge inward the same way: 7 when set, 10 when clear.
    */
   static int rightEdge(int y) {
      int bit = segmentFlags[y] >> 1 & 1;
      return trackHalfWidth - bit * laneWidth;
   }

   // Draws a textured trapezoid from row top to row bottom, whose left edge runs from topLeft to
   // bottomLeft and right edge from topRight to bottomRight, building each row in the line buffer
   // before blitting it.
   private static void drawTexturedSpan(int[] texture, int top, int bottom, int topLeft, int topRight,
         int bottomLeft, int bottomRight, int unusedV, int unusedX, int unusedY) {
      // Needs a non-empty row range, and each edge pair must have its left end at or before its
      // right end; otherwise nothing is drawn.
      if (top < bottom && topLeft <= topRight && bottomLeft <= bottomRight) {
         int screenW = GameConfig.screenWidth;
         int screenH = GameConfig.screenHeight;
         // A shape wholly above or below the screen draws nothing.
         if (bottom > 0 && top < screenH) {
            int texW = imageWidth;
            int texH = imageHeight;
            if (topLeft <= topRight && bottomLeft <= bottomRight) {
               int rows;
               int span = rows = bottom - top;
               int texEnd;
               // The texture row advances by vStep per screen row in fixed point, so a
               // 14-texel-tall image spread over 28 rows steps half a texel per row.
               int vStep = (texEnd = texH << GameConfig.fixedShift) / span;
               int vPos = 0;
               int leftDelta = bottomLeft - topLeft;
               int rightDelta = bottomRight - topRight;
               int leftStep = (leftDelta << GameConfig.fixedShift) / span;
               int rightStep = (rightDelta << GameConfig.fixedShift) / span;
               int leftPos = topLeft << GameConfig.fixedShift;
               int rightPos = topRight << GameConfig.fixedShift;
               // Rows above the screen are skipped by advancing both edges and the texture row by
               // the same count, so the visible part keeps the slopes of the whole shape.
               if (top < 0) {
                  int skip = 0 - top;
                  if ((rows = span - skip) <= 0) {
                     return;
                  }
                  // If skipping the hidden rows carries the texture past its last row, nothing is
                  // left to draw.
                  if ((vPos = 0 + vStep * skip) < 0 || vPos >= texEnd) {
                     return;
                  }
                  leftPos += leftStep * skip;
                  rightPos += rightStep * skip;
                  topLeft = GameCanvas.roundFixed(leftPos);
                  topRight = GameCanvas.roundFixed(rightPos);
                  top = 0;
               }
               int texRow;
               if ((texRow = GameCanvas.roundFixed(vPos)) >= 0 && texRow < texH) {
                  // Rows below the screen only shorten the row count. The bottom ends of both
                  // edges are pulled back along their slopes, so minX and maxX bound only the
                  // visible rows.
                  if (bottom > screenH) {
                     int cut = bottom - screenH;
                     if ((rows -= cut) <= 0) {
                        return;
                     }
                     bottomLeft = GameCanvas.roundFixed((bottomLeft << GameConfig.fixedShift) - leftStep * cut);
                     bottomRight = GameCanvas.roundFixed((bottomRight << GameConfig.fixedShift) - rightStep * cut);
                     bottom = screenH;
                  }
                  int minX = topLeft <= bottomLeft ? topLeft : bottomLeft;
                  int maxX = topRight >= bottomRight ? topRight : bottomRight;
                  if (minX < screenW && maxX > 0) {
                     if (minX < 0) {
                        minX = 0;
                     }
                     if (maxX > screenW) {
                        maxX = screenW;
                     }
                     int width;
                     if ((width = maxX - minX) <= 0) {
                        return;
                     }
                     int left = GameCanvas.roundFixed(leftPos);
                     int right = GameCanvas.roundFixed(rightPos);
                     int offset = 0;
                     int[] buffer = frameIndices;
                     // If the left edge ends at or past maxX, or the right edge ends at or before
                     // minX, the shape leaves the box for good, so the remaining rows are dropped
                     // from the blit instead of drawn.
                     int endsLeft = bottomRight <= minX ? 1 : 0;
                     int endsRight = bottomLeft >= maxX ? 1 : 0;
                     // Below two thirds of a texel per pixel the texture is magnified, and the
                     // loop that caches the current colour is used.
                     int magnifyLimit = (GameCanvas.fixedScale << 1) / 3;
                     // Each row takes exactly width entries of frameIndices starting at offset,
                     // matching the scan length drawRgb reads with.
                     for (int row = top; row < bottom; row++) {
                        if (left >= maxX) {
                           if (endsRight != 0) {
                              rows -= bottom - row;
                              break;
                           }
                        } else if (right <= minX) {
                           if (endsLeft != 0) {
                              rows -= bottom - row;
                              break;
                           }
                        } else if (left < right) {
                           int uPos = 0;
                           int out = offset;
                           int texIdx = texRow * texW;
                           int uStep;
                           int magnified = (uStep = (texW << GameConfig.fixedShift) / (right - left)) < magnifyLimit ? 1 : 0;
                           // A left end clipped by the box skips the texels it would have covered.
                           // A left end inside the box pads the gap with blank pixels from lineBuffer.
                           // The gap is always shorter than width, so it fits in lineBuffer.
                           if (left != minX) {
                              if (left < minX) {
                                 uPos = 0 + uStep * (minX - left);
                                 left = minX;
                              } else {
                                 int gap = left - minX;
                                 out += gap;
                                 System.arraycopy(lineBuffer, 0, buffer, offset, gap);
                              }
                           }
                           // The right end is clipped to the box or padded with blanks up to maxX,
                           // so every row fills all width entries.
                           if (right != maxX) {
                              if (right > maxX) {
                                 right = maxX;
                              } else {
                                 System.arraycopy(lineBuffer, 0, buffer, offset + right - minX, maxX - right);
                              }
                           }
                           if (magnified != 0) {
                              // Texels repeat across several pixels, so cache the current one
                              int lastU = 0;
                              int color = texture[texIdx];
                              for (; left < right; left++) {
                                 int u = uPos >> GameConfig.fixedShift;
                                 if (lastU != u) {
                                    texIdx += u - lastU;
                                    color = texture[texIdx];
                                    lastU = u;
                                 }
                                 buffer[out] = color;
                                 out++;
                                 uPos += uStep;
                              }
                           } else {
                              for (; left < right; left++) {
                                 buffer[out] = texture[texIdx + (uPos >> GameConfig.fixedShift)];
                                 out++;
                                 uPos += uStep;
                              }
                           }
                        }
                        offset += width;
                        leftPos += leftStep;
                        rightPos += rightStep;
                        vPos += vStep;
                        left = leftPos >> GameConfig.fixedShift;
                        right = rightPos >> GameConfig.fixedShift;
                        texRow = vPos >> GameConfig.fixedShift;
                     }
                     // rows can reach zero when the shape leaves the box early; then nothing is
                     // blitted.
                     if (rows > 0) {
                        GameCanvas.drawRgb(GameCanvas.currentGraphics, buffer, 0, width, minX, top, width, rows,
                              true, true, 0);
                     }
                     return;
                  }
                  return;
               }
               return;
            }
            return;
         }
         return;
      }
   }

   static int tickCount;
   private static String appVersion;
   private static boolean vibrationOn;
   // Ten speed lines: angle and length offset each, set by randomizeSpeedLines
   private static int[][] speedLines = new int[10][2];
   private static int historyCount;
   private static int[][] racerTable;
   private static int[][][] racerTemplates;
   private static int[] activeIds;
   private static short[][] slotLayout;
   private static short[] rowOffsets;
   private static short[] rowStarts;
   private static short[] rowEnds;
   private static int[] takenRacers;
   private static int takenCount;
   static final int cellHeight = 0;
   static final int cellWidth = 0;
   static int focalLength;
   static int horizonY;
   static byte laneCount;
   static int[] gridX;
   static int[] gridY;
   private static int[] orderKeys;
   static int[] pointX;
   static int[] pointY;
   static int[] dys;
   static int[] pointZ;
   // Per slot, the change of depth, x and height over one segment (pointY, pointX, pointZ of the
   // next slot minus this one), for placing an actor by its distance into the segment.
   static int[] camDepthScale;
   static int[] camXScale;
   static int[] camYScale;
   // Per slot, the track direction at that slot, compared with the camera yaw.
   static int[] trackOffsets;
   private static short[] bucketCounts;
   private static Actor[][] sortedBuckets;
   private static int bgSpriteA;
   private static int bgIndex;
   private static int altUnit;
   private static int playerSkin;
   private static int horizonBase;
   private static int gridWidth2;
   private static int gridHeight;

   static int nextIndex(int segment) {
      ++segment;
      // Indices wrap around the track: with trackLength 10, 9 goes to 0.
      if (segment >= trackLength) {
         segment = 0;
      }

      return segment;
   }

   static int previousIndex(int segment) {
      --segment;
      // With trackLength 10, 0 goes to 9.
      if (segment < 0) {
         segment = trackLength - 1;
      }

      return segment;
   }

   /**
    * The column argument is ignored here and in the three getters below.
    */
   static int firstZoneEnd(int col) {
      return gridY[1];
   }

   static int firstZoneStart(int col) {
      return gridY[0];
   }

   static int secondZoneEnd(int col) {
      return gridX[3];
   }

   static int secondZoneStart(int col) {
      return gridX[2];
   }

   private static void enqueue(Actor actor, boolean front) {
      // Cleared first so an inactive actor, or one with no matching key, is left marked as off the
      // track.
      actor.trackIndex = -1;
      if (!actor.active) {
         return;
      }

      // A true flag searches keys 0 to 19 and a false flag searches keys 21 to 40, so key 20 is
      // never matched.
      int firstKey = front ? 0 : 21;
      int slot = -1;

      int pos;
      for(pos = firstKey; pos < firstKey + 20; ++pos) {
         if (actor.trackSegment == orderKeys[pos]) {
            slot = pos;
            break;
         }
      }

      if (slot < 0) {
         return;
      } else {
         actor.trackIndex = slot;
         // The last slot of the 20-key window takes an actor only while its segmentProgress is below
         // cameraZ. In every other slot only computeProjection decides.
         if ((slot < firstKey + 20 - 1 || slot == firstKey + 20 - 1 && actor.segmentProgress < cameraZ) && actor.computeProjection(slot)) {
            short count = bucketCounts[slot];
            Actor[] bucket = sortedBuckets[slot];
            pos = 0;
            // A full bucket drops the actor silently, but trackIndex stays set to the matched
            // slot.
            if (count < bucket.length) {
               // keep the bucket sorted by descending segmentProgress
               while(pos < count && bucket[pos].segmentProgress >= actor.segmentProgress) {
                  ++pos;
               }

               for(int k = count; k > pos; --k) {
                  bucket[k] = bucket[k - 1];
               }

               bucket[pos] = actor;
               ++bucketCounts[slot];
            }
         }

      }
   }

   private static void moveOrigin(int x, int y) {
      // Applies only the change in offset, so horizonBase and menuY always hold the total
      // translation.
      int dx = x - horizonBase;
      int dy = y - menuY;
      GameCanvas.currentGraphics.translate(dx, dy);
      horizonBase = x;
      menuY = y;
   }

   private static void drawOffset(int x, int y, int width, int height) {
      // The stored translation is subtracted so the clip lands in untranslated screen coordinates.
      int left = 0 - horizonBase;
      int top = y - menuY;
      GameCanvas.setClipRect(GameCanvas.currentGraphics, left, top, width, height);
   }

   private static void fillClipped(int x, int y, int width, int height) {
      int clipLeft = GameCanvas.getClipLeft(GameCanvas.currentGraphics);
      int clipRight = clipLeft + GameCanvas.getClipWidth(GameCanvas.currentGraphics);
      int clipTop = GameCanvas.getClipTop(GameCanvas.currentGraphics);
      int clipBottom = clipTop + GameCanvas.getClipHeight(GameCanvas.currentGraphics);
      // Nothing is drawn unless the rectangle overlaps the clip. With a clip spanning x 0 to 240,
      // a rectangle at x -10 of width 30 is trimmed to x 0, width 20.
      if (x < clipRight && x + width >= clipLeft && y < clipBottom && y + height >= clipTop) {
         if (x < clipLeft) {
            width -= clipLeft - x;
            x = clipLeft;
         }

         if (x + width >= clipRight) {
            width -= x + width - clipRight;
         }

         if (y < clipTop) {
            height -= clipTop - y;
            y = clipTop;
         }

         if (y + height >= clipBottom) {
            height -= y + height - clipBottom;
         }

         GameCanvas.fillRect(GameCanvas.currentGraphics, x, y, width, height);
      }
   }

   // Blends two RGB colours channel by channel; weight is the weight of first out of 256.
   private static int blendColor(int first, int second, int weight) {
      int mask = 16711680;
      int result = -16777216;
      if (weight <= 0) {
         return second;
      } else if (weight >= 256) {
         return first;
      } else {
         int inverse = 256 - weight;

         // The mask steps from red to green to blue and the loop ends once it shifts down to zero.
         for(; mask > 0; mask >>= 8) {
            // The red product can pass the int range, but only bits 24 to 31 of the sum survive
            // the shift and mask, and those stay right after wraparound. Mixing 0xFF0000 with
            // 0x0000FF at weight 128 gives 0xFF7F007F, with the top byte always set from the
            // starting value.
            result |= (first & mask) * weight + (second & mask) * inverse >> 8 & mask;
         }

         return result;
      }
   }

   private static void drawSpeedLines() {
      // Drawn only while the boost timer runs. The clip is inset by one pixel on each side.
      if (player.boostTimer > 0) {
         int width = viewWidth - 2;
         int height = viewHeight - 2;
         GameCanvas.clipRect(GameCanvas.currentGraphics, 1 - horizonBase, 1 - menuY, width, height);

         for(int line = 0; line < 10; ++line) {
            boolean odd;
            odd = line % 2 == 1;
            // Odd-numbered lines show only while the player drifts.
            if (!odd || player.driftSide != 0) {
               int angle = speedLines[line][0];
               int dirX = GameCanvas.cos(angle - GameCanvas.angleQuarter) << 4;
               int dirY = GameCanvas.cos(speedLines[line][0]) << 4;
               // A second value of 0 to 50 gives an outer distance of 6 to 11.
               int reach = (60 + speedLines[line][1]) / 10;
               if (speedLines[line][0] >= 624 && speedLines[line][0] <= 1416) {
                  GameCanvas.currentGraphics.setColor(player.driftSide != 0 && odd ? 16740864 : 13683912);
               } else {
                  GameCanvas.currentGraphics.setColor(player.driftSide != 0 && odd ? 16733184 : 16777215);
               }

               GameCanvas.drawLine(120 + GameCanvas.roundFixed(dirX * 20), 170 + GameCanvas.roundFixed(dirY * 20), 120 - historyCount + GameCanvas.roundFixed(dirX * reach), 170 + GameCanvas.roundFixed(dirY * reach));
            }
         }

         // Restores a full-screen clip for whatever draws next.
         drawOffset(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
      }

   }

   private static void randomizeSpeedLines() {
      for(int line = 0; line < 10; ++line) {
         // Each line gets a random angle over a full turn and a random length offset of 0 to 50.
         speedLines[line][0] = GameCanvas.randomRange(0, GameCanvas.angleSteps);
         speedLines[line][1] = GameCanvas.randomRange(0, 50);
      }

   }

   private static void drawLapLine(int row, int slot, int color) {
      int halfLanes = laneCount >> 1;
      int leftInset = segmentFlags[slot] & 1;
      int rightInset = segmentFlags[slot] >> 1 & 1;
      // Lane width: trackHalfWidth 40 with laneCount 4 gives 20. A laneCount of zero would divide by
      // zero here.
      int laneWidth = (trackHalfWidth << 1) / laneCount;
      // Bits 0 and 1 of the segment flags pull the left and right edges in by one lane each.
      int left = pointX[slot] + (halfLanes - leftInset) * -laneWidth;
      int right = pointX[slot] + (halfLanes - rightInset) * laneWidth;
      // The row lies row eighths into the slot's segment (camDepthScale: depth per 1024th).
      int nearZ = GameCanvas.roundFixed((camDepthScale[slot] << 7) * row) + pointY[slot];
      // A depth of zero is bumped to 1 so the projection divide below can't fail.
      if (nearZ == 0) {
         nearZ = 1;
      }

      // projection scale of the near edge
      int nearScale = (focalLength << GameConfig.fixedShift) / nearZ;
      int nearLeft = CENTER_X + GameCanvas.roundFixed(left * nearScale);
      int nearRight = CENTER_X + GameCanvas.roundFixed(right * nearScale);
      int nearY = horizonY - GameCanvas.roundFixed(pointZ[slot] * nearScale);
      int farZ = GameCanvas.roundFixed((camDepthScale[slot] << 7) * (row + 1)) + pointY[slot];
      if (farZ == 0) {
         farZ = 1;
      }

      // projection scale of the far edge
      int farScale = (focalLength << GameConfig.fixedShift) / farZ;
      int farLeft = CENTER_X + GameCanvas.roundFixed(left * farScale);
      int farRight = CENTER_X + GameCanvas.roundFixed(right * farScale);
      int farY = horizonY - GameCanvas.roundFixed(pointZ[slot] * farScale);
      GameCanvas.currentGraphics.setColor(color);
      // The two triangles together fill the quad between the near and far edges.
      clipAndFillTriangle(nearLeft, nearY, farLeft, farY, farRight, farY);
      clipAndFillTriangle(nearLeft, nearY, farRight, farY, nearRight, nearY);
      GameCanvas.currentGraphics.setColor(16711680);

      while(left <= pointX[slot]) {
         right -= laneWidth >> 1;
         // Odd rows shift the stripe by half a lane, so stripes alternate from row to row.
         int stripeShift = (row & 1) == 0 ? 0 : laneWidth >> 1;
         if ((pointX[slot] - left) % laneWidth == stripeShift) {
            int nearX0 = CENTER_X + GameCanvas.roundFixed(left * nearScale);
            int nearX1 = CENTER_X + GameCanvas.roundFixed((left + (laneWidth >> 1)) * nearScale);
            int farX0 = CENTER_X + GameCanvas.roundFixed(left * farScale);
            int farX1 = CENTER_X + GameCanvas.roundFixed((left + (laneWidth >> 1)) * farScale);
            clipAndFillTriangle(nearX0, nearY, farX0, farY, farX1, farY);
            clipAndFillTriangle(nearX0, nearY, farX1, farY, nearX1, nearY);
            nearX0 = CENTER_X + GameCanvas.roundFixed(right * nearScale);
            nearX1 = CENTER_X + GameCanvas.roundFixed((right - (laneWidth >> 1)) * nearScale);
            farX0 = CENTER_X + GameCanvas.roundFixed(right * farScale);
            farX1 = CENTER_X + GameCanvas.roundFixed((right - (laneWidth >> 1)) * farScale);
            clipAndFillTriangle(nearX0, nearY, farX0, farY, farX1, farY);
            clipAndFillTriangle(nearX0, nearY, farX1, farY, nearX1, nearY);
         }

         // Walks inward from the left edge in half-lane steps while the right edge moves inward by
         // the same step.
         left += laneWidth >> 1;
      }

   }

   private static void loadRacerTable() {
      // racerTable is set before reading. A read that throws leaves a partly filled table, the
      // exception is swallowed and no reload is tried.
      if (racerTable == null) {
         int count = totalSlots();
         racerTable = new int[count][24];
         racerTemplates = new int[count][2][];

         try {
            GameCanvas.openResource("/3");

            for(int slot = 0; slot < count; ++slot) {
               GameCanvas.seekChunk(slot);
               racerTable[slot][1] = GameCanvas.readUnsignedByte() & 255;
               racerTable[slot][2] = GameCanvas.readUnsignedByte() & 255;
               racerTable[slot][3] = GameCanvas.readUnsignedByte() & 255;
               racerTable[slot][4] = GameCanvas.readUnsignedByte() & 255;
               racerTable[slot][5] = GameCanvas.readUnsignedShort();
               racerTable[slot][6] = GameCanvas.readUnsignedShort();
               racerTable[slot][0] = speedScaled(GameCanvas.readUnsignedShort());
               int length = GameCanvas.readUnsignedByte() & 255;
               // Index 0 of each template is always 0, so an array is one longer than its stored
               // count.
               racerTemplates[slot][0] = new int[length + 1];
               racerTemplates[slot][0][0] = 0;

               int i;
               for(i = 0; i < length; ++i) {
                  racerTemplates[slot][0][i + 1] = speedScaled(GameCanvas.readUnsignedShort());
               }

               length = GameCanvas.readUnsignedByte() & 255;
               racerTemplates[slot][1] = new int[length + 1];
               racerTemplates[slot][1][0] = 0;

               for(i = 0; i < length; ++i) {
                  racerTemplates[slot][1][i + 1] = timeLimitScaled(GameCanvas.readUnsignedShort());
               }

               racerTable[slot][7] = GameCanvas.readUnsignedShort() << GameConfig.fixedShift;
               i = GameCanvas.readUnsignedShort();
               byte animBytes = 8;
               racerTable[slot][8] = shiftToScale(i, 8, GameConfig.fixedShift);
               int value = GameCanvas.readUnsignedByte() & 255;
               // Degrees become angleSteps units, so 90 becomes angleSteps / 4.
               racerTable[slot][9] = value * GameCanvas.angleSteps / 360;
               racerTable[slot][10] = GameCanvas.readUnsignedShort();
               value = GameCanvas.readUnsignedByte() & 255;
               racerTable[slot][11] = value;

               // Reads 11 bytes into indices 12 to 22, and index 23 follows.
               for(value = 0; value < animBytes + 3; ++value) {
                  racerTable[slot][value + 12] = GameCanvas.readUnsignedByte() & 255;
               }

               racerTable[slot][23] = (GameCanvas.readUnsignedByte() & 255) * 10;
            }

            GameCanvas.closeStream();
         } catch (Exception e) {
         }
      }
   }

   static final void initSprite(int slot, Actor actor) {
      if (racerTable == null) {
         loadRacerTable();
      }

      // The templates are copied entry by entry, so later changes to an actor leave the shared
      // tables untouched.
      int length = racerTemplates[slot][0].length;
      actor.gearSpeeds = new int[length];

      int i;
      for(i = 0; i < length; ++i) {
         actor.gearSpeeds[i] = racerTemplates[slot][0][i];
      }

      // Ammo is the scaled value plus a tenth of it, so 200 gives 220.
      actor.ammo = actor.getScaledLevelValue() + actor.getScaledLevelValue() / 10;
      length = racerTemplates[slot][1].length;
      actor.weights = new int[length];

      for(i = 0; i < length; ++i) {
         actor.weights[i] = racerTemplates[slot][1][i];
         if (actor.weights[i] == 0) {
            // A zero weight in the data means the 5000 default.
            actor.weights[i] = 5000;
         }
      }

      actor.baseDecel = racerTable[slot][7];
      actor.baseGrip = racerTable[slot][9];
      actor.energy = racerTable[slot][10];
      actor.driftMinSpeed = Labels.defaultDamage;
      length = 12;
      actor.extents = new int[length];

      // Copies indices 12 to 23, so the last frame entry is the byte that was stored times ten.
      for(i = 0; i < length; ++i) {
         actor.extents[i] = racerTable[slot][i + 12];
      }

      actor.reset(0, 0, 0, 0, 0);
   }

   private static int racerSprite(int racer) {
      return racerTable[slotValue(racer, 0)][1];
   }

   private static int racerVariant(int racer) {
      return racerTable[slotValue(racer, 0)][2];
   }

   private static int racerCard(int racer) {
      return racerTable[slotValue(racer, 0)][3];
   }

   private static int racerNameId(int racer) {
      return racerTable[slotValue(racer, 0)][5];
   }

   private static int racerIconOf(int sprite) {
      switch(sprite) {
      case 38:
         return 0;
      case 40:
         return 1;
      case 42:
         return 5;
      case 44:
         return 2;
      case 46:
         return 4;
      case 48:
         return 3;
      default:
         // Unknown codes fall back to 0, the same as 38.
         return 0;
      }
   }

   static Actor findById(int kind) {
      for(int i = 0; i < actors.length; ++i) {
         if (actors[i].kind == kind) {
            return actors[i];
         }
      }

      // The first actor of that kind wins. Null means no match.
      return null;
   }

   private static void allocSprites() {
      int count = trackEvents[eventTrack[0]][eventRow[0]][16];
      if (gameMode == MODE_TUTORIAL) {
         count = 2;
      }

      // Mode 6 always uses two slots. The last slot isn't filled here, and assignSlots also stops
      // one short.
      actors = new Actor[count];

      for(int i = 0; i < actors.length - 1; ++i) {
         actors[i] = new Actor();
      }

   }

   private static void assignSlots() {
      if (takenRacers != null) {
         takenRacers = null;
      }

      takenRacers = new int[10];

      int i;
      for(i = 0; i < takenRacers.length; ++i) {
         takenRacers[i] = -1;
      }

      // Entry 0 holds playerRacer, so that choice is never handed to an actor. A value of -1 marks
      // an unused entry.
      takenRacers[0] = playerRacer;
      takenCount = 1;
      i = 0;

      while(i < actors.length - 1) {
         actors[i].kind = i;

         // retry until an unused slot is picked
         while(true) {
            int remaining = playerRacer;
            int row = 0;
            int foundRow;

            // Finds the row that holds playerRacer by subtracting row sizes. playerRacer must be below
            // the total of groupSizes, or -1 indexes groupSizes next.
            while(true) {
               if (row >= slotColumns.length) {
                  foundRow = -1;
                  break;
               }

               short rowSize = groupSizes[row];
               if (remaining < rowSize) {
                  foundRow = row;
                  break;
               }

               remaining -= rowSize;
               ++row;
            }

            int chosenRow = foundRow;
            short columns = groupSizes[chosenRow];
            int firstSlot = 0;

            // firstSlot is the first index of the chosen row, counted across all earlier rows.
            for(int r = 0; r < chosenRow; ++r) {
               firstSlot += groupSizes[r];
            }

            int candidateCount = 0;
            int[] candidates = new int[columns];
            // With a group filter, only columns whose tile property 8 matches are kept as
            // candidates.
            if (spriteDelay(currentRow[0]) != -1) {
               for(int column = 0; column < columns; ++column) {
                  if (slotValue(column + firstSlot, 8) == spriteDelay(currentRow[0])) {
                     candidates[candidateCount++] = column;
                  }
               }
            } else {
               for(candidateCount = 0; candidateCount < columns; ++candidateCount) {
                  candidates[candidateCount] = candidateCount;
               }
            }

            int choice = candidates[GameCanvas.randomRange(0, candidateCount)];
            boolean taken = false;

            for(int k = 0; k < takenRacers.length; ++k) {
               if (takenRacers[k] == choice) {
                  taken = true;
                  break;
               }
            }

            int picked = -1;
            if (!taken) {
               picked = choice;
               takenRacers[takenCount] = choice;
               ++takenCount;
            }

            int racer = picked;
            actors[i].carId = racer;
            if (actors[i].carId != -1) {
               actors[i].group = racerSprite(racer);
               actors[i].scoreThree = racerVariant(racer);
               actors[i].label = GameCanvas.getStringAt(racerNameId(racer));
               actors[i].racerIndex = racerIconOf(actors[i].group);
               actors[i].activate(i);
               // Mode 6 still sets each actor up fully but leaves it inactive.
               if (gameMode == MODE_TUTORIAL) {
                  actors[i].active = false;
               }

               ++i;
               break;
            }
         }
      }
   }

   private static void initPlayerSprites() {
      player.scoreFour = 0;
      sprites[playerSkin].selectAnimation(0);
      sprites[playerSkin].setRange(0, 1, 127);
      player.attackPhaseLength = sprites[playerSkin].animationLength(3);
      player.attackLoopLength = 1;

      int frame;
      for(frame = 0; frame < 10; ++frame) {
         Effects.preloadScaled(playerSkin, frame, 4);
      }

      Effects.loadSequence(playerSkin, 4, 4);

      for(frame = 43; frame <= 48; ++frame) {
         Effects.preloadScaled(playerSkin, frame, 4);
      }

      Effects.preloadScaled(playerSkin, 23, 4);
      Effects.loadSequence(playerSkin, 2, 4);
      Effects.loadSequence(playerSkin, 5, 4);
      Actor.spriteSheet = sprites[playerSkin];
      // These are statics shared by every Actor, so they hold for all actors at once.
      Actor.popupSprites = sprites[49];
      Actor.animFrameMax = sprites[playerSkin].animationLength(2);
      Actor.bigEffectSprites = sprites[54];
      Actor.aimLayer = new ActionTimer(playerSkin, 2, Labels.crashLayerPeriod, 1, false);
      Renderer.loadFrames(50, 0, 4);
      Actor.cursorLayer = new TimedSprite(50, 0, Labels.crashLayerPeriod, 1, false);
   }

   private static void refreshSprites() {
      int i;
      int skin;
      for(i = 0; i < actors.length; ++i) {
         // The player's group is skipped because initPlayerSprites already loaded its frames.
         if ((skin = actors[i].group) != playerSkin) {
            actors[i].scoreFour = 0;
            actors[i].attackPhaseLength = sprites[skin].animationLength(3);
            actors[i].attackLoopLength = 1;
            sprites[actors[i].group].setRange(0, 1, 127);
            // createSprite left the bank on activeIndex's palette; Actor draws rivals in palette 0.
            sprites[skin].setPalette(0);
            Effects.preloadPrescaled(skin, 5, 4, true);
            Effects.preloadPrescaled(skin, 2, 4, true);
            // The blink overlays Actor draws over poses 2 and 5 (frame + 11).
            Effects.preloadPrescaled(skin, 13, 4, true);
            Effects.preloadPrescaled(skin, 16, 4, true);
         }
      }

      for(i = 0; i < totalSlots(); ++i) {
         if ((skin = racerSprite(i)) != playerSkin) {
            releaseSprite(skin);
         }
      }

   }

   private static void resetGroup() {
      int i;
      int frames;
      for(i = 0; i < waypointFrames.length; ++i) {
         frames = sprites[waypointFrames[i]].frameCount();

         for(int frame = 0; frame < frames; ++frame) {
            Effects.preloadScaled(waypointFrames[i], frame, 4);
         }
      }

      for(i = 0; i < waypointFrames.length; ++i) {
         releaseSprite(waypointFrames[i]);
      }

   }

   private static void loadAllSprites() {
      markDirty(playerSkin);
      markDirty(49);
      markDirty(54);
      markDirty(50);
      markDirty(30);
      markDirty(31);
      markDirty(32);
      markDirty(59);
      markDirty(13);
      markDirty(14);
      markDirty(11);
      if (gameMode == MODE_TUTORIAL) {
         markDirty(12);
      }

      markDirty(29);
      markDirty(25);
      // Loaded only if not already present, so an existing copy is kept across reloads.
      if (sprites[24] == null) {
         markDirty(24);
      }

      markDirty(26);
      markDirty(27);
      markDirty(53);
      markDirty(28);

      for(int i = 0; i < waypointFrames.length; ++i) {
         markDirty(waypointFrames[i]);
      }

      if (eventKind[0] == 4) {
         markDirty(36);
      }

      for(int racer = 0; racer < totalSlots(); ++racer) {
         markDirtyWithFlags(racerSprite(racer), 1, false, false);
      }

      markDirty(56);
      if (sprites[3] == null) {
         markDirty(3);
      }

      // A negative index means there is no such sprite to load.
      if (bgSpriteA >= 0) {
         markDirty(bgSpriteA);
      }

      if (bgIndex >= 0) {
         markDirty(bgIndex);
      }

      if (altUnit >= 0) {
         markDirty(altUnit);
      }

   }

   private static void releaseResource(AppState state) {
      if (state != null) {
         state.sprite = null;
      }

   }

    /*
     * All state is static, so one level at a time is loaded stage by stage through runLoadStep and
     * torn down by releaseResources; the two must be kept in step.
     */
    static int stateCode;
    private static boolean runningFlag;
    private static int loadStage;
    private static int loadIndex;
    private static int skippedCount;
    private static boolean inLoadPhase = false;
    static int baseLimit;
    private static int heroIndex;
    private static int[][] intTable;
    private static boolean secondaryFlag = false;
    private static String textValue;
    private static boolean restoring;
    private static int restoreStage;
    private static boolean optionEnabled;
    private static boolean optionVisible;
    private static int excludedIndex;
    private static String labelText;
    private static int[] layerIds;
    private static int[] layerOffsets;
    private static int[] extraResourceIds;
    private static AppState savedAppState;
    private static int[] auxList;
    private static int[] auxIndex;
    private static byte[] levelInfo;
    static int stageType;
    private static short[][] shortTables;
    private static int miniMapCount;
    private static short[] miniMapData;
    private static short[] shortBuffer;
    static int focusSlot;
    private static int[][] overlayPixels;
    private static Image[] overlayImages;
    private static int speedFactor;
    private static int colorMode;
    static int transitionValue;
    private static int[][][] tileCache;
    private static String bundleName = "/1";
    private static Image[] cachedImages;
    static ImageOps[] bgSprites = new ImageOps[92];
    private static int[] header;
    private static short[] mapLayers;
    private static int[] pixelBuffer;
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
    private static int primaryFrames;
    private static int primaryAngleStep;
    private static int secondaryFrames;
    private static int secondaryScaled;
    private static int tileParamA;
    private static int[] slotSummary;
    static Actor[] shotPool;
    private static int[] actorSnapshot;
    private static int playerVariant;
    private static boolean waiting;
    static int[] animTable;
    static ImageOps currentAnim;
    private static int[] pathCosts;
    private static short[] pathNodes;
    private static byte[] pathMarks;

    // No trigger, event or world data is read for these stages; the arrays stay null until
    // releaseResources clears them
    private static void initTriggers() {
    }

    private static void initEvents() {
    }

    private static void initWorld() {
    }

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
                        releaseSprite(1);
                        releaseSprite(2);
                        releaseSprite(10);
                        releaseSprite(57);
                        for (int hero = 0; hero < totalSlots(); hero++) {
                            int skin;
                            if ((skin = racerSprite(hero)) >= 0) {
                                releaseSprite(skin);
                            }
                            int extraAnim;
                            // The hero at excludedIndex keeps its extra animation.
                            if ((extraAnim = racerCard(hero)) >= 0 && hero != excludedIndex) {
                                releaseSprite(extraAnim);
                            }
                        }
                        cachedImages[3] = null;
                    }
                    refreshSlot(0, 100);
                    refreshSlot(activeIndex, 120);
                    int resource = 0 + eventTrack[0];
                    try {
                        GameCanvas.openResource("/7");
                        byte[] data = GameCanvas.readBytes(resource);
                        GameCanvas.closeStream();
                        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
                        // Layout: a short count, then per entry one short and two signed bytes,
                        // each widened into one of three shorts.
                        miniMapData = new short[(miniMapCount = stream.readShort()) * 3];
                        for (int entry = 0; entry < miniMapCount; entry++) {
                            miniMapData[entry * 3] = stream.readShort();
                            miniMapData[entry * 3 + 1] = stream.readByte();
                            miniMapData[entry * 3 + 2] = stream.readByte();
                        }
                    } catch (Exception e) {
                        // A failed read is swallowed so loading goes on. Entries not read by then
                        // stay zero.
                        new StringBuffer().append("loadMiniMap: ").append(e);
                    }
                    animTable = ImageOps.pixelBuffer;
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
                loadTrack(eventTrack[0]);
                // Example: menuChoices[18] of 2 gives 100. Stage type 6 always uses 70.
                baseLimit = 70 + 15 * menuChoices[18];
                if (gameMode == MODE_TUTORIAL) {
                    baseLimit = 70;
                    return;
                }
                break;
            case 7:
                tileParamA = header[5];
                tileParamB = header[7];
                tileParamC = header[9];
                // Each tile image gets 135 frames. The pack opened here stays open through stages
                // 8 to 11.
                tileFrames = new Image[mapLayers.length][135];
                tileImages = new Image[mapLayers.length];
                GameCanvas.openResource("/10");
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
                tileImages[loadIndex] = loadImage(mapLayers[loadIndex]);
                if (++loadIndex < mapLayers.length) {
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
                        if (colorMode == 2) {
                            // The subtraction happens before the shift, so this is ((speedFactor -
                            // 50) << 7) / 100. speedFactor 100 gives 64, 50 gives 0 and 0 gives -64.
                            strength = (speedFactor - 50 << 7) / 100;
                            tint = 1052693;
                        }
                        buildShadeImages(pixelBuffer, tileFrames[index], 25, 1100, header[3], header[4],
                                header[2], tint, strength);
                    }
                    if (loadIndex < mapLayers.length) {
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
                        tileWidths[frame] = (short) (tileFrames[0][frame].getWidth() / (GameConfig.tileSize >> 1));
                    }
                }
                // Every frame is built by now, so the scratch pixels are no longer needed. This
                // also closes the pack "/10" opened in stage 7.
                pixelBuffer = null;
                convertImages();
                buildGradientImage(0, 40, 20);
                GameCanvas.closeStream();
                return;
            case 12:
                GameCanvas.beginProgress();
                GameCanvas.loadStrings(bundleName, 2);
                GameCanvas.closeStream();
                // When restoring past stage 0, the existing player is kept rather than rebuilt.
                if (!restoring || restoreStage == 0) {
                    GameCanvas.openResource("/3");
                    allocSprites();
                    assignSlots();
                    player = new Actor(0);
                    player.carId = slotValue(playerRacer, 0);
                    initSprite(player.carId, player);
                    playerSkin = racerSprite(playerRacer);
                    playerVariant = racerVariant(playerRacer);
                    player.group = playerSkin;
                    player.scoreThree = playerVariant;
                    player.label = GameCanvas.getStringAt(racerNameId(playerRacer));
                    player.racerIndex = racerIconOf(playerSkin);
                    // The player always takes the last actor slot. releaseResources relies on this
                    // when it skips that slot.
                    actors[actors.length - 1] = player;
                    GameCanvas.closeStream();
                }
                shotPool = new Actor[10];
                for (int slot = 0; slot < 10; slot++) {
                    shotPool[slot] = new Actor(2);
                    shotPool[slot].gearSpeeds = new int[1];
                    shotPool[slot].gearSpeeds[0] = 341333;
                }
                break;
            case 13:
                return;
            case 14:
                GameCanvas.beginProgress();
                GameCanvas.loadStrings(bundleName, 3);
                GameCanvas.closeStream();
                return;
            case 15:
                return;
            case 16:
                loadAllSprites();
                GameCanvas.openResource("/9");
                return;
            case 17:
                // Scans over animation slots that have nothing pending and loads at most one per
                // call. skippedCount is never reset here, so it keeps adding up across calls.
                while (loadIndex < 60 && !slotDirty[loadIndex]) {
                    loadIndex++;
                    skippedCount++;
                }
                if (loadIndex < 60) {
                    loadSprite(loadIndex, false);
                    slotDirty[loadIndex] = false;
                    loadIndex++;
                    loadStage--;
                    return;
                }
                loadIndex = 0;
                // Closes the pack "/9" opened in stage 16, once all 60 slots have been checked.
                GameCanvas.closeStream();
                return;
            case 18:
                // The player's frames are taken from its sprite, which stage 17 has loaded.
                if (!restoring || restoreStage == 0) {
                    initPlayerSprites();
                    refreshSprites();
                    resetGroup();
                }
                GameCanvas.closeStream();
                return;
            case 19:
                Effects.preload(59, 22);
                return;
            case 20:
                return;
            case 21:
            case 24:
            case 25:
                return;
            case 22:
                sprites[31].setFrame(0, 187);
                return;
            case 23:
                sprites[56].setLoop(0, 1);
                return;
            case 26:
                {
                    if (bgSpriteA >= 0) {
                        sprites[bgSpriteA].reset(0);
                        sprites[bgSpriteA].buildImages(0, 0, -1, -1);
                        sprites[bgSpriteA].dropEncoded();
                        bgAngleWrap = sprites[bgSpriteA].animationLength(0);
                        sprites[bgSpriteA].rewind(0);
                    } else {
                        // Without an animation the frame count falls back to twice
                        // Game.baseUnit.
                        bgAngleWrap = Game.baseUnit << 1;
                    }
                    // Fixed-point frames per degree. With 36 frames and a fixedShift of 8 this is
                    // 36 * 256 / 360 = 25.
                    bgAngleScale = (bgAngleWrap << GameConfig.fixedShift) / 360;
                    if (bgIndex >= 0) {
                        sprites[bgIndex].buildImages(0, 0, -1, -1);
                        sprites[bgIndex].dropEncoded();
                        bgTileWidth = sprites[bgIndex].animationLength(0);
                        sprites[bgIndex].rewind(0);
                        bgLayerFactor = bgTileWidth << GameConfig.fixedShift;
                    } else {
                        int frames = Game.baseUnit << 1;
                        bgTileWidth = frames;
                        bgLayerFactor = frames << GameConfig.fixedShift;
                    }
                    if (altUnit >= 0) {
                        sprites[altUnit].buildImages(0, 0, -1, -1);
                        sprites[altUnit].dropEncoded();
                    }
                    return;
                }
            case 27:
                // Every load below has a matching unload in releaseResources(true); add or remove
                // them in pairs.
                currentAnim = sprites[59];
                SkillManager.init();
                setupPreset(eventTrack[0]);
                Renderer.loadFrames(24, 0, 2);
                releaseSprite(24);
                sprites[29].mode = 1;
                Renderer.loadFrames(29, 0, 3);
                Renderer.loadFrames(29, 3, 2);
                Renderer.loadFrames(29, 1, 2);
                Renderer.loadFrames(29, 2, 2);
                Renderer.loadFrames(26, 0, 3);
                releaseSprite(26);
                Renderer.loadFrames(30, 7, 3);
                Renderer.loadFrames(30, 3, 3);
                Effects.loadSequence(30, 6, 3);
                Renderer.prepare(30, 19, 3);
                Effects.loadSequence(30, 0, 3);
                Effects.loadSequence(30, 1, 3);
                Renderer.loadFrames(30, 8, 3);
                Effects.loadSequence(30, 2, 3);
                releaseSprite(30);
                Effects.loadSequence(31, 0, 3);
                Effects.loadSequence(31, 1, 3);
                releaseSprite(31);
                Renderer.loadFrames(27, 0, 3);
                releaseSprite(27);
                Renderer.loadFrames(32, 0, 2);
                releaseSprite(32);
                Renderer.loadFrames(53, 0, 2);
                Renderer.loadFrames(53, 1, 2);
                Renderer.loadFrames(53, 2, 2);
                releaseSprite(53);
                Effects.preload(28, 0);
                Effects.preload(28, 1);
                Effects.preload(28, 2);
                releaseSprite(28);
                // Every actor entry must be non-null here.
                for (int index = 0; index < actors.length; index++) {
                    actors[index].dazeLayer = new ActionTimer(false);
                    actors[index].comboLostLayer = new TimedSprite(false);
                    actors[index].auraLayer = new ActionTimer(false);
                    actors[index].auraHitLayer = new ActionTimer(false);
                    actors[index].attackSequence = new ActionTimer(false);
                    actors[index].effects = new TimedSprite(false);
                    actors[index].blockLayer = new ActionTimer(false);
                }
                Renderer.prepare(25, 21, 4);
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
                // The 92 background sprites are shipped as "/5".
                GameCanvas.openResource("/5");
                // inLoadPhase stays true from opening pack "/5" until drawTiles in stage 33.
                inLoadPhase = true;
                return;
            case 32:
                // One tile a call, until loadNextTile has passed the last and set tileCursor back to 0.
                loadNextTile();
                if (tileCursor != 0) {
                    loadStage--;
                }
                return;
            case 33:
                inLoadPhase = false;
                drawTiles();
                return;
            case 34:
                // bgSprites must have at least 92 entries.
                for (int index = 0; index < 92; index++) {
                    bgSprites[index] = null;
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
            Actor.spriteSheet = null;
            Actor.popupSprites = null;
            Actor.bigEffectSprites = null;
            Actor.aimLayer = null;
            Actor.cursorLayer = null;
            releaseSprite(playerSkin);
            releaseSprite(49);
            releaseSprite(54);
            releaseSprite(53);
            releaseSprite(30);
            releaseSprite(31);
            releaseSprite(32);
            releaseSprite(13);
            releaseSprite(59);
            Effects.unloadFrame(59, 22);
            releaseSprite(11);
            releaseSprite(12);
            releaseSprite(14);
            releaseSprite(25);
            releaseSprite(29);
            releaseSprite(24);
            releaseSprite(26);
            releaseSprite(27);
            releaseSprite(28);
            for (int index = 0; index < waypointFrames.length; index++) {
                releaseSprite(waypointFrames[index]);
            }
            releaseSprite(56);
            releaseResource(savedAppState);
            releaseResource((AppState) null);
            Renderer.unload(50, 0);
            Renderer.unload(50, 1);
            Renderer.unload(50, 2);
            Renderer.unload(50, 3);
            Renderer.unload(50, 4);
            Renderer.unload(50, 5);
            Renderer.unloadAnimation(50, 0);
            SkillManager.releaseAll();
            if (focusSlot >= 0) {
                Effects.releaseSequence(24, focusSlot);
            }
            Effects.releaseSequence(30, 0);
            // Each animation has four flags starting at anim << 2: the first marks it loaded and
            // the second marks it shared. Example: anim 5 uses flags 20 and 21. Both are cleared
            // before the matching release call.
            if (stateFlags != null) {
                for (int anim = 0; anim < 92; anim++) {
                    if (stateFlags[anim << 2]) {
                        stateFlags[anim << 2] = false;
                        if (stateFlags[(anim << 2) + 1]) {
                            stateFlags[(anim << 2) + 1] = false;
                            Effects.unloadSequence(anim, 0, true);
                        } else {
                            stateFlags[(anim << 2) + 1] = false;
                            Effects.unloadEntry(anim, 0, true);
                        }
                    }
                }
            }
            // The player's effects are unloaded only while a player exists.
            if (player != null) {
                for (int effect = 0; effect < 10; effect++) {
                    Effects.unloadFrame(playerSkin, effect);
                }
                for (int effect = 43; effect <= 48; effect++) {
                    Effects.unloadFrame(playerSkin, effect);
                }
                Effects.unloadFrame(playerSkin, 23);
                Effects.releaseSequence(playerSkin, 2);
                Effects.releaseSequence(playerSkin, 5);
            }
            if (actors != null) {
                // Stops before the last slot, which holds the player, whose effects were handled
                // above.
                for (int index = 0; index < actors.length - 1; index++) {
                    if (actors[index] != null) {
                        int skin = actors[index].group;
                        Effects.unloadFrame(skin, 5);
                        Effects.unloadFrame(skin, 2);
                        Effects.unloadFrame(skin, 13);
                        Effects.unloadFrame(skin, 16);
                    }
                }
            }
            Renderer.unloadAnimation(24, 0);
            Renderer.unloadAnimation(29, 0);
            Renderer.unloadAnimation(29, 3);
            Renderer.unloadAnimation(29, 1);
            Renderer.unloadAnimation(29, 2);
            Renderer.unloadAnimation(26, 0);
            Renderer.unloadAnimation(30, 7);
            Renderer.unloadAnimation(30, 3);
            Effects.releaseSequence(30, 6);
            Renderer.unload(30, 19);
            Effects.releaseSequence(30, 0);
            Effects.releaseSequence(30, 1);
            Renderer.unloadAnimation(30, 8);
            Effects.releaseSequence(30, 2);
            Effects.releaseSequence(31, 0);
            Effects.releaseSequence(31, 1);
            Renderer.unloadAnimation(27, 0);
            Renderer.unloadAnimation(32, 0);
            Renderer.unloadAnimation(53, 0);
            Renderer.unloadAnimation(53, 1);
            Renderer.unloadAnimation(53, 2);
            Effects.unloadFrame(28, 0);
            Effects.unloadFrame(28, 1);
            Effects.unloadFrame(28, 2);
            Renderer.unload(25, 21);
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
        if (bgSpriteA >= 0) {
            releaseSprite(bgSpriteA);
        }
        if (bgIndex >= 0) {
            releaseSprite(bgIndex);
        }
        if (altUnit >= 0) {
            releaseSprite(altUnit);
        }
        header = null;
        mapLayers = null;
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
        backgroundImage = null;
        if (tileFrames != null) {
            for (int index = 0; index < tileFrames.length; index++) {
                tileFrames[index] = null;
            }
            tileFrames = null;
        }
        miniMapData = null;
        miniMapCount = 0;
        if (shotPool != null) {
            for (int index = 0; index < shotPool.length; index++) {
                shotPool[index] = null;
            }
            shotPool = null;
        }
        if (shortTables != null) {
            for (int index = 0; index < shortTables.length; index++) {
                shortTables[index] = null;
            }
            shortTables = null;
        }
        release();
        offscreenImage = null;
        offscreenGraphics = null;
    }

    private static Image loadImage(int resource) {
        // A negative resource id means no image and yields null. Stage 10 skips such tiles. Read
        // or decode failures propagate to the caller.
        if (resource < 0) {
            return null;
        }
        byte[] data = GameCanvas.readBytes(resource);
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


    private static boolean loadDone = false;

    // Loader state machine
    private static int    loadStep;
    private static int    scanSlot;
    private static int    skipCount;
    private static int    selectItem;

    private static boolean pauseFlag;
    private static int[] menuValues;
    private static boolean rightSoft;
    private static boolean leftSoft;
    private static boolean canGoBack;
    private static String hintText;
    private static boolean optionsOpen;
    private static boolean levelStarted;

    // Music playback state
    private static MusicPlayer soundPlayer;
    private static boolean startLevel;

    // Tables read from "/6"
    private static short[][] slotColumns;
    private static short[] groupWidths;
    private static short[] groupSizes;
    private static byte[][][] image_tb;
    private static short[] trackRecords;
    private static short[][] groupTables;
    private static short[] groupIds;
    private static byte[][] chunkFramesExt;
    private static byte[] image_tb0;
    private static byte[] image_tb1;
    private static byte[][] image_tb_func;
    private static byte[][] image_tb_dty;
    private static byte[][] image_tb_dth;
    private static byte[][] image_tb_dsy;
    private static int[][][] image_tb_dbid;
    private static short[] image_tb_ti_read;
    private static short[][] image_tb_animto;
    private static short[][] image_tb_aniinf;
    private static short[] animCounts;
    private static int[] remap;

    // Progress traces appended to by each loading step
    private static String traceA;
    private static String traceB;
    private static String traceC;


    // Fills the whole screen with black
    private static void clearToBlack(boolean unused) {
        GameCanvas.currentGraphics.setColor(0);
        GameCanvas.currentGraphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    }

    // Runs the loading step selected by loadStep
    private static void runStage() {

        switch (loadStep) {
        case 0:
            traceC = traceC + "1";
            clearToBlack(true);
            refreshSlot(0, 100);
            refreshSlot(activeIndex, 120);
            mapKey(false, 50, 8);
            mapKey(false, 52, 10);
            mapKey(false, 54, 12);
            mapKey(false, 56, 14);
            mapKey(false, 53, 11);
            return;
        case 1:
            traceC = traceC + "3";
            GameCanvas.loadCosTable("/2", 0, 0);
            loadStrings(bundleName, 2);
            loadTables();
            loadRacerTable();
            loadGameData();

            // Relies on loadTables having filled trackRecords; dividing by 8 gives the record
            // count.
            for (int i = 0; i < trackRecords.length / 8; i++) {
                buildCurves(spriteType(i));
            }

            break;
        case 2:
            traceC = traceC + "4";

            // cachedImages[3] must be read while this resource is open; the stream is closed right after.
            openResource("/10");

            cachedImages[3] = loadImage(3);

            closeStream();
            return;
        case 3:
            traceC = traceC + "6";

            // Slot 1 is marked only when selectItem is 5; slot 24 only while its sprite has not
            // been loaded.
            if (selectItem == 5) markDirtyWithFlags(1, 1, true, true);
            markDirtyWithFlags(2, 1, false, false);
            if (sprites[24] == null) markDirtyWithFlags(24, 1, false, false);

            markDirty(9);
            markDirty(10);
            // The menu screens' card, background, pause icon, arrows and header.
            for (int i = 3; i <= 7; i++) markDirty(i);
            markDirtyWithFlags(57, 1, true, true);
            markDirtyWithFlags(8, 1, true, true);
            markDirtyWithFlags(58, 1, true, true);
            markDirtyWithFlags(13, 1, false, false);
            markDirty(29);
            markDirty(25);

            for (int i = 0; i < totalSlots(); i++) {
                markDirtyWithFlags(racerSprite(i), 1, false, false);
                markDirtyWithFlags(racerCard(i), 1, false, false);
            }

            scanSlot = 0;

            // Stays open through step 4, which reads from it, and is closed in step 5.
            openResource("/9");

            return;
        case 4:
            traceC = traceC + "7";
            // Scans slotDirty from scanSlot up to 60, so slotDirty needs at least 60 entries;
            // skipCount grows by one for each clean slot passed over.
            while ((scanSlot < 60) && (!slotDirty[scanSlot])) {
                scanSlot++;
                skipCount++;
            }
            if (scanSlot < 60) {
                // Flags are left set here so that step 6 sees the same slots; only step 6 clears
                // them.
                loadSprite(scanSlot, false);
                scanSlot++;
                // stay on this step until every dirty slot is handled
                loadStep--;
                return;
            }
            scanSlot = 0;
            return;
        case 5:
            traceC = traceC + "8";
            closeStream();
            scanSlot = 0;
            return;
        case 6:
            traceC = traceC + "9";
            while ((scanSlot < 60) && (!slotDirty[scanSlot])) {
                scanSlot++;
                skipCount++;
            }
            if (scanSlot < 60) {
                flushDirty(scanSlot);
                slotDirty[scanSlot] = false;
                scanSlot++;
                loadStep--;
                return;
            }
            scanSlot = 0;
            return;
        case 7:
            traceA = traceA + "a";
            {
                // Frame 0 is transformed and stored as frame 1; revision is raised after the
                // pixels change.
                int[] cardPixels = ImageOps.transformColors(4, sprites[9].paletteColors(0));
                sprites[9].setPaletteColors(1, cardPixels);
                sprites[9].revision++;
                sprites[9].setPalette(activeIndex);

                sprites[10].setTransformedColors(4, sprites[10].paletteColors(0), 1);
                sprites[10].setPalette(activeIndex);

                for (int i = 0; i < totalSlots(); i++) {
                    int bufIdx = racerCard(i);
                    // Negative indexes mean the slot has no buffer and are skipped; step 8 does
                    // the same.
                    if (bufIdx < 0) continue;
                    int[] slotPixels = ImageOps.transformColors(4, sprites[bufIdx].paletteColors(0));
                    sprites[bufIdx].setPaletteColors(1, slotPixels);
                    sprites[bufIdx].revision++;
                    sprites[bufIdx].setPalette(activeIndex);
                }
            }
            break;
        case 8:
            traceA = traceA + "b";
            for (int i = 0; i < totalSlots(); i++) {
                int stateIdx = racerSprite(i);
                if (stateIdx < 0) continue;
                releaseSprite(stateIdx);
            }

            break;

        case 9:
            traceC = traceC + "5";
            return;

        case 10:
            traceA = traceA + "c";
            openResource("/4");
            return;
        case 11:
            traceA = traceA + "d";
            if (fonts[2] == null) {
                // Created only once; later passes keep the existing overlays.
                fonts[2] = createTintedSprite(2, 15, 255, true, true);
                fonts[2].setPalette(0);
            }
            if (fonts[0] == null) {
                fonts[0] = createTintedSprite(0, 15, 255, true, true);
                fonts[0].setPalette(0);
            }
            if (fonts[1] == null) {
                fonts[1] = createTintedSprite(1, 15, 255, true, true);
                fonts[1].setPalette(0);
                return;
            }
            break;
        case 12:
            traceA = traceA + "e";
            // Both overlays must exist by now, since step 11 creates them and this step does not
            // check for null.
            short[] fontData = (short[])readObject(5);
            fonts[2].setCharMap(fontData);

            short[] overlayData = (short[])readObject(4);
            fonts[1].setCharMap(overlayData);

            fonts[0].setCharMap((short[])readObject(3));
            return;
        case 13:
            traceA = traceA + "f";
            closeStream();
            return;
        case 14:
            traceA = traceA + "g";
            // After step 16 has run once, steps 14 to 16 do nothing, so the "/8" sounds are read
            // only once.
            if (startLevel) return;
            openResource("/8");
            return;
        case 15:
            traceA = traceA + "h";
            if (startLevel) return;

            // A player is needed only for the non-music path, and an existing one is reused.
            if ((!musicEnabled) && (soundPlayer == null)) {
                soundPlayer = new MusicPlayer(23, false);
            }

            for (int i = 0; i < 23; i++) {
                byte soundData[] = readBytes(i);
                boolean highSlot = false;

                // An empty entry marks the sound as not loaded instead of being passed on.
                if (soundData.length > 0) {
                    loadedFlags[i] = true;

                    if (musicEnabled) {
                        // Sounds from index 8 up are handed over as high slots.
                        if (i >= 8) {
                            highSlot = true;
                        }
                        AppState.setSoundData(soundData, MusicPlayer.getMediaType(i), i, highSlot);
                    } else {
                        MusicPlayer.loadSound(i, soundData, MusicPlayer.getMediaType(i));
                    }
                } else {
                    loadedFlags[i] = false;
                }
            }
            return;
        case 16:
            traceB = traceB + "A";

            if (startLevel) return;
            // Set before closing, so that a repeat of this step returns at once and does not close
            // a second time.
            startLevel = true;
            closeStream();
            break;
        case 17:
            traceC = traceC + "2";
            Loader.init(GloftSORA.instance, GameCanvas.instance, GameConfig.screenWidth, GameConfig.screenHeight);

            // Entries that are not set stay 0.
            remap = new int[24];
            remap[0] = 0;
            remap[1] = 21;
            remap[2] = 32;
            remap[3] = 23;
            remap[4] = 24;
            remap[5] = 25;
            remap[16] = 0;
            remap[18] = 25;
            remap[19] = 26;
            remap[10] = 23;
            remap[12] = 24;
            remap[11] = 25;
            return;
        default:
            break;
        }
    }


    private static void loadTables() {
        openResource("/6");
        // Every read below follows the fixed layout of this resource; reordering, adding or
        // dropping a read shifts every later field.
        seekChunk(0);

        int groupCount;
        // Each count is one unsigned byte, so it is between 0 and 255.
        slotColumns = new short[groupCount = readUnsignedByte() & 0xff][];
        groupWidths = new short[groupCount];
        groupSizes = new short[groupCount + 1];
        image_tb = new byte[groupCount][][];
        for (int i = 0; i < groupCount; i++)
            for (int k = 0; k < 1; k++)
                groupWidths[i + k] = (short)readUnsignedShort();
        for (int i = 0; i < groupCount; i++) {
            int slots = readUnsignedByte() & 0xff;
            // Ten columns per slot; column 9 is 16 bits and the rest are single bytes.
            slotColumns[i] = new short[slots * 10];
            groupSizes[i] = (short)slots;
            image_tb[i] = new byte[slots][];
            for (int j = 0; j < slotColumns[i].length; j++) {
                if ((j % 10) == 9)
                    slotColumns[i][j] = (short)readUnsignedShort();
                else
                    slotColumns[i][j] = (short)(readUnsignedByte() & 0xff);
            }
        }
        // the extra last entry holds the total slot count
        for (int i = 0; i < groupCount; i++)
            groupSizes[groupCount] += groupSizes[i];
        for (int i = 0; i < groupCount; i++)
            for (int j = 0; j < image_tb[i].length; j++) {
                int len = readUnsignedByte() & 0xff;
                image_tb[i][j] = new byte[len];
                for (int k = 0; k < len; k++)
                    image_tb[i][j][k] = (byte)readUnsignedByte();
            }

        // The byte counts records of eight values each: a count of 5 gives 40 entries.
        trackRecords = new short[(readUnsignedByte() & 0xff) << 3];
        for (int i = 0; i < trackRecords.length; i++)
            trackRecords[i] = (short)readSignedByte();

        int tableCount;
        groupTables = new short[tableCount = readUnsignedByte() & 0xff][];
        groupIds = new short[tableCount];
        for (int i = 0; i < tableCount; i++)
            for (int k = 0; k < 1; k++)
                groupIds[i + k] = (short)readUnsignedShort();
        for (int i = 0; i < tableCount; i++) {
            int rows = readUnsignedByte() & 0xff;
            groupTables[i] = new short[rows * 3];
            for (int j = 0; j < groupTables[i].length; j++)
                groupTables[i][j] = (short)(readUnsignedByte() & 0xff);
        }

        int setCount;
        // Each set holds one column per table plus one extra.
        chunkFramesExt = new byte[setCount = readUnsignedByte() & 0xff][tableCount + 1];
        image_tb0 = new byte[setCount];
        image_tb1 = new byte[setCount * 3];
        image_tb_func = new byte[setCount][tableCount * 3];
        image_tb_dty = new byte[setCount][];
        image_tb_dth = new byte[setCount][];
        image_tb_dsy = new byte[setCount][];
        image_tb_dbid = new int[setCount][][];
        image_tb_ti_read = new short[setCount];
        image_tb_animto = new short[setCount][];

        for (int i = 0; i < setCount; i++)
            for (int k = 0; k < 1; k++)
                image_tb_ti_read[i + k] = (short)readUnsignedShort();

        for (int i = 0; i < setCount; i++)
            for (int j = 0; j < tableCount + 1; j++)
                chunkFramesExt[i][j] = (byte)readUnsignedByte();

        for (int i = 0; i < setCount; i++)
            image_tb0[i] = (byte)readUnsignedByte();

        for (int i = 0; i < setCount; i++) {
            // image_tb0 holds signed bytes, so a stored count above 127 becomes negative when used
            // as a length here and below.
            image_tb_animto[i] = new short[image_tb0[i]];
            for (int j = 0; j < image_tb_animto[i].length; j++)
                image_tb_animto[i][j] = (short)readUnsignedShort();
        }

        for (int i = 0; i < image_tb1.length; i++) {
            // Only the second entry is read as signed.
            if (i == 1)
                image_tb1[i] = (byte)readSignedByte();
            else
                image_tb1[i] = (byte)readUnsignedByte();
        }

        for (int i = 0; i < setCount; i++)
            for (int j = 0; j < image_tb_func[i].length; j++) {
                // Only set 1 is read as signed; all other sets stay unsigned.
                if (i == 1)
                    image_tb_func[i][j] = (byte)readSignedByte();
                else
                    image_tb_func[i][j] = (byte)readUnsignedByte();
            }

        for (int i = 0; i < setCount; i++) {
            image_tb_dty[i] = new byte[image_tb0[i] * 3];
            for (int j = 0; j < image_tb_dty[i].length; j++) {
                if (i == 1)
                    image_tb_dty[i][j] = (byte)readSignedByte();
                else
                    image_tb_dty[i][j] = (byte)readUnsignedByte();
            }
        }

        for (int i = 0; i < setCount; i++) {
            image_tb_dth[i] = new byte[image_tb0[i]];
            for (int j = 0; j < image_tb_dth[i].length; j++)
                image_tb_dth[i][j] = (byte)readUnsignedByte();
        }

        for (int i = 0; i < setCount; i++) {
            image_tb_dsy[i] = new byte[image_tb0[i]];
            for (int j = 0; j < image_tb_dsy[i].length; j++)
                image_tb_dsy[i][j] = (byte)readUnsignedByte();
        }

        for (int i = 0; i < setCount; i++) {
            image_tb_dbid[i] = new int[image_tb0[i]][];
            for (int j = 0; j < image_tb_dbid[i].length; j++) {
                int entries = readUnsignedByte() & 0xff;
                image_tb_dbid[i][j] = new int[entries * 13];
                for (int k = 0; k < image_tb_dbid[i][j].length; k++) {
                    // each entry has 13 fields: 11 and 12 are ints, 9 is a short, the rest signed bytes
                    if (((k % 13) != 11) && ((k % 13) != 12)) {
                        if ((k % 13) == 9)
                            image_tb_dbid[i][j][k] = readUnsignedShort();
                        else
                            image_tb_dbid[i][j][k] = readSignedByte();
                    } else {
                        image_tb_dbid[i][j][k] = readInt();
                    }
                }
            }
        }

        int animCount;
        image_tb_aniinf = new short[animCount = readUnsignedByte() & 0xff][];
        animCounts = new short[animCount];
        for (int i = 0; i < animCount; i++)
            for (int k = 0; k < 1; k++)
                animCounts[i + k] = (short)readUnsignedShort();
        for (int i = 0; i < animCount; i++) {
            int frames = readUnsignedByte() & 0xff;
            image_tb_aniinf[i] = new short[frames * 5];
            for (int j = 0; j < image_tb_aniinf[i].length; j++)
                image_tb_aniinf[i][j] = (short)(readUnsignedByte() & 0xff);
        }

        closeStream();
    }



    private static int totalSlots()
    {
        // Valid only after loadTables, which stores the sum in this last entry; since it is a
        // short, the total must stay below 32768.
        return groupSizes[groupSizes.length - 1];
    }

    /**
     * Walks the groups, subtracting each size: with sizes {3, 4}, slot 5 lands in group 1 as local
     * slot 2 and reads slotColumns[1][20 + column]. A slot past the total gives -1.
     */
    private static int slotValue(int slot, int column)
    {
        for (int group = 0; group < slotColumns.length; group++) {
            short groupSize = groupSizes[group];
            if (slot < groupSize)
                return slotColumns[group][slot * 10 + column];
            slot -= groupSize;
        }
        return -1;
    }


    private static int spriteType(int i)
    {
        // Records are eight values long; for i = 2, type, anchor, slot and delay sit at 16, 18, 19
        // and 23.
        return trackRecords[i << 3];
    }

    private static int spriteAnchor(int i)
    {
        return trackRecords[(i << 3) + 2];
    }

    private static int slotIndex(int i)
    {
        return trackRecords[(i << 3) + 3];
    }

    private static int spriteDelay(int i)
    {
        return trackRecords[(i << 3) + 7];
    }



    private static int readColor()
    {
        // Alpha is forced opaque and the bytes are read red, green, blue, in that order, since
        // Java evaluates operands left to right: 0x12, 0x34, 0x56 gives 0xFF123456.
        return 0xff000000 |
           (readUnsignedByte() & 0xFF) << 16 |
           (readUnsignedByte() & 0xFF) << 8 |
            readUnsignedByte() & 0xFF;
    }

    private static int readSignedByte()
    {
        int r = readUnsignedByte();

        boolean isNegative = (r & 0x80) >> 7 == 1;
        if (isNegative)
        {
            // Two's complement by hand: 0xFE gives -((0x01) + 1) = -2, and 0x80 gives -128.
            return -((~r & 0x7f) + 1);
        }
        else
            return r & 0x7f;
    }

    private static int readSignedShort()
    {
        int r = readUnsignedShort();

        boolean isNegative = (r & 0x8000) >> 15 == 1;
        if (isNegative)
        {
            // Same conversion on 16 bits: 0xFFFF gives -1 and 0x8000 gives -32768.
            return -((~r & 0x7fff) + 1);
        }
        else
            return r & 0x7fff;
    }

    private static int readSignedInt()
    {
        int r = readInt();

        boolean isNegative = (r & 0x80000000) >>> 31 == 1;
        if (isNegative)
        {
            // Returns the same value readInt gave; for 0x80000000 the + 1 wraps, and the negation
            // yields Integer.MIN_VALUE again.
            return -((~r & 0x7fffffff) + 1);
        }
        else
            return r & 0x7fffffff;
    }


    static int[] lastSpawn;
    private static boolean hasExtraData;
    private static short[][] extraBlocks;
    private static short[] sequence;
    private static int fadeStart;
    static int edgeOffset;
    static int itemsPerRow;
    private static int[] indexList;
    private static int[] alphaTable;
    private static int[] layerSizes;
    private static short[][][] layerData;
    private static short[][] layerHeader;
    private static int bumpCount;
    private static int[] bumpIds;
    private static int[][] bumpPositions;
    private static byte[] bumpTypes;
    private static int[] surfaceRows;
    private static int[] colorA;
    private static int[] colorB;
    static byte[] mapFlags;
    static int markerCount;
    private static int nodeCount;
    private static byte[] nodeKinds;
    private static short[] nodeValues;
    static short[] itemGrid;

    static byte[] collected;
    static byte[] collectedFlags;
    static int[] goalsPassed;
    // Goal cells: the tile id, and the goal's x for plain and for bit-11 cells.
    static int goalTileId;
    static int goalPos;
    static int goalPosAlt;
    // Set to -9999 for each object slot (the cell's slot nibble) an actor passes.
    static int[] lastGrabTime = new int[16];
    static int bonusMeter;
    static int bonusMax;
    // The combo cap in mode 2.
    static int maxCombo;
    // Above 0, a player hit by contact gets no onHit.
    static int pendingWarp;
    // Percentage applied to an actor's top level value; 100 leaves it as loaded.
    static int levelScale = 100;

    private static byte[] levels;
    private static byte[] ranks;

    static byte[] pairBytes;
    private static int bgX;
    private static int baseOffset;
    private static int bgHeight;
    private static int tickA;
    private static int tickB;
    private static int counterC;

    private static int eventCount;

    private static int[] scoreTable;

    private static int thresholdA;
    private static int thresholdB;
    private static int thresholdC;

    private static int paramJ;
    private static int paramK;

    static int randomSeed;

    private static int accumulator;

    private static short[] extraValues;

    private static int angleScale;

    private static byte[] flagsB2;

    /**
     * Parses track ID from resource "/13" into static fields, so only one track is held at a time.
     * Every read advances the stream, so reads whose results are dropped (lines 115, 145, 147,
     * 389-394) must stay, and no read may be moved or removed without changing the file layout.
     */
    private static void loadTrack(int ID) {
        // Allocated on the first load only and kept across later loads.
        if (lastSpawn == null) {
            lastSpawn = new int[10];
        }

        angleScale = GameCanvas.fixedScale;
        openResource("/13");
        seekChunk(ID);
        header = new int[14];
        int count;
        skipBytes(144);

        header[5] = readColor();

        header[6] = readColor();

        readColor();

        header[7] = readColor();

        header[8] = readColor();

        header[9] = readColor();

        header[10] = readColor();
        fadeStart = readUnsignedShort();

        mapLayers = new short[count = (readUnsignedByte() & 255)];

        for (int k = 0; k < count; k++) {
            mapLayers[k] = (short) readUnsignedByte();
        }

        header[2] = readUnsignedShort();

        header[3] = readUnsignedShort();

        header[4] = readUnsignedShort();
        trackHalfWidth = readUnsignedShort();

        edgeOffset = readUnsignedShort();

        // high nibble of the packed byte
        laneCount = (byte) ((((byte) readUnsignedByte()) & 240) >> 4);
        // laneCount is the high nibble of the packed byte (0..15), so a zero nibble throws
        // ArithmeticException here. Example: trackHalfWidth 300 and nibble 4 give 600 / 4 = 150 per lane.
        laneWidth = (trackHalfWidth << 1) / laneCount;

        readColor();

        readColor();

        header[11] = readColor();

        header[12] = readColor();

        if ((eventCount = (readUnsignedByte() & 255)) != 0) {

            for (int j = 0; j < eventCount; j++) {
                skipBytes(4);
            }

        }

        thresholdA = readUnsignedByte() & 255;

        thresholdB = readUnsignedByte() & 255;

        thresholdC = readUnsignedByte() & 255;

        paramJ = readUnsignedByte() & 255;

        paramK = readUnsignedByte() & 255;

        randomSeed = randomRange(paramJ, paramK);


        accumulator += randomRange(2, 5);

        int roll = randomRange(0, 100);

        // Order matters: the first two tests use cumulative bounds, but thresholdB is compared on
        // its own. Example: A=20, C=10, B=60 give mode 2 below 20, 3 below 30, 0 below 60, and 1
        // otherwise.
        if (roll < thresholdA) {
            colorMode = 2;
        } else if (roll < (thresholdA + thresholdC)) {
            colorMode = 3;
        } else if (roll < thresholdB) {
            colorMode = 0;
        } else {
            colorMode = 1;
        }

        speedFactor = randomRange(50, 150);

        // These IDs override the rolled mode. The random values above are still drawn, so the
        // number of randomRange calls does not depend on the ID.
        if ((ID == 3) || (ID == 5)) {
            colorMode = 0;
        }
        if (ID == 0) {
            colorMode = 1;
        }

        header[13] = readUnsignedByte() & 255;

        if ((layerCount = readUnsignedShort()) > 0) {
            layerSizes = new int[layerCount];
            layerData = new short[layerCount][][];
            layerHeader = new short[layerCount][];

            for (int n = 0; n < layerCount; n++) {
                int headerSize;
                if ((headerSize = (readUnsignedByte() & 255)) > 0) {
                    // headerSize counts pairs, so twice as many shorts are read.
                    layerHeader[n] = new short[headerSize << 1];

                    for (int entry = 0; entry < layerHeader[n].length; entry++) {
                        layerHeader[n][entry] = (short) readUnsignedShort();
                    }

                }

                layerSizes[n] = readUnsignedByte() & 255;
                layerData[n] = new short[layerSizes[n]][];

                int packedColor = 0;

                for (int block = 0; block < layerSizes[n]; block++) {
                    byte blockType;
                    if ((blockType = (byte) readUnsignedByte()) == 0) {
                        layerData[n][block] = new short[4];
                        layerData[n][block][0] = blockType;
                        layerData[n][block][1] = (short) (readUnsignedByte() & 255);
                        layerData[n][block][2] = (short) (readUnsignedByte() & 255);
                        layerData[n][block][3] = (short) (readUnsignedByte() & 255);

                        // Type 0 blocks set the colour that later type 2 blocks in the same layer
                        // use. packedColor resets to 0 at each new layer, so a type 2 block with
                        // no type 0 before it in its layer uses 0.
                        packedColor = (layerData[n][block][1] << 16) + (layerData[n][block][2] << 8) + layerData[n][block][3];
                    } else if (blockType == 1) {
                        layerData[n][block] = new short[9];
                        layerData[n][block][0] = blockType;
                        layerData[n][block][2] = (short) readUnsignedShort();
                        layerData[n][block][3] = (short) readUnsignedShort();
                        layerData[n][block][4] = (short) readUnsignedShort();
                        layerData[n][block][5] = (short) readUnsignedShort();
                        layerData[n][block][6] = (short) readUnsignedShort();
                        layerData[n][block][7] = (short) readUnsignedShort();
                        layerData[n][block][8] = (short) readUnsignedShort();
                    } else if (blockType == 2) {
                        layerData[n][block] = new short[12];
                        layerData[n][block][0] = blockType;
                        layerData[n][block][2] = (short) readUnsignedShort();
                        layerData[n][block][3] = (short) readUnsignedShort();
                        layerData[n][block][4] = (short) readUnsignedShort();
                        layerData[n][block][5] = (short) readUnsignedShort();
                        layerData[n][block][6] = (short) readUnsignedShort();
                        layerData[n][block][7] = (short) readUnsignedShort();
                        layerData[n][block][8] = (short) readUnsignedShort();
                        layerData[n][block][9] = (short) readUnsignedShort();
                        layerData[n][block][10] = (short) readUnsignedShort();
                        layerData[n][block][11] = (short) readUnsignedShort();

                        // Slot 1 is stored after slots 2..11 because that is its position in the
                        // stream.
                        layerData[n][block][1] = (short) readUnsignedShort();

                        if ((layerData[n][block][1] & 4096) != 0) {
                            // Only the low byte of the last type 0 colour (its blue value) is
                            // passed as the state id.
                            setStateFlags(packedColor & 255, false, true);
                        }
                    } else if (blockType == 3) {
                        layerData[n][block] = new short[9];
                        layerData[n][block][0] = blockType;
                        layerData[n][block][2] = (short) readUnsignedShort();
                        layerData[n][block][3] = (short) readUnsignedShort();
                        layerData[n][block][4] = (short) readUnsignedShort();
                        layerData[n][block][5] = (short) readUnsignedShort();
                        layerData[n][block][6] = (short) readUnsignedShort();
                        layerData[n][block][7] = (short) readUnsignedShort();
                        layerData[n][block][8] = (short) readUnsignedShort();
                    } else if (blockType == 6) {
                        layerData[n][block] = new short[12];
                        layerData[n][block][0] = blockType;
                        // Type 6 stores its first value in slot 8, then 2..7, 9, 1, 10 and 11, in
                        // that order. Slot 1 of types 1 and 3 is never read and stays 0.
                        layerData[n][block][8] = (short) readUnsignedShort();
                        layerData[n][block][2] = (short) readUnsignedShort();
                        layerData[n][block][3] = (short) readUnsignedShort();
                        layerData[n][block][4] = (short) readUnsignedShort();
                        layerData[n][block][5] = (short) readUnsignedShort();
                        layerData[n][block][6] = (short) readUnsignedShort();
                        layerData[n][block][7] = (short) readUnsignedShort();
                        layerData[n][block][9] = (short) readUnsignedShort();

                        layerData[n][block][1] = (short) readUnsignedShort();
                        layerData[n][block][10] = (short) readUnsignedShort();
                        layerData[n][block][11] = (short) readUnsignedShort();


                        int stateId = layerData[n][block][8] & 255;
                        boolean flag = layerData[n][block][10] > 0;
                        boolean flag1 = false;

                        setStateFlags(stateId, flag, flag1);
                    }
                }
            }
        }

        if ((bumpCount = readUnsignedShort()) > 0) {
            bumpIds = new int[bumpCount];
            bumpTypes = new byte[bumpCount];
            bumpPositions = new int[bumpCount][2];

            for (int l = 0; l < bumpCount; l++) {
                bumpIds[l] = readUnsignedShort();
                bumpTypes[l] = (byte) readUnsignedByte();

                for (int axis = 0; axis < 2; axis++) {
                    bumpPositions[l][axis] = readColor();
                }
            }
        }

        if ((surfaceRowCount = readUnsignedByte() & 255) > 0) {
            // Each surface row takes 13 ints. Slots 3 and 4 are never read and stay 0.
            surfaceRows = new int[surfaceRowCount * 13];

            for (int k = 0; k < surfaceRowCount; k++) {
                surfaceRows[k * 13] = readColor();
                surfaceRows[k * 13 + 1] = readColor();
                surfaceRows[k * 13 + 2] = readColor();

                surfaceRows[k * 13 + 5] = readUnsignedByte() & 255;
                surfaceRows[k * 13 + 6] = readUnsignedByte() & 255;
                surfaceRows[k * 13 + 7] = readUnsignedShort();
                surfaceRows[k * 13 + 8] = readUnsignedByte() & 255;
                surfaceRows[k * 13 + 9] = readUnsignedByte() & 255;
                surfaceRows[k * 13 + 10] = readUnsignedByte() & 255;
                surfaceRows[k * 13 + 11] = readUnsignedByte() & 255;
                surfaceRows[k * 13 + 12] = readUnsignedByte() & 255;
            }

        }

        if ((nodeCount = readUnsignedShort()) > 0) {
            nodeKinds = new byte[nodeCount];
            nodeValues = new short[nodeCount];

            for (int node = 0; node < nodeCount; node++) {
                nodeKinds[node] = (byte) readUnsignedByte();
                nodeValues[node] = (short) readUnsignedShort();
            }

        }

        trackLength = readUnsignedShort();
        itemsPerRow = readUnsignedByte() & 255;

        header[0] = readSignedByte();

        tickA = 0;

        tickB = 0;

        counterC = readSignedShort();

        altUnit = -1;

        bgIndex = -1;

        // Only IDs 0, 1 and 4 get background 22. All others keep -1.
        switch (ID) {
            case 0:
            case 1:
            case 4:
                bgIndex = 22;
                break;
        }

        scoreTable = new int[3];
        for (int i = 0; i < scoreTable.length; i++) {
            // Stored values are scaled by 1000 before timeLimitScaled, so 90 becomes 90000.
            scoreTable[i] = timeLimitScaled(((readUnsignedByte() & 255) * 1000));
        }

        segmentTurns = new int[trackLength];
        segmentPitches = new int[trackLength];
        segmentFlags = new byte[trackLength];
        for (int seg = 0; seg < trackLength; seg++) {
            int angle = readUnsignedByte();
            // Makes the byte signed, so 200 becomes -56.
            if (angle > 127) {
                angle -= 256;
            }
            segmentTurns[seg] = (angle * angleSteps) / 360;

            int packed = readUnsignedShort();
            // Bits 7..11 hold a 5-bit signed slope, so 20 becomes -12. Bits 0..6 become
            // segmentFlags, and bits 12..15 are ignored.
            int slope = (packed >> 7) & 0x1f;
            if (slope > 15) {
                slope -= (1 << 5);
            }
            // The integer division runs before the multiply by angleScale, so the remainder is
            // dropped before scaling.
            segmentPitches[seg] = roundFixed(((slope * angleSteps) / 360) * angleScale);
            segmentFlags[seg] = (byte) (packed & 127);
        }

        readUnsignedShort();
        readUnsignedShort();
        readUnsignedShort();
        readUnsignedShort();
        readUnsignedShort();
        readUnsignedByte();


        // Each pass reads six values. A count that is not a multiple of six overruns the array.
        if ((count = readSignedShort()) > 0) {
            // A count of zero or less leaves the previous track's array in place. The same holds
            // for indexList, alphaTable, cameraScripts, gridX and gridY.
            sequence = new short[count];
            for (int pos = 0; pos < count; ) {
                sequence[pos++] = (short) readSignedShort();
                sequence[pos++] = (short) readSignedShort();
                sequence[pos++] = (short) readSignedShort();
                sequence[pos++] = (short) readSignedShort();
                sequence[pos++] = (short) readSignedShort();
                sequence[pos++] = (short) readSignedShort();
            }

        }

        if ((count = (readUnsignedShort())) > 0) {
            indexList = new int[count];
            for (int idx = 0; idx < indexList.length; idx++) {
                indexList[idx] = readInt();
            }
        }


        if ((count = readUnsignedShort()) > 0) {
            alphaTable = new int[count << 1];

            for (int idx = 0; idx < alphaTable.length; idx += 2) {
                alphaTable[idx] = readInt();
                alphaTable[idx + 1] = readInt();
            }
        }


        colorA = new int[trackLength];
        colorB = new int[trackLength];
        for (int seg = 0; seg < trackLength; seg++) {
            colorA[seg] = (readUnsignedByte() & 255);
            colorB[seg] = (readUnsignedByte() & 255);
        }

        markerCount = readUnsignedShort();
        mapFlags = new byte[trackLength];
        for (int seg = 0; seg < trackLength; seg++) {
            mapFlags[seg] = (byte) readUnsignedByte();
        }

        // flagsB2 is only filled when the stored count equals trackLength. An array of matching
        // length is reused, and otherwise the old contents stay.
        if ((count = readUnsignedShort()) == trackLength) {
            if (flagsB2 == null || flagsB2.length != trackLength) {
                flagsB2 = null;
                flagsB2 = new byte[trackLength];
            }

            for (int seg = 0; seg < trackLength; seg++) {
                flagsB2[seg] = (byte) readUnsignedByte();
            }
        }
        if ((count = readUnsignedShort()) > 0) {
            for (int skip = 0; skip < count; skip++) {
                readUnsignedByte();
            }
        }
        pairBytes = new byte[trackLength << 1];

        for (int seg = 0; seg < trackLength; seg++) {
            pairBytes[seg << 1] = (byte) readUnsignedByte();
            pairBytes[(seg << 1) + 1] = (byte) readUnsignedByte();
        }

        itemGrid = new short[count = (trackLength * itemsPerRow)];
        for (int idx = 0; idx < count; idx++) {
            itemGrid[idx] = (short) readUnsignedShort();

        }

        collected = new byte[trackLength];
        collectedFlags = new byte[trackLength];

        goalsPassed = new int[trackLength];

        levels = new byte[trackLength];
        for (int seg = 0; seg < trackLength; seg++) {
            levels[seg] = (byte) readUnsignedByte();
        }

        ranks = new byte[trackLength];
        for (int seg = 0; seg < trackLength; seg++) {
            ranks[seg] = (byte) readUnsignedByte();
        }

        if ((count = (readUnsignedByte() & 255)) > 0) {
            cameraScripts = new short[count][];
            for (int blockIdx = 0; blockIdx < count; blockIdx++) {
                // The byte counts groups of four signed shorts.
                cameraScripts[blockIdx] = new short[(readUnsignedByte() & 255) << 2];
                for (int l = 0; l < cameraScripts[blockIdx].length; l++) {
                    cameraScripts[blockIdx][l] = (short) readSignedShort();
                }
            }

        }


        if ((count = (readUnsignedShort())) > 0) {
            // Each entry is 4 bytes (a short and two bytes), so count << 2 skips exactly what
            // would have been parsed. This method only ever clears hasExtraData, never sets it.
            if (hasExtraData) {
                extraValues = new short[count * 3];
                for (int entry = 0; entry < count; entry++) {
                    int base = entry * 3;
                    extraValues[base] = (short) readUnsignedShort();
                    extraValues[base + 1] = (short) (readUnsignedByte() & 255);
                    extraValues[base + 2] = (short) (readUnsignedByte() & 255);
                }
            } else {
                count <<= 2;
                skipBytes(count);
            }
        } else {
            hasExtraData = false;
        }

        bgSpriteA = readSignedByte();
        bgX = readUnsignedByte() & 255;

        // Both fields start from the same stored value.
        bgHeight = baseOffset = readSignedShort();

        if ((count = (readSignedShort())) > 0) {
            gridX = new int[count << 2];

            for (int idx = 0; idx < gridX.length; idx += 4) {
                gridX[idx] = readSignedShort();


                gridX[idx + 1] = readSignedShort();


                gridX[idx + 2] = readSignedShort();


                gridX[idx + 3] = readSignedShort();
            }

        }

        if ((count = (readSignedShort())) > 0) {
            gridY = new int[count << 2];

            for (int idx = 0; idx < gridY.length; idx += 4) {
                gridY[idx] = readSignedShort();


                gridY[idx + 1] = readSignedShort();


                gridY[idx + 2] = readSignedShort();


                gridY[idx + 3] = readSignedShort();
            }

        }


        closeStream();
    }

    /**
     * Undoes the angleScale multiply from loadTrack and returns GameConfig.fixedShift units. angleScale
     * is captured at load time, so a later change to fixedScale does not skew the result.
     */
    public static int getScaledAngle(final int index) {
        return (segmentPitches[index] << GameConfig.fixedShift) / angleScale;
    }

    // Builds one single-row image per depth step from the source texture, shaded towards the
    // near and far ends and optionally blended with a tint colour.
    private static void buildShadeImages(int[] texture, Image[] rows, int firstWidth, int lastWidth,
                                         int nearWidth, int farWidth, int depthScale, int tint, int tintWeight) {

        // Row widths run 25, 33, ... 1097, which makes 135 images. rows needs at least 135 slots
        // and frameIndices at least 1097 ints.
        for (int i = 25, image = 0; i <= 1100; i += 8) {
            int alpha = 0;
            if (i >= farWidth) {
                // Beyond farWidth, alpha falls from 0 toward -128 at width 1100, which darkens the
                // row.
                alpha = -(((i - farWidth) << 7) / (1100 - farWidth));
            } else if (i <= nearWidth) {
                // At or below nearWidth, alpha rises from 0 to 64 at width 25, which brightens the
                // row. nearWidth equal to 25 divides by zero here.
                alpha = ((i - nearWidth) << 6) / (25 - nearWidth);
            }

            int d = (256 * 1000) / i;
            int lastRow = imageHeight - 1;
            // The inverse-width depth picks the source row, wrapped into the texture's height.
            // Example: i=25 gives d=10240.
            int v = d * lastRow / depthScale;

            int y = v % imageHeight;
            int x = i;
            // This is an 8.8 fixed-point step that fits the whole texture row into i pixels.
            // Example: width 64 and i=128 give 128, half a texel per pixel.
            int dx = (imageWidth << 8) / x;

            final int startRow = y;
            for (int j = 0; j < 1; ++j) {

                int rx = startRow + j;
                while (rx >= imageHeight) {
                    rx -= imageHeight;
                }

                // texture must hold imageWidth * imageHeight texels. u stays inside row rx because i
                // steps of dx add up to at most one row.
                int u = imageWidth * rx;

                u = u << 8;
                int base = j * x;

                for (int k = 0; k < x; ++k) {
                    int color = texture[u >> 8];
                    // interpolate with the next texel unless it wraps to the next row
                    if ((((u >> 8) + 1) % imageWidth) != 0) {
                        int nextColor = texture[(u >> 8) + 1];
                        color = blendColor(nextColor, color, (u & 255));
                    }

                    // Maps alpha onto 0..255 with an arithmetic shift: 64 gives 63, and -128 gives
                    // -128.
                    final int sub = (alpha * 255) >> 8;
                    int red = ((color >> 16) & 255) + sub;
                    int green = ((color >> 8) & 255) + sub;
                    int blue = ((color) & 255) + sub;
                    red = (red < 0) ? 0 : ((red > 255) ? 255 : red);
                    green = (green < 0) ? 0 : ((green > 255) ? 255 : green);
                    blue = (blue < 0) ? 0 : ((blue > 255) ? 255 : blue);

                    final int dst = 0xFF000000 | (red << 16) | (green << 8) | blue;
                    int mix = dst;

                    // A tintWeight of 0 turns the tint off. Otherwise tintWeight is passed as the blend weight.
                    if (tintWeight != 0) {
                        mix = blendColor(tint, mix, tintWeight);
                    }

                    frameIndices[base + k] = mix;

                    u += dx;
                }
            }

            // Alpha processing is off, so the opaque alpha set above is not relied on.
            rows[image++] = Image.createRGBImage(frameIndices, i, 1, false);
        }
    }

    private static boolean dataLoaded = false;
    static int pendingIndex = -1;
    private static int[] extraTable;
    private static int [][] historyPairs;
    private static byte[] byteData;

    static final int MAX_LAPS = 5;
    static final int screenHeight2 = GameConfig.screenHeight;

    private static int currentTextId;
    private static int currentTextParam;
    private static int selection;
    private static short[][][] checkpointKeys;
    private static int[][] entryParamA; 
    private static int[][] entryParamB; 
    private static int[][] entryFlags; 
    private static int[][] entryCosts; 
    private static int[][] entryStatsA; 
    private static int[][] entryStatsB; 
    private static int[][] entrySlots; 
    private static int[][] entryLevels; 
    private static int[][] entryTiers; 
    private static int[][][] stageTriggers; 
    private static int[][] stageTriggerCounts; 
    private static int[][][] stageObjects; 
    private static int[][] countTable; 
    static int[][][] spriteTable; 
    private static int[][] stageExtraCounts; 
    private static boolean hasPendingSave;

    /**
     * Tables for types 0..5 are filled from resource "/14", and modeEvents gets one list per kind
     * 0..6. The read calls must keep the exact order and widths of the file layout, or every later
     * field is misread.
     */
    private static void loadGameData() {
        trackEvents = new int[6][][];
        stageTriggers = new int[6][][];
        stageTriggerCounts = new int[6][];
        stageObjects = new int[6][][];
        countTable = new int[6][];
        spriteTable = new int[6][][];
        stageExtraCounts = new int[6][];
        trackNameIds = new int[6][];
        entryParamA = new int[6][];
        entryParamB = new int[6][];
        entryFlags = new int[6][];
        entryCosts = new int[6][];
        entryStatsA = new int[6][];
        entryStatsB = new int[6][];
        entrySlots = new int[6][];
        entryLevels = new int[6][];
        entryTiers = new int[6][];
        modeEvents = new byte[7][][];
        // One flag per (entry, kind) pair, at index entry * 7 + kind; modeEvents.length is 7 here.
        byte[] hasType = new byte[(trackRecords.length / 8) * modeEvents.length];
        byte[] typeIndex = new byte[(trackRecords.length / 8) * modeEvents.length];
        GameCanvas.openResource("/14");
        // trackRecords holds 8 shorts per entry. Short 1 is the type id (it must be 0..5 to index
        // the tables above), and -1 means the entry has no data chunk.
        for (int i = 0; i < trackRecords.length / 8; i++) {
            short typeId;
            if ((typeId = trackRecords[(i << 3) + 1]) != -1) {
                GameCanvas.seekChunk(typeId);
                int count = GameCanvas.readUnsignedByte()&0xFF;
                trackNameIds[typeId] = new int[count];
                entryParamA[typeId] = new int[count];
                entryParamB[typeId] = new int[count];
                entryFlags[typeId] = new int[count];
                entryCosts[typeId] = new int[count];
                entryStatsA[typeId] = new int[count];
                entryStatsB[typeId] = new int[count];
                entrySlots[typeId] = new int[count];
                entryLevels[typeId] = new int[count];
                entryTiers[typeId] = new int[count];
                for (int e = 0; e < count; e++) {
                    trackNameIds[typeId][e] = GameCanvas.readUnsignedShort();
                    entryParamA[typeId][e] =GameCanvas.readUnsignedShort();
                    entryParamB[typeId][e] = GameCanvas.readUnsignedShort();
                    entryFlags[typeId][e] = GameCanvas.readUnsignedByte()&0xFF;
                    entryCosts[typeId][e] = GameCanvas.readInt();
                    entryStatsA[typeId][e] = readSignedByte();
                    entryStatsB[typeId][e] = readSignedByte();
                    entrySlots[typeId][e] = GameCanvas.readUnsignedByte()&0xFF;
                    entryLevels[typeId][e] = GameCanvas.readUnsignedByte()&0xFF;
                    entryTiers[typeId][e] = GameCanvas.readUnsignedByte()&0xFF;
                }
                int actionCount = GameCanvas.readUnsignedByte()&0xFF;
                trackEvents[typeId] = new int[actionCount][17];
                stageTriggers[typeId] = new int[actionCount][];
                stageTriggerCounts[typeId] = new int[actionCount];
                stageObjects[typeId] = new int[actionCount][];
                countTable[typeId] = new int[actionCount];
                spriteTable[typeId] = new int[actionCount][];
                stageExtraCounts[typeId] = new int[actionCount];
                for (int ai = 0; ai < actionCount; ai++) {
                    trackEvents[typeId][ai][0] = GameCanvas.readUnsignedByte()&0xFF;
                    trackEvents[typeId][ai][1] = readSignedInt();
                    trackEvents[typeId][ai][2] = readSignedInt();
                    trackEvents[typeId][ai][3] = readSignedInt();
                    trackEvents[typeId][ai][4] = GameCanvas.readUnsignedByte()&0xFF;
                    trackEvents[typeId][ai][5] = GameCanvas.readUnsignedByte()&0xFF;
                    trackEvents[typeId][ai][6] = readSignedShort();
                    trackEvents[typeId][ai][7] = readSignedShort();
                    trackEvents[typeId][ai][8] = readSignedByte();
                    trackEvents[typeId][ai][9] = readSignedByte();
                    trackEvents[typeId][ai][10] = readSignedByte();
                    trackEvents[typeId][ai][11] = readSignedByte();
                    trackEvents[typeId][ai][12] = GameCanvas.readUnsignedShort();
                    trackEvents[typeId][ai][13] = readSignedByte();
                    trackEvents[typeId][ai][14] = readSignedByte();
                    trackEvents[typeId][ai][15] = GameCanvas.readUnsignedByte()&0xFF;
                    trackEvents[typeId][ai][16] = GameCanvas.readUnsignedByte()&0xFF;
                    int triggerCount = GameCanvas.readUnsignedByte()&0xFF;
                    stageTriggerCounts[typeId][ai] = triggerCount;
                    // Three ints per trigger: an unsigned short, a byte, then an unsigned short.
                    stageTriggers[typeId][ai] = new int[triggerCount * 3];
                    for (int tr = 0; tr < triggerCount; tr++) {
                        stageTriggers[typeId][ai][tr * 3] = GameCanvas.readUnsignedShort();
                        stageTriggers[typeId][ai][tr * 3 + 1] = GameCanvas.readUnsignedByte()&0xFF;
                        stageTriggers[typeId][ai][tr * 3 + 2] = GameCanvas.readUnsignedShort();
                    }
                    int objCount = GameCanvas.readUnsignedByte()&0xFF;
                    countTable[typeId][ai] = objCount;
                    // Six ints per object, with five read from the stream. Slot 5 always starts at
                    // 0.
                    stageObjects[typeId][ai] = new int[objCount * 6];
                    for (int ob = 0; ob < objCount; ob++) {
                        stageObjects[typeId][ai][ob * 6] = GameCanvas.readUnsignedByte()&0xFF;
                        // The cast keeps the 16 bits as a signed value, so 0xFFFF becomes -1.
                        stageObjects[typeId][ai][ob * 6 + 1] = (short)(GameCanvas.readUnsignedShort());
                        stageObjects[typeId][ai][ob * 6 + 2] = GameCanvas.readUnsignedByte()&0xFF;
                        stageObjects[typeId][ai][ob * 6 + 3] = (short)(GameCanvas.readUnsignedShort());
                        stageObjects[typeId][ai][ob * 6 + 4] = (short)(GameCanvas.readUnsignedShort());
                        stageObjects[typeId][ai][ob * 6 + 5] = 0;
                    }
                    // these records are read only to skip over them
                    int flagCount;
                    if ((flagCount = GameCanvas.readUnsignedByte()&0xFF) > 0)
                        for (int f = 0; f < flagCount; f++) {
                            GameCanvas.readUnsignedByte();
                            GameCanvas.readUnsignedShort();
                            GameCanvas.readUnsignedShort();
                            GameCanvas.readUnsignedShort();
                        }
                    int extraCount;
                    if ((extraCount = GameCanvas.readUnsignedByte()&0xFF) > 0) {
                        // When the count is 0, the count stays 0 and spriteTable keeps a null row
                        // for this action.
                        stageExtraCounts[typeId][ai] = extraCount;
                        spriteTable[typeId][ai] = new int[extraCount];
                        for (int si = 0; si < extraCount; si++)
                            spriteTable[typeId][ai][si] = GameCanvas.readInt();
                    }
                    int kind = spriteType(i);
                    // A checkpointKeys row is sized by the action count of the first entry that maps
                    // to that row. Later entries with the same kind reuse that row.
                    int slot = ai, row = kind, cols = actionCount;
                    if (checkpointKeys == null)
                        checkpointKeys = new short[6][][];
                    if (checkpointKeys[row] == null)
                        checkpointKeys[row] = new short[cols][];
                    int keyCount;
                    if ((keyCount = readSignedShort()) > 0) {
                        checkpointKeys[row][slot] = new short[keyCount];
                        for (int entry = 0; entry < keyCount; entry++)
                            checkpointKeys[row][slot][entry] = (short)readSignedShort();
                    }
                    // Only kinds 0..6 are indexed. If two actions of one entry share a kind, the
                    // later action index is the one kept.
                    if (trackEvents[typeId][ai][0] < 7) {
                        hasType[(i * 7) + trackEvents[typeId][ai][0]] = 1;
                        typeIndex[(i * 7) + trackEvents[typeId][ai][0]] = (byte)ai;
                    }
                }
            }
        }
        GameCanvas.closeStream();
        // There are two passes per kind: first count the entries that have it, then fill rows of
        // {entry index, action index}. For example, flag index 15 gives entry 2 and kind 1. The
        // entry index is stored as a byte.
        for (int i = 0; i < 7; i++) {
            int j = 0;
            for (int k = i; k < hasType.length; k += 7)
                j += hasType[k];
            modeEvents[i] = new byte[j][2];
            j = 0;
            for (int k = i; k < hasType.length; k += 7) {
                if (hasType[k] == 1) {
                    modeEvents[i][j][0] = (byte)(k / 7);
                    modeEvents[i][j][1] = typeIndex[k];
                    j++;
                }
            }
        }
        // This has to run after modeEvents is built. It also sets the default values that the saved
        // records then overwrite.
        buildRecordTables();
        // each record holds a count byte followed by 4-byte values
        try {
            byte[] timeData = GameCanvas.readRecords("Sonic_Racing_Time_Attack");
            // The else belongs to the inner if. Defaults are saved when the record is missing or
            // its count byte differs from the array length.
            if (mode1BestTimes != null)
                if (timeData != null && timeData[0] == mode1BestTimes.length)
                    for (int idx = 0; idx < mode1BestTimes.length; idx++)
                        mode1BestTimes[idx] = readInt(timeData, 1 + (idx << 2));
                else
                    saveTimeAttack();
            byte[] modeData = GameCanvas.readRecords("Sonic_Racing_Mode_Record");
            // When there are no mode tables, the method returns without reading or saving the mode
            // record.
            if (mode4BestTimes == null)
                return;
            // The mode record stores mode4BestTimes and then bestPoints under one count byte.
            // bestPoints[0] starts at byte 1 + mode4BestTimes.length * 4.
            if (modeData != null && modeData[0] == mode4BestTimes.length + bestPoints.length) {
                for (int idx = 0; idx < mode4BestTimes.length; idx++)
                    mode4BestTimes[idx] = readInt(modeData, 1 + (idx << 2));
                for (int idx = 0; idx < bestPoints.length; idx++)
                    bestPoints[idx] = readInt(modeData, 1 + (idx << 2) + (mode4BestTimes.length << 2));
                return;
            }
            saveModeRecords();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void buildRecordTables() {
        // Three ints per kind-1 entry, taken from trackEvents columns 1..3. The kind-4 and kind-5
        // tables take column 1 only.
        mode1BestTimes = new int[modeEvents[1].length * 3];
        mode4BestTimes = new int[modeEvents[4].length];
        bestPoints = new int[modeEvents[5].length];
        for (int i = 0; i < modeEvents[1].length; i++)
            for (int j = 0; j < 3; j++)
                mode1BestTimes[i * 3 + j] = trackEvents[modeEvents[1][i][0]][modeEvents[1][i][1]][j + 1];
        for (int i = 0; i < modeEvents[4].length; i++)
            mode4BestTimes[i] = trackEvents[modeEvents[4][i][0]][modeEvents[4][i][1]][1];
        for (int i = 0; i < modeEvents[5].length; i++)
            bestPoints[i] = trackEvents[modeEvents[5][i][0]][modeEvents[5][i][1]][1];
    }

    private static void setCurrentText(int id) {
        setPanelTitle(id, -1);
    }

    private static void setPanelTitle(int id, int value) {
        currentTextId = id;
        currentTextParam = value;
    }

    private static void drawCurrentText(int x, int y) {
        // A negative id means no title is drawn.
        if (currentTextId < 0)
            return;
        int[] offsets = new int[4];
        sprites[3].getModuleBounds(cardId, 1, offsets, 0);
        fonts[2].setPalette(1);
        ImageOps font = fonts[2];
        Graphics gfx = GameCanvas.currentGraphics;
        String text = GameCanvas.getStringAt(currentTextId);
        int tx = x + offsets[0];
        int ty = y + offsets[1];
        font.drawText(gfx, text, tx, ty, 0x11, true);
    }

    private static void drawCard(int x, int y) {
        int[] offsets = new int[4];
        sprites[3].getModuleBounds(cardId, 0, offsets, 0);
        ImageOps card = sprites[3];
        Graphics gfx = GameCanvas.currentGraphics;
        int id = cardId;
        card.drawFrame(gfx, id, x, y, 0, 0, 0);
        // 0x80 alpha gives a half-transparent black fill over the part-0 bounds of the card frame.
        GameCanvas.fillTileColor(0x80000000);
        GameCanvas.fillTiled(GameCanvas.currentGraphics, x + offsets[0], y + offsets[1], offsets[2], offsets[3]);
    }

    private static void drawOptionList(int selected, int x, int y) {
        drawCard(x, y);
        drawCurrentText(x, y);
        // these two option sets mark the selection with an arrow instead of a bar
        int mode = (currentOptions == pauseMenuTextIds || currentOptions == pauseMenuStates) ? 1 : 0;
        int[] offsets = new int[4];
        sprites[3].getModuleBounds(cardId, 0, offsets, 0);
        int count = currentOptions.length;
        // Integer division: a height of 90 with 4 options gives rows of 22, which leaves 2 pixels
        // unused at the bottom.
        int rowH = offsets[3] / count;
        int colW = offsets[2];
        int baseX = x;
        int leftX = x + offsets[0];
        int topY = y + offsets[1];
        // From here on, offsets holds the part-1 bounds, so text x comes from part 1. topY, rowH
        // and colW were taken from part 0 first.
        sprites[3].getModuleBounds(cardId, 1, offsets, 0);
        for (int row = 0; row < count; row++) {
            // The palette is reset on every row because the selected row switches it to 2.
            fonts[0].setPalette(1);
            if (row == selected) {
                int col;
                if (mode == 0) {
                    col = 0xFF000000;
                    // The bar is drawn as two halves that meet at CENTER_X. It sits 1 pixel below
                    // the row's vertical middle.
                    GameCanvas.fillPattern(CENTER_X, topY + row * rowH + (rowH >> 1) + 1, colW / 2, 6, col , 0x00FF0000, 8);
                    GameCanvas.fillPattern(CENTER_X - (colW / 2), topY + row * rowH + (rowH >> 1) + 1, colW / 2, 6, col, 0x00FF0000, 4);
                }
                fonts[0].setPalette(2);
                if (mode != 0) {
                    ImageOps sprite = sprites[6];
                    Graphics gfx = GameCanvas.currentGraphics;
                    int arrowY = topY + row * rowH + 15;
                    int arrowX = leftX + 25;
                    sprite.drawAnimFrame(gfx, 1, 0, arrowX, arrowY, 0, 0, 0);
                }
            }
            String suffix;
            if (frameTick2 == 33) {
                suffix = "";
                // Only in state 33 does one row get a suffix: row 1 of a 5-option list or row 2 of
                // a 6-option list. Both conditions pick string 57 when soundEnabled and 58 otherwise.
                if (currentOptions.length == 5 && row == 1)
                    suffix = GameCanvas.getStringAt((false ^ (soundEnabled)) ? 57 : 58);
                else if (currentOptions.length == 6 && row == 2)
                    suffix = GameCanvas.getStringAt(soundEnabled?57:58);
                ImageOps font = fonts[0];
                Graphics gfx = GameCanvas.currentGraphics;
                String text = (new StringBuffer()).append(GameCanvas.getStringAt(currentOptions[row])).append(suffix).toString();
                int tx = baseX + offsets[0];
                int ty = topY + row * rowH + (rowH >> 1);
                font.drawText(gfx, text, tx, ty, 3, true);
            } else {
                ImageOps font = fonts[0];
                Graphics gfx = GameCanvas.currentGraphics;
                String text = GameCanvas.getStringAt(currentOptions[row]);
                int tx = baseX + offsets[0];
                int ty = topY + row * rowH + (rowH >> 1);
                font.drawText(gfx, text, tx, ty, 3, true);
            }
        }
    }

    private static void resetMenu() { 
        menuActive = false;
        stopMusic(0);
        // Track 6 is played after a win, and 7 otherwise.
        playTrack(0, raceWon ? 6 : 7, false, 0);
        setSoftKeys(-1, -1);
        startBlink();
        resultBanner = new AppState(sprites[14], HudLayout.resultAnimX, HudLayout.resultAnimY);
        resultBanner.setSequence(0, 1);
        selection = 0;
    }
 
    /**
     * Sums the run of values that share the sign of segmentTurns[start], wrapping past trackLength
     * back to 0. The run ends at a zero, a sign change, or a full lap. For example, flags {2, 3,
     * -1} from start 0 give 5. A zero at start gives 0.
     */
    static int bendTotal(int start) {
        int sum = 0, j = start;
        if (segmentTurns[start] != 0) {
            while ((segmentTurns[start] * segmentTurns[j]) > 0) {
                sum += segmentTurns[j];
                if ((j = (j + 1) % trackLength) == start)
                    break;
            }
            return sum;
        }
        return 0;
    }

    static  int lookupTableValue(int table, int idx, int col) {
        // Table 2 reads its row from colorA, and any other value reads from colorB. Rows are 13
        // wide, so row 2, column 4 reads index 30.
        int row = table == 2 ? colorA[idx] : colorB[idx];
        return surfaceRows[row * 13 + col];
    }

    static Actor findRacerById(int id) {
        // Returns the first actor whose kind matches, or null if none does. Every slot in actors
        // must be non-null.
        for (int i = 0; i < actors.length; i++)
            if (id == actors[i].kind)
                return actors[i];
        return null;
    }

    private static Actor findRacerByKey(int key) {
        // Matches on racerIndex and returns the first hit, or null if there is no match.
        for (int i = 0; i < actors.length; i++)
            if (key == actors[i].racerIndex)
                return actors[i];
        return null;
    }


    private static boolean flagA;

    private static boolean flagB;

    private static boolean flagC = false;

    private static int[][] difficultyProfiles;

    private static String nextLabel;

    private static int[] unlockedFlags;

    private static int[] rankTable;

    private static int[] bonusTable;

    private static int[] timeTable;

    private static boolean flagB2;

    private static boolean flagA3;

    private static int[][] tileInfo;

    private static byte[] rowBytes;

    private static short[] indexTable;

    static final int sharpCurveThreshold = 0;

    static final int phaseMax = 0;

    static final int tickRate = 0;

    static final int lapLimit = 0;

    private static int clearAlphaStep;

    static int tutorialStage;

    /**
     * The 15..40 input that Actor.resetPlayers passes to computeDrag for its drag factors. Nothing
     * sets it, so it stays 0, which computeDrag clamps to 15.
     */
    static int dragLevel;

    static final int countdownStart = TUTORIAL_DELAY;

    static int entryCount;

    private static int nextEntry;

    private static boolean cheatActive;

    private static int cheatPos;

    private static int[] altSequence;

    private static boolean flagB3;

    private static boolean flagA2;

    private static int cameraPos;

    static int prevCameraPos;

    private static int bgScroll;

    static int raceLength;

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

    static Actor[] bullets;

    static boolean nearDanger;

    static int frameCounter;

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
        int segment = player.trackSegment;
        nearDanger = false;
        // The danger flag is raised only on non-zero segment types whose absolute curve exceeds
        // sharpCurveThreshold.
        if (segmentTurns[segment] != 0) {
            int curve;
            if ((curve = bendTotal(segment)) < 0) {
                curve = -curve;
            }
            if (curve > sharpCurveThreshold) {
                nearDanger = true;
            }
        }
        player.tick(elapsed);
        // Progress counts segments from the start of lap 1 and is 0 before it. For example, with
        // trackLength 200, lap 2 and segment 30 it is 230. totalSegments has to use the same units
        // for the stage thresholds below.
        int progress = player.lap - 1 < 0 ? 0 : (player.lap - 1) * trackLength + player.trackSegment;
        int previousStage = raceStage;
        // The race is split into stages by the player's overall progress
        if (progress <= 20) {
            raceStage = 0;
        } else if (progress <= totalSegments / 3) {
            raceStage = 1;
        } else if (progress <= (totalSegments << 1) / 3) {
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
                    if (actor.paceMode == 2 && actor.place > player.place) {
                        actor.setPaceMode(4);
                    }
                    if (actor.paceMode == 3 && actor.place < player.place) {
                        actor.setPaceMode(4);
                    }
                }
            }
        }
        switch (raceStage) {
            case 0:
                {
                    if (stageTimer < 0L) {
                        stageTimer = GameCanvas.paintTime;
                        lastPlayerRank = player.place;
                        setAllAiModes(1);
                        break;
                    }
                    if (GameCanvas.paintTime - stageTimer > 3500L) {
                        lastPlayerRank = player.place;
                        stageTimer = GameCanvas.paintTime;
                    }
                    break;
                }
            case 1:
                {
                    if (stageTimer < 0L) {
                        lastPlayerRank = player.place;
                        stageTimer = GameCanvas.paintTime;
                        setAllAiModes(4);
                        break;
                    }
                    if (GameCanvas.paintTime - stageTimer > 3500L) {
                        // Every 3.5 s: if the player has not gained a place and is not leading, a
                        // losing player or one in last place pulls an actor ahead into mode 2. A
                        // player who has gained a place or leads gets an actor behind moved into
                        // mode 3.
                        if (player.place >= lastPlayerRank && player.place != 0) {
                            if (player.place > lastPlayerRank || player.place == actors.length - 1) {
                                adjustActorAhead();
                            }
                        } else {
                            adjustActorBehind();
                        }
                        lastPlayerRank = player.place;
                        stageTimer = GameCanvas.paintTime;
                    }
                    break;
                }
            case 2:
                {
                    if (stageTimer < 0L) {
                        stageTimer = GameCanvas.paintTime;
                        lastPlayerRank = player.place;
                        break;
                    }
                    // Same check as stage 1 on a 2.5 s period, but any stall or loss of place
                    // triggers adjustActorAhead.
                    if (GameCanvas.paintTime - stageTimer > 2500L) {
                        if (player.place >= lastPlayerRank && player.place != 0) {
                            adjustActorAhead();
                        } else {
                            adjustActorBehind();
                        }
                        lastPlayerRank = player.place;
                        stageTimer = GameCanvas.paintTime;
                    }
                    break;
                }
            case 3:
                {
                    if (stageTimer < 0L) {
                        stageTimer = GameCanvas.paintTime;
                        lastPlayerRank = player.place;
                        break;
                    }
                    if (GameCanvas.paintTime - stageTimer > 1500L) {
                        // Every 1.5 s the final stage puts everyone back in mode 4, unless the
                        // player is last.
                        stageTimer = GameCanvas.paintTime;
                        if (player.place != actors.length - 1) {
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
                actors[i].tick(elapsed);
            }
        }
        SkillManager.checkSpawn();
        Actor[] shots = shotPool;
        for (int i = 0; i < shots.length; i++) {
            if (shots[i].active) {
                shots[i].updateShot(elapsed);
                if (shots[i].action != 11) {
                    shots[i].update(elapsed);
                }
            }
        }
        for (int i = 0; i < shots.length; i++) {
            // Only shots with zero jumpSpeed take part in hit tests this frame.
            if (shots[i].active && shots[i].jumpSpeed == 0) {
                if (shots[i].action != 11) {
                    shots[i].collideWithTrack(false);
                }
                for (int j = 0; j < actors.length; j++) {
                    // Only shots on a neighbouring segment that were not fired by this actor can hit it
                    if (Math.abs(shots[i].trackSegment - actors[j].trackSegment) <= 1 && shots[i].shooterId != actors[j].kind) {
                        int reach = actors[j].extents[5] + shots[i].extents[5];
                        int distance = Math.abs(shots[i].lateralOffset - actors[j].lateralOffset);
                        // A kind 3 shot can only hit its own target. A powered shot hits
                        // regardless of distance.
                        if (shots[i].action == 3 && shots[i].targetId == actors[j].kind && (distance < reach || shots[i].fixedTarget != 0)) {
                            if (shots[i].fixedTarget != 0) {
                                player.currentSpeed = 100 << GameConfig.fixedShift;
                            }
                            if (shots[i].shooterId == player.kind) {
                                playTrack(0, -1, false, 0);
                            }
                            // In mode 6 only tutorial stages 5 and 6 stun. The countdown restarts for
                            // an unpowered hit on 5 or a powered hit on 6.
                            if (gameMode == MODE_TUTORIAL) {
                                if (tutorialStage == 5 || tutorialStage == 6) {
                                    actors[j].onHit(16384, 0, null);
                                    actors[j].effects.start(32, 0, 4200, 1);
                                    if (!actors[j].caught) {
                                        actors[j].caught = true;
                                        actors[j].jumpHeight = 0;
                                        actors[j].actionState = 6;
                                    }
                                    if (tutorialStage == 5 && shots[i].fixedTarget == 0 || tutorialStage == 6 && shots[i].fixedTarget != 0) {
                                        countdownFrame = countdownStart;
                                    }
                                }
                            } else if (actors[j].effect != 1 && actors[j].effect != 32 && actors[j].effect != 4) {
                                actors[j].onHit(16384, 0, null);
                                actors[j].effects.start(32, 0, 4200, 1);
                                if (!actors[j].caught) {
                                    actors[j].caught = true;
                                    actors[j].jumpHeight = 0;
                                    actors[j].actionState = 6;
                                }
                            }
                            // The break means a shot hits at most one actor per frame.
                            shots[i].releaseShot();
                            break;
                        }
                        if ((shots[i].action == 6 || shots[i].action == 0) && distance < reach) {
                            if (actors[j].effect != 1 && actors[j].effect != 32 && actors[j].effect != 4) {
                                // A held shield is spent instead of applying the stun.
                                if (actors[j].stagedKind != -1) {
                                    actors[j].spendStagedUse(true);
                                } else {
                                    actors[j].onHit(16384, 0, null);
                                    if (!actors[j].caught) {
                                        actors[j].caught = true;
                                        actors[j].jumpHeight = 0;
                                        actors[j].actionState = 6;
                                    }
                                }
                                if (shots[i].shooterId == player.kind) {
                                    playTrack(0, -1, false, 0);
                                }
                            }
                            shots[i].releaseShot();
                            break;
                        }
                    }
                }
            }
        }
        SkillManager.tickTimers(elapsed);
        SkillManager.bobMarkers();
        // The camera and the player's offset are not updated after the race ends, or while the
        // first entry's state is 10.
        if (!raceFinished && eventKind[0] != 10) {
            int lastSegment = Actor.playerSegment;
            int lastX = Actor.playerLateralOffset;
            int lastZ = Actor.playerSegmentProgress;
            if (lastX != player.lateralOffset || lastZ != player.segmentProgress) {
                int dx = player.lateralOffset - lastX;
                // Each segment spans 1024 z units, so crossing segments adds 1024 per segment. For
                // example, moving from segment 5 z 1000 to segment 6 z 20 gives dz = 20 - 1000 +
                // 1024 = 44.
                int dz = player.segmentProgress - lastZ + (player.trackSegment - lastSegment << 10);
                player.seek(lastSegment, lastX, lastZ, dx, dz);
            }
            updateCamera(elapsed);
            player.updateSteering();
        }
        if (!raceFinished) {
            sortActorsByProgress();
        }
        updateBackground();
        updateShake(elapsed);
    }

    // Scrolls the background layers by the camera movement and wraps them into one tile width
    private static void updateBackground() {
        int scroll = bgScroll + (cameraPos - prevCameraPos);
        bgScroll = scroll;
        // The scroll is turned into degrees (0..359) before scaling, then wrapped by bgAngleWrap.
        bgAngleOffset = GameCanvas.roundFixed((scroll * 360 >> GameConfig.angleBits) % 360 * bgAngleScale) % bgAngleWrap;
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
        int halfOffset = 0 >> GameConfig.angleBits >> 1;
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
        // The pass stops at the first actor ahead whose lap exceeds lapCount. Finished actors,
        // and everyone in front of them, keep their places.
        for (int i = actors.length - 1; i > 0 && (ahead = actors[i - 1]).lap <= lapCount; i--) {
            if (actors[i].place > ahead.place && actors[i].distanceTo(ahead) > 0) {
                // Rank is kept equal to the array index. An overtaker can climb several places in
                // one pass because it is compared again at its new index.
                actors[i].place = i - 1;
                actors[i - 1].place = i;
                Actor swap = actors[i];
                actors[i] = actors[i - 1];
                actors[i - 1] = swap;
            }
        }
    }

    static int timeLimitScaled(int input) {
        // The input is scaled by 2^fixedShift / 1000, so with fixedShift 12, 100 becomes 409 after
        // truncation.
        return (input << GameConfig.fixedShift) / 1000;
    }

    static int speedScaled(int input) {
        // The input is scaled by 10/36 in fixed point, so 72 becomes 20 << fixedShift. input <<
        // fixedShift times 10 must fit in an int.
        return (input << GameConfig.fixedShift) * 10 / 36;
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
    private static void recordMode1Time(int keep, int value) {
        // A zero first entry marks an empty slot, so all three entries get the value. Storing 0
        // therefore leaves the slot looking empty again.
        if (mode1BestTimes[menuChoices[12] * 3] == 0) {
            for (int i = 0; i < 3; i++) {
                mode1BestTimes[menuChoices[12] * 3 + i] = value;
            }
        } else {
            int slot = 2;
            // With keep 0 the history shifts fully and the value lands in entry 0. Keep 1
            // preserves entry 0 and writes entry 1. Keep 2 overwrites only entry 2.
            for (int i = 0; i < 2 - keep; i++) {
                mode1BestTimes[menuChoices[12] * 3 + slot] = mode1BestTimes[menuChoices[12] * 3 + slot - 1];
                slot--;
            }
            mode1BestTimes[menuChoices[12] * 3 + slot] = value;
        }
    }

    private static void initTutorial() {
        gameMode = MODE_TUTORIAL;
        // Buffers must exist before index 0 of each is written below.
        initBuffers();
        currentRow[0] = 0;
        eventTrack[0] = 0;
        eventRow[0] = (byte) gameMode;
        // The stage table is indexed by track and event row, and entry 0 gives the
        // state byte.
        eventKind[0] = (byte) trackEvents[eventTrack[0]][eventRow[0]][0];
        hintTexts[0] = GameCanvas.getStringAt(157);
        descTexts[0] = GameCanvas.getStringAt(177 + eventKind[0]);
        modeInitialized = true;
        hintBase[0] = (byte) spriteAnchor(0);
        hintLength[0] = (byte) slotIndex(0);
        hudTexts[0] = GameCanvas.getStringAt(59);
        playerRacer = 0;
        curCursor = 0;
        nextLabel = GameCanvas.getStringAt(racerNameId(playerRacer));
        GameCanvas.getStringAt(174);
        tutorialStage = 0;
        countdownFrame = 0;
        clearAlphaStep = 0;
        tipText = GameCanvas.getStringAt(272 + GameCanvas.randomRange(0, 7));
    }

    private static void drawTutorialHud() {
        // The overlay is drawn only in frame states 41 and 42 with tutorialStage at most 9. State 41
        // additionally needs countdownFrame -1.
        if (tutorialStage > 9) {
            return;
        }

        if (frameTick2 != 42 && frameTick2 != 41) {
            return;
        }
        if (frameTick2 == 41 && countdownFrame != -1) {
            return;
        }

        GameCanvas.fillTileColor(0xBB000000);
        GameCanvas.fillTiled(GameCanvas.currentGraphics, 0, 0, GameConfig.screenWidth, 88);

        if (countdownFrame > 0 && tutorialStage < 9) {
            fonts[2].setPalette(2);
            // The countdown text shows on two of every three frames, which makes it blink.
            if (countdownFrame % 3 >= 1) {
                fonts[2].drawText(GameCanvas.currentGraphics, GameCanvas.getStringAt(80), CENTER_X, 85, 0x21, true);
            }
        } else if (frameTick2 == 41 && countdownFrame == -1) {
            fonts[2].setPalette(1);
            short[] lineEnds = fonts[2].wrapText(GameCanvas.getStringAt(79), HudLayout.captionWidth);
            fonts[2].drawWrappedText(GameCanvas.currentGraphics, GameCanvas.getStringAt(79), lineEnds, CENTER_X, 5, 0, -1, 17, -1);
            fonts[2].drawText(GameCanvas.currentGraphics, GameCanvas.getStringAt(50), CENTER_X, 85, 0x21, true);
            // Key 17 leaves the prompt for state 4.
            if (GameCanvas.findPressedKey() == 17) {
                setLoadTarget(4, 17);
                goToState(4);
            }
        }

        if (frameTick2 == 42) {
            int icon1 = -1, icon2 = -1;
            switch (tutorialStage) {
                case 0:
                case 1:
                case 2:
                case 3:
                    icon1 = tutorialStage;
                    icon2 = 7 + tutorialStage;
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
            // The second icon toggles every 16 frames of frameCounter.
            boolean showIcon2 = (frameCounter >> 4 & 1) == 0;
            if (icon1 >= 0 && icon2 >= 0) {
                sprites[12].drawFrame(GameCanvas.currentGraphics, icon1, CENTER_X, 115, 0, 0, 0);
                if (showIcon2) {
                    sprites[12].drawFrame(GameCanvas.currentGraphics, icon2, CENTER_X, 115, 0, 0, 0);
                }
            }

            if (tutorialStage == 4) {
                SkillManager.leftTimer.draw(300, 86, 2048, 0);
            } else if (tutorialStage == 7) {
                SkillManager.topTimer.draw(300, 85, 2048, 0);

                fonts[2].setPalette(2);
                if (player.combo < 10) {
                    fonts[2].drawText(GameCanvas.currentGraphics, "X" + player.combo, CENTER_X, 85, 0x21, true);
                }
            } else if (tutorialStage == 5 || tutorialStage == 6) {
                sprites[25].drawFrame(GameCanvas.currentGraphics, 18, 18, 105, 0, 0, 0);
                sprites[25].drawFrame(GameCanvas.currentGraphics, 3, 18, 105, 0, 0, 0);
            } else if (tutorialStage == 8) {
                sprites[11].drawFrame(GameCanvas.currentGraphics, 8, 300, 86, 0, 0, 0);
            }

            fonts[2].setPalette(1);
            // The caption string for each tutorial stage is at 69 + tutorialStage.
            short[] lineEnds = fonts[2].wrapText(GameCanvas.getStringAt(69 + tutorialStage), HudLayout.captionWidth);
            fonts[2].drawWrappedText(GameCanvas.currentGraphics, GameCanvas.getStringAt(69 + tutorialStage), lineEnds, CENTER_X, 5, 0, -1, 17, -1);
        }
    }

    private static void resetFlags() {
        // These are the default masks: racers and tracks 0-2, classes 0-1, and cup 0 of
        // classes 0 and 1.
        unlockedRacers = 7;
        unlockedTracks = 7;
        unlockedClasses = 3;
        unlockedCups = 17;
        wonCups = 0;
        newCups = 0;

        for (int i = 0; i < bestTimes.length; i++) {
            bestTimes[i] = 0;
        }

        for (int i = 0; i < cardMasks.length; i++) {
            cardMasks[i] = 0;
        }

        unlockRacer(0);
        unlockTrack(0);
    }

    private static boolean hasWonCup(int x, int y) {
        // Grid cells map to bit y * cupNames.length + x. That index must stay below 32, since
        // Java masks int shift counts to 5 bits.
        if ((wonCups & (1 << (y * cupNames.length + x))) != 0) {
            return true;
        } else {
            return false;
        }
    }

    private static void markCupNew(int x, int y) {
        newCups |= (1 << (x + y * cupNames.length));
    }

    private static boolean anyNewCup() {
        if (newCups != 0) {
            return true;
        } else {
            return false;
        }
    }

    private static void unlockCup(int x, int y) {
        unlockedCups |= (1 << (x + y * cupNames.length));
    }

    private static boolean isCupUnlocked(int x, int y) {
        if ((unlockedCups & (1 << (x + y * cupNames.length))) != 0) {
            return true;
        } else {
            return false;
        }
    }

    private static void unlockRacer(int bit) {
        unlockedRacers = unlockedRacers | (1 << bit);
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

    private static boolean isRacerUnlocked(int index) {
        if ((unlockedRacers & (1 << index)) != 0) {
            return true;
        } else {
            return false;
        }
    }

    private static void unlockTrack(int bit) {
        unlockedTracks = unlockedTracks | (1 << bit);
    }

    private static boolean isTrackUnlocked(int index) {
        if ((unlockedTracks & (1 << index)) != 0) {
            return true;
        } else {
            return false;
        }
    }

    private static void unlockClass(int bit) {
        unlockedClasses = unlockedClasses | (1 << bit);
    }

    private static boolean isClassUnlocked(int index) {
        if ((unlockedClasses & (1 << index)) != 0) {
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
        if (eventTrack == null) {
            eventTrack = new byte[4];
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
        if (eventRow == null) {
            eventRow = new byte[4];
        }
        if (hintTexts == null) {
            hintTexts = new String[4];
        }
        if (descTexts == null) {
            descTexts = new String[4];
        }
        if (eventKind == null) {
            eventKind = new byte[4];
        }
    }

    static int trackAt(int a) {
        return eventTrack[a];
    }

    static int rowAt(int a) {
        return eventRow[a];
    }

    static int raceKindAt(int a) {
        return eventKind[a];
    }

    // Reports the end of the player's attack animation. Nothing in Game acts on it yet.
    static void notifyAttackEnd() {
    }

    private static void setAllAiModes(int mode) {
        for (int i = 0; i < actors.length; i++) {
            actors[i].setPaceMode(mode);
        }
    }

    // Switches the first actor far enough behind the player to AI mode 3
    private static void adjustActorBehind() {
        for (Actor actor = Actor.findByPlace(player.placeBehind()); actor != null; actor = Actor.findByPlace(actor.placeBehind())) {
            // Only an actor at least 8192 progress units behind the player qualifies. The walk
            // ends when atRank returns null.
            if (actor.paceMode != 3 && actor.distanceTo(player) <= -8192) {
                actor.setPaceMode(3);
                return;
            }
        }
    }

    // Switches the first actor far enough ahead of the player to AI mode 2
    private static void adjustActorAhead() {
        for (Actor actor = Actor.findByPlace(player.placeAhead()); actor != null; actor = Actor.findByPlace(actor.placeAhead())) {
            // Only an actor at least 8192 progress units ahead of the player qualifies.
            if (actor.paceMode != 2 && actor.distanceTo(player) >= 8192) {
                actor.setPaceMode(2);
                return;
            }
        }
    }

    private static void checkFpsCheat() {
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

        // cheatPos is shared with checkFpsCheat. After the full cheat sequence, keys 7-15 pick
        // attack 0-8, and other keys keep waiting.
        if (cheatPos == cheatSequence.length) {
            int key = GameCanvas.findReleasedKey();
            if (key >= 7 && key <= 15) {
                actor.nextMove = key - 7;
                cheatPos = 0;
                return;
            }
        } else {
            if (GameCanvas.isReleased(cheatSequence[cheatPos])) {
                cheatPos++;
                return;
            }
            if (GameCanvas.findReleasedKey() != -1) {
                cheatPos = 0;
            }
        }
    }

	private static short[] trackData;
	private static String titleText;
	private static int[] levelTimes;
	private static int[] levelScores;
	private static int[] bestLaps;
	private static int[] unlockFlags;
	private static int[] carStats;
	private static int[] splitTimes;
	private static int[] positions;
	private static int[] standings;
	private static int[] menuOffsets;
	private static short[] itemData;
	private static short[][] vehicleData;
	private static int brakeFollowDistance;
	private static int returnStep;
	private static int boostStep;
	private static int brakeSpeedScale;
	private static int brakeStepScale;
	private static boolean resultsShown;
	private static int[] recordTimes;
	private static int highlightIndex;
	/**
	 * Key sequence that toggles the cheat mode. No data gives it, so it is * # * #.
	 */
	private static int[] cheatSequence = {16, 17, 16, 17};
	private static int cheatProgress;
	private static boolean debugOverlay;
	private static boolean debugPaths;
	/**
	 * Scripted camera paths; each key holds segment, distance, yaw and pitch (in degrees).
	 */
	private static short[][] cameraScripts;
	private static int cameraScript;
	private static int cameraKey;
	private static int countdownTimer;
	private static int countdownDelay;
	private static int countdownInterval;
	private static int[] yawSmoothTimes;
	private static int[] yawMaxSteps;
	private static int cameraMode;
	private static int accelTime;
	static int movedX;
	static int movedY;
	static int movedSegment;
	static int outX;
	static int outY;
	static int focusHeight;
	private static int currentHeight;
	private static int targetYaw;
	private static int baseYaw;
	static int cameraYaw;
	static int cameraBob;
	private static int cameraPitch;
	private static int cameraTilt;
	static int cameraSegment;
	static int cameraZ;
	private static int cameraLean;
	private static int cameraRoll;
	static int currentFov;
	private static int cameraHeight;
	static int followDistance;
	static int extraFollowDistance;
	static int roadHalfWidth;
	static int[] segmentCurve;
	// Steering, drift and pace values that Actor reads. Nothing in the tree gives most of them a
	// value, so they keep the default until they are tuned.
	static int maxSteer;
	// Nothing switches drifting off, so the drift start stays open.
	static boolean driftEnabled = true;
	static int driftStartFrame;
	static int handoverTimer;
	static boolean autoThrottle;
	static int penaltyTicks;
	// The side of the drift that ended last, and the ticks since it ended
	static int lastDriftDirection;
	static int driftRecoverTicks;
	// Lane targets for the rivals: -99999 marks a used slot, -9999 a slot without a target
	static boolean laneCommandsPending;
	static int[] laneCommands;
	static int selectedSlot = -1;
	static int pendingBonus;
	static boolean autoAdvance;
	static int slideSpeed;
	// Below this curve, in degrees, Actor.updateSteering caps the steering error by speed; the
	// drift's end takes under 2 degrees as nearly straight too.
	static int straightAngle = 2;
	// The share, in percent, of a third of a drift's sideways offset that Actor.advance applies
	static int lateralPercent = 50;
	static int traction;
	static int tractionDefault;
	static int tractionMin;
	static int tractionMax;
	private static int countdownStage;
	static int driftYawOffset;
	private static int shakeDuration;
	static int shakeTime;
	private static int shakeAmplitudeX;
	private static int shakeAmplitudeY;
	private static int shakeSign;
	private static int shakeStrength;
	private static int cameraFov;

	// The levels of mode 0, as the track menu lists them; unlockTrack unlocks each one
	private static int getLevelCount() {
		return modeEvents[0].length;
	}

	private static boolean checkCheatCode() {
		// A matching press advances the progress. Any other press starts the sequence over.
		if (GameCanvas.isPressed(cheatSequence[cheatProgress])) {
			cheatProgress++;
		} else if (GameCanvas.findPressedKey() != -1) {
			cheatProgress = 0;
		}
		if (GameCanvas.isPressed(17)) {
			toggleFps();
		}
		// Returns true only on the frame the sequence completes. Each completion toggles cheat
		// mode and clears both debug flags.
		if (cheatProgress == cheatSequence.length) {
			cheatProgress = 0;
			cheatEnabled = !cheatEnabled;
			debugOverlay = false;
			debugPaths = false;
			if (cheatEnabled) {
				for (int index = 0; index < getLevelCount(); index++) {
					unlockTrack(index);
				}
				for (int index = 0; index < totalSlots(); index++) {
					unlockRacer(index);
				}
				for (int index = 0; index < classStates.length; index++) {
					unlockClass(index);
				}
				int previousHighlight = highlightIndex;
				highlightIndex = -1;
			}
			return true;
		}
		return false;
	}

	private static int getKeySegment(int key) {
		// Each key is four shorts, so key k starts at index 4k. Key 2 uses indices 8 to 11.
		return cameraScripts[cameraScript][key << 2];
	}

	private static int getKeyDistance(int key) {
		return cameraScripts[cameraScript][(key << 2) + 1];
	}

	private static int getKeyYaw(int key) {
		// Degrees to angle units, truncated toward zero: 90 becomes angleSteps/4.
		return cameraScripts[cameraScript][(key << 2) + 2] * GameCanvas.angleSteps / 360;
	}

	private static int getKeyPitch(int key) {
		return cameraScripts[cameraScript][(key << 2) + 3] * GameCanvas.angleSteps / 360;
	}

	private static void startCameraScript(int script) {
		if (cameraScripts != null) {
			// resetCamera also resets the camera mode and height, so the script values must be set
			// after it.
			resetCamera();
			cameraScript = script;
			cameraKey = 0;
			cameraSegment = getKeySegment(0);
			baseYaw = cameraYaw = getKeyYaw(cameraKey);
			cameraX = 0;
			currentHeight = cameraHeight = getKeyDistance(cameraKey);
		}
	}

	static void startShake(int duration, int amplitudeX, int amplitudeY, int strength) {
		if (demoMode) {
			return;
		}
		// A running shake is only replaced by one at least as strong
		if (shakeTime <= 0 || shakeStrength <= strength) {
			shakeDuration = duration;
			shakeAmplitudeX = amplitudeX;
			shakeAmplitudeY = amplitudeY;
			shakeStrength = strength;
			shakeSign = 1;
			shakeTime = duration;
		}
	}

	// Called when the player falls into a hole and when move 2 starts. No state in the tree
	// belongs to it, so it does nothing.
	static void resetSpin() {
	}

	private static void stopShake() {
		shakeTime = 0;
		moveOrigin(0, 0);
	}

	private static void updateShake(int dt) {
		if (demoMode) {
			stopShake();
			return;
		}
		if (shakeTime > 0) {
			// Shake fades out linearly and flips direction every frame
			int scale = ((shakeTime * shakeStrength) << GameConfig.fixedShift) / shakeDuration;
			// scale runs from shakeStrength (fixed point) down to zero over the duration. With
			// duration 400, time 100 and strength 2, it is 0.5 in fixed point.
			moveOrigin(GameCanvas.roundFixed(shakeAmplitudeX * scale) * shakeSign, GameCanvas.roundFixed(shakeAmplitudeY * scale) * shakeSign);
			shakeSign = -shakeSign;
			// shakeTime may end below zero; startShake treats any value up to 0 as idle.
			if ((shakeTime -= dt) <= 0) {
				moveOrigin(0, 0);
				return;
			}
		}
	}

	/**
	 * Writes a fixed-point time as mm:ss.hh0 into the text buffer.
	 */
	private static void formatTime(int time, boolean withHours, boolean withMillis, boolean showSign) {
		// Low bits hold the fraction and high bits the seconds. Only the magnitude is printed.
		// With showSign, a time of 0 gets '-'. 83.5 s prints as "01:23.500".
		int fraction = Math.abs(time) & GameCanvas.fixedScale - 1;
		int seconds = Math.abs(time) >> GameConfig.fixedShift;
		textBuffer.delete(0, textBuffer.length());
		int minutes = seconds / 60;
		if (showSign) {
			if (time > 0) {
				textBuffer.append('+');
			} else {
				textBuffer.append('-');
			}
		}
		if (minutes < 10) {
			textBuffer.append('0');
		}
		textBuffer.append(minutes);
		textBuffer.append(':');
		int wholeSeconds;
		if ((wholeSeconds = seconds % 60) < 10) {
			textBuffer.append('0');
		}
		textBuffer.append(wholeSeconds);
		textBuffer.append('.');
		int hundredths;
		if ((hundredths = fraction * 100 / GameCanvas.fixedScale) < 10) {
			textBuffer.append('0');
		}
		textBuffer.append(hundredths);
		// Pads hundredths to three digits.
		textBuffer.append('0');
	}

	private static void setCountdownStage(int stage) {
		switch (stage) {
			case 2:
				countdownDelay = 4000;
				countdownTimer = 1000;
				countdownInterval = 1000;
				break;
			case 3:
				countdownDelay = 3000;
				countdownTimer = 1000;
				countdownInterval = 1000;
				break;
			case 4:
				countdownDelay = 2000;
				countdownTimer = 1000;
				countdownInterval = 1000;
				break;
			case 5:
				countdownDelay = 1000;
				countdownTimer = 1000;
				countdownInterval = 1000;
				break;
			case 6:
				countdownDelay = 0;
				countdownTimer = 1000;
				countdownInterval = 1000;
				break;
			default:
				break;
		}
		// Stages outside 2 to 6 keep the current timers but are still recorded.
		countdownStage = stage;
	}


	private static void drawCountdown() {
		renderFrame(false);
		// tenths counts from 10 to 0 during each 1000 ms stage. Stages 3 to 6 pick digit
		// animations 0 to 3, and the frame is clamped to the last one.
		int tenths = countdownTimer / 100;
		if (countdownStage >= 3 && countdownStage <= 6 && eventKind[0] != 11) {
			int digit = countdownStage - 3;
			int frame = Math.min(10 - tenths, sprites[59].animationLength(digit) - 1);
			ImageOps countdownSprite = sprites[59];
			countdownSprite.drawAnimFrame(GameCanvas.currentGraphics, digit, frame, CENTER_X, 100, 0, 0, 0);
		}
		if (countdownStage == 6 && tenths < 7) {
			// In the last 0.7 s the overlay shrinks from scale 7 to 1 while alpha rises from 102
			// (at tenths 6) to 255.
			Effects.drawFrameTransformed(59, 22, GameCanvas.fixedScale * (tenths + 1), CENTER_X, 100, 0, false, 255 - 51 * (tenths >> 1), true);
		}
		drawTutorialHud();
		updatePhase(GameCanvas.elapsedMs);
		drawRaceHud();
	}

	/**
	 * Writes the number into the text buffer with a separator every three digits.
	 */
	private static void formatNumber(int value, char separator, boolean keepFourDigits) {
		textBuffer.delete(0, textBuffer.length());
		textBuffer.append(value);
		int length;
		int nextSeparator;
		// The first separator follows length%3 digits, so 1234567 becomes "1,234,567" and 123456
		// becomes "123,456". With keepFourDigits, 1234 stays whole.
		if ((nextSeparator = (length = textBuffer.length()) % 3) == 1 && keepFourDigits && length <= 4 || nextSeparator == 0) {
			nextSeparator += 3;
		}
		char[] digits = new char[length];
		textBuffer.getChars(0, length, digits, 0);
		textBuffer.delete(0, textBuffer.length());
		for (int index = 0; index < length; index++) {
			if (index == nextSeparator) {
				textBuffer.append(separator);
				nextSeparator += 3;
			}
			textBuffer.append(digits[index]);
		}
	}

	private static void resetCameraMode() {
		cameraMode = 0;
		setCameraMode(0);
	}

	/**
	 * mode also indexes yawFollowTimes and yawFollowSteps. Values other than 0 to 3 keep the previous
	 * setup but still reset lean, extra distance and FOV.
	 */
	private static void setCameraMode(int mode) {
		cameraMode = mode;
		if (mode == 0) {
			focusHeight = 200;
			cameraHeight = 426;
			followDistance = 1087;
			cameraFov = CameraFov.CHASE;
			cameraTilt = 0;
		} else if (mode == 1) {
			focusHeight = 200;
			cameraHeight = 146;
			followDistance = 200;
			cameraFov = CameraFov.CLOSE;
			cameraTilt = 0;
		} else if (mode == 2) {
			focusHeight = 200;
			cameraHeight = 102;
			followDistance = 100;
			cameraFov = CameraFov.BUMPER;
			cameraTilt = 0;
		} else if (mode == 3) {
			focusHeight = 200;
			cameraHeight = 1280;
			followDistance = 450;
			cameraFov = CameraFov.HIGH;
			cameraTilt = 0;
		}
		currentHeight = cameraHeight;
		cameraLean = 0;
		extraFollowDistance = 0;
		currentFov = cameraFov;
	}

	static int getCameraMode() {
		return cameraMode;
	}

	static void updateCamera(int dt) {
		if (demoMode) {
			setCameraMode(0);
		}
		currentFov = cameraFov;
		baseYaw = cameraYaw;
		// The whole sum is shifted right, because >> binds looser than +. Once dt*5 reaches
		// fixedScale, the lean settles at half of Actor.lean.
		cameraLean = cameraLean + (Math.min(Math.max(dt * 5, 0), GameCanvas.fixedScale) * (Actor.lean - cameraLean) >> GameConfig.fixedShift) >> 1;
		if (demoMode && (eventKind[0] == 0 || eventKind[0] == 2)) {
			// Demo camera drives itself at 7/8 of the player's speed. It turns up to about 8
			// degrees per road half-width of offset toward the target x.
			int yawOffset = 8 * GameCanvas.angleSteps / 360 * (Actor.startCentre() - cameraX) / trackHalfWidth;
			followTrack(Actor.computeSpeed(player.currentSpeed * 7 >> 3, dt), yawOffset, true);
		} else if (player.currentSpeed > 0 || player.crashed || player.airborne) {
			advanceSegments(player.lateralOffset, player.segmentProgress, player.trackSegment, cameraSegment);
			int yawLimit;
			if (player.driftSide == 0) {
				targetYaw = player.facing;
				yawLimit = TILT_19;
			} else {
				targetYaw = (Math.abs(Actor.driftAngle) + driftYawOffset) * player.driftSide;
				yawLimit = TILT_25;
			}
			// Express the target yaw relative to the camera's segment
			if (player.trackSegment != cameraSegment && (player.trackSegment > cameraSegment || player.lap != player.prevLap)) {
				// Walks back from the player's segment to the camera's and removes each curve,
				// wrapping below 0. This runs only when the player is ahead or has changed lap.
				int segment = player.trackSegment;
				while (segment != cameraSegment) {
					targetYaw -= segmentTurns[segment];
					if (--segment < 0) {
						segment += trackLength;
					}
				}
			}
			int yawDelta;
			if ((yawDelta = targetYaw - cameraYaw) != 0) {
				int smoothTime = yawFollowTimes[cameraMode];
				int maxStep = yawFollowSteps[cameraMode];
				// If this frame's share of the turn truncates to zero, the camera snaps to the
				// target so a small remainder cannot stall. Otherwise it moves
				// delta*dt/smoothTime, or the full delta once dt reaches smoothTime, capped at
				// maxStep.
				if (yawDelta * dt / smoothTime == 0) {
					cameraYaw = targetYaw;
				} else {
					if (dt < smoothTime) {
						yawDelta = yawDelta * dt / smoothTime;
					}
					if (Math.abs(yawDelta) > maxStep) {
						yawDelta = yawDelta > 0 ? maxStep : -maxStep;
					}
					cameraYaw += yawDelta;
				}
			}
			if (Math.abs(cameraYaw) > yawLimit) {
				cameraYaw = cameraYaw > 0 ? yawLimit : -yawLimit;
			}
			int distance = followDistance;
			if (extraFollowDistance == 0) {
				accelTime = 0;
			}
			if (cameraMode == 0) {
				accelTime += dt;
				// player.handOverPending marks a hand-over (Actor), whose rival drops 3 segments behind:
				// the camera pulls back to it and then fires the powered shot.
				if (player.handOverPending) {
					// Boosting makes accelTime run three times as fast.
					accelTime += dt << 1;
				}
				int speedDiff = player.currentSpeed - player.prevSpeed;
				if (player.boostTime > 0 || extraFollowDistance > 0 && player.actionTimer <= 0) {
					// A boost, or a stretch already under way while not stunned, acts as a fixed
					// deficit of 720, which pulls extraFollowDistance toward launchSpeed.
					speedDiff = -720;
				}
				if (player.boostTime > 0) {
					// boostTime falls by 32 per ms. At zero the boost ends and the extra follow
					// distance resets.
					player.boostTime -= dt << 5;
					if (player.boostTime < 0) {
						player.boostTime = 0;
						player.handOverPending = false;
						player.handOverKind = -1;
						extraFollowDistance = 0;
						accelTime = 0;
					}
				}
				if (speedDiff < 0 && !player.handOverPending || player.boostTime > 0) {
					accelTime = 0;
					int step;
					// The step grows with the speed deficit. Past four times quarterUnit it
					// drops to twice quarterUnit.
					if ((step = -quarterUnit * speedDiff / halfUnit) > quarterUnit << 2) {
						step = quarterUnit << 1;
					}
					extraFollowDistance = clampBetween(extraFollowDistance, launchSpeed, step);
				} else if (player.gear < player.gearSpeeds.length - 1 && player.actionTimer <= 0 && (!player.handOverPending || player.boostTime != 0)) {
					accelTime = 0;
					if (extraFollowDistance != 0) {
						int delta;
						if ((delta = clampBetween(0, 0 - extraFollowDistance, friction)) == 0) {
							extraFollowDistance = 0;
						} else {
							extraFollowDistance += delta;
						}
					}
				} else {
					// In top gear or while boosting, the extra distance grows with accelTime over
					// the gear's time. It is capped at 300, or 3200 while boosting, or 100 while
					// drifting.
					int maxExtra = player.handOverPending ? 3200 : 300;
					if (player.driftSide != 0) {
						maxExtra = 100;
					}
					int reached = 0;
					if (extraFollowDistance < maxExtra) {
						int gearTime = player.weights[player.gear];
						int scaled;
						if ((scaled = maxExtra * accelTime / gearTime) >= maxExtra) {
							if (extraFollowDistance < maxExtra) {
								// Counts as reached when both values fall in the same block of
								// 1024.
								if (extraFollowDistance >> 10 == maxExtra >> 10) {
									reached = 1;
								}
								int delta;
								if ((delta = clampBetween(0, maxExtra - extraFollowDistance, acceleration)) == 0) {
									extraFollowDistance = maxExtra;
								} else {
									extraFollowDistance += delta;
								}
							}
						} else if (scaled > extraFollowDistance) {
							extraFollowDistance = scaled;
						}
					}
					if (player.handOverPending && reached != 0) {
						if (!player.boostEffectShown) {
							Actor.spawnShot(3, player, 1, false);
						}
						player.boostEffectShown = true;
						Actor.boostRequested = false;
					}
				}
				distance += extraFollowDistance;
			}
			int yaw = GameCanvas.angleHalf + cameraYaw;
			if (player.trackSegment != cameraSegment) {
				int segment = player.trackSegment;
				while (segment != cameraSegment) {
					yaw += segmentTurns[segment];
					if (--segment < 0) {
						segment += trackLength;
					}
				}
			}
			moveWithCurve(player.trackSegment, player.lateralOffset, player.segmentProgress, distance, yaw, true, false);
			cameraX = movedX;
			cameraZ = movedY;
			if (cameraSegment != movedSegment) {
				int forward = 0;
				// Counts as forward when movedSegment is higher, or lower by more than half the
				// track, which means it wrapped past the end. The curve of each crossed segment is
				// added so the yaw stays continuous.
				if (movedSegment > cameraSegment || cameraSegment - movedSegment > trackLength >> 1) {
					forward = 1;
				}
				int segment = cameraSegment;
				while (segment != movedSegment) {
					if (forward != 0) {
						segment = nextIndex(segment);
					} else {
						segment = previousIndex(segment);
					}
					cameraYaw += segmentTurns[segment];
					baseYaw += segmentTurns[segment];
				}
				cameraSegment = movedSegment;
			}
			// Keep the camera from passing the car
			if (player.state == 2) {
				// In state 2 the camera may not pass the car sideways. If it would, it is placed
				// at the car's x, follow distance behind, with zero yaw.
				if (cameraSegment == player.trackSegment) {
					if (player.direction == 2) {
						if (cameraX > player.lateralOffset) {
							cameraX = player.lateralOffset;
							if ((cameraZ = player.segmentProgress - distance) < 0) {
								cameraZ = 0;
							}
							cameraYaw = 0;
						}
					} else if (cameraX < player.lateralOffset) {
						cameraX = player.lateralOffset;
						if ((cameraZ = player.segmentProgress - distance) < 0) {
							cameraZ = 0;
						}
						cameraYaw = 0;
					}
				} else {
					advanceSegments(player.lateralOffset, player.segmentProgress, player.trackSegment, cameraSegment);
					int projectedX = outX;
					int projectedZ = outY;
					if (player.direction == 2) {
						if (cameraX > projectedX) {
							cameraX = projectedX;
							cameraZ = projectedZ - distance;
							advanceSegments(player.lateralOffset, 0, player.trackSegment, cameraSegment);
							// On another segment, cameraZ is kept below the start of the player's
							// segment as projected onto the camera's segment.
							int segmentStartZ = outY;
							if (cameraZ > segmentStartZ) {
								cameraZ = segmentStartZ - 1;
							}
							cameraYaw = 0;
						}
					} else if (cameraX < projectedX) {
						cameraX = projectedX;
						cameraZ = projectedZ - distance;
						advanceSegments(player.lateralOffset, 0, player.trackSegment, cameraSegment);
						int segmentStartZ = outY;
						if (cameraZ > segmentStartZ) {
							cameraZ = segmentStartZ - 1;
						}
						cameraYaw = 0;
					}
				}
			}
		}
		// Pitch eases toward the segment's pitch at 6 units per ms.
		cameraPitch = clampBetween(cameraPitch, segmentPitches[cameraSegment], dt * 6);
	}

	private static void resetCamera() {
		cameraSegment = trackLength - 1;
		cameraZ = 0;
		if (cameraSegment < 0) {
			cameraSegment += trackLength;
		}
		cameraYaw = 0;
		baseYaw = 0;
		cameraRoll = 0;
		cameraBob = 0;
		// Starts on the last segment, so the first advance moves into segment 0.
		cameraX = -Math.abs(player.lateralOffset);
		Actor.viewOffsetX = 0;
		Actor.viewOffsetY = 0;
		cameraPitch = segmentPitches[cameraSegment];
		scrollX = 0;
		scrollY = 0;
		scrollSpeed = 1;
		resetCameraMode();
	}

	private static void followTrack(int distance, int yaw, boolean updateX) {
		moveWithCurve(cameraSegment, cameraX, cameraZ, distance, yaw, true, false);
		if (updateX) {
			cameraX = movedX;
		}
		cameraZ = movedY;
		if (cameraSegment != movedSegment) {
			int forward = 0;
			if (movedSegment > cameraSegment || cameraSegment - movedSegment > trackLength >> 1) {
				forward = 1;
			}
			int segment = cameraSegment;
			while (segment != movedSegment) {
				if (forward != 0) {
					segment = nextIndex(segment);
				} else {
					segment = previousIndex(segment);
				}
				// Only baseYaw takes the crossed curves here, because cameraYaw is recomputed from
				// progress below.
				baseYaw += segmentTurns[segment];
			}
			cameraSegment = movedSegment;
		}
		int next = nextIndex(cameraSegment);
		int progress;
		// Curved segments are longer on the outer side of the bend
		if (segmentTurns[next] != 0) {
			// Length is 1024 plus the extra arc from the camera's distance to the inner edge.
			int length;
			if (segmentTurns[next] > 0) {
				length = 1024 + GameCanvas.roundFixed((trackHalfWidth + cameraX) * GameCanvas.tan(segmentTurns[next]));
			} else {
				length = 1024 + GameCanvas.roundFixed((trackHalfWidth - cameraX) * GameCanvas.tan(-segmentTurns[next]));
			}
			progress = (cameraZ << 10) / length;
		} else {
			progress = cameraZ;
		}
		// cameraYaw is the share of the current segment's curve still ahead. Progress 256 of 1024
		// leaves 3/4 of the curve.
		cameraYaw = segmentTurns[cameraSegment] * (1024 - progress) / 1024;
	}

   private static String caption;
   private static int[] offsetsX;
   private static int[] offsetsY;
   private static int dialogId;
   static int TICK_RATE;
   private static int bestRaceTime;
   private static int summaryDialog;
   private static int scoreValue;
   private static int rankFrame;
   static boolean dialogOpen;
   private static int resultDialog;
   private static int recordTime;
   private static int lastPlayerState;
   private static int fadeAmount;
   private static int fadePercent;
   private static int[] messageQueue;
   private static int splitIndex;
   private static int splitTimer;
   private static int diffIndex;
   private static int diffTimer;
   private static int keyframeCount;
   private static short[] keyframeTimes;
   private static int colorValue;
   private static int baseY;
   private static int meterValue;
   private static int[] measureBuf = new int[4];
   private static int blinkTime;
   private static boolean blinkOn;
   private static int blinkInterval;

   private static void drawRaceHud() {
      moveOrigin(0, 0);
      // Phase 0 draws no HUD at all.
      if(phase == 0) {
         return;
      }

      // actor markers and player icons
      if((hudFlags & 1) != 0 && gameMode != MODE_TUTORIAL) {
         for(int index = 0; index < actors.length; ++index) {
            Actor actor = actors[index];
            int frame = actor.carId;
            int x = 50 + index * 38;
            // Actors in state 0 show their racerIndex instead of carId as the frame. The markers
            // stand in a row along the top edge, 38 px apart from x 50.
            if(actor.state == 0) {
               frame = actor.racerIndex;
            }

            sprites[58].drawFrame(currentGraphics, frame, x, 1, 0, 0, 0);
         }

         int top;
         // Screens 41 and 42 anchor the player icons to the clip bottom instead of baseY.
         if(frameTick2 != 42 && frameTick2 != 41) {
            top = baseY;
         } else {
            top = ButtonLayout.rankY;
         }

         int left = ButtonLayout.rankX;
         sprites[11].drawFrame(currentGraphics, player.place, left, top, 0, 0, 0);
         sprites[14].drawFrame(currentGraphics, player.place + 17, left, top, 0, 0, 0);
      }

      // combo counter box
      if((hudFlags & 512) != 0) {
         fonts[2].setPalette(0);
         fonts[2].measureText(getStringAt(45), null);
         fonts[2].drawText(currentGraphics, getStringAt(45), 315 - ImageOps.lastTextWidth, 6, 20, true);
         currentGraphics.setColor(16777215);
         currentGraphics.fillRect(255, 25, 60, 36);
         currentGraphics.setColor(0);
         currentGraphics.fillRect(257, 27, 56, 32);
         // formatTime and formatNumber write into the shared textBuffer, so each result must be
         // read before the next format call.
         textBuffer.delete(0, textBuffer.length());
         textBuffer.append(player.combo);
         textBuffer.append("/");
         textBuffer.append(trackEvents[eventTrack[0]][eventRow[0]][1]);
         fonts[2].setPalette(0);
         fonts[2].drawText(currentGraphics, textBuffer.toString(), 285, 43, 3, true);
      }

      // lap counter
      if((hudFlags & 8) != 0 && gameMode != MODE_TUTORIAL) {
         int lapX = ButtonLayout.lapCounterX;
         int shownLap;
         // The lap is clamped to 1..lapCount before picking frame lap - 1, so a player with 0
         // cycles shows lap 1.
         if((shownLap = player.lap) == 0) {
            shownLap = 1;
         } else if(player.lap > lapCount) {
            shownLap = lapCount;
         }

         sprites[11].drawFrame(currentGraphics, shownLap - 1, lapX, 60, 0, 0, 0);
         currentGraphics.setColor(16777215);
         fillRect(currentGraphics, lapX - 13 - colorValue - 8, 45, colorValue + 8, 18);
         fillRect(currentGraphics, lapX + 13, 45, 24, 18);
         drawGradient(lapX - 13 - colorValue - 8 + 2, 47, colorValue + 8 - 4, 14, 10271218, 2712751, 32);
         drawGradient(lapX + 13 + 2, 47, 20, 14, 10271218, 2712751, 32);
         fonts[2].setPalette(1);
         fonts[2].drawText(currentGraphics, getStringAt(30), lapX - 13 - colorValue - 8 + 4, 49, 20, true);
         fonts[2].drawText(currentGraphics, new StringBuffer().append("/").append(lapCount).toString(), lapX + 13 + 4, 49, 20, true);
      }

      // combo meter, moving one step per frame towards the player's combo
      if((hudFlags & 524288) != 0 && gameMode != MODE_TUTORIAL) {
         int meterY = HudLayout.comboMeterY;
         if(frameTick2 == 42 || frameTick2 == 41 || frameTick2 == 33) {
            meterY = HudLayout.raceComboMeterY;
            if(frameTick2 == 33) {
               meterY = HudLayout.comboMeterY;
            }
         }

         if(meterValue != player.combo) {
            meterValue += player.combo - meterValue > 0 ? 1 : -1;
         }

         sprites[11].drawFrame(currentGraphics, 6, 10, meterY + 18, 0, 0, 0);
         // A meter value of 10 fills 66 px, and 5 fills 33 px. The clip must be reset to the full
         // screen afterwards, or everything drawn later is cut to the bar.
         int fillWidth = meterValue * 66 / 10;
         setClipRect(currentGraphics, 10, meterY + 18, fillWidth, 10);
         sprites[11].drawFrame(currentGraphics, 7, 10, meterY + 18, 0, 0, 0);
         setClipRect(currentGraphics, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
         sprites[29].drawFrame(currentGraphics, 17, 10, meterY, 0, 0, 0);
         fonts[2].setPalette(0);
         fonts[2].drawText(currentGraphics, new StringBuffer().append("X ").append(player.combo).toString(), 30, meterY + 6, 20, true);
      }

      if((hudFlags & 64) != 0) {
         drawLevelRows();
      }

      if((hudFlags & 128) != 0) {
         drawCharRows();
      }

      if((hudFlags & 256) != 0 && frameTick2 == 42) {
         sprites[13].drawFrame(currentGraphics, 3, 110, 70, 0, 0, 0);
         formatTime(mode8Time, true, true, false);
         String time = textBuffer.toString();
         // The formatted time is split at its '.'. Here the point starts the second piece, while
         // the two blocks below keep it with the first.
         int dot = time.indexOf(46);
         fonts[2].setPalette(1);
         fonts[2].drawText(currentGraphics, time.substring(0, dot), 125, 75, 20, true);
         fonts[2].setPalette(1);
         fonts[2].drawText(currentGraphics, time.substring(dot), 173, 75, 20, true);
      }

      if((hudFlags & 1024) != 0 && frameTick2 == 42) {
         sprites[13].drawFrame(currentGraphics, 3, 110, 70, 0, 0, 0);
         formatTime(mode7Time, true, true, false);
         String time = textBuffer.toString();
         int dot = time.indexOf(46);
         fonts[2].setPalette(1);
         fonts[2].drawText(currentGraphics, time.substring(0, dot + 1), 125, 75, 20, true);
         fonts[2].setPalette(1);
         fonts[2].drawText(currentGraphics, time.substring(dot + 1), 173, 75, 20, true);
      }

      if((hudFlags & 2048) != 0) {
         drawLabels(mode1Time, targetValue);
      }

      if((hudFlags & 4096) != 0 && frameTick2 == 42) {
         // The first character of string 81 is passed as the separator.
         char separator = getStringAt(81).toCharArray()[0];
         formatNumber(mode3Score, separator, false);
         fonts[2].setPalette(1);
         fonts[2].drawText(currentGraphics, new StringBuffer().append(getStringAt(48)).append(textBuffer.toString()).toString(), GameConfig.screenWidth >> 1, (GameConfig.screenHeight >> 1) - 55, 17, true);
      }

      if((hudFlags & 131072) != 0) {
         if(frameTick2 == 42) {
            if(dialogOpen) {
               // On screen 42 with a dialog open, the whole screen is filled with tiles before the
               // sprite of the target phase is drawn on top.
               fillTileColor(Integer.MIN_VALUE);
               GameCanvas.fillTiled(currentGraphics, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            }

            sprites[36].drawFrame(currentGraphics, targetPhase, 160, 60, 0, 0, 0);
         }

         drawLabels(targetTime, timeLimit);
      }

      if((hudFlags & 262144) != 0 && frameTick2 == 42) {
         char separator = getStringAt(81).toCharArray()[0];
         formatNumber(points, separator, false);
         String text = new StringBuffer().append(getStringAt(48)).append(textBuffer.toString()).toString();
         fonts[2].setPalette(1);
         fonts[2].drawText(currentGraphics, text, GameConfig.screenWidth >> 1, (GameConfig.screenHeight >> 1) - 35, 17, true);
      }

      if((hudFlags & 8192) != 0 && frameTick2 == 42) {
         sprites[13].drawFrame(currentGraphics, 3, 110, 70, 0, 0, 0);
         formatTime(mode9Time, true, true, false);
         String time = textBuffer.toString();
         int dot = time.indexOf(46);
         fonts[2].setPalette(1);
         fonts[2].drawText(currentGraphics, time.substring(0, dot + 1), 125, 75, 20, true);
         fonts[2].setPalette(1);
         fonts[2].drawText(currentGraphics, time.substring(dot + 1), 173, 75, 20, true);
      }

      // split time and its difference, each shown for 50 frames
      if((hudFlags & 65536) != 0) {
         if(splitIndex >= 0) {
            formatTime(messageQueue[splitIndex], true, true, false);
            fonts[2].setPalette(1);
            fonts[2].drawText(currentGraphics, textBuffer.toString(), 145, 110, 24, true);
            ++splitTimer;
            // The text is drawn while the timer goes from 0 to 50 and cleared on the draw after
            // that, which is 51 frames. An index of -1 means nothing is shown.
            if(splitTimer > 50) {
               splitTimer = 0;
               splitIndex = -1;
            }
         }

         if(diffIndex >= 0) {
            // The difference always comes out as final minus non-final: when the final time was
            // stored first (flag 1) the subtraction runs the other way and is negated. The style
            // only records which one came first.
            int diff = messageQueue[diffIndex + 1] - messageQueue[diffIndex];
            if(messageQueue[diffIndex + 2] > 0) {
               diff = -diff;
               fonts[2].setPalette(2);
            } else {
               fonts[2].setPalette(0);
            }

            formatTime(diff, true, true, true);
            fonts[2].drawText(currentGraphics, textBuffer.toString(), 145, 130, 24, true);
            ++diffTimer;
            if(diffTimer > 50) {
               diffTimer = 0;
               diffIndex = -1;
            }
         }
      }

      // current action icon, blinking last move and event label
      if((hudFlags & 1048576) != 0) {
         int action = player.action;
         int actionFrame = player.action;
         int lastMove = player.lastMove;
         boolean showLabel = gameMode != MODE_TUTORIAL;
         int actionY = 55;
         if(!showLabel) {
            actionY = 105;
         }

         if(action != -1) {
            sprites[25].drawFrame(currentGraphics, 18, 18, actionY, 0, 0, 0);
            // Action 8 takes its icon from the item table by hit count instead of using the action
            // number as the frame.
            if(actionFrame == 8) {
               actionFrame = ItemTable.iconFrames[player.racerIndex];
            }

            sprites[25].drawFrame(currentGraphics, actionFrame, 18, actionY, 0, 0, 0);
            if(player.remainingTime <= 0 && showLabel) {
               fonts[2].setPalette(0);
               // Action labels are string ids offset by 82.
               fonts[2].drawText(currentGraphics, getStringAt(action + 82), ButtonLayout.lapCounterX + 35, 65, 24, true);
            }
         } else if(lastMove != -1 && player.jumpSpeed > 0) {
            int moveFrame = lastMove;
            sprites[25].drawFrame(currentGraphics, 18, 18, actionY, 0, 0, 0);
            // The last move blinks, drawn only on odd animation frames.
            if((animFrame & 1) == 1) {
               if(moveFrame == 8) {
                  moveFrame = ItemTable.iconFrames[player.racerIndex];
               }

               sprites[25].drawFrame(currentGraphics, moveFrame, 18, actionY, 0, 0, 0);
               if(showLabel) {
                  fonts[2].setPalette(0);
                  fonts[2].drawText(currentGraphics, getStringAt(lastMove + 82), ButtonLayout.lapCounterX + 35, 65, 24, true);
               }
            }

            // The jumpSpeed only drains while this HUD block is enabled and a last move is showing,
            // so the HUD drives its countdown.
            player.jumpSpeed -= frameDelta;
         }

         if(player.stagedKind != -1 && showLabel) {
            // Events 3, 4 and 5 pick strings 82, 85 and 88, and any other event falls back to 82.
            int labelId = 82;
            switch(player.stagedKind) {
            case 3:
               labelId = 82;
               break;
            case 4:
               labelId = 85;
               break;
            case 5:
               labelId = 88;
               break;
            default:
               break;
            }

            fonts[2].setPalette(0);
            fonts[2].drawText(currentGraphics, getStringAt(labelId), ButtonLayout.lapCounterX + 35, 65, 24, true);
         }
      }

   }

   static int measureSpriteWidth(ImageOps sprite, int id, int frame, int x, int y) {
      int start = frame + 0;
      sprite.drawFrame(currentGraphics, start, x, y, 0, 0, 0);
      sprite.getBounds(measureBuf, start, 0, 0, 0);
      // The frame is drawn as a side effect. The width is the sum of the magnitudes of measure
      // entries 0 and 2.
      return Math.abs(measureBuf[0]) + Math.abs(measureBuf[2]);
   }

   private static boolean isFinished(int score) {
      return 2 == phase;
   }

   private static void setPhase(int value) {
      // Phases 0 and 1 start a full fade, and phase 2 clears it.
      switch(value) {
      case 0:
      case 1:
         fadePercent = 100;
         fadeAmount = 800;
         break;
      case 2:
         fadePercent = 0;
         fadeAmount = 0;
         break;
      default:
         break;
      }

      phase = value;
   }

   private static void updatePhase(int dt) {
      if(player.trackSegment != lastPlayerState) {
         lastPlayerState = player.trackSegment;
      }

      switch(phase) {
      case 1:
         fadeAmount -= dt;
         // The fade runs over 800 time units. For example, 400 left gives 50 percent. On reaching
         // zero it moves to phase 2 and returns.
         fadePercent = 100 * fadeAmount / 800;
         if(fadeAmount <= 0) {
            fadeAmount = 0;
            setPhase(2);
            return;
         }
         break;
      case 2:
         if((hudFlags & 4) != 0) {
            if(blinkTime > 0) {
               blinkTime -= dt;
               // While the interval is still running, blinkOn stays unchanged. It flips only when
               // the interval runs out, and blinkTime counts down either way.
               if(blinkInterval > 0) {
                  blinkInterval -= dt;
                  return;
               }

               blinkOn = !blinkOn;
               blinkInterval = HudLayout.hudBlinkInterval;
            }
         }
         break;
      default:
         break;
      }

   }

   // binary search for the key of a column on the given lap
   static final int findCheckpoint(int row, int col) {
      if(checkpointKeys == null) {
         return -1;
      } else if(checkpointKeys[eventTrack[0]][eventRow[0]] == null) {
         return -1;
      } else if(col >= 1 && col <= lapCount) {
         // Keys fold the lap into the column, so the entries must be sorted ascending. For
         // example, trackLength 100, col 3 and row 5 search for 205. The index of the match is
         // returned, not its value.
         row += (col - 1) * trackLength;
         int lo = 0;
         int hi = checkpointKeys[eventTrack[0]][eventRow[0]].length - 1;
         int found = -1;

         while(lo <= hi) {
            // The shift binds looser than the minus, so this is lo + (hi - lo) / 2, which cannot
            // overflow.
            int mid = lo + (hi - lo >> 1);
            short value = checkpointKeys[eventTrack[0]][eventRow[0]][mid];
            if(value == row) {
               found = mid;
               break;
            }

            if(row > value) {
               lo = mid + 1;
               continue;
            }

            hi = mid - 1;
         }

         return found;
      } else {
         return -1;
      }
   }

   static final void recordSplit(int slot, int time, boolean isFinal) {
      if(messageQueue == null) {
         return;
      }

      // Each slot holds three ints: the first time stored, the second time, and a flag that is 1
      // if the first was final and -1 if not. A zero first entry means the slot is empty, so a
      // time of 0 is never kept.
      int base = slot * 3;
      if(messageQueue[base] == 0) {
         messageQueue[base] = time;
         if(isFinal) {
            messageQueue[base + 2] = 1;
            splitIndex = base;
            splitTimer = 0;
            return;
         }

         messageQueue[base + 2] = -1;
         return;
      }

      // A second time is kept only when it is of the other kind than the first: a non-final after
      // a final while the second entry is still empty, or a final after a non-final.
      if(!isFinal && messageQueue[base + 2] == 1 && messageQueue[base + 1] == 0 || isFinal && messageQueue[base + 2] != 1) {
         messageQueue[base + 1] = time;
         if(isFinal) {
            splitIndex = base + 1;
            splitTimer = 0;
         }

         diffIndex = base;
         diffTimer = 0;
      }

   }

   static int findKeyframe(int time, int begin) {
      // Times sit at every third short and must ascend. Returning early for times at or past the
      // last keyframe keeps the loop below from running off the end. For example, with times 0,
      // 100, 200 and time 150, the result is 1.
      if(time >= keyframeTimes[(keyframeCount - 1) * 3]) {
         return keyframeCount - 1;
      }

      // begin is only a hint. If its keyframe already lies after time, the walk restarts from the
      // first keyframe.
      if(keyframeTimes[begin * 3] > time) {
         begin = 0;
      }

      do {
         begin++;
         if(begin >= keyframeCount) {
            begin = 0;
         }
      } while(keyframeTimes[begin * 3] <= time);

      if(begin == 0) {
         return keyframeCount - 1;
      }

      return begin - 1;
   }

   static Actor findActorById(int id) {
      // Matches on the distance field and returns the first match, or null if none matches.
      for(int index = 0; index < actors.length; ++index) {
         if(actors[index].place == id) {
            return actors[index];
         }
      }

      return null;
   }

   private static void drawLevelRows() {
      for(int index = 0; index < 3; ++index) {
         sprites[13].drawFrame(currentGraphics, index + 0, 140, 10 + index * 15, 0, 0, 0);
         // Entries 1 to 3 of the level row are shown as scaled times here, and as plain numbers in
         // drawCharRows.
         formatTime(timeLimitScaled(trackEvents[eventTrack[0]][eventRow[0]][index + 1]), true, true, false);
         fonts[2].setPalette(1);
         fonts[2].drawText(currentGraphics, textBuffer.toString(), 228, 10 + index * 15 + 2, 24, true);
      }

   }

   private static void drawCharRows() {
      for(int index = 0; index < 3; ++index) {
         sprites[13].drawFrame(currentGraphics, index + 0, 140, 10 + index * 15, 0, 0, 0);
         char separator = getStringAt(81).toCharArray()[0];
         fonts[2].setPalette(1);
         formatNumber(trackEvents[eventTrack[0]][eventRow[0]][index + 1], separator, false);
         fonts[2].drawText(currentGraphics, textBuffer.toString(), 208, 10 + index * 15 + 2, 24, true);
      }

   }

    private static boolean activeFlag;
    private static int lines;
    private static int tileCursor;
    private static boolean pendingFlag;
    private static boolean loadedFlag = false;
    static short[] shortTable;
    private static boolean visibleFlag;
    private static int[][] gridTable;
    private static String captionText;
    private static int[] xValues;
    private static int[] yValues;
    private static int[] scratchInts;
    private static int[] tempInts;
    private static int[] cacheInts;
    private static int[] spareInts;
    static TimedSprite focusSprite;
    static ActionTimer[] effects;
    static int leftBound;
    static int rightBound;
    // Lateral limits set by Actor.reset from the lane width and laneOffset.
    static int rightLimit;
    static int leftLimit;
    static int laneOffset;
    private static int rangeMax;
    private static int leftDir;
    static int bossId;
    private static boolean ready;
    // The track outline of the track select: buildCurves scales its points by curveScale / scale
    // (1:1), and drawCurve views it from depth curveDepth with zoom curveZoom, tilted by curveTilt.
    private static int scale = GameCanvas.fixedScale;
    private static int curveDepth = 100 << GameConfig.fixedShift;
    private static int curveZoom = 150 << GameConfig.fixedShift;
    private static int curveTilt = 30 * GameCanvas.angleSteps / 360;
    private static int curveScale = GameCanvas.fixedScale;
    private static int[][][] curvePoints;
    public static int projectedX;
    public static int projectedY;
    private static int weatherSlope;
    private static int targetX;
    private static boolean canJump;
    private static int targetY;
    static int edgeMargin;
    static int frameTick;

    private static void drawLabels(int time, int limit) {

        if (frameTick2 != 42) return;
        ImageOps font = fonts[2];

        font.drawText(currentGraphics, getStringAt(46), 153, 10, 24, true);
        // formatTime leaves its result in textBuffer, which is read right after.
        formatTime(time, true, true, false);
        // Mode 1 is set before each value drawn at screenWidth - 5.
        fonts[2].setPalette(1);
        fonts[2].drawText(currentGraphics, textBuffer.toString(), GameConfig.screenWidth - 5, 10, 24, true);

        fonts[2].drawText(currentGraphics, getStringAt(47), 153, 25, 24, true);
        formatTime(limit, true, true, false);
        String out = textBuffer.toString();
        fonts[2].setPalette(1);
        fonts[2].drawText(currentGraphics, out, GameConfig.screenWidth - 5, 25, 24, true);
    }

    private static void setupPreset(int slot) {

        // Default is -1, so an unknown slot loads no sprite.
        focusSlot = -1;
        rangeMax = 20;
        leftDir = -20;
        int cd = 1000;

        switch (slot) {
            case 0:
                focusSlot = 2;
                bossId = 6;
                break;
            case 1:
                focusSlot = 5;
                bossId = 6;
                break;
            case 2:
                focusSlot = 4;
                bossId = 6;
                break;
            case 3:
                focusSlot = 3;
                bossId = 6;
                effects = new ActionTimer[5];
                for (int i = 0; i < effects.length; i++) {
                    Effects.loadSequence(24, i + 8, 1);
                    effects[i] = new ActionTimer(false);
                    effects[i].start(24, i + 8, 1000, 0);
                }
                // Slot 3 halves both limits: 20 becomes 10 and -20 becomes -10.
                rangeMax >>= 1;
                leftDir >>= 1;
                break;
            case 4:
                focusSlot = 6;
                bossId = 6;
                break;
            case 5:
                focusSlot = 13;
                bossId = 6;
                // Slot 5 starts its sprite with 7000 instead of 1000.
                cd = 7000;
                break;
            default:
                focusSlot = -1;
                bossId = 6;
                break;
        }
        rightBound = trackHalfWidth;
        leftBound = -trackHalfWidth;
        if (focusSlot < 0) return;
        Renderer.loadFrames(24, focusSlot, 3);
        focusSprite = new TimedSprite(false);
        focusSprite.start(24, focusSlot, cd, -1);
    }

    static void release() {
        Renderer.unloadAnimation(24, focusSlot);
        focusSprite = null;
        for (int i = 0; i < 5; i++) {
            Effects.releaseSequence(24, i + 8);
        }
        effects = null;
    }

    private static void convertImages() {
        for (int i = 0; i < 3; i++) {
            // Stops at the first missing image. Converted images are set to null, so a later call
            // does nothing for them.
            if (overlayImages[i] == null) return;
            int w = overlayImages[i].getWidth();
            int h = overlayImages[i].getHeight();
            overlayPixels[i] = new int[w * h];
            copyPixels(overlayImages[i], overlayPixels[i], 0, w, 0, 0, w, h);
            // magenta pixels lose their alpha and become transparent
            for (int j = 0; j < overlayPixels[i].length; j++) {
                if ((overlayPixels[i][j] & 0xFFFFFF) == 0xFF00FF) overlayPixels[i][j] = overlayPixels[i][j] & 0xFFFFFF;
            }
            overlayImages[i] = null;
        }
    }

    private static void drawSprite(int center, int c, boolean isMirror) {
        // A mirrored sprite is twice as wide and uses divisor 2048 instead of 1024 in the depth
        // offsets.
        int w = laneWidth;
        int divisor = 1024;
        if (isMirror) {
            w <<= 1;
            divisor = 2048;
        }

        // Reads points c and c + 1, so c must be below the last index.
        int ptX_c = pointX[c];
        int ptX_c1 = pointX[c + 1];
        int ptY_c = pointY[c];
        int ptY_c1 = pointY[c + 1];
        int ptZ_c = pointZ[c];
        int ptZ_c1 = pointZ[c + 1];

        int u = ptX_c - ptX_c1 << GameConfig.fixedShift >> GameConfig.fixedShift;
        int v = ptY_c - ptY_c1 << GameConfig.fixedShift >> GameConfig.fixedShift;
        int w2 = ptZ_c - ptZ_c1 << GameConfig.fixedShift >> GameConfig.fixedShift;

        int x = ptX_c;
        int y = ptY_c;
        int z = ptZ_c;

        int y2 = ptY_c - (v * 80 >> GameConfig.fixedShift);
        int x4 = ptX_c - (u * (divisor - 80) >> GameConfig.fixedShift);
        int y4 = ptY_c - (v * (divisor - 80) >> GameConfig.fixedShift);
        int z4 = ptZ_c - (w2 * (divisor - 80) >> GameConfig.fixedShift);
        int y5 = ptY_c - (v * (divisor) >> GameConfig.fixedShift);

        int left = center - (w >> 1);
        int right = center + (w >> 1);
        int x1 = left + x4;
        int x2 = right + x4;
        int x3 = left + x;
        int x4b = right + x;
        // Also stops before the divisions by y and y4 below when either is zero.
        if (y5 <= 200 || y == 0 || y4 == 0 || y2 == 0) return;

        int nearScale = (focalLength << GameConfig.fixedShift) / y;
        int farScale = (focalLength << GameConfig.fixedShift) / y4;
        x1 = CENTER_X + (x1 * farScale >> GameConfig.fixedShift);
        x2 = CENTER_X + (x2 * farScale >> GameConfig.fixedShift);
        x3 = CENTER_X + (x3 * nearScale >> GameConfig.fixedShift);
        x4b = CENTER_X + (x4b * nearScale >> GameConfig.fixedShift);
        int nearY = Game.horizonY - (z * nearScale >> GameConfig.fixedShift);
        int farY = Game.horizonY - (z4 * farScale >> GameConfig.fixedShift);

        if (isMirror) {
            drawTexturedSpan(overlayPixels[2], farY, nearY, x1, x2, x3, x4b, 0, 0, 0);
        } else {
            // Alternates between the first two images every 16 ticks.
            int idx = (frameTick >> 4 & 1);
            idx = Math.max(0, Math.min(idx, 1));
            drawTexturedSpan(overlayPixels[idx], farY, nearY, x1, x2, x3, x4b, 0, 0, 0);
        }
    }

    private static void buildGradientImage(int w, int h, int mode) {
        backgroundImage = null;
        // Only tracks 3 and 5 get the overlay; any other value leaves backgroundImage
        // null.
        if (eventTrack[w] == 3 || eventTrack[w] == 5) {
            int blendWidth = 40, blendHeight = 20;
            int blendColor = 0xFFFFFF;
            int[] rgb = new int[blendWidth * blendHeight];

            for (int x = 0; x < blendWidth; x++)
                for (int y = 0; y < blendHeight; y++) {
                    // Alpha depends only on the row, so every column of a row shares it.
                    int alpha = clampBetween(0, 170, (y * fixedScale) / blendHeight);
                    int idx = blendWidth * y + x;
                    rgb[idx] = blendColor;
                    rgb[idx] |= (alpha << 24);
                }

            backgroundImage = Image.createRGBImage(rgb, blendWidth, blendHeight, true);
        }
    }


    private static void drawWeather() {
        if (!ready) return;
        try {
            switch (colorMode) {
                case 0:
                    break;
                case 1:
                    if (canJump) {
                        int y = targetY;
                        int x = targetX;
                        int yOffset = 0;
                        int oLength = SpawnTables.offsets.length;
                        for (int i = 0; i < oLength; i++) {
                            x = SpawnTables.offsets[i] + targetX;
                            // Each step raises y by weatherSlope times its gap relative to the first
                            // gap. Example: offsets 0, 10, 30 and weatherSlope 4 give offsets of 0, 4
                            // and 12. The first two offsets must differ.
                            if (i > 0) yOffset += weatherSlope * (SpawnTables.offsets[i] - SpawnTables.offsets[i - 1]) / (SpawnTables.offsets[1] - SpawnTables.offsets[0]);
                            y = targetY - yOffset;

                            sprites[56].drawFrame(currentGraphics, i + 0, y, x, 0, 0, 0);
                        }
                    }


                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            StringBuffer sb = new StringBuffer();
            sb.append("Draw Weather: ").append(e);
        }
    }

    static int leftOuterEdge(int segment) {
        // Bit 0 narrows the left side by laneWidth. Any of bits 2-3 widens it by edgeOffset.
        int result = -trackHalfWidth;
        if ((segmentFlags[segment] & 1) != 0)
            result += laneWidth;
        if ((segmentFlags[segment] >>> 2 & 3) != 0)
            result -= edgeOffset;
        return result;
    }


    static int rightOuterEdge(int segment) {
        // Bit 1 narrows the right side by laneWidth. Any of bits 4-5 widens it by edgeOffset.
        int result = trackHalfWidth;

        if ((segmentFlags[segment] >>> 1 & 1) != 0)
            result -= laneWidth;
        if ((segmentFlags[segment] >>> 4 & 3) != 0)
            result += edgeOffset;
        return result;
    }


    // Moves a point across track segments, clamped to the road edges unless it is the camera.
    // The result goes to movedX, movedY and movedSegment; returns whether an edge was hit.
    static boolean moveSegment(int segment, int x, int y, int dx, int dy, boolean isCamera) {
        // Moves one step at a time and loops while the move still crosses a segment end. Segments
        // are 1024 units long in y.
        int leftMax = 0;
        int rightMax = 0;
        int crossed = 0;
        boolean hitBoundary = false;
        // These outer bounds include edgeOffset and followDistance, so on a curve the crossing line
        // spans more than the road itself.
        int leftMaxMax = -trackHalfWidth - edgeOffset - followDistance;
        int rightMaxMax = trackHalfWidth + edgeOffset + followDistance;

        while (true) {
            int dstX = x + dx;
            if (!isCamera) {
                leftMax = leftOuterEdge(segment);
                rightMax = rightOuterEdge(segment);
                // Past the right edge, dy is scaled by the share of dx still available, so the
                // point stops on the edge along the same line.
                if (dstX > rightMax) {
                    hitBoundary = true;
                    if (dx > 0) {
                        dy = dy * (rightMax - x) / dx;
                        dx = rightMax - x;
                    } else {
                        dx = rightMax - x;
                        dy = 0;
                    }
                } else if (dstX < leftMax) {
                    hitBoundary = true;
                    if (dx < 0) {
                        dy = dy * (leftMax - x) / dx;
                        dx = leftMax - x;
                    } else {
                        dx = leftMax - x;
                        dy = 0;
                    }
                }
                if (hitBoundary)
                    dstX = x + dx;
            }
            // Nothing left to move; this is the only exit that keeps the position unchanged.
            if (dx == 0 && dy == 0) {
                movedY = y;
                movedX = x;
                movedSegment = segment;
                return hitBoundary;
            }
            int dstY = y + dy;
            if (dstY < 0) {
                // A backward crossing after a forward one stops the move rather than letting it
                // bounce between two segments.
                if (crossed > 0) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("Move Exception! original x: ").append(x).append(" y: ").append(y).append(" seg: ")
                            .append(segment).append(" dstX: ").append(dstX).append(" dstY: ").append(dstY)
                            .append(" isCamera: ").append(isCamera);
                    movedY = y;
                    movedX = x;
                    movedSegment = segment;
                    return hitBoundary;
                }
                crossed = -1;
                if (dy < 0) {
                    // Splits the move at the segment start so only the remainder carries into the
                    // previous segment.
                    int tmpDX = dx * (y + 1) / dy;
                    dx += tmpDX;
                    x -= tmpDX;
                    dy += y + 1;
                    y = 0;
                }
                int prevSeg = previousIndex(segment);
                int curve = segmentTurns[segment];
                if (curve == 0) {
                    // On a straight segment the point enters the previous one at its far end.
                    y += 1023;
                } else {
                    advanceSegments(x, y, segment, prevSeg);
                    x = outX;
                    y = outY;
                    int cosCurve = cos(curve);
                    int sinCurve = cos(curve - angleQuarter);
                    int oldDx = dx;
                    dx = roundFixed(dx * cosCurve - dy * sinCurve);
                    dy = roundFixed(oldDx * sinCurve + dy * cosCurve);
                }
                segment = prevSeg;
                continue;
            }
            // After stepping back, the rest of the move stays in this segment without a further
            // forward check.
            if (crossed < 0) {
                movedY = dstY;
                movedX = dstX;
                movedSegment = segment;
                return hitBoundary;
            }
            crossed = 1;
            int nextSeg = nextIndex(segment);
            int curve = segmentTurns[nextSeg];
            int floorY = 1024;
            int slope = 0;
            // On a curved next segment the end line is tilted, so the floor depends on the side
            // the curve turns to.
            if (curve != 0) {
                leftMax = leftMaxMax;
                rightMax = rightMaxMax;
                slope = cos(curve - angleQuarter);
                if (curve > 0) {
                    floorY = 1024 - roundFixed((-trackHalfWidth - leftMax) * slope);
                } else {
                    floorY = 1024 - roundFixed((rightMax - trackHalfWidth) * -slope);
                }
            }
            if (dstY < floorY) {
                movedY = dstY;
                movedX = dstX;
                movedSegment = segment;
                return hitBoundary;
            }
            if (curve != 0) {
                int leftY = floorY;
                int rightY = floorY;
                if (curve > 0) {
                    rightY = 1024 + roundFixed((trackHalfWidth + rightMax) * slope);
                } else {
                    leftY = 1024 + roundFixed((trackHalfWidth - leftMax) * -slope);
                }

                // Results -1 and 1 mean the path crosses the tilted end line. The crossing point
                // is then read from hitX and hitY. Result 0 means it stays here; any other value
                // retries the loop.
                switch (segmentIntersect(x, y, dstX, dstY, leftMax, leftY, rightMax, rightY)) {
                    case -1:
                    case 1: {
                        int relX = dstX - hitX;
                        int relY = dstY - hitY;
                        int cosCurve = cos(-curve);
                        int sinCurve = -slope;
                        dx = roundFixed(relX * cosCurve - relY * sinCurve);
                        dy = roundFixed(relX * sinCurve + relY * cosCurve);
                        x = hitX;
                        y = 0;
                        segment = nextSeg;
                        continue;
                    }
                    case 0:
                        movedY = dstY;
                        movedX = dstX;
                        movedSegment = segment;
                        return hitBoundary;
                    default:
                        continue;
                }
            }
            // Advances x by the share of dx used to reach the end. Example: y 1000, dx 48, dy 48
            // gives step 24; x gains 24 and dx and dy keep 24 each.
            if (dy > 0) {
                int step = (1024 - y) * dx / dy;
                x += step;
                dx -= step;
                dy -= 1024 - y;
                y = 0;
            } else {
                y -= 1024;
            }
            segment = nextSeg;
        }
    }


    /**
     * Splits speed along angle into sideways and forward parts. A negative angle is shifted by a
     * full turn before the forward part is taken.
     */
    static boolean moveWithCurve(int segment, int x, int y, int speed, int angle, boolean isCamera, boolean keepOnRoad) {
        int sideSpeed = mulFixed(cos(angle - angleQuarter), speed);
        int forwardSpeed = roundFixed(cos(angle < 0 ? angle + angleSteps : angle) * speed);
        // With keepOnRoad, sideways speed is dropped only when it would carry the point further
        // out beyond ±1024.
        if (!isCamera && keepOnRoad && (x > 1024 && sideSpeed > 0 || x < -1024 && sideSpeed < 0))
            sideSpeed = 0;
        return moveSegment(segment, x, y, sideSpeed, forwardSpeed, isCamera);
    }


    // Carries a position backwards through the segments between two indices, following
    // the curves; the result goes to outX and outY.
    static void advanceSegments(int x, int y, int fromSeg, int toSeg) {
        // If fromSeg equals toSeg nothing is walked and the input comes back unchanged. toSeg must
        // be a valid index, or the loop never ends.
        int nextSeg;
        for (int seg = fromSeg; seg != toSeg; seg = nextSeg) {
            nextSeg = seg - 1;
            // Wraps from segment 0 to the last segment of the track.
            if (nextSeg < 0)
                nextSeg += trackLength;
            if (segmentTurns[seg] != 0) {
                int curveCos = GameCanvas.cos(segmentTurns[seg]);
                int slope = GameCanvas.tan(segmentTurns[seg]);
                int lift = 0;
                if (curveCos != 0)
                    lift = GameCanvas.divFixed(y, curveCos);
                x = GameCanvas.roundFixed(-slope * y) + x;
                if (segmentTurns[seg] > 0) {
                    y = GameCanvas.roundFixed((trackHalfWidth + x) * slope) + 1024 + lift;
                } else {
                    y = GameCanvas.roundFixed((x - trackHalfWidth) * slope) + 1024 + lift;
                }
            } else {
                // A straight segment just adds its full length.
                y += 1024;
            }
        }
        outX = x;
        outY = y;
    }

    private static final void buildCurves(int slot) {
        // Radius and height are read as signed bytes and scaled by curveScale / scale.
        int sc = divFixed(curveScale, scale);
        GameCanvas.openResource("/13");
        GameCanvas.seekChunk(slot);

        // Room for six slots, so slot must be 0 to 5.
        if (curvePoints == null) curvePoints = new int[6][3][];
        curvePoints[slot][0] = new int[36];
        curvePoints[slot][1] = new int[36];
        curvePoints[slot][2] = new int[36];
        // Each of the 36 points reads an unsigned short angle, then a signed radius byte, then a
        // signed height byte, in that order.
        for (int i = 0; i < 36; i++) {
            curvePoints[slot][0][i] = GameCanvas.readUnsignedShort();
            int radius = readSignedByte();
            curvePoints[slot][1][i] = mulFixed(radius << GameConfig.fixedShift, sc);
            int height = readSignedByte();
            curvePoints[slot][2][i] = mulFixed(height << GameConfig.fixedShift, sc);
        }
        GameCanvas.closeStream();
    }

    private static void drawCurve(int slot, int originX, int originY, int color) {
        int depth = curveDepth;
        int zoom = curveZoom;
        int lastX = 0;
        int lastY = 0;
        int[][] curve = curvePoints[slot];
        // 37 points so that the last one closes the loop
        for (int step = 0; step <= 36; step++) {
            int k = step % 36;
            // The whole shape turns with time, one angle unit per 16 ms.
            int angle = (GameCanvas.accumulatedMs >> 4) + curve[0][k];
            int radius = curve[1][k];
            int height = curve[2][k];
            int sideX = mulFixed(radius, cos(angle - angleQuarter));
            int depthZ = mulFixed(radius, cos(angle));
            int upY = addFixed(mulFixed(subFixed(mulFixed(height, cos(curveTilt)), mulFixed(depthZ, cos(curveTilt - angleQuarter))), cos(curveTilt - angleQuarter)),
                    mulFixed(depthZ, cos(curveTilt)));
            // distance is a divisor below, so depth plus depthZ must not reach zero.
            int distance = addFixed(depth, depthZ);
            int screenDX = divFixed(mulFixed(sideX, zoom), distance);
            int screenDY = divFixed(mulFixed(upY, zoom), distance);
            int drawX = originX + roundFixed(screenDX);
            int drawY = originY - roundFixed(screenDY);
            if (step > 0) {
                // Four offset lines give a stroke roughly three pixels thick.
                currentGraphics.setColor(color);
                currentGraphics.drawLine(lastX, lastY - 1, drawX, drawY - 1);
                currentGraphics.drawLine(lastX, lastY, drawX, drawY);
                currentGraphics.drawLine(lastX, lastY + 1, drawX, drawY + 1);
                currentGraphics.drawLine(lastX + 1, lastY, drawX + 1, drawY);
            }
            lastX = drawX;
            lastY = drawY;
        }
    }


    private static void loadNextTile() {
        // stateFlags holds four flags per tile, at index tile * 4. Inactive tiles are skipped
        // without loading.
        while (tileCursor < 92 && !stateFlags[tileCursor << 2]) {
            tileCursor++;
            skipCount++;
        }
        // Loads at most one tile per call. After the last tile the tileCursor returns to 0 and the
        // stream is closed.
        if (tileCursor < 92) {
            int idx = tileCursor;
            bgSprites[idx] = createSprite(idx, false, 0, -1);
            tileCursor++;
            lines--;
        } else {
            tileCursor = 0;
            closeStream();
        }
    }

    private static void drawTiles() {
        for (int i = 0; i < 92; i++) {
            if (stateFlags[i << 2]) {
                // createSprite left the bank on activeIndex's palette; drawRoad draws it in palette 0.
                bgSprites[i].setPalette(0);
                // Flag +1 builds a sequence; otherwise flag +2 chooses the last preloadBackground
                // argument for every frame.
                if (stateFlags[(i << 2) + 1]) Effects.buildSequence(i, 0, null, 6, true, true);
                else if (stateFlags[(i << 2) + 2]) {

                    ImageOps s = bgSprites[i];
                    for (int sf = 0, sc = s.frameCount(); sf < sc; sf++) {
                        Effects.preloadBackground(i, sf, null, true, false);
                    }
                } else {

                    ImageOps s = bgSprites[i];
                    for (int sf = 0, sc = s.frameCount(); sf < sc; sf++) {
                        Effects.preloadBackground(i, sf, null, true, true);
                    }
                }
            }
        }
    }


    public static final boolean projectSprite(int combinedWord, int segment) {
        int slot = combinedWord & 255;
        // A top byte of 0xFF, or a slot with no header, means there is nothing to place.
        if ((combinedWord & ~16777215) == 0xff000000 || layerHeader[slot] == null)
            return false;
        // Bit 11 places the sprite from the left edge, with the header values swapped and negated.
        boolean mirror = (combinedWord & 2048) != 0;
        if (mirror) {
            int edge = leftEdge(segment);
            projectedX = edge + -layerHeader[slot][1];
            projectedY = edge + -layerHeader[slot][0];
        } else {
            int edge = rightEdge(segment);
            projectedX = edge + layerHeader[slot][0];
            projectedY = edge + layerHeader[slot][1];
        }
        return true;
    }


    private static void drawTile(int cell, int slot, int xOffset) {
        // Entries whose pair type is 6 are never drawn.
        if (pairBytes[(orderKeys[slot] << 1) + 1] == 6)
            return;

        // Bits 10-11 of cell are passed on separately.
        drawRoad(cell, slot, xOffset, cell & 3072);
    }

    public static boolean isOnEventRow(int cell) {
        // Compares bits 8-11 of cell with the current event row.
        if (eventRow[0] == (cell & 3840) >> 8)
            return true;
        return false;
    }

    public static int cellLap(int cell) {
        int entry = spriteTable[eventTrack[0]][eventRow[0]][cell & 0xFF];
        // Bit 15 returns player.lap instead of the packed value; otherwise bits 12-14 give 0 to
        // 7.
        if ((entry & 32768) != 0) {
            return player.lap;
        }
        return (entry & 28672) >> 12;
    }

    // The first byte of the segment's pair in pairBytes; the second is the surface row.
    static int segmentType(int segment) {
        return pairBytes[segment << 1];
    }

	private static boolean fastMode;
	private static int frameBase;
	private static int offsetX;
	private static int cursorX2;
	private static int cursorY3;
	private static int[] leftEdge;
	private static int[] rightEdge;

	/**
	Draws the primitives of one layer between the points segment and segment + 1.
	Type 0 sets the colour, 1 fills a rectangle, 2 draws a triangle or a sprite,
	3 draws a line and 6 draws a sprite.
	*/
	private static void drawRoad(int shape, int segment, int worldXOffset, int flags)
	{
		int layerIdx     = shape & 0xff;
		int layerColor = 0;

		// Bit 0x800 negates the corner x offsets and picks leftEdge; bit 0x400 mirrors sprites.
		boolean drawShadow = (flags & 0x800) != 0;
		boolean backFace   = (flags & 0x400) != 0;

		int px0 = pointX[segment], py0 = pointY[segment], pz0 = pointZ[segment];
		int px1 = pointX[segment + 1], py1 = pointY[segment + 1], pz1 = pointZ[segment + 1];

		// Lower both ends when bits 8-9 of the shape are set.
		if ((shape & 0x300) != 0)
		{
			// Near end drops by 3/4 of trackHalfWidth and far end by 5/4. Example: with trackHalfWidth 400
			// they drop 300 and 500.
			int dz = pz0;
			pz0 = dz - ((trackHalfWidth * 3) / 4);
			dz = pz1;
			pz1 = dz - ((trackHalfWidth * 5) / 4);
		}

		// Entries run in order and share layerColor, so a type 0 entry must come before the
		// shapes it colours. Fogging in types 1 and 3 overwrites layerColor, so later entries in
		// this layer inherit the fogged colour; type 2 fogs a copy instead.
		final int layerCount = layerSizes[layerIdx];

		for (int fi = 0; fi < layerCount; ++fi)
		{
			final short[] flat = layerData[layerIdx][fi];
			final int     type = flat[0];

			if (type == 0)
			{
				// Packs flat[1..3] one byte each. Sprite paths read the low byte as the sprite and
				// bits 8-15 as the palette. A value outside 0..255 carries into the neighbouring
				// byte.
				layerColor = ((flat[1] << 16) + (flat[2] << 8) + flat[3]);
			}
			else if (type == 2)
			{
				// Segment filter shared by every type: code 2 draws only on segments below 11,
				// code 3 only below 7, code 4 only from 11 on, and any other code on every
				// segment. The code sits in flat[11] here, flat[8] for types 1 and 3, and flat[9]
				// for type 6.
				final short filterCode = flat[11];
				if ((filterCode != 2 || segment < 11)
					&& (filterCode != 3 || segment < 7)
					&& (filterCode != 4 || segment >= 11))
				{
					int zStart = flat[3] + py0;

					int sc0 = Math.max(Math.max(flat[2], flat[5]), flat[8])
						- Math.min(Math.min(flat[2], flat[5]), flat[8]);

					final short wA = flat[3];
					final short wB = flat[6];
					final short wC = flat[9];
					final int invA = 1024 - wA;
					final int invB = 1024 - wB;
					final int invC = 1024 - wC;
					// Depth is interpolated along the segment with weight w/1024: 0 gives py0 and
					// 1024 gives py1. Example: py0 1000, py1 2000, w 256 give 750 + 500 = 1250.
					int zA = (py1 * wA >> 10) + (py0 * invA >> 10);
					int zB = (py1 * wB >> 10) + (py0 * invB >> 10);
					int zC = (py1 * wC >> 10) + (py0 * invC >> 10);

					final int maxZ = (zA > zB) ? zA : zB;
					final int finalZ = (maxZ > zC) ? maxZ : zC;

					if (finalZ >= 10)
					{
						// With bit 0x4000 of flat[1] the corners are anchored to an edge:
						// trackHalfWidth + worldXOffset when an offset is given, else leftEdge or
						// rightEdge. Without it only worldXOffset is added. Types 1, 3 and 6
						// always anchor.
						int ep0 = (flat[1] & 0x4000) != 0 ? ((worldXOffset != 0) ? (trackHalfWidth + worldXOffset) : (drawShadow ? leftEdge[segment] : rightEdge[segment])) : worldXOffset;
						int ep1 = (flat[1] & 0x4000) != 0 ? ((worldXOffset != 0) ? (trackHalfWidth + worldXOffset) : (drawShadow ? leftEdge[segment] : rightEdge[segment])) : worldXOffset;
						int ep2 = (flat[1] & 0x4000) != 0 ? ((worldXOffset != 0) ? (trackHalfWidth + worldXOffset) : (drawShadow ? leftEdge[segment] : rightEdge[segment])) : worldXOffset;

						int sxA, sxB, sxC;
						if (drawShadow)
						{
							sxA = ep0 + (-flat[2] + ((px1 * wA >> 10) + (px0 * invA >> 10)));
							sxB = ep1 + (-flat[5] + ((px1 * wB >> 10) + (px0 * invB >> 10)));
							sxC = ep2 + (-flat[8] + ((px1 * wC >> 10) + (px0 * invC >> 10)));
						}
						else
						{
							sxA = ep0 + (flat[2] + ((px1 * wA >> 10) + (px0 * invA >> 10)));
							sxB = ep1 + (flat[5] + ((px1 * wB >> 10) + (px0 * invB >> 10)));
							sxC = ep2 + (flat[8] + ((px1 * wC >> 10) + (px0 * invC >> 10)));
						}

						int syA = flat[4] + ((pz1 * wA >> 10) + (pz0 * invA >> 10));
						int syB = flat[7] + ((pz1 * wB >> 10) + (pz0 * invB >> 10));
						int syC = flat[10] + ((pz1 * wC >> 10) + (pz0 * invC >> 10));
						// Uses corner C's height offset with corner A's weight, giving drawStretched
						// its fourth y.
						final int syD = flat[10] + ((pz1 * wA >> 10) + (pz0 * invA >> 10));

						int fillColor = layerColor;

						// At least one corner must lie within depth 20480 and one beyond 10. With
						// bit 0x100 one must also lie within 15360.
						if ((zA <= 20480 || zB <= 20480 || zC <= 20480)
							&& (zA > 10 || zB > 10 || zC > 10)
							&& ((flat[1] & 0x100) == 0 || zA <= 15360 || zB <= 15360 || zC <= 15360))
						{
							if ((flat[1] & 0x1000) != 0)
							{
								// Only these sprite ids are drawn in sprite mode. Other ids in
								// this mode draw nothing.
								if ((layerColor & 0xff) == 16
									|| (layerColor & 0xff) == 9
									|| (layerColor & 0xff) == 29
									|| (layerColor & 0xff) == 39
									|| (layerColor & 0xff) == 74
									|| (layerColor & 0xff) == 75)
								{
									if (zA < 10)
										zA = 10;
									if (zC < 10)
									{
										// The near depth is clamped to 10 first, and sxB is
										// interpolated towards it. This divides by zB - zA, so
										// those depths must differ here.
										sxB = sxA + ((sxB - sxA << GameConfig.fixedShift) / (zB - zA) * (10 - zA) >> GameConfig.fixedShift);
										zB = 10;
										zC = 10;
									}

									// Perspective: screen x = CENTER_X + x * focalLength / z, and
									// y is flipped about horizonY. Example: CENTER_X 120, x 50,
									// focalLength 200, z 1000 give 130.
									if (zB >= 10)
									{
										int sxE = CENTER_X + sxA * focalLength / zA;
										int syE = horizonY - syA * focalLength / zA;
										int sxF = CENTER_X + sxB * focalLength / zB;
										int syF = horizonY - syB * focalLength / zB;
										int syG = horizonY - syC * focalLength / zC;
										int syH = horizonY - syD * focalLength / zA;

										final boolean mirY = (flags & 0x800) != 0;
										final boolean mirX = (flags & 0x400) != 0;
										// A reversed span is dropped unless bit 0x800 is set. In
										// that case the ends and their y pairs swap so sxE <= sxF.
										if (sxE > sxF)
										{
											if (!mirY) continue;

											int swap = sxE;
											sxE = sxF;
											sxF = swap;
											swap = syE;
											syE = syF;
											syF = swap;
											swap = syG;
											syG = syH;
											syH = swap;
										}
										else if (sxE < sxE && mirY) continue;

										Effects.setPalette((layerColor >> 8) & 0xff);

										if (zA == zB && zB == zC)
										{
											// zStart, not zA, sets the scale, and the x spread of
											// the corners gives the width. Dividing by the frame
											// width gives the scale in fixed point.
											final int s = ((focalLength << GameConfig.fixedShift) / zStart) * Math.abs(sc0);
											final int sb = s / Effects.getFrameDimension(layerColor & 0xff, 0, 0, GameCanvas.fixedScale, true);
											Effects.drawFrameTransformed(layerColor & 0xff, 0, sb,
												mirX ? (mirY ? Math.max(sxE, sxF) : Math.min(sxE, sxF)) + 1 : Math.min(sxE, sxF),
												syE, mirX ? 1 : 0, true, 0, false);
										}
										else
										{
											Effects.drawStretched(layerColor & 0xff, 0, sxE, sxF, syE, syF, syG, syH, mirX ? 1 : 0, true);
										}
										// Resetting after each sprite keeps the palette off later
										// draws.
										Effects.reset();
									}
								}
							}
							else
							{
								int fogWeight = 0;
								// Fog weight runs 0..256 across depths fadeStart..20480. Example:
								// fadeStart 10240 and zA 15360 give (5120 << 8) / 10240 = 128, an
								// even blend.
								if (zA > fadeStart)
									fogWeight = ((zA - fadeStart) << 8) / (20480 - fadeStart);

								if (fogWeight != 0)
								{
									if ((flat[1] & 0x200) != 0)
										fillColor = blendColor(fadeColor(offsetX, (sxA + sxB + sxC) / 3, tileParamB), fillColor, fogWeight);
									else
										fillColor = blendColor(shadeForDepth(offsetX, (sxA + sxB + sxC) / 3), fillColor, fogWeight);
								}

								GameCanvas.currentGraphics.setColor(fillColor);

								// Clip the triangle against the near plane z = 10.
								if (zA < 10 && zB < 10)
								{
									final int dxA = sxA - sxC, dxB = sxB - sxC;
									final int dzA = zA - zC,   dzB = zB - zC;
									final int dyA = syA - syC, dyB = syB - syC;
									final int t   = 10 - zC;
									// Shifting before dividing keeps the fractional slope. A dx
									// large enough to overflow when shifted by fixedShift would
									// corrupt the result.
									sxA = sxC + ((dxA << GameConfig.fixedShift) / dzA * t >> GameConfig.fixedShift);
									sxB = sxC + ((dxB << GameConfig.fixedShift) / dzB * t >> GameConfig.fixedShift);
									syA = syC + ((dyA << GameConfig.fixedShift) / dzA * t >> GameConfig.fixedShift);
									syB = syC + ((dyB << GameConfig.fixedShift) / dzB * t >> GameConfig.fixedShift);
									zA = 10;
									zB = 10;
								}
								else if (zB < 10 && zC < 10)
								{
									final int dxB = sxB - sxA, dxC = sxC - sxA;
									final int dzB = zB - zA,   dzC = zC - zA;
									final int dyB = syB - syA, dyC = syC - syA;
									final int t   = 10 - zA;
									sxB = sxA + ((dxB << GameConfig.fixedShift) / dzB * t >> GameConfig.fixedShift);
									sxC = sxA + ((dxC << GameConfig.fixedShift) / dzC * t >> GameConfig.fixedShift);
									syB = syA + ((dyB << GameConfig.fixedShift) / dzB * t >> GameConfig.fixedShift);
									syC = syA + ((dyC << GameConfig.fixedShift) / dzC * t >> GameConfig.fixedShift);
									zB = 10;
									zC = 10;
								}
								else if (zA < 10 && zC < 10)
								{
									final int dxA = sxA - sxB, dxC = sxC - sxB;
									final int dzA = zA - zB,   dzC = zC - zB;
									final int dyA = syA - syB, dyC = syC - syB;
									final int t   = 10 - zB;
									sxA = sxB + ((dxA << GameConfig.fixedShift) / dzA * t >> GameConfig.fixedShift);
									sxC = sxB + ((dxC << GameConfig.fixedShift) / dzC * t >> GameConfig.fixedShift);
									syA = syB + ((dyA << GameConfig.fixedShift) / dzA * t >> GameConfig.fixedShift);
									syC = syB + ((dyC << GameConfig.fixedShift) / dzC * t >> GameConfig.fixedShift);
									zA = 10;
									zC = 10;
								}
								else
								{
									// One corner behind the near plane: split into two triangles.
									if (zA < 10)
									{
										final int dxB = sxB - sxA, dxC = sxC - sxA;
										final int dzB = zB - zA,   dzC = zC - zA;
										final int dyB = syB - syA, dyC = syC - syA;
										final int t   = 10 - zA;
										final int nearX1 = sxA + ((dxB << GameConfig.fixedShift) / dzB * t >> GameConfig.fixedShift);
										final int nearY1 = syA + ((dyB << GameConfig.fixedShift) / dzB * t >> GameConfig.fixedShift);
										final int ax = CENTER_X + nearX1 * focalLength / 10;
										final int ay = horizonY - nearY1 * focalLength / 10;
										final int bx = CENTER_X + sxB * focalLength / zB;
										final int by = horizonY - syB * focalLength / zB;
										final int cx = CENTER_X + sxC * focalLength / zC;
										final int cy = horizonY - syC * focalLength / zC;
										clipAndFillTriangle(ax, ay, bx, by, cx, cy);
										final int nearX2 = sxA + ((dxC << GameConfig.fixedShift) / dzC * t >> GameConfig.fixedShift);
										final int nearY2 = syA + ((dyC << GameConfig.fixedShift) / dzC * t >> GameConfig.fixedShift);
										clipAndFillTriangle(ax, ay, cx, cy, CENTER_X + nearX2 * focalLength / 10, horizonY - nearY2 * focalLength / 10);
										continue;
									}
									if (zB < 10)
									{
										final int dxA = sxA - sxB, dxC = sxC - sxB;
										final int dzA = zA - zB,   dzC = zC - zB;
										final int dyA = syA - syB, dyC = syC - syB;
										final int t   = 10 - zB;
										final int nearX1 = sxB + ((dxC << GameConfig.fixedShift) / dzC * t >> GameConfig.fixedShift);
										final int nearY1 = syB + ((dyC << GameConfig.fixedShift) / dzC * t >> GameConfig.fixedShift);
										final int ax = CENTER_X + sxA * focalLength / zA;
										final int ay = horizonY - syA * focalLength / zA;
										final int bx = CENTER_X + nearX1 * focalLength / 10;
										final int by = horizonY - nearY1 * focalLength / 10;
										clipAndFillTriangle(ax, ay, bx, by, CENTER_X + sxC * focalLength / zC, horizonY - syC * focalLength / zC);
										final int nearX2 = sxB + ((dxA << GameConfig.fixedShift) / dzA * t >> GameConfig.fixedShift);
										final int nearY2 = syB + ((dyA << GameConfig.fixedShift) / dzA * t >> GameConfig.fixedShift);
										clipAndFillTriangle(ax, ay, CENTER_X + nearX2 * focalLength / 10, horizonY - nearY2 * focalLength / 10, bx, by);
										continue;
									}
									if (zC < 10)
									{
										final int dxA = sxA - sxC, dxB = sxB - sxC;
										final int dzA = zA - zC,   dzB = zB - zC;
										final int dyA = syA - syC, dyB = syB - syC;
										final int t   = 10 - zC;
										final int nearX1 = sxC + ((dxA << GameConfig.fixedShift) / dzA * t >> GameConfig.fixedShift);
										final int nearY1 = syC + ((dyA << GameConfig.fixedShift) / dzA * t >> GameConfig.fixedShift);
										final int ax = CENTER_X + sxA * focalLength / zA;
										final int ay = horizonY - syA * focalLength / zA;
										final int bx = CENTER_X + sxB * focalLength / zB;
										final int by = horizonY - syB * focalLength / zB;
										final int cx = CENTER_X + nearX1 * focalLength / 10;
										final int cy = horizonY - nearY1 * focalLength / 10;
										clipAndFillTriangle(ax, ay, bx, by, cx, cy);
										final int nearX2 = sxC + ((dxB << GameConfig.fixedShift) / dzB * t >> GameConfig.fixedShift);
										final int nearY2 = syC + ((dyB << GameConfig.fixedShift) / dzB * t >> GameConfig.fixedShift);
										clipAndFillTriangle(cx, cy, bx, by, CENTER_X + nearX2 * focalLength / 10, horizonY - nearY2 * focalLength / 10);
										continue;
									}
								}
								clipAndFillTriangle(CENTER_X + sxA * focalLength / zA, horizonY - syA * focalLength / zA,
									CENTER_X + sxB * focalLength / zB, horizonY - syB * focalLength / zB,
									CENTER_X + sxC * focalLength / zC, horizonY - syC * focalLength / zC);
							}
						}
					}
				}
			}
			else if (type == 1)
			{
				final short filterCode = flat[8];
				if ((filterCode != 2 || segment < 11)
					&& (filterCode != 3 || segment < 7)
					&& (filterCode != 4 || segment >= 11))
				{
					final int sc0 = flat[3];
					final int sc1 = flat[6];
					int zAt0 = py0 * (1024 - sc0) >> 10;
					zAt0 += py1 * sc0 >> 10;
					if (zAt0 >= 10)
					{
						int zAt1 = (py0 * (1024 - sc1) >> 10);
						zAt1 += py1 * sc1 >> 10;
						final int e0 = worldXOffset != 0 ? trackHalfWidth + worldXOffset : (drawShadow ? leftEdge[segment] : rightEdge[segment]);
						final int x0 = flat[2], x1 = flat[5];
						final int y0 = flat[4], y1 = flat[7];
						final int sx0 = drawShadow ? e0 + (-x0 + ((px1 * sc0 >> 10) + (px0 * (1024 - sc0) >> 10)))
									 : e0 + (x0 + ((px1 * sc0 >> 10) + (px0 * (1024 - sc0) >> 10)));
						final int sx1 = drawShadow ? e0 + (-x1 + ((px1 * sc1 >> 10) + (px0 * (1024 - sc1) >> 10)))
									 : e0 + (x1 + ((px1 * sc1 >> 10) + (px0 * (1024 - sc1) >> 10)));
						final int lZ0 = y0 + ((pz1 * sc0 >> 10) + (pz0 * (1024 - sc0) >> 10));
						final int lZ1 = y1 + ((pz1 * sc1 >> 10) + (pz0 * (1024 - sc1) >> 10));
						final int sxA = CENTER_X + sx0 * focalLength / zAt0,  sxB = CENTER_X + sx1 * focalLength / zAt1;
						final int syA = horizonY - lZ0 * focalLength / zAt0, syB = horizonY - lZ1 * focalLength / zAt1;
						// A rectangle that projects to one point is skipped. Min and max then
						// order the corners so width and height are never negative.
						if (sxA == sxB && syA == syB) continue;
						final int qA = Math.min(sxA, sxB), qB = Math.max(sxA, sxB);
						final int qC = Math.min(syA, syB), qD = Math.max(syA, syB);
						int fogWeight = 0;
						// Only the first end's depth sets the fog weight.
						if (zAt0 > fadeStart) { fogWeight = (zAt0 - fadeStart << 8) / (20480 - fadeStart); }
						if (fogWeight != 0)
						{
							int shade = tileParamC;
							if (colorMode == 1)
								shade = shadeForDepth(offsetX, (qA + qB) / 2);
							layerColor = blendColor(shade, layerColor, fogWeight);
						}
						GameCanvas.currentGraphics.setColor(layerColor);
						fillRect(GameCanvas.currentGraphics, qA, qC, qB - qA, qD - qC);
					}
				}
			}
			else if (type == 3)
			{
				final short filterCode = flat[8];
				if ((filterCode != 2 || segment < 11)
					&& (filterCode != 3 || segment < 7)
					&& (filterCode != 4 || segment >= 11))
				{
					final int sc0 = flat[3];
					final int sc1 = flat[6];
					int zAt0 = (py0 * (1024 - sc0) >> 10) + (py1 * sc0 >> 10);
					int zAt1 = (py0 * (1024 - sc1) >> 10) + (py1 * sc1 >> 10);
					if (zAt0 >= 10 || zAt1 >= 10)
					{
						final int e0 = worldXOffset != 0 ? trackHalfWidth + worldXOffset : (drawShadow ? leftEdge[segment] : rightEdge[segment]);
						final int x0 = flat[2], x1 = flat[5];
						final int y0 = flat[4], y1 = flat[7];
						int ly0 = y0 + ((pz1 * sc0 >> 10) + (pz0 * (1024 - sc0) >> 10));
						int ly1 = y1 + ((pz1 * sc1 >> 10) + (pz0 * (1024 - sc1) >> 10));
						int lx0 = drawShadow ? e0 + (-x0 + ((px1 * sc0 >> 10) + (px0 * (1024 - sc0) >> 10)))
									 : e0 + (x0 + ((px1 * sc0 >> 10) + (px0 * (1024 - sc0) >> 10)));
						int lx1 = drawShadow ? e0 + (-x1 + ((px1 * sc1 >> 10) + (px0 * (1024 - sc1) >> 10)))
									 : e0 + (x1 + ((px1 * sc1 >> 10) + (px0 * (1024 - sc1) >> 10)));
						// Clip against the near plane z = 10.
						if (zAt0 < 10)
						{
							// Moves the near end onto z = 10 by similar triangles. Example: zAt0 =
							// 0 and zAt1 = 110 keep 100/110 of the way from end 1 towards end 0.
							lx0 = lx1 - (lx1 - lx0) * (zAt1 - 10) / (zAt1 - zAt0);
							ly0 = ly1 - (ly1 - ly0) * (zAt1 - 10) / (zAt1 - zAt0);
							zAt0 = 10;
						}
						else if (zAt1 < 10)
						{
							lx1 = lx0 - (lx0 - lx1) * (zAt0 - 10) / (zAt0 - zAt1);
							ly1 = ly0 - (ly0 - ly1) * (zAt0 - 10) / (zAt0 - zAt1);
							zAt1 = 10;
						}
						final int sxA = CENTER_X + lx0 * focalLength / zAt0, sxB = CENTER_X + lx1 * focalLength / zAt1;
						final int syA = horizonY  - ly0 * focalLength / zAt0, syB = horizonY  - ly1 * focalLength / zAt1;
						if (sxA == sxB && syA == syB) continue;
						int fogWeight = 0;
						if (zAt0 > fadeStart) { fogWeight = (zAt0 - fadeStart << 8) / (20480 - fadeStart); }
						if (fogWeight != 0)
						{
							int shade = tileParamC;
							if (colorMode == 1)
								shade = shadeForDepth(offsetX, (sxA + sxB) / 2);
							layerColor = blendColor(shade, layerColor, fogWeight);
						}
						GameCanvas.currentGraphics.setColor(layerColor);
						// Clip the line to the clip rectangle of the current graphics.
						int lineY1 = syB, lineX1 = sxB, lineY0 = syA, lineX0 = sxA;
						// The right and bottom clip bounds are exclusive.
						final int clipLeft = GameCanvas.getClipLeft(GameCanvas.currentGraphics);
						final int clipRight = clipLeft + GameCanvas.getClipWidth(GameCanvas.currentGraphics);
						final int clipTop = GameCanvas.getClipTop(GameCanvas.currentGraphics);
						final int clipBottom = clipTop + GameCanvas.getClipHeight(GameCanvas.currentGraphics);
						int minX, maxX;
						if (lineX0 < lineX1)
						{
							if (lineX0 >= clipRight || lineX1 < clipLeft) continue;
							minX = lineX0;
							maxX = lineX1;
							if (lineX0 < clipLeft)
							{
								lineY0 += (lineY1 - lineY0) * (clipLeft - lineX0) / (lineX1 - lineX0);
								lineX0 = clipLeft;
								minX = clipLeft;
							}
							if (lineX1 >= clipRight)
							{
								// The + 1 keeps the end on clipRight - 1, the last visible column.
								lineY1 -= (lineY1 - lineY0) * (lineX1 - clipRight + 1) / (lineX1 - lineX0);
								maxX = lineX1 = clipRight - 1;
							}
						}
						else if (lineX0 == lineX1)
						{
							// Vertical line.
							if (lineY0 == lineY1 || (lineX0 >= clipRight || lineX0 < clipLeft
								|| (Math.max(lineY0, lineY1) < clipTop || Math.min(lineY0, lineY1) >= clipBottom))) continue;
							maxX = lineX0;
							minX = lineX0;
						}
						else
						{
							if (lineX1 >= clipRight || lineX0 < clipLeft) continue;
							minX = lineX1;
							maxX = lineX0;
							if (lineX1 < clipLeft)
							{
								lineY1 += (lineY0 - lineY1) * (clipLeft - lineX1) / (lineX0 - lineX1);
								lineX1 = clipLeft;
								minX = clipLeft;
							}
							if (lineX0 >= clipRight)
							{
								lineY0 -= (lineY0 - lineY1) * (lineX0 - clipRight + 1) / (lineX0 - lineX1);
								maxX = lineX0 = clipRight - 1;
							}
						}
						// Rejects lines wholly above or below the clip. Horizontal lines also need
						// x overlap and nonzero length.
						if (lineY0 < lineY1 ? (lineY0 < clipBottom && lineY1 >= clipTop)
							: lineY0 == lineY1 ? (lineX0 != lineX1 && (lineY0 < clipBottom && lineY0 >= clipTop && (minX < clipRight && maxX >= clipLeft)))
							: (lineY1 < clipBottom && lineY0 >= clipTop))
							GameCanvas.drawLine(lineX0, lineY0, lineX1, lineY1);
					}
				}
			}
			else if (type == 6)
			{
				final short filterCode = flat[9];
				if ((filterCode != 2 || segment < 11)
					&& (filterCode != 3 || segment < 7)
					&& (filterCode != 4 || segment >= 11))
				{
					final int sc0 = flat[3];
					final int sc1 = flat[6];
					// Depth here is pointY[segment] plus flat[3] as an offset, while flat[3] also
					// serves as the x and height weight.
					int zAt0 = pointY[segment] + sc0;
					if (zAt0 >= 10)
					{
						final int spriteId = flat[8] & 0xff;
						final int tx0 = flat[2], tx1 = flat[5];
						final int ty0 = flat[4];
						int sx0, sx1;
						if (drawShadow)
						{
							// /1024 rounds towards zero while >> 10 floors, so negative positions
							// can land one unit off from the other types.
							sx0 = (worldXOffset != 0 ? trackHalfWidth + worldXOffset : leftEdge[segment])  + (-tx0 + (px1 * sc0 / 1024 + px0 * (1024 - sc0) / 1024));
							sx1 = (worldXOffset != 0 ? trackHalfWidth + worldXOffset : leftEdge[segment])  + (-tx1 + (px1 * sc1 / 1024 + px0 * (1024 - sc1) / 1024));
						}
						else
						{
							sx0 = (worldXOffset != 0 ? trackHalfWidth + worldXOffset : rightEdge[segment]) + (tx0 + (px1 * sc0 / 1024 + px0 * (1024 - sc0) / 1024));
							sx1 = (worldXOffset != 0 ? trackHalfWidth + worldXOffset : rightEdge[segment]) + (tx1 + (px1 * sc1 / 1024 + px0 * (1024 - sc1) / 1024));
						}
						final int wZ0 = pz1 * sc0 / 1024 + pz0 * (1024 - sc0) / 1024;
						final int scale = (focalLength << GameConfig.fixedShift) / zAt0;
						final int s = Math.abs(sx1 - sx0) * scale;
						final int sxL = CENTER_X + (sx0 * scale >> GameConfig.fixedShift),
								  sxR = CENTER_X + (sx1 * scale >> GameConfig.fixedShift),
								  sY = horizonY - GameCanvas.roundFixed(wZ0 * scale);
						if (flat[10] != 0)
						{
							int animMode = flat[11] & 0xf;
							int frameCount = flat[10];
							// The animation loops on accumulatedMs. Mode 1 instead shows frame 0,
							// the last frame, or counts down over 4001 frames, depending on
							// frameTick2 and countdownStage.
							int animFrame = GameCanvas.accumulatedMs % frameCount;
							if (animMode == 1 && frameTick2 == 41 && countdownStage < 3)
								animFrame = 0;
							else if (animMode == 1 && frameTick2 != 41)
								animFrame = frameCount - 1;
							else if (animMode == 1)
							{ frameCount = 4000; animFrame = 4000 - (countdownDelay + countdownTimer); ++frameCount; }
							final int sb = s / Effects.getFrameDimension(spriteId, 0, 0, GameCanvas.fixedScale, true);
							// Above unit scale the anchor offset is divided by the sprite scale;
							// otherwise it is scaled down by fixedShift.
							int sYl = sb > GameCanvas.fixedScale ? sY - ty0 * scale / sb : sY - (ty0 * scale >> GameConfig.fixedShift);
							Effects.playAnimation(spriteId, 0, sb,
								backFace ? ((drawShadow) ? Math.max(sxL, sxR) : Math.min(sxL, sxR)) : Math.min(sxL, sxR),
								sYl, backFace ? 1 : 0, animFrame, frameCount, true, false);
						}
						else
						{
							int frame = 0;
							// Digit sprites showing an actor's time as mm:ss.fff.
							if ((flat[11] & 0xf) == 2)
							{
								// Bits 4 and up of flat[11] hold a 1-based slot: (slot - 1) / 7
								// picks the actor and (slot - 1) % 7 + 1 picks the digit. For
								// example, slot 9 gives actor 1, digit 2 (minute units). The sign
								// of the time is dropped.
								final int oneBasedSlot = flat[11] >> 4;
								final int slot = oneBasedSlot - 1;
								final int racer = slot / 7;
								final int time = runnerTimes[actors[racer].kind];
								final int digit = slot % 7 + 1;
								// Worked example: a time of 75.5 in fixed point gives sec 75, so
								// div 1 and mod 15, and frac 499. The seven digits are
								// 0,1,1,5,4,9,9.
								final int frac = (Math.abs(time) & (GameCanvas.fixedScale - 1)) * 999 / GameCanvas.fixedScale;
								final int sec = Math.abs(time) >> GameConfig.fixedShift;
								final int div = sec / 60, mod = sec % 60;
								switch (digit)
								{
									case 1: frame = div / 10; break;
									case 2: frame = div % 10; break;
									case 3: frame = mod / 10; break;
									case 4: frame = mod % 10; break;
									case 5: frame = frac / 100; break;
									case 6: frame = frac % 100 / 10; break;
									case 7: frame = frac % 10; break;
									default: break;
								}
								// Digit d uses frame d + 1. Frame 0 is only used when this is not
								// a digit sprite.
								++frame;
							}
							final int sb = s / Effects.getFrameDimension(spriteId, frame, 0, GameCanvas.fixedScale, true);
							int sYl = sb > GameCanvas.fixedScale ? sY - ty0 * scale / sb : sY - (ty0 * scale >> GameConfig.fixedShift);
							Effects.setPalette(0);
							Effects.drawFrameTransformed(spriteId, frame, sb,
								backFace ? ((drawShadow) ? Math.max(sxL, sxR) : Math.min(sxL, sxR)) : Math.min(sxL, sxR),
								sYl, backFace ? 1 : 0, true, 0, false);
						}
					}
				}
			}
		}
	}

    private static boolean         firstFrame;
    private static int             elapsedTime;
    private static int             labelY          = ButtonLayout.cornerLabelY;
    private static int             leftLabel       = -1;
    private static int             cursor3;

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
        return fadeColor(level, threshold, tileParamC);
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
        stateChangePending = false;
        firstFrame = true;
        frameCounter = 0;
        elapsedTime = 0;

        history = new int[HISTORY_SIZE];
        historyDepth = 0;
        pushHistory(1);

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

    /**
     * State 1, boot: one runStage step per update, loadStep 0 to 17 in order (steps 4 and 6 lower
     * loadStep to run again while slots are left). The screen stays black (step 0 clears it).
     * Then the saved progress is read back, and the HAS-SOUND-QUESTION property picks the sound
     * question (34) or the main menu (6), which starts a new history.
     */
    private static void runBoot(int phase) {
        if (phase == 0) {
            sprites = new ImageOps[60];
            fonts = new ImageOps[3];
            slotDirty = new boolean[60];
            slotLoadFlags = new int[60];
            loadedFlags = new boolean[23];
            cachedImages = new Image[4];
            menuChoices = new short[31];
            // The single race's laps less one, until the player picks others: three laps.
            menuChoices[13] = 2;
            cardMasks = new int[cupNames.length];
            // The shared scratch pixels (fillPattern, the frame caches grow it when needed);
            // Effects draws a frame only when its on-screen part fits, so it holds a screen.
            ImageOps.pixelBuffer = frameIndices = new int[GameConfig.screenWidth * GameConfig.screenHeight];
            Effects.init(true);
            Renderer.initCache(true);
            initResources();
            setSoftKeys(-1, -1);
        }
        if (phase == 1) {
            if (loadStep <= 17) {
                runStage();
                loadStep++;
            } else {
                // The soft-key labels that setSoftKeys picks: 0 accept, 1 select, 2 back, 3 skip.
                labels = new String[] {getStringAt(8), getStringAt(9), getStringAt(10), getStringAt(11)};
                readProgress();
                // The racer the race loader builds is the saved one.
                playerRacer = characterIndex;
                readSoundQuestionSetting();
                historyDepth = 0;
                pushHistory(soundQuestion ? 34 : 6);
            }
        }
    }

    /**
     * Sets the defaults, then reads back what saveProgress wrote, at the same offsets, when the
     * store holds a record of that size.
     */
    private static void readProgress() {
        resetFlags();
        byte[] data = GameCanvas.readRecords("Sonic_Racing");
        if (data != null && data[0] == (byte) SaveLayout.size) {
            characterIndex = data[1];
            unlockedRacers = readInt(data, 2);
            unlockedTracks = readInt(data, 6);
            unlockedClasses = readInt(data, 10);
            difficulty2 = data[14];
            cpuLevel = data[15];
            wonCups = readInt(data, 16);
            progressFlag = data[20] != 0;
            unlockedCups = readInt(data, 21);
            for (int i = 0; i < 6; i++) {
                bestTimes[i] = readInt(data, 25 + (i << 2));
            }
            for (int i = 0; i < cardMasks.length; i++) {
                cardMasks[i] = readInt(data, 49 + (i << 2));
            }
            newCups = readInt(data, SaveLayout.extraOffset);
            vibrationEnabled = data[SaveLayout.vibrationOffset] != 0;
        }
    }

    /**
     * State 34, the sound question: the yes/no pair drawn with the arrow; yes switches the sound
     * on and plays track 5 as the options screen does, no switches it off. Then the main menu.
     */
    private static void runSoundQuestion(int phase) {
        if (phase == 0) {
            resetOptions(2);
            setMenu(2, pauseMenuTextIds);
            setPanelTitle(18, -1);
            setSoftKeys(1, -1);
            needsRedraw = true;
        }
        if (phase == 1 && navigateWrap(1, 3, 3, false)) {
            soundEnabled = menuCursor == 0;
            playTrack(0, 5, false, 0);
            historyDepth = 0;
            pushHistory(6);
        }
        if (phase == 2 && (needsRedraw | shownAgain)) {
            clearToBlack(true);
            drawOptionList(menuCursor, GameConfig.screenWidth >> 1, GameConfig.screenHeight >> 1);
            needsRedraw = false;
        }
    }

    /**
     * State 7, the exit question that the main menu's and the pause menu's last rows open: the
     * pauseMenuStates pair drawn with the arrow, as the sound question draws its own. The first row
     * ends the MIDlet (the loop in GameCanvas.run ends and calls notifyDestroyed); the second, or
     * back, returns to the screen it came from.
     */
    private static void runExitQuestion(int phase) {
        if (phase == 0) {
            resetOptions(2);
            setMenu(2, pauseMenuStates);
            setPanelTitle(-1, -1);
            setSoftKeys(1, 2);
            needsRedraw = true;
        }
        if (phase == 1 && navigateWrap(1, 7, 7, false)) {
            if (menuCursor == 0) {
                runState = -1;
            } else {
                popHistory();
            }
        }
        if (phase == 2 && (needsRedraw | shownAgain)) {
            clearToBlack(true);
            drawOptionList(menuCursor, GameConfig.screenWidth >> 1, GameConfig.screenHeight >> 1);
            needsRedraw = false;
        }
    }

    /**
     * State 6, the main menu: the mainMenuTextIds rows open mainMenuStates; the ticker shows the
     * selected row's mainMenuTickers text. Back does nothing here.
     */
    private static void runMainMenu(int phase) {
        if (runSlidingMenu(phase, mainMenuSelection, 1, 3, mainMenuTextIds, mainMenuTickers)) {
            mainMenuSelection = menuCursor;
            pushHistory(mainMenuStates[menuCursor]);
        }
    }

    /**
     * The menus whose rows slide in, drawn by drawSlidingMenu, with the selected row's ticker text:
     * the main menu and the play menu. modes are navigateWrap's (7 also goes back). True on the
     * update that accepts a row, which menuCursor then holds.
     */
    private static boolean runSlidingMenu(int phase, int row, int title, int modes, int[] textIds, int[] tickers) {
        if (phase == 0) {
            resetOptions(textIds.length);
            setOptionIndex(row);
            setMessage(title);
            setSoftKeys(1, modes == 7 ? 2 : -1);
            setTicker(tickers);
            needsRedraw = true;
        }
        boolean accepted = false;
        if (phase == 1) {
            tickerIndex = menuCursor;
            slideInX -= 40;
            accepted = navigateWrap(1, modes, modes, false);
            scrollTicker();
        }
        if (phase == 2) {
            drawSlidingMenu(textIds.length, textIds);
            drawTicker();
        }
        return accepted;
    }

    /**
     * State 31, the main menu's help row (text 34): the help text that the in-race help card shows
     * (25 for its single row), on the menu background under the row's label; back returns.
     */
    private static void runHelpScreen(int phase) {
        if (phase == 0) {
            resetOptions(1);
            setMessage(34);
            setSoftKeys(-1, 2);
            needsRedraw = true;
        }
        if (phase == 1) {
            navigateRows(1, 5, 5);
        }
        if (phase == 2 && (needsRedraw | shownAgain)) {
            sprites[4].drawFrame(currentGraphics, 0, 0, 0, 0, 0, 0);
            drawMessage();
            sprites[7].drawFrame(currentGraphics, 0, CENTER_X, boardHeight - 32, 0, 0, 0);
            fonts[2].setPalette(1);
            short[] lines = fonts[2].wrapText(getStringAt(25), 300);
            fonts[2].drawWrappedText(currentGraphics, getStringAt(25), lines, GameConfig.screenWidth >> 1, 45, 0, -1, 17, -1);
            needsRedraw = false;
        }
    }

    /**
     * The state dispatcher: hands the phase (0 enter, 1 update, 2 draw, 3 leave, 4 show, 5 hide)
     * to the handler of the current state frameTick2. A state without a handler here does nothing.
     */
    private static void runStatePhase(int phase) {
        switch (frameTick2) {
            case 1:
                runBoot(phase);
                break;
            case 4:
                runLoading(phase);
                break;
            case 6:
                runMainMenu(phase);
                break;
            case 7:
                runExitQuestion(phase);
                break;
            case 8:
                runSettingsSplash(phase);
                break;
            case 9:
                // Pause row 1, which a cup and the tutorial leave out: the race starts again from
                // its fly-over, as the after-race retry does.
                if (phase == 1) {
                    raceInitialized = false;
                    restartMusic();
                    goToState(40);
                }
                break;
            case 10:
                runInfoScreen(phase);
                break;
            case 14:
                if (menuParam == 0) runCupSelect(phase);
                else runTrackSelect(phase);
                break;
            case 15:
                runRacerSelect(phase);
                break;
            case 17:
                runPlayMenu(phase);
                break;
            case 18:
                runClassSelect(phase);
                break;
            case 30:
                runTutorialScreen(phase);
                break;
            case 31:
                runHelpScreen(phase);
                break;
            case 32:
                runCreditsScreen(phase);
                break;
            case 33:
                runPauseMenu(phase);
                break;
            case 34:
                runSoundQuestion(phase);
                break;
            case 35:
                runOptionsMenu(phase);
                break;
            case 36:
                runConfirmMenu(phase);
                break;
            case 37:
                runEnding(phase);
                break;
            case 38:
                runCupResult(phase);
                break;
            case 39:
                runRacerIntro(phase);
                break;
            case 40:
                runFlyOver(phase);
                break;
            case 41:
                runCountdown(phase);
                break;
            case 42:
                runRace(phase);
                break;
            case 43:
                runStandings(phase);
                break;
            case 45:
                runTutorialStart(phase);
                break;
            case 46:
                setupMainMenu(phase);
                break;
            case 47:
                setupOptionsMenu(phase);
                break;
            default:
                break;
        }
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
                runStatePhase(0);
            }
            runStatePhase(1);

            final int w = GameConfig.screenWidth;
            final int h = GameConfig.screenHeight;
            // Resets the clip to the full screen, so drawing in event 2 is never limited by an
            // earlier clip.
            GameCanvas.setClipRect(GameCanvas.currentGraphics, 0, 0, w, h);

            runStatePhase(2);
            // Event 3 must run before frameTick2 changes so the outgoing state handles it. The old
            // state is kept in lastMenuId, and firstFrame makes the next frame run entry for the
            // new one.
            if (stateChangePending) {
                runStatePhase(3);
                stateChangePending = false;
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
                    fonts[2].setPalette(1);
                    fonts[2].drawText(g, s, 2, labelY, 36, true);
                }
                if (leftLabel == 4 && !raceFinished)
                    sprites[5].drawFrame(g, 0, 2, GameConfig.screenHeight, 0x00, 0x00, 0x00);
            }

            String s;
            if (rightLabel >= 0 && (s = getLabel(rightLabel)) != null) {
                fonts[2].setPalette(1);
                fonts[2].drawText(g, s, GameConfig.screenWidth - 2, labelY, 36 + 4, true);
            }

            ++frameCounter;
            elapsedTime += GameCanvas.elapsedMs;

            if (musicEnabled) {
                AppState.resume();
            } else {
                if (soundPlayer != null) {
                    soundPlayer.update();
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

    /*
     * Each screen handler takes a phase and acts only on the values it checks. Phase 0 sets up the
     * options, 1 handles navigation, 2 draws, and 3 to 5 do per-screen bookkeeping such as saving
     * progress or the cursor.
     */
    static int menuParam;
    private static boolean assetsLoaded;
    private static boolean sideRefresh;
    private static short[] textOffsets;
    static int trackIndex = -1;
    private static boolean ready2;
    private static boolean inputLocked;
    private static boolean screenShown;
    // Row labels of the options screen (30): the sound row and the row that opens state 10.
    private static int[] optionLabels = {18, 21};
    private static int listRow;
    // The state each pause row opens (-1 none; the sound row toggles instead of opening 34)
    private static int[] pauseRowStates = hudIconFrames;
    private static int[] pauseRowStatesShort = hudIconFramesShort;
    private static int lastCursor;
    private static int previousScreen;
    // The after-race buttons: next, retry and quit, or retry and quit
    private static int[] afterRaceButtons = cursorFrames;
    private static int[] afterRaceButtonsShort = cursorFramesShort;
    // The level state 36 chose for the next race; -1 runs the same one again
    private static int nextEventEntry = -1;
    private static byte[] cardFlags;
    static final int MENU_TOP = 0;
    // The in-race options rows: sound (59, as in the pause menu) and vibration
    private static int[] settingsLabels = arrowFrames;
    private static byte[] unlockBits;


    private static void runTutorialScreen(int phase) {
        if (phase == 0) {
            int count = 1;
            // The second option is offered only once bit 3 is set. The same bit decides below
            // whether row 1 is greyed out.
            if (isClassUnlocked(3)) {
                count = 2;
            }
            resetOptions(count);
            setOptionIndex(menuChoices[30]);
            setMessage(33);
            setSoftKeys(1, 2);
            needsRedraw = true;
        }
        if (phase == 3) {
            saveProgress();
        }
        // Choices are acted on only in phase 1 and only when navigateAll reports one. menuCursor then
        // picks the option.
        if (phase == 1 && navigateAll(1, 7, 7, false, menuCursor == 0, false)) {
            switch (menuCursor) {
                case 0: {
                    boolean enabled = !soundEnabled;
                    soundEnabled = enabled;
                    // Turning the flag off calls restartMusic. Turning it on plays track 5
                    // instead.
                    if (!enabled) {
                        restartMusic();
                        break;
                    }
                    playTrack(0, 5, false, 0);
                    break;
                }
                case 1: {
                    playTrack(0, 20, false, 0);
                    pushHistory(10);
                    break;
                }
            }
        }
        if (phase == 2 && needsRedraw) {
            sprites[4].drawFrame(currentGraphics, 0, 0, 0, 0, 0, 0);
            sprites[4].drawFrame(currentGraphics, 1, 0, 0, 0, 0, 0);
            drawMessage();
            sprites[7].drawFrame(currentGraphics, 0, CENTER_X, boardHeight - 32, 0, 0, 0);
            int[] clip = new int[4];
            sprites[2].getModuleBounds(0, 0, clip, 0);
            int centerX = GameConfig.screenWidth >> 1;
            fillTileColor(-1726934767);
            fillTiled(currentGraphics, centerX + clip[0], 120 + clip[1], clip[2], clip[3]);
            sprites[2].drawFrame(currentGraphics, 0, centerX, 120, 0, 0, 0);
            int i = optionLabels.length;
            // Each label gets an equal share of the sprite's height. For example, a 60-pixel-high
            // box with 2 labels gives 30-pixel rows, with text centred 15 pixels into each.
            int rowH = clip[3] / i;
            int top = 120 + clip[1];
            for (int row = 0; row < i; row++) {
                fonts[1].setPalette(1);
                if (row == menuCursor) {
                    // The highlight is drawn as two halves of half the box width each, meeting at
                    // CENTER_X.
                    fillPattern(CENTER_X, top + (row * rowH) + (rowH >> 1) + 1, clip[2] / 2, 6, -16777216, 16711680, 8);
                    fillPattern(CENTER_X - clip[2] / 2, top + (row * rowH) + (rowH >> 1) + 1, clip[2] / 2, 6, -16777216, 16711680, 4);
                    fonts[1].setPalette(2);
                }
                fonts[1].drawText(currentGraphics, getStringAt(optionLabels[row]), centerX - 103, top + (row * rowH) + (rowH >> 1), 6, true);
                // the second row is greyed out while it is locked
                if (row == 1 && !isClassUnlocked(3)) {
                    fillTileColor(-1726934767);
                    fillTiled(currentGraphics, centerX + clip[0], top + (row * rowH), clip[2], rowH);
                }
                switch (row) {
                    case 0: {
                        String string = getStringAt(soundEnabled ? 19 : 20);
                        fonts[1].drawText(currentGraphics, string, centerX + 95, top + (row * rowH) + (rowH >> 1), 10, true);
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
            setMessage(82);
            setSoftKeys(-1, 2);
            needsRedraw = true;
            // The list starts just below the bottom of the band from y=40 to 40+viewHeight, so it
            // scrolls into view from the bottom.
            listY = 40 + viewHeight;
            listRow = 215;
            appVersion = GloftSORA.instance.getAppProperty("MIDlet-Version");
            // A missing or empty MIDlet-Version property falls back to "0.0.0" so the version line
            // always has text.
            if (appVersion == null || appVersion.length() == 0) {
                appVersion = "0.0.0";
            }
        }
        if (phase == 1 && !navigateRows(1, 5, 5)) {
            // The list scrolls up 2 pixels per update, or 4 while key 2 or key 14 is held. It does
            // not scroll on an update where navigateRows reports a choice.
            listY -= 2;
            if (isKeyHeld(2) || isKeyHeld(14)) {
                listY -= 2;
            }
        }
        if (phase == 2 && (needsRedraw | shownAgain)) {
            sprites[4].drawFrame(currentGraphics, 0, 0, 0, 0, 0, 0);
            drawMessage();
            fillTileColor(-1442840576);
            fillTiled(currentGraphics, 0, 32, clipWidth, boardHeight - 64);
            sprites[7].drawFrame(currentGraphics, 0, CENTER_X, boardHeight - 32, 0, 0, 0);
            int y = listY;
            int row = listRow;
            int firstHeight = 0;
            // Drawing is limited to the list band while the rows are drawn. It is set back to the
            // full screen right after the loop.
            drawOffset(0, 40, GameConfig.screenWidth, viewHeight);
            // Rows are drawn from listRow until one would start below the band, or past the last
            // credits string, 270.
            while (y <= (40 + viewHeight) && row <= 270) {
                int style;
                String string;
                if (row == 216) {
                    // this line shows the version after its label
                    style = 0;
                    textBuffer.delete(0, textBuffer.length());
                    textBuffer.append(getStringAt(row));
                    textBuffer.append(' ');
                    textBuffer.append(appVersion);
                    string = textBuffer.toString();
                    fonts[2].measureText(string, null);
                } else {
                    style = 3;
                    String creditLine = getStringAt(row);
                    // '^' in a credits string marks a line break
                    int firstIndex = creditLine.indexOf(94);
                    if (firstIndex != -1) {
                        textBuffer.delete(0, textBuffer.length());
                        int start = 0;
                        int secondIndex = firstIndex;
                        // Each segment before a '^' is followed by '\n', and any text after the
                        // last '^' is appended as is. For example, "A^B" becomes "A\nB" and "A^"
                        // becomes "A\n".
                        while (firstIndex != -1) {
                            if (start != -1 && secondIndex != -1) {
                                textBuffer.append(creditLine.substring(start, secondIndex));
                                textBuffer.append('\n');
                            }
                            start = firstIndex + 1;
                            int idx = creditLine.indexOf(94, firstIndex + 1);
                            firstIndex = idx;
                            secondIndex = idx;
                            if (idx == -1 && start < creditLine.length()) {
                                textBuffer.append(creditLine.substring(start));
                            }
                        }
                        creditLine = textBuffer.toString();
                    }
                    string = creditLine;
                    if (creditLine == null) {
                        row++;
                        continue;
                    }
                    fonts[2].measureText(string, null);
                }
                fonts[2].setPalette(style);
                short[] h = fonts[2].wrapText(string, 300);
                fonts[2].drawWrappedText(currentGraphics, string, h, GameConfig.screenWidth >> 1, y, 0, -1, 17, -1);
                fonts[2].measureText(string, null);
                if (ImageOps.lastTextWidth > 300) {
                    fonts[2].wrapText(string, 300);
                }
                // h[0] is used as the row's line count. Row 216 gets two extra lines of space
                // after it.
                int lineCount = h[0];
                if (row == 216) {
                    lineCount += 2;
                }
                y += lineCount * (fonts[2].lineHeight() + fonts[2].baseline());
                // Only the height of the top visible row is kept, because it decides when the list
                // can advance by one row.
                if (row == listRow) {
                    firstHeight = lineCount * (fonts[2].lineHeight() + fonts[2].baseline());
                }
                row++;
            }
            drawOffset(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            // once the first line has scrolled out, start from the next one
            if (listY + firstHeight < 40) {
                listY += firstHeight;
                if (++listRow > 270) {
                    listY = 40 + viewHeight;
                    listRow = 215;
                }
            }
        }
    }

    // Nothing plays a sequence over the pause menu, so its navigation is never held back
    private static boolean updateSequence() {
        return false;
    }

    private static void runPauseMenu(int phase) {
        if (phase == 0) {
            setPanelTitle(0, -1);
            // The menu has 6 options from pauseRowTexts, unless the bonus is unlocked or gameMode is
            // 6. In that case it has 5 options from pauseRowTextsShort. The same condition chooses
            // pauseRowStates or pauseRowStatesShort in phase 1.
            if (!bonusUnlocked && gameMode != MODE_TUTORIAL) {
                setMenu(1, pauseRowTexts);
                resetOptions(6);
            } else {
                setMenu(1, pauseRowTextsShort);
                resetOptions(5);
            }
            // lastCursor is stored in phases 1 and 3, so coming back to this screen restores the
            // earlier selection.
            setOptionIndex(lastCursor);
            previousScreen = getHistoryEntry(historyDepth - 1);
            setSoftKeys(1, 2);
            needsRedraw = true;
            // This runs only in demo mode or when the canvas was not shown again. musicWasPlaying is
            // never set for track 8 or above.
            if (demoMode || !shownAgain) {
                musicWasPlaying = canPlayMusic(0);
                int track = getCurrentTrack();
                if (musicWasPlaying && track >= 8) {
                    musicWasPlaying = false;
                }
                restartMusic();
            }
        }
        if (phase == 3) {
            if (pendingIndex == 42 && !raceFinished) {
                gameOver = false;
            }
            needsRedraw = true;
            lastCursor = menuCursor;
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
                if (navigateRows(1, 7, 7)) {
                    // Row 0 goes back. Any other row pushes a screen unless pauseRowStates holds -1 for
                    // it.
                    if (menuCursor == 0) {
                        popHistory();
                    } else if (pauseRowStates[menuCursor] != -1) {
                        if (!bonusUnlocked && gameMode != MODE_TUTORIAL) {
                            pushHistory(pauseRowStates[menuCursor]);
                        } else {
                            pushHistory(pauseRowStatesShort[menuCursor]);
                        }
                    }
                    lastCursor = menuCursor;
                }
            }
        }
        if (phase == 2 && (needsRedraw | shownAgain)) {
            // The background depends on the history entry read in phase 0. Values other than 41 to
            // 43 leave it undrawn.
            switch (previousScreen) {
                case 41: {
                    drawCountdown();
                    break;
                }
                case 42:
                case 43: {
                    drawRace();
                    break;
                }
            }
            drawOptionList(menuCursor, GameConfig.screenWidth >> 1, GameConfig.screenHeight >> 1);
            needsRedraw = false;
        }
    }

    private static void runSettingsSplash(int phase) {
        if (phase == 0) {
            setPanelTitle(62, -1);
            setMenu(1, (int[]) null);
            resetOptions(1);
            setOptionIndex(0);
            setSoftKeys(-1, 2);
            needsRedraw = true;
        }
        if (phase == 1) {
            navigateWrap(1, 5, 5, true);
        }
        if (phase == 2 && (needsRedraw | shownAgain)) {
            switch (previousScreen) {
                case 41: {
                    drawCountdown();
                    break;
                }
                case 42:
                case 43: {
                    drawRace();
                    break;
                }
            }
            int cx = GameConfig.screenWidth >> 1;
            int cy = GameConfig.screenHeight >> 1;
            drawCard(cx, cy);
            drawCurrentText(cx, cy);
            int[] cardBounds = new int[4];
            sprites[3].getModuleBounds(cardId, 0, cardBounds, 0);
            fonts[2].setPalette(1);
            // The description string is 25 plus the cursor row, wrapped to the clip width minus
            // 100.
            short[] lines = fonts[2].wrapText(getStringAt(25 + menuCursor), clipWidth - 100);
            fonts[2].drawWrappedText(currentGraphics, getStringAt(25 + menuCursor), lines, 55, 130, 0, -1, 6, -1);
            needsRedraw = false;
        }
    }

    private static void runOptionsMenu(int phase) {
        if (phase == 0) {
            setPanelTitle(2, -1);
            setMenu(2, currentOptions);
            resetOptions(2);
            setOptionIndex(0);
            setSoftKeys(1, 2);
            needsRedraw = true;
        }
        boolean firstRow;
        // firstRow is assigned inside the condition, so it is only set when phase is 1, and it is
        // only read there.
        if (phase == 1 && navigateAll(1, 7, (firstRow = menuCursor == 0) ? 2 : 0, false, firstRow, false)) {
            needsRedraw = true;
            switch (menuCursor) {
                case 0: {
                    boolean enabled = !soundEnabled;
                    soundEnabled = enabled;
                    if (!enabled) {
                        restartMusic();
                        break;
                    }
                    playTrack(0, 20, false, 0);
                    break;
                }
                case 1: {
                    playTrack(0, 20, false, 0);
                    vibrationEnabled = !vibrationEnabled;
                    // Switching vibrationEnabled saves progress at once. Switching it on also vibrates for
                    // 100.
                    saveProgress();
                    if (vibrationEnabled) {
                        vibrate(100);
                    }
                    break;
                }
            }
        }
        if (phase == 2 && (needsRedraw | shownAgain)) {
            switch (previousScreen) {
                case 41: {
                    drawCountdown();
                    break;
                }
                case 42:
                case 43: {
                    drawRace();
                    break;
                }
            }
            int cx = GameConfig.screenWidth >> 1;
            int cy = GameConfig.screenHeight >> 1;
            drawCard(cx, cy);
            drawCurrentText(cx, cy);
            int[] cardBounds = new int[4];
            sprites[3].getModuleBounds(cardId, 0, cardBounds, 0);
            int i = settingsLabels.length;
            int rowH = cardBounds[3] / i;
            int w = cardBounds[2];
            int top = cy + cardBounds[1];
            sprites[3].getModuleBounds(cardId, 1, cardBounds, 0);
            for (int row = 0; row < i; row++) {
                fonts[1].setPalette(1);
                int rowY = top + (row * rowH) + (rowH >> 1);
                if (row == menuCursor) {
                    fillPattern(CENTER_X, rowY + 1, w / 2, 6, -16777216, 16711680, 8);
                    fillPattern(CENTER_X - w / 2, rowY + 1, w / 2, 6, -16777216, 16711680, 4);
                    fonts[1].setPalette(2);
                }
                String msg = getStringAt(settingsLabels[row]);
                fonts[1].drawText(currentGraphics, msg, cx - 103, rowY, 6, true);
                switch (row) {
                    case 0: {
                        // String 57 is shown when the flag is set and 58 otherwise. Row 1 uses the
                        // same pair for vibrationEnabled.
                        String string = getStringAt(soundEnabled ? 57 : 58);
                        fonts[1].drawText(currentGraphics, string, cx + 95, rowY, 10, true);
                        break;
                    }
                    case 1: {
                        String vibrationText = getStringAt(vibrationEnabled ? 57 : 58);
                        fonts[1].drawText(currentGraphics, vibrationText, cx + 95, rowY, 10, true);
                        break;
                    }
                }
            }
            needsRedraw = false;
        }
    }

    private static void runConfirmMenu(int phase) {
        // A next level is offered only in mode 0, only when it is within modeEvents[0], and only
        // when that track is unlocked. For example, eventTrack[0] = 2 checks level 3. This is
        // recomputed on every call, so all phases agree on the button layout.
        int nextLevel = eventTrack[0] + 1;
        boolean noNextLevel;
        if (gameMode == 0 && nextLevel < modeEvents[gameMode].length && isTrackUnlocked(nextLevel)) {
            noNextLevel = false;
        } else {
            noNextLevel = true;
        }
        if (phase == 0) {
            // With a next level, a third button is placed first, at index 0, and the other two
            // shift up by one. The checks in phase 1 follow this shift.
            int sides = noNextLevel ? 2 : 3;
            int[] items = noNextLevel ? afterRaceButtonsShort : afterRaceButtons;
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
            nextEventEntry = -1;
            setSoftKeys(1, -1);
        }
        if (phase == 4) {
            resetSideIndex(0);
        }
        if (phase == 5) {
            resetSideIndex(0);
        }
        if (phase == 1) {
            // When the canvas is shown again, the side selection goes back to the first button.
            if (shownAgain) {
                resetSideIndex(0);
                sideRefresh = false;
            }
            if (navigateSideHandle(3, 3, false)) {
                if (buttonResult == (noNextLevel ? 1 : 2)) {
                    confirmPending = false;
                    restartMusic();
                    setLoadTarget(4, menuReturnState);
                    goToState(4);
                } else if (buttonResult == (noNextLevel ? 0 : 1)) {
                    confirmPending = false;
                    restartMusic();
                    goToState(40);
                } else if (buttonResult == 0 && !noNextLevel) {
                    nextEventEntry = nextLevel;
                    if (gameMode == 0) {
                        setLoadTarget(8, 40);
                    } else {
                        setLoadTarget(8, 41);
                    }
                    pushHistory(4);
                    needsRedraw = false;
                    return;
                }
            }
        }
        if (phase == 2 && (needsRedraw | shownAgain)) {
            renderFrame(false);
            drawOptionList(buttonResult, GameConfig.screenWidth >> 1, GameConfig.screenHeight >> 1);
        }
    }
}
