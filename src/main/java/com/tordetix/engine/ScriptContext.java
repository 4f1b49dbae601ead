package com.tordetix.engine;

import com.tordetix.cache2.ScriptRunner;
import com.tordetix.cache2.ScriptVm;
import com.tordetix.engine.core.GameCanvas;
import com.tordetix.engine.core.GameLoop;

import java.io.IOException;
import java.util.Vector;

/**
 * A server-driven script instance (a quest or a scripted map object), registered under its session
 * id. Its runner comes from GameCanvas.createRunner with the context as owner, which puts the VM in
 * master mode: every global the script writes is sent to the server as packet 162. Codes 16384 to
 * 20479 that the script calls reach execute and go on to the world script's GameCommand, the way
 * map objects send theirs.
 */
public class ScriptContext {
   private static Vector contexts = new Vector();
   private static Vector signals = new Vector();
   private static ScriptVm worldScript;

   public int sessionId;
   // 0 and 2 mean inactive to target selection; command 12806 sets it.
   public int state;
   private int[] args;
   private int[] flags;
   private long startTime;
   private ScriptRunner handle;

   private ScriptContext(int sessionId, int state, int[] args, int[] flags) {
      this.sessionId = sessionId;
      this.state = state;
      this.args = args;
      this.flags = flags != null ? flags : new int[0];
      this.startTime = GameLoop.now();
   }

   /**
    * create, then loadData with the script: a bad script leaves the context registered without one.
    */
   public static void load(int id, int state, int[] args, int[] flags, byte[] etf) throws IOException {
      create(id, state, args, flags);
      loadData(id, etf);
   }

   /**
    * A context already registered under the id is destroyed first. args go to the script's function
    * 0 once it is loaded; flags is a bit set read by hasFlag.
    */
   public static void create(int id, int state, int[] args, int[] flags) {
      destroy(id);
      contexts.addElement(new ScriptContext(id, state, args, flags));
   }

   public static void destroy(int id) {
      ScriptContext context = find(id, false);
      if(context != null) {
         contexts.removeElement(context);
         context.release();
      }
   }

   /**
    * Loads the (uncompressed) .etf into the context, links its modules and runs function 0 with
    * the context's args. An unknown id does nothing.
    */
   public static void loadData(int id, byte[] etf) throws IOException {
      ScriptContext context = find(id, false);
      if(context != null) {
         context.release();
         ScriptRunner runner = GameCanvas.instance2.createRunner(context);
         runner.load(etf);
         runner.linkModules();
         context.handle = runner;
         runner.runCall(0, context.args);
      }
   }

   /**
    * Sets (on != 0) or clears one flag of the context.
    */
   public static void configure(int id, int flag, int on) {
      ScriptContext context = find(id, false);
      if(context != null) {
         if(flag >> 5 >= context.flags.length) {
            int[] grown = new int[(flag >> 5) + 1];
            System.arraycopy(context.flags, 0, grown, 0, context.flags.length);
            context.flags = grown;
         }

         if(on != 0) {
            context.flags[flag >> 5] |= 1 << (flag & 31);
         } else {
            context.flags[flag >> 5] &= ~(1 << (flag & 31));
         }
      }
   }

   /**
    * Calls the exported function of the context's script and gives its result as a string; null
    * without a loaded script or when the result is not one.
    */
   public static String query(int id, String function) {
      ScriptContext context = find(id, true);
      if(context != null) {
         Object value = context.handle.resolveValue(context.handle.invoke(function, null));
         if(value instanceof String) {
            return (String)value;
         }
      }

      return null;
   }

   /**
    * With loaded, only a context whose script is loaded is found.
    */
   public static ScriptContext find(int id, boolean loaded) {
      for(int i = contexts.size() - 1; i >= 0; --i) {
         ScriptContext context = (ScriptContext)contexts.elementAt(i);
         if(context.sessionId == id) {
            return loaded && context.handle == null ? null : context;
         }
      }

      return null;
   }

   public static void releaseAll() {
      ScriptContext[] all = snapshot();
      contexts.removeAllElements();
      for(int i = 0; i < all.length; ++i) {
         all[i].release();
      }
   }

   /**
    * Game refresh: every context is released and queued signals are dropped.
    */
   public static void clear() {
      signals.removeAllElements();
      releaseAll();
   }

   /**
    * The per-frame tick: queued signals reach every loaded script (function 6, with the signal as
    * argument), then each script runs its update function 1.
    */
   public static void tick() {
      ScriptContext[] all = snapshot();
      while(signals.size() > 0) {
         int signal = ((Integer)signals.elementAt(0)).intValue();
         signals.removeElementAt(0);
         deliver(all, signal);
      }

      for(int i = 0; i < all.length; ++i) {
         if(all[i].handle != null) {
            all[i].handle.runFunction(1);
         }
      }
   }

   /**
    * Queues a signal for the next tick.
    */
   public static void signal(int signal) {
      signals.addElement(new Integer(signal));
   }

   /**
    * Delivers the signal at once, without waiting for the next tick.
    */
   public static void flushEvents(int signal) {
      deliver(snapshot(), signal);
   }

   /**
    * The world script that receives the contexts' commands; null while no world is loaded.
    */
   public static void setScript(ScriptVm script) {
      worldScript = script;
   }

   private static void deliver(ScriptContext[] all, int signal) {
      for(int i = 0; i < all.length; ++i) {
         if(all[i].handle != null) {
            all[i].handle.runCall(6, new int[]{signal});
         }
      }
   }

   private static ScriptContext[] snapshot() {
      ScriptContext[] all = new ScriptContext[contexts.size()];
      contexts.copyInto(all);
      return all;
   }

   /**
    * Runs the script's destroy function 5 and frees its slots.
    */
   private void release() {
      if(handle != null) {
         handle.runFunction(5);
         handle.reset();
         handle = null;
      }
   }

   public void setMode(byte mode) {
      state = mode;
   }

   /**
    * Milliseconds since the context was created.
    */
   public long getValue() {
      return GameLoop.now() - startTime;
   }

   public boolean hasFlag(int flag) {
      return flag >> 5 < flags.length && (flags[flag >> 5] & 1 << (flag & 31)) != 0;
   }

   /**
    * The world script's GameCommand gets the handle of this context, the code and the handle of the
    * arguments, and its result comes back to the calling script. Without a world script it is 0.
    */
   public int execute(short cmd, int[] args) {
      ScriptVm script = worldScript;
      if(script == null) {
         return 0;
      }

      return script.invoke("GameCommand", new int[]{ScriptVm.storeObject(this), cmd, ScriptVm.storeObject(args)});
   }
}
