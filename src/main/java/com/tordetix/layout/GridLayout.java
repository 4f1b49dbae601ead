/*
 * Arranges a container's children on a grid in steps that run on a fresh GridState each time:
 * measureCells decides the row and column counts and fills a grid of cells, each cell a Vector of
 * the children covering it; computeCellSizes turns preferred sizes and margins into one width per
 * column and one height per row; layoutContainer then places each child from its origin cell,
 * while getPreferredSize sums the sizes instead. Children with constraints keep their cell and
 * span; the rest fill free cells row by row, left to right. The inherited width and height act as
 * spacing between columns and rows.
 */
package com.tordetix.layout;

import com.tordetix.ui.Container;
import com.tordetix.ui.ViewNode;
import com.tordetix.geom.Dimension;
import com.tordetix.util.GeoMath;

import java.util.Hashtable;
import java.util.Vector;

/**
 * lays out the children of a container in a grid of rows and columns;
 * children may be given an explicit cell, span and margins.
 */

public class GridLayout extends LayoutElement {
    
    /**
     * Zero means measureCells derives the count from the number of children.
     */
    private int  columns = 0;
    private int     rows = 0;
    
    /**
     * Maps each child to its CellConstraints; it outlives any single layout pass, so constraints
     * set once apply to every later call.
     */
    private Hashtable constraints = new Hashtable();
    
    public GridLayout() { rows=columns=0; }
    
    public GridLayout(int columns, int rows) {
        this.columns = columns;
        this.rows = rows;
    }
    
    private void measureCells(GridState gs, Container cn) {
   
        int cwn = cn.getChildCount();
         
        // With no children, gs.cells holds only empty cells; getLayoutInfo checks the child count before
        // walking it.
        if ( cwn == 0 ) {
            // The grid keeps the configured size, possibly 0 by 0, filled with empty cells.
            gs.rows = (short)rows;
            gs.columns = (short)columns;
            Vector emptyCells = new Vector();
            ensureVectorSize(emptyCells, rows);
            for (int id = 0; id < rows; id++)
                ensureVectorSize((Vector)emptyCells.elementAt(id), columns);
            gs.cells = emptyCells;
            return;
        }
        
        // Local copies, so the configured zeros still mean "derive it" on the next call.
        int r = rows; int c = columns;
        
        // if table size isn't explicitly specified then choose a square
        // table, adding rows if that can not fit all the nodes.
               
        if ( r == 0 && c == 0 ) {
            // When neither count is set, c comes from GeoMath.isqrt of the child count, and r
            // grows from c until r times c holds every child; with c = 2 and 5 children, r becomes
            // 3.
            c = (int)GeoMath.isqrt((long)cwn);
            if ( ( c * c ) < cwn ) {
                r = c;
                while ( (r * c) < cwn ) r++;
            }
            else
                r = c;
        }
        else if (r == 0) {    
            // Ceiling division: 7 children in 3 columns need 3 rows. A set row count derives the
            // columns the same way below.
            r = (cwn % c == 0) ? cwn / c : cwn / c + 1; 
        }
        else if (c == 0) {
            c = (cwn % r == 0) ? cwn / r : cwn / r + 1;
        }
        
        // now we have the row and column counts lets start positioning things
        // first things first: get the nodes with explicit positions positioned
        
        Vector cells = new Vector(4);
        
        for ( int i=0;i<cwn;i++ ) {
            
            ViewNode vn = cn.getChild(i);
            CellConstraints cs = getConstraints(vn); 
           
            if (cs != null) {              
                int rowLimit = cs.row + cs.rowSpan;
                int colLimit = cs.column + cs.columnSpan;
                
                // A constrained child is added to every cell in its span, so a cell may hold
                // several children and the grid may grow past r rows or c columns.
                ensureVectorSize(cells, rowLimit);
                
                for (int row = cs.row; row < rowLimit; row++) {
                    Vector cols = (Vector)cells.elementAt(row);
                    ensureVectorSize(cols,colLimit);
                    
                    for (int col = cs.column; col < colLimit;  col++) {
                        Vector arr = (Vector)cols.elementAt(col);
                        arr.addElement(vn);
                    }
                }
            }
        }           
        
        // now that the nodes with explicit positions have been distributed
        // we loop through the cells again to position the remaining nodes
        
        int o_row = 0;
        // The cursor is kept across children, so each unconstrained child resumes the scan after
        // the last one placed instead of from the top-left.
        int o_col = 0;
              
        for ( int i=0; i<cwn; i++ ) {
            
            ViewNode vn = cn.getChild(i);
            
            if ( getConstraints(vn) == null ) {
                
                boolean found = false;
                while (!found) {
                    // Rows are added as needed, so unconstrained children that find no free cell
                    // within r rows push the grid past r.
                    ensureVectorSize(cells, o_row + 1);
                    Vector n_row = (Vector)cells.elementAt(o_row);
                    ensureVectorSize(n_row, c);
                    for (; o_col < c; o_col++) {
                        Vector cell = (Vector)n_row.elementAt(o_col);
                        // Only cells still empty after the constrained pass and earlier placements
                        // are taken.
                        if (cell.size() == 0) {
                            cell.addElement(vn);
                            // break skips the loop's own increment, so the cursor is moved past
                            // the filled cell here.
                            o_col++;
                            found = true;
                            break;
                        }
                    }
                    // Wrapping to the next row also happens after a placement in the last column.
                    if (o_col == c) {
                        o_col = 0;
                        o_row++;
                    }
                }
            }
        }
        
        // Pads the grid to at least r by c so later loops can index every cell without a missing
        // Vector.
        if (cells.size() < r) 
            ensureVectorSize(cells, r);
        for (int id = 0; id < r; id++) {
            Vector row = (Vector)cells.elementAt(id);
            if (row.size() < c) 
                ensureVectorSize(row, c);
        }
        
        gs.rows = (short)r;
        gs.columns = (short)c;
        gs.cells = cells;
        
    }
    
