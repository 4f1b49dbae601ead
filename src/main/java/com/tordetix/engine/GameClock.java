/*
 * Measures elapsed time and keeps a game tick count that follows the server ticks passed to sync.
 * Between syncs, getGameTicks extrapolates from the last synced value using now(), which reads
 * either Date or System.currentTimeMillis depending on the drift last measured against the server.
 */
package com.tordetix.engine;

import com.tordetix.engine.core.GameLoop;

import java.util.Date;

public class GameClock {
   public static long lastSystemTime = 0L;
   public static int syncedTicks = 0;
   public static long firstSync = 0L;
   public static long localStartTime = 0L;
   public static long startTime = GameLoop.now();
   public static boolean useDateClock = false;

   public static int elapsedMillis() {
      long current = GameLoop.now();
      if(current < startTime) {
         startTime = current;
      }

      return (int)(current - startTime);
   }

   public static void sync(int serverTicks) {
      // The first call records the baseline; a server value of 0 leaves firstSync at 0, so the
      // next call records the baseline again.
      if(firstSync == 0L) {
         firstSync = (long)serverTicks;
         localStartTime = System.currentTimeMillis();
      } else {
         long localElapsed = System.currentTimeMillis() - localStartTime;
         long serverElapsed = (long)serverTicks - firstSync;
         // switch to the Date clock while the local clock drifts more than 40 s ahead of the server
         if(localElapsed - serverElapsed > 40000L && System.currentTimeMillis() - lastSystemTime < 40000L) {
            useDateClock = true;
         } else if(localElapsed - serverElapsed < 40000L) {
            useDateClock = false;
         }
      }

      lastSystemTime = now();
      syncedTicks = serverTicks;
   }

   public static int getGameTicks() {
      // Example: synced to 5000, then read 300 ms later by now(), this returns 5300.
      return syncedTicks + (int)(now() - lastSystemTime);
   }

   public static long now() {
      return useDateClock?(new Date()).getTime():System.currentTimeMillis();
   }
}
