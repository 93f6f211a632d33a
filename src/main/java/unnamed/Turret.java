/*
 * Runs one pooled game sprite that can be any of many kinds. setType picks the kind's frames,
 * hitbox, flag bits and start state. update advances a state machine chosen by the first matching
 * flag, and setState runs each new state's entry actions: animations, tile marking, rewards and
 * spawned shots. Crates, the platform and the door OR the value 5 into shared map tiles to make
 * them solid, and clear it with & -6 when they open, die or are reset. Beams and lasers size their
 * hitboxes by walking tiles and by scanning the screen's effect array for solid crates, boxes and
 * platforms. Damage is reported through addHitBox, and state 7 disables the sprite and removes it
 * from the screen.
 */
package unnamed;

/**
 * Multi-purpose sprite whose behaviour is chosen by flag bits in setType. Flag 1024 is a zone
 * marker, 64 a one-shot pickup, shot or crate, 256 a beam or door, 512 a laser, and 128 a lever or
 * panel. Positions posX and posY are 16.16 fixed point, so >>16 gives pixels and >>20 gives 16-pixel
 * tiles.
 */
public final class Turret extends Body implements FrameTable {
   /**
    * -128 means "spawn nothing when this dies"; setState(6) and the lasers pass any other value to
    * spawnEffect.
    */
   private int spawnType = -128;
   /**
    * Per-kind animation table. update and setState pick entries 0 to 3 by state. For zone kinds 39
    * to 47 it is a fresh two-entry array whose entry 1 comes from tailTable and whose entry 0 is
    * -1.
    */
   private short[] frames;
   /**
    * Beam length in pixels, set by measureClearance in setType or on every oscillate call, and
    * turned into a 3-pixel-wide strip by updateBeamHitbox.
    */
   private int reach = 0;
   /**
    * Milliseconds an armed beam waits in state 0 before warming up (or, for kind 28, before it
    * starts sweeping).
    */
   private int idleTime = 100;
   /**
    * Milliseconds spent in state 1 before firing. Only kinds 20 to 27 set it, so other kinds keep
    * whatever an earlier use of this pooled sprite left.
    */
   private int warmupTime = 0;
   /**
    * Milliseconds a beam may stay in state 3 before going back to 0 (kinds 25 to 27 never time
    * out). It also ends the state 2 pause, which is timed from the last entry to state 3.
    */
   private int fireTime = 1000;
   /**
    * Kind 28's pause in state 2 after it hits the player. The beam keeps sweeping during the
    * pause.
    */
   private int pauseTime = 600;
   /**
    * Milliseconds accumulated in laser state 3. It is reset on each entry to state 3 and compared
    * with attackDuration.
    */
   private int attackTicks = 0;
   /**
    * Firing time of a laser before it enters state 6: 600 for kinds 29 to 31, 200 for the shots
    * -14 to -16.
    */
   private int attackDuration = 0;
   /**
    * Beams only advance while this is set. A lever entering state 5 clears it on every beam in the
    * lever's cell, and update then drops them to state 0.
    */
   private boolean armed = false;
   /**
    * Fixed-point x bounds of kind 28's sweep, loaded from the map pair of the sprite's cell when
    * the sweep starts.
    */
   private int burstLeftLimit = 0;
   private int burstRightLimit = 0;
   /**
    * Sweep direction, using the facing codes: 2 moves right, 1 moves left.
    */
   private byte burstDir = 2;
   /**
    * Fixed-point pixels per millisecond: 2048 * dt is added to posX, so 16 ms moves 32768, half a
    * pixel.
    */
   private int burstSpeed = 2048;
   /**
    * Pixel start and target of a -22 or -23 charge, fixed when setType runs. chargeProgress counts
    * up by dt/2 toward chargeRange.
    */
   private int chargeOriginX = 0;
   private int chargeOriginY = 0;
   private int chargeDestX = 0;
   private int chargeDestY = 0;
   private int chargeProgress = 0;
   /**
    * Divisor for the charge interpolation in update; setType keeps it at 40 or more, so it is
    * never zero.
    */
   private int chargeRange = 0;
   /**
    * The solid sprite that cut the beam short at the last aimLaser call, or null. In state 1,
    * update re-aims once it is gone or, for a kind-18 crate, once it has moved.
    */
   private Turret laserBlocker = null;
   /**
    * The blocker's y when the beam was aimed. A change shows that a falling crate no longer sits
    * where the beam was cut.
    */
   private int blockerY = 0;
   /**
    * Pixel coordinate of the beam's far end, captured on entry to state 3. updateLaserLimit
    * restores it once the player leaves the beam, and the state-6 shot uses it to size its own
    * hitbox.
    */
   private int laserEnd = 0;

   public Turret(SpriteCache sc) {
      super(sc);
   }

