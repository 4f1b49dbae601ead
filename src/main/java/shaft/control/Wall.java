/*
 * Red, untargetable unit of kind 8, active from creation.
 */
package shaft.control;

public class Wall extends Unit {
    public Wall(int index) {
        super(8, index);
        setActive(true);
        fillColor = 0xFF0000;
        mapMarker = 4;
        targetable = false;
    }
}
