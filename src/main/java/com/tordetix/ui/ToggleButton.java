/*
 * Draws a square outline sized from the inner height, filled while attributes[65] is non-zero,
 * with the text drawn over the same rectangle.
 */
package com.tordetix.ui;

import com.tordetix.cache2.SceneManager;
import com.tordetix.util.DrawHelper;

import javax.ui.Graphics;

public class ToggleButton extends ViewNode {
	protected String  text;
	
	public ToggleButton(SceneManager context, int[] attributes, String name, String text) {
		super(context, attributes, name);
		setKind(5);
		// unchecked
		this.attributes[65] = 0;
		setEnabled(true);
		this.text = text;
		updateSize();
	}
	
	/**
	 * Only text width and font height are used, with no margins or paddings.
	 */
	public void updateSize () {
		setSize(DrawHelper.getStringWidth(text), DrawHelper.getFontHeight());
	}
	
	@Override
	public void draw(Graphics g) {
        super.draw(g);

        computeAbsolutePosition(tmpPoint);
        getInnerBounds(scratchRect);
        scratchRect.x += tmpPoint.x;
        scratchRect.y += tmpPoint.y;
        
        g.setColor(attributes[25]);
        // Outline side is height minus 2 at inset 1, fill side height minus 5 at inset 3: height
        // 20 gives 18 and 15.
        g.drawRectOutline(scratchRect.x + 1 , scratchRect.y + 1, scratchRect.height -2, scratchRect.height -2);
        if(attributes[65] != 0) {
        	g.fillRect(scratchRect.x + 3, scratchRect.y + 3, scratchRect.height -5, scratchRect.height -5);
        	
        }
        
        if (text != null && text.length() > 0) {
           DrawHelper.drawTextInRect(g, text, scratchRect, 1, 16);
        }
	}
	

}
