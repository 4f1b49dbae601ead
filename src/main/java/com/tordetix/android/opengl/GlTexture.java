/*
 * Wraps one GL texture built from a bitmap: load creates and fills it on the first call and only
 * binds it afterward, unload deletes it, and both keep TextureCache.textureCount in step.
 */
package com.tordetix.android.opengl;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import javax.microedition.khronos.opengles.GL10;

public class GlTexture {

	protected int textureId;
	protected Bitmap bitmap;
	protected boolean loaded;
	protected int width, height;
	
	protected GlTexture() {
		
	}
	
	public void unload(GL10 g) {		
		// With a null GL nothing happens and loaded stays set.
		if(loaded && g != null) {				
			g.glEnable(GL10.GL_TEXTURE_2D);			
			g.glDeleteTextures(1, new int[] { textureId }, 0);		
			loaded = false;
			TextureCache.textureCount--;
		}
	}
	
	public void load(GL10 g) {
		if(!loaded) {
			int[] ids = new int[1];
			g.glGenTextures(1, ids, 0);
			textureId = ids[0];
			g.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
			g.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			g.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			g.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
			g.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
			// The bitmap must be set before the first load; it is recycled right after the upload,
			// so the texture cannot be filled from it again.
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
			bitmap.recycle();
			bitmap = null;		
			loaded = true;
			TextureCache.textureCount++;
		} else {
			g.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		}
	}
	

	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}
	
}
