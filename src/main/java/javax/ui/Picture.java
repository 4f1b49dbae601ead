/*
 * Image wrapper around an Android Bitmap, built from a blank size, a region of another picture,
 * encoded bytes or an ARGB int array. Bitmap configs depend on GameView.useGlSurface: ARGB_8888
 * when it is set, ARGB_4444 otherwise, and RGB_565 where no alpha is needed. Region copies reuse
 * the transform codes of Graphics, and createCanvas returns a Graphics that draws into this
 * bitmap.
 */
package javax.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Image backed by an Android Bitmap.
 */
public class Picture {
	private Bitmap bitmap;

	protected Picture (final Bitmap b) {
		this.bitmap = b;
	}

	public static Picture createBlank (final int w, final int h) {
		// RGB_565 has no alpha channel, so a blank picture is fully opaque.
		final Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		return new Picture(b);
	}

	public static Picture createFromRegion (final Picture picture, final int x, final int y, final int width, final int height, final int trans) {
		Bitmap bitmap = Bitmap.createBitmap(picture.bitmap, x, y, width, height);
		// trans uses the 0 to 7 codes of Graphics.transformBitmap; a 90 or 270 code swaps width
		// and height.
		bitmap = Graphics.transformBitmap(bitmap, trans);
		return new Picture(bitmap);
	}

	public static Picture decode (final byte[] data, final int offset, final int length) {
		final BitmapFactory.Options opts = new BitmapFactory.Options();
		// Decoding always asks for an alpha-capable config, trading memory for colour depth when
		// useGlSurface is off.
		if (GameView.useGlSurface) {
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		} else {
			opts.inPreferredConfig = Bitmap.Config.ARGB_4444;
		}

		final Bitmap bitmap = BitmapFactory.decodeByteArray(data, offset, length, opts);
		return new Picture(bitmap);
	}

	public static Picture decodeWithConfig (final byte[] data, final int offset, final int dataLength, final Bitmap.Config config) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = config;
		final Bitmap bitmap = BitmapFactory.decodeByteArray(data, offset, dataLength, options);
		return new Picture(bitmap);
	}

	public static final Picture createFromPixels (final int[] rgb, final int sourceWidth, final int sourceHeight, final boolean processAlpha) {
		Bitmap.Config cf;
		// Alpha is kept only when processAlpha is true; otherwise alpha values in rgb are dropped
		// by RGB_565.
		if (processAlpha) {
			if (GameView.useGlSurface) {
				cf = Bitmap.Config.ARGB_8888;
			} else {
				cf = Bitmap.Config.ARGB_4444;
			}
		} else {
			cf = Bitmap.Config.RGB_565;
		}
		final Bitmap bitmap = Bitmap.createBitmap(rgb, sourceWidth, sourceHeight, cf);
		return new Picture(bitmap);
	}

	public Bitmap getBitmap () {
		return this.bitmap;
	}

	public void getPixels (final int[] rgb, final int offset, final int scanlength, final int x, final int y, final int width, final int height) {
		this.bitmap.getPixels(rgb, offset, scanlength, x, y, width, height);
	}

	public int getWidth () {
		return this.bitmap.getWidth();
	}

	public int getHeight () {
		return this.bitmap.getHeight();
	}

	public Graphics createCanvas () {

		// Canvas needs a mutable bitmap, such as the one from createBlank, and the new Graphics
		// draws straight into this picture.
		return new Graphics(this.bitmap);
	}
}
