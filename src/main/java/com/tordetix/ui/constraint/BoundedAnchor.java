package com.tordetix.ui.constraint;

import com.tordetix.ui.ViewNode;
import com.tordetix.geom.Point2;

/**
 * a wrapper class for situations where a event occured together with
 * a bounds or coverage area.
 */

public class BoundedAnchor extends Anchor {
    Point2 bounds;
    
    /**
     * x and y go into a new Point2, so each anchor has its own bounds object.
     */
    public BoundedAnchor(int slot, ViewNode target, int x, int y) { 
        super(slot,target);
        bounds = new Point2();
        bounds.x = x; bounds.y = y;
    }
    
    public Point2 getBounds() { return bounds; }
}
