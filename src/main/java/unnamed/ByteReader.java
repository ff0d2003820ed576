/*
 * Reads a block of bytes from an InputStream into memory and decodes big-endian numbers and
 * length-prefixed UTF-8 strings from it. One cursor, position, is shared by every instance read
 * method, so each read advances it and callers must read fields in the order they were written.
 * Static helpers read straight from a stream instead: a four-byte int, a single UTF-8 character,
 * and a two-byte zero header check on a reader. Checked exceptions from the stream are rethrown
 * unchanged through sneakyThrow without being declared.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public final class ByteReader {
    private byte[] buffer;
    private int position;

    /**
     * Fills a buffer of exactly size bytes up front, so later reads never touch the stream;
     * failures from the stream propagate undeclared through sneakyThrow.
     */
    public ByteReader(InputStream in, int size, boolean fromResource) {
        try {
            this.buffer = new byte[size];
            if (fromResource) {
                readFully(in, this.buffer);
            } else {
                for (int i = 0; i < size; ++i) {
                    // InputStream.read returns -1 at end of stream, which the cast stores as the
                    // byte 0xFF, so a short stream leaves 0xFF bytes here rather than zeros.
                    this.buffer[i] = (byte) in.read();
                }
            }
            this.position = 0;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Copies dest.length bytes starting at the cursor and advances it by that many; bounds are not
     * checked, so reading past the buffer end throws ArrayIndexOutOfBoundsException.
     */
    public final void readBytes(byte[] dest) {
        int len = dest.length;
        for ( ; len != 0; --len) {
            dest[dest.length - len] = this.buffer[this.position];
            ++this.position;
        }
    }

    public final byte readByte() {
        ++this.position;
        return this.buffer[this.position - 1];
    }

    /**
     * The & 255 masks stop sign extension of each byte: bytes 0x01 0x02 give 258, and 0xFF 0xFE
     * give (short) 0xFFFE, which is -2.
     */
    public final short readShort() {
        this.position += 2;
        return (short) (((this.buffer[this.position - 2] & 255) << 8) | (this.buffer[this.position - 1] & 255));
    }

    public final int readInt() {
        this.position += 4;
        return ((this.buffer[this.position - 4] & 255) << 24) | ((this.buffer[this.position - 3] & 255) << 16) 
             | ((this.buffer[this.position - 2] & 255) << 8) | (this.buffer[this.position - 1] & 255);
    }

    /**
     * The two-byte length is signed, so any negative prefix means null, a prefix of 0 yields an
     * empty string, and 32767 is the longest string possible.
     */
    public final String readString() throws UnsupportedEncodingException {
        short len;
        if ((len = readShort()) < 0) {
            return null;
        } else {
            byte[] bytes = new byte[len];
            readBytes(bytes);
            return new String(bytes, "UTF-8");
        }
    }

    /**
     * Drops the buffer for garbage collection; any read afterwards throws NullPointerException.
     */
    public final void release() {
        this.buffer = null;
    }

    /**
     * Uses readFully, so if the stream ends early the missing low-order bytes stay zero rather
     * than causing an error.
     */
    public static int readBigEndianInt(InputStream in) {
        try {
            byte[] bytes = new byte[4];
            readFully(in, bytes);
            return ((bytes[0] & 255) << 24) | ((bytes[1] & 255) << 16) 
               | ((bytes[2] & 255) << 8) | (bytes[3] & 255);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // A single read may return fewer bytes than requested, so reads go on until the buffer is
    // full; if the stream ends first, the bytes not filled stay zero.
    private static void readFully(InputStream in, byte[] buffer) throws IOException {
        for (int read = 0, n; read < buffer.length && (n = in.read(buffer, read, buffer.length - read)) > 0; read += n) {
        }
    }

    /**
     * Consumes two bytes through the reader's cursor and rejects the data unless both are zero.
     */
    public static void checkHeader(ByteReader reader) throws IOException {
        if (reader.readShort() != 0) {
            throw new IOException("Incorrect file.");
        }
    }

    /**
     * Maps a signed byte into 0 to 255: -1 becomes 255 and 127 stays 127.
     */
    public static int toUnsigned(byte b) {
        int unsigned = b;
        if (b < 0) {
            unsigned += 256;
        }
        return unsigned;
    }

    /**
     * Returns -1 at end of stream; a lead byte with both top bits set starts a two- or three-byte
     * sequence, and any other byte is returned unchanged.
     */
    public static int readUtf8Char(InputStream in) throws IOException {
        int b1;
        if ((b1 = in.read()) >= 0) {
            if ((b1 | 192) == b1) {
                int b2;
                if ((b2 = in.read()) != 255) {
                    if (b2 < 128) {
                        throw new IOException("Bad UTF-8 Encoding encountered");
                    }

                    if ((b1 | 224) == b1) {
                        int b3;
                        if ((b3 = in.read()) != 255) {
                            if (b3 < 128) {
                                throw new IOException("Bad UTF-8 Encoding encountered");
                            }

                            // Three-byte form: 0xE2 0x82 0xAC gives (2 << 12) | (2 << 6) | 44 =
                            // 8364.
                            b1 = (b1 & 15) << 12 | (b2 & 63) << 6 | b3 & 63;
                        } else {
                            b1 = -1;
                        }
                    } else {
                        // Two-byte form: 0xC3 0xA9 gives (3 << 6) | 41 = 233.
                        b1 = (b1 & 31) << 6 | b2 & 63;
                    }
                } else {
                    b1 = -1;
                }
            }
        }
        return b1;
    }

    // Rethrows any throwable unchanged without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
