/*
 * Drives GameScreen's states with key presses and taps and checks the state number and private
 * fields read through Harness.read. It covers routes (7), messages (8), the pause menu and its
 * options, dialogs (4), level completion, the ending (13) and ending the MIDlet. Unlike
 * BodiesTest, play stops after the briefing, so a start route is still open when a test begins.
 * Saved progress is deleted after each test because a completed level or the ending would carry
 * into the next start.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;

public class ScreenFlowTest {
    /**
     * Key codes the game reads as the left and right soft keys.
     */
    private static final int LEFT_SOFT = -6;
    private static final int RIGHT_SOFT = -7;

    @After
    public void leaveNoProgressBehind() {
        Harness.deleteProgress();
    }

    @Test
    public void aRouteWaitsForNextAfterEachTrackButItsLastPageClosesByItselfAndSkipEndsIt() {
        Harness h = Harness.start();
        GameScreen s = play(h, 4);
        assertEquals(7, GameScreen.state);
        // The route state 7 is checked first, after fire continues the briefing.
        h.frames(45); // the first track has run: its text waits for Next
        assertEquals(0, ((Route) Harness.read(s, GameScreen.class, "route")).trackIndex);
        // Right soft key moves the route to track 1 and resets textPage to 0; left soft key then
        // skips to play.
        h.press(RIGHT_SOFT);
        assertEquals(1, ((Route) Harness.read(s, GameScreen.class, "route")).trackIndex);
        assertEquals(0, Harness.read(s, GameScreen.class, "textPage"));
        h.press(LEFT_SOFT);
        assertEquals(6, GameScreen.state);

        s = play(h, 7); // a start route of one page
        // Level 7's route of one page shows text 164 and returns to play within 100 frames without
        // a key.
        h.frames(75);
        assertEquals(7, GameScreen.state);
        assertEquals(164, ((Route) Harness.read(s, GameScreen.class, "route")).getTextId());
        for (int i = 0; i < 100 && GameScreen.state == 7; i++) {
            h.frames(1);
        }
        assertEquals(6, GameScreen.state);
    }

    @Test
    public void walkingIntoAMessageTriggerShowsItUntilAKeyClosesIt() {
        Harness h = Harness.start();
        GameScreen s = play(h, 0);
        h.press(LEFT_SOFT); // skips the opening route
        // Right is held until a message opens (state 8), at most 50 frames; trigger 1 must then be
        // marked. The message must stay through 20 idle frames and close on right soft key.
        h.game.keyPressed(Canvas.KEY_NUM6);
        for (int i = 0; i < 50 && GameScreen.state != 8; i++) {
            h.frames(1);
        }
        h.game.keyReleased(Canvas.KEY_NUM6);
        assertEquals(8, GameScreen.state);
        assertTrue(s.getMap().isTriggered(1));
        h.frames(20);
        assertEquals(8, GameScreen.state);
        h.press(RIGHT_SOFT);
        assertEquals(6, GameScreen.state);
    }

    @Test
    public void aHintMessageIsNotShownWhenHintsAreOff() {
        Harness h = Harness.start();
        GameScreen s = play(h, 1);
        h.press(LEFT_SOFT);
        h.game.setHintsEnabled(false);
        // trigger 0 of level 1 carries hint message 64
        h.game.keyPressed(Canvas.KEY_NUM6);
        for (int i = 0; i < 40; i++) {
            h.frames(1);
            assertEquals(6, GameScreen.state);
        }
        h.game.keyReleased(Canvas.KEY_NUM6);
        assertTrue(s.getMap().isTriggered(0));
    }

    @Test
    public void thePauseMenuResumesAndItsOptionsToggleSoundVibrationAndHints() {
        Harness h = Harness.start();
        play(h, 0);
        h.press(LEFT_SOFT);
        h.press(LEFT_SOFT); // Menu
        assertTrue(GameScreen.paused);
        h.fire();
        assertFalse(GameScreen.paused);
        // The menu is reopened; two steps down and fire reach the options (state 12).
        h.press(LEFT_SOFT);
        h.press(Canvas.KEY_NUM8);
        h.press(Canvas.KEY_NUM8);
        h.fire();
        assertEquals(12, GameScreen.state);
        // Each fire toggles the current row, so Sound, Vibration and Hints all go from on to off,
        // and a second fire on Hints turns it back on. Two left soft presses then leave the menus
        // for unpaused play.
        h.fire(); // Sound, then Vibration and Hints below it
        h.press(Canvas.KEY_NUM8);
        h.fire();
        h.press(Canvas.KEY_NUM8);
        h.fire();
        assertFalse(h.game.isEnabled());
        assertFalse(h.game.isVibration());
        assertFalse(h.game.isHintsEnabled());
        h.fire();
        assertTrue(h.game.isHintsEnabled());
        h.press(LEFT_SOFT);
        h.press(LEFT_SOFT);
        assertFalse(GameScreen.paused);
        assertEquals(6, GameScreen.state);
    }

    @Test
    public void aTapOnAPauseMenuRowChoosesIt() {
        Harness h = Harness.start();
        play(h, 0);
        h.press(LEFT_SOFT);
        h.press(LEFT_SOFT); // Menu
        assertTrue(GameScreen.paused);
        // the Options row; pressed and released within one frame
        h.game.pointerPressed(240, 160);
        h.game.pointerReleased(240, 160);
        h.frames(2);
        assertEquals(12, GameScreen.state);
    }

    @Test
    public void tapsOnTheSoftKeyLabelsActAsTheSoftKeys() {
        Harness h = Harness.start();
        h.level(0);
        // Bottom-right and bottom-left corners, where the soft key labels sit.
        tap(h, 470, 310); // Next
        h.frames(10);
        assertEquals(7, GameScreen.state);
        tap(h, 10, 310); // Skip
        assertEquals(6, GameScreen.state);
        tap(h, 10, 310); // Menu
        assertTrue(GameScreen.paused);
        tap(h, 470, 310); // Select, on Resume
        assertFalse(GameScreen.paused);
    }

    @Test
    public void thePauseMenuHelpOpensItsPageAndBackReturnsToTheMenus() {
        Harness h = Harness.start();
        play(h, 0);
        h.press(LEFT_SOFT);
        h.press(LEFT_SOFT);
        // Two steps up and fire open state 11, and fire there opens 10. Each left soft press goes
        // back one level, ending in paused play.
        h.press(Canvas.KEY_NUM2);
        h.press(Canvas.KEY_NUM2);
        h.fire();
        assertEquals(11, GameScreen.state);
        h.fire();
        assertEquals(10, GameScreen.state);
        h.press(LEFT_SOFT);
        assertEquals(11, GameScreen.state);
        h.press(LEFT_SOFT);
        assertEquals(6, GameScreen.state);
        assertTrue(GameScreen.paused);
    }

    @Test
    public void restartAndQuitAskFirstThenRestartTheLevelOrEndTheMidlet() {
        Harness h = Harness.start();
        GameScreen s = play(h, 5);
        h.press(LEFT_SOFT);
        // Walking 5 frames moves the hero past x 56, so a restart can be told apart.
        walk(h, 5);
        h.press(LEFT_SOFT);
        h.press(Canvas.KEY_NUM8);
        // One step down and fire ask first (state 4). Left soft key cancels without restarting,
        // and he stays past x 56.
        h.fire();
        assertEquals(4, GameScreen.state);
        h.press(LEFT_SOFT);
        assertEquals(6, GameScreen.state);
        assertTrue(GameScreen.paused);
        assertTrue(s.getPlayer().getX() >> 16 > 56);
        // Fire and right soft key confirm the restart: play resumes with the hero back at x 56.
        h.fire();
        h.press(RIGHT_SOFT);
        assertFalse(GameScreen.paused);
        assertEquals(56, s.getPlayer().getX() >> 16);

        h.press(LEFT_SOFT);
        // One step up and fire ask about quitting. The MIDlet still runs until right soft key;
        // three frames later the state is 2 and the MIDlet is destroyed.
        h.press(Canvas.KEY_NUM2);
        h.fire();
        assertEquals(4, GameScreen.state);
        assertFalse(midletDestroyed());
        h.press(RIGHT_SOFT);
        h.frames(3);
        assertEquals(2, GameScreen.state);
        assertTrue(midletDestroyed());
    }

    @Test
    public void whenTheHeroIsKnockedOutTheFailureDialogRetriesTheArea() {
        Harness h = Harness.start();
        GameScreen s = play(h, 5);
        h.press(LEFT_SOFT);
        walk(h, 5);
        // Emptying the reserve directly must open a dialog titled 90 within 200 frames. Right soft
        // key retries: the hero is not lost, is back at x 56 and has full reserve.
        s.getPlayer().reserve = 0;
        for (int i = 0; i < 200 && GameScreen.state != 4; i++) {
            h.frames(1);
        }
        assertEquals(4, GameScreen.state);
        assertEquals((short) 90, Harness.read(s, GameScreen.class, "dialogTitle"));
        h.press(RIGHT_SOFT);
        h.frames(3);
        assertEquals(6, GameScreen.state);
        assertFalse(s.getPlayer().hasLost());
        assertEquals(56, s.getPlayer().getX() >> 16);
        assertEquals(s.getPlayer().getMaxHealth(), s.getPlayer().reserve);
    }

    @Test
    public void runningOutOfTimeOpensTheTimeUpDialogAndARetryRestartsTheClock() {
        Harness h = Harness.start();
        GameScreen s = play(h, 1);
        h.press(LEFT_SOFT);
        // Up to 4700 frames of 40 ms each, 188 s of play, must open the dialog titled 89. After
        // right soft key and 500 frames, play is running again.
        for (int i = 0; i < 4700 && GameScreen.state != 4; i++) {
            h.frames(1);
        }
        assertEquals(4, GameScreen.state);
        assertEquals((short) 89, Harness.read(s, GameScreen.class, "dialogTitle"));
        h.press(RIGHT_SOFT);
        h.frames(500);
        assertEquals(6, GameScreen.state);
    }

    @Test
    public void completingALevelMovesToTheNextOneAndARestartKeepsIt() {
        Harness h = Harness.start();
        // Deleting progress and then starting again makes a game that loads no saved level.
        Harness.deleteProgress();
        h = Harness.start();
        GameScreen s = play(h, 0);
        h.press(LEFT_SOFT);
        // Moving the hero to x 900 completes level 0 within 200 frames. A new screen opens on
        // level 1 and reaches state 1 after its briefing has loaded.
        s.getPlayer().setPosX(900 << 16);
        for (int i = 0; i < 200 && h.screen() == s; i++) {
            h.frames(1);
        }
        assertNotSame(s, h.screen());
        assertEquals(1, h.game.getLevelIndex());
        h.briefing();
        assertEquals(1, GameScreen.state);

        // A new start loads the saved progress, so level 1 is kept.
        Harness restarted = Harness.start();
        assertEquals(1, restarted.game.getLevelIndex());
    }

    @Test
    public void theEndingAfterTheFinalLevelStepsThroughToItsEnd() {
        Harness h = Harness.start();
        GameScreen s = play(h, 8);
        h.press(LEFT_SOFT);
        // The boss fight is the bodies' job: start the exit route as the exit trigger does once
        // the boss is down.
        s.playRoute(0);
        h.frames(10);
        h.press(LEFT_SOFT);
        assertEquals(7, GameScreen.state);
        assertEquals(0, ((Route) Harness.read(s, GameScreen.class, "route")).trackIndex);
        // Within 250 frames the route leads into the ending (state 13).
        for (int i = 0; i < 250 && GameScreen.state != 13; i++) {
            h.frames(1);
        }
        assertEquals(13, GameScreen.state);
        // Right soft key is pressed until the ending leaves state 13, at most 20 times; introStep
        // must then be 8.
        for (int i = 0; i < 20 && GameScreen.state == 13; i++) {
            h.press(RIGHT_SOFT);
        }
        assertEquals(8, Harness.read(s, GameScreen.class, "introStep"));
        h.frames(3);
        assertEquals(2, GameScreen.state);
        assertTrue(midletDestroyed());
        // A new start reads the progress that the ending saved.
        assertEquals(GameScreen.getLevelCount() + 1, Harness.start().game.getUnlockedLevels());
    }

    /** Plays a level from its briefing. */
    private static GameScreen play(Harness h, int level) {
        GameScreen s = h.level(level);
        h.fire();
        return s;
    }

    /**
     * Pressed and released at one point before two frames are stepped.
     */
    private static void tap(Harness h, int x, int y) {
        h.game.pointerPressed(x, y);
        h.game.pointerReleased(x, y);
        h.frames(2);
    }

    /**
     * Right is held for the given frames, then 5 more frames pass without it.
     */
    private static void walk(Harness h, int frames) {
        h.game.keyPressed(Canvas.KEY_NUM6);
        h.frames(frames);
        h.game.keyReleased(Canvas.KEY_NUM6);
        h.frames(5);
    }

    private static boolean midletDestroyed() {
        // Reads the private destroyed flag from the MIDlet class this runtime supplies.
        return (Boolean) Harness.read(Main.instance, MIDlet.class, "destroyed");
    }
}
