package com.tordetix.layout;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.tordetix.android.PortTestRunner;
import com.tordetix.geom.Dimension;
import com.tordetix.geom.Point2;
import com.tordetix.ui.Container;
import com.tordetix.ui.ViewNode;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PortTestRunner.class)
public class LayoutTest {
	static ViewNode node(int w, int h) {
		ViewNode n = new ViewNode(null, new int[70], "n");
		n.setBounds(0, 0, w, h);
		return n;
	}

	/** A container at 5,5 with margin 2 and padding 3 on each side, so its content area starts 5 in. */
	static Container box(int w, int h, LayoutElement layout) {
		Container c = new Container(null, new int[70], "c");
		for (int i = 15; i <= 22; i++) {
			c.attributes[i] = i < 19 ? 2 : 3;
		}
		c.setBounds(5, 5, w, h);
		c.setLayout(layout);
		return c;
	}

	static void assertBounds(int x, int y, int w, int h, ViewNode n) {
		assertArrayEquals(new int[] { x, y, w, h }, new int[] { n.getLeft(), n.getTop(), n.getWidth(), n.getHeight() });
	}

	@Test
	public void eachLayoutPlacesTheChildrenOfAContainerByItsRules() {
		// a column, centred across the 90-wide content area, 4 apart
		Container column = box(100, 60, new AlignLayout(32, 1, 4));
		ViewNode a = node(40, 10), b = node(20, 10);
		column.addChild(a, 0);
		column.addChild(b, 0);
		column.validate();
		assertBounds(25, 0, 40, 10, a);
		assertBounds(35, 14, 20, 10, b);
		Point2 p = new Point2();
		b.computeAbsolutePosition(p);
		assertEquals(5 + 5 + 35, p.x);
		assertEquals(5 + 5 + 14, p.y);
		Dimension d = column.getPreferredSize();
		assertEquals(40 + 10, d.width);
		assertEquals(10 + 4 + 10 + 10, d.height);

		// a row, 5 apart, its children at the bottom of the 40-high content area
		Container row = box(100, 50, new AlignLayout(16, 32, 5));
		a = node(10, 20);
		b = node(30, 10);
		row.addChild(a, 0);
		row.addChild(b, 0);
		row.validate();
		assertBounds(0, 20, 10, 20, a);
		assertBounds(15, 30, 30, 10, b);

		// a grid of 2 columns and 3 rows, 2 apart: two children fill the first row, one spans the
		// second, one sits in the last cell with a margin of 1
		GridLayout grid = new GridLayout(2, 3);
		Container table = box(100, 100, grid);
		a = node(10, 10);
		b = node(20, 15);
		ViewNode wide = node(30, 5), last = node(6, 6);
		table.addChild(a, 0);
		table.addChild(b, 0);
		table.addChild(wide, 0);
		table.addChild(last, 0);
		grid.setCellConstraints(wide, 0, 1, 2, 1, 0, 0, 0, 0);
		grid.setCellConstraints(last, 1, 2, 1, 1, 1, 1, 0, 0);
		table.validate();
		assertBounds(0, 0, 10, 10, a);
		assertBounds(17, 0, 20, 15, b);
		assertBounds(0, 17, 30, 5, wide);
		assertBounds(18, 25, 6, 6, last);
		d = grid.getPreferredSize(table);
		assertEquals(15 + 2 + 20 + 10, d.width);
		assertEquals(15 + 2 + 5 + 2 + 7 + 10, d.height);
		// an empty grid keeps only its gaps and the container's edges
		grid = new GridLayout(2, 3);
		table = box(100, 100, grid);
		table.validate();
		d = grid.getPreferredSize(table);
		assertEquals(2 + 10, d.width);
		assertEquals(2 + 2 + 10, d.height);
		grid = new GridLayout();
		table = box(100, 100, grid);
		table.validate();
		assertEquals(10, grid.getPreferredSize(table).width);

		// edges with gaps 1, 2, 3 and 4 (north, south, west, east) around a centre, in a 90 by 70
		// content area
		Container border = box(100, 80, new BorderLayout(1, 2, 3, 4));
		ViewNode north = node(10, 10), south = node(10, 8), east = node(12, 10), west = node(14, 10), centre = node(5, 5);
		border.addChild(north, 1);
		border.addChild(south, 2);
		border.addChild(east, 16);
		border.addChild(west, 8);
		border.addChild(centre, 4);
		border.validate();
		assertBounds(0, 0, 90, 10, north);
		assertBounds(0, 62, 90, 8, south);
		assertBounds(78, 11, 12, 49, east);
		assertBounds(0, 11, 14, 49, west);
		assertBounds(17, 11, 57, 49, centre);
		// a hidden edge gives its room to the centre
		west.setShown(false);
		border.validate();
		assertBounds(0, 11, 74, 49, centre);
	}
}
