package unnamed;

/**
 * 16.16 fixed point helpers.
 */
public final class FixedMath {
    public static int mul(int a, int b) {
        return (int) ((long) a * b >> 16);
    }

    public static int div(int a, int b) {
        return (int) (((long) a << 16) / b);
    }

    public static int sign(int value) {
        return value > 0 ? 1 : (value < 0 ? -1 : 0);
    }

    /**
     * Where t stands between a and b, as 0 to 0x10000; times outside the span are clamped and an
     * empty span counts as done.
     */
    public static int progress(int a, int b, int t) {
        if (b <= a || t >= b) {
            return 0x10000;
        }
        if (t <= a) {
            return 0;
        }
        return div(t - a, b - a);
    }
}
