/*
 * Holds engine-wide settings as public static fields that any class can read or change at run
 * time, and reports platform, device and version strings. getChannelCode and getVersion look their
 * values up through GameCanvas.instance2, so that instance must exist before either is called, and
 * each falls back to a fixed default when the setting is missing.
 */
package com.tordetix.engine;

import android.os.Build;

import com.tordetix.cache.AnimationPlayer;
import com.tordetix.engine.core.GameCanvas;
import com.tordetix.sprite.FrameSprite;

import java.util.Hashtable;

public class AppConfig {
   public static AnimationPlayer[] tileSets;
   public static AnimationPlayer[] spriteSets;
   public static FrameSprite numberImage;
   public static int layerCount = 7;
   public static int frameMillis = 80;
   public static int cacheReleaseMode = 0;
   /**
    * A raw Hashtable shared across the engine: each single call locks on its own, but a sequence
    * of calls is not atomic.
    */
   public static Hashtable cachedScriptKeys = new Hashtable();
   public static int glyphStartFrame = 0;
   public static int defaultDigitSet = 0;
   public static int framesPerDigitSet = 12;
   public static int effectStartDelay = 2;
   public static int aiCount = 2;
   public static int maxVisibleAllies = 20;
   public static int keepGoingDistance = 0;
   public static boolean keypadShown = false;
   public static int keypadHeight = 0;
   public static int textOutlineStyle = 0;
   public static boolean debugOn = false;
   public static int collisionMaxStep = 10;
   public static int collisionStepAdd = 1;
   public static boolean musicOn = false;
   public static boolean compressedSprites = false;
   public static boolean renderCache = false;

   public static String getChannelCode() {
      String value = GameCanvas.instance2.getSetting("ChannelCode");
      return value == null?"CGWPIP99":value;
   }

   public static String getPlatformName() {
      return "Android2";
   }

   public static String getPlatformType() {
      return "Android2";
   }

   /**
    * The device model string that Android reports.
    */
   public static String getDeviceModel() {
      return Build.MODEL;
   }

   public static String getVersion() {
      String value = GameCanvas.instance2.getSetting("MIDlet-Version");
      return value == null?"2.3":value;
   }
}
