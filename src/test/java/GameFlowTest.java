import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Starts the MIDlet in the headless host and drives its keys from boot, through the sound
 * question, the main menu, the play menu and the selection screens, to a race that counts down and
 * starts.
 */
public class GameFlowTest {

    private static final int FIRE = -5;

    @Test
    public void bootLeadsThroughTheMenusToARaceStart() throws Exception {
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
        assertTrue("the countdown ends in the race", game.until(42, 400));
    }
}
