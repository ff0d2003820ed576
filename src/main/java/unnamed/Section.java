package unnamed;

/**
 * A section record; third is read only when second is not negative, otherwise it stays -1.
 */
public final class Section {
   public final byte type;
   public final short first;
   public final short second;
   public final short third;
   public final Point[] entries;

   private Section(byte type, short first, short second, short third, int count) {
      this.type = type;
      this.first = first;
      this.second = second;
      this.third = third;
      this.entries = new Point[count];
   }

   public static Section readSection(ByteReader reader) {
      byte type = reader.readByte();
      short first = reader.readShort();
      short second = reader.readShort();
      short third = -1;
      if (second > -1) {
         third = reader.readShort();
      }

      // A zero or negative count gives no entries; a negative one fails in the array allocation.
      short count = reader.readShort();
      Section section = new Section(type, first, second, third, count);

      for(int i = 0; i < count; ++i) {
         // Each entry is two shorts, x first then y.
         section.entries[i] = new Point(reader.readShort(), reader.readShort());
      }

      return section;
   }
}
