/*
 * Wraps an Android Canvas and a single Paint to draw shapes, text and bitmaps, using integer
 * colours and bit-flag anchors. Anchors combine horizontal bits (1 hcenter, 4 left, 8 right) and
 * vertical bits (2 vcenter, 16 top, 32 bottom, 64 baseline), and 0 means top-left. Transform codes
 * 0 to 7 flip or rotate regions. The canvas is saved once at construction, so resetClip can
 * restore it and apply a new clip. The paint is created from the first font and later only takes
 * the typeface, size and underline of new fonts, so colour and style persist.
 */
package javax.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Drawing helper that wraps an Android Canvas and Paint.
 */
public class Graphics {
	private Bitmap bitmap;
	private Paint paint;
	/**
	 * offsetX and offsetY hold the running sum of translate calls, mirroring the canvas
	 * translation.
	 */
	private int offsetX;
	private int offsetY;
	private TextStyle font;
	private int anchor;
	/**
	 * Public so callers can draw on the canvas directly; such calls share this paint but do not
	 * update offsetX or offsetY.
	 */
	public Canvas canvas;

	/**
	 * Create a renderer that renders into an in-memory bitmap.
	 */
	public Graphics (final Bitmap bitmap) {
		this(new Canvas(bitmap), bitmap);
	}

	public Graphics (final Canvas canvas, final Bitmap bitmap) {
		// Runs first, while paint is still null, so setFont creates the paint as a copy of the
		// default font's paint.
		this.setFont(TextStyle.createDefault());
		this.canvas = canvas;
		this.bitmap = bitmap;

		// saved so that resetClip can restore this state
		this.canvas.save();
	}

	protected Graphics () {
	}

	/**
	 * Codes: 0 leaves the image as is; 2 mirrors it horizontally; 3 turns it 180 degrees; 1
	 * mirrors and then turns it 180; 5 and 6 turn it 90 and 270; 7 and 4 mirror and then turn it
	 * 90 and 270. Any other value throws.
	 */
	static Bitmap transformBitmap (final Bitmap bitmap, final int transform) {
		final Matrix matrix = new Matrix();
		final int width = bitmap.getWidth();
		final int height = bitmap.getHeight();

		switch (transform) {
			case 1:
				matrix.postScale(-1, 1);
				matrix.postRotate(180);
				break;
			case 2:
				matrix.postScale(-1, 1);
				break;
			case 3:
				matrix.postRotate(180);
				break;
			case 5:
				matrix.postRotate(90);
				break;
			case 6:
				matrix.postRotate(270);
				break;
			case 7:
				matrix.postScale(-1, 1);
				matrix.postRotate(90);
				break;
			case 4:
				matrix.postScale(-1, 1);
				matrix.postRotate(270);
				break;
			case 0:
				break;
			default:
				throw new IllegalArgumentException("Bad transform");
		}
		// With a rotation of 90 or 270, the result has width and height swapped, so callers must
		// read the size from the returned bitmap.
		return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
	}

	/**
	 * Returns the offset to add to a drawing position so that the anchored point of the bitmap
	 * lands there. Exactly one vertical and one horizontal bit must be set, and the baseline bit
	 * is rejected.
	 */
	static Point anchorPoint (final Bitmap bitmap, int anchor) {
		final int width = bitmap.getWidth();
		final int height = bitmap.getHeight();
		boolean invalid = false;
		int edgeY = 0;
		int edgeX = 0;
		if (anchor == 0) {
			anchor = 20;// top | left
		}
		// 127 covers all seven known bits, so any other bit, or the baseline bit 64, makes the
		// anchor invalid.
		if (((anchor & 127) == anchor && (anchor & 64) == 0)) {// only known bits, no baseline
		} else {
			invalid = true;
		}
		// check vertical first
		if ((anchor & 16) != 0) {// top
			if ((anchor & 34) != 0) {// also bottom or vcenter: invalid
				invalid = true;
			}
		} else if ((anchor & 32) != 0) {// bottom
			if ((anchor & 2) != 0) {// also vcenter: invalid
				invalid = true;
			} else {
				// Offsets use size minus 1. For a 10 by 6 bitmap with anchor 33 (hcenter and
				// bottom), edgeX = -(9 >>> 1) = -4 and edgeY = -5.
				edgeY = edgeY - (height - 1);
			}
		} else if ((anchor & 2) != 0) {// vcenter
			edgeY = edgeY - ((height - 1) >>> 1);
		} else {// no vertical anchor
			invalid = true;
		}
		// check x
		if ((anchor & 4) != 0) {// left
			if ((anchor & 9) != 0) {// also right or hcenter: invalid
				invalid = true;
			}
		} else if ((anchor & 8) != 0) {// right
			if ((anchor & 1) != 0) {// also hcenter: invalid
				invalid = true;
			} else {
				edgeX = edgeX - (width - 1);
			}
		} else if ((anchor & 1) != 0) {// hcenter
			edgeX = edgeX - ((width - 1) >>> 1);
		} else {// no horizontal anchor
			invalid = true;
		}
		if (invalid) {
			throw new IllegalArgumentException("Bad Anchor");
		}
		return new Point(edgeX, edgeY);
	}

