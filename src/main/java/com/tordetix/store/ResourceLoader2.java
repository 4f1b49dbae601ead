package com.tordetix.store;

import com.tordetix.cache.ResourceCache;
import com.tordetix.cache2.CacheManager;
import com.tordetix.engine.GameScreen;
import com.tordetix.engine.core.GameCanvas;
import com.tordetix.engine.core.GameLoop;
import com.tordetix.map.render.Texture;
import com.tordetix.network.Packet;
import com.tordetix.util.DownloadQueue;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The resource store behind every load. A name is looked up on the class path, then in the
 * record-store cache (writes still queued in RequestWorker, then the slot store), and what is
 * found nowhere is downloaded through DownloadQueue. Downloads are kept in the cache and handed on
 * by name: the map package being opened, the map's tile sheet, scripts (.etf), and what
 * ResourceCache decodes.
 */
public class ResourceLoader2 {

    private final PersistentSlotStore store = new PersistentSlotStore((byte) 16, 1 << 20, "res", true);
    // Chunks of a download in arrival order, by path, until its return packet
    private final Hashtable chunks = new Hashtable();
    // The version a download was asked for, kept as the tag of its cache entry
    private final Hashtable versions = new Hashtable();
    // Scheduled downloads held while paused
    private final Vector held = new Vector();
    private boolean paused;
    private String packageName;
    private String tileSheet;
    // The RequestWorker op that decodes each type of typeOf for ResourceCache; 0 for none
    private static final byte[] DECODE_OPS = { 0, 0, 100, 0, 100, 102, 101, 1 };

    public ResourceLoader2() {
        store.load();
    }

    /**
     * Picks the decoder that ResourceCache uses for a name: 1 sprite bundle (.ctn), 2 packed image
     * (.pip), 4 plain image (.png, .jpg), 5 scene pack (.ep), 6 bundle with its images (.ak), 7 path
     * animation (.ppi); 0 for anything else.
     */
    public static int typeOf(String key) {
        if (key.endsWith(".ctn")) {
            return 1;
        } else if (key.endsWith(".pip")) {
            return 2;
        } else if (key.endsWith(".png") || key.endsWith(".jpg")) {
            return 4;
        } else if (key.endsWith(".ep")) {
            return 5;
        } else if (key.endsWith(".ak")) {
            return 6;
        } else if (key.endsWith(".ppi")) {
            return 7;
        }
        return 0;
    }

    /**
     * Returns null when the name is nowhere on the device.
     */
    public byte[] readBytes(String key) {
        byte[] data = ResourceLoader.loadResource(key);
        if (data == null) {
            data = GameLoop.requestWorker.getDataByKey(key);
        }
        if (data == null) {
            data = store.get(key);
        }
        return data;
    }

    public byte[] load(String key) {
        return readBytes(key);
    }

    public byte[] loadBytes(String key) {
        return readBytes(key);
    }

    /**
     * The map's tile sheet: on a miss its caller downloads it, and the download goes to Texture.
     */
    public byte[] loadResource(String key) {
        byte[] data = readBytes(key);
        if (data == null) {
            tileSheet = key;
        }
        return data;
    }

    /**
     * Hands the resource to ResourceCache once it is decoded, downloading it first when it is
     * nowhere on the device.
     */
    public void request(String key) {
        byte[] data = readBytes(key);
        if (data != null) {
            deliver(key, data);
        } else {
            DownloadQueue.startDownload(key);
        }
    }

    public void prefetch(String key) {
        request(key);
    }

