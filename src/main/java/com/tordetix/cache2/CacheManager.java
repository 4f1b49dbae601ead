/*
 * Keeps a stack of loaded script scenes keyed by session id, loading each from an in-memory copy
 * or a compressed .etf resource. open() adds a scene at once when its data is at hand. Otherwise
 * it records a pending load, sets loadState to 1 and schedules an event. Bytes later passed to
 * queueData are applied by update() through flushQueued and finishLoad. update(), handleEvent()
 * and dispatchEvent() walk the stack and treat later entries as higher, while liveCount tracks
 * entries whose shouldNotify(true) held when added.
 */
package com.tordetix.cache2;

import com.tordetix.engine.core.GameCanvas;
import com.tordetix.engine.core.GameLoop;
import com.tordetix.network.Packet;
import com.tordetix.engine.AppConfig;
import com.tordetix.engine.EventScheduler;
import com.tordetix.engine.ScriptContext;
import com.tordetix.ui.RenderContext;
import com.tordetix.util.Decompressor;
import com.tordetix.util.IdCounter;
import com.tordetix.util.KeyState;
import com.tordetix.util.KeyedValueTable;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.ui.Graphics;

public class CacheManager
{
	/**
	 * Maps an Integer session id to a SceneManager; loops read values() from the end as the top of
	 * the stack.
	 */
	public static KeyedValueTable entries = new KeyedValueTable();

	/**
	 * -1 when no load is pending and 1 while waiting for one; while it is 1, update() only evicts
	 * stale pending records.
	 */
	public static byte loadState = -1;

	/**
	 * Maps a key to the CacheEntry of a load still waiting for data; evictExpired drops records
	 * older than 60 seconds.
	 */
	private static Hashtable pendingEntries = new Hashtable();

	/**
	 * Maps a key to the Byte mode used once that pending load's data arrives.
	 */
	private static Hashtable pendingModes = new Hashtable();

	private static Hashtable extras = new Hashtable();

	/**
	 * Holds decompressed data for keys listed in AppConfig.cachedScriptKeys, so a later open of
	 * the same key skips the resource load.
	 */
	private static Hashtable rawData = new Hashtable();

	private static IdCounter idGenerator = new IdCounter();

	private static String activeKey = null;

	/**
	 * Holds data arriving for pending keys; it is applied at the start of the next update().
	 */
	private static Hashtable queuedData = new Hashtable();

	/**
	 * Counts entries whose shouldNotify(true) held when added; isIdle(true) reads only this.
	 */
	public static int liveCount = 0;

	/**
	 * Returns a fresh id in every case, so a caller can match it against the event scheduled when
	 * a pending load finishes. Only modes 0 and 1 create a scene, and decompression or scene
	 * errors are swallowed.
	 */
	public static int open(String key,byte mode)
	{
		SceneManager existing = CacheManager.findByKey(key);
		int id = CacheManager.idGenerator.next();

		// An interactive scene with the same key is closed and destroyed before the new one is
		// built.
		if (existing != null && existing.interactive)
		{
			existing.close();
			existing.destroy();
		}

		byte[] data = (byte[]) CacheManager.rawData.get(key);
		boolean compressed = false;

		// Cached data is already decompressed, so only bytes read from the resource are flagged
		// for decompression.
		if (data == null)
		{
			data = GameLoop.resourceLoader.load(key + ".etf");
			compressed = true;
		}

		// With no data, the id, the time and the mode are remembered so finishLoad can build the
		// scene later.
		if (data == null)
		{
			CacheManager.pendingEntries.put(key,new CacheEntry(id,System.currentTimeMillis()));
			CacheManager.pendingModes.put(key,new Byte(mode));
			GameLoop.resourceLoader.delete(key + ".etf");

			// Only the first pending load schedules the event; later ones just join
			// pendingEntries.
			if (CacheManager.loadState == -1)
			{
				CacheManager.loadState = 1;
				EventScheduler.schedule(3,ScriptVm.registerHandle(null,key),true);
			}
		}
		else
		{
			try
			{
				if (compressed)
					data = Decompressor.decompress(data);

				switch (mode)
				{
					case 0:
						CacheManager.addEntry(id,key,data,(byte) 0);
						break;

					case 1:
						CacheManager.addEntry(id,key,data,(byte) 1);
						break;

					default:
						break;
				}
			}
			catch (Exception exc) { }
		}

		return id;
	}

