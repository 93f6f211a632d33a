/*
 * Runs the player character as a one-bit state machine over 16.16 fixed-point positions and
 * 16-pixel tiles. updateInputFlags turns key bits into movement flags and starts attacks and
 * guards directly. The flags are: bit 1 toward facing 1 (negative x), bit 2 toward facing 2, bit 8
 * jump or climb, and bit 4 crouch or drop. update then ticks the animator and timers and
 * dispatches on state, where most cases read and clear those flags. setAction is the usual way to
 * change state, while playStateAnimation and startAttack set the attack and hit states directly.
 * Airborne movement runs through applyGravity, moveVertical, tryGrabLedge and tryLedgeClimb, and
 * onHit takes damage from reserve and picks a push and reaction by hitter type.
 */
package unnamed;

/**
 * Player character actor: walking, jumping, ledge and ladder climbing,
 * attacks, counter attacks and hit reactions, driven by a bit-flag state machine.
 */
public final class PlayerActor extends Actor implements FrameTable {

    /**
     * update stores the slot of the actor found by the counter scan here, and the counter strike
     * in updateInputFlags hits that slot; -129 is the same value written to pendingTargetId when
     * no target is held.
     */
    private int targetActorId = -129;  // Actor chosen as the counter-attack target

    /**
     * Maps the local animation numbers passed to playAnimation onto animator ids. setType fills it
     * from FrameTable.ids, so setType has to run before any animation is played.
     */
    private short[] seqTable;

    // Position tracking
    private int fallOrigin;      // Y position when the jump or fall began
    /**
     * Read only by isVerticalLocked: a fall (state 64) still counts as locked while posY is above
     * this take-off y, since y grows downward.
     */
    private int jumpStartY;      // Y position at the start of a jump

    // Jump physics
    private int jumpSpeed;   // Initial vertical speed of a jump (negative = upward)
    /**
     * Acceleration per dt unit squared. With jumpSpeed -20480 the upward speed jumpSpeed+gravity*t
     * turns positive after t = 20480/64 = 320, which is when applyGravity switches from rising
     * (32) to falling (64).
     */
    private int gravity;     // Downward acceleration per tick

    // State machine / mode
    private byte mode;                // Current attack mode while in state 4096
    /**
     * Set when the jump prep (0x10000) starts or while it plays, and read when it ends: 0 launches
     * with -dashSpeed, 1 with +dashSpeed, 2 straight up. It is reset to 2 after each launch.
     */
    private byte turnMode;            // Dash direction: 0=left, 1=right, 2=none

    /**
     * Values 13 and 14 are the crouched reactions and make isCrouching true.
     */
    private byte pendingAnim;         // Hit reaction animation (11..14)

    // Timers
    private int counterTimer;    // Time since the last counter attack
    /**
     * Advances only in phase 2. setPhase zeroes it, so the hit phase lasts until 1000 units of dt
     * have passed and then update returns to phase 0.
     */
    private int stateTimer;    // Time spent in the current phase
    /**
     * Grows by dt only while reserve is positive and the screen's player is below full health.
     * Every 800 units it triggers one refill step and restarts from 0.
     */
    private int recoverTimer;  // Time until the next reserve refill step

    // Combat state
    private int actionTimer;  // Time since the last hit reaction started
    /**
     * Set by startAttack from the damage: under 400 gives 300, 400 to 800 gives 500, more gives
     * 800. The hit state 0x2000 ends once actionTimer reaches it.
     */
    private int actionLimit;  // Duration of the current hit reaction
    /**
     * Zeroed when a guard (0x800) or the counter pose (0x40000000) starts. updateInputFlags allows
     * a new guard only after 800 units.
     */
    private int guardTimer;      // Time since the last guard
    /**
     * Zeroed by playStateAnimation at each attack start. updateInputFlags reads it to decide
     * between a fresh combo (600 or more) and a chained one (200 to 599); presses under 200 are
     * dropped.
     */
    private int attackTimer;   // Time since the last attack started
    /**
     * Counts update ticks in standing and crouched states with no input. After 256 such ticks it
     * wraps to 0 and the idle variant (action 2 or 512) plays; setAction(1) restarts the count.
     */
    private int frameCounter;  // Idle counter, wraps at 256

    /**
     * Added to posY each tick in state 0x20000. Holding bit 4 raises it by 65536 up to 393216 (6
     * px per tick); releasing lowers it by 65536 to no less than 196608 (3 px).
     */
    private int poleSpeed;      // Vertical speed while sliding down a pole
    /**
     * Push distance in 16.16 handed to applyDashImpulse, signed by the hitter's facing or type.
     * Some onHit branches use it without setting it first, so they push by the last stored value
     * or by what setImpulse stored.
     */
    private int impulse;         // Push-back distance applied on hit
    /**
     * Animation frame at which the last climb step moved the actor, so state 0x8000000 moves once
     * per frame change rather than once per tick. A new climb sets it to 0 or 4 to match the
     * starting half.
     */
    private int ladderFrame = 0;    // Ladder frame of the last climb step
    /**
     * Mode of the last attack started by playStateAnimation. updateIdleState reads it to pick the
     * next combo step: 0 leads to 1, 1 to 4, and 4 to 3.
     */
    private int prevMode;
    /**
     * Column of the tile the actor hangs from or climbs. The snap states move the actor onto this
     * column's left pixel (col*16), right pixel (col*16+15) or centre (col*16+8) when snapPending
     * is set.
     */
    private int tileX = -1;        // Tile column used to snap to ledges and ladders
    /**
     * Row paired with tileX. Snaps put posY at pixel tileY*16-1, one pixel above the row: tileY 10
     * gives y 159.
     */
    private int tileY = -1;        // Tile row used to snap to ledges and ladders

    // Movement limits
    private int limitLeft;
    /**
     * With limitLeft, checked by isBeyondLimit only while limitEnabled is true. clearLimits turns
     * the check off without clearing the stored values.
     */
    private int limitRight;

    /**
     * Recomputed by update every tick unless it is 2. getAlertLevel returns it and isJustHit tests
     * for 2.
     */
    private byte phase;  // 0=normal, 1=low health, 2=hit

    /**
     * 8704 + (8704>>3) = 8704 + 1088 = 9792 after setType. It is computed only there, so a later
     * change to walkSpeed does not alter it.
     */
    private int dashSpeed;       // Horizontal jump speed (walkSpeed + walkSpeed>>3)
    /**
     * Scale for ground movement: walk start-up and crawl start move (walkSpeed*dt)>>2 per tick,
     * walking and crawling move walkSpeed*dt. The walking and crawling actions reset it to 8704,
     * and only a corner landing raises it to 17408.
     */
    private int walkSpeed;
    /**
     * Set by setAction when entering a ledge, rope, bar or ladder hold. The first tick of that
     * state consumes it to place the actor exactly on the stored tile.
     */
    private boolean snapPending = false;  // True while a snap to the stored tile is pending
    /**
     * Selects which half of animation 18 a climb uses: frames 0 to 3 while false, 4 and up while
     * true. The climb step flips it each time the frame leaves its half or the animation ends.
     */
    private boolean onLadder = false;
    /**
     * Queued attack press. When the current attack animation stops, updateIdleState chains the
     * next combo step instead of ending; endAction clears it.
     */
    private boolean deferredAction = false;
    /**
     * Latched by update once Game.getTierLevel() reaches 3 and cleared only by setType. It unlocks
     * the fourth combo step, mode 3.
     */
    private boolean tier3Unlocked;
    /**
     * Latched at tier level 1. It enables the counter offer at the end of update.
     */
    private boolean tier1Unlocked;
    /**
     * Latched at tier level 2. It enables the mode 8 strike on pendingTargetId in
     * updateInputFlags.
     */
    private boolean tier2Unlocked;
    /**
     * Set by setRecovering. The next update then starts the attack for the current mode through
     * playStateAnimation and skips the state switch and timer advance for that tick.
     */
    private boolean resetRequested = false;
    /**
     * Frame that last registered a hit box during an attack. playStateAnimation resets it to -1,
     * so each frame of an attack adds at most one hit box.
     */
    public int lastFrame;
    /**
     * Frame that last applied a lunge step during an attack, reset with lastFrame, so each lunge
     * frame moves the actor only once.
     */
    private int lastTriggerFrame;
    /**
     * Grows by 5 for each guarded hit from type -20 or -21 on the faced side. Nothing in this
     * class lowers it; getEnergy caps the reported value at maxEnergy.
     */
    private int energy = 0;
    /**
     * Horizontal speed per dt unit, applied by applyGravity while in the air. Most setAction cases
     * zero it, but the jump and fall actions keep it so a running launch carries into the arc.
     */
    public int slideSpeed;               // Horizontal speed
    private int maxEnergy = 100;
    /**
     * Set when letting go of a rope at least 3 tiles above the floor below. Landing (0x40000),
     * each rope tick and clearHeavyDrop reset it.
     */
    private boolean heavyDrop = false;
    public boolean limitEnabled = false;   // True when the movement limits are active

    /**
     * Static, so every PlayerActor shares one value. This class only reads it and resets it to
     * -129, after a mode 8 strike or when isTargetInRange finds the target dead, hidden or not
     * solid.
     */
    public static int pendingTargetId = -129;

    /**
     * Only clears the input flags. setType has to run before update, because it fills seqTable and
     * every speed, bound and timer.
     */
    public PlayerActor(SpriteCache cache) {
        super(cache);
        super.flags = 0;
    }

    /**
     * Restores all per-life values and a 32 by 51 px box hanging up from the feet, fills reserve
     * to 6000 and enters standing through setAction(1). respawn reuses it with the current kind.
     */
    public final void setType(int typeId) {
        attackTimer = 0;
        actionTimer = 0;
        guardTimer = 0;
        counterTimer = 0;
        frameCounter = 0;
        slideSpeed = 0;

        // activeHalfWidth is twice activeHalfHeight.
        activeHalfWidth = 1677721600;
        activeHalfHeight = 838860800;

        prevMode = 0;
        energy = 0;
        limitEnabled = false;
        heavyDrop = false;
        tier3Unlocked = false;
        tier1Unlocked = false;
        tier2Unlocked = false;
        super.flags = 0;

        pendingAnim = -1;
        turnMode = 2;
        actMask = 14;
        priority = 1;
        speedRate = 1;
        maxReserve = 6000;

        walkSpeed = 8704;
        dashSpeed = walkSpeed + (walkSpeed >> 3);
        // Negative because y grows downward. With gravity 64 the arc peaks after 320 units at
        // -20480*320 + 64*320*320/2 = -3276800, i.e. 50 px above fallOrigin.
        jumpSpeed = -20480;

        gravity = 64;
        velX = 0;
        velY = 0;
        accelX = 32;
        accelY = 5;
        // Bounds are 16.16 offsets from posX and posY: 16 px left to 16 px right, and 51 px up to
        // the feet. posY is therefore the bottom of the box while standing.
        boundLeft = -1048576;
        boundTop = -3342336;
        boundWidth = 2097152;
        boundHeight = 3342336;
        // Pixel copies of the bounds used as the hit box. setAction and setRecovering refresh only
        // the vertical pair when the posture changes.
        hitOffsetX = boundLeft >> 16;
        hitOffsetY = boundTop >> 16;
        hitWidth = boundWidth >> 16;
        hitHeight = boundHeight >> 16;

        seqTable = FrameTable.ids;
        stateTimer = 0;
        recoverTimer = 0;
        setPhase((byte) 0);
        this.kind = (short) typeId;
        visible = true;
        alive = true;

        // Reserve is the life pool handled here: onHit subtracts damage from it, and update forces
        // the knock-out state 0x4000 once it reaches 0.
        reserve = maxReserve;

        setAction(1);
    }

