/*
 * Keeps one registry of path players shared by every instance, since all its tables are static.
 * startPlayer starts a player at once if its file is already loaded, and otherwise queues a
 * pending load. getPlayer reads a missing file synchronously, caches it and starts each queued
 * player for that path. stopPlayer releases a player's bundle and drops the bundle once it has no
 * users. preload asks the loader to prefetch a file that is neither loaded nor requested.
 */
package com.tordetix.sprite;

import com.tordetix.cache.ResourceCache;
import com.tordetix.engine.core.GameLoop;
import com.tordetix.util.IdCounter;

import java.util.Hashtable;
import java.util.Vector;

public class PlayerManager {

    protected static Hashtable pendingNames = new Hashtable();
    protected static Hashtable loadedPlayers = new Hashtable();
    protected static Vector pendingPlayers = new Vector();
    protected static Vector activePlayers = new Vector();
    protected static IdCounter clock = new IdCounter();

    public int startPlayer(String path, int pi, int firstFrame, int lastFrame) {
        // Each call gets a fresh id, returned even when the start is deferred, so callers can stop
        // the player by id later.
        int id = clock.next();
        PathBundle pb = (PathBundle) loadedPlayers.get(path);
        if (pb != null) {
            // firstFrame and lastFrame are used only on the deferred path.
            FramePlayer fp = pb.openSegment(pi, null);
            fp.id2 = id;
            activePlayers.insertElementAt(fp, 0);
        } else {
            pendingPlayers.insertElementAt(new PendingLoad(this, path, pi, firstFrame, lastFrame, id), 0);
        }
        return id;
    }

    public FramePlayer getPlayer(String path, int pi) {
        FramePlayer fp = null;
        PathBundle pb = (PathBundle) loadedPlayers.get(path);
        if (pb != null) {
            fp = pb.openSegment(pi, null);
        } else {
            byte[] ppi = GameLoop.resourceLoader.readBytes(path);
            if (ppi != null) {
                pb = new PathBundle(path, ppi);
                pendingNames.remove(path);
                loadedPlayers.put(path, pb);
                // Players started while the file was missing start now.
                for (int i = pendingPlayers.size() - 1; i >= 0; i--) {
                    // Walking backward keeps removals from shifting entries not yet visited.
                    PendingLoad pl = (PendingLoad) pendingPlayers.elementAt(i);
                    if (pl.path.equals(path)) {
                        pendingPlayers.removeElementAt(i);
                        activePlayers.insertElementAt(pl.start(pb), 0);
                    }
                }
                fp = pb.openSegment(pi, null);
            }
        }
        return fp;
    }

    public void clear() {
        loadedPlayers.clear();
        pendingNames.clear();
        pendingPlayers.removeAllElements();
        activePlayers.removeAllElements();
    }

    public void stopPlayer(int id) {
        for (int i = activePlayers.size() - 1; i > -1; i--) {
            FramePlayer fp = (FramePlayer) activePlayers.elementAt(i);
            if (fp.id2 == id) {
                fp.owner.release();
                // When the count falls below 1, the bundle's cache listener and registry entry are
                // dropped. The loop stops at the first matching id.
                if (fp.owner.activeCount < 1) {
					ResourceCache.removeListener(fp.owner, fp.owner.sourceName, true);
                    loadedPlayers.remove(fp.owner.label);
                }
                activePlayers.removeElementAt(i);
                break;
            }
        }
    }

    public void preload(String fileName) {
        // Repeated requests for a file that is loaded or already pending are ignored.
        if (loadedPlayers.get(fileName) == null && pendingNames.get(fileName) == null) {
            pendingNames.put(fileName, fileName);
            
            GameLoop.resourceLoader.prefetch(fileName);
        }
    }
}