   /**
    * Configures this pooled sprite for a new kind. It resets the per-kind fields, then sets flags,
    * hitbox and initial state at the end, after every case has filled r. The fields that only some
    * cases set (reach, warmupTime, activeHalfWidth and so on) keep their previous values for the other
    * kinds.
    */
   public final void setType(int action) {
      Game game = Game.getInstance();
      SpriteCache res = game.getSpriteCache();
      // The kind is kept as a short. The zone, item and trigger cases below test this value again
      // in update and setState.
      this.kind = (short)action;
      this.visible = true;
      this.alive = true;
      this.chargeProgress = 0;
      // Hitbox as x offset, y offset, width and height. Kinds that never fill it get an empty
      // hitbox from setHitbox below.
      int[] r = new int[]{0, 0, 0, 0};
      int flagBits = 0;
      int initialState = 0;
      short frame;
      // Cleared for every kind so that only crates 16 and 17 and lasers 29 to 31, which set it
      // below, carry a spawn into state 6.
      this.spawnType = -128;
      switch(action) {
      // Flag 72 is 64 plus 8. Kinds that start in state 6 are pure effects: setState(6) below
      // replays frames[1] once, and update retires them to state 7 when the animation stops.
      case -25:
      case -24:
         flagBits = 72;
         this.frames = action == -24?FrameTable.vanishA:FrameTable.vanishB;
         initialState = 6;
         frame = this.frames[1];
         this.animator.play(frame, false);
         break;
      case -23:
      case -22:
         this.activeHalfWidth = 1677721600;
         this.chargeProgress = 0;
         // Start point in pixels, taken from this sprite's current position, so posX and posY must
         // be placed before setType is called.
         this.chargeOriginX = this.posX >> 16;
         this.chargeOriginY = this.posY >> 16;
         this.chargeDestX = super.screen.getPlayer().getX() >> 16;
         this.chargeDestY = super.screen.getPlayer().getCenterY() >> 16;
         // Short hops are stretched to 40 pixels, and the side is chosen against the car's x, not
         // the player's. Example: origin 100, player at 120 gives range 20; with the car at 150,
         // 120 < 150, so the target becomes 60 and the range 40.
         this.chargeRange = Math.abs(this.chargeDestX - this.chargeOriginX);
         if(this.chargeRange < 40) {
            this.chargeRange = 40;
            if(this.chargeDestX < super.screen.getCar().getX() >> 16)
               this.chargeDestX = this.chargeOriginX - 40;
            else
               this.chargeDestX = this.chargeOriginX + 40;
         }
         flagBits = 72;
         this.frames = action == -22?FrameTable.chargeA:FrameTable.chargeB;
         initialState = 0;
         // Priority is passed to addHitBox with each hit this sprite reports.
         this.priority = 2;
         frame = this.frames[1];
         this.animator.play(frame, false);
         break;
      case -21:
      case -20:
         this.activeHalfWidth = 1677721600;
         flagBits = 72;
         this.frames = action == -20?FrameTable.dashA:FrameTable.dashB;
         initialState = 0;
         frame = this.frames[1];
         this.priority = 2;
         this.animator.play(frame, false);
         // Dash shots take their hitbox from the first frame. Vanish, pop and spark kinds skip
         // this and keep an empty hitbox.
         readFrameBounds(res, frame, r);
         break;
      case -19:
      case -9:
      case -8:
         flagBits = 72;
         // -8 uses popA, -9 popB and -19 popC.
         this.frames = action == -8?FrameTable.popA:(action == -9?FrameTable.popB:FrameTable.popC);
         initialState = 6;
         frame = this.frames[1];
         this.animator.play(frame, false);
         break;
      case -18:
      case -17:
         flagBits = 72;
         this.priority = 2;
         this.frames = action == -17?FrameTable.shotA:FrameTable.shotB;
         frame = this.frames[0];
         this.animator.play(frame, false);
         readFrameBounds(res, frame, r);
         // The shot's hitbox is made 3 pixels taller than its frame.
         r[3] += 3;
         break;
      case -16:
         // Flag 520 is 512 plus 8, so update runs the laser state machine. -16 is the rightward
         // shot that laser 30 spawns in its state 6.
         flagBits = 520;
         this.frames = FrameTable.beamShotRight;
         frame = this.frames[0];
         this.animator.play(frame, true);
         this.priority = 4;
         readFrameBounds(res, frame, r);
         this.attackDuration = 200;
         this.activeHalfWidth = 209715200;
         this.visibleHalfWidth = 104857600;
         break;
      case -15:
         flagBits = 520;
         this.frames = FrameTable.beamShotLeft;
         frame = this.frames[0];
         this.animator.play(frame, true);
         this.priority = 4;
         readFrameBounds(res, frame, r);
         this.attackDuration = 200;
         this.activeHalfWidth = 1677721600;
         this.visibleHalfWidth = 838860800;
         break;
      case -14:
         this.activeHalfHeight = 838860800;
         flagBits = 520;
         this.frames = FrameTable.beamShotUp;
         frame = this.frames[0];
         this.animator.play(frame, true);
         this.priority = 4;
         readFrameBounds(res, frame, r);
         this.attackDuration = 200;
         break;
      case -13:
      case -12:
         flagBits = 72;
         this.frames = action == -12?FrameTable.sparkA:FrameTable.sparkB;
         initialState = 6;
         frame = this.frames[1];
         this.animator.play(frame, false);
         break;
      case -11:
      case -10:
         flagBits = 72;
         this.frames = action == -10?FrameTable.puffA:FrameTable.puffB;
         initialState = 6;
         frame = this.frames[1];
         this.animator.play(frame, false);
         break;
      case -7:
         // Flag 84 is 64, 16 and 4. Bit 4 makes update consume the item with setState(6) as soon
         // as the player touches it.
         flagBits = 84;
         this.frames = FrameTable.itemRevive;
         frame = this.frames[0];
         this.animator.play(frame, true);
         // collidesWith(mask) only matches masks that share a bit with actMask.
         this.actMask = 1;
         readFrameBounds(res, frame, r);
         break;
      case -6:
         flagBits = 84;
         this.frames = FrameTable.itemSignal;
         frame = this.frames[0];
         this.animator.play(frame, true);
         this.actMask = 1;
         readFrameBounds(res, frame, r);
         break;
      case 16:
      case 17:
      case 18:
         this.frames = FrameTable.crate;
         // Crate 16 releases item -6 and crate 17 item -7 when destroyed. Crate 18 releases
         // nothing, but it falls in update.
         if(action == 16) {
            this.spawnType = -6;
         } else if(action == 17) {
            this.spawnType = -7;
         }
         // Flag 81 is 64, 16 and 1. Bit 1 lets onHit send the crate to state 6 once its health
         // reaches 0.
         flagBits = 81;
         this.health = 100;
         frame = this.frames[0];
         this.animator.play(frame, true);
         this.actMask = 5;
         // Marks the crate's 2 by 2 tiles solid, starting one column left of its own tile.
         // setState(6) and reset clear the same tiles using the same arguments.
         this.markBlock((this.posX >> 20) - 1, this.posY >> 20, 5, 2, 2);
         // Crates, the lever and the box read their bounds through the static
         // SpriteCache.readBounds, not through readFrameBounds.
         SpriteCache.readBounds(r, frame);
         break;
      case 19:
         flagBits = 84;
         this.frames = FrameTable.itemLife;
         frame = this.frames[0];
         this.animator.play(frame, true);
         this.actMask = 1;
         readFrameBounds(res, frame, r);
         // The extra life gets a hitbox 5 pixels taller than its frame.
         r[3] += 5;
         break;
      case 20:
      case 21:
      case 22:
      case 25:
         // Warm-up is 2000 ms for kind 20, 3000 ms for kind 22, and 1000 ms for kinds 21 and 25.
         this.warmupTime = action == 20?2000:(action == 22?3000:1000);
         // Flag 264 is 256 plus 8, so update runs the beam state machine.
         flagBits = 264;
         this.armed = true;
         // Kind 25, like 26 and 27, starts firing at once. update never times these kinds out of
         // state 3.
         if(action == 25) {
            initialState = 3;
         }
         this.frames = FrameTable.beamDown;
         frame = this.frames[0];
         this.facing = 4;
         this.animator.play(frame, true);
         this.priority = 8;
         readFrameBounds(res, frame, r);
         // Beam length in pixels to the first blocking tile. Must run after facing is set.
         this.reach = this.measureClearance(this.facing);
         this.activeHalfHeight = 52428800;
         this.visibleHalfHeight = 26214400;
         break;
      case 23:
      case 26:
         this.warmupTime = 3000;
         flagBits = 264;
         this.armed = true;
         if(action == 26) {
            initialState = 3;
         }
         this.frames = FrameTable.beamLeft;
         frame = this.frames[0];
         this.facing = 1;
         this.animator.play(frame, true);
         this.priority = 8;
         readFrameBounds(res, frame, r);
         // Sideways beams measure their reach along facing 1 (left) or 2 (right).
         this.reach = this.measureClearance(this.facing);
         this.activeHalfWidth = 26214400;
         this.visibleHalfWidth = 13107200;
         break;
      case 24:
      case 27:
         this.warmupTime = 3000;
         flagBits = 264;
         this.armed = true;
         if(action == 27) {
            initialState = 3;
         }
         this.frames = FrameTable.beamRight;
         frame = this.frames[0];
         this.facing = 2;
         this.animator.play(frame, true);
         this.priority = 8;
         readFrameBounds(res, frame, r);
         this.reach = this.measureClearance(this.facing);
         this.activeHalfWidth = 26214400;
         this.visibleHalfWidth = 13107200;
         break;
      // Kind 28 gets no reach here. oscillate recomputes it on every tick while the beam sweeps,
      // and it uses idleTime, not warmupTime.
      case 28:
         flagBits = 264;
         this.armed = true;
         this.frames = FrameTable.beamDown;
         frame = this.frames[0];
         this.facing = 4;
         this.animator.play(frame, true);
         this.priority = 8;
         readFrameBounds(res, frame, r);
         this.activeHalfHeight = 52428800;
         this.visibleHalfHeight = 26214400;
         break;
      case 29:
         flagBits = 520;
         this.frames = FrameTable.laserUp;
         frame = this.frames[0];
         this.animator.play(frame, true);
         this.priority = 2;
         readFrameBounds(res, frame, r);
         // When laser 29 enters state 6 it spawns a -14 shot, which then travels up the beam.
         this.spawnType = -14;
         this.attackDuration = 600;
         this.activeHalfWidth = 26214400;
         this.visibleHalfWidth = 13107200;
         break;
      case 30:
         flagBits = 520;
         this.frames = FrameTable.laserRight;
         frame = this.frames[0];
         this.animator.play(frame, true);
         readFrameBounds(res, frame, r);
         this.spawnType = -16;
         this.attackDuration = 600;
         this.activeHalfWidth = 1677721600;
         this.visibleHalfWidth = 838860800;
         break;
      case 31:
         flagBits = 520;
         this.frames = FrameTable.laserLeft;
         frame = this.frames[0];
         this.animator.play(frame, true);
         readFrameBounds(res, frame, r);
         this.spawnType = -15;
         this.attackDuration = 600;
         this.activeHalfWidth = 1677721600;
         this.visibleHalfWidth = 838860800;
         break;
      // Flag 145 is 128, 16 and 1. The lever goes through onHit to state 4 and then to 5, where it
      // disarms beams.
      case 32:
         flagBits = 145;
         this.frames = FrameTable.lever;
         frame = this.frames[0];
         this.animator.play(frame, true);
         this.actMask = 1;
         SpriteCache.readBounds(r, frame);
         break;
      case 33:
         // Flag 85 is 64, 16, 4 and 1, so the box is removed when the player touches it and can
         // also be destroyed by onHit.
         flagBits = 85;
         this.frames = FrameTable.box;
         frame = this.frames[0];
         this.animator.play(frame, true);
         this.actMask = 5;
         SpriteCache.readBounds(r, frame);
         break;
      case 34: {
         // The platform carries bits 64 and 4 among others, so update only consumes it during a
         // heavy drop.
         flagBits = 2132;
         this.frames = FrameTable.platform;
         frame = this.frames[0];
         this.animator.play(frame, true);
         this.actMask = 4;
         TileGrid map = super.screen.getMap();
         // The three tiles start one column left of the sprite's tile. unmarkRow clears exactly
         // these three.
         int c = (this.posX >> 20) - 1;
         int rr = this.posY >> 20;
         // make the three tiles under the platform solid
         for(int i = 0; i < 3; ++i) {
            int id = map.indexOf(c + i, rr);
            // ORs in 5, setting bits 1 and 4 of the tile value and keeping the others. unmarkRow
            // removes them with & -6.
            map.setTileValue(id, map.valueAtIndex(id, 1, 1) | 5);
         }

         SpriteCache.readBounds(r, frame);
         break;
      }
      // Flag 272 is 256 plus 16. The door uses the beam branch of update and setState, but under
      // its own kind-35 rules.
      case 35:
         flagBits = 272;
         this.frames = FrameTable.door;
         frame = this.frames[0];
         this.animator.play(frame, true);
         readFrameBounds(res, frame, r);
         break;
      case 36:
         flagBits = 144;
         this.frames = FrameTable.panelA;
         frame = this.frames[0];
         this.animator.play(frame, true);
         break;
      case 37:
         flagBits = 144;
         this.frames = FrameTable.panelB;
         // Panel B starts as if already used: state 5 with its final frame.
         initialState = 5;
         frame = this.frames[2];
         this.animator.play(frame, true);
         break;
      case 38:
         flagBits = 144;
         this.frames = FrameTable.panelC;
         frame = this.frames[0];
         this.animator.play(frame, true);
         readFrameBounds(res, frame, r);
         break;
      case 39:
      case 40:
      case 41:
      case 42:
      case 43:
      case 44:
      case 45:
      case 46:
      case 47: {
         // Flag 1040 is 1024 plus 16, making these zone markers driven only by the player entering
         // and leaving their trigger cell.
         flagBits = 1040;
         short[] fs = new short[]{-1, -1};
         // 47 minus the kind gives the tailTable index, so kind 47 reads entry 0 and kind 39 entry
         // 8.
         fs[1] = FrameTable.tailTable[47 - action];
         this.frames = fs;
         break;
      }
      case 48:
      case 49:
      case 50:
      case 51:
         // Flag 8 alone matches none of the flag branches in update, so these kinds reach the
         // trigger handling at the end of update.
         flagBits = 8;
         // Invisible trigger kinds start in state 8, which paint skips.
         initialState = 8;
         break;
      default:
         break;
      }

      // These three calls run after the switch for every kind. setHitbox must come before
      // setState, because entering state 3 replaces the hitbox with the beam strip for kinds 25 to
      // 27.
      this.flagBits = (short)flagBits;
      this.setHitbox(r[0], r[1], r[2], r[3]);
      this.setState(initialState);
   }

