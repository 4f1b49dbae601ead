/*
 * A map sprite base class that holds animation players (items), a few child sprites placed around
 * it, and a path walker plus a navigator for movement. Events go to an optional script VM through
 * sendCommand, which stores this sprite, a command code and an argument as VM objects and calls
 * the VM's "GameCommand" entry. Painting passes the shared static bounds array to getBounds and
 * then places each item from its anchor bits. addChild re-runs layoutChildren, which walks
 * children into slots beside the parent. updateItems advances the items and then the walker once
 * per call.
 */
package com.tordetix.motion;

import com.tordetix.cache.AnimationPlayer;
import com.tordetix.cache.FrameListener;
import com.tordetix.cache.Geometry;
import com.tordetix.engine.core.GameCanvas;
import com.tordetix.map.render.MapRenderer;
import com.tordetix.map.render.Renderable;
import com.tordetix.cache2.ScriptRunner;
import com.tordetix.cache2.ScriptVm;
import com.tordetix.util.Directions;
import com.tordetix.util.ObjectStore;
import com.tordetix.util.TableMap;
import com.tordetix.util.TextUtil;

import java.util.Hashtable;
import java.util.Vector;

import javax.ui.Graphics;

public abstract class Sprite extends Widget implements FrameListener, Geometry, Renderable {
  /**
   * Set together with the three anchor fields below by SpriteHelper.setPositions.
   */
  public int posX, posY, posZ;
  public int anchorX, anchorY2, anchorZ;

  public Sprite parent;

  private byte kind;
  private String name;
  private int id;

  public short gridX, gridY;
  public int mode;

  public Sprite target;
  /**
   * Text after the first '|' of a name given to setName, split on '|'; null when the name has no
   * '|'.
   */
  public String[] tags;
  public ObjectStore style = new TableMap();

  private boolean hidden;
  public boolean moved;
  /**
   * Stored and returned as given by setValues and getValues, with no copy.
   */
  private int[] flags;


  /**
   * The constructor passes these to setLabelLayout; the six values follow the order of setLayout's
   * parameters.
   */
  public static final int[] defaultBounds = { 3, 0, 0, 0, 0, 0 };
  public boolean targetable = true;
  public boolean labelsSet = false;
  public boolean needsLayout = false;

  public void onUpdate() {};
  
  public boolean locked;
  public boolean solid;

  public PathWalker animator;
  public ScriptVm dispatcher;
  public int rank;
  public boolean moveEnabled;
  public boolean active;
  public boolean ready;

  public int depth;
  public int counter;
  public int phase;
  public int level;

  public boolean paused;
  public boolean trackingPath;

  /**
   * Queue of {x, y} pairs filled by SpriteHelper.setPath; SpriteHelper.finishMove jumps to the
   * last one.
   */
  Vector pendingMoves = new Vector();
  /**
   * Static, so one array serves every sprite: its contents belong to whichever sprite last called
   * getBounds().
   */
  private static int[] bounds = new int[4];
  /**
   * Written once by SpriteHelper.saveLastPosition while it is still null.
   */
  public int[] lastPosition = null;
  public boolean allowVertical = true;
  int[] lastTarget;
  /**
   * Speed given to SpriteHelper.setPath for the queued path.
   */
  int queuedSpeed;

  /**
   * Holds at most half as many sprites as Directions.gridOffsets has entries; addChild enforces
   * this.
   */
  protected Vector children2 = new Vector();
  /**
   * AnimationPlayer entries, painted by paintSprites and advanced by updateItems.
   */
  public Vector items = new Vector();

  protected Sprite(int kind, int id) {
    this.kind = (byte) kind;
    this.id = id;
    name = "\u672a\u77e5";
    setDirection(0);
    setState(0);
    setAnimating(true);
    setAutoPosition(false);
    this.animator = new PathWalker(this);
    // The navigator comes from the canvas and is bound back to this sprite. Both moveTo calls
    // in this class go through it.
    this.navigator = GameCanvas.instance2.createNavigator();
    this.navigator.owner = this;

    setLabelLayout(defaultBounds);
    setMoveSpeed(60);
  }

