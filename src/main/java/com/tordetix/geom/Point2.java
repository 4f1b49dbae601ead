/*
 * Mutable integer x and y pair, at the origin unless given.
 */
package com.tordetix.geom;

public class Point2 {
	public int x = 0;
	public int y = 0;

	public Point2() {

	}

	public Point2(int ax, int ay) {
		x = ax;
		y = ay;
	}

}