   /**
    * Fills r with the frame's x offset, y offset, width and height from the cache's first entry.
    */
   private static void readFrameBounds(SpriteCache res, int frame, int[] r) {
      r[0] = res.minX(frame, 0);
      r[1] = res.minY(frame, 0);
      r[2] = res.getSpriteWidth(frame, 0);
      r[3] = res.height(frame, 0);
   }

   /**
    * ORs 5 into a 2 by 2 block: columns c and c + 1, rows r and r - 1. Example: c 9 and r 6 mark
    * (9,6), (9,5), (10,6) and (10,5).
    */
   private final void markBlock(int c, int r, int cols, int rows, int flag) {
      TileGrid map = super.screen.getMap();
      for(int i = 0; i < 2; ++i) {
         for(int j = 0; j < 2; ++j) {
            int id = map.indexOf(c + i, r - j);
            map.setTileValue(id, map.valueAtIndex(id, 1, 1) | 5);
         }
      }

   }

   /**
    * Makes the five tiles from the sprite's tile row downward in its column solid. The door calls
    * this whenever it closes.
    */
   private final void markColumn(int dx, int dy) {
      TileGrid map = super.screen.getMap();
      int col = this.posX >> 20;
      int row = this.posY >> 20;
      for(int i = 0; i < 5; ++i) {
         int id = map.indexOf(col, row + i);
         map.setTileValue(id, map.valueAtIndex(id, 1, 1) | 5);
      }
   }

   /**
    * Clears the same three tiles that setType made solid for the platform.
    */
   private final void unmarkRow(int dx, int dy) {
      TileGrid map = super.screen.getMap();
      int col = (this.posX >> 20) - 1;
      int row = this.posY >> 20;
      for(int i = 0; i < 3; ++i) {
         int id = map.indexOf(col + i, row);
         map.setTileValue(id, map.valueAtIndex(id, 1, 1) & -6);
      }

   }

   /**
    * -6 is every bit except 1 and 4, so the & clears exactly what markBlock set and keeps the
    * tiles' other bits.
    */
   private final void unmarkBlock(int c, int r, int cols, int rows, int flag) {
      TileGrid map = super.screen.getMap();
      for(int i = 0; i < 2; ++i) {
         for(int j = 0; j < 2; ++j) {
            int id = map.indexOf(c + i, r - j);
            map.setTileValue(id, map.valueAtIndex(id, 1, 1) & -6);
         }
      }

   }

   /**
    * Opens the same five-tile column that markColumn closes.
    */
   private final void unmarkColumn(int r, int dx) {
      TileGrid map = super.screen.getMap();
      int col = this.posX >> 20;
      int row = this.posY >> 20;
      for(int i = 0; i < 5; ++i) {
         int id = map.indexOf(col, row + i);
         map.setTileValue(id, map.valueAtIndex(id, 1, 1) & -6);
      }

   }

