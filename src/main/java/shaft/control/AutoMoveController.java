package shaft.control;

import com.tordetix.engine.GameClock;
import com.tordetix.engine.ObjectRegistry;
import com.tordetix.engine.ScriptContext;
import com.tordetix.cache2.CacheManager;
import com.tordetix.map.render.MapRenderer;
import com.tordetix.motion.Sprite;
import com.tordetix.network.NetworkRequest;
import com.tordetix.network.Packet;
import com.tordetix.util.GeoMath;
import com.tordetix.util.KeyState;
import shaft.hud.TargetSelector;
import shaft.scene.GameSettings;

import java.io.IOException;

/**
 * Client-side movement and target selection for the controlled unit.
 * Reads directional input, drives pathfinding toward a pending object,
 * reports the position to the server and keeps a target selected.
 */
public class AutoMoveController {

    public static Sprite hoveredObject;
    public static int pendingX;
    public static int pendingY;
    public static int lastMoveTime;
    public Unit actor;
    public int searchRange = 500;
    public int lastX;
    public int lastY;
    public static boolean retargetPending;
    private boolean hasSavedRetarget;
    private boolean savedRetarget;
    private static byte overrideMode = -1;
    private static byte overrideDirection = -1;
    public static byte forcedMode;
    public static String pendingItemName;
    public static int pendingItemId;
    public static AutoMoveController instance = new AutoMoveController();
    public static TargetSelector targetFinder = new TargetSelector();

    private AutoMoveController() {
        targetFinder = new TargetSelector();
    }

    /**
     * While mode is not -1, update() uses it as the direction, applies direction as the turn
     * direction and treats input as held; pass -1 to go back to key input. Both values are cast to
     * byte.
     */
    public static void setOverride(int mode, int direction) {
        overrideMode = (byte) mode;
        overrideDirection = (byte) direction;
    }

    /**
     * Gets the controlled entity.
     */
    public Unit getActor() {
        return actor;
    }

    /**
     * Sets the target item by ID lookup.
     */
    public void selectItem(int objectId) {
        Sprite item = ObjectRegistry.findById(objectId);
        if (MapRenderer.instance != null) {
            item = targetFinder.validateTarget(item);
        }
        setTargetItem(item);
    }

