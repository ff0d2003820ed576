/*
 * Loads a ".desc" file whose name is the Base64 form of a key, from a folder reached through the
 * file connection API. The file starts with a big-endian length, and a ByteReader is built over
 * that many bytes. The reader yields a short index and a short-length-prefixed byte array, and the
 * index is then resolved to a resource through NavMap.getString. Every Throwable, checked or not,
 * leaves both methods unchanged through throwUnchecked.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import com.symetix.mobile.NavCanvas;

public final class DescriptorLoader {
   public final short index;
   public final byte[] resource;
   public final byte[] bytes;

   public DescriptorLoader(NavMap map, String folder, byte[] key) throws IOException {
      try {
         FileConnection connection;
         // A missing file raises an IOException here, which the catch below passes on as is.
         if (!(connection = openDescriptor(folder, key)).exists()) {
            throw new IOException("NO DESCRIPTION");
         } else {
            InputStream stream = connection.openInputStream();
            ByteReader reader;
            try {
               // The fields are read from the reader only after the finally block has closed both
               // the stream and the connection.
               reader = new ByteReader(stream, ByteReader.readBigEndianInt(stream), false);
            } finally {
               stream.close();
               if (connection != null) {
                  connection.close();
               }
            }

            this.index = reader.readShort();
            this.bytes = new byte[reader.readShort()];
            reader.readBytes(this.bytes);
            reader.release();
            System.gc();
            this.resource = map.getString(this.index);
         }
      } catch (Throwable thrown) {
         throw throwUnchecked(thrown);
      }
   }

   public static FileConnection openDescriptor(String folder, byte[] key) {
      try {
         // The path separator in the encoded key becomes '_' and '"' becomes '`', so the name
         // stays one segment inside the folder.
         String name = (Base64.encode(key, 0) + ".desc").replace(NavCanvas.fileSeparator.charAt(0), '_').replace('"', '`');
         return (FileConnection)Connector.open("file:///" + folder + NavCanvas.fileSeparator + name, Connector.READ_WRITE);
      } catch (Throwable thrown) {
         throw throwUnchecked(thrown);
      }
   }

   // Rethrows a checked exception without declaring it.
   private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T {
      throw (T)thrown;
   }
}
