/*
 * Stacks a list of TableLayout rows vertically, with heights shared out by the weights, and tracks
 * one selected child inside one selected row. The center field picks the row and the selection
 * field picks the child within it; applySelection pushes that choice into the rows so that only
 * one row shows a selection. Key presses and releases go to a RepeatTimer whose listener is a
 * KeyNavigator built on this wheel, and tick drives it. The static accessors let other code read
 * and move center and selection directly; callers then invoke applySelection.
 */
package unnamed;

public final class SpinWheel extends WeightedSlots {
    int selection;
    int center;
    private RepeatTimer repeatTimer;

    /**
     * Builds one row for each weight, taking that row's cards from the matching entry of cards, so
     * cards needs at least weights.length entries; the starting selection is the middle child of
     * the middle row.
     */
    public SpinWheel(int[] weights, int[][] cards, int style, int repeatDelay, int repeatRate) {
        super(weights);
        this.repeatTimer = new RepeatTimer(500, 5);
        this.repeatTimer.setListener(new KeyNavigator(this));
        for (int c = 0; c < this.weights.length; ++c) {
            TableLayout column = new TableLayout(cards[c], style);
            column.addStyle(style);
            this.items.addElement(column);
        }

        this.center = this.items.size() / 2;
        // With 5 rows of 3 children each, center starts at 2 and selection at 1.
        this.selection = ((WidgetGroup) this.items.elementAt(this.center)).getChildCount() / 2;
    }

    public final void setSelection(int selection, int center) {
        this.selection = selection;
        this.center = center;
        applySelection();
    }

    public final Widget getCell(int column, int row) {
        // The row argument picks the stacked item and the column argument picks the widget within
        // it.
        return ((TableLayout) this.items.elementAt(row)).getWidget(column);
    }

    /**
     * Clears the selection in every row except the center one; there, a selection past the last
     * child is clamped, so selection 7 in a row of 4 children selects child 3.
     */
    public final void applySelection() {
        int count = this.items.size();
        int row = 0;
        do {
            TableLayout column;
            if (row >= count)
                break;
            column = (TableLayout) this.items.elementAt(row);
            if (row != this.center) {
                column.select(-1);
            } else {
                int childCount = column.getChildCount();
                column.select((this.selection < childCount) ? this.selection : (childCount - 1));
            }
            ++row;
        } while (true);
    }

    /**
     * Each row gets the full width and the vertical share that computeShare gives for it; the rows
     * are stacked from y 0 in the wheel's own coordinates, with top reused as the running offset
     * and left reused as the current row's height.
     */
    public final void setBounds(int left, int top, int width, int height) {
        this.x = left;
        this.y = top;
        this.width = width;
        this.height = height;
        top = 0;
        for (int column = 0; column < this.weights.length; ++column) {
            left = computeShare(column, top, height);
            ((Widget) this.items.elementAt(column)).setBounds(0, top, width, left);
            top += left;
        }
    }

    /**
     * The second argument picks the stacked item and the first picks the child; an item index out
     * of range is ignored.
     */
    public final void setCellPainter(int row, int column, Paintable painter) {
        if (column >= 0 && column < this.items.size()) {
            ((WidgetGroup) this.items.elementAt(column)).setChildPainter(row, painter);
        }
    }

    public final int keyPressed(int keyCode, int digit) {
        return this.repeatTimer.press(keyCode, digit);
    }

    public final void keyReleased(int keyCode, int digit) {
        this.repeatTimer.release(keyCode, digit);
    }

    public final void tick(long time) {
        this.repeatTimer.tick(time);
    }

    /**
     * Counts the children in every row above the center row and adds the selection: center 2 under
     * rows of 3 and 4 children, with selection 1, gives 3 + 4 + 1 = 8.
     */
    public final int getScrollOffset() {
        int childrenBefore = 0;
        for (int column = 0; column < this.center; ++column) {
            childrenBefore += ((WidgetGroup) this.items.elementAt(column)).getChildCount();
        }

        return childrenBefore + this.selection;
    }

    /**
     * Whatever the row and column arguments, this shows or hides only the first child of the first
     * row, and does nothing when there is no such child.
     */
    public final void setFirstCellFlag(int row, int column, boolean visible) {
        if (0 < this.items.size() && 0 < ((WidgetGroup) this.items.elementAt(0)).getChildCount()) {
            ((WidgetGroup) this.items.elementAt(0)).getChild(0).setVisible(visible);
        }

    }

    /**
     * The post-increment and post-decrement helpers return the value from before the change, like
     * the Java operators they wrap.
     */
    static int postDecrementSelection(SpinWheel wheel) {
        return wheel.selection--;
    }

    static int selectionOf(SpinWheel wheel) {
        return wheel.selection;
    }

    static int assignSelection(SpinWheel wheel, int selection) {
        wheel.selection = selection;
        return selection;
    }

    static int centerOf(SpinWheel wheel) {
        return wheel.center;
    }

    static int postIncrementSelection(SpinWheel wheel) {
        return wheel.selection++;
    }

    static int postDecrementCenter(SpinWheel wheel) {
        return wheel.center--;
    }

    static int assignCenter(SpinWheel wheel, int center) {
        wheel.center = center;
        return center;
    }

    // Moves the selection to the slot at the same relative (percent) position in a column of another size.
    static void rescaleSelection(SpinWheel wheel, int fromCount, int toCount) {
        // Integer division makes the steps approximate: moving from 3 slots with selection 1 gives
        // step 33 and percent 33 + 16 = 49; with 4 target slots the bounds run 25, 50, so the
        // selection becomes 1.
        int fromStep = 100 / fromCount;
        int percent = fromStep * wheel.selection + fromStep / 2;
        int toStep = 100 / toCount;
        int bound = 0;
        int index;
        for (index = 0; index < toCount; ++index) {
            bound += toStep;
            if (percent < bound) {
                break;
            }
        }
        // If percent never falls below a bound, as the steps may add up to less than 100, the
        // selection is the last slot.
        wheel.selection = index < toCount ? index : toCount - 1;
    }

    static int postIncrementCenter(SpinWheel wheel) {
        return wheel.center++;
    }
}
