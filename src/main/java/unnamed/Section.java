/*
 * Reads one section from a ByteReader in a fixed order: a type byte, a style index, a key, an edge
 * index when the key allows it, a count, and then count pairs of shorts stored as Points.
 */
package unnamed;

/**
 * A section record; edgeIndex is read only when key is not negative, otherwise it stays -1.
 */
public final class Section {
   public final byte type;
   public final short styleIndex;
   public final short key;
   public final short edgeIndex;
   public final Point[] entries;

   private Section(byte type, short styleIndex, short key, short edgeIndex, int count) {
      this.type = type;
      this.styleIndex = styleIndex;
      this.key = key;
      this.edgeIndex = edgeIndex;
      this.entries = new Point[count];
   }

   public static Section readSection(ByteReader reader) {
      byte type = reader.readByte();
      short styleIndex = reader.readShort();
      short key = reader.readShort();
      short edgeIndex = -1;
      if (key > -1) {
         edgeIndex = reader.readShort();
      }

      short count = reader.readShort();
      Section section = new Section(type, styleIndex, key, edgeIndex, count);

      // A count of zero leaves an empty array and reads nothing more.
      for(int i = 0; i < count; ++i) {
         section.entries[i] = new Point(reader.readShort(), reader.readShort());
      }

      return section;
   }
}
