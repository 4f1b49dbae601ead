/*
 * Draws a stored string at a fixed offset from the view's absolute position, using a highlight
 * colour while the view is focused and optionally a shadow colour. Nothing is drawn until setText
 * has run, because that is the only place visible becomes true.
 */
package shaft.decor;

import com.tordetix.ui.ViewNode;
import com.tordetix.render.CellRenderer;
import com.tordetix.util.DrawHelper;
import javax.ui.Graphics;

public class TextLabel extends CellRenderer {
  String text;
  
  int color;
  
  int shadowColor;
  
  int highlightColor;
  
  int x;
  
  int y;
  
  boolean visible;
  
  boolean shadowed;
  
  @Override
  public void paint(ViewNode view, Graphics g) {
    g.setColor(0);
    view.computeAbsolutePosition(ViewNode.tmpPoint);
    // Only x and y of the shared ViewNode.tmpRect are set here; its width and height are not
    // touched.
    ViewNode.tmpRect.x = ViewNode.tmpPoint.x + this.x;
    ViewNode.tmpRect.y = ViewNode.tmpPoint.y + this.y;
    int c = this.color;
    if (view.isFocused())
      c = this.highlightColor; 
    // Shadowed text is drawn with drawTextInRectPadded using both colours; plain text uses the
    // graphics colour set just before it.
    if (this.visible)
      if (!this.shadowed) {
        g.setColor(c);
        DrawHelper.drawTextInRect(g, this.text, ViewNode.tmpRect, 0, 0);
      } else {
        DrawHelper.drawTextInRectPadded(g, this.text, ViewNode.tmpRect, c, this.shadowColor, 0, 0);
      }  
  }
  
  public void setText(String text, int x, int y, boolean shadowed, int color, int shadowColor, int highlightColor) {
    this.text = text;
    this.color = color;
    this.shadowColor = shadowColor;
    this.highlightColor = highlightColor;
    this.x = x;
    this.y = y;
    this.shadowed = shadowed;
    this.visible = true;
  }
}
