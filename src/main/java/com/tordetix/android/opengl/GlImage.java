/*
 * Holds one image for texture upload as a decoded Bitmap with its encoded bytes, an int pixel
 * array, or a direct buffer of raw RGBA bytes. write and read stream it as a tag byte followed by
 * either the encoded file (tag 0) or width, height and raw bytes (tag 1), so a pixel-array image
 * reads back in buffer form. upload copies whatever form is present into the bound texture and
 * then drops the bitmap and the pixel array, so addBorder and swapRedBlue must be called before
 * it.
 */
package com.tordetix.android.opengl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public class GlImage {

	protected Bitmap bitmap;
	protected byte[] data;
	protected int[] pixels;
	protected int width;
	protected int height;
	protected ByteBuffer buffer;
	protected boolean recycleOnUpload;

	public GlImage(byte[] data, int width, int height) {
		// put leaves the position at the end of the data, so the buffer is rewound to let upload
		// read from the first byte.
		buffer = ByteBuffer.allocateDirect(data.length);
		buffer.put(data);
		((Buffer) buffer).position(0);
		this.width = width;
		this.height = height;
	}
	
	public GlImage(Bitmap bitmap, byte[] data) {
		this(bitmap, data, false);
	}

	public GlImage(Bitmap bitmap, byte[] data, boolean recycleOnUpload) {
		this.bitmap = bitmap;
		this.data = data;		
		width = bitmap.getWidth();
		height = bitmap.getHeight();
		this.recycleOnUpload = recycleOnUpload;
	}
	
	public GlImage(int[] pixels, int width, int height) {
		this.pixels = pixels;
		this.width = width;
		this.height = height;
	}
	
	public static GlImage read(DataInputStream dis) throws IOException {
		// A leading 0 marks an encoded file, which is decoded as ARGB_8888 and recycled after its
		// first upload; any other value means width, height, byte count and raw bytes follow.
		if (dis.read() == 0) {
			byte[] data = new byte[dis.readInt()];
			dis.readFully(data);
			BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
			return new GlImage(b, data,true);
		} else {
			int width = dis.readInt();
			int height = dis.readInt();			
			byte[] data = new byte[dis.readInt()];
			dis.readFully(data);
			return new GlImage(data, width, height);
		}
	}
	
	public void swapRedBlue() {
		for(int i = pixels.length - 1; i >= 0; --i) {
			int p = pixels[i];
			// Exchanges bits 0-7 with bits 16-23 and keeps the rest, so 0xFF112233 becomes
			// 0xFF332211.
			pixels[i] = (p & ~0x00ff00ff) | ((p & 0xff) << 16) | ((p & 0xff0000) >> 16);
		}
	}
	
	public void write(DataOutputStream dos) throws IOException {
		if (bitmap != null) {
			dos.write(0);
			dos.writeInt(data.length);
			dos.write(data);
		} else if (pixels != null) {
			dos.write(1);
			dos.writeInt(width);
			dos.writeInt(height);
			int length = pixels.length;
			dos.writeInt(length * 4);
			// Each int is written low byte first, so 0xAABBGGRR goes out as RR, GG, BB, AA.
			for(int i = 0; i < length; ++i) {
				int p = pixels[i];
				dos.write(p);
				dos.write(p >> 8);
				dos.write(p >> 16);
				dos.write(p >> 24);
			}
		} else if (buffer != null) {
			dos.write(1);
			dos.writeInt(width);
			dos.writeInt(height);
			// Reading from a rewound duplicate leaves this buffer's own position untouched.
			ByteBuffer b = buffer.duplicate();
			((Buffer) b).position(0);
			byte[] bytes = new byte[b.capacity()];
			b.get(bytes);
			dos.writeInt(bytes.length);
			dos.write(bytes);
		} else {
			throw new IllegalArgumentException();
		}
	}
	
	public void upload(GL10 g, int x, int y) {
		if (bitmap != null) {
			// The GL format and type follow the bitmap's config; any other config leaves the
			// choice to GLUtils.
			if (bitmap.getConfig() == Bitmap.Config.ARGB_8888) {
				GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, x, y, bitmap, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE);
			} else if (bitmap.getConfig() == Bitmap.Config.ARGB_4444) {
				GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, x, y, bitmap, GL10.GL_RGBA, GL10.GL_UNSIGNED_SHORT_4_4_4_4);
			} else if (bitmap.getConfig() == Bitmap.Config.RGB_565) {
				GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, x, y, bitmap, GL10.GL_RGB, GL10.GL_UNSIGNED_SHORT_5_6_5);
			} else {
				GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, x, y, bitmap);
			}
			if (recycleOnUpload) {
				bitmap.recycle();
			}
			bitmap = null;
		} else if (pixels != null) {
			g.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, x, y, width, height, GL10.GL_RGBA, 
					GL10.GL_UNSIGNED_BYTE, IntBuffer.wrap(pixels));
		} else {
			g.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, x, y, width, height, GL10.GL_RGBA,
					GL10.GL_UNSIGNED_BYTE, buffer);
		}
		pixels = null;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
	
	public void addBorder() {
		if (pixels == null) {
			throw new IllegalArgumentException();
		}
		// Rows are copied into the middle of an array one pixel larger on every side, and each
		// row's end pixels are copied outward. The second and next-to-last rows are then copied to
		// the top and bottom, corners included, so a 2x2 image becomes 4x4.
		int[] newPixels = new int[(width + 2) * (height + 2)];
		for(int y = 0; y < height; ++y) {
			System.arraycopy(pixels, width * y, 
					newPixels, (y + 1) * (width + 2) + 1, width);
		}
		for(int y = 1; y < (height + 1); ++y) {
			newPixels[(width + 2) * y] = newPixels[(width + 2) * y + 1];
			newPixels[(width + 2) * y + width + 1] = newPixels[(width + 2) * y + width];
		}
		System.arraycopy(newPixels, width + 2, newPixels, 0, width + 2);
		System.arraycopy(newPixels, height * (width + 2), 
				newPixels, (height + 1) * (width + 2), width + 2);
		pixels = newPixels;
		width += 2;
		height += 2;
		extendEdges();
	}
	
	protected void extendEdges() {
		// Neighbour offsets in the order left, right, up, down, then the diagonals; skipping the
		// outer ring keeps every offset inside the array.
		int[] neighbors = {-1, 1, -width, width, -width - 1, -width + 1,
				width - 1, width + 1};
		for(int y = 1; y < height - 1; ++y) {
			int offset = y * width;
			for(int x = 1; x < width - 1; ++x) {
				int i = offset + x;
				// A fully transparent pixel takes the colour of its first opaque neighbour but
				// keeps alpha 0, so pixels filled here never seed further fills.
				if ((pixels[i] & 0xff000000) == 0) {
					for(int j = 0; j < 8; ++j) {
						int p = pixels[i + neighbors[j]];
						if ((p & 0xff000000) != 0) {
							pixels[i] = (p & 0x00ffffff);
							break;
						}
					}
				}
			}
		}
	}
}