  @Override
  public ObjectStore getBuffer() {
    return style;
  }

  public void setKind(byte kind) {
    this.kind = kind;
  }

  public void addItem(byte kind, String name, int number, int color, int riseHeight, int lifetime, int delay, int eventId) {
    // Delegates to the full overload with colour index 0 and no layer, tag, script or offsets.
    addItem(kind, name, number, 0, color, riseHeight, lifetime, delay, eventId, 0, null, null, null, 0, 0);
  }

  public void addItem(byte type, String label, int number, int color, int axisX, int riseFrames, int speed, int fadeOut, int holdFrames, int stepY, int delay, int eventId, int layer) {
    com.tordetix.map.render.Sprite emblem = new com.tordetix.map.render.Sprite(this, null, 0);
    emblem.kind = type;
    // Kind 0 shows the number; any other kind shows the label text. The unused field is left
    // unset.
    if (emblem.kind == 0) {
      emblem.number = number;
    }
    else {
      emblem.name = label;
    }
    emblem.axisX = axisX;
    emblem.color = color;
    emblem.stepCount = riseFrames;
    emblem.speed = speed;
    emblem.fadeOut = fadeOut;
    emblem.pauseFrames = holdFrames;
    emblem.stepY = stepY;
    emblem.delayTicks = delay;
    emblem.moving = true;
    // Total life is the three phases summed, e.g. 10 rise + 20 hold + 5 fade = 35 frames.
    emblem.frameCount = riseFrames + holdFrames + fadeOut;
    emblem.eventId = eventId;
    emblem.layer = layer;
    queueSprite(emblem);
  }

  /**
   * Unlike the 13-argument overload, lifetime is used directly as frameCount instead of summing
   * rise, hold and fade frames.
   */
  public void addItem(byte type, String name, int number, int colorIndex, int color, int riseHeight, int lifetime, int delay, int eventId, int layer, Object tag, ScriptRunner listener, byte[] frameOffsets, int startFrame, int endFrame) {
    com.tordetix.map.render.Sprite emblem = new com.tordetix.map.render.Sprite(this, null, colorIndex);
    emblem.kind = type;
    emblem.layer = layer;
    emblem.tag = tag;
    emblem.listener = listener;
    if (emblem.kind == 0) {
      emblem.number = number;
    }
    else {
      emblem.name = name;
    }
    emblem.color = color;
    emblem.riseHeight = riseHeight;
    emblem.frameCount = lifetime;
    emblem.delayTicks = delay;
    emblem.eventId = eventId;
    emblem.frameOffsets = frameOffsets;
    emblem.startFrame = startFrame;
    emblem.endFrame = endFrame;
    queueSprite(emblem);
  }

  public void setLayout(int mpos, int l, int cnt, int wid, int hist, int gs) {
    setLabelLayout(new int[] { mpos, l, cnt, wid, hist, gs });
  }

  @Override
  public void onFrame(int effect, int times, Object str) {
    // The frame event goes out as command 10050 with effect, times and a VM handle for str.
    sendCommand(10050, new int[] { effect, times, ScriptVm.storeObject(str) });
  }

  public void moveTo(int spid, int width, boolean stance, int adelt, int nitems, int from, int dmgW) {
    // The navigator is used only when the player's actor is on this sprite's map and zone;
    // otherwise the sprite jumps straight to the target with no walk.
    if (GameCanvas.instance2.getActor().getMapId() == getMapId() && GameCanvas.instance2.getActor().getZoneId() == getZoneId()) {
      navigator.moveTo(spid, width, stance, adelt, nitems, from, true, dmgW);
    }
    else {
      setPosition(spid, width);
    }
  }

  /**
   * Does nothing without a dispatcher. Both this sprite and the dispatcher are locked, so commands
   * sent to one VM run one at a time.
   */
  public synchronized void sendCommand(int cmd, Object arg) {
    if (dispatcher != null) {
      synchronized (dispatcher) {
        int[] args = new int[] { ScriptVm.storeObject(this), cmd, ScriptVm.storeObject(arg) };
        dispatcher.invoke("GameCommand", args);
      }
    }
  }

