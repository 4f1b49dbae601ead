/*
 * Draws the tile map with active game objects ordered by depth, and answers hit tests against
 * those objects. buildDrawList fills drawList with four-short entries for tiles and visible
 * objects, then sorts part of it; drawForeground walks those entries to draw and record object
 * bounds. While a static PathMover is set, each rebuild advances it and draw uses its position
 * instead of the given one. hitTestAt and findTargetAt share one static scratch rectangle.
 */
package shaft.scene;

import com.tordetix.cache.AnimationPlayer;
import com.tordetix.map.render.MapRenderer;
import com.tordetix.map.render.Renderable;
import com.tordetix.engine.ObjectRegistry;
import com.tordetix.tilemap.TileMap;
import com.tordetix.util.DrawHelper;
import com.tordetix.util.GeoMath;

import java.util.Vector;

import javax.ui.Graphics;

import shaft.control.Ally;
import shaft.control.AutoMoveController;
import shaft.control.Chest;
import shaft.control.Unit;
import shaft.control.Wall;

public class WorldView extends MapRenderer {
   /**
    * Cleared by PathMover.finish; while set, its current point replaces the map's draw position.
    */
   public static PathMover activeMover;
   private static int[] scratchRect2 = new int[4];

   public WorldView(TileMap map) {
      super(map);
   }

   /**
    * Coordinates are tested as given, with no scroll offset; the first Wall whose bounds contain
    * the point returns true.
    */
   public static boolean hitTestAt(int x, int y) {
      boolean hit = false;

      for(int i = 0; i < ObjectRegistry.activeList.size(); ++i) {
         Unit unit = (Unit)ObjectRegistry.activeList.elementAt(i);
         if(unit instanceof Wall) {
            scratchRect2 = unit.getBounds(scratchRect2);
            if(GeoMath.containsPointInRect(x, y, scratchRect2)) {
               return true;
            }
         }
      }

      return hit;
   }

   @Override
   public void draw(Graphics g, int x, int y) {
      if(activeMover != null) {
         super.draw(g, activeMover.currentX, activeMover.currentY);
      } else {
         super.draw(g, x, y);
      }

   }

   /**
    * Adds the scroll offset to get map coordinates, then keeps the unit whose rectangle holds the
    * point and whose centre is closest. Starting at 1000, a centre 1000 or more away never wins,
    * and on equal distance the earlier unit in activeList stays.
    */
   public Unit findTargetAt(int x, int y) {
      x += scrollX;
      y += scrollY;
      Unit nearest = null;
      int nearestDistance = 1000;

      int nextDistance;
      for(int index = 0; index < ObjectRegistry.activeList.size(); nearestDistance = nextDistance) {
         Unit unit = (Unit)ObjectRegistry.activeList.elementAt(index);
         int distance;
         if(AutoMoveController.targetFinder.validateTarget(unit) != null) {
            scratchRect2 = unit.getBounds(scratchRect2);
            // Edge bounds, when present, replace the plain bounds for the test.
            int[] edgeBounds = unit.getEdgeBounds();
            if(edgeBounds != null) {
               scratchRect2 = edgeBounds;
            }

            // Chest rectangles grow upward: 45 pixels when any item animation has one of the three
            // names, plus one text line when labels are shown. Example: y 100, height 40 with both
            // becomes y 55 minus lineHeight, height 85 plus lineHeight.
            if(unit instanceof Chest) {
               for(int i = 0; i < unit.items.size(); ++i) {
                  String name = ((AnimationPlayer)unit.items.elementAt(i)).getName();
                  if(name.equals("Deamon_0") || name.equals("Deamon_1") || name.equals("Deamon_2")) {
                     scratchRect2[1] -= 45;
                     scratchRect2[3] += 45;
                     break;
                  }
               }

               if(unit.labelsShown) {
                  scratchRect2[1] -= DrawHelper.lineHeight;
                  scratchRect2[3] += DrawHelper.lineHeight;
               }
            }

            if(GeoMath.containsPointInRect(x, y, scratchRect2)) {
               // Distance is measured from the rectangle centre, x + w / 2 and y + h / 2.
               distance = GeoMath.distance(scratchRect2[0] + scratchRect2[2] / 2, scratchRect2[1] + scratchRect2[3] / 2, x, y);
               if(distance >= nearestDistance) {
                  distance = nearestDistance;
                  unit = nearest;
               }
            } else {
               distance = nearestDistance;
               unit = nearest;
            }
         } else {
            distance = nearestDistance;
            unit = nearest;
         }

         ++index;
         nearest = unit;
         nextDistance = distance;
      }

      return nearest;
   }

