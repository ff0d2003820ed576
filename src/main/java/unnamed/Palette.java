package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.symetix.mobile.NavCanvas;

/**
 * Items live in parallel arrays indexed by item index. visibleIndexes holds Short item indexes in
 * display order. selectedRow is a position in that list and selectedIndex is an item index; both
 * are -1 when nothing is selected.
 */
public final class Palette {

    private byte[][] itemTexts         = null;
    private byte[][] itemExtras        = null;
    private short[]  itemIds;
    private short[][] itemOffsets      = null;
    private int       itemCount        = 0;

    private int  selectedIndex;
    private int  selectedRow;
    private CountdownTimer timer;
    private boolean wrapAround;
    private boolean needsLayout;
    private int  rowHeight;
    private int  contentWidth;
    private int  scrollBarWidth;
    private int  viewWidth;
    private int  viewHeight;
    private int  viewX, viewY;
    private int  padding;
    private int  scrollOffset;

    private BitmapFont font;
    private BitmapFont selectedFont;
    private Vector     visibleIndexes;

    private int    repeatKey;
    private long   repeatStart;
    private int    repeatDelay;
    private int    repeatRate;
    private boolean repeating;
    private int    repeatAccum;

    private int  thumbHeight;
    private int  thumbOffset = 0;
    private short[] auxIds;
    private byte[]  auxData;

    private int bgColor, selectedColor, trackColor, thumbColor;

    // Creates an empty palette with the given row height (at least 5).
    public Palette(int rowHeight_) {
        scrollOffset = 0;
        setSelection(0);
        wrapAround  = true;
        needsLayout = true;
        if (rowHeight_ < 5) rowHeight = 5;
        else                rowHeight = rowHeight_;
        font      = null;
        selectedFont = null;
        padding     = 0;
        timer       = new CountdownTimer();
        visibleIndexes = new Vector();
        // -500 means no key is held. update returns at once while repeatKey is at or below it, and
        // keyReleased restores it.
        repeatKey  = -500;
        auxIds     = null;
    }

    // Replaces the item texts, extras, IDs, aux IDs and aux data, then selects the given item. Each extra is framed with marker bytes before it is stored.
    public final void accept(byte[][] items, byte[][] extras,
                      short[] ids, short[] auxIdsArg,
                      byte[] auxDataArg, int selIndex) {
        auxIds  = auxIdsArg;
        auxData = auxDataArg;
        itemTexts = items;
        if (extras != null) {
            itemExtras = new byte[extras.length][];
            for (int m = 0; m < extras.length; m++) {
                itemExtras[m] = (extras[m] == null)
                    ? null : makeStyledText(extras[m]);
            }
        }
        else
            itemExtras = null;
        itemIds = ids;
        if (items != null) {
            itemCount = items.length;
            itemOffsets = new short[itemCount][];
            repeatKey  = -500;
            for (int m = 0; m < itemCount; m++)
                itemOffsets[m] = font.findWordStarts(items[m]);
            System.gc();
            thumbOffset = 0;
            scrollOffset = 0;
            // The full list is rebuilt before setSelected runs, so the row search sees the new
            // items. resetFilter reads itemTexts, so it is only called in this non-null branch.
            clearFilter();
            repeatKey = -500;
            setSelection(selIndex);
        }
        else {
            itemCount   = 0;
            itemOffsets = null;
            visibleIndexes.removeAllElements();
            // With no rows, updateThumb takes its zero-height path and sets both selectedIndex and
            // selectedRow to -1.
            updateThumb();
        }
    }

    // Frames extra text with the font's space byte, a 13 marker before it and a 14 marker after it.
    private byte[] makeStyledText(byte[] text) {
        // Example: a 4-byte extra becomes 7 bytes: the space, 13, the four bytes, then 14.
        byte[] styled = new byte[text.length + 3];
        styled[0] = font.getGlyphCount();
        styled[1] = 13;
        for (int c = 0; c < text.length; c++)
            styled[c + 2] = text[c];
        styled[styled.length - 1] = 14;
        return styled;
    }

    // Returns the aux IDs array.
    public final short[] getPath() { 
        return auxIds; 
    }

