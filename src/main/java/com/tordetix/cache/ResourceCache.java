/*
 * Holds loaded resources in static tables keyed by name and tracks which users hold each one.
 * load() reads and decodes synchronously. requestResource() either queues a callback for a
 * resource already in memory or records the listener as pending and asks the loader once per key.
 * The put methods and loadBundle store delivered data and move pending users into the waiter
 * lists. A bundle Sprite can itself wait on its images; once it is ready, its own waiters are
 * served. Callbacks are only collected here and are delivered by dispatchQueued. removeListener
 * drops a user and, once a key has no users left, releases it or parks it for flushDeferred; every
 * release path skips pinned keys.
 */
package com.tordetix.cache;

import com.tordetix.android.opengl.TextureCache;
import com.tordetix.engine.AppConfig;
import com.tordetix.engine.core.GameLoop;
import com.tordetix.sprite.FrameSprite;
import com.tordetix.sprite.PackFile;
import com.tordetix.sprite.Sprite;
import com.tordetix.store.ResourceLoader2;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ResourceCache
{
    // Resources currently held in memory, by key
    private static Hashtable loaded = new Hashtable();
    // Listeners and bundles waiting for a resource that has been requested but not yet delivered
    private static Hashtable pending = new Hashtable();
    // Listeners and bundles currently using a loaded resource
    private static Hashtable waiters = new Hashtable();
    // Callbacks to be delivered on the next dispatch
    private static Vector queued = new Vector();
    /**
     * Keys with no users left whose release waits for flushDeferred. addWaiter removes a key from
     * here again when the key regains a user.
     */
    private static Hashtable deferredRelease = new Hashtable();
    // Keys that are never released
    private static Hashtable pinned = new Hashtable();

    /**
     * Returns the cached object, or reads the bytes and decodes them by the loader's type code.
     * For a bundle Sprite (type 1), each named image is loaded recursively with the same cache
     * flag. Only a non-null result is cached, so a key that yields null is read again on every
     * call.
     */
    public static Object load(String key, boolean cache)
    {
        Object value = loaded.get(key);
        if (value == null)
        {
            byte[] data = GameLoop.resourceLoader.readBytes(key);
            ResourceLoader2 rl = GameLoop.resourceLoader;
            switch (ResourceLoader2.typeOf(key))
            {
            case 1:
                Sprite entity = new Sprite(data);
                entity.name = key;
                String[] names = entity.getNames();
                for (int i = 0; i < names.length; ++i)
                    entity.setImage(names[i], (FrameSprite) load(names[i], cache));
                value = entity;
                break;
            case 2:
            case 4:
                try
                {
                    value = new FrameSprite(data);
                }
                catch (Exception ignore)
                {
                }
                break;
            case 5:
                PackFile pack = new PackFile();
                try
                {
                    pack.load(key, data);
                    value = pack;
                }
                catch (Exception ignore)
                {
                }
                break;
            case 6:
                try
                {
                    value = Sprite.load(key, data);
                }
                catch (Exception ignore)
                {
                }
                break;
            case 7:
                try
                {
                    GameLoop.playerManager.getPlayer(key, 0);
                }
                catch (Exception ignore)
                {
                }
                break;
            }

            if (value == null)
                value = null;
            else if (cache)
            {
                loaded.put(key, value);
                if (javax.ui.GameView.useGlSurface)
                    tagResource(key, value);
                // Everything cached through load() is pinned, so the release paths keep it until
                // reset().
                pin(key);
            }
        }
        return value;
    }

    public static Vector getWaiters(String key)
    {
        // Returns null for a key that no waiter list has been created for.
        return (Vector) waiters.get(key);
    }

    public static void flushDeferred()
    {
        synchronized (deferredRelease)
        {
            // Iterates over a clone so that entries can be removed during the loop.
            Enumeration keys = ((Hashtable) deferredRelease.clone()).keys();
            while (keys.hasMoreElements())
            {
                String key = (String) keys.nextElement();
                // The key is unparked before the call, because removeListener would otherwise see
                // it as already parked and do nothing.
                deferredRelease.remove(key);
                ResourceCache.removeListener(null, key, true);
            }
            deferredRelease.clear();
        }
    }

    public static void requestResource(ResourceListener listener, String key)
    {
        Object obj = loaded.get(key);
        // A Sprite that is stored but not yet ready counts as missing, so the listener stays
        // pending until the bundle completes.
        if (obj == null || (obj instanceof Sprite && !((Sprite) obj).isReady()))
            addPending(listener, key);
        else
        {
            ResourceCache.addWaiter(listener, key);
            // The listener is not called here; the callback arrives on the next dispatchQueued.
            queueCallback(listener, key, obj);
        }
    }

    private static void queueCallback(ResourceListener listener, String key, Object res)
    {
        Vector vector = queued;
        // Each entry holds listener, key and resource, in the order dispatchQueued reads them.
        Object[] args = new Object[]{ listener, key, res };
        vector.addElement(args);
    }

    /**
     * Removes every occurrence of rl from the key's users, stepping the index back after each
     * removal so the shifted next element is not skipped. A key that is already parked is left
     * parked.
     */
    public static void removeListener(ResourceListener rl, String key, boolean released)
    {
        Object obj = loaded.get(key);
        if (obj != null)
        {
            Vector list = (Vector) waiters.get(key);
            if (list != null)
                for (int i = 0; i < list.size(); ++i)
                    if (list.elementAt(i) == rl)
                    {
                        list.removeElementAt(i);
                        --i;
                    }
            if (list == null || list.size() == 0)
            {
                waiters.remove(key);
                // Unless forced, release is postponed until the next flushDeferred()
                if (!deferredRelease.containsKey(key))
                    if (released || AppConfig.cacheReleaseMode == 2)
                    {
                        if (pinned.get(key) == null)
                        {
                            loaded.remove(key);
                            if (javax.ui.GameView.useGlSurface)
                                reportTags(key, obj);
                            // A bundle whose loaded flag is false also removes itself from its
                            // images' user lists, which can release those images.
                            if (obj instanceof Sprite && !((Sprite) obj).loaded)
                                releaseBundle((Sprite) obj);
                        }
                    }
                    else
                        deferredRelease.put(key, key);
            }

        }
    }

    /**
     * Walks the bundle's image names, removing the bundle from each image's users. An image left
     * without users loses its waiter entry at once and, unless pinned, its cached copy; it is
     * never parked.
     */
    private static void releaseBundle(Sprite bundle)
    {
        String[] parts = bundle.getNames();
        for (int j = 0; j < parts.length; ++j)
        {
            Vector list = (Vector) waiters.get(parts[j]);
            if (list != null)
                for (int i = 0; i < list.size(); ++i)
                    if (list.elementAt(i) == bundle)
                    {
                        list.removeElementAt(i);
                        --i;
                    }
            if (list == null || list.size() == 0)
            {
                waiters.remove(parts[j]);
                if (pinned.get(parts[j]) == null)
                {
                    loaded.remove(parts[j]);
                    if (javax.ui.GameView.useGlSurface)
                        reportTags(parts[j], bundle.getImage(j));
                }
            }
        }
    }

    /**
     * Appends only to an existing list, so a key without a list gets no user here. In every case
     * it cancels a parked release for the key.
     */
    private static void addWaiter(Object wc, String key)
    {
        Vector list = (Vector) waiters.get(key);
        if (list != null)
            list.addElement(wc);
        deferredRelease.remove(key);
    }

    public static void putScene(String key, PackFile pack)
    {
        loaded.put(key, pack);
        if (javax.ui.GameView.useGlSurface)
            tagResource(key, pack);
        // Anyone pending on the key is moved to its waiters and gets a queued callback.
        resolveWaiters(key, pack);
    }

    public static void putTexture(String key, FrameSprite fs)
    {
        loaded.put(key, fs);
        if (javax.ui.GameView.useGlSurface)
            tagResource(key, fs);
        resolveWaiters(key, fs);
    }

    public static void putBundle(String key, Sprite entity)
    {
        loaded.put(key, entity);
        if (javax.ui.GameView.useGlSurface)
            tagResource(key, entity);
        resolveWaiters(key, entity);
    }

    /**
     * Compiles shaders under names derived from the key. A FrameSprite goes under its own key in
     * "misc"; bundle image j becomes key_j.pip and pack item i image j becomes key_i_j.pip, both
     * in "role". For example, bundle "hero" image 2 becomes hero_2.pip. reportTags removes exactly
     * these names.
     */
    private static void tagResource(String key, Object res)
    {
        if (res instanceof FrameSprite)
            ((FrameSprite) res).compileShaders("misc", key);
        else if (res instanceof Sprite)
        {
            Sprite bundle = (Sprite) res;
            if (bundle.loaded)
            {
                String[] names = bundle.getNames();
                for (int j = 0; j < names.length; ++j)
                    bundle.getImage(j).compileShaders("role", key + '_' + j + ".pip");
            }
        }
        else if (res instanceof PackFile)
        {
            PackFile pak = (PackFile) res;
            for (int i = 0; i < pak.items.length; ++i)
            {
                String[] names = pak.items[i].source.getNames();
                for (int j = 0; j < names.length; ++j)
                    pak.items[i].source.getImage(j).compileShaders("role", key + '_' + i + '_' + j + ".pip");
            }
        }
    }

    public static void loadBundle(String key, byte[] bytes)
    {
        // The bundle is stored before its images arrive, so requestResource treats it as not ready
        // and keeps its listeners pending.
        Sprite bundle = new Sprite(bytes);
        bundle.name = key;
        loaded.put(key, bundle);
        if (javax.ui.GameView.useGlSurface)
            tagResource(key, bundle);
        Object tex;
        String[] names = bundle.getMissingNames();
        // Each missing image is either taken from the cache, with the bundle recorded as one of
        // its users, or requested with the bundle pending on it; resolveWaiters then fills it in.
        for (int i = 0; i < names.length; ++i)
            if ((tex = loaded.get(names[i])) == null)
                addPending(bundle, names[i]);
            else
            {
                addWaiter(bundle, names[i]);
                bundle.setImage(names[i], (FrameSprite) tex);
            }
        // If every image was already cached, the bundle's own waiters are served right away.
        if (bundle.isReady())
            resolveWaiters(key, bundle);
    }

    /**
     * Clears GL tags for every loaded entry, then replaces all tables; pinned keys are dropped,
     * and queued callbacks are discarded without being delivered.
     */
    public static void reset()
    {
        if (javax.ui.GameView.useGlSurface)
        {
            Enumeration keys = loaded.keys();
            while (keys.hasMoreElements())
            {
                String name = (String) keys.nextElement();
                reportTags(name, loaded.get(name));
            }
        }
        loaded = new Hashtable();
        pending = new Hashtable();
        waiters = new Hashtable();
        queued = new Vector();
        deferredRelease = new Hashtable();
        pinned = new Hashtable();
    }

    private static void addPending(Object bc, String key)
    {
        Vector list = (Vector) pending.get(key);
        // Only the first waiter for a key triggers a loader request; later ones just join the list
        // until resolveWaiters clears it.
        if (list == null)
        {
            list = new Vector();
            pending.put(key, list);
            list.addElement(bc);
            GameLoop.resourceLoader.request(key);
        }
        else
            list.addElement(bc);
    }

    /**
     * Unlike removeListener, this drops all users of the key and releases it at once, without
     * parking it; pinned keys are still spared.
     */
    public static void release(String key)
    {
        Object obj = loaded.get(key);
        if (obj != null)
        {
            waiters.remove(key);
            if (pinned.get(key) == null)
            {
                loaded.remove(key);
                if (javax.ui.GameView.useGlSurface)
                    reportTags(key, obj);
                if (obj instanceof Sprite && !((Sprite) obj).loaded)
                    releaseBundle((Sprite) obj);
            }
        }
    }

    private static void reportTags(String key, Object res)
    {
        if (res instanceof FrameSprite)
            TextureCache.removeImage("misc", key);
        else if (res instanceof Sprite)
        {
            Sprite bundle = (Sprite) res;
            if (bundle.loaded)
            {
                String[] names = bundle.getNames();
                for (int j = 0; j < names.length; ++j)
                    TextureCache.removeImage("role", key + '_' + j + ".pip");
            }
        }
        else if (res instanceof PackFile)
        {
            PackFile pak = (PackFile) res;
            for (int i = 0; i < pak.items.length; ++i)
            {
                String[] names = pak.items[i].source.getNames();
                for (int j = 0; j < names.length; ++j)
                    TextureCache.removeImage("role", key + '_' + i + '_' + j + ".pip");
            }
        }
    }

    public static void dispatchQueued()
    {
        Object[][] items;
        // Snapshots and empties the queue under its lock, then calls the listeners outside the
        // lock. A listener that requests a cached resource from inside onResource is therefore
        // served on the next dispatch, not this one.
        synchronized (queued)
        {
            items = new Object[queued.size()][];
            queued.copyInto(items);
            queued.removeAllElements();
        }
        for (int i = 0; i < items.length; ++i)
            ((ResourceListener) items[i][0]).onResource((String) items[i][1], items[i][2]);
    }

    public static boolean isLoaded(String key)
    {
        return loaded.containsKey(key);
    }

    public static void pin(String key)
    {
        pinned.put(key, key);
    }

    /**
     * Moves the pending users into the key's waiter list, then notifies that whole list, so
     * listeners that already had the resource are queued again. Nothing happens when no one is
     * pending on the key.
     */
    private static void resolveWaiters(String key, Object res)
    {
        Object tex;
        Vector list = (Vector) pending.get(key);
        if (list != null)
        {
            pending.remove(key);
            Vector vector = (Vector) waiters.get(key);
            if (vector == null)
            {
                vector = new Vector();
                waiters.put(key, vector);
            }
            for (int i = 0; i < list.size(); ++i)
                vector.addElement(list.elementAt(i));
            for (int i = 0; i < vector.size(); ++i)
                if ((tex = vector.elementAt(i)) instanceof ResourceListener)
                    queueCallback((ResourceListener) tex, key, res);
                else
                {
                    // A bundle waiting for one of its images; complete it once all parts are in
                    Sprite bundle = (Sprite) tex;
                    // Completing a bundle recurses to serve whatever was pending on the bundle's
                    // own name.
                    bundle.setImage(key, (FrameSprite) res);
                    if (bundle.isReady())
                        resolveWaiters(bundle.name, bundle);
                }
        }
    }
}
