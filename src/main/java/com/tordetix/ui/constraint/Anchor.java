/*
 * Pairs an integer slot code with the target view it concerns; subclasses add a position, area or
 * label.
 */
package com.tordetix.ui.constraint;

import com.tordetix.ui.ViewNode;

public class Anchor extends Object {
    protected ViewNode target;
    protected int slot;
    
    protected Anchor(int slot, ViewNode target) { this.slot=slot; this.target=target; }
    
    public int getSlot() { return slot; }
    public ViewNode getTarget() { return target; }
}
