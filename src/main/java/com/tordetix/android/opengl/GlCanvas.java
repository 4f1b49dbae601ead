/*
 * Implements the Graphics drawing calls by recording primitives into a list of GlyphLayout objects
 * instead of drawing at once, then replays the layouts that are not fixed when renderGl is called
 * with a GL10 context. Each area-based draw call first tests its box against the clip through
 * isVisible, turns coordinates into short vertices with y negated, and appends them to the current
 * layout in shape, which rebuildShape puts at the end of shapes. Changes to origin, scale or clip
 * either update a fixed layout in place or start a new layout, so earlier primitives keep their
 * own settings. Static fields hold the viewport size, a scratch vertex buffer and per-frame render
 * values shared by every canvas, and renderGl clears those values at the start of each frame.
 */
package com.tordetix.android.opengl;

import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.ui.Graphics;
import javax.ui.Picture;
import javax.ui.TextStyle;

public class GlCanvas extends Graphics {

	/**
	 * Shared by every canvas; used for glViewport, for the full-viewport test in resetClip and as
	 * the reported clip size when no clip is set.
	 */
	public static int viewportWidth;
	public static int viewportHeight;
	/**
	 * Counts renderGl calls on any canvas.
	 */
	public static int frameCounter;
	/**
	 * Per-frame render values shared by all canvases; renderGl sets them back to zero or null
	 * before any layout renders.
	 */
	public static float lastTranslateX = 0;
	public static float lastTranslateY = 0;
	public static float lastRotation = 0;
	public static GlTexture currentState = null;
	public static int stateCounter = 0;
	public static ClipRect currentClipRect = null;

	/**
	 * Scratch vertices shared by every instance; fillRect, drawLine, drawTriangle and
	 * drawRectOutline overwrite it from index 0 on each call, using at most 12 entries.
	 */
	protected static short[] vertexBuffer = new short[24]; // 2*12

	/**
	 * When true, fillRect puts the right edge at x + width - 1 instead of x + width.
	 */
	public static boolean tightCoords = true;
	/**
	 * Makes resetClip compare a rectangle's right and bottom edges with the viewport size divided
	 * by scale instead of the raw viewport size.
	 */
	public static boolean clipRegionActive = false;

	protected float originX;
	protected float originY;
	protected int color;
	protected ClipRect clipRect;
	/**
	 * True right after a new layout was started or the current one was reclipped; isVisible
	 * reclips only while it is false, and resetClip clears it when the layout's clip still
	 * overlaps the new clip.
	 */
	protected boolean needsRebuild;

	/**
	 * Layouts in recording order; renderGl replays the non-fixed ones in this order.
	 */
	protected List shapes;
	protected GlyphLayout shape;
	protected float scale;
	protected Typeface typeface;
	protected int textSize;
	/**
	 * Passed as the flags argument by drawFrameDefault; -1 after construction and reset.
	 */
	protected int defaultFrame;
	/**
	 * When true, addShapes and addShapesOffset throw and applyBrush marks the brush's vertex and
	 * index buffers as not in use before applying it.
	 */
	public boolean permanent = false;

	/**
	 * The first layout must exist before translate or setScale run, since both compare against
	 * shape.
	 */
	public GlCanvas() {
		shapes = new ArrayList();
		setFont(TextStyle.createDefault());
		color = 0xffffffff;
		originX = originY = 0;
		scale = 1.0f;
		clipRect = null;
		defaultFrame = -1;
		rebuildShape();
		needsRebuild = true;
	}

	/**
	 * Copies font, colour, origin, scale, clip and defaultFrame but none of the recorded layouts
	 * or the permanent flag; the clip gets its own ClipRect object rather than sharing the
	 * source's.
	 */
	public GlCanvas(GlCanvas source) {
		shapes = new ArrayList();
		setFont(source.getFont());
		color = source.color;
		originX = source.originX;
		originY = source.originY;
		scale = source.scale;
		if (source.clipRect != null) {
			clipRect = new ClipRect(source.clipRect.x, source.clipRect.y,
					source.clipRect.width, source.clipRect.height);
		}
		defaultFrame = source.defaultFrame;
		rebuildShape();
		needsRebuild = true;
	}

