package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Widget holding an ordered list of child widgets, painted after its own content.
 */
public class WidgetGroup extends Widget {
    protected final Vector children = new Vector();

    /**
     * Out-of-range keys are ignored; the child at the key must itself be a WidgetGroup or the cast
     * throws.
     */
    public final void routeInput(int key, Paintable input) {
        if (key < 0 || key >= this.children.size()) {
            return;
        }

        WidgetGroup group = (WidgetGroup) this.children.elementAt(key);
        group.setChild(input);
    }

    public final void paint(Graphics g) {
        this.beginPaint(g);
        this.paintChild(g);

        for (int i = 0; i < this.children.size(); i++) {
            ((Widget) this.children.elementAt(i)).paint(g);
        }

        this.endPaint(g);
    }

    public final int getChildCount() {
        return this.children.size();
    }

    /**
     * Returns null instead of throwing for an index outside the list.
     */
    public final Widget getChild(int index) {
        if (index > -1 && index < this.children.size()) {
            return (Widget) this.children.elementAt(index);
        }
        return null;
    }
}
