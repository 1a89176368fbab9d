import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Drives a race through the game's own loop: the fly-over plays its camera script, the rivals
 * drive through the bend they start on, and a steering key moves the player across the road.
 */
public class RaceDrivingTest {

    private static final int LEFT = -3;

    @Test
    public void theRaceFliesOverThenRivalsTakeTheBendAndTheArrowsSteer() throws Exception {
        HeadlessGame game = HeadlessGame.get();
        assertTrue(game.until(34, 400));
        assertTrue("the menus lead to the loading", game.accept(6, 17, 18, 14, 4));
        assertTrue(game.until(40, 400));
        assertEquals("the fly-over outlasts its first frames", 40, game.state());
        assertTrue("the race starts", game.until(42, 600));
        Object player = game.get("Game", "player");
        Object[] actors = (Object[]) game.get("Game", "actors");
        // The grid stands in the bend of segments 190 to 199; the straight after it starts at 0.
        boolean rivalsThrough = false;
        int segment = segment(game, player);
        for (int i = 0; i < 1200 && !(rivalsThrough && segment >= 2 && segment < 40); i++) {
            rivalsThrough = true;
            for (Object rival : actors) {
                rivalsThrough &= rival == player || segment(game, rival) < 100;
            }
            Thread.sleep(10);
            segment = segment(game, player);
        }
        assertTrue("every rival drives through the bend", rivalsThrough);
        assertTrue("the player reaches the straight", segment >= 2 && segment < 40);
        int x = (Integer) game.get(player, "frequency");
        game.key(LEFT);
        assertTrue("left moves the player to the left", (Integer) game.get(player, "frequency") < x);
    }

    private static int segment(HeadlessGame game, Object actor) throws Exception {
        return (Integer) game.get(actor, "animFrame2");
    }
}
