package unnamed;

/**
 * A cut-scene: the map's KeyframeTracks played one after another. The map loader fills step (the
 * route's index in the map), trackCount and tracks. The clock time runs in milliseconds; the
 * current track started at startTime and has run its length once time - startTime reaches its
 * duration.
 */
public final class Route {
    public int step;
    public int trackCount;
    public KeyframeTrack[] tracks;
    public int trackIndex = -1;
    public int time;
    public int startTime;
    public int speed = 1;
    // True until next() has moved past the last track.
    public boolean playing;
    public SpriteCache spriteCache;
    // The sprite group of each keyed sprite of the current track (slot 0 of its keys).
    public int[] animationIds;
    // Camera point (pixels) that the tracks' -1 values return to.
    public int returnX;
    public int returnY;
    public int yOffset;

    /**
     * Once the route is complete, the last track stays the current one.
     */
    public final KeyframeTrack getTrack() {
        return tracks[trackIndex < trackCount ? trackIndex : trackCount - 1];
    }

    // -1 once the route is complete.
    public final int getTextId() {
        return trackIndex < trackCount ? tracks[trackIndex].capacity : -1;
    }

    // -1 for no icon, and once the route is complete.
    public final int getIconId() {
        return trackIndex < trackCount ? tracks[trackIndex].length : -1;
    }

    /**
     * Starts the following track at the current time, or completes the route after the last one.
     */
    public final void next() {
        startTime = time;
        if (++trackIndex >= trackCount) {
            playing = false;
            return;
        }
        KeyframeTrack track = tracks[trackIndex];
        track.defaultValue = returnX;
        track.fallbackValue = returnY;
        int[] ids = new int[track.spriteCount];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = track.keys[i * 10];
        }
        animationIds = ids;
    }

    public final boolean isFinished() {
        return trackIndex >= trackCount || time - startTime >= tracks[trackIndex].duration;
    }

    public final boolean isComplete() {
        return trackIndex >= trackCount;
    }

    /**
     * Shows each keyed sprite of the current track once its start time ([6]) is reached (marker
     * [9] goes from -1 to 1 and its animation is claimed), and runs the sprite animations.
     */
    public final void update(int dt) {
        KeyframeTrack track = tracks[trackIndex];
        short[] keys = track.keys;
        int t = time - startTime;
        for (int i = 0; i < track.spriteCount; i++) {
            int off = i * 10;
            if (keys[off + 9] <= 0 && t >= keys[off + 6]) {
                keys[off + 9] = 1;
                spriteCache.claimSlot(animationIds[i], keys[off + 1] != 0);
            }
        }
        spriteCache.tickSlots(dt);
    }

    /**
     * The camera point (pixels) where the route starts: the tracks' -2 values and the ease-in of
     * a first segment that has a duration.
     */
    public final void setStart(int x, int y) {
        for (int i = 0; i < trackCount; i++) {
            tracks[i].startValue = x;
            tracks[i].endValue = y;
        }
    }
}
