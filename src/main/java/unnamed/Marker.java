package unnamed;

/**
 * A point marker of a level: the label drawn for it, the destination id it picks (-1 for none) and
 * its position in map units.
 */
public final class Marker {
    public final short labelIndex;
    public final short key;
    /**
     * Positions must fit a short, -32768..32767.
     */
    public final short x;
    public final short y;

    public Marker(short labelIndex, short key, short x, short y) {
        this.labelIndex = labelIndex;
        this.key = key;
        this.x = x;
        this.y = y;
    }
}
