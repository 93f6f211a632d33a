package unnamed;

/**
 * Base for a screen or tab owned by a Game. The index holds the tab id given at construction.
 */
abstract class Component {
    public static int NONE = -1;
    protected final Game owner;
    protected int timer = 0;
    protected boolean ready = false;
    public int index;

    protected Component(Game game, int tabId) {
        owner = game;
        index = tabId;
        ready = false;
    }

    protected abstract void onEnter();

    public abstract void onExit();

    public abstract void onTick();

    public abstract void paint(ClipPainter g2d);

    public abstract void onMove(int x, int y);

    public abstract void onKey(int key);

    public abstract void onReset();

    public final boolean isReady() {
        return ready;
    }

    /**
     * onEnter runs between two calls to Game.sync.
     */
    public final void runLocked() {
        Game.sync();
        onEnter();
        Game.sync();
    }
}
