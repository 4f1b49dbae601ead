/*
 * Places one sprite's images onto one or more texture pages and records, for each image name, its
 * page and its target rectangles. currentPage is the page tried first, and -1 means no page has
 * been taken yet. Evicting or clearing gives rectangles and empty pages back so they can be
 * reused.
 */
package com.tordetix.android.opengl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

import javax.ui.GameView;

public class TextureEntry {
	protected List pages = new ArrayList(); 
	protected int pageWidth = 1024;
	protected int pageHeight = 1024;
	protected int currentPage = -1;
	protected Map pageByName = new HashMap();
	protected Map coords = new HashMap();
	protected String name;
	
	protected TextureEntry() {
	}
	
	public GlTexture load(String imageName, GlImage[] images, int[][] targets) {
		// Loading the same name again first frees its old rectangles.
		if (pageByName.containsKey(imageName)) {
			evict(imageName);
		}
		if (currentPage == -1) {
			pages.add(TextureCache.takePage(pageWidth, pageHeight));
			if (TextureCache.pinnedNames.contains(name)) {
				((TexturePacker)pages.get(pages.size() - 1)).setLinear(false);
			}
			currentPage = 0;
		}
		TexturePacker page = (TexturePacker)pages.get(currentPage);
		if (!page.packAll(images, targets)) {
			// Tries the other pages in turn, starting after the current one; with a single page
			// the loop ends at once, since (0 + 1) % 1 is 0.
			for(int i = (currentPage + 1) % pages.size(); 
					i != currentPage;
					i = (i + 1) % pages.size()) {
				page = (TexturePacker)pages.get(i);
				if (page.packAll(images, targets)) {
					pageByName.put(imageName, page);
					coords.put(imageName, targets);
					currentPage = i;
					if (GameView.useLegacyGlView) {												
						TextureCache.writeCache(imageName, images);
					}
					return page;
				}
			}
			page = TextureCache.takePage(pageWidth, pageHeight);
			pages.add(page);
			if (TextureCache.pinnedNames.contains(name)) {
				((TexturePacker)pages.get(pages.size() - 1)).setLinear(false);
			}
			// If even a fresh page rejects the images, they cannot fit on any page.
			if (!page.packAll(images, targets)) {
				throw new IllegalArgumentException("Image file is too large.");
			}
			pageByName.put(imageName, page);
			coords.put(imageName, targets);
			currentPage = pages.size() - 1;
			// The cache file lets reloadAll read these images again later.
			if (GameView.useLegacyGlView) {												
				TextureCache.writeCache(imageName, images);
			}
			return page;
		} else {
			pageByName.put(imageName, page);
			coords.put(imageName, targets);
			if (GameView.useLegacyGlView) {												
				TextureCache.writeCache(imageName, images);
			}
			return page;
		}

	}
	
	public void evict(String imageName) {
		TexturePacker page = (TexturePacker)pageByName.remove(imageName);
		if (page != null) {
			int[][] targets = (int[][])coords.remove(imageName);
			page.returnRects(targets);
			if (GameView.useLegacyGlView) {			
				TextureCache.deleteCache(imageName);
			}
			// The current page is kept even when it is empty; currentPage resets to 0 because
			// removing a page shifts the indices.
			if (page.isEmpty() && page != pages.get(currentPage)) {
				TextureCache.freePages.add(page);
				pages.remove(page);
				currentPage = 0;
			}
		}
	}
	
	public void reloadAll(GL10 g) {
		// All pages are invalidated first; then only images whose cache file reads back are queued
		// and loaded again, and the others are left out.
		for(int i = 0; i < pages.size(); ++i) {
			((TexturePacker)pages.get(i)).invalidate();
		}
		for(Iterator it = pageByName.keySet().iterator();
			it.hasNext(); ) {
			String imageName = (String)it.next();
			GlImage[] images = TextureCache.readCache(imageName);
			if (images != null) {
				int[][] targets = (int[][])coords.get(imageName);
				TexturePacker page = (TexturePacker)pageByName.get(imageName);
				page.queue(images, targets);
				page.load(g);
			}
		}
	}
	
	/**
	 * With unload true the pages are deleted from GL; otherwise they are reset and pooled. Either
	 * way currentPage returns to -1, so the next load takes a fresh page.
	 */
	public void clearPages(boolean unload) {
		for(int i = 0; i < pages.size(); ++i) {
			if (unload) {
				((TexturePacker)pages.get(i)).unload(TextureCache.gl);
			}
			else {
				((TexturePacker)pages.get(i)).reset();
				TextureCache.freePages.add(pages.get(i));
			}
		}
		pages.clear();
		currentPage = -1;
		if (GameView.useLegacyGlView) {
			for(Iterator it = pageByName.keySet().iterator(); it.hasNext(); ) {
				TextureCache.deleteCache((String)it.next());
			}
		}
		pageByName.clear();
		coords.clear();
	}
	
	public void upload(GL10 g) {
		for(int i = 0; i < pages.size(); ++i) {
			((TexturePacker)pages.get(i)).load(g);
		}
	}
}
