/*
 * Holds the results of one GridLayout pass: the grid size and cell grid from measureCells, then
 * the cached preferred sizes, column widths and row heights from computeCellSizes.
 */
package com.tordetix.layout;

import com.tordetix.geom.Dimension;

import java.util.Hashtable;
import java.util.Vector;

class GridState extends Object {
    
    final GridLayout owner;
    
    public short rows;
    public short columns;
    
    public short rowHeights[];
    public short columnWidths[];
    
    Hashtable constraintMap;
    Vector cells;
    
    GridState( GridLayout owner ) {
     
        this.owner = owner;
        
         rows = 0; 
         columns = 0; 
         rowHeights = null; 
         columnWidths  = null;
         constraintMap = null; 
         cells = null;
    }
    
    /**
     * Adds the row heights and column widths without any spacing; needs computeCellSizes to have
     * filled both arrays first.
     */
    public Dimension totalSize() {
        
        Dimension d = new Dimension();
        
        for (int index = 0; index < rowHeights.length; index++) 
            d.height += rowHeights[index];
            
        for (int index = 0; index < columnWidths.length; index++) 
            d.width += columnWidths[index];
            
        return d;
    }
}
