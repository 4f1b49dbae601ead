/*
 * Tiles a sprite over a view's rectangle, shrunk by per-side insets. While the view is hovered and
 * an alternate sprite has been set, the alternate sprite, mode and insets are used instead. Focus
 * alone does not switch to the alternate set.
 */
package shaft.decor;

import com.tordetix.sprite.FrameSprite;
import com.tordetix.ui.ViewNode;
import com.tordetix.geom.Dimension;
import com.tordetix.render.CellRenderer;
import com.tordetix.util.DrawHelper;
import javax.ui.Graphics;

public class ImageBox extends CellRenderer {
  FrameSprite image;
  
  short imageMode;
  
  short insetX;
  
  short insetY;
  
  FrameSprite altImage;
  
  short altImageMode;
  
  short altInsetX;
  
  short altInsetY;
  
  @Override
  public void paint(ViewNode view, Graphics g) {
    // If altImage is null the normal set is used even while the view is hovered.
    if (view.isHovered() && this.altImage != null) {
      view.computeAbsolutePosition(ViewNode.tmpPoint);
      Dimension d = view.getSize();
      DrawHelper.drawTiledArea(g, ViewNode.tmpPoint.x + this.altInsetX, ViewNode.tmpPoint.y + this.altInsetY, d.width - 2 * this.altInsetX, d.height - 2 * this.altInsetY, this.altImage, this.altImageMode, 0);
    } else {
      view.computeAbsolutePosition(ViewNode.tmpPoint);
      Dimension d = view.getSize();
      // Example: a 60x20 view with insets 4 and 2 is tiled as a 52x16 area starting at (x+4, y+2).
      DrawHelper.drawTiledArea(g, ViewNode.tmpPoint.x + this.insetX, ViewNode.tmpPoint.y + this.insetY, d.width - 2 * this.insetX, d.height - 2 * this.insetY, this.image, this.imageMode, 0);
    } 
  }
  
  /**
   * The frame argument is stored as imageMode and passed through to DrawHelper.drawTiledArea after
   * the sprite.
   */
  public void setImage(FrameSprite image, short frame, short inX, short inY) {
    this.image = image;
    this.imageMode = frame;
    this.insetX = inX;
    this.insetY = inY;
  }
  
  public void setAltImage(FrameSprite altImage, short frame, short inX, short inY) {
    this.altImage = altImage;
    this.altImageMode = frame;
    this.altInsetX = inX;
    this.altInsetY = inY;
  }
}
