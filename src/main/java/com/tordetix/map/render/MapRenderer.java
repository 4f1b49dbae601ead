/*
 * Draws a tile map and its sprite layers in one of two modes, chosen by GameView.useGlSurface. On
 * a GL surface the tiles are recorded once into cached GlCanvas blocks and replayed every frame at
 * the current zoom. Otherwise tiles are kept in a wrapping offscreen buffer that is redrawn only
 * where the view scrolls onto new tiles. Animated entries record dirty rectangles in rects, and
 * static entries are then redrawn only inside those rectangles. Static view state (scroll, view
 * size, zoom) is shared by all instances and is set by setZoom and centerView. The same class also
 * builds a depth-sorted draw list and finds paths on the map's collision grid.
 */
package com.tordetix.map.render;

import java.util.Vector;

import com.tordetix.android.opengl.GlCanvas;
import com.tordetix.engine.core.GameCanvas;
import com.tordetix.engine.AppConfig;
import com.tordetix.engine.ObjectRegistry;
import com.tordetix.motion.Sprite;
import com.tordetix.util.GeoMath;
import javax.ui.GameView;
import javax.ui.Graphics;

public abstract class MapRenderer {
  /**
   * Screen size in pixels; scaledWidth and scaledHeight hold the same size divided by zoom and are
   * what the visibility tests compare against.
   */
  public static int viewHeight;

  public static int viewWidth;

  /**
   * Map pixel position of the top-left corner of the visible area, set by centerView and used by
   * every visibility test.
   */
  public static int scrollX;

  public static int scrollY;

  public static int scaledHeight;

  public static int scaledWidth;

  /**
   * The most recently constructed renderer; the constructor overwrites it.
   */
  public static MapRenderer instance;

  /**
   * While true, entries with more than one part are treated as animated: drawSpriteList skips them
   * and drawEntry draws them every frame and marks their area dirty.
   */
  public static boolean animating = true;

  // game map elements
  public TileMap data;

  /**
   * Records of four shorts each: kind (0 for an active object, 100 + layer for a map entry), index
   * within its list, depth key, and x. Capacity is set by allocBuffers.
   */
  protected short[] drawList;

  /**
   * allocBuffers stores the capacity in records here, and buildDrawList later overwrites it with
   * the number of shorts filled up to the end of layer 5.
   */
  protected int drawCount;

  // cached data
  private int cachedStartX;

  /**
   * Together with the start X field above, these hold the tile range last drawn into the wrapping
   * buffer, so drawLayers can tell which columns and rows scrolling has exposed.
   */
  private int cachedStartY;

  private int cachedEndX;

  private int cachedEndY;

  /**
   * Reused bounds array, so the visibility checks do not allocate on every call.
   */
  protected int[] scratchRect = new int[4];

  /**
   * Screen position at which the wrapping buffer is blitted.
   */
  public int offsetX;

  public int offsetY;

  /**
   * Dirty rectangles in view coordinates, added by addRect and read by collectOverlapping; entries
   * are merged and never removed here.
   */
  protected Vector rects = new Vector();

  /**
   * Result vector reused by collectOverlapping; each call clears it, so the caller must finish
   * with it before the next call.
   */
  private Vector hits = new Vector();

  /**
   * Set by updateFromEvent and consumed by flushDirty.
   */
  private boolean dirty = false;

  /**
   * Path cost per grid cell during findPath: 0 means unvisited, -1 means blocked, and any other
   * value is the cost from the source, which starts at 1.
   */
  private short[][] costGrid;

  /**
   * All-zero row that is copied into each costGrid row to reset it before a search.
   */
  private short[] emptyRow;

  /**
   * Circular queue of cells packed as (x << 16) | y; findPath grows it when it fills.
   */
  private int[] queue;

  /**
   * GL mode only: blocks of 10 x 10 tiles indexed [block row][block column], built lazily by
   * drawLayers.
   */
  private GlCanvas[][] tileCache;

  /**
   * Pixel size of one cache block, tileWidth * 10; it is used for both the width and the height of
   * a block.
   */
  private int cacheTileSize;

  public static float zoom = 1F;

  // constants
  private static final byte[][] neighborOffsets = {
      { -1, 0, 2 }, { 1, 0, 2 }, { 0, -1, 2 }, { 0, 1, 2 }, { -1, -1, 3 },
      { 1, -1, 3 }, { -1, 1, 3 }, { 1, 1, 3 }, };

  /**
   * Registers this renderer as instance and wraps the map data; allocBuffers needs data.map, so
   * data must be set first.
   */
  public MapRenderer(com.tordetix.tilemap.TileMap mapData) {
    instance = this;
    data = new TileMap(mapData);
    allocBuffers();
    costGrid = new short[data.gridRows][data.gridCols];
    emptyRow = new short[data.gridCols];
    // Starting queue size is 16 per row plus column; for example, 20 rows and 30 columns give 800
    // slots.
    queue = new int[(data.gridRows + data.gridCols) << 4];
  }
  
  /**
   * Has no effect unless the GL surface is used. For example, a viewWidth of 480 at zoom 1.5 gives
   * scaledWidth ceil(320.0) = 320, and the view is then recentred with the new size.
   */
  public static void setZoom(float newZoom) {
    if (GameView.useGlSurface) {
      zoom = newZoom;
      scaledWidth = (int) Math.ceil((float) viewWidth / zoom);
      scaledHeight = (int) Math.ceil((float) viewHeight / zoom);
      centerView();
    }
  }

