/*
 * Gate unit of kind 33, drawn only on the avatar's map and zone. PacketHandler nests a gate under
 * another unit and makes it that unit's owner. clearChildren clears ownership on the first
 * registered unit owned by this gate, then stops.
 */
package shaft.control;

import com.tordetix.engine.ObjectRegistry;
import javax.ui.Graphics;

public class Gate extends Unit {
    public Gate(int index) {
        super(33, index);
    }

    @Override
    public void drawSelf(Graphics g, int originX, int originY) {
        if (Avatar.instance != null && Avatar.instance.getMapId() == getMapId() && Avatar.instance.getZoneId() == getZoneId()) {
            super.drawSelf(g, originX, originY);
        }
    }

    @Override
    public void clearChildren() {
        super.clearChildren();
        for (int i = 0; i < ObjectRegistry.activeList.size(); i++) {
            Unit u = (Unit) ObjectRegistry.activeList.elementAt(i);
            if (u.getOwner() == this) {
                u.setOwner((Gate) null);
                break;
            }
        }
    }
}
