import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The main menu's jobs in the headless host: each row opens its screen and back returns, the
 * options screen switches the sound, and the credits scroll.
 */
public class MenuTest {

    private static final int DOWN = -2;
    private static final int RIGHT = -4;
    private static final int FIRE = -5;
    private static final int BACK = -7;

    /**
     * HeadlessGame.get() returns the one shared game, so each test starts wherever the test before
     * it left the menus.
     */
    private HeadlessGame game;

    /**
     * Every test starts at the main menu, on its first row: after boot, whose sound question is
     * answered yes, or back from where the test before it stopped.
     */
    @Before
    public void mainMenu() throws Exception {
        game = HeadlessGame.get();
        // The game is only at boot (1) or the sound question (34) when this is the first test.
        // FIRE answers yes.
        if (game.state() == 1 || game.state() == 34) {
            assertTrue("boot ends at the sound question", game.until(34, 400));
            game.key(FIRE);
        }
        // Three backs cover the deepest screen a test here leaves open: track selection to class
        // selection to play menu to main menu.
        for (int i = 0; i < 3 && game.state() != 6; i++) {
            game.key(BACK);
        }
        assertTrue("the main menu", game.until(6, 40));
        // Only DOWN is pressed, so the cursor reaches row 0 by wrapping from the last row. Seven
        // presses cover any row.
        for (int i = 0; i < 7 && (Integer) game.get("Game", "menuCursor") != 0; i++) {
            game.key(DOWN);
        }
    }

    /** Moves the main menu's cursor down to the row and opens it. */
    private void open(int row) throws Exception {
        for (int i = 0; i < row; i++) {
            game.key(DOWN);
        }
        game.key(FIRE);
    }

    @Test
    public void eachRowOpensItsScreenAndBackReturns() throws Exception {
        int[] screens = {17, 46, 47, 30, 31, 32};
        for (int row = 0; row < screens.length; row++) {
            // After back, the cursor stays on the row just left, so one DOWN reaches the next row.
            open(row == 0 ? 0 : 1);
            assertTrue("row " + row + " opens " + screens[row], game.until(screens[row], 40));
            game.key(BACK);
            assertTrue("back from " + screens[row] + " returns to the main menu", game.until(6, 40));
        }
    }

    @Test
    public void theSoundRowSwitchesTheSoundAndStopsTheMusic() throws Exception {
        // The placeholder sounds are empty; track 5, which switching the sound on plays, is marked
        // loaded so that its request reaches the music player, whose last command is then read.
        ((boolean[]) game.get("Game", "loadedFlags"))[5] = true;
        // Slot 0 of the player's command queue is read after each switch: [0] is the command, 1 to
        // play and 2 to stop, and [1] is the track.
        int[] command = ((int[][]) game.get(game.get("Game", "soundPlayer"), "commandQueue"))[0];
        open(3);
        assertTrue("row 3 opens the options", game.until(30, 40));
        assertEquals(true, game.get("Game", "soundEnabled"));
        // The options screen opens on the sound row, so FIRE switches it without moving.
        game.key(FIRE);
        assertEquals("fire on the sound row switches it off", false, game.get("Game", "soundEnabled"));
        game.key(FIRE);
        assertEquals("and on again", true, game.get("Game", "soundEnabled"));
        assertEquals("switching it on plays track 5", 1, command[0]);
        assertEquals(5, command[1]);
        game.key(FIRE);
        assertEquals(false, game.get("Game", "soundEnabled"));
        assertEquals("the music stops when the sound goes off", 2, command[0]);
        game.key(BACK);
        assertTrue(game.until(6, 40));
    }

    @Test
    public void theSingleRaceKeepsItsLapChoice() throws Exception {
        open(0);
        game.key(DOWN);
        assertTrue("the play menu's second row opens the class selection", game.accept(18, 14));
        // The stored value is laps minus one, so 2 means three laps.
        assertEquals("three laps at first", 2, ((short[]) game.get("Game", "rowValues"))[1]);
        game.key(DOWN);
        // DOWN moves to the laps row, and RIGHT raises it by one, to four laps.
        game.key(RIGHT);
        assertEquals(3, ((short[]) game.get("Game", "rowValues"))[1]);
        game.key(BACK);
        assertTrue(game.until(18, 40));
        assertTrue(game.accept(14));
        assertEquals("the track selection comes back with four laps", 3, ((short[]) game.get("Game", "rowValues"))[1]);
    }

    @Test
    public void theCupChoiceShowsTheLocksOfTheChosenClass() throws Exception {
        // The first class has its second cup open, the second class not yet.
        game.call("Game", "unlockCup", 1, 0);
        open(0);
        assertTrue(game.accept(18));
        game.key(RIGHT);
        assertTrue("the second class opens its cups", game.accept(14));
        game.key(RIGHT);
        // The screen is given 20 frames to settle, then the loop is paused so the two drawings
        // differ only by the unlock between them.
        game.frames(20);
        game.pause(true);
        int[] locked = game.draw("runCupSelect", 2);
        game.call("Game", "unlockCup", 1, 1);
        int[] open = game.draw("runCupSelect", 2);
        game.pause(false);
        assertFalse("the second cup is drawn locked in the second class", java.util.Arrays.equals(locked, open));
    }

    @Test
    public void theCreditsScroll() throws Exception {
        open(5);
        assertTrue("row 5 opens the credits", game.until(32, 40));
        // listY falls as the credits move up.
        int top = (Integer) game.get("Game", "listY");
        game.frames(20);
        assertTrue("the credits list moves up", (Integer) game.get("Game", "listY") < top);
        game.key(BACK);
        assertTrue(game.until(6, 40));
    }
}
