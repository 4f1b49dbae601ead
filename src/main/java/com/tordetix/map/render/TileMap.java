/*
 * Builds the runtime view of one tile map: tile and half-tile cell sizes, resolved tiles, a byte
 * collision grid and, when not drawing through GL, an off-screen buffer sized to cover the view.
 * The constructor creates the map texture and calls load, which fills these fields in a fixed
 * order: the grid size depends on the map dimensions, and the buffer depends on the tile size.
 * Collision queries convert pixel coordinates to cells and test flag bits in collisionGrid.
 */
package com.tordetix.map.render;

import com.tordetix.engine.core.GameCanvas;
import com.tordetix.sprite.Sprite;
import com.tordetix.tilemap.Stage;
import com.tordetix.tilemap.WeightedTileSet;
import com.tordetix.util.GeoMath;

import javax.ui.GameView;
import javax.ui.Graphics;
import javax.ui.Picture;

public class TileMap
{
  /**
   * Set again by every constructor, so each new map reloads the shared tile sets in load.
   */
  public static boolean initialized = true;
  public static Texture texture;
  public static Sprite[] sharedPalettes = null;
  public int tileWidth;
  public int tileHeight;
  public int mapWidth;
  public int mapHeight;
  public int cellWidth;
  public int cellHeight;
  public int gridCols;
  public int gridRows;
  public com.tordetix.tilemap.TileMap map;
  public int[][] tileGrid = (int[][])null;
  public boolean needsReload = true;
  public Graphics graphics;
  public int tilesAcross;
  public int tilesDown;
  public int bufferWidth;
  public int bufferHeight;
  public byte[][] collisionGrid = (byte[][])null;
  public byte[] collisionData = null;
  public WeightedTileSet[] layers = null;
  public boolean enabled = true;
  public boolean bufferDirty = true;
  public Picture buffer = null;
  
  public TileMap(com.tordetix.tilemap.TileMap map)
  {
    this.map = map;
    texture = GameCanvas.instance2.createMapTexture();
    initialized = true;
    load();
  }
  
  private void loadCollision()
  {
    tileGrid = map.resolveTiles(layers);
  }
  
  public int getHeightPixels()
  {
    // Falls back to the view size when no map is attached.
    return map != null ? map.pixelHeight : MapRenderer.viewHeight;
  }
  
  public int toTileX(int value)
  {
    return value / tileWidth;
  }
  
  public int toTileY(int value)
  {
    return value / tileHeight;
  }
  
  public int toCellX(int value)
  {
    return value / cellWidth;
  }
  
  public int toCellY(int value)
  {
    return value / cellHeight;
  }
  
  public int computeCollision(int x, int y, int width, int height, int mode, int fromX, int fromY, int limit, byte mask)
  {
    if ((MapRenderer.instance == null) || (map == null)) {
      return limit;
    }
    int startCol = toCellX((short)x);
    int row = toCellY((short)y);
    // The end column rounds up when the edge isn't cell-aligned: with cellWidth 16, x 20 and width
    // 30, startCol is 1 and endCol is 50/16 + 1 = 4.
    int endCol = toCellX((short)(x + width)) + ((x + width) % cellWidth == 0 ? 0 : 1);
    int endRow = toCellY((short)(y + height)) + ((y + height) % cellHeight == 0 ? 0 : 1);
    // Indices are clamped to the grid; the end stays inclusive, so gridCols - 1 is the last column
    // read.
    if (startCol < 0) {
      startCol = 0;
    }
    if (endCol >= gridCols) {
      endCol = gridCols - 1;
    }
    if (endRow >= gridRows) {
      endRow = gridRows - 1;
    }
    if (row < 0) {
      row = 0;
    }
    while (row <= endRow)
    {
      int cellTop = row * cellHeight;
      for (int col = startCol; col <= endCol; col++)
      {
        int cellLeft = col * cellWidth;
        int cellW = cellWidth;
        int cellH = cellHeight;
        // Each overlapping blocking cell can lower limit, so the result is the smallest distance
        // found, or limit unchanged if no cell blocks.
        if (GeoMath.intersects(cellLeft, cellTop, cellW, cellH, x, y, width, height)) {
          // cells whose flags match the mask don't limit the distance
          int distance = (collisionGrid[row][col] & mask) == 0 ? GeoMath.distanceToEdge(cellLeft, cellTop, cellW, cellH, fromX, fromY, width, height, mode) : limit;
          limit = Math.min(distance, limit);
        }
      }
      row++;
    }
    return limit;
  }
  
