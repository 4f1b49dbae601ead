/*
 * Models a friendly unit of kind 1 with a green fill, drawn only while it shares the avatar's map
 * and zone. canDestroy also keeps it until it stands on its last server cell (gridX, gridY),
 * unless forced is set.
 */
package shaft.control;

import javax.ui.Graphics;

public class Ally extends Unit {
    public boolean removed, culled, forced;

    public Ally(int index) {
        super(1, index);
        fillColor = 0xFF00;
        borderColor = 0xFFFFFF;
        setOffsetX(-12);
        setOffsetY(-55);
    }

    @Override
    public void drawSelf(Graphics g, int originX, int originY) {
        if (Avatar.instance != null && Avatar.instance.getMapId() == getMapId() && Avatar.instance.getZoneId() == getZoneId()) {
            super.drawSelf(g, originX, originY);
        }
    }

    @Override
    public boolean canDestroy() {
        return super.canDestroy() && !frozen && (getX() == gridX && getY() == gridY || forced);
    }

    @Override
    public void updateItems() {
        super.updateItems();
        if (parent2 != null) {
        }
    }
}
