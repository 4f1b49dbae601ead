/*
 * Paints a cell's tiled background image when highlighted and fills its four margin strips in a
 * colour when selected, pressed while focused, or hovered. The node's absolute position is written
 * into ViewNode.tmpPoint first, and every drawing call reads that point. prepare and finish do
 * nothing, and getSize reports -1 for both sides.
 */
package com.tordetix.render;

import com.tordetix.geom.Dimension;
import com.tordetix.ui.ViewNode;
import com.tordetix.util.DrawHelper;

import javax.ui.Graphics;

public class CellDecorator {

	public void prepare(ViewNode node) {
	}
	
	public void paintFrame(Graphics g, ViewNode node) {
		// tmpPoint is reached through the class, so its value holds only until the next
		// computeAbsolutePosition call.
		node.computeAbsolutePosition(ViewNode.tmpPoint);
		int color = 0;
		boolean colored = false;
		Dimension sz = node.getSize();
		int mtop, mleft, mright, mbottom;
		
		mleft = node.getMarginLeft();
		mtop = node.getMarginTop();
		mright = node.getMarginRight();
		mbottom = node.getMarginBottom();

		if (node.isHighlighted()) {
			DrawHelper.drawTiledBox(g, node.getBackgroundImageId(), ViewNode.tmpPoint.x,
					ViewNode.tmpPoint.y, sz.width, sz.height);
		}

		if (node.isSelected()) {
			color = node.getSelectedColor();
			colored = true;
		}

		// Checked after the selected colour, so the pressed or hovered colour wins when both
		// apply.
		if ((node.isPressed() && node.isFocused()) || node.isHovered()) {
			color = node.getPressedColor();
			colored = true;
		}

		if (colored) {
			// fill the four margin strips around the cell in the chosen colour
			g.setColor(color);
			g.fillRect(ViewNode.tmpPoint.x, ViewNode.tmpPoint.y, sz.width, mtop);
			g.fillRect(ViewNode.tmpPoint.x, ViewNode.tmpPoint.y, mleft, sz.height);
			g.fillRect(ViewNode.tmpPoint.x, ViewNode.tmpPoint.y + sz.height - mbottom,
					sz.width, mbottom);
			g.fillRect(ViewNode.tmpPoint.x + sz.width - mright, ViewNode.tmpPoint.y,
					mright, sz.height);
		}
	}
	
	public void finish(ViewNode node) {
		
	}

	public Dimension getSize(ViewNode node) {
		return new Dimension((short) -1, (short) -1);
	}
}
