import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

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
    private static int menuIndex;
    static int gameState;
    private static int requestedState;
    private static boolean stateChangePending;
    private static boolean paused;
    private static int pauseSelection;
    private static int pauseTimer;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled = false;
    private static int lastKey = -1;
    private static int[] keyBuffer;
    static int keyState;
    private static int keyPressed;
    private static int keyReleased;
    private static int keyRepeatTimer;
    private static int frameCounter;
    private static int loadStep;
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
     * This calls toTicks during class loading. Any Game field that toTicks reads still holds its
     * default here, because the static block has not run yet.
     */
    private static int caretBlinkPeriod = toTicks(500);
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
    private static int[] mainMenuIcons = {158, 160, 161, 279, 162, 163, 164};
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
    private static int[] ingameMenuTextIds = {197, 30, 193, 192, 157};
    private static int[] ingameMenuStates = {18, 18, 14, 15, 45};
    private static int[] ingameMenuIcons = {166, 165, 167, 168, 169};
    private static int[] levelMenuStates;
    private static int[] levelMenuTextIds;
    private static int[] difficultyTextIds;
    private static int[] bestTimes;
    private static int[] bestScores;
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
    private static SoundPlayer soundPlayer;
    private static boolean musicOn;
    private static boolean musicPlaying;
    private static short[][] mapLayers;
    private static short[] mapTiles;
    private static short[] mapFlags;
    private static byte[][][] mapCollisions;
    private static short[] tileAttributes;
    private static short[][] objectData;
    private static short[] objectTypes;
    private static byte[][] zoneData;
    private static byte[] zoneTypes;
    private static byte[] zoneFlags;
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
    private static int steerAngle;
    static final int ANGLE_3;
    static final int ANGLE_2;
    static final int DISTANCE_300;
    static final int DISTANCE_80;
    static final int ANGLE_SCALE;
    static final int FIXED_0_4;
    static final int FIXED_1_5;
    private static int stepFraction;
    static final int DISTANCE_320;
    static final int DISTANCE_200;
    static final int DISTANCE_20;
    private static int nearDistance;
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
    private static int cameraX;
    private static int cameraY;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static int cameraSpeed;
    private static int[] cameraShake;
    private static int hintDuration;
    private static Actor player;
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
    static int bestTime;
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
    private static int stageTimer;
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
    private static StringBuffer textBuffer;
    private static int flashDuration;
    private static int flashTimer;
    private static int flashColor;
    private static int flashAlpha;
    static int effectLevel;
    private static boolean shaking;
    private static boolean flashing;
    private static boolean slowMotion;
    private static int[] shakeDurations;
    private static int[] shakeAngles;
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
    static Scene scene;
    static Layer[] layers;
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
    private static int horizonY;
    private static int roadLength;
    private static int roadWidth;
    private static int fieldOfView;
    private static int halfRoadWidth;
    private static int[][][] roadSegments;
    private static int segmentCount;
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
    private static Sprite[] fontSprites;
    static Sprite[] sprites;
    static Sprite[] hudSprites;
    private static boolean spritesLoaded;
    static int spriteCount;
    private static int spriteFrame;
    private static int spriteX;
    private static int spriteY;
    static int spriteWidth;
    static int spriteHeight;
    private static int spriteFlags;
    private static int spriteAnchor;
    static int clipX;
    static int clipY;
    static int clipWidth;
    private static int clipHeight;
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
    private static int[][] objectStates;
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
    private static short[] frameIndices;
    private static Entity[][] entityGrid;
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
    static byte[] spawnFlags;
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
    static Entity focusEntity;
    static int focusX;
    static int focusY;
    static Entity[] opponents;
    static Entity[] obstacles;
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
    static Sprite effectSprite;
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
    private static int idleTimer;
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
        // The arrays sized 6 in this block share that length: bestTimes, bestScores, comboScores,
        // itemCounts, itemTimers, objectiveProgress, rankThresholds and rankOrder.
        int[] frameIds = {47, 48, 49};
        levelMenuStates = new int[]{14, 14, 14};
        levelMenuTextIds = new int[]{68, 69, 70};
        difficultyTextIds = new int[]{200, 201, 202, 203};
        bestTimes = new int[6];
        bestScores = new int[6];
        // The thresholds descend from 8 to 1 and have one entry per slot of bestTimes and
        // bestScores.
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
        scoreBlinkPeriod = toTicks(1000);
        comboScores = new int[6];
        bonusIndex = 0;
        bonusActive = false;
        itemCounts = new int[6];
        itemTimers = new int[6];
        // Multiplying before dividing keeps precision in integer math. With a full circle of 256
        // units this gives 85, about a third of a turn.
        sweepAngle = 120 * GameCanvas.fullAngle / 360;
        waypointFrames = new int[]{33, 34, 35};
        musicOn = true;
        musicPlaying = false;
        // angles are given in degrees and scaled to the engine's full-circle units
        ANGLE_40 = 40 * GameCanvas.fullAngle / 360;
        ANGLE_5 = 5 * GameCanvas.fullAngle / 360;
        ANGLE_15 = 15 * GameCanvas.fullAngle / 360;
        ANGLE_10 = 10 * GameCanvas.fullAngle / 360;
        ANGLE_25 = 25 * GameCanvas.fullAngle / 360;
        steerAngle = 20 * GameCanvas.fullAngle / 360;
        ANGLE_3 = 3 * GameCanvas.fullAngle / 360;
        // Small angles truncate. With a full circle of 256 units, 2 * 256 / 360 is 1, and below
        // 180 units it becomes 0.
        ANGLE_2 = 2 * GameCanvas.fullAngle / 360;
        DISTANCE_300 = toUnits(300);
        DISTANCE_80 = toUnits(80);
        // The circle size is shifted left before the division, so the ratio keeps fixedShift
        // fraction bits instead of losing them. fullAngle << fixedShift must still fit in an int.
        ANGLE_SCALE = (GameCanvas.fullAngle << GameConfig.fixedShift) / (GameCanvas.piFixed << 1);
        // Multiplying before dividing matters here. With a fixedOne of 1024 this yields 409, while
        // dividing first would give 0.
        FIXED_0_4 = (GameCanvas.fixedOne << 2) / 10;
        // With a fixedOne of 1024 this is 1536.
        FIXED_1_5 = GameCanvas.fixedOne * 15 / 10;
        // With a fixedOne of 1024 this truncates to 102.
        stepFraction = GameCanvas.fixedOne / 10;
        DISTANCE_320 = toUnits(320);
        DISTANCE_200 = toUnits(200);
        DISTANCE_20 = toUnits(20);
        int[] indicatorColors = {65280, 16711680, 16711680, 16711680};
        nearDistance = toUnits(50);
        // There are seven rows of nine values each. Column four is one eighth of the screen
        // height, so a 320-pixel screen gives 40. Rows 4 and 6 are identical.
        terrainStyles = new int[][]{{10649185, 12226669, 1, 4, GameConfig.screenHeight >> 3, 90, -10, 97, 10},
                {3685657, 5330215, 2, 7, GameConfig.screenHeight >> 3, 80, -20, 94, -10},
                {5263440, 4210752, 0, -1, GameConfig.screenHeight >> 3, 100, 0, 100, 0},
                {8691364, 12832206, 3, 1, GameConfig.screenHeight >> 3, 100, 0, 100, 0},
                {10649185, 12226669, 4, -1, GameConfig.screenHeight >> 3, 90, -10, 97, 10},
                {3436411, 5928572, 5, 10, GameConfig.screenHeight >> 3, 100, 0, 100, 0},
                {10649185, 12226669, 4, -1, GameConfig.screenHeight >> 3, 90, -10, 97, 10}};
        TILT_25 = 25 * GameCanvas.fullAngle / 360;
        TILT_19 = 19 * GameCanvas.fullAngle / 360;
        TILT_10 = 10 * GameCanvas.fullAngle / 360;
        TILT_5 = 5 * GameCanvas.fullAngle / 360;
        TILT_1 = 1 * GameCanvas.fullAngle / 360;
        // The table has 63 entries, all 100. A new entry must be added here, or an index past 62
        // throws.
        speedPercents = new int[]{100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100,
                100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100,
                100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100,
                100, 100};
        // The shift keeps the sign, so it floors toward negative infinity for negative gravity.
        // The product with 1087 must fit in an int before scaleValue sees it. A gravity of 4096
        // gives 1087 * -1024 = -1113088.
        launchSpeed = GameCanvas.scaleValue(1087 * -(GameCanvas.gravity >> 2));
        // With a fixedOne of 1024 this is 10240 / 55 = 186.
        friction = GameCanvas.fixedOne * 10 / 55;
        acceleration = GameCanvas.fixedOne / 10;
        halfUnit = GameCanvas.fixedOne >> 1;
        quarterUnit = GameCanvas.fixedOne >> 2;
        DURATION_400 = toTicks(400);
        DURATION_800 = toTicks(800);
        DURATION_250 = toTicks(250);
        viewWidth = GameConfig.screenWidth;
        viewHeight = GameConfig.screenHeight;
        // The view origin is 0, so the bottom edge equals the height and the centers are half the
        // size.
        viewBottom = 0 + viewHeight;
        // Integer division rounds down for odd sizes. A width of 175 gives 87.
        CENTER_X = 0 + viewWidth / 2;
        centerY = 0 + viewHeight / 2;
        int[] delays = {toTicks(400), toTicks(300), toTicks(200)};
        hintDuration = toTicks(8000);
        playerLives = 0;
        warningDuration = toTicks(6000);
        bonusDuration = toTicks(8000);
        shortDuration = toTicks(3000);
        longDuration = toTicks(10000);
        rankOrder = new int[]{1, 2, 3, 4, 5, 6};
        // This is 500 in fixed point. With a fixedShift of 10 it is 512000.
        MAX_DISTANCE = 500 << GameConfig.fixedShift;
        TIME_LIMIT = toTicks(8000);
        objectiveProgress = new int[6];
        bossHealth = new int[4];
        bossPhase = 0;
        resultStates = new int[]{7, 9, 7, 15, 16};
        gameOverStates = new int[]{7, 9, 7, 15, 16};
        continueStates = new int[]{7, 9};
        flashDuration = toTicks(1000);
        shakeDurations = new int[]{toTicks(400)};
        shakeAngles = new int[]{25 * GameCanvas.fullAngle / 360};
        hudOffsetX = 0;
        hudBottom = GameConfig.screenHeight - 20;
        hudOffsetY = 0;
        RESPAWN_DELAY = toTicks(3000);
        tileFrameCounts = new int[]{6, 6, 8, 3, 8, 2, 8, 1, 6, 6, 3, 9, 6, 4, 7, 3, 6, 4};
        // BLINK_PERIOD is assigned inside the expression so the half period is always derived from
        // it. An odd tick count loses one tick, for example 25 gives 12.
        HALF_BLINK_PERIOD = (BLINK_PERIOD = toTicks(400)) >> 1;
        // These values are fixed point with fixedShift fraction bits. With a shift of 10, 127
        // becomes 130048.
        horizonY = 127 << GameConfig.fixedShift;
        roadLength = 332 << GameConfig.fixedShift;
        roadWidth = 332 << GameConfig.fixedShift;
        fieldOfView = 67 * GameCanvas.fullAngle / 360;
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
            if ((appProperty = ((MIDlet) GloftSORA.instance).getAppProperty("HAS-SOUND-QUESTION")) != null) {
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
        requestedState = state;
        stateChangePending = true;
    }
}
