/*
 * Draws a string clipped to the node's inner bounds and, when attributes[50] is non-zero, scrolls
 * it using ten parameters resolved from the scene manager handle through attributes[51]. Each draw
 * call is one tick: the offset, delta, pause and direction fields carry the scroll state from one
 * draw to the next, and reset returns it to the start. setText and updateSize size the node from
 * the current font when attributes[56] is set.
 */
package com.tordetix.ui;

import com.tordetix.cache2.SceneManager;
import com.tordetix.sprite.FrameSprite;
import com.tordetix.util.DrawHelper;

import javax.ui.Graphics;

/**
 * AnimatedText provides a basic label for a fixed string, or
 * an AnimatedText element which scrolls a long string in a
 * number of different modes.
 * 
 *  
 */
public class AnimatedText extends ViewNode {
	protected String text;
	protected int cycleCount;
	/**
	 * Draw calls since the last scroll step; a step happens only once this reaches the pause tick
	 * count.
	 */
	protected int pauseCounter = 0;
	protected int offset = 0;
	/**
	 * Shift last applied to the text rectangle, reapplied unchanged on pause ticks.
	 */
	protected int delta = 0;
	protected boolean firstPass = true;
	/**
	 * Direction for the back-and-forth modes; cycleCount counts the draws held at an end before it
	 * flips.
	 */
	protected boolean forward = true;

	/**
	 * Construct an &quot;empty&quot; AnimatedText instance, used when cloning.
	 */
	public AnimatedText() {
	}

	/**
	 * Construct an AnimatedText instance from the specified properties and text.
	 * 
	 * @param context
	 *           the scene manager the label belongs to
	 * @param attributes
	 *           an array of integer properties describing the text
	 * @param name
	 *           the symbolic name of this label
	 * @param text
	 *           the text itself
	 */
	public AnimatedText(SceneManager context, int attributes[], String name, String text) {
		super(context, attributes, name);
		setText(text);
		// These fixed values overwrite the entries at these indices after the superclass
		// constructor has run.
		this.attributes[12] = 0;
		this.attributes[2] = 3;
		this.attributes[52] = 0;
		this.attributes[55] = 1;
		this.attributes[54] = 2;
	}

	@Override
	public ViewNode cloneWithContext(SceneManager context) {
		// The clone is built by the empty constructor, so setText and the constructor defaults
		// never run; state comes from the text, the copied attributes and copyStateTo.
		ViewNode t = new AnimatedText();
		((AnimatedText) t).text = text;
		t.attributes = copyAttributes();
		t.context = context;
		copyStateTo(t);
		return t;
	}

	/**
	 * Resizes only when attributes[56] is non-zero, and updateSize does nothing while no font is
	 * set; the node is made visible either way.
	 */
	public void setText(String text) {
		this.text = text;
		if (attributes[56] != 0)
			updateSize();
		visible = true;
	}

	public void reset() {
		pauseCounter = 0;
		delta = 0;
		offset = 0;
		forward = true;
		firstPass = true;
		cycleCount = 0;
	}

	public String getText() {
		return text;
	}

	/**
	 * Width uses one of three measurements, chosen by attributes[53] and then attributes[52];
	 * margins and paddings on both sides are added, so a 40-pixel string with 2-pixel margins and
	 * 1-pixel paddings gives width 46.
	 */
	public void updateSize() {
		if (DrawHelper.font != null) {

			int taw = 0;
			if (attributes[53] != 0)
				taw = DrawHelper.drawText(null, text, 0, 0, 0, 0, true, 0);
			else if (attributes[52] != 0)
				taw = DrawHelper.getTextWidthPadded(text);
			else
				taw = DrawHelper.getStringWidth(text);
			int tah = 0;
			if (attributes[52] != 0)
				tah = DrawHelper.getTextOffsetY();
			else
				tah = DrawHelper.getFontHeight();

			setSize(taw + (getMarginLeft() + getMarginRight() + getPaddingLeft() + getPaddingRight()), tah
					+ (getMarginTop() + getMarginBottom() + getPaddingTop() + getPaddingBottom()));
		}
	}

