/**
 * Holds the build settings as public static fields that any class can read or reassign: screen
 * size, key codes, timing, fixed-point and angle precision, and switches for key handling,
 * sleeping, tile drawing, sound tracks and sprite decoding. Nothing in the class computes or
 * checks a value. The layout interfaces and SkillManager derive positions from screenWidth,
 * screenHeight and fixedShift. An interface's fields are set once, when that interface
 * initialises. A change to these fields after that point reaches code that reads them directly,
 * but not interface constants that are already set.
 */
final class GameConfig {
    /**
     * Width in pixels. With 320, ScreenLayout.centerX and ViewLayout.viewCenterX are 160 and
     * ButtonLayout.rankX is 270. HudLayout.captionWidth is 280, so hudPos6 is 160 - 140 = 20.
     * SpawnTables.columnWidth is 320 / 14 = 22 after integer division, which gives offsets {0,
     * 14}. SkillManager scales fixed-point lateral offsets by this width.
     */
    public static int     screenWidth          = 320;
    /**
     * Height in pixels. With 240, ButtonLayout.rankY is 224, buttonY2 is (240 >> 1) - 15 = 105,
     * promptOffsetY is 240 >> 3 = 30 and bottomY is 240. MenuLayout.menuY is 160, PanelLayout
     * gives 120, 130, 150 and 120, and HudLayout.comboMeterY is 198.
     */
    public static int     screenHeight         = 240;
    public static boolean flag3                = false;
    public static int     value4               = 0;
    public static boolean flag5                = true;
    public static boolean flag6                = false;
    public static boolean flag7                = true;
    public static boolean flag8                = false;
    public static boolean flag9                = false;
    public static boolean flag10               = true;
    public static boolean flag11               = false;
    public static boolean flag12               = false;
    public static boolean flag13               = false;
    public static int     audioUpdateRate      = 200;
    public static boolean flag15               = true;
    public static int     pausedSleepMs        = 1;
    public static boolean flag17               = false;
    public static boolean flag18               = false;
    public static boolean flag19               = true;
    public static boolean flag20               = false;
    public static int     maxScore             = 3000;
    public static boolean flag22               = true;
    public static boolean flag23               = true;
    public static boolean flag24               = false;
    public static boolean flag25               = false;
    public static boolean flag26               = true;
    public static int     tileSize             = 64;
    public static boolean flag28               = true;
    public static boolean flag29               = true;
    public static int     keySoftLeft          = -6;
    public static int     keySoftRight         = -7;
    public static int     keyFire              = -5;
    /**
     * GameCanvas maps these navigation keys to actions 1 to 4 (up, down, left, right), and keyFire
     * to action 5.
     */
    public static int     keyUp                = -1;
    public static int     keyDown              = -2;
    public static int     keyLeft              = -3;
    public static int     keyRight             = -4;
    public static boolean flag37               = true;
    public static boolean flag38               = false;
    public static boolean flag39               = false;
    public static boolean flag40               = false;
    public static int     value41              = 0;
    public static int     value42              = 0;
    public static boolean flag43               = false;
    /**
     * Fraction bits of fixed-point values, so 1 << 12 = 4096 stands for 1.0. SkillManager turns
     * offsets into pixels with offset * screenWidth >> fixedShift: 2048 * 320 >> 12 = 160.
     * projectPoint builds its scale as (1087 << fixedShift) / depth, so a depth of 1087 yields
     * exactly 4096.
     */
    public static int     fixedShift           = 12;
    public static int     value45              = 11;
    public static boolean flag46               = true;
    public static boolean flag47               = true;
    public static boolean flag48               = false;
    public static boolean flag49               = false;
    public static int     value50              = 32;
    public static int     value51              = 10;
    public static boolean flag52               = true;
    public static int     value53              = 3;
    public static boolean flag54               = true;
    public static boolean flag55               = false;
    public static boolean flag56               = false;
    public static boolean flag57               = true;
    public static boolean flag58               = true;
    public static boolean flag59               = false;
    public static boolean flag60               = false;
    public static boolean flag61               = false;
    public static boolean flag62               = true;
    public static boolean flag63               = false;
    public static boolean flag64               = false;
    public static boolean flag65               = false;
    public static int     value66              = 256;
    public static boolean flag67               = false;
    public static boolean flag68               = false;
    public static boolean flag69               = false;
    public static boolean flag70               = false;
    public static int     value71              = -1;
    public static int     value72              = 4;
    public static int     value73              = 25;
    public static boolean flag74               = false;
    public static int     value75              = 16;
    public static int     value76              = 3;
    public static int     value77              = 67200;
    public static int     value78              = 10000;
    public static int     value79              = 256;
    public static boolean flag80               = false;
    public static boolean flag81               = false;
    public static boolean flag82               = false;
    public static boolean flag83               = true;
    public static boolean flag84               = true;
    public static boolean flag85               = false;
    public static boolean flag86               = false;
    public static boolean flag87               = true;
    public static boolean flag88               = true;
    public static boolean flag89               = true;
    public static boolean flag90               = false;
    public static boolean flag91               = false;
    public static boolean flag92               = false;
    public static boolean flag93               = false;
    public static boolean flag94               = false;
    public static int     value95              = 1;
    public static boolean flag96               = true;
    public static boolean flag97               = false;
    public static boolean flag98               = false;
    public static boolean flag99               = false;
    public static boolean flag100              = true;
    public static boolean flag101              = false;
    public static boolean flag102              = false;
    public static boolean flag103              = false;
    public static boolean flag104              = true;
    public static boolean flag105              = false;
    public static boolean flag106              = true;
    public static boolean flag107              = false;
    public static boolean flag108              = true;
    public static boolean flag109              = true;
    public static boolean flag110              = false;
    public static boolean flag111              = false;
    public static int     value112             = 16;
    public static boolean flag113              = false;
    public static boolean flag114              = false;
    public static boolean flag115              = false;
    public static boolean flag116              = true;
    public static boolean flag117              = false;
    public static boolean flag118              = true;
    public static boolean flag119              = false;
    public static boolean flag120              = false;
    public static boolean flag121              = true;
    public static boolean flag122              = false;
    public static boolean flag123              = false;
    public static boolean flag124              = true;
    public static boolean flag125              = true;
    public static boolean flag126              = true;
    public static boolean flag127              = true;
    public static boolean flag128              = true;
    public static boolean flag129              = true;
    public static boolean flag130              = false;
    public static boolean flag131              = false;
    public static boolean flag132              = false;
    public static boolean flag133              = false;
    public static boolean flag134              = false;
    public static boolean flag135              = false;
    public static boolean flag136              = false;
    public static boolean flag137              = false;
    public static boolean flag138              = false;
    public static boolean flag139              = false;
    public static boolean flag140              = false;
    public static boolean flag141              = true;
    public static boolean flag142              = false;
    public static boolean flag143              = false;
    public static boolean flag144              = false;
    public static boolean flag145              = false;
    public static boolean flag146              = false;
    public static boolean flag147              = false;
    public static boolean flag148              = true;
    public static boolean flag149              = false;
    public static boolean flag150              = false;
    public static boolean flag151              = false;
    public static boolean flag152              = true;
    public static boolean flag153              = false;
    public static boolean flag154              = false;
    public static boolean flag155              = false;
    public static boolean flag156              = false;
    public static boolean flag157              = false;
    public static boolean flag158              = false;
    public static boolean flag159              = false;
    public static boolean flag160              = true;
    public static boolean flag161              = false;
    public static boolean flag162              = false;
    public static boolean flag163              = false;
    public static boolean flag164              = true;
    public static boolean flag165              = false;
    public static boolean flag166              = false;
    public static boolean flag167              = false;
    public static int     value168             = 16;
    public static boolean flag169              = true;
    public static boolean flag170              = false;
    public static boolean flag171              = false;
    public static boolean flag172              = true;
    public static boolean flag173              = true;
    public static boolean flag174              = false;
    public static boolean flag175              = true;
    public static boolean flag176              = false;
    public static boolean flag177              = false;
    public static boolean flag178              = false;
    public static boolean flag179              = false;
    public static boolean flag180              = false;
    public static boolean flag181              = false;
    public static boolean flag182              = true;
    public static boolean flag183              = false;
    public static int     value184             = 100;
    public static boolean flag185              = false;
    public static boolean flag186              = false;
    public static boolean flag187              = false;
    public static boolean flag188              = false;
    public static boolean flag189              = false;
    public static boolean flag190              = false;
    public static boolean flag191              = false;
    public static boolean flag192              = false;
    public static boolean flag193              = false;
    public static boolean flag194              = true;
    public static boolean flag195              = false;
    public static boolean flag196              = true;
    public static boolean flag197              = false;
    public static boolean flag198              = false;
    public static boolean flag199              = false;
    public static boolean flag200              = false;
    public static boolean flag201              = false;
    public static boolean flag202              = false;
    public static boolean flag203              = false;
    public static boolean flag204              = false;
    public static boolean flag205              = false;
    public static boolean flag206              = false;
    public static boolean flag207              = false;
    public static boolean flag208              = false;
    /**
     * Frames per second of the game loop. The frame time is 1000 / frameRate ms, so the value
     * must divide 1000; 20 gives the 50 ms that AppState.advance adds per call.
     */
    public static int     frameRate            = 20;
    /**
     * Angle precision in bits: a full turn is 1 << angleBits steps, so 10 gives the 1024 steps
     * that the Actor and Labels comments work with.
     */
    public static int     angleBits            = 10;
    /**
     * The soft-key labels and the pause icon sit on the left, so keySoftLeft gets action 18.
     */
    public static boolean swapKeys             = true;
    /**
     * Byte key state, which startLoop builds before the loop runs; only in this mode do the soft keys
     * (actions 18 and up) act as one-shot presses.
     */
    public static boolean useKeyBytes          = true;
    public static boolean repaintOnResume      = false;
    public static boolean serviceRepaints      = false;
    /**
     * The loop sleeps out the rest of each frame, and idles for pausedSleepMs ms while paused.
     */
    public static boolean useSleep             = true;
    /**
     * Without it GameCanvas.elapsedMs stays 0 and no timer of the game advances.
     */
    public static boolean timedUpdates         = true;
    public static boolean useAngleTable        = false;
    public static int     skipBufferSize       = 0;
    public static boolean clipImages           = false;
    public static boolean alphaRgb             = false;
    public static boolean clipDraw             = false;
    public static boolean clipDrawAlt          = false;
    public static boolean useTranslate         = false;
    public static boolean clipToMain           = false;
    public static boolean compactRgb           = false;
    public static boolean cacheStrings         = false;
    public static int     recordChunkSize      = 0;
    /**
     * fillTiled draws whole tiles; as an Image they keep to the clip, while the host's drawRGB
     * writes past it and throws at the screen's edge.
     */
    public static boolean tileMode             = true;
    public static int     tileCacheLimit       = 0;
    /**
     * Sound tracks of AppState; the game plays on track 0 only.
     */
    public static int     trackCount           = 1;
    public static boolean skipZeroFrames       = false;
    public static boolean soundEnabled         = false;
    public static boolean threadedAudio        = false;
    public static boolean skipRealize          = false;
    public static boolean skipPrefetch         = false;
    public static boolean musicEnabled         = false;
    /**
     * With hideSkipped, modules whose hidden flag is set are left out of every frame drawn.
     */
    public static boolean hideSkipped          = false;
    /**
     * Pixel encodings that the sprite decoders accept (see ImageOps); a module in an encoding
     * that is off decodes to nothing.
     */
    public static boolean supportsRleA         = true;
    public static boolean supportsRleB         = true;
    public static boolean supportsRleC         = true;
    public static boolean supports4bit         = true;
    public static boolean supports2bit         = true;
    public static boolean supports1bit         = true;
}
