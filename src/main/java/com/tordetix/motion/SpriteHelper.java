/*
 * Static helpers that work through a Sprite's public fields and methods: they start and register
 * animation players, attach items, turn sprites toward targets, add labels, and set up or finish
 * paths on its PathWalker. The two animation starters register the player in
 * PathListeners.listeners under its id and return that id. Queued paths follow an order: setPath
 * resets the walker, fills pendingMoves and sets trackingPath so that Sprite.updateItems advances
 * the queued path; finishMove then jumps to the last pending point and resets the walker.
 */
package com.tordetix.motion;

import com.tordetix.cache.AnimationPlayer;
import com.tordetix.cache.FrameListener;
import com.tordetix.map.render.MapRenderer;
import com.tordetix.sprite.FrameSprite;
import com.tordetix.util.GeoMath;
import com.tordetix.engine.ObjectRegistry;

public class SpriteHelper {
  public static int startAnimation(AnimationPlayer item, int xpos, int ypos, int startFrame, int time, int loopType, FrameListener listener, Object params) {
    item.setPlaying(true);
    item.setOffset(xpos, ypos);
    item.play(startFrame, time, loopType, listener, params);
    PathListeners.listeners.put(new Integer(item.getId()), item);
    return item.getId();
  }

  public static int startLoop(AnimationPlayer item, int xpos, int ypos, int startFrame, int loopThreshold, boolean logging) {
    item.setPlaying(true);
    item.setOffset(xpos, ypos);
    item.setLoopMode(startFrame);
    item.setEndOffset(loopThreshold);
    item.setHoldLast(logging);
    PathListeners.listeners.put(new Integer(item.getId()), item);
    return item.getId();
  }

  /**
   * alpha becomes the anchor bits read by computeX and computeY, and speed becomes the paint pass
   * that paintSprites switches on.
   */
  public static int addItem(Sprite sprite, AnimationPlayer item, int alpha, int speed) {
    item.setAnchor(alpha);
    item.setPaintPass(speed);
    item.setPlaying(true);
    sprite.items.addElement(item);
    return item.getId();
  }

  public static void setDirectionAndState(Sprite sprite, int direction) {
    sprite.setDirection(direction);
    sprite.setState(direction);
  }

  public static void setPositions(Sprite sprite, int xpos, int ypos, int offset, int targetid, int stocks, int movePercent) {
    sprite.posX = xpos;
    sprite.posY = ypos;
    sprite.posZ = offset;
    sprite.anchorX = targetid;
    sprite.anchorY2 = stocks;
    sprite.anchorZ = movePercent;
  }

  /**
   * Nothing happens if the id is not found or the facing already matches. With turning set,
   * onLayoutChanged then reports the new facing through updateState.
   */
  public static void faceTarget(Sprite sprite, int targetid, boolean turning) {
    int dir;
    Sprite target = ObjectRegistry.findById(targetid);
    if (target != null && (dir = GeoMath.directionOf(sprite.getX(), sprite.getY(), target.getX(), target.getY(), sprite.allowVertical)) != sprite.getDirection()) {
      // While walking, only the state turns and the direction stays. A sprite at rest takes the new
      // direction at once.
      if (!sprite.isWalking()) {
        sprite.setDirection(dir);
      }
      sprite.setState(dir);
      if (turning) {
        sprite.onLayoutChanged();
      }
    }
  }

  public static void addLabel(Sprite sprite, String text, int skipNext, Object field, int[] available) {
    if (field == null) {
      sprite.addLabel(text, skipNext, null, null);
    }
    else {
      sprite.addLabel(text, skipNext, (FrameSprite)field, available);
    }
  }

  public static void setChildActive(Sprite sprite, String name, boolean alpha) {
    if (alpha) {
      sprite.activateChild(name);
    }
    else {
      sprite.deactivateChild(name);
    }
  }

  /**
   * deltas holds x,y pairs, and an odd trailing value is ignored: {1,2,3,4,5} queues {1,2} and
   * {3,4}. With width true, {nextIndex, nextCond} is appended after them.
   */
  public static void setPath(Sprite sprite, boolean width, int stance, int nextIndex, int nextCond, int[] deltas) {
    sprite.animator.reset();
    for (int i = 0; i < deltas.length >> 1; i++) {
      sprite.pendingMoves.addElement(new int[] { deltas[i << 1], deltas[ (i << 1) + 1]});
    }
    if (width) {
      sprite.pendingMoves.addElement(new int[] { nextIndex, nextCond});
    }
    sprite.queuedSpeed = stance;
    sprite.trackingPath = true;
  }

  /**
   * Arguments are reordered for startPath: y and z are the end point, x fills the slot that
   * startMoveTo fills with gs1, and -1 sits where startMoveTo passes the target's id. Returns
   * false when there is no map renderer.
   */
  public static boolean startMove(Sprite sprite, int x, int y, int z, int delay, int[] range, boolean backward) {
    boolean result = false;
    sprite.animator.resetQueued();
    if (MapRenderer.instance != null) {
      // A negative delay falls back to getMoveSpeed().
      delay = delay < 0 ? sprite.getMoveSpeed() : delay;
      result = sprite.animator.startPath(sprite.getX(), sprite.getY(), y, z, x, delay, -1, range, backward);
    }
    return result;
  }

  public static boolean startMoveTo(Sprite sprite, int gs1, int gs2, Sprite lastValue, int[] range, boolean backward) {
    boolean result = false;
    sprite.animator.resetQueued();
    if (MapRenderer.instance != null) {
      // As in startMove, a negative speed falls back to getMoveSpeed().
      gs2 = gs2 < 0 ? sprite.getMoveSpeed() : gs2;
      result = sprite.animator.startPath(sprite.getX(), sprite.getY(), lastValue.getX(), lastValue.getY(), gs1, gs2, lastValue.getId(), range, backward);
    }
    return result;
  }

  /**
   * True for a null or empty array; false at the first missing name.
   */
  public static boolean hasAllChildren(Sprite sprite, String[] names) {
    boolean result = false;
    for (int i = 0; names != null && i < names.length; i++) {
      if (!sprite.hasChild(names[i])) {
        return result;
      }
    }
    result = true;
    return result;
  }

  public static int[] positionOf(Sprite sprite) {
    return new int[] { sprite.getX(), sprite.getY()};
  }

  public static void saveLastPosition(Sprite sprite) {
    // Only the first call records a point; later calls keep it until lastPosition is set back to
    // null.
    if (sprite.lastPosition == null) {
      sprite.lastPosition = new int[2];
      sprite.lastPosition[0] = sprite.getX();
      sprite.lastPosition[1] = sprite.getY();
    }
  }

  public static void restoreState(Sprite sprite, int state) {
    // A negative state restores the state matching the current direction.
    if (state < 0) {
      sprite.setState(sprite.getDirection());
    }
    else {
      sprite.setState(state);
    }
  }

  public static void finishMove(Sprite sprite) {
    // With no pending moves the sprite stays where it is and only the walker is reset.
    if (sprite.pendingMoves.size() > 0) {
      int[] last = (int[])sprite.pendingMoves.lastElement();
      sprite.setPosition(last[0], last[1]);
    }
    sprite.animator.reset();
  }
}
