/*
 * Runs one script runner for a scene and drives its numbered functions: updateNodes runs function
 * 1, onPacket function 2, render function 3, onResume function 4 and destroy function 5, each
 * paired with a pass over the root nodes. Each pass picks a root's layer into dirtyNodes with
 * selectItem and hands it to runPhase, which calls the script callback stored in a per-phase node
 * attribute or, in phase 4, draws the node. Input from the render context's sequences becomes
 * anchor events in pendingEvents, which runPhase(3) drains to handlers that call slot callbacks on
 * the target and then on its parents. The shared args buffer carries node handle, slot and
 * coordinates into each callback, and handles are released right after each call.
 */
package com.tordetix.cache2;

import com.tordetix.android.opengl.GlCanvas;
import com.tordetix.engine.core.GameCanvas;
import com.tordetix.engine.AppConfig;
import com.tordetix.engine.EventScheduler;
import com.tordetix.network.Packet;
import com.tordetix.ui.Container;
import com.tordetix.ui.RenderContext;
import com.tordetix.ui.RootNode;
import com.tordetix.ui.ViewNode;
import com.tordetix.ui.constraint.Anchor;
import com.tordetix.ui.constraint.BoundedAnchor;
import com.tordetix.ui.constraint.LabeledAnchor;
import com.tordetix.ui.constraint.PositionedAnchor;
import com.tordetix.ui.constraint.SimpleAnchor;
import com.tordetix.geom.Point2;
import com.tordetix.ui.midi.MidiEvent;
import com.tordetix.ui.midi.Sequence;
import com.tordetix.util.DrawHelper;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.ui.Graphics;

public class SceneManager {
	/**
	 * Maps Integer node ids to ViewNode. registerNode fills it, removeNode and reset empty it, and
	 * getNode resolves script values through it.
	 */
	public Hashtable nodesById = new Hashtable();
	/**
	 * Mode 1 marks the scene ready, queues events and lets updateNodes and destroy work on the
	 * roots. Mode 2 starts disabled and deferred and ignores packets.
	 */
	protected byte mode = 0;
	private boolean enabled = true;
	/**
	 * One-slot buffer for the per-node phase callbacks in runPhase.
	 */
	private int[] scratchArgs = new int[1];
	private int[] noArgs = new int[0];
	public boolean closed;
	private boolean deferred;
	public Integer sessionId;
	public ScriptRunner handle;
	private boolean ready;
	public boolean interactive;
	/**
	 * Holds RootNode entries; the passes treat higher indices as upper layers and walk down to the
	 * index from findFocusIndex.
	 */
	public Vector nodes = new Vector();
	public Vector pendingEvents = new Vector();
	/**
	 * Set by selectItem and cleared by runPhase; runPhase reads its size without a null check, so
	 * selectItem must come first.
	 */
	public Vector dirtyNodes = null;
	public String name;
	/**
	 * Shared call buffer: [0] node handle, [1] event slot, [2] and [3] coordinates or a label
	 * handle.
	 */
	private int[] args = new int[4];

	/**
	 * The runner is created before load, and linkModules runs after load; in mode 2 the runner is
	 * named and registered as a module before anything is loaded.
	 */
	public SceneManager(String name, byte[] data, byte[] extraData, byte mode) throws IOException {
		this.name = name;
		this.mode = mode;
		if (mode == 1) {
			ready = true;
		} else if (mode == 2) {
			enabled = false;
			deferred = true;
		}

		handle = GameCanvas.instance2.createRunner(this);
		if (mode == 2) {
			handle.name = name;
			ScriptVm.registerModule(handle);
		}
		interactive = true;
		handle.load(data);
		handle.linkModules();
	}

	/**
	 * Passes node handle, slot and label handle to the callback in attribute 41, then releases
	 * both handles; a callback of zero or less skips the call.
	 */
	private void handleLayoutEvent(LabeledAnchor event) {
		ViewNode target = event.getTarget();
		int callback = target.attributes[41];
		if (callback > 0) {
			int nodeHandle = ScriptVm.registerHandle(handle, target.attributes);
			int labelHandle = ScriptVm.registerHandle(handle, event.getLabel());
			args[0] = nodeHandle;
			args[1] = event.getSlot();
			args[2] = labelHandle;
			handle.runCall(callback, args);
			handle.tryRelease(nodeHandle);
			handle.tryRelease(labelHandle);
		}
	}

