/*
 * Widget is a drawable, movable object built from named AnimationPlayer children, one
 * conventionally named "body". setProperty asks ResourceCache for a URL, and onResource maps the
 * reply back to its property: a PackFile goes into a child's slot or is parked in pendingChildren,
 * and any other value becomes a new child built from its sprite bundle. update() runs once per
 * tick: it moves the position, advances children and sprites, releases queued sprites and counts
 * down the enable timer. paintAll draws shaken children, labels and sprites in a layer order set
 * by labelLayout. contentBounds is recomputed lazily whenever boundsDirty has been set by a child,
 * pack or locomotion change.
 */
package com.tordetix.motion;

import com.tordetix.cache.AnimationPlayer;
import com.tordetix.cache.FrameListener;
import com.tordetix.cache.ResourceCache;
import com.tordetix.cache.ResourceListener;
import com.tordetix.cache2.SceneManager;
import com.tordetix.engine.AppConfig;
import com.tordetix.engine.GameScreen;
import com.tordetix.engine.core.GameCanvas;
import com.tordetix.engine.core.GameLoop;
import com.tordetix.map.render.MapRenderer;
import com.tordetix.map.render.Sprite;
import com.tordetix.sprite.Chunk;
import com.tordetix.sprite.Edge;
import com.tordetix.sprite.EdgeChunk;
import com.tordetix.sprite.FrameSprite;
import com.tordetix.sprite.PackFile;
import com.tordetix.util.DrawHelper;
import com.tordetix.util.GeoMath;
import com.tordetix.util.TextUtil;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.ui.Graphics;

/**
 * Registers as a ResourceListener so that requested URLs come back through onResource.
 */
public class Widget implements ResourceListener {
  protected int drawLayer = 2;
  /**
   * Kept in step with childrenByName by addChild, removeChild and clearChildren, and its order is
   * the draw order. New children are appended and are only reordered by sortChildren.
   */
  public Vector children = new Vector();
  protected Hashtable childrenByName = new Hashtable();
  /**
   * A flat list of triples (child name, slot name, PackFile) for packs that arrived before their
   * child existed, adopted in onResource once that child's bundle is loaded.
   */
  protected Vector pendingChildren = new Vector();
  /**
   * Maps a property name to its requested URL, and an entry is removed when its resource arrives.
   */
  protected Hashtable properties = new Hashtable();
  protected int posX = -1000;
  /**
   * Only offsetX gets -1 here; posY starts at 0.
   */
  protected int posY, offsetX = -1;
  protected byte direction;
  // Widget state
  public byte turnDirection = -1;
  protected boolean walking, enabled, animating, autoPosition;
  /**
   * Only offsetY gets -1 here, and timer, contentHeight and unit start at 0.
   */
  protected int timer, contentHeight, unit, offsetY = -1;
  /**
   * Hundredths of a pixel carried between ticks by accumulateStep.
   */
  protected int pixelRemainder;
  /**
   * Set during update when any child reports isHolding, and read by isBusy.
   */
  private boolean dirty;
  /**
   * Union of the playing children's boxes as {x, y, width, height}, relative to posX/posY; valid
   * only while boundsDirty is false.
   */
  protected int[] contentBounds = new int[] { 0, 0, 0, 0};
  protected boolean boundsDirty = true;
  protected Vector labels = new Vector(), sprites = new Vector();
  /**
   * Entries are {Sprite, Integer ticks left}, and only the head entry counts down.
   */
  private Vector queuedSprites = new Vector();
  /**
   * Entries are int[] read by paintAll: [0] and the step counter [3] go to GeoMath.cardinalOffset,
   * [2] scales the offset, and the entry is dropped once [3] reaches [1].
   */
  protected Vector animQueue = new Vector();
  protected short moveSpeed;
  protected int[] labelLayout = new int[6]; // placement, line spacing, text style, x offset, y offset, draw order
  public byte state;
  public Navigator navigator;
  /**
   * Label anchor for layout 3: the content top, or the offset of the body's matching EDGE entry.
   */
  private int borderOffset;
  public boolean labelsShown;

  public String getName() {
    return getBody().getName();
  }