    // Returns the aux data array.
    public final byte[]  getSelectedData() { 
        return auxData; 
    }

    // Measures the full width of the given item (text plus extra) and hands it to the ticker timer.
    private void measureItem(int index) {
        BitmapFont f = font;
        int totalW = f.measure(itemTexts[index]);
        if (itemExtras != null && itemExtras[index] != null)
            totalW += f.measure(itemExtras[index]);
        // The ticker gets the space between the paddings. Example: contentWidth 120 and padding 4
        // give 112.
        timer.start(totalW, contentWidth - (padding << 1));
    }

    // Moves the selection to the given item index. Clamps to the current item count and recomputes which visible row that corresponds to before handing the item to the timer.
    public final void setSelection(int index) {
        if (itemTexts == null || itemTexts.length <= 0) {
            selectedIndex = -1;
            selectedRow   = -1;
            return;
        }
        if (index < itemTexts.length) {
            if (index > -1) selectedIndex = index;
            else            selectedIndex = 0;
        }
        else selectedIndex = itemTexts.length - 1;
        // Finds the row holding selectedIndex. If the index is not in visibleIndexes, selectedRow
        // ends equal to the list size.
        Enumeration e = visibleIndexes.elements();
        selectedRow = 0;
        while (e.hasMoreElements()) {
            if (((Short) e.nextElement()).shortValue() == selectedIndex) break;
            selectedRow++;
        }
        // Measures before clampScroll, because updateThumb remeasures only when contentWidth
        // changes.
        measureItem(selectedIndex);
        clampScroll();
    }

    // Returns the world ID of the selected item, or -1 if nothing is selected.
    public final short getSelectedId() {
        return (selectedIndex <= -1 || itemIds == null) ? -1 : itemIds[selectedIndex];
    }

    // Keeps the scroll offset within the valid range after the selection or list size changes, scrolling just enough to bring the selected row into view.
    private void clampScroll() {
        int viewRows  = visibleIndexes.size();
        int fullHeight = rowHeight * viewRows;
        // Example with rowHeight 20, 10 rows (200 px) and viewHeight 100: row 3 gives offset 40,
        // so one row stays visible above it. Row 8 gives 100, the end of the list. Row 0 gives
        // -20, which is raised to 0.
        if (selectedRow * rowHeight < fullHeight - viewHeight)
            scrollOffset = (selectedRow - 1) * rowHeight;
        else
            scrollOffset = fullHeight - viewHeight;
        if (scrollOffset < 0) scrollOffset = 0;
        updateThumb();
    }

    // Flags the palette for re-layout.
    public final void requestLayout(boolean force) {
        needsLayout = true;
    }

    // Advances the selection one row down. If at the bottom and wrapping is enabled, jumps back to the top. Updates the ticker for the newly selected item.
    private void moveDown() {
        if (selectedRow <= -1) return;
        if (selectedRow < visibleIndexes.size() - 1) {
            selectedRow++;
            // Scrolls once the new row's top is within two rows of the bottom edge. With rowHeight
            // 20 and viewHeight 100, that is at 61 px or more below the offset.
            if (selectedRow * rowHeight - scrollOffset
                >= viewHeight - rowHeight * 2 + 1) {
                int bound = (selectedRow + 1) * rowHeight - viewHeight;
                if (selectedRow != visibleIndexes.size() - 1)
                    scrollOffset = (scrollOffset / rowHeight + 1) * rowHeight;
                else
                    scrollOffset = (selectedRow + 1) * rowHeight - viewHeight;
                if (scrollOffset > bound) scrollOffset = bound + rowHeight;
            }
        }
        else if (wrapAround) {
            selectedRow  = 0;
            scrollOffset = 0;
        }
        // selectedIndex is always re-read from the visible list, so it matches selectedRow even
        // when the row did not change.
        selectedIndex = ((Short) visibleIndexes.elementAt(selectedRow)).shortValue();
        measureItem(selectedIndex);
        updateThumb();
    }