	/**
	 * A value whose top byte is zero is treated as plain RGB and made opaque, so 0x00FF00 becomes
	 * 0xFF00FF00. Any other alpha is kept.
	 */
	public void setColor (final int rgb) {
		int color = rgb;
		if (color >> 24 == 0) {
			color = color | 0xff000000;
		}
		this.paint.setColor(color);
	}

	public int getColor () {
		// Removes alpha, so a value set with setColor reads back as 24-bit RGB.
		return this.paint.getColor() & 0x00FFFFFF;
	}

	/**
	 * Moves the origin by the given offset.
	 * 
	 * @param dx
	 *              x offset
	 * @param dy
	 *              y offset
	 */
	public void translate (final int dx, final int dy) {
		this.offsetX += dx;
		this.offsetY += dy;
		// Canvas translation also shifts later clip rectangles and drawing coordinates.
		this.canvas.translate(dx, dy);
	}

	public int getOffsetX () {
		return this.offsetX;
	}

	public int getOffsetY () {
		return this.offsetY;
	}

	/**
	 * Intersects the current clip with the given rectangle.
	 */
	public void clip (final int rectX, final int rectY, final int rectWidth, final int rectHeight) {
		// Clipping only narrows the current clip; resetClip is the way to widen it again.
		this.canvas.clipRect(rectX, rectY, rectX + rectWidth, rectY + rectHeight);
	}

	/**
	 * get clip rectangle from Canvas
	 */
	public int getClipX () {
		return this.canvas.getClipBounds().left;
	}

	public int getClipY () {
		return this.canvas.getClipBounds().top;
	}

	public int getClipWidth () {
		return this.canvas.getClipBounds().width();
	}

	public int getClipHeight () {
		return this.canvas.getClipBounds().height();
	}

	public void drawRoundRect (final int rectX, final int rectY, final int rectWidth, final int rectHeight, final int arcWidth, final int arcHeight) {
		this.canvas.drawRoundRect(new RectF(rectX, rectY, rectX + rectWidth, rectY + rectHeight), arcWidth, arcHeight, this.paint);
	}

	/**
	 * Draws a string at the given anchor.
	 */
	public void drawString (final String text, final int strX, final int strY, final int anchor) {
		int anc;
		if (anchor == 0) {
			// default is top|left
			anc = 20;
		} else {
			anc = anchor;
		}
		int offsetY = strY;
		// The mask keeps bits 1, 4 and 8. Only an exact 8 or an exact 1 changes alignment, so
		// left, zero or a mixed value draws left-aligned.
		switch (anc & 13) {// horizontal bits
			case 8: {// right
				this.paint.setTextAlign(Paint.Align.RIGHT);
				break;
			}
			case 1: {// hcenter
				this.paint.setTextAlign(Paint.Align.CENTER);
				break;
			}
		}
		if (this.font == null) {
			this.font = TextStyle.createDefault();
		}
		// The mask keeps bits 2, 16, 32 and 64, and a mixed value applies no shift. With the
		// default font (lineHeight 24, leading 8), top adds baseline, bottom subtracts 24 -
		// baseline, and baseline adds 8 / 2 = 4 to y.
		switch (anc & 114) {// vertical bits
			case 2:// vcenter
				offsetY = offsetY - (this.font.getLineHeight() - this.font.getBaseline() >> 1);
				break;
			case 16:// top
				offsetY = offsetY + this.font.getBaseline();
				break;
			case 32:// bottom
				offsetY = offsetY - (this.font.getLineHeight() - this.font.getBaseline());
				break;
			case 64:// baseline
				offsetY = offsetY + this.font.metrics.leading / 2;
				break;
		}
		this.canvas.drawText(text, strX, offsetY, this.paint);
		this.paint.setTextAlign(Paint.Align.LEFT);// textAlign不能影响非text函数的算法操作
	}

