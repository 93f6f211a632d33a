/*
 * Plays levels frame by frame through a Harness and checks how the hero, enemies, bosses, crates,
 * beams and watchers behave. Each test starts a fresh game and uses play to get past the briefing
 * and start route. It then moves bodies with place and steps frames with run and hold, which close
 * any route or message that opens so that play goes on. Positions are 16.16 fixed point, so pixel
 * values are shifted left by 16 before they are compared. fight picks one key per frame for the
 * boss tests and keeps its dodge direction in dodgeKey from one call to the next.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.After;
import org.junit.Test;

public class BodiesTest {
    /**
     * Completing a level or the ending saves progress that the next Harness.start would load, so
     * the record store is deleted after every test.
     */
    @After
    public void leaveNoProgressBehind() {
        Harness.deleteProgress();
    }

    @Test
    public void theHeroWalksJumpsClimbsALadderHangsFromALedgeAndCrouches() {
        Harness h = Harness.start();
        PlayerActor hero = play(h, 0).getPlayer();
        int x = hero.getX();
        int floor = hero.getY();
        // Eight frames of walking right must carry him more than 10 px; 10 << 16 is 10 px in 16.16
        // fixed point.
        hold(h, Canvas.KEY_NUM6, 8);
        assertTrue("walks", hero.getX() > x + (10 << 16));
        run(h, 5);
        hold(h, Canvas.KEY_NUM2, 1);
        // y grows downward, so the peak of the jump is the smallest y seen over 30 frames; it must
        // be more than 40 px above the floor, and he must be back on the floor y afterwards.
        int top = floor;
        for (int i = 0; i < 30; i++) {
            run(h, 1);
            top = Math.min(top, hero.getY());
        }
        assertTrue("jumps", top < floor - (40 << 16));
        assertEquals("lands", floor, hero.getY());
        // beside the ladder up to the high floor
        place(h, hero, 606, 271);
        // Up is held one frame at a time, for at most 80 frames, until he has been seen climbing
        // and stands again; the high floor puts his feet at y 127.
        boolean climbed = false;
        for (int i = 0; i < 80 && !(climbed && hero.isStanding()); i++) {
            hold(h, Canvas.KEY_NUM2, 1);
            climbed |= hero.isClimbing();
        }
        assertTrue("climbs the ladder", climbed);
        assertTrue("stands at its top", hero.isStanding() && hero.getY() == 127 << 16);
        // below the ledge of a block
        place(h, hero, 440, 271);
        // The test takes status 0x80000 as hanging from the ledge; the loop ends once he stands on
        // the block, with his feet at y 175.
        boolean hung = false;
        for (int i = 0; i < 60 && !(hung && hero.isStanding()); i++) {
            hold(h, Canvas.KEY_NUM2, 1);
            hung |= hero.getStatus() == 0x80000;
        }
        assertTrue("hangs from the ledge", hung);
        assertTrue("pulls up onto the block", hero.isStanding() && hero.getY() == 175 << 16);
        // Holding down for 5 frames must give status 0x100 and a hit box 32 px high.
        hold(h, Canvas.KEY_NUM8, 5);
        assertEquals("crouches", 0x100, hero.getStatus());
        assertEquals("lower", 32, hero.getHitHeight());
        // under the rope: up it a little and back down, he hangs as he did
        place(h, hero, 376, 271);
        // Up is pressed until the status is 0x800000, which the assertions below call hanging from
        // the rope; the hit box offset at that moment is the reference.
        for (int i = 0; i < 20 && hero.getStatus() != 0x800000; i++) {
            hold(h, Canvas.KEY_NUM2, 1);
        }
        int hanging = hero.getHitOffsetY();
        // One frame up, one frame down, then 5 idle frames must leave him in the same rope status
        // with the same hit box offset.
        hold(h, Canvas.KEY_NUM2, 1);
        hold(h, Canvas.KEY_NUM8, 1);
        run(h, 5);
        assertEquals("hangs from the rope", 0x800000, hero.getStatus());
        assertEquals(hanging, hero.getHitOffsetY());
    }

    @Test
    public void anEnemyHurtsTheHeroAndHisAttacksKnockItDownRemoveItAndCountTheKill() throws Exception {
        Harness h = Harness.start();
        GameScreen s = play(h, 1);
        PlayerActor hero = s.getPlayer();
        // Slot 0 of level 1 holds the enemy, cast to Config to reach its status and escape flag.
        Config enemy = (Config) s.getSprite(0);
        place(h, hero, 200, 191);
        // Waits up to 100 frames for the enemy's first blow to take some reserve.
        for (int i = 0; i < 100 && hero.getHealth() == hero.getMaxHealth(); i++) {
            run(h, 1);
        }
        assertTrue("the enemy's blow takes reserve", hero.getHealth() < hero.getMaxHealth());
        boolean knockedDown = false;
        // Each pass presses attack for one frame and then steps a frame without it, so every
        // attack is a fresh press; the loop ends once slot 0 no longer holds this enemy.
        for (int i = 0; i < 100 && s.getSprite(0) == enemy; i++) {
            hold(h, Canvas.KEY_NUM5, 1);
            run(h, 1);
            knockedDown |= enemy.isEscaping();
        }
        assertTrue(knockedDown);
        // Both parts must be false: slot 0 holds something else and the enemy is no longer
        // visible.
        assertFalse("removed", s.getSprite(0) == enemy || enemy.isVisible());
        // areaKills is private and is read by reflection.
        assertEquals(1, field(s, "areaKills"));
    }

    @Test
    public void theBossWaitsForItsTriggerThenFightsAndGoesDownToKeysAlone() {
        Harness h = Harness.start();
        GameScreen s = play(h, 3);
        Vehicle boss = s.getCar();
        assertEquals("intro", 0x400000, boss.getStatus());
        // Ten frames of walking right reach the trigger that ends the intro status 0x400000.
        hold(h, Canvas.KEY_NUM6, 10);
        assertTrue("the trigger starts the fight", boss.getStatus() != 0x400000);
        // at full reserve it swings once it has stood its shortest wait, 800 ms
        int standing = 0;
        // Counts the frames in status 1 before the boss reaches 0x1000. Each frame steps 40 ms, so
        // an 800 ms wait is 800 / 40 = 20 frames, plus one for the frame on which the status
        // changes.
        for (int i = 0; i < 200 && boss.getStatus() != 0x1000; i++) {
            standing += boss.getStatus() == 1 ? 1 : 0;
            run(h, 1);
        }
        assertTrue(standing <= 800 / 40 + 1);
        // Up to 4000 frames of fight must bring the boss to status 0x8000.
        for (int i = 0; i < 4000 && boss.getStatus() != 0x8000; i++) {
            fight(h, boss, s.getPlayer());
        }
        assertEquals("down", 0x8000, boss.getStatus());
        // 300 further frames give the game time to move on; level index 4 follows level 3.
        run(h, 300);
        assertEquals("the next level follows", 4, h.game.getLevelIndex());
    }

    @Test
    public void guardingTheFinalBossShotsFillsTheHerosEnergyAndEndsItsEscapeThenTheEndingFollows() {
        Harness h = Harness.start();
        GameScreen s = play(h, 8);
        Vehicle boss = s.getCar();
        PlayerActor hero = s.getPlayer();
        // The first phase ends when the boss starts escaping. The second ends when the escape
        // ends, and by then guarding its shots must have filled the hero's energy. The third ends
        // when the screen state reaches 13.
        for (int i = 0; i < 1500 && !boss.isEscaping(); i++) {
            fight(h, boss, hero);
        }
        assertTrue(boss.isEscaping());
        for (int i = 0; i < 2000 && boss.isEscaping(); i++) {
            fight(h, boss, hero);
        }
        assertTrue(hero.isEnergyFull());
        assertFalse("the escape ends", boss.isEscaping());
        for (int i = 0; i < 1500 && GameScreen.state != 13; i++) {
            fight(h, boss, hero);
        }
        assertEquals("the ending", 13, GameScreen.state);
    }

    /**
     * Kept across fight calls so that one dodge holds a single direction while a charge lasts; it
     * is reset to 0 on any frame without a charge.
     */
    private int dodgeKey;

    /**
     * One frame of a fight by keys alone, chosen from the boss's state and its shots: close in,
     * guard its swings and shots facing it, strike once a swing has met the guard and while it
     * staggers, and keep walking (toward it from afar, away from it near) while it throws a charge
     * at where the hero stands and the charge flies, unless a shot is about to meet him.
     */
    private void fight(Harness h, Vehicle boss, PlayerActor hero) {
        int status = boss.getStatus();
        int frame = boss.getAnimator().frame;
        // Subtraction binds tighter than the shift, so the whole 16.16 difference is turned into
        // pixels; it is positive when the boss is to the right of the hero.
        int dx = boss.getX() - hero.getX() >> 16;
        int toward = dx > 0 ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4;
        // The hero counts as facing the boss when getFacing gives 2 with the boss to the right, or
        // 1 with it to the left.
        boolean facing = hero.getFacing() == (dx > 0 ? 2 : 1);
        // A charge is either the escaping boss in status 0x1000 with action 4 from frame 2 on, or
        // any visible effect of type -22 or -23. A visible effect of type -20 or -21 within 100 px
        // of the hero cancels it.
        boolean charging = boss.isEscaping() && status == 0x1000 && boss.getAction() == 4 && frame >= 2;
        boolean dashNear = false;
        for (Turret t : h.screen().getEffects()) {
            charging |= t.isVisible() && (t.getType() == -22 || t.getType() == -23);
            dashNear |= t.isVisible() && (t.getType() == -20 || t.getType() == -21) && Math.abs(t.getX() - hero.getX() >> 16) < 100;
        }
        charging &= !dashNear;
        if (!charging) {
            dodgeKey = 0;
        } else if (dodgeKey == 0) {
            // The direction is fixed at the first frame of a charge. For example, dx 120 walks
            // toward the boss, while dx 30 with the boss to the right picks KEY_NUM4 and walks
            // away.
            dodgeKey = Math.abs(dx) > 80 ? toward : dx > 0 ? Canvas.KEY_NUM4 : Canvas.KEY_NUM6;
        }
        int key;
        if (charging) {
            key = dodgeKey;
        } else if (status == 0x400000 || Math.abs(dx) > 40 && status != 0x1000 && status != 0x2000 && !boss.isEscaping()) {
            key = toward;
        } else if (!boss.isEscaping() && (status == 0x2000 || status == 0x1000 && frame >= 2)) {
            key = facing ? Canvas.KEY_NUM5 : toward;
        } else {
            // Otherwise he guards with KEY_STAR when facing the boss. If he is already blocking
            // and facing it, no key is pressed this frame; if he is not facing it, he turns toward
            // it.
            key = hero.isBlocking() && facing ? 0 : facing ? Canvas.KEY_STAR : toward;
        }
        // The key is pressed before the frame is stepped and released after it, so it is held for
        // exactly one frame.
        if (key != 0) {
            h.game.keyPressed(key);
        }
        run(h, 1);
        if (key != 0) {
            h.game.keyReleased(key);
        }
    }

    @Test
    public void aCrateBrokenByAnAttackLeavesACoinTheHeroCollects() throws Exception {
        Harness h = Harness.start();
        GameScreen s = play(h, 0);
        // The first effect of level 0 is the crate, of type 16.
        Turret crate = s.getEffects()[0];
        assertEquals(16, crate.getType());
        place(h, s.getPlayer(), 160, 271);
        // One frame of attack and then 12 idle frames must break the crate.
        hold(h, Canvas.KEY_NUM5, 1);
        run(h, 12);
        assertFalse("broken", crate.isVisible());
        Turret coin = null;
        // The last visible effect of type -6 in the array is taken as the coin.
        for (Turret t : s.getEffects()) {
            coin = t.isVisible() && t.getType() == -6 ? t : coin;
        }
        assertNotNull("a coin is left", coin);
        int coins = field(s, "areaCoins");
        // Walking right for 15 frames must pick the coin up, adding exactly one to the private
        // areaCoins.
        hold(h, Canvas.KEY_NUM6, 15);
        assertEquals(coins + 1, field(s, "areaCoins"));
    }

    @Test
    public void aBeamHurtsTheHeroWhoWalksUnderIt() {
        Harness h = Harness.start();
        PlayerActor hero = play(h, 0).getPlayer();
        // The hero is placed just short of the beam and walks right until his reserve drops,
        // within 30 frames; one pass under it takes exactly 3200.
        place(h, hero, 790, 271);
        for (int i = 0; i < 30 && hero.getHealth() == hero.getMaxHealth(); i++) {
            hold(h, Canvas.KEY_NUM6, 1);
        }
        assertEquals(hero.getMaxHealth() - 3200, hero.getHealth());
    }

    @Test
    public void aWatcherRaisesTheAlarmWhileItSeesTheHero() throws Exception {
        Harness h = Harness.start();
        GameScreen s = play(h, 4);
        Config watcher = (Config) s.getSprite(0);
        // At x 200 the watcher must see him (status 2). The alarm must already be above 0 there
        // and must rise further over 10 frames.
        place(h, s.getPlayer(), 200, 223);
        assertEquals("watching", 2, watcher.getStatus());
        int alarm = field(s, "alarmLevel");
        run(h, 10);
        assertTrue(alarm > 0 && field(s, "alarmLevel") > alarm);
    }

    @Test
    public void wallsAndUnbrokenCratesStopTheHero() {
        Harness h = Harness.start();
        PlayerActor hero = play(h, 0).getPlayer();
        // Twenty frames of walking left must leave him stopped by the wall.
        hold(h, Canvas.KEY_NUM4, 20);
        // the wall ends at x 32 and the hero's box reaches 16 px either side of him
        assertTrue(hero.getX() < 56 << 16 && hero.getX() >= 48 << 16);
        place(h, hero, 140, 271);
        // From x 140, 25 frames of walking right must stop him against the crate.
        hold(h, Canvas.KEY_NUM6, 25);
        // the crate's solid block starts at x 176
        assertTrue(hero.getX() > 150 << 16 && hero.getX() < 160 << 16);
    }

    @Test
    public void aGuardedEnemyBlowTakesNoReserve() {
        Harness h = Harness.start();
        GameScreen s = play(h, 1);
        PlayerActor hero = s.getPlayer();
        Config enemy = (Config) s.getSprite(0);
        // press holds KEY_STAR for one frame and steps one more after release, and the hero must
        // still be blocking.
        hero.setPosX(200 << 16);
        h.press(Canvas.KEY_STAR);
        assertTrue(hero.isBlocking());
        boolean struck = false;
        // Runs until the enemy has been seen in its striking status 0x1000 and is back in status
        // 1; the hero's reserve must be full throughout and his guard still up.
        for (int i = 0; i < 100 && !(struck && enemy.getStatus() == 1); i++) {
            run(h, 1);
            struck |= enemy.getStatus() == 0x1000;
        }
        assertTrue(struck);
        assertEquals(hero.getMaxHealth(), hero.getHealth());
        assertTrue(hero.isBlocking());
    }

    @Test
    public void aStompedEnemyWithReserveLeftGetsUpAndIsNotCounted() throws Exception {
        Harness h = Harness.start();
        GameScreen s = play(h, 1);
        Config enemy = (Config) s.getSprite(1);
        // The hero is dropped from y 120 onto enemy 1 at x 456. The enemy must go down (0x8000)
        // with 400 reserve left, then get up again to status 1 in the same slot, and areaKills
        // must stay 0.
        s.getPlayer().setPosX(456 << 16);
        s.getPlayer().setPosY(120 << 16);
        for (int i = 0; i < 100 && enemy.getStatus() != 0x8000; i++) {
            run(h, 1);
        }
        assertEquals("down", 0x8000, enemy.getStatus());
        assertEquals(400, enemy.getHealth());
        for (int i = 0; i < 100 && enemy.getStatus() == 0x8000; i++) {
            run(h, 1);
        }
        assertEquals("up again", 1, enemy.getStatus());
        assertSame(enemy, s.getSprite(1));
        assertEquals(0, field(s, "areaKills"));
    }

    @Test
    public void aWatcherDoesNotSeeTheHeroBehindItAndCountsADetectionWhenHeLeavesItsSight() throws Exception {
        Harness h = Harness.start();
        GameScreen s = play(h, 4);
        Config watcher = (Config) s.getSprite(0);
        // At x 330 the hero is behind the watcher, so its status is 1 and the alarm is 0.
        place(h, s.getPlayer(), 330, 223);
        assertEquals(1, watcher.getStatus());
        assertEquals(0, field(s, "alarmLevel"));
        // He walks left until the watcher sees him, then keeps walking until it no longer does.
        // That one spell of being seen must count as one detection, and 20 more frames must empty
        // the alarm.
        for (int i = 0; i < 60 && watcher.getStatus() != 2; i++) {
            hold(h, Canvas.KEY_NUM4, 1);
        }
        for (int i = 0; i < 60 && watcher.getStatus() == 2; i++) {
            hold(h, Canvas.KEY_NUM4, 1);
        }
        assertEquals(1, field(s, "detections"));
        run(h, 20);
        assertEquals("the alarm drains", 0, field(s, "alarmLevel"));
    }

    @Test
    public void theBossTakesNoHitFromAHeroWithHisBackToIt() {
        Harness h = Harness.start();
        GameScreen s = play(h, 3);
        PlayerActor hero = s.getPlayer();
        Vehicle boss = s.getCar();
        // Walking into the trigger starts the fight. The same 500-point hit then takes nothing
        // with facing 1 and lands with facing 2.
        hold(h, Canvas.KEY_NUM6, 10);
        int reserve = boss.getHealth();
        hero.setFacing((byte) 1);
        boss.onHit(500, hero);
        assertEquals(reserve, boss.getHealth());
        hero.setFacing((byte) 2);
        boss.onHit(500, hero);
        assertTrue(boss.getHealth() < reserve);
    }

    /** Loads the level and plays past its briefing and start route. */
    private static GameScreen play(Harness h, int level) {
        // level leaves the briefing waiting. fire continues it, and run closes the start route
        // during the 25 frames.
        GameScreen s = h.level(level);
        h.fire();
        run(h, 25);
        return s;
    }

    /** Steps frames of play, reading through any route (right soft key) or message (fire). */
    private static void run(Harness h, int frames) {
        for (int i = 0; i < frames; i++) {
            // While the state is 7 or 8, right soft key (-7) or fire is pressed each extra frame,
            // up to 300, before the counted frame. These extra frames are not counted in frames.
            for (int j = 0; j < 300 && (GameScreen.state == 7 || GameScreen.state == 8); j++) {
                h.game.keyPressed(GameScreen.state == 7 ? -7 : Canvas.KEY_NUM5);
                h.frames(1);
                h.game.keyReleased(Canvas.KEY_NUM5);
            }
            h.frames(1);
        }
    }

    private static void hold(Harness h, int key, int frames) {
        for (int i = 0; i < frames; i++) {
            h.game.keyPressed(key);
            run(h, 1);
        }
        h.game.keyReleased(key);
    }

    /** Puts a body at pixel x, y and steps until the camera has caught up with the view. */
    private static void place(Harness h, Body body, int x, int y) {
        // Pixel coordinates are shifted into 16.16 fixed point.
        body.setPosX(x << 16);
        body.setPosY(y << 16);
        int last = Integer.MIN_VALUE;
        // Stops once the camera's x offset has stayed the same for 5 frames in a row, or after 200
        // frames. last starts at Integer.MIN_VALUE, so the first frame never counts as still.
        for (int i = 0, still = 0; i < 200 && still < 5; i++) {
            run(h, 1);
            int offset = h.screen().getOffsetX();
            still = offset == last ? still + 1 : 0;
            last = offset;
        }
    }

    /**
     * The field must hold an int: the boxed value is cast to Integer.
     */
    private static int field(GameScreen s, String name) {
        return ((Integer) Harness.read(s, GameScreen.class, name)).intValue();
    }
}
