package com.tordetix.ui;

import com.tordetix.cache2.SceneManager;
import com.tordetix.ui.constraint.FocusManager;
import com.tordetix.geom.Dimension;
import com.tordetix.geom.Rect2;
import com.tordetix.layout.LayoutElement;

import java.util.Vector;

/**
 * <p>
 * The Container class holds an ordered list of child <tt>ViewNodes</tt>.
 * Children are hit tested from the last to the first, and may be arranged by
 * an optional layout element.
 * </p>
 * <p>
 * Validating a container which is not cached lays out its children and
 * validates each child that is not cached itself.
 * </p>
 */
public class Container extends ViewNode {
	/**
	 * A vector of child nodes. Vectors are used to simplify the reshuffling of
	 * child nodes.
	 */
	protected Vector children = new Vector();

	/**
	 * The layout element arranging the child nodes, if any.
	 */
	protected LayoutElement layout = null;
	
	/**
	 * Construct a Container with the given attributes.
	 * 
	 * @param context
	 *            the scene manager the container belongs to
	 * @param attributes
	 *            an array of integer properties describing the instance
	 * @param name
	 *            a symbolic name for the container
	 */
	public Container(SceneManager context, int attributes[], String name) {
		super(context, attributes, name);
		focusManager = null;
		setKind(1);
	}

	/**
	 * Return a child node by its 0-based ordinal.
	 * 
	 * @param i
	 *           The 0-based ordinal of the node
	 * @return The child node
	 */
	public ViewNode getChild(int i) {
		return (ViewNode) children.elementAt(i);
	}

	/**
	 * Test for proximity
	 * @return The topmost descendant node at the given hit coordinates.
	 */
	public ViewNode hitTest(int x, int y) {

		int containerWidth = getWidth();
		int containerHeight = getHeight();

		// The inner bounds offset each child's bounds.
		getInnerBounds(tmpRect);

		if (Rect2.containsPoint(0, 0, containerWidth, containerHeight, x, y)) {

			// Children are walked from last to first, so when siblings overlap, the one at the end
			// of the list wins (see bringToFront).
			for (int i = (children.size() - 1); i >= 0; i--) {
				ViewNode c = (ViewNode) children.elementAt(i);

				Rect2 childRect = c.getBounds();
				// The child's bounds are moved into this container's coordinates by adding the
				// inner-bounds origin and the child's own offset.
				childRect.x += tmpRect.x + c.getOffsetX();
				childRect.y += tmpRect.y + c.getOffsetY();

				// A hidden child never takes the hit, even when it contains the point, so a shown
				// sibling beneath it can be chosen.
				if (!c.isShown())
					continue;

				// If a child contains the specified hit coordinates
				// choose it as the target recipient. Recursively test
				// for containers.
				if (childRect.contains(x, y)) {
					if (c.isContainer()) {
						// The nested test gets coordinates relative to the child; if nothing
						// inside it answers, the child container itself is returned.
						ViewNode t = ((Container) c).hitTest(x - childRect.x, y - childRect.y);
						if (t != null)
							return t;
					}
					return c;
				}
			}

			// No child was hit; fall back to the container itself.
			if (isShown())
				return this;

			// A hidden container returns null even when the point lies inside it.
			return null;
		} else
			return null;
	}

	@Override
	public void setFocusManager(FocusManager fc) {
		super.setFocusManager(fc);
		// The focus manager is passed to each direct child; child containers pass it on further
		// through this override.
		int size = children.size();
		for (int i = 0; i < size; i++)
			((ViewNode) children.elementAt(i)).setFocusManager(fc);
	}

	/**
	 * Set the layout element governing this container
	 * 
	 * @param layout
	 *           A <tt>LayoutElement</tt> subtype
	 */
	public void setLayout(LayoutElement layout) {
		if (layout != this.layout) {
			this.layout = layout;
			invalidate();
		}
	}

