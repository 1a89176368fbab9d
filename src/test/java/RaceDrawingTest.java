import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

import org.junit.Test;

/**
 * A single race (the play menu's second row) runs through the game's own loop to its end, with
 * the rivals' frames and the track's background sprites cached for the palettes they are drawn
 * with, and the shots' trails placed on the screen. What the game's threads catch and print, or
 * let escape, goes to System.err, which holds no exception.
 */
public class RaceDrawingTest {

    private static final int DOWN = -2;

    @Test
    public void aRaceEndsWithTheRivalsFramesCachedAndNothingThrown() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        HeadlessGame game = HeadlessGame.get();
        // Sound question, main menu, the play menu's second row, class and track selection.
        assertTrue(game.until(34, 400));
        assertTrue(game.accept(6, 17));
        game.key(DOWN);
        assertTrue(game.accept(18, 14, 4));
        assertTrue("the race starts", game.until(42, 1500));

        Map<?, ?> frames = (Map<?, ?>) game.get("Effects", "cacheTable");
        int playerGroup = (Integer) game.get(game.get("Game", "player"), "group");
        for (Object rival : (Object[]) game.get("Game", "actors")) {
            int group = (Integer) game.get(rival, "group");
            if (group == playerGroup) continue;
            // The two poses refreshSprites caches and their blink overlays (frame + 11), under
            // Effects' key (sprite << 10) + frame.
            for (int frame : new int[] {2, 5, 13, 16}) {
                Object entry = frames.get((group << 10) + frame);
                assertNotNull("frame " + frame + " of rival " + group + " is cached", entry);
                assertNotNull("in palette 0", ((Object[]) game.get(entry, "scaledImages"))[0]);
            }
        }
        // The roadside sprite and the item box, background sprites 0 and 1 (key bit 31).
        for (int sprite : new int[] {0, 1}) {
            Object entry = frames.get((sprite << 10) + (1 << 31));
            assertNotNull("background sprite " + sprite + " is cached", entry);
            assertNotNull("in palette 0", ((Object[]) game.get(entry, "scaledImages"))[0]);
        }
        assertTrue("the race ends", game.until(43, 6000));
        // renderFrame placed a shot's trail on its timer: [x, y, scale, pending] per timer.
        int[] timers = (int[]) game.get("SkillManager", "timerData");
        boolean placed = false;
        for (int i = 0; i < timers.length; i += 4) {
            placed |= timers[i + 2] != 0;
        }
        assertTrue("a trail is placed on the screen", placed);
        for (String line : printed.toString().split("\n")) {
            assertFalse(line, line.contains("Exception"));
        }
    }
}
