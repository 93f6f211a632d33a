package unnamed;

/**
 * A body with a 16.16 box and a life reserve that walks the tile map: the player, the enemies and
 * the boss. GameScreen also fills its free sprite slots with plain Actors. States share one bit
 * layout: 1 stand, 2 long idle, 4 first step, 8 walk, 16 stop, 0x800 guard, 0x1000 attack, 0x2000
 * hit, 0x4000 knocked down, 0x8000 down.
 */
public class Actor extends Body {
    /**
     * Largest vertical step of one move, 16.16: below a tile, so a fall cannot pass through one.
     */
    static final int maxStep = 0xF0000;

    /**
     * Requested moves: 1 left, 2 right, 4 down, 8 up or jump.
     */
    int flags;
    int boundLeft;
    int boundTop;
    int boundWidth;
    int boundHeight;
    int reserve;
    int maxReserve;
    int velX;
    int velY;
    int accelX;
    int accelY;

    public Actor(SpriteCache cache) {
        super(cache);
        flagBits = 1;
    }

    public void update(int dt) {
        animator.tick(dt);
    }

    public void paint(ClipPainter g) {
        animator.draw(g, screen.getOffsetX() + (posX >> 16), screen.getOffsetY() + (posY >> 16));
    }

    public void setType(int type) {
        kind = (short) type;
    }

    public void onHit(int damage, Body source) {
        reserve -= damage;
    }

    public boolean collidesWith(int mask) {
        return !isDead() && (actMask & mask) != 0;
    }

    public boolean isDead() {
        return reserve <= 0;
    }

    public final int getHealth() {
        return reserve;
    }

    public final int getMaxHealth() {
        return maxReserve;
    }

    public final boolean isGrounded() {
        return (state & 0x1F) != 0;
    }

    public final boolean isStanding() {
        return (state & 0x3) != 0;
    }

    public final boolean isWalking() {
        return (state & 0x1C) != 0;
    }

    /**
     * Taken up by an attack or a hit reaction.
     */
    public final boolean isStunned() {
        return (state & 0x3000) != 0;
    }

    /**
     * Whether x (16.16) lies past a limit set on this actor.
     */
    public boolean isBeyondLimit(int x) {
        return false;
    }

    /**
     * Moves by dx (16.16) one pixel at a time, stopping at a wall or at a limit.
     */
    public final void moveX(int dx) {
        TileGrid map = screen.getMap();
        int step = dx < 0 ? -0x10000 : 0x10000;
        while (dx != 0) {
            int move = Math.abs(dx) < 0x10000 ? dx : step;
            int x = posX + move;
            if (isBeyondLimit(x) || map.isBlockedArea(x + boundLeft >> 16, posY + boundTop >> 16, boundWidth >> 16, boundHeight >> 16, 1)) {
                return;
            }
            posX = x;
            dx -= move;
        }
    }

    /**
     * 16.16 y where the feet would rest: one pixel above the first floor tile (bits 1 or 4) at or
     * below the feet, in the column of posX.
     */
    public final int computeHomeY() {
        TileGrid map = screen.getMap();
        int column = posX >> 20;
        int row = posY >> 20;
        while ((map.getTileAt(column, row) & 5) == 0) {
            row++;
        }
        return (row << 4) - 1 << 16;
    }
}
