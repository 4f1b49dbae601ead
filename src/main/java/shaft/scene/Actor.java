/*
 * Keeps a rectangular on-screen element built from an ordered list of drawing steps, and turns key
 * presses, touch points and a repeat timer on it into calls to the current screen's script handle.
 * paint clips to the element's rectangle, renders each Action in insertion order, then may draw a
 * shrinking tiled overlay set up by startShake. update moves the element along a byte path or in a
 * fixed direction, fires the timer call, then tests the key trigger and the pending touch slots of
 * KeyState, consuming a slot when its point falls inside the rectangle. Touch state lives in
 * static fields of KeyState and GameLoop, so the order in which actors are updated decides which
 * one takes a hit.
 */
package shaft.scene;

import com.tordetix.cache.AnimationPlayer;
import com.tordetix.cache2.CacheManager;
import com.tordetix.engine.core.GameCanvas;
import com.tordetix.engine.core.GameLoop;
import com.tordetix.motion.Sprite;
import com.tordetix.engine.EventScheduler;
import com.tordetix.engine.ObjectRegistry;
import com.tordetix.sprite.FrameSprite;
import com.tordetix.util.DrawHelper;
import com.tordetix.util.KeyState;

import java.util.Vector;

import javax.ui.Graphics;
import javax.ui.Picture;
import javax.ui.TextStyle;

import shaft._MIDlet;

public class Actor {
   public boolean visible;
   public int objectId;
   /**
    * -1 means no key trigger; -2, -3 and -4 select the special cases handled in update, and any
    * value from 0 up is a key passed to KeyState.isKeyPressed.
    */
   public int triggerKey = -1;
   /**
    * Read at indices 0 to 4: params[0] is copied to firstParam and compared with 100 in update,
    * params[1] equal to 1 enables touch handling, params[2] and params[3] go to every text draw,
    * and a nonzero params[4] sets the boolean argument of DrawHelper.drawText.
    */
   public int[] params;
   /**
    * Second argument to KeyState.isKeyPressed; setLayout clears it when the key is given in the
    * top byte.
    */
   private boolean keyHeld = true;
   public Vector actions = new Vector();
   public int posX;
   public int posY;
   public int width;
   public int height;
   /**
    * -1 means no steady movement; 0 to 3 pick the axis and sign that update applies actionArg to.
    */
   public int moveDirection = -1;
   public int actionArg;
   /**
    * Number of update calls between timer script calls; a negative value disables the timer.
    */
   public int repeatInterval = -1;
   public int firstParam;
   /**
    * Pairs of signed bytes; update subtracts one pair from posX and posY per call.
    */
   public byte[] pathData;
   private boolean pressed = false;
   /**
    * Overlay state set by startShake: total length in milliseconds, start time, and a head start
    * in milliseconds added to the elapsed time.
    */
   private int shakeDuration;
   private long shakeStartTime = 0L;
   private int shakeOffset;
   private int pathIndex = 0;
   /**
    * Counts update calls since the last timer call.
    */
   private long repeatCounter = 0L;

   /**
    * params needs one element here and five before paint and update read it; the array is kept as
    * passed, not copied.
    */
   public Actor(int objectId, int[] params) {
      this.objectId = objectId;
      this.params = params;
      this.firstParam = params[0];
   }