	// caching
	private int[] cachedEllipse;
	/**
	 * Holds only the last table and its size, so alternating arc sizes rebuild it on every call.
	 */
	private int cachedEllipseW;
	private int cachedEllipseH;

	/**
	 * Returns a quarter ellipse with semi-axes w and h as interleaved (x, y) pairs, one per
	 * integer step along the longer axis. Example w = 3, h = 4: y runs 0..4 and x = round(sqrt(9 -
	 * 9y²/16)), giving (3,0), (3,1), (3,2), (2,3), (0,4). Equal sizes take the x-driven branch,
	 * and w = h = 0 yields the single pair (0,0). Callers may get the cached array back, so they
	 * must not write into it.
	 */
	private int[] buildEllipseTable(int w, int h) {
		if (cachedEllipse != null && cachedEllipseW == w && cachedEllipseH == h) {
			return cachedEllipse;
		}
		int[] result;
		float a2 = w * w;
		float b2 = h * h;

		// choose the best driven path
		if (w < h) {
			result = new int[(h + 1) * 2];
			result[0] = w;
			result[1] = 0;
			for (int i = 1; i <= h; ++i) {
				result[(i << 1) + 1] = i;
				result[i << 1] = (int) Math.round(Math.sqrt((a2 * b2 - i * i
						* a2)
						/ b2));
			}
		} else {
			result = new int[(w + 1) * 2];
			result[0] = 0;
			result[1] = h;
			for (int i = 1; i <= w; ++i) {
				result[i << 1] = i;
				result[(i << 1) + 1] = (int) Math.round(Math.sqrt((a2 * b2 - i
						* i * b2)
						/ a2));
			}
		}
		cachedEllipse = result;
		cachedEllipseW = w;
		cachedEllipseH = h;
		return result;
	}

	/**
	 * Starts a layout with the current origin, scale and clip, owned by this canvas, so later draw
	 * calls go to it while the previous layout keeps what it already holds.
	 */
	protected void rebuildShape() {
		shape = new GlyphLayout(originX, originY, scale, clipRect);
		shape.setOwner(this);
		shapes.add(shape);
	}

	/**
	 * A fixed layout is rescaled in place; otherwise a new layout is started so primitives already
	 * recorded keep the old scale. Nothing changes when the layout already has this scale.
	 */
	public void setScale(float value) {
		this.scale = value;
		if (shape.getScale() != scale) {
			// shape is fixed by now, update its scale
			if (shape.isFixed()) {
				shape.setScale(scale);
			}
			else {
				rebuildShape();
				needsRebuild = true;
			}
		}
	}

	/**
	 * Offsets add onto the origin; the layout is then updated or replaced the same way as in
	 * setScale.
	 */
	public void translate(float x, float y) {
		originX += x;
		originY += y;
		if (shape.getOriginX() != originX || shape.getOriginY() != originY) {
			// shape is fixed by now, update its translation
			if (shape.isFixed()) {
				shape.setOriginX(originX);
				shape.setOriginY(originY);
			}
			else {
				rebuildShape();
				needsRebuild = true;
			}
		}
	}

	/**
	 * Example: 0x00ff0000 becomes 0xffff0000, so a zero alpha cannot be stored, while 0x80ff0000
	 * is kept as given.
	 */
	@Override
	public void setColor(int color) {
		// make sure there's always alpha value at the top byte
		this.color = (color & (0xff << 24)) == 0 ? color | (0xff << 24) : color;
	}

	@Override
	public void translate(int dx, int dy) {
		translate((float) dx, (float) dy);
	}

	/**
	 * The first clip is taken as given; later ones narrow the current clip by intersection, and
	 * resetClip then decides whether the result counts as a clip at all.
	 */
	@Override
	public void clip(int x, int y, int width, int height) {
		if (clipRect == null) {
			resetClip(x, y, width, height);
		} else {
			// get intersection using existing clip
			ClipRect clipObj = new ClipRect(x, y, width, height);
			clipObj.intersect(clipRect);
			resetClip(clipObj.x, clipObj.y, clipObj.width, clipObj.height);
		}
	}