	/**
	 * Appends the node as the topmost child, then gives it the focus manager, parent and layout
	 * constraints, so drawing order follows the new list.
	 */
	public void addChild(ViewNode node, int constraints) {
		children.addElement(node);
		if (focusManager != null)
			node.setFocusManager(focusManager);
		node.setParent(this);
		if (layout != null) {
			layout.addComponent(node, constraints);
		}

		// since children have been added to a container,
		// we have to invalidate the container cache
		if (isCacheValid()) {
			invalidate();
		}
		
		// The root is found through the node, so this must come after setParent has linked the
		// node to this container.
		RootNode rn = node.getRootContainer();
		if(rn != null) {
			rn.resetLayers();
		}
	}
	
	/**
	 * Removes all children from the container.
	 * @param deleteCells Whether or not the child cells should be deleted.
	 */
	public void removeAllChildren(boolean deleteCells) {
		int size = children.size();
		ViewNode node;
		
		// children must be removed one-by-one because the removal performs
		// routines which require the cell to still be valid, and doing it
		// in one fell swoop loses that ability.
		for (int i = 0; i < size; i++) {
			
			// With deleteCells, detachNode removes the node from this list through its parent
			// link, so the list can empty before size passes.
			if (children.size() == 0) {
				break;
			}
			// Index 0 is read on each pass because removing the node shifts the remaining children down.
			node = (ViewNode) children.elementAt(0);
			node.setFocusManager(null);
			if (layout != null) {
				layout.removeComponent(node);
			}
			if (deleteCells){
				RenderContext.getInstance().detachNode(this.context, node);
			} 
			
			node.setParent(null);
			children.removeElement(node);
		}
		// This clears whatever is left, which covers children that were not detached.
		children.removeAllElements();
		
		if(isCacheValid()) {
			invalidate();
		}
		
		RootNode rn = getRootContainer();
		if(rn != null) {
			rn.resetLayers();
		}
	}

	@Override
	public void setVisible(boolean visible, boolean propagate) {
		// The flag is set directly. With propagate, every descendant gets the same value through
		// this override.
		this.visible = visible;
		if (propagate) {
			int size = children.size();
			for (int i = 0; i < size; i++) {
				ViewNode c = (ViewNode) children.elementAt(i);
				c.setVisible(this.visible, true);
			}
		}
	}

	/**
	 * @return true if an ancestor of the given <tt>ViewNode</tt> has the
	 *         same group attribute as this Container instance.
	 */
	public boolean isInGroup(ViewNode c) {
		if (c != null) {
			// The walk starts at the node's parent, so the node itself is never compared. A null
			// node gives false.
			Container cl = c.getParent();
			while (cl != null) {
				if(cl.attributes[1] == attributes[1]){
					return true;
				}
				cl = cl.getParent();
			}
		}
		return false;
	}
	
	@Override
	public Dimension getPreferredSize() {
		// The cached size is used only when attribute 10 is non-zero and neither attribute 23 nor
		// 24 is -1.
		Dimension d;
		
		// if the container cache is valid then retrieve
		// the saved width and height 
		if(attributes[10] != 0 && attributes[24] != -1 && attributes[23] != -1){
			d = new Dimension(getCachedWidth(), getCachedHeight());
		}
		// otherwise calculate from layout
		else if (layout != null) {
			d = layout.getPreferredSize(this);
			setPosition(d.width, d.height);
		} else {
			d = super.getPreferredSize();
		}
		return d;
	}

	/**
	 * Each direct child gets offset x,y, has attributes 43 and 44 set to -1 and is made visible.
	 * Nested children are reset to 0,0.
	 */
	public void setChildOffsets(int x, int y) {
		int size = children.size();
		for (int i = 0; i < size; i++) {
			ViewNode c = (ViewNode) children.elementAt(i);
			c.attributes[45] = x;
			c.attributes[46] = y;
			c.attributes[43] = -1;
			c.attributes[44] = -1;
			c.visible = true;
			
			if (c.isContainer()) {
				Container cl = (Container) c;
				cl.setChildOffsets(0, 0);
			}
		}
	}

