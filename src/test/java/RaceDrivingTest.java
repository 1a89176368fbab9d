import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.device.DeviceFactory;

/**
 * Drives a race through the game's own loop: the fly-over plays its camera script, the rivals
 * drive through the bend they start on, and a steering key moves the player across the road. The
 * lap's line shows ahead of the grid, and a boost draws the speed lines. The brake's bonus runs
 * out while it is held, a rival that crashed on the last segment respawns on the next lap, and a
 * rival's attack knocks the player down. A move into a bend keeps its length, and the last
 * stage's timer restarts.
 */
public class RaceDrivingTest {

    private static final int LEFT = -3;
    /**
     * This is the key code of '*', 42 in ASCII.
     */
    private static final int STAR = 42;

    @Test
    public void theRaceFliesOverThenRivalsTakeTheBendAndTheArrowsSteer() throws Exception {
        HeadlessGame game = HeadlessGame.get();
        assertTrue(game.until(34, 400));
        assertTrue("the menus lead to the loading", game.accept(6, 17, 18, 14, 4));
        assertTrue(game.until(40, 400));
        // The state is read just after 40 is reached and must still be 40.
        assertEquals("the fly-over outlasts its first frames", 40, game.state());
        assertTrue("the race starts", game.until(42, 600));
        assertTrue("the lap's line is drawn across the road ahead", shows(game, 0xFFFFFF, 100, 200));
        Object player = game.get("Game", "player");
        Object[] actors = (Object[]) game.get("Game", "actors");
        // The grid stands in the bend of segments 190 to 199; the straight after it starts at 0.
        boolean rivalsThrough = false;
        int segment = segment(game, player);
        // This polls up to 1200 times, 10 ms apart. The rivals start in segments 190-199, so below
        // 100 means they wrapped onto the straight.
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
        int x = (Integer) game.get(player, "lateralOffset");
        game.key(LEFT);
        assertTrue("left moves the player to the left", (Integer) game.get(player, "lateralOffset") < x);
        // The boost's timer; the speed lines on the left are grey, the others white.
        Field boost = player.getClass().getDeclaredField("boostTimer");
        boost.setAccessible(true);
        // 1 << 30 keeps the boost from running out during the 40 frames that shows waits.
        boost.setInt(player, 1 << 30);
        assertTrue("a boost draws the speed lines", shows(game, 0xD0CCC8, 0, 240));
        boost.setInt(player, 0);

        // The brake ('*') loads trailTimer as braking starts; it runs out while the key is held.
        game.send("keyPressed", STAR);
        game.frames(10);
        // trailTimer is static on Actor and is read while '*' is still held.
        int bonus = (Integer) game.get("Actor", "trailTimer");
        game.send("keyReleased", STAR);
        assertTrue("the brake's bonus runs out while the key is held", bonus <= 0);

        // This picks two actors that are not the player, assuming the player appears once in the
        // list.
        Object rival = actors[0] == player ? actors[1] : actors[0];
        Object other = actors[2] == player ? actors[3] : actors[2];
        // The last segment index is trackLength - 1.
        int last = (Integer) game.get("Game", "trackLength") - 1;
        game.pause(true);
        int lap = (Integer) game.get(rival, "lap");
        set(rival, "trackSegment", last);
        set(rival, "crashed", true);
        set(rival, "crashTicks", 19);
        // The other rival stands on the player, with the attack effect 2048 that the player lacks.
        for (String name : new String[] {"trackSegment", "segmentProgress", "lateralOffset", "prevTrackSegment", "prevSegmentProgress",
                                         "prevLateralOffset", "lap"}) {
            set(other, name, game.get(player, name));
        }
        set(other, "effect", 2048);
        set(other, "lastParam", 1 << 20);
        game.pause(false);
        boolean knocked = false;
        for (int i = 0; i < 20 && !knocked; i++) {
            // Only the exact flag value 16384 counts, checked before each of 20 frames.
            knocked = (Integer) game.get(player, "flags") == 16384;
            game.frames(1);
        }
        assertFalse("a rival crashed on the last segment respawns", (Boolean) game.get(rival, "crashed"));
        assertEquals("on the next lap", lap + 1, game.get(rival, "lap"));
        assertTrue("the rival's attack knocks the player down", knocked);

        // A move across the end of a segment into a bend, forward or back, keeps its length as it
        // turns with the bend (to a unit of rounding).
        game.pause(true);
        int[] curves = (int[]) game.get("Game", "segmentTurns");
        int bend = 1;
        while (curves[bend] == 0) bend++;
        game.call("Game", "moveSegment", bend - 1, 0, 1000, 0, 600, true);
        int hitX = (Integer) game.get("GameCanvas", "hitX"), hitY = (Integer) game.get("GameCanvas", "hitY");
        assertEquals(bend, game.get("Game", "movedSegment"));
        // Before the move, the length is from hitX,hitY to 0,1600. After it, the length is from
        // hitX,0 to movedX,movedY. Both are within 1.5.
        assertEquals("forward", Math.hypot(hitX, 1600 - hitY), Math.hypot(moved(game, "X") - hitX, moved(game, "Y")), 1.5);
        game.call("Game", "moveSegment", bend + 1, 0, 20, 0, -600, true);
        assertEquals(bend, game.get("Game", "movedSegment"));
        assertEquals("back", 579, Math.hypot(moved(game, "X") - (Integer) game.get("Game", "outX"),
                                             moved(game, "Y") - (Integer) game.get("Game", "outY")), 1.5);
        game.pause(false);

        // On the last stretch of the race the rivals' modes are set afresh every 1.5 s.
        game.set("Game", "totalSegments", 0);
        set(player, "lap", 2);
        game.frames(60);
        // After 60 frames, less than 1600 ms since stageTimer means it was set again.
        long since = (Long) game.get("GameCanvas", "paintTime") - (Long) game.get("Game", "stageTimer");
        assertTrue("the last stage's timer restarts after 1.5 s", since < 1600);
    }

    private static int moved(HeadlessGame game, String axis) throws Exception {
        return (Integer) game.get("Game", "moved" + axis);
    }

    private static void set(Object actor, String name, Object value) throws Exception {
        // The actor fields are private, so they are set through reflection.
        Field field = actor.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(actor, value);
    }

    /** Whether, within 40 frames, the screen's lines top to bottom show the colour. */
    private static boolean shows(HeadlessGame game, int colour, int top, int bottom) throws Exception {
        // The emulated display is 320 x 240, read whole each frame.
        int[] pixels = new int[320 * 240];
        for (int frame = 0; frame < 40; frame++) {
            DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(pixels, 0, 320, 0, 0, 320, 240);
            for (int i = top * 320; i < bottom * 320; i++) {
                // Alpha is masked off, since colour is given as RGB.
                if ((pixels[i] & 0xFFFFFF) == colour) return true;
            }
            game.frames(1);
        }
        return false;
    }

    private static int segment(HeadlessGame game, Object actor) throws Exception {
        return (Integer) game.get(actor, "trackSegment");
    }
}
