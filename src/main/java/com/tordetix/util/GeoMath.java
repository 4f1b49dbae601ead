/*
 * Integer-only geometry and math helpers: sine and cosine in degrees scaled by 10000 from a lookup
 * table, a truncating integer square root used by distance, rectangle tests and union on loose
 * coordinates or {x, y, width, height} arrays, direction picking, gaps between rectangles, and
 * big-endian byte readers. All methods are static and keep no state of their own beyond the shared
 * random field. cos is built on sin, and the delta and offset helpers index arrays held by
 * Directions.
 */
package com.tordetix.util;

public class GeoMath
{
  /**
   * Shared by randomInRange and seeded from the clock when the class loads; it is public, so
   * callers can replace or reseed it.
   */
  public static SeededRandom random = new SeededRandom(System.currentTimeMillis());
  // sin(0..90 degrees) scaled by 10000
  public static final int[] SINE_TABLE = { 0, 175, 349, 523, 698, 872, 1045, 1219, 1392, 1564, 
    1736, 1908, 2079, 2250, 2419, 2588, 
    2756, 2924, 3090, 3256, 3420, 3584, 3746, 3907, 
    4067, 4226, 4384, 4540, 4695, 4848, 5000, 5150, 
    5299, 5446, 5592, 5736, 5878, 6018, 6157, 6293, 
    6428, 6561, 6691, 6820, 6947, 7071, 7193, 7314, 
    7431, 7547, 7660, 7771, 7880, 7986, 8090, 8192, 
    8290, 8387, 8480, 8572, 8660, 8746, 8829, 8910, 
    8988, 9063, 9135, 9205, 9272, 9336, 9397, 9455, 
    9511, 9563, 9613, 9659, 9703, 9744, 9781, 9816, 
    9848, 9877, 9903, 9925, 9945, 9962, 9976, 9986, 
    9994, 9998, 10000 };

  /**
   * Vectors are stored as pairs, read at index 2 * direction + component; e.g. direction 3 and
   * component 1 read entry 7, which is then multiplied by scale.
   */
  public static int moveDelta(byte component, int direction, int scale) { return Directions.moveVectors[((direction << 1) + component)] * scale; }

  // Sine of an angle in degrees, scaled by 10000
  public static int sin(int degrees) {
    // Adds enough whole turns to make the angle non-negative; e.g. -450 gives (1 - (-1)) * 360 =
    // 720, so the angle becomes 270.
    if (degrees < 0) {
      degrees += (1 - degrees / 360) * 360;
    }
    degrees %= 360;

    // Each quadrant folds onto the 0..90 table by symmetry; e.g. 200 reads entry 20 and negates
    // it, giving -3420.
    if ((degrees >= 0) && (degrees <= 90))
      return SINE_TABLE[degrees];
    if ((degrees > 90) && (degrees <= 180))
      return SINE_TABLE[(180 - degrees)];
    if ((degrees > 180) && (degrees <= 270)) {
      return -SINE_TABLE[(degrees - 180)];
    }
    if ((degrees > 270) && (degrees < 360)) {
      return -SINE_TABLE[(360 - degrees)];
    }
    return 0;
  }

  public static int randomInRange(int min, int max)
  {
    // When max <= min, min is returned and no random value is drawn.
    if (max > min) {
      // The result lies in min..max-1, so max itself is never returned; e.g. (3, 7) gives 3 to 6.
      return min + Math.abs(random.nextInt()) % (max - min);
    }
    return min;
  }

  public static int distance(int x1, int y1, int x2, int y2) {
    int i = x2 - x1;
    int j = y2 - y1;
    // The square root is truncated; e.g. from (0,0) to (3,5), 9 + 25 = 34 gives 5.
    return (int)isqrt(i * i + j * j);
  }

  // Gap between two rectangles along the given direction, never negative
  public static int distanceToEdge(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2, int direction)
  {
    int i = 0;

    // Each case measures the space between the two facing edges; e.g. for direction 1 with x1 =
    // 50, x2 = 10 and width2 = 30, the gap is 10. A direction outside 0..3 leaves the gap at 0.
    switch (direction)
    {
    case 0:
      i = y1 - (y2 + height2);
      break;
    case 1:
      i = x1 - (x2 + width2);
      break;
    case 2:
      i = x2 - (x1 + width1);
      break;
    case 3:
      i = y2 - (y1 + height1);
    }

    if (i < 0) {
      return 0;
    }
    return i;
  }

  public static int directionOf(int fromX, int fromY, int toX, int toY, boolean allowVertical)
  {
    int i = toX - fromX;
    int j = toY - fromY;
    // Vertical wins only when it is allowed and |dy| strictly exceeds |dx|, so ties go horizontal;
    // e.g. dx = 3 and dy = -5 give 3.
    if ((allowVertical) && (Math.abs(i) - Math.abs(j) < 0)) {
      if (j >= 0) {
        return 0;
      }
      return 3;
    }
    // A dx of zero counts as positive and gives 1.
    if (i >= 0) {
      return 1;
    }
    return 2;
  }

  public static int readInt(byte[] data, int offset)
  {
    // Big-endian; each byte is masked with 0xFF so its sign bit does not spread into the higher
    // bytes.
    return ((data[offset] & 0xFF) << 24 | (data[(offset + 1)] & 0xFF) << 16 | (data[(offset + 2)] & 0xFF) << 8 | data[(offset + 3)] & 0xFF);
  }