   /**
    * Each tick, the first matching flag in the order 1024, 64, 256, 512, 128 decides the
    * behaviour, and that branch returns. Kinds with none of these flags fall through to the
    * trigger handling at the end.
    */
   public final void update(int dt) {
      this.animator.tick(dt);
      this.stateTime += dt;
      if(this.hasFlag(1024)) {
         // A zone in state 0 enters 6 when the player steps into its trigger cell. In any other
         // state, leaving the cell sends it to state 7, which removes it.
         if(this.state == 0) {
            if(super.screen.isInTrigger(super.screen.getPlayer(), this.cell)) {
               this.setState(6);
            }
         } else if(!super.screen.isInTrigger(super.screen.getPlayer(), this.cell)) {
            this.setState(7);
         }
         return;
      }

      if(this.hasFlag(64)) {
         if(this.state == 0) {
            // Crate 18 falls 8 pixels per tick. It probes the row 8 pixels below its getY in the
            // left column only, and stops when that row is solid and differs from its current row.
            // Example: y 100 probes row 6, its own row, so it always moves; y 104 probes row 7 and
            // stops if that tile has bit 1 or 4.
            if(this.kind == 18) {
               TileGrid map = super.screen.getMap();
               int c = (this.posX >> 20) - 1;
               int rr = this.posY >> 20;
               int id = map.indexOf(c, (this.getY() >> 16) + 8 >> 4);
               boolean moved;
               if((map.valueAtIndex(id, 1, 1) & 5) != 0 && (this.getY() >> 16) + 8 >> 4 != this.getY() >> 16 >> 4) {
                  moved = false;
               } else {
                  // The solid block is moved before posY changes, because the old row comes from
                  // posY. The new row comes from the same probe.
                  this.unmarkBlock(c, rr, 5, 2, 2);
                  this.markBlock(c, (this.getY() >> 16) + 8 >> 4, 5, 2, 2);
                  moved = true;
               }

               if(moved) {
                  this.posY += 524288;
               }
            } else if(this.kind == -17 || this.kind == -18 || this.kind == -20 || this.kind == -21) {
               // Fixed-point speeds per millisecond: -17 moves left and -18 right at 16384; -20
               // and -21 move at twice that. Example: dt 16 moves -17 by 262144, which is 4
               // pixels, in four 1-pixel sub-steps.
               int movespeed = this.kind == -17?-16384:(this.kind == -18?16384:(this.kind == -20?-32768:32768));
               int step = movespeed * dt;

               // move in four sub-steps so fast shots do not skip over the player or a wall
               for(int i = 0; i < 4; ++i) {
                  this.posX += step >> 2;
                  if(super.screen.getPlayer().collidesWith(this)) {
                     int[] rect = Body.scratch;
                     rect[0] = (this.posX >> 16) + this.hitOffsetX;
                     rect[1] = (this.posY >> 16) + this.hitOffsetY;
                     rect[2] = this.hitWidth;
                     rect[3] = this.hitHeight;
                     if(this.kind != -17 && this.kind != -18) {
                        // Dash kinds report 600 with the hit and shot kinds report 800.
                        super.screen.addHitBox(rect, this.priority, 600, this);
                     } else {
                        super.screen.addHitBox(rect, this.priority, 800, this);
                     }

                     // Snaps the shot to the player's x so that its dying animation plays on the
                     // player.
                     this.posX = super.screen.getPlayer().getX();
                     this.setState(6);
                     break;
                  }

                  TileGrid map = super.screen.getMap();
                  // A shot dies at the first sub-step where the tile under it has bit 1, so it
                  // cannot pass a wall even at high speed.
                  if((map.getTileAt(this.posX >> 20, this.posY >> 20) & 1) != 0) {
                     this.setState(6);
                     break;
                  }
               }
            } else if(this.kind == -22 || this.kind == -23) {
               // Shifting binds after the sum, so the whole pixel position is converted to fixed
               // point. Example: origin 100, target 60, range 40 and progress 20 give 100 + 20 *
               // -40 / 40 = 80 pixels. At dt 16, progress grows by 8, so a 40-pixel charge arrives
               // on the fifth tick.
               this.chargeProgress += dt / 2;
               this.posX = this.chargeOriginX + this.chargeProgress * (this.chargeDestX - this.chargeOriginX) / this.chargeRange << 16;
               this.posY = this.chargeOriginY + this.chargeProgress * (this.chargeDestY - this.chargeOriginY) / this.chargeRange << 16;
               if(this.chargeProgress >= this.chargeRange) {
                  this.chargeProgress = 0;
                  int[] rect = Body.scratch;
                  this.posX = this.chargeDestX << 16;
                  // On arrival the charge reports a 32 by 32 box centred on the target x and its
                  // current y, then enters state 6.
                  rect[0] = (this.posX >> 16) - 16;
                  rect[1] = (this.posY >> 16) - 16;
                  rect[2] = 32;
                  rect[3] = 32;
                  this.setHitbox(rect[0], rect[1], rect[2], rect[3]);
                  super.screen.addHitBox(rect, this.priority, 1200, this);
                  this.setState(6);
               } else if((super.screen.getMap().getTileAt(this.posX >> 20, this.posY >> 20) & 1) != 0) {
                  this.setState(6);
               }
            }

            // Pickups (bit 4) are consumed on touch. The platform (34) is consumed only while the
            // player lands on it from a heavy drop.
            if(this.hasFlag(4)) {
               PlayerActor hero = super.screen.getPlayer();
               if(this.kind == 34) {
                  if(hero.isHeavyDrop() && hero.collidesWith(this)) {
                     this.setState(6);
                  }
               } else if(hero.collidesWith(this)) {
                  this.setState(6);
               }
               return;
            }
         } else if(this.state == 6 && !this.animator.playing) {
            this.setState(7);
         }
         return;
      }

      if(this.hasFlag(256)) {
         // The door clears entry 4 of its cell's seven-entry trigger record once the player has
         // left the trigger area. Its states are: 0 closed, 1 opening, 3 open and 2 closing, and
         // opening or closing only finishes when the animation stops.
         if(this.kind == 35) {
            TileGrid map = super.screen.getMap();
            if(map.isTriggered(this.cell) && !super.screen.isInTrigger(super.screen.getPlayer(), this.cell)) {
               map.triggers[this.cell * 7 + 4] = 0;
            }

            if(this.state == 0) {
               if(map.isTriggered(this.cell)) {
                  this.setState(1);
               }
            } else if(this.state == 1) {
               if(!this.animator.playing) {
                  // If the trigger still holds when the opening animation ends, the door stays
                  // open; otherwise it closes straight away.
                  if(map.isTriggered(this.cell)) {
                     this.setState(3);
                  } else {
                     this.setState(2);
                  }
               }
            } else if(this.state == 2) {
               if(!this.animator.playing) {
                  this.setState(0);
               }
            } else if(this.state == 3 && !map.isTriggered(this.cell)) {
               this.setState(2);
            }
            return;
         }

         // In state 0, kind 28 waits idleTime, loads its sweep bounds, snaps to the nearer bound
         // and sweeps toward the other. Example: bounds 100 and 200 pixels and x 130 give 30 <=
         // 70, so it starts at 100 moving right. With cell -1, the previous bounds are reused.
         if(this.kind == 28) {
            if(this.armed) {
               if(this.state == 0) {
                  if(this.stateTime >= this.idleTime) {
                     if(this.cell != -1) {
                        this.burstLeftLimit = super.screen.getMap().getPair(this.cell, 0) << 16;
                        this.burstRightLimit = super.screen.getMap().getPair(this.cell, 1) << 16;
                     }

                     if(this.posX - this.burstLeftLimit <= this.burstRightLimit - this.posX) {
                        this.posX = this.burstLeftLimit;
                        this.burstDir = 2;
                     } else {
                        this.burstDir = 1;
                        this.posX = this.burstRightLimit;
                     }

                     this.setState(3);
                  }
               } else if(this.state == 3) {
                  this.oscillate(dt);
                  if(super.screen.getPlayer().collidesWith(this)) {
                     int[] detectShape = Body.scratch;
                     detectShape[0] = (this.posX >> 16) + this.hitOffsetX;
                     detectShape[1] = (this.posY >> 16) + this.hitOffsetY;
                     detectShape[2] = this.hitWidth;
                     detectShape[3] = this.hitHeight;
                     super.screen.addHitBox(detectShape, this.priority, 1600, this);
                     // Entering state 2 does not reset stateTime for this kind (see the end of
                     // setState), so the pause ends pauseTime after the last entry to state 3, not
                     // after the hit.
                     this.setState(2);
                  }
               } else if(this.state == 2) {
                  this.oscillate(dt);
                  if(this.stateTime >= this.pauseTime) {
                     this.setState(3);
                  }
               }
            } else if(this.state != 0) {
               this.setState(0);
            }
         } else if(this.armed) {
            // Regular beams cycle through 0 (idle for idleTime), 1 (warm-up for warmupTime), 3
            // (firing for fireTime) and back to 0. A hit in state 3 moves them to 2.
            if(this.state == 0) {
               if(this.stateTime >= this.idleTime) {
                  this.setState(1);
               }
            } else if(this.state == 1) {
               if(this.stateTime >= this.warmupTime) {
                  this.setState(3);
               }
            } else if(this.state == 3) {
               if(this.stateTime >= this.fireTime && this.kind != 25 && this.kind != 26 && this.kind != 27) {
                  this.setState(0);
               } else if(super.screen.getPlayer().collidesWith(this)) {
                  int[] hitShape = Body.scratch;
                  hitShape[0] = (this.posX >> 16) + this.hitOffsetX;
                  hitShape[1] = (this.posY >> 16) + this.hitOffsetY;
                  hitShape[2] = this.hitWidth;
                  hitShape[3] = this.hitHeight;
                  // Kinds 25 to 27, which fire without a timeout, report 3200 with the hit instead
                  // of 800.
                  if(this.kind != 25 && this.kind != 26 && this.kind != 27) {
                     super.screen.addHitBox(hitShape, this.priority, 800, this);
                  } else {
                     super.screen.addHitBox(hitShape, this.priority, 3200, this);
                  }

                  this.setState(2);
               }
            } else if(this.state == 2 && this.stateTime >= this.fireTime) {
               if(this.kind != 25 && this.kind != 26 && this.kind != 27) {
                  this.setState(0);
               } else {
                  this.setState(3);
               }
            }
         } else if(this.state != 0) {
            this.setState(0);
         }
         return;
      }

      if(this.hasFlag(512)) {
         try {
            switch(this.state) {
            // State 0 only passes to state 1, where setState aims the beam before the first check.
            case 0:
               this.setState(1);
               return;
            case 1: {
               // Re-aims only when the stored blocker has left play (status -1, 6, 7 or 8) or is a
               // kind-18 crate whose y has changed. A null blocker is never re-aimed here.
               if(this.laserBlocker != null) {
                  int blockerState = this.laserBlocker.getStatus();
                  if(blockerState != -1 && blockerState != 6 && blockerState != 7 && blockerState != 8) {
                     if(this.laserBlocker.getType() == 18 && this.blockerY != this.laserBlocker.getY()) {
                        this.aimLaser();
                     }
                  } else {
                     this.aimLaser();
                  }
               }

               Body m = super.screen.getPlayer();
               int left = (this.posX >> 16) + super.hitOffsetX;
               int top = (this.posY >> 16) + this.hitOffsetY;
               int right = left + this.hitWidth;
               int bottom = top + this.hitHeight;
               int px = (m.getX() >> 16) + m.getHitOffsetX();
               int py = (m.getY() >> 16) + m.getHitOffsetY();
               int x2 = px + m.getHitWidth();
               int y2 = py + m.getHitHeight();
               // An inclusive box test, so a player exactly touching the beam's edge also starts
               // the firing state.
               if(left <= x2 && right >= px && top <= y2 && bottom >= py) {
                  this.setState(3);
                  return;
               }
               break;
            }
            case 3:
               // While firing, the beam is clipped at the player on every tick, before the shots
               // below use the hitbox size.
               this.updateLaserLimit();
               this.attackTicks += dt;
               // Shots move by a fraction of their hitbox size each tick. Since attackTicks keeps
               // growing, they speed up. Example: height 60 and duration 200 give a 15-pixel step
               // at 50 ms and 30 pixels at 100 ms. The clamp keeps the fraction at or below 1.
               if(this.kind == -14 || this.kind == -16 || this.kind == -15) {
                  if(this.attackTicks >= this.attackDuration) {
                     this.attackTicks = this.attackDuration;
                  }

                  if(this.kind == -14) {
                     this.posY -= this.hitHeight * this.attackTicks / this.attackDuration << 16;
                  } else if(this.kind == -16) {
                     this.posX += this.hitWidth * this.attackTicks / this.attackDuration << 16;
                  } else if(this.kind == -15) {
                     this.posX -= this.hitWidth * this.attackTicks / this.attackDuration << 16;
                  }
               }

               if(this.attackTicks >= this.attackDuration) {
                  if(this.kind == -14 || this.kind == -16 || this.kind == -15) {
                     // When a shot's time is up, it reports a 40 by 50 box centred on itself,
                     // valued at twice the player's speed, then dies. Lasers 29 to 31 go to state
                     // 6 without a hit of their own.
                     int[] rect = Body.scratch;
                     rect[0] = (this.posX >> 16) - 20;
                     rect[1] = (this.posY >> 16) - 25;
                     rect[2] = 40;
                     rect[3] = 50;
                     this.setHitbox(-20, -25, 40, 50);
                     super.screen.addHitBox(rect, this.priority, super.screen.getPlayer().getSpeed() << 1, this);
                  }

                  this.setState(6);
                  return;
               }
               break;
            case 6:
               if(!this.animator.playing) {
                  this.setState(7);
               }
               break;
            default:
               break;
            }
            return;
         } catch (Exception ex) {
            String message = "st :" + ex;
            return;
         }
      }

      // Levers and panel 38 in state 4 move to state 5 when their animation ends. actMask 0 then
      // stops all further collisions. Panel 38 also shows the bonus whose cue is entry 5 of its
      // cell's trigger record.
      if(this.hasFlag(128)) {
         if((this.kind == 32 || this.kind == 38) && this.state == 4 && !this.animator.playing) {
            this.setState(5);
            this.actMask = 0;
            if(this.kind == 38) {
               short cue = super.screen.getMap().triggers[this.cell * 7 + 5];
               super.screen.resetTurn();
               super.screen.showBonus(cue, false);
            }
         }
         return;
      }

      if(this.kind != 48 && this.kind != 49 && this.kind != 50) {
         // Kind 51 is a one-time limiter. When the player first stands in its cell with no limits
         // active, it limits the player to this x plus or minus (tile size minus half the player's
         // frame width), then removes itself. Example: tile size 32, frame width 20 and x 200
         // allow 178 to 222.
         if(this.kind == 51 && super.cell != -1 && super.screen.isInTrigger(super.screen.getPlayer(), super.cell) && !super.screen.getPlayer().limitEnabled) {
            Game game = Game.getInstance();
            int leftLimit = (this.posX >> 16) - (game.getTileSize() - (super.screen.getPlayer().getFrameWidth() >> 1));
            int rightLimit = (this.posX >> 16) + (game.getTileSize() - (super.screen.getPlayer().getFrameWidth() >> 1));
            super.screen.getPlayer().setLimits(leftLimit << 16, rightLimit << 16);
            this.setState(7);
         }
      } else if(super.cell != -1 && Config.enemyCount > 0) {
         if(super.screen.isInTrigger(super.screen.getPlayer(), super.cell)) {
            int mode = 3;
            if(this.kind == 48) {
               mode = 1;
            }

            if(this.kind == 49) {
               mode &= -2;
            }

            // An existing focus is never replaced, so the first of these triggers the player
            // enters keeps the camera focus.
            if(super.screen.getFocus() == null) {
               super.screen.setFocus(this, mode);
            }

            if(!super.screen.getPlayer().limitEnabled) {
               Game game = Game.getInstance();
               int leftLimit = (this.posX >> 16) - (game.getTileSize() - (super.screen.getPlayer().getFrameWidth() >> 1));
               int rightLimit = (this.posX >> 16) + (game.getTileSize() - (super.screen.getPlayer().getFrameWidth() >> 1));
               super.screen.getPlayer().setLimits(leftLimit << 16, rightLimit << 16);
            }
            return;
         }

         if(super.screen.getFocus() == this) {
            return;
         }
      }

   }

