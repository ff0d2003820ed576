package unnamed;

/**
 * Consumes four bytes, a short and two bytes, and keeps nothing.
 */
public final class SkipHeader {
   public SkipHeader(ByteReader reader) {
      reader.readShort();
      reader.readByte();
      reader.readByte();
   }
}
