import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Starts the MIDlet in the headless host and drives its keys from boot, through the sound
 * question, the main menu, the play menu and the selection screens, to a race that counts down,
 * starts with a boost and finishes.
 */
public class GameFlowTest {

    /**
     * Device key code of fire, the same code that HeadlessGame.accept sends.
     */
    private static final int FIRE = -5;

    @Test
    public void bootLeadsThroughTheMenusToARaceStartAndFinish() throws Exception {
        HeadlessGame game = HeadlessGame.get();
        assertTrue("boot ends at the sound question", game.until(34, 400));
        game.key(FIRE);
        assertTrue("the sound question leads to the main menu", game.until(6, 40));
        game.key(FIRE);
        assertTrue("the main menu's first row opens the play menu", game.until(17, 40));
        game.key(FIRE);
        assertTrue("the play menu's first row opens the class selection", game.until(18, 40));
        game.key(FIRE);
        assertTrue("a class opens the cup selection", game.until(14, 40));
        game.key(FIRE);
        assertTrue("a cup starts the loading", game.until(4, 40));
        assertTrue("the loaded race starts with its fly-over", game.until(40, 400));
        assertTrue("then the countdown", game.until(41, 200));
        // Waits up to 400 frames for countdown stage 6, so fire lands on "go"; the boost check
        // below depends on that timing.
        for (int i = 0; i < 400 && (Integer) game.get("Game", "countdownStage") < 6; i++) {
            game.frames(1);
        }
        game.key(FIRE);
        assertTrue("the countdown ends in the race", game.until(42, 400));
        assertTrue("fire at \"go\" boosts the start beyond its first frame",
                   (Integer) game.get(game.get("Game", "player"), "boostTimer") > 0);
        // The cheat keys 35 ('#') and 49 ('1') are pressed with cheatEnabled set.
        game.set("Game", "cheatEnabled", true);
        game.key(35);
        game.key(49);
        // cameraZ is read before the wait; if it is unchanged 10 frames later, the camera stopped
        // at the finish.
        Object camera = game.get("Game", "cameraZ");
        game.frames(10);
        assertTrue("the cheat keys finish the race, and the camera stops there",
                   (Boolean) game.get("Game", "raceFinished") && camera.equals(game.get("Game", "cameraZ")));
    }
}
