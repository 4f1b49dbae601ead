package com.tordetix.engine;

import android.os.Build;

import com.tordetix.cache.AnimationPlayer;
import com.tordetix.engine.core.GameCanvas;
import com.tordetix.sprite.FrameSprite;

import java.util.Hashtable;

/**
 * Shared mutable settings read across the engine; the initial values are the defaults.
 */
public class AppConfig {
   public static AnimationPlayer[] tileSets;
   public static AnimationPlayer[] spriteSets;
   public static FrameSprite displayHandler;
   public static int startLives = 7;
   public static int timeLimit = 80;
   public static int score = 0;
   public static Hashtable settings = new Hashtable();
   public static int mode = 0;
   public static int difficulty = 0;
   public static int maxLevel = 12;
   public static int playerCount = 2;
   public static int aiCount = 2;
   public static int maxItems = 20;
   public static int bonus = 0;
   public static boolean soundOn = false;
   public static int pauseCount = 0;
   public static int retries = 0;
   public static boolean debugOn = false;
   public static int volume = 10;
   public static int speed = 1;
   public static boolean musicOn = false;
   public static boolean vibrateOn = false;
   public static boolean fullScreen = false;

   /**
    * Falls back to a fixed code when the setting is absent.
    */
   public static String getChannelCode() {
      String value = GameCanvas.instance2.getSetting("ChannelCode");
      return value == null?"CGWPIP99":value;
   }

   public static String getPlatformName() {
      return "Android2";
   }

   /**
    * Returns the same value as getPlatformName.
    */
   public static String getPlatformType() {
      return "Android2";
   }

   public static String getDeviceModel() {
      return Build.MODEL;
   }

   /**
    * Falls back to "2.3" when the setting is absent.
    */
   public static String getVersion() {
      String value = GameCanvas.instance2.getSetting("MIDlet-Version");
      return value == null?"2.3":value;
   }
}
