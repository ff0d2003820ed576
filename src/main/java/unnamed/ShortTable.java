package unnamed;

/**
 * A table of shorts read as id, count, then the values.
 */
public final class ShortTable {
   public final short id;
   public final short[] values;

   private ShortTable(short id, short count) {
      this.id = id;
      this.values = new short[count];
   }

   public static ShortTable read(ByteReader reader) {
      short id = reader.readShort();
      // A zero or negative count gives no values; a negative one fails at allocation.
      short count = reader.readShort();
      ShortTable table = new ShortTable(id, count);

      for(int i = 0; i < count; ++i) {
         table.values[i] = reader.readShort();
      }

      return table;
   }
}
