package com.tordetix.android.opengl;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * The display list of one GlCanvas state: its origin, scale and clip. Drawing appends runs of
 * vertices (x, y, u, v; y grows upwards) that share a mode, a texture and a colour; applied
 * brushes and added layouts are drawn by reference, in call order. finish() bakes the runs into
 * brushes and fixes the layout, which then only serves as their source.
 */
public class GlyphLayout {
	public PooledBuffer vertices;
	public List brushes = new ArrayList();
	protected List runs = new ArrayList();
	protected float originX;
	protected float originY;
	protected float scale;
	protected ClipRect clipRect;
	protected GlCanvas owner;
	protected boolean fixed;
	private int[] scratch = new int[24];

	/**
	 * One draw call: count own vertices from start, or a brush, or another layout.
	 */
	static class Run {
		int mode;
		GlTexture texture;
		int color;
		int start;
		int count;
		Brush brush;
		GlyphLayout layout;
	}

	public GlyphLayout(float originX, float originY, float scale, ClipRect clip) {
		this(originX, originY, scale, clip, 2);
	}

	/**
	 * capacity is the number of quads the vertex buffer holds at first; it grows as needed.
	 */
	public GlyphLayout(float originX, float originY, float scale, ClipRect clip, int capacity) {
		this.originX = originX;
		this.originY = originY;
		this.scale = scale;
		this.clipRect = clip;
		vertices = BufferPool.obtain(capacity * 24);
	}

	public void setOwner(GlCanvas canvas) {
		owner = canvas;
	}

	public GlCanvas getOwner() {
		return owner;
	}

	public float getScale() {
		return scale;
	}

	public void setScale(float value) {
		scale = value;
	}

	public boolean isFixed() {
		return fixed;
	}

	public float getOriginX() {
		return originX;
	}

	public float getOriginY() {
		return originY;
	}

	public void setOriginX(float x) {
		originX = x;
	}

	public void setOriginY(float y) {
		originY = y;
	}

	public void translateX(float dx) {
		originX += dx;
	}

	public void translateY(float dy) {
		originY += dy;
	}

	public ClipRect getClipRect() {
		return clipRect;
	}

	public void setClipRect(ClipRect clip) {
		clipRect = clip;
	}

	public void drawFrame(QuadBatch atlas, int frame, int transform, int x, int y, int color) {
		drawFrameSized(atlas, frame, transform, x, y, -1, -1, color);
	}

	public void addGlyph(QuadBatch atlas, int frame, int transform, int x, int y, int color) {
		drawFrame(atlas, frame, transform, x, y, color);
	}

	/**
	 * Adds the frame as two textured triangles tinted by color. A size of -1 takes the frame's
	 * own, and transforms 4 and up swap width and height, as GlCanvas's visibility test does.
	 */
	public void drawFrameSized(QuadBatch atlas, int frame, int transform, int x, int y,
			int width, int height, int color) {
		int w = width != -1 ? width : atlas.getWidth(frame);
		int h = height != -1 ? height : atlas.getHeight(frame);
		if (transform >= 4) {
			int swap = w;
			w = h;
			h = swap;
		}
		int[] uv = new int[12];
		atlas.fillTriangles(frame, transform, uv, 0);
		// the texture pairs run bottom-left, bottom-right, top-left, bottom-right, top-left,
		// top-right
		float left = x, right = x + w, top = -y, bottom = -(y + h);
		vertex(0, left, bottom, uv[0], uv[1]);
		vertex(1, right, bottom, uv[2], uv[3]);
		vertex(2, left, top, uv[4], uv[5]);
		vertex(3, right, bottom, uv[6], uv[7]);
		vertex(4, left, top, uv[8], uv[9]);
		vertex(5, right, top, uv[10], uv[11]);
		add(GL10.GL_TRIANGLES, atlas.texture, color, 6);
	}

	/**
	 * Adds the n / 2 points (x, y with y negated) of a connected line as separate segments.
	 */
	public void addLines(short[] points, int offset, int n, int color) {
		int segments = n / 2 - 1;
		for (int i = 0; i < segments; i++) {
			int p = offset + i * 2;
			vertex(i * 2, points[p], points[p + 1], 0, 0);
			vertex(i * 2 + 1, points[p + 2], points[p + 3], 0, 0);
		}
		add(GL10.GL_LINES, null, color, segments * 2);
	}

	/**
	 * Adds n / 2 points (x, y with y negated), three to each filled triangle.
	 */
	public void addTriangles(short[] points, int offset, int n, int color) {
		for (int i = 0; i < n / 2; i++) {
			vertex(i, points[offset + i * 2], points[offset + i * 2 + 1], 0, 0);
		}
		add(GL10.GL_TRIANGLES, null, color, n / 2);
	}

	public void applyBrush(Brush brush, int color) {
		Run run = new Run();
		run.brush = brush;
		run.color = color;
		runs.add(run);
	}