	@Override
	public void drawRoundRect(int x, int y, int width, int height, int arcW,
			int arcH) {
		// These three rectangles cover everything but the corners: the top and bottom strips
		// between the arcs and the full-width middle band.
		fillRect(x + arcW, y, width - (arcW << 1), arcH);
		fillRect(x + arcW, y + height - arcH, width - (arcW << 1), arcH);
		fillRect(x, y + arcH, width, height - (arcH << 1));

		// Each corner is a fan of tl - 1 triangles from its arc centre through consecutive table
		// points, with the offset signs mirrored per corner; these go through drawTriangle, which
		// does no visibility test.
		int[] table = buildEllipseTable(arcW, arcH);
		int tl = table.length >> 1;

		// top-left corner
		int centerX = (x + arcW);
		int centerY = (y + arcH);
		for (int i = 0; i < tl - 1; i++) {
			int index = i << 1;
			drawTriangle(centerX, centerY, centerX - table[index], centerY
					- table[index + 1], centerX - table[index + 2], centerY
					- table[index + 3]);
		}

		// top-right corner
		centerX = (x + width - arcW);
		centerY = (y + arcH);
		for (int i = 0; i < tl - 1; i++) {
			int index = i << 1;
			drawTriangle(centerX, centerY, centerX + table[index], centerY
					- table[index + 1], centerX + table[index + 2], centerY
					- table[index + 3]);
		}

		// bottom-left corner
		centerX = (x + arcW);
		centerY = (y + height - arcH);
		for (int i = 0; i < tl - 1; i++) {
			int index = i << 1;
			drawTriangle(centerX, centerY, centerX - table[index], centerY
					+ table[index + 1], centerX - table[index + 2], centerY
					+ table[index + 3]);
		}

		// bottom-right corner
		centerX = (x + width - arcW);
		centerY = (y + height - arcH);
		for (int i = 0; i < tl - 1; i++) {
			int index = i << 1;
			drawTriangle(centerX, centerY, centerX + table[index], centerY
					+ table[index + 1], centerX + table[index + 2], centerY
					+ table[index + 3]);
		}
	}

	public void drawFrame(QuadBatch atlas, int iFrame, int transform, int x,
			int y, int flags) {
		// if a clipping region is present, check whether there's anything to
		// draw
		if (clipRect != null) {
			// Transform values of 4 or more swap the frame's width and height for the test;
			// without a clip the frame goes to the layout untested.
			int totalW, totalH;
			if (transform >= 4) {
				totalW = atlas.getHeight(iFrame);
				totalH = atlas.getWidth(iFrame);
			} else {
				totalW = atlas.getWidth(iFrame);
				totalH = atlas.getHeight(iFrame);
			}
			if (!isVisible(x, y, totalW, totalH)) {
				return;
			}
		}
		shape.drawFrame(atlas, iFrame, transform, x, y, flags);
	}

	public void drawFrameDefault(QuadBatch atlas, int iFrame, int transform,
			int x, int y, int transX, int transY) {
		// transX and transY are passed as totalW and totalH, and defaultFrame as the flags value.
		drawFrameSized(atlas, iFrame, transform, x, y, transX, transY,
				defaultFrame);
	}

	public void drawFrameSized(QuadBatch atlas, int iFrame, int transform,
			int x, int y, int totalW, int totalH, int flags) {
		// if a clipping region is present, check whether there's anything to
		// draw
		if (clipRect != null) {
			// A size of -1 falls back to the atlas frame size; for transforms 4 and above the
			// given sizes swap too, so totalH becomes the tested width.
			int actualW, actualH;
			if (transform >= 4) {
				actualW = totalH != -1 ? totalH : atlas.getHeight(iFrame);
				actualH = totalW != -1 ? totalW : atlas.getWidth(iFrame);
			} else {
				actualW = totalW != -1 ? totalW : atlas.getWidth(iFrame);
				actualH = totalH != -1 ? totalH : atlas.getHeight(iFrame);
			}
			if (!isVisible(x, y, actualW, actualH)) {
				return;
			}
		}
		shape.drawFrameSized(atlas, iFrame, transform, x, y, totalW, totalH,
				flags);
	}

