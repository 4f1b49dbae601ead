/*
 * Places at most five children of a container, one per slot: north and south bars span the full
 * inner width at their preferred height, east and west columns fill the height left between those
 * bars at their preferred width, and the center takes what remains. Slots are filled through
 * addComponent by location code and cleared by removeComponent; layoutContainer, getPreferredSize
 * and getLayoutInfo all read the same five fields. Hidden children are skipped when placing and
 * sizing but are still reported by getLayoutInfo. Each gap field adds space only on the inner side
 * of its edge child.
 */
package com.tordetix.layout;

import com.tordetix.ui.Container;
import com.tordetix.ui.ViewNode;
import com.tordetix.geom.Dimension;

/**

lays out up to five children of a container: one along each edge
and one in the center area.

*/

public class BorderLayout extends LayoutElement {
    
    /**
     * Each slot holds one child or null; assigning a slot again replaces its child without
     * touching the other slots.
     */
    private ViewNode center = null;
    private ViewNode east   = null;
    private ViewNode south  = null;
    private ViewNode west   = null;
    private ViewNode north  = null;
    
    /**
     * Space left between an edge child and the area inside it; 0 in the no-argument constructor.
     */
    private int eastGap;
    private int westGap;
    private int southGap;
    private int northGap;  
    
    /**
     * When true the north and south bars keep the full width; when false, layoutContainer narrows
     * them by the side widths and getPreferredSize counts each side width twice. Both constructors
     * set it to true.
     */
    private boolean compact;
    
    public BorderLayout() { 
        this.eastGap      = 0; 
        this.westGap      = 0;
        this.southGap     = 0;
        this.northGap     = 0; 
        this.compact      = true; 
    }
    
    /**
     * Arguments come in north, south, west, east order, unlike the order of the field
     * declarations.
     */
    public BorderLayout(int northGap, int southGap, int westGap, int eastGap) {
        this.compact      = true; 
        this.northGap     = northGap;
        this.southGap     = southGap;
        this.westGap      = westGap;
        this.eastGap      = eastGap;
    }
    
    @Override
    public void layoutContainer( Container cn ) {
        
        // Copied into locals at once, because scratchRect is a shared static buffer.
        // Child bounds are relative to the content area, so its edges are 0 and the inner size.
        cn.getInnerBounds(ViewNode.scratchRect);
        
        // These four track the still-free rectangle: each edge child placed below shrinks it from
        // its own side, and the center gets whatever is left.
        int north  = 0; 
        int west   = 0; 
        int south  = ViewNode.scratchRect.height; 
        int east   = ViewNode.scratchRect.width;
        
        // Order matters: north and south are placed first with the full width, so east and west
        // only get the band between them. Example: inner 200 by 100, north 20 high, south 10 high,
        // gaps 0 and east 30 wide give north (0,0,200,20), south (0,90,200,10), east
        // (170,20,30,70) and center (0,20,170,70).
        if ( this.north != null && this.north.isShown() ) {
            Dimension d = this.north.getPreferredSize();
            this.north.setBounds( west, north, east - west, d.height );
            north += d.height + northGap;
        }
        
        if ( this.south != null && this.south.isShown() ) {
            Dimension d = this.south.getPreferredSize();
            // The bar's top is the current bottom edge minus its height, so its lower edge meets
            // the inner bottom.
            this.south.setBounds( west, south - d.height, east - west, d.height);
            south -= d.height + southGap;
        }
        
        if ( this.east != null && this.east.isShown() ) {
            Dimension d = this.east.getPreferredSize();
            this.east.setBounds( east - d.width, north, d.width, south - north );
            east -= d.width + eastGap;
        }
        
        if ( this.west != null && this.west.isShown() ) {
            Dimension d = this.west.getPreferredSize();
            this.west.setBounds( west, north, d.width, south - north );
            west += d.width + westGap;
        }
        
        if ( this.center != null && this.center.isShown() ) {
            this.center.setBounds( west, north, east - west, south - north );            
        }
        
        // This second pass must follow the first, since it reads the widths the side children were
        // just given; the side children keep the height set above, so no child covers the corners
        // beside the narrowed bars.
        if ( this.compact == false) {
            if ( this.west != null && this.west.isShown() ) {
                if ( this.north != null && this.north.isShown() ) {
                    // The north bar moves right by the west child's width and loses that much
                    // width; the west gap is not included in the shift.
                    this.north.setBounds( this.north.getLeft() + this.west.getWidth(),  
                                          this.north.getTop (),
                                          this.north.getWidth()  - this.west.getWidth(),
                                          this.north.getHeight() );
                }
                if ( this.south != null && this.south.isShown() ) {
                    this.south.setBounds( this.south.getLeft() + this.west.getWidth(),  
                                          this.south.getTop (),
                                          this.south.getWidth()  - this.west.getWidth(),
                                          this.south.getHeight() );
                }
            }
            
            if ( this.east != null && this.east.isShown() ) {
                if ( this.north != null && this.north.isShown() ) {
                    // Only the size changes here, so the bar's right end pulls in by the east
                    // width while its left edge stays where the west step put it.
                    this.north.setSize( this.north.getWidth ()  - this.east.getWidth(), 
                                        this.north.getHeight()  );
                }
                if ( this.south != null && this.south.isShown() ) {
                    this.south.setSize( this.south.getWidth ()  - this.east.getWidth(), 
                                        this.south.getHeight()  );
                }            
            }
            
        }
    }
    
