/*
 * Base node of the UI tree, keeping most of its state in one int array with fixed slots for id,
 * kind, box, flags, margins, paddings, colours and cached values. Positions are resolved upward:
 * computeAbsolutePosition and accumulateOffset add each ancestor's left, margin, padding and
 * offset, and the result is cached in slots 43 and 44 while slot 10, the valid flag, is set.
 * invalidate clears that flag up the parent chain, and render calls validate before painting
 * through the painter, the layout or draw. The static scratch objects are shared by all nodes.
 */
package com.tordetix.ui;

import com.tordetix.android.opengl.GlCanvas;
import com.tordetix.cache2.SceneManager;
import com.tordetix.geom.Dimension;
import com.tordetix.geom.Point2;
import com.tordetix.geom.Rect2;
import com.tordetix.render.CellDecorator;
import com.tordetix.render.CellRenderer;
import com.tordetix.ui.constraint.FocusManager;
import com.tordetix.util.DrawHelper;

import javax.ui.Graphics;

/**
 * Node of the UI tree.
 */
public class ViewNode {
    public static boolean useFixedBounds = false;
    /**
     * computeAbsolutePosition, draw, findNodeAt and TextInputNode all overwrite these, so read
     * their contents before making another such call.
     */
    public static Rect2 tmpRect = new Rect2(0, 0, 0, 0);
    public static Point2 tmpPoint = new Point2(0, 0);
    public static Rect2 scratchRect = new Rect2(0, 0, 0, 0);
    public static int spareInt1 = 0;
    public static int spareInt2 = 0;
    public static int spareInt3 = 0;
    public static int spareInt4 = 0;
    public int spareValue;
    public GlCanvas renderer;
    public javax.ui.RecordingCanvas recording;
    public int zOrder;
    protected boolean visible = true;
    protected boolean focusable = false;
    protected FocusManager focusManager;
    protected Container parent;
    protected CellRenderer painter;
    protected CellDecorator layout;
    public SceneManager context;
    /**
     * Slots as used below: 1 id, 2 kind, 3/4 left/top, 5/6 width/height, 7 selected, 8
     * highlighted, 9 pressed, 10 valid flag, 11 shown, 15–18 margins left/top/right/bottom,
     * 19/21/20/22 paddings left/top/right/bottom, 23/24 cached size, 25 background image, 26–28
     * colours, 43/44 cached absolute position, 45/46 offset.
     */
    public int[] attributes;

    public ViewNode() {
    }

    /**
     * The array is stored as given, not copied, so the caller's array and this node share state.
     * Id, cached size and cached position start at -1, which the cache checks treat as not yet
     * computed.
     */
    public ViewNode(SceneManager sceneManager, int[] baseArray, String nodeName) {
        attributes = baseArray;
        context = sceneManager;
        setAttribute(1, -1);
        setCachedHeight(-1);
        setCachedWidth(-1);
        setScreenPosition(-1, -1);
        attributes[12] = 1;
        attributes[11] = 1;
        attributes[13] = 1;
        attributes[47] = 0;
        focusManager = null;
        parent = null;
        layout = null;
        setKind(0);
    }

    public int getMarginBottom() {
        return attributes[18];
    }

    public int getSelectedColor() {
        return attributes[27];
    }

    public int getPaddingLeft() {
        return attributes[19];
    }

    public int getPaddingTop() {
        return attributes[21];
    }

    public int getPaddingRight() {
        return attributes[20];
    }

    public int getPaddingBottom() {
        return attributes[22];
    }

    /**
     * True only when slots 12 and 13 are both non-zero and the node and every ancestor are shown.
     */
    public boolean isActive() {
        return attributes[12] != 0 && isShown() && isEnabled();
    }

    public boolean isFocused() {
        return focusManager != null ? focusManager.isFocused(this) : false;
    }

    public boolean isHovered() {
        return focusManager != null ? focusManager.isGrabbed(this) : false;
    }

    public boolean isEnabled() {
        return attributes[13] != 0;
    }

    /**
     * Recurses up the parent chain, so hiding a container hides its whole subtree without touching
     * the children's slot 11.
     */
    public boolean isShown() {
        boolean result = true;
        if (parent == null) {
            if (attributes[11] == 0) {
                result = false;
            }
        } else if (attributes[11] == 0 || !parent.isShown()) {
            result = false;
        }
        return result;
    }