  /**
   * Redraws the map tiles in the given inclusive range into the wrapping buffer, then redraws the
   * static sprites of every layer inside the merged areas those tiles cover. Tiles off the map, or
   * all rows when the map needs a reload, are skipped.
   */
  private void updateTileRange(int startX, int startY, int endX, int endY) {
    Vector dirtyRects = new Vector();
    for (int y = startY; y <= endY; y++) {
      if ((y < 0) || (y >= data.mapHeight) || data.needsReload) {
        continue;
      }

      // Buffer position wraps by tile count: with tilesDown 12 and y = 30, the row lands at buffer
      // row 6.
      int tileY = y % data.tilesDown;
      int destY = tileY * data.tileHeight;
      int[] row = data.tileGrid[y];
      for (int x = startX; x <= endX; x++) {
        if ((x < 0) || (x >= data.mapWidth)) {
          continue;
        }

        int tileX = x % data.tilesAcross;
        int destX = tileX * data.tileWidth;
        drawTile(data.graphics, destX, destY, x, row);
        // Each rect holds buffer x, y, w, h in [0..3] and the matching map pixel x, y, w, h in
        // [4..7], so the two rectangles grow together.
        mergeDirtyRect(dirtyRects, destX, destY, x, y);
      }
    }

    for (int i = 0; i < dirtyRects.size(); i++) {
      int[] rect = (int[]) dirtyRects.elementAt(i);
      for (int x = 0; x < AppConfig.layerCount; x++) {
        // The map area [4..7] is used as the clip, and [0] - [4], [1] - [5] shift map coordinates
        // into buffer coordinates.
        drawSpriteList(data.graphics, data.map.layers[x], rect[4], rect[5],
            rect[6], rect[7], rect[0] - rect[4], rect[1] - rect[5]);
      }
    }
  }

  /**
   * Adds one tile to the list of buffer areas that need sprite redraws. A tile already inside an
   * area is ignored. Otherwise the first area whose right edge or bottom edge touches the tile is
   * extended by one tile, and failing that a new one-tile area is added.
   */
  private void mergeDirtyRect(Vector dirtyRects, int destX, int destY, int x,
      int y) {
    // First pass: if the tile overlaps any existing area, there is nothing to add.
    boolean found = false;
    int size = dirtyRects.size();
    for (int i = 0; i < size; i++) {
      int[] dirtyRect = (int[]) dirtyRects.elementAt(i);
      if (GeoMath.intersects(dirtyRect[0], dirtyRect[1], dirtyRect[2],
          dirtyRect[3], destX, destY, data.tileWidth, data.tileHeight)) {
        found = true;
        break;
      }
    }
    if (!found) {
      boolean merged = false;
      for (int i = 0; i < size; i++) {
        int[] dirtyRect = (int[]) dirtyRects.elementAt(i);
        // The right edge touches the tile and the area starts at or above it, so the area is
        // widened. For example, x 0 with width 32 and destX 32 gives width 48 when tileWidth is
        // 16.
        if (dirtyRect[0] + dirtyRect[2] == destX && dirtyRect[1] <= destY) {
          dirtyRect[2] += data.tileWidth;
          dirtyRect[6] += data.tileWidth;
          merged = true;
        } else if (dirtyRect[1] + dirtyRect[3] == destY && dirtyRect[0] <= destX) {
          dirtyRect[3] += data.tileHeight;
          dirtyRect[7] += data.tileHeight;
          merged = true;
        }
        if (merged) {
          break;
        }
      }

      // No area could absorb the tile, so a new one is started with identical buffer and map
      // sizes.
      if (!merged) {
        dirtyRects.addElement(new int[] { destX, destY, data.tileWidth,
            data.tileHeight, x * data.tileWidth, y * data.tileHeight,
            data.tileWidth, data.tileHeight });
      }
    }
  }

  // a cell packs up to three stacked tiles: layer index, tile id and flip bits each
  private void drawTile(Graphics g, int destX, int destY, int x, Object row) {
    // While a reload is pending, nothing is drawn.
    if (!data.needsReload) {
      int value = ((int[]) row)[x];
      // The top 10 bits hold the first tile: id in bits 22-26, flip in 27-28, layer in 29-31. The
      // next tile is read only if this one exists.
      if ((value & 0xFFC00000) == 0) {
        return;
      }

      // Ids are stored 1-based, so frame id - 1 is painted and id 0 is never a valid tile. For
      // example, value (2 << 29) | (5 << 22) paints frame 4 of layer 2 without flipping, then
      // returns at the next check.
      int id = (value >> 22) & 0x1F;
      int flip = (value >> 27) & 0x03;
      data.layers[(value >> 29) & 0x07].paintFrameTransformed(g, id - 1, destX, destY, flip);

      // Second tile in bits 11-21: id in 11-15, flip in 16-17, layer in 18-21. It is painted over
      // the first.
      if ((value & 0x003FF800) == 0) {
        return;
      }

      id = (value >> 11) & 0x1F;
      flip = (value >> 16) & 0x03;
      data.layers[(value >> 18) & 0x0F].paintFrameTransformed(g, id - 1, destX, destY, flip);

      // Third tile in bits 0-10: id in 0-4, flip in 5-6, layer in 7-10. It is painted last, so it
      // is on top.
      if ((value & 0x000007FF) == 0) {
        return;
      }

      id = value & 0x1F;
      flip = (value >> 5) & 0x03;
      data.layers[(value >> 7) & 0x0F].paintFrameTransformed(g, id - 1, destX, destY, flip);
    }
  }

  /**
   * A sprite is [type, map x, map y, frame]. It is drawn relative to destX/destY, and when anim is
   * set, the stored frame is advanced and wrapped at getWidth(type). For example, with a width of
   * 4, frame 3 becomes 0.
   */
  private void drawSprite(Graphics g, int destX, int destY, short[] sprite,
      boolean anim) {
    short type = sprite[0];
    int posX = sprite[1] - destX;
    int posY = sprite[2] - destY;
    short frame = sprite[3];

    TileMap.sharedPalettes[0].drawPart(g, type, frame, posX, posY);

    // The frame is written back into the shared entry, so each animated draw moves it on by one
    // frame.
    if (anim) {
      int next = frame + 1;
      sprite[3] = (short) (next >= TileMap.sharedPalettes[0].getWidth(type) ? 0 : next);
    }
  }

