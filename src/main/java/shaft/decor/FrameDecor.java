/*
 * Paints a flat rectangle inside a view, inset by insetX on the left and right and by insetY on
 * the top and bottom. The fill is either a solid colour or a tiled box in a tint colour. setFrame
 * and setTint only store settings, and paint reads them on every call after writing the view's
 * absolute position into the shared ViewNode.tmpPoint.
 */
package shaft.decor;

import com.tordetix.ui.ViewNode;
import com.tordetix.geom.Dimension;
import com.tordetix.render.CellRenderer;
import com.tordetix.util.DrawHelper;
import javax.ui.Graphics;

public class FrameDecor extends CellRenderer {
  int color;
  int altColor;
  int tint;
  int insetX;
  int insetY;
  boolean useColor;
  boolean useAltColor;
  boolean useTint;
  
  @Override
  public void paint(ViewNode view, Graphics g) {
    // A null view draws nothing.
    if (view != null) {
      view.computeAbsolutePosition(ViewNode.tmpPoint);
      Dimension d = view.getSize();
      // The solid colour takes priority; the tint is drawn only when useColor is false.
      if (this.useColor) {
        int c = this.color;
        // Focus or hover switches to altColor only when useAltColor is set.
        if (this.useAltColor && (view.isFocused() || view.isHovered())) {
          c = this.altColor;
        }
        g.setColor(c);
        // Example: a 100x40 view with insets 2 and 3 gets a 96x34 fill starting at (x+2, y+3).
        g.fillRect(ViewNode.tmpPoint.x + this.insetX, ViewNode.tmpPoint.y + this.insetY, d.width - 2 * this.insetX, d.height - 2 * this.insetY);
      } else if (this.useTint)
        DrawHelper.drawTiledBox(g, this.tint, ViewNode.tmpPoint.x + this.insetX, ViewNode.tmpPoint.y + this.insetY, d.width - 2 * this.insetX, d.height - 2 * this.insetY);
    } 
  }
  
  public void setTint(boolean useTint, int tintColor) {
    this.useTint = useTint;
    this.tint = tintColor;
  }
  
  public void setFrame(boolean useColor, boolean useAltColor, int color, int altColor, int insetX, int insetY) {
    this.useColor = useColor;
    this.useAltColor = useAltColor;
    this.color = color;
    this.altColor = altColor;
    this.insetX = insetX;
    this.insetY = insetY;
  }
}
