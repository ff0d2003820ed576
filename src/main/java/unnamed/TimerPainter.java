/*
 * Paints the first cell of the owner's settings panel: two lines of small text from resources 45
 * and 46, then the owner's parking field placed near the bottom of the cell inside a frame. The
 * frame is white in state 0; in state 1 it is green while the owner is editing and yellow
 * otherwise.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class TimerPainter implements Paintable {
    private final MapScreen2 owner;
    private byte state;

    TimerPainter(MapScreen2 owner) {
        this.owner = owner;
        this.state = 0;
    }

    public final void setState(byte state) {
        this.state = state;
    }

    public final void paint(Graphics g) {
        MapScreen2 base = this.owner;
        Widget cell = MapScreen2.getSettingsPanel(this.owner).getCell(0, 0);
        base.app.smallFont.drawText(0, 0, cell.getWidth(), 0, cell.getWidth(), (byte) 1, 0, 0,
                                             base.app.resources[45], g);
        // The second line starts two line heights down, which leaves one blank line between the
        // two texts.
        base.app.smallFont.drawText(0, base.app.smallFont.lineHeight << 1, cell.getWidth(), 0, cell.getWidth(), (byte) 1, 0, 0,
                                             base.app.resources[46], g);
        // Any state other than 0 or 1 leaves the color from the text drawing in place.
        if (this.state == 0) {
            g.setColor(16777215);
        } else if (this.state == 1) {
            if (MapScreen2.isEditing(base)) {
                g.setColor(65280);
            } else {
                g.setColor(16776960);
            }
        }

        // The field's bounds are set again on every paint so that it follows the cell's current
        // size: 25 pixels in from each side, 14 tall, with its top 17 pixels above the cell
        // bottom.
        MapScreen2.getParkingField(base).setBounds(25, cell.getHeight() - 2 - 15, cell.getWidth() - 50, 14);
        MapScreen2.getParkingField(base).paint(g);
        // The frame is drawn after the field so that it stays on top, 5 pixels outside the field
        // on the left and right and 1 pixel outside it above and below.
        g.drawRect(20, cell.getHeight() - 2 - 16, cell.getWidth() - 40, 16);
    }
}