	public static int store(String key,Object extra)
	{
		// A null extra leaves any earlier extra for this key in place.
		if (extra != null)
			CacheManager.extras.put(key,extra);

		return CacheManager.open(key,(byte) 1);
	}

	public static SceneManager getById(int id)
	{
		return (SceneManager) entries.get(new Integer(id));
	}

	/**
	 * Destroys scenes in two passes: first every non-mode-2 scene except the one named by
	 * activeKey, then every mode-2 scene, which is also removed. After that, the table, the
	 * pending loads, the raw-data cache and the count are cleared, and loadState returns to idle.
	 */
	public static void reset()
	{
		Object[] items = entries.values();

		if (items != null)
		{
			int i;

			for (i = 0; i < items.length; i++)
			{
				SceneManager entry = (SceneManager) items[i];

				if (!entry.name.equals(activeKey) && entry.mode != 2)
					entry.destroy();
			}

			for (i = 0; i < items.length; i++)
			{
				SceneManager entry = (SceneManager) items[i];

				if (entry.mode != 2)
					continue;

				entry.destroy();
				entries.remove(entry.sessionId);
			}
		}

		pendingEntries.clear();
		loadState = -1;
		entries.clear();
		liveCount = 0;
		rawData.clear();
		ScriptVm.clearRegistry();
	}

	/**
	 * Dependencies named by the data are added first as mode-2 entries, so they sit below the
	 * scene that needs them. Mode-2 entries skip function 0, and mode 1 also flushes events with
	 * 32 once the scene is stored.
	 */
	private static void addEntry(int id,String key,byte[] data,byte mode) throws IOException
	{
		if (AppConfig.cachedScriptKeys.containsKey(key))
			rawData.put(key,data);

		CacheManager.preloadDependencies(data);

		SceneManager entry = new SceneManager(key,data,null,mode);
		entry.sessionId = new Integer(id);

		if (mode != 2)
			entry.handle.runFunction(0);

		entries.put(entry.sessionId,entry);

		if (entry.shouldNotify(true))
			CacheManager.liveCount++;

		if (mode == 1)
			ScriptContext.flushEvents(32);
	}

	/**
	 * Offers the packet to the scenes from the top down and stops at the first scene that marks it
	 * deferred.
	 */
	public static void dispatchEvent(Packet event)
	{
		Object[] items = entries.values();

		if (items != null)
			for (int i = items.length - 1; i >= 0; i--)
			{
				((SceneManager) items[i]).onPacket(event);

				if (event.deferred)
					return;
			}
	}

	/**
	 * Closes mode-1 scenes from the top down. With excludeFlag 1 it stops on reaching exclude, so
	 * only the scenes above it close; with any other flag every mode-1 scene closes, exclude
	 * included.
	 */
	public static void deactivateOthers(SceneManager exclude,int excludeFlag)
	{
		Object[] items = entries.values();

		if (items != null)
			for (int i = items.length - 1; i >= 0; i--)
			{
				SceneManager entry = (SceneManager) items[i];

				if (entry.mode != 1)
					continue;

				if (excludeFlag == 1 && entry == exclude)
					return;

				entry.close();
			}
	}

	/**
	 * The id must be in the table; liveCount drops only for an enabled entry that notifies.
	 */
	static void removeById(Integer id)
	{
		SceneManager entry = (SceneManager) entries.get(id);

		if (entry.shouldNotify(true) && entry.isEnabled())
			CacheManager.liveCount--;

		entries.remove(id);
	}

	public static void setActiveKey(String key)
	{
		activeKey = key;
	}

	public static void queueData(String key,byte[] data)
	{
		queuedData.put(key,data);
	}

	public static void handleEvent(Graphics g)
	{
		int count = entries.size();
		Object[] items = entries.values();

		int i;

		// walk down to the topmost entry that covers the ones below it
		for (i = count - 1; i >= 0; i--)
		{
			SceneManager entry = (SceneManager) items[i];

			// The walk passes over deferred and mode-0 entries.
			if (entry == null || !entry.isDeferred() && entry.mode == 1)
				break;
		}

		// If no such entry exists, drawing starts at the bottom of the stack.
		if (i < 0)
			i = 0;

		// Everything from the found entry upward is drawn. With [A mode 0, B mode 1, C mode 1
		// deferred], the walk stops at B and draws B then C, skipping A.
		for (; i < count; i++)
		{
			SceneManager entry = (SceneManager) items[i];

			if (entry.mode == 1)
				entry.onResume(g);
			else if (entry.mode == 0)
				entry.handle.runFunction(4);
		}
	}