	/**
	 * Passes node handle and slot to the callback in attribute 40 and releases the node handle
	 * afterwards.
	 */
	private void handleTextEvent(SimpleAnchor event) {
		ViewNode target = event.getTarget();
		int callback = target.attributes[40];
		if (callback > 0) {
			int nodeHandle = ScriptVm.registerHandle(handle, target.attributes);
			args[0] = nodeHandle;
			args[1] = event.getSlot();
			handle.runCall(callback, args);
			handle.tryRelease(nodeHandle);
		}
	}

	/**
	 * Calls the attribute 38 callback of the target; a nonzero return means handled, otherwise the
	 * event bubbles to the parents.
	 */
	private void handleActionEvent(PositionedAnchor event) {
		ViewNode target = event.getTarget();
		if (target != null) {
			args[1] = event.getSlot();
			args[2] = event.getX();
			args[3] = event.getY();
			boolean handled = false;
			int callback;
			if ((callback = target.attributes[38]) > 0) {
				int nodeHandle = ScriptVm.registerHandle(handle, target.attributes);
				args[0] = nodeHandle;
				handled = handle.runCall(callback, args) != 0;
				handle.tryRelease(nodeHandle);
				// Clearing the released handle keeps it from reaching a later callback through the
				// shared buffer.
				args[0] = 0;
			}

			// Let the parents handle what the target did not
			ViewNode node;
			if (!handled) {
				// Stops at the first parent whose callback returns nonzero, or after the topmost
				// parent.
				for (node = target.getParent(); node != null && !handled; node = node.getParent()) {
					if ((callback = node.attributes[38]) > 0) {
						int parentHandle = ScriptVm.registerHandle(handle, node.attributes);
						args[0] = parentHandle;
						handled = handle.runCall(callback, args) != 0;
						handle.tryRelease(parentHandle);
						args[0] = 0;
					}
				}
			}

			// An unhandled slot-9 event uses its x value to pick the neighbour to focus from
			// attributes 34 to 37. For example, x = 2 focuses attributes[36]. Any other x focuses
			// nothing.
			if (!handled && args[1] == 9) {
				node = null;
				switch (args[2]) {
					case 0:
						node = RenderContext.getInstance().getNode(this, target.attributes[34]);
						break;
					case 1:
						node = RenderContext.getInstance().getNode(this, target.attributes[35]);
						break;
					case 2:
						node = RenderContext.getInstance().getNode(this, target.attributes[36]);
						break;
					case 3:
						node = RenderContext.getInstance().getNode(this, target.attributes[37]);
						break;
				}

				if (node != null) {
					node.registerFocus();
				}
			}
		}

	}

	/**
	 * Same bubbling as handleActionEvent, but with the attribute 39 callback and coordinates taken
	 * from the event bounds.
	 */
	private void handleStateEvent(BoundedAnchor event) {
		ViewNode target = event.getTarget();
		if (target != null) {
			args[1] = event.getSlot();
			args[2] = event.getBounds().x;
			args[3] = event.getBounds().y;
			boolean handled = false;
			int callback;
			if ((callback = target.attributes[39]) > 0) {
				int nodeHandle = ScriptVm.registerHandle(handle, target.attributes);
				args[0] = nodeHandle;
				handled = handle.runCall(callback, args) != 0;
				handle.tryRelease(nodeHandle);
				args[0] = 0;
			}

			// Let the parents handle what the target did not
			if (!handled) {
				for (ViewNode node = target.getParent(); node != null && !handled; node = node.getParent()) {
					if ((callback = node.attributes[39]) > 0) {
						int parentHandle = ScriptVm.registerHandle(handle, node.attributes);
						args[0] = parentHandle;
						handled = handle.runCall(callback, args) != 0;
						handle.tryRelease(parentHandle);
						args[0] = 0;
					}
				}
			}
		}

	}

	/**
	 * Does nothing when no scene has the key; otherwise calls the script's GameNotify with the
	 * code as a plain int and the data stored as an object.
	 */
	public static void postNotify(String key, int code, Object data) {
		SceneManager scene;
		if ((scene = CacheManager.findByKey(key)) != null) {
			scene.invoke("GameNotify", new Object[]{new Integer(code), data});
		}

	}