  /**
   * For "Guard|a|b" the name becomes "Guard" and tags come from splitting "a|b" on '|'. labelsSet
   * becomes true even when there is no '|'.
   */
  public void setName(String value) {
    name = value;
    labelsSet = true;
    int pos = name.indexOf('|');
    if (pos >= 0) {
      name = name.substring(0, pos);
      tags = TextUtil.splitOn(value.substring(pos + 1), '|');
    }
    else {
      tags = null;
    }
  }

  /**
   * Runs in two passes. With lower true, only pass-2 items are drawn now. Otherwise pass-0 and
   * pass-3 items are queued on the shared overlay, with the flag true for pass 3, and pass-1 items
   * are drawn now. Each position is the anchor point minus xpos and ypos.
   */
  protected void paintSprites(Graphics g, int xpos, int ypos, boolean lower) {
    if (items.size() == 0) {
      return;
    }
    // Refreshes the shared bounds array that computeX and computeY read below.
    getBounds();
    for (int i = 0; i < items.size(); i++) {
      AnimationPlayer item = (AnimationPlayer)items.elementAt(i);
      int xp = computeX(item.getAnchor(), Sprite.bounds);
      int yp = computeY(item.getAnchor(), Sprite.bounds);

      if (lower) {
        if (item.getPaintPass() == 2) {
          item.draw(g, xp - xpos, yp - ypos);
        }
      }
      else {
        switch (item.getPaintPass()) {
          case 0: {
            MapRenderer.overlay.queueAnimation(item, xp - xpos, yp - ypos, false);
            break;
          }
          case 3: {
            MapRenderer.overlay.queueAnimation(item, xp - xpos, yp - ypos, true);
            break;
          }
          case 1: {
            item.draw(g, xp - xpos, yp - ypos);
          }
        }
      }
    }
  }

  public void setHidden(boolean hidden) {
    this.hidden = hidden;
  }

  @Override
  public void setValues(int[] values2) {
    flags = values2;
  }

  /**
   * Returns true when anything was applied. Command 10040 codes: 3 walking, 4 stopped, 5 direction
   * changed with walking unchanged, 6 forced with nothing changed. A walking change outranks a
   * direction change.
   */
  public boolean updateState(int direction, boolean walking, boolean force) {
    boolean done = false;
    boolean showC = (isWalking() != walking);
    boolean pChanged = (getDirection() != direction);
    if (pChanged || force || showC) {
      if (pChanged) {
        // Direction and state are kept equal here, as SpriteHelper.setDirectionAndState also does.
        setDirection(direction);
        setState(direction);
      }
      setWalking(walking);
      if (showC) {
        if (walking) {
          sendCommand(10040, new Integer(3));
        }
        else {
          sendCommand(10040, new Integer(4));
        }
      }
      else {
        if (pChanged) {
          sendCommand(10040, new Integer(5));
        }
        else {
          sendCommand(10040, new Integer(6));
        }
      }
      done = true;
    }
    return done;
  }

  /**
   * Rejects null, this sprite's parent, a child already present, or a full list. A child taken
   * from another parent is detached first, then every child is laid out again.
   */
  public boolean addChild(Sprite value) {
    boolean result;
    if (value != null && children2.size() < Directions.gridOffsets.length >> 1 && value != parent && !children2.contains(value)) {
      if (value.parent != null) {
        value.parent.removeChild(value);
      }
      children2.addElement(value);
      value.parent = this;
      layoutChildren();
      result = true;
    }
    else {
      result = false;
    }
    return result;
  }

  /**
   * Removes only the first item with this id.
   */
  public void removeItem(int value) {
    for (int i = 0; i < items.size(); i++) {
      if (((AnimationPlayer)items.elementAt(i)).getId() == value) {
        items.removeElementAt(i);
        break;
      }
    }
  }