  /**
   * Draws the non-animated short[] entries of one layer that overlap the map rectangle (sx, sy,
   * sw, sh), shifted by (x, y) into target coordinates and clipped to that rectangle in software
   * mode.
   */
  private void drawSpriteList(Graphics g, Vector sampleList, int sx, int sy,
      int sw, int sh, int x, int y) {
    if (!GameView.useGlSurface) {
      g.resetClip(sx + x, sy + y, sw, sh);
    }
    int[] bounds = new int[4];
    for (int i = 0; i < sampleList.size(); i++) {
      // Renderable elements are skipped; only short[] records are drawn here.
      if (sampleList.elementAt(i) instanceof Renderable) {
        continue;
      }
      short[] sprite = (short[]) sampleList.elementAt(i);
      short type = sprite[0];
      // Type -1 marks a group whose parts are stored in map.entries at index sprite[3].
      if (type == -1) {
        // Each part of a group is [type, x, y] and is tested and drawn on its own, always at frame
        // 0.
        short[][] path = (short[][]) data.map.entries.elementAt(sprite[3]);
        for (int j = 0; j < path.length; j++) {
          type = path[j][0];
          // Animated parts are left out while animating because drawEntry draws them every frame
          // instead.
          if (TileMap.sharedPalettes[0].getPartCount(type) > 1 && animating) {
            continue;
          }

          bounds = TileMap.sharedPalettes[0].fillBounds(bounds, type);
          bounds[0] += path[j][1];
          bounds[1] += path[j][2];
          if (GeoMath.intersects(bounds[0], bounds[1], bounds[2], bounds[3], sx,
              sy, sw, sh)) {
            TileMap.sharedPalettes[0].drawPart(g, type, 0, path[j][1] + x, path[j][2]
                + y);
          }
        }
      } else {
        if (TileMap.sharedPalettes[0].getPartCount(type) > 1 && animating) {
          continue;
        }

        bounds = TileMap.sharedPalettes[0].fillBounds(bounds, type);
        bounds[0] += sprite[1];
        bounds[1] += sprite[2];
        if (GeoMath.intersects(bounds[0], bounds[1], bounds[2], bounds[3], sx,
            sy, sw, sh)) {
          TileMap.sharedPalettes[0].drawPart(g, type, 0, sprite[1] + x, sprite[2] + y);
        }
      }
    }
    // Restores the full clip: the buffer size when the buffer is in use, otherwise the view size.
    if (data.enabled) {
      if (!GameView.useGlSurface) {
        g.resetClip(0, 0, data.bufferWidth, data.bufferHeight);
      }
    } else {
      if (!GameView.useGlSurface) {
        g.resetClip(0, 0, viewWidth, viewHeight);
      }
    }
  }

  /**
   * Draws one entry for the current frame. With GL it is simply drawn, advancing its frame. In
   * software mode, animated entries (or all entries when the buffer is off) are drawn and their
   * area is marked dirty. Otherwise, when clip is non-zero, a static entry is redrawn only inside
   * the dirty rectangles it overlaps. The bounds array is overwritten.
   */
  protected final void drawEntry(int clip, int set, short[] anim, int[] bounds,
      Graphics g, int x, int y) {
    if (GameView.useGlSurface) {
      drawSprite(g, x, y, anim, true);
    } else {
      short type = anim[0];
      bounds = TileMap.sharedPalettes[set].fillBounds(bounds, type);
      bounds[0] += anim[1];
      bounds[1] += anim[2];

      // animated entries mark their area dirty; static ones only redraw inside dirty areas
      boolean sampled = animating
          && (TileMap.sharedPalettes[set].getPartCount(type) > 1 || !data.enabled);
      // addRect converts bounds into view coordinates before storing them, so later static entries
      // can find the rectangle.
      if (sampled) {
        addRect(bounds, x, y);
        drawSprite(g, x, y, anim, true);
      } else if (clip != 0) {
        // A null result means no dirty area touches the entry, so the entry is not drawn at all
        // this frame.
        Vector hitRects = collectOverlapping(bounds, x, y);
        if (hitRects != null) {
          int count = hitRects.size() - 1;
          int[] hitRect;
          for (int i = 0; i <= count; i++) {
            hitRect = (int[]) hitRects.elementAt(i);

            // make sure hit rect isn't out of bounds
            if (hitRect[1] + hitRect[3] > MapRenderer.viewHeight) {
              // Only the bottom edge is clamped to viewHeight before the clip is set.
              hitRect[3] = MapRenderer.viewHeight - hitRect[1];
            }
            // The frame is not advanced here, since a static entry may be drawn once per
            // overlapping rectangle.
            g.resetClip(hitRect[0], hitRect[1], hitRect[2], hitRect[3]);
            drawSprite(g, x, y, anim, false);
          }

          // Restores the full view clip after the last piece.
          g.resetClip(0, 0, MapRenderer.viewWidth, MapRenderer.viewHeight);
        }
      }
    }
  }

  /**
   * Draws every part of a group with palette 0, using the same clip mode and shared bounds array.
   */
  protected final void drawEntries(int clip, short[][] path, int[] bounds, Graphics g,
      int x, int y) {
    for (int i = 0; i < path.length; i++) {
      drawEntry(clip, 0, path[i], bounds, g, x, y);
    }
  }

  /**
   * Converts the object's pixel position to cells and calls markPassable on the rectangle
   * described by its data bytes: offset dx, dy and unsigned width, height. It then marks the
   * renderer dirty for flushDirty.
   */
  public void updateFromEvent(Sprite obj) {
    byte[] data = obj.getData();
    // For example, x 100 with cellWidth 16 gives cell 6, and a data[0] of -1 moves the rectangle
    // to start at column 5.
    int x = obj.getX() / this.data.cellWidth;
    int y = obj.getY() / this.data.cellHeight;
    this.data.markPassable(x + data[0], y + data[1], data[2] & 0xFF,
        data[3] & 0xFF);
    dirty = true;
  }

  /**
   * A record of type -1 is a group, visible if any of its parts is visible; any other type is
   * tested with its palette bounds offset by its position against the scrolled, zoom-scaled view.
   */
  protected final boolean isSpriteVisible(short[] sprite) {
    boolean fits;
    if (sprite[0] == -1) {
      short[][] path = (short[][]) data.map.entries.elementAt(sprite[3]);
      fits = isPathVisible(path);
    } else {
      int[] r = TileMap.sharedPalettes[0].getBounds(sprite[0]);
      fits = GeoMath.intersects(r[0] + sprite[1], r[1] + sprite[2], r[2], r[3],
          scrollX, scrollY, scaledWidth, scaledHeight);
    }
    return fits;
  }

