/*
 * Keeps the focused and the grabbed view; each focus change becomes an event queued on the
 * affected view's context.
 */
package com.tordetix.ui.constraint;

import com.tordetix.ui.ViewNode;

/**
 * FocusManager tracks the focused and the grabbed view and
 * notifies views when they gain or lose focus.
 */

public class FocusManager extends Object {
        
    protected ViewNode focused=null;
    protected ViewNode grabbed=null;
    
    public ViewNode getFocused() { return focused; }

    /**
     * The event is queued only if the target is enabled, active and shown; otherwise it is dropped
     * silently.
     */
    protected void dispatch( SimpleAnchor anchor ) {
        ViewNode vn = anchor.getTarget();
        if ( vn.isEnabled() && vn.isActive() && vn.isShown() ) {
            vn.context.queueEvent( anchor );
        }
    }
       
    // 2560 signals focus lost, 2304 focus gained
    public void setFocused(ViewNode focused) {
        // Null or the already focused view changes nothing, so only clearFocus removes focus; the
        // loss event is sent before the gain event.
        if ( focused != null && focused != this.focused ) {
            if ( this.focused != null )
                dispatch( new SimpleAnchor(2560, this.focused) );
            this.focused = focused;
            dispatch( new SimpleAnchor(2304, focused) );
        }
    }
    
    public void clearFocus() {
        if ( this.focused != null ) {
            dispatch( new SimpleAnchor(2560, this.focused) );
            this.focused=null;
        }
    }
    
    public boolean isFocused(ViewNode focused) { return this.focused == focused; }
    public boolean isGrabbed(ViewNode grabbed) { return this.grabbed == grabbed; }
    
    public void setGrabbed(ViewNode grabbed) {
        // Null releases the grab; a hidden view is refused and the earlier grab remains.
        if ( grabbed == null || grabbed.isShown() )
             this.grabbed = grabbed;
    }
}
