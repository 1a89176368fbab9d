import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ImageOpsTest {

    private static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF;
    private static final int MAGENTA = 0xFFFF00FF;

    /** lcdui images come from the emulator's device, which the headless host sets up. */
    @BeforeClass
    public static void setUpDevice() throws Exception {
        HeadlessGame.get();
    }

    /** One 3x2 module of 4-bit pixels, placed twice in frame 0: at -2,-1 and, mirrored, at 1,-1. */
    private static byte[] sprite() {
        int[] b = {1, 3, 2, 0, 0, 0,
                   1, 0, 2,
                   0, 0xFE, 0xFF, 0xFF, 0xFF, 0,
                   0, 1, 0, 0xFF, 0xFF, 1,
                   0, 0,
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
        assertEquals(0x00F800F8, sprite.framePalettes[0][0]);

        // As Renderer.build rasterises a frame: a magenta image of its bounds, the frame at its corner.
        int[] box = new int[4];
        sprite.getBounds(box, 0, 0, 0, 0);
        int width = box[2] - box[0], height = box[3] - box[1];
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(0xFF00FF);
        g.fillRect(0, 0, width, height);
        sprite.setPalette(0);
        sprite.drawFrame(g, 0, -box[0], -box[1], 0, 0, 0);

        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        assertArrayEquals(new int[] {RED, GREEN, MAGENTA, MAGENTA, GREEN, RED,
                                     BLUE, BLUE, RED, RED, BLUE, BLUE}, pixels);
    }
}
