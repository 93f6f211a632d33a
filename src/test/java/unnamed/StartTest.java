/*
 * Starts the game through a harness, checks the first briefing's level, state and timer, then
 * fires and steps frames until the screen reports ready.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void theMidletShowsTheFirstBriefingAndContinueEntersPlay() {
        Harness h = Harness.start();
        GameScreen screen = h.briefing();
        assertEquals(0, h.game.getLevelIndex());
        assertEquals(1, GameScreen.state);
        assertEquals(100, screen.timer);
        h.fire();
        h.frames(3);
        assertTrue(screen.isReady());
        // Either state value is accepted after three frames.
        assertTrue(GameScreen.state == 7 || GameScreen.state == 6);
    }
}
