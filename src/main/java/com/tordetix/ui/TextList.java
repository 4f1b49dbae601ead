package com.tordetix.ui;

import com.tordetix.cache2.SceneManager;
import com.tordetix.util.DrawHelper;
import com.tordetix.util.TextUtil;

import javax.ui.Graphics;

/**
 * The TextList node displays a body of text split into lines which fit the
 * width of the node, drawing only the lines of the window that starts at the
 * current first line.
 * 
 *  
 */
public class TextList extends ViewNode {
	
	/**
	 * The full text and the lines it is split into.
	 */
	protected String text;
	protected String lines[];

	/**
	 * Create a new TextList node with specified attributes and name.
	 */
	public TextList(SceneManager context, int[] attributes, String name) {
		super(context, attributes, name);
	}
	
	private void layoutLines() {

		getInnerBounds(scratchRect);
		// Lines are rebuilt for the current inner width. Attribute 52 is spacing between lines, so
		// 5 lines of height 12 with spacing 2 need 5 * 14 - 2 = 68.
		lines = TextUtil.toMarkupLines(this.text, scratchRect.width, DrawHelper.font);
		// height needed by all lines
		int nh = lines.length * (DrawHelper.font.getLineHeight() + attributes[52])
				- attributes[52] + getMarginTop() + getMarginBottom() + getPaddingBottom() + getPaddingTop();

		// Use the needed height unless it exceeds the
		// maximum height; then only part of the lines
		// fit and the rest is reached by scrolling.
		if (attributes[58] >= nh) {
			// Attribute 58 is the height limit; a text taller than it is cut to the limit and the
			// rest is reached by scrolling.
			setAttribute(6, nh);
			setScreenPosition(-1, -1);
		} else {
			setAttribute(6, attributes[58]);
			setScreenPosition(-1, -1);
		}

		// Bounds are read again because the height was just changed. An inner height of 68 with
		// lines of 12 plus 2 then fits (68 + 2) / 14 = 5 rows.
		getInnerBounds(scratchRect);

		// Total number of lines
		attributes[53] = lines.length;

		// Compute the number of rows that can actually
		// fit in the available height. Note that we add
		// the border in the event that the user has
		// not terminated the end with a border and the
		// height is bottom-aligned.
		attributes[55] = (scratchRect.height + attributes[52])
				/ (DrawHelper.font.getLineHeight() + attributes[52]);

		// Number of pages of visible rows
		if (attributes[55] > 0) {
			// The page count rounds up: 12 lines at 5 rows per page give 3. If no row fits, 1 page
			// is stored.
			attributes[54] = (attributes[53] + attributes[55] - 1)
					/ attributes[55];
		} else {
			attributes[54] = 1;
		}

		if (attributes[56] >= attributes[53]) {

			attributes[56] = Math.max(0, attributes[53] - attributes[55]);
		}
	}

	public void setText(String text) {
		// A null text is ignored and keeps the previous text and lines.
		if (text != null) {
			this.text = text;
			layoutLines();
		}
	}

	@Override
	public void draw(Graphics g) {
		super.draw(g);

		computeAbsolutePosition(tmpPoint);
		int y = tmpPoint.y + attributes[16] + attributes[21];
		tmpPoint.x += attributes[15] + attributes[19];

		// First
		int startY = attributes[56];

		// Last
		int endY = attributes[56] + attributes[55];
		// Drawing starts at line attribute 56, and the window is capped at the line count, so the
		// last page may draw fewer rows.
		if (endY >= attributes[53])
			endY = attributes[53];

		for (int lineIter = startY; lineIter < endY; lineIter++) {
			DrawHelper.drawTextWithFont(g, lines[lineIter], tmpPoint.x, y, attributes[26],
					attributes[25], (attributes[50] != 0), 20,
					DrawHelper.font);

			y += attributes[52] + DrawHelper.font.getLineHeight();
		}
	}
	
	public String getText() {
		return this.text;
	}

	public void clear() {
		attributes[56] = 0;
		setText("");
	}

	public void refresh() {
		if(this.text != null) {
			layoutLines();
		}
	}
}
