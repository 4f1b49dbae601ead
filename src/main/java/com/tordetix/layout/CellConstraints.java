/*
 * Holds where one child sits in a GridLayout: its origin row and column, how many rows and columns
 * it spans, and a margin on each side that GridLayout adds to the child's preferred size and to
 * its offset inside the cell.
 */
package com.tordetix.layout;

public class CellConstraints extends Object {

    final GridLayout owner;
    
    public short row;
    public short column;
    
    public short rowSpan;
    public short columnSpan;
    
    public short bottomMargin;
    public short topMargin;
    public short leftMargin;
    public short rightMargin;
    
    /**
     * Position and span start at -1 and margins at 0; setCellConstraints builds this form whenever
     * any of its arguments is -1.
     */
    public CellConstraints(GridLayout owner) { 
        this.owner = owner;
        rowSpan    = -1;
        columnSpan = -1;
        row        = -1;
        column     = -1;
        rightMargin  =  0;
        leftMargin   =  0;
        bottomMargin =  0;
        topMargin    =  0;
    }
    
    public CellConstraints( GridLayout owner,
                            short column, short row, short columnSpan, short rowSpan, 
                            short leftMargin, short topMargin, short rightMargin, short bottomMargin ) {
        this.owner = owner;
        this.column = column;
        this.row    = row;
        this.columnSpan = columnSpan;
        this.rowSpan    = rowSpan;
        this.leftMargin    = leftMargin;
        this.topMargin     = topMargin;
        this.rightMargin   = rightMargin;
        this.bottomMargin  = bottomMargin;
    }
}
