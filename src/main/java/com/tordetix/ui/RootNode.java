/*
 * Routes input events from the top of the UI tree and keeps cached per-layer lists of nodes.
 * handleEvent splits events into note and control kinds. Note events produce anchors for the focus
 * manager's focused node. Control events hit-test the tree and track one pressed node across ticks
 * 144, 160 and 176, keeping activeNode and the focus manager's grabbed node in step. Each
 * collectLayer walk runs once and is cached until resetLayers clears the flags, which
 * ViewNode.setShown triggers through getRootContainer.
 */
package com.tordetix.ui;

import com.tordetix.cache2.SceneManager;
import com.tordetix.geom.FlagTests;
import com.tordetix.geom.Point2;
import com.tordetix.ui.constraint.Anchor;
import com.tordetix.ui.constraint.BoundedAnchor;
import com.tordetix.ui.constraint.FocusManager;
import com.tordetix.ui.constraint.PositionedAnchor;
import com.tordetix.ui.midi.ControlEvent;
import com.tordetix.ui.midi.MidiEvent;
import com.tordetix.ui.midi.NoteEvent;

import java.util.Vector;

/**
 * UI树的根节点,分发输入事件并按层收集节点
 */
public class RootNode extends Container {
    /**
     * True means the matching Vector holds a finished collection, so collectLayer skips the walk;
     * resetLayers sets all four back to false.
     */
    boolean layer1Collected;
    boolean layer4Collected;
    boolean layer2Collected;
    boolean layer5Collected;
    private Vector layer2Nodes;
    private Vector layer1Nodes;
    private Vector layer4Nodes;
    private Vector layer5Nodes;
    /**
     * Node recorded by the last 144 control event; cleared on 160 and read by 176.
     */
    private ViewNode activeNode;

    public RootNode(SceneManager sceneManager, int[] attrs, String nodeName) {
        super(sceneManager, attrs, nodeName);
        // Kind 17 is the value ViewNode.getRootContainer tests to recognise a root.
        this.focusManager =  new FocusManager();
        this.setKind(17);
        this.layer1Collected = false;
        this.layer4Collected = false;
        this.layer2Collected = false;
        this.layer5Collected = false;
        this.layer2Nodes = new Vector();
        this.layer1Nodes = new Vector();
        this.layer4Nodes = new Vector();
        this.layer5Nodes = new Vector();
        this.activeNode = null;
    }

    /**
     * Returns null for events that neither flag test accepts. Control events are also forwarded to
     * RenderContext after the anchor is built, whether or not a node was hit.
     */
    public Anchor handleEvent(MidiEvent event) {
        Anchor binding = null;
        if (FlagTests.isStatic(event)) {
            binding = this.handleNoteEvent((NoteEvent) event);
        } else {
            if (FlagTests.isVarargs(event)) {
                binding  = this.handleControlEvent((ControlEvent) event);
                RenderContext.getInstance()
                    .handleEvent((ControlEvent) event);
            }
        }
        return binding;
    }

    /**
     * Only ticks 9 and 10 produce an anchor, as anchor types 9 and 11, and only while the focus
     * manager has a focused node; note and velocity pass through unchanged.
     */
    protected Anchor handleNoteEvent(NoteEvent evt) {
        Anchor midiAnchor = null;
        int note = evt.getNote();
        int velocity = evt.getVelocity();
        ViewNode hoverNode = this.getHoverNode();
        if (hoverNode != null) {
            switch (evt.getTick()) {
                case 9:
                    midiAnchor = new PositionedAnchor(9, hoverNode, note, velocity);
                    break;
                case 10:
                    midiAnchor = new PositionedAnchor(11, hoverNode, note, velocity);
                    break;
            }
        }
        return midiAnchor;
    }

    protected Anchor handleControlEvent(ControlEvent evt) {
        BoundedAnchor binding = null;
        ViewNode node = null;
        int eventTick = 0;
        Point2 point = evt.getData();
        // 144 records the node under the point as active and grabbed, 160 ends that and decides
        // whether the release counts, and 176 reports tick 192 while the active node allows it;
        // any other tick returns null.
        switch (evt.getTick()) {
            case 144:
                node = this.findNodeAt(point.x, point.y);
                this.setActiveNode(node);
                this.focusManager.setGrabbed(node);
                eventTick = 144;
                break;
            case 160:
                ViewNode foundNode = this.findNodeAt(point.x, point.y);
                node = this.getActiveNode();
                // without attribute 47 the node only counts when still under the point
                if (node == null || node.attributes[47] == 0) {
                    // Example: with attribute 47 at 0, pressing on A and releasing over B gives
                    // foundNode B, so node becomes null and no anchor is returned; releasing over
                    // A returns an anchor for A with tick 160.
                    if (foundNode == node) {
                        node = foundNode;
                    } else {
                        node = null;
                    }
                }
                // Cleared on every release, hit or not, so a 176 tick returns null until the next
                // press.
                this.focusManager.setGrabbed(null);
                this.setActiveNode(null);
                eventTick = 160;
                break;
            case 176:
                node = this.getActiveNode();
                if (node == null || node.attributes[47] == 0) {
                    node = null;
                    break;
                }
                eventTick = 192;
                break;
        }
        // The anchor carries the raw event coordinates, not coordinates relative to the node.
        return node != null 
            ? new BoundedAnchor(eventTick, node, point.x, point.y)
            : binding;
    }

