import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.device.DeviceFactory;

/**
 * Drives a race through the game's own loop: the fly-over plays its camera script, the rivals
 * drive through the bend they start on, and a steering key moves the player across the road. The
 * lap's line shows ahead of the grid, and a boost draws the speed lines.
 */
public class RaceDrivingTest {

    private static final int LEFT = -3;

    @Test
    public void theRaceFliesOverThenRivalsTakeTheBendAndTheArrowsSteer() throws Exception {
        HeadlessGame game = HeadlessGame.get();
        assertTrue(game.until(34, 400));
        assertTrue("the menus lead to the loading", game.accept(6, 17, 18, 14, 4));
        assertTrue(game.until(40, 400));
        assertEquals("the fly-over outlasts its first frames", 40, game.state());
        assertTrue("the race starts", game.until(42, 600));
        assertTrue("the lap's line is drawn across the road ahead", shows(game, 0xFFFFFF, 100, 200));
        Object player = game.get("Game", "player");
        Object[] actors = (Object[]) game.get("Game", "actors");
        // The grid stands in the bend of segments 190 to 199; the straight after it starts at 0.
        boolean rivalsThrough = false;
        int segment = segment(game, player);
        for (int i = 0; i < 1200 && !(rivalsThrough && segment >= 2 && segment < 40); i++) {
            rivalsThrough = true;
            for (Object rival : actors) {
                rivalsThrough &= rival == player || segment(game, rival) < 100;
            }
            Thread.sleep(10);
            segment = segment(game, player);
        }
        assertTrue("every rival drives through the bend", rivalsThrough);
        assertTrue("the player reaches the straight", segment >= 2 && segment < 40);
        int x = (Integer) game.get(player, "frequency");
        game.key(LEFT);
        assertTrue("left moves the player to the left", (Integer) game.get(player, "frequency") < x);
        // The boost's timer; the speed lines on the left are grey, the others white.
        Field boost = player.getClass().getDeclaredField("deathTimer");
        boost.setAccessible(true);
        boost.setInt(player, 1 << 30);
        assertTrue("a boost draws the speed lines", shows(game, 0xD0CCC8, 0, 240));
    }

    /** Whether, within 40 frames, the screen's lines top to bottom show the colour. */
    private static boolean shows(HeadlessGame game, int colour, int top, int bottom) throws Exception {
        int[] pixels = new int[320 * 240];
        for (int frame = 0; frame < 40; frame++) {
            DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(pixels, 0, 320, 0, 0, 320, 240);
            for (int i = top * 320; i < bottom * 320; i++) {
                if ((pixels[i] & 0xFFFFFF) == colour) return true;
            }
            game.frames(1);
        }
        return false;
    }

    private static int segment(HeadlessGame game, Object actor) throws Exception {
        return (Integer) game.get(actor, "animFrame2");
    }
}