	/**
	 * Parses the data with a new runner only to read its external names. Each name not yet loaded
	 * is read, decompressed and added as mode 2, and that addEntry call in turn loads the
	 * dependency's own names.
	 */
	private static void preloadDependencies(byte[] data) throws IOException
	{
		ScriptVm compiler = GameCanvas.instance2.createRunner((Object) null);
		compiler.parseEtf(data);

		for (int i = 0; i < compiler.externalNames.length; i++)
		{
			String name = compiler.externalNames[i];

			if (findByKey(name) != null)
				continue;

			byte[] raw = GameLoop.resourceLoader.load(name + ".etf");
			CacheManager.addEntry(CacheManager.idGenerator.next(),name,Decompressor.decompress(raw),(byte) 2);
		}
	}

	/**
	 * True when every entry after the given one is deferred. For [A, B, C] with only C deferred,
	 * isExclusive(B) is true and isExclusive(A) is false. An entry that is not in the table also
	 * gives true.
	 */
	public static boolean isExclusive(SceneManager entry)
	{
		int count = entries.size();
		boolean found = false;

		for (int i = 0; i < count; i++)
		{
			SceneManager item = (SceneManager) entries.getValue(i);

			if (item == entry)
			{
				found = true;
				continue;
			}

			if (found && !item.isDeferred())
				return false;
		}

		return true;
	}

	/**
	 * With instant set it relies on liveCount alone; otherwise it asks each entry through
	 * shouldNotify(false).
	 */
	public static boolean isIdle(boolean instant)
	{
		if (instant)
			return CacheManager.liveCount <= 0;

		Object[] items = entries.values();

		if (items != null)
			for (int i = 0; i < items.length; i++)
				if (((SceneManager) items[i]).shouldNotify(instant))
					return false;

		return true;
	}

	public static void update()
	{
		// Queued data is applied first, so a finished load can return loadState to idle within
		// this same call.
		CacheManager.flushQueued();

		if (CacheManager.loadState == 1)
		{
			CacheManager.evictExpired();
			return;
		}

		int count = entries.size();

		if (CacheManager.loadState != -1 || count == 0)
			return;

		Object[] items = entries.values();

		// In this top-down pass only exclusive mode-1 scenes render. A ready scene clears the key
		// state and the render sequence before lower scenes are processed.
		for (int i = count - 1; i >= 0; i--)
		{
			SceneManager entry = (SceneManager) items[i];

			if (!entry.isEnabled())
				continue;

			switch (entry.mode)
			{
				case 0:
					entry.updateNodes();
					break;

				case 1:
					entry.updateNodes();

					if (CacheManager.isExclusive(entry))
					{
						entry.render();

						if (entry.isReady() && !GameLoop.noEvents)
						{
							KeyState.reset();
							RenderContext.getInstance().getSequence().clear();
						}
					}

					// A mode-1 scene that has closed is destroyed in the same pass.
					if (entry.isClosed())
						entry.destroy();
					break;
			}
		}

		RenderContext.getInstance().getSequence().clear();
	}

	public static void activate(int id)
	{
		SceneManager entry = (SceneManager) entries.get(new Integer(id));

		if (entry != null)
			entry.close();
	}

	/**
	 * Takes the topmost scene with the key out and puts it back under the same id. removeById
	 * lowers liveCount, and it is raised here again when the scene notifies.
	 */
	public static void reactivate(String key)
	{
		SceneManager entry = CacheManager.findLast(key);

		if (entry != null)
		{
			CacheManager.removeById(entry.sessionId);
			entries.put(entry.sessionId,entry);

			if (entry.shouldNotify(true))
				CacheManager.liveCount++;
		}
	}

	/**
	 * Builds the scene for a pending key from the arriving compressed data, then schedules event 4
	 * with the id that open() returned. A key with no pending record, or a failure while building,
	 * is caught and skips the event, but the idle check still runs.
	 */
	private static void finishLoad(String key,byte[] data)
	{
		try
		{
			CacheEntry pending = (CacheEntry) pendingEntries.remove(key);
			byte mode = ((Byte) pendingModes.remove(key)).byteValue();

			if (mode == 0 || mode == 1)
				CacheManager.addEntry(pending.id,key,Decompressor.decompress(data),mode);
			EventScheduler.schedule(4,pending.id,false);
		}
		catch (Exception exc) { }

		CacheManager.resetIfEmpty();
	}