	public void addShapes(GlCanvas source) {
		if (permanent) {
			throw new IllegalArgumentException(
					"this method can't be used in permanent context.");
		}
		// Each non-fixed layout of source is merged into the current layout through addLayout;
		// fixed ones are skipped.
		int ns = source.shapes.size();
		for (int i = 0; i < ns; i++) {
			GlyphLayout layout = (GlyphLayout) source.shapes.get(i);
			if (!layout.isFixed()) {
				shape.addLayout(layout);
			}
		}
	}

	public void addShapesOffset(GlCanvas source, int x, int y) {
		if (permanent) {
			throw new IllegalArgumentException(
					"this method can't be used in permanent context.");
		}
		// A fixed current layout is lifted off the end of shapes so source's layouts can be
		// inserted before it, and it is put back last below.
		if (shape.isFixed()) {
			shapes.remove(shapes.size() - 1);
		}

		int ns = source.shapes.size();
		for (int i = 0; i < ns; i++) {
			GlyphLayout layout = (GlyphLayout) source.shapes.get(i);
			if (!layout.isFixed()) {
				// The offset is scaled by each layout's own scale and applied to source's layout
				// objects themselves, which then sit in both lists.
				layout.translateX(x * layout.getScale());
				layout.translateY(y * layout.getScale());
				shapes.add(layout);
			}
		}

		if (shape.isFixed()) {
			shapes.add(shape);
		} else {
			rebuildShape();
		}

	}

	public void applyBrush(Brush brush, int modifiers) {
		if (permanent) {
			brush.vertices.setInUse(false);
			brush.indices.setInUse(false);
		}
		shape.applyBrush(brush, modifiers);
	}

	@Override
	public void drawString(String str, int x, int y, int anchor) {

		FontTexture font = TextureCache.getFont(typeface, textSize);

		if (anchor == 0) {
			anchor = 20; // top | left
		}

		// Bits 1 and 8 select horizontal centre or right; left (4) and mixes such as 9 match no
		// case and leave x as is. Example: width 50 with anchor 17 moves x left by 25.
		switch (anchor & 0xd) {
		case 1: // horizontal center
			x -= font.measureWidth(str, textSize) / 2;
			break;
		case 8: // right
			x -= font.measureWidth(str, textSize);
			break;
		}

		// Only a single vertical bit matches a case; baseline throws and mixed values leave y
		// unchanged.
		switch (anchor & 0x72) {
		case 64: // baseline
			throw new IllegalArgumentException("this option is not allowed.");
		case 32: // bottom
			y -= font.scaleHeight(textSize);
			break;
		case 2: // vertical center
			y -= font.scaleHeight(textSize) / 2;
			break;
		case 16: // top
			break;
		}

		// if a clipping region is present, check whether there's anything to
		// draw
		if (clipRect != null
				&& !isVisible(x, y, font.measureWidth(str, textSize),
						font.scaleHeight(textSize))) {
			return;
		}
		// The clip test above uses the box after anchoring, and the text is drawn from that
		// adjusted top-left corner in the current colour.
		font.drawText(this, str, x, y, color, textSize);
	}

	public void drawTextWithShadow(String str, int x, int y, int anchor,
			int secondaryColor) {

		FontTexture font = TextureCache.getFont(typeface, textSize);

		if (anchor == 0) {
			anchor = 20; // top | left
		}

		// The box is taken as 2 units wider and taller than the text to fit the shadow, so each
		// offset adds half or all of those 2 units. Example: a 50-wide string anchored right at x
		// = 100 starts at 48.
		switch (anchor & 0xd) {
		case 1: // horizontal center
			x -= 1 + font.measureWidth(str, textSize) / 2;
			break;
		case 8: // right
			x -= 2 + font.measureWidth(str, textSize);
			break;
		}

		switch (anchor & 0x72) {
		case 64: // baseline
			throw new IllegalArgumentException("this option is not allowed.");
		case 32: // bottom
			y -= 2 + font.scaleHeight(textSize);
			break;
		case 2: // vertical center
			y -= 1 + font.scaleHeight(textSize) / 2;
			break;
		case 16: // top
			break;
		}

		// if a clipping region is present, check whether there's anything to
		// draw
		if (clipRect != null
				&& !isVisible(x, y, font.measureWidth(str, textSize) + 2,
						font.scaleHeight(textSize) + 2)) {
			return;
		}

		// if no alpha value provided, force it to 0xff
		secondaryColor = (secondaryColor & (0xff << 24)) == 0 ? secondaryColor
				| (0xff << 24) : secondaryColor;
		font.drawShadowedText(this, str, x, y, color, secondaryColor, textSize);
	}

