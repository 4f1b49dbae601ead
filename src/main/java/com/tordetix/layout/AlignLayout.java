/*
 * Places a container's children in a single row or column at their preferred sizes, then shifts
 * each child across the other axis according to justify. The gap between children lives in the
 * inherited width slot for rows and the height slot for columns, written by align and read by
 * spacing. layoutContainer sets bounds first and then calls justifyContent, which adjusts child
 * attributes and calls finishLayout once. getPreferredSize sums the stacking axis, takes the
 * largest cross size and adds the container's borders and padding.
 */
package com.tordetix.layout;

import com.tordetix.geom.Dimension;
import com.tordetix.ui.Container;
import com.tordetix.ui.ViewNode;

public class AlignLayout extends LayoutElement {

	// orientation: 16 stacks children horizontally, 32 vertically;
	// justify: 1 centres and 8 right-aligns in a column, 2 centres and 32 bottom-aligns in a row
	public int orientation, justify;

	/**
	 * Defaults to a centred column; the gap is whatever the inherited height slot holds.
	 */
	public AlignLayout() {
		orientation = 32;
		justify = 1;
	}

	/**
	 * Orientation is assigned before align because align chooses the width or height slot from it.
	 */
	public AlignLayout(int orient, int jy, int alignment) {
		orientation = orient;
		justify = jy;
		align(alignment);
	}

	/**
	 * Rows keep the gap in the width slot and columns in the height slot, matching what spacing
	 * reads back.
	 */
	public void align(int align) {
		if (orientation == 16)
			setWidth(align);
		else
			setHeight(align);
	}

	@Override
	public void layoutContainer(Container container) {
		int y, it = 0, offset, count;
		ViewNode com;
		Dimension d;
		y = 0;
		count = container.getChildCount();
		// Column: each child starts at x 0 and the next begins below it plus the gap; heights 20
		// and 30 with gap 4 put children at y 0 and 24.
		if (orientation == 32) {
			for (it = 0; it < count; ++it) {
				com = container.getChild(it);
				d = com.getPreferredSize();
				com.setBounds(0, y, d.width, d.height);
				y += d.height + spacing();
			}
		} else {
			// Row: widths 20 and 30 with gap 4 put children at x 0 and 24, all at y 0.
			for (it = 0, offset = 0; it < count; ++it) {
				com = container.getChild(it);
				d = com.getPreferredSize();
				com.setBounds(offset, 0, d.width, d.height);
				offset += d.width + spacing();
			}
		}
		// Cross-axis alignment runs only after every child has its bounds.
		justifyContent(container);
	}

	@Override
	public void removeComponent(ViewNode com) {
	}

	@Override
	public void addComponent(ViewNode com, int slot) {
	}

	@Override
	public Dimension getPreferredSize(Container c) {
		Dimension d = new Dimension(), dc;
		int it, count;
		count = c.getChildCount();
		for (it = 0; it < count; ++it) {
			dc = c.getChild(it).getPreferredSize();
			if (orientation == 16) {
				// The gap is added only between children, so three 10-wide children with gap 2
				// give 34 before borders.
				d.width += dc.width + (it > 0 ? spacing() : 0);
				if (dc.height > d.height)
					d.height = dc.height;
			} else {
				d.height += dc.height + (it > 0 ? spacing() : 0);
				if (dc.width > d.width)
					d.width = dc.width;
			}
		}
		// attributes 15 to 22 hold the horizontal and vertical borders and padding
		d.width += c.attributes[19] + c.attributes[20]
				+ c.attributes[15] + c.attributes[17];
		d.height += c.attributes[21] + c.attributes[22]
				+ c.attributes[16] + c.attributes[18];

		return d;
	}

	public int spacing() {
		return (orientation == 16 ? getWidth() : getHeight());
	}

	@Override
	public Object[] getLayoutInfo(Container container) {
		// Returns null for an empty container; otherwise orientation as 0 for a row and 1
		// otherwise, the child count, and each child's own attribute array.
		int count = container.getChildCount();
		if (count > 0) {
			Object[] info = new Object[3];
			info[0] = new Integer(orientation == 16 ? 0 : 1);
			info[1] = new Integer(count);
			Object[] children = new Object[count];
			info[2] = children;
			for (int it = 0; it < count; ++it) {
				children[it] = container.getChild(it).attributes;
			}
			return info;
		}
		return null;
	}

	public void justifyContent(Container container) {
		if (orientation == 16)
			justifyVertical(container);
		else
			justifyHorizontal(container);
	}

	protected void justifyHorizontal(Container container) {
		Dimension ds;
		int avail, count, it;
		// attributes 5 and 6 hold the body width and height
		avail = container.attributes[5]
				- container.attributes[15]
				- container.attributes[19]
				- container.attributes[17]
				- container.attributes[20];
		// When either body dimension is 1 or less, the preferred width is used instead if it is
		// larger.
		if (container.attributes[5] <= 1
				|| container.attributes[6] <= 1) {
			ds = container.getPreferredSize();
			if (ds.width > avail)
				avail = ds.width;
		}
		count = container.getChildCount();
		ViewNode child;
		for (it = 0; it < count; ++it) {
			child = container.getChild(it);
			switch (justify) {
			case 1:
				// Centres in the free width: avail 100 and child width 40 shift attributes[3] by
				// 30.
				child.attributes[3] += (avail - child.attributes[5]) / 2;
				break;
			case 8:
				// Right-aligns: the same numbers shift by 60; any other justify value leaves the
				// offset alone.
				child.attributes[3] += avail - child.attributes[5];
				break;
			}
			// Every child gets attributes[10] cleared, whatever justify is.
			child.attributes[10] = 0;
		}
		container.finishLayout();
	}

	protected void justifyVertical(Container container) {
		Dimension ds;
		int avail, count, it;
		avail = container.attributes[6]
				- container.attributes[16]
				- container.attributes[21]
				- container.attributes[18]
				- container.attributes[22];
		// Same fallback to the preferred size, here on height.
		if (container.attributes[5] <= 1
				|| container.attributes[6] <= 1) {
			ds = container.getPreferredSize();
			if (ds.height > avail)
				avail = ds.height;
		}
		count = container.getChildCount();
		ViewNode child;
		for (it = 0; it < count; ++it) {
			child = container.getChild(it);
			switch (justify) {
			case 2:
				// Centres in the free height: avail 80 and child height 20 shift attributes[4] by
				// 30.
				child.attributes[4] += (avail - child.attributes[6]) / 2;
				break;
			case 32:
				// Bottom-aligns: the same numbers shift by 60; other justify values leave the
				// offset alone.
				child.attributes[4] += avail - child.attributes[6];
				break;
			}
			child.attributes[10] = 0;
		}
		container.finishLayout();
	}
}
