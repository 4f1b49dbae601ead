package com.tordetix.android.opengl;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class TexturePacker extends GlTexture {
	protected ArrayList freeRects;
	protected List pendingItems, pendingX, pendingY;
	protected boolean linear;

	/**
	 * Creates a single texture map of the specified size. <br>
	 * e.g.
	 * 
	 * <pre>
	 * TexturePacker t = new TexturePacker(512, 512);
	 * </pre>
	 */
	public TexturePacker(int width, int height) {

		super();
		this.freeRects = new ArrayList();
		this.pendingItems = new ArrayList();
		this.pendingX = new ArrayList();
		this.pendingY = new ArrayList();
		this.width = width;
		this.height = height;
		loaded = false;

		// Add the initial rect to the free space list
		freeRects.add(new int[] { 0, 0, width, height });

		linear = true;
	}

	// Add a new free rect into the list in order. Returns the index at which it
	// was added.
	private int insertFreeRect(int[] rect, int from) {
		// Find the correct position of the free rectangle
		int toAdd;
		// The list is kept ordered by x, then y. The scan assumes everything before from sorts at
		// or below rect, and an equal rect goes before the existing one.
		for (toAdd = from; toAdd < freeRects.size()
				&& compareRects(rect, (int[]) freeRects.get(toAdd)) > 0; ++toAdd)
			;
		freeRects.add(toAdd, rect);
		return toAdd;
	}

	// Compares two rectangles.
	private int compareRects(int[] rect1, int[] rect2) {
		int ret;

		if (rect1[0] < rect2[0])
			ret = -1;
		else if (rect1[0] > rect2[0])
			ret = 1;
		else if (rect1[1] < rect2[1])
			ret = -1;
		else if (rect1[1] > rect2[1])
			ret = 1;
		else
			ret = 0;

		return ret;
	}

	// Splits two intersecting rects into up to 3 pieces, placing the new rects
	// into the return array
	private int splitRect(int[] rect1, int[] rect2, int[][] newRects) {
		// The rects must touch vertically, with one's bottom edge on the other's top, and overlap
		// in x with rect1[0] <= rect2[0] as in list order. The "same left edge" branches rely on
		// that last rule. The pieces are left of the overlap, the overlap as one column of both
		// heights, and right of it, and newRects[0] always starts at rect1[0]. E.g. {0,0,10,5}
		// over {4,5,10,3} gives {0,0,4,5}, {4,0,6,8} and {10,5,4,3}.
		int ret;

		int right1 = rect1[0] + rect1[2];
		int right2 = rect2[0] + rect2[2];

		if (rect1[1] < rect2[1]) {
			// First rect is the top one
			if (rect1[0] < rect2[0]) {
				// First rect spans from left edge
				if (right1 < right2) {
					// 1 overlaps two from the left
					newRects[0] = new int[] { rect1[0], rect1[1],
							rect2[0] - rect1[0], rect1[3] };
					newRects[1] = new int[] { rect2[0], rect1[1],
							right1 - rect2[0], rect1[3] + rect2[3] };
					newRects[2] = new int[] { right1, rect2[1],
							right2 - right1, rect2[3] };
					ret = 3;
				} else if (right1 == right2) {
					// 1 overlaps two from the left, 2 has same right edge
					newRects[0] = new int[] { rect1[0], rect1[1],
							rect2[0] - rect1[0], rect1[3] };
					newRects[1] = new int[] { rect2[0], rect1[1],
							right1 - rect2[0], rect1[3] + rect2[3] };
					ret = 2;
				} else {
					// 1 overlaps two from left, 1 extends past 2 on the right
					newRects[0] = new int[] { rect1[0], rect1[1],
							rect2[0] - rect1[0], rect1[3] };
					newRects[1] = new int[] { rect2[0], rect1[1],
							right2 - rect2[0], rect1[3] + rect2[3] };
					newRects[2] = new int[] { right2, rect1[1],
							right1 - right2, rect1[3] };
					ret = 3;
				}
			} else {
				// First rect does not span from left edge
				if (right1 < right2) {
					// 1 has same left edge, smaller right edge
					newRects[0] = new int[] { rect1[0], rect1[1], rect1[2],
							rect1[3] + rect2[3] };
					newRects[1] = new int[] { right1, rect2[1],
							right2 - right1, rect2[3] };
					ret = 2;
				} else if (right1 == right2) {
					// Same width rects
					newRects[0] = new int[] { rect1[0], rect1[1], rect1[2],
							rect1[3] + rect2[3] };
					ret = 1;
				} else {
					// 1 has same left edge, larger right edge
					newRects[0] = new int[] { rect1[0], rect1[1], rect2[2],
							rect1[3] + rect2[3] };
					newRects[1] = new int[] { right2, rect1[1],
							right1 - right2, rect1[3] };
					ret = 2;
				}
			}
		} else {
			// Second rect is the top one
			if (rect1[0] < rect2[0]) {
				// 2 overlaps 1 from right
				if (right1 < right2) {
					// 2 extends past 1 on the right
					newRects[0] = new int[] { rect1[0], rect1[1],
							rect2[0] - rect1[0], rect1[3] };
					newRects[1] = new int[] { rect2[0], rect2[1],
							right1 - rect2[0], rect1[3] + rect2[3] };
					newRects[2] = new int[] { right1, rect2[1],
							right2 - right1, rect2[3] };
					ret = 3;
				} else if (right1 == right2) {
					// 1 overlaps two from the left, same right edge
					newRects[0] = new int[] { rect1[0], rect1[1],
							rect2[0] - rect1[0], rect1[3] };
					newRects[1] = new int[] { rect2[0], rect2[1],
							right1 - rect2[0], rect1[3] + rect2[3] };
					ret = 2;
				} else {
					// 1 overlaps two from left, 1 extends past 2 on the right
					newRects[0] = new int[] { rect1[0], rect1[1],
							rect2[0] - rect1[0], rect1[3] };
					newRects[1] = new int[] { rect2[0], rect2[1],
							right2 - rect2[0], rect1[3] + rect2[3] };
					newRects[2] = new int[] { right2, rect1[1],
							right1 - right2, rect1[3] };
					ret = 3;
				}
			} else {
				// 2 does not overlap 1 on the left
				if (right1 < right2) {
					// Same left edge, larger right edge on 2
					newRects[0] = new int[] { rect1[0], rect2[1], rect1[2],
							rect1[3] + rect2[3] };
					newRects[1] = new int[] { right1, rect2[1],
							right2 - right1, rect2[3] };
					ret = 2;
				} else if (right1 == right2) {
					// Same left and right edges
					newRects[0] = new int[] { rect1[0], rect2[1], rect1[2],
							rect1[3] + rect2[3] };
					ret = 1;
				} else {
					// Larger right edge on 1
					newRects[0] = new int[] { rect1[0], rect2[1], rect2[2],
							rect1[3] + rect2[3] };
					newRects[1] = new int[] { right2, rect1[1],
							right1 - right2, rect1[3] };
					ret = 2;
				}
			}
		}

		return ret;
	}

	/**
	 * This joins the rect at index with a right neighbour of the same y and height, then with a
	 * left one. The left merge removes the rect at index, so index no longer names it afterwards.
	 */
	private void mergeAt(int index) {
		int[] rect1 = (int[]) freeRects.get(index);
		int maxX = rect1[0] + rect1[2];

		// Check for a successor rect
		int check;
		for (check = index + 1; check < freeRects.size(); ++check) {
			int[] rect2 = (int[]) freeRects.get(check);
			// The list is sorted by x, so the scan stops once x passes the right edge.
			if (rect2[0] == maxX) {
				if (rect2[1] == rect1[1] && rect2[3] == rect1[3]) {
					rect1[2] += rect2[2];
					freeRects.remove(check);
					--check;
					break;
				}
			} else if (rect2[0] > maxX)
				break;
		}

		// Check previous free rects
		for (check = index - 1; check >= 0; --check) {
			int[] rect2 = (int[]) freeRects.get(check);
			if ((rect2[0] + rect2[2]) == rect1[0] && rect2[1] == rect1[1]
					&& rect2[3] == rect1[3]) {
				rect2[2] += rect1[2];
				freeRects.remove(index);
				break;
			}
		}
	}

	// Walks through the free rect list from minX to maxX on the x axis and
	// splits any
	// overlapping rects into up to 3 pieces.
	private void trimFreeRange(int minX, int maxX) {
		boolean split = false;
		for (int i = 0; i < freeRects.size() - 1; ++i) {
			int[] rect1 = (int[]) freeRects.get(i);
			int maxX1 = rect1[0] + rect1[2];

			if (maxX1 <= minX)
				continue;
			else if (rect1[0] >= maxX)
				break;
			else {
				// Check subsequent rectangles for intersection
				for (int j = i + 1; j < freeRects.size(); ++j) {
					int[] rect2 = (int[]) freeRects.get(j);

					if (rect2[0] >= maxX1) {
						// No intersections this pass
						break;
					} else {
						// Sorted order gives rect2[0] >= rect1[0], and the check above gives
						// rect2[0] below rect1's right edge, so the pair overlaps in x. Here they
						// also share a horizontal edge, which is what splitRect needs.
						if (rect2[1] + rect2[3] == rect1[1]
								|| rect1[1] + rect1[3] == rect2[1]) {
							// Widen the range to cover both rects
							minX = Math.min(rect1[0], minX);
							// Split pieces can reach past the original range, so later pairs must
							// be checked over the wider span.
							maxX = Math.max(rect2[0] + rect2[2], maxX);

							int[][] newRects = new int[3][];
							int created = splitRect(rect1, rect2, newRects);

							freeRects.remove(j);
							// The first piece reuses rect1's array and keeps its x, so it stays at
							// index i. The other pieces are inserted from j on, where rect2 was.
							System.arraycopy(newRects[0], 0, rect1, 0, 4);

							for (int k = 1; k < created; ++k)
								insertFreeRect(newRects[k], j);

							// The free list has changed, so start with this
							// rectangle again
							--i;
							split = true;

							// Break out of the inner loop
							break;
						}
					}
				}
			}
		}

		// Now we need to merge again. Again, for sake of performance, we will
		// only
		// merge if we had to split things
		if (split) {
			// This merges side-by-side rects of equal y and height across the whole list, not just
			// the range.
			for (int i = 0; i < freeRects.size() - 1; ++i) {
				int[] rect1 = (int[]) freeRects.get(i);
				int maxX1 = rect1[0] + rect1[2];

				for (int j = i + 1; j < freeRects.size(); ++j) {
					int[] rect2 = (int[]) freeRects.get(j);

					if (rect2[0] > maxX1)
						break;
					else if (rect2[0] == maxX1 && rect2[1] == rect1[1]
							&& rect2[3] == rect1[3]) {
						// Merge these overlapping rects
						rect1[2] += rect2[2];
						maxX1 += rect2[2];
						freeRects.remove(j);
						--j;
					}
				}
			}
		}
	}

	// Returns a [x, y, waste] of the space that will be taken up by the given
	// rect.
	private int[] reserveSpace(int freeRectIndex, int width, int height,
			boolean apply) {
		int[] freeRect = (int[]) freeRects.get(freeRectIndex);
		int[] ret = null;

		if (freeRect[3] < height) {
			// This rect is too short to hold the area
			ret = null;
		} else {
			ret = new int[3];

			if (freeRect[2] >= width) {
				// This rect can hold the entire area
				ret[0] = freeRect[0];
				ret[1] = freeRect[1];

				// Leftover width under 40 scores width times height. Wider leftovers score 0, as
				// does an exact fit, and allocate takes the first 0 it sees. E.g. a 100-wide rect
				// and a 70x10 image score 30*10 = 300, while a 50-wide image scores 0.
				if (freeRect[2] - width < 40)
					ret[2] = (freeRect[2] - width) * height;
				else
					// Too large of a gap to score the waste
					ret[2] = 0;

				if (apply) {
					// Apply this packing
					if (freeRect[2] == width) {
						// Freespace is exactly this width. Just adjust its
						// boundaries.
						freeRect[1] += height;
						freeRect[3] -= height;
					} else {
						// Add the new free rect to the right
						int[] newRect = new int[] { freeRect[0] + width,
								freeRect[1], freeRect[2] - width, freeRect[3] };
						// The image takes the top of the free rect. The rect narrows to the image
						// width and shrinks downward, and the right remainder becomes its own
						// full-height free rect.
						freeRect[1] += height;
						freeRect[3] -= height;
						freeRect[2] = width;

						// The new rect has a larger x, so the search can start after the current
						// index.
						this.insertFreeRect(newRect, freeRectIndex + 1);
					}

					// If this rect is all used up, remove it. Otherwise merge
					// it.
					if (freeRect[3] == 0)
						freeRects.remove(freeRectIndex);
					else
						mergeAt(freeRectIndex);
				}
			} else {
				// We did not hit the first scenario, which meant that this rect
				// cannot hold the entire
				// rect. So we must span multiple
				int[] spanning = findSpanningRects(freeRect, freeRectIndex,
						width, height);

				if (spanning == null)
					// None found
					ret = null;
				else {
					ret[0] = freeRect[0];
					ret[1] = spanning[0];
					ret[2] = 0;

					// Calculate the wasted space. For each overlapping rect,
					// add the vertical
					// wasted space. For the last rect, add the vertical wasted
					// space plus the
					// horizontal wasted space along the entire side of where
					// the rect ends.
					for (int i = 1; i < spanning.length; ++i) {
						int[] rect = (int[]) freeRects.get(spanning[i]);
						// This is the part of this rect's width that the placement covers. E.g. a
						// start at x 0 with width 50 over a rect at x 30 of width 40 gives min(20,
						// 40) = 20.
						int rectMaxX = Math.min(freeRect[0] + width - rect[0],
								rect[2]);

						// Gaps above and below count when under 40, or when the placement covers
						// under 40 of a rect at least 40 wide.
						if ((spanning[0] - rect[1]) < 40
								|| (rect[2] >= 40 && rectMaxX < 40))
							ret[2] += (spanning[0] - rect[1]) * rectMaxX;
						if ((rect[1] + rect[3] - spanning[0] - height) < 40
								|| (rect[2] >= 40 && rectMaxX < 40))
							ret[2] += (rect[1] + rect[3] - spanning[0] - height)
									* rectMaxX;

						if (i == spanning.length - 1 && (rect[2] - rectMaxX) < 40)
							ret[2] += (rect[2] - rectMaxX) * rect[3];
					}

					if (apply) {
						// Markers for which rects can be merged after the
						// changes have been made.
						// Remember the rect included in this list will have its
						// index increased
						// by 1 for each split
						int[] toBeMerged = new int[spanning.length * 2];
						int listSize = 0;

						// Apply this width, adjusting all spanning rects
						// Note that we are applying the packing in reverse
						// order, so the indices of the earlier spanning
						// rects stay valid.
						for (int i = spanning.length - 1; i >= 1; --i) {
							int[] rect = (int[]) freeRects.get(spanning[i]);
							int xOverlap = Math.min(freeRect[0] + width
									- rect[0], rect[2]);

							// Only the last spanned rect can have width left on the right. It is
							// handled first, before any merge index is recorded, so this insert
							// needs no index adjustment.
							if (i == spanning.length - 1
									&& rect[2] - xOverlap > 0) {
								// Add a rect to the right on the last spanned
								// rect
								int[] newRect = new int[] { rect[0] + xOverlap,
										rect[1], rect[2] - xOverlap, rect[3] };
								insertFreeRect(newRect, spanning[i] + 1);
							}

							// If this spans below, split the rect below
							if (spanning[0] > rect[1]
									&& (rect[1] + rect[3]) > (spanning[0] + height)) {
								// Free space is left both above and below the placement. The rect
								// keeps the upper part and the lower part becomes a new rect at
								// the next index.
								int[] newRect = new int[] {
										rect[0],
										spanning[0] + height,
										xOverlap,
										rect[1] + rect[3] - spanning[0]
												- height };
								rect[2] = xOverlap;
								rect[3] = spanning[0] - rect[1];
								// Note that we don't have to insert, but just
								// add
								// since we are going in reverse order this will
								// still
								// be the correct spot

								freeRects.add(spanning[i] + 1, newRect);

								// Now increase the index for all existing rects
								// by
								// 1; note that we do not need to do this for
								// the
								// rect we just split, but this value gets
								// added
								// in next anyway
								for (int j = 0; j < listSize; ++j)
									++toBeMerged[j];

								// Add the two rects since we will need to merge
								// them
								toBeMerged[listSize++] = spanning[i] + 1;
								toBeMerged[listSize++] = spanning[i];
							} else if (spanning[0] > rect[1]) {
								// This rect's height is the new spanning value
								rect[2] = xOverlap;
								rect[3] = spanning[0] - rect[1];
								toBeMerged[listSize++] = spanning[i];
							} else if ((rect[1] + rect[3]) > (spanning[0] + height)) {
								// We need to resize the rect
								rect[2] = xOverlap;
								rect[3] = rect[1] + rect[3] - spanning[0]
										- height;
								rect[1] = spanning[0] + height;
								toBeMerged[listSize++] = spanning[i];
							} else {
								// This rect is fully taken out
								freeRects.remove(spanning[i]);

								// Every free rect in the merged list will have
								// its
								// index shifted one down
								for (int j = 0; j < listSize; ++j)
									--toBeMerged[j];
							}
						}

						// Merges
						for (int i = 0; i < listSize; ++i)
							mergeAt(toBeMerged[i]);
					}
				}
			}
		}

		return ret;
	}

	// Used by reserveSpace to find a list of spanning rectangles when
	// the horizontal width is not covered by one rectangle
	private int[] findSpanningRects(int[] startRect, int startIndex, int width,
			int height) {
		// The result is [y, startIndex, following indices...], where y is the top of the window
		// all chosen rects share; the window narrows at each step. Only rects starting exactly at
		// the current right edge count. One whose shared window is shorter than height is skipped,
		// not treated as the end. The result is null if the run ends first.
		List spanRects = new ArrayList();
		spanRects.add(Integer.valueOf(startIndex));

		int minY = startRect[1];
		int maxY = startRect[1] + startRect[3];
		int remainingX = width - startRect[2];
		int maxX = startRect[0] + startRect[2];

		for (int i = startIndex + 1; i < freeRects.size(); ++i) {
			int[] nextRect = (int[]) freeRects.get(i);

			// The rectangle has to adjoin on the x axis and overlap on the
			// y axis
			if (nextRect[0] == maxX) {
				int overlapYStart = Math.max(minY, nextRect[1]);
				int overlapYEnd = Math.min(maxY, nextRect[1] + nextRect[3]);
				if (overlapYEnd - overlapYStart >= height) {
					// Adjust the rectangle data to account for this spanning
					// rect
					spanRects.add(Integer.valueOf(i));
					remainingX -= nextRect[2];
					// remainingX can go negative; the last rect then has width left over, which
					// reserveSpace turns into a new free rect.
					if (remainingX <= 0) {
						// We are complete, build the return array
						int[] returned = new int[spanRects.size() + 1];
						returned[0] = overlapYStart;

						for (int j = 0; j < spanRects.size(); ++j)
							returned[j + 1] = ((Integer) spanRects.get(j))
									.intValue();

						return returned;
					} else {
						maxX += nextRect[2];
						minY = overlapYStart;
						maxY = overlapYEnd;
					}
				}
			} else if (nextRect[0] > maxX)
				break;
		}

		// Nothing found
		return null;
	}

	public void reset() {
		// Pending uploads are left untouched.
		freeRects.clear();
		freeRects.add(new int[] { 0, 0, width, height });
	}

	@Override
	public void unload(GL10 gl) {
		// textureCount changes only when loaded flips, keeping it paired with load.
		if (loaded && gl != null) {
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glDeleteTextures(1, new int[] { textureId }, 0);
			loaded = false;
			TextureCache.textureCount--;
		}
	}

	public void setLinear(boolean linear) {
		this.linear = linear;
	}

	public void returnRect(int[] rect) {
		// The array itself is stored and later changed by splits and merges. Only its x span is
		// restitched against neighbours.
		insertFreeRect(rect, 0);
		trimFreeRange(rect[0], rect[0] + rect[2]);
	}

	public void returnRects(int[][] rects) {
		// The range starts inverted so the first rect sets it; with no rects, trimFreeRange
		// changes nothing.
		int minX = this.width;
		int maxX = 0;

		for (int i = 0; i < rects.length; ++i) {
			insertFreeRect(rects[i], 0);

			if (rects[i][0] < minX)
				minX = rects[i][0];
			if (rects[i][0] + rects[i][2] > maxX)
				maxX = rects[i][0] + rects[i][2];
		}

		trimFreeRange(minX, maxX);
	}

	public boolean packAll(GlImage[] images, int[][] rects) {
		// Sort widest to narrowest
		int[] order = new int[images.length];

		boolean ret = true;
		for (int i = 0; i < order.length; ++i)
			order[i] = i;
		// This is a selection sort, widest first; order maps packing position to image index.
		for (int i = 0; i < order.length - 1; ++i)
			for (int j = i + 1; j < order.length; ++j)
				if (images[order[i]].getWidth() < images[order[j]].getWidth()) {
					int swap = order[i];
					order[i] = order[j];
					order[j] = swap;
				}

		// Pack in order
		synchronized (pendingItems) {
			// The lock is held for the whole pass so no other thread adds pending entries in
			// between, and the rollback relies on the last entries being this call's own.
			for (int i = 0; i < order.length; ++i) {
				rects[order[i]] = allocate(images[order[i]]);

				if (rects[order[i]] == null) {
					// We couldn't get all the rects.
					int start = pendingItems.size() - 1;
					for (i -= 1; i >= 0; --i) {
						returnRect(rects[order[i]]);
						pendingItems.remove(start);
						pendingX.remove(start);
						pendingY.remove(start);
						--start;
					}

					ret = false;
					break;
				}
			}
		}

		return ret;
	}

	public int[] allocate(GlImage image) {
		int width = image.getWidth();
		int height = image.getHeight();

		int freeBestRect = -1;
		int bestWaste = Integer.MAX_VALUE;
		// The first pass only scores. The first zero-waste rect wins at once; otherwise the lowest
		// waste wins, the earliest on a tie.
		for (int i = 0; i < freeRects.size(); ++i) {
			int[] wasted = reserveSpace(i, width, height, false);

			if (wasted != null) {
				if (wasted[2] == 0) {
					freeBestRect = i;
					break;
				} else if (wasted[2] < bestWaste) {
					bestWaste = wasted[2];
					freeBestRect = i;
				}
			}
		}

		int[] ret;
		if (freeBestRect == -1)
			// No space
			ret = null;
		else {
			int[] wasted = reserveSpace(freeBestRect, width, height, true);
			synchronized (pendingItems) {
				pendingItems.add(image);
				pendingX.add(Integer.valueOf(wasted[0]));
				pendingY.add(Integer.valueOf(wasted[1]));
			}
			// The returned array is new. Passing it to returnRect later hands it to the free list,
			// which keeps and mutates it.
			ret = new int[] { wasted[0], wasted[1], width, height };
		}

		return ret;
	}

	@Override
	public void load(GL10 gl) {
		if (!loaded) {
			int[] tex = new int[1];
			gl.glGenTextures(1, tex, 0);
			textureId = tex[0];
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
			// The setLinear choice takes effect only here, when a texture is created.
			gl
					.glTexParameterf(GL10.GL_TEXTURE_2D,
							GL10.GL_TEXTURE_MIN_FILTER,
							linear ? GL10.GL_LINEAR : GL10.GL_NEAREST);
			gl
					.glTexParameterf(GL10.GL_TEXTURE_2D,
							GL10.GL_TEXTURE_MAG_FILTER,
							this.linear ? GL10.GL_LINEAR : GL10.GL_NEAREST);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
					GL10.GL_CLAMP_TO_EDGE);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
					GL10.GL_CLAMP_TO_EDGE);

			// This allocates width x height RGBA storage with no pixel data, and pending images
			// are then written into it at their positions.
			gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, width, height,
					0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, null);

			loaded = true;
			TextureCache.textureCount++;
		} else
			gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textureId);

		// Any old data gets uploaded
		synchronized (pendingItems) {
			// Pending uploads go out on every load after binding, and the three parallel lists are
			// cleared together.
			if (pendingItems.size() > 0) {
				for (int i = 0; i < pendingItems.size(); ++i)
					((GlImage) pendingItems.get(i)).upload(gl,
							((Integer) pendingX.get(i)).intValue(),
							((Integer) pendingY.get(i)).intValue());

				pendingItems.clear();
				pendingX.clear();
				pendingY.clear();
			}
		}
	}

	public void queue(GlImage[] images, int[][] regions) {
		for (int i = 0; i < images.length; ++i) {
			synchronized (pendingItems) {
				pendingItems.add(images[i]);
				pendingX.add(Integer.valueOf(regions[i][0]));
				pendingY.add(Integer.valueOf(regions[i][1]));
			}
		}
	}

	/**
	 * Returns whether or not this texture is empty - that is, if it has no
	 * loaded sub-textures.
	 */
	public boolean isEmpty() {
		boolean ret = false;

		// This is true only when the free list has merged back into the single full-size rect.
		if (freeRects.size() == 1) {
			int[] freeRect = (int[]) freeRects.get(0);
			if (freeRect[0] == 0 && freeRect[1] == 0 && freeRect[2] == width
					&& freeRect[3] == height)
				ret = true;
		}

		return ret;
	}

	public void invalidate() {
		// Nothing is deleted here. The next load makes a new texture name, counts it again and
		// uploads only what is pending, so earlier images appear only if re-queued with queue.
		loaded = false;
	}
}