   /**
    * Draws one step at the actor origin plus the step offset; what data and param mean depends on
    * type, and data of the wrong class throws ClassCastException, which paint swallows.
    */
   private void renderAction(Graphics g, Action action) {
      Object data = action.data;
      int drawX = this.posX + action.x;
      int drawY = this.posY + action.y;
      switch(action.type) {
      case 0:
         // the upper half of param selects a font, 0 keeps the current one
         int fontSize = action.param >> 16;
         int textParam = action.param & '\uffff';
         if(fontSize == 0) {
            if(this.params[4] != 0) {
               DrawHelper.drawText(g, (String)data, drawX, drawY, this.params[2], this.params[3], true, textParam);
            } else {
               DrawHelper.drawText(g, (String)data, drawX, drawY, this.params[2], this.params[3], false, textParam);
            }
         } else {
            // The previous font is restored afterwards so a sized text step does not change the
            // font of later steps.
            TextStyle oldFont = g.getFont();
            g.setFont(TextStyle.create(0, 0, fontSize));
            if(this.params[4] != 0) {
               DrawHelper.drawText(g, (String)data, drawX, drawY, this.params[2], this.params[3], true, textParam);
            } else {
               DrawHelper.drawText(g, (String)data, drawX, drawY, this.params[2], this.params[3], false, textParam);
            }

            g.setFont(oldFont);
         }
         break;
      case 1:
         g.drawImage((Picture)data, drawX, drawY, action.param);
         break;
      case 2:
         // A negative param hides the sprite; otherwise the low 16 bits pick the frame and the
         // upper bits become the transform argument.
         if(action.param >= 0) {
            ((FrameSprite)data).paintFrameTransformed(g, action.param & '\uffff', drawX, drawY, action.param >> 16);
         }
         break;
      case 3:
         AnimationPlayer player = (AnimationPlayer)data;
         player.draw(g, drawX, drawY);
         // The player advances one frame per paint and wraps to 0, so its speed follows the paint
         // rate rather than elapsed time.
         player.tick++;
         if(player.tick >= player.getFrameCount()) {
            player.tick = 0;
         }
         break;
      case 4:
         int[] shape = (int[])data;
         g.setColor(action.param);
         // data holds two end points, x1, y1, x2, y2, each offset by the draw origin.
         g.drawLine(shape[0] + drawX, shape[1] + drawY, drawX + shape[2], shape[3] + drawY);
         break;
      case 5:
         shape = (int[])data;
         g.setColor(action.param);
         // For the box types data holds width then height.
         g.drawRectOutline(drawX, drawY, shape[0], shape[1]);
         break;
      case 6:
         shape = (int[])data;
         g.setColor(action.param);
         g.fillRect(drawX, drawY, shape[0], shape[1]);
         break;
      case 7:
         shape = (int[])data;
         // param is passed through as drawTiledBox's second argument.
         DrawHelper.drawTiledBox(g, action.param, drawX, drawY, shape[0], shape[1]);
         break;
      case 8:
         // data is an Integer id looked up in ObjectRegistry; a missing id draws nothing, and
         // param equal to 1 sets the last flag of paintExtra.
         Sprite sprite = ObjectRegistry.findById(((Integer)data).intValue());
         if(sprite != null) {
            sprite.paintExtra(g, drawX, drawY, action.param == 1);
         }
         break;
      case 9:
         DrawHelper.drawDigits(g, ((Integer)data).intValue(), drawX, drawY, action.param, false);
         break;
      case 10:
         // Both offsets are packed: low 16 bits are the offset from the actor origin, upper bits a
         // count. A count in x draws a row, else a count in y draws a strip, else nothing; param
         // packs frame and last argument as in type 2.
         if(action.param >= 0) {
            int glyphX = (action.x & '\uffff') + this.posX;
            int glyphY = (action.y & '\uffff') + this.posY;
            if(action.x >> 16 > 0) {
               DrawHelper.drawGlyphRow(g, glyphX, glyphY, action.x >> 16, (FrameSprite)data, '\uffff' & action.param, action.param >> 16);
            } else if(action.y >> 16 > 0) {
               DrawHelper.drawGlyphStrip(g, glyphX, glyphY, action.y >> 16, (FrameSprite)data, '\uffff' & action.param, action.param >> 16);
            }
         }
         break;
      case 11:
         if(this.shakeDuration > 0) {
            int elapsed = (int)(System.currentTimeMillis() - this.shakeStartTime);
            // The effect ends once elapsed plus offset reaches the duration, where the box would
            // be empty; clearing shakeDuration also stops the fallback overlay in paint.
            if(elapsed >= this.shakeDuration - this.shakeOffset) {
               this.shakeDuration = 0;
               this.shakeOffset = 0;
               return;
            }

            // data holds width and height of the covered area.
            int[] area = (int[])data;
            // Example: duration 1000, offset 200, height 100 and 300 ms elapsed give covered = 500
            // * 100 / 1000 = 50, so the box covers the lower 50 pixels; at 800 ms the effect ends.
            int covered = (elapsed + this.shakeOffset) * area[1] / this.shakeDuration;
            DrawHelper.drawTiledBox(g, -2013265920, drawX, drawY + covered, area[0], area[1] - covered);
         }
      }

   }

