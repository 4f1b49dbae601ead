/*
 * Base for every unit on the map, adding to Sprite the state the packet code fills in and the
 * per-tick behavior. The constructor takes the current stage's dispatcher, copies the avatar's map
 * and zone, and registers the unit with ObjectRegistry. Values pass through UsageTracker:
 * setProperty stores one only when the tracker accepts it, removeProperty releases it and restores
 * any extraTags default, and onChildAdded fills in defaults once the body exists. updateItems runs
 * movement, proximity-based name labels and an optional timed random command; drawSelf skips
 * hidden units and units seated on a carrier.
 */
package shaft.control;

import com.tordetix.cache.AnimationPlayer;
import com.tordetix.engine.core.GameCanvas;
import com.tordetix.engine.core.GameLoop;
import com.tordetix.map.render.MapRenderer;
import com.tordetix.motion.Sprite;
import com.tordetix.engine.ObjectRegistry;
import com.tordetix.sprite.Chunk;
import com.tordetix.sprite.Edge;
import com.tordetix.sprite.EdgeChunk;
import com.tordetix.sprite.HeaderChunk;
import com.tordetix.util.GeoMath;
import com.tordetix.util.SeededRandom;
import javax.ui.Graphics;
import shaft.scene.GameSettings;
import shaft.scene.UsageTracker;

public class Unit extends Sprite {
    /**
     * Shared by every unit's timed command and seeded from the clock when the class loads.
     */
    private static SeededRandom random = new SeededRandom(System.currentTimeMillis());

    public int alpha;

    /**
     * Default 48; PacketHandler also makes it the animator's tolerance and path size.
     */
    public short size;

    public int team;

    public int fillColor;

    public int borderColor;

    public Object userData;

    public int level;

    /**
     * Last cell reported by the server, kept apart from the drawn position while the unit walks
     * there.
     */
    public int gridX;

    public int gridY;

    public byte mapMarker;

    /**
     * Set while a missile flies at the unit; it blocks canDestroy.
     */
    public boolean frozen;

    /**
     * With 0, setLabelsShown toggles freely; with 2, labels can only be turned on; any other value
     * ignores the call.
     */
    public byte ownership;

    public int score;

    public byte rank;

    /**
     * Key and default value pairs: each even index is a key, and the next index holds its value.
     */
    public String[] extraTags;

    public int flags2;

    /**
     * Passed to UsageTracker.registerKey with every value.
     */
    public int tagFilter;

    public byte tag;

    public boolean invincible, neutral, alive;

    public byte facing;

    /**
     * Period of random command 20123 in milliseconds; zero or less turns it off.
     */
    public int delayMillis = -1;

    public int speed;

    private long lastTick;

    public Gate owner;

    /**
     * Carrier this unit rides; while it is non-null, drawSelf draws nothing.
     */
    public Carrier parent2;

    private HeaderChunk headFrame;

    public Unit(int kind, int index) {
        super(kind, index);
        alpha = 255;
        size = 48;
        // The dispatcher is set only when a stage exists; Missile later calls it on its target.
        if (GameCanvas.instance2.getCurrentScreen().stage != null) {
            dispatcher = GameCanvas.instance2.getCurrentScreen().stage.getHandle();
        }
        // A new unit starts on the avatar's map and line.
        if (Avatar.instance != null) {
            setMapId(Avatar.instance.getMapId());
            setZoneId(Avatar.instance.getZoneId());
        }
        ObjectRegistry.register(this);
    }

    // Returns count (x, y) pairs, each offset from (minX, minY) by a random value in [paddingX, paddingY].
    public static int[] randomPoints(int minX, int minY, int paddingX, int paddingY, int size) {
        // Both axes draw from the same range paddingY - paddingX; e.g. minX 100, paddingX 5 and
        // paddingY 15 give x = 105 plus randomInRange(0, 10).
        int[] xy = new int[size * 2];
        int rangeX = paddingY - paddingX;
        for (int i = 0; i < size; i++) {
            xy[i << 1] = GeoMath.randomInRange(0, rangeX) + paddingX + minX;
            xy[(i << 1) + 1] = GeoMath.randomInRange(0, rangeX) + paddingX + minY;
        }
        return xy;
    }

    public Gate getOwner() {
        return owner;
    }

