/*
 * Widget with an ordered list of child widgets. paint places its own child painter and then each
 * list entry, in insertion order, between beginPaint and endPaint, so later entries draw over
 * earlier ones.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class WidgetGroup extends Widget {
    /**
     * Subclasses such as TableLayout fill this list directly; paint casts each entry to Widget.
     */
    protected final Vector items = new Vector();

    /**
     * Out-of-range indexes are ignored; the indexed child must itself be a WidgetGroup or the cast
     * throws.
     */
    public final void setChildPainter(int index, Paintable painter) {
        if (index < 0 || index >= this.items.size()) {
            return;
        }

        WidgetGroup group = (WidgetGroup) this.items.elementAt(index);
        group.setChild(painter);
    }

    public final void paint(Graphics g) {
        this.beginPaint(g);
        this.paintChild(g);

        for (int i = 0; i < this.items.size(); i++) {
            ((Widget) this.items.elementAt(i)).paint(g);
        }

        this.endPaint(g);
    }

    public final int getChildCount() {
        return this.items.size();
    }

    public final Widget getChild(int index) {
        if (index > -1 && index < this.items.size()) {
            return (Widget) this.items.elementAt(index);
        }
        // An out-of-range index gives null instead of throwing.
        return null;
    }
}
