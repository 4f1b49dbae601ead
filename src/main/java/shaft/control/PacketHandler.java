/*
 * Decodes server packets into unit creation, property updates, moves, offset changes and removal
 * in ObjectRegistry. Each entry point looks a unit up by id and leaves Avatar.instance alone,
 * except setPosition when handed a unit directly. createUnit reads a fixed header and
 * kind-specific fields, builds the unit and passes the rest to applyFlags, which updateUnit also
 * uses for later changes. Packet is read in sequence, so every read must match the server's field
 * order exactly.
 */
package shaft.control;

import com.tordetix.map.render.MapRenderer;
import com.tordetix.motion.Sprite;
import com.tordetix.network.Packet;
import com.tordetix.engine.ObjectRegistry;

public class PacketHandler {
    /**
     * The unit is only queued with addPending after command 20122; createUnit takes it back out of
     * pendingList if the same id is created again.
     */
    public static final void removeUnit(int index) {
        Unit hud = (Unit) ObjectRegistry.findById(index);
        if (hud != Avatar.instance && hud != null) {
            hud.sendCommand(20122, null);
            ObjectRegistry.addPending(hud);
        }
    }

    public static final void moveUnit(int index, short cellX, short cellY, boolean direct) {
        Unit hud = (Unit) ObjectRegistry.findById(index);
        if (hud != Avatar.instance && hud != null) {
            // For the carrier the avatar rides, the avatar follows to the same cell, unless that
            // carrier uses rule 1 with the avatar in slot 0; then the whole move is dropped and
            // AutoMoveController drives it.
            if (hud.getKind() == 35) {
                if (hud == Avatar.instance.parent2) {
                    if (Avatar.instance.parent2.rule == 1 && Avatar.instance.parent2.avatarAttached) {
                        return;
                    }
                    Avatar.instance.setPosition(cellX, cellY);
                }
            }
            // gridX and gridY keep the server cell even while the unit walks there;
            // Ally.canDestroy compares against them.
            hud.gridX = cellX;
            hud.gridY = cellY;
            // If auto-move is heading for this unit on the actor's map and zone, its destination
            // follows the unit.
            if (AutoMoveController.pendingItemId == hud.getId() && AutoMoveController.instance.actor.getMapId() == hud.getMapId() && AutoMoveController.instance.actor.getZoneId() == hud.getZoneId()) {
                AutoMoveController.pendingX = cellX;
                AutoMoveController.pendingY = cellY;
            }
            // direct snaps to the cell; otherwise the unit walks there at its move speed.
            if (direct) {
                hud.setPosition(cellX, cellY);
            } else {
                hud.moveTo(cellX, cellY, false, 0, 0, hud.getMoveSpeed(), -1);
            }
        }
    }

    public static final void createUnit(Packet stream) {
        // Header: int id, byte kind, then, unless the id is the avatar's, short cellX, short cellY
        // and two unsigned offset bytes.
        int entityId = stream.getInt();
        byte kindCode = stream.getByte();
        Unit hud = (Unit) ObjectRegistry.findById(entityId);
        if (hud != Avatar.instance) {
            // A unit already holding this id leaves the pending list and is destroyed, so the
            // packet rebuilds it from scratch.
            if (hud != null) {
                ObjectRegistry.pendingList.removeElement(hud);
                ObjectRegistry.destroy(hud);
                hud = null;
            }
            short cellX = stream.getShort();
            short cellY = stream.getShort();
            int offX = stream.getUnsignedByte();
            int offY = stream.getUnsignedByte();
            switch (kindCode) {
                case 1: {
                    hud = new Ally(entityId);
                    break;
                }
                case 2: {
                    hud = new Chest(entityId);
                    Chest chest = (Chest) hud;
                    // Chest fields: int owner, unsigned byte score and a flag byte; flag 1 adds
                    // four data bytes and updates the map renderer from the chest.
                    chest.ownerId = stream.getInt();
                    chest.score = stream.getUnsignedByte();
                    if (stream.getByte() == 1) {
                        chest.data = new byte[4];
                        for (int i = 0; i < chest.data.length; i++) {
                            chest.data[i] = stream.getByte();
                        }
                        MapRenderer.instance.updateFromEvent(hud);
                    }
                    break;
                }
                case 7: {
                    // Pillar fields: a short array, then an int count.
                    hud = new Pillar(entityId);
                    ((Pillar) hud).pixels = stream.getShorts();
                    ((Pillar) hud).pixelCount = stream.getInt();
                    break;
                }
                case 8: {
                    hud = new Wall(entityId);
                    break;
                }
                case 33: {
                    hud = new Gate(entityId);
                    break;
                }
                case 35: {
                    hud = new Carrier(entityId);
                    // Carrier fields are tag, rule, then draw layer.
                    hud.tag = stream.getByte();
                    ((Carrier) hud).rule = stream.getByte();
                    hud.setLayer(stream.getByte());
                    break;
                }
            }
            // Grid, position and offsets are set before command 10005, which gets the stream at
            // its current read position.
            hud.gridX = cellX;
            hud.gridY = cellY;
            hud.setPosition(cellX, cellY);
            hud.posX = offX;
            hud.posY = offY;
            hud.sendCommand(10005, stream);
            // A failure while reading flags is swallowed; the unit stays registered with whatever
            // was applied.
            try {
                applyFlags(stream, hud, true);
            } catch (Exception ignored) {
            }
        }
    }