	public TextStyle getFont () {
		return this.font;
	}

	public void setFont (final TextStyle f) {
		// Only the first call creates the paint. Later calls copy just typeface, size and
		// underline, so the colour and style already set stay in effect.
		final Paint source = f.getPaint();
		if (this.paint != null) {
			this.paint.setTypeface(source.getTypeface());
			this.paint.setTextSize(source.getTextSize());
			this.paint.setUnderlineText(source.isUnderlineText());
		} else {
			this.paint = new Paint(source);
		}
		this.font = f;
	}

	/**
	 * Draws a picture at the given anchor.
	 */
	public void drawImage (final Picture picture, int x, int y, final int anchor) {
		// Anchors are applied by halving with integer division: a 10-pixel-wide picture drawn
		// hcenter at x = 50 starts at 45. A baseline-only anchor falls back to the top edge.
		int anc;
		if (anchor == 0) {
			// default is top|left
			anc = 20;
		} else {
			anc = anchor;
		}
		if ((anc & 8) != 0) {// right
			x -= picture.getWidth();
		} else if ((anc & 1) != 0) {// hcenter
			x -= picture.getWidth() / 2;
		}
		if ((anc & 32) != 0) {// bottom
			y -= picture.getHeight();
		} else if ((anc & 2) != 0) {// vcenter
			y -= picture.getHeight() / 2;
		}
		this.canvas.drawBitmap(picture.getBitmap(), x, y, this.paint);
	}

	/**
	 * Draws a picture scaled by the given factor at the given anchor.
	 */
	public void drawScaledImage (final Picture picture, int x, int y, final int anchor, final float scale) {
		// A scale of exactly 1 uses the unscaled path, so both paths position the picture the same
		// way.
		if (scale == 1) {
			this.drawImage(picture, x, y, anchor);
		} else {
			int anc;
			if (anchor == 0) {
				// default is top|left
				anc = 20;
			} else {
				anc = anchor;
			}

			if ((anc & 8) != 0) {// right
				// The compound assignment truncates the float result: width 10, scale 1.5 and x =
				// 100 with right anchor give x = 85; hcenter gives 100 - 7.5, stored as 92.
				x -= picture.getWidth() * scale;// *scale
			} else if ((anc & 1) != 0) {// hcenter
				x -= picture.getWidth() * scale / 2;// picture width/2*scale=w*scale/2
			}
			if ((anc & 32) != 0) {// bottom
				y -= picture.getHeight() * scale;
			} else if ((anc & 2) != 0) {// vcenter
				y -= picture.getHeight() * scale / 2;
			}
			final Bitmap image = picture.getBitmap();
			// The whole source bitmap is stretched into a destination sized by truncated width
			// times scale and height times scale.
			this.canvas.drawBitmap(image, new Rect(0, 0, image.getWidth(), image.getHeight()), new Rect(x, y, x + (int) (image.getWidth() * scale), y + (int) (image.getHeight() * scale)), this.paint);
		}
	}