    private void deliver(String key, byte[] data) {
        int type = typeOf(key);
        if (type == 1) {
            try {
                ResourceCache.loadBundle(key, data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (type != 0) {
            GameLoop.requestWorker.addRequest(DECODE_OPS[type], key, data);
        }
    }

    public void delete(String key) {
        GameLoop.requestWorker.addRequest((byte) 103, key, null);
    }

    public void remove(String key) {
        delete(key);
    }

    /**
     * The entry is hidden until a new copy is stored.
     */
    public void removeEntry(String key) {
        store.markStale(key);
    }

    /**
     * Opens a map package: the cached copy serves only if it has this version.
     */
    public void open(String name, int version) {
        byte[] data = store.getTag(name) == version ? readBytes(name) : ResourceLoader.loadResource(name);
        if (data != null) {
            openPackage(data);
        } else {
            packageName = name;
            download(name, version);
        }
    }

    /**
     * RequestWorker builds the map from levelData. Until it has then delivered the store writes,
     * the screen counts as loading.
     */
    private void openPackage(byte[] data) {
        setRunning(false);
        GameCanvas.instance2.getCurrentScreen().levelData = data;
        GameLoop.requestWorker.addRequest((byte) 6, null, null);
        GameLoop.requestWorker.addCallbackRequest((byte) 111, store, null, null, 1);
    }

    private void download(String name, int version) {
        versions.put(name, new Integer(version));
        DownloadQueue.startDownload(name);
    }

    /**
     * Queues a download of the name unless the cache holds it at this version. While paused it
     * waits for start.
     */
    public void schedule(String name, int version) {
        if (store.getTag(name) == version && readBytes(name) != null) {
            return;
        }
        if (paused) {
            versions.put(name, new Integer(version));
            held.addElement(name);
        } else {
            download(name, version);
        }
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        while (!paused && held.size() > 0) {
            DownloadQueue.startDownload((String) held.elementAt(0));
            held.removeElementAt(0);
        }
    }

    public void start() {
        setPaused(false);
    }

    /**
     * Drops downloads in progress and reads the cache index again, after saving it.
     */
    public void reset() {
        chunks.clear();
        versions.clear();
        held.removeAllElements();
        packageName = null;
        tileSheet = null;
        store.saveIndex(true);
        store.load();
    }

    /**
     * RequestWorker calls this with true once it has delivered the store writes; false marks the
     * screen dirty, so that it delivers them.
     */
    public void setRunning(boolean running) {
        GameScreen screen = GameCanvas.instance2.getCurrentScreen();
        if (screen != null) {
            screen.dirty = !running;
        }
    }

    /**
     * Chunks are appended in arrival order; the download's return packet completes it.
     */
    public void storeChunk(String path, int downloadId, int index, int total, byte[] data) {
        ByteArrayOutputStream buffer = (ByteArrayOutputStream) chunks.get(path);
        if (buffer == null || index == 0) {
            buffer = new ByteArrayOutputStream(total);
            chunks.put(path, buffer);
        }
        buffer.write(data, 0, data.length);
    }

    /**
     * A return without bytes of its own takes its chunks; with neither, nothing arrived.
     */
    public void finishDownload(String path, int status, byte[] data) {
        ByteArrayOutputStream buffer = (ByteArrayOutputStream) chunks.remove(path);
        if ((data == null || data.length == 0) && buffer != null) {
            data = buffer.toByteArray();
        }
        if (data == null || data.length == 0) {
            return;
        }
        Integer version = (Integer) versions.remove(path);
        save(path, data, version != null ? version.intValue() : status);
        if (path.equals(packageName)) {
            packageName = null;
            openPackage(data);
        } else if (path.equals(tileSheet)) {
            tileSheet = null;
            Texture.loadBytes(data);
        } else if (path.endsWith(".etf")) {
            CacheManager.queueData(path.substring(0, path.length() - 4), data);
        } else {
            deliver(path, data);
        }
    }

    /**
     * A packet laid out as a download's return: path, status and bytes. Returns the bytes.
     */
    public Object storePacket(Packet packet) {
        String path = packet.getString();
        int status = packet.getInt();
        byte[] data = packet.getByteArray();
        finishDownload(path, status, data);
        return data;
    }

    public void saveFile(String name, byte[] data, int index) {
        save(name, data, index);
    }

    /**
     * Stores bytes under a name with a tag; flush writes them out.
     */
    public void load(String name, byte[] data, int tag) {
        save(name, data, tag);
    }

    public void flush() {
        GameLoop.requestWorker.addCallbackRequest((byte) 111, store, null, null, 1);
        setRunning(false);
    }

    private void save(String key, byte[] data, int tag) {
        GameLoop.requestWorker.addCallbackRequest((byte) 110, store, key, data, tag);
        GameLoop.requestWorker.addCallbackRequest((byte) 111, store, null, null, 1);
    }
}
