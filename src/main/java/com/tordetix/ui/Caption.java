/*
 * Draws a string with a glyph sprite at the inner bounds' top-left, only when sprite and text are
 * set and attributes[50] is positive. setText sets attribute 5 from the per-character width in
 * attributes[51], then calls setPosition with the node's width and height.
 */
package com.tordetix.ui;

import com.tordetix.cache2.SceneManager;
import com.tordetix.sprite.FrameSprite;
import com.tordetix.util.DrawHelper;

import javax.ui.Graphics;

/**
 * The Caption class encapsulates a block of text rendered using
 * a glyph sprite.
 *
 */

public class Caption extends ViewNode {
	
    protected FrameSprite glyphSprite; 
    String text;
    
    public Caption(SceneManager context, int[] attributes, String name, FrameSprite resources_font) {
        super(context, attributes, name);
        
        this.glyphSprite = resources_font;
        text = null;
        setKind(7);
    }
    
    public void setText(String text) {
    	this.text = text;
    	if(text != null)
    		// width: glyph width per character plus margins and paddings
    		setAttribute(5, this.attributes[51] * text.length() + getMarginLeft() + getMarginRight() + getPaddingLeft() + getPaddingRight());
    	
    	// Runs even for null text, which keeps the previous width.
    	setPosition(getWidth(), getHeight());
    }
  
    @Override
    public void draw(Graphics g) {
    	super.draw(g);

        computeAbsolutePosition(tmpPoint);
        getInnerBounds(scratchRect);
        
        if (glyphSprite != null && text != null && attributes[50] > 0) {
        	
            DrawHelper.drawGlyphString(g, 
            		                   glyphSprite, 
            		                   attributes[50], 
            		                   text, 
            		                   scratchRect.x + tmpPoint.x, 
            		                   scratchRect.y + tmpPoint.y, 
            		                   0,
            		                   0);
        }
    }
    
}