  /**
   * Returns true as soon as one part intersects the view; an empty group is never visible.
   */
  protected final boolean isPathVisible(short[][] path) {
    boolean fits = false;
    for (int i = 0; i < path.length; i++) {
      scratchRect = TileMap.sharedPalettes[0].fillBounds(scratchRect, path[i][0]);
      scratchRect[0] += path[i][1];
      scratchRect[1] += path[i][2];
      fits = GeoMath.intersects(scratchRect[0], scratchRect[1], scratchRect[2],
          scratchRect[3], scrollX, scrollY, scaledWidth, scaledHeight);
      if (fits) {
        break;
      }
    }
    return fits;
  }

  // breadth-first search over the collision grid with a circular queue;
  // cells heading towards the target are pushed to the front
  public synchronized short[][] findPath(int srcX, int srcY, int tgtX,
      int tgtY, byte collisionMask) {
    // Returns null when either cell is outside the grid or the source and target are the same
    // cell.
    if ((srcX < 0) || (srcX >= data.gridCols) || (srcY < 0)
        || (srcY >= data.gridRows) || (tgtX < 0) || (tgtX >= data.gridCols)
        || (tgtY < 0) || (tgtY >= data.gridRows)
        || ((srcX == tgtX) && (srcY == tgtY))) {
      return null;
    }
    // A cell is walkable only if its collision value shares a bit with collisionMask, so an
    // unwalkable target fails at once.
    if ((data.collisionGrid[tgtY][tgtX] & collisionMask) == 0) {
      return null;
    }
    // Clears the cost grid before each search; the method is synchronized because costGrid and
    // queue are shared between searches.
    for (int i = 0; i < data.gridRows; i++) {
      System.arraycopy(emptyRow, 0, costGrid[i], 0, data.gridCols);
    }
    int length = queue.length;
    // start is the next cell to read and end the next free slot; the queue is empty when they are
    // equal.
    int start = 0, end = 1;
    // The source gets cost 1 rather than 0, because 0 marks unvisited cells.
    costGrid[srcY][srcX] = 1;
    queue[0] = (srcX << 16) | srcY;
    boolean found = false;
    // The search ends when the target is dequeued or the queue runs empty; in the second case no
    // path exists.
    while (start != end) {
      int x = (queue[start] >> 16) & 0xFFFF;
      int y = queue[start] & 0xFFFF;
      int cost = costGrid[y][x];
      start++;
      if (start >= length) {
        start = 0;
      }
      if ((x == tgtX) && (y == tgtY)) {
        found = true;
        break;
      }
      // Orthogonal steps cost 2 and diagonal steps cost 3, from the third value of each
      // neighborOffsets entry.
      for (int i = 0; i < 8; i++) {
        int nx = x + neighborOffsets[i][0];
        int ny = y + neighborOffsets[i][1];
        int nd = neighborOffsets[i][2];
        if ((nx < 0) || (nx >= data.gridCols) || (ny < 0)
            || (ny >= data.gridRows)) {
          continue;
        }
        int ngc = costGrid[ny][nx];
        // A neighbour is updated if it is unvisited or reachable more cheaply; blocked cells hold
        // -1, so they are never reconsidered.
        if ((ngc == 0) || (ngc > (cost + nd))) {
          if ((ngc == 0) && ((data.collisionGrid[ny][nx] & collisionMask) == 0)) {
            costGrid[ny][nx] = -1;
          } else {
            costGrid[ny][nx] = (short) (nd + cost);
            // Both products are non-negative when the step does not move away from the target on
            // either axis; such cells go to the front of the queue and are processed next.
            if (((ny - y) * (tgtY - y) >= 0) && ((nx - x) * (tgtX - x) >= 0)) {
              start--;
              if (start < 0) {
                start = length - 1;
              }
              queue[start] = (nx << 16) | ny;
            } else {
              queue[end] = (nx << 16) | ny;
              end++;
              if (end >= length) {
                end = 0;
              }
              // The append filled the queue, so it grows by half. Slots [0, end) stay in front,
              // and [start, length) move to the end of the new array. For example, length 800 with
              // start 500 becomes length 1200 with start 900.
              if (end == start) {
                int newlen = (length * 3) / 2;
                int[] newq = new int[newlen];
                System.arraycopy(queue, 0, newq, 0, end);
                int rstart = newq.length - (length - start);
                System.arraycopy(queue, start, newq, rstart, length - start);
                start = rstart;
                queue = newq;
                length = newlen;
              }
            }
          }
        }
      }
    }
    if (!found) {
      return null;
    }
    // The target's cost is at least the number of steps because each step costs 2 or more, so temp
    // is large enough. The walk goes back from the target, each time taking a neighbour whose cost
    // is exactly one step lower.
    short[][] temp = new short[costGrid[tgtY][tgtX]][2];
    short[][] path;
    int index = temp.length - 1;
    int x = tgtX;
    int y = tgtY;
    int cost = costGrid[y][x];
    // The source cell itself is never stored. For example, two orthogonal steps give a target cost
    // of 5, so only temp[4] and temp[3] are filled.
    while ((x != srcX) || (y != srcY)) {
      temp[index][0] = (short) x;
      temp[index][1] = (short) y;
      index--;
      for (int i = 0; i < 8; i++) {
        int nx;
        int ny;
        nx = x + neighborOffsets[i][0];
        ny = y + neighborOffsets[i][1];
        int nd = neighborOffsets[i][2];
        if ((nx >= 0) && (nx < data.gridCols) && (ny >= 0)
            && (ny < data.gridRows) && (costGrid[ny][nx] == (cost - nd))) {
          cost -= nd;
          x = nx;
          y = ny;
          break;
        }
      }
    }
    // The unfilled front of temp is dropped, leaving the path from the first step after the source
    // to the target.
    path = new short[temp.length - (index + 1)][2];
    System.arraycopy(temp, index + 1, path, 0, path.length);
    return simplifyPath(path, collisionMask);
  }

