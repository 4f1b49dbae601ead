/*
 * Paints a configurable panel cell in layers: border rings, a tiled selection fill, a solid
 * background, a primary sprite, a secondary corner sprite, and then any attached child
 * decorations. The primary sprite is drawn as a vertical strip, a horizontal row, or single
 * frames. paint hands off to drawContent, which computes the view's absolute position into the
 * shared ViewNode.tmpPoint once and passes it to the border, fill and background helpers in that
 * order. Each border ring is one pixel wide, so the ring count (borderColors.length) also serves
 * as the inset for the fill, the background and most sprite placements. The setters only store
 * state; nothing is drawn until paint.
 */
package shaft.decor;

import com.tordetix.sprite.FrameSprite;
import com.tordetix.ui.ViewNode;
import com.tordetix.geom.Dimension;
import com.tordetix.geom.Point2;
import com.tordetix.render.CellRenderer;
import com.tordetix.util.DrawHelper;
import javax.ui.Graphics;
import shaft.paint.SpriteUtil;

public class Panel extends CellRenderer {
  /**
   * Sprite frame drawn when no per-sprite id list has been set.
   */
  int frameIndex;
  
  int offsetX;
  
  int offsetY;
  
  /**
   * -1 means no fixed size; in row mode fixedWidth replaces the computed row width.
   */
  short fixedWidth;
  
  short fixedHeight;
  
  /**
   * Turns on drawBackground; it is set by setBordered.
   */
  boolean hasBackground;
  
  /**
   * Strip mode draws the primary sprite as a vertical strip spanning the inner height, and it is
   * checked before hasSingleSprite.
   */
  boolean hasSpriteList;
  
  /**
   * Row mode draws the primary sprite as a horizontal row and is used only when hasSpriteList is
   * false.
   */
  boolean hasSingleSprite;
  
  /**
   * When set, focus or hover replaces the background colour with the width field.
   */
  boolean useOverlay;
  
  boolean inverted;
  
  boolean selected;
  
  /**
   * Lets the overlay decoration paint even when the view is neither focused nor hovered.
   */
  boolean forceDraw;
  
  /**
   * Child decorations are painted after the panel's own layers; any left null is skipped.
   */
  public ModeFill fillDecor;
  
  public ImageBox imageDecor;
  
  public StripeDecor stripeDecor;
  
  public IconBox iconDecor;
  
  public FlashingBorder overlayDecor;
  
  public FrameDecor frameDecor;
  
  public LabeledIcon extraDecor;
  
  public TextLabel labelDecor;
  
  public NumberLabel numberDecor;
  
  FrameSprite primaryImage;
  
  FrameSprite secondaryImage;
  
  /**
   * One colour per one-pixel border ring, outermost first; the array length is the inset used by
   * the inner layers.
   */
  int[] borderColors;
  
  int[] altBorderColors;
  
  /**
   * Parallel arrays: spriteIds[k] is drawn at offset (spriteX[k], spriteY[k]), so spriteX and
   * spriteY must be at least as long as spriteIds. In bordered row mode, spriteAltColors[k] gives
   * the width of row k.
   */
  int[] spriteIds;
  
  int[] spriteX;
  
  int[] spriteY;
  
  int[] spriteAltColors;
  
  int[] extraOffsets;
  
  int[] tags;
  
  int[] extraFrameColors;
  
  int[] frameColors;
  
  /**
   * Colour used by both the solid background and the tiled selection fill.
   */
  int backgroundColor;
  
  /**
   * Background colour used in place of backgroundColor under focus or hover when useOverlay is
   * set.
   */
  int width;
  
  int secondaryIndex;
  
  int insetX;
  
  int insetY;
  
  public Panel() {
    this.fixedWidth = -1;
    this.fixedHeight = -1;
    this.forceDraw = false;
  }
  