	@Override
	public void draw(Graphics g) {
		super.draw(g);

		computeAbsolutePosition(tmpPoint);
		getInnerBounds(scratchRect);
		tmpRect.x = tmpPoint.x + scratchRect.x;
		tmpRect.y = tmpPoint.y + scratchRect.y;
		tmpRect.width = scratchRect.width;
		tmpRect.height = scratchRect.height;

		if (getKind() == 4) {
			FrameSprite sprite = (FrameSprite) context.handle.resolveValue(getAttribute(62));
			int frame_index = attributes[63];
			if (sprite != null)
				sprite.paintFrameTransformed(g, frame_index, tmpRect.x, tmpRect.y, attributes[64]);
		}

		if (text != null && text.length() > 0) {

			int xgap = attributes[54];
			int ygap = attributes[55];
			int z = attributes[57];
			int bg = attributes[58];

			// save the clip so it can be restored after drawing
			int cx = g.getClipX();
			int cy = g.getClipY();
			int cw = g.getClipWidth();
			int ch = g.getClipHeight();
			// The saved clip is put back only after the text is drawn.
			g.clip(tmpRect.x, tmpRect.y, tmpRect.width, tmpRect.height);
			ScrollParams params;
			if (attributes[50] != 0) {

				int[] ip = (int[]) context.handle.resolveValue(attributes[51]);
				// The resolved array must hold at least ten ints; the parameters are rebuilt on
				// every draw, then shift and replace the drawing rectangle and clip.
				params = new ScrollParams(ip[0], ip[1], ip[2], ip[3], ip[4], ip[5], ip[6], ip[7], ip[8], ip[9]);
				tmpRect.y += (params.startY);
				tmpRect.x += (params.startX);

				tmpRect.width = params.width;
				tmpRect.height = params.height;
				g.clip(tmpRect.x, tmpRect.y, tmpRect.width, tmpRect.height);
				// With pauseTicks 2 the counter runs 0, 1, 2, so the text moves on every third
				// draw.
				if (pauseCounter >= params.pauseTicks) {
					pauseCounter = 0;
					switch (params.mode) {
					// The first step also adds the font height and start offset, after the wrap:
					// with step 1, inner height 20, font height 10, start 0 and params height 20,
					// offset becomes 11 and delta -9.
					case 0:
						offset += params.step;
						offset %= scratchRect.height + DrawHelper.getFontHeight();

						if (firstPass) {
							offset += DrawHelper.getFontHeight() + params.startOffset;
							firstPass = false;
						}

						delta = (offset - params.height);
						tmpRect.y += delta;
						break;

					// Java's remainder keeps the sign of the offset, so this decreasing offset
					// wraps within the negative range.
					case 1:
						offset -= params.step;
						offset %= scratchRect.height + DrawHelper.getFontHeight();

						if (firstPass) {
							offset += params.startOffset - params.height;
							firstPass = false;
						}

						delta = (params.height + offset);
						tmpRect.y += delta;
						break;

					case 2:
						offset += params.step;
						offset %= scratchRect.width + DrawHelper.getStringWidth(text);

						if (firstPass) {
							offset += params.startOffset + DrawHelper.getStringWidth(text);
							firstPass = false;
						}

						delta = (offset - params.width);
						tmpRect.x += delta;
						break;

					case 3:
						offset -= params.step;
						offset %= scratchRect.width + DrawHelper.getStringWidth(text);

						if (firstPass) {
							offset += params.startOffset - params.width;
							firstPass = false;
						}

						delta = (params.width + offset);
						tmpRect.x += delta;
						break;

					// back and forth: 4 horizontally, 5 vertically
					case 4:
					case 5:
						// val is the free space along the axis, negative when the text is larger.
						// Each draw spent clamped at an end raises cycleCount until it exceeds
						// that end's pause count. With width 100, text 60 and step 5, the offset
						// reaches 40 after eight steps and is clamped on the ninth.
						int val = 0;
						if (params.mode != 5)
							val = params.width - DrawHelper.getStringWidth(text);
						else
							val = params.height - DrawHelper.getFontHeight();

						if (forward) {
							if (val > 0) {
								offset += params.step;
								if (offset > val) {
									offset = val;
									cycleCount++;
									if (cycleCount > params.forwardPause) {
										cycleCount = 0;
										forward = false;
									}
								}
							} else {
								offset -= params.step;
								if (offset < val) {
									offset = val;
									cycleCount++;
									if (cycleCount > params.backPause) {
										cycleCount = 0;
										forward = false;
									}
								}
							}
						} else {
							if (val > 0) {
								offset -= params.step;
								if (offset < 0) {
									offset = 0;
									cycleCount++;
									if (cycleCount > params.backPause) {
										cycleCount = 0;
										forward = true;
									}
								}
							} else {
								offset += params.step;
								if (offset > 0) {
									offset = 0;
									cycleCount++;
									if (cycleCount > params.forwardPause) {
										cycleCount = 0;
										forward = true;
									}
								}
							}
						}
						delta = offset;
						if (params.mode != 5)
							tmpRect.x += delta;
						else
							tmpRect.y += delta;
						break;
					}

				} else {
					// Reapplying the last delta on the mode's axis holds the text in place between
					// steps.
					pauseCounter++;

					// keep the previous shift while pausing
					switch (params.mode) {
					case 0:
					case 1:
					case 5:
						tmpRect.y += delta;
						break;

					case 2:
					case 3:
					case 4:
						tmpRect.x += delta;
						break;
					}
				}

				focusable = true;
			} else
				focusable = false;

			// The renderer is chosen by the same attributes as in updateSize.
			if (attributes[53] != 0) {
				DrawHelper.drawTextWithFont(g, text, tmpRect.x, tmpRect.y, z, bg,
						attributes[52] != 0, 20, DrawHelper.font);
			} else if (attributes[52] != 0)
				DrawHelper.drawTextInRectPadded(g, text, tmpRect, z, bg, ygap, xgap);
			else {
				g.setColor(z);
				DrawHelper.drawTextInRect(g, text, tmpRect, ygap, xgap);
			}
			g.resetClip(cx, cy, cw, ch);
		}
	}
}
