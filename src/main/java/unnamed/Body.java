package unnamed;

/**
 * Anything GameScreen keeps in its 84-slot draw order: the player, enemies, the boss (Actor) and the
 * special objects (Turret). Positions are 16.16 fixed point; the hit box is in pixels, relative to
 * the position.
 */
public abstract class Body {
    /**
     * Shared rectangle (x, y, w, h) that a body fills before registering a hit box.
     */
    static final int[] scratch = new int[4];

    GameScreen screen;
    Animator animator;
    int posX;
    int posY;
    /**
     * 1 left, 2 right; beams also use 4 for down.
     */
    byte facing;
    short kind;
    int state;
    int stateTime;
    /**
     * Behaviour bits read by hasFlag: 1 and 2048 hittable, 4 consumed on touch, 8 drawn above the
     * player, 16 sent to the back, 64 one-shot, 128 lever or panel, 256 beam or door, 512 laser,
     * 1024 zone marker.
     */
    short flagBits;
    /**
     * In play and drawn; setEnabled switches it.
     */
    boolean visible;
    /**
     * Solid: other bodies collide with it. An actor loses it when its death animation ends.
     */
    boolean alive;
    int health;
    int hitOffsetX;
    int hitOffsetY;
    int hitWidth;
    int hitHeight;
    /**
     * Masks of the hit boxes that reach this body (see collidesWith(int)).
     */
    int actMask;
    /**
     * Mask of the hit boxes this body registers.
     */
    byte priority;
    int speedRate;
    /**
     * Half extents around the position, 16.16: GameScreen updates a body while the first pair
     * overlaps the view and paints it while the second does.
     */
    int activeHalfWidth = 0x400000;
    int activeHalfHeight = 0x400000;
    int visibleHalfWidth = 0x400000;
    int visibleHalfHeight = 0x400000;
    /**
     * Bit n set: the body belongs to area n.
     */
    short levelMask;
    /**
     * Spawn parameter: the trigger record a Turret belongs to (a moving beam's pair-table row),
     * -1 for none.
     */
    int cell = -1;
    private int slot = -1;
    private int index;

    protected Body(SpriteCache cache) {
        animator = cache.newSlot();
    }

    public abstract void update(int dt);

    public abstract void paint(ClipPainter g);

    /**
     * Configures the body for a spawn type; the position is set before.
     */
    public abstract void setType(int type);

    public abstract void onHit(int damage, Body source);

    /**
     * True when a hit box registered with mask reaches this body.
     */
    public abstract boolean collidesWith(int mask);

    public abstract boolean isDead();

    public boolean isDying() {
        return false;
    }

    /**
     * Called when GameScreen removes the body from play.
     */
    public void reset() {
        visible = false;
        alive = false;
    }

    /**
     * The enemies (Config), the boss variants 0..2 (Vehicle) and the player (-1) live in
     * GameScreen's sprites, everything else in its effects.
     */
    public static boolean isActor(int type) {
        return type > -6 && type < 16;
    }

    public final void attach(GameScreen screen) {
        this.screen = screen;
    }

    /**
     * Sets the y a Turret reads while setType configures it.
     */
    public final void init(int y, int type) {
        posY = y;
    }

    public final boolean isActive() {
        return visible;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final boolean isHidden() {
        return !visible;
    }

    public final void setEnabled(boolean enabled) {
        visible = enabled;
    }

    public final boolean isSolid() {
        return alive;
    }

    public final boolean hasFlag(int bit) {
        return (flagBits & bit) != 0;
    }

    public final int getType() {
        return kind;
    }

    public final int getStatus() {
        return state;
    }

    public final int getX() {
        return posX;
    }

    public final int getY() {
        return posY;
    }

    public final void setPosX(int x) {
        posX = x;
    }

    public final void setPosY(int y) {
        posY = y;
    }

    /**
     * 16.16 y of the middle of the hit box.
     */
    public final int getCenterY() {
        return posY + (hitOffsetY << 16) + (hitHeight << 15);
    }

    public final byte getFacing() {
        return facing;
    }

    public final void setFacing(byte facing) {
        this.facing = facing;
    }

    public final int getSpeed() {
        return speedRate;
    }

    public final Animator getAnimator() {
        return animator;
    }

    public final int getIndex() {
        return index;
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    public final int getSlot() {
        return slot;
    }

    public final void setSlot(int slot) {
        this.slot = slot;
    }

    public final int getAreaMask() {
        return levelMask;
    }

    public final void setAreaMask(short mask) {
        levelMask = mask;
    }

    public final void setParam(int param) {
        cell = param;
    }

    /**
     * The spawn orientation is a facing: 1 left, 2 right, 4 down.
     */
    public final void setOrientation(int orientation) {
        facing = (byte) orientation;
    }

    public final void setHitbox(int x, int y, int w, int h) {
        hitOffsetX = x;
        hitOffsetY = y;
        hitWidth = w;
        hitHeight = h;
    }

    public final int getHitOffsetX() {
        return hitOffsetX;
    }

    public final int getHitOffsetY() {
        return hitOffsetY;
    }

    public final int getHitWidth() {
        return hitWidth;
    }

    public final int getHitHeight() {
        return hitHeight;
    }

    /**
     * Pixel rectangle against the hit box, edges included.
     */
    public final boolean intersects(int x, int y, int w, int h) {
        int left = (posX >> 16) + hitOffsetX;
        int top = (posY >> 16) + hitOffsetY;
        return left <= x + w && left + hitWidth >= x && top <= y + h && top + hitHeight >= y;
    }

    public final boolean collidesWith(Body other) {
        return intersects((other.posX >> 16) + other.hitOffsetX, (other.posY >> 16) + other.hitOffsetY, other.hitWidth, other.hitHeight);
    }

    public final boolean isOnScreen() {
        return screen.isOnScreen(this);
    }
}
