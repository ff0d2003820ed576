/*
 * Parses one bar-separated text line. Everything up to the first bar is dropped; then name=,
 * alive_date=, short_spam= and long_spam= must follow in that order. The last field runs to the
 * end of the line, so it may hold bars itself. The name and both spam texts are Base64-decoded,
 * and the name must resolve to a non-negative index through navMap and font. A missing bar, a
 * wrong prefix or an unresolved name throws IOException.
 */
package unnamed;

import java.io.IOException;

public final class SpamEntry {
    public final short index;
    public final byte[] name;
    public final byte[] longSpam;
    public final byte[] shortSpam;

    public SpamEntry(String line, NavMap navMap, BitmapFont font) throws IOException {
        line = line.substring(line.indexOf('|') + 1);
        int bar = line.indexOf('|');
        if (bar < 0) {
            throw new IOException("Incorrect line");
        }

        String field = line.substring(0, bar);
        if (!field.startsWith("name=")) {
            throw new IOException("Incorrect line");
        }

        this.name = Base64.decode(field.substring(5), 0);
        this.index = (short) navMap.findStringIndexAny(this.name, font);
        if (this.index < 0) {
            throw new IOException("Incorrect line");
        }

        line = line.substring(bar + 1);
        bar = line.indexOf('|');
        if (bar < 0) {
            throw new IOException("Incorrect line");
        }

        field = line.substring(0, bar);
        if (!field.startsWith("alive_date=")) {
            throw new IOException("Incorrect line");
        }

        // alive_date may be empty; otherwise it is parsed only as a check, and a non-numeric value
        // throws NumberFormatException rather than IOException.
        field = field.substring(11);
        if (field.length() > 0) {
            Long.parseLong(field);
        }

        line = line.substring(bar + 1);
        bar = line.indexOf('|');
        if (bar < 0) {
            throw new IOException("Incorrect line");
        }

        String shortSpam = line.substring(0, bar);
        if (!shortSpam.startsWith("short_spam=")) {
            throw new IOException("Incorrect line");
        }

        shortSpam = shortSpam.substring(11);
        this.shortSpam = Base64.decode(shortSpam, 0);
        line = line.substring(bar + 1);
        String longSpam = line;
        if (!longSpam.startsWith("long_spam=")) {
            throw new IOException("Incorrect line");
        }

        longSpam = longSpam.substring(10);
        this.longSpam = Base64.decode(longSpam, 0);
    }
}
