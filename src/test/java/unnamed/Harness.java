package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Starts the MIDlet once in MicroEmulator's headless device, then hands tests the game it made,
 * with its frame loop stopped so that a test steps frames itself, painting each one as the loop does.
 */
final class Harness {
    private static boolean booted;
    final Game game;
    final Image screen = Image.createImage(Game.viewWidth << 1, Game.viewHeight << 1);

    private Harness(Game game) {
        this.game = game;
    }

    /**
     * A game as a fresh start of the MIDlet makes it. The game running before (the emulator's own
     * MIDlet or the last test's) is stopped first; the new game's loop is left to enter its first
     * screen, then stopped.
     */
    static synchronized Harness start() {
        if (!booted) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "480", "320", "unnamed.Main"});
            booted = true;
            while (Game.getInstance() == null) {
                pause(10);
            }
        }
        Game.getInstance().stop();
        pause(200);
        // A fresh virtual machine starts the screen state at 0.
        GameScreen.state = 0;
        new Main().startApp();
        Game game = Game.getInstance();
        pause(200);
        game.stop();
        pause(200);
        return new Harness(game);
    }

    /** Forgets the progress a finished level or the ending saved. */
    static void deleteProgress() {
        try {
            javax.microedition.rms.RecordStore.deleteRecordStore("progress");
        } catch (Exception e) {
        }
    }

    private static void pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Loads level n in a new screen, as the game does when it moves on to a level, and steps
     * until its briefing waits for continue.
     */
    GameScreen level(int n) {
        // Entering a screen while the state is still the briefing's would be ignored.
        GameScreen.state = 0;
        game.setLevelIndex(n);
        game.setScreen(2);
        return briefing();
    }

    void frames(int count) {
        for (int i = 0; i < count; i++) {
            game.step(40);
            game.paint(screen.getGraphics());
        }
    }

    void press(int keyCode) {
        game.keyPressed(keyCode);
        frames(1);
        game.keyReleased(keyCode);
        frames(1);
    }

    void fire() {
        press(Canvas.KEY_NUM5);
    }

    /** Steps until the level has loaded and its briefing waits for continue. */
    GameScreen briefing() {
        frames(1);
        for (int i = 0; i < 500 && screen().timer < 100; i++) {
            frames(1);
        }
        return screen();
    }

    GameScreen screen() {
        return (GameScreen) read(game, Game.class, "current");
    }

    /** A private field's value, where no public member shows it. */
    static Object read(Object owner, Class<?> type, String name) {
        try {
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
