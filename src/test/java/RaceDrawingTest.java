import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

/**
 * A single race (the play menu's second row) runs through the game's own loop to its end, with
 * the rivals' frames and the track's background sprites cached for the palettes they are drawn
 * with, the shots and their trails placed on the screen and a taken item box no longer drawn.
 * What the game's threads catch and print, or let escape, goes to System.err, which holds no
 * exception.
 */
public class RaceDrawingTest {

    private static final int DOWN = -2;

    @Test
    public void aRaceEndsWithTheRivalsFramesCachedAndNothingThrown() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The stream flushes on every println, so each line a thread prints is in the buffer for
        // the final check.
        System.setErr(new PrintStream(printed, true));
        HeadlessGame game = HeadlessGame.get();
        // Sound question, main menu, the play menu's second row, class and track selection.
        assertTrue(game.until(34, 400));
        assertTrue(game.accept(6, 17));
        // DOWN picks the play menu's second row, the single race.
        game.key(DOWN);
        assertTrue(game.accept(18, 14, 4));
        assertTrue("the race starts", game.until(42, 1500));

        Map<?, ?> frames = (Map<?, ?>) game.get("Effects", "cacheTable");
        // Actors in the player's group are skipped, and only rivals' frames are checked.
        int playerGroup = (Integer) game.get(game.get("Game", "player"), "group");
        for (Object rival : (Object[]) game.get("Game", "actors")) {
            int group = (Integer) game.get(rival, "group");
            if (group == playerGroup) continue;
            // The two poses refreshSprites caches and their blink overlays (frame + 11), under
            // Effects' key (sprite << 10) + frame.
            for (int frame : new int[] {2, 5, 13, 16}) {
                // For example, group 3, frame 13 gives 3 * 1024 + 13 = 3085.
                Object entry = frames.get((group << 10) + frame);
                assertNotNull("frame " + frame + " of rival " + group + " is cached", entry);
                assertNotNull("in palette 0", ((Object[]) game.get(entry, "scaledImages"))[0]);
            }
        }
        // The roadside sprite and the item box, background sprites 0 and 1 (key bit 31).
        for (int sprite : new int[] {0, 1}) {
            // 1 << 31 is Integer.MIN_VALUE, so background keys are negative and never meet a
            // rival's key.
            Object entry = frames.get((sprite << 10) + (1 << 31));
            assertNotNull("background sprite " + sprite + " is cached", entry);
            assertNotNull("in palette 0", ((Object[]) game.get(entry, "scaledImages"))[0]);
        }
        assertTrue("the race ends", game.until(43, 6000));
        // renderFrame placed a shot's trail on its timer: [x, y, scale, pending] per timer.
        int[] timers = (int[]) game.get("SkillManager", "timerData");
        boolean placed = false;
        for (int i = 0; i < timers.length; i += 4) {
            // Each timer takes 4 ints, and [i + 2] is its scale, which is non-zero once placed.
            placed |= timers[i + 2] != 0;
        }
        assertTrue("a trail is placed on the screen", placed);
        // A shot was queued and painted in its group's cached frames.
        boolean shot = false;
        for (Object marker : (Object[]) game.get("Game", "shotPool")) {
            int group = (Integer) game.get(marker, "group");
            if ((Integer) game.get(marker, "drawScale") != 0) {
                shot = true;
                assertNotNull("group " + group + " is cached", frames.get((group << 10) + 1));
            }
        }
        assertTrue("a shot is placed on the screen", shot);
        // With the game's loop paused, renderFrame draws the view from three segments before a
        // box a racer took the same twice, and differently once the box's bit is cleared.
        byte[] taken = (byte[]) game.get("Game", "collected");
        int box = 0;
        while (taken[box] == 0) box++;
        Object camera = game.get("Game", "cameraSegment");
        // The camera is saved first and restored after. Pausing keeps the loop from moving it or
        // drawing between the three views.
        game.pause(true);
        game.set("Game", "cameraSegment", box - 3);
        int[][] views = new int[3][];
        for (int i = 0; i < 3; i++) {
            // Only the third view is drawn with the box's bit cleared. Equal first two views show
            // the view depends on nothing else.
            if (i == 2) taken[box] = 0;
            views[i] = game.draw("renderFrame", false);
        }
        game.set("Game", "cameraSegment", camera);
        game.pause(false);
        assertArrayEquals(views[0], views[1]);
        assertFalse("the box is drawn only while it is not taken", Arrays.equals(views[0], views[2]));
        // This is checked last, so output from the whole race counts.
        for (String line : printed.toString().split("\n")) {
            assertFalse(line, line.contains("Exception"));
        }
    }

    /**
     * Two shots' trails that end in the same tick, the first listed first, leave only the third
     * shot's entry in Game.effectRecords, still tagged by its timer. (The test's own classes, apart from
     * the game that the host runs.)
     */
    @Test
    public void trailsThatEndTogetherRemoveTheirOwnEntries() {
        SkillManager.init();
        // It is cleared so that only the three shots' entries are in it.
        Game.effectRecords = null;
        for (int shot = 0; shot < 3; shot++) {
            // The three shots are at 100, 101 and 102, so 102 below marks the third.
            Game.addSprite(2, shot, 100 + shot, 0, 0);
        }
        SkillManager.timers[0].finish();
        SkillManager.timers[1].finish();
        SkillManager.tickTimers(0);
        // 2 << 24 | 2 << 16 | 2 is 0x02020002.
        assertArrayEquals(new int[] {2 << 24 | 2 << 16 | 2, 102, 0, 0}, Game.effectRecords);
        assertEquals(0, SkillManager.timers[2].tag);
    }
}
