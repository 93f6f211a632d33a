package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class Archive implements IndexTable, Resources, Sizes, Tables {
    /**
     * Any failure, including a bad index or a missing resource, returns null. Pixels are copied as
     * ARGB ints, row by row.
     */
    public final Model loadModel(final int index) {
        Image image = null;
        try {
            image = Image.createImage(Sizes.resourcePaths[index]);
            final int width = image.getWidth();
            final int height = image.getHeight();
            final int[] pixels = new int[width * height];
            image.getRGB(pixels, 0, width, 0, 0, width, height);
            return new Model(width, height, pixels);
        }
        catch (Throwable t) {
            return null;
        }
    }

    /**
     * Uses the same path table as loadModel. It returns null when no resource exists at that path.
     */
    public final InputStream openStream(final int index) {
        return this.getClass().getResourceAsStream(Sizes.resourcePaths[index]);
    }
}
