/*
 * Paints the second cell of the owner's settings panel as a filled 14-pixel bar, inset 20 pixels
 * from each side and centered vertically, framed in a color that shows the state. Its text is
 * resource 47 when the app has no saved name and resource 49 otherwise.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class LabelPainter implements Paintable {
    private final MapScreen2 owner;
    private byte state;

    LabelPainter(MapScreen2 owner) {
        this.owner = owner;
        this.state = 0;
    }

    public final void setState(byte state) {
        this.state = state;
    }

    public final void paint(Graphics g) {
        MapScreen2 base = this.owner;
        Widget cell = MapScreen2.getSettingsPanel(base).getCell(0, 1);
        g.setColor(4933960);
        // A cell 30 tall puts the bar's top at (30 - 14) / 2 = 8.
        g.fillRect(20, (cell.getHeight() - 14) / 2, cell.getWidth() - 40, 14);
        // The fill color stays in effect for the border unless the state is 0 (white) or 1
        // (green).
        if (this.state == 0) {
            g.setColor(16777215);
        } else if (this.state == 1) {
            g.setColor(65280);
        }

        g.drawRect(20, (cell.getHeight() - 14) / 2, cell.getWidth() - 40, 14);
        int resId;
        if (base.app.getSavedName() == null) {
            resId = 47;
        } else {
            resId = 49;
        }

        base.app.mainFont.drawText(20, (cell.getHeight() - 14) / 2 + (14 - base.app.mainFont.lineHeight) / 2, cell.getWidth() - 40, 0, cell.getWidth() - 40,
                                         (byte) 1, 0, 0,
                                         base.app.resources[resId], g);
    }
}