	/**
	 * Draws layout, under its own origin and scale, inside this one.
	 */
	public void addLayout(GlyphLayout layout) {
		Run run = new Run();
		run.layout = layout;
		runs.add(run);
	}

	/**
	 * Bakes each run of own vertices into a brush and fixes the layout.
	 */
	public void finish() {
		for (int i = 0; i < runs.size(); i++) {
			Run run = (Run) runs.get(i);
			if (run.brush == null && run.layout == null) {
				brushes.add(new Brush(vertices, run.start, run.count, run.mode, run.texture));
			}
		}
		BufferPool.recycle(vertices);
		fixed = true;
	}

	/**
	 * Returns the vertex buffer to the pool; the layout is not drawn again.
	 */
	public void detach() {
		if (!fixed) {
			BufferPool.recycle(vertices);
		}
		runs.clear();
	}

	public void render(GL10 gl) {
		if (clipRect == null) {
			gl.glDisable(GL10.GL_SCISSOR_TEST);
		} else {
			// window coordinates count from the bottom
			gl.glEnable(GL10.GL_SCISSOR_TEST);
			gl.glScissor(clipRect.x, GlCanvas.viewportHeight - clipRect.y - clipRect.height,
					clipRect.width, clipRect.height);
		}
		gl.glLoadIdentity();
		if (!GlCanvas.clipRegionActive) {
			// the projection is then the identity, so pixels are mapped to -1..1 here
			gl.glTranslatef(-1f, 1f, 0f);
			gl.glScalef(2f / GlCanvas.viewportWidth, 2f / GlCanvas.viewportHeight, 1f);
		}
		draw(gl);
	}

	private void draw(GL10 gl) {
		gl.glTranslatef(originX, -originY, 0f);
		gl.glScalef(scale, scale, 1f);
		for (int i = 0; i < runs.size(); i++) {
			Run run = (Run) runs.get(i);
			if (run.layout != null) {
				gl.glPushMatrix();
				run.layout.draw(gl);
				gl.glPopMatrix();
			} else if (run.brush != null) {
				run.brush.render(gl, run.color);
			} else {
				setState(gl, run.texture, run.color);
				setPointers(gl, vertices, run.start);
				gl.glDrawArrays(run.mode, 0, run.count);
			}
		}
	}

	/**
	 * Binds texture, uploading what it has pending, or turns texturing off for null, and sets
	 * the ARGB color.
	 */
	static void setState(GL10 gl, GlTexture texture, int color) {
		if (texture == null) {
			gl.glDisable(GL10.GL_TEXTURE_2D);
		} else {
			gl.glEnable(GL10.GL_TEXTURE_2D);
			if (GlCanvas.currentState != texture) {
				texture.load(gl);
				GlCanvas.currentState = texture;
			}
		}
		gl.glColor4f((color >> 16 & 0xff) / 255f, (color >> 8 & 0xff) / 255f,
				(color & 0xff) / 255f, (color >>> 24) / 255f);
	}

	static void setPointers(GL10 gl, PooledBuffer buffer, int start) {
		FloatBuffer floats = buffer.floats.duplicate();
		((Buffer) floats).position(start * 4);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 16, floats);
		floats = buffer.floats.duplicate();
		((Buffer) floats).position(start * 4 + 2);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 16, floats);
	}

	private void vertex(int i, float x, float y, int u, int v) {
		if (scratch.length < (i + 1) * 4) {
			int[] larger = new int[scratch.length * 2 + 4 * i];
			System.arraycopy(scratch, 0, larger, 0, scratch.length);
			scratch = larger;
		}
		scratch[i * 4] = Float.floatToRawIntBits(x);
		scratch[i * 4 + 1] = Float.floatToRawIntBits(y);
		scratch[i * 4 + 2] = u;
		scratch[i * 4 + 3] = v;
	}

	/**
	 * Appends count vertices from scratch, to the last run when it shares mode, texture and
	 * color, growing the vertex buffer when it is full.
	 */
	private void add(int mode, GlTexture texture, int color, int count) {
		Run last = runs.isEmpty() ? null : (Run) runs.get(runs.size() - 1);
		if (last == null || last.brush != null || last.layout != null || last.mode != mode
				|| last.texture != texture || last.color != color) {
			last = new Run();
			last.mode = mode;
			last.texture = texture;
			last.color = color;
			last.start = vertices.size();
			runs.add(last);
		}
		int used = vertices.ints.position();
		if (used + count * 4 > vertices.capacity) {
			PooledBuffer larger = BufferPool.obtain(Math.max(vertices.capacity * 2, used + count * 4));
			IntBuffer old = vertices.ints.duplicate();
			((Buffer) old).flip();
			larger.ints.put(old);
			((Buffer) larger.floats).position(used);
			BufferPool.recycle(vertices);
			vertices = larger;
		}
		vertices.putInts(scratch, 0, count * 4);
		last.count += count;
	}
}