  /**
   * Draws the layers back to front in a fixed order, so each later layer covers the earlier ones.
   */
  private void drawContent(ViewNode view, Graphics g) {
    int i = 0;
    view.computeAbsolutePosition(ViewNode.tmpPoint);
    Dimension size = view.getSize();
    int mx = view.getMarginLeft();
    int my = view.getMarginTop();
    // Borders are drawn first, and the fill and background are inset by the ring count so they
    // leave the rings visible.
    drawBorders(view, g, ViewNode.tmpPoint, size);
    drawFill(view, g, ViewNode.tmpPoint, size);
    drawBackground(view, g, ViewNode.tmpPoint, size);
    // The primary sprite is drawn in strip mode first if set, else row mode, else as single
    // frames; within each mode, a sprite id list takes priority over the single frameIndex.
    if (this.primaryImage != null)
      if (this.hasSpriteList) {
        if (this.borderColors != null) {
          if (this.spriteIds != null) {
            // Example: with 2 border rings on a view 30 high, each strip starts 2 pixels in plus
            // its own offset and spans 30 - 4 = 26 pixels.
            for (i = 0; i < this.spriteIds.length; i++)
              DrawHelper.drawGlyphStrip(g, ViewNode.tmpPoint.x + this.borderColors.length * 1 + this.spriteX[i], ViewNode.tmpPoint.y + this.borderColors.length * 1 + this.spriteY[i], size.height - 2 * this.borderColors.length * 1, this.primaryImage, this.spriteIds[i], 0); 
          } else {
            DrawHelper.drawGlyphStrip(g, ViewNode.tmpPoint.x + this.borderColors.length * 1 + this.offsetX, ViewNode.tmpPoint.y + this.borderColors.length * 1 + this.offsetY, size.height - 2 * this.borderColors.length * 1, this.primaryImage, this.frameIndex, 0);
          } 
        } else if (this.spriteIds != null) {
          for (int j = 0; j < this.spriteIds.length; j++)
            DrawHelper.drawGlyphStrip(g, ViewNode.tmpPoint.x + this.spriteX[j], ViewNode.tmpPoint.y + this.spriteY[j], size.height, this.primaryImage, this.spriteIds[j], 0); 
        } else {
          DrawHelper.drawGlyphStrip(g, ViewNode.tmpPoint.x + this.offsetX, ViewNode.tmpPoint.y + this.offsetY, size.height, this.primaryImage, this.frameIndex, 0);
        } 
      } else if (this.hasSingleSprite) {
        int w = 0;
        if (this.borderColors != null) {
          if (this.spriteIds != null) {
            for (int j = 0; j < this.spriteIds.length; j++) {
              // Without spriteAltColors each row spans the inner width; with it,
              // spriteAltColors[j] sets the width of that row.
              if (this.spriteAltColors == null) {
                DrawHelper.drawGlyphRow(g, ViewNode.tmpPoint.x + this.borderColors.length * 1 + this.spriteX[j], ViewNode.tmpPoint.y + this.borderColors.length * 1 + this.spriteY[j], size.width - 2 * this.borderColors.length * 1, this.primaryImage, this.spriteIds[j], 0);
                continue;
              } 
              DrawHelper.drawGlyphRow(g, ViewNode.tmpPoint.x + this.borderColors.length * 1 + this.spriteX[j], ViewNode.tmpPoint.y + this.borderColors.length * 1 + this.spriteY[j], this.spriteAltColors[j], this.primaryImage, this.spriteIds[j], 0);
            } 
          } else {
            // Example: a 50-wide view with 1 ring gives w = 48, unless fixedWidth has been set.
            if (this.fixedWidth == -1) {
              w = size.width - 2 * this.borderColors.length * 1;
            } else {
              w = this.fixedWidth;
            } 
            DrawHelper.drawGlyphRow(g, ViewNode.tmpPoint.x + this.borderColors.length * 1 + this.offsetX, ViewNode.tmpPoint.y + this.borderColors.length * 1 + this.offsetY, w, this.primaryImage, this.frameIndex, 0);
          } 
        } else if (this.spriteIds != null) {
          for (int j = 0; j < this.spriteIds.length; j++)
            DrawHelper.drawGlyphRow(g, ViewNode.tmpPoint.x + this.spriteX[j], ViewNode.tmpPoint.y + this.spriteY[j], size.width, this.primaryImage, this.spriteIds[j], 0); 
        } else {
          // Without borders a 1-pixel margin is still kept on each side: the width shrinks by 2
          // and the origin shifts by 1.
          if (this.fixedWidth == -1) {
            w = size.width - 2;
          } else {
            w = this.fixedWidth;
          } 
          DrawHelper.drawGlyphRow(g, ViewNode.tmpPoint.x + 1 + this.offsetX, ViewNode.tmpPoint.y + 1 + this.offsetY, w, this.primaryImage, this.frameIndex, 0);
        } 
      } else if (this.borderColors != null) {
        if (this.spriteIds != null) {
          for (i = 0; i < this.spriteIds.length; i++)
            this.primaryImage.paintFrame(g, this.spriteIds[i], ViewNode.tmpPoint.x + this.spriteX[i], ViewNode.tmpPoint.y + this.spriteY[i]); 
        } else {
          this.primaryImage.paintFrame(g, this.frameIndex, ViewNode.tmpPoint.x + this.offsetX, ViewNode.tmpPoint.y + this.offsetY);
        } 
      } else if (this.spriteIds != null) {
        for (i = 0; i < this.spriteIds.length; i++)
          this.primaryImage.paintFrame(g, this.spriteIds[i], ViewNode.tmpPoint.x + this.spriteX[i], ViewNode.tmpPoint.y + this.spriteY[i]); 
      } else if (this.borderColors != null) {
        this.primaryImage.paintFrame(g, this.frameIndex, ViewNode.tmpPoint.x + this.borderColors.length * 1 + this.offsetX, ViewNode.tmpPoint.y + this.borderColors.length * 1 + this.offsetY);
      } else {
        this.primaryImage.paintFrame(g, this.frameIndex, ViewNode.tmpPoint.x + this.offsetX, ViewNode.tmpPoint.y + this.offsetY);
      }  
    // If inverted is set only the top corners are drawn; otherwise all corners are drawn, both
    // within the panel insets.
    if (this.secondaryImage != null) {
      if (this.inverted) {
        SpriteUtil.drawTopCorners(g, ViewNode.tmpPoint.x + this.insetX, ViewNode.tmpPoint.y + this.insetY, size.width - 2 * this.insetX, size.height - 2 * this.insetY, this.secondaryImage, this.secondaryIndex);
      } else {
        SpriteUtil.drawCorners(g, ViewNode.tmpPoint.x + this.insetX, ViewNode.tmpPoint.y + this.insetY, size.width - 2 * this.insetX, size.height - 2 * this.insetY, this.secondaryImage, this.secondaryIndex);
      } 
    } 
    // Child decorations paint in this fixed order, so later ones cover earlier ones.
    if (this.frameDecor != null)
      this.frameDecor.paint(view, g); 
    if (this.iconDecor != null)
      this.iconDecor.paint(view, g); 
    if (this.stripeDecor != null)
      this.stripeDecor.paint(view, g); 
    if (this.fillDecor != null)
      this.fillDecor.paint(view, g); 
    if (this.imageDecor != null)
      this.imageDecor.paint(view, g); 
    // The overlay decoration is the only child gated on focus, hover or forceDraw.
    if (this.overlayDecor != null && (view.isFocused() || view.isHovered() || this.forceDraw))
      this.overlayDecor.paint(view, g); 
    if (this.extraDecor != null)
      this.extraDecor.paint(view, g); 
    if (this.labelDecor != null)
      this.labelDecor.paint(view, g); 
    if (this.numberDecor != null)
      this.numberDecor.paint(view, g); 
  }
  
