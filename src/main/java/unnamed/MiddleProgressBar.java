/*
 * Paints the same 14-pixel bar as its neighbour, but in the settings-panel cell at column 0, row
 * 3, with a different text resource. The outline color follows the stored state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class MiddleProgressBar implements Paintable
{
    private final MapScreen2 owner;
    private byte state;

    MiddleProgressBar(final MapScreen2 screen) {
        this.owner = screen;
        this.state = 0;
    }

    @Override
    public final void setState(final byte state) {
        this.state = state;
    }

    @Override
    public final void paint(final Graphics g) {
        final Widget widget = MapScreen2.getSettingsPanel(this.owner).getCell(0, 3);
        g.setColor(4933960);
        // The bar is inset 5 pixels from each side of the cell and centred vertically using
        // (height - 14) / 2.
        g.fillRect(5, (widget.getHeight() - 14) / 2, widget.getWidth() - 10, 14);
        // Only states 0 and 1 change the color here. Other values draw the outline in the fill
        // color.
        if (this.state == 0) {
            g.setColor(16777215);
        }
        else if (this.state == 1) {
            g.setColor(65280);
        }
        g.drawRect(5, (widget.getHeight() - 14) / 2, widget.getWidth() - 10, 14);
        // The text box matches the bar's width, and the y offset centres one line of the main font
        // inside the 14-pixel bar.
        this.owner.app.mainFont.drawText(5, (widget.getHeight() - 14) / 2 + (14 - this.owner.app.mainFont.lineHeight) / 2, widget.getWidth() - 10, 0, widget.getWidth() - 10, (byte)1, 0, 0, this.owner.app.resources[50], g);
    }
}
