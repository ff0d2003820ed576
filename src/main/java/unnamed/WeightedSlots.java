package unnamed;

/// A {@link WidgetGroup} where each slot has a weight that decides its share
/// of the group's size.
public class WeightedSlots extends WidgetGroup
{
    /// Relative weight of each slot.
    protected final int weights[];

    /// The total sum of weights of all the children.  Used when computing
    /// the weighted share available to each one.
    private int totalWeight;

    /// The visually highlighted slot, or -1 if none is selected.
    private int selected = -1;

    /// Creates a widget with weighted cells.
    ///
    /// @param weights  weights for each child
    public WeightedSlots(int weights[])
    {
        this.weights = new int[weights.length];
        this.totalWeight = 0;

        // This always holds, because the copy was just allocated with the length of the argument.
        if (weights.length == this.weights.length)
        {
            this.totalWeight = 0;

            for (int i = 0; i < weights.length; i++)
            {
                this.weights[i] = weights[i];
                this.totalWeight += weights[i];
            }
        }
    }

    /// Computes the size of the slot of an item in one dimension.
    ///
    /// @param itemIndex  index of the widget whose dimension is requested
    /// @param offset     the offset of the cell whose dimension is requested
    /// @param totalSize  the total size of the widget in that dimension, in
    ///                   pixels
    ///
    /// @return           the size of the specified cell
    protected final int computeShare(
        final int itemIndex,  // widget to use for computing the cell
        final int offset,     // of the cell to be resized
        final int totalSize)  // of the widget as a whole
    {
        // Integer division rounds each share down; for example, weights {1, 1, 1} over 100 pixels
        // give 33 each, and the last cell is then widened to 34. A total weight of zero throws
        // here.
        int cellSize = this.weights[itemIndex] * totalSize / this.totalWeight;

        // Avoid round-off errors near the right/bottom edge of the widget
        if (cellSize + offset > totalSize)
        {
            cellSize = totalSize - offset;
        }

        // The last cell takes up whatever is left over
        if (itemIndex == weights.length - 1)
        {
            // Only the last cell absorbs the pixels lost to rounding, so the cells together always
            // cover the whole size.
            if (cellSize + offset < totalSize)
            {
                cellSize = totalSize - offset;
            }
        }

        return cellSize;
    }

    /**
     * Passing -1 clears the selection; indexes outside -1 to the slot count minus one are ignored
     * and leave the selection unchanged.
     */
    public final void select(final int cellNum)
    {
        if (cellNum < -1 || cellNum >= this.weights.length)
        {
            return;
        }

        // Each child is expected to be a WidgetGroup; any other child type fails the cast.
        Paintable slot;

        // Untoggle the previous selection only if
        if (this.selected != -1)
        {
            // …a `Paintable` is attached to the selected child
            slot = ((WidgetGroup)this.items.elementAt(this.selected)).getChild();

            if (slot != null)
            {
                // …and unselect the slot
                slot.setState((byte)0);
            }
        }

        // Record selection
        this.selected = cellNum;

        if (this.selected != -1)
        {
            // …a `Paintable` is attached to the newly selected child
            slot = ((WidgetGroup)this.items.elementAt(this.selected)).getChild();

            if (slot != null)
            {
                // …and select the cell by setting its inner `Paintable`’s
                // state to `1`
                slot.setState((byte)1);
            }
        }
    }
}