   @Override
   protected void drawForeground(Graphics g, int x, int y) {
      // A fresh list each pass; addRect adds each drawn object's bounds to it.
      this.rects = new Vector();

      for(int i = 0; i < this.drawCount; i += 4) {
         int kind = this.drawList[i];
         short index = this.drawList[i + 1];
         switch(kind) {
         case 0:
            // An index past the end of activeList, possible if the list shrank since
            // buildDrawList, is skipped.
            if(index < ObjectRegistry.activeList.size()) {
               Renderable object = (Renderable)ObjectRegistry.activeList.elementAt(index);
               object.draw(g, x, y);
               this.scratchRect = object.getBounds(this.scratchRect);
               this.addRect(this.scratchRect, x, y);
            }
            break;
         default:
            // Tile kinds store layer + 100; a tile id of -1 marks a group drawn from map.entries
            // via tile[3], otherwise the palette fills the tile rectangle, offset by tile[1] and
            // tile[2].
            short[] tile = (short[])this.data.map.layers[kind - 100].elementAt(index);
            short tileId = tile[0];
            if(tileId == -1) {
               short[][] entries = (short[][])this.data.map.entries.elementAt(tile[3]);
               this.drawEntries(i, entries, this.scratchRect, g, x, y);
            } else {
               com.tordetix.map.render.TileMap.sharedPalettes[0].fillBounds(this.scratchRect, tileId);
               this.scratchRect[0] += tile[1];
               this.scratchRect[1] += tile[2];
               this.drawEntry(i, 0, tile, this.scratchRect, g, x, y);
            }
         }
      }

   }

   @Override
   protected void buildDrawList() {
      int tileCount = 0;
      TileMap map = this.data.map;

      // each entry takes four shorts: kind, index, depth key, x
      for(int layer = 0; layer < 2; ++layer) {
         int size = map.layers[layer].size();

         for(int index = 0; index < size; ++index) {
            short[] tile = (short[])map.layers[layer].elementAt(index);
            if(this.isSpriteVisible(tile)) {
               short tileX = tile[1];
               short tileY = tile[2];
               this.drawList[tileCount++] = (short)(layer + 100);
               this.drawList[tileCount++] = (short)index;
               // The key shifts y by pixelHeight per layer. Example: with pixelHeight 480, a layer
               // 3 tile at y 10 keys 490, above a layer 2 item at y 470 keying 470.
               this.drawList[tileCount++] = (short)(tileY + map.pixelHeight * (layer - 2));
               this.drawList[tileCount++] = tileX;
            }
         }
      }

      int objectCount = ObjectRegistry.activeList.size();
      int allyCount = 0;
      int count = tileCount;

      for(int index = 0; index < objectCount; ++index) {
         Renderable object = (Renderable)ObjectRegistry.activeList.elementAt(index);
         if(object instanceof Ally) {
            ++allyCount;
            // Allies past GameSettings.maxVisibleAllies, counted in activeList order, are marked
            // culled and left out of the list.
            if(allyCount > GameSettings.maxVisibleAllies) {
               ((Ally)object).culled = true;
               continue;
            }
         }

         this.scratchRect = object.getBounds(this.scratchRect);
         // Objects whose bounds miss the scrolled view are left out.
         if(GeoMath.intersects(this.scratchRect[0], this.scratchRect[1], this.scratchRect[2], this.scratchRect[3], scrollX, scrollY, viewWidth, viewHeight)) {
            this.drawList[count++] = 0;
            this.drawList[count++] = (short)index;
            // Values are cast to short, so depth keys and x beyond the short range wrap.
            this.drawList[count++] = (short)(object.getY() + map.pixelHeight * (object.getLayer() - 2));
            this.drawList[count++] = (short)object.getX();
         }
      }

      for(int layer = 2; layer < map.layers.length; ++layer) {
         int size = map.layers[layer].size();

         for(int index = 0; index < size; ++index) {
            short[] tile = (short[])map.layers[layer].elementAt(index);
            if(this.isSpriteVisible(tile)) {
               short tileX = tile[1];
               short tileY = tile[2];
               this.drawList[count++] = (short)(layer + 100);
               this.drawList[count++] = (short)index;
               this.drawList[count++] = (short)(tileY + map.pixelHeight * (layer - 2));
               this.drawList[count++] = tileX;
            }
         }
      }

      this.drawCount = count;
      // the lower layers stay in front; only the rest is sorted by depth
      sortByDepth(this.drawList, tileCount >> 2, this.drawCount - tileCount >> 2);
      // The mover advances once per rebuild, after the list is complete.
      if(activeMover != null) {
         activeMover.update();
      }

   }
}
