/*
 * Dispatches numbered external calls from a script runner to game-side code. IDs at or above 20480
 * are handled by the switch here, and lower ones go to the base ScriptRunner. Arguments arrive as
 * an int array: ints that stand for objects are turned back into objects with resolveValue, and
 * objects handed back to the script are registered with storeObject, whose int result becomes the
 * call's return value. The cases read or write fields on units, motion sprites, actors and the
 * avatar, drive movement through AutoMoveController and SpriteHelper, switch levels, or set up
 * Panel painters on UI nodes looked up through RenderContext. Any case that leaves the switch with
 * break, including an unknown ID, returns 0.
 */
package shaft;

import com.tordetix.android.GameActivity;
import com.tordetix.android.opengl.TextureCache;
import com.tordetix.cache.AnimationPlayer;
import com.tordetix.engine.AppConfig;
import com.tordetix.engine.GameScreen;
import com.tordetix.engine.ObjectRegistry;
import com.tordetix.engine.core.GameCanvas;
import com.tordetix.engine.core.GameLoop;
import com.tordetix.map.render.MapRenderer;
import com.tordetix.map.render.Texture;
import com.tordetix.motion.SpriteHelper;
import com.tordetix.cache2.CacheManager;
import com.tordetix.cache2.SceneManager;
import com.tordetix.cache2.ScriptRunner;
import com.tordetix.sprite.FrameSprite;
import com.tordetix.sprite.Sprite;
import com.tordetix.tilemap.TileMap;
import com.tordetix.ui.RenderContext;
import com.tordetix.ui.ViewNode;
import com.tordetix.util.DrawHelper;
import com.tordetix.util.IdCounter;

import java.io.IOException;

import javax.ui.GameView;
import javax.ui.Graphics;
import javax.ui.TextStyle;

import shaft.control.AutoMoveController;
import shaft.control.Avatar;
import shaft.control.Carrier;
import shaft.control.Chest;
import shaft.control.Missile;
import shaft.control.Pillar;
import shaft.control.Unit;
import shaft.decor.FlashingBorder;
import shaft.decor.FrameDecor;
import shaft.decor.IconBox;
import shaft.decor.ImageBox;
import shaft.decor.LabeledIcon;
import shaft.decor.ModeFill;
import shaft.decor.NumberLabel;
import shaft.decor.Panel;
import shaft.decor.StripeDecor;
import shaft.decor.TextLabel;
import shaft.hud.MiniMap;
import shaft.scene.Actor;
import shaft.scene.GameScene;
import shaft.scene.GameSettings;
import shaft.scene.ObjectList;
import shaft.scene.PathMover;
import shaft.scene.UsageTracker;
import shaft.scene.WorldView;

/**
 * Game calls share the base runner's handle table: storeObject and resolveValue are called on this
 * but are not declared here, so an int handle produced by one case can be resolved by any later
 * case.
 */
public class _SysCall extends ScriptRunner {
   /**
    * The owner goes straight to the base runner. Every node-lookup case from 22032 onward, and
    * 22192, casts this.owner to SceneManager, so those cases throw ClassCastException for an owner
    * of any other type.
    */
   public _SysCall(Object owner) {
      super(owner);
   }

