/*
 * Keeps texture state shared across the whole process: one TextureEntry per sprite name, fonts
 * keyed by pixel size, and a pool of emptied pages that are reused by size. init must run before
 * any other call, because only init creates entries and sets the cache directory. In the legacy
 * view, entries save packed images to .cache files so that releaseAll can queue them again;
 * restoreAll re-uploads every page, and reset discards everything.
 */
package com.tordetix.android.opengl;

import android.content.Context;
import android.graphics.Typeface;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

public class TextureCache {
	protected static Map entries;
	/**
	 * Sprite names whose pages get setLinear(false).
	 */
	protected static Set pinnedNames = new HashSet();
	protected static Map fonts = new HashMap();
	protected static List freePages = new ArrayList();
	protected static File cacheDir;
	protected static GL10 gl;
	/**
	 * Count of live GL textures, kept up to date by GlTexture.load and unload.
	 */
	public static int textureCount = 0;
	
	public static GlTexture getTexture(String spriteName, String name,
			GlImage[] images, int[][] coordinates) {
		TextureEntry entry = (TextureEntry)entries.get(spriteName);
		if (entry == null) {
			entry = new TextureEntry();
			entry.name = spriteName;
			entries.put(spriteName, entry);
		}
		return entry.load(name, images, coordinates);
	}

	public static FontTexture getFont(Typeface face, int pixelSize) {
		FontTexture font;
		int width = 1024;
		int height = 512;
		// Fonts are cached by pixel size alone, so a later call with a different typeface at the
		// same size returns the first font. New fonts get 512x512 pages up to 16 pixels and
		// 1024x1024 pages above that.
		if (fonts.containsKey(pixelSize)) {
			font = (FontTexture)fonts.get(pixelSize);
		} else {
			if (pixelSize <= 16) {
				width = 512;
			} else {
				height = 1024;
			}
			font = new FontTexture(face, pixelSize, width,
					height);
			fonts.put(pixelSize, font);
		}
		return font;
	}

	protected static TexturePacker takePage(int width, int height) {
		// Reuses the first free page of exactly this size, and makes a new page only if none
		// matches.
		for(int i = 0; i < freePages.size(); ++i) {
			TexturePacker pack = (TexturePacker)freePages.get(i);
			if (pack.getWidth() == width && pack.getHeight() == height) {
				freePages.remove(i);
				return pack;
			}
		}
		TexturePacker newPage = new TexturePacker(width, height);
		return newPage;
	}

	/**
	 * Every entry page, every font and every free page is deleted through the last stored GL, and
	 * then all the collections are emptied.
	 */
	public static void reset() {
		for(Iterator it = entries.values().iterator(); it.hasNext(); ) {
			((TextureEntry)it.next()).clearPages(true);
		}
		entries = new HashMap();
		for(Iterator it = fonts.values().iterator(); it.hasNext(); ) {
			((FontTexture)it.next()).unload(gl);
		}
		fonts.clear();
		for(Iterator it = freePages.iterator(); it.hasNext(); ) {
			((TexturePacker)it.next()).unload(gl);
		}
		freePages.clear();
	}

	public static void init(Context context) {
		entries = new HashMap();
		cacheDir = context.getFilesDir();
	}

	public static void unload(String spriteName) {
		TextureEntry entry = (TextureEntry)entries.get(spriteName);
		if (entry != null) {
			// The pages go back to the free pool instead of being deleted from GL.
			entry.clearPages(false);
		}
	}

	public static void setPageSize(String spriteName, int width, int height) {
		TextureEntry entry = (TextureEntry)entries.get(spriteName);
		if (entry == null) {
			entry = new TextureEntry();
			entry.name = spriteName;
			entries.put(spriteName, entry);
		}
		// Only pages taken after this call use the new size.
		entry.pageWidth = width;
		entry.pageHeight = height;
	}
	
	public static void removeImage(String spriteName, String imageName) {
		TextureEntry entry = (TextureEntry)entries.get(spriteName);
		if (entry != null) {
			entry.evict(imageName);
		}
	}
	
	protected static void deleteCache(String imageName) {
		File cacheFile = new File(cacheDir, imageName + ".cache");
		cacheFile.delete();
	}
	
	protected static void writeCache(String imageName, GlImage[] images) {
		FileOutputStream fos = null;
		try {
			File cacheFile = new File(cacheDir, imageName + ".cache");			
			fos = new FileOutputStream(cacheFile);
			DataOutputStream dos = new DataOutputStream(
					new BufferedOutputStream(fos, 8192));
			// File layout is an image count followed by each image's own write output; on failure
			// the partial file is deleted.
			dos.writeInt(images.length);
			for(int i = 0; i < images.length; ++i) {
				images[i].write(dos);
			}
			dos.flush();		
			dos.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
				}
				deleteCache(imageName);
			}
		}
	}
	
	protected static GlImage[] readCache(String imageName) {
		GlImage[] images = null;
		FileInputStream fis = null;
		try {
			File cacheFile = new File(cacheDir, imageName + ".cache");
			fis = new FileInputStream(cacheFile);
			DataInputStream dis = new DataInputStream(
					new BufferedInputStream(fis, 8192));
			// Any failure, including a missing file, makes the method return null.
			int count = dis.readInt();
			images = new GlImage[count];
			for(int i = 0; i < count; ++i) {
				images[i] = GlImage.read(dis);
			}
			dis.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			images = null;
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
				}
			}
		}
		return images;
	}
	
	
	public static void restoreAll(GL10 g) {
		// With a null GL, only the reference is stored.
		gl = g;
		if (g != null) {
			for(Iterator it = entries.values().iterator(); it.hasNext(); ) {
				((TextureEntry)it.next()).upload(g);
			}
		}
	}

	public static void releaseAll(GL10 g) {		
		gl = g;
		// Entries are rebuilt from their cache files, fonts are unloaded with a null GL and
		// dropped, and the free pool is forgotten.
		for(Iterator it = entries.values().iterator(); it.hasNext(); ) {
			((TextureEntry)it.next()).reloadAll(g);
		}
		for(Iterator it = fonts.values().iterator(); it.hasNext(); ) {
			((FontTexture)it.next()).unload((GL10)null);
		}
		fonts.clear();
		freePages.clear();
	}
}
