package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Text is a Vector of Byte, and cursor is an insert index from 0 to its size. A pending multi-tap
 * char is shown at the cursor but is not in chars until committed. multiTapIndex is -1 when
 * nothing is pending.
 */
public final class MultiTapInput extends Widget {

    private final Vector       chars;
    private int cursor;
    private int cursorX;
    private int totalWidth;
    private int scrollX;
    private final int commitDelay;
    private final int repeatDelay;
    private long lastKeyTime;
    private int lastKey;
    private byte pendingChar;
    private int multiTapIndex;
    private boolean keyReleased;
    private boolean changed;
    private byte savedMode;
    private byte cycleIndex;
    private BitmapFont font;
    private int padding;

    // Creates an empty tap input; the arguments are not used.
    public MultiTapInput(int commitMillis, int repeatMillis) {
        chars        = new Vector();
        cursor       = 0;
        cursorX      = 0;
        totalWidth   = 0;
        scrollX      = 0;
        // The pending char commits 500 ms after release. A key held 800 ms commits without
        // release.
        commitDelay  = 500;
        repeatDelay  = 800;
        System.currentTimeMillis();
        multiTapIndex = -1;
        changed     = false;
        savedMode   = 0;
        cycleIndex  = 0;
        font        = null;
        lastKey     = -1;
    }

    // Sets the font for glyph metrics, cursor placement, and scroll computation.
    public final void setFont(BitmapFont f) {
        font = f;
    }

    // Sets the horizontal padding (px) for scroll logic; the argument is not used.
    public final void setPadding(int pad) {
        padding = 10;
    }

    // Paints the background, text, and pending multi-tap character.
    public final void paint(Graphics g) {
        beginPaint(g);
        paintChild(g);
        if (font != null) {
            byte[] text;
            boolean hasPending = false;
            if (multiTapIndex > -1) {
                // The pending char is spliced in at the cursor. Example: "ab" with cursor 1 and
                // pending x paints "axb".
                text = new byte[chars.size() + 1];
                int p = 0;
                for (; p < cursor; p++)
                    text[p] = ((Byte) chars.elementAt(p)).byteValue();
                text[p++] = pendingChar;
                for (; p < text.length; p++)
                    text[p] = ((Byte) chars.elementAt(p - 1)).byteValue();
                hasPending = true;
            }
            else {
                text = new byte[chars.size()];
                for (int p = 0; p < text.length; p++)
                    text[p] = ((Byte) chars.elementAt(p)).byteValue();
            }
            font.draw(0, 0, 0, 0, width, (byte) 0,
                     0, scrollX, cursor, true, 0xffffff, hasPending, false,
                     0, text, false, 0, g);
        }
        endPaint(g);
    }

    // Commits a pending multi-tap character once its timeout has passed. Returns true if the text changed (commit, backspace) since the last poll.
    public final boolean poll() {
        if (multiTapIndex > -1) {
            if (keyReleased) {
                // Commits once commitDelay has passed since the key was released.
                if (lastKeyTime < System.currentTimeMillis() - commitDelay)
                    commitPending();
            }
            else if (lastKey > -1
                  && lastKeyTime < System.currentTimeMillis() - repeatDelay) {
                // A key held past repeatDelay replaces the pending char with a different table
                // entry for the same key, then commits it.
                pendingChar = CodeTable.lookup(
                        lastKey, (byte) 0, (byte) 2, 0);
                commitPending();
            }
        }
        if (changed) {
            changed = false;
            return true;
        }
        return false;
    }

    // Handles a digit key press (0-9), starting or continuing a multi-tap cycle.
    public final void keyPressed(int keyCode) {
        if (keyCode >= 0 && keyCode <= 9) {
            // A different digit commits the previous pending char first, so it enters as its own
            // character.
            if (multiTapIndex > -1 && lastKey != keyCode)
                commitPending();
            if (keyCode < 10) {
                if (multiTapIndex > -1) {
                    if (keyCode == lastKey) {
                        multiTapIndex++;
                        // Cycles back to the first entry. With a row length of 4, repeated presses
                        // give 0,1,2,3,0.
                        if (multiTapIndex
                        >= CodeTable.rowLength(keyCode, cycleIndex))
                            multiTapIndex = 0;
                        // A -1 entry leaves pendingChar unchanged, though the cycle position still
                        // advances.
                        if (CodeTable.lookup(
                            keyCode, cycleIndex, (byte) 0,
                            multiTapIndex) != -1) {
                            pendingChar = CodeTable.lookup(
                                keyCode, cycleIndex, (byte) 0,
                                multiTapIndex);
                            updateScroll();
                        }
                    }
                }
                else {
                    multiTapIndex = 0;
                    if (CodeTable.lookup(
                            keyCode, cycleIndex, (byte) 0,
                            multiTapIndex) != -1) {
                        pendingChar = CodeTable.lookup(
                            keyCode, cycleIndex, (byte) 0,
                            multiTapIndex);
                        updateScroll();
                    }
                }
            }
            // Every digit is recorded so that release and timeouts refer to the latest key.
            lastKey     = keyCode;
            lastKeyTime = System.currentTimeMillis();
            keyReleased = false;
        }
    }

