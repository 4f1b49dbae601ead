/*
 * Paints one sprite frame at the inner bounds' top-left, the sprite resolved through the context
 * handle from attributes[50] and the frame index read from attributes[51]; a negative index or
 * unresolved sprite draws nothing more.
 */
package com.tordetix.ui;

import com.tordetix.cache2.SceneManager;
import com.tordetix.sprite.FrameSprite;

import javax.ui.Graphics;

public class ItemIcon extends ViewNode {
	public ItemIcon(SceneManager context, int[] attributes, String name) {
		super(context, attributes, name);
		setKind(11);
	}

	@Override
	public void draw(Graphics g) {
		super.draw(g);
		getInnerBounds(tmpRect);
		computeAbsolutePosition(tmpPoint);

		FrameSprite sprite = (FrameSprite) context.handle.resolveValue(this.attributes[50]);
		int frame_index = this.attributes[51];
		
		if (sprite != null && frame_index >= 0) {
			sprite.paintFrame(g, frame_index, tmpPoint.x + tmpRect.x, tmpPoint.y + tmpRect.y);
		}
	}
}
