/*
 * Base class that holds the current TileMap, its MapRenderer and a SceneManager stage.
 * setNextLevel records the target level id, index and spawn point; loadNext then destroys the
 * sprites chosen by removesOnLoad, loads the map from pendingLoader, rebuilds the renderer through
 * setLevel and calls the onLoaded hook. getFreeDistance clamps a move against rectangles outside
 * the map and against the renderer's collision data, and sendCommand forwards commands to the
 * stage's script.
 */
package com.tordetix.engine;

import com.tordetix.cache.Geometry;
import com.tordetix.cache.ResourceCache;
import com.tordetix.cache2.SceneManager;
import com.tordetix.cache2.ScriptVm;
import com.tordetix.engine.core.GameCanvas;
import com.tordetix.map.render.MapRenderer;
import com.tordetix.motion.Sprite;
import com.tordetix.tilemap.Stage;
import com.tordetix.tilemap.TileMap;
import com.tordetix.util.DownloadQueue;
import com.tordetix.util.GeoMath;
import com.tordetix.util.ObjectStore;
import com.tordetix.util.TableMap;

import java.util.Vector;

import javax.ui.Graphics;

public abstract class GameScreen implements Geometry {
   public MapRenderer renderer;
   public Stage pendingLoader;
   public TileMap currentLevel;
   public int levelId;
   public int spawnX;
   public int spawnY;
   public SceneManager stage;
   private int[] limits;
   public byte[] levelData = null;
   public boolean dirty = false;
   public int[][] clipBounds = (int[][])null;
   public int packageId = -1;
   public int pendingIndex = -1;
   private ObjectStore store;

   protected GameScreen() {
      this.store = new TableMap();
   }

   // Rectangles (x, y, width, height) lying outside each of the four level edges.
   private int[] getBounds(int side) {
      int[] bounds;
      // Built lazily from the current level size and cached until loadNext sets it back to null.
      // Side 0 lies below, 1 to the right of, 2 to the left of and 3 above the level. The loop
      // turns the last two entries from right/bottom coordinates into width/height: for side 2 the
      // width becomes 0 - (-536870912) = 536870912.
      if(this.clipBounds == null) {
         this.clipBounds = new int[4][];
         this.clipBounds[0] = new int[]{-536870912, this.currentLevel.pixelHeight - 1, 536870911, 536870911};
         this.clipBounds[2] = new int[]{-536870912, -536870912, 0, 536870911};
         this.clipBounds[1] = new int[]{this.currentLevel.pixelWidth - 1, -536870912, 536870911, 536870911};
         this.clipBounds[3] = new int[]{-536870912, -536870912, 536870911, 0};

         for(int i = 0; i < this.clipBounds.length; ++i) {
            this.clipBounds[i][2] -= this.clipBounds[i][0];
            this.clipBounds[i][3] -= this.clipBounds[i][1];
         }
      }

      switch(side) {
      case 0:
      case 1:
      case 2:
      case 3:
         bounds = this.clipBounds[side];
         break;
      default:
         bounds = null;
      }

      return bounds;
   }

   public int getFreeDistance(int x, int y, int width, int height, int direction, int distance, int targetX, int targetY, boolean flying) {
      int result = distance;
      // Without loaded map data, the requested distance is returned unchanged.
      if(MapRenderer.instance != null && MapRenderer.instance.data != null && MapRenderer.instance.data.map != null) {
         int[] bounds = this.getBounds(direction);
         int limit;
         // When distanceToEdge from the start position is 0 or less, the limit is computed from
         // the target position instead; a direction outside 0..3 gives a limit of 0. The limit is
         // then clamped into 0..distance, and collision runs with mode 4 when flying and mode 2
         // otherwise.
         if(bounds != null) {
            if(GeoMath.distanceToEdge(bounds[0], bounds[1], bounds[2], bounds[3], x, y, width, height, direction) <= 0) {
               limit = GeoMath.distanceToEdge(bounds[0], bounds[1], bounds[2], bounds[3], targetX, targetY, width, height, direction);
            } else {
               limit = distance;
            }
         } else {
            limit = 0;
         }

         if(limit > distance) {
            limit = distance;
         } else if(limit < 0) {
            limit = 0;
         }

         byte mode;
         if(flying) {
            mode = 4;
         } else {
            mode = 2;
         }

         result = MapRenderer.instance.data.computeCollision(x, y, width, height, direction, targetX, targetY, limit, mode);
      }

      return result;
   }

