package shaft.control;

import javax.ui.w;

public class Ally extends Unit {
    public Ally(int index) {
        super(1, index);
        fillColor = 0xFF00;
        borderColor = 0xFFFFFF;
        offsetX = -12;
        offsetY = -55;
    }

    @Override
    public void drawSelf(w g, int originX, int originY) {
        // Drawn only while the avatar stands on this unit's tile.
        if (Avatar.instance != null && Avatar.instance.getTileX() == getTileX() && Avatar.instance.getTileY() == getTileY()) {
            super.drawSelf(g, originX, originY);
        }
    }

    @Override
    public boolean canMove() {
        // Moves only once it has reached the grid cell the server last sent, unless forced.
        return super.canMove() && !frozen && (getX() == gridX && getY() == gridY || forced);
    }

    @Override
    public void updateItems() {
        super.updateItems();
        if (parent2 != null) {
        }
    }
}
