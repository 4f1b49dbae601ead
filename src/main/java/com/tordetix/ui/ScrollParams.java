package com.tordetix.ui;

/**
 * Scrolling setup of an AnimatedText: the scroll window relative to the text's inner bounds, the
 * draws to wait between steps, the mode (0/1 vertical wrap, 2/3 horizontal wrap, 4/5 back and
 * forth), the step in pixels, the first pass's start offset, and the holds at either end.
 */
class ScrollParams {
	int startX, startY, width, height, pauseTicks, mode, step, startOffset, forwardPause, backPause;

	ScrollParams(int startX, int startY, int width, int height, int pauseTicks, int mode, int step,
			int startOffset, int forwardPause, int backPause) {
		this.startX = startX;
		this.startY = startY;
		this.width = width;
		this.height = height;
		this.pauseTicks = pauseTicks;
		this.mode = mode;
		this.step = step;
		this.startOffset = startOffset;
		this.forwardPause = forwardPause;
		this.backPause = backPause;
	}
}