    /**
     * Walks to the topmost ancestor and returns it only if its kind is 17; a node under any other
     * top, or a parentless node that is not a root, gets null.
     */
    public RootNode getRootContainer() {
        if (17 == getKind()) {
            return (RootNode) this;
        }
        Container currentParent = getParent();
        Container previousParent = null;
        while (null != currentParent) {
            Container temp = currentParent.getParent();
            previousParent = currentParent;
            currentParent = temp;
        }
        return null == previousParent ? null : (17 == previousParent.getKind()
            ? (RootNode) previousParent
            : null
        );
    }


    public int getTextColor() {
        return attributes[26];
    }

    public int getBackgroundImageId() {
        return attributes[25];
    }

    public int getPressedColor() {
        return attributes[28];
    }

    public int getId() {
        return attributes[1];
    }

    public int getKind() {
        return attributes[2];
    }

    public void registerFocus() {
        if (focusManager != null && isActive() && isEnabled()) {
            focusManager.setFocused(this);
        }
    }

    public void unregisterFocus() {
        if (isFocused()) {
            focusManager.clearFocus();
        }
    }

    public void notifyParentAdded() {
        if (parent != null) {
            parent.bringToFront(this);
        }
    }

    public void notifyParentRemoved() {
        if (parent != null) {
            parent.sendToBack(this);
        }
    }

    public short getWidth() {
        return (short) attributes[5];
    }

    public short getHeight() {
        return (short) attributes[6];
    }

    public int getLeft() {
        return attributes[3];
    }

    public int getTop() {
        return attributes[4];
    }

    protected short getCachedWidth() {
        return (short) attributes[23];
    }

    /**
     * Attributes go into a fresh array, while focus manager, parent, layout and painter are shared
     * references; visible, focusable, renderer, recording and zOrder take the defaults of the
     * no-argument constructor.
     */
    public ViewNode cloneWithContext(SceneManager sceneManager) {
        ViewNode clone = new ViewNode();
        clone.attributes = copyAttributes();
        clone.context = sceneManager;
        copyStateTo(clone);
        return clone;
    }

    /**
     * Cached size set to -1 makes getPreferredSize ask again, and invalidate makes the cached
     * absolute position be recomputed.
     */
    public void setBounds(int x, int y, int width, int height) {
        attributes[5] = width;
        attributes[6] = height;
        attributes[3] = x;
        attributes[4] = y;
        attributes[24] = -1;
        attributes[23] = -1;
        invalidate();
    }

    /**
     * Releases focus held under the old manager first, so it does not keep pointing at this node.
     */
    public void setFocusManager(FocusManager focusManager) {
        if (this.focusManager != focusManager) {
            if (this.focusManager != null) {
                unregisterFocus();
            }
            this.focusManager = focusManager;
        }
    }

    /**
     * A node passed as its own parent is ignored; that cycle would make isShown and
     * accumulateOffset recurse without end.
     */
    public void setParent(Container parent) {
        if (parent != this) {
            this.parent = parent;
        }
    }

    public void setPainter(CellRenderer painter) {
        this.painter = painter;
    }

    /**
     * The old layout is finished before the new one is prepared; setting the same layout again
     * does nothing.
     */
    public void setLayout(CellDecorator layout) {
        if (this.layout != layout) {
            if (this.layout != null) {
                this.layout.finish(this);
            }
            if (layout != null) {
                layout.prepare(this);
            }
            this.layout = layout;
            invalidate();
        }
    }

    /**
     * With a valid flag and both cached slots set, the cache is returned as is; otherwise the
     * position is rebuilt and stored. Storing does not set the valid flag, so each call recomputes
     * until validate runs.
     */
    public void computeAbsolutePosition(Point2 point) {
        if (isCacheValid() && attributes[43] != -1 && attributes[44] != -1) {
            point.x = attributes[43];
            point.y = attributes[44];
        } else {
            point.x = attributes[3];
            point.y = attributes[4];
            if (parent != null) {
                parent.accumulateOffset(point);
            }
            point.x += attributes[45];
            point.y += attributes[46];
            attributes[43] = point.x;
            attributes[44] = point.y;
        }
    }

    public void setVisible(boolean visible, boolean focusable) {
        this.visible = visible;
    }

    public void copyStateTo(ViewNode other) {
        other.focusManager = focusManager;
        other.parent = parent;
        other.layout = layout;
        other.painter = painter;
    }

    protected short getCachedHeight() {
        return (short) attributes[24];
    }

    int[] copyAttributes() {
        int[] clone = new int[attributes.length];
        System.arraycopy(attributes, 0, clone, 0, attributes.length);
        return clone;
    }

