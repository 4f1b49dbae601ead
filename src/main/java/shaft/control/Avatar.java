/*
 * Represents the player's own unit. create stores it in the static instance, replacing any earlier
 * one, and the constructor makes it AutoMoveController's actor. Each repositioning recenters the
 * minimap on it. While it is active and not riding a carrier, it runs AutoMoveController.update
 * itself; once seated, Carrier takes over that role.
 */
package shaft.control;

import com.tordetix.map.render.TileMap;
import shaft.hud.MiniMap;

public class Avatar extends Unit {
    public static Avatar instance;

    protected Avatar(int index) {
        super(0, index);
        AutoMoveController.instance.setActor(this);
        mapMarker = 2;
        fillColor = 0;
        borderColor = 0xFFFFFF;
        targetable = false;
        setOffsetX(-12);
        setOffsetY(-55);
    }

    public static Avatar create(int id, String name) {
        // Errors from naming or auto-positioning are swallowed, so the instance is returned even
        // if they fail.
        instance = new Avatar(id);
        try {
            instance.setName(name);
            instance.setAutoPosition(true);
        } catch (Exception ignored) {
        }
        return instance;
    }

    @Override
    public void setPosition(int cellX, int cellY) {
        super.setPosition(cellX, cellY);
        ((MiniMap) TileMap.texture).centerOnPlayer();
    }

    @Override
    public void updateItems() {
        if (active) {
            super.updateItems();
            if (parent2 == null) {
                AutoMoveController.instance.update();
            }
        }
    }

    @Override
    public void onUpdate() {
        AutoMoveController.instance.resumeRetarget();
        AutoMoveController.instance.findHoverCandidate();
    }
}
