/*
 * Keeps a FIFO queue of script events, each stored as {id, value, owns-handle flag}, and a table
 * of SceneManager listener lists keyed by event id. processQueue hands queued events to dispatch,
 * which runs function 6 on each registered listener's non-null handle and, when the flag is 1,
 * releases the value as a ScriptVm handle. The event being dispatched stays at the head of the
 * queue, so listeners can read or replace it through getCurrentId, getCurrentValue and
 * setCurrentValue, or stop it with cancelById.
 */
package com.tordetix.engine;

import com.tordetix.cache2.SceneManager;
import com.tordetix.cache2.ScriptVm;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class EventScheduler {
   private static Vector queue = new Vector();
   // Marks the end of the events that were queued before processing started.
   private static final Byte sentinel = new Byte((byte)0);
   private static Hashtable listeners = new Hashtable();
   private static int currentId = -1;
   private static int[] dispatching = null;

   /**
    * Events scheduled while this runs land behind the sentinel and wait for the next call, so one
    * call never loops on events that its own listeners create.
    */
   public static void processQueue() {
      queue.addElement(sentinel);

      while(queue.size() > 0) {
         Object entry = queue.elementAt(0);
         if(entry == sentinel) {
            queue.removeElementAt(0);
            break;
         }

         dispatching = (int[])entry;
         dispatch(dispatching);
         dispatching = null;
         // The dispatched event is still at index 0, because cancelById leaves it in place; the
         // size check covers a listener that emptied the queue with clearAll.
         if(queue.size() > 0) {
            queue.removeElementAt(0);
         }
      }

   }

   /**
    * Removes at most one event, the first queued with this id. currentId is set even when nothing
    * matches, which stops the remaining listeners if this id is the one being dispatched.
    */
   public static void cancelById(int id) {
      currentId = id;
      int index = 0;

      while(true) {
         if(index < queue.size()) {
            Object entry = queue.elementAt(index);
            if(entry == sentinel) {
               ++index;
               continue;
            }

            int[] event = (int[])entry;
            if(event[0] != id) {
               ++index;
               continue;
            }

            // the event being dispatched is stopped through currentId and removed by processQueue
            if(event == dispatching) {
               return;
            }

            queue.removeElementAt(index);
            if(event[2] == 1) {
               releaseHandle(event[1]);
            }
         }

         return;
      }
   }

   public static void schedule(int id, int value, boolean ownsHandle) {
      queue.addElement(new int[]{id, value, ownsHandle?1:0});
   }

   public static void addListener(int id, SceneManager listener) {
      Vector list = (Vector)listeners.get(new Integer(id));
      if(list == null) {
         list = new Vector();
         listeners.put(new Integer(id), list);
      }

      list.addElement(listener);
   }

   public static void broadcastListener(SceneManager listener) {
      Enumeration keys = listeners.keys();

      while(keys.hasMoreElements()) {
         removeListener(((Integer)keys.nextElement()).intValue(), listener);
      }

   }

   private static void dispatch(int[] event) {
      int id = event[0];
      Vector list = (Vector)listeners.get(new Integer(id));
      if(list != null) {
         // Reset so that a cancel left over from an earlier call cannot cut this dispatch short.
         currentId = -1;
         int count = list.size();

         for(int i = 0; i < count; ++i) {
            SceneManager listener = (SceneManager)list.elementAt(i);
            // a listener cancelled this event while it was being dispatched
            if(id == currentId) {
               currentId = -1;
               break;
            }

            if(listener.handle != null) {
               listener.handle.runFunction(6);
            }
         }

         if(event[2] == 1) {
            releaseHandle(event[1]);
         }
      } else if(event[2] == 1) {
         releaseHandle(event[1]);
      }

   }

   public static int getCurrentValue() {
      return hasPending()?((int[])queue.elementAt(0))[1]:0;
   }

   /**
    * An owned handle held in the old value is released before it is overwritten; the flag stays,
    * so the new value will later be released as a handle too.
    */
   public static void setCurrentValue(int value) {
      if(hasPending()) {
         int[] event = (int[])queue.elementAt(0);
         if(event[2] == 1) {
            releaseHandle(event[1]);
         }

         event[1] = value;
      }

   }

   public static void removeListener(int id, SceneManager listener) {
      Vector list = (Vector)listeners.get(new Integer(id));
      if(list != null) {
         // Scans from the end and removes only the last matching registration; addListener allows
         // duplicates, so others may remain.
         for(int i = list.size() - 1; i >= 0; --i) {
            if(list.elementAt(i) == listener) {
               list.removeElementAt(i);
               break;
            }
         }
      }

   }

   /**
    * Returns 123456789 when the queue is empty or its head is the sentinel.
    */
   public static int getCurrentId() {
      return hasPending()?((int[])queue.elementAt(0))[0]:123456789;
   }

   private static void releaseHandle(int handle) {
      // Only the low 16 bits of the value are passed on as the handle.
      ScriptVm.releaseHandle('\uffff' & handle);
   }

   public static void clearAll() {
      listeners.clear();
      queue.removeAllElements();
   }

   private static boolean hasPending() {
      return queue.size() > 0 && queue.elementAt(0) != sentinel;
   }
}
