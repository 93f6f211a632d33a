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

    /** A game as a fresh start of the MIDlet makes it. */
    static synchronized Harness start() {
        if (!booted) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "unnamed.Main"});
            booted = true;
        }
        Game.getInstance().stop();
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
        }
        // A fresh virtual machine starts the screen state at 0.
        GameScreen.state = 0;
        new Main().startApp();
        Game game = Game.getInstance();
        game.stop();
        return new Harness(game);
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
        try {
            java.lang.reflect.Field current = Game.class.getDeclaredField("current");
            current.setAccessible(true);
            return (GameScreen) current.get(game);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