  /**
   * Draws one one-pixel rectangle outline per colour, with ring i inset by i pixels, so the array
   * length equals the border thickness.
   */
  private void drawBorders(ViewNode view, Graphics g, Point2 position, Dimension size) {
    if (this.borderColors != null || this.altBorderColors != null) {
      int i = 0;
      int[] dc = null;
      if (this.borderColors != null)
        dc = this.borderColors; 
      // The alternate colours replace the normal ones under focus or hover, even when borderColors
      // is null.
      if (this.altBorderColors != null && (view.isFocused() || view.isHovered()))
        dc = this.altBorderColors; 
      if (dc != null)
        for (i = 0; i < dc.length; i++) {
          g.setColor(dc[i]);
          // These calls draw the top, left, bottom and right edges of ring i. Example: ring 1 on a
          // 20x10 view draws an 18-wide top edge at y+1 and an 8-high left edge at x+1.
          g.fillRect(position.x + i * 1, position.y + i * 1, size.width - 2 * i * 1, 1);
          g.fillRect(position.x + i * 1, position.y + i * 1, 1, size.height - 2 * i * 1);
          g.fillRect(position.x + i * 1, position.y + size.height - (i + 1) * 1, size.width - 2 * i * 1, 1);
          g.fillRect(position.x + size.width - (i + 1) * 1, position.y + i, 1, size.height - 2 * i * 1);
        }  
    } 
  }
  
  /**
   * When hasBackground is set, fills the area inside the rings with a solid colour; under focus or
   * hover with useOverlay, the width field is used as that colour.
   */
  private void drawBackground(ViewNode view, Graphics g, Point2 position, Dimension size) {
    if (view != null && this.hasBackground) {
      int i = this.backgroundColor;
      if (this.useOverlay && (view.isFocused() || view.isHovered()))
        i = this.width; 
      if (this.borderColors == null) {
        g.setColor(i);
        g.fillRect(position.x, position.y, size.width, size.height);
      } else {
        g.setColor(i);
        g.fillRect(position.x + this.borderColors.length * 1, position.y + this.borderColors.length * 1, size.width - 2 * this.borderColors.length * 1, size.height - 2 * this.borderColors.length * 1);
      } 
    } 
  }
  
