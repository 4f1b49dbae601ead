/*
 * Sends download, info, data and cancel requests to the server as packets and handles the replies
 * for downloads, chunks and pushed files. Paths ending in ".pip" are downloaded one at a time:
 * startDownload holds such a path in pending while any path is in active. onDownloadReturn removes
 * the returned path from active and then calls processNext, which starts the oldest held path once
 * active is empty. Received bytes go to the game loop's resource loader, and pushed files also
 * replace entries in the current screen's pending loader. clearQueue drops both collections
 * without sending anything.
 */
package com.tordetix.util;

import com.tordetix.engine.core.GameCanvas;
import com.tordetix.engine.core.GameLoop;
import com.tordetix.engine.AppConfig;
import com.tordetix.network.NetworkRequest;
import com.tordetix.network.Packet;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class DownloadQueue {
    /**
     * Held .pip paths in arrival order; processNext takes them from index 0.
     */
    protected static Vector pending = new Vector();
    /**
     * Paths with a request in flight, each stored as both key and value so the table works as a
     * set; its size alone decides whether a .pip path must wait.
     */
    protected static Hashtable active = new Hashtable();

    public static void clearQueue() {
        pending.removeAllElements();
        active.clear();
    }

    public static void requestInfo(int resourceId) {
        Packet pkt = new Packet(133);
        // Errors while building or sending are dropped without logging, unlike the other request
        // methods, which print the stack trace.
        try {
            pkt.putInt(resourceId);
            NetworkRequest.sendRequest(pkt);
        } catch (Exception e) {
        }
    }

    public static void requestData(int resourceId, int offset, int size) {
        Packet pkt = new Packet(162);
        try {
            pkt.putInt(resourceId);
            pkt.putInt(offset);
            pkt.putInt(size);
            NetworkRequest.sendRequest(pkt);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The reads follow the packet layout: path, status, then a byte array only when status is
     * nonzero. The path leaves active before processNext runs, so a held .pip path can start even
     * when this return carried no data.
     */
    public static void onDownloadReturn(Packet pkt) {
        String path = pkt.getString();
        System.out.println("download return: " + path);
        active.remove(path);
        int status = pkt.getInt();
        // Status 0 means the packet holds no data, so the loader is not told and the queue simply
        // advances.
        if (status == 0) {
            processNext();
            return;
        }
        byte[] data = pkt.getByteArray();
        GameLoop.resourceLoader.finishDownload(path, status, data);
        processNext();
    }

    public static void startDownload(String path) {
        // .pip files wait while another download is active
        if (path.endsWith(".pip") && active.size() > 0) {
            pending.addElement(path);
            if (GameLoop.debugOverlay) {
                System.out.println("hold download: " + path);
            }
        } else {
            Packet pkt = new Packet(100);
            try {
                pkt.putString(AppConfig.getPlatformName());
                pkt.putString(path);
                NetworkRequest.sendRequest(pkt);
                // The path is recorded only after sendRequest returns; if packing or sending
                // throws, nothing is recorded and held .pip paths are not blocked by it.
                active.put(path, path);
                if (GameLoop.debugOverlay) {
                    System.out.println("begin download: " + path);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void cancelDownload(String path, int downloadId) {
        Packet pkt = new Packet(98);
        try {
            pkt.putString(AppConfig.getPlatformName());
            pkt.putString(path);
            pkt.putInt(downloadId);
            NetworkRequest.sendRequest(pkt);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts at most one held path per call. The path is removed before startDownload runs, and
     * because active is empty at that point the .pip check passes and the path is not put back in
     * the queue.
     */
    protected static void processNext() {
        if (pending.size() > 0 && active.size() == 0) {
            String path = (String) pending.elementAt(0);
            pending.removeElementAt(0);
            startDownload(path);
        }
    }

    /**
     * Reads path, download id, chunk index, total size and bytes in that fixed order and hands
     * them to the loader; the queue's own state is left unchanged.
     */
    public static void onChunk(Packet pkt) {
        String path = pkt.getString();
        int downloadId = pkt.getInt();
        int chunkIdx = pkt.getInt();
        int totalSize = pkt.getInt();
        byte[] chunkData = pkt.getByteArray();
        GameLoop.resourceLoader.storeChunk(path, downloadId, chunkIdx, totalSize, chunkData);
    }

    public static void onFilesReceived(Packet pkt) {
        // The count is read as a short, so a zero or negative value makes the loop read nothing
        // more.
        short fileCount = pkt.getShort();
        for (int i = 0; i < fileCount; i++) {
            int resId = pkt.getInt();
            String filename = pkt.getString();
            int fileIdx = pkt.getInt();
            byte[] data = pkt.getByteArray();
            DebugLog.logMessage("RECV File : " + resId + "->" + filename + "<-");
            // An empty name replaces a plain entry keyed by the id; any other name goes through
            // the tile path, which can throw IOException.
            if (filename.equals("")) {
                GameCanvas.instance2.getCurrentScreen().pendingLoader.replaceEntry(new Integer(resId), data);
            } else {
                try {
                    GameCanvas.instance2.getCurrentScreen().pendingLoader.replaceTileResource(new Integer(resId), filename, data);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Files are saved as the hex id followed by the name, with "_" put in front of names
            // ending in "pip". For example, id 255 with "map.pip" is saved as "ff_map.pip", and id
            // 255 with an empty name is saved as "ff".
            String saveName = filename;
            if (saveName.endsWith("pip")) {
                saveName = "_" + saveName;
            }
            GameLoop.resourceLoader.saveFile(Integer.toHexString(resId) + saveName, data, fileIdx);
        }
    }
}
