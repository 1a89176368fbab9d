import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A time attack from the play menu to its finish: the new best time is saved, and the after-race
 * choice's quit returns to the event choice, whose heading shows that best.
 */
public class TimeAttackTest {

    private static final int FIRE = -5;
    private static final int DOWN = -2;

    @Test
    public void aTimeAttackSavesItsBestAndReturnsToTheEventChoice() throws Exception {
        HeadlessGame game = HeadlessGame.get();
        assertTrue("boot ends at the sound question", game.until(34, 400));
        assertTrue("the main menu's first row opens the play menu", game.accept(6, 17));
        game.key(DOWN);
        game.key(DOWN);
        game.key(FIRE);
        assertTrue("the play menu's third row opens the event choice", game.until(14, 40));
        String heading = ((String[]) game.get("Game", "headings"))[1];
        game.key(FIRE);
        assertTrue("the time attack starts", game.until(42, 1200));
        assertTrue("and finishes", game.until(43, 4000));

        int time = (Integer) game.get("Game", "mode1Time");
        byte[] record = (byte[]) game.call("GameCanvas", "readRecords", "Sonic_Racing_Time_Attack");
        int saved = 0;
        for (int i = 4; i > 0; i--) {
            saved = saved << 8 | record[i] & 255;
        }
        assertEquals("the time is saved as the event's best", time, saved);

        game.key(FIRE);
        assertTrue("the standings lead to the after-race choice", game.until(36, 100));
        game.key(DOWN);
        game.key(FIRE);
        assertTrue("its quit returns to the event choice", game.until(14, 1200));
        assertNotEquals("whose heading shows the new best", heading, ((String[]) game.get("Game", "headings"))[1]);
    }
}
