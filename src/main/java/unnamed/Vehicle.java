/*
 * Runs one enemy vehicle, built from one of three presets, as a per-frame state machine keyed by
 * animation actions. setType loads the preset's numbers and the area's horizontal limits, then
 * starts a looping animation. Each update refills reserve and picks a health level. When the
 * current state allows, it compares the player's distance and facing against four distance bands
 * and chooses a pending decision code. update then either turns that code into a setAction call or
 * runs the current state's own movement, hit-box emission or timed follow-up. onHit lowers reserve
 * and health and forces stagger or fall actions, and tryMove does most of the horizontal motion.
 */
package unnamed;

public final class Vehicle extends Actor {

    /**
     * One row per type, read by position in setType: 0 is maxReserve; 1 to 3 are thresholdHigh,
     * thresholdMid and thresholdLow; 4 to 7 are brakeLimit, coastLimit, nearLimit and farLimit in
     * 16.16; 8 to 11 are velocity and acceleration; 12 to 15 are the box in 16.16; 16 and 17 are
     * type 0's alternate box top and height; 18 is maxHealth. For type 0 the four limits come to
     * 500, 68, 50 and 28 pixels.
     */
    private static final int[][] presets = {
        { 0x1f40, 0x640, 0x4b0, 0x320, 0x1f40000, 0x440000, 0x320000, 0x1c0000, -1, 0, 40, 6, -20 << 16, -74 << 16, 40 << 16, 74 << 16, -16 << 16, 16 << 16, 25 },
        { 0x1770, 0x514, 0x3e8, 0x01f4, 0x1680000, 0x390000, 0x2d0000, 0x210000, -1, 0, 40, 6, -15 << 16, -59 << 16, 30 << 16, 59 << 16, -32 << 16, 32 << 16, 25 },
        { 0x1f40, 0x5dc, 0x3e8, 0x4b0, 0x1680000, 0x580000, 0x380000, 0x240000, -1, 0, 40, 6, -15 << 16, -58 << 16, 30 << 16, 58 << 16, -32 << 16, 32 << 16, 25 }
    };

    /**
     * Animation ids per type, indexed by the variant number that setAction and applyAction hand to
     * playAnim (0 to 20). setType also reads entry 12 once to seed targetSpeed.
     */
    private static final short frameTables[][] =
    {
        {11, 18, 19, 12, 9, 14, 13, 15, -1, -1, -1, -1, 10, -1, 8, -1, 16, 17, -1, -1, 11},
        {23, 36, -1, 32, 24, 35, 34, 22, 33, 29, 31, 30, 27, -1, 26, 25, 23, -1, -1, -1, 28},
        {43, -1, -1, 48, 37, 41, 38, 52, 55, 49, 44, -1, 42, -1, 39, 40, -1, -1, 53, 54, 43}
    };

    /**
     * Set when the type 2 escape starts and cleared when the player's energy is full during the
     * escape; while it is true, onHit ignores every hit.
     */
    public boolean isEscaping() {
        return escaping;
    }

    /**
     * Preset row 0, 1 or 2 from setType; it also picks the row of every per-type table below.
     */
    private byte type;
    /**
     * The chosen presets row, kept so setAction can restore the box from entries 13 and 15 and so
     * type 0 can switch to entries 16 and 17.
     */
    private int[] params;
    private short[] frames;
    /**
     * Argument of the current action as stored by setAction, for example which attack the 0x1000
     * action plays; -1 for actions called without one.
     */
    private byte actionCode;
    /**
     * Decision code from the decision block in update and from isBeyondSafeZone. It uses its own
     * codes (2, 4, 8, 16, 64, 128, 2048) that update maps to setAction calls; 1 means no change
     * and is restored after every dispatch.
     */
    private int	 pendingState;
    /**
     * Argument sent with pendingState 64 and above; it is reset to -1 at the start of each
     * decision pass, so it never carries over between frames.
     */
    private byte actionArg;
    /**
     * 0 while reserve is above 70% of maxReserve, 1 above 30%, 2 otherwise; recomputed on every
     * update.
     */
    private byte healthLevel;
    /**
     * Time since the last attack decision. It grows while idle (and doubly while idle during an
     * escape) and must reach the level's interval before a new attack is picked.
     */
    private int timer;
    /**
     * Time spent in the 0x2000 stagger state, compared against targetSpeed; setAction clears it
     * each time the stagger starts.
     */
    private int waitTimer;
    private int	thresholdHigh;
    private int thresholdMid;
    private int thresholdLow;
    /**
     * Stagger length in dt units. update overwrites it from healthLevel every frame, so the value
     * set in setType lasts only until the first update.
     */
    private int targetSpeed;
    /**
     * Horizontal distances in 16.16 that checkCondition tests for bits 0x20 and 0x40 (brakeLimit),
     * 0x10 (coastLimit), 8 (nearLimit) and 4 (farLimit).
     */
    private int brakeLimit;
    private int coastLimit;
    private int nearLimit;
    private int	farLimit;
    /**
     * Player x minus own x in 16.16, refreshed at the start of update and after each tryMove; its
     * sign tells the side, and zero counts as the player being on the smaller-x side.
     */
    private int	gap;
    private int gapY;
    /**
     * True while the current run of active attack frames has already sent its hit box; a frame
     * without a hit point clears it.
     */
    private boolean	hitFlag = false;
    /**
     * Set when an attack sends its hit box or a type 2 effect fires, and cleared at each new
     * attack; onHit lets some attacks be interrupted only after this is set.
     */
    private boolean bumped = false;
    /**
     * Time carried toward the next reserve refill; only the remainder past one interval is kept.
     */
    private int accum = 0;
    /**
     * A counter separate from reserve: onHit removes points from it in player modes 3 and 4, and
     * each missing point lengthens the refill interval by 20.
     */
    private byte maxHealth = 0;
    private byte health = 0;
    /**
     * Base refill interval per type: 800 for types 0 and 2, 600 for type 1.
     */
    private short pace = 0;
    /**
     * Resting y from setType; type 1 snaps back to it on every setAction because its slide attack
     * moves posY.
     */
    private int	homeY = 0;
    /**
     * Consecutive type 2 attack decisions made while the player status is 2048.
     */
    private byte streak = 0;
    private boolean	escaping = false;
    private boolean	escapeUsed = false;
    /**
     * Number of 0x800 animations that finished in a row while the player status was 4096.
     */
    private byte stallCount = 0;
    /**
     * Number of stagger repeats while the player is stunned; the 0x2000 state case compares it
     * with 1 or 2.
     */
    private byte cooldown = 0;
    /**
     * Last animation frame already handled by per-frame movement, so each step is applied once per
     * frame even when update runs several times on the same frame. setAction sets it to -1 for
     * attacks, and applyAction sets it to 0 for actions 4 and 0x20000.
     */
    private byte lastButton = 0;
    /**
     * Signed horizontal multiplier for the type 1 slide attack, in pixels per steerTable unit;
     * pickActionCode sets it and frames above 7 force it to 5 toward facing.
     */
    private int slideSpeed = 0;
    /**
     * Index into seqTableA, or into bounceTable during an escape; both wrap with modulo.
     */
    private byte patternIndex;
    private byte zigIndex;
    private byte zagIndex;
    /**
     * Pixel bounds of the current area, read from map.areas in setType.
     */
    private int rightLimit = 0;
    private int leftLimit = 0;
    /**
     * Pixel margins inside the area limits: 200 pixels in for type 2 and 48 for the others. Type 2
     * relocates when the player passes them, and type 1 cannot move past them.
     */
    private int	leftSafe = 0;
    private int	rightSafe = 0;

    /**
     * Attack arguments per type for a close, standing player, walked by patternIndex.
     */
    private static final byte[][] seqTableA = {
        { 1, 0 }, { 0 }, { 0 }
    };

    /**
     * Attack arguments per type for the second distance band, walked by zigIndex; for type 1 the
     * entries 4 and 3 can be raised by 2.
     */
    private static final byte[][] seqTableB = {
        { 0, 1 }, { 4, 3, 0, 4, 3 }, { 0, 3 }
    };

