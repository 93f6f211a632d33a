package unnamed;

/**
 * An ARGB pixel buffer, row by row with a stride of width.
 */
public final class Model {
    public int width;
    public int height;
    public int[] pixels;

    public Model(int width, int height, int[] pixels) {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }

    public static Model create(int width, int height) {
        return new Model(width, height, new int[width * height]);
    }

    public final ClipPainter getPainter() {
        return new ClipPainter(this);
    }
}
