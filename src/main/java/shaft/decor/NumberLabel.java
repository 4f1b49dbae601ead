/*
 * Draws an integer as a string of sprite glyphs at the view's bounds origin, shifted by a fixed
 * offset, using the values stored by setLabel.
 */
package shaft.decor;

import com.tordetix.sprite.FrameSprite;
import com.tordetix.ui.ViewNode;
import com.tordetix.render.CellRenderer;
import com.tordetix.util.DrawHelper;
import javax.ui.Graphics;

public class NumberLabel extends CellRenderer {
  FrameSprite image;
  
  int x;
  
  int offsetX;
  
  int offsetY;
  
  int value;
  
  @Override
  public void paint(ViewNode view, Graphics g) {
    // fillBounds writes into the shared ViewNode.tmpRect, so the offset is added to that scratch
    // rectangle after it has been filled.
    view.fillBounds(ViewNode.tmpRect);
    ViewNode.tmpRect.x += this.offsetX;
    ViewNode.tmpRect.y += this.offsetY;
    // Example: a value of 42 becomes the text "42", drawn from (bounds.x + offsetX, bounds.y +
    // offsetY).
    DrawHelper.drawGlyphString(g, this.image, this.x, String.valueOf(this.value), ViewNode.tmpRect.x, ViewNode.tmpRect.y, 0, 0);
  }
  
  public void setLabel(FrameSprite image, int x, int value, int oX, int oY) {
    this.image = image;
    this.x = x;
    this.offsetX = oX;
    this.offsetY = oY;
    this.value = value;
  }
}