    /**
     * Appends new empty Vectors until the vector has i elements; it never shrinks it, and null or
     * an already large vector is left alone. The same call builds both the list of rows and the
     * cells of a row.
     */
    private void ensureVectorSize(Vector vector, int i) {
    
        if (vector == null || vector.size() >= i) return;
        
        int j = vector.size();
        vector.ensureCapacity(i);
        for (; j < i; j++)
            vector.addElement(new Vector());
    }
    
    /**
     * Returns null for a child that has no stored constraints.
     */
    private CellConstraints getConstraints(ViewNode component) {
        return (CellConstraints)constraints.get(component);
    }
    
    private void computeCellSizes(GridState gs, Container cn) {
        
        int cwn = cn.getChildCount();
        
        // Despite its name this maps each child to its preferred Dimension, computed once per pass
        // and later read and resized by layoutContainer.
        Hashtable constraintMap = new Hashtable();
        
        for (int i = 0; i < cwn; i++) {
            ViewNode vn = cn.getChild(i);
            constraintMap.put(vn, vn.getPreferredSize());
        }
        
        short[] columnWidths = null;
        short[] rowHeights = null;
        
        rowHeights = new short[gs.rows];
        columnWidths = new short[gs.columns];
        
        int currentRowHeight;
        int currentColumnWidth;
        int herizontalGap = 0;
        int verticalGap = 0;
        
        // Each column takes the widest share and each row the tallest share of any child covering
        // it.
        for (int row = 0; row < gs.rows; row++) {
            for (int col = 0; col < gs.columns; col++) {
                
                Vector c = 
                    (Vector)((Vector)gs.cells.elementAt(row)).elementAt(col);
                
                int v = c.size();
                
                for (int i = 0; i < v; i++) {
                    ViewNode component = (ViewNode)c.elementAt(i);
                    
                    Dimension q = (Dimension)constraintMap.get(component);
                    CellConstraints cn_constraints = getConstraints(component);
                    
                    // Reset per child so margins of one child do not carry over to the next.
                    herizontalGap = 0;
                    verticalGap = 0;
                    if (cn_constraints != null) {
                        herizontalGap = 
                            cn_constraints.leftMargin + cn_constraints.rightMargin;
                        verticalGap = 
                            cn_constraints.topMargin + cn_constraints.bottomMargin;
                    }
                    
                    currentRowHeight = q.height + verticalGap;
                    currentColumnWidth = q.width + herizontalGap;
                    
                    // A spanning child's size plus margins is split evenly over its span, and
                    // every cell other than its origin also drops one horizontal and one vertical
                    // spacing; with width 100, no margins, column span 2 and spacing 2, the first
                    // column needs 50 and the second 48.
                    if (cn_constraints != null) {
                        currentColumnWidth /= cn_constraints.columnSpan;
                        currentRowHeight /= cn_constraints.rowSpan;
                        
                        if (cn_constraints.column != col || cn_constraints.row != row) {
                            currentColumnWidth -= getWidth();
                            currentRowHeight -= getHeight();
                        }
                    }
                    
                    if ( currentColumnWidth > columnWidths[col] ) {
                        // Cast to short, so a width above 32767 wraps.
                        columnWidths[col] = (short)currentColumnWidth;
                    }
                    
                    if ( currentRowHeight > rowHeights[row] ) {
                        rowHeights[row] = (short)currentRowHeight;
                    }
                }
            }
        }
        
        gs.constraintMap = constraintMap;
        gs.columnWidths = columnWidths;
        gs.rowHeights = rowHeights;
    }
    
