import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The progress record: a third-class cup's bits, saved and read back by a new start of the
 * MIDlet with the same record store.
 */
public class ProgressTest {

    @Test
    public void progressSavedAfterAThirdClassCupReadsBackWholeAfterARestart() throws Exception {
        HeadlessGame game = HeadlessGame.get();
        assertTrue("boot reads the progress", game.until(34, 400));
        // The cup bits are class * 4 + cup: cup 3 of the third class is bit 11.
        game.set("Game", "wonCups", 1 << 11);
        // Cup 3 of class 2, the third class, with cup before class.
        game.call("Game", "unlockCup", 3, 2);
        game.set("Game", "progressFlag", true);
        game.call("Game", "saveProgress");

        // The restart keeps the record store. The old game reference is replaced, and everything
        // below reads the new start.
        game = HeadlessGame.restart();
        assertTrue("the new start reads the progress", game.until(34, 400));
        assertEquals(Boolean.TRUE, game.call("Game", "hasWonCup", 3, 2));
        assertEquals(Boolean.TRUE, game.call("Game", "isCupUnlocked", 3, 2));
        assertEquals(Boolean.TRUE, game.get("Game", "progressFlag"));
    }
}