  /**
   * Does not run layoutChildren again, so the remaining children keep their slots until the next
   * layout.
   */
  public void removeChild(Sprite child) {
    child.parent = null;
    children2.removeElement(child);
  }

  @Override
  public void onChildAdded(String value) {
    // Reports the value as command 10020, then enables the sprite.
    sendCommand(10020, value);
    setEnabled(true);
  }

  public void paintExtra(Graphics g, int xpos, int ypos, boolean lower) {
  }

  /**
   * Writes moveEnabled; the moved flag read by layoutChildren is a separate field.
   */
  public void setMoved(boolean value) {
    this.moveEnabled = value;
  }

  @Override
  public int[] getValues() {
    return flags;
  }

  public void removeItemByName(String value) {
    for (int i = 0; i < items.size(); i++) {
      if (((AnimationPlayer)items.elementAt(i)).getName().equals(value)) {
        items.removeElementAt(i);
        break;
      }
    }
  }

  public boolean isHidden() {
    return hidden;
  }

  public byte getKind() {
    return kind;
  }

  /**
   * Returns the phase field.
   */
  public int getLastPosition() {
    return phase;
  }

  public String getName2() {
    return name;
  }

  /**
   * Parent links are cleared before the list is emptied, so no removed child still points here.
   */
  public void removeAllChildren() {
    int size = children2.size();
    for (int i = 0; i < size; i++) {
      ((Sprite)children2.elementAt(i)).parent = null;
    }
    children2.removeAllElements();
  }

  /**
   * Places children in slots around this sprite, whose position is getX()/getY(). Only
   * children on the same map and zone are moved.
   */
  protected void layoutChildren() {
    int sz = children2.size();
    if (sz > 0) {
      int hw;
      int vw;
      if (getDirection() != 0 && getDirection() != 3) {
        hw = 30;
        vw = sz == 2 ? 15 : 30;
      }
      else {
        // Directions 0 and 3 space along x, the others along y. With exactly two children that
        // spacing is 15 instead of 30.
        hw = sz == 2 ? 15 : 30;
        vw = 30;
      }
      // The base point is one step from this sprite along the diagY pair for its direction. For
      // example, direction 1 with two children gives hw 30 and vw 15, so x shifts by 30 times the
      // first entry of the pair and y by 15 times the second.
      int xpos = getX() + hw * Directions.diagY[(getDirection() << 1) + 0];
      int ypos = getY() + vw * Directions.diagY[(getDirection() << 1) + 1];
      for (int i = 0; i < sz; i++) {
        Sprite child = (Sprite)children2.elementAt(i);
        if (child.getMapId() == getMapId() && child.getZoneId() == getZoneId()) {
          // A child at exactly the parent's position ends the layout: moved is cleared and any
          // later children stay where they are.
          if (child.getX() != child.parent.getX() || child.getY() != child.parent.getY()) {
            // Child i takes the gridOffsets pair at 2i. For directions 0 and 3 the pair is read as
            // (x, y), otherwise it is swapped; it is then scaled by the diagX pair for this
            // direction.
            int gw = Directions.gridOffsets[ ( (getDirection() == 0 || getDirection() == 3) ? 0 : 1) + (i << 1)];
            int gh = Directions.gridOffsets[ ( (getDirection() == 0 || getDirection() == 3) ? 1 : 0) + (i << 1)];
            int rx = gw * Directions.diagX[ (getDirection() << 1) + 0];
            int ry = gh * Directions.diagX[ (getDirection() << 1) + 1];
            int spid = xpos + rx;
            int width = ypos + ry;
            if (child.getX() != spid || child.getY() != width) {
              // Children walk only while moved is false and map data is loaded, each at its own
              // speed.
              if (!moved && MapRenderer.instance != null && MapRenderer.instance.data != null) {
                child.navigator.moveTo(spid, width, child.getMoveSpeed());
              }
            }
          }
          else {
            moved = false;
            return;
          }
        }
      }
    }
  }