	@Override
	public void setFont(TextStyle style) {
		// Typeface and the truncated text size are kept because every text call looks up its
		// FontTexture by them.
		super.setFont(style);
		this.typeface = style.getPaint().getTypeface();
		textSize = (int) style.getPaint().getTextSize();
	}

	/**
	 * Picture-based drawing is not supported here and always throws.
	 */
	@Override
	public void drawImage(Picture graphics, int x, int y, int flags) {
		throw new IllegalArgumentException(
				"this method can't be used.");
	}

	@Override
	public void drawScaledImage(Picture graphics, int x, int y, int flags,
			float scale) {
		throw new IllegalArgumentException(
				"this method can't be used.");
	}

	@Override
	public void drawRegion(Picture graphics, int subX, int subY, int subW,
			int subH, int x, int y, int transform, int flags) {
		throw new IllegalArgumentException(
				"this method can't be used.");
	}

	public void renderGl(GL10 gl) {
		frameCounter++;
		// clear cached state at frame start
		currentState = null;
		stateCounter = 0;
		lastTranslateX = 0;
		currentClipRect = null;
		lastTranslateY = 0;
		lastRotation = 0;
		gl.glDisable(GL10.GL_TEXTURE_2D);
		// restore viewport
		gl.glViewport(0, 0, viewportWidth, viewportHeight);
		// render the shapes
		int ns = shapes.size();
		for (int i = 0; i < ns; i++) {
			GlyphLayout layout = (GlyphLayout) shapes.get(i);
			// Fixed layouts are skipped; the rest render in list order.
			if (!layout.isFixed()) {
				layout.render(gl);
			}
		}
	}

	@Override
	public void drawPixels(int[] rgbData, int offset, int scanlength, int x,
			int y, int width, int height, boolean processAlpha) {
		throw new IllegalArgumentException(
				"this method can't be used.");
	}

	// advanced clipping -------------------------------------------------

	protected boolean overlaps(ClipRect a, ClipRect b) {
		// A layout with no clip counts as overlapping any clip; a clipped layout against no clip
		// counts as not overlapping, which makes resetClip reclip or replace the layout.
		if (a == null) {
			return true;
		} else if (b == null) {
			return false;
		}
		return a.intersects(b);
	}

	public int getShapeCount() {
		return shapes.size();
	}

	@Override
	public void setAnchor(int anchor) {
		throw new IllegalArgumentException(
				"this method can't be used.");
	}

	@Override
	public void resetClip(int x, int y, int width, int height) {

		// a region within the viewport bounds is treated as a clip region
		ClipRect newRect = null;
		// A rectangle becomes a clip only when it falls short of the viewport; negative x or y
		// alone never create one. Example: viewport 480x320, scale 2, rectangle (0, 0, 240, 160):
		// with clipRegionActive it is dropped as full-screen since 240 >= 480 / 2, without it the
		// clip is kept because 240 < 480.
		if ((clipRegionActive || x > 0 || y > 0 || (x + width) < viewportWidth
				|| (y + height) < viewportHeight)
				&& (!clipRegionActive || x > 0 || y > 0
						|| !(x + width >= viewportWidth / scale)
						|| !(y + height >= viewportHeight / scale))) {
			newRect = new ClipRect(x, y, width, height);
		}

		// only refresh if changed
		if (clipRect != newRect && (clipRect == null || newRect == null || !clipRect.equals(newRect))) {
			clipRect = newRect;
			if (!overlaps(shape.getClipRect(), clipRect)) {
				refreshClip();
			} else {
				needsRebuild = false;
			}
		}
	}

