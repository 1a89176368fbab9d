import static org.junit.Assert.*;

import java.util.BitSet;

import org.junit.Test;
import org.microemu.device.DeviceFactory;

/**
 * The tutorial from the play menu's last row: playing its steps 0 to 7 moves the caption's step
 * on, the play menu afterwards is drawn as before and opens its rows, a race loads, and a second
 * tutorial starts over.
 */
public class TutorialTest {

    private static final int DOWN = -2;
    private static final int LEFT = -3;
    private static final int RIGHT = -4;
    private static final int FIRE = -5;
    private static final int BACK = -7;
    private static final int POUND = 35;
    private static final int STAR = 42;
    private static final int ZERO = 48;

    private HeadlessGame game;

    @Test
    public void theStepsMoveTheCaptionOnAndThePlayMenuKeepsItsRows() throws Exception {
        game = HeadlessGame.get();
        assertTrue("boot ends at the sound question", game.until(34, 400));
        assertTrue(game.accept(6, 17));
        moveTo(4);
        game.frames(40);
        // Taken before the tutorial so the menu drawn afterwards can be compared with it.
        BitSet rows = menuRows();
        startTutorial();
        // The caption is text 69 plus the step that the race rules advance.
        assertEquals("the caption starts at step 0", 0, game.get("Game", "tutorialStage"));
        complete(LEFT, 1);
        complete(RIGHT, 2);
        // Holding * brakes the car to a stop.
        game.hold(STAR, 100);
        complete(0, 3);
        complete(ZERO, 4);
        // Step 4 ends when the player drives through one of the track's item boxes, which gives
        // the homing shot; step 5 ends when that shot hits the rival, now held ahead.
        complete(0, 5);
        complete(FIRE, 6);
        // Down hands the shot over to the rival, which drops behind; the camera pulls back to it
        // and fires the powered shot. Step 7 ends once the track's pickups fill the combo.
        complete(DOWN, 7);
        // No key here. This waits for the race to finish the last step.
        complete(0, 8);
        // Up to ten presses, stopping as soon as the state is no longer 42.
        for (int i = 0; i < 10 && game.state() == 42; i++) {
            game.key(POUND);
        }
        assertTrue("# leaves the tutorial for the play menu", game.until(17, 400));
        game.frames(40);
        assertEquals("the play menu draws the rows it drew before the tutorial", rows, menuRows());
        moveTo(1);
        game.key(FIRE);
        assertTrue("row 1 opens 18", game.until(18, 40));
        game.key(BACK);
        assertTrue(game.until(17, 40));
        moveTo(2);
        game.key(FIRE);
        assertTrue("row 2 opens 14", game.until(14, 40));
        // A race of six racers loads after the tutorial's two, up to its prompt, which # leaves.
        game.key(FIRE);
        assertTrue("a race starts after the tutorial", game.until(41, 1500));
        game.key(POUND);
        assertTrue("whose prompt # leaves for the play menu", game.until(17, 400));
        // The cursor is moved back to row 4 because the previous steps left it on row 2.
        moveTo(4);
        startTutorial();
        assertEquals("a second tutorial starts at step 0", 0, game.get("Game", "tutorialStage"));
    }

    private void moveTo(int row) throws Exception {
        // At most five presses. The assert below fails if the row is not reached by then.
        for (int i = 0; i < 5 && (Integer) game.get("Game", "menuCursor") != row; i++) {
            game.key(DOWN);
        }
        assertEquals(row, game.get("Game", "menuCursor"));
    }

    private void startTutorial() throws Exception {
        game.key(FIRE);
        assertTrue("play row 4 starts the tutorial race", game.until(42, 1200));
    }

    /**
     * Presses the step's key (none for 0) until the step is done, then waits for the caption's
     * next step.
     */
    private void complete(int key, int next) throws Exception {
        // Presses only while no countdown runs and the step is not yet reached, at most 20 times.
        // A key of 0 presses nothing and leaves the step to the race.
        for (int i = 0; i < 20 && key != 0 && (Integer) game.get("Game", "countdownFrame") <= 0
                && (Integer) game.get("Game", "tutorialStage") < next; i++) {
            game.key(key);
        }
        // Then advances one frame at a time, up to 2000 frames, until the stage reaches next.
        for (int i = 0; i < 2000 && (Integer) game.get("Game", "tutorialStage") < next; i++) {
            game.frames(1);
        }
        assertEquals("the step's key moves the caption on", next, game.get("Game", "tutorialStage"));
    }

    /** The screen lines of the menu's column that hold anything besides the background. */
    private static BitSet menuRows() {
        int[] pixels = new int[320 * 240];
        // Copies the 320 by 240 display, one run of 320 pixels per screen line.
        DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(pixels, 0, 320, 0, 0, 320, 240);
        BitSet rows = new BitSet();
        for (int y = 25; y < 210; y++) {
            for (int x = 20; x < 240; x++) {
                // The pixel at x 2 on the same line stands for the background. Any other colour
                // between x 20 and 239 marks the line.
                if (pixels[y * 320 + x] != pixels[y * 320 + 2]) {
                    rows.set(y);
                }
            }
        }
        return rows;
    }
}
