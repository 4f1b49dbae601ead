/*
 * Kind 7 unit carrying the short array and count createUnit reads.
 */
package shaft.control;

public class Pillar extends Unit {
    public short[] pixels;

    public int pixelCount;

    public Pillar(int index) {
        super(7, index);
    }
}