  /**
   * When selected is set, tiles backgroundColor over the area inside the border rings using
   * DrawHelper.drawTiledBox.
   */
  public void drawFill(ViewNode view, Graphics g, Point2 position, Dimension size) {
    if (view != null && this.selected) {
      int i = this.backgroundColor;
      if (this.borderColors == null) {
        DrawHelper.drawTiledBox(g, i, position.x, position.y, size.width, size.height);
      } else {
        DrawHelper.drawTiledBox(g, i, position.x + this.borderColors.length * 1, position.y + this.borderColors.length * 1, size.width - 2 * this.borderColors.length * 1, size.height - 2 * this.borderColors.length * 1);
      } 
    } 
  }
  
  @Override
  public void paint(ViewNode view, Graphics g) {
    drawContent(view, g);
  }
  
  public void setPlaceholder(boolean restful) {}
  
  public void setModes(boolean sprite, boolean image) {
    this.hasSpriteList = sprite;
    this.hasSingleSprite = image;
  }
  
  public void setImage(FrameSprite fs, int i) {
    this.primaryImage = fs;
    this.frameIndex = i;
  }
  
  /**
   * Stores the arrays by reference, so later changes by the caller appear on the next paint. It
   * also replaces primaryImage, so this method and setImage overwrite each other's sprite.
   */
  public void setSprites(FrameSprite image, int[] ids, int[] xPosition, int[] yPosition, int[] altColors, int[] offsets) {
    this.spriteIds = ids;
    this.spriteX = xPosition;
    this.spriteY = yPosition;
    this.spriteAltColors = altColors;
    this.extraOffsets = offsets;
    this.primaryImage = image;
  }
  
  public void setBackgroundColor(int color) {
    this.backgroundColor = color;
  }
  
  public void setOffset(int x, int y) {
    this.offsetX = x;
    this.offsetY = y;
  }
  
  /**
   * Copies the colours, so the caller may change its array afterwards; a null argument leaves the
   * previous rings in place.
   */
  public void setBorderColors(int[] pColors) {
    if (pColors != null) {
      this.borderColors = new int[pColors.length];
      int i;
      for (i = 0; i < pColors.length; i++)
        this.borderColors[i] = pColors[i]; 
    } 
  }
  
  /**
   * Nothing changes unless both arrays are non-null. The second array is copied only when it has
   * exactly 2 entries; otherwise extraFrameColors stays all zeros at the new length.
   */
  public void setExtraColors(int[] prim, int[] second) {
    if (prim != null && second != null) {
      this.frameColors = new int[prim.length];
      this.extraFrameColors = new int[second.length];
      if (this.extraFrameColors.length == 2) {
        this.extraFrameColors[0] = second[0];
        this.extraFrameColors[1] = second[1];
      } 
      for (int i = 0; i < prim.length; i++)
        this.frameColors[i] = prim[i]; 
    } 
  }
  
  public void setFixedSize(short width, short height) {
    this.fixedWidth = width;
    this.fixedHeight = height;
  }
  
  /**
   * Turns on the solid background, not the border rings.
   */
  public void setBordered(boolean bordered) {
    this.hasBackground = bordered;
  }
  
  public void setSecondaryImage(FrameSprite sprite, int i) {
    this.secondaryImage = sprite;
    this.secondaryIndex = i;
  }
  
  /**
   * The value becomes the background colour used under focus or hover when setOverlay is on.
   */
  public void setWidth(int w) {
    this.width = w;
  }
  
  public void setInsets(int x, int y) {
    this.insetX = x;
    this.insetY = y;
  }
  
  public void setTags(int[] tags) {
    this.tags = tags;
  }
  
  public void setInverted(boolean inverted) {
    this.inverted = inverted;
  }
  
  /**
   * Writes the same field as setBackgroundColor, so the fill and the background always share one
   * colour.
   */
  public void setFillColor(int fillColor) {
    this.backgroundColor = fillColor;
  }
  
  /**
   * Stored by reference, unlike setBorderColors, which copies its array.
   */
  public void setAltBorderColors(int[] alternate) {
    this.altBorderColors = alternate;
  }
  
  public void setOverlay(boolean overlay) {
    this.useOverlay = overlay;
  }
  
  public void setSelected(boolean sel) {
    this.selected = sel;
  }
  
  public void setForceDraw(boolean draw) {
    this.forceDraw = draw;
  }
}