    /**
     * Sends the given position to the server if it differs from the last one sent.
     */
    public void sendPosition(int x, int y) {
        // When another unit is controlled, the avatar's local position is kept in step on every
        // call, even if no packet goes out.
        if (actor != Avatar.instance) {
            Avatar.instance.setPosition(x, y);
        }
        // Only a changed position is sent. lastX and lastY update only after a successful send, so
        // a failed send is retried on the next call.
        if (lastX != x || lastY != y) {
            Packet pkt = new Packet(1638);
            try {
                // Coordinates go out as shorts, so values outside -32768..32767 wrap.
                pkt.putShort((short) x);
                pkt.putShort((short) y);
                NetworkRequest.sendRequest(pkt);
                // Restarts the interval that autoMove waits on.
                lastMoveTime = GameClock.elapsedMillis();
                lastX = x;
                lastY = y;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the current target item of interest.
     */
    public void setTargetItem(Sprite item) {
        // Reselecting the current target does nothing, so no select or deselect command is sent
        // again.
        if (item != Avatar.instance.target) {
            // Deselect previous
            if (Avatar.instance.target != null) {
                Avatar.instance.target.sendCommand(10100, new Integer(0));
                Avatar.instance.target = null;
            }
            // Select new
            if (item != null) {
                item.sendCommand(10100, new Integer(1));
            }
            Avatar.instance.target = item;
        }
    }

    /**
     * Sets the entity to be controlled.
     */
    public void setActor(Unit entity) {
        actor = entity;
    }

    /**
     * Clears the pending approach target. If requested and a target was
     * pending, notifies the server.
     */
    public void cancelPending(boolean sendStop) {
        // The stop packet is sent only while an approach is pending; the pending fields are
        // cleared either way.
        if (sendStop && pendingItemId != 0) {
            Packet pkt = new Packet(1688);
            NetworkRequest.sendRequest(pkt);
        }
        pendingItemId = 0;
        pendingItemName = null;
    }

    /**
     * Reports the actor's position to the server once the configured interval
     * has passed and the actor has moved far enough or is flagged.
     */
    public void autoMove(boolean skipMovement, int direction) {
        // At most one report per moveInterval, 2000 ms by default.
        if (GameClock.elapsedMillis() - lastMoveTime < GameSettings.moveInterval) {
            return;
        }
        int[] pos = actor.getPositionData(0);
        int deltaX = Math.abs(pos[1] - lastX);
        int deltaY = Math.abs(pos[2] - lastY);

        // A report is due when the actor is flagged or moved more than syncDistance on either
        // axis. With lastX 100, x 121 gives 21 > 20 and reports; x 120 does not.
        boolean shouldMove = actor.moveEnabled || deltaX > GameSettings.syncDistance || deltaY > GameSettings.syncDistance;

        if (shouldMove) {
            // While a path is being walked, the position is sent only from a passable cell. Signal
            // 2 is still raised.
            if (actor.trackingPath) {
                if (MapRenderer.instance.data.isPassable(actor.getX(), actor.getY(), false)) {
                    sendPosition(pos[1], pos[2]);
                }
            } else {
                sendPosition(pos[1], pos[2]);
            }
            ScriptContext.signal(2);
        }
    }

    /**
     * Main update tick: reads input, manages targeting, and drives movement.
     */
    public void update() {
        // Input is read only when the actor is unlocked and loadState is -1. Otherwise only
        // position reports run.
        if (!actor.locked && CacheManager.loadState == -1) {
            byte direction = actor.getDirection();
            boolean keyPressed;

            // An override takes precedence over keys. Keys are checked in order and the first
            // pressed one wins.
            if (overrideMode != -1) {
                direction = overrideMode;
                actor.turnDirection = overrideDirection;
                keyPressed = true;
            } else {
                actor.turnDirection = -1;
                if (KeyState.isKeyPressed(1, false)) {
                    direction = 0;
                    keyPressed = true;
                } else if (KeyState.isKeyPressed(2, false)) {
                    direction = 2;
                    keyPressed = true;
                } else if (KeyState.isKeyPressed(3, false)) {
                    direction = 1;
                    keyPressed = true;
                } else if (KeyState.isKeyPressed(0, false)) {
                    direction = 3;
                    keyPressed = true;
                } else {
                    keyPressed = false;
                }
            }

            // Handle pending item approach
            if (keyPressed) {
                pendingItemId = 0;
                pendingItemName = null;
            } else if (pendingItemId != 0 && !actor.isWalking()) {
                Sprite targetItem = ObjectRegistry.findById(pendingItemId);
                if (targetItem != null) {
                    actor.animator.startPath(actor.getX(), actor.getY(), targetItem.getX(), targetItem.getY(), 20, actor.getMoveSpeed(), -1, null, true);
                } else {
                    actor.animator.startPath(actor.getX(), actor.getY(), pendingX, pendingY, 0, actor.getMoveSpeed(), -1, null, true);
                }
            }

            // While key 4 is held with a target, movement is skipped and the target gets command
            // 10900 with 1.
            if (!KeyState.isKeyPressed(4, true) || Avatar.instance.target == null) {
                if (actor.isWalking() || actor.animator.hasPath) {
                    checkRetarget();
                }
                if (actor.isWalking()) {
                    findHoverCandidate();
                }
                // Manual input overrides an active path. The saved retarget flag is restored and
                // the actor is told the abandoned destination.
                if (keyPressed && actor.animator.hasPath) {
                    int[] destination = actor.animator.waypointIds;
                    actor.animator.reset();
                    resumeRetarget();
                    actor.sendCommand(10121, destination);
                }

                // Auto-pathing counts as held input. forcedMode below then clears it; mode 2 also
                // keeps the current facing.
                if (actor.navigator.moving) {
                    keyPressed = true;
                }

                if (forcedMode == 1) {
                    keyPressed = false;
                } else if (forcedMode == 2) {
                    direction = actor.getDirection();
                    keyPressed = false;
                }

                autoMove(keyPressed, direction);
                actor.updateState(direction, keyPressed, false);
            } else {
                Avatar.instance.target.sendCommand(10900, new Integer(1));
            }
        } else {
            // A locked or loading actor still has its position reported.
            autoMove(actor.isWalking(), actor.getDirection());
        }
    }

    /**
     * Starts walking toward the object with the given ID if it is on the
     * avatar's map, and notifies the server when a path was found.
     */
    public boolean tryTarget(int objectId) {
        boolean result = false;
        Sprite entity = ObjectRegistry.findById(objectId);
        // Only objects on the avatar's map and map line can be approached.
        if (entity != null
                && entity.getMapId() == Avatar.instance.getMapId()
                && entity.getZoneId() == Avatar.instance.getZoneId()) {
            // The pending fields are set even when no path is found. Packet 1687 goes out only
            // when a path is found.
            pendingItemId = objectId;
            pendingItemName = entity.getName2();
            pendingX = entity.getX();
            pendingY = entity.getY();
            result = actor.animator.startPath(actor.getX(), actor.getY(), pendingX, pendingY, 20, actor.getMoveSpeed(), -1, null, true);
            if (result) {
                Packet pkt = new Packet(1687);
                try {
                    pkt.putInt(objectId);
                    NetworkRequest.sendRequest(pkt);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Drops the current target when it is missing or out of range and,
     * if retargeting is pending, selects a new one.
     */
    public void checkRetarget() {
        Sprite next = null;
        if (Avatar.instance.target == null) {
            resumeRetarget();
            retargetPending = true;
        } else if (distanceToTarget() > GameSettings.targetRange) {
            resumeRetarget();
            setTargetItem(null);
            retargetPending = true;
        }

        // While retargetPending stays true, every call reselects the nearest target. A
        // non-selectable nearest object leaves nothing selected.
        if (retargetPending) {
            if (MapRenderer.instance != null) {
                next = targetFinder.findNearestTarget(true);
                if (next != null && !next.targetable) {
                    next = null;
                }
            }
            setTargetItem(next);
        }
    }

    /**
     * Clears the current target selection and schedules a retarget.
     */
    public void clearTarget() {
        // Deselects directly with command 10100 and 0 rather than through setTargetItem.
        if (Avatar.instance.target != null) {
            Avatar.instance.target.sendCommand(10100, new Integer(0));
            Avatar.instance.target = null;
        }
        retargetPending = true;
    }

    /**
     * Restores target selection to the next eligible object.
     */
    public void restoreTarget() {
        Sprite next = null;
        // Turns off automatic retargeting and moves on from the current target.
        retargetPending = false;
        if (MapRenderer.instance != null) {
            next = targetFinder.findNextTarget(Avatar.instance.target);
        }
        setTargetItem(next);
    }

    /**
     * Scans all active objects of type 8 for one whose 50x40 box around it
     * contains the actor's position.
     */
    public void findHoverCandidate() {
        // The first type-8 object whose box holds the actor wins. An object at (200,100) spans x
        // from 175 and y from 80, 50 by 40. Command 10900 with 0 goes out only when the hovered
        // object changes.
        for (int i = 0; i < ObjectRegistry.activeList.size(); i++) {
            Unit entity = (Unit) ObjectRegistry.activeList.elementAt(i);
            if (entity.getKind() == 8) {
                try {
                    if (GeoMath.containsPoint(
                            entity.getX() - 25, entity.getY() - 20, 50, 40,
                            actor.getX(), actor.getY())) {
                        if (entity != hoveredObject) {
                            entity.sendCommand(10900, new Integer(0));
                            hoveredObject = entity;
                        }
                        return;
                    }
                } catch (Exception e) {
                    // ignored
                }
            }
        }
        // No match clears the hover.
        hoveredObject = null;
    }

    /**
     * Returns the distance to the current target.
     */
    public int distanceToTarget() {
        // Requires a non-null target.
        return GeoMath.distance(
                Avatar.instance.target.getX(), Avatar.instance.target.getY(),
                actor.getX(), actor.getY());
    }

    /**
     * Pauses automatic retargeting.
     */
    public void pauseRetarget() {
        savedRetarget = retargetPending;
        retargetPending = false;
        hasSavedRetarget = true;
    }

    /**
     * Resumes automatic retargeting after a pause.
     */
    public void resumeRetarget() {
        // Restores only if a pause was recorded, so extra resume calls leave the flag unchanged.
        if (hasSavedRetarget) {
            retargetPending = savedRetarget;
        }
        hasSavedRetarget = false;
    }
}