    // Records key release and starts the commit timer for a multi-tap character.
    public final void keyReleased(int keyCode) {
        // Releases of any other key are ignored.
        if (keyCode == lastKey) {
            keyReleased = true;
            lastKeyTime = System.currentTimeMillis();
        }
    }

    // Inserts the pending multi-tap character at the cursor.
    private void commitPending() {
        if (cursor < chars.size())
            chars.insertElementAt(new Byte(pendingChar), cursor);
        else
            chars.addElement(new Byte(pendingChar));
        cursor++;
        // Each char's width includes the font's char spacing, and the totals are kept as sums of
        // these.
        int charW = (font.charSpacing + font.getCharWidth(pendingChar));
        cursorX    += charW;
        totalWidth += charW;
        multiTapIndex = -1;
        changed     = true;
        updateScroll();
    }

    // Removes the character before the cursor, or cancels a pending multi-tap cycle.
    public final boolean deleteChar() {
        if (multiTapIndex > -1) {
            multiTapIndex = -1;
            updateScroll();
            return true;
        }
        if (cursor > 0) {
            cursor--;
            // The width is read before the char is removed, because it comes from the char at the
            // new cursor.
            int charW = (font.charSpacing
                    + font.getCharWidth(((Byte) chars.elementAt(cursor)).byteValue()));
            cursorX  -= charW;
            totalWidth -= charW;
            if (cursorX < 0) cursorX = 0;
            updateScroll();
            chars.removeElementAt(cursor);
            changed = true;
            return true;
        }
        return false;
    }

    // Returns true if there is no input at all (no text and no pending char).
    public final boolean isEmpty() {
        return !(multiTapIndex > -1 || cursor > 0);
    }

    // Moves the cursor one character left, committing any pending multi-tap char first.
    public final void cursorLeft() {
        if (multiTapIndex > -1)
            commitPending();
        if (cursor > 0) {
            cursor--;
            cursorX -= (font.charSpacing
                     + font.getCharWidth(((Byte) chars.elementAt(cursor)).byteValue()));
            if (cursorX < 0) cursorX = 0;
            updateScroll();
        }
    }

    // Moves the cursor one character right, committing any pending multi-tap char first.
    public final void cursorRight() {
        if (multiTapIndex > -1)
            commitPending();
        if (cursor < chars.size()) {
            cursorX += (font.charSpacing
                     + font.getCharWidth(((Byte) chars.elementAt(cursor)).byteValue()));
            cursor++;
            updateScroll();
        }
    }

    // Resets all state: removes all characters, pending input, and mode tracking.
    public final void clear() {
        chars.removeAllElements();
        cursor      = 0;
        cursorX     = 0;
        totalWidth  = 0;
        scrollX     = 0;
        // Clearing counts as a change for the next poll. setText, by contrast, does not.
        changed     = true;
        multiTapIndex = -1;
        savedMode   = 0;
        cycleIndex  = 0;
    }

    // Returns current text, excluding any pending multi-tap character.
    public final byte[] getText() {
        byte[] buf = new byte[chars.size()];
        int p = 0;
        Enumeration e = chars.elements();
        while (e.hasMoreElements()) {
            buf[p++] = ((Byte) e.nextElement()).byteValue();
        }
        return buf;
    }

    // Replaces the input with new text, positioning cursor at end.
    public final void setText(byte[] text) {
        chars.removeAllElements();
        int w = 0;
        int len = text.length;
        // Needs the font to be set, since widths come from it.
        for (int p = 0; p < len; p++) {
            byte c = text[p];
            chars.addElement(new Byte(c));
            int charW = (font.charSpacing + font.getCharWidth(c));
            w += charW;
        }
        cursor     = len;
        cursorX    = w;
        totalWidth = w;
        changed     = false;
    }

    // Adjusts horizontal scroll so the cursor stays within the padded viewport.
    private void updateScroll() {
        int tx = cursorX;
        int tw = totalWidth;
        if (multiTapIndex > -1) {
            int pw = font.getCharWidth(pendingChar);
            tw += pw;
            tx += pw;
        }
        // Example with width 100 and padding 10: a text 40 wide gives -50, which is clamped to 0.
        // Before setPadding is called, padding is 0.
        if (tw - scrollX < width - padding)
            scrollX = tw - width + padding;
        else if (tx - scrollX > width - padding)
            scrollX = tx - width + padding;
        else if (tx - scrollX < padding)
            scrollX = tx - padding;
        if (scrollX < 0) scrollX = 0;
    }

    // Advances to the next input mode cycle (rotates through the available modes).
    public final void switchInputMode() {
        cycleIndex++;
        // cycleIndex wraps to 0 at CodeTable.columnCount().
        if (cycleIndex == CodeTable.columnCount()) cycleIndex = 0;
    }

    // Returns the current mode cycle index.
    public final int getCycleIndex() {
        return cycleIndex;
    }
}