    /**
     * Sums the column widths and row heights, adds four attribute entries of the container on each
     * axis, and adds one spacing between each neighbouring pair of rows and of columns.
     */
    private Dimension computeContentSize(GridState gs, Container cn) {
        Dimension cnDim = gs.totalSize();
        cnDim.width += 
            cn.attributes[19] + 
            cn.attributes[20] + 
            cn.attributes[15] +          cn.attributes[17];
        cnDim.height += 
            cn.attributes[21] + 
            cn.attributes[22] + 
            cn.attributes[16] +          cn.attributes[18];
        // The loops skip the first index, giving one spacing fewer than the number of rows or
        // columns; 3 rows with height 2 add 4.
        for (int row = 0; row < gs.rows; row++)
            if(row > 0) cnDim.height += height;
        for (int col = 0; col < gs.columns; col++)
            if(col > 0) cnDim.width += width;;
        return cnDim;
    }
                 
    public void  setRows   (int rows)       { this.rows    = rows; }
    
    public void  setColumns(int columns)    { this.columns = columns; }
    
    public void setCellConstraints( ViewNode component, 
                                    int col, int row, int colSpan, int rowSpan,
                                    int leftMargin, int topMargin, int rightMargin, int bottomMargin ) {
                
        // Any -1 argument discards all the given values and stores the default constraints, with
        // -1 position and span and zero margins.
        CellConstraints constraints = 
            (col    == -1 || row       == -1
          || rowSpan == -1 || colSpan   == -1
          || topMargin == -1 || leftMargin == -1
          || rightMargin == -1 || bottomMargin == -1) ?
                    new CellConstraints( this )         :
                    new CellConstraints(this, (short)col, (short)row,
                                              (short)colSpan, (short)rowSpan,
                                              (short)leftMargin, (short)topMargin, (short)rightMargin, (short)bottomMargin ) ;                
        putConstraints(component, constraints);                                        
    }

    public void putConstraints(ViewNode component, CellConstraints constraints) {
        // A null argument is ignored and keeps the earlier constraints for that child; a new one
        // replaces them.
        if (constraints != null)
            this.constraints.put(component, constraints);
    }

    @Override
    public Dimension getPreferredSize(Container container) {
        
        // The calls must run in this order, since each step reads what the previous one stored in
        // gs.
        GridState gs = new GridState(this);
        measureCells          (gs, container);
        computeCellSizes      (gs, container);
        Dimension d = computeContentSize(gs, container);
        return d;
    }