    @Override
    public void removeComponent(ViewNode component) {
        // Checks every slot rather than stopping at the first match, so a child added under
        // several codes is cleared from all of them; a child in no slot changes nothing.
        if (component == this.center) { this.center = null; }
        if (component == this.west)   { this.west   = null; }
        if (component == this.east)   { this.east   = null; }
        if (component == this.north)  { this.north  = null; }
        if (component == this.south)  { this.south  = null; }
    }
    
    // location: 1 top edge, 2 bottom edge, 4 center area, 8 left edge, 16 right edge
    @Override
    public void addComponent( ViewNode component, int location ) {
        // Codes other than 1, 2, 4, 8 and 16 are ignored, and passing null for a valid code
        // empties that slot.
        switch( location ) {
        case 1  : this.north  =  component; break;
        case 2  : this.south  =  component; break;
        case 8  : this.west   =  component; break;
        case 16 : this.east   =  component; break;
        case 4  : this.center =  component; break;
        }
    }
    
    @Override
    public Dimension getPreferredSize(Container cn) {
        
        // Width adds the side widths, their gaps and the center width across one row, and height
        // is the tallest of those three; north and south then add their heights and gaps and widen
        // the result only when wider. Example: east 30 wide with gap 5, center 100 wide and north
        // 150 wide give max(135, 150) = 150.
        int width  = 0;
        int height = 0;
        
        if ( east != null && east.isShown() ) {
            Dimension q = east.getPreferredSize();
            width += q.width + eastGap;
            height = q.height;
            if (compact == false)
                width += q.width;
        }
            
        if ( west != null && west.isShown() ) {
            Dimension q = west.getPreferredSize();
            width  += ( q.width + westGap);
            height =  Math.max( height, q.height );
            if (compact == false)
                width += q.width;
        }
        
        if ( center != null && center.isShown() ) {
            Dimension cdim = center.getPreferredSize();
            width  += cdim.width;
            height =  Math.max( height, cdim.height );
        }
        
        if ( north != null && north.isShown() ) {
            Dimension q = north.getPreferredSize();
            width =  Math.max( width, q.width );
            height += (q.height + northGap);
        }
        
        if ( south != null && south.isShown() ) {
            Dimension q = south.getPreferredSize();
            width =  Math.max( width, q.width );
            height += (q.height + southGap);
        }
        
        int paddingLeft   = cn.getPaddingLeft();
        int paddingRight  = cn.getPaddingRight();
        int paddingTop    = cn.getPaddingTop();
        int paddingBottom = cn.getPaddingBottom();
        
        int marginTop     = cn.getMarginTop();
        int marginBottom  = cn.getMarginBottom();
        
        // The container's padding and margins are added on each side; the sum is cast to short, so
        // totals above 32767 wrap around.
        return new Dimension( (short)(width + paddingLeft + paddingRight  + cn.getMarginLeft() + cn.getMarginRight()),
                              (short)(height + paddingTop  + paddingBottom + marginTop + marginBottom) );
        
    }       
    
    // describes the layout: type 2, child count and the attributes of
    // the east, north, west, south and center children
    @Override
    public Object[] getLayoutInfo( Container cn ) {
        
        // Stays null when every slot is empty.
        Object[] elements = null;
        int count = 0;
        
        if (east == null  && west == null  && south == null && north == null && center == null) {
            // no children, nothing to describe
        }
        else  {
            
            elements = new Object[3]; 
            
            // Element 0 is the type code, element 1 the count filled in at the end, element 2 the
            // five attribute slots.
            elements[0] = new Integer( 2 );
            elements[2] = new Object[5];
            
            for ( int i=0; i< ((Object[])elements[2]).length; i++ )
                ((Object[])elements[2])[i] = null;               
            
            // Presence is tested against null only, not isShown, so hidden children are counted
            // and described too; each empty slot leaves null at its index.
            if ( east != null ) {
                ((Object[])elements[2])[0] = east.attributes;
                // count is still 0 here, so setting it to 1 equals incrementing it.
                count = 1;
            }
            if ( north != null ) {
                ((Object[])elements[2])[1] = north.attributes;
                count++;
            }
            if ( west != null ) {
                ((Object[])elements[2])[2] = west.attributes;
                count++;
            }
            if ( south != null ) {
                ((Object[])elements[2])[3] = south.attributes;
                count++;
            }
            if ( center != null ) {
                ((Object[])elements[2])[4] = center.attributes;
                count++;
            }
            
            elements[1] = new Integer(count);            
        }
        
        return elements;
    }
}
