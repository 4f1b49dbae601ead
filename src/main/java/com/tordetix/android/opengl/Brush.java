package com.tordetix.android.opengl;

import java.nio.Buffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A baked mesh of one mode and texture, such as the glyphs of a cached string: its vertices
 * (x, y, u, v) and their indices, drawn in whatever colour it is applied with.
 */
public class Brush {
	public PooledBuffer vertices;
	public IndexBuffer indices;
	protected int mode;
	protected GlTexture texture;
	protected int count;

	/**
	 * Copies count vertices of source, from vertex start, into buffers of its own.
	 */
	public Brush(PooledBuffer source, int start, int count, int mode, GlTexture texture) {
		this.mode = mode;
		this.texture = texture;
		this.count = count;
		IntBuffer from = source.ints.duplicate();
		((Buffer) from).limit((start + count) * 4).position(start * 4);
		vertices = BufferPool.obtain(count * 4);
		vertices.ints.put(from);
		((Buffer) vertices.floats).position(count * 4);
		indices = BufferPool.obtainShort(count);
		for (int i = 0; i < count; i++) {
			indices.shorts.put((short) i);
		}
	}

	void render(GL10 gl, int color) {
		GlyphLayout.setState(gl, texture, color);
		GlyphLayout.setPointers(gl, vertices, 0);
		Buffer order = indices.shorts.duplicate().position(0);
		gl.glDrawElements(mode, count, GL10.GL_UNSIGNED_SHORT, order);
	}
}