    public CellRenderer getPainter() {
        return painter;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isFocusableFlag() {
        return focusable;
    }

    /**
     * Order: cached slots 23/24 while valid, then the layout's answer if neither dimension is -1,
     * then slots 5/6; either of the last two is written back into 23/24 through setPosition.
     * Values are read as shorts.
     */
    public Dimension getPreferredSize() {
        Dimension size;
        if (isCacheValid() && getCachedWidth() != -1 && getCachedHeight() != -1) {
            size = new Dimension(getCachedWidth(), getCachedHeight());
        } else {
            if (layout != null) {
                size = layout.getSize(this);
                if (size.width != -1 && size.height != -1) {
                    setPosition(size.width, size.height);
                    return size;
                }
            }
            setPosition(attributes[5], attributes[6]);
            size = new Dimension((short) attributes[5], (short) attributes[6]);
        }
        return size;
    }

    /**
     * Ancestors add theirs first, then this node adds left, left margin, left padding and offset.
     * Example: a parentless parent at left 10 with margin 2, padding 3 and offset 0 adds 15, so a
     * child at left 5 with offset 1 ends at 21 in computeAbsolutePosition.
     */
    public void accumulateOffset(Point2 point) {
        if (parent != null) {
            parent.accumulateOffset(point);
        }
        point.x += attributes[3] + attributes[15] + attributes[19] + attributes[45];
        point.y += attributes[4] + attributes[16] + attributes[21] + attributes[46];
    }

    /**
     * Clearing focus before disabling keeps a disabled node from staying focused.
     */
    public void setEnabled(boolean enabled) {
        if (!enabled && isFocused()) {
            focusManager.clearFocus();
        }
        attributes[12] = enabled ? 1 : 0;
    }

    /**
     * Starts from the full box, margins included, in screen coordinates, then lets the parent
     * narrow it through getScreenBounds.
     */
    public void fillBounds(Rect2 rect) {
        computeAbsolutePosition(tmpPoint);
        rect.x = attributes[43];
        rect.y = attributes[44];
        rect.width = attributes[5];
        rect.height = attributes[6];
        if (parent != null) {
            parent.getScreenBounds(rect);
        }
    }

    /**
     * Hidden nodes draw nothing. The painter always runs first; a layout, if set, replaces draw
     * rather than adding to it.
     */
    public void render(Graphics graphics) {
        if (isShown()) {
            if (attributes[10] == 0) {
                validate();
            }
            if (painter != null) {
                painter.paint(this, graphics);
            }
            if (layout != null) {
                layout.paintFrame(graphics, this);
            } else {
                draw(graphics);
            }
        }
    }

    public boolean isContainer() {
        return false;
    }

    /**
     * Recomputes the position only when a cached coordinate is missing or the flag is clear, then
     * marks the node valid and visible.
     */
    public void validate() {
        if (getAttribute(43) == -1 || getAttribute(44) == -1 || !isCacheValid()) {
            computeAbsolutePosition(tmpPoint);
        }
        setLayoutValid(true);
        visible = true;
    }

    /**
     * Compares against isShown, which includes ancestors, so slot 11 is written and the node
     * invalidated only when the effective state differs. Every call still resets the root's layer
     * caches so RootNode collects them again.
     */
    public void setShown(boolean shown) {
        if (!shown && isFocused()) {
            focusManager.clearFocus();
        }
        if (isShown() != shown) {
            setAttribute(11, shown ? 1 : 0);
            invalidate();
        }
        RootNode root = getRootContainer();
        if (null != root)
            root.resetLayers();
    }

    /**
     * Without useFixedBounds the area is the content box, with margins and paddings removed on all
     * four sides. Example: absolute x 100 and width 50 with margin left 2, padding left 3, margin
     * right 4 and padding right 1 give x 105 and width 40. The parent then repeats this with its
     * own area.
     */
    public void getScreenBounds(Rect2 rect) {
        computeAbsolutePosition(tmpPoint);
        if (useFixedBounds) {
            rect.clipTo(
                attributes[43],
                attributes[44],
                attributes[5],
                attributes[6]
            );
        } else {
            rect.clipTo(
                attributes[43] + attributes[15] + attributes[19],
                attributes[44] + attributes[16] + attributes[21],
                attributes[5] - (attributes[15]
                    + attributes[19]
                    + attributes[17]
                    + attributes[20]
                ),
                attributes[6] - (attributes[16]
                    + attributes[21]
                    + attributes[18]
                    + attributes[22]
                )
            );
        }
        if (parent != null) {
            parent.getScreenBounds(rect);
        }
    }

    public void setLayoutValid(boolean flag) {
        attributes[10] = flag ? 1 : 0;
    }

    public void setId(int id) {
        attributes[1] = id;
    }

    public void setPosition(int x, int y) {
        setCachedWidth(x);
        setCachedHeight(y);
    }

    public void setFocusable(boolean focusable) {
        this.focusable = focusable;
    }

    public void setKind(int kind) {
        attributes[2] = kind;
    }

    public void setSize(int width, int height) {
        short oldWidth = getWidth();
        short oldHeight = getHeight();
        if (oldWidth != width || oldHeight != height) {
            setWidth(width);
            setHeight(height);
            attributes[43] = -1;
            attributes[44] = -1;
            invalidate();
        }
    }

    public void setCachedWidth(int width) {
        attributes[23] = width;
    }

    public void setScreenPosition(int x, int y) {
        attributes[43] = x;
        attributes[44] = y;
    }

    public void setCachedHeight(int height) {
        attributes[24] = height;
    }

    public void setAttribute(int index, int value) {
        attributes[index] = value;
    }

    public void setWidth(int width) {
        attributes[5] = width;
        attributes[23] = -1;
    }

    public void setHeight(int height) {
        attributes[6] = height;
        attributes[24] = -1;
    }

    public int getAttribute(int index) {
        return attributes[index];
    }

    public boolean isCacheValid() {
        return attributes[10] != 0;
    }

    public Container getParent() {
        return parent;
    }

    public Dimension getSize() {
        return new Dimension(getWidth(), getHeight());
    }

    public int getOffsetX() {
        return attributes[45];
    }

    public int getOffsetY() {
        return attributes[46];
    }

    public Rect2 getBounds() {
        return new Rect2(attributes[3],
            attributes[4],
            attributes[5],
            attributes[6]
        );
    }

    public boolean isSelected() {
        return attributes[7] != 0;
    }

    public boolean isPressed() {
        return attributes[9] != 0;
    }

    public boolean isHighlighted() {
        return attributes[8] != 0;
    }

    /**
     * Acts only while this node is valid and climbs only through valid ancestors, so the walk
     * stops at the first ancestor already invalid and repeated calls cost nothing.
     */
    public void invalidate() {
        if (attributes[10] != 0) {
            attributes[10] = 0;
            if (parent != null && parent.attributes[10] != 0) {
                parent.invalidate();
            }
        }
    }

    public int getMarginLeft() {
        return attributes[15];
    }

    public int getMarginTop() {
        return attributes[16];
    }

    public int getMarginRight() {
        return attributes[17];
    }

    /**
     * Coordinates are local to the node's own top-left. Example: width 100, margin left 2, padding
     * left 3, margin right 4 and padding right 1 give x 5 and width 90.
     */
    public void getInnerBounds(Rect2 innerBounds) {
        innerBounds.x = attributes[15] + attributes[19];
        innerBounds.y = attributes[16] + attributes[21];
        innerBounds.width = attributes[5] - (innerBounds.x
            + attributes[17]
            + attributes[20]
        );
        innerBounds.height = attributes[6] - (innerBounds.y
            + attributes[18]
            + attributes[22]
        );
    }

    public void draw(Graphics graphics) {
        int color = 0;
        boolean drawBackground = false;
        tmpPoint.x = 0;
        tmpPoint.y = 0;
        computeAbsolutePosition(tmpPoint);
        Dimension size = getSize();
        int marginLeft = getMarginLeft();
        int marginTop = getMarginTop();
        int marginRight = getMarginRight();
        int marginBottom = getMarginBottom();
        // The tiled background from slot 25 is drawn before the frame, so the frame lies on top.
        if (isHighlighted()) {
            DrawHelper.drawTiledBox(
                graphics,
                getBackgroundImageId(),
                tmpPoint.x,
                tmpPoint.y,
                size.width,
                size.height
            );
        }
        if (isSelected()) {
            color = getSelectedColor();
            drawBackground = true;
        }
        // A pressed node that is focused or grabbed takes the pressed colour over the selected
        // one; with neither selected nor this case, no frame is drawn.
        if (isPressed() && (isFocused() || isHovered())) {
            color = getPressedColor();
            drawBackground = true;
        }
        if (drawBackground) {
            // frame made of four bars along the margins
            graphics.setColor(color);
            // Each bar is as thick as its side's margin. Example: at (10, 20) with size 100 by 40
            // and bottom margin 3, the bottom bar covers y 57 to 59.
            graphics.fillRect(tmpPoint.x, tmpPoint.y, size.width, marginTop);
            graphics.fillRect(tmpPoint.x, tmpPoint.y, marginLeft, size.height);
            graphics.fillRect(
                tmpPoint.x,
                tmpPoint.y + size.height - marginBottom,
                size.width,
                marginBottom
            );
            graphics.fillRect(
                tmpPoint.x + size.width - marginRight,
                tmpPoint.y,
                marginRight,
                size.height
            );
        }
    }
}