    // Advances the selection one row up. If at the top and wrapping is enabled, jumps to the bottom. Updates the ticker for the newly selected item.
    private void moveUp() {
        if (selectedRow <= -1) return;
        if (selectedRow > 0) {
            selectedRow--;
            // Scrolls when the new row's top is at or above the current offset, that is, when it
            // would be cut off at the top.
            if ((selectedRow + 1) * rowHeight - scrollOffset <= rowHeight) {
                if (selectedRow != 0)
                    scrollOffset = (scrollOffset / rowHeight - 1) * rowHeight;
                else
                    scrollOffset = 0;
            }
        }
        else if (wrapAround) {
            selectedRow  = visibleIndexes.size() - 1;
            // Wrapping to the bottom lines the last row up with the view's bottom. Lists shorter
            // than the view clamp to 0.
            scrollOffset = (selectedRow + 1) * rowHeight - viewHeight;
            if (scrollOffset < 0) scrollOffset = 0;
        }
        selectedIndex = ((Short) visibleIndexes.elementAt(selectedRow)).shortValue();
        measureItem(selectedIndex);
        updateThumb();
    }

    // Sets the palette's vertical position and size (x is always 0), how wide the scrollbar and padding are, and refreshes the thumb accordingly.
    public final void setBounds(int x, int y, int w, int h, int scrollW, int pad) {
        viewX    = 0;
        viewY    = y;
        viewWidth  = w;
        viewHeight = h;
        scrollBarWidth  = scrollW;
        padding     = pad;
        // The scrollbar's width is reserved until updateThumb decides it can be hidden.
        contentWidth  = w - scrollW;
        updateThumb();
    }

    // Sets the four palette colours: background, selected row, scrollbar track, and thumb.
    public final void setColors(int bg, int sel, int track, int thumb) {
        bgColor     = bg;
        selectedColor  = sel;
        trackColor     = track;
        thumbColor     = thumb;
    }

    // Recomputes the scrollbar thumb height and position from the current scroll offset and visible row count. Also reclaims content width when the scrollbar appears or disappears.
    private void updateThumb() {
        int fullH = rowHeight * visibleIndexes.size();
        if (fullH == 0) {
            thumbHeight  = viewHeight;
            scrollOffset = 0;
            thumbOffset  = scrollOffset;
            selectedRow  = -1;
            selectedIndex = -1;
            return;
        }
        // Example: viewHeight 100 over 400 px of rows gives a 25 px thumb. Over 80 px it gives
        // 125, which is clamped to 100.
        thumbHeight = viewHeight * viewHeight / fullH;
        boolean showScrollBar = true;
        if (thumbHeight > viewHeight) {
            thumbHeight = viewHeight;
            // The scrollbar is hidden only when all rows fit and no re-layout is flagged.
            if (!needsLayout) showScrollBar = false;
        }
        if (showScrollBar) {
            if (contentWidth != viewWidth - scrollBarWidth) {
                contentWidth = viewWidth - scrollBarWidth;
                // Remeasuring is needed because the ticker width depends on contentWidth. The
                // guard covers calls made before the timer or font exist.
                if (timer != null && font != null) measureItem(selectedIndex);
            }
        }
        else if (contentWidth != viewWidth) {
            contentWidth = viewWidth;
            if (timer != null && font != null) measureItem(selectedIndex);
        }
        // Example: offset 150, viewHeight 100, 400 px of rows gives a thumb at 37. It is then kept
        // from running past the view's bottom.
        thumbOffset = scrollOffset * viewHeight / fullH;
        if (thumbOffset + thumbHeight > viewHeight)
            thumbOffset = viewHeight - thumbHeight;
    }

    // Sets the fonts used for normal rows and the selected row.
    public final void setFonts(BitmapFont f, BitmapFont fSel) {
        font      = f;
        selectedFont = fSel;
    }