   public int getActionCount() {
      return this.actions.size();
   }

   /**
    * Later steps shift down one index, so indices held for setActionData, setActionParam or
    * setActionPosition change after a removal.
    */
   public void removeAction(int index) {
      this.actions.removeElementAt(index);
   }

   /**
    * An offset makes the overlay start partly uncovered; a duration of 0 or less disables it.
    */
   public void startShake(int duration, int offset) {
      this.shakeDuration = duration;
      this.shakeOffset = offset;
      this.shakeStartTime = System.currentTimeMillis();
   }

   public void setActionPosition(int index, int x, int y) {
      Action action = (Action)this.actions.elementAt(index);
      action.x = x;
      action.y = y;
   }

   /**
    * When only the top byte of key is set, that byte becomes the trigger with keyHeld false; any
    * other value is stored as is with keyHeld true. Example: 0x05000000 gives triggerKey 5, while
    * -3 has low bits set and stays -3. A key of 0 takes the first branch and yields key 0.
    */
   public void setLayout(int x, int y, int width, int height, int key, int repeatInterval) {
      this.posX = x;
      this.posY = y;
      this.width = width;
      this.height = height;
      if((key | -16777216) == -16777216) {
         this.triggerKey = key >> 24;
         this.keyHeld = false;
      } else {
         this.triggerKey = key;
         this.keyHeld = true;
      }

      this.repeatInterval = repeatInterval;
   }

   /**
    * Restarts the path at its first pair; while pathData is set, direction movement waits until
    * the path runs out.
    */
   public void setPath(int direction, int arg, byte[] path) {
      this.moveDirection = direction;
      this.actionArg = arg;
      this.pathData = path;
      this.pathIndex = 0;
   }

   /**
    * Only data changes; type stays, so the new data must suit the existing type.
    */
   public void setActionData(int index, Object data) {
      ((Action)this.actions.elementAt(index)).data = data;
   }

   /**
    * Steps are drawn in the order they are added, so later steps paint over earlier ones.
    */
   public void addAction(Object data, int x, int y, byte type, int param) {
      Action action = new Action();
      action.data = data;
      action.x = x;
      action.y = y;
      action.type = type;
      action.param = param;
      this.actions.addElement(action);
   }

   public void setActionParam(int index, int param) {
      ((Action)this.actions.elementAt(index)).param = param;
   }

   public void paint(Graphics g) {
      if(this.visible && this.actions.size() != 0) {
         g.resetClip(this.posX > 0?this.posX:0, this.posY > 0?this.posY:0, this.width, this.height);
         // Set when a type 11 step handled the overlay, so the fallback below does not draw a
         // second one.
         boolean overlayDrawn = false;

         for(int i = 0; i < this.actions.size(); ++i) {
            Action action = (Action)this.actions.elementAt(i);

            // Each step draws in its own try, so one failing step is skipped and the rest still
            // draw.
            try {
               this.renderAction(g, action);
               if(action.type == 11) {
                  overlayDrawn = true;
               }
            } catch (Exception e) {
               ;
            }
         }

         if(!overlayDrawn && this.shakeDuration > 0) {
            int elapsed = (int)(System.currentTimeMillis() - this.shakeStartTime);
            if(elapsed >= this.shakeDuration - this.shakeOffset) {
               this.shakeDuration = 0;
               this.shakeOffset = 0;
               return;
            }

            // Fallback overlay over the whole actor rectangle, using the type 11 formula with the
            // actor height in place of the step's area height.
            int covered = (elapsed + this.shakeOffset) * this.height / this.shakeDuration;
            DrawHelper.drawTiledBox(g, -2013265920, this.posX, this.posY + covered, this.width, this.height - covered);
         }
      }

   }

