/*
 * Runs a background worker thread that executes numbered load and save requests posted by other
 * threads. Callers post through addRequest or addCallbackRequest, which stage a Request in the
 * incoming list under its lock. On each pass the worker sorts staged requests into either the FIFO
 * queue or the finished list and indexes them by id. Queued ops run one per pass, setting data or
 * result and the done flag that callers poll through isDone and collect with take. Ops 110 and
 * 111, slot-store writes, wait in finished until the current screen reports dirty, then all run
 * together in deliverFinished.
 */
package com.tordetix.store;

import com.tordetix.android.opengl.TextureCache;
import com.tordetix.cache.ResourceCache;
import com.tordetix.cache2.CacheManager;
import com.tordetix.cache2.SceneManager;
import com.tordetix.cache2.ScriptVm;
import com.tordetix.engine.GameScreen;
import com.tordetix.engine.core.GameCanvas;
import com.tordetix.engine.core.GameLoop;
import com.tordetix.map.render.TileMap;
import com.tordetix.network.Packet;
import com.tordetix.sprite.FrameSprite;
import com.tordetix.sprite.PackFile;
import com.tordetix.sprite.Sprite;
import com.tordetix.tilemap.Stage;
import com.tordetix.util.IdCounter;
import javax.ui.GameView;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class RequestWorker implements Runnable {

    /**
     * Network packets handed in from elsewhere; the worker removes and dispatches at most one per
     * pass, in arrival order.
     */
    public static Vector pendingTasks = new Vector();

    private IdCounter idGenerator = new IdCounter();
    /**
     * Requests posted but not yet sorted; producers lock only this list, so posting does not wait
     * for the queue lock held while an op runs.
     */
    private Vector incoming = new Vector();
    /**
     * Ids of requests the worker runs in FIFO order; its monitor guards sorting, dispatch and
     * delivery, so clear cannot interleave with them.
     */
    private Vector queue = new Vector();
    /**
     * Tracked requests by id; entries leave through take, clear, or when ops 100 to 103, 110 and
     * 111 complete, after which isDone and getKey no longer find the id.
     */
    private Hashtable requestsById = new Hashtable();
    /**
     * Ids of save requests (110, 111) held back until deliverFinished runs them.
     */
    private Vector finished = new Vector();
    /**
     * Maps a key to the id of its latest pending save-entry request so getDataByKey can serve
     * bytes not yet written; emptied after each delivery.
     */
    private Hashtable idByKey = new Hashtable();
    /**
     * Set when something is staged, letting moveIncoming skip locking when nothing waits; reset
     * once the list is drained.
     */
    private boolean hasIncoming = false;

    /**
     * Starts the worker thread at once, so requests can be posted as soon as the constructor
     * returns.
     */
    public RequestWorker() {
        new Thread(this).start();
    }

    /**
     * Handles op 3: opens the key through CacheManager with mode 0 and, when the current screen
     * has a stage, calls the script function LoadEtfEnd1 with the stored key object and the
     * returned handle. The request is marked done even when there is no stage.
     */
    private void notifyLoaded(Request req) {
        int handle = CacheManager.open(req.key, (byte) 0);
        SceneManager scene = GameCanvas.instance2.getCurrentScreen().stage;
        if (scene != null) {
            ScriptVm vm = scene.getHandle();
            // Holds the VM's monitor for the call so it does not overlap other code synchronizing
            // on the same VM.
            synchronized (vm) {
                vm.invoke("LoadEtfEnd1", new int[]
                        {ScriptVm.storeObject(req.key), handle});
            }
        }
        req.done = true;
    }

    /**
     * run and clear call this while holding the queue lock, and it then takes the incoming lock,
     * so the order there is queue before incoming.
     */
    private void moveIncoming() {
        if (hasIncoming == true) {
            synchronized (incoming) {
                for (int i = 0; i < incoming.size(); i++) {
                    Request req = (Request) incoming.elementAt(i);
                    switch (req.type) {
                        case 110: // save entry to a slot store
                        case 111: // save a slot store's index
                            // Save ops skip the queue and go to finished for deferred delivery;
                            // only 110 is indexed by key.
                            finished.addElement(new Integer(req.requestId));
                            if (req.type == 110) {
                                idByKey.put(req.key, new Integer(req.requestId));
                            }
                            break;
                        default:
                            queue.addElement(new Integer(req.requestId));
                            break;
                    }
                    requestsById.put(new Integer(req.requestId), req);
                }
                incoming.removeAllElements();
                hasIncoming = false;
            }
        }
    }

    /**
     * Runs each deferred save in order: 110 writes the bytes with SlotStore.put using mode as the
     * tag, 111 saves the index and flushes only when mode is 1. Each is dropped from the id map
     * and marked done; afterwards the key index is cleared, so getDataByKey returns null until new
     * saves are posted.
     */
    private void deliverFinished() {
        int count = finished.size();
        for (int i = 0; i < count; i++) {
            Integer id = (Integer) finished.elementAt(0);
            finished.removeElementAt(0);
            Request req = (Request) requestsById.get(id);
            switch (req.type) {
                case 110:
                    ((SlotStore) req.callback).put(req.key, req.data, req.mode);
                    requestsById.remove(id);
                    req.done = true;
                    break;
                case 111:
                    ((SlotStore) req.callback).saveIndex(req.mode == 1);
                    requestsById.remove(id);
                    req.done = true;
                    break;
            }
        }
        GameLoop.resourceLoader.setRunning(true);
        finished.removeAllElements();
        idByKey.clear();
    }

    /**
     * Stages a plain request and returns its id for isDone and take. Until the worker sorts it the
     * id is not in the map, so isDone returns false and take returns null.
     */
    public int addRequest(byte op, String key, byte[] data) {
        synchronized (incoming) {
            Request req = new Request(this);
            req.requestId = idGenerator.next();
            req.type = op;
            req.done = false;
            req.key = key;
            // Only the decode ops 100, 101 and 102 keep the caller's bytes; other ops load by key
            // and the argument is dropped.
            req.data = null;
            req.result = null;
            req.callback = null;
            switch (op) {
                case 100:
                case 101:
                case 102:
                    req.data = data;
                    break;
            }
            incoming.addElement(req);
            hasIncoming = true;
            return req.requestId;
        }
    }

    /**
     * Op 6: releases the GL map texture (on a GL surface), the renderer's tile cache and the
     * shared palettes, then builds a new stage from the screen's level data and clears that data
     * once consumed.
     */
    public void reloadMap() throws IOException {
        GameScreen screen = GameCanvas.instance2.getCurrentScreen();
        if (GameView.useGlSurface) {
            TextureCache.unload("map");
        }
        if (screen.renderer != null) {
            screen.renderer.releaseTileCache();
            screen.renderer = null;
        }
        TileMap.sharedPalettes = null;
        screen.pendingLoader = new Stage(screen.levelData);
        screen.packageId = screen.pendingLoader.packageId;
        screen.levelData = null;
        moveIncoming();
        screen.loadNext();
    }

    /**
     * Posts a deferred slot-store write: op 110 stores data under key with mode as the tag, op 111
     * saves the callback's index, flushing when mode is 1. No id is returned; completion is
     * checked with isDone(-2).
     */
    public void addCallbackRequest(byte op, SlotStore callback, String key, byte[] data, int mode) {
        synchronized (incoming) {
            Request req = new Request(this);
            req.requestId = idGenerator.next();
            req.type = op;
            req.done = false;
            req.key = key;
            req.data = data;
            req.callback = callback;
            req.mode = mode;
            incoming.addElement(req);
            hasIncoming = true;
            // A 110 request is indexed at once, so getDataByKey can return its bytes before the
            // worker has sorted it.
            if (req.type == 110) {
                idByKey.put(req.key, new Integer(req.requestId));
                requestsById.put(new Integer(req.requestId), req);
            }
        }
    }

    /**
     * Non-negative ids report that request's done flag, or false when the id is unknown; -2 asks
     * whether every deferred save has been delivered; any other negative id reports false.
     */
    public boolean isDone(int requestId) {
        boolean done = false;
        if (requestId >= 0) {
            Request req = (Request) requestsById.get(new Integer(requestId));
            done = req != null ? req.done : false;
        } else if (requestId == -2) {
            synchronized (incoming) {
                done = finished.size() <= 0;
                for (int i = 0; done && i < incoming.size(); i++) {
                    int type = ((Request) incoming.elementAt(i)).type;
                    done = type != 110 && type != 111;
                }
            }
        }
        return done;
    }

    /**
     * Lets readers see bytes of a save not yet in the slot store; null when no pending 110 request
     * exists for the key.
     */
    public byte[] getDataByKey(String key) {
        Integer id = (Integer) idByKey.get(key);
        Request req = id != null ? (Request) requestsById.get(id) : null;
        return req != null ? req.data : null;
    }

    public String getKey(int requestId) {
        Request req = (Request) requestsById.get(new Integer(requestId));
        return req != null ? req.key : null;
    }

    /**
     * Drains staged requests and runs pending saves before dropping every queued and tracked
     * request, so deferred writes still reach their stores.
     */
    public void clear() {
        synchronized (queue) {
            moveIncoming();
            deliverFinished();
            queue.removeAllElements();
            finished.removeAllElements();
            idByKey.clear();
            requestsById.clear();
        }
    }

    /**
     * Removes the request and returns its output: loaded bytes for op 0, the cached object for ops
     * 1 and 2, null for other ops or unknown ids. A second take for the same id returns null.
     */
    public Object take(int requestId) {
        Request req = (Request) requestsById.get(new Integer(requestId));
        if (req != null) {
            requestsById.remove(new Integer(requestId));
            switch (req.type) {
                case 0:
                    return req.data;
                case 1:
                case 2:
                    return req.result;
            }
        }
        return null;
    }

    @Override
    public void run() {
        int yieldCounter = 0;
        while (GameCanvas.running) {
            // When the game loop is busy and fewer than three requests are queued, the worker
            // sleeps 80 ms on two consecutive passes and works on the third; with three or more
            // queued it does not yield here.
            if (GameLoop.busy == true && queue.size() < 3) {
                if (yieldCounter < 2) {
                    yieldCounter++;
                    try {
                        Thread.sleep(80L);
                    } catch (Exception e) {
                    }
                    continue;
                }
                yieldCounter = 0;
            }
            Request req = null;
            try {
                // One packet per pass is dispatched, interleaved with one queued op.
                if (pendingTasks.size() > 0) {
                    Packet pkt = (Packet) pendingTasks.elementAt(0);
                    pendingTasks.removeElementAt(0);
                    GameCanvas.instance2.onEvent(pkt);
                }
                synchronized (queue) {
                    moveIncoming();
                    if (queue.size() > 0) {
                        Integer id = (Integer) queue.firstElement();
                        // The head leaves the queue before it is handled, so a request that throws
                        // (a corrupt file) is dropped rather than run again on every pass.
                        queue.removeElementAt(0);
                        req = (Request) requestsById.get(id);
                        switch (req.type) {
                            case 0:
                                req.data = GameLoop.resourceLoader.loadBytes(req.key);
                                req.done = true;
                                break;
                            case 1:
                                req.result = ResourceCache.load(req.key, false);
                                req.done = true;
                                break;
                            case 2:
                                req.result = ResourceCache.load(req.key, true);
                                req.done = true;
                                break;
                            case 3:
                                notifyLoaded(req);
                                break;
                            case 4:
                                req.done = true;
                                break;
                            // A reload that throws is reported done too, as the outer catch
                            // does for the other ops.
                            case 6:
                                try {
                                    reloadMap();
                                } catch (Exception e) {
                                }
                                req.done = true;
                                break;
                            case 7:
                                GameCanvas.instance2.getCurrentScreen().loadNext();
                                req.done = true;
                                break;
                            // Decode ops build the object from the posted bytes and register it in
                            // ResourceCache under the key; nothing is left for take.
                            case 100:
                                req.result = new FrameSprite(req.data);
                                ResourceCache.putTexture(req.key, (FrameSprite) req.result);
                                requestsById.remove(id);
                                req.done = true;
                                break;
                            case 101:
                                ResourceCache.putBundle(req.key, Sprite.load(req.key, req.data));
                                requestsById.remove(id);
                                req.done = true;
                                break;
                            case 102:
                                PackFile pack = new PackFile();
                                pack.load(req.key, req.data);
                                ResourceCache.putScene(req.key, pack);
                                requestsById.remove(id);
                                req.done = true;
                                break;
                            case 103:
                                GameLoop.resourceLoader.removeEntry(req.key);
                                requestsById.remove(id);
                                req.done = true;
                                break;
                        }
                    }
                }
                // Deferred saves run only while the current screen is marked dirty; otherwise the
                // worker sleeps 20 ms when more work is queued and 80 ms when idle.
                if (finished.size() > 0 && GameCanvas.instance2.getCurrentScreen().dirty) {
                    synchronized (queue) {
                        // Both locks are held so nothing can be posted or sorted during delivery,
                        // taken queue first as in moveIncoming.
                        synchronized (incoming) {
                            deliverFinished();
                        }
                    }
                } else if (queue.size() > 0) {
                    Thread.sleep(20L);
                } else {
                    Thread.sleep(80L);
                }
            } catch (Exception e) {
                // Any failure, including an interrupted sleep, ends the pass; the request in hand
                // is marked done so a caller polling isDone does not keep waiting.
                if (req != null) {
                    req.done = true;
                }
            }
        }
    }
}
