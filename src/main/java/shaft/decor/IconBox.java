/*
 * Draws up to three sprite frames at a view's position: a frame shown only while focused, a main
 * icon that swaps to altIndex while hovered or focused, and a secondary icon taken from a second
 * sprite. The constructor sets the three main indices to -1, and paint skips any of those layers
 * whose index is still negative. setHoverIcon, setIcon and setIconWithAlt all write the same image
 * field, so the last of them called decides the sprite for the first two layers.
 */
package shaft.decor;

import com.tordetix.sprite.FrameSprite;
import com.tordetix.ui.ViewNode;
import com.tordetix.render.CellRenderer;
import javax.ui.Graphics;

public class IconBox extends CellRenderer {
  FrameSprite image;
  
  FrameSprite altImage;
  
  short frame;
  
  short offsetX;
  
  short offsetY;
  
  short indexB;
  
  short frameB;
  
  short offsetXB;
  
  short offsetYB;
  
  short normalIndex;
  
  short altIndex;
  
  short hoverIndex;
  
  boolean enabled;
  
  /**
   * -1 marks a layer as unset; paint tests each index with > -1 before drawing.
   */
  public IconBox() {
    this.normalIndex = -1;
    this.altIndex = -1;
    this.hoverIndex = -1;
    this.enabled = false;
  }
  
  @Override
  public void paint(ViewNode view, Graphics g) {
    view.computeAbsolutePosition(ViewNode.tmpPoint);
    view.getSize();
    // The focus frame is drawn first, at the view origin without offset and with transform 0, so
    // the main icon paints over it.
    if (this.hoverIndex > -1 && this.image != null && 
      view.isFocused())
      this.image.paintFrameTransformed(g, this.hoverIndex, ViewNode.tmpPoint.x, ViewNode.tmpPoint.y, 0); 
    if (this.normalIndex > -1 && this.image != null)
      if ((view.isHovered() || view.isFocused()) && this.altIndex > -1) {
        this.image.paintFrameTransformed(g, this.altIndex, ViewNode.tmpPoint.x + this.offsetX, ViewNode.tmpPoint.y + this.offsetY, this.frame);
      } else {
        this.image.paintFrameTransformed(g, this.normalIndex, ViewNode.tmpPoint.x + this.offsetX, ViewNode.tmpPoint.y + this.offsetY, this.frame);
      }  
    // The secondary layer needs both the enabled flag and a non-negative indexB.
    if (this.enabled && this.indexB > -1)
      this.altImage.paintFrameTransformed(g, this.indexB, ViewNode.tmpPoint.x + this.offsetXB, ViewNode.tmpPoint.y + this.offsetYB, this.frameB); 
  }
  
  public void setHoverIcon(FrameSprite sprite, short indexHover) {
    this.image = sprite;
    this.hoverIndex = indexHover;
  }
  
  public void setIcon(FrameSprite sprite, short index, short frame, short x, short y) {
    this.image = sprite;
    this.normalIndex = index;
    this.frame = frame;
    this.offsetX = x;
    this.offsetY = y;
  }
  
  /**
   * Does the same as setIcon and also stores altIndex.
   */
  public void setIconWithAlt(FrameSprite sprite, short index, short altIndex, short frame, short x, short y) {
    this.image = sprite;
    this.altIndex = altIndex;
    this.normalIndex = index;
    this.frame = frame;
    this.offsetX = x;
    this.offsetY = y;
  }
  
  /**
   * When enabled is false only the flag changes; the earlier secondary values stay stored, but
   * paint ignores them.
   */
  public void setSecondary(FrameSprite alt, boolean enabled, short indexB, short frame, short offsetX, short offsetY) {
    this.enabled = enabled;
    if (this.enabled) {
      this.indexB = indexB;
      this.frameB = frame;
      this.offsetXB = offsetX;
      this.offsetYB = offsetY;
      this.altImage = alt;
    } 
  }
}
