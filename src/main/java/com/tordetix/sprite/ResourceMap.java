/*
 * Binds named PackFiles or Widget handlers to palette slots of one Sprite and registers itself as
 * that sprite's callback. Binding a name first unbinds whatever was under it, and the tiles and
 * handlers arrays are created on first use at the sprite's paletteSize. update and draw forward a
 * slot to its tile and then its handler. dispose removes cache listeners for bound packs and nulls
 * every field.
 */
package com.tordetix.sprite;

import com.tordetix.cache.ResourceCache;
import com.tordetix.cache.ResourceListener;
import com.tordetix.motion.Widget;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.ui.Graphics;

public class ResourceMap {
	private Sprite owner;
	private IndexedTile[] tiles;
	private Widget[] handlers;
	private Hashtable byName = new Hashtable();

	public ResourceMap(Sprite sprite) {
		owner = sprite;
		owner.setCallback(this);
	}

	/**
	 * Clears only slots whose pack entry names this sprite and whose id maps to a palette index.
	 */
	private void detachFile(PackFile pack) {
		int it, exId, sz;
		sz = pack.names.length;
		String on = owner.name;
		for (it = 0; it < sz; ++it) {
			if (pack.names[it].equals(on)) {
				exId = owner.paletteIndex(pack.ids[it]);
				if (exId >= 0)
					tiles[exId] = null;
			}
		}
	}

	/**
	 * Clears every slot holding this exact handler instance.
	 */
	private void detachHandler(Widget handler) {
		int it, to;
		to = handlers.length;
		for (it = 0; it < to; ++it) {
			if (handlers[it] == handler)
				handlers[it] = null;
		}
	}

	/**
	 * Returns the PackFile previously bound under the name, or null when there was none or it was
	 * a handler.
	 */
	public PackFile bindHandler(String name, int id, Widget handler) {
		int exId;
		PackFile old;
		old = unbind(name);
		if (handlers == null)
			handlers = new Widget[owner.paletteSize];
		exId = owner.paletteIndex(id);
		// A negative palette index means the id is not in the palette, so only the name is
		// recorded.
		if (exId >= 0) {
			handlers[exId] = handler;
		}
		byName.put(name, handler);
		return old;
	}

	public PackFile bindFile(String name, PackFile pack) {
		PackFile old;
		int exId, it, to;
		old = unbind(name);
		if (tiles == null)
			tiles = new IndexedTile[owner.paletteSize];
		to = pack.names.length;
		String on = owner.name;
		for (it = 0; it < to; ++it) {
			// Entries for other sprites are skipped; a later match at the same slot replaces an
			// earlier one.
			if (pack.names[it].equals(on)) {
				exId = owner.paletteIndex(pack.ids[it]);
				if (exId >= 0)
					tiles[exId] = pack.items[it];
			}
		}
		byName.put(name, pack);
		return old;
	}

	public void update(int tick, int bid, int[] pixels) {
		// bid indexes both arrays directly, so it must be below paletteSize; tick goes to the tile
		// as its box index.
		if (tiles != null && tiles[bid] != null) {
			tiles[bid].applyIndex(tick, pixels);
		}
		if (handlers != null && handlers[bid] != null) {
			handlers[bid].getBounds(pixels);
		}
	}

	/**
	 * Only packs have a listener removed, each under its own group name; handlers are simply
	 * dropped.
	 */
	public void dispose(ResourceListener listener) {
		Object pack;
		Enumeration keys = byName.keys();
		while (keys.hasMoreElements()) {
			pack = byName.get(keys.nextElement());
			if (pack instanceof PackFile) {
				ResourceCache.removeListener(listener,
						((PackFile) pack).name, false);
			}
		}
		owner = null;
		tiles = null;
		handlers = null;
		byName = null;

	}

	public void draw(Graphics g, int tick, int bid, int dx, int dy,
			boolean hFlip) {
		// The tile is drawn before the handler, so the handler paints over it.
		if (tiles != null && tiles[bid] != null) {
			tiles[bid].paint(g, tick, dx, dy, hFlip);
		}
		if (handlers != null && handlers[bid] != null) {
			handlers[bid].paintAll(g, dx, dy, true);
		}
	}

	public boolean contains(String name) {
		return byName.get(name) != null;
	}

	/**
	 * Unbinding a handler also returns null, so callers only ever get back packs.
	 */
	public PackFile unbind(String name) {
		Object o;
		o = byName.get(name);
		if (o == null) {
			return null;
		} else if (o instanceof PackFile) {
			detachFile((PackFile) o);
			byName.remove(name);
			return (PackFile) o;
		}
		detachHandler((Widget) o);
		byName.remove(name);
		return null;
	}

	/**
	 * Returns the binding name of the first pack whose group name equals filePart, in hashtable
	 * order, or null.
	 */
	public String findName(String filePart) {
		Object o;
		String id;
		Enumeration keys = byName.keys();
		while (keys.hasMoreElements()) {
			id = (String) keys.nextElement();
			o = byName.get(id);
			if (o instanceof PackFile && filePart.equals(((PackFile) o).name))
				return id;
		}
		return null;
	}
}
