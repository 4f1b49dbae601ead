/*
 * Chest unit of kind 2 whose owner, score and optional four data bytes PacketHandler.createUnit
 * fills in; getData returns those bytes.
 */
package shaft.control;

public class Chest extends Unit {
    public int ownerId;

    public byte[] data;

    public int dataLength;

    public Chest(int index) {
        super(2, index);
        mapMarker = 5;
    }

    @Override
    public byte[] getData() {
        return data;
    }
}
