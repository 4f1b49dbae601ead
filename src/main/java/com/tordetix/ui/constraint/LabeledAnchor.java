package com.tordetix.ui.constraint;

/**
 * an even simpler wrapper around Anchor that also
 * carries a label.
 */
public class LabeledAnchor extends Anchor {
    protected String label;
    public String getLabel() { return label; }
    
    /**
     * Slot 0 and no target; the label stays null unless a subclass sets it.
     */
    protected LabeledAnchor() { super( 0, null ); }
}