  /**
   * First keeps only the cells where the direction of travel changes, plus the last cell. It then
   * removes intermediate points wherever a straight line between the remaining points passes only
   * walkable cells.
   */
  private short[][] simplifyPath(short[][] path, byte collisionMask) {
    if (path == null) {
      return null;
    }
    Vector subpath;
    int lastX = 0;
    int lastY = 0;
    int xo;
    int yo;
    subpath = new Vector();
    // The first cell is always kept, since adjacent cells never give the starting offset (0, 0).
    for (int i = 0; i < path.length - 1; i++) {
      xo = path[i][0] - path[i + 1][0];
      yo = path[i][1] - path[i + 1][1];
      if ((xo != lastX) || (yo != lastY)) {
        subpath.addElement(path[i]);
      }
      lastX = xo;
      lastY = yo;
    }
    subpath.addElement(path[path.length - 1]);
    // After a removal, j is decremented so the loop tests the new element at i + 2 again; the
    // first blocked line ends the pruning for point i.
    for (int i = 0; i < subpath.size() - 2; i++) {
      for (int j = i + 2; j < subpath.size(); j++) {
        short[] src, tgt;
        src = (short[]) subpath.elementAt(i);
        tgt = (short[]) subpath.elementAt(j);
        if (isPathClear(src[0], src[1], tgt[0], tgt[1], collisionMask)) {
          subpath.removeElementAt(i + 1);
          j--;
        } else {
          break;
        }
      }
    }
    short[][] shortpath = new short[subpath.size()][];
    subpath.copyInto(shortpath);
    return shortpath;
  }

  /**
   * For example, from (0,0) to (4,2): max is 4, and step 2 checks cell (2, round(1.0)) = (2,1).
   * The source cell is checked at step 0.
   */
  private boolean isPathClear(int srcX, int srcY, int tgtX, int tgtY,
      byte collisionMask) {
    int step = 0;
    int max = Math.max(Math.abs(tgtX - srcX), Math.abs(tgtY - srcY));
    int dy = tgtY - srcY;
    int dx = tgtX - srcX;
    // Samples one cell per step along the longer axis, with the other coordinate rounded from the
    // interpolation; the target cell is not checked.
    for (int i = step; i < max; i++) {
      // A max of 0 cannot occur from simplifyPath, because its points are distinct cells.
      int y = srcY + Math.round((float) (i * dy) / max);
      if ((data.collisionGrid[y][srcX + Math.round((float) (i * dx) / max)] & collisionMask) == 0) {
        return false;
      }
    }
    return true;
  }

  /**
   * Turns entry bounds from map coordinates into view coordinates, padded by 8 pixels on each
   * side, and modifies the caller's array. For example, (100,50,20,20) with origin (80,40) becomes
   * (12,2,36,36).
   */
  protected final void addRect(int[] rect, int x, int y) {
    rect[0] -= (x + 8);
    rect[1] -= (y + 8);
    rect[2] += 16;
    rect[3] += 16;

    // The rectangle is merged into the first dirty rectangle it intersects; otherwise a copy is
    // stored, so the caller can keep reusing its array.
    int size = rects.size();
    int[] r;
    for (int i = 0; i < size; i++) {
      r = (int[]) rects.elementAt(i);
      if (GeoMath.intersectsRects(r, rect)) {
        GeoMath.unionRect(r, rect);
        return;
      }
    }
    r = new int[4];
    System.arraycopy(rect, 0, r, 0, 4);
    rects.addElement(r);
  }

  /**
   * Moves the rectangle into view coordinates without padding, modifying the caller's array. It
   * returns the shared hits vector of overlapping dirty rectangles, or null when there are none.
   */
  private Vector collectOverlapping(int[] rect, int x, int y) {
    rect[0] -= x;
    rect[1] -= y;

    int size = rects.size();
    int[] r;
    hits.removeAllElements();
    for (int i = 0; i < size; i++) {
      r = (int[]) rects.elementAt(i);
      if (GeoMath.intersectsRects(rect, r)) {
        hits.addElement(r);
      }
    }

    if (hits.size() == 0) {
      return null;
    }
    return hits;
  }

  /**
   * Does nothing until both an actor and a level exist.
   */
  public static void centerView() {
    if ((GameCanvas.instance2.getActor() == null)
        || (GameCanvas.instance2.getCurrentScreen().getLevel() == null)) {
      return;
    }
    // The actor is centred horizontally; vertically the view is moved up 50 more pixels, so the
    // actor appears 50 pixels below the centre. The results are truncated to 16 bits.
    scrollX = (short) (GameCanvas.instance2.getActor().getX() - (MapRenderer.scaledWidth / 2));
    scrollY = (short) (GameCanvas.instance2.getActor().getY()
        - (MapRenderer.scaledHeight / 2) - 50);
    // Scroll values are clamped to the range [0, level size minus scaled view size].
    if (scrollX < 0) {
      scrollX = 0;
    }
    if (scrollY < 0) {
      scrollY = 0;
    }

    short maxX = (short) (GameCanvas.instance2.getCurrentScreen().getLevel().pixelWidth - MapRenderer.scaledWidth);
    short maxY = (short) (GameCanvas.instance2.getCurrentScreen().getLevel().pixelHeight - MapRenderer.scaledHeight);
    if (scrollX > maxX) {
      scrollX = maxX;
    }
    if (scrollY > maxY) {
      scrollY = maxY;
    }
    // When the level is smaller than the view, the bound is negative and the scroll becomes half
    // of it, which centres the level. For example, a pixelWidth of 300 with scaledWidth 400 gives
    // maxX -100 and scrollX -50.
    if (maxX < 0) {
      scrollX = (short) (maxX / 2);
    }
    if (maxY < 0) {
      scrollY = (short) (maxY / 2);
    }
  }

  /**
   * Fallback when the wrapping buffer is not in use: paints every tile that overlaps the view
   * straight into g, offset by the origin.
   */
  private void drawVisibleTiles(Graphics g, int x, int y) {
    int startX = data.toTileX(x);
    int startY = data.toTileY(y);
    if (startX < 0) {
      startX = 0;
    }
    // The end is exclusive; the + 1 includes the partly visible tile at the right or bottom edge,
    // limited to the map size.
    int endX = Math.min(data.mapWidth, data.toTileX(x + viewWidth) + 1);
    int endY = Math.min(data.mapHeight, data.toTileY(y + viewHeight) + 1);
    if (startY < 0) {
      startY = 0;
    }

    for (int i = startY; i < endY; i++) {
      // skip the entire row if it's off the map
      if ((i < 0) || (i >= data.mapHeight) || data.needsReload) {
        continue;
      }

      // cache the row data
      int[] row = data.tileGrid[i];
      for (int j = startX; j < endX; j++) {
        if ((j < 0) || (j >= data.mapWidth)) {
          continue;
        }
        drawTile(g, j * data.tileWidth - x, i * data.tileHeight - y, j, row);
      }
    }
  }

