/*
 * Draws one of three decorations around a view, checked in this order: horizontal coloured lines
 * when useLines is set, otherwise a sprite frame built from glyph rows and strips when an icon is
 * set, otherwise nested one-pixel border rings from the dot colour arrays. setIcon and setDots
 * both write offsetX, offsetY, barWidth and barLength, so whichever of them runs last decides
 * those values. paint first computes the view's absolute position into the shared
 * ViewNode.tmpPoint.
 */
package shaft.decor;

import com.tordetix.sprite.FrameSprite;
import com.tordetix.ui.ViewNode;
import com.tordetix.geom.Dimension;
import com.tordetix.render.CellRenderer;
import com.tordetix.util.DrawHelper;
import javax.ui.Graphics;

public class StripeDecor extends CellRenderer {
  FrameSprite icon;
  
  short iconFrameA;
  
  short iconFrameB;
  
  short barWidth;
  
  short barLength;
  
  short offsetX;
  
  short offsetY;
  
  short iconSize;
  
  short iconSizeAlt;
  
  boolean ready;
  
  boolean dotted;
  
  boolean altEnabled;
  
  int[] dotColors;
  
  int[] altDotColors;
  
  int[] lineColors;
  
  int[] lineX;
  
  int[] lineY;
  
  boolean useLines;
  
  @Override
  public void paint(ViewNode view, Graphics g) {
    view.computeAbsolutePosition(ViewNode.tmpPoint);
    Dimension d = view.getSize();
    if (this.useLines) {
      // lineColors, lineX and lineY are parallel arrays. Line i runs from lineX[i] in from the
      // left edge to lineX[i] in from the right edge, at height lineY[i]. Example: lineX of 3 on a
      // 40-wide view draws from x+3 to x+37.
      for (int i = 0; i < this.lineColors.length; i++) {
        g.setColor(this.lineColors[i]);
        g.drawLine(ViewNode.tmpPoint.x + this.lineX[i], ViewNode.tmpPoint.y + this.lineY[i], ViewNode.tmpPoint.x + this.lineX[i] + d.width - 2 * this.lineX[i], ViewNode.tmpPoint.y + this.lineY[i]);
      } 
    } else if (this.icon != null) {
      // The top and bottom rows use iconFrameA with transforms 0 and 3. The bottom row is raised
      // by iconSize, the frame's height, so that it ends at the bottom edge.
      DrawHelper.drawGlyphRow(g, ViewNode.tmpPoint.x + this.offsetX, ViewNode.tmpPoint.y, this.barWidth, this.icon, this.iconFrameA, 0);
      DrawHelper.drawGlyphRow(g, ViewNode.tmpPoint.x + this.offsetX, ViewNode.tmpPoint.y + d.height - this.iconSize, this.barWidth, this.icon, this.iconFrameA, 3);
      int dirA = 0, dirB = 3;
      // When both frames are the same, the side strips use transforms 4 and 7 instead of 0 and 3.
      if (this.iconFrameA == this.iconFrameB) {
        dirA = 4;
        dirB = 7;
      } 
      DrawHelper.drawGlyphStrip(g, ViewNode.tmpPoint.x, ViewNode.tmpPoint.y + this.offsetY, this.barLength, this.icon, this.iconFrameB, dirA);
      // The right strip is shifted left by iconSizeAlt so that it ends at the right edge.
      DrawHelper.drawGlyphStrip(g, ViewNode.tmpPoint.x + d.width - this.iconSizeAlt, ViewNode.tmpPoint.y + this.offsetY, this.barLength, this.icon, this.iconFrameB, dirB);
    } else if (this.dotColors != null || this.altDotColors != null) {
      int[] dc = null;
      if (this.dotColors != null)
        dc = this.dotColors; 
      // Focus switches to altDotColors only while altEnabled is set; setDots turns altEnabled on.
      if (this.altDotColors != null && view.isFocused() && this.altEnabled)
        dc = this.altDotColors; 
      if (dc != null)
        for (int i = 0; i < dc.length; i++) {
          g.setColor(dc[i]);
          // Dotted rings are drawn as tiled boxes in dc[i]; plain rings use fillRect with the
          // colour set just above.
          if (this.dotted) {
            DrawHelper.drawTiledBox(g, dc[i], ViewNode.tmpPoint.x + i * 1 + this.offsetX, ViewNode.tmpPoint.y + i * 1, this.barWidth - i * 2 * 1, 1);
            DrawHelper.drawTiledBox(g, dc[i], ViewNode.tmpPoint.x + i * 1, ViewNode.tmpPoint.y + i * 1 + this.offsetY, 1, this.barLength - i * 2 * 1);
            DrawHelper.drawTiledBox(g, dc[i], ViewNode.tmpPoint.x + i * 1 + this.offsetX, ViewNode.tmpPoint.y + d.height - (i + 1) * 1, this.barWidth - i * 2 * 1, 1);
            DrawHelper.drawTiledBox(g, dc[i], ViewNode.tmpPoint.x + d.width - (i + 1) * 1, ViewNode.tmpPoint.y + i + this.offsetY, 1, this.barLength - i * 2 * 1);
          } else {
            // For ring i, the top and bottom bars are barWidth - 2i long and shifted right by
            // offsetX, and the side bars are barLength - 2i long and shifted down by offsetY.
            // Example: ring 1 with barWidth 20 gives an 18-long top bar starting at x+1+offsetX.
            g.fillRect(ViewNode.tmpPoint.x + i * 1 + this.offsetX, ViewNode.tmpPoint.y + i * 1, this.barWidth - i * 2 * 1, 1);
            g.fillRect(ViewNode.tmpPoint.x + i * 1, ViewNode.tmpPoint.y + i * 1 + this.offsetY, 1, this.barLength - i * 2 * 1);
            g.fillRect(ViewNode.tmpPoint.x + i * 1 + this.offsetX, ViewNode.tmpPoint.y + d.height - (i + 1) * 1, this.barWidth - i * 2 * 1, 1);
            g.fillRect(ViewNode.tmpPoint.x + d.width - (i + 1) * 1, ViewNode.tmpPoint.y + i + this.offsetY, 1, this.barLength - i * 2 * 1);
          } 
        }  
    } 
  }
  
