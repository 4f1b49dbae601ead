/*
 * Produces pseudo-random ints from a 48-bit state: setSeed scrambles the seed, next advances it
 * and returns its top bits, and the public draws build on next.
 */
package com.tordetix.util;

// Linear congruential generator using the same constants as java.util.Random
public class SeededRandom
{
  private long seed;

  public SeededRandom()
  {
    this(System.currentTimeMillis());
  }

  public SeededRandom(long initialSeed)
  {
    setSeed(initialSeed);
  }

  public int nextInt() {
    return next(32);
  }

  protected synchronized int next(int bits) {
    this.seed = (this.seed * 25214903917L + 11L & 0xFFFFFFFFFFFFL);
    return (int)(this.seed >>> 48 - bits);
  }

  public synchronized void setSeed(long newSeed) {
    this.seed = ((newSeed ^ 0x5DEECE66DL) & 0xFFFFFFFFFFFFL);
  }

  public int nextIntBounded(int bound) {
    if (bound <= 0) {
      throw new IllegalArgumentException("n must be positive");
    }

    // Powers of two take high bits by multiplication, avoiding modulo bias.
    if ((bound & -bound) == bound) {
      return (int)((long)bound * next(31) >> 31);
    }

    int j;
    int i;
    do {
      j = next(31);
      i = j % bound;
    }while (j - i + (bound - 1) < 0);

    return i;
  }
}