    /**
     * Attack arguments per type for a crouching player (types 0 and 2), walked by zagIndex.
     */
    private static final byte[][] seqTableC = {
        { 2 }, { 2 }, { 2 }
    };
    /**
     * Attack arguments cycled during the type 2 escape; after the sixth entry the index wraps to
     * 0.
     */
    private static final byte[] bounceTable =
    {
        5, 5, 4, 5, 4, 4
    };
    /**
     * Pixels pushed per animation frame in the 0x20000 state, one row per type, indexed by frame.
     */
    private static final byte[][] bumpTable =
    {
        { 20, 8, 12, 4, 20, 8, 12, 4 },
        { 9, 4, 7, 6, 9, 8, 5, 9, 6, 4 },
        { 20, 8, 12, 4, 20, 8, 12, 4 }
    };
    /**
     * Pixels moved per animation frame by type 2 in the step action 4.
     */
    private final byte[] ratioTable =
    {
        4, 4, 6, 2
    };
    /**
     * Type 1 slide attack per frame: row 0 is multiplied by slideSpeed for x, and row 1 is added
     * to posY in pixels.
     */
    private final byte[][] steerTable =
    {
        { 0, 1, 1, 1, 2, 2, 3, 7, 5, 1, 1, 1, 0, 0 },
        { 0, -5, -5, -31, -5, -9, 12, 13, 13, 5, 5, 7, 0, 0 }
    };


    public Vehicle(SpriteCache sprites) {
        super(sprites);
        // flags bits 1 and 2 request a push toward smaller or larger x in the 0x20000 state, so it
        // starts with no request.
        super.flags = 0;
    }

    /**
     * Loads preset `type` and resets all decision state. The type must be 0, 1 or 2: any other
     * value leaves params null, and params[0] then throws NullPointerException.
     */
    public final void setType(int type) {
        final Vehicle self = this;
        self.actionCode = -1;
        self.healthLevel = 0;
        // 1 is the no-decision code and -1 the no-argument value, matching what each update pass
        // starts from.
        self.pendingState = 1;
        self.actMask = 1;
        self.priority = 2;
        self.speedRate = 1;
        self.actionArg = -1;
        self.activeHalfWidth = 1677721600;

        int[] params = null;
        switch (type) {
            case 0: {
                params = presets[0];
                self.frames = frameTables[0];
                self.facing = 1;
                self.type = 0;
                self.pace = 800;
                break;
            }
            case 1: {
                params = presets[1];
                self.frames = frameTables[1];
                self.facing = 1;
                self.type = 1;
                self.pace = 600;
                break;
            }
            case 2: {
                params = presets[2];
                self.frames = frameTables[2];
                self.facing = 1;
                self.type = 2;
                self.pace = 800;
                break;
            }
        }
        self.params = params;
        self.maxReserve = params[0];
        self.thresholdHigh = params[1];
        self.thresholdMid = params[2];
        self.thresholdLow = params[3];
        self.brakeLimit = params[4];
        self.coastLimit = params[5];
        self.nearLimit = params[6];
        self.farLimit = params[7];
        self.velX = params[8];
        self.velY = params[9];
        self.accelX = params[10];
        self.accelY = params[11];
        self.boundLeft = params[12];
        self.boundTop = params[13];
        self.boundWidth = params[14];
        self.boundHeight = params[15];
        self.maxHealth = (byte) params[18];
        self.health = self.maxHealth;
        // Pixel hit fields come from the 16.16 box by a shift of 16; for example type 0's
        // boundLeft of -20 << 16 gives hitOffsetX -20.
        self.hitOffsetX = self.boundLeft >> 16;
        self.hitOffsetY = self.boundTop >> 16;
        self.hitWidth = self.boundWidth >> 16;
        self.hitHeight = self.boundHeight >> 16;
        self.kind = (short) type;
        self.visible = true;
        self.alive = true;
        // Overwritten by update on its first call, from healthLevel.
        self.targetSpeed = self.getAnimator().durationOf(self.frames[12]);
        self.timer = 0;
        self.waitTimer = 0;
        self.reserve = self.maxReserve;
        self.patternIndex = 0;
        self.zigIndex = 0;
        self.zagIndex = 0;
        // homeY must be taken after posY is placed, because type 1's setAction restores posY to
        // it.
        self.posY = self.computeHomeY();
        self.homeY = self.posY;
        // Starts in action 0x400000, a looping variant 20 animation. The decision block skips
        // states with that bit and the state switch has no case for it, so the vehicle waits there
        // until resetState or a counted hit in onHit issues another action.
        self.setAction(0x400000, (byte) -1);
        TileGrid map = self.screen.getMap();
        // Each area takes ten entries of map.areas; entries 0 and 2 are read as the left and right
        // pixel limits.
        int slice = GameScreen.getArea();
        short[] tiles = map.areas;
        self.rightLimit = tiles[(slice * 10) + 2];
        self.leftLimit = tiles[(slice * 10)];
        // Type 2 gets wider margins (200 pixels) because crossing them triggers its relocation;
        // for example limits 0 and 640 give safe edges 200 and 440.
        if (self.type == 2) {
            self.leftSafe = self.leftLimit + 0xc8;
            self.rightSafe = self.rightLimit - 0xc8;
        } else {
            self.leftSafe = self.leftLimit + 48;
            self.rightSafe = self.rightLimit - 48;
        }
    }

    public final byte getVariant() {
        return type;
    }