   /**
    * Builds a 3-pixel-thick strip from the sprite's origin: 0 to reach for facing right, -reach to
    * 0 for facing left, and downward from 0 for facing 4. Any other facing leaves the hitbox as it
    * was.
    */
   private void updateBeamHitbox() {
      if(this.facing == 2) {
         this.setHitbox(0, -1, this.reach, 3);
      } else if(this.facing == 1) {
         this.setHitbox(-this.reach, -1, this.reach, 3);
      } else if(this.facing == 4) {
         this.setHitbox(-1, 0, 3, this.reach);
      }

   }

   /**
    * Moves burstSpeed * dt per call and turns around once the bound is reached or passed, so the
    * sweep can overshoot by one step. Reach is measured again on every call because the floor
    * under the beam changes as it moves.
    */
   private void oscillate(int dt) {
      if(this.burstDir == 2 && this.posX <= this.burstRightLimit) {
         this.posX += this.burstSpeed * dt;
         if(this.posX >= this.burstRightLimit) {
            this.burstDir = 1;
         }
      } else if(this.burstDir == 1 && this.posX >= this.burstLeftLimit) {
         this.posX -= this.burstSpeed * dt;
         if(this.posX <= this.burstLeftLimit) {
            this.burstDir = 2;
         }
      }

      this.reach = this.measureClearance(this.facing);
      this.updateBeamHitbox();
   }

   private void clearHitbox() {
      this.setHitbox(0, 0, 0, 0);
   }