	/**
	 * Drains the queue oldest first and picks a handler by slot, casting the event to the type
	 * that handler needs; for example slot 144 goes to handleStateEvent. Slots not listed are
	 * dropped.
	 */
	private void processEvents() {
		for (Anchor event = pollEvent(); event != null; event = pollEvent()) {
			switch (event.getSlot()) {
				case 9:
				case 11:
					handleActionEvent((PositionedAnchor) event);
					break;
				case 144:
				case 160:
				case 192:
				case 240:
					handleStateEvent((BoundedAnchor) event);
					break;
				case 2304:
				case 2560:
					handleTextEvent((SimpleAnchor) event);
					break;
				case 589824:
					handleLayoutEvent((LabeledAnchor) event);
			}
		}

	}

	public byte getMode() {
		return mode;
	}

	/**
	 * Returns -1 with no nodes, and 0 for phases 2 and 5. For phases 1, 3 and 4 it scans down from
	 * the top, but only phase 3 can stop the scan, on a shown and marked root. Example: four roots
	 * with index 2 shown and marked gives 2 for phase 3; phase 1 runs the scan out to -1 and
	 * yields 0. Other phases give -1.
	 */
	int findFocusIndex(int phase) {
		int index = -1;
		if (nodes.size() > 0) {
			switch (phase) {
				case 1:
				case 3:
				case 4:
					int i;
					for (i = nodes.size() - 1; i >= 0; --i) {
						RootNode root = (RootNode) nodes.elementAt(i);
						if (root.isShown() && phase == 3 && root.isMarked()) {
							break;
						}
					}

					index = i < 0 ? 0 : i;
					break;
				case 2:
				case 5:
					index = 0;
			}
		}

		return index;
	}

	/**
	 * Integer parameters pass their value; any other object is stored with storeObject and its
	 * returned int is passed. Calls are serialized on the runner, and -1 comes back once destroy
	 * has dropped the runner.
	 */
	public int invoke(String function, Object[] params) {
		ScriptVm vm;
		if ((vm = handle) != null) {
			synchronized (vm) {
				int[] values = null;
				if (params != null) {
					values = new int[params.length];

					for (int i = 0; i < params.length; ++i) {
						if (params[i] instanceof Integer) {
							values[i] = ((Integer) params[i]).intValue();
						} else {
							values[i] = ScriptVm.storeObject(params[i]);
						}
					}
				}

				return vm.invoke(function, values);
			}
		} else {
			return -1;
		}
	}

	/**
	 * Only mode 1 scenes keep events; null events are ignored.
	 */
	public void queueEvent(Anchor event) {
		if (mode == 1 && event != null) {
			pendingEvents.addElement(event);
		}

	}

	/**
	 * The root gathers its layer for the phase, and dirtyNodes takes that list for the next
	 * runPhase.
	 */
	void selectItem(RootNode root, int phase) {
		root.collectLayer(phase);
		dirtyNodes = root.getLayerNodes(phase);
	}

	public void registerNode(ViewNode node) {
		if (node != null) {
			nodesById.put(new Integer(node.getId()), node);
		}

	}

	/**
	 * Ignored in mode 2 or after close. Runs script function 2, then the phase 2 pass unless the
	 * packet is marked deferred.
	 */
	public void onPacket(Packet packet) {
		if (mode != 2 && !closed) {
			packet.skipHeader();
			handle.runFunction(2);
			if (!packet.deferred) {
				flushPhaseTwo();
			}
		}

	}

	/**
	 * Phase 4 callbacks and drawing run before script function 4, and only while the scene is
	 * enabled.
	 */
	public void onResume(Graphics graphics) {
		if (!closed && handle != null && enabled) {
			flushPhaseFour();
			handle.runFunction(4);
		}

	}

	/**
	 * Changes liveCount by one only on a real change and only when shouldNotify(true) holds.
	 */
	public void setEnabled(boolean enabled) {
		if (enabled != this.enabled) {
			this.enabled = enabled;
			if (shouldNotify(true)) {
				if (enabled) {
					CacheManager.liveCount += 1;
				} else {
					CacheManager.liveCount -= 1;
				}
			}
		}

	}

