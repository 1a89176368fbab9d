/*
 * Steps the game's state machine from boot into a race (42), then into the pause menu (33) and the
 * exit question (7), using HeadlessGame's key, frames and until helpers. raceTime reads the
 * player's race clock, which shows whether the race runs or stands still. The whole test depends
 * on one fixed order of keys.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Drives a race into the pause menu (33) and back, then leaves through the pause menu's last row
 * and the exit question (7), whose first row ends the MIDlet.
 */
public class PauseExitTest {

    private static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6;

    private static int raceTime(HeadlessGame game) throws Exception {
        Object player = game.get("Game", "player");
        // runnerTimes is indexed by the player's kind.
        return ((int[]) game.get("Game", "runnerTimes"))[(Integer) game.get(player, "kind")];
    }

    @Test
    public void pauseResumesTheRaceAndTheExitQuestionEndsTheMIDlet() throws Exception {
        HeadlessGame game = HeadlessGame.get();
        assertTrue(game.until(34, 400));
        assertTrue("the menus lead to the loading", game.accept(6, 17, 18, 14, 4));
        assertTrue("the race starts", game.until(42, 1000));
        game.key(LEFT_SOFT);
        assertTrue("the left soft key pauses the race", game.until(33, 40));
        int paused = raceTime(game);
        game.frames(20);
        assertEquals("the race time stands still while paused", paused, raceTime(game));
        game.key(FIRE);
        assertTrue("the first pause row resumes", game.until(42, 40));
        game.frames(20);
        assertTrue("the race goes on", raceTime(game) > paused);

        game.key(LEFT_SOFT);
        assertTrue(game.until(33, 40));
        // UP from the first pause row reaches the last row.
        game.key(UP);
        game.key(FIRE);
        assertTrue("the last pause row asks first", game.until(7, 40));
        game.key(DOWN);
        game.key(FIRE);
        assertTrue("the second answer returns to the pause menu", game.until(33, 40));
        // The cursor is still on the last row after the return from 7, so a single FIRE opens the
        // exit question again.
        game.key(FIRE);
        assertTrue(game.until(7, 40));
        Object midlet = MIDletBridge.getCurrentMIDlet();
        game.key(FIRE);
        // Ending the MIDlet takes effect over later frames, so the check waits up to 100 frames
        // for the current MIDlet to change.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            game.frames(1);
        }
        assertNotSame("the first answer ends the MIDlet", midlet, MIDletBridge.getCurrentMIDlet());
    }
}
