/*
 * Paints the third cell of the owner's settings panel as a filled 14-pixel bar, inset 20 pixels
 * from each side and centered vertically, with resource 48 centered inside it and a border whose
 * color shows the state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class SliderPainter implements Paintable {
    private final MapScreen2 owner;
    private byte state;

    SliderPainter(MapScreen2 owner) {
        this.owner = owner;
        this.state = 0;
    }

    public final void setState(byte state) {
        this.state = state;
    }

    public final void paint(Graphics g) {
        MapScreen2 base = this.owner;
        Widget cell = MapScreen2.getSettingsPanel(this.owner).getCell(0, 2);
        g.setColor(4933960);
        g.fillRect(20, (cell.getHeight() - 14) / 2, cell.getWidth() - 40, 14);
        // State 0 draws the border white and state 1 draws it green; otherwise the border keeps
        // the fill color.
        if (this.state == 0) {
            g.setColor(16777215);
        } else if (this.state == 1) {
            g.setColor(65280);
        }

        g.drawRect(20, (cell.getHeight() - 14) / 2, cell.getWidth() - 40, 14);
        // Vertical centering inside the bar: the bar's top plus (14 - lineHeight) / 2.
        base.app.mainFont.drawText(20, (cell.getHeight() - 14) / 2 + (14 - base.app.mainFont.lineHeight) / 2, cell.getWidth() - 40, 0, cell.getWidth() - 40,
                                         (byte) 1, 0, 0,
                                         base.app.resources[48], g);
    }
}