  /**
   * Exchange sort by ascending getLayer. After a swap p1 takes the smaller element, so later
   * comparisons use the new holder of slot i. For layers [3,1,2], i=0 swaps to [1,3,2] and i=1
   * swaps to [1,2,3].
   */
  public void sortChildren() {
    int count = children.size();
    for (int i=0; i<count-1; i++) {
      AnimationPlayer p1 = (AnimationPlayer)children.elementAt(i);
      for (int j=i+1; j<count; j++) {
        AnimationPlayer p2 = (AnimationPlayer)children.elementAt(j);
        if (p1.getLayer() > p2.getLayer()) {
          children.setElementAt(p1, j);
          children.setElementAt(p2, i);
          p1 = p2;
        }
      }
    }
  }

  public byte getState() {
    return state;
  }

  public boolean isWalking() {
    return walking;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void clearLabels() {
    labels.removeAllElements();
  }

  public int getContentHeight() {
    return contentHeight;
  }

  // -------------------------------------------------------------------------------------------
  public void update() {
    // navigator must be set whenever animating is true, because navigator.moving is read once
    // walking passes. While the navigator moves, no step is taken.
    if (animating && (walking || navigator.moving)) {
      // While the navigator moves it drives the motion alone, and the step code below runs only
      // when it is idle.
      if (navigator.moving) {
        navigator.tick();
      } else {
        // Sets unit, in whole pixels, for this tick.
        accumulateStep();
        if (turnDirection == -1) step(direction);
        else {
          // A turning move splits unit between the two directions: directions 1 and 2 take 80% and
          // the turn takes 60%, and the shares are reversed otherwise. With unit 10 that is 8 then
          // 6 pixels, and unit is restored afterwards so the next accumulateStep starts clean.
          int saveUnit = unit;
          if (direction == 2 || direction == 1) {
            unit = GeoMath.divideRounded(saveUnit * 8, 10);
            step(direction);
            unit = GeoMath.divideRounded(saveUnit * 6, 10);
            step(turnDirection);
            unit = saveUnit;
          } else {
            unit = GeoMath.divideRounded(saveUnit * 6, 10);
            step(direction);
            unit = GeoMath.divideRounded(saveUnit * 8, 10);
            step(turnDirection);
            unit = saveUnit;
          }
        }
      }
    }
    // Reset before the scan so it reflects only this tick's holding children.
    dirty = false;
    int count = children.size();
    for (int i=0; i<count; i++) {
      AnimationPlayer p = (AnimationPlayer)children.elementAt(i);
      p.advance();
      if (p.isHolding()) dirty = true;
    }
    // A sprite whose advance() returns true is finished and removed; stepping i and count back
    // keeps the scan on the element that shifted into slot i.
    count = sprites.size();
    if (count > 0) {
      for (int i=0; i<count; i++) {
        Sprite ss = (Sprite)sprites.elementAt(i);
        if (ss.advance()) {
          sprites.removeElementAt(i);
          i--; count--;
        }
      }
    }
    // Only the head counts down, so queued sprites are released one at a time, each waiting its
    // full delay after the one before. The timestamp is set at release, not at queue time.
    if (queuedSprites.size() > 0) {
      Object[] arr = (Object[])queuedSprites.firstElement();
      int delay = ((Integer)arr[1]).intValue();
      delay -= 1;
      if (delay <= 0) {
        queuedSprites.removeElementAt(0);
        Sprite ss = (Sprite)arr[0];
        ss.timestamp = System.currentTimeMillis();
        sprites.addElement(ss);
      } else {
        // Integer is immutable, so the decremented count is stored as a new object in the shared
        // array.
        arr[1] = new Integer(delay);
      }
    }
    // While the timer runs, enabled is forced to false each tick, which overrides setEnabled and
    // makes paintAll draw nothing until the count reaches 0.
    if (timer > 0) {
      enabled = false;
      timer--;
      if (timer <= 0) {
        enabled = true;
      }
    }
  }

  public boolean isBusy() {
    // Sprites still waiting in queuedSprites do not count as busy.
    return dirty || sprites.size() != 0;
  }

  // -------------------------------------------------------------------------------------------
  protected void computeBounds() {
    // Cleared first so the union starts from an empty box at the origin.
    boundsDirty = false;
    contentBounds[0] = contentBounds[1] = contentBounds[2] = contentBounds[3] = 0;
    int count = children.size();
    for (int i=0; i<count; i++) {
      AnimationPlayer p = (AnimationPlayer)children.elementAt(i);
      if (p.isPlaying()) {
        GeoMath.unionRect(contentBounds, p.getBox());
      }
    }
    // Defaults to the content top when no EDGE chunk applies.
    borderOffset = contentBounds[1];
    Chunk skin = findSkin("EDGE");
    if (skin != null) {
      EdgeChunk edge = (EdgeChunk)skin;
      // findSkin returns non-null only when a body exists, so getBody() here has a value. The
      // first edge whose range contains the body frame wins, and -1 leaves that end open: start 2
      // with end -1 matches frame 2 and every later frame.
      int frame = getBody().getFrame();
      for (int i=0; i<edge.edges.length; i++) {
        Edge edge2 = edge.edges[i];
        if ((frame >= edge2.startIndex || edge2.startIndex == -1) && (frame <= edge2.endIndex || edge2.endIndex == -1)) {
          borderOffset = edge2.offset;
          break;
        }
      }
    }
  }

  /**
   * Fixed-point step with 1/100 pixel resolution: moveSpeed*frameMillis/10 hundredths are added
   * each tick, the whole part becomes unit and the rest carries over. With remainder 90 and an
   * increment of 15, the sum is 105, so unit is 1 and 5 carries.
   */
  private void accumulateStep() {
    pixelRemainder += (moveSpeed *  AppConfig.frameMillis / 10);
    unit = pixelRemainder / 100;
    pixelRemainder -= (unit * 100);
    GameLoop.profiling = true;
  }

  /**
   * With autoPosition off the move ignores collisions. With it on, the 8-wide foot box from
   * getHitRect is probed through getFreeDistance, and a blocked move may be partly taken and then
   * slid sideways. All probes start from the box taken before any shift.
   */
  private void step(byte direction) {
    int oldX = posX, oldY = posY;
    GameScreen gamescreen = GameCanvas.instance2.getCurrentScreen();
    if (autoPosition) {
      int[] box = getHitRect(tmpBounds, false);
      int x = box[0], y = box[1], width = box[2], height = box[3];
      int collision = gamescreen.getFreeDistance(x + GeoMath.moveDelta((byte) 0, direction, unit), y + GeoMath.moveDelta((byte) 1, direction, unit), width, height, direction, unit, x, y, navigator.owner.isFlying());
      // Moves by the whole returned distance, which may be larger than unit.
      if (collision >= unit) {
        shiftPosition(direction, collision);
        return;
      }
      if (collision != 0) shiftPosition(direction, collision);
      // blocked: try sliding sideways around the obstacle
      for (int depth=1; depth<=AppConfig.collisionMaxStep; depth += AppConfig.collisionStepAdd) {
        int d = depth * unit;
        byte dirA = direction;
        switch (direction) {
          case 0:
          case 3:
            dirA = 2;
            break;
          case 1:
          case 2:
            dirA = 3;
            break;
        }
        byte dirB = direction;
        switch (direction) {
          case 0:
          case 3:
            dirB = 1;
            break;
          case 1:
          case 2:
            dirB = 0;
            break;
        }
        int cx1 = GeoMath.moveDelta((byte) 0, dirA, d);
        int cy1 = GeoMath.moveDelta((byte) 1, dirA, d);
        int collision1 = gamescreen.getFreeDistance(x + cx1, y + cy1, width, height, dirA, d, x, y, navigator.owner.isFlying());
        int cx2 = GeoMath.moveDelta((byte) 0, dirB, d);
        int cy2 = GeoMath.moveDelta((byte) 1, dirB, d);
        int collision2 = gamescreen.getFreeDistance(x + cx2, y + cy2, width, height, dirB, d, x, y, navigator.owner.isFlying());
        // The freer side is taken only if 5*unit is clear along it, and then the widget moves at
        // most unit that way.
        if (collision1 != collision2) {
          if (collision1 > collision2) {
            if (gamescreen.getFreeDistance(x + cx1, y + cy1, width, height, dirA, unit * 5, x, y, navigator.owner.isFlying()) < unit * 5) return;
            shiftPosition(dirA, Math.min(collision1, unit));
          } else {
            if (gamescreen.getFreeDistance(x + cx2, y + cy2, width, height, dirB, unit * 5, x, y, navigator.owner.isFlying()) < unit * 5) return;
            shiftPosition(dirB, Math.min(collision2, unit));
          }
          return;
        }
        if (collision1 == 0) break;
      }
      return;
    } else {
      // No collision test, so the widget moves the full unit.
      shiftPosition(direction, unit);
    }
  }

  /**
   * A true behind draws only layer-2 sprites, before the children, and false draws every other
   * layer after them. Sprites still counting delayTicks are skipped.
   */
  private void paintSprites(Graphics g, int x, int y, boolean behind) {
    int count = sprites.size();
    for (int i=0; i<count; i++) {
      Sprite s = (Sprite)sprites.elementAt(i);
      if (s.delayTicks > 0) continue;
      if (behind != (s.layer == 2)) continue;
      // Layers 0 and 3 are handed to the map overlay, with the last argument false or true, rather
      // than drawn here.
      if (s.layer == 0) {
        MapRenderer.overlay.queueRenderable(s, x, y, false);
      } else if (s.layer == 3) {
        MapRenderer.overlay.queueRenderable(s, x, y, true);
      } else if (s.moving) {
        if (s.frameIndex <= s.stepCount) s.draw(g, x + (s.speed * s.frameIndex * s.axisX), y + (-s.speed * s.frameIndex), s.number, s.color, 0, 0, 0 );
        else if (s.frameIndex - s.stepCount < s.pauseFrames) s.draw(g, x + (s.speed * s.stepCount * s.axisX), y + (-s.speed * s.stepCount), s.number, s.color, 0, 0, 0);
        else {
          int iter = s.frameIndex - s.stepCount - s.pauseFrames;
          s.draw(g, x + (s.speed * s.stepCount * s.axisX), y + (-s.speed * s.stepCount) - iter * s.stepY, s.number, s.color, 0, 0, 0);
        }
      } else {
        // The fifth argument is progress in percent: frame 3 of 12 gives 25.
        s.draw(g, x, y, s.number, s.color, s.riseHeight, s.frameIndex * 100 / s.frameCount, s.frameIndex);
      }
    }
  }

  /**
   * A true bit15 queues icons and text on the map overlay and false draws them straight to g.
   * Labels stack upward from the anchor that labelLayout[0] chooses, and the height they take is
   * stored in contentHeight.
   */
  private void paintLabels(Graphics g, int x, int y, boolean bit15, boolean zoomed) {
    int count = labels.size();
    // When hidden or empty, contentHeight reads 0.
    if (!labelsShown || count == 0) {
      contentHeight = 0;
      return;
    }
    if (boundsDirty) computeBounds();
    int baseY = y;
    switch (labelLayout[0]) {
      // Layout 0 centres x over the content box and places y at its top, and layout 1 uses only
      // the offsets.
      case 0:
        x = x + (contentBounds[2] / 2) + contentBounds[0] + labelLayout[3];
        y = y + contentBounds[1] + labelLayout[4];
        break;
      case 1:
        x += labelLayout[3];
        y += labelLayout[4];
        break;
      case 2:
        x += labelLayout[3];
        y = y + contentBounds[1] + labelLayout[4];
        break;
      case 3:
        x += labelLayout[3];
        y = y + borderOffset + labelLayout[4];
        break;
    }
    for (int i=0; i<count; i++) {
      Object[] arr = (Object[])labels.elementAt(i);
      String text = (String)arr[0];
      int color = ((Integer)arr[1]).intValue();
      FrameSprite fnt = (FrameSprite)arr[2];
      // Each entry packs a backdrop frame in the high 16 bits and a frame in the low 16 bits. It
      // is read only when fnt is set, and must then be non-null.
      int[] prefixedFrms = (int[])arr[3];
      int pfx = x - (DrawHelper.font.measureString(text) / 2);
      int height = DrawHelper.fontHeight;
      if (fnt != null) {
        // With no text the icons are centred on x. Widths 10 and 6 at x=100 start pfx at 100-5-3 =
        // 92, so the icons are drawn at 92 and then 102.
        if (text.length() == 0) {          
          for (int j=0; j<prefixedFrms.length; j++) {
            int w = fnt.getFrameWidth(prefixedFrms[j] & 0xFFFF);
            pfx -= w>>1;
          }
        }
        for (int j=0; j<prefixedFrms.length; j++) {
          int backdrop = prefixedFrms[j] >> 16;
          int frame = prefixedFrms[j] & 0xFFFF;
          if (text.length() == 0) {
            pfx += j == 0 ? 0 : fnt.getFrameWidth(prefixedFrms[j-1] & 0xFFFF);
          } else {
            // With text, each icon steps left by its own width, so the icons run right to left
            // from the text's left edge.
            int w = fnt.getFrameWidth(frame);
            pfx -= w;
          }
          // The line height grows to fit the tallest icon, but only the last icon's height counts.
          height = Math.max(DrawHelper.fontHeight, fnt.getFrameHeight(frame));
          if (bit15) {
            if (backdrop > 0) MapRenderer.overlay.queueEffect(fnt, backdrop, pfx, y - height/2, 6, zoomed);
            MapRenderer.overlay.queueEffect(fnt, frame, pfx, y - height/2, 6, zoomed);
          } else {
            if (backdrop > 0) fnt.paintFrameWithAnchor(g, backdrop, pfx, y-height/2, 0, 6);
            fnt.paintFrameWithAnchor(g, frame, pfx, y-height/2, 0, 6);
          }
        }
        // Resets pfx to the text's left edge so the icon offsets don't move the text.
        pfx = x - (DrawHelper.font.measureString(text) / 2);
      }
      // Only styles 0 (outlined) and 1 (plain, in color) draw text. Any other style draws the
      // icons alone.
      switch (labelLayout[2]) {
        case 0:
          if (bit15) MapRenderer.overlay.queueText(text, pfx, y, color, 0, 36, true, zoomed, drawLayer);
          else DrawHelper.drawOutlinedText(g, text, pfx, y, color, 0, 36);
          break;
        case 1:
          if (bit15) MapRenderer.overlay.queueText(text, pfx, y, color, 0, 36, false, zoomed, drawLayer);
          else {
            g.setColor(color);
            DrawHelper.drawTextAt(g, text, pfx, y, 36);
          }
          break;
      }
      // Moves up by the line height plus the spacing in labelLayout[1], for the next label.
      y -= height + labelLayout[1];
    }
    contentHeight = contentBounds[1] + baseY - y;
  }

  // -------------------------------------------------------------------------------------------
  private void shiftPosition(int direction, int distance) {
    posX += GeoMath.moveDelta((byte) 0, direction, distance);
    posY += GeoMath.moveDelta((byte) 1, direction, distance);
  }

  public void setPosition(int x, int y) {
    posX = x;
    posY = y;
  }

  public void addChild(AnimationPlayer child) {
    // Passing the same instance again does nothing. A different child with the same name is
    // removed and detached first, and the new one is appended at the end of the draw order without
    // re-sorting.
    AnimationPlayer oldChild = (AnimationPlayer)childrenByName.get(child.getName());
    if (oldChild != child) {
      removeChild(child.getName());
      children.addElement(child);
      childrenByName.put(child.getName(), child);
      onLayoutChanged();
      boundsDirty = true;
    }
  }

  protected void queueSprite(Sprite sprite) {
    int count = sprites.size();
    // Duplicates are found through equals against both active and queued sprites, so an equal
    // sprite is never queued twice.
    for (int i=0; i<count; i++) if (sprites.elementAt(i).equals(sprite)) return;
    count = queuedSprites.size();
    for (int i=0; i<count; i++) if (((Object[])queuedSprites.elementAt(i))[0].equals(sprite)) return;
    // The initial delay is AppConfig.effectStartDelay update ticks.
    queuedSprites.addElement(new Object[] {sprite, new Integer(AppConfig.effectStartDelay)});
  }

  public void updateChild(String name, int locomotion, int pose, int variant, Object context, boolean all) {
    updateChildWithEvent(name, locomotion, pose, variant, context, all, null, null);
  }

  public void updateChildWithEvent(String name, int locomotion, int pose, int variant, Object context, boolean all, Object pack, SceneManager q) {
    // An unknown name does nothing.
    AnimationPlayer child = (AnimationPlayer)childrenByName.get(name);
    if (child != null) {
      int currLocomotion = child.getFrame();
      // With all set, every child whose getEntryCount equals the named child's, itself included,
      // receives the same play call and queue.
      if (all) {
        int count = children.size();
        for (int i=0; i<count; i++) {
          AnimationPlayer child2 = (AnimationPlayer)children.elementAt(i);
          if (child2.getEntryCount() != child.getEntryCount()) continue;
          child2.play(locomotion, pose, variant, (FrameListener)context, pack);
          child2.queue = q;
        }
      } else {
        child.play(locomotion, pose, variant, (FrameListener)context, pack);
        child.queue = q;
      }
      // Bounds are marked stale only when the requested locomotion differs from the named child's
      // current frame.
      if (currLocomotion != locomotion) boundsDirty = true;
    }
  }

  public void addLabel(String text, int color, FrameSprite fnt, int[] prefixedFrms) {
    // Stored as {text, Integer color, font, frames}. A null font gives text only.
    labels.addElement(new Object[] {text, new Integer(color), fnt, prefixedFrms});
  }

  // -------------------------------------------------------------------------------------------
  // ResourceListener Methods
  // -------------------------------------------------------------------------------------------
  @Override
  public void onResource(String url, Object value) {
    // Finds the property by its URL. Only the first match is removed, so two properties sharing
    // one URL need two callbacks.
    String name = null;
    boolean found = false;
    for (Enumeration e = properties.keys(); e.hasMoreElements(); ) {
      name = (String)e.nextElement();
      if (((String)properties.get(name)).equals(url)) {
        properties.remove(name);
        found = true;
        break;
      }
    }
    // A URL that no property wants is unsubscribed and ignored.
    if (!found) {
      ResourceCache.removeListener(this, url, false);
      return;
    } else if (value instanceof PackFile) {
      // The name "hat_idle" targets child "hat", slot "idle", while a name without '_' such as
      // "idle" targets the body.
      String[] arr = TextUtil.splitOn(name, '_');
        String child = (arr.length == 1) ? "body" : arr[0];
        String slotName = (arr.length == 1) ? arr[0] : arr[1];
        AnimationPlayer actor = (AnimationPlayer)childrenByName.get(child);
        if (actor != null) {
          // addScene returns any pack it replaced, and that pack's URL is unsubscribed.
          PackFile old = actor.addScene(slotName, (PackFile)value);
          if (old != null) ResourceCache.removeListener(this, old.name, false);
          onLayoutChanged();
          boundsDirty = true;
        } else {
          pendingChildren.addElement(child);
          pendingChildren.addElement(slotName);
          pendingChildren.addElement(value);
        }
    } else {
      // Any other value is taken as a sprite bundle for a new child named by the property; it
      // adopts parked packs only once the bundle is loaded.
      com.tordetix.sprite.Sprite bundle = (com.tordetix.sprite.Sprite)value;
      AnimationPlayer p = new AnimationPlayer(name);
      p.setBundle(bundle);
      // Parked packs are adopted only when the bundle is already loaded, or else they stay parked.
      if (bundle.loaded && pendingChildren != null) {
        for (int i=0; i<pendingChildren.size(); i+=3) {
          if (name.equals(pendingChildren.elementAt(i))) {
            p.addScene((String)pendingChildren.elementAt(i+1), (PackFile)pendingChildren.elementAt(i+2));
            // Three removals at index i drop the whole triple, and i -= 3 makes the loop check the
            // triple that shifted into place.
            pendingChildren.removeElementAt(i); pendingChildren.removeElementAt(i); pendingChildren.removeElementAt(i);
            i -= 3;
          }
        }
      }
      p.setPlaying(true);
      // A child of the same name already present is replaced.
      addChild(p);
      onChildAdded(name);
    }
  }

  public void setProperty(String name, String url) {
    properties.put(name, url);
    ResourceCache.requestResource(this, url);
  }

  protected void onChildAdded(String name) {
  }

  public int[] getHitRect(int[] box, boolean full) {
    // Without full the box is 8 wide, and with full it takes the content width. It is always 4
    // tall and centred on the position: posX 100 and posY 50 give {96, 48, 8, 4}. The result is
    // written into box, which is also returned.
    int w = 8;
    if (full) {
      if (boundsDirty) computeBounds();
      w = contentBounds[2];
    }
    box[0] = posX - w/2;
    box[1] = posY-2;
    box[2] = w;
    box[3] = 4;
    return box;
  }

  public void setStringProperty(String name, String value) {
    // Does the same as setProperty: the value is used as the requested URL.
    properties.put(name, value);
    ResourceCache.requestResource(this, value);
  }

  public void paint(Graphics g, int x, int y) {
    paintAll(g, x, y, false);
  }

  public int[] getBounds(int[] box) {
    if (boundsDirty) computeBounds();
    // Turns the relative content box into world coordinates.
    box[0] = contentBounds[0] + posX;
    box[1] = contentBounds[1] + posY;
    box[2] = contentBounds[2];
    box[3] = contentBounds[3];
    return box;
  }

  public int getX() {
    return posX;
  }

  public void setOffsetX(int offsetX) {
    this.offsetX = offsetX;
  }

  public void paintAll(Graphics g, int x, int y, boolean zoomed) {
    if (!enabled) return;
    if (!zoomed) {
      // When not zoomed, x and y are a camera origin and become screen coordinates. When zoomed
      // they are used unchanged.
      x = posX - x;
      y = posY - y;
    }
    // children are drawn displaced by the current shake step
    int cx, cy;
    int count = animQueue.size();
    if (count > 0) {
      // Only children take the shake displacement, while labels and sprites use the plain
      // position. The step advances once per paint call, so the shake lasts arr[1] paints.
      int[] arr = (int[])animQueue.firstElement();
      cx = x + (GeoMath.cardinalOffset((byte) 0, arr[0], arr[3]) * arr[2]);
      cy = y + (GeoMath.cardinalOffset((byte) 1, arr[0], arr[3]) * arr[2]);
      arr[3]++;
      if (arr[3] >= arr[1]) animQueue.removeElementAt(0);
    } else {
      cx = x;
      cy = y;
    }
    // labelLayout[5] sets the label pass: 2 draws directly before the children, 1 draws directly
    // after them, 0 queues on the overlay unzoomed after them, and any other value queues zoomed.
    // The zoomed argument of paintAll is not passed on.
    if (labelLayout[5] == 2) paintLabels(g, x, y, false, false);
    paintSprites(g, x, y, true);
    count = children.size();
    for (int i=0; i<count; i++) {
      ((AnimationPlayer)children.elementAt(i)).draw(g, cx, cy);
    }
    if (labelLayout[5] == 1) paintLabels(g, x, y, false, false);
    else if (labelLayout[5] == 0) paintLabels(g, x, y, true, false);
    else if (labelLayout[5] != 2) paintLabels(g, x, y, true, true);
    paintSprites(g, x, y, false);
  }

  public void setLabelsShown(boolean labelsShown) {
    this.labelsShown = labelsShown;
  }

  public void setLabelLayout(int[] layout) {
    // Keeps the caller's array, not a copy, so later changes to it take effect. It needs at least
    // 6 entries.
    this.labelLayout = layout;
  }

  public int getY() {
    return posY;
  }

  public AnimationPlayer getChild(String name) {
    return (AnimationPlayer)childrenByName.get(name);
  }

  public void setOffsetY(int offsetY) {
    this.offsetY = offsetY;
  }

  public void setWalking(boolean walking) {
    this.walking = walking;
  }

  public int getLayer() {
    return drawLayer;
  }

  public void setMoveSpeed(int moveSpeed) {
    // The short cast wraps values outside the short range.
    this.moveSpeed = (short)moveSpeed;
  }

  public void removeChild(String name) {
    // Detaches the child from this widget and marks the layout and bounds stale. An unknown name
    // does nothing.
    AnimationPlayer p = (AnimationPlayer)childrenByName.remove(name);
    if (p != null) {
      int count = children.size();
      for (int i=0; i<count; i++) {
        if (children.elementAt(i) == p) {
          children.removeElementAt(i);
          break;
        }
      }
      p.detach(this);
      onLayoutChanged();
      boundsDirty = true;
    }
  }

  // -------------------------------------------------------------------------------------------
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public void activateChild(String name) {
    AnimationPlayer child = (AnimationPlayer)childrenByName.get(name);
    if (child != null) child.setPlaying(true);
  }

  public void setAnimating(boolean anim) {
    this.animating = anim;
  }

  public int[] getPositionData(int initialOffset) {
    // Returns {direction, x, y}, where the position is offset by GeoMath.reverseDelta of the
    // content width (x) or height (y) for the current direction, times initialOffset. An
    // initialOffset of 0 returns the position itself.
    if (boundsDirty) computeBounds();
    int x = posX + (GeoMath.reverseDelta((byte) 0, direction, contentBounds[2]) * initialOffset);
    int y = posY + (GeoMath.reverseDelta((byte) 1, direction, contentBounds[3]) * initialOffset);
    return new int[] { direction, x, y };
  }

  public void setDirection(int direction) {
    // Out-of-range directions become 0.
    this.direction = (byte)((direction < 0 || direction > 3) ? 0 : direction);
  }

  public void deactivateChild(String name) {
    AnimationPlayer child = (AnimationPlayer)childrenByName.get(name);
    if (child != null) child.setPlaying(false);
  }

  public void setAutoPosition(boolean automatic) {
    autoPosition = automatic;
    // Marked dirty so the next bounds read recomputes contentBounds.
    boundsDirty = true;
  }

  public void setState(int state) {
    this.state = (byte)state;
  }

  public boolean hasChild(String name) {
    return childrenByName.containsKey(name);
  }

  public Chunk findSkin(String name) {
    // Returns null when there is no body or the body has no bundle.
    Chunk skin = null;
    AnimationPlayer actor = getBody();
    if (actor != null) {
      com.tordetix.sprite.Sprite bundle = actor.getBundle();
      if (bundle != null) skin = bundle.findChunk(name);
    }
    return skin;
  }

  public void setLayer(int drawLayer) {
    this.drawLayer = drawLayer;
  }

  public String removeProperty(String property) {
    // Uses the same name split as onResource. It returns the URL of the removed pack, or null.
    properties.remove(property);
    String url = null;
    String[] arr = TextUtil.splitOn(property, '_');
    String actorName = (arr.length == 1) ? "body" : arr[0];
    String slotName = (arr.length == 1) ? arr[0] : arr[1];
    AnimationPlayer actor = (AnimationPlayer)childrenByName.get(actorName);
    if (actor != null) {
      PackFile old = actor.removeScene(slotName);
      if (old != null) {
        ResourceCache.removeListener(this, old.name, false);
        url = old.name;
      }
      onLayoutChanged();
      boundsDirty = true;
    } else {
      int count = pendingChildren.size();
      for (int i=0; i<count; i+=3) {
        if (pendingChildren.elementAt(i).equals(actorName) && pendingChildren.elementAt(i+1).equals(slotName)) {
          pendingChildren.removeElementAt(i);
          pendingChildren.removeElementAt(i);
          pendingChildren.removeElementAt(i);
          i -= 3;
          count -= 3;
        }
      }
    }
    return url;
  }

  protected void onLayoutChanged() {
  }

  public void clearChildren() {
    // Each child is detached before the collections are replaced. A caller holding the public
    // children Vector keeps the old contents.
    for (int i=0; i<children.size(); i++) {
      ((AnimationPlayer)children.elementAt(i)).detach(this);
    }
    children = new Vector();
    childrenByName = new Hashtable();
    // Pending URLs leave the map without being unsubscribed, so a later onResource for one finds
    // no match and unsubscribes it there.
    properties.clear();
    if (pendingChildren != null) {
      // PackFiles sit at indices 2, 5, 8 and so on of the triples.
      for (int i=2; i<pendingChildren.size(); i += 3) {
        ResourceCache.removeListener(this, ((PackFile)pendingChildren.elementAt(i)).name, false);
      }
      pendingChildren = new Vector();
    }
  }

  public int getOffsetX() {
    return offsetX;
  }

  public int getOffsetY() {
    return offsetY;
  }

  public byte getDirection() {
    return direction;
  }

  public int getMoveSpeed() {
    return moveSpeed;
  }

  public AnimationPlayer getBody() {
    // Returns null until a child named "body" has been added.
    return (AnimationPlayer)childrenByName.get("body");
  }

  /**
   * Scratch box reused by every step.
   */
  private int[] tmpBounds = new int[4];
  
}