  /**
   * e.g. cos(120) becomes sin(-30), which reduces to 330 and gives -5000.
   */
  public static int cos(int degrees) { return sin(90 - degrees); }

  // Integer square root, computed bit by bit
  public static long isqrt(long value)
  {
    long l1 = 0L;

    // Digit-by-digit root: l2 starts at 2^62 and drops two bits each step while l1 builds the
    // root, giving floor(sqrt(value)); e.g. 34 gives 5. A negative value never passes the test, so
    // the result is 0.
    for (long l2 = 4611686018427387904L; l2 > 0L; l2 >>= 2) {
      if (value >= l1 + l2) {
        value -= (l1 + l2);
        l1 = (l1 >> 1) + l2;
      } else {
        l1 >>= 1;
      }
    }
    return l1;
  }

  /**
   * Adds one when the remainder is at least half the divisor, e.g. 7 / 2 gives 3 rem 1, so 4. A
   * negative remainder never rounds up, and divisor 0 throws ArithmeticException.
   */
  public static int divideRounded(int dividend, int divisor) {
    int i = dividend / divisor;
    int j = dividend % divisor;
    // divisor - divisor / 2 is half the divisor rounded up, so for an odd divisor 5 the threshold
    // is 3; e.g. 13 / 5 gives 2 remainder 3, so 3.
    if (j >= divisor - divisor / 2) {
      i++;
    }
    return i;
  }

  public static boolean containsPoint(int x, int y, int width, int height, int pointX, int pointY) {
    // Edges are inclusive, so a point on the right or bottom edge counts; intersects uses strict
    // tests, so rectangles that only touch do not intersect.
    return (x <= pointX) && (x + width >= pointX) && (y <= pointY) && (y + height >= pointY);
  }

  public static boolean intersects(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
    return (x1 + width1 > x2) && (x1 < x2 + width2) && (y1 + height1 > y2) && (y1 < y2 + height2);
  }

  // Grows target ({x, y, width, height}) to also cover rect
  public static void unionRect(int[] target, int[] rect)
  {
    // A width of 0 marks an empty rectangle: an empty rect is ignored, and an empty target is
    // replaced by a copy of rect.
    if (rect[2] != 0)
    {
      if (target[2] == 0) {
        target[0] = rect[0];
        target[1] = rect[1];
        target[2] = rect[2];
        target[3] = rect[3];
      }
      else
      {
        // The old origin is saved first because the far edges are computed from it after target[0]
        // and target[1] change; e.g. target {0,0,10,10} and rect {5,-5,10,4} give {0,-5,15,15}.
        int i = target[0];
        int j = target[1];
        target[0] = (i < rect[0] ? i : rect[0]);
        target[1] = (j < rect[1] ? j : rect[1]);
        target[2] = (target[2] + i > rect[0] + rect[2] ? target[2] + i : rect[0] + rect[2]);
        target[2] -= target[0];
        target[3] = (target[3] + j > rect[1] + rect[3] ? target[3] + j : rect[1] + rect[3]);
        target[3] -= target[1];
      }
    }
  }

  // Maps a value onto steps of 10 degrees (89 at most), keeping its sign
  public static int quantize(int value) {
    // A zero value gets sign -1 but still falls through to 0; e.g. -100 passes the > 99 test and
    // gives -50.
    int i = value > 0 ? 1 : -1;
    value *= i;
    if (value > 1143)
      return 89 * i;
    if (value > 373)
      return 80 * i;
    if (value > 214)
      return 70 * i;
    if (value > 142)
      return 60 * i;
    if (value > 99)
      return 50 * i;
    if (value > 70)
      return 40 * i;
    if (value > 46)
      return 30 * i;
    if (value > 26)
      return 20 * i;
    if (value > 8) {
      return 10 * i;
    }
    return 0;
  }

  public static boolean containsPointInRect(int pointX, int pointY, int[] rect) {
    // Uses the same inclusive edges as containsPoint, with the rectangle read from {x, y, width,
    // height}.
    return (rect[0] <= pointX) && (rect[0] + rect[2] >= pointX) && (rect[1] <= pointY) && (rect[1] + rect[3] >= pointY);
  }

  public static boolean intersectsRects(int[] rect1, int[] rect2) {
    return intersects(rect1[0], rect1[1], rect1[2], rect1[3], rect2[0], rect2[1], rect2[2], rect2[3]);
  }

  public static int reverseDelta(byte component, int direction, int scale) {
    // Same pair indexing as moveDelta, but read from reverseVectors.
    return Directions.reverseVectors[((direction << 1) + component)] * scale;
  }

  /**
   * The cast to short keeps the sign, so the bytes 0xFF 0xFF give -1.
   */
  public static short readShort(byte[] data, int offset) { return (short)((data[offset] & 0xFF) << 8 | data[(offset + 1)] & 0xFF); }

  public static int cardinalOffset(byte component, int direction, int step) {
    // Offsets are grouped four per direction, read at direction * 4 + (step parity) * 2 +
    // component; e.g. direction 2, step 5 and component 1 read entry 11.
    return Directions.cardinalOffsets[((direction << 2) + ((step & 0x1) << 1) + component)];
  }
}