    /**
     * Runs one frame: refill reserve, set healthLevel, choose a pending decision when the state
     * allows, and then either dispatch that decision through setAction or run the current state's
     * per-frame behaviour; one call never does both.
     */
    public final void update(int dt) {
        Animator animator = this.animator;
        animator.tick(dt);
        // Holds whether the animation is still playing after this tick; case 16384 reads it with
        // that meaning.
        boolean finished = animator.playing;
        // Distances are measured before any movement this frame, so every decision below uses the
        // positions from the start of the frame.
        gap = super.screen.getPlayer().getX() - posX;
        gapY = super.screen.getPlayer().getY() - posY;
        int step = dt;
        // No refill once health is 0, or in states with bit 0x4000 or 0x8000.
        if (health > 0 && (state & 0xc000) == 0) {
            // For example type 0 with health 22 of 25 gives 800 + 3 * 20 = 860, so every 860 units
            // of dt add 200 reserve. Because of the modulo, one dt longer than two intervals still
            // adds only 200.
            int interval = pace + ((maxHealth - health) * 20);
            accum += step;
            if (accum >= interval) {
                reserve += 200;
                accum %= interval;
                if (reserve > maxReserve) {
                    reserve = maxReserve;
                }
            }
        }
        // Health levels are set at more than 70% and more than 30% of maxReserve. For example,
        // maxReserve 8000 gives the boundaries 5600 and 2400.
        if (reserve > ((7 * maxReserve) / 10)) {
            healthLevel = 0;
            if (type == 0) {
                targetSpeed = 500;
            } else {
                targetSpeed = 750;
            }
        } else if (reserve > ((3 * maxReserve) / 10)) {
            healthLevel = 1;
            targetSpeed = 250;
        } else {
            healthLevel = 2;
            targetSpeed = 150;
        }
        int delta = dt;
        Vehicle self3 = this;
        // Decisions are skipped while the state has any of the bits 0x400000, 0x8000, 0x4000 or
        // 0x2000; the 0x2000 stagger gets its own escape check further down.
        if ((self3.state & 0x40e000) == 0) {
            if (self3.state == 1) {
                self3.timer += delta;
            }
            // The wait before the next attack depends on the level; for type 0 it is 800 at level
            // 0, 1200 at level 1 and 1600 at level 2.
            int interval = self3.healthLevel == 0 ? self3.thresholdLow : self3.healthLevel == 1 ? self3.thresholdMid : self3.thresholdHigh;
            boolean cooldownReady = self3.timer >= interval;
            // Each pass starts from no decision. Branches below may overwrite it, and the dispatch
            // after this block acts only on the final value.
            self3.pendingState = 1;
            self3.actionArg = -1;
            PlayerActor player = self3.screen.getPlayer();
            int playerStatus = player.getStatus();
            // The escape can fire only once per life, through escapeUsed. It starts below a
            // quarter of maxReserve, or below half once health has run out.
            if (!self3.escapeUsed && self3.type == 2 && (self3.reserve < (self3.maxReserve >> 2) || (self3.reserve < (self3.maxReserve >> 1) && self3.health == 0))) {
                self3.escaping = true;
                self3.escapeUsed = true;
                self3.pendingState = 2048;
                self3.patternIndex = 0;
                // playRoute gets 1 here, when the escape starts, and 2 when the player's energy
                // ends it.
                self3.screen.playRoute(1);
            }
            // During an escape the distance bands are not used. Within coastLimit the vehicle
            // relocates again; a full player energy ends the escape with a relocation; otherwise
            // it starts the next bounceTable attack and resets timer.
            if (self3.escaping) {
                self3.timer += delta;
                boolean escapeCooldown = self3.timer >= interval;
                // States without 0x200000, 0x100000 and 0x1000 decide at once. An attack in
                // progress (state 4096) decides only after its animation stops and the interval
                // has passed.
                if ((self3.state & 0x301000) == 0) {
                    if (self3.checkCondition(16)) {
                        self3.pendingState = 2048;
                    } else if (player.isEnergyFull()) {
                        self3.escaping = false;
                        self3.patternIndex = 0;
                        self3.pendingState = 2048;
                        self3.screen.playRoute(2);
                    } else {
                        self3.timer = 0;
                        self3.pendingState = 64;
                        self3.actionArg = bounceTable[self3.patternIndex];
                        self3.patternIndex += 1;
                        self3.patternIndex = (byte) (self3.patternIndex % bounceTable.length);
                    }
                } else if (self3.state == 4096 && escapeCooldown) {
                    Animator anim = self3.animator;
                    if (!anim.playing) {
                        if (self3.checkCondition(16)) {
                            self3.pendingState = 2048;
                        } else if (player.isEnergyFull()) {
                            self3.escaping = false;
                            self3.patternIndex = 0;
                            self3.pendingState = 2048;
                            self3.screen.playRoute(2);
                        } else {
                            self3.timer = 0;
                            self3.pendingState = 64;
                            self3.actionArg = bounceTable[self3.patternIndex];
                            self3.patternIndex = (byte) (self3.patternIndex + 1);
                            self3.patternIndex = (byte) (self3.patternIndex % bounceTable.length);
                        }
                    }
                }
            } else {
                // The result is not used; the distance rings start with the test below.
                self3.checkCondition(2);
                // For all three presets farLimit < nearLimit < coastLimit < brakeLimit, so this
                // if-else chain splits distance into rings: for type 0, up to 28, 50, 68 and 500
                // pixels. Beyond the last ring no decision is made.
                if (self3.checkCondition(4)) {
                    // Attacks need the vehicle to face the player. Otherwise an idle vehicle turns
                    // with code 2, which is type 0's 0x80000 animation or an immediate face change
                    // for the others.
                    if (self3.checkCondition(256)) {
                        if (self3.state == 1) {
                            // For type 2 this call may itself pick relocation (2048) and then
                            // skips the attack.
                            if (!self3.isBeyondSafeZone()) {
                                if (cooldownReady) {
                                    // Attacks unless the player faces the vehicle with status
                                    // 4096; in that case code 128 starts the 0x800 action instead,
                                    // and does so even before the wait is over.
                                    if (player.facing == self3.facing || player.getStatus() != 4096) {
                                        // A crouching player gets seqTableC for types 0 and 2, and
                                        // pickActionCode for type 1, which chooses between
                                        // argument 1 and the slide attack 2.
                                        if (self3.screen.getPlayer().isCrouching()) {
                                            if (self3.type == 0 || self3.type == 2) {
                                                self3.pendingState = 64;
                                                self3.actionArg = seqTableC[self3.type][self3.zagIndex];
                                                self3.zagIndex = (byte) (self3.zagIndex + 1);
                                                self3.zagIndex = (byte) (self3.zagIndex % seqTableC[self3.type].length);
                                                self3.timer = 0;
                                            } else if (self3.type == 1) {
                                                self3.pendingState = 64;
                                                self3.actionArg = self3.pickActionCode();
                                                self3.timer = 0;
                                            }
                                        } else {
                                            self3.pendingState = 64;
                                            self3.actionArg = seqTableA[self3.type][self3.patternIndex];
                                            // Type 1 swaps argument 0 for 1 when the tile ahead is
                                            // blocked or outside the area.
                                            if (self3.type == 1 && self3.actionArg == 0 && !self3.isGroundClear()) {
                                                self3.actionArg = 1;
                                            }
                                            self3.patternIndex = (byte) (self3.patternIndex + 1);
                                            self3.patternIndex = (byte) (self3.patternIndex % seqTableA[self3.type].length);
                                            self3.timer = 0;
                                        }
                                    } else {
                                        self3.pendingState = 128;
                                    }
                                } else if (player.facing != self3.facing && player.getStatus() == 4096) {
                                    self3.pendingState = 128;
                                }
                            }
                        } else if (self3.state == 131072) {
                            self3.pendingState = 16;
                        }
                    } else if (self3.state == 1) {
                        self3.pendingState = 2;
                    }
                } else if (self3.checkCondition(8)) {
                    if (self3.checkCondition(256)) {
                        if (self3.state == 1) {
                            if (!self3.isBeyondSafeZone()) {
                                if (cooldownReady) {
                                    if (player.facing == self3.facing || player.getStatus() != 4096) {
                                        if (self3.screen.getPlayer().isCrouching()) {
                                            if (self3.type == 0 || self3.type == 2) {
                                                self3.pendingState = 64;
                                                self3.actionArg = seqTableC[self3.type][self3.zagIndex];
                                                self3.zagIndex = (byte) (self3.zagIndex + 1);
                                                self3.zagIndex = (byte) (self3.zagIndex % seqTableC[self3.type].length);
                                                self3.timer = 0;
                                            } else if (self3.type == 1) {
                                                self3.pendingState = 64;
                                                self3.actionArg = self3.pickActionCode();
                                                self3.timer = 0;
                                            }
                                        } else {
                                            if (self3.type == 0 || self3.type == 2) {
                                                self3.pendingState = 64;
                                                self3.actionArg = seqTableB[self3.type][self3.zigIndex];
                                                self3.zigIndex = (byte) (self3.zigIndex + 1);
                                                self3.zigIndex = (byte) (self3.zigIndex % seqTableB[self3.type].length);
                                            } else if (self3.type == 1) {
                                                self3.pendingState = 64;
                                                self3.actionArg = seqTableB[self3.type][self3.zigIndex];
                                                // Under player status 2048, with the facings
                                                // different and the vehicle facing the player, type
                                                // 1 turns argument 4 into 6 and 3 into 5.
                                                if (playerStatus == 2048 && self3.checkCondition(4096) && (self3.actionArg == 4 || self3.actionArg == 3)) {
                                                    self3.actionArg = (byte) (self3.actionArg + 2);
                                                }
                                                if (self3.actionArg == 0 && !self3.isGroundClear()) {
                                                    self3.actionArg = 1;
                                                }
                                                self3.zigIndex = (byte) (self3.zigIndex + 1);
                                                self3.zigIndex = (byte) (self3.zigIndex % seqTableB[self3.type].length);
                                            }
                                            self3.timer = 0;
                                        }
                                    } else {
                                        self3.pendingState = 128;
                                    }
                                } else if (player.facing != self3.facing && player.getStatus() == 4096) {
                                    self3.pendingState = 128;
                                }
                            }
                        } else if (self3.state == 131072) {
                            self3.pendingState = 16;
                        }
                    } else if (self3.state == 1) {
                        self3.pendingState = 2;
                    }
                } else if (self3.checkCondition(16)) {
                    if (self3.checkCondition(256)) {
                        if (self3.state == 1) {
                            if (!self3.isBeyondSafeZone()) {
                                if (player.facing == self3.facing || player.getStatus() != 4096) {
                                    self3.pendingState = 4;
                                } else {
                                    self3.pendingState = 128;
                                }
                            }
                        } else if (self3.state == 131072) {
                            // A running push continues until its last frame and then ends with
                            // code 16. Until then flags asks for a push toward the player: facing
                            // 2 sets bit 2, which moves toward larger x.
                            short frame = self3.animator.frame;
                            if (frame == self3.animator.getLastFrame()) {
                                self3.pendingState = 16;
                            } else if (self3.facing == 2) {
                                self3.flags = 2;
                            } else {
                                self3.flags = 1;
                            }
                        } else if (self3.state == 4) {
                            Animator anim = self3.animator;
                            if (!anim.playing) {
                                self3.pendingState = 4;
                            }
                        }
                    } else if (self3.state == 1) {
                        self3.pendingState = 2;
                    } else if (self3.state == 131072) {
                        self3.pendingState = 16;
                    } else if ((self3.state & 4) != 0) {
                        Animator anim = self3.animator;
                        if (!anim.playing) {
                            self3.pendingState = 2;
                        }
                    }
                } else if (self3.checkCondition(32)) {
                    if (self3.checkCondition(256)) {
                        if ((self3.state & 0x40005) != 0) {
                            if (self3.type == 2) {
                                self3.pendingState = 2048;
                            } else {
                                self3.pendingState = 8;
                            }
                        } else if (self3.state == 131072) {
                            if (self3.facing == 2) {
                                self3.flags = 2;
                            } else {
                                self3.flags = 1;
                            }
                        }
                    } else if (self3.state == 1) {
                        self3.pendingState = 2;
                    } else if (self3.state == 131072) {
                        self3.pendingState = 16;
                    } else if ((self3.state & 4) != 0) {
                        Animator anim = self3.animator;
                        if (!anim.playing) {
                            self3.pendingState = 2;
                        }
                    }
                }
            }
        } else if (self3.state == 8192 && !self3.escapeUsed && self3.type == 2 && (self3.reserve < (self3.maxReserve >> 2) || (self3.reserve < (self3.maxReserve >> 1) && self3.health == 0))) {
            self3.escapeUsed = true;
            self3.escaping = true;
            self3.pendingState = 2048;
            self3.patternIndex = 0;
            self3.screen.playRoute(1);
        }
        // Maps decision codes to actions: 2 turn, 4 step (action 4), 8 push (0x20000), 16 end push
        // (0x40000 or idle), 64 attack (0x1000 with actionArg), 128 action 0x800, 2048 relocation
        // (0x200000).
        if (pendingState != 1) {
            Vehicle self4 = this;
            switch (pendingState) {
                case 2: {
                    if (self4.type == 0) {
                        self4.setAction(0x80000, (byte) -1);
                        break;
                    } else {
                        // Types other than 0 skip the turn animation and face the player at once;
                        // checkCondition(512) picks facing 1 when the player is at or left of own
                        // x.
                        self4.facing = self4.checkCondition(512) ? (byte) 1 : (byte) 2;
                        break;
                    }
                }
                case 4:
                    self4.setAction(4, (byte) -1);
                    break;
                case 8: {
                    // Type 2 has no push action; the outer ring gives it 2048 instead of 8.
                    if (self4.type == 0 || self4.type == 1) {
                        self4.setAction(0x20000, (byte) -1);
                    }
                    break;
                }
                case 16: {
                    if (self4.type == 0) {
                        self4.setAction(0x40000, (byte) -1);
                        break;
                    } else if (self4.type == 1) {
                        self4.setAction(1, (byte) -1);
                        break;
                    }
                    break;
                }
                case 32:
                    self4.setAction(0x10000, (byte) -1);
                    break;
                case 64: {
                    // streak counts the consecutive attack decisions made while the player status
                    // is 2048 and resets on any other status. The fifth in a row is replaced by
                    // argument 2, and counting starts again.
                    if (self4.type == 2 && !self4.escaping) {
                        PlayerActor player = self4.screen.getPlayer();
                        if (player.getStatus() == 2048) {
                            self4.streak = (byte) (self4.streak + 1);
                        } else {
                            self4.streak = 0;
                        }
                        if (self4.streak > 4) {
                            self4.actionArg = 2;
                            self4.streak = 0;
                        }
                    }
                    self4.setAction(0x1000, self4.actionArg);
                    break;
                }
                case 128:
                    self4.setAction(0x800, (byte) -1);
                    self4.stallCount = 0;
                    break;
                case 256: {
                    self4.setAction(0x2000, self4.actionArg);
                    break;
                }
                case 512: {
                    self4.setAction(0x4000, self4.actionArg);
                    break;
                }
                case 1024: {
                    self4.setAction(0x100000, self4.actionArg);
                    break;
                }
                case 2048: {
                    self4.setAction(0x200000, self4.actionArg);
                    break;
                }
            }
            // Cleared here, so a decision is applied only once; the state cases below first run on
            // the next update.
            pendingState = 1;
        } else {
            // Per-state behaviour, run only on frames without a new decision.
            switch (super.state) {
                // Step: while the animation plays, the vehicle moves toward facing once per new
                // frame. Type 0 moves 10 pixels only on frame 2, type 1 moves 3 pixels per frame,
                // and type 2 moves ratioTable[frame] pixels. When the animation stops it returns
                // to idle.
                case 4: {
                    Vehicle self4 = this;
                    Animator anim = this.animator;
                    if (anim.playing) {
                        if (self4.type == 0) {
                            if (self4.animator.frame == 2) {
                                if (self4.lastButton != 2) {
                                    self4.lastButton = 2;
                                    self4.tryMove(self4.facing == 2 ? 0xA0000 : -655360);
                                }
                                self4.flags = 0;
                            }
                        } else if (self4.type == 1) {
                            short frame;
                            if ((frame = self4.animator.frame) != self4.lastButton) {
                                self4.lastButton = (byte) frame;
                                self4.tryMove(self4.facing == 2 ? 0x30000 : -196608);
                                self4.flags = 0;
                            }
                        } else {
                            short frame;
                            if (self4.type == 2 && (frame = self4.animator.frame) != self4.lastButton) {
                                self4.lastButton = (byte) frame;
                                self4.tryMove(self4.facing == 2 ? self4.ratioTable[frame] << 16 : -(self4.ratioTable[frame] << 16));
                                self4.flags = 0;
                            }
                        }
                    } else {
                        self4.setAction(1, (byte) -1);
                    }
                    break;
                }
                // After each finished 0x800 animation: if the player status is 4096 it repeats, up
                // to three in a row; otherwise it goes to idle.
                case 2048: {
                    Vehicle self4 = this;
                    if (!this.animator.playing) {
                        if (self4.screen.getPlayer().getStatus() == 4096) {
                            self4.stallCount++;
                            // On the third repeat it answers with an attack and resets the count:
                            // type 0 uses the last entry of seqTableC or seqTableA depending on
                            // crouching, and types 1 and 2 use argument 1.
                            if (self4.stallCount < 3) {
                                self4.setAction(0x800, (byte) -1);
                                break;
                            }
                            if (self4.type == 0) {
                                if (self4.screen.getPlayer().isCrouching()) {
                                    self4.setAction(0x1000, seqTableC[self4.type][seqTableC[self4.type].length - 1]);
                                    self4.stallCount = 0;
                                    break;
                                }
                                self4.setAction(0x1000, seqTableA[self4.type][seqTableA[self4.type].length - 1]);
                                self4.stallCount = 0;
                                break;
                            }
                            if (self4.type == 1) {
                                self4.setAction(0x1000, (byte) 1);
                                self4.stallCount = 0;
                                break;
                            }
                            if (self4.type == 2) {
                                self4.setAction(0x1000, (byte) 1);
                                self4.stallCount = 0;
                            }
                            break;
                        }
                        self4.setAction(1, (byte) -1);
                    }
                    break;
                }
                // Attack: per-frame movement or effects first, then at most one hit box per run of
                // active frames. When the animation stops the vehicle returns to idle.
                case 4096: {
                    Vehicle self4 = this;
                    Animator anim = self4.animator;
                    if (anim.playing) {
                        // Type 1's slide attack 2 moves once per new frame; setAction sets
                        // lastButton to -1, so frame 0 also counts.
                        if (self4.type == 1 && self4.actionCode == 2 && self4.lastButton != self4.animator.frame) {
                            short frame = anim.frame;
                            self4.lastButton = (byte) frame;
                            // Past frame 7 the speed is fixed at 5 pixels per unit toward facing,
                            // whatever pickActionCode set.
                            if (self4.lastButton > 7) {
                                self4.slideSpeed = self4.facing == 2 ? 5 : -5;
                            }
                            // For example frame 7 with slideSpeed 5 moves 7 * 5 = 35 pixels and
                            // raises posY by 13 pixels; type 1's next setAction puts posY back to
                            // homeY.
                            self4.tryMove(self4.steerTable[0][frame] * self4.slideSpeed << 16);
                            self4.posY += self4.steerTable[1][frame] << 16;
                        } else if (self4.type == 2) {
                            // Type 2 actions 4 and 5 spawn their effect once, on frame 7 and
                            // mirrored by facing; bumped stops a repeat and is cleared when the
                            // next attack starts.
                            if (self4.actionCode == 4) {
                                if (anim.frame == 7 && !self4.bumped) {
                                    self4.bumped = true;
                                    if (self4.facing == 2) {
                                        self4.screen.spawnEffect(-23, self4.posX + 0x360000, self4.posY - 0x1d0000);
                                    } else {
                                        self4.screen.spawnEffect(-22, self4.posX - 0x360000, self4.posY - 0x1d0000);
                                    }
                                }
                            } else if (self4.actionCode == 5 && anim.frame == 7 && !self4.bumped) {
                                self4.bumped = true;
                                if (self4.facing == 2) {
                                    self4.screen.spawnEffect(-21, self4.posX + 0x240000, self4.posY - 0x300000);
                                } else {
                                    self4.screen.spawnEffect(-20, self4.posX - 0x240000, self4.posY - 0x300000);
                                }
                                {
                                    Game x = Game.getInstance();
                                    x.playSound(11, 1);
                                }
                            }
                        }
                        // When advance reports true, the first two scratch entries are shifted by
                        // own pixel position and sent as a hit point.
                        boolean dx4 = anim.advance(Body.scratch);
                        if (dx4) {
                            // hitFlag limits each run of active frames to one hit box; the next
                            // frame without a point clears it, so a later run in the same
                            // animation can hit again.
                            if (!self4.hitFlag) {
                                int[] hitPoint = Body.scratch;
                                hitPoint[0] += self4.posX >> 16;
                                hitPoint[1] += self4.posY >> 16;
                                if (self4.actionCode == 2 && self4.type == 0) {
                                    {
                                        Game y = Game.getInstance();
                                        y.playSound(4, 1);
                                    }
                                }
                                GameScreen screen = self4.screen;
                                byte frameSet = self4.priority;
                                byte action = self4.actionCode;
                                // Value sent with the hit box, per type and attack argument;
                                // combinations not listed send 0.
                                int speed = 0;
                                if (self4.type == 0) {
                                    if (action == 1) {
                                        speed = 400;
                                    } else if (action == 0) {
                                        speed = 800;
                                    } else if (action == 2) {
                                        speed = 1600;
                                    }
                                } else if (self4.type == 1) {
                                    if (action == 3 || action == 4) {
                                        speed = 400;
                                    } else if (action == 2) {
                                        speed = 800;
                                    } else if (action == 1) {
                                        speed = 900;
                                    } else if (action == 0) {
                                        speed = 1200;
                                    }
                                } else if (self4.type == 2) {
                                    if (action == 1) {
                                        speed = 400;
                                    } else if (action == 0) {
                                        speed = 600;
                                    } else if (action == 2) {
                                        speed = 800;
                                    } else if (action == 3) {
                                        speed = 1200;
                                    }
                                }
                                screen.addHitBox(hitPoint, frameSet, speed, self4);
                                self4.hitFlag = true;
                                self4.bumped = true;
                            }
                        } else {
                            self4.hitFlag = false;
                        }
                    } else if (self4.type != 2 || (self4.actionCode != 4 && self4.actionCode != 5)) {
                        self4.setAction(1, (byte) -1);
                    }
                    break;
                }
                // Stagger: after targetSpeed units, a stunned player either gets the stagger
                // repeated or, once cooldown is reached, action 0x800 (if the vehicle faces the
                // player) or the turn; a player who is not stunned sends the vehicle back to idle.
                case 8192: {
                    int elapsed = dt;
                    Vehicle self4 = this;
                    self4.waitTimer += elapsed;
                    if (self4.waitTimer >= self4.targetSpeed) {
                        PlayerActor player = self4.screen.getPlayer();
                        if (player.isStunned()) {
                            // Type 0 leaves after one repeat; types 1 and 2 leave after two.
                            if (self4.type == 0 && self4.cooldown >= 1 || self4.type != 0 && self4.cooldown >= 2) {
                                if (self4.checkCondition(256)) {
                                    self4.setAction(0x800, (byte) -1);
                                    self4.stallCount = 0;
                                } else {
                                    self4.setAction(0x80000, (byte) -1);
                                }
                                self4.cooldown = 0;
                            } else {
                                self4.cooldown++;
                                // setAction clears waitTimer too; the extra reset keeps this
                                // frame's count out of the next wait.
                                self4.setAction(0x2000, (byte) 11);
                                self4.waitTimer = 0;
                            }
                        } else {
                            self4.setAction(1, (byte) -1);
                            self4.waitTimer = 0;
                            self4.cooldown = 0;
                        }
                        // Each sequence index is set to its last entry, so the next pick uses that
                        // entry and then wraps to 0; for example type 1's zigIndex becomes 4,
                        // which gives argument 3.
                        self4.patternIndex = (byte) (seqTableA[self4.type].length - 1);
                        self4.zigIndex = (byte) (seqTableB[self4.type].length - 1);
                        self4.zagIndex = (byte) (seqTableC[self4.type].length - 1);
                    }
                    break;
                }
                // Fall, from onHit arguments 15 and 16. While the animation plays, type 1 moves 8
                // pixels per new frame: argument 15 toward facing, 16 away from it.
                case 16384: {
                    if (finished && type == 1) {
                        short frame = animator.frame;
                        if (lastButton != frame) {
                            lastButton = (byte) frame;
                            if (actionCode == 15) {
                                tryMove((facing == 2 ? 1 : -1) * 0x80000);
                            } else if (actionCode == 16) {
                                tryMove((facing == 2 ? -1 : 1) * 0x80000);
                            }
                        }
                    }
                    // The fall ends in 0x8000 once posY is below the area or the animation has
                    // stopped. update has no case for 0x8000, and the refill and the decision
                    // block both skip it.
                    if (super.screen.isBelowArea(posY) || !finished) {
                        setAction(0x8000, (byte) -1);
                    }
                    break;
                }
                case 65536: {
                    Animator anim = this.animator;
                    if (!anim.playing) {
                        setAction(1, (byte) -1);
                    }
                    break;
                }
                // Push: once per new frame the vehicle moves bumpTable[type][frame] pixels in the
                // direction the decision block set in flags earlier in this same update. A blocked
                // move ends the push with 0x40000.
                case 131072: {
                    Vehicle self4 = this;
                    short frame = self4.animator.frame;
                    if (frame != self4.lastButton) {
                        self4.lastButton = (byte) frame;
                        // flags bit 2 pushes toward larger x and bit 1 toward smaller x. It is
                        // cleared every frame, so the push has to be requested again.
                        if ((self4.flags & 2) != 0) {
                            if (self4.tryMove(self4.bumpTable[self4.type][frame] << 16)) {
                                self4.setAction(0x40000, (byte) -1);
                            }
                        } else if ((self4.flags & 1) != 0 && self4.tryMove(-(self4.bumpTable[self4.type][frame] << 16))) {
                            self4.setAction(0x40000, (byte) -1);
                        }
                    }
                    self4.flags = 0;
                    break;
                }
                case 262144: {
                    Animator anim = this.animator;
                    if (!anim.playing) {
                        setAction(1, (byte) -1);
                    }
                    break;
                }
                // The turn animation changes facing only when it finishes, then returns to idle.
                case 524288: {
                    Animator anim = this.animator;
                    if (!anim.playing) {
                        facing = facing == 1 ? (byte) 2 : (byte) 1;
                        setAction(1, (byte) -1);
                    }
                    break;
                }
                // Appearing after relocation: when done, the vehicle faces the player, and within
                // nearLimit it opens at once with attack 3, restarting seqTableB from 0; otherwise
                // it goes idle.
                case 1048576: {
                    Vehicle self4 = this;
                    {
                        Animator anim = this.animator;
                        if (!anim.playing) {
                            self4.facing = self4.checkCondition(512) ? (byte) 1 : (byte) 2;
                            if (self4.checkCondition(8) || self4.checkCondition(4)) {
                                self4.setAction(0x1000, (byte) 3);
                                self4.zigIndex = 0;
                            } else {
                                self4.setAction(1, (byte) -1);
                            }
                        }
                    }
                    break;
                }
                // Relocation: when the animation ends, posX is set directly rather than through
                // tryMove, and the appear action 0x100000 follows.
                case 2097152: {
                    Vehicle self4 = this;
                    Animator anim = this.animator;
                    if (!anim.playing) {
                        PlayerActor player = self4.screen.getPlayer();
                        int playerX = player.getX() >> 16;
                        if (self4.escaping) {
                            // During an escape it jumps to the area edge opposite the player's
                            // half. For example, limits 0 and 320 give mid 160, and a player at
                            // 100 sends type 2 (30 pixels wide) to 320 - 15 = 305.
                            int mid = self4.leftLimit + ((self4.rightLimit - self4.leftLimit) >> 1);
                            if (playerX <= mid) {
                                self4.posX = (self4.rightLimit - ((self4.boundWidth >> 16) >> 1)) << 16;
                            } else {
                                self4.posX = (self4.leftLimit + ((self4.boundWidth >> 16) >> 1)) << 16;
                            }
                        } else if (playerX < self4.leftSafe) {
                            // A player past leftSafe gets the vehicle placed 16 pixels plus half
                            // the summed widths to the player's left, but no nearer the edge than
                            // half its width. For example width 30 and a player hit width of 20
                            // give dist 25, so x = playerX - 41.
                            int dist = ((self4.boundWidth >> 16) + player.getHitWidth()) >> 1;
                            int x = playerX - (16 + dist);
                            if (x < self4.leftLimit + ((self4.boundWidth >> 16) >> 1)) {
                                x = self4.leftLimit + ((self4.boundWidth >> 16) >> 1);
                            }
                            self4.posX = x << 16;
                        } else if (playerX > self4.rightSafe) {
                            int dist = ((self4.boundWidth >> 16) + player.getHitWidth()) >> 1;
                            int x = playerX + (16 + dist);
                            if (x > self4.rightLimit - ((self4.boundWidth >> 16) >> 1)) {
                                x = self4.rightLimit - ((self4.boundWidth >> 16) >> 1);
                            }
                            self4.posX = x << 16;
                        } else if (self4.checkCondition(512)) {
                            int dist = ((self4.boundWidth >> 16) + player.getHitWidth()) >> 1;
                            self4.posX = (playerX - (16 + dist)) << 16;
                        } else if (self4.checkCondition(1024)) {
                            int dist = ((self4.boundWidth >> 16) + player.getHitWidth()) >> 1;
                            self4.posX = (playerX + (16 + dist)) << 16;
                        }
                        // gap is refreshed so the facing test below sees the new side.
                        self4.gap = player.getX() - self4.posX;
                        self4.facing = self4.checkCondition(512) ? (byte) 1 : (byte) 2;
                        self4.setAction(0x100000, (byte) -1);
                    }
                    break;
                }
            }
        }
        this.stateTime += dt;
    }