    // Renders the palette: background, visible rows with selection highlight and ticker scroll, then the scrollbar track and thumb on the right.
    public final void paint(Graphics g) {
        // The caller's clip and colour are saved here and restored at the end.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int oldColor = g.getColor();
        g.setClip(viewX, viewY, viewWidth, viewHeight);
        g.setColor(bgColor);
        g.fillRect(viewX, viewY, viewWidth, viewHeight);
        // Example with rowHeight 20, offset 45, viewHeight 100: the first row is 2, 5 px of it are
        // hidden above, and rows 2 to 7 are drawn, capped at the list size.
        int firstRow = scrollOffset / rowHeight;
        int itemEnd = (scrollOffset + viewHeight) / rowHeight + 1;
        int hiddenAbove = scrollOffset - firstRow * rowHeight;
        if (itemEnd > visibleIndexes.size())
            itemEnd = visibleIndexes.size();
        // Counts the rows drawn so far; it serves as the on-screen row number.
        int rowsDrawn = 0;
        if (itemTexts != null && visibleIndexes != null) {
            for (int idx = firstRow; idx < itemEnd; idx++) {
                short dataIdx = ((Short) visibleIndexes.elementAt(idx)).shortValue();
                BitmapFont f    = font;
                int tickerPos   = 0;
                if (selectedIndex == dataIdx) {
                    f          = selectedFont;
                    g.setColor(selectedColor);
                    tickerPos = timer.getSeconds();
                }
                int itemY = viewY + rowsDrawn * rowHeight - hiddenAbove;
                if (selectedIndex == dataIdx)
                    g.fillRect(viewX, itemY, contentWidth, rowHeight);
                // Centres the text vertically using the chosen font's lineHeight, so the selected
                // font may differ in height.
                int textY = itemY + (rowHeight - f.lineHeight) / 2;
                byte[] itemText;
                if (itemExtras == null || itemExtras[dataIdx] == null)
                    itemText = itemTexts[dataIdx];
                else {
                    // Text and extra are joined into a new buffer on every paint, for each row
                    // that has an extra.
                    itemText = new byte[itemTexts[dataIdx].length
                                     + itemExtras[dataIdx].length];
                    for (int c = 0; c < itemTexts[dataIdx].length; c++)
                        itemText[c] = itemTexts[dataIdx][c];
                    int off = itemTexts[dataIdx].length;
                    for (int c = 0; c < itemExtras[dataIdx].length; c++)
                        itemText[c + off] = itemExtras[dataIdx][c];
                }
                if (rowsDrawn == 0) {
                    // Only the partly hidden first row gets the unshifted y and receives hiddenAbove as
                    // an argument. Later rows are drawn at their shifted y with 0.
                    f.draw(viewX + padding, textY + hiddenAbove,
                             0, 0, contentWidth - (padding << 1) + 1,
                             (byte) 0, hiddenAbove, tickerPos, 0, false,
                             0, false, false, 0, itemText,
                             false, 0, g);
                }
                else {
                    f.draw(viewX + padding, textY,
                             0, 0, contentWidth - (padding << 1) + 1,
                             (byte) 0, 0, tickerPos, 0, false,
                             0, false, false, 0, itemText,
                             false, 0, g);
                }
                rowsDrawn++;
            }
        }
        g.setColor(trackColor);
        // The track is inset 2 px on each side; the thumb spans the full width. When the bar is
        // hidden, contentWidth equals viewWidth and both fall outside the clip.
        g.fillRect(viewX + contentWidth + 2, viewY,
               scrollBarWidth - 4, viewHeight);
        g.setColor(thumbColor);
        g.fillRect(viewX + contentWidth, viewY + thumbOffset,
               scrollBarWidth, thumbHeight);
        g.setClip(clipX, clipY, clipW, clipH);
        g.setColor(oldColor);
    }