    @Override
    public void layoutContainer( Container cn ) {
        
        int paddingLeft   = cn.getPaddingLeft();
        int paddingRight  = cn.getPaddingRight();
        int paddingTop    = cn.getPaddingTop();
        int paddingBottom = cn.getPaddingBottom();

        
        int marginLeft    = cn.getMarginLeft();
        int marginTop     = cn.getMarginTop();
        int marginRight   = cn.getMarginRight();
        int marginBottom  = cn.getMarginBottom();
        
        cn.getInnerBounds( ViewNode.scratchRect );

        GridState gs = new GridState( this );       
        
        this.measureCells      ( gs, cn);
        this.computeCellSizes  ( gs, cn);
    
        int contentWidth =       paddingLeft + paddingRight  + marginLeft + marginRight;
        int contentHeight=       paddingTop  + paddingBottom + marginTop  + marginBottom;
        
        for (int col = 0; col < gs.columns; col++) {
            if(col > 0) contentWidth += getWidth();
            contentWidth += gs.columnWidths[col];
        }
        
        for (int row = 0; row < gs.rows; row++) {
            if(row > 0) contentHeight += getHeight();
            contentHeight += gs.rowHeights[row];
        }
        
        int top  = 0;
        int left = 0;
        
        // The grid starts at the inner bounds' x and y, or at 0 where those are negative;
        // setBounds below subtracts them again, so where the inner origin is not negative child
        // positions end up relative to the inner area.
        top  = top  < ViewNode.scratchRect.y ? ViewNode.scratchRect.y : top;
        left = left < ViewNode.scratchRect.x ? ViewNode.scratchRect.x : left;
        
        
        int yOffset = top;
        for (int row = 0; row < gs.rows; row++)  {
            Vector rows = (Vector)gs.cells.elementAt(row);
            int xOffset = left;
            for (int col = 0; col < gs.columns; col++) {
                Vector columns = (Vector)rows.elementAt(col);
                for (int index = 0; index< columns.size(); index++) {
                    ViewNode component = (ViewNode)columns.elementAt(index);
                    CellConstraints constraint_object = getConstraints(component);
                    
                    // Children placed automatically get a one-cell, margin-free constraint at the
                    // cell being visited.
                    if (constraint_object == null) {
                        constraint_object =
                            new CellConstraints(this, (short)col, (short)row,
                                (short)1, (short)1, (short)0, (short)0,
                                (short)0, (short)0);
                    }
                    // a spanning node is placed only from its first cell
                    if (constraint_object.column != col ||
                        constraint_object.row != row)
                    continue;

                    int leftConstraint = 0;
                    int topConstraint = 0;
                    
                    int x;
                    // Sums the widths of the spanned columns plus the spacing between them,
                    // stopping at the grid's last column.
                    for (x = col; x < (constraint_object.columnSpan + col) && x < gs.columns; x++) {
                        if( x > col ) leftConstraint += getWidth();
                        leftConstraint += gs.columnWidths[x];
                    }

                    int y;
                    for (y = row; y < (constraint_object.rowSpan + row) && y < gs.rows; y++) {
                        if( y > row ) topConstraint += getHeight();
                        topConstraint += gs.rowHeights[y];
                    }

                    Dimension componentSize = (Dimension)gs.constraintMap.get(component);
                    
                    // When preferred width plus margins exceeds the spanned width, the width is
                    // cut by the excess but never below 0: with 50 available, width 60 and margins
                    // 5 and 5, the width becomes 40. Smaller children keep their preferred size
                    // and are not stretched.
                    int width_diff =
                        leftConstraint - 
                        (componentSize.width + constraint_object.leftMargin + constraint_object.rightMargin);

                    if (width_diff < 0) componentSize.width = (short)(width_diff + componentSize.width);
                    if (componentSize.width < 0) componentSize.width = 0;
                    
                    int height_diff =
                        topConstraint - 
                        (componentSize.height + constraint_object.topMargin + constraint_object.bottomMargin);

                    if (height_diff < 0) componentSize.height = (short)(height_diff + componentSize.height );
                    if (componentSize.height < 0) componentSize.height = 0;

                    // The child is offset from the cell's corner by its left and top margins.
                    component.setBounds
                        ( xOffset + constraint_object.leftMargin - ViewNode.scratchRect.x,
                          yOffset + constraint_object.topMargin  - ViewNode.scratchRect.y,
                          componentSize.width,
                          componentSize.height );    
                    
                }

                // Offsets advance per cell, not per child, so a spanning child does not shift its
                // neighbours.
                xOffset = xOffset + (gs.columnWidths[col]) + this.getWidth() ;
            }
            yOffset = yOffset + gs.rowHeights[row] + this.getHeight() ;
        }
    }

    @Override
    public void removeComponent(ViewNode component) { 
    }
    
    // describes the table: type 3, child count, rows, columns and the cell attributes
    @Override
    public Object [] getLayoutInfo( Container cn ) {

        // Stays null when the container has no children or the grid has no rows or columns.
        Object elements[] = null;
        
        int cwn = cn.getChildCount();

        if ( cwn > 0 ) {
            
            GridState gs = new GridState( this );  
            
            this.measureCells( gs, cn );   
            if ( gs.rows > 0 && gs.columns > 0 ) {
                
                // Cells are flattened row by row, each at index row times columns plus col.
                int arrayDim = gs.rows * gs.columns;
                
                elements = new Object[5];
                
                elements[0] = new Integer( 3 );
                elements[1] = new Integer( cwn );   // child view count
                elements[2] = new Integer( gs.rows ); 
                elements[3] = new Integer( gs.columns ); 
                elements[4] = new Object[arrayDim];
                
                for ( int i=0; i<((Object[])elements[4]).length; i++ ) {
                    ((Object[])elements[4])[i] = null;
                }
                
                for (int row = 0; row < gs.rows; row++)  {
                    Vector rows = (Vector)gs.cells.elementAt(row);
                    for (int col = 0; col < gs.columns; col++) {
                        Vector columns = (Vector)rows.elementAt(col);
                        int v = columns.size();
                        // When several children share a cell the last one's attributes win, and a
                        // spanning child is written into every cell it covers.
                        for (int index = 0; index < v; index++) {
                            ViewNode component = (ViewNode)columns.elementAt(index);
                            ((Object [])elements[4])[row * gs.columns + col] = component.attributes;
                        }
                    }
                }
            }
        }
        
        return elements;
    }
}
