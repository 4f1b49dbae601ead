/*
 * Mutable integer rectangle with inclusive point tests and in-place clipping against another
 * rectangle.
 */
package com.tordetix.geom;

public class Rect2 {
	public int x = 0, y = 0;
	public int width = 0, height = 0;

	public Rect2(int x, int y, int w, int h) {
		this.x = x;
		this.y = y;
		width = w;
		height = h;
	}

	public static boolean containsPoint(int dstX, int dstY, int width,
			int height, int px, int py) {
		// Edges are inclusive, so a box at 0 with width 10 contains both 0 and 10.
		if (dstX <= px && dstX + width >= px && dstY <= py
				&& dstY + height >= py) {
			return true;
		}
		return false;
	}

	/**
	 * Intersects this rectangle with the clip rectangle: x 0 width 10 clipped to x 5 width 10
	 * gives right edge 10, x 5, width 5.
	 */
	public void clipTo(int clx, int cly, int w, int h) {

		int r = (x + width < clx + w ? x + width : clx + w);
		int b = (y + height < cly + h ? y + height : cly + h);
		if (x < clx)
			x = clx;
		if (y < cly)
			y = cly;
		// An empty or inverted overlap collapses the rectangle to all zeros at the origin rather
		// than leaving negative sizes.
		if (y < b && x < r) {
			width = r - x;
			height = b - y;
		} else {
			x = 0;
			y = 0;
			width = 0;
			height = 0;
		}

	}

	public boolean contains(int px, int py) {
		if (x <= px && x + width >= px && y <= py && y + height >= py) {
			return true;
		}
		return false;
	}

}