    // Each set bit in the leading int announces one field that follows in the packet.
    public static final void applyFlags(Packet packet, Unit hud, boolean newAssets) {
        // Bits are tested from 0 upward, so fields must arrive in bit order whatever the order of
        // the cases below. A bit with no case goes to the unit as command 20100 with the packet,
        // and that handler must consume the bit's fields.
        int flags = packet.getInt();
        for (int i = 0; i < 32; i++) {
            if ((flags >> i & 0x1) != 0) {
                switch (i) {
                    case 3: {
                        // Byte 1 attaches a part: an unsigned short id whose low five bits pick
                        // the key, e.g. id 70 is stored as "70.ep" under key "6", then a tag byte,
                        // and mode becomes 1. Any other byte is followed by the key byte to
                        // remove, and tag and mode return to 0.
                        if (packet.getByte() == 1) {
                            int props = packet.getShort() & 0xFFFF;
                            String epName = props + ".ep";
                            String key = "" + (props & 0x1F);
                            hud.tag = packet.getByte();
                            hud.mode = 1;
                            hud.setProperty(key, epName);
                        } else {
                            hud.removeProperty("" + packet.getByte());
                            hud.tag = 0;
                            hud.mode = 0;
                        }
                        break;
                    }
                    case 19: {
                        hud.alpha = packet.getByte();
                        break;
                    }
                    case 12: {
                        hud.setMoveSpeed(packet.getShort());
                        break;
                    }
                    case 5: {
                        hud.counter = packet.getShort();
                        break;
                    }
                    case 16: {
                        // Bits 6 and 16 both set "body"; bit 6 is applied first, so with both
                        // present the ".ctn" value is the one kept.
                        hud.setStringProperty("body", packet.getInt() + ".ctn");
                        break;
                    }
                    case 6: {
                        short mobId = packet.getShort();
                        hud.setStringProperty("body", mobId + ".ak");
                        // Bit 6 also passes the id to the unit as command 20120.
                        hud.sendCommand(20120, new Integer(mobId));
                        break;
                    }
                    case 14: {
                        // Ownership 2 also shows the name, and Unit.setLayoutEnabled will not hide it
                        // later.
                        if ((hud.ownership = packet.getByte()) == 2) {
                            hud.setLabelsShown(true);
                        }
                        break;
                    }
                    case 13: {
                        hud.team = packet.getByte();
                        break;
                    }
                    case 20: {
                        hud.rank = packet.getByte();
                        break;
                    }
                    case 8: {
                        hud.setName(packet.getString());
                        break;
                    }
                    case 4: {
                        // For a gate: reads the id of the unit it guards, nests the gate under
                        // that unit and makes it the owner; an unknown id is ignored.
                        if (hud.getKind() == 33) {
                            int id = packet.getInt();
                            Unit target = (Unit) ObjectRegistry.findById(id);
                            if (target != null) {
                                target.addChild(hud);
                                target.setOwner((Gate) hud);
                            }
                        }
                        break;
                    }
                    case 0: {
                        hud.flags2 = packet.getInt();
                        break;
                    }
                    case 2: {
                        short anchorX = packet.getShort();
                        int anchorZ = packet.getInt();
                        hud.anchorX = anchorX;
                        hud.anchorZ = anchorZ;
                        // Anchor changes activate the unit only on updates, not during creation.
                        if (!newAssets) {
                            hud.setActive(true);
                        }
                        break;
                    }
                    case 7: {
                        // Clears part keys "0" to "23", then reads a count byte and that many
                        // short ids, each stored under id & 31, e.g. id 37 becomes "37.ep" under
                        // key "5".
                        for (int j = 0; j < 24; j++) {
                            hud.removeProperty("" + j);
                        }
                        byte numberOfParts = packet.getByte();
                        for (int j = 0; j < numberOfParts; j++) {
                            short mobId = packet.getShort();
                            String dataKey = mobId + ".ep";
                            hud.setProperty("" + (mobId & 0x1F), dataKey);
                        }
                        break;
                    }
                    case 15: {
                        // Detaches the unit and resets its animator before reading the int id to
                        // follow. A gate is nested under the found sprite; any other unit starts a
                        // path to it with size as tolerance. An unknown id leaves the unit
                        // detached and idle.
                        if (hud.parent != null) {
                            hud.parent.removeChild(hud);
                        }
                        int followId = packet.getInt();
                        hud.animator.reset();
                        Sprite target = ObjectRegistry.findById(followId);
                        if (target != null) {
                            if (hud instanceof Gate) {
                                target.addChild(hud);
                            } else {
                                hud.animator.startPath(hud.getX(), hud.getY(), target.getX(), target.getY(),
                                        hud.size, hud.getMoveSpeed(), target.getId(), null, true);
                            }
                        }
                        break;
                    }
                    case 22: {
                        // Size doubles as the animator's arrival tolerance, which paths from bit
                        // 15 also use.
                        hud.size = packet.getShort();
                        hud.animator.tolerance = hud.size;
                        break;
                    }
                    case 17: {
                        // Two shorts give the cell to walk to.
                        hud.moveTo(packet.getShort(), packet.getShort(), false, 0, 0, hud.getMoveSpeed(), -1);
                        break;
                    }
                    case 18: {
                        // Two int ids for slots 0 and 1, where -1 empties the slot; the unit is
                        // cast to Carrier.
                        int hudIndex = packet.getInt();
                        int targetHudIndex = packet.getInt();
                        Carrier carrier = (Carrier) hud;
                        if (hudIndex == -1) {
                            carrier.removeSlot(0);
                        } else {
                            carrier.attachAt((Unit) ObjectRegistry.findById(hudIndex), 0);
                        }
                        if (targetHudIndex == -1) {
                            carrier.removeSlot(1);
                        } else {
                            carrier.attachAt((Unit) ObjectRegistry.findById(targetHudIndex), 1);
                        }
                        break;
                    }
                    default: {
                        hud.sendCommand(20100, new Object[]{new Integer(i), packet});
                        break;
                    }
                }
            }
        }
        // Command 10006 follows creation and 20110 an update; both carry the whole flag mask.
        if (newAssets) {
            hud.sendCommand(10006, new Integer(flags));
        } else {
            hud.sendCommand(20110, new Integer(flags));
        }
    }

    public static final void setPosition(Unit hud, int entityId, int offX, int offY) {
        // Without a unit, one is looked up by id, and the avatar or a missing id ends the call.
        if (hud == null) {
            hud = (Unit) ObjectRegistry.findById(entityId);
            if (hud == Avatar.instance) {
                return;
            }
            if (hud == null) {
                return;
            }
        }
        // posX and posY are the same offsets createUnit fills from its two unsigned bytes; command
        // 20112 announces the change.
        hud.posX = offX;
        hud.posY = offY;
        hud.sendCommand(20112, null);
    }

    public static final void updateUnit(Packet packet) {
        // Reads the id, then the flag block; for the avatar or an unknown id nothing after the id
        // is read.
        Unit hud = (Unit) ObjectRegistry.findById(packet.getInt());
        if (hud != Avatar.instance && hud != null) {
            applyFlags(packet, hud, false);
        }
    }
}
