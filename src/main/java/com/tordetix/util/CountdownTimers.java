/*
 * Keeps countdown timers in a static table keyed by ids from IdCounter, each timing against either
 * the game clock or the system clock. Timers never expire on their own: they stay until cancel or
 * clearAll, and their remaining time just goes negative.
 */
package com.tordetix.util;

import com.tordetix.engine.GameClock;

import java.util.Hashtable;

public class CountdownTimers {
   private static Hashtable timers = new Hashtable();
   private static IdCounter idSource = new IdCounter();
   private long startTime;
   private byte useSystemClock = 0;
   private int duration;

   private CountdownTimers(int duration) {
      this.duration = duration;
   }

   // A positive duration counts on the game clock, a negative one on the system clock.
   public static int create(int duration) {
      CountdownTimers timer = new CountdownTimers(Math.abs(duration));
      // A duration of 0 also takes the system-clock branch.
      if(duration > 0) {
         timer.useSystemClock = 0;
         timer.startTime = GameClock.getGameTicks();
      } else {
         timer.useSystemClock = 1;
         timer.startTime = System.currentTimeMillis();
      }

      int id = idSource.next();
      timers.put(new Integer(id), timer);
      return id;
   }

   public static void clearAll() {
      timers.clear();
   }

   public static void cancel(int id) {
      timers.remove(new Integer(id));
   }

   public static int remainingSeconds(int id) {
      CountdownTimers timer = (CountdownTimers)timers.get(new Integer(id));
      if(timer != null) {
         // Integer division truncates toward zero: 5000 ms with 1200 elapsed leaves 3800 ms,
         // giving 3, and up to 999 ms past expiry still gives 0.
         return timer.useSystemClock == 0?(timer.duration - (int)(GameClock.getGameTicks() - timer.startTime)) / 1000:(timer.duration - (int)(System.currentTimeMillis() - timer.startTime)) / 1000;
      } else {
         // The -1 for an unknown id equals what a timer 1000 to 1999 ms past expiry returns, so
         // the two cannot be told apart.
         return -1;
      }
   }

   public static int remainingMillis(int id) {
      CountdownTimers timer = (CountdownTimers)timers.get(new Integer(id));
      if(timer != null) {
         return timer.useSystemClock == 0?timer.duration - (int)(GameClock.getGameTicks() - timer.startTime):timer.duration - (int)(System.currentTimeMillis() - timer.startTime);
      } else {
         return -1;
      }
   }

   /**
    * Resets the start to now on the timer's own clock and keeps its duration.
    */
   public static void restart(int id) {
      CountdownTimers timer = (CountdownTimers)timers.get(new Integer(id));
      if(timer != null) {
         timer.startTime = timer.useSystemClock == 0?GameClock.getGameTicks():System.currentTimeMillis();
      }

   }
}