  public void markPassable(int col, int row, int cols, int rows)
  {
    int endCol = col + cols;
    int endRow = row + rows;
    if (col < 0) {
      col = 0;
    }
    if (row < 0) {
      row = 0;
    }
    // Ends are exclusive here; for example, col 3 with cols 2 marks columns 3 and 4.
    endCol = endCol > gridCols ? gridCols : endCol;
    endRow = endRow >= gridRows ? gridRows : endRow;
    for (int c = col; c < endCol; c++) {
      for (int r = row; r < endRow; r++) {
        // Bit 0x2 is the flag that isPassable tests.
        collisionGrid[r][c] = ((byte)(collisionGrid[r][c] | 0x2));
      }
    }
  }
  
  public boolean isPassable(int x, int y, boolean strict)
  {
    int col = toCellX(x);
    int row = toCellY(y);
    // Points outside the grid count as not passable. The grid must have at least one row.
    return (col >= 0) && (col < collisionGrid[0].length) && (row >= 0) && (row < collisionGrid.length) && ((2 & collisionGrid[row][col]) != 0);
  }
  
  public int getWidthPixels()
  {
    return map != null ? map.pixelWidth : MapRenderer.viewWidth;
  }
  
  public void load()
  {
    try
    {
      tileWidth = map.stage.tileWidth;
      tileHeight = map.stage.tileHeight;
      layers = map.stage.getLayers();
      loadCollision();
      needsReload = false;
      if (initialized)
      {
        sharedPalettes = null;
        sharedPalettes = map.stage.getTileSets();
        initialized = false;
      }
      mapWidth = map.tiles[0].length;
      mapHeight = map.tiles.length;
      // the collision grid uses half-tile cells
      cellWidth = (tileWidth >> 1);
      cellHeight = (tileHeight >> 1);
      gridCols = (mapWidth << 1);
      gridRows = (mapHeight << 1);
      // Must follow the grid sizing, since readBlocks is given gridRows and gridCols.
      loadCollisionGrid();
      createBuffer();
    }
    catch (Exception e)
    {
      // Any failure is only printed, which leaves the later fields at their earlier values.
      e.printStackTrace();
    }
  }
  
  public void createBuffer()
  {
    if ((GameView.useGlSurface) || (!enabled)) {
      return;
    }
    // Sized for at least one spare tile beyond the view: a 240-pixel view with 32-pixel tiles
    // gives 7 + 1, plus 1 for the remainder, so 9 tiles and 288 pixels.
    tilesAcross = (MapRenderer.viewWidth / tileWidth + 1);
    tilesDown = (MapRenderer.viewHeight / tileHeight + 1);
    if (MapRenderer.viewWidth % tileWidth != 0) {
      tilesAcross += 1;
    }
    if (MapRenderer.viewHeight % tileHeight != 0) {
      tilesDown += 1;
    }
    bufferWidth = (tilesAcross * tileWidth);
    bufferHeight = (tilesDown * tileHeight);
    buffer = null;
    buffer = Picture.createBlank(bufferWidth, bufferHeight);
    graphics = buffer.createCanvas();
    bufferDirty = true;
  }
  
  public void loadCollisionGrid()
  {
    try
    {
      if (map.stage != null) {
        // The low four bits of levelId pick the entry, so levelId 0x23 reads "3.mc"; without a
        // stage, the previous collisionData is reused.
        int variant = GameCanvas.instance2.getCurrentScreen().levelId & 0xF;
        collisionData = (byte[])(byte[])map.stage.getEntry(variant + ".mc");
      }
      collisionGrid = Stage.readBlocks(collisionData, gridRows, gridCols);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
