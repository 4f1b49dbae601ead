/*
 * Records rectangles within one texture and precomputes texture coordinates for two triangles per
 * rectangle, which fillTriangles copies into a caller's vertex array, flipped as requested. Quads
 * are numbered in the order they are added, and clear restarts the numbering without freeing the
 * arrays.
 */
package com.tordetix.android.opengl;

public class QuadBatch {
	protected short[] shortData;
	protected int[] intData;
	protected GlTexture texture;
	protected int count = 0;
	
	public QuadBatch(GlTexture texture, int capacity) {
		this.texture = texture;
		intData = new int[capacity * 12];
		shortData = new short[capacity * 4];
	}
	
	public int getWidth(int quadIndex) {
		return shortData[quadIndex * 4 + 2];
	}
	
	public int getHeight(int quadIndex) {
		return shortData[quadIndex * 4 + 3];
	}
	
	public int addQuad(int x, int y, int width, int height) {
		// Both arrays grow by half the current quad count, and by at least one quad: 4 quads (48
		// ints, 16 shorts) grow to 6 quads (72 ints, 24 shorts).
		if (count >= (intData.length / 12)) {
			int[] newIntData = new int[intData.length +
			                           Math.max(1, intData.length / 24) * 12];
			System.arraycopy(intData, 0, newIntData, 0, intData.length);
			intData = newIntData;
			short[] newShortData = new short[shortData.length +
			                           Math.max(1, shortData.length / 8) * 4];
			System.arraycopy(shortData, 0, newShortData, 0, shortData.length);
			shortData = newShortData;
		}
		shortData[count * 4] = (short)x;
		shortData[count * 4 + 1] = (short)y;
		shortData[count * 4 + 2] = (short)width;
		shortData[count * 4 + 3] = (short)height;
		// With a texture 256 pixels wide, x 64 and width 32 give u1 0.25 and u2 0.375; v1 is taken
		// at y + height and v2 works back to y.
		float u1 = (float)x / (float)texture.width;
		float v1 = (float)(height + y) / (float)texture.height;
		float u2 = (float)width / (float)texture.width + u1;
		float v2 = v1 - (float)height / (float)texture.height;
		
		int u1data = Float.floatToRawIntBits(u1);
		int v2data = Float.floatToRawIntBits(v2);
		int u2data = Float.floatToRawIntBits(u2);
		int v1data = Float.floatToRawIntBits(v1);
		// Six vertices of u,v float bits: (u1,v1), (u2,v1), (u1,v2), then (u2,v1), (u1,v2),
		// (u2,v2).
		int i = count * 12;
		intData[i++] = u1data;
		intData[i++] = v1data;
		intData[i++] = u2data;
		intData[i++] = v1data;
		intData[i++] = u1data;
		intData[i++] = v2data;
		intData[i++] = u2data;
		intData[i++] = v1data;
		intData[i++] = u1data;
		intData[i++] = v2data;
		intData[i++] = u2data;
		intData[i++] = v2data;	
		
		++count;
		return count - 1;
	}
	
	public void clear() {
		count = 0;
	}
	
	// Writes the quad's texture coordinates for two triangles, mirrored or
	// rotated according to the given transform.
	public void fillTriangles(int quadIndex, int quadService, int[] verts, int index) {		
		int u1, v1;
		int u2, v2;
		int i = quadIndex * 12;
		// Stored layout: i holds u1, i+1 v1, i+2 u2 and i+5 v2. Cases 1 and 4 swap v, cases 2 and
		// 7 swap u, and cases 3 and 6 swap both; any other value writes nothing. The caller must
		// leave 12 free ints at index.
		switch(quadService) {
		case 0:
		case 5:
			System.arraycopy(intData, i, verts, index, 12);
			return;
		case 1:
		case 4:
			u1 = intData[i];
			v1 = intData[i + 5];
			u2 = intData[i + 2];
			v2 = intData[i + 1];
			break;
		case 2:
		case 7:
			u1 = intData[i + 2];
			v1 = intData[i + 1];
			u2 = intData[i];
			v2 = intData[i + 5];
			break;
		case 3:
		case 6:
			u1 = intData[i + 2];
			v1 = intData[i + 5];
			u2 = intData[i];
			v2 = intData[i + 1];
			break;
	
		default:
			return;
		}
		
		verts[index++] = u1;
		verts[index++] = v1;
		verts[index++] = u2;
		verts[index++] = v1;
		verts[index++] = u1;
		verts[index++] = v2;
		
		verts[index++] = u2;
		verts[index++] = v1;
		verts[index++] = u1;
		verts[index++] = v2;
		verts[index++] = u2;
		verts[index] = v2;		
	}
}
