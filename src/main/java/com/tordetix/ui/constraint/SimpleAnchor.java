package com.tordetix.ui.constraint;

import com.tordetix.ui.ViewNode;

/**
 * a simple wrapper class around Anchor.
 */
public class SimpleAnchor extends Anchor {
    /**
     * Adds nothing to Anchor; it is used where an event needs only a slot and a target.
     */
    public SimpleAnchor(int slot, ViewNode target) { super(slot,target); }
}