    // Reduces the visible rows to items in which every query word matches a distinct item word. Keeps the current selection if it is still visible, otherwise selects the first row.
    public final void setFilter(byte[] query) {
        // A query with no words restores the full list.
        short[] queryWords = font.findWordStarts(query);
        if (queryWords.length == 0) {
            clearFilter();
            return;
        }
        visibleIndexes.removeAllElements();
        // matchedQ[q] is the index of the item word that query word q matched, or -1.
        int[] matchedQ = new int[queryWords.length];
        for (int idx = 0; idx < queryWords.length; idx++)
            matchedQ[idx] = -1;
        for (int idx = 0; idx < itemTexts.length; idx++) {
            int wordCount = itemOffsets[idx].length;
            for (int q = 0; q < queryWords.length; q++)
                matchedQ[q] = -1;
            for (int w = 0; w < wordCount; w++) {
                short wStart = itemOffsets[idx][w];
                int  wEnd;
                if (w != wordCount - 1)
                    wEnd = itemOffsets[idx][w + 1];
                else
                    wEnd = itemTexts[idx].length;
                // A word runs from its start to the next start, or to the text end. Example:
                // starts {0,5} in 9 bytes give [0,5) and [5,9).
                byte[] itemWord = new byte[wEnd - wStart];
                for (int c = wStart, p = 0; c < wEnd; p++, c++)
                    itemWord[p] = itemTexts[idx][c];
                for (int q = 0; q < queryWords.length; q++) {
                    // A query word keeps the first item word it matched.
                    if (matchedQ[q] > -1) continue;
                    wStart = queryWords[q];
                    if (q != queryWords.length - 1)
                        wEnd = queryWords[q + 1];
                    else
                        wEnd = query.length;
                    byte[] queryWord = new byte[wEnd - wStart];
                    for (int c = wStart, p = 0; c < wEnd; p++, c++)
                        queryWord[p] = query[c];
                    // An item word is claimed by one query word only.
                    if (font.compareText(queryWord, itemWord) == 0) {
                        matchedQ[q] = w;
                        break;
                    }
                }
            }
            // An item is kept only if every query word matched and no two matched the same item
            // word. So "a a" does not keep an item with a single "a".
            boolean rejected = true;
            for (int q = 0; q < queryWords.length; q++) {
                if (matchedQ[q] < 0) {
                    rejected = true;
                    break;
                }
                rejected = false;
                for (int prev = 0; prev < q; prev++)
                    if (matchedQ[q] == matchedQ[prev]) {
                        rejected = true;
                        break;
                    }
                if (rejected) break;
            }
            if (!rejected)
                visibleIndexes.addElement(new Short((short) idx));
        }
        Enumeration e = visibleIndexes.elements();
        boolean selVisible = false;
        while (e.hasMoreElements()) {
            if (((Short) e.nextElement()).shortValue() != selectedIndex) continue;
            selVisible = true;
            break;
        }
        if (selVisible)
            setSelection(selectedIndex);
        else {
            // Falls back to the first visible row.
            int prevI = 0;
            int viewRows = visibleIndexes.size();
            if (itemTexts != null && viewRows > 0) {
                if (prevI < viewRows) selectedRow = prevI;
                else                  selectedRow = viewRows - 1;
                selectedIndex = ((Short)visibleIndexes.elementAt(selectedRow)).
                         shortValue();
                measureItem(selectedIndex);
                clampScroll();
            }
            else {
                selectedIndex = -1;
                selectedRow   = -1;
            }
        }
    }

    // Clears any active filter and restores the full item list, keeping the current selection.
    public final void clearFilter() {
        visibleIndexes.removeAllElements();
        for (int idx = 0; idx < itemTexts.length; idx++)
            visibleIndexes.addElement(new Short((short) idx));
        // selectedIndex may be -1 here; setSelected raises it to 0.
        setSelection(selectedIndex);
    }

    // Sets the ticker's start delay; the argument is not used.
    public final void setDuration(int ms) {
        timer.setDelay(800);
    }

    // Sets the ticker's scroll rate; the argument is not used.
    public final void setCycleStep(int px) {
        timer.setRate(30);
    }

    // Sets the key-repeat initial delay (ms); the argument is not used.
    public final void setRepeatDelay(int ms) {
        repeatDelay = 500;
    }

    // Sets the key-repeat speed (moves per second); the argument is not used.
    public final void setRepeatRate(int rateHz) {
        repeatRate = 8;
    }

