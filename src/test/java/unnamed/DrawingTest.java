/*
 * Checks what actually reaches the screen image that Harness paints every frame into. That image
 * is twice the view size in each direction, so pixel and row double the logical coordinates before
 * reading. The tests look at the hero and health bar colours, scrolling of the map, ClipPainter's
 * edges, clipped copy and doubled flush, and the medal row.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class DrawingTest {
    private static int pixel(Harness h, int x, int y) {
        int[] rgb = new int[1];
        // The logical point (x, y) is read at (2x, 2y) of the doubled screen image.
        h.screen.getRGB(rgb, 0, 1, x << 1, y << 1, 1, 1);
        // The alpha byte is masked off, so results compare as 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    private static int[] row(Harness h, int y) {
        // A whole physical row of the doubled image, at logical row y.
        int[] rgb = new int[Game.viewWidth << 1];
        h.screen.getRGB(rgb, 0, rgb.length, 0, y << 1, rgb.length, 1);
        return rgb;
    }

    @Test
    public void theMapHeroAndHudAreDrawnAndTheMapScrollsWithTheHero() throws Exception {
        Harness h = Harness.start();
        GameScreen screen = h.briefing();
        h.fire();
        // Right soft key is pressed until play (state 6) starts, at most 200 times.
        for (int i = 0; i < 200 && GameScreen.state != 6; i++) {
            h.press(-7);
        }
        assertEquals(6, GameScreen.state);
        h.frames(5);
        byte[] palette = new byte[96];
        new java.io.DataInputStream(getClass().getResourceAsStream("/24.bin")).readFully(palette);
        // Three palette bytes are assembled into the 0xRRGGBB colour the test expects on the hero.
        int heroBlue = (palette[24] & 0xFF) << 16 | (palette[25] & 0xFF) << 8 | palette[26] & 0xFF;
        PlayerActor hero = screen.getPlayer();
        // Screen position is the map's offset plus the hero's position in pixels; the sample is
        // taken 20 px above that point.
        int heroX = screen.getOffsetX() + (hero.posX >> 16);
        int heroY = screen.getOffsetY() + (hero.posY >> 16);
        assertEquals(heroBlue, pixel(h, heroX, heroY - 20));
        // the health bar is full and green
        assertEquals(0x00FF00, pixel(h, 42, 7));

        // past the crate, with the camera settled on him
        hero.setPosX(400 << 16);
        // Sixty frames let the camera settle at x 400. The scroll value and a row 60 px above the
        // hero are then kept so that a 20-frame walk right can be shown to change both.
        h.frames(60);
        int scroll = screen.getMap().scrollX;
        int[] tiles = row(h, heroY - 60);
        h.game.keyPressed(Canvas.KEY_NUM6);
        h.frames(20);
        h.game.keyReleased(Canvas.KEY_NUM6);
        assertTrue(screen.getMap().scrollX > scroll);
        assertFalse(java.util.Arrays.equals(tiles, row(h, heroY - 60)));
    }

    @Test
    public void thePainterDrawsRectangleEdgesOnTheClipAndCopiesAndShowsAClipAwayFromTheOrigin() {
        Harness.start();
        // pixels is row-major with viewWidth entries per row, so index 5 is on the top edge at x 5
        // and index 5 * viewWidth is on the left edge at y 5.
        Model surface = Model.create(Game.viewWidth, Game.viewHeight);
        ClipPainter painter = surface.getPainter();
        Image shown = Image.createImage(Game.viewWidth << 1, Game.viewHeight << 1);
        painter.bind(shown.getGraphics(), Game.viewWidth, Game.viewHeight);
        painter.setClip(0, 0, Game.viewWidth, Game.viewHeight);
        painter.setColor(0xFF0000);
        painter.drawRect(0, 0, 9, 9);
        assertEquals("top edge", 0xFF0000, surface.pixels[5] & 0xFFFFFF);
        assertEquals("left edge", 0xFF0000, surface.pixels[5 * Game.viewWidth] & 0xFFFFFF);

        // a text layer with a mark in the clip's bottom rows, then the clip shown doubled
        Image text = Image.createImage(Game.viewWidth, Game.viewHeight);
        Graphics g = text.getGraphics();
        g.setColor(0xFF00FF);
        g.fillRect(0, 0, Game.viewWidth, Game.viewHeight);
        g.setColor(0x00FF00);
        g.fillRect(8, 150, 4, 4);
        // The clip covers rows 120 to 159, so the green mark at (8, 150) lies inside it and is
        // copied into pixels. flush must then show it doubled, at (16, 300) of the shown image.
        painter.setClip(8, 120, 100, 40);
        painter.copyImage(text);
        assertEquals(0x00FF00, surface.pixels[150 * Game.viewWidth + 8] & 0xFFFFFF);
        painter.flush();
        int[] rgb = new int[1];
        shown.getRGB(rgb, 0, 1, 8 << 1, 150 << 1, 1, 1);
        assertEquals(0x00FF00, rgb[0] & 0xFFFFFF);
    }

    @Test
    public void theMedalRowShowsAllEightSlotsAndAnEarnedSixthLightsItsSlot() {
        Harness h = Harness.start();
        GameScreen screen = h.level(7);
        h.fire();
        for (int i = 0; i < 200 && GameScreen.state != 6; i++) {
            h.press(GameScreen.state == 7 ? -7 : Canvas.KEY_NUM5);
        }
        // the sixth panel's message, as a thrown panel shows it
        screen.showBonus(170, false);
        h.frames(10);
        // Fire closes the message, and two frames repaint the medal row.
        h.fire();
        h.frames(2);
        // slot n is 25 px on from slot n - 1, 22 px above the bottom
        assertEquals("lit", 0xFFD700, pixel(h, 2 + 25 * 5 + 8, 146));
        assertEquals("the eighth slot's frame", 0x404040, pixel(h, 2 + 25 * 7, 146));
    }
}
