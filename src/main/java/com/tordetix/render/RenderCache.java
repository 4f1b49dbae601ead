/*
 * Holds an entries hashtable and hands out its cell table.
 */
package com.tordetix.render;

import java.util.Hashtable;

public class RenderCache {
	Hashtable entries = new Hashtable();
	CellTable table;

	public CellTable getTable() {
		return table;
	}
}
