/*
 * Hands out direct float buffers (PooledBuffer) and index buffers (IndexBuffer) sized to fixed
 * buckets, with a separate free list per bucket for each kind. obtain and obtainShort map a
 * requested size to the smallest bucket that fits. They reuse the most recently recycled buffer
 * there or allocate one of the bucket's full size, and recycle returns a buffer to its bucket's
 * list. A request above the largest bucket gets an exact-size buffer marked bucket -1, which
 * recycle never stores.
 */
package com.tordetix.android.opengl;

import java.util.ArrayList;
import java.util.List;

public class BufferPool
{
  /**
   * Sizes double from 12 and must stay ascending, since bucketIndex scans for the first one that
   * is large enough.
   */
  protected static int[] bucketSizes = new int[] {12, 24, 48, 96, 192, 384, 768, 1536, 3072, 6144, 12288};

  protected static List[] pools = new List[bucketSizes.length];

  protected static List[] otherPools = new List[bucketSizes.length];

  static {
    for (int i = 0; i < bucketSizes.length; i++) {
      pools[i] = new ArrayList();
      otherPools[i] = new ArrayList();
    }
  }

  // Smallest bucket that holds minFloats, or -1 when none does
  protected static int bucketIndex(int minFloats)
  {
    // Narrows the 11 buckets to one of four ranges before scanning. For example, 100 gives min 3
    // and max 6, the scan rejects 48 and 96, and it returns 5 (192). 13000 gives min 9, rejects
    // 6144 and 12288, and returns -1.
    int min = 0;
    int max;
    if (minFloats <= 384) {
      max = 6;
      if (minFloats <= 48)
        max = 3;
      else
        min = 3;
    }
    else {
      max = bucketSizes.length;
      if (minFloats <= 3072) {
        min = 6;
        max = 9;
      }
      else {
        min = 9;
        max = bucketSizes.length;
      }
    }
    int i = min; int n = max;
    while (i < n) {
      if (bucketSizes[i] >= minFloats)
        return i;
      i++;
    }
    return -1;
  }

  public static void recycle(PooledBuffer buff)
  {
    // Buffers with bucket -1 are left out, so only bucket-sized buffers are ever handed out again.
    if ((buff.isInUse()) && (buff.bucket != -1)) {
      buff.rewind();
      pools[buff.bucket].add(buff);
    }
  }

  public static void recycle(IndexBuffer buff)
  {
    if ((buff.isInUse()) && (buff.bucket != -1)) {
      buff.rewind();
      otherPools[buff.bucket].add(buff);
    }
  }

  public static PooledBuffer obtain(int minFloats)
  {
    int bucket = bucketIndex(minFloats);
    if (bucket == -1)
    {
      return new PooledBuffer(minFloats, -1);
    }
    List freePool = pools[bucket];
    PooledBuffer buff;
    if (freePool.size() > 0)
    {
      // Takes from the end, so the removal shifts nothing and the most recently recycled buffer is
      // reused first.
      buff = (PooledBuffer)freePool.remove(freePool.size() - 1);
    }
    else
    {
      buff = new PooledBuffer(bucketSizes[bucket], bucket);
    }
    return buff;
  }

  public static IndexBuffer obtainShort(int minFloats)
  {
    int bucket = bucketIndex(minFloats);
    if (bucket == -1)
    {
      return new IndexBuffer(minFloats, -1);
    }
    List freePool = otherPools[bucket];
    IndexBuffer buff;
    if (freePool.size() > 0)
    {
      buff = (IndexBuffer)freePool.remove(freePool.size() - 1);
    }
    else
    {
      buff = new IndexBuffer(bucketSizes[bucket], bucket);
    }
    return buff;
  }
}
