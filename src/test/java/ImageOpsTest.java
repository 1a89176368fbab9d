import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Every test here shares one booted emulator and the four sprite banks set up below, so a test
 * that changes a static must put it back.
 */
public class ImageOpsTest {

    /**
     * getRGB returns ARGB and these screens are opaque, so each expected colour carries alpha
     * 0xFF.
     */
    private static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF;
    private static final int MAGENTA = 0xFFFF00FF, WHITE = 0xFFFFFFFF, BLACK = 0xFF000000;
    /**
     * Effects draws with drawRGB, which MicroEmulator 2.0.4 copies into an image without blending:
     * the see-through colour 0x00F800F8 reads back as this, and a cleared pixel as BLACK.
     */
    private static final int SEE_THROUGH = 0xFFF800F8;

    /**
     * lcdui images come from the emulator's device, which the headless host sets up. Effects and
     * Renderer cache frames of the banks in Game.sprites: a copy of the sprite below for each
     * test. These classes are the test's own, apart from the game that the host runs.
     */
    @BeforeClass
    public static void setUpDevice() throws Exception {
        // This must come before any Image.createImage, since lcdui images need the emulator's
        // device.
        HeadlessGame.get();
        // Four banks, each loaded from a fresh copy: bank 1 is used for the animation test, bank 2
        // pre-scaled and bank 3 as a background sprite.
        Game.sprites = new ImageOps[4];
        for (int i = 0; i < 4; i++) {
            (Game.sprites[i] = new ImageOps()).load(sprite(), 0);
        }
        Game.frameIndices = ImageOps.pixelBuffer = new int[1024];
        Effects.init(false);
        Renderer.initCache(false);
    }

    /** The pixels that a drawing leaves in the top two rows of a white 6 x 8 screen. */
    private static int[] screen(Runnable drawing) {
        // A mutable lcdui image starts all white, which is the WHITE left wherever nothing is
        // drawn.
        Image screen = Image.createImage(6, 8);
        // The drawing calls paint into GameCanvas.currentGraphics, so it must point at this image
        // before the drawing runs.
        GameCanvas.currentGraphics = screen.getGraphics();
        drawing.run();
        // Only rows 0 and 1 are read, 6 x 2 = 12 pixels; the scan length equals the width, so the
        // pixel at row r, column c is pixels[r * 6 + c].
        int[] pixels = new int[12];
        screen.getRGB(pixels, 0, 6, 0, 0, 6, 2);
        return pixels;
    }

    /**
     * Two 3x2 modules of the same 4-bit pixels, the first flagged hidden. Frame 0 places them at
     * -2,-1 and, mirrored, at 1,-1; frame 1 the second at -2,-1. Animation 0 steps through both
     * frames, one frame's time each.
     */
    private static byte[] sprite() {
        int[] b = {2, 3, 2, 1, 0, 0,  3, 2, 0, 0, 0,
                   2, 0, 2, 1,
                   0, 0xFE, 0xFF, 0xFF, 0xFF, 0,
                   1, 1, 0, 0xFF, 0xFF, 1,
                   1, 0xFE, 0xFF, 0xFF, 0xFF, 0,
                   1, 0, 2,
                   0, 0, 1, 0, 0, 0, 0, 0,
                   1, 0, 1, 0, 0, 0, 0, 0,
                   1, 4, 0,
                   0, 0, 0, 0,  0, 0, 0xFF, 0xFF,  0, 0xFF, 0, 0xFF,  0xFF, 0, 0, 0xFF,
                   0, 0x16, 0, 0,
                   0x12, 0x03, 0x31};
        byte[] out = new byte[b.length];
        for (int i = 0; i < b.length; i++) out[i] = (byte) b[i];
        return out;
    }

    @Test
    public void aFrameDrawsItsModulesInPlaceAndLeavesTransparentPixelsAlone() {
        ImageOps sprite = new ImageOps();
        sprite.load(sprite(), 0);
        // Palette entry 0 is the see-through colour with alpha 0; SEE_THROUGH is how it reads back
        // once copied.
        assertEquals(0x00F800F8, sprite.framePalettes[0][0]);

        // As Renderer.build rasterises a frame: a magenta image of its bounds, the frame at its corner.
        int[] box = new int[4];
        // The box is left, top, right, bottom. Modules at -2,-1 and 1,-1, each 3 x 2, give -2,-1
        // to 4,1, so the image is 6 x 2.
        sprite.getBounds(box, 0, 0, 0, 0);
        int width = box[2] - box[0], height = box[3] - box[1];
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        // setColor takes RGB without alpha, and this is MAGENTA once read back.
        g.setColor(0xFF00FF);
        g.fillRect(0, 0, width, height);
        sprite.setPalette(0);
        // Drawing at -box[0], -box[1], here 2,1, puts the frame's top left corner at 0,0.
        sprite.drawFrame(g, 0, -box[0], -box[1], 0, 0, 0);

        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        // Both modules appear, so drawFrame draws the one flagged hidden too: columns 0-2 hold it
        // and columns 3-5 hold its mirror. A transparent pixel leaves the magenta.
        assertArrayEquals(new int[] {RED, GREEN, MAGENTA, MAGENTA, GREEN, RED,
                                     BLUE, BLUE, RED, RED, BLUE, BLUE}, pixels);
    }