    /**
     * Per-tick driver, with dt the elapsed time. The animator ticks first so the playing flag
     * reflects this tick. The state switch then acts on the input flags. Edge checks, the counter
     * offer and reserve handling run afterwards and can override the state chosen in the switch.
     */
    public final void update(int dt) {
        Animator animator = this.animator;
        // After tick, animator.playing is read into animDone below. In most one-shot states a
        // false value means the animation has finished.
        animator.tick(dt);
        // Outside phase 2 the phase follows health each tick: below a quarter of max health gives
        // 1, else 0. With max 100 the limit is 25*100/100 = 25, so 24 gives phase 1.
        if (phase == 2) {
            stateTimer += dt;
            if (stateTimer >= 1000) {
                setPhase((byte) 0);
            }
        } else if (getHealth() < 25 * getMaxHealth() / 100) {
            setPhase((byte) 1);
        } else {
            setPhase((byte) 0);
        }

        // These only ever set the tier flags, so reaching a tier level unlocks it until the next
        // setType.
        if (Game.getTierLevel() >= 1) tier1Unlocked = true;
        if (Game.getTierLevel() >= 2) tier2Unlocked = true;
        if (Game.getTierLevel() >= 3) tier3Unlocked = true;

        // Holds animator.playing, so despite its name it is true while the animation still runs
        // and false after a one-shot has ended.
        boolean animDone = animator.playing;

        // A pending attack start from setRecovering takes this whole tick: the timers are not
        // advanced and the state switch does not run.
        if (resetRequested) {
            playStateAnimation();
            resetRequested = false;
        } else {
            actionTimer += dt;
            guardTimer += dt;
            counterTimer += dt;
            attackTimer += dt;
            // Timers stop at 0x7FFF (32767), past every threshold they are compared with.
            actionTimer = Math.min(actionTimer, 0x7FFF);
            guardTimer = Math.min(guardTimer, 0x7FFF);
            counterTimer = Math.min(counterTimer, 0x7FFF);
            attackTimer = Math.min(attackTimer, 0x7FFF);
            // Exactly one state bit is set at a time. Each case reads the flag bits it cares about
            // and clears the ones it handles, so one key press acts once.
            switch (super.state) {
                // Standing. A direction matching the facing starts the walk start-up (4) only when
                // the box moved 4 px that way is free. The opposite direction only turns. With bit
                // 8 also set, the jump prep wins and turnMode records the direction pressed.
                case 0x1:
                    if ((super.flags & 0x1) != 0) {
                        if (facing == 1) {
                            if ((flags & 0x8) != 0) {
                                setAction(0x10000);
                                flags &= ~8;
                                turnMode = 0;
                            } else if (isPathBlocked(-4)) {
                                setAction(4);
                            }
                        } else {
                            facing = 1;
                            if ((flags & 0x8) != 0) {
                                setAction(0x10000);
                                flags &= ~8;
                                turnMode = 0;
                            } else {
                                setAction(1);
                            }
                        }
                        flags &= ~1;
                    } else if ((flags & 0x2) != 0) {
                        if (facing == 2) {
                            if ((flags & 0x8) != 0) {
                                setAction(0x10000);
                                flags &= ~8;
                                turnMode = 1;
                            } else if (isPathBlocked(4)) {
                                setAction(4);
                            }
                        } else {
                            facing = 2;
                            if ((flags & 0x8) != 0) {
                                setAction(0x10000);
                                flags &= ~8;
                                turnMode = 1;
                            } else {
                                setAction(1);
                            }
                        }
                        flags &= ~2;
                    } else if ((flags & 0x8) != 0) {
                        setAction(0x10000);
                        flags &= ~8;
                        turnMode = 2;
                    } else if ((flags & 0x4) != 0) {
                        setAction(0x80);
                        flags &= ~4;
                    } else {
                        // With no input, 256 ticks pass before frameCounter wraps to 0 and the
                        // one-shot fidget (2) plays.
                        frameCounter = (frameCounter + 1) & 0xFF;
                        if (frameCounter == 0) {
                            setAction(2);
                        }
                    }
                    break;
                // Idle fidget. It takes input exactly like standing and returns to standing when
                // the one-shot ends.
                case 0x2:
                    if ((super.flags & 0x1) != 0) {
                        if (facing == 1) {
                            if ((flags & 0x8) != 0) {
                                setAction(0x10000);
                                flags &= ~8;
                                turnMode = 0;
                            } else if (isPathBlocked(-4)) {
                                setAction(4);
                            }
                        } else {
                            facing = 1;
                            if ((flags & 0x8) != 0) {
                                setAction(0x10000);
                                flags &= ~8;
                                turnMode = 0;
                            } else {
                                setAction(1);
                            }
                        }
                        flags &= ~1;
                    } else if ((flags & 0x2) != 0) {
                        if (facing == 2) {
                            if ((flags & 0x8) != 0) {
                                setAction(0x10000);
                                flags &= ~8;
                                turnMode = 1;
                            } else if (isPathBlocked(4)) {
                                setAction(4);
                            }
                        } else {
                            facing = 2;
                            if ((flags & 0x8) != 0) {
                                setAction(0x10000);
                                flags &= ~8;
                                turnMode = 1;
                            } else {
                                setAction(1);
                            }
                        }
                        flags &= ~2;
                    } else if ((flags & 0x8) != 0) {
                        setAction(0x10000);
                        flags &= ~8;
                        turnMode = 2;
                    } else if ((flags & 0x4) != 0) {
                        setAction(0x80);
                        flags &= ~4;
                    } else {
                        // animator.playing doubles as "animation still running". When it turns
                        // false the looped one-shot has ended and the actor returns to standing.
                        if (!animDone) {
                            setAction(1);
                        }
                    }
                    break;
                // Walk start-up. It moves a quarter step per tick: at dt 16, (8704*16)>>2 = 34816,
                // about 0.53 px. Pressing on past frame 1 switches to full walking, bit 8 with a
                // direction starts a running jump at dashSpeed, and the opposite direction turns
                // and stands.
                case 0x4:
                    if (facing == 1) {
                        moveX(-((walkSpeed * dt) >> 2));
                    } else {
                        moveX((walkSpeed * dt) >> 2);
                    }
                    if ((flags & 0x1) != 0) {
                        if (facing == 1) {
                            if ((flags & 0x8) != 0) {
                                setAction(0x20);
                                slideSpeed = -dashSpeed;
                                flags &= ~8;
                            } else if (animator.frame > 1) {
                                setAction(8);
                            }
                        } else {
                            facing = 1;
                            setAction(1);
                        }
                        flags &= ~1;
                    } else if ((flags & 0x2) != 0) {
                        if (facing == 2) {
                            if ((flags & 0x8) != 0) {
                                setAction(0x20);
                                slideSpeed = dashSpeed;
                                flags &= ~8;
                            } else if (animator.frame > 1) {
                                setAction(8);
                            }
                        } else {
                            facing = 2;
                            setAction(1);
                        }
                        flags &= ~2;
                    } else if ((flags & 0x8) != 0) {
                        setAction(0x20);
                        flags &= ~8;
                    } else if ((flags & 0x4) != 0) {
                        setAction(0x80);
                        flags &= ~4;
                    } else {
                        if (!animDone) {
                            setAction(1);
                        }
                    }
                    break;
                // Walking moves walkSpeed*dt per tick, e.g. 139264 (about 2.1 px) at dt 16, only
                // when the box moved by 139264>>16 = 2 px is free. The direction bit is not
                // cleared here, but the end of update zeroes flags in state 8, so each tick of
                // walking needs the bit set again.
                case 0x8:
                    if ((super.flags & 0x1) != 0) {
                        if (facing == 1) {
                            if ((flags & 0x8) != 0) {
                                setAction(0x20);
                                slideSpeed = -dashSpeed;
                                flags &= ~8;
                            } else if (isPathBlocked(-walkSpeed * dt >> 16)) {
                                moveX(-walkSpeed * dt);
                            } else {
                                setAction(1);
                            }
                        } else {
                            facing = 1;
                            setAction(1);
                        }
                    } else if ((flags & 0x2) != 0) {
                        if (facing == 2) {
                            if ((flags & 0x8) != 0) {
                                setAction(0x20);
                                slideSpeed = dashSpeed;
                                flags &= ~8;
                            } else if (isPathBlocked(walkSpeed * dt >> 16)) {
                                moveX(walkSpeed * dt);
                            } else {
                                setAction(1);
                            }
                        } else {
                            facing = 2;
                            setAction(1);
                        }
                    } else if ((flags & 0x8) != 0) {
                        setAction(0x20);
                        flags &= ~8;
                    } else if ((flags & 0x4) != 0) {
                        setAction(0x80);
                        flags &= ~4;
                    } else {
                        setAction(0x10);
                    }
                    break;
                // Walk stop. When its one-shot ends, the actor stands.
                case 0x10:
                    if (!animDone) {
                        setAction(1);
                    }
                    break;
                // Rising and falling are computed in applyGravity, which also tries ledges, ropes,
                // bars, ladders and poles on the way.
                case 0x20:
                    applyGravity(dt);
                    break;
                case 0x40:
                    applyGravity(dt);
                    break;
                // Crouching down. When its one-shot ends the actor is crouched (256), and any
                // input gathered meanwhile is discarded.
                case 0x80:
                    if (!animDone) {
                        setAction(256);
                        flags = 0;
                    }
                    break;
                // Crouched. A direction matching the facing crawls (0x10000000) when 4 px ahead is
                // free, and the other direction turns. Bit 8 alone stands up (0x400), and bit 4
                // tries to drop through the floor.
                case 0x100:
                    if ((super.flags & 0x1) != 0) {
                        if (facing == 1) {
                            if ((flags & 0x8) != 0) {
                                setAction(65536);
                                flags &= ~8;
                                turnMode = 0;
                            }
                            // setAction(65536) returns without changing state when the head strip
                            // is blocked, so the crawl check tests state again before acting.
                            if (state == 256 && isPathBlocked(-4)) {
                                setAction(268435456);
                            }
                        } else {
                            facing = 1;
                            setAction(256);
                        }
                        flags &= ~1;
                    } else if ((flags & 0x2) != 0) {
                        if (facing == 2) {
                            if ((flags & 0x8) != 0) {
                                setAction(65536);
                                flags &= ~8;
                                turnMode = 1;
                            }
                            if (state == 256 && isPathBlocked(4)) {
                                setAction(268435456);
                            }
                        } else {
                            facing = 2;
                            setAction(256);
                        }
                        flags &= ~2;
                    } else if ((flags & 0x8) != 0) {
                        setAction(1024);
                        flags &= ~8;
                    } else if ((flags & 0x4) != 0) {
                        // Drop through a platform when no solid tile is beside it
                        TileGrid tiles = screen.getMap();
                        int tx = posX >> 20;
                        int ty = posY >> 20;
                        int below = ty + 1;
                        // A drop needs bit 0x10 on the tile under the feet, and none of the three
                        // tiles below (columns tx-1 to tx+1) may have bit 1; the loop stops at the
                        // first solid one. posY then moves down 16<<17 = 2097152, i.e. 32 px,
                        // before the fall starts.
                        boolean canDrop = (tiles.getTileAt(tx, below) & 0x10) != 0;
                        for (int i = -1; canDrop && i < 2; i++) {
                            canDrop = (tiles.getTileAt(tx + i, below) & 1) == 0;
                        }
                        if (canDrop) {
                            slideSpeed = 0;
                            posY += 16 << 17;
                            setAction(64);
                        }
                        flags &= ~4;
                    }
                    // Only when still crouched after the input checks: 256 quiet ticks play the
                    // crouched idle variant (512).
                    if (state == 256) {
                        frameCounter = (frameCounter + 1) & 0xFF;
                        if (frameCounter == 0) {
                            setAction(512);
                        }
                    }
                    break;
                // Crouched idle. It takes the same directions as crouched, with bit 8 standing up,
                // and returns to crouched when the one-shot ends.
                case 0x200:
                    if ((super.flags & 0x1) != 0) {
                        if (facing == 1) {
                            if ((flags & 0x8) != 0) {
                                setAction(0x400);
                                flags &= ~8;
                            }
                            if (state == 512 && isPathBlocked(-4)) {
                                setAction(268435456);
                            }
                        } else {
                            facing = 1;
                            setAction(256);
                        }
                        flags &= ~1;
                    } else if ((flags & 0x2) != 0) {
                        if (facing == 2) {
                            if ((flags & 0x8) != 0) {
                                setAction(0x400);
                                flags &= ~8;
                            }
                            if (state == 512 && isPathBlocked(4)) {
                                setAction(268435456);
                            }
                        } else {
                            facing = 2;
                            setAction(256);
                        }
                        flags &= ~2;
                    } else if ((flags & 0x8) != 0) {
                        setAction(0x400);
                        flags &= ~8;
                    }
                    if (state == 512 && !animDone) {
                        setAction(256);
                    }
                    break;
                // Standing up. When the one-shot ends the actor stands and all pending input is
                // dropped.
                case 0x400:
                    if (!animDone) {
                        setAction(1);
                        flags = 0;
                    }
                    break;
                // Guard. A direction matching the facing leaves into the walk start-up (4) without
                // a free-path check, and the other direction turns and stands. Bit 8 starts a jump
                // prep, and bit 4 crouches.
                case 0x800:
                    if ((super.flags & 0x1) != 0) {
                        if (facing == 1) {
                            if ((flags & 0x8) != 0) {
                                setAction(65536);
                                flags &= ~8;
                                turnMode = 0;
                            } else {
                                setAction(4);
                            }
                        } else {
                            facing = 1;
                            if ((flags & 0x8) != 0) {
                                setAction(65536);
                                flags &= ~8;
                                turnMode = 0;
                            } else {
                                setAction(1);
                            }
                        }
                        flags &= ~1;
                    } else if ((flags & 0x2) != 0) {
                        if (facing == 2) {
                            if ((flags & 0x8) != 0) {
                                setAction(65536);
                                flags &= ~8;
                                turnMode = 1;
                            } else {
                                setAction(4);
                            }
                        } else {
                            facing = 2;
                            if ((flags & 0x8) != 0) {
                                setAction(65536);
                                flags &= ~8;
                                turnMode = 1;
                            } else {
                                setAction(1);
                            }
                        }
                        flags &= ~2;
                    } else if ((flags & 0x8) != 0) {
                        setAction(65536);
                        flags &= ~8;
                        turnMode = 2;
                    } else if ((flags & 0x4) != 0) {
                        setAction(0x80);
                        flags &= ~4;
                    }
                    break;
                // Attack in progress. Each tick while the animation plays, it may register a hit
                // box and apply the lunge for the current mode.
                case 0x1000: {
                    Animator anim = this.animator;
                    // Here playing is true while the attack animation is still playing. Once it
                    // stops, updateIdleState chains or ends the combo.
                    if (anim.playing) {
                        // Body.scratch is a shared buffer. advance fills it with the frame's hit
                        // point, which is then shifted by the actor's pixel position and
                        // registered once per frame. The strength registered comes from
                        // getActionDuration.
                        int[] point = Body.scratch;
                        if (anim.advance(point) && lastFrame != this.animator.frame) {
                            lastFrame = this.animator.frame;
                            point[0] += posX >> 16;
                            point[1] += posY >> 16;
                            screen.addHitBox(point, priority, getActionDuration(), this);
                        }
                        // Lunge per mode, toward the facing: modes 0 and 1 step 131072 (2 px) on
                        // frame 1, mode 3 steps 1048576 (16 px) on frame 1, and mode 4 steps
                        // 262144 (4 px) on frames 2 and 6.
                        switch (mode) {
                            case 0:
                                if (this.animator.frame == 1 && lastTriggerFrame != this.animator.frame) {
                                    lastTriggerFrame = this.animator.frame;
                                    moveX(facing == 2 ? 131072 : -131072);
                                }
                                break;
                            case 1:
                                if (this.animator.frame == 1 && lastTriggerFrame != this.animator.frame) {
                                    lastTriggerFrame = this.animator.frame;
                                    moveX(facing == 2 ? 131072 : -131072);
                                }
                                break;
                            case 3:
                                if (this.animator.frame == 1 && lastTriggerFrame != this.animator.frame) {
                                    lastTriggerFrame = this.animator.frame;
                                    moveX(facing == 2 ? 1048576 : -1048576);
                                }
                                break;
                            case 4:
                                if (anim.advance(point)) {
                                    if (lastTriggerFrame != this.animator.frame) {
                                        lastTriggerFrame = this.animator.frame;
                                        if (this.animator.frame == 2 || this.animator.frame == 6) {
                                            moveX(facing == 2 ? 262144 : -262144);
                                        }
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    updateIdleState();
                    break;
                }
                // Hit reaction. It lasts until actionTimer reaches actionLimit, then returns to
                // standing, or to crouched for the crouched reactions 13 and 14.
                case 0x2000:
                    if (actionTimer >= actionLimit) {
                        if (pendingAnim != 13 && pendingAnim != 14) {
                            setAction(1);
                        } else {
                            setAction(256);
                        }
                        pendingAnim = -1;
                    }
                    break;
                // Knock-out. While the animation plays, the actor is pushed down 131072 (2 px) per
                // tick; when it ends, the final stage 0x8000 begins.
                case 0x4000:
                    if (!animDone) {
                        setAction(0x8000);
                        break;
                    }
                    moveVertical(131072);
                    break;
                case 0x8000:
                    if (!animDone) {
                        // After the final frame, alive=false marks the actor as finished;
                        // hasLost reports this.
                        alive = false;
                    }
                    break;
                // Jump prep. A direction pressed during it still changes turnMode. When the
                // one-shot ends the jump starts with slideSpeed chosen from turnMode, and turnMode
                // goes back to 2.
                case 0x10000:
                    if ((super.flags & 0x1) != 0) {
                        turnMode = 0;
                    } else if ((flags & 0x2) != 0) {
                        turnMode = 1;
                    }
                    if (!animDone) {
                        setAction(0x20);
                        if (turnMode == 0) {
                            slideSpeed = -dashSpeed;
                        } else if (turnMode == 1) {
                            slideSpeed = dashSpeed;
                        } else {
                            slideSpeed = 0;
                        }
                        turnMode = 2;
                    }
                    break;
                // Pole slide. Bit 4 speeds it up; without it the first frame is held and the speed
                // eases down. tryLedgeClimb drops the actor once the feet leave the pole tiles.
                case 0x20000:
                    if ((super.flags & 0x4) != 0) {
                        poleSpeed += 65536;
                        if (poleSpeed > 393216) {
                            poleSpeed = 393216;
                        }
                        flags &= ~4;
                    } else {
                        this.animator.setFrame(0);
                        poleSpeed -= 65536;
                        if (poleSpeed < 196608) {
                            poleSpeed = 196608;
                        }
                    }
                    setPosY(posY + poleSpeed);
                    tryLedgeClimb();
                    break;
                // Landing. With zero reserve it goes straight to the knock-out. When the landing
                // ends, bit 8 jumps again at dashSpeed in the held direction (straight up with
                // none); otherwise the actor stands and the input is dropped.
                case 0x40000:
                    heavyDrop = false;
                    if (reserve == 0) {
                        setAction(16384);
                        break;
                    }
                    if (!animDone) {
                        if ((flags & 0x8) != 0) {
                            setAction(32);
                            if ((flags & 0x1) != 0) {
                                slideSpeed = -dashSpeed;
                            } else if ((flags & 0x2) != 0) {
                                slideSpeed = dashSpeed;
                            } else {
                                slideSpeed = 0;
                            }
                            turnMode = 2;
                            break;
                        }
                        setAction(1);
                        flags = 0;
                    }
                    break;
                // Ledge hang. The first tick snaps to the stored tile corner: facing 2 takes the
                // tile's left pixel and facing 1 its right pixel, with the feet one pixel above
                // the row. For example, tileX 5 and tileY 10 facing 2 give x 80 px and y 159 px.
                case 0x80000:
                    if (snapPending) {
                        snapPending = false;
                        if (facing == 2) {
                            setPosX(tileX << 4 << 16);
                            setPosY((tileY << 4) - 1 << 16);
                            break;
                        }
                        setPosX((tileX << 4) + 15 << 16);
                        setPosY((tileY << 4) - 1 << 16);
                        break;
                    }
                    // Once the grab animation ends, it is restarted and held from frame 1 so the
                    // hang pose stays.
                    if (!animDone) {
                        this.animator.setFrame(1);
                        this.animator.playing = true;
                    }
                    // Bit 8, or the direction toward the wall, climbs when isLedgeAhead finds
                    // room. The opposite direction lets go: the actor moves half a box width away
                    // and 3342336 (51 px) down, then falls away at dashSpeed. Bit 4 lets go the
                    // same way.
                    if ((flags & 0x8) != 0) {
                        if (isLedgeAhead()) {
                            setAction(0x100000);
                        }
                        flags &= ~8;
                        break;
                    }
                    if ((flags & 0x1) != 0) {
                        if (facing == 2) {
                            slideSpeed = -dashSpeed;
                            setPosX(posX - (boundWidth >> 1));
                            setPosY(posY + 3342336);
                            facing = 1;
                            setAction(64);
                        } else if (isLedgeAhead()) {
                            setAction(0x100000);
                        }
                        flags &= ~1;
                        break;
                    }
                    if ((flags & 0x2) != 0) {
                        if (facing == 1) {
                            slideSpeed = dashSpeed;
                            setPosX(posX + (boundWidth >> 1));
                            setPosY(posY + 3342336);
                            facing = 2;
                            setAction(64);
                        } else if (isLedgeAhead()) {
                            setAction(0x100000);
                        }
                        flags &= ~2;
                        break;
                    }
                    if ((flags & 0x4) != 0) {
                        if (facing == 1) {
                            slideSpeed = dashSpeed;
                            setPosX(posX + (boundWidth >> 1));
                            facing = 2;
                        } else {
                            setPosX(posX - (boundWidth >> 1));
                            facing = 1;
                            slideSpeed = -dashSpeed;
                        }
                        setPosY(posY + 3342336);
                        setAction(64);
                        flags &= ~4;
                    }
                    break;
                // Climb-up. When it ends the actor is placed 1310720 (20 px) forward onto the
                // ledge, stands, and drops all input.
                case 0x100000:
                    if (!animDone) {
                        if (facing == 2) {
                            setPosX(posX + 1310720);
                        } else {
                            setPosX(posX - 1310720);
                        }
                        setAction(1);
                        flags = 0;
                    }
                    break;
                // Turn at an edge, entered when walking off an edge. When it ends the facing flips
                // and the hang starts. snapPending is cleared because the edge code already placed
                // the actor.
                case 0x200000:
                    if (!animDone) {
                        if (facing == 2) {
                            facing = 1;
                        } else {
                            facing = 2;
                        }
                        setAction(0x80000);
                        snapPending = false;
                        this.animator.setFrame(1);
                        flags = 0;
                    }
                    break;
                // Rope hang, entered from tryGrabLedge on bit-0x10 tiles. It snaps to the tile
                // centre (col*16+8). Either direction lets go, moving half a box width that way
                // and 51 px down, and falls at dashSpeed; bit 4 lets go straight down.
                case 0x400000:
                    heavyDrop = false;
                    if (snapPending) {
                        snapPending = false;
                        posX = (tileX << 4) + 8 << 16;
                        posY = (tileY << 4) - 1 << 16;
                        break;
                    }
                    if (!animDone) {
                        this.animator.setFrame(1);
                        this.animator.playing = true;
                    }
                    if ((flags & 0x1) != 0) {
                        if (facing == 2) {
                            slideSpeed = -dashSpeed;
                            setPosX(posX - (boundWidth >> 1));
                            setPosY(posY + 3342336);
                            facing = 1;
                            setAction(64);
                        } else {
                            slideSpeed = -dashSpeed;
                            setPosX(posX - (boundWidth >> 1));
                            setPosY(posY + 3342336);
                            setAction(64);
                        }
                        flags &= ~1;
                        break;
                    }
                    if ((flags & 0x2) != 0) {
                        if (facing == 1) {
                            slideSpeed = dashSpeed;
                            setPosX(posX + (boundWidth >> 1));
                            setPosY(posY + 3342336);
                            facing = 2;
                            setAction(64);
                        } else {
                            slideSpeed = dashSpeed;
                            setPosX(posX + (boundWidth >> 1));
                            setPosY(posY + 3342336);
                            setAction(64);
                        }
                        flags &= ~2;
                        break;
                    }
                    if ((flags & 0x4) != 0) {
                        slideSpeed = 0;
                        setPosY(posY + 3342336);
                        setAction(64);
                        flags &= ~4;
                        // Drops from a rope more than 3 tiles above the floor below set heavyDrop,
                        // which callers read through isHeavyDrop.
                        if (computeHomeY() - posY >> 20 >= 3) {
                            heavyDrop = true;
                        }
                    }
                    break;
                // Bar hang. It behaves like the rope, except that bit 8 starts pulling up
                // (0x1000000) and letting go never sets heavyDrop.
                case 0x800000:
                    if (snapPending) {
                        snapPending = false;
                        posX = (tileX << 4) + 8 << 16;
                        posY = (tileY << 4) - 1 << 16;
                        break;
                    }
                    if (!animDone) {
                        this.animator.setFrame(1);
                        this.animator.playing = true;
                    }
                    if ((flags & 0x8) != 0) {
                        setAction(0x1000000);
                        flags &= ~8;
                        break;
                    }
                    if ((flags & 0x1) != 0) {
                        if (facing == 2) {
                            slideSpeed = -dashSpeed;
                            setPosX(posX - (boundWidth >> 1));
                            setPosY(posY + 3342336);
                            facing = 1;
                            setAction(64);
                        } else {
                            slideSpeed = -dashSpeed;
                            setPosX(posX - (boundWidth >> 1));
                            setPosY(posY + 3342336);
                            setAction(64);
                        }
                        flags &= ~1;
                        break;
                    }
                    if ((flags & 0x2) != 0) {
                        if (facing == 1) {
                            slideSpeed = dashSpeed;
                            setPosX(posX + (boundWidth >> 1));
                            setPosY(posY + 3342336);
                            facing = 2;
                            setAction(64);
                        } else {
                            slideSpeed = dashSpeed;
                            setPosX(posX + (boundWidth >> 1));
                            setPosY(posY + 3342336);
                            setAction(64);
                        }
                        flags &= ~2;
                        break;
                    }
                    if ((flags & 0x4) != 0) {
                        slideSpeed = 0;
                        setPosY(posY + 3342336);
                        setAction(64);
                        flags &= ~4;
                    }
                    break;
                // Pulling up. Bit 4 reverses into lowering with the frame mirrored as
                // length-frame-1, so a 6-frame animation at frame 2 resumes at frame 3 and the
                // motion stays continuous.
                case 0x1000000:
                    if ((super.flags & 0x4) != 0) {
                        slideSpeed = 0;
                        setAction(0x2000000);
                        this.animator.setFrame(this.animator.length() - this.animator.frame - 1);
                        flags &= ~4;
                        break;
                    }
                    // At the end of the pull-up with bit 8 set, the actor climbs onto the bar if
                    // the four rows above stay inside the area's top row and none has bits 1 or 4.
                    // It is then moved up 16 px and plays the climb-up.
                    if ((flags & 0x8) != 0 && !animDone) {
                        // Climb up only when the rows above are free
                        TileGrid tiles = screen.getMap();
                        // GameScreen.getArea() indexes rows of 10 values in tiles.areas. The
                        // second value of a row, shifted right 4, is used here as the topmost row
                        // allowed.
                        int index = GameScreen.getArea();
                        short[] attrs = tiles.areas;
                        int tx = posX >> 20;
                        int ty = posY >> 20;
                        int topRow = attrs[index * 10 + 1] >> 4;
                        boolean clear = true;
                        for (int i = 1; clear && i <= 4; i++) {
                            int row = ty - i;
                            clear = row >= topRow && (tiles.getTileAt(tx, row) & 5) == 0;
                        }
                        if (clear) {
                            setPosY(posY - (16 << 16));
                            setAction(0x100000);
                        }
                    }
                    break;
                // Lowering from the bar. Bit 8 reverses into the pull-up with the mirrored frame;
                // otherwise, when lowering ends, the bar hang resumes at frame 1.
                case 0x2000000:
                    if ((super.flags & 0x8) != 0) {
                        slideSpeed = 0;
                        setAction(0x1000000);
                        this.animator.setFrame(this.animator.length() - this.animator.frame - 1);
                        flags &= ~8;
                    }
                    if (!animDone) {
                        setAction(0x800000);
                        this.animator.setFrame(1);
                        snapPending = false;
                    }
                    break;
                // Ladder hold. The snap uses the ledge x rule, and y is the row's top pixel minus
                // one plus boundHeight. With the standing 51 px box this puts the head, not the
                // feet, just above the row.
                case 0x4000000:
                    if (snapPending) {
                        snapPending = false;
                        if (facing == 2) {
                            setPosX(tileX << 4 << 16);
                            setPosY(((tileY << 4) - 1 << 16) + boundHeight);
                        } else {
                            setPosX((tileX << 4) + 15 << 16);
                            setPosY(((tileY << 4) - 1 << 16) + boundHeight);
                        }
                    }
                    // Bit 8 starts a climb step when the tile 327680 (5 px) above the box top has
                    // ladder bit 2 or is 0. A direction away from the wall, or bit 4, lets go
                    // sideways and falls.
                    if ((flags & 0x8) != 0) {
                        TileGrid tiles = screen.getMap();
                        int tx = posX >> 20;
                        int ty = posY + boundTop - 327680 >> 20;
                        if ((tiles.getTileAt(tx, ty) & 2) != 0 || tiles.getTileAt(tx, ty) == 0) {
                            setAction(0x8000000);
                            ladderFrame = onLadder ? 4 : 0;
                            flags &= ~8;
                        }
                    } else if ((flags & 0x1) != 0) {
                        if (facing == 2) {
                            slideSpeed = -dashSpeed;
                            setPosX(posX - (boundWidth >> 1));
                            facing = 1;
                            setAction(64);
                        }
                        flags &= ~1;
                    } else if ((flags & 0x2) != 0) {
                        if (facing == 1) {
                            slideSpeed = dashSpeed;
                            setPosX(posX + (boundWidth >> 1));
                            facing = 2;
                            setAction(64);
                        }
                        flags &= ~2;
                    } else if ((flags & 0x4) != 0) {
                        if (facing == 1) {
                            slideSpeed = dashSpeed;
                            setPosX(posX + (boundWidth >> 1));
                            facing = 2;
                        } else {
                            setPosX(posX - (boundWidth >> 1));
                            facing = 1;
                            slideSpeed = -dashSpeed;
                        }
                        setAction(64);
                        flags &= ~4;
                    }
                    // Everything not consumed above is dropped, so a ladder hold never carries
                    // input into the next tick.
                    flags = 0;
                    break;
                // Climb step. While it plays, each new frame moves up 5 px if the tile above the
                // head still has bit 2; a tile with neither bit 1 nor 4 places the actor on top
                // and climbs up. When the frame leaves the half chosen by onLadder, or the
                // animation ends, onLadder flips and the hold resumes.
                case 0x8000000:
                    if (animDone) {
                        TileGrid tiles = screen.getMap();
                        int index = GameScreen.getArea();
                        int topRow = tiles.areas[index * 10 + 1] >> 4;
                        if (posY + boundTop - 327680 >> 20 >= topRow) {
                            short frame = this.animator.frame;
                            if (frame <= 3 && !onLadder || frame > 3 && onLadder) {
                                if (frame != ladderFrame) {
                                    int tx = posX >> 20;
                                    int ty = posY + boundTop - 327680 >> 20;
                                    if ((tiles.getTileAt(tx, ty) & 2) != 0) {
                                        posY -= 327680;
                                        ladderFrame = frame;
                                        break;
                                    }
                                    if ((tiles.getTileAt(tx, ty) & 5) == 0) {
                                        setPosY((ty << 4) + 15 << 16);
                                        setAction(0x100000);
                                    }
                                }
                                break;
                            }
                            onLadder = true;
                            setAction(0x4000000);
                            snapPending = false;
                            flags = 0;
                        }
                        break;
                    }
                    onLadder = false;
                    setAction(0x4000000);
                    snapPending = false;
                    flags = 0;
                    break;
                // Crawl start, the crouched counterpart of the walk start-up: a quarter step per
                // tick, then crawling (0x20000000) when pressing on past frame 1.
                case 0x10000000:
                    if (facing == 1) {
                        moveX(-((walkSpeed * dt) >> 2));
                    } else {
                        moveX((walkSpeed * dt) >> 2);
                    }
                    if ((flags & 0x1) != 0) {
                        if (facing == 1) {
                            if ((flags & 0x8) != 0) {
                                setAction(1024);
                                flags &= ~9;
                            }
                            if (state == 268435456 && this.animator.frame > 1) {
                                setAction(536870912);
                            }
                        } else {
                            facing = 1;
                            setAction(256);
                        }
                        flags &= ~1;
                    } else if ((flags & 0x2) != 0) {
                        if (facing == 2) {
                            if ((flags & 0x8) != 0) {
                                setAction(1024);
                                flags &= ~8;
                            }
                            if (state == 268435456 && this.animator.frame > 1) {
                                setAction(536870912);
                            }
                        } else {
                            facing = 2;
                            setAction(256);
                        }
                        flags &= ~2;
                    } else if ((flags & 0x8) != 0) {
                        setAction(1024);
                        flags &= ~8;
                    }
                    if (state == 268435456 && !animDone) {
                        setAction(256);
                    }
                    break;
                // Crawling. When the one-shot ends the actor returns to crouched. While it plays
                // it advances walkSpeed*dt toward the facing if 4 px ahead is free, and otherwise
                // crouches. The opposite direction turns and crouches.
                case 0x20000000:
                    if (!animDone) {
                        setAction(256);
                        flags = 0;
                        break;
                    }
                    if (facing == 1) {
                        if ((flags & 0x2) != 0) {
                            facing = 2;
                            setAction(256);
                            flags = 0;
                        } else if ((flags & 0x8) != 0) {
                            setAction(1024);
                            flags &= ~8;
                        }
                        if (state == 536870912) {
                            if (isPathBlocked(-4)) {
                                moveX(-walkSpeed * dt);
                                break;
                            }
                            setAction(256);
                        }
                        break;
                    }
                    if ((flags & 0x1) != 0) {
                        facing = 1;
                        setAction(256);
                        flags = 0;
                    } else if ((flags & 0x8) != 0) {
                        setAction(1024);
                        flags &= ~8;
                    }
                    if (state == 536870912) {
                        if (isPathBlocked(4)) {
                            moveX(walkSpeed * dt);
                            break;
                        }
                        setAction(256);
                    }
                    break;
                // Counter pose, entered from the counter offer below. It returns to standing when
                // its animation ends unless an attack key has turned it into the mode 7 strike
                // first.
                case 0x40000000:
                    if (!animDone) {
                        setAction(1);
                    }
                    break;
                default:
                    break;
            }
        }
        // Mask 0x3000210F covers standing, fidget, walk start-up, walking, crouched, the hit
        // reaction, crawl start and crawling. The tile checks below run for these grounded states.
        if ((state & 0x3000210F) != 0) {
            TileGrid tiles = screen.getMap();
            if (facing == 2) {
                // When isBlockedVertical is false for the box moved 16 px ahead and 1 px down, the
                // box edge is aligned to that column and the feet to the row under them. For
                // example, a left edge at 100 px facing 2 gives column (100+16)>>4 = 7, so the
                // edge moves to 112 px.
                if (!tiles.isBlockedVertical((posX + boundLeft >> 16) + 0x10, (posY + boundTop >> 16) + 1, boundWidth >> 16, boundHeight >> 16)) {
                    int col = (posX + boundLeft >> 16) + 0x10 >> 4;
                    int row = 1 + (posY + boundTop + boundHeight >> 20);
                    setPosX((col << 4 << 16) - boundLeft);
                    setPosY((row << 4) - 1 << 16);
                }
            } else if (facing == 1
                    && !tiles.isBlockedVertical((posX + boundLeft >> 16) - 0x10, (posY + boundTop >> 16) + 1, boundWidth >> 16, boundHeight >> 16)) {
                int col = (posX + boundLeft + boundWidth >> 16) - 0x10 >> 4;
                int row = 1 + (posY + boundTop + boundHeight >> 20);
                setPosX(((col << 4) + 15 << 16) - (boundLeft + boundWidth));
                setPosY((row << 4) - 1 << 16);
            }
            // Crouched postures count as grounded here, so the fall test below leaves them hanging
            // at an edge instead of falling when the drop is deeper than 4 tiles.
            boolean crouched = state == 256 || state == 512 || state == 268435456 || state == 536870912;
            // A false result for the box moved 1 px down at its own position either starts a fall
            // 1 px lower, or hangs the actor from the edge it stands on.
            if (!tiles.isBlockedVertical(posX + boundLeft >> 16, (posY + boundTop >> 16) + 1, boundWidth >> 16, boundHeight >> 16)) {
                // && binds tighter than ||. A drop of at most 4 tiles to the floor below
                // always falls, whatever the state. Any other case falls only when not walking,
                // not crouched, and not grounded.
                if (state != 4 && !crouched && !isGrounded() && !isStartingOrStopping() || computeHomeY() - posY >> 20 <= 4) {
                    posY += 65536;
                    setAction(64);
                } else {
                    // Walked off an edge: hang from it
                    tileY = 1 + (posY + boundTop + boundHeight >> 20);
                    // The hang uses the column under the box's trailing edge: the left edge when
                    // facing 2, the right edge when facing 1. The turn animation (0x200000) plays
                    // first, and its end flips the facing.
                    tileX = facing == 2 ? posX + boundLeft >> 20 : posX + boundLeft + boundWidth >> 20;
                    if (facing == 2) {
                        setPosX(tileX << 4 << 16);
                        setPosY((tileY << 4) - 1 << 16);
                    } else {
                        setPosX((tileX << 4) + 15 << 16);
                        setPosY((tileY << 4) - 1 << 16);
                    }
                    flags = 0;
                    setAction(2097152);
                }
            }
        }
        // A counter is offered at most every 4 s, when tier 1 is unlocked and the actor is
        // grounded. Only types -2..-5 qualify, and types -2 and -3 only once damaged.
        if (tier1Unlocked && counterTimer >= 4000 && (isGrounded() || isStartingOrStopping())) {
            Actor[] actors = screen.getSprites();
            boolean shouldCharge = false;
            for (int i5 = 0; i5 < actors.length; i5++) {
                Actor h1 = actors[i5];
                if ((h1.getType() == -2 || h1.getType() == -3 || h1.getType() == -4 || h1.getType() == -5)
                        && !((Config) h1).isEscaping()
                        && h1 != this && h1.isActive() && !h1.isDead() && !h1.isHidden() && h1.isSolid()
                        && (h1.getType() != -2 && h1.getType() != -3 || h1.getHealth() != h1.getMaxHealth())) {
                    int dx = h1.getX() - posX;
                    // The other actor must be within 16 px vertically, face the actor from in
                    // front, and be closer than 2490368 (38 px). The first match is used and the
                    // scan stops.
                    if (Math.abs(h1.getY() - posY) >> 16 < 16
                            && (facing == 2 && h1.getFacing() == 1 && dx > 0 || facing == 1 && h1.getFacing() == 2 && dx < 0)
                            && Math.abs(dx) < 2490368) {
                        targetActorId = h1.getSlot();
                        shouldCharge = true;
                        break;
                    }
                }
            }
            // Entering the counter pose zeroes counterTimer, so the next offer waits another 4000
            // units. The chosen actor also gets resetState.
            if (shouldCharge) {
                counterTimer = 0;
                setAction(1073741824);
                ((Config) screen.getSprite(targetActorId)).resetState();
            }
        }
        // Mask 0x20002008 is walking, the hit reaction and crawling. Input is dropped at the end
        // of each tick in these states, so it has to be set again every tick.
        if ((state & 0x20002008) != 0) {
            flags = 0;
        }
        // Zero reserve forces the knock-out unless the actor is in a pole, ledge, climb-up, turn,
        // rope or bar state (mask 0xFA0000); once it leaves those states, the next tick starts the
        // knock-out.
        if (state != 16384 && state != 32768) {
            if (reserve <= 0) {
                if ((state & 0xFA0000) == 0) {
                    setAction(16384);
                }
            } else if (screen.getPlayer().getHealth() < screen.getPlayer().getMaxHealth()) {
                recoverTimer += dt;
                if (recoverTimer >= 800) {
                    reserve += 100 + Game.nextRandom() * 20;
                    recoverTimer = 0;
                    // Once that health is full, reserve takes its value and the health warning and
                    // phase are reset.
                    if (screen.getPlayer().getHealth() >= screen.getPlayer().getMaxHealth()) {
                        reserve = screen.getPlayer().getMaxHealth();
                        screen.setHealthWarning((byte) 1);
                        setPhase((byte) 0);
                    }
                }
            }
        }
        // Counts dt since the last setAction and feeds the jump arc in applyGravity; setAction
        // sets it back to 0.
        stateTime += dt;
    }

    // True when the box moved by dx pixels is free
    private boolean isPathBlocked(int dx) {
        // isBlockedArea with mode 1 tests the box shifted by dx pixels. A free area returns true,
        // which callers use as "may move".
        if (!screen.getMap().isBlockedArea((posX + boundLeft >> 16) + dx, posY + boundTop >> 16, boundWidth >> 16, boundHeight >> 16, 1)) {
            return true;
        }
        // Callers pass 4 or -4 to probe one step ahead, or the pixel part of the coming walk step.
        return false;
    }

    // True when the outline of the box one step ahead touches no solid tile
    private boolean isLedgeAhead() {
        // Probes the box 1310720 (20 px) ahead and one box height higher, where the actor would
        // stand after climbing. The outline is walked in 8 px steps: top edge, right side, bottom
        // edge, left side. Any tile with bit 1 fails the probe.
        int startY = posY;
        int targetX;
        if (facing == 2) {
            targetX = posX + 1310720;
        } else {
            targetX = posX - 1310720;
        }
        TileGrid tiles = screen.getMap();
        int x = targetX + boundLeft >> 16;
        int y = startY + boundTop - boundHeight >> 16;
        int w = boundWidth >> 16;
        int h = boundHeight >> 16;
        int right = x + w;
        int bottom = y + h;
        for (int i6 = x; i6 < right; i6 += 8) {
            if ((tiles.getTileAt(i6 >> 4, y >> 4) & 1) != 0) {
                return false;
            }
        }
        for (int i6 = y; i6 < bottom; i6 += 8) {
            if ((tiles.getTileAt(right >> 4, i6 >> 4) & 1) != 0) {
                return false;
            }
        }
        for (int i6 = right; i6 > x; i6 -= 8) {
            if ((tiles.getTileAt(i6 >> 4, bottom >> 4) & 1) != 0) {
                return false;
            }
        }
        for (int i6 = bottom; i6 > y; i6 -= 8) {
            if ((tiles.getTileAt(x >> 4, i6 >> 4) & 1) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs only from the jump (0x20) and fall (0x40) cases. A ledge, rope, bar or ladder grab, or
     * a pole grab, ends the tick at once.
     */
    private void applyGravity(int dt) {
        if ((state & 0x60) != 0) {
            if (tryGrabLedge()) {
                return;
            }
            if (tryLedgeClimb()) {
                return;
            }
        }
        // With no horizontal speed yet, a direction press starts drifting at dashSpeed. If it
        // turns the actor, the jump or fall animation restarts mirrored at the same frame, clamped
        // to its last frame.
        if (slideSpeed == 0) {
            if ((super.flags & 0x1) != 0) {
                Animator anim = animator;
                if (facing != 1) {
                    setFacing((byte) 1);
                    short ctr = anim.frame;
                    playAnimation(state == 32 ? 6 : 7, false, false, SpriteCache.flipMask);
                    int maxFrame = anim.length() - 1;
                    anim.setFrame(maxFrame < ctr ? maxFrame : (int) ctr);
                }
                if (slideSpeed == 0) {
                    slideSpeed = -dashSpeed;
                }
                flags &= ~1;
                flags &= ~8;
            } else if ((flags & 0x2) != 0) {
                Animator anim = animator;
                if (facing != 2) {
                    setFacing((byte) 2);
                    short ctr = anim.frame;
                    playAnimation(state == 32 ? 6 : 7, false, false, SpriteCache.defaultFlags);
                    int maxFrame = anim.length() - 1;
                    anim.setFrame(maxFrame < ctr ? maxFrame : (int) ctr);
                }
                if (slideSpeed == 0) {
                    slideSpeed = dashSpeed;
                }
                flags &= ~2;
                flags &= ~8;
            }
        }
        if (slideSpeed != 0) {
            moveX(slideSpeed * dt);
        }

        boolean reachedPeak = false;
        int riseOffset = 0;
        // y is recomputed from stateTime each tick, not accumulated: fallOrigin + jumpSpeed*t +
        // gravity*t*t/2 while rising, and without the jump term while falling. At t = 100 of a
        // fall, 64*10000/2 = 320000, about 4.9 px below fallOrigin.
        int fallOffset = gravity * stateTime * stateTime >> 1;
        if (state == 32) {
            int speed = jumpSpeed;
            // Once the vertical speed turns positive, the actor is placed exactly at the apex and
            // setAction(64) restarts the arc there with stateTime 0. With the setType values,
            // peakTicks is 320 and the apex is 50 px above fallOrigin.
            if (speed + gravity * stateTime > 0) {
                // Move to the top of the jump arc and start falling
                int peakTicks = -speed / gravity;
                moveVertical(fallOrigin + speed * peakTicks + (gravity * peakTicks * peakTicks >> 1) - posY);
                reachedPeak = true;
                setAction(64);
            } else {
                riseOffset = speed * stateTime;
            }
        }
        if (!reachedPeak) {
            int startY = posY;
            int dy = fallOrigin + riseOffset + fallOffset - posY;
            int savedElapsed = stateTime;
            moveVertical(dy);
            // If that step landed (0x40000), the middle half of the box, 8 px in from each side,
            // is checked again. A false result there means only a corner touches the floor.
            if (state == 262144) {
                TileGrid tiles = screen.getMap();
                int moveAmt = boundWidth >> 2;
                if (!tiles.isBlockedVertical(posX + boundLeft + moveAmt >> 16, (posY + boundTop >> 16) + 1,
                        boundWidth - (moveAmt << 1) >> 16, boundHeight >> 16)) {
                    // Landed on a corner: slide off towards the free side
                    boolean blockedLeft = (tiles.getTileAt(posX + boundLeft >> 20, (posY + boundTop + boundHeight >> 16) + 1 >> 4) & 5) != 0;
                    boolean blockedRight = (tiles.getTileAt(posX + boundLeft + boundWidth >> 20, (posY + boundTop + boundHeight >> 16) + 1 >> 4) & 5) != 0;
                    // If exactly one bottom corner is over a tile with bit 1 or 4, the actor
                    // shifts boundWidth>>2 (8 px) toward the other side when that shifted box
                    // tests false. The fall then restarts from the y before landing, so it drops
                    // past the corner.
                    if (blockedLeft ^ blockedRight) {
                        if (blockedLeft) {
                            if (!tiles.isBlockedVertical(posX + boundLeft + moveAmt >> 16, (posY + boundTop >> 16) + 1, boundWidth >> 16, boundHeight >> 16)) {
                                posX += moveAmt;
                            }
                        } else if (!tiles.isBlockedVertical(posX + boundLeft - moveAmt >> 16, (posY + boundTop >> 16) + 1, boundWidth >> 16, boundHeight >> 16)) {
                            posX -= moveAmt;
                        }
                        posY = startY;
                        stateTime = savedElapsed;
                        setAction(64);
                        moveVertical(dy);
                    }
                } else if ((tiles.getTileAt((posX >> 16) + (facing == 2 ? -8 : 8) >> 4, (posY >> 20) + 1) & 5) == 0) {
                    setAction(4);
                    walkSpeed = 17408;
                }
            }
        }
        // While falling, touching an actor of type -2 to -5 sets a type -2's reserve to 0, starts
        // its encounter 16384 with 15 and updates the screen's highway flag. Other such types get
        // onHit with 200. Only the first actor touched is handled.
        if (state == 64) {
            Actor[] sprs = screen.getSprites();
            for (int i5 = 0; i5 < sprs.length; i5++) {
                Actor other = sprs[i5];
                if (other != this && collidesWith(other)) {
                    if (other.getType() != -3 && other.getType() != -2 &&
                        other.getType() != -4 && other.getType() != -5) {
                        continue;
                    }
                    if (other.getType() == -2) {
                        other.reserve = 0;
                        ((Config) other).setEncounter(16384, 15);
                        screen.setHighway(screen.isHighway() && ((Config) other).pace);
                        return;
                    }
                    ((Config) other).onHit(200, this, 1);
                    return;
                }
            }
            return;
        }
    }

    /**
     * Runs when an attack animation has stopped. Modes 5, 3 and 7 end the combo. A queued press
     * chains 0 to 1 to 4 to 3, with the last step only at tier 3. A queued press with no next step
     * leaves the state as is, and the next tick ends the combo.
     */
    private void updateIdleState() {
        if (mode == 5 || mode == 3 || mode == 7) {
            endAction();
            return;
        }
        if (deferredAction) {
            deferredAction = false;
            if (prevMode == 0) {
                mode = 1;
                playStateAnimation();
                return;
            }
            if (prevMode == 1) {
                mode = 4;
                playStateAnimation();
                return;
            }
            if (prevMode == 4 && tier3Unlocked) {
                mode = 3;
                playStateAnimation();
                return;
            }
        } else {
            endAction();
        }
    }

    /**
     * Crouched attacks (mode 5) return to crouched, all others to standing. Mode -1 then makes
     * getActionDuration fall back to its default and playStateAnimation skip the animation.
     */
    private void endAction() {
        if (mode == 5) {
            setAction(256);
        } else {
            setAction(1);
        }
        mode = -1;
        deferredAction = false;
    }

    /**
     * Lets callers react to a long rope drop; clearHeavyDrop resets it once handled.
     */
    public final boolean isHeavyDrop() {
        return heavyDrop;
    }

    public final void clearHeavyDrop() {
        heavyDrop = false;
    }

    /**
     * The pixel hit-box width, 32 after setType, since no code here changes the horizontal bounds.
     */
    public final int getBoxWidth() {
        return super.hitWidth;
    }

    /**
     * A downward dy above Actor.maxStep is capped to it. An upward dy larger than maxStep in
     * magnitude runs as two halves, the second only if the first did not change state, so a head
     * bump ends the motion.
     */
    private void moveVertical(int dy) {
        if (dy > Actor.maxStep) {
            dy = Actor.maxStep;
        }
        if (Math.abs(dy) > Actor.maxStep) {
            // >> rounds toward negative infinity, so -5 gives -3 per half and -6 in total.
            int half = dy >> 1;
            int prevState = state;
            moveVerticalStep(half);
            if (prevState == state) {
                moveVerticalStep(half);
            }
            return;
        }
        moveVerticalStep(dy);
    }

    /**
     * Moves by dy in 16.16 and resolves tile contact. Moving down into a blocked area puts the
     * feet on the last pixel above the row they entered: feet reaching 165 px land at 159 px. The
     * landing (0x40000) starts and input is dropped, unless the actor is dead.
     */
    private void moveVerticalStep(int dy) {
        int targetY = posY + dy;
        boolean movingDown = dy > 0;
        int dIndex = GameScreen.getArea();
        TileGrid tiles = screen.getMap();
        // A non-zero second area value refuses upward moves whose computed top is above it,
        // leaving posY unchanged.
        short cameraMinY = tiles.areas[dIndex * 10 + 1];
        if (cameraMinY != 0) {
            int top = targetY - (boundHeight >> 17);
            if (top - cameraMinY < 0 && dy < 0) {
                return;
            }
        }
        int finalY = targetY;
        TileGrid map = screen.getMap();
        if (movingDown) {
            if (map.isBlockedVertical(posX + boundLeft >> 16, targetY + boundTop >> 16, boundWidth >> 16, boundHeight >> 16)) {
                finalY = (targetY + boundTop + boundHeight >> 16 >> 4 << 4) - 1 << 16;
                if (!isDead()) {
                    setAction(0x40000);
                    flags = 0;
                }
            }
        } else if (map.isBlockedHorizontal(posX + boundLeft >> 16, targetY + boundTop >> 16, boundWidth >> 16, 1)) {
            // Moving up into a blocked strip puts the box top at the start of the row below the
            // ceiling tile: a head reaching 100 px ends at 112 px. A fall starts unless the actor
            // is already falling.
            finalY = ((targetY + boundTop >> 16 >> 4 << 4) + 0x10 << 16) + boundHeight;
            if (state != 64) {
                setAction(64);
            }
        }
        // posY always takes the target; finalY replaces it only when there is contact.
        posY = targetY;
        if (finalY != targetY) {
            posY = finalY;
        }
    }

    /**
     * Scans the row three tiles above the feet, from the actor's own column up to two columns
     * ahead, nearest first. The first matching tile decides the grab: a ledge hang, a ladder hold,
     * a bar or a rope. It returns false when no column matches.
     */
    public final boolean tryGrabLedge() {
        // Rows above the floor below. Grabbing a plain ledge needs a height of at least 2
        // tiles.
        int dropRows = (computeHomeY() - posY >> 16) >> 4;
        TileGrid tiles = screen.getMap();
        int baseCol = posX >> 20;
        int baseRow = posY >> 20;
        for (int step = 0; step <= 2; step++) {
            if (facing == 2) {
                int col = baseCol + step;
                int row = baseRow - 3;
                if (step >= 1 && dropRows >= 2 && (tiles.getTileAt(col, row) & 4) != 0
                        && (tiles.getTileAt(col, row) & 0x10) == 0) {
                    if ((tiles.getTileAt(col, row - 1) & 4) == 0) {
                        tileX = col;
                        tileY = row;
                        // Measured from the box corner 16 px ahead and 51 px up to the ledge
                        // corner. For example, at x 90 px with col 7 the corner is at 106 px and
                        // the ledge at 112 px, so dx is 6 px and the actor ends at 109 px. The
                        // snap then finishes at 112 px.
                        int dx = (col << 20) - (posX + 0x100000);
                        int dy = ((row << 4) - 1 << 16) - (posY - 0x330000);
                        // Moves only halfway to the snap point. The snap state completes the
                        // alignment next tick through the snapPending flag.
                        setPosX(posX + 0x100000 + dx / 2);
                        setPosY(posY - 0x330000 + dy / 2);
                        setAction(0x80000);
                        flags = 0;
                        return true;
                    }
                    // Ladder grab: a bit-4 ledge tile that also has ladder bit 2, with the column
                    // behind it lacking bit 1. The actor moves halfway toward the position the
                    // ladder hold snaps to.
                    if ((tiles.getTileAt(col, row) & 2) != 0 && (tiles.getTileAt(col - 1, row) & 1) == 0) {
                        tileX = col;
                        tileY = row;
                        int dx = (col << 20) - posX;
                        int dy = ((row << 4) - 1 << 16) - posY + boundHeight;
                        setPosX(posX + dx / 2);
                        setPosY(posY + dy / 2);
                        setAction(0x4000000);
                        flags = 0;
                        return true;
                    }
                } else if ((tiles.getTileAt(col, row) & 0x10) != 0) {
                    // Bit-0x10 tiles also match at step 0, straight above. tileY is the row below
                    // them, and x targets the tile centre. Step 0 snaps fully and clears
                    // snapPending; steps 1 and 2 move halfway and leave the rest to the snap. Bit
                    // 4 as well picks the bar, else the rope.
                    tileX = col;
                    tileY = row + 1;
                    int dx = ((tileX << 4) + 8 << 16) - (posX + 0x100000);
                    int dy = ((tileY << 4) - 1 << 16) - (posY - 0x330000);
                    if (step == 0) {
                        posX = posX + 0x100000 + dx;
                        posY = posY - 0x330000 + dy;
                        if ((tiles.getTileAt(col, row) & 4) != 0) {
                            setAction(0x800000);
                        } else {
                            setAction(0x400000);
                        }
                        animator.setFrame(1);
                        snapPending = false;
                    } else {
                        posX = posX + 0x100000 + dx / 2;
                        posY = posY - 0x330000 + dy / 2;
                        if ((tiles.getTileAt(col, row) & 4) != 0) {
                            setAction(0x800000);
                        } else {
                            setAction(0x400000);
                        }
                    }
                    flags = 0;
                    return true;
                }
            } else {
                // Mirror of the facing-2 branch: columns count leftward, x targets the tile's
                // right pixel (col*16+15), and the ladder test checks col+1 for bit 1.
                int col = baseCol - step;
                int row = baseRow - 3;
                if (step >= 1 && dropRows >= 2 && (tiles.getTileAt(col, row) & 4) != 0
                        && (tiles.getTileAt(col, row) & 0x10) == 0) {
                    if ((tiles.getTileAt(col, row - 1) & 4) == 0) {
                        tileX = col;
                        tileY = row;
                        int dx = ((col << 4) + 15 << 16) - (posX - 0x100000);
                        int dy = ((row << 4) - 1 << 16) - (posY - 0x330000);
                        setPosX(posX - 0x100000 + dx / 2);
                        setPosY(posY - 0x330000 + dy / 2);
                        setAction(0x80000);
                        flags = 0;
                        return true;
                    }
                    if ((tiles.getTileAt(col, row) & 2) != 0 && (tiles.getTileAt(col + 1, row) & 1) == 0) {
                        tileX = col;
                        tileY = row;
                        int dx = ((col << 4) + 15 << 16) - posX;
                        int dy = ((row << 4) - 1 << 16) - posY + boundHeight;
                        setPosX(posX + dx / 2);
                        setPosY(posY + dy / 2);
                        setAction(0x4000000);
                        flags = 0;
                        return true;
                    }
                } else if ((tiles.getTileAt(col, row) & 0x10) != 0) {
                    tileX = col;
                    tileY = row + 1;
                    int dx = ((tileX << 4) + 8 << 16) - (posX - 0x100000);
                    int dy = ((tileY << 4) - 1 << 16) - (posY - 0x330000);
                    if (step == 0) {
                        posX = posX - 0x100000 + dx;
                        posY = posY - 0x330000 + dy;
                        if ((tiles.getTileAt(col, row) & 4) != 0) {
                            setAction(0x800000);
                        } else {
                            setAction(0x400000);
                        }
                        animator.setFrame(1);
                        snapPending = false;
                    } else {
                        posX = posX - 0x100000 + dx / 2;
                        posY = posY - 0x330000 + dy / 2;
                        if ((tiles.getTileAt(col, row) & 4) != 0) {
                            setAction(0x800000);
                        } else {
                            setAction(0x400000);
                        }
                    }
                    flags = 0;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Grabs a pole: while falling with the feet in a bit-8 tile, it counts bit-8 tiles left then
     * right within the area's column limits. A run of three centres the actor 24 px from the
     * leftmost counted column's left edge: first column 10 gives x 184 px.
     */
    public final boolean tryLedgeClimb() {
        int tx = posX >> 20;
        int ty = posY + boundTop + boundHeight >> 20;
        TileGrid tiles = screen.getMap();
        int dIndex = GameScreen.getArea();
        short[] attrs = tiles.areas;
        int maxCol = attrs[dIndex * 10 + 2] >> 4;
        int minCol = attrs[dIndex * 10] >> 4;
        if (state == 64 && (tiles.getTileAt(tx, ty) & 8) != 0) {
            // A pole needs three tiles in a row
            int count = 1;
            int firstCol = tx;
            for (int col = tx - 1; col >= minCol && count < 3 && (tiles.getTileAt(col, ty) & 8) != 0; count++, col--) {
                firstCol = col;
            }
            for (int col = tx + 1; col <= maxCol && count < 3 && (tiles.getTileAt(col, ty) & 8) != 0; count++, col++) {
            }
            if (count == 3) {
                setPosX((firstCol << 4) + 24 << 16);
                setAction(0x20000);
                return true;
            }
            return false;
        }
        // On the pole, once the feet tile loses bit 8 the actor falls straight down with no
        // horizontal speed.
        if (state == 0x20000 && (tiles.getTileAt(tx, ty) & 8) == 0) {
            slideSpeed = 0;
            setAction(64);
            return true;
        }
        return false;
    }

    /**
     * Tests pendingTargetId like the counter scan, but with a reach of 2621440 (40 px). A dead,
     * hidden or non-solid target resets the id to -129, and any exception during the checks counts
     * as out of range.
     */
    private boolean isTargetInRange() {
        try {
            Body h1 = screen.getSprite(pendingTargetId);
            if (h1.isDead() || h1.isHidden() || !h1.isSolid()) {
                pendingTargetId = -129;
                return false;
            }
            int dx = h1.getX() - posX;
            if (Math.abs(h1.getY() - posY) >> 16 >= 16
                    || (facing != 2 || h1.getFacing() != 1 || dx <= 0) && (facing != 1 || h1.getFacing() != 2 || dx >= 0)
                    || Math.abs(dx) >= 2621440) {
                return false;
            }
            return true;
        } catch (Exception e1) {
            return false;
        }
    }

    /**
     * Maps pressed key bits onto the flags update reads. Nothing is accepted in a car area during
     * a hit reaction, or while the car reports status 32768 or 16384. Attack keys (0x1020) and
     * guard keys (0x400) are handled alone and cleared with Game.clearKeys. The remaining groups
     * combine: direction with jump or crouch.
     */
    public final void updateInputFlags(int changed) {
        if (GameScreen.isCarArea() && state == 0x2000) {
            return;
        }
        if (GameScreen.isCarArea() && (screen.getCar().getStatus() == 32768 || screen.getCar().getStatus() == 16384)) {
            return;
        }
        if ((changed & 0x1020) != 0) {
            // Mask 0x81F is standing, fidget, walk start-up, walking, stop and guard, the states
            // where a standing attack may start.
            boolean needsCommand = (state & 0x81F) != 0;
            // In the counter pose an attack key delivers the counter: the mode 7 attack, an
            // immediate onHit on the stored target, and counterTimer set to 4000 so the next offer
            // can come at once.
            if (state == 0x40000000) {
                mode = 7;
                playStateAnimation();
                screen.getSprite(targetActorId).onHit(getActionDuration(), this);
                counterTimer = 4000;
            }
            // With tier 2 and the pending target in reach, a standing press becomes the mode 8
            // strike on that target, whatever the attack timers say.
            if (tier2Unlocked && isTargetInRange() && !isCrouching() && mode != 3) {
                mode = 8;
                playStateAnimation();
                screen.getSprite(pendingTargetId).onHit(getActionDuration(), this);
                pendingTargetId = -129;
            } else if (state != 4096) {
                if (isCrouching() || needsCommand) {
                    if (attackTimer >= 600) {
                        deferredAction = false;
                        setRecovering(isCrouching());
                    } else if (attackTimer >= 200) {
                        deferredAction = true;
                        setRecovering(isCrouching());
                    }
                }
            } else if (state == 4096 && attackTimer >= 200) {
                // During an attack, a press at least 200 units after it began queues the next
                // combo step for when the animation ends.
                deferredAction = true;
            }
            Game.clearKeys(4128);
            return;
        }
        // A guard key starts a guard only from states in mask 0x1F (standing, fidget, walk
        // start-up, walking, stop), and only 800 units after the previous guard.
        if ((changed & 0x400) != 0) {
            boolean hasMoveFlags = (state & 0x1F) != 0;
            if (hasMoveFlags && state != 2048 && guardTimer >= 800) {
                setAction(2048);
            }
            Game.clearKeys(1024);
            return;
        }
        // Mask 0x3CCE0B3F lists the states that accept a direction. Setting one direction clears
        // the other and the crouch bit, so the last key pressed wins.
        if ((changed & 0x8010) != 0) {
            if ((state & 0x3CCE0B3F) != 0) {
                flags |= 1;
                flags &= ~2;
                flags &= ~4;
            }
            if (state == 0x40000000 && facing == 1) {
                flags &= ~1;
            }
        } else if ((changed & 0x10040) != 0) {
            if ((state & 0x3CCE0B3F) != 0) {
                flags |= 2;
                flags &= ~1;
                flags &= ~4;
            }
            if (state == 0x40000000 && facing == 2) {
                flags &= ~2;
            }
        }
        // The jump key sets bit 8 and clears 4, and the down key does the reverse, each within its
        // own state mask. Keys 2 and 8 set a jump together with direction 1 or 2.
        if ((changed & 0x2004) != 0) {
            if ((state & 0x3FC80B1F) != 0) {
                flags |= 8;
                flags &= ~4;
            }
        } else if ((changed & 0x4100) != 0) {
            if ((state & 0xDCA091F) != 0) {
                flags |= 4;
                flags &= ~8;
            }
        }
        if ((changed & 2) != 0) {
            if ((state & 0x30000B3F) != 0) {
                flags |= 8;
                flags |= 1;
                flags &= ~2;
                flags &= ~4;
                return;
            }
        } else if ((changed & 8) != 0) {
            if ((state & 0x30000B3F) != 0) {
                flags |= 8;
                flags |= 2;
                flags &= ~1;
                flags &= ~4;
            }
        }
    }

    /**
     * Main way to change state. It plays the action's animation, mirrored when facing 1, and
     * resets per-action values. It then stores the state, zeroes stateTime and sizes the box for
     * the posture. Actions 0x400 and 0x10000 return with nothing changed when the 32 px strip at
     * standing head height is blocked, so callers compare state afterwards.
     */
    public final void setAction(int action) {
        int sideCode = (facing == 1) ? SpriteCache.flipMask : SpriteCache.defaultFlags;
        switch (action) {
            case 0x1:
                // playAnimation(index, restart, loop, flip): standing loops without restarting,
                // and it resets the fidget counter.
                playAnimation(0, false, true, sideCode);
                slideSpeed = 0;
                frameCounter = 0;
                break;

            case 0x2:
                playAnimation(1, true, false, sideCode);
                slideSpeed = 0;
                break;

            case 0x4:
                playAnimation(2, true, false, sideCode);
                slideSpeed = 0;
                walkSpeed = 8704;
                break;

            case 0x8:
                playAnimation(3, true, true, sideCode);
                slideSpeed = 0;
                walkSpeed = 8704;
                break;

            case 0x10:
                playAnimation(4, true, false, sideCode);
                slideSpeed = 0;
                break;

            case 0x20:
                playAnimation(6, true, false, sideCode);
                // Both the take-off y for isVerticalLocked and the base of the arc. slideSpeed is
                // kept, so a running launch keeps its speed.
                jumpStartY = posY;
                fallOrigin = posY;
                break;

            case 0x40:
                // A fall starts its arc at the current y and keeps slideSpeed, so leaving a ledge
                // or the apex keeps the drift.
                fallOrigin = posY;
                playAnimation(7, true, false, sideCode);
                break;

            case 0x80:
                playAnimation(19, true, false, sideCode);
                slideSpeed = 0;
                break;

            case 0x100:
                playAnimation(20, false, true, sideCode);
                slideSpeed = 0;
                break;

            case 0x200:
                playAnimation(21, true, false, sideCode);
                slideSpeed = 0;
                break;

            case 0x400: {
                // Checks a 32 px wide, 1 px tall strip 16 px left of posX and 51 px above posY,
                // the standing head height, before allowing the stand-up.
                int i2 = (posX - 0x100000) >> 16;
                int j2 = (posY - 0x330000) >> 16;
                if (!screen.getMap().isBlockedHorizontal(i2, j2, 32, 1)) {
                    playAnimation(19, true, false, sideCode);
                    slideSpeed = 0;
                    frameCounter = 0;
                    break;
                }
                return;
            }

            case 0x800:
                guardTimer = 0;
                playAnimation(34, true, false, sideCode);
                slideSpeed = 0;
                break;

            case 0x4000:
                playAnimation(35, true, false, sideCode);
                slideSpeed = 0;
                break;

            case 0x10000: {
                int i2b = (posX - 0x100000) >> 16;
                int j2b = (posY - 0x330000) >> 16;
                if (!screen.getMap().isBlockedHorizontal(i2b, j2b, 32, 1)) {
                    slideSpeed = 0;
                    playAnimation(5, true, false, sideCode);
                    break;
                }
                return;
            }

            case 0x20000:
                // Sound 22 plays when the pole slide starts.
                Game.getInstance().playSound(22, 1);
                playAnimation(8, true, true, sideCode);
                slideSpeed = 0;
                break;

            case 0x40000:
                playAnimation(9, true, false, sideCode);
                slideSpeed = 0;
                break;

            case 0x80000:
                snapPending = true;
                playAnimation(10, true, false, sideCode);
                slideSpeed = 0;
                break;

            case 0x100000:
                playAnimation(11, true, false, sideCode);
                slideSpeed = 0;
                break;

            case 0x200000:
                playAnimation(12, true, false, sideCode);
                slideSpeed = 0;
                break;

            case 0x400000:
                snapPending = true;
                playAnimation(13, true, false, sideCode);
                slideSpeed = 0;
                break;

            case 0x800000:
                snapPending = true;
                playAnimation(14, true, false, sideCode);
                slideSpeed = 0;
                break;

            case 0x1000000:
                playAnimation(15, true, false, sideCode);
                slideSpeed = 0;
                break;

            case 0x2000000:
                playAnimation(16, true, false, sideCode);
                slideSpeed = 0;
                break;

            case 0x4000000:
                snapPending = true;
                // Freezes animation 18 on frame 4 or 0 depending on onLadder. The climb step
                // (0x8000000) then plays from frame 5 or 1.
                playAnimation(18, false, false, sideCode);
                if (onLadder) {
                    this.animator.setFrame(4);
                } else {
                    this.animator.setFrame(0);
                }
                this.animator.playing = false;
                slideSpeed = 0;
                break;

            case 0x8000000:
                playAnimation(18, false, false, sideCode);
                if (onLadder) {
                    this.animator.setFrame(5);
                } else {
                    this.animator.setFrame(1);
                }
                slideSpeed = 0;
                break;

            case 0x10000000:
                playAnimation(22, true, false, sideCode);
                slideSpeed = 0;
                walkSpeed = 8704;
                break;

            case 0x20000000:
                playAnimation(23, true, false, sideCode);
                slideSpeed = 0;
                walkSpeed = 8704;
                break;

            case 0x40000000:
                guardTimer = 0;
                playAnimation(36, true, false, sideCode);
                slideSpeed = 0;
                break;

            default:
                break;
        }
        // state and stateTime change even for unknown actions, which then keep the current
        // animation.
        super.state = action;
        stateTime = 0;
        if (isCrouching()) {
            // The collision box depends on posture: 32 px tall crouched or in a crouched hit, 65 px
            // down from the hands on ropes and bars, and 51 px standing. Climb-up and rope climbing
            // have zero height.
            boundTop = -0x200000;
            boundHeight = 0x200000;
        } else if (isHanging()) {
            boundTop = 0;
            boundHeight = 4259840;
        } else if ((state & 0x1000000) == 0 && (state & 0x2000000) == 0) {
            boundTop = -0x330000;
            boundHeight = 0x330000;
        } else {
            boundHeight = 0;
        }
        // Keeps the pixel hit box in step with the new vertical bounds; the horizontal bounds stay
        // as setType left them.
        super.hitOffsetY = boundTop >> 16;
        hitHeight = boundHeight >> 16;
    }

    public final void stopMoving() {
        setAction(1);
    }

    /**
     * Translates the local index through seqTable before starting the animator with the restart,
     * loop and mirror flags.
     */
    private final void playAnimation(int animIndex, boolean restart, boolean loop, int flipFlags) {
        animator.play(seqTable[animIndex], restart, loop, flipFlags);
    }

    // Starts the hit reaction; a larger damage keeps it longer
    private void startAttack(int damage) {
        // Starts a hit reaction by setting state 0x2000 directly, so the box and stateTime stay as
        // they were. Damage 500 gives a limit of 500. A guarded type 0 hit passes double damage,
        // so 300 becomes 600 and also gives 500. Animations 30 to 33 match pendingAnim 11 to 14.
        int mirrorFlag = (facing == 1) ? SpriteCache.flipMask : SpriteCache.defaultFlags;
        if (damage < 400) {
            actionLimit = 300;
        } else if (damage <= 800) {
            actionLimit = 500;
        } else {
            actionLimit = 800;
        }
        super.state = 0x2000;
        setPhase((byte) 2);
        if (pendingAnim == 11) {
            actionTimer = 0;
            playAnimation(30, true, false, mirrorFlag);
            slideSpeed = 0;
            return;
        }
        if (pendingAnim == 12) {
            actionTimer = 0;
            playAnimation(31, true, false, mirrorFlag);
            slideSpeed = 0;
            return;
        }
        if (pendingAnim == 13) {
            actionTimer = 0;
            playAnimation(32, true, false, mirrorFlag);
            slideSpeed = 0;
            return;
        }
        if (pendingAnim == 14) {
            actionTimer = 0;
            playAnimation(33, true, false, mirrorFlag);
            slideSpeed = 0;
        }
    }

    /**
     * Queues an attack for the next update. Crouched picks mode 5 with the 32 px box. Standing
     * picks mode 0, or with a queued press chains at once through updateIdleState, and uses the 51
     * px box.
     */
    private void setRecovering(boolean recovering) {
        if (recovering) {
            resetRequested = true;
            mode = 5;
            boundTop = -0x200000;
            boundHeight = 0x200000;
        } else {
            if (deferredAction) {
                updateIdleState();
            } else {
                resetRequested = true;
                mode = 0;
            }
            boundTop = -0x330000;
            boundHeight = 0x330000;
        }
        super.hitOffsetY = boundTop >> 16;
        hitHeight = boundHeight >> 16;
    }

    /**
     * Enters the attack state for the current mode and resets attackTimer and the per-frame hit
     * and lunge guards. Modes 0, 1, 4 and 5 play sound 2, modes 3 and 7 play sound 17, and modes 6
     * and 8 play none. Mode -1 sets only the state and leaves prevMode unchanged.
     */
    private final void playStateAnimation() {
        attackTimer = 0;
        super.state = 0x1000;
        lastFrame = -1;
        lastTriggerFrame = -1;
        int mirrorFlag = (facing == 1) ? SpriteCache.flipMask : SpriteCache.defaultFlags;
        if (mode != -1) {
            if (mode == 5) {
                Game.getInstance().playSound(2, 1);
                attackTimer = 0;
                playAnimation(26, true, false, mirrorFlag);
                slideSpeed = 0;
            } else if (mode == 0) {
                Game.getInstance().playSound(2, 1);
                attackTimer = 0;
                playAnimation(24, true, false, mirrorFlag);
            } else if (mode == 1) {
                Game.getInstance().playSound(2, 1);
                attackTimer = 0;
                playAnimation(25, true, false, mirrorFlag);
                slideSpeed = 0;
            } else if (mode == 3) {
                Game.getInstance().playSound(17, 1);
                attackTimer = 0;
                playAnimation(27, true, false, mirrorFlag);
                slideSpeed = 0;
            } else if (mode == 4) {
                Game.getInstance().playSound(2, 1);
                attackTimer = 0;
                playAnimation(28, true, false, mirrorFlag);
                slideSpeed = 0;
            } else if (mode == 6) {
                attackTimer = 0;
                playAnimation(37, true, false, mirrorFlag);
                slideSpeed = 0;
            } else if (mode == 7) {
                Game.getInstance().playSound(17, 1);
                attackTimer = 0;
                playAnimation(38, true, false, mirrorFlag);
                slideSpeed = 0;
            } else if (mode == 8) {
                attackTimer = 0;
                playAnimation(29, true, false, mirrorFlag);
                slideSpeed = 0;
            }
            prevMode = mode;
        }
    }

    /**
     * Applies a hit of strength action from other. A guard against a hitter outside the bypass
     * types blocks, deflects or breaks depending on the hitter's type. Otherwise reserve drops by
     * action, never below 0, and the reaction depends on hitter type and posture.
     */
    public final void onHit(int action, Body other) {
        int otherTypeId = other.getType();
        // Hitters of types 20, 21, 22, 25 and 28, and with isFlying also 29, 30, 31, -14, -15 and
        // -16, are never stopped by the guard.
        boolean isMetal = otherTypeId == 25 || otherTypeId == 28 || otherTypeId == 20 ||
                otherTypeId == 21 || otherTypeId == 22;
        boolean isFlying = isMetal | (otherTypeId == 31 || otherTypeId == 30 ||
                otherTypeId == 29 || otherTypeId == -15 || otherTypeId == -16 ||
                otherTypeId == -14);
        if (state == 2048 && !isFlying) {
            // Guarding
            if (other.getType() != -3 && other.getType() != -2 && other.getType() != -4 && other.getType() != -5) {
                // Type 0 is blocked, with sound 21, only when its action is 1 and isFacingCar
                // holds. Otherwise the guard breaks: the reaction length uses double the damage,
                // and the push is 0x140000 (20 px) in the hitter's facing direction.
                if (other.getType() == 0) {
                    if (((Vehicle) other).getAction() == 1 && isFacingCar()) {
                        Game.getInstance().playSound(21, 1);
                        return;
                    }
                    if (reserve <= action) {
                        reserve = 0;
                        setAction(16384);
                    } else {
                        reserve -= action;
                    }
                    if (isCrouching()) {
                        pendingAnim = 13;
                    } else {
                        pendingAnim = 11;
                    }
                    impulse = 0x140000;
                    applyDashImpulse(other.facing == 2 ? impulse : -impulse);
                    startAttack(action << 1);
                    Game.getInstance().playSound(0, 1);
                    Game.getInstance().vibrate(100);
                    return;
                }
                // Type 1 is blocked unless its action is 0 or the car is not faced. On action 0
                // the push is 56 px (0x380000) when facing the car, else 66 px, minus the distance
                // between them: facing it 20 px away gives 36 px.
                if (other.getType() == 1) {
                    if (((Vehicle) other).getAction() != 0 && isFacingCar()) {
                        Game.getInstance().playSound(21, 1);
                        return;
                    }
                    if (reserve <= action) {
                        reserve = 0;
                        setAction(16384);
                    } else {
                        reserve -= action;
                    }
                    if (isCrouching()) {
                        pendingAnim = 13;
                    } else {
                        pendingAnim = 11;
                    }
                    if (((Vehicle) other).getAction() == 0) {
                        impulse = (isFacingCar() ? 0x380000 : 0x420000) - Math.abs(other.posX - posX);
                    } else {
                        impulse = 0xF0000;
                    }
                    applyDashImpulse(other.facing == 2 ? impulse : -impulse);
                    startAttack(action);
                    Game.getInstance().playSound(0, 1);
                    Game.getInstance().vibrate(100);
                    return;
                }
                // Type 2 is blocked unless its action is 2 or the car is not faced; a break pushes
                // 20 px in the hitter's facing direction.
                if (other.getType() == 2) {
                    if (((Vehicle) other).getAction() != 2 && isFacingCar()) {
                        Game.getInstance().playSound(21, 1);
                        return;
                    }
                    if (reserve <= action) {
                        reserve = 0;
                        setAction(16384);
                    } else {
                        reserve -= action;
                    }
                    if (isCrouching()) {
                        pendingAnim = 13;
                    } else {
                        pendingAnim = 11;
                    }
                    impulse = 0x140000;
                    applyDashImpulse(other.facing == 2 ? impulse : -impulse);
                    startAttack(action);
                    Game.getInstance().playSound(0, 1);
                    Game.getInstance().vibrate(100);
                    return;
                }
                // Types -22 and -23 always break the guard, pushing 20 px toward negative x for
                // -22 and positive x for -23. Type -17 facing 2 and type -18 facing 1 are blocked
                // silently; otherwise they break the guard with a 10 px push. Other types are
                // ignored.
                if (other.getType() != -20 && other.getType() != -21) {
                    if (other.getType() != -17 && other.getType() != -18) {
                        if (other.getType() == -22 || other.getType() == -23) {
                            if (reserve <= action) {
                                reserve = 0;
                                setAction(16384);
                            } else {
                                reserve -= action;
                            }
                            if (isCrouching()) {
                                pendingAnim = 13;
                            } else {
                                pendingAnim = 11;
                            }
                            impulse = 0x140000;
                            applyDashImpulse(other.getType() == -22 ? -impulse : impulse);
                            startAttack(action);
                        }
                    } else if ((other.getType() != -17 || facing != 2) && (other.getType() != -18 || facing != 1)) {
                        if (reserve <= action) {
                            reserve = 0;
                            setAction(16384);
                        } else {
                            reserve -= action;
                        }
                        pendingAnim = 11;
                        impulse = 0xA0000;
                        applyDashImpulse(other.getType() == -17 ? -impulse : impulse);
                        startAttack(action);
                        return;
                    }
                    return;
                }
                // Types -20 and -21 on the faced side add 5 energy instead of damage; from the
                // other side they break the guard with a 10 px push.
                if (other.getType() == -20 && facing == 2 || other.getType() == -21 && facing == 1) {
                    energy += 5;
                    return;
                }
                if (reserve <= action) {
                    reserve = 0;
                    setAction(16384);
                } else {
                    reserve -= action;
                }
                pendingAnim = 11;
                impulse = 0xA0000;
                applyDashImpulse(other.getType() == -20 ? -impulse : impulse);
                startAttack(action);
                return;
            }
            // Types -2 to -5: a hitter 16 px or more lower breaks the guard, with double reaction
            // length and the stored impulse. Otherwise the actor takes the facing opposite the
            // hitter's and blocks, restarting the guard animation if it had to turn.
            if ((other.posY - posY >> 16) >= 16) {
                if (reserve <= action) {
                    reserve = 0;
                    setAction(16384);
                } else {
                    reserve -= action;
                }
                pendingAnim = 11;
                applyDashImpulse(other.facing == 2 ? impulse : -impulse);
                startAttack(action << 1);
                Game.getInstance().playSound(0, 1);
                Game.getInstance().vibrate(100);
                return;
            }
            if (other.getFacing() == 1) {
                if (facing == 1) {
                    facing = 2;
                    setAction(2048);
                } else {
                    facing = 2;
                }
                Game.getInstance().playSound(21, 1);
                return;
            }
            if (facing == 2) {
                facing = 1;
                setAction(2048);
            } else {
                facing = 1;
            }
            Game.getInstance().playSound(21, 1);
            return;
        }
        Game.getInstance().playSound(0, 1);
        Game.getInstance().vibrate(100);
        if (reserve <= action) {
            reserve = 0;
            // Zero reserve while on a pole, ledge, rope, bar, turn or climb-up (mask 0xFA0000)
            // drops the actor instead. update starts the knock-out on the next tick, since falling
            // is outside that mask.
            if ((state & 0xFA0000) != 0) {
                setAction(64);
            } else {
                setAction(16384);
            }
        } else {
            reserve -= action;
        }
        int dx = posX - other.getX();
        // Crouched covers crouched, crouch idle, crawl start and crawling; onGround covers
        // standing, fidget, walk start-up, walking and stop.
        boolean crouched = (state & 0x30000300) != 0;
        boolean onGround = (state & 0x1F) != 0;
        // A hit during a hit reaction only costs reserve; no new reaction or push starts.
        if (state != 8192) {
            try {
                // Types 20, 21, 22, 25 and 28: outside crouched and ground states, and not
                // landing, in jump prep or guarding, the actor falls backward at half dashSpeed
                // when isStanding or isWalking reports true. Otherwise a reaction starts only 1000
                // units after the last, with a 20 px push away from the hitter.
                if (otherTypeId == 25 || otherTypeId == 28 || otherTypeId == 20 || otherTypeId == 21 || otherTypeId == 22) {
                    Game.getInstance().vibrate(100);
                    if (!crouched && !onGround) {
                        if (state != 262144 && state != 65536 && state != 2048) {
                            if (!isStanding() && !isWalking()) {
                                return;
                            }
                            if (facing == 1) {
                                slideSpeed = dashSpeed >> 1;
                            } else {
                                slideSpeed = -(dashSpeed >> 1);
                            }
                            setAction(64);
                            return;
                        }
                    }
                    if (actionTimer >= 1000) {
                        if (crouched) {
                            pendingAnim = 13;
                        } else {
                            pendingAnim = 11;
                        }
                        impulse = 0x140000;
                        applyDashImpulse(dx >= 0 ? impulse : -impulse);
                        startAttack(action);
                        return;
                    }
                    return;
                }
                // Types 26/23 and 27/24 knock a climbing actor off the ladder toward facing 2 and
                // facing 1 respectively, moving half a box width and drifting at half dashSpeed.
                if (otherTypeId == 26 || otherTypeId == 23) {
                    Game.getInstance().vibrate(100);
                    if ((state & 0xC000000) != 0) {
                        slideSpeed = dashSpeed >> 1;
                        setPosX(posX + (boundWidth >> 1));
                        facing = 2;
                        setAction(64);
                    }
                } else if (otherTypeId == 27 || otherTypeId == 24) {
                    Game.getInstance().vibrate(100);
                    if ((state & 0xC000000) != 0) {
                        slideSpeed = -(dashSpeed >> 1);
                        setPosX(posX - (boundWidth >> 1));
                        facing = 1;
                        setAction(64);
                    }
                } else {
                    // Types 0, 1 and 2 make a jumping or falling actor simply fall. Otherwise a
                    // reaction starts: types 0 and 2 push by 0, and type 1 by its action code (0
                    // uses the distance rule, 1 is 15 px, 2 is 10 px, 3 and 4 are 5 px). Other
                    // codes keep the last impulse.
                    if (other.getType() == 0) {
                        if (state != 16384) {
                            if ((state & 0x60) != 0) {
                                setAction(64);
                                return;
                            }
                            if (isCrouching()) {
                                pendingAnim = 13;
                            } else {
                                pendingAnim = 11;
                            }
                            impulse = 0;
                            applyDashImpulse(other.facing == 2 ? impulse : -impulse);
                            startAttack(action);
                        }
                        return;
                    }
                    if (other.getType() == 1) {
                        if (state != 16384) {
                            if ((state & 0x60) != 0) {
                                setAction(64);
                                return;
                            }
                            byte actionCode = ((Vehicle) other).getAction();
                            if (isCrouching()) {
                                pendingAnim = 13;
                            } else {
                                pendingAnim = 11;
                            }
                            if (actionCode == 0) {
                                impulse = (isFacingCar() ? 0x380000 : 0x420000) - Math.abs(other.posX - posX);
                            } else if (actionCode == 1) {
                                impulse = 0xF0000;
                            } else if (actionCode == 2) {
                                impulse = 0xA0000;
                            } else if (actionCode == 3 || actionCode == 4) {
                                impulse = 0x50000;
                            }
                            applyDashImpulse(other.facing == 2 ? impulse : -impulse);
                            startAttack(action);
                        }
                        return;
                    }
                    if (other.getType() == 2) {
                        if (state != 16384) {
                            if ((state & 0x60) != 0) {
                                setAction(64);
                                return;
                            }
                            if (isCrouching()) {
                                pendingAnim = 13;
                            } else {
                                pendingAnim = 11;
                            }
                            impulse = 0;
                            applyDashImpulse(other.facing == 2 ? impulse : -impulse);
                            startAttack(action);
                        }
                        return;
                    }
                }
            } catch (Exception e1) {
            }
            // Any exception in the typed branches is swallowed and these generic reactions follow,
            // at most one per 1000 units of actionTimer. Crouched: opposite facings give 13, and
            // types -2 to -5 push with the stored impulse toward the actor's side; equal facings
            // give 14.
            if (crouched && actionTimer >= 1000) {
                if (facing != other.facing) {
                    pendingAnim = 13;
                    if (other.getType() == -3 || other.getType() == -2 || other.getType() == -4 || other.getType() == -5) {
                        applyDashImpulse(dx > 0 ? impulse : -impulse);
                    }
                } else {
                    pendingAnim = 14;
                }
                startAttack(action);
                return;
            }
            if (onGround && actionTimer >= 1000) {
                if (facing != other.facing) {
                    if (other.getType() != -17 && other.getType() != -20 && other.getType() != -22) {
                        pendingAnim = 11;
                    } else {
                        pendingAnim = 12;
                    }
                    if (other.getType() == -3 || other.getType() == -2 || other.getType() == -4 || other.getType() == -5) {
                        applyDashImpulse(dx > 0 ? impulse : -impulse);
                    }
                } else if (other.getType() != -17 && other.getType() != -20 && other.getType() != -22) {
                    pendingAnim = 12;
                } else {
                    pendingAnim = 11;
                }
                startAttack(action);
                return;
            }
            // On a ledge, rope or bar, a direction opposite the facing is set, so the next update
            // lets go. For example, facing 1 on a rope gets bit 2 and falls toward positive x.
            if ((state & 0xC80000) != 0) {
                if (facing == 1) {
                    flags |= 2;
                    flags &= ~1;
                    return;
                }
                flags |= 1;
                flags &= ~2;
                return;
            }
            // Any other case clears the stored impulse, so later pushes that reuse it move by 0.
            impulse = 0;
        }
    }

    // Pushes the actor back, adding half a box width when it has room
    private void applyDashImpulse(int amount) {
        // When isBlockedVertical is false for the middle of the box at the destination, the push
        // grows by half a box width in its direction. A 20 px push with the 32 px box then becomes
        // 36 px.
        int targetX = posX + amount;
        TileGrid tiles = screen.getMap();
        int halfW = boundWidth / 2;
        if (!tiles.isBlockedVertical(targetX + boundLeft + halfW >> 16,
                (posY + boundTop >> 16) + 1,
                boundWidth - (halfW << 1) >> 16,
                boundHeight >> 16)) {
            if (amount >= 0) {
                moveX(amount + halfW);
                return;
            }
            moveX(amount - halfW);
            return;
        }
        moveX(amount);
    }

    /**
     * True when the actor and the screen's car have different facings and the car lies ahead: at
     * or right of the actor when facing 2, left of it when facing 1.
     */
    private boolean isFacingCar() {
        Body car = screen.getCar();
        int dx = car.getX() - getX();
        if ((facing != car.getFacing()) &&
            (((facing == 2) && (dx >= 0)) ||
            ((facing == 1) && (dx < 0)))) {
            return true;
        }
        return false;
    }

    /**
     * Strength of the current attack, sent with hit boxes and counter strikes: 800 for modes 3, 7
     * and 8; 300 for 4; 200 for 0 and 5; 100 otherwise, plus 30 per difficulty level. Mode 4 at
     * difficulty 2 gives 360.
     */
    private int getActionDuration() {
        int difficulty = Game.getDifficulty();
        int baseDuration = 0;
        switch (mode) {
            case 7:
                baseDuration = 800;
                break;

            case 3:
                baseDuration = 800;
                break;

            case 8:
                baseDuration = 800;
                break;

            case 5:
                baseDuration = 200;
                break;

            case 4:
                baseDuration = 300;
                break;

            case 0:
                baseDuration = 200;
                break;

            case 1:
                baseDuration = 100;
                break;

            default:
                baseDuration = 100;
                break;
        }
        return baseDuration + (difficulty * 30);
    }

    /**
     * Mode is only meaningful while attacking; -1 is reported in every other state.
     */
    public final byte getActiveMode() {
        if (state == 4096) {
            return mode;
        }
        return -1;
    }

    public final void setImpulse(int value) {
        impulse = value;
    }

    /**
     * Checks only the limit in the facing direction: facing 1 against limitLeft, facing 2 against
     * limitRight.
     */
    public final boolean isBeyondLimit(int pos) {
        if (limitEnabled) {
            if (((facing == 1) && (pos < limitLeft)) ||
                ((facing == 2) && (pos > limitRight))) {
                return true;
            }
        }
        return false;
    }

    public final void setLimits(int left, int right) {
        limitLeft = left;
        limitRight = right;
        limitEnabled = true;
    }

    public final void clearLimits() {
        limitEnabled = false;
    }

    /**
     * Mask 0x14 is the walk start-up (4) and the stop (0x10). Both count as grounded for the
     * counter offer and the edge fall test.
     */
    private boolean isStartingOrStopping() {
        if ((state & 0x14) != 0) {
            return true;
        }
        return false;
    }

    /**
     * True for crouched, crouch idle, crawl start and crawling, for a hit reaction with animation
     * 13 or 14, or for the crouched attack (mode 5) while isStunned reports true. setAction calls
     * this after storing the new state, so pendingAnim must already be set.
     */
    public final boolean isCrouching() {
        if (
            ((state & 0x30000300) != 0) ||
            ((state == 8192) &&
             ((pendingAnim == 13) || (pendingAnim == 14))) ||
            (isStunned() && (getActiveMode() == 5))) {
            return true;
        }
        return false;
    }

    /**
     * Mask 0x60 is the jump (0x20) and the fall (0x40).
     */
    public final boolean isAirborne() {
        if ((state & 0x60) != 0) {
            return true;
        }
        return false;
    }

    /**
     * True while rising, and while falling above the take-off y.
     */
    public final boolean isVerticalLocked() {
        if ((state == 32) ||
            ((state == 64) && (posY < jumpStartY))) {
            return true;
        }
        return false;
    }

    /**
     * Mask 0xC000000 is the ladder hold and the climb step.
     */
    public final boolean isClimbing() {
        if ((state & 0xC000000) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Mask 0xC80000 is the ledge, rope and bar hangs, the states whose box hangs down from posY.
     */
    public final boolean isHanging() {
        if ((state & 0xC80000) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Mask 0x2C00000 is the rope, the bar and lowering from the bar.
     */
    public final boolean isOnBar() {
        if ((state & 0x2C00000) != 0) {
            return true;
        }
        return false;
    }

    public final boolean isPullingUp() {
        if ((state & 0x1000000) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Mask 0x3C80000 adds pulling up and lowering to the three hang states.
     */
    public final boolean isHangingOrPullingUp() {
        if ((state & 0x3C80000) != 0) {
            return true;
        }
        return false;
    }

    /**
     * True only in state 0x40000000, the pose the counter offer in update enters.
     */
    public final boolean isDying() {
        if (state == 1073741824) {
            return true;
        }
        return false;
    }

    /**
     * True once the knock-out's final stage (0x8000) has ended its animation and cleared alive.
     */
    public final boolean hasLost() {
        if ((state == 32768) && !alive) {
            return true;
        }
        return false;
    }

    public final boolean isBlocking() {
        return state == 0x800;
    }

    // Turning round on an edge before hanging from it
    public final boolean isTurning() {
        return state == 0x200000;
    }

    // Just hit (phase 2): the boss does not push against the player then.
    public final boolean isJustHit() {
        return phase == 2;
    }

    // Width in pixels of the frame being shown
    public final int getFrameWidth() {
        return Game.getInstance().getSpriteCache().getSpriteWidth(animator.action, animator.frame);
    }

    // Starts over at x, y (16.16) standing, with the given reserve and facing.
    public final void respawn(int x, int y, int health, byte facing) {
        // facing is set first, so setType's setAction(1) mirrors from the new facing. reserve then
        // replaces the 6000 that setType filled in.
        this.facing = facing;
        setType(kind);
        setPosX(x);
        setPosY(y);
        reserve = health;
    }

    /**
     * Every call restarts stateTimer, even for the same phase. update calls it each tick outside
     * phase 2, so the timer only advances in phase 2.
     */
    private void setPhase(byte phase) {
        this.phase = phase;
        stateTimer = 0;
    }

    public final byte getAlertLevel() {
        return phase;
    }

    /**
     * energy is never capped where it grows, so this compares with maxEnergy, and getEnergy
     * reports at most maxEnergy.
     */
    public final boolean isEnergyFull() {
        if (energy >= maxEnergy) {
            return true;
        }
        return false;
    }

    public final int getEnergy() {
        if (isEnergyFull()) {
            return maxEnergy;
        }
        return energy;
    }

    public final int getMaxEnergy() {
        return maxEnergy;
    }
}
