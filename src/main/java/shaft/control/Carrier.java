/*
 * Carries riders in numbered slots as a kind 35 unit. attachAt stores a rider and places it into a
 * body scene named after the carrier and slot, and removeSlot undoes each step. placeAt needs the
 * body player, so onChildAdded places riders that were stored before the body existed. An avatar
 * rider hands AutoMoveController to the carrier, and rule then picks what the controller runs each
 * tick. Drawing and activity are limited to the avatar's map and zone.
 */
package shaft.control;

import com.tordetix.cache.AnimationPlayer;
import java.util.Enumeration;
import java.util.Hashtable;
import javax.ui.Graphics;

public class Carrier extends Unit {
    /**
     * Maps a slot index (Integer) to its rider Unit; only slot 0 sets avatarAttached.
     */
    private Hashtable slots;

    public boolean avatarAttached;

    /**
     * Picks how AutoMoveController runs while the avatar sits in slot 0: 2 checks retargeting, 1
     * runs the full update. Starts at 2 and is overwritten from the creation packet.
     */
    public byte rule;

    public Carrier(int index) {
        super(35, index);
        slots = new Hashtable();
        avatarAttached = false;
        rule = 2;
        setAutoPosition(true);
    }

    /**
     * Without a body player nothing changes, so parent2 stays null and onChildAdded retries later.
     * The scene key is the carrier's name, an underscore and the slot, e.g. "<name>_1" for slot 1.
     */
    private void placeAt(Unit child, int index) {
        AnimationPlayer player = getBody();
        if (player != null) {
            player.loadScene(getName() + "_" + index, index, child);
            child.parent2 = this;
            child.tag = tag;
            // An avatar in any slot moves control to the carrier and switches to mode 2; only slot
            // 0 counts as avatarAttached.
            if (child == Avatar.instance) {
                if (index == 0) {
                    avatarAttached = true;
                }
                AutoMoveController.instance.setActor(this);
                Avatar.instance.mode = 2;
            }
            child.sendCommand(10040, new Integer(2));
        }
    }

    /**
     * Detaches child: its slot is looked up and emptied. A child in no slot gives -1, which
     * removeSlot ignores.
     */
    public void attachTo(Unit child) {
        removeSlot(indexOf(child));
    }

    public void attachAt(Unit child, int index) {
        slots.put(new Integer(index), child);
        placeAt(child, index);
    }

    @Override
    public boolean updateState(int direction, boolean walking, boolean force) {
        boolean changed = super.updateState(direction, walking, force);
        if (changed) {
            Enumeration keys = slots.keys();
            while (keys.hasMoreElements()) {
                Integer index = (Integer) keys.nextElement();
                Unit child = (Unit) slots.get(index);
                // Any change on the carrier turns every rider the same way and stops it.
                child.updateState(direction, false, false);
            }
        }
        return changed;
    }

    /**
     * Searches the slots by identity; returns -1 when child is absent.
     */
    public int indexOf(Unit child) {
        Enumeration keys = slots.keys();
        while (keys.hasMoreElements()) {
            Integer index = (Integer) keys.nextElement();
            if (child == (Unit) slots.get(index)) {
                return index;
            }
        }
        return -1;
    }

    @Override
    public void onChildAdded(String path) {
        super.onChildAdded(path);
        Enumeration keys = slots.keys();
        while (keys.hasMoreElements()) {
            Integer index = (Integer) keys.nextElement();
            Unit child = (Unit) slots.get(index);
            if (child.parent2 == null) {
                placeAt(child, index.intValue());
            }
        }
    }

    @Override
    public void drawSelf(Graphics g, int originX, int originY) {
        if (Avatar.instance != null && Avatar.instance.getMapId() == getMapId() && Avatar.instance.getZoneId() == getZoneId()) {
            super.drawSelf(g, originX, originY);
        }
    }

    @Override
    public void setActive(boolean active) {
        // Stays inactive whenever the avatar is missing or on another map or zone, whatever is
        // passed.
        if (active && Avatar.instance != null && getMapId() == Avatar.instance.getMapId() && getZoneId() == Avatar.instance.getZoneId()) {
            super.setActive(active);
        } else {
            super.setActive(false);
        }
    }

    /**
     * Clears the rider's parent2 and tag, sends command 10040 with 1, removes its scene, and gives
     * control back to an avatar rider in mode 0. An empty slot still has its scene removed.
     */
    public void removeSlot(int index) {
        if (index != -1) {
            Unit child = (Unit) slots.remove(new Integer(index));
            if (child != null) {
                child.parent2 = null;
                child.tag = 0;
                child.sendCommand(10040, new Integer(1));
            }
            AnimationPlayer player = getBody();
            if (player != null && index != -1) {
                player.removeScene(getName() + "_" + index);
            }
            if (child == Avatar.instance) {
                avatarAttached = false;
                AutoMoveController.instance.setActor(Avatar.instance);
                Avatar.instance.mode = 0;
            }
        }
    }

    @Override
    public void clearChildren() {
        // Every slot is emptied through attachTo after the base clears children.
        super.clearChildren();
        Enumeration keys = slots.keys();
        while (keys.hasMoreElements()) {
            Integer index = (Integer) keys.nextElement();
            attachTo((Unit) slots.get(index));
        }
    }

    @Override
    public void updateItems() {
        super.updateItems();
        // Rule 1 pairs with PacketHandler.moveUnit, which ignores server moves for such a carrier
        // while the avatar drives.
        if (avatarAttached && rule == 2) {
            AutoMoveController.instance.checkRetarget();
        }
        if (avatarAttached && rule == 1) {
            AutoMoveController.instance.update();
        }
    }
}
