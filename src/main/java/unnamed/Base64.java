package unnamed;

/**
 * Base64 with the standard alphabet and '=' padding, for CLDC 1.1, which has none in its library.
 * The flags are accepted for the callers' signature and ignored.
 */
public final class Base64 {
    private static final String ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    private Base64() {
    }

    /**
     * Encodes every 3 bytes as 4 characters, with no line breaks; a last group of 1 or 2 bytes is
     * padded with '='.
     */
    public static String encode(byte[] data, int flags) {
        // Capacity is 4 characters for every started group of 3 bytes; for example, 4 bytes give
        // (4 + 2) / 3 * 4 = 8.
        StringBuffer out = new StringBuffer((data.length + 2) / 3 * 4);
        for (int i = 0; i < data.length; i += 3) {
            int left = data.length - i;
            // The & 255 turns the signed byte into 0..255; without it, a negative byte would fill
            // the high bits of the group.
            int group = (data[i] & 255) << 16;
            if (left > 1) {
                group |= (data[i + 1] & 255) << 8;
            }
            if (left > 2) {
                group |= data[i + 2] & 255;
            }
            out.append(ALPHABET.charAt(group >> 18 & 63));
            out.append(ALPHABET.charAt(group >> 12 & 63));
            out.append(left > 1 ? ALPHABET.charAt(group >> 6 & 63) : '=');
            out.append(left > 2 ? ALPHABET.charAt(group & 63) : '=');
        }
        return out.toString();
    }

    /**
     * Skips every character outside the alphabet (padding, CR, LF, spaces) and never throws; a
     * trailing group of fewer than 2 characters gives no byte.
     */
    public static byte[] decode(String text, int flags) {
        // This is an upper bound. Every 4 accepted characters give at most 3 bytes, and skipped
        // characters only lower the count.
        byte[] out = new byte[text.length() * 3 / 4];
        int count = 0;
        int group = 0;
        int bits = 0;
        for (int i = 0; i < text.length(); i++) {
            int value = ALPHABET.indexOf(text.charAt(i));
            if (value < 0) {
                continue;
            }
            // High bits fall off the int, which is harmless: only the bits + 8 lowest bits are
            // ever read.
            group = group << 6 | value;
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                // After this, 0, 2 or 4 bits are left over; a final leftover of those bits is
                // dropped.
                out[count++] = (byte) (group >> bits);
            }
        }
        byte[] result = new byte[count];
        System.arraycopy(out, 0, result, 0, count);
        return result;
    }
}
