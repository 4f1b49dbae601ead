/*
 * Draws sprite corner decoration around a view, choosing one of three SpriteUtil routines by a
 * mode number. A separate set of alternate sprite, colour, mode and insets is used while the view
 * is hovered and altImage is set. The two setters only store values; paint computes the view's
 * absolute position into the shared ViewNode.tmpPoint and picks the set on each call.
 */
package shaft.decor;

import com.tordetix.sprite.FrameSprite;
import com.tordetix.ui.ViewNode;
import com.tordetix.geom.Dimension;
import com.tordetix.render.CellRenderer;
import javax.ui.Graphics;
import shaft.paint.SpriteUtil;

public class ModeFill extends CellRenderer {
  FrameSprite image;
  
  short mode;
  
  short color;
  
  short insetX;
  
  short insetY;
  
  FrameSprite altImage;
  
  short altMode;
  
  short altColor;
  
  short altInsetX;
  
  short altInsetY;
  
  @Override
  public void paint(ViewNode view, Graphics g) {
    view.computeAbsolutePosition(ViewNode.tmpPoint);
    Dimension d = view.getSize();
    if (view.isHovered() && this.altImage != null) {
      // Mode 0 draws the top corners, mode 1 the bottom corners and mode 2 all corners; any other
      // mode value draws nothing.
      switch (this.altMode) {
        case 0:
          SpriteUtil.drawTopCorners(g, ViewNode.tmpPoint.x + this.altInsetX, ViewNode.tmpPoint.y + this.altInsetY, d.width - 2 * this.altInsetX, d.height - 2 * this.altInsetY, this.altImage, this.altColor);
          break;
        case 1:
          // Mode 1 ignores the insets and uses the whole view area.
          SpriteUtil.drawBottomCorners(g, ViewNode.tmpPoint.x, ViewNode.tmpPoint.y, d.width, d.height, this.altImage, this.altColor);
          break;
        case 2:
          SpriteUtil.drawCorners(g, ViewNode.tmpPoint.x + this.altInsetX, ViewNode.tmpPoint.y + this.altInsetY, d.width - 2 * this.altInsetX, d.height - 2 * this.altInsetY, this.altImage, this.altColor);
          break;
      } 
    } else {
      switch (this.mode) {
        case 0:
          SpriteUtil.drawTopCorners(g, ViewNode.tmpPoint.x + this.insetX, ViewNode.tmpPoint.y + this.insetY, d.width - 2 * this.insetX, d.height - 2 * this.insetY, this.image, this.color);
          break;
        case 1:
          SpriteUtil.drawBottomCorners(g, ViewNode.tmpPoint.x, ViewNode.tmpPoint.y, d.width, d.height, this.image, this.color);
          break;
        case 2:
          // Example: mode 2 with insets 3 and 1 on an 80x24 view draws corners for a 74x22 box at
          // (x+3, y+1).
          SpriteUtil.drawCorners(g, ViewNode.tmpPoint.x + this.insetX, ViewNode.tmpPoint.y + this.insetY, d.width - 2 * this.insetX, d.height - 2 * this.insetY, this.image, this.color);
          break;
      } 
    } 
  }
  
  /**
   * The frame argument becomes the drawing mode, and color is passed as the last argument of the
   * chosen SpriteUtil call.
   */
  public void setImage(FrameSprite image, short color, short frame, short inX, short inY) {
    this.image = image;
    this.color = color;
    this.mode = frame;
    this.insetX = inX;
    this.insetY = inY;
  }
  
  public void setAltImage(FrameSprite altImage, short color, short frame, short inX, short inY) {
    this.altImage = altImage;
    this.altColor = color;
    this.altMode = frame;
    this.altInsetX = inX;
    this.altInsetY = inY;
  }
}