	// returns whether the area is visible within the clip region, refreshing
	// the clip of the current shape where needed
	protected boolean isVisible(int x, int y, int width, int height) {
		// The area is shifted by the origin before testing, so clip rectangles are in translated
		// coordinates. Example: origin (10, 0) and a fill at x = 5 is tested at x = 15.
		if (clipRect != null
				&& !clipRect.contains((int) (x + originX), (int) (y + originY),
						width, height)) {
			return false;
		}

		// An area inside the canvas clip but outside the layout's older clip reclips the layout
		// once; needsRebuild then stays true until resetClip clears it.
		if (!needsRebuild
				&& shape.getClipRect() != null
				&& !shape.getClipRect().contains((int) (x + originX),
						(int) (y + originY), width, height)) {
			refreshClip();
		}
		return true;
	}

	@Override
	public void drawRoundRectOutline(int x, int y, int width, int height,
			int arcW, int arcH) {
		// Far edges sit at x + width - 1 and y + height - 1 so the outline stays within the given
		// size; the right and bottom corner centres use the same -1.
		if (isVisible(x, y, width, height)) {
			// straight edges
			drawLine(x + arcW, y, x + width - arcW, y);
			drawLine(x + arcW, y + height - 1, x + width - arcW, y + height - 1);
			drawLine(x, y + arcH, x, y + height - arcH);
			drawLine(x + width - 1, y + arcH, x + width - 1, y + height - arcH);

			// corners
			int[] table = buildEllipseTable(arcW, arcH);
			int il = table.length;
			int centerX, centerY;
			short[] buffer = new short[il];

			// top-left corner
			centerX = x + arcW;
			centerY = (y + arcH);
			for (int i = 0; i < il; i += 2) {
				buffer[i] = (short) (centerX - table[i]);
				buffer[i + 1] = (short) (-centerY + table[i + 1]);
			}
			shape.addLines(buffer, 0, il, color);

			// top-right corner
			centerX = (x + width - arcW - 1);
			centerY = (y + arcH);
			for (int i = 0; i < il; i += 2) {
				buffer[i] = (short) (centerX + table[i]);
				buffer[i + 1] = (short) (-centerY + table[i + 1]);
			}
			shape.addLines(buffer, 0, il, color);

			// bottom-left corner
			centerX = (x + arcW);
			centerY = (y + height - arcH - 1);
			for (int i = 0; i < il; i += 2) {
				buffer[i] = (short) (centerX - table[i]);
				buffer[i + 1] = (short) (-centerY - table[i + 1]);
			}
			shape.addLines(buffer, 0, il, color);

			// bottom-right corner
			centerX = (x + width - arcW - 1);
			centerY = (y + height - arcH - 1);
			for (int i = 0; i < il; i += 2) {
				buffer[i] = (short) (centerX + table[i]);
				buffer[i + 1] = (short) (-centerY - table[i + 1]);
			}
			shape.addLines(buffer, 0, il, color);
		}
	}

	/**
	 * Counts every layout in shapes, fixed ones and those merged from other canvases included.
	 */
	public int countVertices() {
		int count = 0;
		for (int i = 0; i < shapes.size(); i++) {
			count += ((GlyphLayout) shapes.get(i)).vertices.size();
		}
		return count;
	}

	@Override
	public void drawArcOutline(int x, int y, int width, int height,
			int startAngle, int arcAngle) {
		if (isVisible(x, y, width, height)) {
			// Arc points are offsets around (x, y), which acts as the centre; they go into swap
			// because buffer can be the cached array that later calls get back.
			short[] buffer = getArcVertices(width, height, startAngle, arcAngle);
			// offset the arc vertices to the given position
			short[] swap = new short[buffer.length];
			for (int i = 0; i < swap.length; i += 2) {
				swap[i] = (short) (buffer[i] + x);
				swap[i + 1] = (short) (-y + buffer[i + 1]);
			}
			shape.addLines(swap, 0, swap.length, color);
		}

	}

