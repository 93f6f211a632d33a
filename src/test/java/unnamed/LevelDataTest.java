package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelDataTest {
    private static final int[] areaCounts = {1, 2, 2, 1, 2, 3, 1, 2, 1};

    @Test
    public void everyLevelLoadsItsMapAndSprites() {
        Harness h = Harness.start();
        for (int level = 0; level < GameScreen.getLevelCount(); level++) {
            GameScreen screen = h.level(level);
            assertEquals(100, screen.timer);
            TileGrid map = screen.getMap();
            assertEquals("areas of level " + level, areaCounts[level], map.getAreaCount());
            assertNotNull(map.routes);
            assertNotNull(map.triggers);
            // the hero stands on the floor of its start
            short[] areas = map.areas;
            assertTrue((map.getTileAt(areas[4] >> 4, (areas[5] >> 4) + 1) & 5) != 0 || (map.getTileAt(areas[4] >> 4, areas[5] >> 4) & 5) != 0);
            // the HUD groups the loader measures were read from the sprite data
            assertTrue(h.game.getSpriteCache().getSpriteWidth(88, 0) > 0);
            // both packs that every level's flags name, 81 and 83, are held
            short[] held = (short[]) Harness.read(h.game.getSpriteCache(), SpriteCache.class, "refCounts");
            assertTrue(held[1] > 0 && held[2] > 0);
        }
    }
}
