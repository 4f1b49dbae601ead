/*
 * Holds the live sprites in activeList with an id index in byId, which register and destroy keep
 * in step, plus a pendingList of sprites queued for removal. updateAll first destroys the pending
 * sprites whose canDestroy is true, then calls updateItems on each remaining active sprite.
 */
package com.tordetix.engine;

import com.tordetix.map.render.MapRenderer;
import com.tordetix.motion.Sprite;

import java.util.Hashtable;
import java.util.Vector;

public class ObjectRegistry {
   public static Vector activeList = new Vector();
   public static Vector pendingList = new Vector();
   public static Hashtable byId = new Hashtable();

   public static Sprite findById(int id) {
      return (Sprite)byId.get(new Integer(id));
   }

   /**
    * Does not detach parents or children, and leaves pendingList untouched.
    */
   public static void clearAll() {
      byId.clear();
      activeList.removeAllElements();
   }

   public static void addPending(Sprite sprite) {
      if(sprite != null) {
         pendingList.addElement(sprite);
      }
   }

   public static void updateAll() {
      flushPending();

      for(int i = 0; i < activeList.size(); ++i) {
         ((Sprite)activeList.elementAt(i)).updateItems();
      }

   }

   /**
    * Detaches the sprite from its parent and its children before dropping it from both indexes. A
    * sprite with data also makes the renderer flush its dirty state, so MapRenderer.instance must
    * exist at that point.
    */
   public static void destroy(Sprite sprite) {
      if(sprite != null) {
         if(sprite.parent != null) {
            sprite.parent.removeChild(sprite);
         }

         sprite.removeAllChildren();
         activeList.removeElement(sprite);
         byId.remove(new Integer(sprite.getId()));
         if(sprite.getData() != null) {
            MapRenderer.instance.flushDirty();
         }

         sprite.clearChildren();
      }

   }

   // Destroys the pending sprites that are ready and keeps the others pending.
   public static void flushPending() {
      int count = pendingList.size();
      if(count != 0) {
         Vector ready = new Vector();
         Vector waiting = new Vector();

         // All canDestroy checks run before any destroy, so destroying one sprite cannot change
         // which others were judged ready.
         for(int i = 0; i < count; ++i) {
            Sprite sprite = (Sprite)pendingList.elementAt(i);
            if(sprite.canDestroy()) {
               ready.addElement(sprite);
            } else {
               waiting.addElement(sprite);
            }
         }

         int readyCount = ready.size();

         for(int i = 0; i < readyCount; ++i) {
            destroy((Sprite)ready.elementAt(i));
         }

         // The replacement list holds only sprites whose canDestroy() was false, and they are retried
         // on the next flush.
         pendingList = waiting;
      }
   }

   /**
    * A second sprite with the same id replaces the map entry, while both stay in activeList.
    */
   public static void register(Sprite sprite) {
      activeList.addElement(sprite);
      byId.put(new Integer(sprite.getId()), sprite);
   }
}