    /**
     * Cached for paintExtra. It is reset to null when absent, so paintExtra falls back to the 22 by 22
     * default.
     */
    public void updateHeadFrame() {
        Chunk cd = findSkin("HEAD");
        if (cd != null) {
            headFrame = (HeaderChunk) cd;
        } else {
            headFrame = null;
        }
    }

    /**
     * Returns x, y, width and height for the first EDGE entry whose frame range holds the body's
     * current frame, or null. Ranges run from startIndex inclusive to endIndex exclusive, and -1
     * leaves that side open.
     */
    public int[] getEdgeBounds() {
        Chunk cd = findSkin("EDGE");
        if (cd != null) {
            EdgeChunk ed = (EdgeChunk) cd;
            if (ed.edges != null && ed.edges.length > 0) {
                AnimationPlayer player = getBody();
                int frameId = player.getFrame();
                int i = 0;
                while (i < ed.edges.length) {
                    Edge eg = ed.edges[i];
                    if ((frameId >= eg.startIndex || eg.startIndex == (short) -1)
                            && (frameId < eg.endIndex || eg.endIndex == (short) -1)) {
                        int[] result = new int[4];
                        // x1 becomes the smallest xs value and x2 the largest ys value; e.g. xs
                        // {-10, 4} and ys {12, 6} give x1 -10, x2 12 and width 22. Empty arrays
                        // leave 1000 and -1000, which the next check turns into null.
                        int x1 = 1000;
                        int x2 = -1000;
                        for (int j = 0; j < eg.xs.length; j++) {
                            if (eg.xs[j] < x1) {
                                x1 = eg.xs[j];
                            }
                            if (eg.ys[j] > x2) {
                                x2 = eg.ys[j];
                            }
                        }
                        // A width of zero or less ends the search instead of trying later edges.
                        if (x1 >= x2) {
                            break;
                        }
                        result[0] = getX() + player.offsetX + x1;
                        result[1] = getY() + player.offsetY + eg.offset;
                        result[2] = x2 - x1;
                        result[3] = eg.count;
                        return result;
                    }
                    i++;
                }
            }
        }
        return null;
    }

    @Override
    public void setProperty(String tag, String value) {
        // A value the tracker rejects is never stored.
        if (UsageTracker.registerKey(value, tagFilter)) {
            super.setProperty(tag, value);
        }
    }

    @Override
    public void draw(Graphics g, int originX, int originY) {
        drawSelf(g, originX, originY);
    }

    public void setOwner(Gate u) {
        // Replacing a different gate removes the old one from this unit's children; 20124
        // announces the new owner every time, even null.
        if (owner != null && owner != u) {
            removeChild(owner);
        }
        owner = u;
        sendCommand(20124, u);
    }

    @Override
    public void onChildAdded(String path) {
        if (extraTags != null) {
            AnimationPlayer parent = (AnimationPlayer) childrenByName.get("body");
            if (parent != null) {
                // Walks the pairs from the last; a default is applied only when the body has no
                // scene and no property of that name, and super.setProperty skips UsageTracker.
                for (int i = extraTags.length - 2; i >= 0; i -= 2) {
                    if (!parent.containsScene(extraTags[i]) &&
                            !properties.containsKey("" + extraTags[i])) {
                        super.setProperty(extraTags[i], extraTags[i + 1]);
                    }
                }
            }
        }
        // The head frame is read again on every child addition.
        updateHeadFrame();
        super.onChildAdded(path);
    }

    @Override
    public void paintExtra(Graphics g, int xs, int ys, boolean flip) {
        AnimationPlayer player = getBody();
        if (player != null) {
            // Flip and clip are temporary: both are restored after the portrait is drawn.
            boolean isFlipped = player.isFlipped();
            player.setFlipped(flip);
            if (headFrame != null) {
                g.resetClip(xs, ys, headFrame.width, headFrame.height);
                player.getBundle().setCallback(player.getRegistry());
                // The animation frame cycles with GameLoop.frameCounter modulo the part's width.
                player.getBundle().drawPart(g, headFrame.version,
                        GameLoop.frameCounter % player.getBundle().getWidth(headFrame.version),
                        xs - headFrame.left, ys - headFrame.top);
            } else {
                g.resetClip(xs, ys, 22, 22);
                player.getBundle().setCallback(player.getRegistry());
                player.getBundle().drawPart(g, 0, GameLoop.frameCounter
                        % player.getBundle().getWidth(0), xs - getOffsetX(), ys - getOffsetY());
            }
            player.setFlipped(isFlipped);
            g.resetClip(0, 0, MapRenderer.viewWidth, MapRenderer.viewHeight);
        }
    }