   /**
    * Sizes a laser's hitbox from its origin to the first tile with bit 1 (within 20 tiles and the
    * area edge) or to a nearer blocking crate, box or platform. It also records that sprite in
    * laserBlocker. Kinds other than 29 to 31 leave the hitbox array at zero, so their hitbox
    * becomes empty.
    */
   private void aimLaser() {
      int u = 0;

      try {
         int[] hitbox = new int[4];
         int vx = this.posX >> 16;
         int vy = this.posY >> 16;
         // 16-pixel tiles, so >> 4 turns pixels into tile coordinates.
         int stx = vx >> 4;
         int sty = vy >> 4;
         int tid = GameScreen.getArea();
         TileGrid map = super.screen.getMap();
         // Each area takes 10 shorts. Entries 0 to 3 are used as its left, top, right and bottom
         // edges in pixels.
         short[] tiles = map.areas;
         // Cleared first so that only blockers found in this pass count as the cause of a short
         // beam.
         this.laserBlocker = null;
         u = 1;

         measure: {
            int beamEdge;
            switch(this.kind) {
            case 29: {
               u = 2;
               int buffer = 1;
               int ty = tiles[tid * 10 + 1] >> 4;
               boolean more = sty - 1 >= ty;
               // walk up until a solid tile, the room edge or 20 tiles
               while(more && (map.getTileAt(stx, sty - buffer) & 1) == 0) {
                  ++buffer;
                  more = buffer <= 20 && sty - buffer >= ty;
               }

               int hitRow = sty - buffer;
               --buffer;
               int laserTop = sty - buffer << 4;
               int yPixel = vy;
               int min = laserTop;
               Turret[] specials = super.screen.getEffects();
               u = 3;

               for(int i = 0; i < specials.length; ++i) {
                  if(specials[i] == null) {
                     String message = "North " + i;
                  } else {
                     Turret o = specials[i];
                     boolean valid = true;
                     valid &= o != this;
                     valid &= o.isSolid();
                     int code = o.getType();
                     // Only live solid crates (16 to 18), boxes (33) and platforms (34) can block
                     // a beam.
                     valid &= code == 16 || code == 18 || code == 17 || code == 33 || code == 34;
                     int type = o.getStatus();
                     valid &= type != 6 && type != 7 && type != 8;
                     if(valid) {
                        int oLeft = (o.getX() >> 16) + o.getHitOffsetX();
                        int oTop = (o.getY() >> 16) + o.getHitOffsetY();
                        int oRight = oLeft + o.getHitWidth();
                        int oBottom = oTop + o.getHitHeight();
                        // A sprite spanning the beam column between the top and the origin pushes
                        // the top down to its bottom. Otherwise, a sprite overlapping the wall
                        // tile that ended the walk also sets the top to its bottom.
                        if(vx <= oRight && vx >= oLeft && min <= oBottom && yPixel >= oTop) {
                           if(min <= oBottom) {
                              min = oBottom;
                              this.laserBlocker = o;
                              this.blockerY = o.getY();
                           }
                        } else {
                           int tileX = stx << 4;
                           int tileY = hitRow << 4;
                           if(tileX <= oRight && tileX + 16 >= oLeft && tileY <= oBottom && tileY + 16 >= oTop) {
                              min = oBottom;
                              this.laserBlocker = o;
                              this.blockerY = o.getY();
                           }
                        }
                     }
                  }
               }

               if(laserTop < min || this.laserBlocker != null) {
                  String message = "laserTop " + laserTop;
                  laserTop = min;
                  message = "laserTop " + laserTop + " YPixel " + vy;
               }

               // Vertical beams are 3 pixels wide, centred on x. Example: origin y 160 and top 112
               // give y offset -48 and height 48.
               hitbox[0] = -1;
               hitbox[1] = laserTop - vy;
               hitbox[2] = 3;
               hitbox[3] = yPixel - laserTop;
               break measure;
            }
            case 30: {
               u = 4;
               int buffer = 1;
               int tx = tiles[tid * 10 + 2] >> 4;
               boolean more = stx + 1 <= tx;
               // The same walk to the right, bounded by the area's right edge. Example: origin
               // tile 10 with the first solid at 14 gives buffer 3 and beamEdge 13 << 4 = 208.
               while(more && (map.getTileAt(stx + buffer, sty) & 1) == 0) {
                  ++buffer;
                  more = buffer <= 20 && stx + buffer <= tx;
               }

               int hitCol = stx + buffer;
               --buffer;
               beamEdge = stx + buffer << 4;
               int xPixel = vx;
               int max = beamEdge;
               Turret[] specials = super.screen.getEffects();
               u = 5;
               int counted = 0;
               int checked = 0;

               for(int i = 0; i < specials.length; ++i) {
                  if(specials[i] == null) {
                     String message = "East " + i;
                  } else {
                     u = 51;
                     Turret o = specials[i];
                     boolean valid = true;
                     valid &= o != this;
                     valid &= o.isSolid();
                     int code = o.getType();
                     valid &= code == 16 || code == 18 || code == 17 || code == 33 || code == 34;
                     int type = o.getStatus();
                     valid &= type != 6 && type != 7 && type != 8;
                     if(valid) {
                        ++counted;
                        u = 52;
                        int oLeft = (o.getX() >> 16) + o.getHitOffsetX();
                        int oTop = (o.getY() >> 16) + o.getHitOffsetY();
                        int oRight = oLeft + o.getHitWidth();
                        int oBottom = oTop + o.getHitHeight();
                        // A blocker across the origin row between the origin and the edge moves
                        // the edge back to its left side. Each later match must reach at least as
                        // far left as the current edge.
                        if(xPixel <= oRight && beamEdge >= oLeft && vy <= oBottom && vy >= oTop) {
                           u = 53;
                           if(max >= oLeft) {
                              checked = i;
                              max = oLeft;
                              this.laserBlocker = o;
                              this.blockerY = o.getY();
                           }
                        } else {
                           u = 54;
                           int tileX = hitCol << 4;
                           int tileY = sty << 4;
                           if(tileX <= oRight && tileX + 16 >= oLeft && tileY <= oBottom && tileY + 16 >= oTop) {
                              checked = i;
                              max = oLeft;
                              this.laserBlocker = o;
                              this.blockerY = o.getY();
                           }
                        }
                     }
                  }
               }

               u = 56;
               if(beamEdge > max || this.laserBlocker != null) {
                  String buf = "lR " + beamEdge + " TC " + counted + " SOP " + this.blockerY + " ID " + checked;
                  beamEdge = max;
                  buf = "laserRight " + beamEdge + " XPixel " + vx;
               }

               u = 57;
               break;
            }
            case 31: {
               u = 6;
               int buffer1 = 1;
               int minX = tiles[tid * 10] >> 4;
               boolean more1 = stx - 1 >= minX;
               // The mirror walk to the left, bounded by the area's left edge. The edge is the
               // left side of the last clear tile.
               while(more1 && (map.getTileAt(stx - buffer1, sty) & 1) == 0) {
                  ++buffer1;
                  more1 = buffer1 <= 20 && stx - buffer1 >= minX;
               }

               int hitCol = stx - buffer1;
               --buffer1;
               beamEdge = stx - buffer1 << 4;
               int xPixel1 = vx;
               int max1 = beamEdge;
               Turret[] specials1 = super.screen.getEffects();
               u = 7;

               for(int i = 0; i < specials1.length; ++i) {
                  if(specials1[i] == null) {
                     String message = "West " + i;
                  } else {
                     Turret o = specials1[i];
                     boolean valid = o != this;
                     valid &= o.isSolid();
                     int code = o.getType();
                     valid &= code == 16 || code == 18 || code == 17 || code == 33 || code == 34;
                     int type = o.getStatus();
                     valid &= type != 6 && type != 7 && type != 8;
                     if(valid) {
                        int oLeft = (o.getX() >> 16) + o.getHitOffsetX();
                        int oTop = (o.getY() >> 16) + o.getHitOffsetY();
                        int oRight = oLeft + o.getHitWidth();
                        int oBottom = oTop + o.getHitHeight();
                        // A blocker on the origin row between the edge and the origin moves the
                        // edge forward to its right side.
                        if(beamEdge <= oRight && xPixel1 >= oLeft && vy <= oBottom && vy >= oTop) {
                           if(max1 <= oRight) {
                              max1 = oRight;
                              this.laserBlocker = o;
                              this.blockerY = o.getY();
                           }
                        } else {
                           int tileX = hitCol << 4;
                           int tileY = sty << 4;
                           if(tileX <= oRight && tileX + 16 >= oLeft && tileY <= oBottom && tileY + 16 >= oTop) {
                              max1 = oRight;
                              this.laserBlocker = o;
                              this.blockerY = o.getY();
                           }
                        }
                     }
                  }
               }

               // If nothing raised the edge and no blocker was found, the wall edge stands.
               if(beamEdge >= max1 && this.laserBlocker == null) {
                  break;
               }

               beamEdge = max1;
               break;
            }
            default:
               break measure;
            }

            hitbox[0] = 0;
            hitbox[1] = -1;
            // Leftward beams get a negative width here. The code below turns it into a positive
            // size.
            hitbox[2] = beamEdge - vx;
            hitbox[3] = 3;
         }

         u = 8;
         // Makes the stored hitbox a top-left offset with positive sizes. Example: origin 200 and
         // left edge 128 give width -72, which is stored as offset -72 and width 72.
         if(hitbox[2] < 0) {
            super.hitOffsetX = hitbox[0] + hitbox[2];
            this.hitWidth = -hitbox[2];
         } else {
            super.hitOffsetX = hitbox[0];
            this.hitWidth = hitbox[2];
         }

         if(hitbox[3] < 0) {
            this.hitOffsetY = hitbox[1] + hitbox[3];
            this.hitHeight = -hitbox[3];
         } else {
            this.hitOffsetY = hitbox[1];
            this.hitHeight = hitbox[3];
         }
      } catch (Exception ex) {
         String message = "ERR UB " + u + " : " + ex;
      }

   }

