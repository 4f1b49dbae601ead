/*
 * Ties a loaded world to its script and readies the player's avatar after a level load:
 * setWorldLoaded swaps stage and script together, removesOnLoad picks sprites to drop, and
 * onLoaded places the avatar and sends the level id.
 */
package shaft.scene;

import com.tordetix.cache2.CacheManager;
import com.tordetix.engine.core.GameCanvas;
import com.tordetix.motion.Sprite;
import com.tordetix.engine.GameScreen;
import com.tordetix.engine.ScriptContext;

import shaft.control.Ally;
import shaft.control.AutoMoveController;
import shaft.control.Avatar;

public class GameScene extends GameScreen {
   public ObjectList world = new ObjectList();

   public void setWorldLoaded(boolean loaded) {
      if(loaded) {
         this.stage = CacheManager.findByKey("game_world");
         ScriptContext.setScript(this.stage.handle);
      } else {
         this.stage = null;
         ScriptContext.setScript(null);
      }

   }

   @Override
   public boolean removesOnLoad(Sprite sprite) {
      // Returning true drops the sprite: kind 0 stays, a kind 1 Ally marked removed stays but is
      // reactivated and made untargetable, and every other kind, including unmarked kind 1, is
      // dropped.
      byte kind = sprite.getKind();
      if(kind == 1 && ((Ally)sprite).removed) {
         sprite.setActive(true);
         sprite.targetable = false;
      } else if(kind != 0) {
         return true;
      }

      return false;
   }

   @Override
   public void onLoaded() {
      Avatar avatar = Avatar.instance;
      if(avatar != null) {
         AutoMoveController.instance.clearTarget();
         avatar.animator.reset();
         avatar.setMapId(this.currentLevel.id);
         avatar.setZoneId(this.pendingIndex);
         AutoMoveController.instance.clearTarget();
         // A spawnX of 0 counts as no spawn point, so the actor keeps its position even when
         // spawnY is set.
         if(GameCanvas.instance2.getCurrentScreen().spawnX != 0) {
            GameCanvas.instance2.getActor().setPosition(GameCanvas.instance2.getCurrentScreen().spawnX, GameCanvas.instance2.getCurrentScreen().spawnY);
         }

         AutoMoveController.pendingX = AutoMoveController.instance.actor.getX();
         AutoMoveController.pendingY = AutoMoveController.instance.actor.getY();
         this.sendCommand(10122, new Integer(this.currentLevel.id));
      }

   }

   public void release2() {
   }
}
