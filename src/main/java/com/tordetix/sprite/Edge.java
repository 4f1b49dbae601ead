/*
 * Plain holder for one parsed edge: two indices, an offset, a point count and matching x and y
 * arrays.
 */
package com.tordetix.sprite;

public class Edge {
	public int startIndex;
	public int endIndex;
	public int offset;
	public int count;
	public int[] xs;
	public int[] ys;

	public Edge() {
	}
}
