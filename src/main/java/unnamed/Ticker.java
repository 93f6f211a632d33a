package unnamed;

/**
 * The speaker's icon shown beside a route's text: a sprite group played in its own Animator.
 */
public final class Ticker {
    private final Animator animator;
    public boolean visible;
    public int spriteId = -1;

    public Ticker(SpriteCache cache) {
        animator = cache.newSlot();
    }

    public final void show(int spriteId, boolean loop) {
        this.spriteId = spriteId;
        visible = true;
        animator.play(spriteId, loop);
    }

    public final void update(int dt) {
        if (visible) {
            animator.tick(dt);
        }
    }

    public final void paint(ClipPainter g, int x, int y) {
        animator.draw(g, x, y);
    }
}