   public void update() {
      if(this.visible) {
         // A byte path takes priority over direction movement; the update after its last pair only
         // clears pathData, and an odd trailing byte is ignored.
         if(this.pathData != null) {
            if(this.pathIndex < this.pathData.length / 2) {
               this.posX -= this.pathData[this.pathIndex * 2];
               this.posY -= this.pathData[this.pathIndex * 2 + 1];
               ++this.pathIndex;
            } else {
               this.pathData = null;
            }
         } else if(this.moveDirection != -1) {
            // 0 adds actionArg to posY, 1 adds it to posX, 2 subtracts it from posX, 3 subtracts
            // it from posY; other values leave the position alone.
            switch(this.moveDirection) {
            case 0:
               this.posY += this.actionArg;
               break;
            case 1:
               this.posX += this.actionArg;
               break;
            case 2:
               this.posX -= this.actionArg;
               break;
            case 3:
               this.posY -= this.actionArg;
            }
         }

         // Example: repeatInterval 30 runs the timer call on every 30th update; 0 runs it on every
         // update.
         if(this.repeatInterval >= 0) {
            ++this.repeatCounter;
            if(this.repeatCounter >= (long)this.repeatInterval) {
               GameCanvas.instance2.getCurrentScreen().stage.getHandle().runCall(ObjectList.timerEvent, new int[]{this.objectId});
               this.repeatCounter = 0L;
            }
         }

         // While CacheManager.liveCount is positive, actors with params[0] below 100 skip all key
         // and touch handling, though movement and the timer above still run.
         if(CacheManager.liveCount > 0 && this.params[0] < 100) {
            return;
         }

         // A key call returns early, so no touch slot is examined on the same update.
         if(this.triggerKey >= 0) {
            if(KeyState.isKeyPressed(this.triggerKey, this.keyHeld)) {
               GameCanvas.instance2.getCurrentScreen().stage.getHandle().runCall(ObjectList.keyEvent, new int[]{this.objectId, this.triggerKey});
               return;
            }
         } else if(this.triggerKey == -2) {
            if(KeyState.pressedMask == 0L || KeyState.savedMask != 0L) {
               KeyState.reset();
            }
         } else if(this.triggerKey == -3) {
            if(KeyState.isAnyPressed()) {
               GameCanvas.instance2.getCurrentScreen().stage.getHandle().runCall(ObjectList.keyEvent, new int[]{this.objectId, this.triggerKey});
               return;
            }
         } else if(this.triggerKey == -4 && KeyState.isAnyPressed()) {
            if(KeyState.pressedMask == 0L || KeyState.savedMask != 0L) {
               KeyState.reset();
            }

            GameCanvas.instance2.getCurrentScreen().stage.getHandle().runCall(ObjectList.keyEvent, new int[]{this.objectId, this.triggerKey});
            return;
         }

         // pointer states hold x in the low 15 bits and y above them; a set sign bit means nothing is pending
         int packed;
         int pointX;
         // Slots are checked in a fixed order. A hit consumes a slot by storing Integer.MIN_VALUE,
         // so actors updated later see it as empty. Each slot sets bit 64 plus its own bit in
         // pendingMask; a hit clears its own bit, and the AND masks also clear every bit above
         // 0x7F. Hit edges are exclusive. Unlike pressPoint, dragPoint and releasePoint, this slot
         // ignores directionPending.
         if(this.params[1] == 1 && KeyState.secondPressPoint >> 31 == 0) {
            // Example: (40 << 15) | 25 gives x 25 and y 40; the mask first drops the top two bits.
            packed = KeyState.secondPressPoint & 1073741823;
            pointX = packed & '翿';
            int pointY = packed >> 15;
            GameLoop.pendingMask = GameLoop.pendingMask | 72;
            // The test is strict on all four sides, so a point on the rectangle's edge is not a
            // hit.
            if(pointX > this.posX && pointX < this.posX + this.width && pointY > this.posY && pointY < this.posY + this.height) {
               KeyState.secondPressPoint = Integer.MIN_VALUE;
               // A press hit passes objectId plus 0x10000, a release inside passes it plain, and
               // every pending release passes it plus 131072.
               GameCanvas.instance2.getCurrentScreen().stage.getHandle().runCall(ObjectList.touchEvent, new int[]{this.objectId | 0x10000});
               this.pressed = true;
               GameLoop.pendingMask = GameLoop.pendingMask & 0x77;
            }
         }

         if(this.params[1] == 1 && KeyState.pressPoint >> 31 == 0) {
            packed = KeyState.pressPoint & 1073741823;
            pointX = packed & '翿';
            int pointY = packed >> 15;
            GameLoop.pendingMask = GameLoop.pendingMask | 65;
            if(pointX > this.posX && pointX < this.posX + this.width && pointY > this.posY && pointY < this.posY + this.height && !_MIDlet.directionPending) {
               KeyState.pressPoint = Integer.MIN_VALUE;
               EventScheduler.cancelById(6);
               GameCanvas.instance2.getCurrentScreen().stage.getHandle().runCall(ObjectList.touchEvent, new int[]{this.objectId | 0x10000});
               this.pressed = true;
               GameLoop.pendingMask = GameLoop.pendingMask & 0x7e;
            }
         }

         // A drag hit runs no script call and leaves pressed unchanged; it only consumes the slot
         // and cancels scheduled id 8.
         if(this.params[1] == 1 && KeyState.dragPoint >> 31 == 0) {
            packed = KeyState.dragPoint & 1073741823;
            pointX = packed & '翿';
            int pointY = packed >> 15;
            GameLoop.pendingMask = GameLoop.pendingMask | 66;
            GameLoop.pendingMask = GameLoop.pendingMask | 16;
            if(pointX > this.posX && pointX < this.posX + this.width && pointY > this.posY && pointY < this.posY + this.height && !_MIDlet.directionPending) {
               KeyState.dragPoint = Integer.MIN_VALUE;
               EventScheduler.cancelById(8);
               GameLoop.pendingMask = GameLoop.pendingMask & 0x7d;
               GameLoop.pendingMask = GameLoop.pendingMask & 0x6f;
            }
         }

         // A release slot is consumed only on a hit, so a miss leaves it pending for actors
         // updated later.
         if(this.params[1] == 1 && KeyState.secondReleasePoint >> 31 == 0) {
            packed = KeyState.secondReleasePoint & 1073741823;
            pointX = packed & '翿';
            int pointY = packed >> 15;
            GameLoop.pendingMask = GameLoop.pendingMask | 96;
            if(pointX > this.posX && pointX < this.posX + this.width && pointY > this.posY && pointY < this.posY + this.height) {
               GameCanvas.instance2.getCurrentScreen().stage.getHandle().runCall(ObjectList.touchEvent, new int[]{this.objectId | 0});
               KeyState.secondReleasePoint = Integer.MIN_VALUE;
               GameLoop.pendingMask = GameLoop.pendingMask & 0x5f;
            }

            // Runs for each touch-enabled actor that still sees the slot pending, hit or not, and
            // clears pressed.
            GameCanvas.instance2.getCurrentScreen().stage.getHandle().runCall(ObjectList.touchEvent, new int[]{this.objectId | 131072});
            this.pressed = false;
         }

         // Works like the secondReleasePoint slot, but refuses hits while directionPending is set and
         // cancels scheduled id 7.
         if(this.params[1] == 1 && KeyState.releasePoint >> 31 == 0) {
            packed = KeyState.releasePoint & 1073741823;
            pointX = packed & '翿';
            int pointY = packed >> 15;
            GameLoop.pendingMask = GameLoop.pendingMask | 68;
            if(!_MIDlet.directionPending && pointX > this.posX && pointX < this.posX + this.width && pointY > this.posY && pointY < this.posY + this.height) {
               GameCanvas.instance2.getCurrentScreen().stage.getHandle().runCall(ObjectList.touchEvent, new int[]{this.objectId | 0});
               KeyState.releasePoint = Integer.MIN_VALUE;
               EventScheduler.cancelById(7);
               GameLoop.pendingMask = GameLoop.pendingMask & 0x7b;
            }

            GameCanvas.instance2.getCurrentScreen().stage.getHandle().runCall(ObjectList.touchEvent, new int[]{this.objectId | 131072});
            this.pressed = false;
         }

      }
   }
}