	/**
	 * Moving the child to the end makes it draw last and be hit-tested first. Nodes not in the
	 * list are ignored.
	 */
	public void bringToFront(ViewNode c) {
		int index = indexOf(c);
		if (index >= 0) {
			children.removeElementAt(index);
			children.addElement(c);
			
			RootNode rn = getRootContainer();
			if(rn != null) {
				rn.resetLayers();
			}
		}
	}

	/**
	 * A null child is ignored, and the layout always gets constraints 0. An index outside 0..size
	 * makes Vector throw ArrayIndexOutOfBoundsException.
	 */
	public void insertChild(ViewNode child, int index) {
		if (child != null) {
			children.insertElementAt(child, index);
			if (focusManager != null)
				child.setFocusManager(focusManager);
			 
			child.setParent(this);		
			
			if (layout != null) {
				layout.addComponent(child, 0);
			}
			// Layoutable node added to container
			if (isCacheValid()) {
				invalidate();
			}
			
			RootNode rn = getRootContainer();
			if(rn != null) {
				rn.resetLayers();
			}
		}
	}
	
	@Override
	public boolean isContainer() {
		return true;
	}
	
	@Override
	public void validate() {
		
		// don't validate the children if the parent cache is valid
		if (attributes[10] == 0) {
			// layout container
			if (layout != null && !children.isEmpty()) {
				// Layout runs before the children validate, so each child validates at its new
				// position and size. An empty container skips the layout.
				notifyLayout();
			}
			// validate all the children which are not cached
			validateChildren();
		}
		// The container's own validation runs last, whether or not attribute 10 is set.
		super.validate();
	}
	
	public void sendToBack(ViewNode c) {
		int index = indexOf(c);
		if (index >= 0) {
			children.removeElementAt(index);
			children.insertElementAt(c, 0);
			// make sure that we redraw all the children
			// in the proper order
			RootNode rn = getRootContainer();
			if(rn != null){
				rn.resetLayers();
			}
		}
	}

	public LayoutElement getLayout() {
		return layout;
	}

	/**
	 * Unknown children are ignored. A removed child loses its layout entry, focus manager and
	 * parent, and the root is found through this container.
	 */
	public void removeChild(ViewNode child) {
		
		int index = indexOf(child);
		if (index >= 0) {
			children.removeElementAt(index);
			if (layout != null) {
				layout.removeComponent(child);
			}
			
			child.setFocusManager(null);
			child.setParent(null);
			
			// if the container is cached and we remove children,
			// invalidate the cache so it is re-drawn on the next pass
			if(isCacheValid()){
				invalidate();
			}
			
			RootNode rn = getRootContainer();
			if(rn != null) {
				rn.resetLayers();
			}
		}
	}
	
	protected int indexOf(ViewNode child) {
		return children.indexOf(child);
	}

	public void notifyLayout() {
		if (layout != null)
			layout.layoutContainer(this);
	}
	
	public void resizeToPreferred(){
		Dimension d = getPreferredSize();
		setSize(d.width, d.height);
	}
	
	public int getChildCount(){
		return children.size();
	}

	/**
	 * Called by a layout once it has moved the children: they are validated at their new bounds.
	 */
	public void finishLayout() {
		validateChildren();
	}

	protected void validateChildren() {
		int size = children.size();
		for (int i = 0; i < size; i++) {
			ViewNode c = (ViewNode) children.elementAt(i);
			// Children whose attribute 10 is non-zero are skipped.
			if (c.attributes[10] == 0) {
				c.validate();
			}
		}
	}
	
	public Object[] getLayoutInfo() {
		// Without a layout this returns null.
		return layout != null ? layout.getLayoutInfo(this) : null;
	}
	
}