	public static KeyedValueTable getEntries()
	{
		return entries;
	}

	public static Object takeExtra(String key)
	{
		// Removing the extra means each stored extra is returned once; later calls get null.
		return extras.remove(key);
	}

	/**
	 * True if any enabled mode-1 scene still has nodes.
	 */
	public static boolean hasPlayingEntry()
	{
		int count = entries.size();
		Object[] items = entries.values();

		for (int i = count - 1; i >= 0; i--)
		{
			SceneManager entry = (SceneManager) items[i];

			if (entry.getMode() == 1 && entry.nodes.size() > 0 && entry.isEnabled())
				return true;
		}

		return false;
	}

	/**
	 * Returns the lowest scene with the key; findLast returns the topmost one.
	 */
	public static SceneManager findByKey(String key)
	{
		Object[] items = (Object[]) entries.values();

		for (int i = 0; i < items.length; i++)
			if (((SceneManager) items[i]).name.equals(key))
				return (SceneManager) items[i];

		return null;
	}

	public static SceneManager findTopActive()
	{
		int count = entries.size();
		Object[] items = entries.values();

		for (int i = count - 1; i >= 0; i--)
		{
			SceneManager entry = (SceneManager) items[i];

			if (entry.mode == 1)
				return entry;
		}

		return null;
	}

	public static SceneManager findLast(String key)
	{
		Object[] items = (Object[]) entries.values();

		for (int i = items.length - 1; i >= 0; i--)
			if (((SceneManager) items[i]).name.equals(key))
				return (SceneManager) items[i];

		return null;
	}

	public static int nextId()
	{
		return CacheManager.idGenerator.next();
	}

	/**
	 * Acts on the topmost scene with the key and does nothing when none exists.
	 */
	public static void unloadByKey(String key)
	{
		SceneManager entry = CacheManager.findLast(key);

		if (entry != null)
		{
			if (entry.shouldNotify(true) && entry.isEnabled())
				CacheManager.liveCount--;

			entry.destroy();
			entries.remove(entry.sessionId);
		}
	}

	/**
	 * Rebuilds pendingEntries with only records younger than 60000 ms. A record queued at 1000
	 * survives a check at 60999 and is dropped at 61000. Once every record has expired,
	 * resetIfEmpty returns loadState to idle.
	 */
	private static void evictExpired()
	{
		Enumeration keys = pendingEntries.keys();
		Hashtable tmp = new Hashtable();

		while (keys.hasMoreElements())
		{
			String key = (String) keys.nextElement();
			CacheEntry entry = (CacheEntry) pendingEntries.get(key);

			if (System.currentTimeMillis() - entry.time < 60000L)
				tmp.put(key,entry);
		}

		pendingEntries = tmp;
		CacheManager.resetIfEmpty();
	}

	/**
	 * Closes the lowest scene with the key, if there is one.
	 */
	public static void touch(String key)
	{
		SceneManager entry = CacheManager.findByKey(key);

		if (entry != null)
			entry.close();
	}

	/**
	 * Every queued key goes through finishLoad before the whole table is cleared.
	 */
	private static void flushQueued()
	{
		if (queuedData.size() > 0)
		{
			Enumeration keys = queuedData.keys();

			while (keys.hasMoreElements())
			{
				String key = (String) keys.nextElement();
				CacheManager.finishLoad(key,(byte[]) queuedData.get(key));
			}

			queuedData.clear();
		}
	}

	/**
	 * True when an open scene with the key exists or a load for it is still pending.
	 */
	public static boolean isCached(String key)
	{
		SceneManager entry = CacheManager.findByKey(key);

		if ((entry == null || !entry.name.equals(key) || entry.isClosed()) && !pendingEntries.containsKey(key))
			return false;

		return true;
	}

	/**
	 * Once no load is pending, loadState returns to idle and event 2 is scheduled.
	 */
	private static void resetIfEmpty()
	{
		if (pendingEntries.size() == 0)
		{
			CacheManager.loadState = -1;
			EventScheduler.schedule(2,0,false);
		}
	}
}