  /**
   * Only the GL mode owns cache blocks and a texture; this releases each block and unloads the
   * shared texture, but it keeps the tileCache array.
   */
  public void releaseTileCache() {
    if (GameView.useGlSurface) {
      if (tileCache != null) {
        for (int col = 0; col < tileCache.length; col++) {
          for (int row = 0; row < tileCache[col].length; row++) {
            tileCache[col][row].release();
          }
        }
      }
      if (data != null && TileMap.texture != null) {
        TileMap.texture.unload();
      }
    }
  }

  /**
   * Releases the shared texture and rebuilds the draw list for the current view.
   */
  public void onSizeChanged(int width, int height) {
    TileMap.texture.release();
    buildDrawList();
  }

  /**
   * Increasing gap sequence used by sortByDepth.
   */
  public static int[] shellGaps = { 1, 4, 10, 23, 57, 132, 301, 701, 1577,
      3548, 7983, 17961, 40412, 90927, 204585, 460316, 1035711, 2330349, };

  /**
   * Shell sort of n four-short records starting at record offset, in place, ascending by depth key
   * [2] and then by x [3].
   */
  protected final void sortByDepth(short[] depths, int offset, int n) {
    short temp[] = new short[4];
    int i, j, gap, pos;
    // The starting gap index begins at 7 and rises while the gap is at most n / 9. For example, n
    // = 20000 gives 2222, so sorting starts at gap 3548; gaps of n or more simply skip their pass.
    i = 7;
    while ((i < 17) && (MapRenderer.shellGaps[i] <= (n / 9))) {
      i++;
    }
    for (; i >= 0; i--) {
      gap = MapRenderer.shellGaps[i];
      for (j = gap; j < n; j++) {
        System.arraycopy(depths, j + offset << 2, temp, 0, 4);
        // The index (pos + offset) << 2 is the first short of a record, because + binds tighter
        // than <<.
        for (pos = j - gap; (pos >= 0)
            && (depths[(pos + offset << 2) + 2] - temp[2] == 0 ? depths[(pos
                + offset << 2) + 3]
                - temp[3] : depths[(pos + offset << 2) + 2] - temp[2]) > 0; pos -= gap) {
          System.arraycopy(depths, pos + offset << 2, depths, pos + gap
              + offset << 2, 4);
        }
        // The saved record goes into the slot left by the last shifted record.
        System.arraycopy(temp, 0, depths, pos + gap + offset << 2, 4);
      }
    }
  }

  /**
   * Commands drawn over the map by draw on every frame, after the foreground.
   */
  public static DrawCommand overlay = new DrawCommand();

  /**
   * Renders one frame at the given map origin: tile layers, then the subclass foreground, then the
   * overlay.
   */
  public void draw(Graphics g, int originX, int originY) {
    int width = MapRenderer.viewWidth;
    int height = MapRenderer.viewHeight;
    int oox = 0, ooy = 0;
    // When the map is narrower or shorter than the view, the clip shrinks to the map size, and the
    // origin, which is negative after centerView, becomes its offset.
    if (MapRenderer.viewWidth > data.getWidthPixels()) {
      width = data.getWidthPixels();
      oox = -originX;
    }
    if (MapRenderer.viewHeight > data.getHeightPixels()) {
      height = data.getHeightPixels();
      ooy = -originY;
    }
    if (!GameView.useGlSurface) {
      g.resetClip(oox, ooy, width, height);
    }

    // The zoom scale stays in effect for the map and foreground, and is reset to 1 at the end of
    // the method.
    if (GameView.useGlSurface) {
      ((GlCanvas) g).setScale(MapRenderer.zoom);
    }
    if (data.map != null) {
      drawLayers(g, originX, originY);
    }
    drawForeground(g, originX, originY);
    if (!GameView.useGlSurface) {
      g.resetClip(0, 0, MapRenderer.viewWidth, MapRenderer.viewHeight);
    }
    MapRenderer.overlay.renderAll(g, true, false);

    if (GameView.useGlSurface) {
      ((GlCanvas) g).setScale(1F);
    }
  }

  /**
   * Implemented by subclasses; draw calls it after the tile layers with the same origin and, on
   * GL, with the zoom still applied.
   */
  protected abstract void drawForeground(Graphics g, int originX, int originY);

  /**
   * Capacity is the total entries across all layers, plus active objects, plus 100 spare records.
   * buildDrawList writes without checking length, so the capacity must cover every visible entry.
   */
  public void allocBuffers() {
    int i;
    drawCount = 0;
    for (i = 0; i < data.map.layers.length; i++) {
      drawCount += data.map.layers[i].size();
    }
    drawCount += ObjectRegistry.activeList.size() + 100;
    drawList = new short[drawCount << 2];
  }