    public final void resetState() {
        // Returns to idle straight away, whatever the current state.
        setAction(1, (byte) -1);
    }

    /**
     * Only type 2 reacts. It returns true, and sets pendingState to relocation as a side effect,
     * when the player is past a safe margin on the side the vehicle would have to follow.
     */
    private boolean isBeyondSafeZone() {
        boolean result = false;
        if (type != 2) {
            return false;
        }
        PlayerActor player = super.screen.getPlayer();
        int pPosX = player.getX() >> 16;
        if (pPosX < leftSafe && checkCondition(512)) {
            pendingState = 2048;
            result = true;
        } else if (pPosX > rightSafe && checkCondition(1024)) {
            pendingState = 2048;
            result = true;
        }

        return result;
    }


    /** Tests the first condition bit set in cond against the player's position and state. */
    private boolean checkCondition(int cond) {
        // Compares gap with half the summed hit widths of both bodies.
        if ((cond & 2) != 0) {
            if (Math.abs(gap) <= (super.hitWidth + super.screen.getPlayer().hitWidth) >> 1) {
                return true;
            } else {
                return false;
            }
        } else if ((cond & 4) != 0) {
            // Each distance bit is an inclusive bound on |gap|; for type 0, bit 4 holds up to
            // 0x1c0000, that is 28 pixels.
            if (Math.abs(gap) <= farLimit) {
                return true;
            } else {
                return false;
            }
        } else if ((cond & 8) != 0) {
            if (Math.abs(gap) <= nearLimit) {
                return true;
            } else {
                return false;
            }
        } else if ((cond & 0x10) != 0) {
            if (Math.abs(gap) <= coastLimit) {
                return true;
            } else {
                return false;
            }
        } else if ((cond & 0x20) != 0) {
            if (Math.abs(gap) <= brakeLimit) {
                return true;
            } else {
                return false;
            }
        } else if ((cond & 0x40) != 0) {
            // Exactly the reverse of bit 0x20, so a distance equal to brakeLimit counts as inside.
            if (Math.abs(gap) > brakeLimit) {
                return true;
            } else {
                return false;
            }
        } else if ((cond & 0x80) != 0) {
            return super.screen.getPlayer().isStunned();
        } else if ((cond & 0x100) != 0) { // facing the player
            // At gap 0 the vehicle faces the player in neither direction.
            if (facing == 1 && gap < 0 || facing == 2 && gap > 0) {
                return true;
            } else {
                return false;
            }
        } else if ((cond & 0x200) != 0) {
            // Zero gap falls here, so bits 0x200 and 0x400 together cover every gap.
            if (gap <= 0) {
                return true;
            } else {
                return false;
            }
        } else if ((cond & 0x400) != 0) {
            if (gap > 0) {
                return true;
            } else {
                return false;
            }
        } else if ((cond & 0x800) != 0) {
            // True when the vertical distance is more than 96 pixels.
            if (Math.abs(gapY) > 0x600000) {
                return true;
            } else {
                return false;
            }
        } else if ((cond & 0x1000) != 0) {
            // True when the two face different ways and the vehicle faces the player.
            if (facing != super.screen.getPlayer().getFacing()
                    && checkCondition(256)) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /** Moves horizontally by dx, stopping at solid tiles and at the player; returns true when blocked. */
    private final boolean tryMove(int dx) {
        boolean changed = false;
        int nextX = posX + dx;
        int boundsLeft;
        int boundsRight = (boundsLeft = posX + boundLeft) + boundWidth;
        int boundsTop;
        int boundsBottom = (boundsTop = posY + boundTop) + boundHeight;
        TileGrid map = super.screen.getMap();
        int tiltX = -1;
        // A shift of 20 turns 16.16 coordinates into 16-pixel tile indices.
        int minX = boundsLeft >> 20;
        int maxX = boundsRight >> 20;
        int minY = boundsTop >> 20;
        int maxY = boundsBottom >> 20;
        // Type 1 cannot leave its safe margins: a target past them reports blocked and posX stays
        // unchanged.
        if (type == 1 && (leftSafe << 16 > nextX || rightSafe << 16 < nextX)) {
            return true;
        }
        // A box that already overlaps a solid tile reports blocked without moving.
        for (int x = minX; x < maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                int flags = map.getTileAt(x, y);
                if ((flags & 1) != 0) {
                    return true;
                }
            }
        }
        // Scans tile columns outward from the leading edge to the target. Pushing both loop
        // counters past their ends stops at the first solid column, so the nearest wall wins.
        if (dx > 0) {
            int end = boundsRight + dx >> 20;
            for (int x = maxX; x <= end; x++) {
                for (int y = minY; y <= maxY; y++) {
                    int flags = map.getTileAt(x, y);
                    if ((flags & 1) != 0) {
                        tiltX = x;
                        x = end + 1;
                        y = maxY + 1;
                    }
                }
            }
            if (tiltX != -1) {
                // The stop is one pixel before the wall column's left edge, corrected by half of
                // boundLeft; for example tiltX 10 gives pixel 159 before that correction.
                nextX = ((tiltX << 4) - 1 << 16) - (boundLeft >> 1);
                changed = true;
            }
        } else {
            int end = boundsLeft + dx >> 20;
            for (int x = minX; x >= end; x--) {
                for (int y = minY; y <= maxY; y++) {
                    int flags = map.getTileAt(x, y);
                    if ((flags & 1) != 0) {
                        tiltX = x;
                        x = end - 1;
                        y = maxY + 1;
                    }
                }
            }
            if (tiltX != -1) {
                // The stop is the wall column's right edge; for example tiltX 10 gives pixel 176
                // before half of boundLeft is added.
                nextX = ((tiltX + 1 << 4) << 16) + (boundLeft >> 1);
                changed = true;
            }
        }
        // The player check starts from the unclipped target, so a player standing beyond a wall
        // can still clamp the result. The end of the method keeps the nearer of the two stops.
        int currentX = getX();
        int tempX = currentX + dx;
        PlayerActor player = super.screen.getPlayer();
        // The player blocks only when its status is not 8192, it is neither hidden nor just hit,
        // both bodies are alive and the player is solid.
        if (player.getStatus() != 8192 && !player.isHidden() && !player.isJustHit()) {
            int playerLeft;
            int playerRight;
            boolean playerCollidable = player.alive;
            boolean selfCollidable = super.alive;
            if (playerCollidable && selfCollidable) {
                int playerX = player.getX();
                playerLeft = playerX + player.getHitOffsetX();
                playerRight = playerLeft + player.getHitWidth();
                int selfLeft = posX + dx;
                int selfLeft2 = selfLeft + super.hitOffsetX;
                int selfRight = selfLeft2 + super.hitWidth;
                if (dx < 0) {
                    // Moving left with its own left hit edge inside the player's span, the vehicle
                    // stops one pixel right of the player plus half its box width; the rightward
                    // case mirrors this.
                    if (player.isSolid() && selfLeft2 < playerRight && selfLeft2 > playerLeft) {
                        tempX = playerRight + 0x10000 + (boundWidth >> 1);
                        changed = true;
                    }
                } else if (dx > 0 && player.isSolid() && selfRight > playerLeft && selfRight < playerRight) {
                    tempX = playerLeft - (boundWidth >> 1) - 0x10000;
                    changed = true;
                }
            }
        }
        // Keeps whichever stop is nearer in the direction of motion: the larger x when moving
        // left, the smaller otherwise. A dx of 0 takes the second branch.
        if (dx < 0) {
            posX = nextX > tempX ? nextX : tempX;
        } else {
            posX = nextX < tempX ? nextX : tempX;
        }
        gap = super.screen.getPlayer().getX() - posX;
        return changed;
    }

    /**
     * Used only for type 1 against a crouching player: argument 1 when both face the same way and
     * the ground ahead is clear, otherwise the slide attack 2.
     */
    private byte pickActionCode() {
        if (super.screen.getPlayer().facing == facing && isGroundClear()) {
            return 1;
        }
        // The slide speed scales with distance: a gap of -70 pixels facing 1 gives 70 / 14 = 5,
        // signed -5. Gaps under 14 pixels give 0.
        slideSpeed = Math.abs((gap >> 16) / 14) * (facing == 2 ? 1 : -1);
        return 2;
    }

    /**
     * Looks 65 pixels ahead in facing and one tile row above the row holding own y. A probe
     * outside the area limits counts as not clear, and otherwise bit 1 of the tile marks it as
     * blocked.
     */
    private boolean isGroundClear() {
        boolean clear;
        int offset = facing == 2 ? 0x410000 : -0x410000;
        int targetX = posX + offset >> 20;
        int targetY = (this.getY() >> 20) - 1;
        TileGrid map = super.screen.getMap();
        if (leftLimit <= posX + offset >> 16 && rightLimit >= posX + offset >> 16) {
            clear = (map.getTileAt(targetX, targetY) & 1) == 0;
        } else {
            return false;
        }

        return clear;
    }

    public final byte getAction() {
        return actionCode;
    }

    /**
     * Plays the animation for actions without an argument, mirrored when facing 1; it changes
     * neither state nor actionCode, which setAction writes afterwards.
     */
    public final void applyAction(int action) {
        int flags = facing == 1 ? SpriteCache.flipMask : SpriteCache.defaultFlags;
        switch (action) {
            case 1: {
                playAnim(0, true, flags);
                break;
            }
            case 4: {
                playAnim(3, false, flags);
                lastButton = 0;
                break;
            }
            case 0x800: {
                playAnim(4, false, flags);
                break;
            }
            case 0x10000: {
                playAnim(16, false, flags);
                break;
            }
            case 0x20000: {
                playAnim(1, true, flags);
                lastButton = 0;
                break;
            }
            case 0x40000: {
                int target;
                // Variant 16 replaces 2 when the player is below 32% of max health and the vehicle
                // is at level 0; for example max 100 gives the threshold 3200 / 100 = 32.
                if (super.screen.getPlayer().getHealth() < (super.screen.getPlayer().getMaxHealth() << 5) / 100 && healthLevel == 0) {
                    target = 16;
                } else {
                    target = 2;
                }
                playAnim(target, false, flags);
                break;
            }
            case 0x80000: {
				playAnim(17, false, flags);
				break;
			}
            case 0x100000: {
                playAnim(18, false, flags);
                break;
            }
            case 0x200000: {
                playAnim(19, false, flags);
                break;
            }
            case 0x400000: {
                playAnim(20, true, flags);
                break;
            }
        }
    }

    /**
     * Applies an action and its argument, maps them to an animation, and updates state, actionCode
     * and the hitbox together.
     */
    private void setAction(int action, byte arg) {
        int flags = facing == 1 ? SpriteCache.flipMask : SpriteCache.defaultFlags;
        if (type == 1) {
			// Type 1 drops any posY offset left by its slide attack, except while state is -1.
			if(super.state != -1 && posY != homeY) {
				posY = homeY;
			}

            // Type 1 has no 0x40000 or 0x80000 animations; both become idle with no argument.
            switch(action) {
                case 0x40000:
                case 0x80000:
                    action = 1;
                    arg = -1;
            }
            
            if(action == 0x1000) {
                this.actionArg = arg;
            }
        }

        switch (action) {
            // Attack arguments 0 to 6 select variants 5 to 11, and any other argument selects
            // variant 0. Resetting lastButton, hitFlag and bumped lets the new attack move, hit
            // and spawn effects from frame 0.
            case 0x1000: {
                int frame = 0;
                lastButton = -1;
                hitFlag = false;
                bumped = false;
                if (arg == 0) {
                    if (type == 0) {
                        Game x = Game.getInstance();
                        x.playSound(4, 1);
                    }
                    frame = 5;
                } else if (arg == 1) {
                    if (type == 0) {
                        Game x = Game.getInstance();
                        x.playSound(4, 1);
                    }
                    frame = 6;
                } else if (arg == 2) {
                    frame = 7;
                } else if (arg == 3) {
                    if (type == 1) {
                        Game x = Game.getInstance();
                        x.playSound(4, 1);
                    }
                    frame = 8;
                } else if (arg == 4) {
                    if (type == 1) {
                        Game x = Game.getInstance();
                        x.playSound(4, 1);
                    }
                    frame = 9;
                } else if (arg == 5) {
                    frame = 10;
                } else if (arg == 6) {
                    frame = 11;
                }
                playAnim(frame, false, flags);
                break;
            }
            // Stagger: argument 11 selects variant 12 and 12 selects 13. It plays sound 0 and
            // restarts waitTimer, so every repeat waits the full targetSpeed.
            case 0x2000: {
                {
                    Game x2 = Game.getInstance();
                    x2.playSound(0, 1);
                }
                this.waitTimer = 0;
                int frame = 0;
                if (arg == 11) {
                    frame = 12;
                } else if (arg == 12) {
                    frame = 13;
                }
                playAnim(frame, false, flags);
                break;
            }
            // Fall: argument 15 selects variant 14 and 16 selects 15; lastButton starts at 0 for
            // type 1's per-frame push.
            case 0x4000: {
                int frame = 0;
                if (arg == 15) {
                    frame = 14;
                } else if (arg == 16) {
                    frame = 15;
                }
                playAnim(frame, false, flags);
                lastButton = 0;
                break;
            }
            default: {
                applyAction(action);
                break;
            }
        }
        // state, actionCode and stateTime are written only after the animation is chosen. Callers that
        // compare state against the old action must do so before calling setAction.
        super.state = action;
        actionCode = arg;
        this.stateTime = 0;
        // The box is reset for every type; only type 0 goes on to recompute its pixel fields
        // below.
        this.boundTop = this.params[13];
        this.boundHeight = this.params[15];
        Vehicle self = this;
        if (self.type != 0) {
            return;
        }
        // type 0 uses the alternate hitbox during attack 2
        if (self.state == 0x1000 && self.actionCode == 2) {
            self.boundTop = self.params[16];
            self.boundHeight = self.params[17];
            // The alternate box scales the pixel fields with a shift of 15, so they come out twice
            // what a 16.16 to pixel conversion would give. For example, params[16] of -16 << 16
            // gives hitOffsetY -32, not -16.
            self.hitOffsetY = self.boundTop >> 15;
            self.hitHeight = self.boundHeight >> 15;
            return;
        }
        self.boundTop = self.params[13];
        self.boundHeight = self.params[15];
        self.hitOffsetY = self.boundTop >> 16;
        self.hitHeight = self.boundHeight >> 16;
    }

    private final void playAnim(int variant, boolean loop, int flags) {
        // The restart flag is always true here, so replaying the current action starts its
        // animation again.
        animator.play(frames[variant], true, loop, flags);
    }

    /**
     * Applies a hit, but only while not escaping and only when the player faces the vehicle
     * (player facing 2 from the vehicle's left or at its x, or facing 1 from its right or at its
     * x). Any other hit does nothing.
     */
    public final void onHit(int dmg, Body other) {
        int dmg2;
        if (!escaping) {
            Body body = this;
            int gapX = super.screen.getPlayer().getX() - body.getX();
            if ((((body.screen.getPlayer().getFacing() == 2 && gapX <= 0) || (body.screen.getPlayer().getFacing() == 1 && gapX >= 0)) ? 1 : 0) != 0) {
                byte activeMode = super.screen.getPlayer().getActiveMode();
                int resetValue = 0;
                int slideAmount = 0;
                if (type == 1) {
                    // Type 1 never drops below a tenth of maxReserve. A hit that would pass that
                    // floor clamps the energy there and triggers the fall.
                    resetValue = maxReserve / 10;
                    // Type 1 takes double damage when it does not face the player, and is pushed 6
                    // pixels away, or 12 in player modes 3 and 4.
                    if (!checkCondition(256)) {
                        dmg *= 2;
                    }
                    slideAmount = 0x60000;
                    if (activeMode == 3 || activeMode == 4) {
                        slideAmount *= 2;
                    }
                }
                // Type 1 in the step or push states does not take the hit; it starts action 0x800
                // instead.
                if (type == 1 && (super.state & 0x20004) != 0) {
                    setAction(0x800, (byte) -1);
                    stallCount = 0;
                    return;
                }
                // States without 0x200000, 0x100000, 0x2000 and 0x800 can be damaged and
                // staggered; stagger and 0x800 have their own rules further down.
                if ((super.state & 0x302800) == 0) {
                    // Mode 3 takes up to three health points and mode 4 up to two, stopping at 0.
                    // Each point spawns an effect, alternating between the hit box's left and
                    // right edges and rising 10 pixels per point.
                    if (activeMode == 3) {
                        for (int l = 0; l < 3 && health > 0; l++) {
                            super.screen.spawnEffect(-6, posX + ((hitOffsetX + (l & 1) * super.hitWidth) << 16), posY + ((super.hitOffsetY + hitHeight - l * 10) << 16));
                            health--;
                        }

                    } else if (activeMode == 4) {
                        for (int l = 0; l < 2 && health > 0; l++) {
                            super.screen.spawnEffect(-6, posX + ((hitOffsetX + (l & 1) * super.hitWidth) << 16), posY + ((super.hitOffsetY + hitHeight - l * 10) << 16));
                            health--;
                        }
                    }
                    if (super.state == 4096) {
                        // For attacks that can be interrupted (type 0: 0 and 2; type 1: 0, 1 and
                        // 2; type 2: 1 and 3), damage counts only after bumped is set. Other
                        // attacks take double damage below.
                        if ((0 | (type == 0 && (actionCode == 0 || actionCode == 2) ? 1 : 0) | (type == 1 && (actionCode == 2 || actionCode == 1 || actionCode == 0) ? 1 : 0) | (type == 2 && (actionCode == 3 || actionCode == 1) ? 1 : 0)) != 0) {
                            if (bumped) {
                                if (!checkCondition(256) && type == 0) {
                                    // Type 0 takes triple damage from behind during these attacks.
                                    dmg *= 3;
                                }
                                // A hit falls when the reserve left would be at or below
                                // resetValue. For example type 0 with reserve 500 and a tripled
                                // hit of 600 gives -100, so reserve becomes 0 and it falls with
                                // argument 15.
                                if (resetValue >= reserve - dmg) {
                                    if (type == 1) {
                                        reserve = maxReserve / 10;
                                    } else {
                                        reserve = 0;
                                    }
                                    // Type 0 always falls with 15; types 1 and 2 fall with 16 when
                                    // they face the player and 15 otherwise.
                                    if (type != 1 && type != 2 || !checkCondition(256)) {
                                        setAction(0x4000, (byte) 15);
                                        return;
                                    } else {
                                        setAction(0x4000, (byte) 16);
                                        return;
                                    }
                                }
                                reserve -= dmg;
                                // Type 0's attack 2 is interrupted by a stagger only after frame
                                // 10; earlier it only loses reserve.
                                if (type == 0 && actionCode == 2) {
                                    Animator anim = this.animator;
                                    if (anim.frame > 10) {
                                        setAction(0x2000, (byte) 11);
                                        cooldown = 0;
                                        return;
                                    }
                                } else {
                                    setAction(0x2000, (byte) 11);
                                    cooldown = 0;
                                    if (type == 1) {
                                        // The push points away from the player: a vehicle left of
                                        // the player moves to smaller x.
                                        tryMove(getX() - super.screen.getPlayer().getX() < 0 ? -slideAmount : slideAmount);
                                        return;
                                    }
                                }
                            }
                        } else {
                            dmg2 = dmg << 1;
                            if (resetValue >= reserve - dmg2) {
                                if (type == 1) {
                                    reserve = maxReserve / 10;
                                } else {
                                    reserve = 0;
                                }
                                if (type != 1 && type != 2 || !checkCondition(256)) {
                                    setAction(0x4000, (byte) 15);
                                    return;
                                } else {
                                    setAction(0x4000, (byte) 16);
                                    return;
                                }
                            }
                            reserve -= dmg2;
                            setAction(0x2000, (byte) 11);
                            cooldown = 0;
                            if (type == 1) {
                                tryMove(getX() - super.screen.getPlayer().getX() < 0 ? -slideAmount : slideAmount);
                            }
                        }
                        return;
                    }
                    // Outside attacks damage is doubled, except that type 0 takes nothing while
                    // turning. For example type 1 at reserve 1000 not facing the player: 200
                    // doubles to 400 and then to 800, leaving 200, at or below the floor of 600,
                    // so it falls at 600.
                    if (type != 0 || super.state != 0x80000) {
                        dmg2 = dmg << 1;
                        if (resetValue >= reserve - dmg2) {
                            if (type == 1) {
                                reserve = maxReserve / 10;
                            } else {
                                reserve = 0;
                            }
                            if (type != 1 && type != 2 || !checkCondition(256)) {
                                setAction(0x4000, (byte) 15);
                                return;
                            } else {
                                setAction(0x4000, (byte) 16);
                                return;
                            }
                        }
                        reserve -= dmg2;
                        setAction(0x2000, (byte) 11);
                        cooldown = 0;
                        if (type == 1) {
                            tryMove(getX() - super.screen.getPlayer().getX() < 0 ? -slideAmount : slideAmount);
                            return;
                        }
                    }
                } else if (super.state == 0x2000) {
                    if (activeMode == 3) {
                        for (int l = 0; l < 3 && health > 0; l++) {
                            super.screen.spawnEffect(-6, posX + ((hitOffsetX + (l & 1) * super.hitWidth) << 16), posY + ((super.hitOffsetY + hitHeight - l * 10) << 16));
                            health--;
                        }

                    } else if (activeMode == 4) {
                        for (int l = 0; l < 2 && health > 0; l++) {
                            super.screen.spawnEffect(-6, posX + ((hitOffsetX + (l & 1) * super.hitWidth) << 16), posY + ((super.hitOffsetY + hitHeight - l * 10) << 16));
                            health--;
                        }
                    }
                    if (resetValue >= reserve - dmg) {
                        if (type == 1) {
                            reserve = maxReserve / 10;
                        } else {
                            reserve = 0;
                        }
                        if (type != 1 && type != 2 || !checkCondition(256)) {
                            setAction(0x4000, (byte) 15);
                            return;
                        } else {
                            setAction(0x4000, (byte) 16);
                            return;
                        }
                    }
                    reserve -= dmg;
                    if (type == 1) {
                        tryMove(getX() - super.screen.getPlayer().getX() < 0 ? -slideAmount : slideAmount);
                        return;
                    }
                } else if (super.state == 0x800 && type == 2 && escapeUsed && (activeMode == 3 || activeMode == 4)) {
                    int dmg3 = dmg * 3;
                    if (resetValue >= reserve - dmg3) {
                        if (type == 1) {
                            reserve = maxReserve / 10;
                        } else {
                            reserve = 0;
                        }
                        if (checkCondition(256)) {
                            setAction(0x4000, (byte) 16);
                            return;
                        } else {
                            setAction(0x4000, (byte) 15);
                            return;
                        }
                    }
                    reserve -= dmg3;
                    setAction(0x2000, (byte) 11);
                    cooldown = 0;
                    if (type == 1) {
                        tryMove(getX() - super.screen.getPlayer().getX() < 0 ? -slideAmount : slideAmount);
                        return;
                    }
                }
                return;
            }
        }
    }
}
