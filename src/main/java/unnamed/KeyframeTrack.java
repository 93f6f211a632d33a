/*
 * Stores keyframe records in flat arrays, keeps show flags, and interpolates two camera values
 * over time along a list of segments. Each alloc method resets its count to zero and fills a new
 * array with -1, so records not yet written read as -1. getCameraX and getCameraY walk the
 * segments, adding up duration plus hold, to find the one that contains the time. They then blend
 * from the previous target to that segment's target in 16.16 fixed point, with special stored
 * values swapped for the track's own fields.
 */
package unnamed;

/**
 * Keyframe data held in flat arrays: keys use 10 shorts per record, fades 6 ints, events 3
 * shorts and segments 4 ints; the matching count fields track how many records are filled.
 */
public final class KeyframeTrack {
   /**
    * Ten shorts per record; isShown reads the last one.
    */
   public short[] keys;
   public int[] fades;
   public short[] events;
   // Four ints per segment: first value, second value, duration and hold time.
   int[] segments;
   int segmentCount;
   public int spriteCount;
   public int fadeCount;
   public int eventCount;
   public int duration;
   public boolean showObjects;
   public boolean showPlayer;
   /**
    * These four start at -1 and stand in for the special stored values in getCameraX and
    * getCameraY.
    */
   int startValue;
   int endValue;
   int defaultValue;
   int fallbackValue;
   int capacity;
   int length;

   public KeyframeTrack() {
      this.segmentCount = 0;
      this.spriteCount = 0;
      this.fadeCount = 0;
      this.eventCount = 0;
      this.startValue = -1;
      this.endValue = -1;
      this.defaultValue = -1;
      this.fallbackValue = -1;
   }

   public final boolean isShown(int index) {
      return this.keys[index * 10 + 9] > 0;
   }

   public final void allocSegments(int count) {
      this.segmentCount = 0;
      // count << 2 gives four ints per segment.
      this.segments = new int[count << 2];

      for(int index = 0; index < this.segments.length; ++index) {
         this.segments[index] = -1;
      }

   }

   public final void allocEntries(int count) {
      this.spriteCount = 0;
      this.keys = new short[count * 10];

      for(int index = 0; index < this.keys.length; ++index) {
         this.keys[index] = -1;
      }

   }

   public final void allocPoints(int count) {
      this.fadeCount = 0;
      this.fades = new int[count * 6];

      for(int index = 0; index < this.fades.length; ++index) {
         this.fades[index] = -1;
      }

   }

   public final void allocLinks(int count) {
      this.eventCount = 0;
      this.events = new short[count * 3];

      for(int index = 0; index < this.events.length; ++index) {
         this.events[index] = -1;
      }

   }

   // A stored value of -1 stands for the default value, -2 for the start value.
   public final int getCameraX(int time) {
      int index = 0;
      int segmentEnd = 0;
      int segmentStart = 0;
      int toValue;
      // Starts from the raw first value; a -1 or -2 here is not swapped out.
      int fromValue = toValue = this.segments[0];

      for(; index < this.segmentCount; ++index) {
         int duration = this.segments[(index << 2) + 2];
         int hold = this.segments[(index << 2) + 3];
         segmentStart = segmentEnd;
         segmentEnd += duration + hold;
         fromValue = toValue;
         if ((toValue = this.segments[index << 2]) == -1) {
            toValue = this.defaultValue;
         } else if (toValue == -2) {
            toValue = this.startValue;
         }

         // Stops at the first segment whose end is at or after time; with segment lengths 10 + 5
         // and 20 + 0, time 20 stops at index 1 with segmentStart 15.
         if (time <= segmentEnd) {
            break;
         }
      }

      // When the time falls in a first segment that has a duration, the blend starts from
      // startValue.
      if (index == 0 && this.segments[2] > 0) {
         fromValue = this.startValue;
      }

      // Past the last segment, index is clamped for reading the duration, while segmentStart and
      // the two values keep what the last pass gave them.
      if (index >= this.segmentCount) {
         index = Math.max(0, this.segmentCount - 1);
      }

      // The blend runs only over the duration part of the segment, not its hold; values are
      // shifted by 16, so they must lie within about ±32767 to avoid overflow.
      int fraction = FixedMath.progress(segmentStart << 16, (segmentStart + this.segments[(index << 2) + 2]) << 16, time << 16);
      return FixedMath.mul(fromValue << 16, 65536 - fraction) + FixedMath.mul(toValue << 16, fraction) >> 16;
   }

   // A stored value of -1 stands for the fallback value, -2 for the end value; both get the offset added.
   public final int getCameraY(int time, int offset) {
      int index = 0;
      int segmentEnd = 0;
      int segmentStart = 0;
      int toValue;
      int fromValue = toValue = this.segments[1];

      for(; index < this.segmentCount; ++index) {
         int duration = this.segments[(index << 2) + 2];
         int hold = this.segments[(index << 2) + 3];
         segmentStart = segmentEnd;
         segmentEnd += duration + hold;
         fromValue = toValue;
         if ((toValue = this.segments[(index << 2) + 1]) == -1) {
            toValue = this.fallbackValue + offset;
         } else if (toValue == -2) {
            toValue = this.endValue + offset;
         }

         if (time <= segmentEnd) {
            break;
         }
      }

      // Same first-segment rule as getCameraX, but starting from endValue plus offset.
      if (index == 0 && this.segments[2] > 0) {
         fromValue = this.endValue + offset;
      }

      if (index >= this.segmentCount) {
         index = Math.max(0, this.segmentCount - 1);
      }

      int fraction = FixedMath.progress(segmentStart << 16, (segmentStart + this.segments[(index << 2) + 2]) << 16, time << 16);
      return FixedMath.mul(fromValue << 16, 65536 - fraction) + FixedMath.mul(toValue << 16, fraction) >> 16;
   }
}
