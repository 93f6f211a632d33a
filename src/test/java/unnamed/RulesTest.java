/*
 * Unit checks of KeyframeTrack easing and Animator frame stepping. The animation test starts a
 * game first, so that the sprite cache holds animation data.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RulesTest {
    @Test
    public void aCameraTrackEasesBetweenItsValuesAndHoldsTheLastOne() {
        KeyframeTrack track = new KeyframeTrack();
        // At time 5 the camera is half way from the first segment's (0, 0) to the second's (100,
        // 40), so x is 50 and y is 20.
        track.segments = new int[] {0, 0, 0, 0, 100, 40, 10, 5};
        track.segmentCount = 2;
        assertEquals(0, track.getCameraX(0));
        assertEquals(50, track.getCameraX(5));
        assertEquals(20, track.getCameraY(5, 0));
        // the hold and any time past the last segment keep its value
        assertEquals(100, track.getCameraX(13));
        assertEquals(100, track.getCameraX(500));
        // a track not yet filled gives its raw value
        track.allocSegments(2);
        assertEquals(-1, track.getCameraX(5));
        assertEquals(-1, track.getCameraY(5, 0));
    }

    @Test
    public void anAnimationStepsByItsFrameDurationsThenStopsOrLoops() {
        Harness h = Harness.start();
        h.briefing();
        SpriteCache cache = h.game.getSpriteCache();
        int walk = FrameTable.ids[3];
        Animator animator = cache.newSlot();
        animator.play(walk, false);
        int last = animator.getLastFrame();
        assertTrue(last > 0);
        // Ticking one unit short of groupIdAt(walk, 0) keeps frame 0, and one more tick moves to
        // frame 1.
        animator.tick(cache.groupIdAt(walk, 0) - 1);
        assertEquals(0, animator.frame);
        animator.tick(1);
        assertEquals(1, animator.frame);
        // Without looping, a full durationOf ends on the last frame and stops; with looping, the
        // same time wraps to frame 0 and keeps playing.
        animator.tick(animator.durationOf(walk));
        assertEquals(last, animator.frame);
        assertFalse(animator.playing);

        animator.play(walk, true);
        animator.tick(animator.durationOf(walk));
        assertEquals(0, animator.frame);
        assertTrue(animator.playing);
    }
}
