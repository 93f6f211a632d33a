package unnamed;

/**
 * Enemy: every actor spawn type but the three boss variants. Outside the stealth level it walks up
 * to the player and strikes through GameScreen's hit boxes; on the stealth level it stands watch
 * and raises the alarm while the player is in sight. Hits hurt it, and once its reserve is gone it
 * is knocked down, removed and counted as a kill.
 * States: 1 idle, 2 watching, 8 walk, 0x1000 attack, 0x2000 hurt, 0x4000 knocked down, 0x8000 down.
 */
public final class Config extends Actor {

    /**
     * Enemies in play. The camera-focus triggers (Turret kinds 48..50) act only while some remain.
     */
    static int enemyCount;

    /**
     * Animation groups: idle, watching, walk, attack (hit box on its middle frames), hurt, knocked
     * down, down.
     */
    private static final short[] frames = {57, 63, 58, 59, 60, 61, 62};

    /**
     * Read by PlayerActor when it stomps a kind -2 enemy; no enemy sets it.
     */
    boolean pace;
    private int variant;
    private boolean struck;

    public Config(SpriteCache cache) {
        super(cache);
    }

    /**
     * Spawn types 3..15 map to the kinds -2..-5 that PlayerActor and GameScreen tell apart, four
     * types to a variant. The facing comes from the spawn orientation.
     */
    public final void setType(int type) {
        kind = (short) (-2 - (type - 3) % 4);
        variant = (type - 3) / 4;
        visible = true;
        alive = true;
        actMask = 1;
        priority = 2;
        maxReserve = 600;
        reserve = maxReserve;
        boundLeft = -12 << 16;
        boundTop = -48 << 16;
        boundWidth = 24 << 16;
        boundHeight = 48 << 16;
        setHitbox(-12, -48, 24, 48);
        posY = computeHomeY();
        enemyCount++;
        setEncounter(1, -1);
    }

    public final void update(int dt) {
        animator.tick(dt);
        PlayerActor player = screen.getPlayer();
        int dx = player.getX() - posX;
        int distance = Math.abs(dx);
        // The player is a target while solid, shown and within 24 px of this enemy's height.
        boolean target = player.isSolid() && player.isVisible() && Math.abs(player.getY() - posY) < 0x180000;
        boolean ahead = facing == 1 ? dx <= 0 : dx >= 0;
        switch (state) {
            case 1:
                if (screen.isStealthLevel()) {
                    if (target && ahead && distance < 0x600000) {
                        screen.addWatcher();
                        setEncounter(2, -1);
                    }
                } else if (target && distance < 0x800000 && stateTime >= 600) {
                    facing = dx < 0 ? (byte) 1 : (byte) 2;
                    setEncounter(distance < 0x240000 ? 0x1000 : 8, -1);
                }
                break;
            case 2:
                if (!target || !ahead || distance >= 0x600000) {
                    setEncounter(1, -1);
                }
                break;
            case 8:
                if (!target || !ahead || distance >= 0x800000) {
                    setEncounter(1, -1);
                } else if (distance < 0x240000) {
                    setEncounter(0x1000, -1);
                } else if ((screen.getMap().getTileAt((posX >> 16) + (facing == 1 ? -12 : 12) >> 4, (posY >> 20) + 1) & 5) != 0) {
                    // Walks at 1/16 px per ms while there is floor ahead.
                    moveX(facing == 1 ? -4096 * dt : 4096 * dt);
                }
                break;
            case 0x1000:
                if (!animator.playing) {
                    setEncounter(1, -1);
                } else if (!struck && animator.advance(Body.scratch)) {
                    // One blow per attack, on the first frame that carries a box.
                    struck = true;
                    int[] box = Body.scratch;
                    box[0] += posX >> 16;
                    box[1] += posY >> 16;
                    player.setImpulse(0x80000);
                    screen.addHitBox(box, priority, 400, this);
                }
                break;
            case 0x2000:
                if (!animator.playing) {
                    setEncounter(1, -1);
                }
                break;
            case 0x4000:
                if (!animator.playing) {
                    setEncounter(0x8000, -1);
                }
                break;
            case 0x8000:
                if (stateTime >= 1000) {
                    if (reserve > 0) {
                        setEncounter(1, -1);
                    } else {
                        screen.addKill();
                        screen.removeSprite(this);
                        return;
                    }
                }
                break;
            default:
                break;
        }
        stateTime += dt;
    }

    public final void onHit(int damage, Body source) {
        onHit(damage, source, 0);
    }

    /**
     * blow 1 (a stomp) knocks the enemy down even when reserve is left; it gets up again.
     */
    public final void onHit(int damage, Body source, int blow) {
        if (isEscaping()) {
            return;
        }
        reserve -= damage;
        if (reserve <= 0 || blow == 1) {
            if (reserve < 0) {
                reserve = 0;
            }
            setEncounter(0x4000, -1);
        } else {
            setEncounter(0x2000, -1);
            // A hurt enemy can be grabbed.
            PlayerActor.pendingTargetId = getSlot();
        }
    }

    /**
     * Switches to an action and plays its animation. arg is the boss-style action argument; an enemy
     * has one animation per action, so it is not read. Leaving the watch counts a detection.
     */
    public final void setEncounter(int action, int arg) {
        if (state == 2 && action != 2) {
            screen.addDetection(true);
        }
        if (state == 0x2000 && PlayerActor.pendingTargetId == getSlot()) {
            PlayerActor.pendingTargetId = -129;
        }
        int index;
        switch (action) {
            case 2:
                index = 1;
                break;
            case 8:
                index = 2;
                break;
            case 0x1000:
                index = 3;
                break;
            case 0x2000:
                index = 4;
                break;
            case 0x4000:
                index = 5;
                break;
            case 0x8000:
                index = 6;
                break;
            default:
                index = 0;
                break;
        }
        boolean loop = action == 1 || action == 2 || action == 8 || action == 0x8000;
        animator.play(frames[index], true, loop, facing == 1 ? SpriteCache.flipMask : SpriteCache.defaultFlags);
        state = action;
        stateTime = 0;
        struck = false;
    }

    /**
     * Back to idle (PlayerActor's counter interrupts the enemy this way).
     */
    public final void resetState() {
        setEncounter(1, -1);
    }

    /**
     * Knocked down or lying: out of the fight.
     */
    public final boolean isEscaping() {
        return (state & 0xC000) != 0;
    }

    public final int getVariant() {
        return variant;
    }

    /**
     * Outlines the zone a watching enemy sees the player in.
     */
    public final void paintOverlay(ClipPainter g) {
        if (visible && state == 2) {
            int x = screen.getOffsetX() + (posX >> 16);
            int y = screen.getOffsetY() + (posY >> 16);
            g.setColor(0xFF0000);
            g.drawRect(facing == 1 ? x - 96 : x, y - 48, 96, 48);
        }
    }

    public final void reset() {
        enemyCount--;
        super.reset();
    }
}
