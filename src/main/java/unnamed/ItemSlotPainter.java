/*
 * Paints one slot of the owner's three-column keypad: an icon centered horizontally, a caption
 * from the resource at the same index, and a highlight frame when selected. The slot index is row
 * * 3 + column, and that index picks both the icon and the caption. A slot with no icon of its own
 * borrows the height of the first icon present, so its caption lines up with neighboring slots,
 * but it draws no image.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ItemSlotPainter implements Paintable {
    private final int row;
    private final int column;
    private final MapScreen2 owner;
    private byte state;

    ItemSlotPainter(MapScreen2 owner, int row, int column) {
        this.owner = owner;
        this.row = row;
        this.column = column;
        this.state = 0;
    }

    public final void setState(byte state) {
        this.state = state;
    }

    public final void paint(Graphics g) {
        MapScreen2 base = this.owner;
        // Icon and caption share this index: row 1, column 2 gives index 5.
        Image icon = MapScreen2.getMenuIcons(base)[(this.row * 3 + this.column)];
        Widget cell = MapScreen2.getKeypad(base).getCell(this.column, this.row);
        int imageHeight = 0;
        int yOffset = 0;
        if (icon == null) {
            // The do-while runs exactly once; the inner for loop stops at the first non-null icon,
            // and if every icon is null the height and offset stay 0.
            do {
                for (int index = 0; index < MapScreen2.getMenuIcons(base).length; ++index) {
                    if (MapScreen2.getMenuIcons(base)[index] != null) {
                        icon = MapScreen2.getMenuIcons(base)[index];
                        imageHeight = icon.getHeight();
                        yOffset = (cell.getHeight() - imageHeight - base.app.smallFont.lineHeight) / 2;
                        break;
                    }
                }

                break;
            } while (true);
        } else {
            imageHeight = icon.getHeight();
            yOffset = (cell.getHeight() - imageHeight - base.app.smallFont.lineHeight) / 2;
            g.drawImage(icon, (cell.getWidth() - icon.getWidth()) / 2, yOffset, Graphics.TOP | Graphics.LEFT);
        }

        // The caption starts 2 pixels below the icon area and spans the full cell width.
        base.app.smallFont.draw(0, yOffset + imageHeight + 2, cell.getWidth(), 0, cell.getWidth(), (byte) 1, 0, 0, 0,
                                             false, 0, false, false, 0,
                                             base.app.resources[(this.row * 3 + this.column)], false, 0, g);
        // Only state 1 draws the frame, which is inset by 1 pixel so it fits inside the cell's
        // bounds.
        if (this.state == 1) {
            g.setColor(14786304);
            g.drawRect(0, 0, cell.getWidth() - 1, cell.getHeight() - 1);
        }

    }
}
