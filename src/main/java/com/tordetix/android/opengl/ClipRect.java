package com.tordetix.android.opengl;

/**
 * A clip rectangle of a GlCanvas and its shapes, in canvas pixels.
 */
public class ClipRect {
	public int x, y, width, height;

	public ClipRect(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/** Narrows this rectangle to its overlap with other; no overlap leaves it empty. */
	public void intersect(ClipRect other) {
		int right = Math.min(x + width, other.x + other.width);
		int bottom = Math.min(y + height, other.y + other.height);
		x = Math.max(x, other.x);
		y = Math.max(y, other.y);
		width = Math.max(0, right - x);
		height = Math.max(0, bottom - y);
	}

	public boolean intersects(ClipRect other) {
		return intersects(other.x, other.y, other.width, other.height);
	}

	/** True when the area shares at least one pixel with this rectangle. */
	public boolean intersects(int ax, int ay, int aw, int ah) {
		return ax < x + width && x < ax + aw && ay < y + height && y < ay + ah;
	}

	/** True when the area lies wholly inside this rectangle. */
	public boolean contains(int ax, int ay, int aw, int ah) {
		return ax >= x && ay >= y && ax + aw <= x + width && ay + ah <= y + height;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ClipRect)) {
			return false;
		}
		ClipRect r = (ClipRect) o;
		return r.x == x && r.y == y && r.width == width && r.height == height;
	}
}
