package com.tordetix.ui.constraint;

import com.tordetix.ui.ViewNode;

/**
 * a wrapper class for situations where a inherently positional event occurred.
 */
public class PositionedAnchor extends Anchor {
    /**
     * Carries the x and y where the event happened, along with the slot and target.
     */
    public PositionedAnchor(int slot, ViewNode target, int x, int y) {
        super( slot, target );
        this.x=x; this.y=y;
    }
    
    public int getX() { return x; }
    
    public int getY() { return y; }
    
    protected int x, y;
}
