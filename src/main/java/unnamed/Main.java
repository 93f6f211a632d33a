package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: it makes the game's canvas, shows it and runs its frame loop.
 */
public final class Main extends MIDlet {
    public static Main instance;
    private Game game;

    public Main() {
        instance = this;
    }

    protected final void startApp() {
        if (game == null) {
            game = new Game();
        }
        Display.getDisplay(this).setCurrent(game);
        game.start();
    }

    protected final void pauseApp() {
        game.stop();
    }

    protected final void destroyApp(boolean unconditional) {
        game.stop();
    }
}