	/**
	 * Phase 3 drains events. Phases 1, 2, 4 and 5 read the node callback from attributes 29, 32,
	 * 31 and 33; a value of -1 means no callback, and phase 4 then draws the node instead. Any
	 * other phase returns at once.
	 */
	void runPhase(int phase) {
		if (!closed) {
			if (phase == 3) {
				processEvents();
			} else {
				int attribute;
				switch (phase) {
					case 1:
						attribute = 29;
						break;
					case 2:
						attribute = 32;
						break;
					case 3:
					default:
						return;
					case 4:
						attribute = 31;
						break;
					case 5:
						attribute = 33;
				}

				Container parent = null;
				int count = dirtyNodes.size();
				int clipX = 0;
				int clipY = 0;
				int clipWidth = 0;
				int clipHeight = 0;
				Graphics graphics = null;
				// The clip in place on entry is saved so nodes without a parent, and the end of
				// the pass, can go back to it.
				if (phase == 4) {
					graphics = RenderContext.getInstance().getGraphics();
					clipX = graphics.getClipX();
					clipY = graphics.getClipY();
					clipWidth = graphics.getClipWidth();
					clipHeight = graphics.getClipHeight();
				}

				// Reused for each node's absolute position, which is compared with the zOrder and
				// spareValue stored when the node was last cached.
				Point2 position = new Point2();

				for (int i = 0; i < count; ++i) {
					ViewNode node = (ViewNode) dirtyNodes.elementAt(i);
					// Clip to the parent's bounds, or to the saved clip for nodes without a parent
					if (phase == 4 && node.getParent() != parent) {
						parent = node.getParent();
						if (parent == null) {
							graphics.resetClip(clipX, clipY, clipWidth, clipHeight);
						} else {
							parent.fillBounds(ViewNode.tmpRect);
							graphics.resetClip(ViewNode.tmpRect.x, ViewNode.tmpRect.y, ViewNode.tmpRect.width, ViewNode.tmpRect.height);
						}
					}

					Graphics previous;
					// A node with a cleared visible flag at an unchanged position reuses its
					// cached GL canvas. Otherwise it is redrawn into a new permanent canvas that
					// replaces the old one.
					if (javax.ui.GameView.useGlSurface && AppConfig.renderCache && !node.isFocusableFlag()) {
						node.computeAbsolutePosition(position);
						if (!node.isVisible() && node.zOrder == position.x && node.spareValue == position.y) {
							((GlCanvas) DrawHelper.canvas).addShapesOffset(node.renderer, 0, 0);
							continue;
						}

						previous = DrawHelper.canvas;
						GlCanvas cache;
						// Both DrawHelper.canvas and the render context point at the cache while
						// the callback or render runs, so that drawing lands in the cache; both
						// are restored afterwards.
						DrawHelper.canvas = cache = new GlCanvas((GlCanvas) previous);
						cache.permanent = true;
						RenderContext.getInstance().setGraphics(cache);
						if (node.attributes[attribute] != -1) {
							scratchArgs[0] = ScriptVm.registerHandle(handle, node.attributes);
							handle.runCall(node.attributes[attribute], scratchArgs);
							handle.tryRelease(scratchArgs[0]);
						} else if (phase == 4) {
							node.render(RenderContext.getInstance().getGraphics());
						}

						// The previous cache is released before the new one takes its place.
						if (node.renderer != null) {
							node.renderer.release();
						}

						// Clearing the visible flag together with storing the position marks the
						// cache as current for the check above.
						node.setVisible(false, false);
						node.renderer = cache;
						node.zOrder = position.x;
						node.spareValue = position.y;
						DrawHelper.canvas = previous;
						RenderContext.getInstance().setGraphics(previous);
						((GlCanvas) DrawHelper.canvas).addShapesOffset(node.renderer, 0, 0);
					} else if (AppConfig.renderCache && !node.isFocusableFlag()) {
						node.computeAbsolutePosition(position);
						if (!node.isVisible() && node.zOrder == position.x && node.spareValue == position.y) {
							node.recording.replay(DrawHelper.canvas, 0, 0);
							continue;
						}

						previous = DrawHelper.canvas;
						javax.ui.RecordingCanvas recording;
						DrawHelper.canvas = recording = new javax.ui.RecordingCanvas(previous);
						RenderContext.getInstance().setGraphics(recording);
						if (node.attributes[attribute] != -1) {
							scratchArgs[0] = ScriptVm.registerHandle(handle, node.attributes);
							handle.runCall(node.attributes[attribute], scratchArgs);
							handle.tryRelease(scratchArgs[0]);
						} else if (phase == 4) {
							node.render(RenderContext.getInstance().getGraphics());
						}

						node.setVisible(false, false);
						node.recording = recording;
						node.zOrder = position.x;
						node.spareValue = position.y;
						DrawHelper.canvas = previous;
						RenderContext.getInstance().setGraphics(previous);
						node.recording.replay(DrawHelper.canvas, 0, 0);
					} else if (node.attributes[attribute] != -1) {
						scratchArgs[0] = ScriptVm.registerHandle(handle, node.attributes);
						handle.runCall(node.attributes[attribute], scratchArgs);
						handle.tryRelease(scratchArgs[0]);
					} else if (phase == 4) {
						node.render(RenderContext.getInstance().getGraphics());
					}
				}

				if (phase == 4) {
					graphics.resetClip(clipX, clipY, clipWidth, clipHeight);
				}

				// Each later pass has to select its layer again.
				dirtyNodes = null;
			}
		}
	}

