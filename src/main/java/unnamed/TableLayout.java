/*
 * setBounds places cells left to right. Each cell gets the width computeShare returns for its
 * index and the running offset, starts where the previous cell ended, sits at y 0 relative to the
 * row and takes the full row height.
 */
package unnamed;

/**
 * Row of weighted cells, one WidgetGroup per entry in weights.
 */
public final class TableLayout extends WeightedSlots {
	public TableLayout(int[] weights, int styles) {
		super(weights);

		for (int i = 0; i < weights.length; i++) {
			WidgetGroup wg = new WidgetGroup();
			wg.addStyle(styles);
			this.items.addElement(wg);
		}
	}

	public final void setBounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;

		int offset = 0;
		for (int i = 0; i < this.weights.length; i++) {
			int size = computeShare(i, offset, width);
			Widget element = (Widget) this.items.elementAt(i);
			element.setBounds(offset, 0, size, height);
			offset += size;
		}

	}

	public final Widget getWidget(int widgetIndex) {
		return (Widget) this.items.elementAt(widgetIndex);
	}
}