   /**
    * While the player overlaps the beam, the beam ends a quarter of the way into the player's
    * hitbox. Otherwise it reaches back to laserEnd. The overlap test uses the current, possibly
    * clipped hitbox, which still touches the player, so the clip holds until the player leaves.
    */
   private void updateLaserLimit() {
      Body sp = super.screen.getPlayer();
      int spX1 = (sp.getX() >> 16) + sp.getHitOffsetX();
      int spY1 = (sp.getY() >> 16) + sp.getHitOffsetY();
      int spX2 = spX1 + sp.getHitWidth();
      int spY2 = spY1 + sp.getHitHeight();
      if(this.kind == 29 || this.kind == -14) {
         int laserX1 = (this.posX >> 16) + super.hitOffsetX;
         int laserY1 = (this.posY >> 16) + this.hitOffsetY;
         int laserX2 = laserX1 + this.hitWidth;
         int laserY2 = laserY1 + this.hitHeight;
         if(laserX1 <= spX2 && laserX2 >= spX1 && laserY1 <= spY2 && laserY2 >= spY1) {
            // Example: beam origin y 200 and player top 150 with height 40 give an end at 160,
            // offset -40 and height 40.
            this.hitOffsetY = spY1 + (sp.getHitHeight() >> 2) - (this.posY >> 16);
            this.hitHeight = -this.hitOffsetY;
         } else {
            this.hitOffsetY = this.laserEnd - (this.posY >> 16);
            this.hitHeight = -this.hitOffsetY;
         }
      } else if(this.kind == 30 || this.kind == -16) {
         int laserX1 = (this.posX >> 16) + super.hitOffsetX;
         int laserY1 = (this.posY >> 16) + this.hitOffsetY;
         int laserX2 = laserX1 + this.hitWidth;
         int laserY2 = laserY1 + this.hitHeight;
         if(laserX1 <= spX2 && laserX2 >= spX1 && laserY1 <= spY2 && laserY2 >= spY1) {
            super.hitOffsetX = 0;
            // The right beam keeps offset 0 and ends a quarter of the player's width inside the
            // player's right edge.
            this.hitWidth = spX2 - (sp.getHitWidth() >> 2) - (this.posX >> 16);
         } else {
            super.hitOffsetX = 0;
            this.hitWidth = this.laserEnd - (this.posX >> 16);
         }
      } else if(this.kind == 31 || this.kind == -15) {
         int laserX1 = (this.posX >> 16) + super.hitOffsetX;
         int laserY1 = (this.posY >> 16) + this.hitOffsetY;
         int laserX2 = laserX1 + this.hitWidth;
         int laserY2 = laserY1 + this.hitHeight;
         if(laserX1 <= spX2 && laserX2 >= spX1 && laserY1 <= spY2 && laserY2 >= spY1) {
            // The left beam starts a quarter of the player's width inside the player's left edge,
            // and its width is what lies between that point and the origin.
            super.hitOffsetX = spX1 + (sp.getHitWidth() >> 2) - (this.posX >> 16);
            this.hitWidth = -super.hitOffsetX;
         } else {
            super.hitOffsetX = this.laserEnd - (this.posX >> 16);
            this.hitWidth = -super.hitOffsetX;
         }
      }

   }

   /**
    * Runs the entry action for newState in the first flag branch that matches, then resets
    * stateTime, stores the state and, on state 7, disables the sprite and removes it from the
    * screen. Callers rely on it being safe to call for a state with no action.
    */
   public final void setState(int newState) {
      if(this.hasFlag(1024)) {
         // Zones only act when they are entered: state 6 loops frames[1].
         switch(newState) {
         case 6:
            short frame = this.frames[1];
            this.animator.play(frame, true);
            break;
         default:
            break;
         }
      } else if(this.hasFlag(64)) {
         switch(newState) {
         case 0: {
            short frame = this.frames[0];
            this.animator.play(frame, true);
            break;
         }
         case 6: {
            // The platform releases the player dropped onto it and clears its solid tiles before dying.
            if(this.kind == 34) {
               super.screen.getPlayer().clearHeavyDrop();
               this.unmarkRow(5, 3);
            } else if(this.kind != 16 && this.kind != 18 && this.kind != 17) {
               // Rewards are granted here: item -6 collects a coin where it stands, -7 adds time
               // and 19 adds a life. Charges -22 and -23 only play sound 6.
               if(this.kind == -6) {
                  super.screen.collectCoin(this.getX(), this.getY());
               } else if(this.kind == -7) {
                  super.screen.addTime();
               } else if(this.kind == 19) {
                  super.screen.addLife();
               } else if(this.kind == -22 || this.kind == -23) {
                  Game.getInstance().playSound(6, 1);
               }
            } else {
               // Crates clear their solid block when destroyed. The same coordinates as in
               // setType must be used.
               this.unmarkBlock((this.posX >> 20) - 1, this.posY >> 20, 5, 2, 2);
            }

            if(this.spawnType != -128) {
               // The spawn is centred on the hitbox. Example: hitOffsetX -8 with width 16 adds 0
               // to getX.
               super.screen.spawnEffect(this.spawnType, this.getX() + (super.hitOffsetX + (this.hitWidth >> 1) << 16), this.getY() + (this.hitOffsetY + (this.hitHeight >> 1) << 16));
            }

            short frame = this.frames[1];
            this.animator.play(frame, false);
            break;
         }
         default:
            break;
         }
      } else if(this.hasFlag(256)) {
         short frameDelay;
         switch(newState) {
         // In state 0, beams and the door show frame 0 and lose their hitbox, and the door closes
         // its tile column.
         case 0:
            frameDelay = this.frames[0];
            this.animator.play(frameDelay, true);
            this.clearHitbox();
            if(this.kind == 35) {
               this.markColumn(5, 5);
            }
            break;
         case 1:
            frameDelay = this.frames[1];
            // The opening door frees its column at the start of the animation and plays it once.
            // Beams loop their warm-up frame.
            if(this.kind == 35) {
               this.unmarkColumn(5, 5);
               this.animator.play(frameDelay, false);
            } else {
               this.animator.play(frameDelay, true);
            }

            this.clearHitbox();
            break;
         case 2:
            frameDelay = this.frames[2];
            // The closing door makes its column solid again and drops its hitbox. Beams keep their
            // hitbox in state 2, and paint outlines it in red.
            if(this.kind == 35) {
               this.markColumn(5, 5);
               this.animator.play(frameDelay, false);
               this.clearHitbox();
            } else {
               this.animator.play(frameDelay, true);
            }
            break;
         case 3:
            frameDelay = this.frames[3];
            this.animator.play(frameDelay, true);
            if(this.kind == 35) {
               this.unmarkColumn(5, 5);
            } else if(isTypeA(this.kind) || isTypeB(this.kind)) {
               this.updateBeamHitbox();
            }
            break;
         default:
            break;
         }
      } else if(this.hasFlag(128)) {
         if(newState == 0) {
            short frame = this.frames[0];
            this.animator.play(frame, true);
         } else if(newState == 4) {
            short frame = this.frames[1];
            this.animator.play(frame, false);
         } else if(newState == 5) {
            // A lever entering state 5 drops its hitbox and scans every effect. Beams in the same
            // cell are disarmed, and any kind-38 panel there is sent to state 4. On the first
            // level in area 0, each disarmed beam also starts route 3 if entry 6 of the lever's
            // trigger record is not -1.
            if(this.kind == 32) {
               this.clearHitbox();
               int switchCell = super.cell;
               Turret[] t = super.screen.getEffects();

               // a thrown switch disarms the beams in its cell and triggers panels there
               for(int a = 0; a < t.length; ++a) {
                  Turret cam = t[a];
                  if(cam == null) {
                     continue;
                  }

                  if(!isTypeA(cam.kind) && !isTypeB(cam.kind)) {
                     if(cam.kind == 38 && cam.cell == switchCell) {
                        cam.setState(4);
                     }
                  } else if(cam.cell == switchCell) {
                     cam.armed = false;
                     if(super.screen.isFirstLevel() && GameScreen.getArea() == 0) {
                        TileGrid map = super.screen.getMap();
                        short next = map.triggers[switchCell * 7 + 6];
                        if(next != -1) {
                           super.screen.playRoute(3);
                        }
                     }
                  }
               }
            }

            short frame = this.frames[2];
            this.animator.play(frame, true);
         }
      } else if(this.hasFlag(512)) {
         switch(newState) {
         // A laser at rest loops frame 0 with no hitbox. Entering state 1 aims the beam at once.
         case 0:
            this.animator.play(this.frames[0], true);
            this.clearHitbox();
            break;
         case 1:
            this.animator.play(this.frames[1], true);
            this.aimLaser();
            break;
         case 3:
            // The far end is taken from the hitbox aimLaser built: the top edge for up, x plus
            // width for right, and x plus offset for left.
            if(this.kind == 29 || this.kind == -14) {
               this.laserEnd = (this.posY >> 16) + this.hitOffsetY;
            } else if(this.kind == 30 || this.kind == -16) {
               this.laserEnd = (this.posX >> 16) + this.hitWidth;
            } else if(this.kind == 31 || this.kind == -15) {
               this.laserEnd = (this.posX >> 16) + super.hitOffsetX;
            }

            this.animator.play(this.frames[2], true);
            // Firing time restarts here, and the beam is clipped to the player right away.
            this.attackTicks = 0;
            this.updateLaserLimit();
            break;
         case 6:
            this.animator.play(this.frames[3], false);
            if(this.kind == 29) {
               Game.getInstance().playSound(6, 1);
               // 786432 is 12 pixels in 16.16. The shot appears 12 pixels past the emitter, and
               // its hitbox runs back to laserEnd. Example: laserEnd 100 and shot y 188 give
               // offset -88 and height 88. State 3 then moves it along the beam.
               int i = super.screen.spawnEffect(this.spawnType, this.getX(), this.getY() - 786432);
               Turret[] shots = super.screen.getEffects();
               // spawnEffect may return an index outside the array, in which case no shot is set
               // up.
               if(i >= 0 && i < shots.length) {
                  shots[i].setHitbox(super.hitOffsetX, this.laserEnd - (shots[i].getY() >> 16), this.hitWidth, (shots[i].getY() >> 16) - this.laserEnd);
                  shots[i].setState(3);
               }

               this.clearHitbox();
            } else if(this.kind == 30) {
               Game.getInstance().playSound(6, 1);
               int i = super.screen.spawnEffect(this.spawnType, this.getX() + 786432, this.getY());
               Turret[] shots = super.screen.getEffects();
               if(i >= 0 && i < shots.length) {
                  shots[i].setHitbox(0, this.hitOffsetY, this.laserEnd - (shots[i].getX() >> 16), this.hitHeight);
                  shots[i].setState(3);
               }

               this.clearHitbox();
            } else if(this.kind == 31) {
               Game.getInstance().playSound(6, 1);
               int i = super.screen.spawnEffect(this.spawnType, this.getX() - 786432, this.getY());
               Turret[] shots = super.screen.getEffects();
               if(i >= 0 && i < shots.length) {
                  shots[i].setHitbox(this.laserEnd - (shots[i].getX() >> 16), this.hitOffsetY, (shots[i].getX() >> 16) - this.laserEnd, this.hitHeight);
                  shots[i].setState(3);
               }

               this.clearHitbox();
            }
            break;
         default:
            break;
         }
      }

      // Beams entering state 2 keep counting from their last entry to state 3. Every other
      // transition restarts the timer.
      if(!isTypeA(this.kind) && !isTypeB(this.kind) || newState != 2) {
         this.stateTime = 0;
      }

      this.state = newState;
      // State 7 is final: the sprite is disabled and handed back to the screen.
      if(this.state == 7) {
         this.setEnabled(false);
         super.screen.removeSprite(this);
      }

   }

