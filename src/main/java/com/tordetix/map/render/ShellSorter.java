/*
 * Sorts flat (key, value) int pairs in place by key, using Shell sort with a fixed gap sequence.
 */
package com.tordetix.map.render;

public abstract class ShellSorter
{
  protected final int[] GAPS = { 1, 4, 10, 23, 57, 132, 301, 701, 1577, 3548, 7983, 17961, 40412, 90927, 204585, 460316, 1035711, 2330349 };
  
  /**
   * Sorts {@code count} (key, value) pairs stored flat in {@code pairs} by ascending key.
   */
  protected void shellSort(int[] pairs, int count)
  {
    int[] current = new int[2];
    // Starts at gap 701 and climbs while the gap is at most count/9; for count 9000 it stops at
    // 1577. Small counts simply skip the large gaps.
    int gapIndex = 7;
    while ((gapIndex < 17) && (GAPS[gapIndex] <= count / 9)) {
      gapIndex++;
    }
    for (; gapIndex >= 0; gapIndex--)
    {
      int gap = GAPS[gapIndex];
      for (int j = gap; j < count; j++)
      {
        System.arraycopy(pairs, j << 1, current, 0, 2);
        int k = j - gap;
        while ((k >= 0) && (pairs[(k << 1)] - current[0] > 0))
        {
          System.arraycopy(pairs, k << 1, pairs, k + gap << 1, 2);
          k -= gap;
        }
        System.arraycopy(current, 0, pairs, k + gap << 1, 2);
      }
    }
  }
}