    /** With hidden modules left out, Effects caches frame 0 from the module after the hidden one. */
    @Test
    public void aFrameCachedWithoutItsHiddenModuleKeepsTheModulesAfterIt() {
        // hideSkipped is static and is reset in finally, so a failing preload cannot leave it set
        // for other tests.
        GameConfig.hideSkipped = true;
        try {
            Effects.preload(0, 0);
        } finally {
            GameConfig.hideSkipped = false;
        }
        // Columns 0-2, where the hidden module would be, get the see-through colour over the
        // white, because drawRGB copies without blending. Only the mirrored module is drawn.
        assertArrayEquals(new int[] {SEE_THROUGH, SEE_THROUGH, SEE_THROUGH, SEE_THROUGH, GREEN, RED,
                                     SEE_THROUGH, SEE_THROUGH, SEE_THROUGH, RED, BLUE, BLUE},
                          screen(() -> Effects.drawFrame(0, 0, GameCanvas.fixedScale, 2, 1, 0)));
    }

    /**
     * At the end of its time an animation shows its last step, frame 1, and is finished: in
     * Effects, played from the cache it was loaded in, and in Renderer.
     */
    @Test
    public void anAnimationAtItsEndShowsItsLastStepAndIsFinished() {
        Effects.loadSequence(1, 0, 1);
        Renderer.loadFrames(1, 0, 1);
        // Frame 1 holds only the second module, so columns 3-5 stay white. Its transparent third
        // pixel reads as SEE_THROUGH from Effects.
        int[] last = {RED, GREEN, SEE_THROUGH, WHITE, WHITE, WHITE, BLUE, BLUE, RED, WHITE, WHITE, WHITE};
        // The lambdas can only capture effectively final locals, so the results go into an array.
        boolean[] finished = new boolean[2];
        int scale = GameCanvas.fixedScale;
        assertArrayEquals(last, screen(() -> finished[0] = Effects.playAnimation(1, 0, scale, 2, 1, 0, 2, 2, false, false)));
        // Renderer leaves the transparent pixel white where Effects copies the see-through colour.
        last[2] = WHITE;
        assertArrayEquals(last, screen(() -> finished[1] = Renderer.drawByRatio(1, 0, scale, 2, 1, 0, 2, 2, false, false)));
        assertTrue(finished[0] && finished[1]);
    }

    /** A pre-scaled frame measured or drawn at scale 0 takes its smallest level, a quarter. */
    @Test
    public void aPrescaledFrameAtScaleZeroTakesItsSmallestLevel() {
        Effects.preloadPrescaled(2, 1, 4, true);
        Renderer.prepare(2, 1, 4);
        assertEquals(1, Effects.getFrameHeight(2, 1, 1, 0));
        // The two drawings assert nothing and pass when drawing at scale 0 throws nothing.
        screen(() -> Effects.drawFrame(2, 1, 0, 2, 1, 0));
        screen(() -> Renderer.drawFrame(2, 1, 0, 2, 1, 0, false));
    }

    /**
     * Frame 0 stretched over columns 0 to 5, its top edge from -20 to -2 and its bottom edge from
     * -4 to 8, is drawn in columns 3 to 5, where the bottom edge has come below the screen's top.
     */
    @Test
    public void aStretchedFrameIsDrawnWhereItComesIntoTheScreen() {
        // Bank 3 stands in as background sprite 0, which preloadBackground caches.
        Game.bgSprites[0] = Game.sprites[3];
        Effects.preloadBackground(0, 0, null, true, false);
        // Columns 0-2 read BLACK, a cleared pixel, not the screen's white, so the stretch writes
        // them as well.
        assertArrayEquals(new int[] {BLACK, BLACK, BLACK, RED, BLUE, RED,
                                     BLACK, BLACK, BLACK, RED, BLUE, BLUE},
                          screen(() -> Effects.drawStretched(0, 0, 0, 6, -20, -2, 8, -4, 0, true)));
    }
}