	@Override
	public int getOffsetX() {
		return (int) originX;
	}

	@Override
	public void fillRect(int x, int y, int width, int height) {
		if (isVisible(x, y, width, height)) {
			// y is negated for the layout, so the bottom edge is -(y + height) in both modes. With
			// tightCoords a rectangle at x = 10 of width 5 ends at 14, otherwise at 15.
			int top = -y;
			int negHeight = -height;
			// two triangles covering the rectangle
			if (tightCoords) {
				vertexBuffer[0] = (short) x;
				vertexBuffer[1] = (short) top;
				vertexBuffer[2] = (short) x;
				vertexBuffer[3] = (short) (top + negHeight);
				vertexBuffer[4] = (short) (x + width - 1);
				vertexBuffer[5] = (short) top;
				vertexBuffer[6] = (short) x;
				vertexBuffer[7] = (short) (top + negHeight);
				vertexBuffer[8] = (short) (x + width - 1);
				vertexBuffer[9] = (short) top;
				vertexBuffer[10] = (short) (x + width - 1);
				vertexBuffer[11] = (short) (top + negHeight);
			} else {
				vertexBuffer[0] = (short) x;
				vertexBuffer[1] = (short) top;
				vertexBuffer[2] = (short) x;
				vertexBuffer[3] = (short) (top + negHeight);
				vertexBuffer[4] = (short) (x + width);
				vertexBuffer[5] = (short) top;
				vertexBuffer[6] = (short) x;
				vertexBuffer[7] = (short) (top + negHeight);
				vertexBuffer[8] = (short) (x + width);
				vertexBuffer[9] = (short) top;
				vertexBuffer[10] = (short) (x + width);
				vertexBuffer[11] = (short) (top + negHeight);
			}
			shape.addTriangles(vertexBuffer, 0, 12, color);
		}
	}

	@Override
	public void fillArc(int x, int y, int width, int height,
			int startAngle, int arcAngle) {
		if (isVisible(x, y, width, height)) {
			// Triangles fan out from (x, y); a pair of neighbouring points truncated to the same
			// position is skipped, as it would give a triangle with no area.
			short[] arc = getArcVertices(width, height, startAngle, arcAngle);
			int points = arc.length / 2;
			// fan of triangles from the origin, skipping repeated points
			for (int i = 0; i < points - 1; i++) {
				int index = i * 2;
				if (arc[index] != arc[index + 2]
						|| arc[index + 1] != arc[index + 3]) {
					int x1 = x + arc[index];
					int y1 = y - arc[index + 1];
					int x2 = x + arc[index + 2];
					int y2 = y - arc[index + 3];
					drawTriangle(x, y, x1, y1, x2, y2);
				}
			}
		}
	}

	@Override
	public int getOffsetY() {
		return (int) originY;
	}

	@Override
	public void drawLine(int x1, int y1, int x2, int y2) {
		// The result is ignored; the call only lets the layout be reclipped, as a line gets no
		// area test of its own.
		isVisible(0, 0, viewportWidth, viewportHeight);
		vertexBuffer[0] = (short) x1;
		vertexBuffer[1] = (short) -y1;
		vertexBuffer[2] = (short) x2;
		vertexBuffer[3] = (short) -y2;
		shape.addLines(vertexBuffer, 0, 4, color);
	}