    /**
     * Only ids 1, 2, 4 and 5 are known; any other id does nothing. The list is emptied before the
     * walk so nodes are never added twice.
     */
    public void collectLayer(int layerId) {
        switch (layerId) {
            case 1:
                if (!this.layer1Collected) {
                    this.layer1Nodes.removeAllElements();
                    this.collectLayer1(this);
                    this.layer1Collected = true;
                }
                break;
            case 2:
                if (!this.layer2Collected) {
                    this.layer2Nodes.removeAllElements();
                    this.collectLayer2(this);
                    this.layer2Collected = true;
                }
                break;
            case 4:
                if (!this.layer4Collected) {
                    this.layer4Nodes.removeAllElements();
                    this.collectLayer4(this);
                    this.layer4Collected = true;
                }
                break;
            case 5:
                if (!this.layer5Collected) {
                    this.layer5Nodes.removeAllElements();
                    this.collectLayer5(this);
                    this.layer5Collected = true;
                }
                break;
        }
    }

    /**
     * Subtracts this root's absolute position so hitTest gets root-relative coordinates;
     * overwrites the shared ViewNode.tmpPoint.
     */
    public ViewNode findNodeAt(int left, int top) {
        this.computeAbsolutePosition(ViewNode.tmpPoint);
        return this.hitTest(left - ViewNode.tmpPoint.x, top - ViewNode.tmpPoint.y);
    }

    /**
     * Returns the live cached Vector, empty if collectLayer has not run, or null for an unknown
     * id.
     */
    public Vector getLayerNodes(int layerId) {
        Vector vec = null;
        switch (layerId) {
            case 1:
                vec = this.layer1Nodes;
                break;
            case 2:
                vec = this.layer2Nodes;
                break;
            case 4:
                vec = this.layer4Nodes;
                break;
            case 5:
                vec = this.layer5Nodes;
                break;
        }
        return vec;
    }

    public void setActiveNode(ViewNode node) {
        this.activeNode = node;
    }

    /**
     * Post-order walk over shown nodes: children are added before their parent, so R with children
     * A and B yields A, B, R. A hidden node is skipped with its subtree, since isShown already
     * fails for its descendants.
     */
    public void collectLayer1(ViewNode node) {
        Container parent = null;
        if (node.isShown()) {
            if (node.isContainer()) {
                parent = (Container) node;
                int childCount = parent.getChildCount();
                if (childCount > 0) {
                    for (int idx2 = 0; idx2 < childCount; ++idx2) {
                        collectLayer1(parent.getChild(idx2));
                    }
                }
            }
            if (node.getAttribute(29) != 0) {
                this.layer1Nodes.addElement(node);
            }
        }
    }

    /**
     * Pre-order counterpart for attribute 31: the parent comes first, so R, A, B yields R, A, B.
     */
    public void collectLayer4(ViewNode node) {
        Container parent = null;
        if (node.isShown()) {
            if (node.getAttribute(31) != 0) {
                this.layer4Nodes.addElement(node);
            }
            if (node.isContainer()) {
                parent = (Container) node;
                int childCount = parent.getChildCount();
                if (childCount > 0) {
                    for (int idx2 = 0; idx2 < childCount; ++idx2) {
                        collectLayer4(parent.getChild(idx2));
                    }
                }
            }
        }
    }

    /**
     * Post-order walk for attribute 32 that, unlike layers 1 and 4, includes hidden nodes.
     */
    public void collectLayer2(ViewNode node) {
        Container parent = null;
        if (node.isContainer()) {
            parent = (Container) node;
            int childCount = parent.getChildCount();
            if (childCount > 0) {
                for (int idx2 = 0; idx2 < childCount; ++idx2) {
                    collectLayer2(parent.getChild(idx2));
                }
            }
        }
        if (node.getAttribute(32) != 0) {
            this.layer2Nodes.addElement(node);
        }
    }

    public ViewNode getHoverNode() {
        return this.focusManager.getFocused();
    }

    public void collectLayer5(ViewNode node) {
        Container parent = null;
        if (node.isContainer()) {
            parent = (Container) node;
            int childCount = parent.getChildCount();
            if (childCount > 0) {
                for (int idx2 = 0; idx2 < childCount; ++idx2) {
                    this.collectLayer5(parent.getChild(idx2));
                }
            }
        }
        if (node.getAttribute(33) != 0) {
            this.layer5Nodes.addElement(node);
        }
    }

    public ViewNode getActiveNode() {
        return this.activeNode;
    }

    public boolean isMarked() {
        return this.getAttribute(50) != 0;
    }

    /**
     * A non-empty list is replaced rather than cleared, so a Vector taken earlier from
     * getLayerNodes keeps its old contents; fetch it again after the next collectLayer.
     */
    public void resetLayers() {
        this.layer1Collected = false;
        this.layer4Collected = false;
        this.layer2Collected = false;
        this.layer5Collected = false;
        if (this.layer2Nodes.size() > 0) {
            this.layer2Nodes = new Vector();
        }
        if (this.layer1Nodes.size() > 0) {
            this.layer1Nodes = new Vector();
        }
        if (this.layer4Nodes.size() > 0) {
            this.layer4Nodes = new Vector();
        }
        if (this.layer5Nodes.size() > 0) {
            this.layer5Nodes = new Vector();
        }
    }
}
