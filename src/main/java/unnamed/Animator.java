package unnamed;

/**
 * Plays one sprite group: steps its frames by the duration each frame stores, loops or stops at
 * the end, and draws the current frame.
 */
public final class Animator {
    private final SpriteCache cache;
    public boolean active;
    public int action = -1;
    public short frame;
    public boolean looping;
    // True while the animation still runs; a looping one never stops.
    public boolean playing;
    public int flags = SpriteCache.defaultFlags;
    private int time;

    public Animator(SpriteCache cache) {
        this.cache = cache;
    }

    public final void play(int group, boolean loop) {
        play(group, true, loop, SpriteCache.defaultFlags);
    }

    /**
     * Without restart, the group already playing keeps its frame and time.
     */
    public final void play(int group, boolean restart, boolean loop, int flags) {
        this.looping = loop;
        this.flags = flags;
        if (!restart && active && action == group && playing) {
            return;
        }
        action = group;
        active = group >= 0;
        frame = 0;
        time = 0;
        playing = active;
    }

    public final void tick(int dt) {
        if (!active || !playing) {
            return;
        }
        time += dt;
        int duration;
        while (time >= (duration = frameDuration(frame))) {
            if (frame < length() - 1) {
                time -= duration;
                frame++;
            } else if (looping) {
                time -= duration;
                frame = 0;
            } else {
                playing = false;
                return;
            }
        }
    }

    public final void setFrame(int frame) {
        this.frame = (short) frame;
        time = 0;
    }

    public final int length() {
        return active ? cache.groupSize(action) : 0;
    }

    public final int getLastFrame() {
        return length() - 1;
    }

    public final int durationOf(int group) {
        int total = 0;
        for (int f = cache.groupSize(group) - 1; f >= 0; f--) {
            total += cache.groupIdAt(group, f);
        }
        return total;
    }

    /**
     * Writes the current frame's hit box into box; false when the frame has none.
     */
    public final boolean advance(int[] box) {
        return active && SpriteCache.readTransformAt(box, action, frame, flags);
    }

    public final void draw(ClipPainter g, int x, int y) {
        if (active) {
            cache.drawGroup(g, action, frame, x, y, flags);
        }
    }

    // A frame lasts at least one millisecond, so a zero duration cannot stall the loop.
    private int frameDuration(int f) {
        int duration = cache.groupIdAt(action, f);
        return duration > 0 ? duration : 1;
    }
}
