/*
 * Draws a circle outline sized from the inner height, fills a smaller disc inside it while
 * attributes[65] is non-zero, and draws an optional label over the same rectangle. The constructor
 * clears attributes[65].
 */
package com.tordetix.ui;

import com.tordetix.cache2.SceneManager;
import com.tordetix.util.DrawHelper;

import javax.ui.Graphics;

/**
 * Spinner draws a circle which is filled while its state attribute
 * is set, with an optional label.
 * 
 *  
 */
public class Spinner extends ViewNode 
{
	protected String label;
	
	public Spinner(SceneManager context, int[] attributes, String name, String label) 
	{
		super(context, attributes, name);
		setKind(14);
		this.label = null;
		setAttribute(65, 0);
		setEnabled(true);
		this.label = label;		
	}

	@Override
	public void draw(Graphics g) 
	{
		super.draw(g);
		getInnerBounds(scratchRect);
    	computeAbsolutePosition(tmpPoint);
    	
    	scratchRect.x += tmpPoint.x;
    	scratchRect.y += tmpPoint.y;
    	
    	// Outline diameter is two thirds of the height minus one, inset a sixth: height 30 gives
    	// diameter 19 at inset 5.
    	int dr = scratchRect.height * 2 / 3 - 1;
    	int tx = scratchRect.height / 6;
        g.setColor(attributes[26]);
        g.drawArcOutline(scratchRect.x + tx, scratchRect.y + tx, dr, dr, 0, 360);

        if (attributes[65] != 0) {
            g.setColor(attributes[26]);
            // Half the height, inset a quarter: height 30 gives 15 at inset 7.
            int dr2 = scratchRect.height / 2;
            int tx2 = scratchRect.height / 4;
            g.fillArc(scratchRect.x + tx2, scratchRect.y + tx2, dr2, dr2, 0, 360);
        }
        if(label != null && label.length() > 0)
        {
        	g.setColor(getAttribute(26));
        	DrawHelper.drawTextInRect(g, label, scratchRect, 1, 16);
        	
        }
	}
}