  public void setIcon(FrameSprite sprite, short frameA, short frameB, short offsetX, short offsetY, short barWidth, short barLength) {
    this.icon = sprite;
    this.iconFrameA = frameA;
    this.barWidth = barWidth;
    this.iconFrameB = frameB;
    this.barLength = barLength;
    this.offsetX = offsetX;
    this.offsetY = offsetY;
    // iconSize is the height of frameA and places the bottom row. When the two frames match, the
    // right strip offset is also that height; otherwise it is the width of frameB.
    this.iconSize = (short)sprite.getFrameHeight(frameA);
    if (frameB == frameA) {
      this.iconSizeAlt = (short)sprite.getFrameHeight(frameA);
    } else {
      this.iconSizeAlt = (short)sprite.getFrameWidth(frameB);
    } 
  }
  
  public void setAltEnabled(boolean alte) {
    this.altEnabled = alte;
  }
  
  public void setLines(boolean enabled, int[] linecolors, int[] linesx, int[] linesy) {
    this.useLines = enabled;
    this.lineColors = linecolors;
    this.lineX = linesx;
    this.lineY = linesy;
  }
  
  public void setDots(int[] dotColors, int[] altColors, short offsetX, short offsetY, short barWidth, short barLength, boolean dotted) {
    this.dotColors = dotColors;
    this.altDotColors = altColors;
    this.offsetX = offsetX;
    this.offsetY = offsetY;
    this.barWidth = barWidth;
    this.barLength = barLength;
    this.dotted = dotted;
    // setDots always turns altEnabled back on, so setAltEnabled(false) must be called after it to
    // stop focus from switching colours.
    this.altEnabled = true;
    this.ready = true;
  }
}