   @Override
   public ObjectStore getBuffer() {
      return this.store;
   }

   public void setNextLevel(int levelId, int pendingIndex, int spawnX, int spawnY) {
      this.levelId = levelId;
      this.pendingIndex = pendingIndex;
      this.spawnX = spawnX;
      this.spawnY = spawnY;
   }

   /**
    * Locks this screen and then the stage, which must be non-null. The screen and the argument are
    * stored as ScriptVm handles and passed together with the command as the three arguments of the
    * stage script's GameCommand.
    */
   public synchronized void sendCommand(int command, Object argument) {
      synchronized(this.stage) {
         int[] args = new int[]{ScriptVm.storeObject(this), command, ScriptVm.storeObject(argument)};
         this.stage.handle.invoke("GameCommand", args);
      }

   }

   /**
    * The old tile cache is released before the new renderer is created, and the download queue is
    * cleared before info for the new level is requested.
    */
   public void setLevel(TileMap level) {
      this.currentLevel = level;
      if(this.renderer != null) {
         this.renderer.releaseTileCache();
      }

      this.renderer = GameCanvas.instance2.createRenderer(this.currentLevel);
      if(GameCanvas.instance2.getActor() != null) {
         GameCanvas.instance2.getActor().setMapId(this.currentLevel.id);
      }

      DownloadQueue.clearQueue();
      DownloadQueue.requestInfo(this.currentLevel.id);
   }

   public void paintLevel(Graphics graphics, int x, int y) {
   }

   @Override
   public void setValues(int[] values) {
      this.limits = values;
   }

   public boolean removesOnLoad(Sprite sprite) {
      return true;
   }

   @Override
   public int[] getValues() {
      return this.limits;
   }

   public TileMap getLevel() {
      return this.currentLevel;
   }

   /**
    * Empties ObjectRegistry outright, without calling destroy on any sprite.
    */
   public void release() {
      this.pendingLoader = null;
      this.packageId = -1;
      this.currentLevel = null;
      if(this.renderer != null) {
         this.renderer.releaseTileCache();
      }

      this.renderer = null;
      ObjectRegistry.clearAll();
   }

   public void update() {
      ObjectRegistry.updateAll();
      ScriptContext.tick();
   }

   public final void loadNext() {
      try {
         this.removeObjects();
         if(AppConfig.cacheReleaseMode == 1) {
            ResourceCache.flushDeferred();
         }

         // Only the low 4 bits of levelId select the map, so 0x23 loads map 3.
         this.currentLevel = this.pendingLoader.loadTileMap(this.levelId & 15);
         this.setLevel(this.currentLevel);
         this.pendingLoader = null;
         this.currentLevel.stage = null;
         // Forces getBounds to rebuild its rectangles for the new level size.
         this.clipBounds = (int[][])null;
         this.onLoaded();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public void onLoaded() {
   }

   public final void removeObjects() {
      // Sprites are collected first and destroyed afterwards, because destroy removes them from
      // activeList and would shift the indices mid-scan. With the default removesOnLoad, every
      // active sprite is destroyed.
      Vector removed = new Vector();

      int j;
      for(int i = 0; i < ObjectRegistry.activeList.size(); ++i) {
         Sprite sprite = (Sprite)ObjectRegistry.activeList.elementAt(i);
         if(this.removesOnLoad(sprite)) {
            removed.addElement(sprite);
         }
      }

      for(j = 0; j < removed.size(); ++j) {
         ObjectRegistry.destroy((Sprite)removed.elementAt(j));
      }

   }
}
