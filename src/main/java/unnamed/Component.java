/*
 * Base class for game components that hold a Game reference, an index taken from tabId, a timer
 * and a loaded flag, which isReady reports; subclasses implement the enter, exit, tick, paint,
 * move, update and reset hooks.
 */
package unnamed;

abstract class Component {
    public static int NONE = -1;
    protected final Game game;
    protected int timer = 0;
    protected boolean loaded = false;
    public int index;

    protected Component(Game game, int tabId) {
        this.game = game;
        index = tabId;
        loaded = false;
    }

    protected abstract void onEnter();

    public abstract void onExit();

    public abstract void onTick();

    public abstract void paint(ClipPainter g2d);

    public abstract void onMove(int x, int y);

    public abstract void update(int dt);

    public abstract void onReset();

    public final boolean isReady() {
        return loaded;
    }

    /**
     * Calls Game.sync both before and after onEnter, so the enter hook runs between the two.
     */
    public final void runLocked() {
        Game.sync();
        onEnter();
        Game.sync();
    }
}