    public void drawSelf(Graphics g, int originX, int originY) {
        // Riders are skipped here; their carrier's body holds them in its slot scenes.
        if (!isHidden() && parent2 == null) {
            g.resetClip(0, 0, MapRenderer.viewWidth, MapRenderer.viewHeight);
            try {
                // Back sprites, then the unit, then front sprites; any exception drops the rest of
                // this frame's drawing.
                paintSprites(g, originX, originY, true);
                paint(g, originX, originY);
                paintSprites(g, originX, originY, false);
            } catch (Exception ex) {
            }
        }
    }

    @Override
    public void setLabelsShown(boolean shown) {
        if (ownership == 0) {
            super.setLabelsShown(shown);
        } else if (ownership == 2 && shown) {
            super.setLabelsShown(true);
        }
    }

    @Override
    public void setMoveSpeed(int scale) {
        moveSpeed = (short) scale;
        // Navigator and animator get the same speed, so walking and path-following match.
        navigator.setSpeed(scale);
        animator.setSpeed(scale);
    }

    @Override
    public String removeProperty(String tag) {
        // A removed value is released from UsageTracker, and a key listed in extraTags gets its
        // default back at once, so such keys never stay empty.
        String value = super.removeProperty(tag);
        if (value != null) {
            UsageTracker.removeKey(value);
        }
        if (extraTags != null) {
            for (int i = 0; i < extraTags.length; i += 2) {
                if (tag.equals(extraTags[i])) {
                    super.setProperty(tag, extraTags[i + 1]);
                    return value;
                }
            }
        }
        return value;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public String getBodyText(String group) {
        AnimationPlayer bodyPlayer = (AnimationPlayer) childrenByName.get("body");
        return bodyPlayer != null ? bodyPlayer.getMappedName(group) : null;
    }

    @Override
    public void clearChildren() {
        super.clearChildren();
        // When this unit is the avatar's current target, clearing its children also clears the
        // auto-move target.
        if (Avatar.instance != null && Avatar.instance.target == this) {
            AutoMoveController.instance.clearTarget();
        }
    }

    @Override
    public boolean canDestroy() {
        // Frozen units, such as a missile's target, are never destroyed.
        return super.canDestroy() && !frozen;
    }

    @Override
    public void updateItems() {
        try {
            super.updateItems();
            update();
            // Children are laid out again only while the unit walks.
            if (isWalking()) {
                layoutChildren();
            }
            // Only units near the controlled actor keep their name label shown.
            if ((GameSettings.autoShowNames || this instanceof Wall) && Avatar.instance != null
                    && this != Avatar.instance.target && getKind() != 0
                    && ownership == 0) {
                int dx = getX() - AutoMoveController.instance.actor.getX();
                int dy = getY() - AutoMoveController.instance.actor.getY();
                // Near means within nameShowDistance on both axes. A near unit is shown only if
                // targetFinder matches it or it is a Wall, and it is never hidden in this branch.
                if (Math.abs(dx) < GameSettings.nameShowDistance && Math.abs(dy) < GameSettings.nameShowDistance) {
                    if (AutoMoveController.targetFinder.validateTarget(this) != null || this instanceof Wall) {
                        setLabelsShown(true);
                    }
                } else {
                    setLabelsShown(false);
                }
            }
            // The first tick with a positive delay only records the time; after that, 20123 is
            // sent with random.nextIntBounded(100) each time more than delayMillis has passed.
            // Errors anywhere in the tick are swallowed.
            if (delayMillis > 0) {
                if (lastTick == 0L) {
                    lastTick = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - lastTick > delayMillis) {
                    lastTick = System.currentTimeMillis();
                    sendCommand(20123, new Integer(random.nextIntBounded(100)));
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public AnimationPlayer getBody() {
        // Mode 3 uses the "trans" child in place of "body", and Carrier scenes, edge bounds and
        // the portrait all follow that choice.
        return mode == 3 ?
                (AnimationPlayer) childrenByName.get("trans") :
                (AnimationPlayer) childrenByName.get("body");
    }
}
