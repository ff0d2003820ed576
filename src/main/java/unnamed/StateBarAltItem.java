/*
 * Draws a 14-pixel-high bar inset 5 pixels in cell (0, 3) of the owner's action panel, filled in a
 * fixed color. Its border is white in state 0 and green in state 1. Resource text 50 is drawn
 * across it in the main font.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class StateBarAltItem implements Paintable {
   private byte state;
   private final MapScreen2 owner;

   StateBarAltItem(MapScreen2 owner) {
      super();
      this.owner = owner;
      this.state = 0;
   }

   public final void setState(byte state) {
      this.state = state;
   }

   public final void paint(Graphics graphics) {
      Widget cell = MapScreen2.getActionPanel(this.owner).getCell(0, 3);
      graphics.setColor(4933960);
      // Centers the bar vertically: a 30-pixel cell puts its top at (30 - 14) / 2 = 8.
      graphics.fillRect(5, (cell.getHeight() - 14) / 2, cell.getWidth() - 10, 14);
      if (this.state == 0) {
         graphics.setColor(16777215);
      } else if (this.state == 1) {
         graphics.setColor(65280);
      }

      graphics.drawRect(5, (cell.getHeight() - 14) / 2, cell.getWidth() - 10, 14);
      // Centers the text line inside the bar: a line height of 10 adds (14 - 10) / 2 = 2 to the
      // bar's top.
      this.owner.app.mainFont.drawText(5, (cell.getHeight() - 14) / 2 + (14 - this.owner.app.mainFont.lineHeight) / 2, cell.getWidth() - 10, 0, cell.getWidth() - 10, (byte)1, 0, 0, this.owner.app.resources[50], graphics);
   }
}
