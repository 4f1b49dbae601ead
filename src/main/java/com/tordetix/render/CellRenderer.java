/*
 * Abstract hook for painting one view node onto a graphics context.
 */
package com.tordetix.render;

import com.tordetix.ui.ViewNode;

import javax.ui.Graphics;

public abstract class CellRenderer {
	public abstract void paint(ViewNode node, Graphics graphics);
}