	/**
	 * The attribute 33 callback runs only when it and the node handle are nonzero; it is cleared
	 * to 0 before the call so it can run once. The node then leaves nodes and nodesById, and its
	 * GL renderer is released.
	 */
	public void removeNode(ViewNode node) {
		int callback = node.getAttribute(33);
		int nodeHandle = ScriptVm.registerHandle(handle, node.attributes);
		int[] callArgs;
		if (callback != 0 && nodeHandle != 0) {
			callArgs = new int[]{nodeHandle};
			node.setAttribute(33, 0);
			handle.runCall(callback, callArgs);
		}

		handle.tryRelease(nodeHandle);
		if (node != null) {
			nodes.removeElement(node);
			nodesById.remove(new Integer(node.getId()));
			if (node.renderer != null) {
				node.renderer.release();
				node.renderer = null;
			}
		}

	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * True only in mode 1, and then only if not deferred, or if forced while ready. Example: mode
	 * 1, deferred, force true, ready false gives false.
	 */
	public boolean shouldNotify(boolean force) {
		return mode == 1 && (!deferred || force && ready);
	}

	/**
	 * Zero gives null; otherwise the runner resolves the value to an int array whose element 1 is
	 * the node id used for the lookup.
	 */
	public ViewNode getNode(int value) {
		if (value != 0) {
			int[] resolved;
			if ((resolved = (int[]) handle.resolveValue(value)) != null) {
				return (ViewNode) nodesById.get(new Integer(resolved[1]));
			}
		}

		return null;
	}

	public String getName() {
		return name;
	}

	public void setDeferred(boolean deferred) {
		this.deferred = deferred;
	}

	ViewNode lookupNode(int id) {
		return null;
	}

	/**
	 * Phase 1 layer callbacks run before script function 1, and only in mode 1.
	 */
	void updateNodes() {
		if (!closed && handle != null) {
			if (mode == 1) {
				flushLayers();
			}

			handle.runFunction(1);
		}
	}

	public void setInteractive(boolean interactive) {
		this.interactive = interactive;
	}

	/**
	 * Input is dispatched and events handled before script function 3 runs.
	 */
	public void render() {
		if (!closed && handle != null) {
			dispatchRender();
			handle.runFunction(3);
		}

	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	public ScriptVm getHandle() {
		return handle;
	}

	public void close() {
		closed = true;
	}

	public boolean isClosed() {
		return closed;
	}

	public boolean isDeferred() {
		return deferred;
	}

	public boolean isInteractive() {
		return interactive;
	}

	public boolean isReady() {
		return ready;
	}

	public void reset() {
		nodes = new Vector();
		pendingEvents = new Vector();
		dirtyNodes = null;
		nodesById = new Hashtable();
	}

	/**
	 * Mode 1 detaches all roots, runs function 5 and empties the collections; other modes except 2
	 * only run function 5. The runner is then reset and dropped, so invoke returns -1 afterwards,
	 * the session leaves CacheManager, and event 1 is scheduled with a handle to the name.
	 */
	public void destroy() {
		if (handle != null) {
			if (mode == 1) {
				clearAll();
				handle.runFunction(5);
				reset();
			} else if (mode != 2) {
				handle.runFunction(5);
			}

			handle.reset();
			handle = null;
			CacheManager.removeById(sessionId);
			EventScheduler.schedule(1, ScriptVm.registerHandle(null, name), true);
		}

	}

	/**
	 * Walks the shown roots from the top down to the start index, which phase 1 makes 0. Each root
	 * is validated after its phase 1 callbacks, if its cache is invalid.
	 */
	void flushLayers() {
		if (nodes != null && nodes.size() > 0) {
			int start = findFocusIndex(1);
			if (start != -1) {
				for (int i = nodes.size() - 1; i >= start; --i) {
					RootNode root;
					if ((root = (RootNode) nodes.elementAt(i)).isShown()) {
						selectItem(root, 1);
						runPhase(1);
						if (!root.isCacheValid()) {
							root.validate();
						}
					}
				}
			}

		}
	}

	/**
	 * Makes two rounds, first over the current sequence and then over the pending one. Each input
	 * goes to shown roots from the top, and the events gathered are drained with runPhase(3) after
	 * each round.
	 */
	void dispatchRender() {
		if (nodes != null && nodes.size() > 0) {
			int start = findFocusIndex(3);
			Sequence sequence = RenderContext.getInstance().getSequence();
			if (start != -1) {
				int eventCount = sequence.getEventCount();
				int count = nodes.size();

				for (int i = 0; i < eventCount; ++i) {
					MidiEvent input = sequence.getEvent(i);

					// Offer the input to the shown roots from the top until a marked one stops it
					for (int j = count - 1; j >= start; --j) {
						RootNode root = (RootNode) nodes.elementAt(j);
						if (root.isShown()) {
							Anchor event = root.handleEvent(input);
							if (event != null) {
								pendingEvents.addElement(event);
							}

							if (root.isMarked()) {
								break;
							}
						}
					}
				}
			}

			if (!pendingEvents.isEmpty()) {
				runPhase(3);
			}

			// Only this pending sequence is cleared, and that happens even when start is -1.
			sequence = RenderContext.getInstance().getPending();
			if (sequence.getEventCount() > 0 && start != -1) {
				int eventCount = sequence.getEventCount();
				int count = nodes.size();

				for (int i = 0; i < eventCount; ++i) {
					MidiEvent input = sequence.getEvent(i);

					for (int j = count - 1; j >= start; --j) {
						RootNode root = (RootNode) nodes.elementAt(j);
						if (root.isShown()) {
							Anchor event = root.handleEvent(input);
							if (event != null) {
								pendingEvents.addElement(event);
							}

							if (root.isMarked()) {
								break;
							}
						}
					}
				}
			}

			if (!pendingEvents.isEmpty()) {
				runPhase(3);
			}

			sequence.clear();
		}
	}

	/**
	 * Runs phase 2 for every root from the top down, shown or not.
	 */
	void flushPhaseTwo() {
		if (nodes != null && nodes.size() > 0) {
			int start = findFocusIndex(2);
			if (start != -1) {
				for (int i = nodes.size() - 1; i >= start; --i) {
					selectItem((RootNode) nodes.elementAt(i), 2);
					runPhase(2);
				}
			}
		}

	}

	/**
	 * Walks from the start index upward, so higher roots draw after lower ones. Each shown root is
	 * validated before its phase 4 pass, the reverse of the order in flushLayers.
	 */
	void flushPhaseFour() {
		if (nodes != null && nodes.size() > 0) {
			int start = findFocusIndex(4);
			if (start != -1) {
				int count = nodes.size();

				for (int i = start; i < count; ++i) {
					RootNode root;
					if ((root = (RootNode) nodes.elementAt(i)).isShown()) {
						selectItem(root, 4);
						if (!root.isCacheValid()) {
							root.validate();
						}

						runPhase(4);
					}
				}
			}

		}
	}

	/**
	 * The loop ends only once detachNode has taken the first root out of nodes.
	 */
	void clearAll() {
		// With nodes present, findFocusIndex(5) is 0, so the test reduces to a non-empty list.
		if (nodes != null && nodes.size() > 0 && findFocusIndex(5) != -1) {
			while (nodes.size() > 0) {
				RootNode root;
				if ((root = (RootNode) nodes.elementAt(0)) != null) {
					RenderContext.getInstance().detachNode(this, root);
				}
			}
		}

	}

	/**
	 * Removes and returns the oldest queued event, or null when the queue is empty.
	 */
	Anchor pollEvent() {
		Anchor event = null;
		if (pendingEvents.size() > 0) {
			event = (Anchor) pendingEvents.elementAt(0);
			pendingEvents.removeElementAt(0);
		}

		return event;
	}

	@Override
	public String toString() {
		return name;
	}
}
