package com.tordetix.ui;

import com.tordetix.cache2.SceneManager;
import com.tordetix.geom.Point2;
import com.tordetix.ui.midi.ControlEvent;
import com.tordetix.ui.midi.Sequence;
import com.tordetix.render.CellTable;
import com.tordetix.render.RenderCache;
import com.tordetix.util.IdCounter;

import javax.ui.TextStyle;
import javax.ui.Graphics;

public class RenderContext {
	private IdCounter idCounter = new IdCounter();
	public static RenderContext instance = null;
	
	private Point2 origin = new Point2(0, 0);
	
	private Point2 offset = new Point2(0, 0);
	RenderCache cache = new RenderCache();
	private boolean noteOn = false;
	private Graphics graphics;
	private Sequence sequence;
	private Sequence pending;
	private TextStyle text_style;
	
	private RenderContext() {
		origin.x = 0;
		origin.y = 0;
		offset.x = 0;
		offset.y = 0;
		noteOn = false;
		graphics = null;
		idCounter = new IdCounter();
		sequence = new Sequence();
		pending = new Sequence();
		cache = new RenderCache();
	}
	
	/**
	 * The instance is created on the first call; the public field can also be replaced directly.
	 */
	public static RenderContext getInstance() {
		if (instance == null)
		{
			instance = new RenderContext();
		}
		return instance;
	}
	
	private int nextId() {
		return idCounter.next();
	}
	
	/**
	 * Retrieves the ViewNode registered under the given id.
	 */
	public ViewNode getNode(SceneManager context, int id) {
		return context.getNode(id);
	}
	
	/**
	 * Sets the origin point.
	 */
	public void setOrigin(int x, int y) {
		origin.x = x;
		origin.y = y;
	}
	
	/**
	 * Handles an incoming event.
	 */
	public void handleEvent(ControlEvent e) {
		Point2 data = e.getData();
		// always set origin, set offset
		setOrigin(offset.x, offset.y);
		// Order matters: origin takes the old offset first, so origin holds the previous event's
		// point and offset holds the current one.
		setOffset(data.x, data.y);
		// Tick 144 sets noteOn and 160 clears it; any other tick leaves it unchanged.
		switch(e.getTick()) {
			case 144 :
				noteOn = true;
				break;
				
			case 160 :
				noteOn = false;
				break;
		}
		
	}
	
	public void applyTextStyle(ViewNode view){
		CellTable table = cache.getTable();
		if (table != null){
			// The painter is chosen by node kind. Without a loaded table, the node keeps its
			// current painter.
			view.setLayout(table.getCell(view.getKind()));
		}
	}
	
	/**
	 * Assigns a new id to the node and registers it with the scene manager.
	 */
	public void addNode(SceneManager context, ViewNode node) {
		// The id is set before registration, since nodes are later found by id through getNode.
		node.setId(nextId());
		context.registerNode(node);
		applyTextStyle(node);
	}
	
	/**
	 * Attaches the graphics target used for drawing.
	 */
	public void setGraphics(Graphics g) {
		if(graphics != g) {
			graphics = g;
			// The stored text style is reapplied only when the target changes; passing the same
			// target again does nothing.
			if (text_style != null) {
				graphics.setFont(text_style);
			}
		}
	}
	 
	 public Sequence getSequence(){
	 	return sequence;
	 }
	
	/**
	 * Sets the rendering offset.
	 */
	public void setOffset(int offsetX, int offsetY) {
		offset.x = offsetX;
		offset.y = offsetY;
	}
	
	/**
	 * Detaches a node and, recursively, its children from their parents
	 * and removes them from the scene manager.
	 */
	public void detachNode(SceneManager context, ViewNode node) {
		// Children are detached depth first. Each child's own detach removes it from this
		// container, which is what shortens the loop and keeps index 0 current.
		if(node.isContainer()) {
			Container container = (Container)node;
			while(container.getChildCount() > 0) {
				ViewNode child = container.getChild(0);
				detachNode(context, child);
				if(child.getParent() == null){
					container.removeChild(child);
				}
			}
		}
		// Focus and root bookkeeping run while the node still has its parent; the parent link is
		// cut only after that.
		node.unregisterFocus();
		RootNode root = node.getRootContainer();
		if(root != null){
			if(root.getActiveNode() == node){
				root.setActiveNode(null);
			}
			root.resetLayers();
		}
		// remove it from parent list
		Container parent = node.getParent();
		if (parent != null){
			parent.removeChild(node);
		}
		context.removeNode(node);
	}
	
	public Sequence getPending(){
		return pending;
	}
	
	public Graphics getGraphics(){
		return graphics;
	}
	
	public Point2 getOffset(){
		return offset;
	}

	public Point2 getCursor(){
		return origin;
	}
}
