/*
 * Immutable holder for a short code, a flags byte and two byte arrays, all set once by the
 * constructor; the arrays are stored as given, not copied.
 */
package unnamed;

public final class GlyphData {
    public final short code;
    public final byte flags;
    public final byte[] shortData;
    public final byte[] longData;

    public GlyphData(short code, byte[] shortData, byte[] longData, byte flags) {
        this.code = code;
        this.shortData = shortData;
        this.longData = longData;
        this.flags = flags;
    }
}
