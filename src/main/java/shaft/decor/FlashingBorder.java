/*
 * Paints a flashing border around a view node. Each entry of the active color array draws one
 * 1-pixel ring, and entry i is inset by i pixels. Each paint call advances tick. Whenever tick is
 * a multiple of period, the active array swaps between primary and secondary. configure stores the
 * arrays and period only when it enables the border.
 */
package shaft.decor;

import com.tordetix.ui.ViewNode;
import com.tordetix.geom.Dimension;
import com.tordetix.render.CellRenderer;

import javax.ui.Graphics;

public class FlashingBorder extends CellRenderer {

  boolean enabled;
  boolean alternate;

  int[] primaryColors;
  int[] secondaryColors;

  int[] activeColors;
  int tick;
  /**
   * Starts at zero, so configure must enable the border with a nonzero period before a paint that
   * reaches the modulo.
   */
  short period = 0;

  @Override
  public void paint(ViewNode owner, Graphics g) {
    owner.computeAbsolutePosition(ViewNode.tmpPoint);
    Dimension size = owner.getSize();
    if (enabled && (primaryColors != null || secondaryColors != null)) {
      // With period 10, tick 0 selects primary, tick 10 selects secondary and tick 20 selects
      // primary again.
      if (tick % period == 0) {
        if (!alternate) {
          activeColors = primaryColors;
          alternate = true;
        } else {
          activeColors = secondaryColors;
          alternate = false;
        }
      }
      if (activeColors != null) {
        for (int i = 0; i < activeColors.length; ++i) {
          g.setColor(activeColors[i]);
          // Ring i draws the top, left, bottom and right edges in turn. With width 20 and i 1, the
          // top edge starts 1 px in and is 18 px long.
          g.fillRect(ViewNode.tmpPoint.x + i * 1, ViewNode.tmpPoint.y + i * 1, size.width - i * 2 * 1, 1);
          g.fillRect(ViewNode.tmpPoint.x + i * 1, ViewNode.tmpPoint.y + i * 1, 1, size.height - i * 2 * 1);
          g.fillRect(ViewNode.tmpPoint.x + i * 1, ViewNode.tmpPoint.y + size.height - (i + 1) * 1, size.width - i * 2 * 1, 1);
          g.fillRect(ViewNode.tmpPoint.x + size.width - (i + 1) * 1, ViewNode.tmpPoint.y + i, 1, size.height - i * 2 * 1);
        }
      }
      ++tick;
    }
  }

  public void configure(boolean enabled, int[] primaryColors, int[] secondaryColors, short period) {
    this.enabled = enabled;
    // Disabling keeps the previous arrays and period, so a later enable without new values is not
    // possible through this method.
    if (this.enabled) {
      this.primaryColors = primaryColors;
      this.secondaryColors = secondaryColors;
      this.period = period;
    }
  }

}