	/**
	 * Crops the region, applies the transform, then anchors using the transformed size, so a
	 * rotated region is anchored by its rotated bounds.
	 */
	public void drawRegion (final Picture picture, final int x1, final int y1, final int width, final int height, final int trans, final int x2, final int y2, final int anchor) {
		// imp transform first, then temp bitmap together with anchor
		if (x1 + width > picture.getWidth() || y1 + height > picture.getHeight() || width < 0 || height < 0 || x1 < 0 || y1 < 0) {
			throw new IllegalArgumentException("Area out of Image");
		}
		final Bitmap bitmap = Bitmap.createBitmap(picture.getBitmap(), x1, y1, width, height);
		final Bitmap transBitmap = Graphics.transformBitmap(bitmap, trans);
		// anchorPoint throws for anchors that drawImage accepts, such as 0 bits in one direction
		// or the baseline bit.
		final Point point = Graphics.anchorPoint(transBitmap, anchor);
		final Rect rectSrc = new Rect(0, 0, transBitmap.getWidth(), transBitmap.getHeight());
		final RectF rectDest = new RectF(x2 + point.x, y2 + point.y, x2 + point.x + transBitmap.getWidth(), y2 + point.y + transBitmap.getHeight());
		this.canvas.drawBitmap(transBitmap, rectSrc, rectDest, this.paint);
	}

	public void setAnchor (final int anchorOption) {
		this.anchor = anchorOption;
	}

	public void fillRect (final int rectX, final int rectY, final int rectWidth, final int rectHeight) {
		this.canvas.drawRect(rectX, rectY, rectX + rectWidth, rectY + rectHeight, this.paint);
	}

	public void drawLine (final int x1, final int y1, final int x2, final int y2) {
		this.canvas.drawLine(x1, y1, x2, y2, this.paint);
	}

	/**
	 * After this call, every drawing method fails, because each one uses canvas or paint.
	 */
	public void release () {
		this.canvas = null;
		this.bitmap = null;
		this.paint = null;
	}

	/**
	 * restore returns to the state saved at construction or by the last resetClip, and save
	 * records it again so the next call can do the same.
	 */
	public void resetClip (final int x, final int y, final int width, final int height) {
		this.canvas.restore();
		this.canvas.save();
		this.canvas.clipRect(x, y, x + width, y + height);
	}

	/**
	 * The parameter named transform is passed as the row stride of pixels, and 0 means rows are
	 * width pixels apart.
	 */
	public void drawPixels (final int[] pixels, final int offset, int transform, final int x, final int y, final int width, final int height, final boolean processAlpha) {
		if (transform == 0) {
			transform = width;
		}
		this.canvas.drawBitmap(pixels, offset, transform, x, y, width, height, processAlpha, this.paint);
	}

	public void drawTriangle (final int x1, final int y1, final int x2, final int y2, final int x3, final int y3) {
		final Path path = new Path();
		path.moveTo(x1, y1);
		path.lineTo(x2, y2);
		path.lineTo(x3, y3);
		// The path is closed back to the first point, and the paint's current style decides
		// whether it is filled or outlined.
		path.lineTo(x1, y1);
		this.canvas.drawPath(path, this.paint);
	}

	public void drawRectOutline (final int x, final int y, final int width, final int height) {
		// The outline methods switch to STROKE only for their own call and then put the previous
		// style back, so fills elsewhere are unaffected.
		final Paint.Style old = this.paint.getStyle();
		this.paint.setStyle(Paint.Style.STROKE);
		this.canvas.drawRect(x, y, x + width, y + height, this.paint);
		this.paint.setStyle(old);
	}

	public void drawRoundRectOutline (final int x, final int y, final int width, final int height, final int arcWidth, final int arcHeight) {
		final Paint.Style old = this.paint.getStyle();
		this.paint.setStyle(Paint.Style.STROKE);
		this.canvas.drawRoundRect(new RectF(x, y, x + width, y + height), arcWidth, arcHeight, this.paint);
		this.paint.setStyle(old);
	}

	public void fillArc (final int x, final int y, final int width, final int height, final int startAngle, final int arcAngle) {
		final RectF oval = new RectF(x, y, x + width, y + height);
		// useCenter is false, so with a fill style the chord between the arc ends is filled rather
		// than a pie slice.
		this.canvas.drawArc(oval, startAngle, arcAngle, false, this.paint);
	}

	public void drawArcOutline (final int x, final int y, final int width, final int height, final int startAngle, final int arcAngle) {
		final RectF oval = new RectF(x, y, x + width, y + height);
		final Paint.Style old = this.paint.getStyle();
		this.paint.setStyle(Paint.Style.STROKE);
		this.canvas.drawArc(oval, startAngle, arcAngle, false, this.paint);
		this.paint.setStyle(old);
	}
}