  @Override
  public void clearChildren() {
    // After the superclass clears children, command 10180 is sent with a null argument.
    super.clearChildren();
    sendCommand(10180, null);
  }

  public boolean canDestroy() {
    boolean result = false;
    // A busy sprite is never destroyable. A sprite that is not busy and has no items is
    // destroyable at once; with items, it is destroyable only if none is holding.
    if (isBusy() || items.size() != 0) {
      if (!isBusy()) {
        for (int i = 0; i < items.size(); i++) {
          AnimationPlayer item = (AnimationPlayer)items.elementAt(i);
          if (item.isHolding()) {
            return result;
          }
        }
        result = true;
      }
    }
    else {
      result = true;
    }
    return result;
  }

  /**
   * Null entries are skipped. The queued path set by SpriteHelper.setPath takes priority over a
   * path started with startPath.
   */
  public void updateItems() {
    for (int i = 0; i < items.size(); i++) {
      AnimationPlayer item = (AnimationPlayer)items.elementAt(i);
      if (item != null) {
        item.advance();
      }
    }
    if (trackingPath) {
      animator.advanceQueued();
    }
    else if (animator.hasPath) {
      animator.advance();
    }
  }

  public int getId() {
    return id;
  }

  public boolean isFlying() {
    return drawLayer == 5;
  }

  public byte[] getData() {
    return null;
  }

  public int[] getBounds() {
    return getBounds(Sprite.bounds);
  }

  // Picks the horizontal reference point selected by the anchor bits
  private int computeX(int alpha, int[] bounds) {
    // With bounds {100, 50, 40, 60}, bit 8 gives 140, bit 0x10 gives 120, bit 0x40 gives getX(),
    // and no bit gives 100. When several bits are set, the first one tested wins.
    int x = bounds[0];
    if ( (alpha & 8) != 0) {
      x += bounds[2];
    }
    else if ( (alpha & 0x10) != 0) {
      x += bounds[2] >> 1;
    }
    else if ( (alpha & 0x40) != 0) {
      x = getX();
    }
    return x;
  }

  // Picks the vertical reference point selected by the anchor bits
  private int computeY(int alpha, int[] bounds) {
    // Bits are tested in the order 2, 0x20, 0x80, 0x100, 0x200, 0x400. With y 50 and height 60
    // these give 110, 80, getY(), 50 minus the content height, getY()+10 and 97.
    int y = bounds[1];
    if ( (alpha & 2) != 0) {
      y += bounds[3];
    }
    else if ( (alpha & 0x20) != 0) {
      y += bounds[3] >> 1;
    }
    else if ( (alpha & 0x80) != 0) {
      y = getY();
    }
    else if ( (alpha & 0x100) != 0) {
      y -= getContentHeight();
    }
    else if ( (alpha & 0x200) != 0) {
      y = getY() + 10;
    }
    else if ( (alpha & 0x400) != 0) {
      y += bounds[3] - 13;
    }
    return y;
  }

  public void clearItems() {
    items.removeAllElements();
  }

  @Override
  protected void onLayoutChanged() {
    super.onLayoutChanged();
    // Direction and walking are passed unchanged, so only force applies and updateState sends
    // command 10040 with code 6.
    updateState(getDirection(), isWalking(), true);
  }

  /**
   * Returns the first item with this id, or null when none matches.
   */
  public AnimationPlayer findItem(int value) {
    AnimationPlayer result = null;
    for (int i = 0; i < items.size(); i++) {
      AnimationPlayer item = (AnimationPlayer)items.elementAt(i);
      if (item.getId() == value) {
        result = item;
        break;
      }
    }
    return result;
  }

  // The map (TileMap.flags) and the map line (its instance) this sprite is on.
  private int mapId, zoneId;

  public int getMapId() {
    return mapId;
  }

  public void setMapId(int mapId) {
    this.mapId = mapId;
  }

  public int getZoneId() {
    return zoneId;
  }

  public void setZoneId(int zoneId) {
    this.zoneId = zoneId;
  }

  public void setActive(boolean active) {
    this.active = active;
  }
}
