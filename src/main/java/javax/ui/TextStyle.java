/*
 * Font description built around an Android Paint. configure sets the size, turns on anti-aliasing
 * and derives the line height and baseline that Graphics and Form use for text placement and
 * padding. Styles map bit 1 to bold, 2 to italic and 4 to underline. The face code is only
 * validated, since the typeface is always replaced by monospace.
 */
package javax.ui;

import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * Wraps a Paint together with its font size and line metrics.
 */
public class TextStyle {
	// 字号大中小
	public static int SIZE_MEDIUM = 16;
	public static int SIZE_SMALL = 14;
	public static int SIZE_LARGE = 18;

	/**
	 * Font metrics whose leading field is overwritten by configure, so it holds half the text size
	 * rather than the font's own value.
	 */
	Paint.FontMetricsInt metrics;
	private int baseline;
	private int lineHeight;
	private Paint paint;
	/**
	 * Set to the font size by every constructor.
	 */
	private int face;

	/**
	 * Leaves paint and metrics unset until applyStyle or configure runs, as create does.
	 */
	protected TextStyle (final int size) {
		this.face = size;
	}

	protected TextStyle (final Paint paint, final int fontSize) {
		this.configure(paint, fontSize);
		this.face = fontSize;
	}

	protected TextStyle (final Typeface f, final int size) {
		this(TextStyle.createPaint(f), size);
	}

	private static Paint createPaint (final Typeface font) {
		final Paint paint = new Paint();
		paint.setTypeface(font);
		return paint;
	}

	public static TextStyle createDefault () {
		return new TextStyle(Typeface.DEFAULT, TextStyle.SIZE_MEDIUM);
	}

	public static TextStyle create (final int fontFace, final int style, final int size) {
		return TextStyle.applyStyle(new TextStyle(size), fontFace, style, size);
	}

	protected static TextStyle applyStyle (final TextStyle result, final int face, final int fstyle, final int fontSize) {
		Typeface typeface;
		// Accepts only face codes 0, 64 and 32 and throws for others; the typeface chosen here is
		// then replaced.
		switch (face) {
			case 0:
				typeface = Typeface.DEFAULT;
				break;
			case 64:
				typeface = Typeface.SANS_SERIF;
				break;
			case 32:
				typeface = Typeface.MONOSPACE;
				break;
			default:
				throw new IllegalArgumentException("unknown face " + face);
		}

		// every face is drawn in monospace
		typeface = Typeface.MONOSPACE;

		int style = Typeface.NORMAL;
		// fstyle bits 1 and 2 choose bold and italic, and bit 4 becomes the underline flag on the
		// paint.
		if ((fstyle & 1) != 0) {
			style = style | Typeface.BOLD;
		}
		if ((fstyle & 2) != 0) {
			style = style | Typeface.ITALIC;
		}

		int flags = 0;
		if ((fstyle & 4) != 0) {
			flags |= Paint.UNDERLINE_TEXT_FLAG;
		}

		final Paint p = new Paint(flags);
		p.setTypeface(Typeface.create(typeface, style));

		result.configure(p, fontSize);
		return result;
	}

	public int measureChar (final char letter) {
		return (int) this.paint.measureText("" + letter);
	}

	public int measureString (final String letters) {
		return (int) this.paint.measureText(letters);
	}

	/**
	 * With size 16: leading = 16 / 2 = 8, lineHeight = 16 + 8 = 24, and the baseline is -ascent +
	 * 4, so an ascent of -15 would put the baseline 19 pixels below the line top.
	 */
	public void configure (final Paint p, final int fontSize) {
		this.paint = p;
		this.paint.setAntiAlias(true);
		this.paint.setTextSize(fontSize);
		this.metrics = p.getFontMetricsInt();

		this.lineHeight = (int) this.paint.getTextSize();
		this.metrics.leading = this.lineHeight / 2;
		this.lineHeight += this.metrics.leading;

		this.baseline = -this.metrics.ascent + this.metrics.leading / 2;
	}

	public Paint getPaint () {
		return this.paint;
	}

	/**
	 * Get the baseline for the current font.
	 */
	public int getBaseline () {
		return this.baseline;
	}

	public int getLineHeight () {
		return this.lineHeight;
	}
}