   // Calls below 20480 are handled by the base runner; the rest are game-specific.
   @Override
   protected int callExternal(short callId, int[] args) throws IOException {
      // Because the test is strictly less-than, 20480 itself reaches the switch, matches no case
      // and returns 0.
      if(callId < 20480) {
         return super.callExternal(callId, args);
      } else {
         // Arguments are positional and each case reads only the indexes it needs, so a script
         // passing too few values gets ArrayIndexOutOfBoundsException from the first index past
         // the end.
         switch(callId) {
         case 20481:
            // The handle in args[0] must resolve to an int array or the cast throws; the settings
            // array is passed on as is.
            GameSettings.applySettings((int[])((int[])this.resolveValue(args[0])));
            break;
         case 20482:
            UsageTracker.maxEntries = args[0];
            break;
         case 20483:
            // The hit test's boolean is mapped to 1 or 0 because the call can only return an int.
            return WorldView.hitTestAt(args[0], args[1])?1:0;
         case 20484:
            // Re-sends the controlled actor's current x and y through the controller. Both
            // AutoMoveController.instance and its actor must already exist, or this throws
            // NullPointerException.
            AutoMoveController.instance.sendPosition(AutoMoveController.instance.actor.getX(), AutoMoveController.instance.actor.getY());
            break;
         case 20485:
            AppConfig.textOutlineStyle = args[0];
            break;
         // Only the value 1 marks the world as loaded; 0, 2 or any other value clears it. The
         // current screen must be a GameScene or the cast throws.
         case 20493:
            ((GameScene)GameCanvas.instance2.getCurrentScreen()).setWorldLoaded(args[0] == 1);
            break;
         case 20497:
            // The five arguments go to Unit.randomPoints in order, and the result is returned to
            // the script as a handle.
            return this.storeObject((Object)Unit.randomPoints(args[0], args[1], args[2], args[3], args[4]));
         case 20498:
            // 20498 and 20499 work as a pair: this case registers a fresh IdCounter and returns
            // its handle, and 20499 resolves that handle and returns the counter's next value.
            // Each script-held handle therefore keeps its own sequence.
            return this.storeObject(new IdCounter());
         case 20499:
            return ((IdCounter)this.resolveValue(args[0])).next();
         case 20501: {
            // A missing player yields 0 through the break; otherwise the player's bundle is
            // registered and its handle returned.
            AnimationPlayer player = (AnimationPlayer)this.resolveValue(args[0]);
            if(player != null) {
               return this.storeObject(player.getBundle());
            }
            break;
         }
         case 20502: {
            // This Sprite is the imported com.tordetix.sprite.Sprite, not the motion sprite used
            // by later cases; a null handle returns 0.
            Sprite sprite = (Sprite)this.resolveValue(args[0]);
            if(sprite != null) {
               return sprite.getFrameCount();
            }
            break;
         }
         case 20512: {
            // The pillar's pixelCount is returned directly as the call result, or 0 when the
            // handle resolves to null.
            Pillar pillar = (Pillar)this.resolveValue(args[0]);
            if(pillar != null) {
               return pillar.pixelCount;
            }
            break;
         }
         case 20592:
            // The avatar cases here assume Avatar.instance is set. With no target the call returns
            // 0, which the script receives in place of a handle.
            if(Avatar.instance.target != null) {
               return this.storeObject(Avatar.instance.target);
            }
            break;
         case 20599:
            // The distance is only computed when the avatar has a target; with no target the call
            // returns 0 without touching the controller.
            if(Avatar.instance.target != null) {
               return AutoMoveController.instance.distanceToTarget();
            }
            break;
         case 20605:
            // Worked cases: with a target that is not the avatar's owner, args[0] = 0 sets
            // retargetPending to true and args[0] = 5 sets it to false. With no target, or a
            // target equal to the owner, it becomes true whatever the argument.
            if(Avatar.instance.target != null && Avatar.instance.target != Avatar.instance.owner) {
               AutoMoveController.retargetPending = args[0] == 0;
            } else {
               AutoMoveController.retargetPending = true;
            }
            break;
         case 20607:
            // The scroll position is copied into a new two-element array when the call runs, so
            // later scrolling does not change the returned array.
            return this.storeObject((Object)new int[]{MapRenderer.scrollX, MapRenderer.scrollY});
         case 20609:
            // 20609, 20610 and 20611 forward straight to the controller instance, which must
            // exist.
            AutoMoveController.instance.clearTarget();
            break;
         case 20610:
            AutoMoveController.instance.selectItem(args[0]);
            break;
         case 20611:
            AutoMoveController.instance.restoreTarget();
            break;
         case 20629: {
            // Level change: args[0] is the level id, args[2] and args[3] the target position, and
            // args[4] an extra value passed to the package open.
            GameScreen screen = GameCanvas.instance2.getCurrentScreen();
            screen.setNextLevel(args[0], args[1], args[2], args[3]);
            // The controller's last position is seeded with the target position only while it is
            // still exactly 0,0. A stored position such as 0,5 is kept unchanged.
            if(AutoMoveController.instance.lastX == 0 && AutoMoveController.instance.lastY == 0) {
               AutoMoveController.instance.lastX = args[2];
               AutoMoveController.instance.lastY = args[3];
            }

            // When the requested id equals the loaded level's id, no package is opened: the avatar
            // is moved to args[2],args[3] and command 10122 is sent with the id boxed as an
            // Integer.
            if(screen.getLevel() != null && screen.getLevel().id == args[0]) {
               Avatar.instance.setPosition(args[2], args[3]);
               screen.sendCommand(10122, new Integer(args[0]));
            } else {
               // The package name is the level id shifted right by four bits. For example, id 37
               // gives 37 >> 4 = 2, so "2.pkg" is opened, and ids 32 through 47 all map to that
               // same package.
               GameLoop.resourceLoader.open((args[0] >> 4) + ".pkg", args[4]);
               // The screen's renderer and the MapRenderer singleton are cleared after the package
               // open is started, so neither still points at the old map once this call returns.
               screen.renderer = null;
               MapRenderer.instance = null;
            }
            break;
         }
         case 20630: {
            TileMap level = GameCanvas.instance2.getCurrentScreen().getLevel();
            // -1 is the result when the current screen has no level; otherwise the level's own id
            // is returned.
            return level == null?-1:level.id;
         }
         case 20631: {
            // The fully qualified name is needed because the short name Sprite is taken by the
            // imported com.tordetix.sprite.Sprite. A null handle leaves phase untouched.
            com.tordetix.motion.Sprite sprite = (com.tordetix.motion.Sprite)this.resolveValue(args[0]);
            if(sprite != null) {
               sprite.phase = args[1];
            }
            break;
         }
         case 20632: {
            com.tordetix.motion.Sprite sprite = (com.tordetix.motion.Sprite)this.resolveValue(args[0]);
            if(sprite != null) {
               // Returns the motion sprite's counter, or 0 when the handle resolves to null.
               return sprite.counter;
            }
            break;
         }
         case 20635:
            // Only args[0] = 1 is passed as true to CacheManager.isIdle; the boolean answer is
            // returned as 1 or 0.
            return CacheManager.isIdle(args[0] == 1)?1:0;
         case 20645:
            // This only asks the JVM to run a collection; the call always returns 0.
            System.gc();
            break;
         case 20651:
            return this.storeObject(Avatar.instance);
         case 20652:
            // The registry lookup by args[0] is stored as a handle whatever it found.
            return this.storeObject(ObjectRegistry.findById(args[0]));
         case 20677:
            // Avatar.instance is replaced by the newly created avatar before the handle is made,
            // so every later case that reads Avatar.instance acts on this new one.
            return this.storeObject(Avatar.instance = Avatar.create(args[0], (String)this.resolveValue(args[1])));
         case 20684:
            ((com.tordetix.motion.Sprite)this.resolveValue(args[0])).addChild((com.tordetix.motion.Sprite)this.resolveValue(args[1]));
            break;
         case 20685:
            ((com.tordetix.motion.Sprite)this.resolveValue(args[0])).removeChild((com.tordetix.motion.Sprite)this.resolveValue(args[1]));
            break;
         case 20686: {
            com.tordetix.motion.Sprite sprite = (com.tordetix.motion.Sprite)this.resolveValue(args[0]);
            // Detaches the sprite from whatever parent it has. When the sprite or its parent is
            // null, the call does nothing and returns 0.
            if(sprite != null && sprite.parent != null) {
               sprite.parent.removeChild(sprite);
            }
            break;
         }
         case 20688:
            ((Carrier)this.resolveValue(args[0])).attachAt((Unit)this.resolveValue(args[1]), args[3]);
            break;
         case 20689: {
            Unit unit = (Unit)this.resolveValue(args[0]);
            // Hands the unit to its own parent2 through attachTo; a unit without parent2 is left
            // as it is.
            if(unit.parent2 != null) {
               unit.parent2.attachTo(unit);
            }
            break;
         }
         case 20690: {
            Unit unit = (Unit)this.resolveValue(args[0]);
            if(unit != null) {
               // The child is looked up by the name string resolved from args[1]. The result is
               // the palette size of that child's bundle, or 0 when the unit or the named child is
               // missing.
               AnimationPlayer child = unit.getChild((String)this.resolveValue(args[1]));
               if(child != null) {
                  return child.getBundle().paletteSize;
               }
            }
            break;
         }
         case 20691:
            // When a live minimap texture exists, its own layout is read. Otherwise the static
            // default layout is returned. TileMap.texture must be a MiniMap here or the cast
            // throws.
            return com.tordetix.map.render.TileMap.texture != null?this.storeObject((Object)((MiniMap)com.tordetix.map.render.TileMap.texture).getLayout()):this.storeObject((Object)MiniMap.layout);
         case 20692:
            // The setter mirrors 20691: a live minimap texture receives the layout directly,
            // otherwise the static default layout is replaced.
            if(com.tordetix.map.render.TileMap.texture != null) {
               ((MiniMap)com.tordetix.map.render.TileMap.texture).setLayout((int[])((int[])this.resolveValue(args[0])));
            } else {
               MiniMap.layout = (int[])((int[])this.resolveValue(args[0]));
            }
            break;
         case 20693: {
            Unit unit = (Unit)this.resolveValue(args[0]);
            if(unit != null) {
               // Narrowed to a byte, so for example 200 is stored as -56.
               unit.mapMarker = (byte)args[1];
            }
            break;
         }
         case 20694: {
            Unit unit = (Unit)this.resolveValue(args[0]);
            if(unit != null) {
               // One argument sets both fill and border colour to the same value.
               unit.fillColor = args[1];
               unit.borderColor = args[1];
            }
            break;
         }
         case 20695: {
            Unit unit = (Unit)this.resolveValue(args[0]);
            if(unit != null) {
               // The unit's userData is the resolved object, not the raw handle, and level is
               // written in the same call.
               unit.userData = this.resolveValue(args[1]);
               unit.level = args[2];
            }
            break;
         }
         case 20696:
            // Only 1 enables textures; 20697 reads the flag back as 1 or 0.
            Texture.enabled = args[0] == 1;
            break;
         case 20697:
            return Texture.enabled?1:0;
         case 20698: {
            GameScreen screen = (GameScene)GameCanvas.instance2.getCurrentScreen();
            // The level name is returned only when both the screen and its current level exist;
            // otherwise 0.
            if(screen != null && screen.currentLevel != null) {
               return this.storeObject((Object)screen.currentLevel.name);
            }
            break;
         }
         case 20737: {
            Actor actor = (Actor)this.resolveValue(args[0]);
            ((GameScene)GameCanvas.instance2.getCurrentScreen()).world.add(actor);
            break;
         }
         case 20738: {
            Actor actor = (Actor)this.resolveValue(args[0]);
            ((GameScene)GameCanvas.instance2.getCurrentScreen()).world.remove(actor);
            break;
         }
         case 20739:
            // The world search uses args[0] as an id and hands the result back as a handle.
            return this.storeObject(((GameScene)GameCanvas.instance2.getCurrentScreen()).world.findById(args[0]));
         case 20740:
            // The timer, key and touch event functions are set together from one call.
            ObjectList.timerEvent = args[0];
            ObjectList.keyEvent = args[1];
            ObjectList.touchEvent = args[2];
            break;
         case 20741:
            ((GameScene)GameCanvas.instance2.getCurrentScreen()).world.clear();
            break;
         case 20742:
            // Stores the script's direction callback id on _MIDlet; nothing else is done here.
            _MIDlet.directionCallbackId = args[0];
            break;
         case 20743:
            AutoMoveController.setOverride(-1, -1);
            break;
         case 20752: {
            // The data array is resolved first. Then any actor already in the world under id
            // args[0] is removed before a new Actor with that id and data is built and returned as
            // a handle.
            int[] data = (int[])((int[])this.resolveValue(args[1]));
            ((GameScene)GameCanvas.instance2.getCurrentScreen()).world.removeById(args[0]);
            return this.storeObject(new Actor(args[0], data));
         }
         case 20753:
            ((Actor)this.resolveValue(args[0])).setLayout(args[1], args[2], args[3], args[4], args[5], args[6]);
            break;
         case 20754:
            ((Actor)this.resolveValue(args[0])).visible = args[1] == 1;
            break;
         case 20755:
            ((Actor)this.resolveValue(args[0])).addAction(this.resolveValue(args[1]), args[2], args[3], (byte)args[4], args[5]);
            break;
         case 20756:
            ((Actor)this.resolveValue(args[0])).startShake(args[1], args[2]);
            break;
         case 20757:
            ((Actor)this.resolveValue(args[0])).setActionData(args[1], this.resolveValue(args[2]));
            break;
         case 20758:
            ((Actor)this.resolveValue(args[0])).setActionParam(args[1], args[2]);
            break;
         case 20759:
            ((Actor)this.resolveValue(args[0])).setActionPosition(args[1], args[2], args[3]);
            break;
         case 20760:
            ((Actor)this.resolveValue(args[0])).setPath(args[1], args[2], (byte[])((byte[])this.resolveValue(args[3])));
            break;
         case 20761:
            // The action count is returned directly, so the script can use it as a loop bound for
            // per-index calls such as 20762.
            return ((Actor)this.resolveValue(args[0])).getActionCount();
         case 20762:
            ((Actor)this.resolveValue(args[0])).removeAction(args[1]);
            break;
         case 20763:
            return ((Actor)this.resolveValue(args[0])).visible?1:0;
         case 20990:
            // Finishes the current mover if one exists; the static reference itself is not cleared
            // here.
            if(WorldView.activeMover != null) {
               WorldView.activeMover.finish();
            }
            break;
         case 20991:
            // Three int arrays resolved from handles, a count and this runner are handed to a new
            // PathMover. Assigning activeMover replaces the previous reference without finishing
            // it; 20990 is the case that finishes one.
            WorldView.activeMover = new PathMover((int[])((int[])this.resolveValue(args[0])), (int[])((int[])this.resolveValue(args[1])), (int[])((int[])this.resolveValue(args[2])), args[3], this);
            break;
         case 20993:
            ((Unit)this.resolveValue(args[0])).extraTags = (String[])((String[])this.resolveValue(args[1]));
            break;
         case 20995:
            // Narrowed to a byte. While forcedMode is above 0, 22168 refuses to start a move and
            // returns 0.
            AutoMoveController.forcedMode = (byte)args[0];
            break;
         case 20996:
            ((com.tordetix.motion.Sprite)this.resolveValue(args[0])).setValues((int[])((int[])this.resolveValue(args[1])));
            break;
         case 20997: {
            Unit unit = (Unit)this.resolveValue(args[0]);
            if(unit != null) {
               // args[3] = 1 becomes true. args[5] must resolve to the imported
               // com.tordetix.sprite.Sprite type, and args[7] to an int array.
               new Missile(unit, args[1], args[2], args[3] == 1, args[4], (Sprite)this.resolveValue(args[5]), args[6], (int[])((int[])this.resolveValue(args[7])), args[8]);
            }
            break;
         }
         case 20998: {
            Unit unit = (Unit)this.resolveValue(args[0]);
            // The unit is not null-checked in this case, so the handle must refer to a live unit.
            unit.setMode(args[1]);
            break;
         }
         case 20999: {
            com.tordetix.motion.Sprite sprite = (com.tordetix.motion.Sprite)this.resolveValue(args[0]);
            // Returns the motion sprite's depth; a missing sprite throws NullPointerException.
            return sprite.depth;
         }
         case 21000:
            ((Unit)this.resolveValue(args[0])).flags2 = args[1];
            break;
         case 21001: {
            Unit unit = (Unit)this.resolveValue(args[0]);
            return unit.flags2;
         }
         case 21002: {
            Unit unit = (Unit)this.resolveValue(args[0]);
            return unit.team;
         }
         case 21003: {
            Unit unit = (Unit)this.resolveValue(args[0]);
            // Team is written without range checks; 21002 returns whatever was last stored.
            unit.team = args[1];
            break;
         }
         case 21004: {
            Unit unit = (Unit)this.resolveValue(args[0]);
            return unit.rank;
         }
         case 21006: {
            Unit unit = (Unit)this.resolveValue(args[0]);
            // The owner returned by getOwner is registered and its handle returned.
            return this.storeObject(unit.getOwner());
         }
         case 21008: {
            Unit unit = (Unit)this.resolveValue(args[0]);
            if(unit != null) {
               // Sets tagFilter only when the unit exists; a null unit makes this a no-op
               // returning 0.
               unit.tagFilter = args[1];
            }
            break;
         }
         case 21013: {
            Unit unit = (Unit)this.resolveValue(args[0]);
            if(unit != null) {
               // Returns 1 or 0 for a live unit. A missing unit also returns 0, so the script
               // cannot tell a dead unit from a missing one.
               return unit.alive?1:0;
            }
            break;
         }
         case 21014: {
            Unit unit = (Unit)this.resolveValue(args[0]);
            if(unit != null) {
               // Only 1 marks the unit alive; any other value clears it.
               unit.alive = args[1] == 1;
            }
            break;
         }
         case 21015: {
            Unit unit = (Unit)this.resolveValue(args[0]);
            if(unit != null) {
               // The child to drop is named by the string resolved from args[1].
               unit.removeChild((String)this.resolveValue(args[1]));
            }
            break;
         }
         case 21027: {
            Unit unit = (Unit)this.resolveValue(args[0]);
            // Alpha is stored unchecked and returned unchanged by 21028.
            unit.alpha = args[1];
            break;
         }
         case 21028: {
            Unit unit = (Unit)this.resolveValue(args[0]);
            return unit.alpha;
         }
         case 21029: {
            Unit unit = (Unit)this.resolveValue(args[0]);
            // Narrowed to a byte like the map marker in 20693, so values outside -128..127 wrap.
            unit.facing = (byte)args[1];
            break;
         }
         case 21030: {
            Unit unit = (Unit)this.resolveValue(args[0]);
            return unit.facing;
         }
         case 21031:
            if(Avatar.instance.parent2 != null) {
               // Three results are possible: 1 when the avatar's parent2 is active, 2 when it is
               // inactive, and 0 when the avatar has no parent2.
               return Avatar.instance.parent2.active?1:2;
            }
            break;
         case 21032:
            if(Avatar.instance.parent2 != null) {
               // Returns a handle to the avatar's parent2, or 0 when it has none.
               return this.storeObject(Avatar.instance.parent2);
            }
            break;
         case 21041: {
            Unit unit = (Unit)this.resolveValue(args[0]);
            if(unit != null) {
               // Score is written only on an existing unit.
               unit.score = args[1];
            }
            break;
         }
         case 21042: {
            Unit unit = (Unit)this.resolveValue(args[0]);
            if(unit != null) {
               return unit.score;
            }
         }
         case 21043: {
            Unit unit = (Unit)this.resolveValue(args[0]);
            if(unit != null) {
               // delayMillis is written only when the unit exists.
               unit.delayMillis = args[1];
            }
            break;
         }
         case 21045:
            // Whether the controller accepted args[0] as a target is returned as 1 or 0.
            return AutoMoveController.instance.tryTarget(args[0])?1:0;
         case 21046:
            // 21046 and 21047 read the pending item id and name kept as statics on
            // AutoMoveController; 21048 cancels the pending item with true.
            return AutoMoveController.pendingItemId;
         case 21047:
            return this.storeObject((Object)AutoMoveController.pendingItemName);
         case 21048:
            AutoMoveController.instance.cancelPending(true);
            break;
         case 21056: {
            Unit unit = (Unit)this.resolveValue(args[0]);
            if(unit != null) {
               // The grid coordinates and speed getters return 0 for a missing unit, which matches
               // a real value of 0.
               return unit.gridX;
            }
            break;
         }
         case 21057: {
            Unit unit = (Unit)this.resolveValue(args[0]);
            if(unit != null) {
               return unit.gridY;
            }
            break;
         }
         case 21058: {
            Unit unit = (Unit)this.resolveValue(args[0]);
            if(unit != null) {
               return unit.speed;
            }
            break;
         }
         case 21059: {
            Unit unit = (Unit)this.resolveValue(args[0]);
            if(unit != null) {
               // Speed is stored unchecked on an existing unit.
               unit.speed = args[1];
            }
            break;
         }
         case 21061: {
            Chest chest = (Chest)this.resolveValue(args[0]);
            if(chest != null) {
               // dataLength is set here and read back by 21062; a null chest is ignored.
               chest.dataLength = args[1];
            }
            break;
         }
         case 21062: {
            Chest chest = (Chest)this.resolveValue(args[0]);
            if(chest != null) {
               return chest.dataLength;
            }
            break;
         }
         case 22032: {
            // All arguments are resolved before the node check, so the handles are looked up even
            // when no node matches args[0]; in that case nothing is drawn and 0 is returned.
            ViewNode node = RenderContext.getInstance().getNode((SceneManager)this.owner, args[0]);
            FrameSprite sprite = (FrameSprite)this.resolveValue(args[1]);
            int x = args[2];
            int y = args[3];
            int[] colors = (int[])((int[])this.resolveValue(args[4]));
            String text = (String)this.resolveValue(args[5]);
            int textX = args[6];
            int textY = args[7];
            int textColor = args[8];
            int textStyle = args[9];
            boolean enabled = args[10] == 1;
            if(node != null) {
               // The node's painter must be a Panel or the cast throws. A node with no painter
               // gets a fresh Panel installed, so later calls on the same node reuse it; this
               // get-or-create step repeats in most of the node cases below.
               Panel panel = (Panel)node.getPainter();
               if(panel == null) {
                  panel = new Panel();
                  node.setPainter(panel);
               }

               // The LabeledIcon is created once per panel and shared with 22034. configure
               // overwrites its settings on every call.
               if(panel.extraDecor == null) {
                  panel.extraDecor = new LabeledIcon();
               }

               panel.extraDecor.configure(sprite, x, y, colors, text, textX, textY, textColor, textStyle, enabled);
            }
            break;
         }
         case 22033: {
            ViewNode node = RenderContext.getInstance().getNode((SceneManager)this.owner, args[0]);
            boolean enabled = args[1] == 1;
            if(node != null) {
               Panel panel = (Panel)node.getPainter();
               if(panel == null) {
                  panel = new Panel();
                  node.setPainter(panel);
               }

               // The same IconBox is created lazily by 22033, 22040, 22050 and 22052, so settings
               // from each of these calls build up on one object.
               if(panel.iconDecor == null) {
                  panel.iconDecor = new IconBox();
               }

               FrameSprite sprite = (FrameSprite)this.resolveValue(args[2]);
               short frame = (short)args[3];
               short x = (short)args[4];
               short y = (short)args[5];
               short anchor = (short)args[6];
               // Each short argument is a narrowing cast, so values above 32767 wrap; for example
               // 40000 becomes -25536.
               panel.iconDecor.setSecondary(sprite, enabled, frame, x, y, anchor);
            }
            break;
         }
         case 22034: {
            ViewNode node = RenderContext.getInstance().getNode((SceneManager)this.owner, args[0]);
            boolean highlighted = args[1] == 1;
            if(node == null) {
               // A missing node leaves the switch early and returns 0, matching the other node
               // cases.
               break;
            }
            Panel panel = (Panel)node.getPainter();
            if(panel == null) {
               panel = new Panel();
               node.setPainter(panel);
            }

            if(panel.extraDecor == null) {
               panel.extraDecor = new LabeledIcon();
            }

            // Only the highlight flag changes; any LabeledIcon settings from 22032 stay in place.
            panel.extraDecor.setHighlighted(highlighted);
            break;
         }
         case 22035: {
            ViewNode node = RenderContext.getInstance().getNode((SceneManager)this.owner, args[0]);
            if(node != null) {
               FrameSprite sprite = (FrameSprite)this.resolveValue(args[1]);
               short frame = (short)args[2];
               short x = (short)args[3];
               short y = (short)args[4];
               Panel panel = (Panel)node.getPainter();
               if(panel == null) {
                  panel = new Panel();
                  node.setPainter(panel);
               }

               // The ImageBox is shared with 22048, which sets its alternate image.
               if(panel.imageDecor == null) {
                  panel.imageDecor = new ImageBox();
               }

               panel.imageDecor.setImage(sprite, frame, x, y);
            }
            break;
         }
         case 22036: {
            ViewNode node = RenderContext.getInstance().getNode((SceneManager)this.owner, args[0]);
            if(node != null) {
               FrameSprite sprite = (FrameSprite)this.resolveValue(args[1]);
               short frame = (short)args[2];
               short x = (short)args[3];
               short y = (short)args[4];
               short mode = (short)args[5];
               Panel panel = (Panel)node.getPainter();
               if(panel == null) {
                  panel = new Panel();
                  node.setPainter(panel);
               }

               // The ModeFill is shared with 22049, which sets its alternate image with its own
               // mode.
               if(panel.fillDecor == null) {
                  panel.fillDecor = new ModeFill();
               }

               panel.fillDecor.setImage(sprite, frame, x, y, mode);
            }
            break;
         }
         case 22037: {
            ViewNode node = RenderContext.getInstance().getNode((SceneManager)this.owner, args[0]);
            if(node != null) {
               FrameSprite sprite = (FrameSprite)this.resolveValue(args[1]);
               short frame = (short)args[2];
               short x = (short)args[3];
               short y = (short)args[4];
               short width = (short)args[5];
               short height = (short)args[6];
               short spacing = (short)args[7];
               Panel panel = (Panel)node.getPainter();
               if(panel == null) {
                  panel = new Panel();
                  node.setPainter(panel);
               }

               // The StripeDecor is shared by 22037, 22038, 22039 and 22046, each setting a
               // different part of it.
               if(panel.stripeDecor == null) {
                  panel.stripeDecor = new StripeDecor();
               }

               panel.stripeDecor.setIcon(sprite, frame, x, y, width, height, spacing);
            }
            break;
         }
         case 22038: {
            ViewNode node = RenderContext.getInstance().getNode((SceneManager)this.owner, args[0]);
            if(node != null) {
               int[] colors = (int[])((int[])this.resolveValue(args[1]));
               int[] positions = (int[])((int[])this.resolveValue(args[2]));
               short x = (short)args[3];
               short y = (short)args[4];
               short width = (short)args[5];
               short height = (short)args[6];
               // Only 1 selects vertical; any other value gives the other orientation.
               boolean vertical = args[7] == 1;
               Panel panel = (Panel)node.getPainter();
               if(panel == null) {
                  panel = new Panel();
                  node.setPainter(panel);
               }

               if(panel.stripeDecor == null) {
                  panel.stripeDecor = new StripeDecor();
               }

               panel.stripeDecor.setDots(colors, positions, x, y, width, height, vertical);
            }
            break;
         }
         case 22039: {
            ViewNode node = RenderContext.getInstance().getNode((SceneManager)this.owner, args[0]);
            if(node != null) {
               boolean enabled = args[1] == 1;
               Panel panel = (Panel)node.getPainter();
               if(panel == null) {
                  panel = new Panel();
                  node.setPainter(panel);
               }

               if(panel.stripeDecor == null) {
                  panel.stripeDecor = new StripeDecor();
               }

               panel.stripeDecor.setAltEnabled(enabled);
            }
            break;
         }
         case 22040: {
            ViewNode node = RenderContext.getInstance().getNode((SceneManager)this.owner, args[0]);
            if(node != null) {
               FrameSprite sprite = (FrameSprite)this.resolveValue(args[1]);
               short frame = (short)args[2];
               short x = (short)args[3];
               short y = (short)args[4];
               short anchor = (short)args[5];
               Panel panel = (Panel)node.getPainter();
               if(panel == null) {
                  panel = new Panel();
                  node.setPainter(panel);
               }

               // A frame of -1 skips the icon entirely: the node still gets a Panel, but no
               // IconBox is created or changed.
               if(frame != -1) {
                  if(panel.iconDecor == null) {
                     panel.iconDecor = new IconBox();
                  }

                  panel.iconDecor.setIcon(sprite, frame, x, y, anchor);
               }
            }
            break;
         }
         case 22041: {
            ViewNode node = RenderContext.getInstance().getNode((SceneManager)this.owner, args[0]);
            boolean enabled;
            // Only args[1] = 1 enables the border.
            if(args[1] == 1) {
               enabled = true;
            } else {
               enabled = false;
            }

            if(node != null) {
               Panel panel = (Panel)node.getPainter();
               if(panel == null) {
                  panel = new Panel();
                  node.setPainter(panel);
               }

               if(panel.overlayDecor == null) {
                  panel.overlayDecor = new FlashingBorder();
               }

               // When enabled, colours, widths and a period are read from args[2] to args[4]. When
               // disabled, those arguments are never read and configure gets null arrays and
               // period 0.
               if(enabled) {
                  int[] colors = (int[])((int[])this.resolveValue(args[2]));
                  int[] widths = (int[])((int[])this.resolveValue(args[3]));
                  short period = (short)args[4];
                  panel.overlayDecor.configure(enabled, colors, widths, period);
               } else {
                  panel.overlayDecor.configure(enabled, (int[])null, (int[])null, (short)0);
               }
            }
            break;
         }
         case 22042: {
            ViewNode node = RenderContext.getInstance().getNode((SceneManager)this.owner, args[0]);
            boolean visible = args[1] == 1;
            boolean filled = args[2] == 1;
            int x = args[3];
            int y = args[4];
            int width = args[5];
            int height = args[6];
            if(node != null) {
               Panel panel = (Panel)node.getPainter();
               if(panel == null) {
                  panel = new Panel();
                  node.setPainter(panel);
               }

               // The FrameDecor is shared with 22043, which sets its tint.
               if(panel.frameDecor == null) {
                  panel.frameDecor = new FrameDecor();
               }

               panel.frameDecor.setFrame(visible, filled, x, y, width, height);
            }
            break;
         }
         case 22043: {
            ViewNode node = RenderContext.getInstance().getNode((SceneManager)this.owner, args[0]);
            boolean enabled = args[1] == 1;
            int color = args[2];
            if(node != null) {
               Panel panel = (Panel)node.getPainter();
               if(panel == null) {
                  panel = new Panel();
                  node.setPainter(panel);
               }

               if(panel.frameDecor == null) {
                  panel.frameDecor = new FrameDecor();
               }

               panel.frameDecor.setTint(enabled, color);
            }
            break;
         }
         case 22044: {
            ViewNode node = RenderContext.getInstance().getNode((SceneManager)this.owner, args[0]);
            if(node != null) {
               Panel panel = (Panel)node.getPainter();
               if(panel == null) {
                  panel = new Panel();
                  node.setPainter(panel);
               }

               boolean outlined = false;
               // Only 1 turns the outline on.
               if(args[4] == 1) {
                  outlined = true;
               }

               if(panel.labelDecor == null) {
                  panel.labelDecor = new TextLabel();
               }

               // args[1] resolves to the text string; the other int arguments pass through in
               // order, with the outline flag placed between args[3] and args[5].
               panel.labelDecor.setText((String)this.resolveValue(args[1]), args[2], args[3], outlined, args[5], args[6], args[7]);
            }
            break;
         }
         case 22045: {
            ViewNode node = RenderContext.getInstance().getNode((SceneManager)this.owner, args[0]);
            if(node != null) {
               Panel panel = (Panel)node.getPainter();
               if(panel == null) {
                  panel = new Panel();
                  node.setPainter(panel);
               }

               FrameSprite sprite = (FrameSprite)this.resolveValue(args[1]);
               if(panel.numberDecor == null) {
                  panel.numberDecor = new NumberLabel();
               }

               // The label gets the resolved sprite and args[2] to args[5] as raw ints.
               panel.numberDecor.setLabel(sprite, args[2], args[3], args[4], args[5]);
            }
            break;
         }
         case 22046: {
            ViewNode node = RenderContext.getInstance().getNode((SceneManager)this.owner, args[0]);
            if(node != null) {
               boolean enabled = args[1] == 1;
               int[] colors = (int[])((int[])this.resolveValue(args[2]));
               int[] starts = (int[])((int[])this.resolveValue(args[3]));
               int[] ends = (int[])((int[])this.resolveValue(args[4]));
               Panel panel = (Panel)node.getPainter();
               if(panel == null) {
                  panel = new Panel();
                  node.setPainter(panel);
               }

               if(panel.stripeDecor == null) {
                  panel.stripeDecor = new StripeDecor();
               }

               // Colours, starts and ends are three separately resolved arrays passed together.
               panel.stripeDecor.setLines(enabled, colors, starts, ends);
            }
            break;
         }
         case 22047: {
            ViewNode node = RenderContext.getInstance().getNode((SceneManager)this.owner, args[0]);
            if(node != null) {
               Panel panel = (Panel)node.getPainter();
               // Unlike most node cases, this only changes a Panel that already exists and never
               // creates one. Any nonzero value enables forced drawing, so 2 counts as true here.
               if(panel != null) {
                  panel.setForceDraw(args[1] != 0);
               }
            }
            break;
         }
         case 22048: {
            ViewNode node = RenderContext.getInstance().getNode((SceneManager)this.owner, args[0]);
            if(node != null) {
               FrameSprite sprite = (FrameSprite)this.resolveValue(args[1]);
               short frame = (short)args[2];
               short x = (short)args[3];
               short y = (short)args[4];
               Panel panel = (Panel)node.getPainter();
               if(panel == null) {
                  panel = new Panel();
                  node.setPainter(panel);
               }

               if(panel.imageDecor == null) {
                  panel.imageDecor = new ImageBox();
               }

               // Sets the alternate image on the ImageBox shared with 22035.
               panel.imageDecor.setAltImage(sprite, frame, x, y);
            }
            break;
         }
         case 22049: {
            ViewNode node = RenderContext.getInstance().getNode((SceneManager)this.owner, args[0]);
            if(node != null) {
               FrameSprite sprite = (FrameSprite)this.resolveValue(args[1]);
               short frame = (short)args[2];
               short x = (short)args[3];
               short y = (short)args[4];
               short mode = (short)args[5];
               Panel panel = (Panel)node.getPainter();
               if(panel == null) {
                  panel = new Panel();
                  node.setPainter(panel);
               }

               if(panel.fillDecor == null) {
                  panel.fillDecor = new ModeFill();
               }

               panel.fillDecor.setAltImage(sprite, frame, x, y, mode);
            }
            break;
         }
         case 22050: {
            ViewNode node = RenderContext.getInstance().getNode((SceneManager)this.owner, args[0]);
            if(node != null) {
               FrameSprite sprite = (FrameSprite)this.resolveValue(args[1]);
               short frame = (short)args[2];
               short x = (short)args[3];
               short y = (short)args[4];
               short anchor = (short)args[5];
               short altFrame = (short)args[6];
               Panel panel = (Panel)node.getPainter();
               if(panel == null) {
                  panel = new Panel();
                  node.setPainter(panel);
               }

               // The same -1 rule as 22040: no IconBox is touched, while altFrame is only used
               // when frame is valid.
               if(frame != -1) {
                  if(panel.iconDecor == null) {
                     panel.iconDecor = new IconBox();
                  }

                  panel.iconDecor.setIconWithAlt(sprite, frame, x, y, anchor, altFrame);
               }
            }
            break;
         }
         case 22051:
            ((Graphics)this.resolveValue(args[0])).setFont(TextStyle.create(0, 0, args[1]));
            break;
         case 22052: {
            ViewNode node = RenderContext.getInstance().getNode((SceneManager)this.owner, args[0]);
            if(node != null) {
               FrameSprite sprite = (FrameSprite)this.resolveValue(args[1]);
               short frame = (short)args[2];
               Panel panel = (Panel)node.getPainter();
               if(panel == null) {
                  panel = new Panel();
                  node.setPainter(panel);
               }

               if(frame != -1) {
                  if(panel.iconDecor == null) {
                     panel.iconDecor = new IconBox();
                  }

                  panel.iconDecor.setHoverIcon(sprite, frame);
               }
            }
            break;
         }
         case 22053: {
            String text = (String)this.resolveValue(args[0]);
            if(text != null) {
               // The measured width of the string is returned, or 0 when the handle resolves to
               // null.
               return TextStyle.create(0, 0, args[1]).measureString(text);
            }
            break;
         }
         case 22054:
            // The line height uses the same TextStyle.create(0, 0, n) form as 22053, so
            // measurements match what 22051 and 22055 set.
            return TextStyle.create(0, 0, args[0]).getLineHeight();
         case 22055:
            // Sets up DrawHelper's shared font state in one step. fontHeight and lineHeight both
            // take the font's line height, and cjkCharWidth is the measured width of one fixed
            // character.
            DrawHelper.font = TextStyle.create(0, 0, args[0]);
            DrawHelper.fontHeight = DrawHelper.font.getLineHeight();
            DrawHelper.lineHeight = DrawHelper.fontHeight;
            DrawHelper.cjkCharWidth = DrawHelper.font.measureString("\u56fd");
            break;
         case 22056:
            ((FrameSprite)this.resolveValue(args[0])).setWidth(args[1], args[2]);
            break;
         case 22102: {
            ViewNode node = RenderContext.getInstance().getNode((SceneManager)this.owner, args[0]);
            int[] colors = (int[])((int[])this.resolveValue(args[1]));
            if(node != null) {
               Panel panel = (Panel)node.getPainter();
               if(panel == null) {
                  panel = new Panel();
                  node.setPainter(panel);
               }

               // The border colours are set and the placeholder flag is forced on; 22110 sets the
               // same flag from an argument instead.
               panel.setBorderColors(colors);
               panel.setPlaceholder(true);
            }
            break;
         }
         case 22103: {
            ViewNode node = RenderContext.getInstance().getNode((SceneManager)this.owner, args[0]);
            if(node != null) {
               int offsetX = args[1];
               int offsetY = args[2];
               FrameSprite sprite = (FrameSprite)this.resolveValue(args[3]);
               int frame = args[4];
               boolean firstMode;
               // Each mode flag is true only for the value 1.
               if(args[5] == 1) {
                  firstMode = true;
               } else {
                  firstMode = false;
               }

               boolean secondMode;
               if(args[6] == 1) {
                  secondMode = true;
               } else {
                  secondMode = false;
               }

               Panel panel = (Panel)node.getPainter();
               if(panel == null) {
                  panel = new Panel();
                  node.setPainter(panel);
               }

               // setModes is called with the same two flags both before and after the offset and
               // image are applied.
               panel.setModes(firstMode, secondMode);
               panel.setOffset(offsetX, offsetY);
               panel.setImage(sprite, frame);
               panel.setModes(firstMode, secondMode);
            }
            break;
         }
         case 22104: {
            ViewNode node = RenderContext.getInstance().getNode((SceneManager)this.owner, args[0]);
            if(node != null) {
               Panel panel = (Panel)node.getPainter();
               if(panel == null) {
                  panel = new Panel();
                  node.setPainter(panel);
               }

               // The background colour is set and bordering is forced on. 22117 sets only the
               // colour, and 22112 sets bordering from an argument.
               panel.setBackgroundColor(args[1]);
               panel.setBordered(true);
            }
            break;
         }
         case 22105: {
            ViewNode node = RenderContext.getInstance().getNode((SceneManager)this.owner, args[0]);
            if(node != null) {
               FrameSprite sprite = (FrameSprite)this.resolveValue(args[1]);
               int frame = args[2];
               Panel panel = (Panel)node.getPainter();
               if(panel == null) {
                  panel = new Panel();
                  node.setPainter(panel);
               }

               // Sets the panel's secondary image from the resolved sprite and frame args[2].
               panel.setSecondaryImage(sprite, frame);
            }
            break;
         }
         case 22106: {
            ViewNode node = RenderContext.getInstance().getNode((SceneManager)this.owner, args[0]);
            if(node != null) {
               int[] first = (int[])((int[])this.resolveValue(args[1]));
               int[] second = (int[])((int[])this.resolveValue(args[2]));
               int[] third = (int[])((int[])this.resolveValue(args[3]));
               int[] fourth = (int[])((int[])this.resolveValue(args[4]));
               FrameSprite sprite = (FrameSprite)this.resolveValue(args[5]);
               int[] frames = (int[])((int[])this.resolveValue(args[6]));
               boolean firstMode = args[7] == 1;
               boolean secondMode = args[8] == 1;
               Panel panel = (Panel)node.getPainter();
               if(panel == null) {
                  panel = new Panel();
                  node.setPainter(panel);
               }

               // Four int arrays, a sprite and a frames array are resolved from handles, then the
               // mode flags are set after the sprites.
               panel.setSprites(sprite, frames, first, second, third, fourth);
               panel.setModes(firstMode, secondMode);
            }
            break;
         }
         case 22107: {
            ViewNode node = RenderContext.getInstance().getNode((SceneManager)this.owner, args[0]);
            int[] colors = (int[])((int[])this.resolveValue(args[1]));
            if(node != null) {
               Panel panel = (Panel)node.getPainter();
               if(panel == null) {
                  panel = new Panel();
                  node.setPainter(panel);
               }

               // Sets the alternate border colours, which 22102 does not touch.
               panel.setAltBorderColors(colors);
            }
            break;
         }
         case 22108: {
            ViewNode node = RenderContext.getInstance().getNode((SceneManager)this.owner, args[0]);
            // 22108 and 22116 only make sure a Panel exists; a node that already has a painter is
            // left untouched.
            if(node != null && (Panel)node.getPainter() == null) {
               node.setPainter(new Panel());
            }
            break;
         }
         case 22110: {
            ViewNode node = RenderContext.getInstance().getNode((SceneManager)this.owner, args[0]);
            if(node != null) {
               Panel panel = (Panel)node.getPainter();
               if(panel == null) {
                  panel = new Panel();
                  node.setPainter(panel);
               }

               // The placeholder flag is on only for 1.
               panel.setPlaceholder(args[1] == 1);
            }
            break;
         }
         case 22112: {
            ViewNode node = RenderContext.getInstance().getNode((SceneManager)this.owner, args[0]);
            if(node != null) {
               Panel panel = (Panel)node.getPainter();
               if(panel == null) {
                  panel = new Panel();
                  node.setPainter(panel);
               }

               panel.setBordered(args[1] == 1);
            }
            break;
         }
         case 22114: {
            ViewNode node = RenderContext.getInstance().getNode((SceneManager)this.owner, args[0]);
            if(node != null) {
               Panel panel = (Panel)node.getPainter();
               if(panel == null) {
                  panel = new Panel();
                  node.setPainter(panel);
               }

               // The inverted flag is on only for 1.
               panel.setInverted(args[1] == 1);
            }
            break;
         }
         case 22116: {
            ViewNode node = RenderContext.getInstance().getNode((SceneManager)this.owner, args[0]);
            if(node != null && (Panel)node.getPainter() == null) {
               node.setPainter(new Panel());
            }
            break;
         }
         case 22117: {
            ViewNode node = RenderContext.getInstance().getNode((SceneManager)this.owner, args[0]);
            if(node != null) {
               Panel panel = (Panel)node.getPainter();
               if(panel == null) {
                  panel = new Panel();
                  node.setPainter(panel);
               }

               panel.setBackgroundColor(args[1]);
            }
            break;
         }
         case 22118: {
            ViewNode node = RenderContext.getInstance().getNode((SceneManager)this.owner, args[0]);
            if(node != null) {
               Panel panel = (Panel)node.getPainter();
               if(panel == null) {
                  panel = new Panel();
                  node.setPainter(panel);
               }

               // Insets take args[1] and args[2] as ints, with no narrowing.
               panel.setInsets(args[1], args[2]);
            }
            break;
         }
         case 22119: {
            ViewNode node = RenderContext.getInstance().getNode((SceneManager)this.owner, args[0]);
            if(node != null) {
               Panel panel = (Panel)node.getPainter();
               if(panel == null) {
                  panel = new Panel();
                  node.setPainter(panel);
               }

               // Sets the width and forces the overlay flag on.
               panel.setWidth(args[1]);
               panel.setOverlay(true);
            }
            break;
         }
         case 22120: {
            ViewNode node = RenderContext.getInstance().getNode((SceneManager)this.owner, args[0]);
            if(node != null) {
               Panel panel = (Panel)node.getPainter();
               if(panel == null) {
                  panel = new Panel();
                  node.setPainter(panel);
               }

               // Sets the fill colour and forces the selected flag on.
               panel.setFillColor(args[1]);
               panel.setSelected(true);
            }
            break;
         }
         case 22121: {
            ViewNode node = RenderContext.getInstance().getNode((SceneManager)this.owner, args[0]);
            if(node != null) {
               int[] tags = (int[])((int[])this.resolveValue(args[1]));
               Panel panel = (Panel)node.getPainter();
               if(panel == null) {
                  panel = new Panel();
                  node.setPainter(panel);
               }

               // The tags array is resolved from args[1] and handed over as is.
               panel.setTags(tags);
            }
            break;
         }
         case 22124: {
            ViewNode node = RenderContext.getInstance().getNode((SceneManager)this.owner, args[0]);
            if(node != null) {
               Panel panel = (Panel)node.getPainter();
               if(panel == null) {
                  panel = new Panel();
                  node.setPainter(panel);
               }

               // Both colour arrays are resolved from handles and set together.
               panel.setExtraColors((int[])((int[])this.resolveValue(args[1])), (int[])((int[])this.resolveValue(args[2])));
            }
            break;
         }
         case 22125: {
            ViewNode node = RenderContext.getInstance().getNode((SceneManager)this.owner, args[0]);
            if(node != null) {
               Panel panel = (Panel)node.getPainter();
               if(panel == null) {
                  panel = new Panel();
                  node.setPainter(panel);
               }

               // Both sizes are narrowed to short, so 70000 would become 4464.
               panel.setFixedSize((short)args[1], (short)args[2]);
            }
            break;
         }
         case 22135: {
            // The size is read once before the scan. The loop walks the active list from index 0
            // and returns the first Chest whose ownerId equals args[0]; every element must be a
            // motion sprite or the cast throws. With no match the call returns 0.
            int count = ObjectRegistry.activeList.size();
            int index = 0;

            while(true) {
               if(index >= count) {
                  break;
               }

               com.tordetix.motion.Sprite entry = (com.tordetix.motion.Sprite)ObjectRegistry.activeList.elementAt(index);
               if(entry instanceof Chest && ((Chest)entry).ownerId == args[0]) {
                  return this.storeObject(entry);
               }

               ++index;
            }
            break;
         }
         case 22136: {
            Chest chest = (Chest)this.resolveValue(args[0]);
            if(chest != null) {
               // Returns the chest's ownerId, the same value 22135 matches against.
               return chest.ownerId;
            }
            break;
         }
         case 22137:
            // WorldView.instance must be a WorldView; the object found at args[0],args[1] is
            // returned as a handle.
            return this.storeObject(((WorldView)WorldView.instance).findTargetAt(args[0], args[1]));
         case 22167:
            // 1 pauses retargeting and any other value resumes it.
            if(args[0] == 1) {
               AutoMoveController.instance.pauseRetarget();
            } else {
               AutoMoveController.instance.resumeRetarget();
            }
            break;
         case 22168: {
            Unit avatar = Avatar.instance;
            // Retargeting resumes before the forcedMode check, so it resumes even when the move is
            // refused. The mover is the avatar's parent2 if it has one, else the avatar.
            AutoMoveController.instance.resumeRetarget();
            Unit mover = Avatar.instance.parent2 != null?Avatar.instance.parent2:avatar;
            // Screen coordinates become map coordinates by adding the scroll. For example, args
            // 10,20 with scroll 100,50 start a move to 110,70. The result is 0 while forcedMode is
            // above 0, otherwise 1 or 0 from startMove.
            return AutoMoveController.forcedMode > 0?0:(SpriteHelper.startMove(mover, 0, args[0] + MapRenderer.scrollX, args[1] + MapRenderer.scrollY, -1, (int[])null, false)?1:0);
         }
         case 22169:
            return this.storeObject(new Unit(args[0], args[1]));
         case 22170:
            ObjectRegistry.destroy((com.tordetix.motion.Sprite)this.resolveValue(args[0]));
            break;
         case 22171:
            _MIDlet.log((String)this.resolveValue(args[0]));
            break;
         case 22172: {
            Unit avatar = Avatar.instance;
            // Unlike 22168, the coordinates are passed through without adding the scroll. The path
            // array comes from args[4], and only args[5] = 1 sets the final flag.
            return SpriteHelper.startMove(Avatar.instance.parent2 != null?Avatar.instance.parent2:avatar, args[0], args[1], args[2], args[3], (int[])((int[])this.resolveValue(args[4])), args[5] == 1)?1:0;
         }
         case 22173: {
            Unit avatar = Avatar.instance;
            Unit mover = Avatar.instance.parent2 != null?Avatar.instance.parent2:avatar;
            // Retargeting is paused before the move toward the resolved target sprite starts, so
            // it stays paused whatever startMoveTo returns.
            AutoMoveController.instance.pauseRetarget();
            return SpriteHelper.startMoveTo(mover, args[0], args[1], (com.tordetix.motion.Sprite)this.resolveValue(args[2]), (int[])((int[])this.resolveValue(args[3])), args[4] == 1)?1:0;
         }
         case 22174:
            // The texture page size is set only on the GL surface path; otherwise the call does
            // nothing. 22175 reports the same flag as 1 or 0.
            if(GameView.useGlSurface) {
               TextureCache.setPageSize((String)this.resolveValue(args[0]), args[1], args[2]);
            }
            break;
         case 22175:
            return GameView.useGlSurface?1:0;
         case 22176:
            return 5;
         case 22177:
            return this.storeObject((Object)GameActivity.getPhoneNumber());
         case 22178:
            // Hands the resource loader a name, a byte array and args[2]; 22179 flushes the
            // loader.
            GameLoop.resourceLoader.load((String)this.resolveValue(args[0]), (byte[])((byte[])this.resolveValue(args[1])), args[2]);
            break;
         case 22179:
            GameLoop.resourceLoader.flush();
            break;
         case 22192:
            // Reports the owning SceneManager's readiness as 1 or 0.
            return ((SceneManager)this.owner).isReady()?1:0;
         default:
            break;
         }

         return 0;
      }
   }
}
