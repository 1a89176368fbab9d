import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

import org.junit.Test;

/**
 * A single race (the play menu's second row) runs through the game's own loop to its end, with
 * the rivals' frames cached for the palette that Actor draws them with. What the game's threads
 * catch and print, or let escape, goes to System.err, which holds no exception.
 */
public class RaceDrawingTest {

    private static final int FIRE = -5;
    private static final int DOWN = -2;

    @Test
    public void aRaceEndsWithTheRivalsFramesCachedAndNothingThrown() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        HeadlessGame game = HeadlessGame.get();
        // Sound question, main menu, the play menu's second row, class and track selection.
        int[][] steps = {{34, FIRE}, {6, FIRE}, {17, DOWN}, {17, FIRE}, {18, FIRE}, {14, FIRE}};
        for (int[] step : steps) {
            assertTrue("state " + step[0], game.until(step[0], 400));
            game.key(step[1]);
        }
        assertTrue("the race starts", game.until(42, 1500));

        Map<?, ?> frames = (Map<?, ?>) game.get("Effects", "cacheTable");
        int playerGroup = (Integer) game.get(game.get("Game", "player"), "group");
        for (Object rival : (Object[]) game.get("Game", "actors")) {
            int group = (Integer) game.get(rival, "group");
            if (group == playerGroup) continue;
            // The two poses refreshSprites caches, under Effects' key (sprite << 10) + frame.
            for (int frame : new int[] {2, 5}) {
                Object entry = frames.get((group << 10) + frame);
                assertNotNull("frame " + frame + " of rival " + group + " is cached", entry);
                assertNotNull("in palette 0", ((Object[]) game.get(entry, "scaledImages"))[0]);
            }
        }
        assertTrue("the race ends", game.until(43, 6000));
        for (String line : printed.toString().split("\n")) {
            assertFalse(line, line.contains("Exception"));
        }
    }
}