    // Updates the ticker and drives any in-progress key-repeat.
    public final void update(long ms) {
        if (selectedIndex > -1) timer.update(ms);
        if (repeatKey <= -500) return;
        if (!repeating) {
            // The first repeat comes after repeatDelay ms of holding. repeatDelay and repeatRate
            // are 0 until their setters are called.
            if (System.currentTimeMillis() - repeatStart > repeatDelay) {
                if (repeatKey == NavCanvas.upKeyCode) moveUp();
                else if (repeatKey == NavCanvas.downKeyCode) moveDown();
                repeating   = true;
                repeatAccum = 0;
            }
        }
        else {
            // Accumulates in thousandths of a move. Example: 50 ms frames at rate 8 add 400 each;
            // the third frame reaches 1200, makes one move and keeps 200.
            repeatAccum += ms * repeatRate;
            int moves = repeatAccum / 1000;
            if (repeatKey == NavCanvas.upKeyCode) {
                for (int i = 0; i < moves; i++) moveUp();
            }
            else if (repeatKey == NavCanvas.downKeyCode) {
                for (int i = 0; i < moves; i++) moveDown();
            }
            if (moves != 0) repeatAccum %= 1000;
        }
    }

    // Handles a key press for up/down navigation, starting repeat if held.
    public final void keyPressed(int key) {
        if (key == NavCanvas.upKeyCode) {
            // A press moves once at once, then restarts the hold timing.
            moveUp();
            repeatKey   = key;
            repeatStart = System.currentTimeMillis();
            repeating   = false;
        }
        else if (key == NavCanvas.downKeyCode) {
            moveDown();
            repeatKey   = key;
            repeatStart = System.currentTimeMillis();
            repeating   = false;
        }
    }

    // Clears key-repeat tracking if the released key is the one being held.
    public final void keyReleased(int key) {
        // Only the release of the held key ends repeating.
        if (key == repeatKey) repeatKey = -500;
    }

    // Returns the index of the currently selected item, or -1 if nothing is selected.
    public final int getSelectedIndex() {
        return selectedIndex;
    }

    // Sorts the item arrays by item text using the font's text comparison.
    public final void sortItems() {
        if (itemTexts.length < 1) return;
        // This needs itemExtras and itemIds with an entry for every item, and no null extra, since
        // every swap copies all three arrays.
        quickSort(itemTexts, itemExtras, itemIds, 0, itemTexts.length - 1);
        // The word starts that the filter cuts the texts at follow the texts to their new places.
        for (int m = 0; m < itemTexts.length; m++)
            itemOffsets[m] = font.findWordStarts(itemTexts[m]);
    }

    // Standard quick sort for item text + extras + IDs triples, swapping all three arrays in sync so the association is preserved.
    private void quickSort(byte[][] t, byte[][] e,
                  short[] id, int lo, int hi) {
        int  p, i, j;
        byte[] pivot;
        i = lo; j = hi;
        p = (lo + hi) / 2;
        // The pivot text is copied because t[p] may be replaced by swaps during the pass.
        pivot = new byte[t[p].length];
        for (int c = 0; c < pivot.length; c++) pivot[c] = t[p][c];
        while (i <= j) {
            while (font.compareText(t[i], pivot) > 0) i++;
            while (font.compareText(t[j], pivot) < 0) j--;
            if (i <= j) {
                byte[] wT = new byte[t[i].length];
                byte[] wE  = new byte[e[i].length];
                short wId = id[i];
                for (int c = 0; c < wT.length; c++) wT[c] = t[i][c];
                for (int c = 0; c < wE.length; c++)  wE[c]  = e[i][c];
                t[i] = new byte[t[j].length];
                for (int c = 0; c < t[i].length; c++) t[i][c] = t[j][c];
                e[i]  = new byte[e[j].length];
                for (int c = 0; c < e[i].length; c++)  e[i][c]  = e[j][c];
                id[i] = id[j];
                t[j] = new byte[wT.length];
                for (int c = 0; c < t[j].length; c++) t[j][c] = wT[c];
                e[j]  = new byte[wE.length];
                for (int c = 0; c < e[j].length; c++)  e[j][c]  = wE[c];
                id[j]  = wId;
                i++; j--;
            }
        }
        if (lo < i - 1) quickSort(t, e, id, lo, i - 1);
        if (i < hi) quickSort(t, e, id, i, hi);
    }
}
