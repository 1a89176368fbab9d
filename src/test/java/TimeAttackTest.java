import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A time attack from the play menu to its finish: a shot from behind shows its marker, the finish
 * shows the result banner, the new best time is saved, and the after-race choice's quit returns
 * to the event choice, whose heading shows that best.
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
        // Taken before the race so the last check can see this heading change once the new best is
        // saved.
        String heading = ((String[]) game.get("Game", "headings"))[1];
        game.key(FIRE);
        assertTrue("the time attack starts", game.until(42, 1200));
        assertNotNull("the race's load reads the mini-map", game.get("Game", "miniMapData"));

        // A shot that a rival fires behind the player takes a marker slot: [in use, type, x, y].
        int[] marker = null;
        // Polls every 10 ms for about a minute at most and keeps the first slot whose in-use flag
        // is 1.
        for (int i = 0; i < 6000 && marker == null; i++) {
            for (int[] slot : (int[][]) game.get("SkillManager", "slots")) {
                if (slot[0] == 1) marker = slot;
            }
            Thread.sleep(10);
        }
        assertNotNull("a shot from behind takes a marker slot", marker);
        // Paused so that both draws below render the same race frame.
        game.pause(true);
        // Rows are 320 pixels wide, so this is the pixel four lines and four columns past the
        // slot's position, moved across by the player's drawX. For example, x 10, y 20 and drawX
        // 100 give 24 * 320 + 114 = 7794.
        int at = (marker[3] + 4) * 320 + marker[2] + (Integer) game.get(game.get("Game", "player"), "drawX") + 4;
        int shown = game.draw("drawRace")[at];
        // Clearing the in-use flag draws the frame without the marker. The flag is set back before
        // the race resumes.
        marker[0] = 0;
        assertNotEquals("the race draws the marker", shown, game.draw("drawRace")[at]);
        marker[0] = 1;
        game.pause(false);

        for (int i = 0; i < 12000 && !(Boolean) game.get("Game", "raceFinished"); i++) {
            Thread.sleep(10);
        }
        game.pause(true);
        // The finish hides the HUD and draws sprite 14, the result banner, at the screen's centre.
        int centre = 124 * 320 + 164;
        assertNotEquals("the finish shows the banner", game.draw("renderFrame", false)[centre], game.draw("drawRace")[centre]);
        game.pause(false);
        assertTrue("and leads on", game.until(43, 400));

        int time = (Integer) game.get("Game", "mode1Time");
        byte[] record = (byte[]) game.call("GameCanvas", "readRecords", "Sonic_Racing_Time_Attack");
        int saved = 0;
        // Bytes 1 to 4 hold the time, lowest first, and byte 0 is skipped. For example, bytes 16,
        // 0, 0, 0 give 16. The mask stops a negative byte from filling the higher bits.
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