  /**
   * Draws the tile layers: from cached GL blocks, through the wrapping buffer, or tile by tile.
   */
  protected final void drawLayers(Graphics g, int originX, int originY) {
    if (GameView.useGlSurface) {
      // Built once per renderer: each block records drawTile calls for its 10 x 10 tiles at their
      // map pixel positions.
      if (tileCache == null) {
        cacheTileSize = data.tileWidth * 10;
        tileCache = new GlCanvas[(data.map.pixelHeight + cacheTileSize - 1)
            / cacheTileSize][(data.map.pixelWidth + cacheTileSize - 1)
            / cacheTileSize];
        for (int j = 0; j < tileCache.length; j++) {
          for (int i = 0; i < tileCache[j].length; i++) {
            GlCanvas cache = new GlCanvas();
            for (int y = j * 10; y < (j * 10) + 10 && y < data.mapHeight; y++) {
              int[] row = data.tileGrid[y];
              for (int x = i * 10; x < (i * 10) + 10 && x < data.mapWidth; x++) {
                drawTile(cache, x * data.tileWidth, y * data.tileHeight, x, row);
              }
            }
            tileCache[j][i] = cache;
          }
        }
      }
      GlCanvas glcanvas = (GlCanvas) g;
      glcanvas.translate(-originX, -originY);
      // Only blocks that overlap the view are replayed. For example, with 160-pixel blocks, origin
      // 300 and scaledWidth 320, startX is 1 and endX is 779 / 160 = 4, so blocks 1 to 3 are
      // drawn.
      int startX = originX / cacheTileSize;
      int startY = originY / cacheTileSize;
      int endX = (scaledWidth + originX + cacheTileSize - 1) / cacheTileSize;
      int endY = (scaledHeight + originY + cacheTileSize - 1) / cacheTileSize;
      if (startX < 0) {
        startX = 0;
      }
      if (startY < 0) {
        startY = 0;
      }
      if (endX > tileCache[0].length) {
        endX = tileCache[0].length;
      }
      if (endY > tileCache.length) {
        endY = tileCache.length;
      }
      for (int j = startY; j < endY; j++) {
        for (int i = startX; i < endX; i++) {
          ((GlCanvas) g).addShapes(tileCache[j][i]);
        }
      }
      glcanvas.translate(originX, originY);
    } else {
      if (data.enabled && data.buffer != null) {
        // The buffered range is one buffer of tiles, tilesAcross by tilesDown, starting at the
        // origin's tile.
        int startX = originX / data.tileWidth;
        int endX = startX + data.tilesAcross - 1;
        int startY = originY / data.tileHeight;
        int endY = startY + data.tilesDown - 1;

        // A dirty buffer is cleared and fully redrawn, and the cached range is reset to match.
        if (data.bufferDirty) {
          data.bufferDirty = false;
          data.graphics.setColor(0x00000000);
          data.graphics.resetClip(0, 0, data.bufferWidth, data.bufferHeight);
          data.graphics.fillRect(0, 0, data.bufferWidth, data.bufferHeight);
          updateTileRange(startX, startY, endX, endY);
          cachedStartX = startX;
          cachedEndX = endX;
          cachedStartY = startY;
          cachedEndY = endY;
        }

        // redraw newly exposed columns/rows in the wrapping buffer
        if (cachedStartX != startX) {
          // Scrolling left redraws from startX to the column before the old start; scrolling right
          // redraws from after the old end to endX. When the jump exceeds the buffer, the range is
          // clamped to the new visible range.
          int tx1, tx2;
          if (startX < cachedStartX) {
            tx2 = cachedStartX - 1;
            if (tx2 > endX) {
              tx2 = endX;
              tx1 = startX;
            } else {
              tx1 = startX;
            }
          } else {
            // For example, cached columns 10-25 and new columns 12-27 give tx1 = 26 and tx2 = 27.
            tx1 = cachedEndX + 1;
            if (tx1 < startX) {
              tx1 = startX;
              tx2 = endX;
            } else {
              tx2 = endX;
            }
          }

          // New columns are drawn over the old row range. Rows are handled next using the updated
          // column range, so corner tiles are covered.
          updateTileRange(tx1, cachedStartY, tx2, cachedEndY);
          cachedStartX = startX;
          cachedEndX = endX;
        }

        if (cachedStartY != startY) {
          int ty1, ty2;
          if (startY < cachedStartY) {
            ty2 = cachedStartY - 1;
            if (ty2 > endY) {
              ty2 = endY;
              ty1 = startY;
            } else {
              ty1 = startY;
            }
          } else {
            ty1 = cachedEndY + 1;
            if (ty1 < startY) {
              ty1 = startY;
              ty2 = endY;
            } else {
              ty2 = endY;
            }
          }

          updateTileRange(cachedStartX, ty1, cachedEndX, ty2);
          cachedStartY = startY;
          cachedEndY = endY;
        }

        // The view edges are taken modulo the buffer size; x2 <= x1 means the view wraps
        // horizontally, so the buffer is blitted in pieces.
        int x1 = originX % data.bufferWidth;
        int x2 = (viewWidth + originX) % data.bufferWidth;
        int y1 = originY % data.bufferHeight;
        int y2 = (viewHeight + originY) % data.bufferHeight;

        // The caller's clip is saved because clip() narrows it, and it must be restored before
        // each piece.
        int px = g.getClipX();
        int py = g.getClipY();
        int pw = g.getClipWidth();
        int ph = g.getClipHeight();

        if (x2 > x1) {
          if (y2 > y1) {
            g.drawImage(data.buffer, -x1 + offsetX, -y1 + offsetY, 0);
          } else {
            // Vertical wrap only: the bottom of the buffer fills the top of the view, and the top
            // of the buffer fills the rest.
            g.clip(offsetX, offsetY, viewWidth, data.bufferHeight - y1);
            g.drawImage(data.buffer, -x1 + offsetX, -y1 + offsetY, 0);
            g.resetClip(px, py, pw, ph);
            g.clip(offsetX, data.bufferHeight - y1 + offsetY, viewWidth, y2);
            g.drawImage(data.buffer, -x1 + offsetX, data.bufferHeight - y1
                + offsetY, 0);
          }
        } else {
          if (y2 > y1) {
            // For example, with bufferWidth 256, originX 200 and viewWidth 240, x1 is 200 and x2
            // is 184, so the pieces are 56 and 184 pixels wide.
            g.clip(offsetX, offsetY, data.bufferWidth - x1, viewHeight);
            g.drawImage(data.buffer, -x1 + offsetX, -y1 + offsetY, 0);
            g.resetClip(px, py, pw, ph);
            g.clip(data.bufferWidth - x1 + offsetX, offsetY, x2, viewHeight);
            g.drawImage(data.buffer, data.bufferWidth - x1 + offsetX,
                -y1 + offsetY, 0);
          } else {
            // Wraps on both axes: four pieces, one for each quadrant of the buffer.
            g.clip(offsetX, offsetY, data.bufferWidth - x1, data.bufferHeight
                - y1);
            g.drawImage(data.buffer, -x1 + offsetX, -y1 + offsetY, 0);
            g.resetClip(px, py, pw, ph);
            g.clip(data.bufferWidth - x1 + offsetX, offsetY, x2,
                data.bufferHeight - y1);
            g.drawImage(data.buffer, data.bufferWidth - x1 + offsetX, -y1
                + offsetY, 0);
            g.resetClip(px, py, pw, ph);
            g.clip(offsetX, data.bufferHeight - y1 + offsetY, data.bufferWidth
                - x1, y2);
            g.drawImage(data.buffer, -x1 + offsetX, data.bufferHeight - y1
                + offsetY, 0);
            g.resetClip(px, py, pw, ph);
            g.clip(data.bufferWidth - x1 + offsetX, data.bufferHeight - y1
                + offsetY, x2, y2);
            g.drawImage(data.buffer, data.bufferWidth - x1 + offsetX,
                data.bufferHeight - y1 + offsetY, 0);
          }
        }
        // Restores the caller's clip after the last piece.
        g.resetClip(px, py, pw, ph);
      } else {
        // No buffer is available, so the visible tiles are painted directly.
        drawVisibleTiles(g, originX, originY);
      }
    }
  }

