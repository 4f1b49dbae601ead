/*
 * Draws each animation player in images, rewound to frame 0 on every draw, all at the same point:
 * the horizontal centre and bottom edge of the inner bounds. Clones share the same images array.
 */
package com.tordetix.ui;

import com.tordetix.cache.AnimationPlayer;
import com.tordetix.cache2.SceneManager;

import javax.ui.Graphics;

/**
 * The ImageList draws a list of animation players, each reset to
 * its first frame.
 */
public class ImageList extends ViewNode {
	protected Object[] images;
	
	public ImageList(SceneManager context, int[] attributes, String name, Object[] strings) {
		super(context, attributes, name);
		setKind(12);
		
		setEnabled(true);
		this.images = strings;
	}
	
	@Override
	public ViewNode cloneWithContext(SceneManager context) {
		int iparams[] = copyAttributes();
	
		ImageList l = new ImageList(context, iparams, "_Cloned", images);
		copyStateTo(l);
		return l;
	}
	
	@Override
	public void draw(Graphics g) {
		if (images != null) {
			int length = images.length;
			
			computeAbsolutePosition(tmpPoint);
			getInnerBounds(tmpRect);
			
			for (int i = 0; i < length; i++) {
				// Each element must be an AnimationPlayer, or the cast throws ClassCastException;
				// a null element fails on setFrame.
				AnimationPlayer handle = (AnimationPlayer)images[i];
				
				// Reset animation to frame 0
				handle.setFrame(0);
				handle.draw(g, tmpPoint.x + tmpRect.x + tmpRect.width / 2, tmpPoint.y + tmpRect.y + tmpRect.height);
			}
		}
	}
	
	public void setImages(Object[] images) {
		if (this.images != images) {
			this.images = images;
		}
	}
	
	@Override
	public void copyStateTo(ViewNode target) {
		super.copyStateTo(target);
		((ImageList)target).images = images;
	}
}
