/*
 * Looks up cell decorators in a hashtable keyed by boxed integers.
 */
package com.tordetix.render;

import java.util.Hashtable;

public class CellTable {
	Hashtable cells;
	
	public CellDecorator getCell(int key) {
		return (CellDecorator)cells.get(new Integer(key));
	}
}