  /**
   * Fills drawList with the visible entries. Each depth key is y + (layer - 2) * map pixel height,
   * so lower layers sort earlier. Only active objects together with layer 2, and layer 5 on its
   * own, are sorted.
   */
  protected void buildDrawList() {
    int index = 0;
    // For example, with a limit of 800, a layer 0 entry at y 100 gets key 100 - 1600 = -1500.
    int limit = data.map.pixelHeight;
    int i;
    int layerCount = data.map.layers.length;
    int l;
    // build drawList
    for (int layer = 0; layer < 2; layer++) {
      // Layers 0 and 1 are appended in list order without sorting.
      l = data.map.layers[layer].size();
      for (i = 0; i < l; i++) {
        // get the next entry
        short[] s = (short[]) data.map.layers[layer].elementAt(i);

        if (isSpriteVisible(s)) {
          short x = s[1];
          short y = s[2];
          drawList[index++] = (short) (layer + 100);
          drawList[index++] = (short) i;
          drawList[index++] = (short) (y + (layer - 2) * limit);
          drawList[index++] = x;
        }
      }
    }

    l = ObjectRegistry.activeList.size();
    // Records from here on, active objects and layer 2, are sorted together.
    int first = index;
    for (i = 0; i < l; i++) {
      Renderable r = (Renderable) ObjectRegistry.activeList.elementAt(i);
      scratchRect = r.getBounds(scratchRect);
      if (GeoMath.intersects(scratchRect[0], scratchRect[1], scratchRect[2],
          scratchRect[3], scrollX, scrollY, scaledWidth, scaledHeight)) {
        drawList[index++] = 0;
        drawList[index++] = (short) i;
        // An object's key uses its own layer, so objects on layer 2 interleave with layer 2
        // entries by y.
        drawList[index++] = (short) (r.getY() + (r.getLayer() - 2)
            * limit);
        drawList[index++] = (short) r.getX();
      }
    }

    // layer 2, sorted together with the active objects
    l = data.map.layers[2].size();
    for (i = 0; i < l; i++) {
      // get the next entry
      short[] s = (short[]) data.map.layers[2].elementAt(i);

      if (isSpriteVisible(s)) {
        short x = s[1];
        short y = s[2];
        drawList[index++] = (short) 102;
        drawList[index++] = (short) i;
        // A layer 2 key is y itself, since the offset (3 - 3) is 0.
        drawList[index++] = (short) (y + (3 - 3) * limit);
        drawList[index++] = x;
      }
    }

    // drawCount counts shorts, so shifting right by 2 turns it into records for the sort.
    drawCount = index;
    sortByDepth(drawList, first >> 2, (index - first) >> 2);

    // layers 3 and 4
    for (int layer = 3; layer < 5; layer++) {
      // Layers 3 and 4 follow unsorted.
      l = data.map.layers[layer].size();
      for (i = 0; i < l; i++) {
        // get the next entry
        short[] s = (short[]) data.map.layers[layer].elementAt(i);

        if (isSpriteVisible(s)) {
          short x = s[1];
          short y = s[2];
          drawList[index++] = (short) (layer + 100);
          drawList[index++] = (short) i;
          drawList[index++] = (short) (y + (layer - 2) * limit);
          drawList[index++] = x;
        }
      }
    }

    // layer 5, sorted on its own
    int topStart = index;
    // Layer 5 entries are sorted only among themselves, with key offset 3 * limit.
    l = data.map.layers[5].size();
    for (i = 0; i < l; i++) {
      // get the next entry
      short[] s = (short[]) data.map.layers[5].elementAt(i);

      if (isSpriteVisible(s)) {
        short x = s[1];
        short y = s[2];
        drawList[index++] = (short) (105);
        drawList[index++] = (short) i;
        drawList[index++] = (short) (y + (6 - 3) * limit);
        drawList[index++] = x;
      }
    }

    // drawCount ends after layer 5.
    drawCount = index;
    sortByDepth(drawList, topStart >> 2, (index - topStart) >> 2);

    int altptr = 6;
    // A seventh layer, if present, is written after drawCount and is not sorted.
    if (layerCount > 6) {
      // layer 6, appended after drawCount
      l = data.map.layers[altptr].size();
      for (i = 0; i < l; i++) {
        // get the next entry
        short[] s = (short[]) data.map.layers[altptr].elementAt(i);

        if (isSpriteVisible(s)) {
          short x = s[1];
          short y = s[2];

          drawList[index++] = (short) (altptr + 100);
          drawList[index++] = (short) i;
          drawList[index++] = (short) (y + (altptr - 2) * limit);
          drawList[index++] = x;
        }
      }
    }
  }

  /**
   * When an event has marked the map dirty, reloads the collision grid and then replays each
   * active object that carries data through updateFromEvent.
   */
  public void flushDirty() {
    if (dirty) {
      dirty = false;
      data.loadCollisionGrid();
      for (int i = 0; i < ObjectRegistry.activeList.size(); i++) {
        Sprite obj = (Sprite) ObjectRegistry.activeList.elementAt(i);
        if (obj.getData() != null) {
          updateFromEvent(obj);
        }
      }
    }
  }
}
