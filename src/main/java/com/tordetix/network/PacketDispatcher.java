/*
 * Queues incoming packets in FIFO order and routes each by type. Type 103 syncs the GameClock and
 * type 101 goes to the RequestWorker task list. Every other packet is shown to the canvas and
 * then, unless deferred, passed to CacheManager while current points to it.
 */
package com.tordetix.network;

import com.tordetix.cache2.CacheManager;
import com.tordetix.engine.GameClock;
import com.tordetix.engine.core.GameCanvas;
import com.tordetix.store.RequestWorker;
import com.tordetix.util.DebugLog;

import java.util.Vector;

public class PacketDispatcher {

	public static Vector queue = new Vector();
	public static Packet current;

	public static void processQueue() {
		// The count is taken first, so packets added during dispatch wait for the next call; an
		// exception is logged for that packet only.
		int n = queue.size();
		for (int i = 0; i < n; ++i) {
			Packet packet = (Packet) queue.elementAt(0);
			queue.removeElementAt(0);
			try {
				dispatch(packet);
			} catch (Exception e) {
				DebugLog.logException(e);
			}
		}
	}

	public static void enqueue(Packet packet) {
		queue.addElement(packet);
	}

	public static void dispatch(Packet packet) {
		if (packet.type == 103) {
			// The first int is read and discarded; the second is the time passed to sync.
			packet.getInt();
			GameClock.sync(packet.getInt());
		} else if (packet.type == 101) {
			RequestWorker.pendingTasks.addElement(packet);
		} else {
			GameCanvas.instance2.onEvent(packet);
			current = packet;
			try {
				if (!packet.deferred) {
					CacheManager.dispatchEvent(packet);
				}
			} catch (Exception e) {
				DebugLog.logException(e);
			} finally {
				// current is cleared even when dispatch throws, so it is non-null only during a
				// dispatch.
				current = null;
			}
		}
	}

}
