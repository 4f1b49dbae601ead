/*
 * Renders a list cell made of an icon and a horizontally centered text label. When the owner is
 * focused, hovered or highlighted, it fills a frame, draws sprite top corners and two bar lines,
 * and uses selectedColor for text near the top. Otherwise it draws the icon frame vertically
 * centered and centers the text against the icon's frame height. configure must run before paint,
 * because icon, text and barColors are used without null checks.
 */
package shaft.decor;

import com.tordetix.sprite.FrameSprite;
import com.tordetix.ui.ViewNode;
import com.tordetix.geom.Dimension;
import com.tordetix.render.CellRenderer;
import com.tordetix.util.DrawHelper;

import javax.ui.Graphics;

import shaft.paint.SpriteUtil;

public class LabeledIcon extends CellRenderer {

  FrameSprite icon;
  int frame, tileWidth;
  String text;
  int selectedColor, borderColor;
  int color, frameColor;
  int[] barColors;
  boolean outlined;
  boolean highlighted;

  @Override
  public void paint(ViewNode owner, Graphics g) {
    owner.computeAbsolutePosition(ViewNode.tmpPoint);
    Dimension size = owner.getSize();
    // This centers one font line in the cell: height 30 with font height 12 gives 9.
    final int y = (size.height - DrawHelper.fontHeight) / 2;
    if (owner.isFocused() || owner.isHovered() || highlighted) {
      g.setColor(frameColor);
      // The fill is inset 2 px on the left, right and top, and its height of size.height-2 ends it
      // flush with the bottom edge.
      g.fillRect(ViewNode.tmpPoint.x + 2, ViewNode.tmpPoint.y + 2, size.width - 4, size.height - 2);
      // frame
      SpriteUtil.drawTopCorners(g, ViewNode.tmpPoint.x, ViewNode.tmpPoint.y, size.width, size.height, icon, tileWidth);
      // Two rows are drawn, so barColors needs at least two entries. Each row spans the space
      // between the two corner sprites.
      for (int i = 0; i < 2; ++i) {
        g.setColor(barColors[i]);
        g.fillRect(ViewNode.tmpPoint.x + icon.getFrameWidth(tileWidth), ViewNode.tmpPoint.y + i, size.width - icon.getFrameWidth(tileWidth) * 2, 1);
      }
    } else {
      icon.paintFrameTransformed(g, frame, ViewNode.tmpPoint.x, ViewNode.tmpPoint.y + y, 0);
    }
    owner.getInnerBounds(ViewNode.tmpRect);
    ViewNode.tmpRect.x = ViewNode.tmpPoint.x;
    ViewNode.tmpRect.y = ViewNode.tmpPoint.y;
    // The text is centered across the full cell width: width 100 with text width 40 shifts it 30
    // px right.
    ViewNode.tmpRect.x += (size.width - DrawHelper.font.measureString(text)) / 2;
    int textColor = this.color;
    if (owner.isFocused() || owner.isHovered() || highlighted) {
      textColor = selectedColor;
      ++ViewNode.tmpRect.y;
    } else {
      // This aligns the text with the icon's vertical middle. With y 9, frame height 20 and font
      // height 12, the text moves down 9+4 = 13 px.
      ViewNode.tmpRect.y += y + (icon.getFrameHeight(frame) - DrawHelper.fontHeight) / 2;
    }
    if (outlined) {
      DrawHelper.drawTextInRectPadded(g, text, ViewNode.tmpRect, textColor, borderColor, 0, 0);
    } else {
      g.setColor(textColor);
      DrawHelper.drawTextInRect(g, text, ViewNode.tmpRect, 0, 0);
    }
  }

  public void configure(FrameSprite icon, int iconFrame, int tileWidth, int[] barColors, String text, int selectedColor, int borderColor, int color, int frameColor, boolean outlined) {
    this.icon = icon;
    this.frame = iconFrame;
    this.tileWidth = tileWidth;
    this.text = text;
    this.selectedColor = selectedColor;
    this.borderColor = borderColor;
    this.outlined = outlined;
    this.color = color;
    this.frameColor = frameColor;
    this.barColors = barColors;
  }

  /**
   * Setting this forces the selected look even when the owner is neither focused nor hovered.
   */
  public void setHighlighted(boolean highlighted) {
    this.highlighted = highlighted;
  }

}
