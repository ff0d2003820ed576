/*
 * Paints a 14-pixel bar in cell (0, 2) of the owner's action panel, with a text resource centred
 * over it. The state chosen through setState decides the outline color. Layout is recomputed from
 * the cell size on each paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class WideProgressBar implements Paintable
{
    private final MapScreen2 owner;
    private byte state;

    WideProgressBar(final MapScreen2 screen) {
        this.owner = screen;
        this.state = 0;
    }

    @Override
    public final void setState(final byte state) {
        this.state = state;
    }

    @Override
    public final void paint(final Graphics g) {
        final Widget widget = MapScreen2.getActionPanel(this.owner).getCell(0, 2);
        g.setColor(4933960);
        // The margins here are 20 pixels per side, so a cell 200 wide yields a bar 160 wide
        // starting at x = 20.
        g.fillRect(20, (widget.getHeight() - 14) / 2, widget.getWidth() - 40, 14);
        // State 0 or 1 sets the outline color, and any other value outlines in the fill color.
        if (this.state == 0) {
            g.setColor(16777215);
        }
        else if (this.state == 1) {
            g.setColor(65280);
        }
        g.drawRect(20, (widget.getHeight() - 14) / 2, widget.getWidth() - 40, 14);
        // The text is clipped to the 40-pixel-narrower bar width and lifted by (14 - lineHeight) /
        // 2 so it sits mid-bar.
        this.owner.app.mainFont.drawText(20, (widget.getHeight() - 14) / 2 + (14 - this.owner.app.mainFont.lineHeight) / 2, widget.getWidth() - 40, 0, widget.getWidth() - 40, (byte)1, 0, 0, this.owner.app.resources[48], g);
    }
}
