package com.tordetix.layout;

import com.tordetix.ui.Container;
import com.tordetix.ui.ViewNode;
import com.tordetix.geom.Dimension;

/**

A LayoutElement sizes and places the children of a container
within the container's area.

width and height are the horizontal and vertical spacing a
layout may put between its cells.

*/

abstract public class LayoutElement extends Object {
    
    /**
     * Spacing between cells, 2 by default. GridLayout adds one spacing per gap between columns or
     * rows.
     */
    protected short width   = 2;
    public    short height  = 2; 
    
    public int getWidth() { return width; }
    
    public abstract void 
        layoutContainer (Container container);
    
    public abstract void 
        removeComponent (ViewNode component);
    
    /**
     * The default ignores the view; BorderLayout overrides this to use the location.
     */
    public void addComponent( ViewNode component, int location ) { ; }
    
    public int getHeight() { return height; }
    
    public abstract Dimension 
        getPreferredSize(Container cn);
    
    /**
     * The int is narrowed to short, so values outside the short range wrap.
     */
    public void setWidth(int width) { this.width = (short) width; }
    
    /**
     * Null means there is no layout description; overriding layouts put a type code first.
     */
    public Object[] getLayoutInfo(Container cn) { return null; }
    
    public void setHeight(int height) { this.height = (short) height; }              
}