	@Override
	public void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		// Records with no visibility test; fillArc and drawRoundRect test or cover the enclosing
		// box themselves.
		vertexBuffer[0] = (short) x1;
		vertexBuffer[1] = (short) -y1;
		vertexBuffer[2] = (short) x2;
		vertexBuffer[3] = (short) -y2;
		vertexBuffer[4] = (short) x3;
		vertexBuffer[5] = (short) -y3;
		shape.addTriangles(vertexBuffer, 0, 6, color);
	}

	public float getScale() {
		return scale;
	}

	@Override
	public void drawRectOutline(int x, int y, int width, int height) {
		if (isVisible(x, y, width, height)) {
			// Five points trace the outline and close at x - 1 on the top row; the bottom row sits
			// at -(y + height) - 1 in layout coordinates.
			int top = -y;
			int negHeight = -height;
			vertexBuffer[0] = (short) x;
			vertexBuffer[1] = (short) top;
			vertexBuffer[2] = (short) x;
			vertexBuffer[3] = (short) (top + negHeight - 1);
			vertexBuffer[4] = (short) (x + width - 1);
			vertexBuffer[5] = (short) (negHeight + top - 1);
			vertexBuffer[6] = (short) (x + width - 1);
			vertexBuffer[7] = (short) top;
			vertexBuffer[8] = (short) (x - 1);
			vertexBuffer[9] = (short) top;
			shape.addLines(vertexBuffer, 0, 10, color);
		}
	}

	@Override
	public int getClipX() {
		// Without a clip the whole viewport from (0, 0) is reported.
		return clipRect == null ? 0 : clipRect.x;
	}

	@Override
	public int getClipY() {
		return clipRect == null ? 0 : clipRect.y;
	}

	@Override
	public int getClipWidth() {
		return clipRect == null ? viewportWidth : clipRect.width;
	}

	@Override
	public int getClipHeight() {
		return clipRect == null ? viewportHeight : clipRect.height;
	}

	@Override
	public int getColor() {
		// Alpha is stripped, so only the RGB part set through setColor comes back.
		return color & 0xffffff;
	}

	protected void refreshClip() {
		// A fixed layout takes the current clip in place; otherwise a new layout starts with it,
		// leaving what was recorded under the old clip untouched.
		if (shape.isFixed()) {
			shape.setClipRect(clipRect);
		} else {
			rebuildShape();
		}
		needsRebuild = true;
	}

	@Override
	public void release() {
		// Only layouts owned by this canvas are detached; those owned by another canvas are just
		// dropped from the list. Afterwards shape still refers to a layout that is no longer in
		// shapes until reset starts a new one.
		int ns = shapes.size();
		for (int i = 0; i < ns; i++) {
			GlyphLayout layout = (GlyphLayout) shapes.get(i);
			if (layout.getOwner() == this) {
				layout.detach();
			}
		}
		shapes.clear();
	}

	/**
	 * Ends the frame once it is rendered, or unrendered when its view is not current: the
	 * recorded shapes go back to the pool, and the next frame starts with reset.
	 */
	public void endFrame() {
		release();
	}

	public void reset() {
		// Releases the old layouts, then restores the same defaults as the no-argument
		// constructor.
		release();
		setFont(TextStyle.createDefault());
		color = 0xffffffff;
		originX = originY = 0;
		scale = 1.0f;
		clipRect = null;
		defaultFrame = -1;
		rebuildShape();
		needsRebuild = true;
	}

	// Arc cache

	private short[] cachedArc;
	/**
	 * Only the most recent arc is kept, keyed by all four arguments.
	 */
	private int cachedArcW;
	private int cachedArcH;
	private int cachedArcStart;
	private int cachedArcSteps;

	/**
	 * Returns steps + 1 points, one per degree from start, as (x, y) offsets from the centre with
	 * y following sin, truncated toward zero. Example: width 20, height 10, start 0, steps 90
	 * gives (10, 0) first and (0, 5) last. steps = -1 gives an empty array and lower values throw
	 * NegativeArraySizeException.
	 */
	public short[] getArcVertices(int width, int height, int start, int steps) {

		short[] arc;

		if (cachedArc != null && cachedArcW == width && cachedArcH == height
				&& cachedArcStart == start && cachedArcSteps == steps) {
			arc = cachedArc;
		} else {
			arc = new short[(steps + 1) << 1];
			int xRadius = width / 2;
			int yRadius = height / 2;
			for (int i = 0; i <= steps; i++) {
				double radians = ((start + i) % 360) * Math.PI / 180;
				arc[i << 1] = (short) (int) (xRadius * Math.cos(radians));
				arc[(i << 1) + 1] = (short) (int) (Math.sin(radians) * yRadius);
			}
			cachedArc = arc;
			cachedArcW = width;
			cachedArcH = height;
			cachedArcStart = start;
			cachedArcSteps = steps;
		}
		return arc;
	}

}
