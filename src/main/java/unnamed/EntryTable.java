/*
 * Reads a table from a ByteReader: a short id, a short count, then count pairs of shorts, each
 * turned into a Point in read order; a count of zero gives an empty array.
 */
package unnamed;

public final class EntryTable {
   public final short id;
   public final Point[] entries;

   private EntryTable(byte kind, short id, int count) {
      this.id = id;
      this.entries = new Point[count];
   }

   public static EntryTable read(byte kind, ByteReader reader) {
      short id = reader.readShort();
      short count = reader.readShort();
      EntryTable table = new EntryTable((byte)0, id, count);

      for(int i = 0; i < count; ++i) {
         table.entries[i] = new Point(reader.readShort(), reader.readShort());
      }

      return table;
   }
}
