/*
 * Paints the first cell of the owner's choice grid: a text label from resource 31, a bordered
 * field below it, and, when an origin has been chosen, that origin's name inside the field.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class HealthBarPainter implements Paintable {
    private final MapScreen2 owner;
    private byte state;

    HealthBarPainter(MapScreen2 owner) {
        this.owner = owner;
        this.state = 0;
    }

    public final void setState(byte state) {
        this.state = state;
    }

    public final void paint(Graphics g) {
        MapScreen2 base = this.owner;
        Widget cell = MapScreen2.getChoiceGrid(this.owner).getCell(0, 0);
        // The label sits at the top-left of the cell, at x 5 and y 0.
        base.app.mainFont.draw(5, 0, 0, 0, 100, (byte) 0, 0, 0, 0, false, 0, false, false, 0,
                                         base.app.resources[31], false, 0, g);
        // State 0 draws the border white and state 1 draws it green; any other state keeps
        // whatever color the Graphics already holds.
        if (this.state == 0) {
            g.setColor(16777215);
        } else if (this.state == 1) {
            g.setColor(65280);
        }

        // The field starts one text line plus 2 pixels down, is inset 5 pixels on each side, and
        // is 14 pixels tall.
        g.drawRect(5, base.app.mainFont.lineHeight + 2, cell.getWidth() - 10, 14);
        // A negative origin id means nothing is chosen, so the field is left empty; the name is
        // drawn 2 pixels inside the border on the left and right.
        if (MapScreen2.getOriginId(base) > -1) {
            base.app.mainFont.draw(7, base.app.mainFont.lineHeight + 2, cell.getWidth() - 14, 0, 100, (byte) 0, 0, 0,
                                             0, false, 0, false, false, 0,
                                             MapScreen2.getMapView(base).view.getString(MapScreen2.getOriginId(base)), false, 0, g);
        }
    }
}