   /**
    * Converts the fixed-point position to screen pixels with the screen's offset, then draws
    * hitbox rectangles for active beams and lasers under the animation.
    */
   public final void paint(ClipPainter g) {
      GameScreen scr = super.screen;
      int sx = scr.getOffsetX() + GameScreen.toTileX(this.posX);
      int sy = scr.getOffsetY() + GameScreen.toTileY(this.posY);
      if(this.hasFlag(256) || this.hasFlag(512)) {
         if(this.hasFlag(512)) {
            // Lasers 29 to 31 fill their beam white, outlined in green (0x00CC33) while aiming in
            // state 1 and red while firing in state 3.
            if(this.kind == 29 || this.kind == 30 || this.kind == 31) {
               if(this.state == 1) {
                  g.setColor(16777215);
                  g.fillRect(sx + this.hitOffsetX, sy + this.hitOffsetY, this.hitWidth, this.hitHeight);
                  g.setColor(52275);
                  g.drawRect(sx + this.hitOffsetX, sy + this.hitOffsetY, this.hitWidth - 1, this.hitHeight - 1);
               } else if(this.state == 3) {
                  g.setColor(16777215);
                  g.fillRect(sx + this.hitOffsetX, sy + this.hitOffsetY, this.hitWidth, this.hitHeight);
                  g.setColor(16711680);
                  g.drawRect(sx + this.hitOffsetX, sy + this.hitOffsetY, this.hitWidth - 1, this.hitHeight - 1);
               }
            }
         } else if(this.state == 3) {
            g.setColor(16777215);
            g.fillRect(sx + this.hitOffsetX, sy + this.hitOffsetY, this.hitWidth, this.hitHeight);
            g.setColor(16737792);
            g.drawRect(sx + this.hitOffsetX, sy + this.hitOffsetY, this.hitWidth - 1, this.hitHeight - 1);
         } else if(this.state == 2) {
            g.setColor(16777215);
            g.fillRect(sx + this.hitOffsetX, sy + this.hitOffsetY, this.hitWidth, this.hitHeight);
            g.setColor(16711680);
            g.drawRect(sx + this.hitOffsetX, sy + this.hitOffsetY, this.hitWidth - 1, this.hitHeight - 1);
         }
      }

      // State 8, used by the invisible trigger kinds, draws nothing.
      if(this.state != 8) {
         this.animator.draw(g, sx, sy);
      }

   }

   public final boolean isDead() {
      return this.state == 7;
   }

   public final boolean isDying() {
      return this.state == 6;
   }

   /**
    * The beams that face down: kinds 20 to 22, 25 and 28.
    */
   public static boolean isTypeA(int type) {
      return type == 28 || type == 25 || type == 21 || type == 22 || type == 20;
   }

   /**
    * The beams that face left or right: kinds 23, 24, 26 and 27.
    */
   private static boolean isTypeB(int type) {
      return type == 26 || type == 27 || type == 23 || type == 24;
   }

   /**
    * Only live, on-screen sprites whose actMask shares a bit with mask count as touched.
    */
   public final boolean collidesWith(int mask) {
      return !this.isDying() && !this.isDead() && this.isOnScreen() && (this.actMask & mask) != 0;
   }

   /**
    * Health is clamped at 0. Levers and panels in state 0 react with state 4. Other sprites die
    * only with flag bit 1 or when hit by a -14, -15 or -16 shot, and only from state 0. Example: a
    * crate with 100 health hit for 60 twice drops to 40, then 0, and dies.
    */
   public final void onHit(int amount, Body source) {
      int action = source.getType();
      this.health -= amount;
      if(this.health < 0) {
         this.health = 0;
      }

      if(this.hasFlag(128)) {
         if(this.state == 0 && this.health == 0) {
            this.setState(4);
         }
      } else if((this.hasFlag(1) || action == -14 || action == -15 || action == -16) && this.state == 0 && this.health == 0) {
         this.setState(6);
      }

   }

   /**
    * Walks in 16-pixel steps until a tile with bit 4, a cap near 220 pixels or the area edge.
    * Example facing down from y 100 with bit 4 at tile row 10: rows 7, 8 and 9 are clear and row
    * 10 stops the walk at step 64, giving 48. By the same trace, an open drop returns at most 224.
    */
   private final int measureClearance(int dir) {
      int distance = 0;
      int px = this.posX >> 16;
      int py = this.posY >> 16;
      TileGrid map = super.screen.getMap();
      int tid = GameScreen.getArea();
      short[] tiles = map.areas;
      short bBottom = tiles[tid * 10 + 3];
      short bLeft = tiles[tid * 10];
      short bRight = tiles[tid * 10 + 2];
      if(dir == 4) {
         int step = 16;
         boolean clear = true;
         while(clear && (map.getTileAt(px >> 4, py + step >> 4) & 4) == 0) {
            clear = step < 220 && py + step < bBottom;
            step += 16;
         }

         distance = step - 16;
      } else if(dir == 2) {
         // The rightward walk starts at step 0, the sprite's own column, and returns the step at
         // which it stopped without subtracting a tile.
         int step = 0;
         boolean clear = true;
         while(clear && (map.getTileAt(px + step >> 4, py >> 4) & 4) == 0) {
            clear = step < 220 && px + step < bRight;
            step += 16;
         }

         distance = step;
      } else if(dir == 1) {
         int step = 16;
         boolean clear = true;
         while(clear && (map.getTileAt(px - step >> 4, py >> 4) & 4) == 0) {
            clear = step < 220 && px - step > bLeft;
            step += 16;
         }

         distance = step - 16;
      }

      return distance;
   }

   /**
    * Returns the sprite to the pool. A crate still standing clears its solid block, and the
    * platform clears its row and the player's heavy drop. Then every field other code tests is
    * zeroed, and camera focus is released if this sprite held it. State -1 is also what lasers
    * treat as a blocker that has left play.
    */
   public final void reset() {
      if(this.kind != 16 && this.kind != 17 && this.kind != 18) {
         if(this.kind == 34) {
            this.unmarkRow(5, 3);
            super.screen.getPlayer().clearHeavyDrop();
         }
      } else if(this.state == 0) {
         this.unmarkBlock((this.posX >> 20) - 1, this.posY >> 20, 5, 2, 2);
      }

      this.visible = false;
      this.kind = -128;
      this.state = -1;
      this.alive = false;
      super.hitOffsetX = 0;
      this.hitOffsetY = 0;
      this.hitWidth = 0;
      this.hitHeight = 0;
      this.actMask = 0;
      this.priority = 0;
      if(super.screen.getFocus() == this) {
         super.screen.setFocus(null, 0);
      }

   }
}
